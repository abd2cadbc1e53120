/*
 * ScreenCaptureService is tested under Robolectric, with MuxerShadow standing in for the recording
 * engine in the app.media and app.screencap packages. setUp clears the edits MuxerShadow recorded,
 * registers the test on the default EventBus to collect RecordSavedEvent paths, and creates the
 * service. command sends one ARG_MSG intent, optionally with a consent intent, and drains the main
 * looper. The first test checks the foreground notification and its text after each command. The
 * second follows consent, start, pause, resume and stop through to the saved-file event.
 */
package cn.com.garnolio.tailor.video.screencap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.event.RecordSavedEvent;
import app.media.VideoEditParam;
import app.screencap.BrowserPage;
import app.screencap.MuxerShadow;
import app.screencap.ScreenRecordManager;
import app.util.AppContext;

/** ScreenCaptureService: foreground notification 12 and the ARG_MSG commands 0..4 (JOBS §11). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = MuxerShadow.class,
        instrumentedPackages = {"app.media", "app.screencap"})
public class ScreenCaptureServiceTest {
    private Application app;
    private ServiceController<ScreenCaptureService> controller;
    // JUnit builds a new test instance per test, so this list starts empty each time.
    private final List<String> saved = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // edits is static, so clearing it lets index 0 be the edit this test created.
        MuxerShadow.edits.clear();
        // Registered before the service is created; tearDown unregisters so the default bus does
        // not keep earlier test instances.
        EventBus.getDefault().register(this);
        // create runs only onCreate; each command later goes through startCommand.
        controller = Robolectric.buildService(ScreenCaptureService.class).create();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSaved(RecordSavedEvent event) {
        saved.add(event.getPath());
    }

    private void command(int msg, Intent consent) {
        Intent intent = new Intent(app, ScreenCaptureService.class).putExtra("ARG_MSG", msg);
        if (consent != null) {
            intent.putExtra("cap_result_intent", consent);
        }
        // The message number doubles as the start id; the looper is then drained so work the
        // service posted has run before any check.
        controller.withIntent(intent).startCommand(0, msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification 12 back from the notification manager to check the text it now shows.
        return shadowOf(manager).getNotification(12).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void runsInTheForegroundAndShowsEachCommandInItsNotification() {
        ScreenCaptureService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(12, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("ta_cap_channel_id", notification.getChannelId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("ta_cap_channel_id").getImportance());
        assertEquals("Screen recording", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready to record", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f07019c, notification.getSmallIcon().getResId());

        // Command 2 pauses, 4 resumes and 3 ends; after 3 the service also asks to stop itself.
        command(2, null);
        assertEquals("Recording paused", shownText());
        command(4, null);
        assertEquals("Recording…", shownText());
        command(3, null);
        assertEquals("Recording ended", shownText());
        assertEquals(ScreenCaptureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theConsentReadiesTheCaptureAndStartRecordsIntoVideocap() throws Exception {
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        // The output frame comes from this config (720 wide), while the capture surface size comes
        // from setCaptureSize (1080 by 2400), as the asserts below check.
        manager.setConfig(new VideoEditParam.VideoEditParamBuilder().setPassThrough(true)
                .setFrameWidth(720).setFrameHeight(1280).setFrameRate(30).setBitrate(20).build());
        manager.setCaptureSize(1080, 2400);
        BrowserPage page = new BrowserPage();
        // The try/finally closes the page even when an assert fails; the first next() result is
        // discarded, and the one read after the consent must report state 0.
        try {
            page.next();
            command(0, new Intent());
            assertEquals(0, page.next().getInt("state"));

            command(1, null);
            assertEquals("Recording…", shownText());
            // Start creates one edit, which records each call made on it in order.
            MuxerShadow edit = MuxerShadow.edits.get(0);
            assertEquals(List.of("start"), edit.calls);
            assertEquals(101, edit.param.getEditType());
            assertEquals("videocap/", edit.param.getSaveDir());
            // The file name is all digits followed by .mp4.
            assertTrue(edit.param.getFileName().matches("\\d+\\.mp4"));
            assertEquals(720, edit.param.getFrameWidth());
            assertEquals(1080, edit.param.getSurfaceWidth());
            assertEquals(2400, edit.param.getSurfaceHeight());

            command(2, null);
            command(4, null);
            command(3, null);
            assertEquals(List.of("start", "pause", "resume", "stop"), edit.calls);
            // Calling onFinish stands for the engine finishing; this posts one RecordSavedEvent
            // whose path is the videocap/ file under the app's external files directory.
            edit.listener.onFinish(3000);
            assertEquals(1, saved.size());
            // Comparing File objects rather than strings checks the same path however it is
            // spelled.
            assertEquals(new File(app.getExternalFilesDir(null), "videocap/" + edit.param.getFileName()), new File(saved.get(0)));
        } finally {
            page.close();
        }
    }
}
