/*
 * Checks FrameFileCache, a shared instance that records which frame image files exist under a
 * cache key. A file already on disk becomes known after scanDirectory. getFrameFiles derives one
 * expected path per frame time without registering it. addFile registers a path so that hasName
 * and getFile then return it.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util.AppContext;
import app.util.FileUtil;
import cn.com.garnolio.tailor.model.VideoInfo;

/** The preview frame cache: which decoded frames exist, so players never read a half-written one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameFileCacheTest {

    @Before
    public void setUp() {
        // Runs before each test so that the context-based path helpers used below have an
        // application to resolve against.
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void framesAreKnownOnlyOnceScannedOrAdded() throws Exception {
        String key = "videopre/cache1/";
        new File(FileUtil.getExternalDirPath(key) + "0.png").createNewFile();
        VideoInfo info = new VideoInfo();
        // Frame times are in microseconds, and each expected file is named after its time plus
        // .png, so index 1 maps to 33367.png in the key's folder.
        info.setFrameTimeList(Arrays.asList(0L, 33367L, 66733L));
        FrameFileCache cache = FrameFileCache.getInstance();

        cache.scanDirectory(key);
        List<File> files = cache.getFrameFiles(info, key);

        assertEquals(3, files.size());
        assertEquals(new File(FileUtil.getExternalDirPath(key) + "33367.png"), files.get(1));
        assertTrue(cache.hasName(key, "0.png"));
        // listed for the timeline, but not yet written
        assertFalse(cache.hasName(key, "33367.png"));
        cache.addFile(key, files.get(1));
        assertTrue(cache.hasName(key, "33367.png"));
        assertEquals(files.get(1), cache.getFile(key, "33367.png"));
    }
}
