/*
 * Tests RecordActivity's permission flow and the encoding settings it hands to the muxer.
 * Permission results are delivered by calling onRequestPermissionsResult directly with the request
 * code Robolectric recorded. The glView preview stays GONE until both permissions are granted, and
 * a single denial finishes the screen. The recording test grants both, turns GLSL mode on, calls
 * the renderer's onSurfaceChanged through reflection and clicks start. It then reads the
 * VideoEditParam captured in MuxerShadow.edits. setUp clears those captures and tearDown turns
 * GLSL mode off, so neither leaks into the next test.
 */
package cn.com.garnolio.tailor.video.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import app.media.VideoEditParam;
import app.screencap.MuxerShadow;
import app.util.AppContext;
import app.video.VideoUtils;
import cn.com.garnolio.tailor.R;
import record.RecordSurfaceRenderer;

/**
 * Camera recording asks for CAMERA and RECORD_AUDIO before its preview (WIRING §2), then records
 * through VideoEditMuxer (replaced by MuxerShadow; the encoders do not run here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = MuxerShadow.class, instrumentedPackages = "app.media")
public class RecordActivityTest {
    /**
     * The order matters, because assertArrayEquals compares the requested permissions element by
     * element.
     */
    private static final String[] NEEDED = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        // edits is shared across tests and cleared here, so get(0) in the recording test is the
        // edit that test produced.
        MuxerShadow.edits.clear();
    }

    @After
    public void tearDown() {
        // Undoes the setGlslMode(true) call of the recording test.
        AppContext.setGlslMode(false);
    }

    @Test
    public void thePreviewStartsOnceCameraAndMicrophoneAreGranted() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(NEEDED, request.requestedPermissions);
        View preview = activity.findViewById(R.id.glView);
        assertEquals(View.GONE, preview.getVisibility());

        // The grant on the application shadow makes later permission checks on the context return
        // granted, in addition to the callback below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NEEDED);
        activity.onRequestPermissionsResult(request.requestCode, NEEDED,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, preview.getVisibility());
    }

    @Test
    public void aDenialClosesTheScreen() {
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class).setup();
        RecordActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, NEEDED,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // Runs the rest of the lifecycle, down to destroy, on the finishing screen.
        controller.pause().stop().destroy();
    }

    @Test
    public void recordingEncodesAtThirtyFramesWithTheRecordersBitrate() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NEEDED);
        activity.onRequestPermissionsResult(request.requestCode, NEEDED,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The shaders are encrypted assets that are absent here; the plain-text mode reads none.
        AppContext.setGlslMode(true);
        // GL calls this once the preview surface exists.
        ((RecordSurfaceRenderer) ReflectionHelpers.getField(activity, "renderer")).onSurfaceChanged(null, 1080, 1920);

        activity.findViewById(R.id.btnStart).performClick();

        // The first edit captured after the start click.
        VideoEditParam param = MuxerShadow.edits.get(0).param;
        assertEquals(30, param.getFrameRate());
        // What VideoEncodeTask sets as KEY_BIT_RATE: 30 fps * 0.25 bit per pixel for 480 x 853.
        assertEquals(3_070_800, VideoUtils.estimateBitrate(param.getFrameRate(), param.getBitrate(),
                param.getFrameWidth(), param.getFrameHeight()));
    }
}
