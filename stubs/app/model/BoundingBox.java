// Stand-in for the engine's bounding box of an object: minX, maxX, minY, maxY, minZ, maxZ of its triangles.
package app.model;

public class BoundingBox {
    final float[] extent;

    public BoundingBox(WorldObject object) {
        extent = object.getPolygonStore().calcBoundingBox();
    }
}
