package app.video;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import app.util.AppContext;

/** Where the GL preview and the renderers place a video inside their frame. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoUtilsTest {

    @Test
    public void portraitVideoFitsHeightUnlessTooWideThenFitsWidth() {
        // 720x1280 on a 1080x1920 screen fills it
        assertEquals(new Rect(0, 0, 1080, 1920), VideoUtils.computeFitRect(1080, 1920, 720, 1280, 0));
        // 900x1200 is wider than the screen ratio: whole width, centred vertically (SLIP 15)
        assertEquals(new Rect(0, 240, 1080, 1680), VideoUtils.computeFitRect(1080, 1920, 900, 1200, 0));
        // the same picture stored as 1200x900 with a 90 degree rotation
        assertEquals(new Rect(0, 240, 1080, 1680), VideoUtils.computeFitRect(1080, 1920, 1200, 900, 90));
    }

    @Test
    public void frameCountWithoutDurationLeavesTheFrameRateUnknown() {
        AppContext.init(RuntimeEnvironment.getApplication());
        String path = "/sdcard/Movies/noduration.mp4";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "300");

        // without the mend 300 frames over 0 ms give Integer.MAX_VALUE fps
        assertEquals(0, VideoUtils.loadVideoInfo(path, path).getCaptureFrameRate());
    }
}
