/*
 * Turns a screen pixel into a point at depth unitSize in camera space. projectWithView also
 * carries that point into world space with the inverted camera matrix, using a static scratch
 * matrix.
 */
package app.model;

public final class ScreenProjector {
    private static Matrix4 scratchMatrix = new Matrix4();

    public static Transform project(Camera camera, Frustum frustum, int screenX, int screenY, float unitSize) {
        return projectInto(camera, frustum, screenX, screenY, unitSize, Transform.create());
    }

    public static Transform projectInto(Camera camera, Frustum frustum, int screenX, int screenY, float unitSize, Transform result) {
        camera.adjustToViewport(frustum.width, frustum.height);

        // This is the screen centre moved by the camera shift and the viewport offset. For
        // example, halfWidth 400 with shiftX 0 and offset 0 gives px 400.
        float px = frustum.halfWidth + frustum.halfWidth *camera.shiftX + frustum.halfWidth *2f* Config.viewportOffsetX;
        float py = frustum.halfHeight + frustum.halfHeight *camera.shiftY + frustum.halfHeight *2f* Config.viewportOffsetY;

        float zoom = camera.getZoom();

        // For example, screenX 500, px 400, unitSize 1, scaleX 1 and zoom 2 give x = 100*1/1/2 =
        // 50.
        float x = (screenX-px) *unitSize/ camera.scaleX / zoom;
        float y = (screenY-py) *unitSize/ camera.scaleY / zoom;
        float z = unitSize;

        result.set(x, y, z);

        return result;
    }

    // includes view-transform
    public static Transform projectWithView(Camera camera, Frustum frustum, int screenX, int screenY, float unitSize) {
        Transform result = project(camera, frustum, screenX, screenY, unitSize);

        scratchMatrix.setIdentity();
        result.applyMatrix(camera.backMatrix.invert(scratchMatrix));

        return result;
    }
}
