/*
 * Builds a WorldObject for an axis-aligned rectangle at depth z from two triangles that share the
 * top-left to bottom-right diagonal. Each corner is paired with its texture coordinate: left or
 * right for x, top or bottom for y. Both triangles list their corners in the same rotational
 * order, so they face the same way. The array form reads its coordinates in the order left, right,
 * bottom, top.
 */
package graphics.util;

import android.graphics.RectF;

import app.model.Transform;
import app.model.WorldObject;

/**
 * Builds a rectangle of two textured triangles.
 */
public class RectMeshBuilder {

    public static WorldObject buildTriangles(RectF bounds, float z,
                                             float textureLeft, float textureRight, float textureBottom, float textureTop) {
        // Every corner uses the same z, so the rectangle lies flat in one plane.
        Transform topLeft = new Transform(bounds.left, bounds.top, z);
        Transform topRight = new Transform(bounds.right, bounds.top, z);
        Transform bottomLeft = new Transform(bounds.left, bounds.bottom, z);
        Transform bottomRight = new Transform(bounds.right, bounds.bottom, z);

        // Bottom-left triangle
        WorldObject object = new WorldObject(2);
        object.addTriangle(
                topLeft, textureLeft, textureTop,
                bottomRight, textureRight, textureBottom,
                bottomLeft, textureLeft, textureBottom);
        // Top-right triangle
        object.addTriangle(
                topLeft, textureLeft, textureTop,
                topRight, textureRight, textureTop,
                bottomRight, textureRight, textureBottom);

        return object;
    }

    public static WorldObject buildTrianglesFromArray(RectF bounds, float z, float[] texturePoints) {
        // texturePoints must hold at least four values: index 0 is left, 1 right, 2 bottom, 3 top.
        return buildTriangles(
                bounds, z,
                texturePoints[0], texturePoints[1],
                texturePoints[2], texturePoints[3]);
    }
}
