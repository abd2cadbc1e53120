/*
 * Checks that RemoteActivity, started through startFrameMode, forwards at once to
 * Video2ImgActivity and finishes when MediaInfoCache already has the video's frame times. The test
 * resets the cache singleton through reflection and writes a 3-byte video file. It then seeds
 * CacheStore under a key built from the file's length and last-modified time, and polls until the
 * cache reports the times before routing.
 */
package cn.com.garnolio.tailor.video.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.mediacache.MediaInfoCache;
import app.util.CacheStore;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.frame.Video2ImgActivity;

/** The routing screen opens the target at once when the frame times are already cached. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {

    @Test
    public void cachedFrameTimesForwardToTheFrameEditorAndClose() throws Exception {
        // The cache of an earlier test in this JVM has its worker thread stopped by Robolectric.
        Field instance = MediaInfoCache.class.getDeclaredField("instance");
        // Clearing the static field makes getInstance build a new cache instead of reusing the
        // earlier one.
        instance.setAccessible(true);
        instance.set(null, null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File video = new File(host.getExternalFilesDir(null), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The leading "" forces string concatenation rather than long addition. A length of 3
        // therefore gives "3" followed by the digits of the modified time.
        String key = "" + video.length() + video.lastModified();
        CacheStore.open("CACHE_NAME_VIDEO").putJsonArray(key + "CACHE_VIDEO_FRAME_TIME", new JSONArray("[0,40000,80000]"));
        // The key-frame times are stored under the same key with their own suffix.
        CacheStore.open("CACHE_NAME_VIDEO").putJsonArray(key + "CACHE_VIDEO_KEY_FRAME_TIME", new JSONArray("[0]"));
        MediaInfoCache cache = MediaInfoCache.getInstance();
        // Waits up to about 2 s (100 × 20 ms) while getFrameTimes still returns null for this
        // file.
        for (int i = 0; i < 100 && cache.getFrameTimes(new MediaInfoCache.InfoRequest(video)) == null; i++) {
            Thread.sleep(20);
        }

        VideoInfo info = new VideoInfo();
        info.setPath(video.getAbsolutePath());
        RemoteActivity.startFrameMode(host, info, 101);
        Intent route = shadowOf(host).getNextStartedActivity();
        // setup() runs the routing screen's creation, which starts the next screen straight away.
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, route).setup().get();

        Intent opened = shadowOf(remote).getNextStartedActivity();
        assertEquals(Video2ImgActivity.class.getName(), opened.getComponent().getClassName());
        // The 101 passed to startFrameMode arrives as KEY_FRAME_TYPE. The default of -1 would show
        // that the extra is missing.
        assertEquals(101, opened.getIntExtra("KEY_FRAME_TYPE", -1));
        assertTrue(remote.isFinishing());
    }
}
