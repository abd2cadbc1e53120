/*
 * Describes one textured rectangle of a scene by key, area, depth and u/v range, and turns it into
 * a rows × columns vertex grid split into triangles that TileScene merges into one mesh.
 * buildTriangles reads layerArea, which TileScene fills from sourceRect when it is null, and reads
 * uv as uStart, uEnd, vStart, vEnd.
 */
package tiles;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.model.Transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayerTile {
	Rect sourceRect;
	String key;
	private static final float[] DEFAULT_UV = new float[] {0, 1.0f, 0, 1.0f};
	float[] uv;
	float uvFocusX;
	float uvFocusY;
	float uvPressedX;
	float uvPressedY;
	float uvDisableX;
	float uvDisableY;
	RectF layerArea;
	RectF targetRect;
	float z;
	boolean touchable = true;
	boolean enabled = true;
	int level;

	/**
	 * Vertex counts, not cells: the default 2 × 2 is one cell and two triangles. Each must be at
	 * least 2, since the step sizes divide by one less.
	 */
	int rows = 2;
	int columns = 2;

	public LayerTile(String key, RectF layerArea, float z, float[] uv) {
		this.key = key;
		this.uv = uv;
		this.layerArea = layerArea;
		this.z = z;

	}


	public List<MeshTriangle> buildTriangles() {
		final float range0Start = uv[0];
		final float range0End = uv[1];
		final float range1Start = uv[2];
		final float range1End = uv[3];
		List<MeshTriangle> triangles = new ArrayList<>();
		List<Transform> vertices = new ArrayList<>();

		//(rightmost - leftmost) / divider => size of subvide
		float xStepSize = (layerArea.right - layerArea.left) / (columns - 1);
		float yStepSize = (layerArea.bottom - layerArea.top) / (rows - 1);
		int i;
		int y0;
		for (y0 = 0; y0 < rows; ++y0) {
			for (i = 0; i < columns; ++i) {
				Transform vertex = new Transform();
				vertex.x = layerArea.left + (xStepSize * i);
				vertex.y = layerArea.top + (yStepSize * y0);
				vertex.z = z;
				// Snapping the last row and column to the exact edges keeps float error from the
				// step multiplication off the borders.
				if (y0 == rows - 1)
					vertex.y = layerArea.bottom;

				if (i == columns - 1)
					vertex.x = layerArea.right;

				vertices.add(vertex);
			}
		}
		// Texture space reuses the step variables: u grows from uv[0] to uv[1] across columns,
		// while v starts at uv[3] on the top row and falls to uv[2] at the bottom, flipping the
		// image vertically.
		xStepSize = (range0End - range0Start) / (columns - 1);
		yStepSize = (range1End - range1Start) / (rows - 1);
		List<PointF> uvs = new ArrayList<>();
		for (y0 = 0; y0 < rows; ++y0) {
			for (i = 0; i < columns; ++i) {
				PointF textureCoordinate = new PointF();
				textureCoordinate.x = xStepSize * i + range0Start;
				textureCoordinate.y = range1End - (yStepSize * y0);
				uvs.add(textureCoordinate);
			}
		}

		// two triangles per grid cell
		for (int y = 0; y < rows - 1; ++y) {
			for (int x = 0; x < columns - 1; ++x) {
				// Both lists are row-major, so y * columns + x is the same grid point in each.
				// With uv 0, 1, 0, 1 on a 2 × 2 grid the two triangles get uvs (0,1), (1,0), (0,0)
				// and (0,1), (1,1), (1,0).
				Transform topLeftVertex = vertices.get((y * columns) + x);
				Transform topRightVertex = vertices.get((y * columns) + (x + 1));
				Transform bottomLeftVertex = vertices.get(((y + 1) * columns) + x);
				Transform bottomRightVertex = vertices.get(((y + 1) * columns) + (x + 1));
				PointF topLeftUV = uvs.get((y * columns) + x);
				PointF topRightUV = uvs.get((y * columns) + (x + 1));
				PointF bottomLeftUV = uvs.get(((y + 1) * columns) + x);
				PointF bottomRightUV = uvs.get(((y + 1) * columns) + (x + 1));
				triangles.add(new MeshTriangle(topLeftVertex, topLeftUV.x, topLeftUV.y, bottomRightVertex, bottomRightUV.x, bottomRightUV.y, bottomLeftVertex, bottomLeftUV.x, bottomLeftUV.y));
				triangles.add(new MeshTriangle(topLeftVertex, topLeftUV.x, topLeftUV.y, topRightVertex, topRightUV.x, topRightUV.y, bottomRightVertex, bottomRightUV.x, bottomRightUV.y));
			}
		}
		return triangles;
	}


	public String getKey() {
		return key;
	}


	public RectF getLayerArea() {
		return layerArea;
	}


	public float getZ() {
		return z;
	}


	public void setTargetRect(RectF rectF) {
		this.targetRect = rectF;
	}


	@Override
	public String toString() {
		return "LayerTile{" +
			"key='" + key + '\'' +
			", recd3d=" + layerArea +
			", z=" + z +
			", uv=" + Arrays.toString(uv) +
			", uvFocusX=" + uvFocusX +
			", uvFocusY=" + uvFocusY +
			", uvPressedX=" + uvPressedX +
			", uvPressedY=" + uvPressedY +
			", uvDisableX=" + uvDisableX +
			", uvDisableY=" + uvDisableY +
			", isTouchable=" + touchable +
			", clickLis=" + null +
			", level=" + level +
			'}';
	}
}
