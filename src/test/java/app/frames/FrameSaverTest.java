/*
 * Checks the files FrameSaver writes for the preview timeline and for frame exports. Each test
 * takes a bitmap from the saver, paints the left half red and the right half blue, saves it, and
 * polls isIdle before decoding what was written, so the colours at known pixels reveal the
 * rotation. Native graphics mode runs real image encoding and decoding.
 */
package app.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.util.AppContext;
import app.util.FileUtil;
import app.video.FrameFileCache;

/** Frames decoded for the preview timeline and for "video to images" exports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameSaverTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    private static void fillHalves(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Integer halving: for a width of 8, columns 0 to 3 are red and 4 to 7 are blue.
                bitmap.setPixel(x, y, x < bitmap.getWidth() / 2 ? Color.RED : Color.BLUE);
            }
        }
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws Exception {
        // Decodes from bytes read off disk, filling the caller's options so outMimeType can be
        // checked.
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static void waitIdle(FrameSaver saver) throws InterruptedException {
        // Waits at most about 2 s (200 checks, 10 ms apart) for the save to finish; the assert
        // fails the test if the saver never goes idle.
        for (int i = 0; i < 200 && !saver.isIdle(); i++) {
            Thread.sleep(10);
        }
        assertTrue(saver.isIdle());
    }

    @Test
    public void previewFrameIsTurnedPngWithThumbnailAndKnownToTheCache() throws Exception {
        // With 180 the picture turns half a turn and stays 8x4, so blue moves to (0,0) and red to
        // (7,3).
        FrameSaver saver = new FrameSaver(8, 4, 2, 180);
        Bitmap bitmap = saver.obtainBitmap();
        fillHalves(bitmap);

        saver.save(bitmap, "videopre/t1/", "40000.png");
        waitIdle(saver);

        File file = FileUtil.getAppFile("videopre/t1/", "40000.png");
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = decode(file.getPath(), options);
        assertEquals("image/png", options.outMimeType);
        assertEquals(8, saved.getWidth());
        assertEquals(4, saved.getHeight());
        assertEquals(Color.BLUE, saved.getPixel(0, 0));
        assertEquals(Color.RED, saved.getPixel(7, 3));
        // A 100x100 thumbnail is written beside the frame with _pre appended, and both names are
        // registered in FrameFileCache.
        Bitmap thumb = decode(file.getPath() + "_pre", new BitmapFactory.Options());
        assertEquals(100, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
        assertTrue(FrameFileCache.getInstance().hasName("videopre/t1/", "40000.png"));
        assertTrue(FrameFileCache.getInstance().hasName("videopre/t1/", "40000.png_pre"));
        saver.release();
    }

    @Test
    public void exportFrameIsJpegBelowDepth100AndQuarterTurnKeepsItsSize() throws Exception {
        // With 90 and the trailing false, the checks below expect a JPEG and no _pre thumbnail.
        FrameSaver saver = new FrameSaver(8, 4, 2, 90, false);
        // A depth of 80, below 100, makes the saver write JPEG rather than PNG.
        saver.setBitDepth(80);
        Bitmap bitmap = saver.obtainBitmap();
        fillHalves(bitmap);

        saver.save(bitmap, "videoframe/t2/", "40000_8x4.jpg");
        waitIdle(saver);

        File file = FileUtil.getAppFile("videoframe/t2/", "40000_8x4.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = decode(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(8, saved.getWidth());
        assertEquals(4, saved.getHeight());
        // a quarter turn puts the left (red) half on top
        assertTrue(Color.red(saved.getPixel(4, 0)) > 200 && Color.blue(saved.getPixel(4, 0)) < 60);
        assertTrue(Color.blue(saved.getPixel(4, 3)) > 200 && Color.red(saved.getPixel(4, 3)) < 60);
        assertFalse(new File(file.getPath() + "_pre").exists());
        saver.release();
    }
}
