/*
 * Runs a camera preview onto a SurfaceTexture. start releases any earlier camera, then opens the
 * requested one, picks a focus mode and the supported preview size nearest the target, and applies
 * them. It then records the resulting aspect ratio, starts the preview and unlocks the camera.
 * stop releases the camera and drops the texture. Any failure inside start is printed and the
 * camera is released, so callers see no exception.
 */
package camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview {
    private int previewWidth;
    private int previewHeight;
    private float aspectRatio = 1.0F;
    private SurfaceTexture surfaceTexture;
    private Camera camera;
    private int displayOrientation = 0;
    public float getAspectRatio() {
        return this.aspectRatio;
    }
    private void releaseCamera() {
        try {
            if (camera == null) {
                return;
            }

            camera.setPreviewCallback(null);
            camera.stopPreview();
            // start leaves the camera unlocked so another process can access it; lock takes it
            // back before release.
            camera.lock();
            camera.release();
            camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void configureFocus(Camera.Parameters parameters) {
        //focus mode
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // Continuous video focus is preferred, then auto; if neither is supported, the current
        // mode stays. The choice only takes effect when start calls setParameters.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            camera.cancelAutoFocus();
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    private void choosePreviewSize(Camera.Parameters parameters, int targetWidth, int targetHeight) {
        // An empty size list makes Collections.min throw, and start's catch then releases the
        // camera.
        Camera.Size mostSuitSize = Collections.min(parameters.getSupportedPreviewSizes(), new Comparator<Camera.Size>() {
            // distance to the target, with the size's shorter side compared to targetWidth
            private int distance(Camera.Size size) {
                // After the swap, larger holds the shorter side and smaller the longer one, so
                // targetWidth is matched to the short side. For a 720 by 1280 target, 1280x720
                // scores 0 and 1920x1080 scores 360 + 640 = 1000, so 1280x720 wins.
                int larger = size.width, smaller = size.height;
                if (larger > smaller) {
                    int t = larger;
                    larger = smaller;
                    smaller = t;
                }
                return Math.abs(targetWidth - larger) + Math.abs(targetHeight - smaller);
            }

            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return distance(lhs) - distance(rhs);
            }
        });
        parameters.setPreviewSize(mostSuitSize.width, mostSuitSize.height);
    }

    public void stop() {
        releaseCamera();
        surfaceTexture = null;
    }

    public void start(int cameraId, int targetWidth, int targetHeight, int orientationDegree, SurfaceTexture surfaceTexture) {
        if (camera != null) {
            releaseCamera();
        }

        // With no texture the method returns after any release, so no camera is left open.
        if (surfaceTexture == null) {
            return;
        }

        // Any id other than the back- or front-facing constant falls back to the back-facing one.
        if (cameraId != Camera.CameraInfo.CAMERA_FACING_BACK && cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        this.surfaceTexture = surfaceTexture;
        this.displayOrientation = orientationDegree;
        try {
            camera = Camera.open(cameraId);
            camera.lock();
            Camera.Parameters parameters = camera.getParameters();
            configureFocus(parameters);
            choosePreviewSize(parameters, targetWidth, targetHeight);
            camera.setParameters(parameters);

            Camera.Size finalSize = parameters.getPreviewSize();
            int previewWidth = finalSize.width, previewHeight = finalSize.height;

            // Taken from the size actually chosen, so 1280 by 720 gives about 1.78; it stays 1.0
            // until a start succeeds.
            aspectRatio = previewWidth * 1.f / previewHeight;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;

            camera.setDisplayOrientation(displayOrientation);
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();

            // Unlocking lets another process use the camera while the preview runs; releaseCamera
            // locks it again before release.
            camera.unlock();
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
        }
    }
}
