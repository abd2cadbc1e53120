/*
 * Holds one triangle as three vertex Transforms, each paired with texture coordinates x and y, as
 * LayerTile.buildTriangles produces and TileScene.buildMesh hands to a WorldObject.
 */
package tiles;

import app.model.Transform;

public class MeshTriangle {
	public Transform vertex0;
	public float x0;
	public float y0;
	public Transform vertex1;
	public float x1;
	public float y1;
	public Transform vertex2;
	public float x2;
	public float y2;

	public MeshTriangle(Transform v0, float x0, float y0,
						Transform v1, float x1, float y1,
						Transform v2, float x2, float y2) {
		super();
		this.vertex0 = v0;
		this.x0 = x0;
		this.y0 = y0;
		this.vertex1 = v1;
		this.x1 = x1;
		this.y1 = y1;
		this.vertex2 = v2;
		this.x2 = x2;
		this.y2 = y2;
	}
}
