/*
 * Drives the editor's tool panels through their real views inside a Robolectric activity, then
 * reads back what each panel writes into the export parameters. A panel is built on the shared
 * delegate, tool root and player. Its widgets are clicked or set, the paused main looper is
 * advanced past any delays, and configure() replays each panel's onConfigured on a fresh builder,
 * the same path export takes. Several tests rebind a panel onto a new root to stand in for a
 * rotation and check that its state survives. Static encoder limits and GLSL mode are changed by
 * some tests and reset after each one.
 */
package app.preview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import adapter.BaseRecyclerAdapter;
import app.base.ActivityDelegate;
import app.base.TestScreen;
import app.list.ViewComponent;
import app.media.VideoEditParam;
import app.picker.timeline.ThumbnailItem;
import app.util.AppContext;
import app.video.VideoPlayer;
import app.video.VideoUtils;
import app.video.tools.ExportSizeFragment;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

/**
 * The editor's tool panels as ToolPanel joins them (trim, cut, crop, rotate/flip, audio) and the
 * export size presets, driven through their views. The GL renderer is absent here, so renderer
 * updates stay queued on the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EditorToolsTest {

    private TestScreen screen;
    private ActivityDelegate delegate;
    private LinearLayout toolRoot;
    private VideoPlayer player;

    @Before
    public void setUp() {
        // Initialized before the activity or any panel is built, because they read the app context
        // through AppContext.
        AppContext.init(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        delegate = screen.getActivityDelegate();
        toolRoot = newToolRoot();
        // The player wraps a fresh GLSurfaceView whose renderer never runs here, so updates it
        // receives stay queued.
        player = new VideoPlayer(new GLSurfaceView(screen));
        // Put on the delegate before any test builds a panel.
        delegate.putExtra("ARG_WORK_TYPE", 105);
    }

    @After
    public void tearDown() {
        // Released after each test; one test swaps in its own player, and this releases that one
        // instead.
        player.release();
        // GLSL mode and the encoder size limits are static, so they are reset here to keep them
        // from leaking into the next test.
        AppContext.setGlslMode(false);
        VideoUtils.minWidth = VideoUtils.maxWidth = VideoUtils.minHeight = VideoUtils.maxHeight = 0;
    }

    /**
     * A fresh vertical layout is attached to the activity's content view each time. It is used as
     * the first tool root and as the target of rebinds that model a rotation.
     */
    private LinearLayout newToolRoot() {
        LinearLayout root = new LinearLayout(screen);
        root.setOrientation(LinearLayout.VERTICAL);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(root);
        return root;
    }

    /** A 1920x1080 video of the given length in ms, one frame every 100 ms (times in µs). */
    private static VideoInfo video(long durationMs) {
        VideoInfo info = new VideoInfo();
        info.setPath("/sdcard/Movies/clip.mp4");
        info.setRealPath("/sdcard/Movies/clip.mp4");
        info.setWidth(1920);
        info.setHeight(1080);
        info.setDuration(durationMs);
        info.setFileSize(1000);
        info.setLastModified(5);
        info.setGlType(VideoInfo.GL_TYPE_VIDEO);
        List<Long> times = new ArrayList<>();
        for (long t = 0; t <= durationMs; t += 100) {
            times.add(t * 1000);
        }
        info.setFrameTimeList(times);
        info.setKeyFrameTimeList(times);
        return info;
    }

    /**
     * The builder starts with the video and its full frame size. Each panel's onConfigured then
     * writes its settings in the order given, so a later panel can overwrite an earlier one.
     */
    private static VideoEditParam configure(VideoInfo info, app.media.ProcessorListener... panels) {
        VideoEditParam.VideoEditParamBuilder builder = new VideoEditParam.VideoEditParamBuilder()
                .setVideoInfo(info).setFrameWidth(info.getWidth()).setFrameHeight(info.getHeight());
        for (app.media.ProcessorListener panel : panels) {
            panel.onConfigured(builder);
        }
        return builder.build();
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every message that falls due
     * within that time, including delayed ones.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> snackbarTexts() {
        // Idling first lets a snackbar posted by the click be shown before the view tree is
        // searched.
        idle(100);
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * A depth-first walk that keeps the text of every TextView with the Material snackbar text id.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.getId() == com.google.android.material.R.id.snackbar_text) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void trimEndAtTheStartIsRefusedWithAMessage() {
        VideoInfo info = video(10_000);
        // The bar is inflated but not attached, then put on the delegate under ARG_PREVIEW_BAR
        // before the trim panel is built.
        View barView = LayoutInflater.from(screen).inflate(R.layout.ta_video_preivew_bar, toolRoot, false);
        VideoPreviewPresenter previewBar = new VideoPreviewPresenter(delegate, (ViewGroup) barView);
        delegate.putExtra("ARG_PREVIEW_BAR", previewBar);
        previewBar.bindVideo(info);
        TrimPanel trim = new TrimPanel(delegate, toolRoot, player, info);

        // The strip still stands at 0 s, where the start already is.
        toolRoot.findViewById(R.id.btnEnd).performClick();

        assertTrue(snackbarTexts().contains(screen.getString(R.string.ta_end_time_must_gt_start_time)));
        // After the refused tap the trim range is still the whole clip, from 0 to the last frame
        // time.
        VideoEditParam param = configure(info, trim);
        assertEquals(0, param.getStartTimeUs());
        assertEquals(info.getFrameEndTime(), param.getEndTimeUs());
    }

    @Test
    public void cutByCountAndByTimeGiveTheRanges() {
        VideoInfo info = video(7_200);
        CutPresenter cut = new CutPresenter(delegate, toolRoot, player, info);

        ((RadioButton) toolRoot.findViewById(R.id.rbNum)).setChecked(true);
        ((Slider) toolRoot.findViewById(R.id.slideNum)).setValue(3);
        // 600 ms is past the count's 500 ms debounce, so the new count has taken effect before the
        // ranges are read.
        idle(600);
        // 7200 / 3 = 2400 ms per part, in µs.
        assertEquals(List.of(Pair.create(0L, 2_400_000L), Pair.create(2_400_000L, 4_800_000L),
                Pair.create(4_800_000L, 7_200_000L)), configure(info, cut).getCutRanges());
        // The label on the count button shows the chosen count.
        assertEquals("Equal parts: 3", ((TextView) toolRoot.findViewById(R.id.rbNum)).getText().toString());

        // By length, 3 s each: the 1.2 s rest is a part of its own.
        ((RadioButton) toolRoot.findViewById(R.id.rbCutTime)).setChecked(true);
        // This time no idle is needed: switching to by-time takes effect without waiting. 7200 ms
        // cut every 3000 ms gives 0–3000, 3000–6000 and 6000–7200.
        assertEquals(List.of(Pair.create(0L, 3_000_000L), Pair.create(3_000_000L, 6_000_000L),
                Pair.create(6_000_000L, 7_200_000L)), configure(info, cut).getCutRanges());
    }

    @Test
    public void switchingToCustomRightAfterACountChangeKeepsNoCuts() {
        VideoInfo info = video(7_200);
        CutPresenter cut = new CutPresenter(delegate, toolRoot, player, info);

        ((RadioButton) toolRoot.findViewById(R.id.rbNum)).setChecked(true);
        ((Slider) toolRoot.findViewById(R.id.slideNum)).setValue(3);
        // Custom is chosen before the count's 500 ms debounce has run; the stale count message
        // rebuilt the three parts afterwards.
        ((RadioButton) toolRoot.findViewById(R.id.rbCustom)).setChecked(true);
        // This idle lets the pending count message run after Custom is chosen, the case this test
        // is about.
        idle(600);

        // Custom mode exports no cut ranges at all, so the list is null rather than empty.
        assertNull(configure(info, cut).getCutRanges());
    }

    @Test
    public void cutPanelTakesAVideoShorterThanThreeSeconds() {
        VideoInfo info = video(2_000);
        CutPresenter cut = new CutPresenter(delegate, toolRoot, player, info);
        Slider timeSlider = toolRoot.findViewById(R.id.slideHolderTime).findViewById(R.id.slider);

        // The slider checks its range and value when drawn; 3000..2000 made it throw.
        draw(timeSlider);
        // For a 2000 ms clip the part-length slider ends at the clip length, 2000, and still has a
        // range of positive size.
        assertTrue(timeSlider.getValueFrom() < timeSlider.getValueTo());
        assertEquals(2_000f, timeSlider.getValueTo(), 0f);

        // A rebind (rotation) puts the kept part length back on the new slider.
        LinearLayout rotated = newToolRoot();
        cut.rebindCutView(rotated);
        draw(rotated.findViewById(R.id.slideHolderTime).findViewById(R.id.slider));
    }

    /**
     * Layout and a draw onto a 400x48 bitmap make the slider run the checks it performs when
     * drawn.
     */
    private static void draw(View view) {
        view.layout(0, 0, 400, 48);
        view.draw(new Canvas(Bitmap.createBitmap(400, 48, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void freeCropExportsTheSelectedPixels() {
        VideoInfo info = video(5_000);
        CropPresenter crop = new CropPresenter(delegate, toolRoot, player, info);
        RangeSlider horizontal = toolRoot.findViewById(R.id.horHolder).findViewById(R.id.slider);
        RangeSlider vertical = toolRoot.findViewById(R.id.verHolder).findViewById(R.id.slider);

        // Horizontal 100..1920 gives 1920 − 100 = 1820 pixels wide, and vertical 0..1080 keeps the
        // full 1080.
        horizontal.setValues(100f, 1920f);
        vertical.setValues(0f, 1080f);

        VideoEditParam param = configure(info, crop);
        assertEquals(1820, param.getFrameWidth());
        assertEquals(1080, param.getFrameHeight());
        // The first UV value is the left edge as a fraction of the width: 100 / 1920 ≈ 0.052; the
        // second is 1 here.
        assertEquals(100f / 1920, param.getUvCoords()[0], 1e-6);
        assertEquals(1f, param.getUvCoords()[1], 1e-6);
    }

    @Test
    public void rotateAndFlipRestoreOnceAndSurviveALaterRebind() {
        // Saved state with the horizontal flip on and 90° of rotation is restored before the panel
        // is built, so the panel starts from it.
        Bundle saved = new Bundle();
        saved.putBoolean("isHorChecked", true);
        saved.putInt("curRotate", 90);
        delegate.restoreState(saved);
        VideoInfo info = video(5_000);
        RotatePanel rotate = new RotatePanel(delegate, toolRoot, player, info);
        VideoEditParam restored = configure(info, rotate);
        assertTrue(restored.isFlipHorizontal());
        assertEquals(90, restored.getRotation());

        // The user then turns the horizontal flip off and the vertical one on.
        toolRoot.findViewById(R.id.btnHor).performClick();
        toolRoot.findViewById(R.id.btnVer).performClick();
        // The refresh onto a new root must keep what the user chose rather than apply the saved
        // bundle a second time.
        rotate.refresh(newToolRoot());

        VideoEditParam param = configure(info, rotate);
        assertFalse(param.isFlipHorizontal());
        assertTrue(param.isFlipVertical());
        assertEquals(90, param.getRotation());
    }

    @Test
    public void rotateTappedBeforeTheRendererExistsIsKeptForExport() {
        VideoInfo info = video(5_000);
        RotatePanel rotate = new RotatePanel(delegate, toolRoot, player, info);

        // Without a renderer the tap threw a NullPointerException.
        toolRoot.findViewById(R.id.btnRotate).performClick();

        // A single tap from 0° gives 90° for export even though no renderer has taken the update
        // yet.
        assertEquals(90, configure(info, rotate).getRotation());
    }

    @Test
    public void twoTurnsWaitingForTheRendererBothReachThePreview() {
        // This test needs a player with no view, so the shared one is released and replaced;
        // tearDown then releases the replacement.
        player.release();
        player = new VideoPlayer(null);    // no view here for its render loop to redraw
        Bundle saved = new Bundle();
        saved.putInt("curRotate", 90);
        delegate.restoreState(saved);
        VideoInfo info = video(5_000);
        RotatePanel rotate = new RotatePanel(delegate, toolRoot, player, info);
        // Starting from the restored 90°, one tap makes 180° while both turns wait for the
        // renderer.
        toolRoot.findViewById(R.id.btnRotate).performClick();

        // The renderer comes up and runs both queued turns at once; the second animation started
        // from the old angle before the first ended, so the preview showed 90.
        AppContext.setGlslMode(true);      // the shaders are read as plain text here
        player.initSurface(16, 9, null, null);
        player.configure(info, null, false);
        // One second lets the queued updates and any rotation animation they start run to the end
        // on the main looper.
        idle(1_000);

        assertEquals(180, configure(info, rotate).getRotation());
        // Both the export value and the renderer overlay must land on 180°.
        assertEquals(180, player.getFrameRenderer().getOverlay().getRotation());
    }

    @Test
    public void removeAudioSwitchIsExportedAndKeptOnRebind() {
        // An empty bundle restores no saved state, so the audio switch starts off.
        delegate.restoreState(new Bundle());
        VideoInfo info = video(5_000);
        AudioMutePresenter audio = new AudioMutePresenter(delegate, toolRoot, player, info);

        toolRoot.findViewById(R.id.cbAudio).performClick();
        // One tap on the switch turns pass-through on for export, and the rebind below must keep
        // it on.
        assertTrue(configure(info, audio).isPassThrough());

        audio.rebindAudioMute(newToolRoot());
        assertTrue(configure(info, audio).isPassThrough());
    }

    @Test
    public void thumbnailStripPlacesEveryItemWhenFramesAreGrouped() throws Exception {
        // A GIF opens the strip at zoom level 2 (groups of up to 5 frames per second); here each
        // second has 4 frames.
        VideoInfo info = video(3_000);
        List<Long> times = new ArrayList<>();
        // Frames every 250_000 µs from 0 to 3_000_000 give 13 times, 4 per second plus the last
        // one.
        for (long t = 0; t <= 3_000_000L; t += 250_000L) {
            times.add(t);
        }
        info.setFrameTimeList(times);
        info.setKeyFrameTimeList(times);
        info.setGlType(VideoInfo.GL_TYPE_GIF);
        View barView = LayoutInflater.from(screen).inflate(R.layout.ta_video_preivew_bar, toolRoot, false);
        toolRoot.addView(barView);
        VideoPreviewPresenter previewBar = new VideoPreviewPresenter(delegate, (ViewGroup) barView);
        previewBar.bindVideo(info);
        BaseRecyclerAdapter<?> strip = (BaseRecyclerAdapter<?>) ((RecyclerView) barView.findViewById(R.id.preivewRv)).getAdapter();
        // The strip fills off the main thread, so this waits up to 100 rounds of 20 ms, about 2 s,
        // and runs the main looper each round.
        for (int i = 0; i < 100 && strip.getItemCount() == 0; i++) {
            Thread.sleep(20);
            idle(0);
        }

        // Spacers at both ends, one thumbnail for each of the 3 seconds in between.
        assertEquals(5, strip.getItemCount());
        // Starts below any valid x, so the first thumbnail passes and each later one must lie
        // strictly to the right of the one before.
        int lastX = -1;
        for (int i = 1; i < strip.getItemCount() - 1; i++) {
            ThumbnailItem item = (ThumbnailItem) strip.getItem(i);
            int x = item.toX(item.getStartTime());
            assertTrue(x > lastX);
            assertTrue(item.getFile() != null);
            lastX = x;
        }
    }

    @Test
    public void exportSizePresetsFollowTheVideoRatioWithinTheEncoderLimits() {
        // Encoder limits of 16..1920 in both directions decide which presets are shown.
        VideoUtils.minWidth = VideoUtils.minHeight = 16;
        VideoUtils.maxWidth = VideoUtils.maxHeight = 1920;
        FrameLayout parent = new FrameLayout(screen);
        ExportSizeFragment sizes = ViewComponent.createAndAddView(ExportSizeFragment.class, parent, true, delegate);
        List<int[]> picked = new ArrayList<>();
        // The listener records each size picked; checking 720 and then 1080 should call it twice,
        // once per preset.
        sizes.setOnSizeChangedListener((w, h) -> picked.add(new int[]{w, h}));
        sizes.setBaseSize(1920, 1080);

        ((RadioButton) parent.findViewById(R.id.rb720)).setChecked(true);
        ((RadioButton) parent.findViewById(R.id.rb1080)).setChecked(true);

        assertEquals(2, picked.size());
        // 720p for a 16:9 base is 1280x720, and 1080p is the base size itself, 1920x1080.
        assertEquals(1280, picked.get(0)[0]);
        assertEquals(720, picked.get(0)[1]);
        assertEquals(1920, picked.get(1)[0]);
        assertEquals(1080, picked.get(1)[1]);
        // 2K would be 2560 wide, over the encoder's 1920.
        assertEquals(View.GONE, parent.findViewById(R.id.rb2k).getVisibility());
        assertEquals(View.VISIBLE, parent.findViewById(R.id.rb480).getVisibility());
    }

    @Test
    public void presetHiddenForOneRatioComesBackForAnother() {
        VideoUtils.minWidth = VideoUtils.minHeight = 16;
        VideoUtils.maxWidth = VideoUtils.maxHeight = 1920;
        FrameLayout parent = new FrameLayout(screen);
        ExportSizeFragment sizes = ViewComponent.createAndAddView(ExportSizeFragment.class, parent, true, delegate);

        // 2560 is over the 1920 limit, so the 2K preset is hidden for the landscape video.
        sizes.setBaseSize(1920, 1080);   // 2K would be 2560 wide
        assertEquals(View.GONE, parent.findViewById(R.id.rb2k).getVisibility());

        // Another video, upright: 2K is 810x1440, inside the limits, but stayed hidden.
        sizes.setBaseSize(1080, 1920);
        // For the upright 1080x1920 base, 2K is 1440 tall and 1440 × 1080 / 1920 = 810 wide. Both
        // fit the limits, so the preset must be shown again.
        assertEquals(View.VISIBLE, parent.findViewById(R.id.rb2k).getVisibility());
    }
}
