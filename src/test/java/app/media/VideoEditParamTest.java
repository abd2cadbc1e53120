/*
 * Builds a file edit with size, bitrate, frame rate, turn, flip, UV coordinates, folder, name and
 * two cut ranges, then copies it with VideoEditParam.copy. The copy gets the span of the second
 * range and a name of its own, as a per-range export does. The test checks that every other
 * setting carried over and that the original's ranges, span and name did not change.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.com.garnolio.tailor.model.VideoInfo;

/** Cut export: one copy of the edit per range (ExportPanel), each with its own span and name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoEditParamTest {

    @Test
    public void copyPerCutRangeKeepsSizeBitrateAndEditButOwnsItsRange() {
        VideoInfo info = new VideoInfo();
        // The copy's coordinates are compared element by element with a zero tolerance, so equal
        // values pass whether or not the array is shared.
        float[] uv = {0.1f, 0.9f, 0f, 1f};
        VideoEditParam param = new VideoEditParam.VideoEditParamBuilder()
                .setEditType(VideoEditParam.EDIT_TYPE_FILE)
                .setVideoInfo(info)
                .setFrameWidth(1280).setFrameHeight(720)
                .setBitrate(20).setFrameRate(30)
                .setRotation(90).setFlipHorizontal(true).setUvCoords(uv)
                .setSaveDir("videoedit/1/").setFileName("1.mp4")
                .setCutRanges(Arrays.asList(new Pair<>(0L, 1000000L), new Pair<>(3000000L, 5000000L)))
                .build();

        VideoEditParam cp = VideoEditParam.copy(param);
        // The copy drops the range list and takes the second range, 3000000 to 5000000 µs, as its
        // own start and end.
        cp.setCutRanges(null);
        cp.setStartTimeUs(3000000L);
        cp.setEndTimeUs(5000000L);
        cp.setFileName("1_1.mp4");

        assertEquals(1280, cp.getFrameWidth());
        assertEquals(720, cp.getFrameHeight());
        assertEquals(20, cp.getBitrate());
        assertEquals(30, cp.getFrameRate());
        assertEquals(90, cp.getRotation());
        assertTrue(cp.isFlipHorizontal());
        assertArrayEquals(uv, cp.getUvCoords(), 0f);
        assertEquals(VideoEditParam.EDIT_TYPE_FILE, cp.getEditType());
        assertEquals("videoedit/1/", cp.getSaveDir());
        assertNull(cp.getCutRanges());
        // the original keeps its own ranges, span and name
        assertEquals(2, param.getCutRanges().size());
        // The builder never set a start time, and the original still reads -1 after the copy's
        // start time was set.
        assertEquals(-1, param.getStartTimeUs());
        assertEquals("1.mp4", param.getFileName());
    }
}
