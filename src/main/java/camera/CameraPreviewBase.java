package camera;

/**
 * Adds no members of its own; all behaviour comes from CameraBase.
 */
public class CameraPreviewBase extends CameraBase {
}
