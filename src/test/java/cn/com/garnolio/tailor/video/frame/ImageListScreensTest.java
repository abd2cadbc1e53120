/*
 * Exercises the bitmap preview, splicing and subtitle edit screens using real PNGs, with native
 * graphics mode on. Each test writes solid-colour images whose names end in their size, then
 * starts a screen from a TestScreen host through its static starter. It rebuilds the started
 * Intent as a Robolectric activity and drives it with PopupMenus.pick, check-card clicks and
 * EventBus posts. Results that only arrive after other work ends are awaited with waitFor. They
 * are checked by decoding the exported PNG and sampling one pixel inside each joined part, or by
 * zip entry count and file existence.
 */
package cn.com.garnolio.tailor.video.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import adapter.BaseRecyclerAdapter;
import app.base.PopupMenus;
import app.base.TestScreen;
import app.event.SubtitleAddEvent;
import app.frames.FrameWriter;
import app.filelist.ImageDragItem;
import app.mediacache.MediaFileUtils;
import app.util.AppContext;
import app.util.FileUtil;
import cn.com.garnolio.tailor.R;

/** Image list screens (JOBS §8): frame preview, splicing, subtitle strips. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageListScreensTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        AppContext.setDebugMode(true);
    }

    @Test
    public void previewListsTheFolderSendsTheSelectionAsOneZipAndDeletesIt() throws Exception {
        // Three 8x4 frames in one folder, each a different colour, with names starting with 100,
        // 200 and 300.
        List<File> frames = Arrays.asList(png("videoframe/k/1", "100_8x4.png", 8, 4, Color.RED),
                png("videoframe/k/1", "200_8x4.png", 8, 4, Color.GREEN),
                png("videoframe/k/1", "300_8x4.png", 8, 4, Color.BLUE));
        TestScreen host = Robolectric.buildActivity(TestScreen.class).setup().get();
        // This listing order is the reference: the vertical join below must pass the same list as
        // KEY_BMP_SEL_LIST.
        ArrayList<String> paths = MediaFileUtils.listFilePaths(FileUtil.getExternalDir("videoframe/k/1"));
        // The 1 passed here matches the "2/3" title asserted below, which shows the second of
        // three pages.
        BitmapPreviewActivity.startPreviewWithSplicing(host, paths, null, 1, true);
        // getNextStartedActivity removes the intent from the host's queue, so each started intent
        // is read only once.
        Intent intent = shadowOf(host).getNextStartedActivity();
        BitmapPreviewActivity preview = Robolectric.buildActivity(BitmapPreviewActivity.class, intent).setup().get();
        idle();

        TextView title = preview.findViewById(R.id.tvTitle);
        assertEquals("2/3", title.getText().toString());
        ViewPager2 pager = preview.findViewById(R.id.viewpaper);
        assertEquals(3, pager.getAdapter().getItemCount());

        ((CheckBox) preview.findViewById(R.id.cbAll)).setChecked(true);
        // Select-all over three pages puts the count 3 in tvRight.
        assertTrue(((TextView) preview.findViewById(R.id.tvRight)).getText().toString().contains("3"));

        // several selected images go to the browser as one zip
        PopupMenus.pick(preview.findViewById(R.id.cardMore), R.id.img_pre_send);
        // zips() returns an empty array while the zip folder does not exist yet, so the poll keeps
        // going instead of failing on null.
        waitFor(() -> zips().length == 1);
        try (ZipFile zip = new ZipFile(zips()[0])) {
            // One zip entry for each selected image.
            assertEquals(3, zip.size());
        }

        // splicing from here opens a result preview; back here, Join and Delete still act on this list
        PopupMenus.pick(preview.findViewById(R.id.cardMore), R.id.img_pre_link_hor);
        // The splicing screen is built from the intent the preview started, so it receives the
        // preview's selection.
        BitmapSplicingActivity splicing = Robolectric.buildActivity(BitmapSplicingActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        idle();
        PopupMenus.pick(splicing.findViewById(R.id.cardMore), R.id.subtitles_export);
        // The export's result preview may be started later, so the test polls with peek, which
        // leaves the intent in the queue, and then takes it.
        waitFor(() -> shadowOf(splicing).peekNextStartedActivity() != null);
        Robolectric.buildActivity(BitmapPreviewActivity.class, shadowOf(splicing).getNextStartedActivity()).setup();
        // The preview screen is still driven after splicing, and its selection is unchanged.
        PopupMenus.pick(preview.findViewById(R.id.cardMore), R.id.img_pre_link_ver);
        assertEquals(paths, shadowOf(preview).getNextStartedActivity().getStringArrayListExtra("KEY_BMP_SEL_LIST"));

        PopupMenus.pick(preview.findViewById(R.id.cardMore), R.id.img_pre_del);
        // Deleting finishes the preview, and then every one of the three frame files must be gone.
        waitFor(preview::isFinishing);
        for (File f : frames) {
            assertFalse(f.exists());
        }
    }

    @Test
    public void splicingExportsThePicksInPickOrderAsOnePngNamedWidthByHeight() throws Exception {
        // All three images are 4 pixels tall, with widths 6, 10 and 10. Their names carry these
        // sizes.
        File red = png("videoframe/k/2", "100_6x4.png", 6, 4, Color.RED);
        File blue = png("videoframe/k/2", "200_10x4.png", 10, 4, Color.BLUE);
        File green = png("videoframe/k/2", "300_10x4.png", 10, 4, Color.GREEN);
        BitmapSplicingActivity splicing = openSplicing(new ArrayList<>(Arrays.asList(red.getPath(), blue.getPath(), green.getPath())), null);

        // picked blue first, then red, then green, which is taken out of the strip again
        EventBus.getDefault().post(new SubtitleAddEvent(blue, 1));
        EventBus.getDefault().post(new SubtitleAddEvent(red, 0));
        EventBus.getDefault().post(new SubtitleAddEvent(green, 2));
        idle();
        TextView selected = splicing.findViewById(R.id.tvSel);
        assertTrue(selected.getText().toString().contains("3"));
        RecyclerView strip = splicing.findViewById(R.id.recyclerview);
        // Scrolling first makes position 2 laid out, because findViewByPosition returns null for a
        // view that is not attached.
        strip.scrollToPosition(2);
        idle();
        // Removes green, the third strip item, which leaves blue then red.
        strip.getLayoutManager().findViewByPosition(2).findViewById(R.id.cardRemove).performClick();
        idle();
        assertTrue(selected.getText().toString().contains("2"));
        // the edit switch hides the controls of pages and strips
        ((CompoundButton) splicing.findViewById(R.id.swEdit)).setChecked(false);
        idle();

        PopupMenus.pick(splicing.findViewById(R.id.cardMore), R.id.subtitles_export);
        waitFor(() -> shadowOf(splicing).peekNextStartedActivity() != null);

        // The output width is 10 for blue plus 6 for red, which gives 16. The x values sampled
        // below are 2, inside blue's columns 0 to 9, and 13, inside red's columns 10 to 15.
        File[] out = FileUtil.getExternalDir("videoframe/").listFiles(f -> f.getName().endsWith("_16x4.png"));
        assertEquals(1, out.length);
        Bitmap merged = BitmapFactory.decodeFile(out[0].getPath());
        assertEquals(16, merged.getWidth());
        assertEquals(4, merged.getHeight());
        assertEquals(Color.BLUE, merged.getPixel(2, 2));
        assertEquals(Color.RED, merged.getPixel(13, 2));
    }

    @Test
    public void uncheckingAPageTakesExactlyThatImageOutOfTheSplicingStrip() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int color : new int[] {Color.RED, Color.BLUE, Color.YELLOW, Color.GREEN}) {
            // The name prefix is paths.size() followed by "00", which gives "000", "100", "200"
            // and "300" for the four 40x4 images.
            paths.add(png("videoframe/k/5", paths.size() + "00_40x4.png", 40, 4, color).getPath());
        }
        // Passing paths as the checked list starts the screen with all four images in the strip.
        BitmapSplicingActivity splicing = openSplicing(paths, paths);

        // Unchecking page 2 (yellow) leaves red, blue and green, 3 × 40 = 120 pixels wide. The
        // samples at x = 20, 60 and 100 fall in the middle of each 40-pixel part.
        page(splicing.findViewById(R.id.viewpaper), 2).findViewById(R.id.cardCheck).performClick();
        idle();
        PopupMenus.pick(splicing.findViewById(R.id.cardMore), R.id.subtitles_export);
        waitFor(() -> shadowOf(splicing).peekNextStartedActivity() != null);

        Bitmap merged = BitmapFactory.decodeFile(FileUtil.getExternalDir("videoframe/").listFiles(f -> f.getName().endsWith("_120x4.png"))[0].getPath());
        assertEquals(Color.RED, merged.getPixel(20, 2));
        assertEquals(Color.BLUE, merged.getPixel(60, 2));
        assertEquals(Color.GREEN, merged.getPixel(100, 2));
    }

    @Test
    public void aCheckedPageStaysCheckedWhenBoundAgainAndIsSplicedOnce() throws Exception {
        int[] colors = {Color.RED, Color.BLUE, Color.YELLOW, Color.GREEN, Color.CYAN};
        ArrayList<String> paths = new ArrayList<>();
        for (int color : colors) {
            paths.add(png("videoframe/k/6", paths.size() + "00_40x4.png", 40, 4, color).getPath());
        }
        BitmapSplicingActivity splicing = openSplicing(paths, null);
        ViewPager2 pager = splicing.findViewById(R.id.viewpaper);
        RecyclerView strip = splicing.findViewById(R.id.recyclerview);

        // Checks green (page 3) and then blue (page 1), so the strip holds green, blue.
        page(pager, 3).findViewById(R.id.cardCheck).performClick();
        page(pager, 1).findViewById(R.id.cardCheck).performClick();
        idle();
        CompoundButton edit = splicing.findViewById(R.id.swEdit);
        // Switching edit off and on again, then moving to pages 4 and 0, gets page 1 rebound. The
        // asserts show it is still checked and the strip still has 2 items, not a duplicate.
        edit.setChecked(false);
        idle();
        edit.setChecked(true);
        idle();
        page(pager, 4);
        page(pager, 0);
        assertTrue(((MaterialCardView) page(pager, 1)).isChecked());
        assertEquals(2, strip.getAdapter().getItemCount());

        // a tap now takes the page's image out, the next one puts it back at the end
        Thread.sleep(250);
        page(pager, 1).findViewById(R.id.cardCheck).performClick();
        idle();
        // After blue is removed, only green is left.
        assertEquals(1, strip.getAdapter().getItemCount());
        Thread.sleep(250);
        // Checking blue again appends it, so the order is green, blue. The export is then 80 wide,
        // with green sampled at x = 20 and blue at x = 60.
        page(pager, 1).findViewById(R.id.cardCheck).performClick();
        idle();
        PopupMenus.pick(splicing.findViewById(R.id.cardMore), R.id.subtitles_export);
        waitFor(() -> shadowOf(splicing).peekNextStartedActivity() != null);

        Bitmap merged = BitmapFactory.decodeFile(FileUtil.getExternalDir("videoframe/").listFiles(f -> f.getName().endsWith("_80x4.png"))[0].getPath());
        assertEquals(Color.GREEN, merged.getPixel(20, 2));
        assertEquals(Color.BLUE, merged.getPixel(60, 2));
    }

    @Test
    @Config(qualifiers = "w320dp-h800dp")
    public void aNearlySquareTallPageFitsInsideAPortraitPager() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        // 99 by 100 pixels, slightly taller than wide.
        paths.add(png("videoframe/k/7", "100_99x100.png", 99, 100, Color.RED).getPath());
        BitmapSplicingActivity splicing = openSplicing(paths, null);
        ViewPager2 pager = splicing.findViewById(R.id.viewpaper);
        assertTrue(pager.getWidth() + "x" + pager.getHeight(), pager.getWidth() < pager.getHeight());

        // Without the mend the image fills the pager's height, which makes it wider than the page.
        int width = page(pager, 0).findViewById(R.id.preview).getLayoutParams().width;
        // The preview's requested layout width must not exceed the pager's width.
        assertTrue(width + " > " + pager.getWidth(), width <= pager.getWidth());
    }

    @Test
    public void subtitleFolderWithTheBandAtTheBottomOpensAndExportsTheCheckedStripsInOrder() throws Exception {
        // four 8x8 frames, the band (rows 6..7) reaching the bottom: white picture, then bands
        FrameWriter writer = new FrameWriter(8, 8, new float[] {0.75f, 1f, 1f, 0f}, 1);
        int[] bands = {Color.WHITE, Color.BLUE, Color.GREEN, Color.BLACK};
        for (int i = 0; i < bands.length; i++) {
            // 64 pixels make one 8x8 frame. Indices 0 to 47 are rows 0 to 5, filled white, and
            // indices 48 to 63 are rows 6 and 7, filled with the band colour.
            int[] pixels = new int[64];
            Arrays.fill(pixels, 0, 48, Color.WHITE);
            Arrays.fill(pixels, 48, 64, bands[i]);
            FrameWriter.Frame frame = writer.obtainFrame();
            // The timestamps are 1000, 2000, 3000 and 4000, one per frame.
            frame.set(pixels, (i + 1) * 1000);
            writer.write(frame, "subtitle/k/6");
        }
        // Waits until the writer has no pending frames before finish() is called.
        waitFor(writer::isIdle);
        writer.finish();
        TestScreen host = Robolectric.buildActivity(TestScreen.class).setup().get();
        VideoSubtitleEditActivity.start(host, FileUtil.getExternalDir("subtitle/k/6").getAbsolutePath());
        VideoSubtitleEditActivity edit = Robolectric.buildActivity(VideoSubtitleEditActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle();

        // page 3's band (green) is unchecked
        page(edit.findViewById(R.id.viewpaper), 2).findViewById(R.id.preview1Root).findViewById(R.id.cardCheck).performClick();
        idle();
        PopupMenus.pick(edit.findViewById(R.id.cardMore), R.id.subtitles_export);
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);

        // The export goes to "bmpedit/" and is 8 wide and 12 tall. The first frame's 8 rows come
        // out all white, since its band is white, followed by blue in rows 8 and 9 and black in
        // rows 10 and 11. The samples at y = 2, 9 and 11 land in each of these parts.
        Bitmap merged = BitmapFactory.decodeFile(FileUtil.getExternalDir("bmpedit/").listFiles(f -> f.getName().endsWith("_8x12.png"))[0].getPath());
        assertEquals(Color.WHITE, merged.getPixel(4, 2));
        assertEquals(Color.BLUE, merged.getPixel(4, 9));
        assertEquals(Color.BLACK, merged.getPixel(4, 11));
    }

    @Test
    public void subtitleEditGroupsStripsByTimestampAndClearRemovesTheFolder() throws Exception {
        String dir = "subtitle/k/3";
        // The 2000 files are written first, so the listing below must order the strips by time and
        // not by writing order.
        for (long pts : new long[] {2000, 1000}) {
            // Each timestamp gets an 8x6 picture with suffix _0 and two 8x2 bands with suffixes _1
            // and _2.
            png(dir, pts + "_8x6_0.png", 8, 6, Color.WHITE);
            png(dir, pts + "_8x2_1.png", 8, 2, Color.RED);
            png(dir, pts + "_8x2_2.png", 8, 2, Color.BLACK);
        }
        TestScreen host = Robolectric.buildActivity(TestScreen.class).setup().get();
        VideoSubtitleEditActivity.start(host, FileUtil.getExternalDir(dir).getAbsolutePath());
        VideoSubtitleEditActivity edit = Robolectric.buildActivity(VideoSubtitleEditActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle();

        ViewPager2 pager = edit.findViewById(R.id.viewpaper);
        // Two pages, one for each timestamp.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals("1/2", ((TextView) edit.findViewById(R.id.tvSelTitle)).getText().toString());
        // the strip list starts with the first picture, then one subtitle band per later time
        BaseRecyclerAdapter strips = (BaseRecyclerAdapter) ((RecyclerView) edit.findViewById(R.id.recyclerview)).getAdapter();
        // Two strips: the 1000 picture, then band _1 of time 2000.
        assertEquals(2, strips.getItemCount());
        assertEquals("1000_8x6_0.png", ((ImageDragItem) strips.getItem(0)).getFileName());
        assertEquals("2000_8x2_1.png", ((ImageDragItem) strips.getItem(1)).getFileName());

        PopupMenus.pick(edit.findViewById(R.id.cardMore), R.id.subtitles_clear);
        assertTrue(edit.isFinishing());
        // Clearing finishes the screen and removes the folder; one file that was in it is checked.
        assertFalse(FileUtil.getAppFile(dir, "1000_8x2_1.png").exists());
    }

    /** Opens the splicing screen from a host, as the preview screens do, and lets it settle. */
    private static BitmapSplicingActivity openSplicing(ArrayList<String> paths, ArrayList<String> checked) {
        TestScreen host = Robolectric.buildActivity(TestScreen.class).setup().get();
        BitmapSplicingActivity.launch(host, paths, checked, true);
        BitmapSplicingActivity splicing = Robolectric.buildActivity(BitmapSplicingActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        return splicing;
    }

    /**
     * Writes a bitmap filled with one colour as a PNG. PNG is lossless, so a pixel decoded later
     * equals the colour exactly; the quality of 100 has no effect for PNG.
     */
    private static File png(String dir, String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = FileUtil.getAppFile(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static View page(ViewPager2 pager, int index) {
        // Switches page without smooth scrolling and runs the looper so the page is bound. Index 0
        // of the ViewPager2 is its internal RecyclerView. findViewHolderForAdapterPosition returns
        // null for a page that is not bound.
        pager.setCurrentItem(index, false);
        idle();
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static File[] zips() {
        File[] zips = FileUtil.getExternalDir("zip").listFiles();
        // listFiles returns null when the folder does not exist.
        return zips != null ? zips : new File[0];
    }

    private static void idle() {
        // Runs only the main-looper tasks that are due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, sleeping 10 ms in real time (about 10 s in all) and running the
        // looper after each sleep so callbacks posted from other threads can run. If the condition
        // never holds, the final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
