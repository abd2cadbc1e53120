package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cn.com.garnolio.tailor.model.VideoInfo;

/** GIF play preview (list mode): frames are stepped through one per delay, last frame included. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreviewPlayerTest {

    /** The player's own frame thread, stepped by the test's clock. */
    private static ShadowLooper frameLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().endsWith("_preview handler")) {
                return shadowOf(looper);
            }
        }
        throw new AssertionError("no preview handler thread");
    }

    private static long awaitPosition(PreviewPlayer player, long expected) throws InterruptedException {
        for (int i = 0; i < 200 && player.getPosition() != expected; i++) {
            Thread.sleep(5);
        }
        return player.getPosition();
    }

    /** A list of count frames 100 ms apart, one a second, resumed and showing the first. */
    private static PreviewPlayer startList(int count) throws InterruptedException {
        List<Long> times = new ArrayList<>();
        for (long t = 0; t < count; t++) {
            times.add(t * 100000); // µs; the player reports ms
        }
        VideoInfo info = new VideoInfo();
        info.setFrameTimeList(times);
        PreviewPlayer player = new PreviewPlayer(info, null);
        player.setFrameList(times, 1, 1000, false);
        player.resume();
        assertEquals(0, awaitPosition(player, 0));
        return player;
    }

    @Test
    public void listModeShowsEveryFrameThenWrapsToTheFirst() throws Exception {
        PreviewPlayer player = startList(10);
        ShadowLooper looper = frameLooper();
        for (long ms = 100; ms <= 900; ms += 100) {
            looper.idleFor(Duration.ofMillis(1000));
            assertEquals(ms, awaitPosition(player, ms));
        }
        // after the last frame (SLIP 21) the list starts again from its first frame
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(0, awaitPosition(player, 0));
        player.release();
    }

    @Test
    public void pauseDuringTheWrapDelayKeepsTheListStopped() throws Exception {
        PreviewPlayer player = startList(3);
        ShadowLooper looper = frameLooper();
        for (long ms = 100; ms <= 200; ms += 100) {
            looper.idleFor(Duration.ofMillis(1000));
            assertEquals(ms, awaitPosition(player, ms));
        }
        // past the last frame: back to the first one, the restart is due in 500 ms
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(0, awaitPosition(player, 0));

        player.pause();
        looper.idleFor(Duration.ofMillis(2000));
        // without the mend the pending restart fires and the list moves on to 100 ms
        assertEquals(0, awaitPosition(player, 100));
        assertFalse(player.isPlaying());
        player.release();
    }
}
