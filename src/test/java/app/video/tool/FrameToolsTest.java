/*
 * Drives the frame tools through Robolectric activities that only inflate a layout, then checks
 * the export parameters they build. The tests cover save folders and file names per frame type,
 * the image export name through a size change, landscape dialog placement, the GIF delay slider
 * after a configuration change, end-frame sampling and side-by-side stitching. open starts a
 * FrameScreen carrying KEY_FRAME_TYPE, video builds a fixed clip description, and tools wires a
 * preview bar and a player into a ToolPanelHost. Every player created is kept in players and
 * released after each test.
 */
package app.video.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.base.ActivityDelegate;
import app.base.BaseActivity;
import app.media.VideoEditParam;
import app.preview2.VideoPreviewPresenter;
import app.util.AppContext;
import app.util.FileUtil;
import app.video.VideoPlayer;
import app.video.VideoUtils;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.dlg.BmpEditExportBottomView;
import cn.com.garnolio.tailor.video.dlg.VideoFrameExportBottomDlg;
import cn.com.garnolio.tailor.video.dlg.VideoFrameExportBottomView;

/**
 * The frame tools of Video2Img (video to images 100, subtitle frames 101, video to GIF 102, GIF
 * edit 108) on the Video2Img layout, and of the image edit (109), without the GL preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameToolsTest {

    /** The Video2Img layout with no preview of its own. */
    public static class FrameScreen extends BaseActivity {
        /**
         * initData and initView are left empty, so the activity only inflates its layout and each
         * test attaches the tools itself.
         */
        @Override
        public void initData() {
        }

        @Override
        protected void initView() {
        }

        @Override
        public int getLayoutId() {
            return R.layout.ta_act_video_frame_edit;
        }
    }

    /** The image edit layout (GLBmpEditActivity) with no preview of its own. */
    public static class BmpScreen extends FrameScreen {
        /**
         * Only the layout differs; the empty setup of FrameScreen is inherited unchanged.
         */
        @Override
        public int getLayoutId() {
            return R.layout.ta_act_bmp_edit;
        }
    }

    private final List<VideoPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        for (VideoPlayer player : players) {
            player.release();
        }
    }

    /** A 640x360 clip of 4 s, one frame every 100 ms (times in µs). */
    private static VideoInfo video(int glType) {
        VideoInfo info = new VideoInfo();
        info.setPath("/sdcard/Movies/clip.mp4");
        info.setRealPath("/sdcard/Movies/clip.mp4");
        info.setWidth(640);
        info.setHeight(360);
        // The duration is given as 4000, while the frame times below are microseconds: the loop
        // yields 41 times, from 0 to 4,000,000 µs in steps of 100,000 µs.
        info.setDuration(4000);
        info.setFileSize(1000);
        info.setLastModified(5);
        info.setCaptureFrameRate(10);
        // This delay of 100 reappears as getCropX of the GIF edit export, which is how that test
        // sees the delay carried through.
        info.setGifFrameDelay(100);
        info.setGlType(glType);
        List<Long> times = new ArrayList<>();
        for (long t = 0; t <= 4000; t += 100) {
            times.add(t * 1000);
        }
        info.setFrameTimeList(times);
        // The same list serves as the key frames, so every frame time is also a key frame time.
        info.setKeyFrameTimeList(times);
        return info;
    }

    private static FrameScreen open(int frameType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameScreen.class).putExtra("KEY_FRAME_TYPE", frameType);
        // setup() takes the activity through create, start and resume, so the layout is inflated
        // and attached before the test looks up its views.
        return Robolectric.buildActivity(FrameScreen.class, intent).setup().get();
    }

    /** Joins the tools as Video2ImgActivity.setupPreview does. */
    private ToolPanelHost tools(FrameScreen screen, VideoInfo info) {
        ActivityDelegate delegate = screen.getActivityDelegate();
        VideoPreviewPresenter previewBar = new VideoPreviewPresenter(delegate, screen.findViewById(R.id.previewBar));
        // The bar is put into the delegate's extras before ToolPanelHost is created, keeping the
        // order of the activity's own setup.
        delegate.putExtra("ARG_PREVIEW_BAR", previewBar);
        previewBar.bindVideo(info);
        VideoPlayer player = new VideoPlayer(screen.findViewById(R.id.glView));
        players.add(player);
        return new ToolPanelHost(delegate, delegate.getRootView(), player, info);
    }

    private static void idle(long ms) {
        // Advances only the main looper's clock and runs the posted and delayed messages that fall
        // due within ms. Work on other threads is not stepped, so tests that wait for background
        // output also sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void eachFrameTypeExportsIntoItsOwnFolderAndName() {
        VideoEditParam frames = tools(open(100), video(VideoInfo.GL_TYPE_VIDEO)).buildExportTask();
        assertTrue(frames.getSaveDir().matches("videoframe/10005/\\d+"));
        assertNull(frames.getFileName());

        // right-aligned subtitle strips get a folder the strip screen reads as right-aligned
        FrameScreen subtitles = open(101);
        ToolPanelHost subtitleTools = tools(subtitles, video(VideoInfo.GL_TYPE_VIDEO));
        subtitles.findViewById(R.id.btnRight).performClick();
        assertTrue(subtitleTools.buildExportTask().getSaveDir().matches("subtitle/10005/\\d+_r"));

        VideoEditParam gif = tools(open(102), video(VideoInfo.GL_TYPE_VIDEO)).buildExportTask();
        assertEquals("gif/10005", gif.getSaveDir());
        assertTrue(gif.getFileName().matches("\\d+_640x360\\.gif"));

        VideoEditParam gifEdit = tools(open(108), video(VideoInfo.GL_TYPE_GIF)).buildExportTask();
        // The GIF edit writes into the flat bmpedit/ folder instead of a per-type folder with a
        // numeric segment, while its name still carries the 640x360 size.
        assertEquals("bmpedit/", gifEdit.getSaveDir());
        assertTrue(gifEdit.getFileName().matches("\\d+_640x360\\.gif"));
        // the GIF edit keeps the GIF's own frame delay
        assertEquals(100, gifEdit.getCropX());
    }

    @Test
    public void imageEditExportsOneJpegIntoBmpedit() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BmpScreen.class).putExtra("KEY_FRAME_TYPE", 109);
        BmpScreen screen = Robolectric.buildActivity(BmpScreen.class, intent).setup().get();
        ActivityDelegate delegate = screen.getActivityDelegate();
        VideoPlayer player = new VideoPlayer(screen.findViewById(R.id.glView));
        players.add(player);

        // The image edit uses VideoEditPanel directly, with no ToolPanelHost and no preview bar,
        // and getFrameSelect yields its export parameters.
        VideoEditParam image = new VideoEditPanel(delegate, delegate.getRootView(), player, video(VideoInfo.GL_TYPE_BMP)).getFrameSelect();

        assertEquals("bmpedit/", image.getSaveDir());
        assertTrue(image.getFileName().matches("\\d+_640x360\\.jpg"));
    }

    @Test
    public void theImageExportNameStaysTheNameOfTheFileWritten() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BmpScreen.class).putExtra("KEY_FRAME_TYPE", 109);
        BmpEditExportBottomView sheet = Robolectric.buildActivity(BmpScreen.class, intent).setup().get().findViewById(R.id.exportDlg);
        VideoEditParam png = new VideoEditParam.VideoEditParamBuilder().setVideoInfo(video(VideoInfo.GL_TYPE_BMP))
                .setFrameWidth(640).setFrameHeight(360).setSaveDir("bmpedit/").setFileName("8_640x360.png").build();
        // The bit depth is set on the already built params before the sheet takes them over.
        // idle(150) then lets the sheet's delayed main-thread work run before the name is checked.
        png.setBitDepth(100);
        sheet.restoreEditParams(png, true);
        idle(150);
        // without the mend the sheet's quality reset renamed the finished PNG to a .jpg never written
        assertEquals("8_640x360.png", png.getFileName());

        VideoEditParam params = new VideoEditParam.VideoEditParamBuilder().setVideoInfo(video(VideoInfo.GL_TYPE_BMP))
                .setFrameWidth(640).setFrameHeight(360).setSaveDir("bmpedit/").setFileName("7_640x360.jpg").build();
        sheet.restoreEditParams(params, false);
        idle(150);
        // the user picks a size and taps start within the 100 ms the change waits
        sheet.onSizeChanged(320, 180);
        sheet.findViewById(R.id.btnConfirm).performClick();
        // The shaders are encrypted assets that are absent here; the plain-text mode reads none.
        AppContext.setGlslMode(true);
        // The finally block resets the GLSL mode, so later tests do not inherit plain-text mode
        // even when an assertion fails.
        try {
            File shown = null;
            // Polls up to 200 times. Each pass advances the main looper by 50 ms and sleeps 20 ms
            // so the export thread can write. The path is rebuilt on every pass because the
            // params' name can change while the export runs.
            for (int i = 0; i < 200 && (shown == null || !shown.exists()); i++) {
                idle(50);
                Thread.sleep(20);
                shown = new File(FileUtil.getExternalFilePath(params.getSaveDir(), params.getFileName()));
            }
            // without the mend the file was written as 7_640x360.jpg and then renamed to this
            assertEquals("7_320x180.jpg", shown.getName());
            assertTrue(shown.exists());
        } finally {
            AppContext.setGlslMode(false);
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void theFullExportDialogFitsTheLandscapeScreen() {
        VideoFrameExportBottomDlg dialog = new VideoFrameExportBottomDlg(open(100));
        dialog.show();
        // The attributes give the window's x offset and width. Their sum must equal the longer
        // screen side, meaning the dialog's right edge lies on the screen's right edge in
        // landscape.
        WindowManager.LayoutParams placed = dialog.getWindow().getAttributes();
        // without the mend the screen-wide dialog started halfway across, half of it off screen
        assertEquals(AppContext.getLongerSide(), placed.x + placed.width);
    }

    @Test
    public void gifControlsComeBackAfterARebuildForVideoToGifAndGifEdit() {
        // Both types show the delay slider. Type 108 needs a GIF clip and 102 a video clip.
        for (int type : new int[] {102, 108}) {
            FrameScreen screen = open(type);
            ToolPanelHost tools = tools(screen, video(type == 108 ? VideoInfo.GL_TYPE_GIF : VideoInfo.GL_TYPE_VIDEO));
            assertNotNull(screen.findViewById(R.id.toolRoot).findViewById(R.id.sliderDelay));

            VideoEditParam params = tools.buildExportTask();
            // Calls onConfigurationChanged with an unchanged copy of the current configuration, so
            // the change handling runs without any real change. The root view is fetched again
            // afterwards before the tools are rebuilt with the params taken earlier.
            screen.onConfigurationChanged(new Configuration(screen.getResources().getConfiguration()));
            View root = screen.getActivityDelegate().getRootView();
            tools.refreshToolViews(root, params);

            assertNotNull("type " + type, root.findViewById(R.id.toolRoot).findViewById(R.id.sliderDelay));
        }
    }

    @Test
    public void resizingNamesOnlyGifOutputsDotGif() {
        VideoInfo info = video(VideoInfo.GL_TYPE_VIDEO);
        // Type 102 expects a .gif name and type 101 a name without an extension. For both, the
        // size part of the name must change to 320x180.
        for (int type : new int[] {102, 101}) {
            FrameScreen screen = open(type);
            VideoFrameExportBottomView sheet = screen.findViewById(R.id.exportDlg);
            VideoEditParam params = new VideoEditParam.VideoEditParamBuilder().setVideoInfo(info)
                    .setFrameWidth(640).setFrameHeight(360).setStartTimeUs(0).setEndTimeUs(4_000_000)
                    .setSpeed(1).setSaveDir("x/").setFileName(type == 102 ? "7_640x360.gif" : "7_640x360").build();
            sheet.onEditReady(params, false);
            // idle(10) lets the sheet finish applying the params. The later idle(150) covers the
            // delayed handling of the size change.
            idle(10);

            sheet.onSizeChanged(320, 180);
            idle(150);

            assertEquals(type == 102 ? "7_320x180.gif" : "7_320x180", params.getFileName());
        }
    }

    @Test
    public void samplingNextToTheEndListsTheEndFrameOnce() {
        FrameScreen screen = open(100);
        VideoFrameExportBottomView sheet = screen.findViewById(R.id.exportDlg);
        // frames every 100 ms; the sample at 980 ms snaps to the 1000 ms frame, which is the end
        VideoEditParam params = new VideoEditParam.VideoEditParamBuilder().setVideoInfo(video(VideoInfo.GL_TYPE_VIDEO))
                .setFrameWidth(640).setFrameHeight(360).setStartTimeUs(0).setEndTimeUs(1_000_000)
                .setSpeed(0.98f).setSaveDir("x/").build();
        // onEditReady fills the params' key frame times from the start, end and speed. The
        // expected list holds just the start and the end.
        sheet.onEditReady(params, false);
        idle(10);

        // without the mend the end is listed twice: [0, 1000000, 1000000]
        assertEquals(Arrays.asList(0L, 1_000_000L), params.getKeyFrameTimes());
    }

    @Test
    public void sideBySideStitchKeepsTheTallestImageWhole() throws Exception {
        // Blank bitmaps of 100x80 and 200x50 are saved into the stitch folder, and the returned
        // files are the inputs to the merge.
        File tall = FileUtil.saveBitmapAsPng("stitch", "1_100x80.png", Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888), false);
        File low = FileUtil.saveBitmapAsPng("stitch", "2_200x50.png", Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888), false);

        // true selects side-by-side placement, so the widths add up to 300 and the canvas is as
        // tall as the taller image, 80.
        new SubtitleMergeTask(open(101).getActivityDelegate(), "stitched").mergeSubtitles(Arrays.asList(tall, low), true);

        // the output is named by its canvas size; without the mend the height is the last image's
        File out = FileUtil.getExternalDir("stitched");
        // The merged file appears asynchronously, so this waits up to 500 passes of 20 ms for
        // anything to show up in the output folder.
        for (int i = 0; i < 500 && (out.list() == null || out.list().length == 0); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, out.list().length);
        assertTrue(out.list()[0], out.list()[0].endsWith("_300x80.png"));
    }
}
