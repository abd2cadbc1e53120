package cn.com.garnolio.tailor.video.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.util.AppContext;
import cn.com.garnolio.tailor.R;

/** Camera recording asks for CAMERA and RECORD_AUDIO before its preview (WIRING §2). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordActivityTest {
    private static final String[] NEEDED = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void thePreviewStartsOnceCameraAndMicrophoneAreGranted() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(NEEDED, request.requestedPermissions);
        View preview = activity.findViewById(R.id.glView);
        assertEquals(View.GONE, preview.getVisibility());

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
        controller.pause().stop().destroy();
    }
}
