// Stand-in for the engine's camera: position, view rotation, field of view (tangent of the half angle) and the zoom (pixels per unit at depth 1) it gives a viewport.
package app.model;

public class Camera {
    public float fovX = 1f, fovY = 1f;
    public float posX, posY, posZ;
    public float shiftX, shiftY;
    public float scaleX = 1f, scaleY = 1f;
    /** Rotation from world into view space (row vectors). */
    public Matrix4 backMatrix = new Matrix4();
    private float zoom = 1f;

    /** Keeps fovX, matches fovY to the aspect ratio, and sets the zoom so fovX reaches the viewport edge. */
    public void adjustToViewport(int width, int height) {
        fovY = fovX * height / width;
        zoom = width / 2f / fovX;
    }

    public float getZoom() {
        return zoom;
    }
}
