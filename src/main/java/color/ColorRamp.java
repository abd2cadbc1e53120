/*
 * Holds two three-point ranges, lows and mids, plus three weights, and six shared presets built
 * once in a static block. The constructor sets both ranges to 0, 0.5, 1 and the weights to 0.24,
 * 0.52, 0.24, and the static block overwrites the first two, last two or all three points of each
 * preset's ranges.
 */
package color;

/**
 * Low and mid three-point ranges with three weights, plus a set of preset variants.
 */
public final class ColorRamp {
	/**
	 * Static fields initialize in textual order, so all six presets exist before the static block
	 * below runs.
	 */
	public static final ColorRamp DEFAULT = new ColorRamp();
	public static final ColorRamp LIGHT = new ColorRamp();
	public static final ColorRamp DARK = new ColorRamp();
	public static final ColorRamp WARM = new ColorRamp();
	public static final ColorRamp COOL = new ColorRamp();
	public static final ColorRamp VIVID = new ColorRamp();

	final float[] lows = new float[3];
	final float[] mids = new float[3];
	final float[] weights = new float[3];
	boolean enabled = true;

	static {
		// Points a setter does not touch keep the constructor's values, so DEFAULT ends with mids
		// 0.55, 0.74, 1.0 and lows 0.35, 1.0, 1.0.
		setMidHead(DEFAULT);
		setLowHead(DEFAULT);
		setMidFull(LIGHT);
		setLowHead(LIGHT);
		setMidTail(DARK);
		setLowHead(DARK);
		setMidHead(WARM);
		setLowTail(WARM);
		setMidFull(COOL);
		setLowTail(COOL);
		setMidTail(VIVID);
		setLowTail(VIVID);
	}


	ColorRamp() {
		fillRamp(lows);
		fillRamp(mids);
		setDefaultWeights();
	}


	private static void setMidTail(ColorRamp ramp) {
		ramp.mids[1] = 0.26f;
		ramp.mids[2] = 0.45f;
	}


	private static void setMidHead(ColorRamp ramp) {
		ramp.mids[0] = 0.55f;
		ramp.mids[1] = 0.74f;
	}


	private static void setLowTail(ColorRamp ramp) {
		ramp.lows[1] = 0.3f;
		ramp.lows[2] = 0.4f;
	}


	private static void setMidFull(ColorRamp ramp) {
		ramp.mids[0] = 0.3f;
		ramp.mids[1] = 0.5f;
		ramp.mids[2] = 0.7f;
	}


	private static void setLowHead(ColorRamp ramp) {
		ramp.lows[0] = 0.35f;
		ramp.lows[1] = 1.0f;
	}


	private void setDefaultWeights() {
		weights[0] = 0.24f;
		weights[1] = 0.52f;
		weights[2] = 0.24f;
	}


	private static void fillRamp(float[] ramp) {
		ramp[0] = 0.0f;
		ramp[1] = 0.5f;
		ramp[2] = 1.0f;
	}


	public float getWeightMid() {
		return weights[1];
	}


	public float getMidHigh() {
		return mids[2];
	}


	public float getLowHigh() {
		return lows[2];
	}


	public float getMidLow() {
		return mids[0];
	}


	public float getLowLow() {
		return lows[0];
	}


	public float getWeightHigh() {
		return weights[2];
	}


	public float getWeightLow() {
		return weights[0];
	}


	public float getMidMid() {
		return mids[1];
	}


	public float getLowMid() {
		return lows[1];
	}


	public boolean isEnabled() {
		return enabled;
	}


	/**
	 * Rescales only positive weights so they sum to 1; zero or negative ones stay as they are, and
	 * with no positive weight the total is 0 and nothing changes. The default weights already sum
	 * to 1.
	 */
	void normalizeWeights() {
		float total = 0f;
		for (float w : weights) {
			if (w > 0)
				total += w;
		}
		if (total != 0) {
			for (int i = 0; i < weights.length; i++) {
				if (weights[i] > 0)
					weights[i] = weights[i] / total;
			}
		}
	}
}
