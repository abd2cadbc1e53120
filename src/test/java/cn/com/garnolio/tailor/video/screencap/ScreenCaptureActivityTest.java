/*
 * Robolectric tests for the portrait and landscape screen-capture activities: switching between
 * the two variants, and the chain of asks a recording start goes through (overlay setting,
 * microphone, screen-capture consent) before the consent is handed to ScreenCaptureService. setUp
 * grants overlay drawing and registers a fake AVC surface encoder. tearDown dismisses the window
 * of the shared ScreenRecordManager singleton so a window shown in one test cannot be seen by the
 * next. The helper open builds a screen and drains the main looper, pressStart opens the export
 * sheet and taps its start button, and answer replies to the microphone request.
 */
package cn.com.garnolio.tailor.video.screencap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;

import app.screencap.ScreenRecordManager;
import app.util.AppContext;
import cn.com.garnolio.tailor.R;

/** The screen capture screens and the start of a recording (JOBS §9). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreenCaptureActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // Overlay drawing is allowed by default, so the start button goes straight to the
        // microphone request; only the second test turns this off to reach the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        // The export sizes are bounded by the AVC encoder's limits.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        // The codec is marked as an encoder both on its info and on its capabilities, with no
        // profile levels and COLOR_FormatSurface as its only colour format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
    }

    @After
    public void tearDown() {
        // getInstance returns a shared instance, so without this a window left showing would make
        // isWindowShowing true at the start of the next test.
        ScreenRecordManager.getInstance().dismissWindow();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; idle(0)
        // runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup drives the activity through create, start, resume and visible before the queued
        // main-thread work is run.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle(0);
        return controller;
    }

    /** Opens the export sheet and presses its start button. */
    private void pressStart(Activity activity) {
        activity.findViewById(R.id.exportFab).performClick();
        // Gives tasks posted by the tap 500 ms of looper time before the sheet's visibility is
        // checked.
        idle(500);
        View sheet = activity.findViewById(R.id.exportDlg);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        sheet.findViewById(R.id.btnConfirm).performClick();
        idle(0);
    }

    private static void answer(Activity activity, int result) {
        // Checks that the last permission request asked for RECORD_AUDIO and nothing else, then
        // feeds the reply straight back with one result code for that one permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void eachVariantOpensWithItsPanelsAndSwitchesToTheOther() {
        ScreenCaptureActivity portrait = open(ScreenCaptureActivity.class).get();
        assertEquals(View.VISIBLE, portrait.findViewById(R.id.glViewParent).getVisibility());
        // Both variants show three children in the tool row; cardMore starts the other variant and
        // finishes the current one.
        assertEquals(3, ((ViewGroup) portrait.findViewById(R.id.toolRoot)).getChildCount());
        portrait.findViewById(R.id.cardMore).performClick();
        assertEquals(ScreenCaptureLandActivity.class.getName(), shadowOf(portrait).getNextStartedActivity().getComponent().getClassName());
        assertTrue(portrait.isFinishing());

        ScreenCaptureLandActivity landscape = open(ScreenCaptureLandActivity.class).get();
        assertEquals(3, ((ViewGroup) landscape.findViewById(R.id.toolRoot)).getChildCount());
        landscape.findViewById(R.id.cardMore).performClick();
        assertEquals(ScreenCaptureActivity.class.getName(), shadowOf(landscape).getNextStartedActivity().getComponent().getClassName());
        assertTrue(landscape.isFinishing());
    }

    @Test
    public void startAsksOverlayMicrophoneAndCaptureThenHandsTheConsentToTheService() {
        // With overlay drawing refused, start sends the user to the system overlay settings
        // instead of asking for the microphone.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<ScreenCaptureActivity> controller = open(ScreenCaptureActivity.class);
        ScreenCaptureActivity activity = controller.get();
        pressStart(activity);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming stands for the return from settings; with overlay drawing now
        // allowed, the resume shows the recorder window and goes on to the microphone request.
        controller.pause().resume();
        idle(0);
        assertTrue(ScreenRecordManager.getInstance().isWindowShowing());
        // The grant is also set on the application so a permission check agrees with the granted
        // reply.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(activity, PackageManager.PERMISSION_GRANTED);

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        MediaProjectionManager projection = (MediaProjectionManager) app.getSystemService(MediaProjectionManager.class);
        // The consent request must target the same component as the intent MediaProjectionManager
        // itself builds.
        assertEquals(projection.createScreenCaptureIntent().getComponent(), consent.intent.getComponent());
        Intent granted = new Intent();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, granted);

        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), command.getComponent().getClassName());
        // Command 0 carries the consent; assertSame proves the very Intent object from the result
        // is passed on, and the activity then finishes.
        assertEquals(0, command.getIntExtra("ARG_MSG", -1));
        assertSame(granted, command.getParcelableExtra("cap_result_intent"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeniedMicrophoneStillAsksForTheCaptureAndARefusedCaptureDropsTheWindow() {
        ScreenCaptureActivity activity = open(ScreenCaptureActivity.class).get();
        pressStart(activity);
        // A denied microphone does not stop the flow: the capture consent is still asked.
        answer(activity, PackageManager.PERMISSION_DENIED);

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(ScreenRecordManager.getInstance().isWindowShowing());
        // A refused consent dismisses the recorder window but leaves the activity open.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(ScreenRecordManager.getInstance().isWindowShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theExportSheetStillOpensAfterTheScreenIsRebuiltForANewSize() {
        ActivityController<ScreenCaptureActivity> controller = open(ScreenCaptureActivity.class);
        Configuration resized = new Configuration(controller.get().getResources().getConfiguration());
        // Widening the screen by 100 dp forces a configuration change, so controller.get()
        // afterwards returns the screen as it now stands.
        resized.screenWidthDp += 100;
        controller.configurationChange(resized);
        idle(0);
        // without the mend the rebuilt sheet was dropped and the tap crashed
        pressStart(controller.get());
    }
}
