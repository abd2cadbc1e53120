/*
 * Builds a growable sequence of ints, with floats stored as their raw bits, for use as a hash or
 * sorted key. The hash is updated on every add, so equals checks length and hash before it
 * compares the elements.
 */
package app.model;

class IntSequenceKey implements Comparable<IntSequenceKey> {

	private int length = 0;
	private int hash = 0;
	private int[] values = new int[4];

	public IntSequenceKey(int length) {		
		values = new int[length];						
	}

	public IntSequenceKey() {		
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof IntSequenceKey) {
			IntSequenceKey other = (IntSequenceKey) o;
			if (length != other.length || hash != other.hash) {
				return false;
			} else {
				for (int i = 0; i < length; i++) {
					if (values[i] != other.values[i]) {
						return false;
					}
				}
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return hash;
	}

	public void addFloat(float value) {
		int bits = Float.floatToRawIntBits(value);
		addInt(bits);
	}

	public void addInt(int value) {		
		if (length == values.length) {
			int[] newValues = new int[values.length * 2];
			for (int i = 0; i < length;i++) {
				newValues[i] = values[i];
			}
			values = newValues;
		}

		values[length] = value;
		length++;

		// Values at odd positions are added and values at even positions subtracted, so 5,3 hashes
		// to 2 and 3,5 hashes to -2.
		if ((length & 0x01) == 0x01) {
			hash += value;
		} else {
			hash -= value;
		}
	}

	/**
	 * Keeps the array, so old values stay in place but are ignored beyond length.
	 */
	public void clear() {
		length = 0;
		hash = 0;		
	}

	/**
	 * Orders shorter sequences first, then by the first differing element.
	 */
	public int compareTo(IntSequenceKey other) {
		if (length != other.length) {
			return length-other.length;
		} else {
			int[] ovalues = other.values;
			for (int i = 0; i < length; i++) {
				int comp = Integer.compare(values[i], ovalues[i]);
				if (comp != 0) {
					return comp;
				}
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return String.valueOf(hashCode());
	}
}
