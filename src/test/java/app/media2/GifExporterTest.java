package app.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.media.VideoEditParam;
import app.util.AppContext;
import app.util.FileUtil;

/** Video to GIF (type 102): the decoded frames of a folder become one GIF, reversed on request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifExporterTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void reversedGifHasEveryFrameLastToFirstAndFolderIsRemoved() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            FileUtil.saveBitmapAsPng("gif/k/1", (i * 40000) + "_4x4.png", frame, false);
        }
        VideoEditParam param = new VideoEditParam.VideoEditParamBuilder()
                .setFrameWidth(4).setFrameHeight(4)
                .setReverse(true).setCropX(40)
                .setSaveDir("gif/k").setFileName("out.gif")
                .build();
        CountDownLatch done = new CountDownLatch(1);
        GifExporter exporter = new GifExporter(param, "gif/k/1", new VideoFrameDecoder.DecodeCallback() {
            @Override public void onStart() { }
            @Override public void onFinish() { }
            @Override public void onFrame(long elapsedMs) { done.countDown(); }
            @Override public void onProgress(float percent) { }
        });

        exporter.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));

        File gif = new File(FileUtil.getExternalFilePath("gif/k", "out.gif"));
        // the encoder is closed right after the finish callback
        for (int i = 0; i < 100 && !hasTrailer(gif); i++) {
            Thread.sleep(20);
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(gif);
        reader.setInput(in);
        assertEquals(3, reader.getNumImages(true));
        assertEquals(Color.BLUE & 0xffffff, rgb(reader.read(0)));
        assertEquals(Color.GREEN & 0xffffff, rgb(reader.read(1)));
        // the first frame is kept (SLIP 25)
        assertEquals(Color.RED & 0xffffff, rgb(reader.read(2)));
        in.close();
        // the frames were only an intermediate step
        assertFalse(new File(FileUtil.getExternalDirPath("gif") + "k/1").exists());
    }

    private static int rgb(BufferedImage image) {
        return image.getRGB(1, 1) & 0xffffff;
    }

    private static boolean hasTrailer(File gif) throws Exception {
        byte[] bytes = gif.exists() ? Files.readAllBytes(gif.toPath()) : new byte[0];
        return bytes.length > 0 && bytes[bytes.length - 1] == 0x3B;
    }
}
