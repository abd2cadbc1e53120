/*
 * Builds Layout2PngActivity with native graphics and checks that its layout folder under the
 * external files directory starts empty. It then advances the main looper by two seconds and
 * expects exactly one file, whose header decodes as a PNG with a positive width.
 */
package cn.com.garnolio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The dev screen draws its layout into layout/<ms>_layout.png two seconds after it is set up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Layout2PngTest {

    @Test
    public void savesTheLayoutAsAPng() {
        Layout2PngActivity screen = Robolectric.buildActivity(Layout2PngActivity.class).setup().get();
        File dir = new File(screen.getExternalFilesDir(null), "layout");
        // The folder may not exist before the delayed save, so a missing folder counts as zero
        // files.
        assertEquals(0, dir.exists() ? dir.list().length : 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_layout.png"));
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, which fills outMimeType and outWidth without
        // decoding any pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files[0].getPath(), opts);
        assertEquals("image/png", opts.outMimeType);
        assertTrue(opts.outWidth > 0);
    }
}
