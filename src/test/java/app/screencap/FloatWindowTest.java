/*
 * Drives the screen-recording float window both by tapping its views and through BrowserPage
 * requests, then checks three results: the command each action sends to ScreenCaptureService, the
 * state and time pushed to the page, and whether the window is still attached. Every test starts
 * from setUp, where the window is already shown and the page's connect message is already
 * consumed. The ScreenRecordManager singleton and the static MuxerShadow.edits list outlive a
 * single test, so setUp clears the list and tearDown resets the manager. The observed state codes
 * are 1 recording, 2 paused, 3 stopped, 4 a running-clock push and 5 cancelled.
 */
package app.screencap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.base.TestScreen;
import app.media.VideoEditParam;
import app.util.AppContext;
import app.util.ResultTask;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.video.screencap.ScreenCaptureService;

/**
 * The recording float window and the browser's remote control of it (JOBS §9). The recorder's
 * clock (app.screencap) follows the test looper; the encoders are replaced by MuxerShadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = MuxerShadow.class,
        instrumentedPackages = {"app.media", "app.screencap"})
public class FloatWindowTest {
    private Application app;
    private BrowserPage page;
    // One instance shared by every test in the JVM, which is why tearDown must reset it.
    private final ScreenRecordManager manager = ScreenRecordManager.getInstance();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        ShadowSettings.setCanDrawOverlays(true);
        // Static list of recorded edits; without clearing, index 0 in the last test could be an
        // edit left over from an earlier test.
        MuxerShadow.edits.clear();
        manager.setConfig(new VideoEditParam.VideoEditParamBuilder().setPassThrough(true).setFrameWidth(720).setFrameHeight(1280).build());
        page = new BrowserPage();
        // Drains the connect message so that later next() and last() calls only see states caused
        // by the test itself.
        page.next(); // the state pushed on connect
        boolean[] shown = new boolean[1];
        manager.showFloatWindow(Robolectric.setupActivity(TestScreen.class), new ResultTask() {
            @Override
            public void execute() {
                shown[0] = true;
            }
        });
        // The ResultTask has run by the time showFloatWindow returns; no looper idling happens in
        // between.
        assertTrue(shown[0]);
    }

    @After
    public void tearDown() {
        manager.reset();
        page.close();
    }

    // Checks both the state code and the mm:ss clock text of one pushed message.
    private static void assertState(JSONObject pushed, int state, String time) throws Exception {
        assertEquals(state, pushed.getInt("state"));
        assertEquals(time, pushed.getString("time"));
    }

    // Finds the window among all views attached to the shadow window manager by its capRoot child;
    // returns null once the window has been removed.
    private View window() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View view : views) {
            if (view.findViewById(R.id.capRoot) != null) {
                return view;
            }
        }
        return null;
    }

    // Consumes the next started-service intent, fails unless it targets ScreenCaptureService, and
    // returns its ARG_MSG extra, or -1 when the extra is absent.
    private int nextCommand() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("ARG_MSG", -1);
    }

    // Runs pending work first, then moves the clock in 100 ms steps so each periodic tick fires on
    // time; advance(1500) takes 15 steps, with the one-second tick at the tenth. A value that is
    // not a multiple of 100 rounds up, so 150 advances 200 ms.
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void startPauseResumeAndStopFromTheWindow() throws Exception {
        View window = window();
        View start = window.findViewById(R.id.ivStart);
        TextView time = window.findViewById(R.id.tvTime);

        start.performClick();
        // Command codes seen from the start button: 1 starts, 2 pauses, 4 resumes; stop sends 3.
        assertEquals(1, nextCommand());
        assertEquals(1, page.next().getInt("state"));
        assertEquals(View.VISIBLE, window.findViewById(R.id.ivStop).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.ivClose).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.divider).getVisibility());
        assertEquals(R.drawable.ta_base_icon_pause, shadowOf(start.getBackground()).getCreatedFromResId());

        advance(2000);
        assertEquals("00:02", time.getText().toString());
        assertState(page.last(), 4, "00:02");

        start.performClick();
        assertEquals(2, nextCommand());
        assertState(page.last(), 2, "00:02");
        assertEquals(R.drawable.ta_base_ic_play, shadowOf(start.getBackground()).getCreatedFromResId());
        // The clock is paused here, so five seconds pass without changing the shown time.
        advance(5000);
        assertEquals("00:02", time.getText().toString());

        start.performClick();
        assertEquals(4, nextCommand());
        advance(1000);
        assertEquals("00:03", time.getText().toString());

        window.findViewById(R.id.ivStop).performClick();
        assertEquals(3, nextCommand());
        // Stopping pushes state 3 with the time reset to 00:00 and removes the window.
        assertState(page.last(), 3, "00:00");
        assertNull(window());
        assertFalse(manager.isWindowShowing());
    }

    @Test
    public void cancelWhileRecordingStopsTheClock() throws Exception {
        window().findViewById(R.id.ivStart).performClick();
        assertEquals(1, nextCommand());
        advance(1000);
        page.post("/capture", "cmd=cancel");
        assertEquals(5, page.last().getInt("state"));
        advance(3000);
        // Asks for a fresh push, so the last message shows the manager's state after the clock has
        // stopped.
        manager.sendCurrentState();
        // without the mend ticks go on pushing state 4 and the manager still reports recording (1)
        assertEquals(3, page.last().getInt("state"));
    }

    @Test
    public void pausingBetweenTicksKeepsTheTimeSinceTheLastTick() throws Exception {
        View start = window().findViewById(R.id.ivStart);
        start.performClick();
        assertEquals(1, nextCommand());
        advance(1500); // a tick at 1000 ms, the pause 500 ms later
        start.performClick();
        assertEquals(2, nextCommand());
        start.performClick();
        assertEquals(4, nextCommand());
        // 1500 ms before the first pause plus 600 ms after resuming makes 2100 ms, which shows as
        // 00:02.
        advance(600); // no tick yet, pause again: 1500 + 600 ms
        start.performClick();
        assertEquals(2, nextCommand());
        // without the mend both half ticks are lost: "00:01"
        assertState(page.last(), 2, "00:02");
    }

    @Test
    public void closeBeforeStartingEndsTheCapture() throws Exception {
        window().findViewById(R.id.ivClose).performClick();
        // Closing before any recording stops the service rather than sending it a command.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ScreenCaptureService.class.getName(), stopped.getComponent().getClassName());
        assertNull(window());
        assertState(page.last(), 5, "00:00");
    }

    @Test
    public void theBrowserStartsPausesStopsAndFadesTheWindow() throws Exception {
        page.post("/capture", "cmd=startOrPause");
        assertEquals(1, nextCommand());
        assertEquals(1, page.next().getInt("state"));

        // The alpha parameter is a percentage: 40 becomes a view alpha of 0.4 on capRoot.
        page.post("/setAlpha", "alpha=40");
        assertEquals(0.4f, window().findViewById(R.id.capRoot).getAlpha(), 0.001f);

        page.post("/capture", "cmd=startOrPause");
        assertEquals(2, nextCommand());
        assertEquals(2, page.last().getInt("state"));

        page.post("/capture", "cmd=stop");
        assertEquals(3, nextCommand());
        assertEquals(3, page.last().getInt("state"));
        assertNull(window());
    }

    @Test
    public void cancelFromTheBrowserWhileRecordingSavesTheRecordingFirst() throws Exception {
        window().findViewById(R.id.ivStart).performClick();
        // Runs the service on the start intent that the tap queued, so a real MuxerShadow edit
        // begins.
        Robolectric.buildService(ScreenCaptureService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        MuxerShadow edit = MuxerShadow.edits.get(0);
        assertEquals(List.of("start"), edit.calls);

        page.post("/capture", "cmd=cancel");
        // The cancel first stops the running edit, which appends stop after start, and only then
        // pushes state 5.
        assertEquals(List.of("start", "stop"), edit.calls);
        assertNull(window());
        assertEquals(5, page.last().getInt("state"));
    }
}
