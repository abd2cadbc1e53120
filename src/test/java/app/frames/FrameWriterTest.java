/*
 * Runs FrameWriter on one synthetic 10x10 frame whose band runs from 0.6 to 0.8 of the height, and
 * checks the slot files it writes. The frame keeps its own copy of the pixels, the write runs in
 * the background, and the test polls isIdle before calling finish. Each file name carries the
 * timestamp, slot size and slot index, which MediaFileUtils reads back.
 */
package app.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.mediacache.MediaFileUtils;
import app.util.AppContext;
import app.util.FileUtil;

/** Subtitle frames (type 101): each frame is cut at the subtitle band into three slot files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameWriterTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bottomBandGivesPictureBandAndRestSlots() throws Exception {
        // 10x10 frame: rows 0..5 white, 6..7 (the band 0.6..0.8) red, 8..9 black
        int[] pixels = new int[100];
        for (int y = 0; y < 10; y++) {
            Arrays.fill(pixels, y * 10, y * 10 + 10, y < 6 ? Color.WHITE : y < 8 ? Color.RED : Color.BLACK);
        }
        // 0.6*10=6 and 0.8*10=8 put the band at rows 6 and 7, which become the 10x2 slot 1 file
        // checked below.
        FrameWriter writer = new FrameWriter(10, 10, new float[] {0.6f, 0.8f, 1f, 0f}, 2);
        FrameWriter.Frame frame = writer.obtainFrame();
        // 1500000 is the frame time that starts every file name.
        frame.set(pixels, 1500000);
        Arrays.fill(pixels, Color.GREEN); // the renderer reuses its array; the frame kept a copy

        writer.write(frame, "subtitle/k/1");
        // Polls for up to about 2 s; finish runs after the writer goes idle or the wait runs out.
        for (int i = 0; i < 200 && !writer.isIdle(); i++) {
            Thread.sleep(10);
        }
        writer.finish();

        String[] names = FileUtil.getExternalDir("subtitle/k/1").list();
        // File.list returns names in no set order, so they are sorted before the comparison.
        Arrays.sort(names);
        assertEquals(Arrays.asList("1500000_10x2_1.png", "1500000_10x2_2.png", "1500000_10x8_0.png"), Arrays.asList(names));
        File band = FileUtil.getAppFile("subtitle/k/1", "1500000_10x2_1.png");
        byte[] bytes = Files.readAllBytes(band.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Both corners of the band slot are red, so neither the white rows above the band nor the
        // black rows below it reached its top or bottom row.
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        assertEquals(Color.RED, bitmap.getPixel(9, 1));
        // the names carry what the subtitle screens read back: time, size, slot
        assertEquals(1500000, MediaFileUtils.nameTimestampOf(band.getName()));
        assertTrue(Arrays.equals(new int[] {10, 2}, MediaFileUtils.readImageSize(band)));
    }
}
