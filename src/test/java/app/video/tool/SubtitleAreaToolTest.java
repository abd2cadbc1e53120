/*
 * Starts a TestScreen with a saved Bundle holding a subtitle area and an interval, builds a
 * SubtitleAreaTool on that screen, and checks that onConfigured copies the restored values into a
 * VideoEditParam builder.
 */
package app.video.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.base.TestScreen;
import app.media.VideoEditParam;
import app.util.AppContext;
import app.video.VideoPlayer;
import cn.com.garnolio.tailor.model.VideoInfo;

/** Subtitle frames (type 101): the band, alignment and interval chosen before a rebuild reach the export. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubtitleAreaToolTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void restoredAreaAndIntervalGoIntoTheExportParams() {
        Bundle saved = new Bundle();
        // The four floats under ARG_sub_stArea are expected back unchanged as the transform matrix
        // of the built params.
        saved.putFloatArray("ARG_sub_stArea", new float[] {0.5f, 0.75f, 0f, 3f});
        // The restored interval travels in the speed field of the params, as the last assertion
        // checks.
        saved.putFloat("ARG_sub_curSlideSecValue", 2.5f);
        // setup(saved) passes the Bundle to onCreate as the saved instance state, which is how the
        // tool sees these values as restored.
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup(saved).get();

        SubtitleAreaTool tool = new SubtitleAreaTool(screen.getActivityDelegate(), new LinearLayout(screen),
                new VideoPlayer(new GLSurfaceView(screen)), new VideoInfo());
        VideoEditParam.VideoEditParamBuilder builder = new VideoEditParam.VideoEditParamBuilder();
        tool.onConfigured(builder);
        VideoEditParam params = builder.build();

        assertArrayEquals(new float[] {0.5f, 0.75f, 0f, 3f}, params.getTransformMatrix(), 0f);
        assertEquals(2.5f, params.getSpeed(), 0f);
    }
}
