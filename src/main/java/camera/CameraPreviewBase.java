package camera;

/**
 * Adds no members of its own; all behaviour comes from CameraPreview.
 */
public class CameraPreviewBase extends CameraPreview {
}
