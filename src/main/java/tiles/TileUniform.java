/*
 * Feeds one tile's geometry to a shader as float-array uniforms: the constructor uploads left,
 * right, top, bottom and z under the given name, and the V array, created on first use with
 * entries 2 and 3 at 1, goes under name + "V". upload picks the array by type code 1 to 4; other
 * codes send nothing.
 */
package tiles;

import android.graphics.RectF;

import app.model.RenderTarget;

public class TileUniform {
	String uniformName;

	float[] baseValues;
	float[] vValues;
	float[] fValues;
	float[] cValues;
	LayerTile tile;
	RenderTarget shader;

	public TileUniform(LayerTile tile, String uniformName, RenderTarget shader) {
		this.tile = tile;
		this.uniformName = uniformName;
		this.shader = shader;
		baseValues = new float[5];
		RectF area = tile.getLayerArea();
		baseValues[0] = area.left;
		baseValues[1] = area.right;
		baseValues[2] = area.top;
		baseValues[3] = area.bottom;
		baseValues[4] = tile.getZ();
		upload(1);
	}

	public void initVValues() {
		if (vValues == null) {
			vValues = new float[5];
			vValues[2] = 1.0f;
			vValues[3] = 1.0f;
			upload(2);
		}
	}

	public float[] getBaseValues() {
		return baseValues;
	}

	public void setDepthValue(float val) {
		initVValues();
		// The depth is stored negated, so 3 is uploaded as −3.
		vValues[4] = -1.0f * val;
		this.upload(2);
	}

	public void setVRange(float r0, float r1) {
		initVValues();
		vValues[2] = r0;
		vValues[3] = r1;
		upload(2);
	}

	public void upload(int type) {
		switch (type) {
			case 1:
				shader.setUniform(uniformName, baseValues);
				break;
			case 2:
				shader.setUniform(this.uniformName + "V", this.vValues);
				break;
			case 3:
				shader.setUniform(this.uniformName + "F", this.fValues);
				break;
			case 4:
				shader.setUniform(this.uniformName + "C", this.cValues);
				break;
		}
	}
}
