package cn.com.garnolio.tailor.video.screencap;

/**
 * The landscape variant of ScreenCaptureActivity; the manifest fixes its orientation.
 */
public class ScreenCaptureLandActivity extends ScreenCaptureActivity {
}
