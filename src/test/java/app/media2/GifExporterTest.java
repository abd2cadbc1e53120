package app.media2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.frames.FrameSaver;
import app.media.VideoEditMuxer;
import app.media.VideoEditParam;
import app.media.VideoRenderer;
import app.util.AppContext;
import app.util.FileUtil;
import app.video.VideoFrameRenderer;
import cn.com.garnolio.tailor.model.VideoInfo;

/**
 * Video to GIF (type 102): the decoded frames of a folder become one GIF, reversed on request.
 * The edit exports (video, picture 109, GIF 108) draw with the turn the user chose; GL does not
 * draw here, the program's uniforms are read from the 3D engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifExporterTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        // The shaders are encrypted assets that are absent here; the plain-text mode reads none.
        AppContext.setGlslMode(true);
    }

    @After
    public void tearDown() {
        AppContext.setGlslMode(false);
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
        GifExporter exporter = new GifExporter(param, "gif/k/1", callback(done, p -> { }));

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

    /** An 8x4 source turned by 90 degrees, flipped and cropped: a 4x8 output. */
    private static VideoEditParam turned(VideoInfo source, String fileName) {
        return new VideoEditParam.VideoEditParamBuilder().setVideoInfo(source).setEditType(100)
                .setFrameWidth(4).setFrameHeight(8).setRotation(90).setFlipHorizontal(true)
                .setUvCoords(new float[]{0.25f, 1f, 0f, 1f}).setStartTimeUs(0).setEndTimeUs(100_000)
                .setSaveDir("turned").setFileName(fileName).build();
    }

    private static VideoInfo source(String path, long... frameTimes) {
        VideoInfo info = new VideoInfo();
        info.setPath(path);
        info.setRealPath(path);
        info.setWidth(8);
        info.setHeight(4);
        info.setDuration(100);
        info.setFileSize(8);
        info.setLastModified(frameTimes.length);
        List<Long> times = new ArrayList<>();
        for (long t : frameTimes) {
            times.add(t);
            FileUtil.saveBitmapAsPng("videopre/8" + frameTimes.length, t + ".png", Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), false);
        }
        info.setFrameTimeList(times);
        return info;
    }

    /** The turn the export's program was given. */
    private static float[] rotationOf(VideoFrameRenderer renderer) {
        Map<String, Object> uniforms = ReflectionHelpers.getField(renderer.getRenderTarget().getMesh().getRenderTarget(), "values");
        return (float[]) uniforms.get("uRotation");
    }

    private static ExportListener listener(CountDownLatch finished, Consumer<Float> onProgress) {
        return new ExportListener() {
            @Override public void onReady() { }
            @Override public void onFinished(long timeMs) { finished.countDown(); }
            @Override public void onProgress(float progress) { onProgress.accept(progress); }
        };
    }

    /** Counts down at the end of a frame or GIF export (onFrame). */
    private static VideoFrameDecoder.DecodeCallback callback(CountDownLatch done, Consumer<Float> onProgress) {
        return new VideoFrameDecoder.DecodeCallback() {
            @Override public void onStart() { }
            @Override public void onFinish() { }
            @Override public void onFrame(long elapsedMs) { done.countDown(); }
            @Override public void onProgress(float percent) { onProgress.accept(percent); }
        };
    }

    @Test
    public void pictureEditExportIsDrawnTurned() throws Exception {
        File picture = FileUtil.saveBitmapAsPng("pictures", "a.png", Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), false);
        VideoEditParam param = turned(source(picture.getPath()), "a_4x8.png");
        param.setBitDepth(100);
        CountDownLatch finished = new CountDownLatch(1);
        VideoFrameExporter exporter = new VideoFrameExporter(param, listener(finished, p -> { }));

        exporter.start();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertArrayEquals(new float[]{90}, rotationOf(ReflectionHelpers.getField(exporter, "renderer")), 0f);
    }

    @Test
    public void gifEditExportIsDrawnTurned() throws Exception {
        List<VideoFrameRenderer> drawn = new CopyOnWriteArrayList<>();
        CountDownLatch finished = new CountDownLatch(1);
        VideoGifExporter[] exporter = new VideoGifExporter[1];
        exporter[0] = new VideoGifExporter(turned(source("/sdcard/a.gif", 0, 100_000), "a.gif"),
                listener(finished, p -> drawn.add(ReflectionHelpers.getField(exporter[0], "gpuPipeline"))));

        exporter[0].startProcessing();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertArrayEquals(new float[]{90}, rotationOf(drawn.get(0)), 0f);
    }

    @Test
    public void videoEditExportIsDrawnTurned() throws Exception {
        VideoInfo video = source("/sdcard/clip.mp4");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video.getPath()), null),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 8, 4), new byte[64]);
        List<Float> progress = new CopyOnWriteArrayList<>();
        VideoEditMuxer export = new VideoEditMuxer(turned(video, "clip.mp4"), new VideoEditMuxer.EditListener() {
            @Override public void onFinish(long timeCost) { }
            @Override public void onProgress(float percent) { progress.add(percent); }
            @Override public void onStart() { }
        });
        VideoRenderer renderer = (VideoRenderer) export.getVideoEncoder().getEncoder();

        // The encoder hands over its input surface once its codec has started (none runs here),
        // then each decoded frame reaches the renderer's SurfaceTexture, which calls back.
        renderer.setSurface(null);
        for (int i = 0; i < 500 && !progress.contains(100f); i++) {
            renderer.onFrameAvailable();
            Thread.sleep(20);
        }

        assertTrue(progress.contains(100f));
        assertArrayEquals(new float[]{90}, rotationOf(ReflectionHelpers.getField(renderer, "glRenderer")), 0f);
    }

    @Test
    public void gifIsCompleteWhenTheFinishCallbackArrives() throws Exception {
        // without the mends the encoder is still open at the finish callback: no GIF trailer yet
        boolean[] complete = new boolean[2];
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        FileUtil.saveBitmapAsPng("gif/c/1", "0_4x4.png", frame, false);
        VideoEditParam param = new VideoEditParam.VideoEditParamBuilder()
                .setFrameWidth(4).setFrameHeight(4).setCropX(40)
                .setSaveDir("gif/c").setFileName("out.gif").build();
        File gif = new File(FileUtil.getExternalFilePath("gif/c", "out.gif"));
        CountDownLatch done = new CountDownLatch(1);
        new GifExporter(param, "gif/c/1", new VideoFrameDecoder.DecodeCallback() {
            @Override public void onStart() { }
            @Override public void onFinish() { }
            @Override public void onFrame(long elapsedMs) {
                try { complete[0] = hasTrailer(gif); } catch (Exception e) { }
                done.countDown();
            }
            @Override public void onProgress(float percent) { }
        }).start();
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // the GIF edit export reports its end the same way
        File edited = new File(FileUtil.getExternalFilePath("turned", "b.gif"));
        CountDownLatch editDone = new CountDownLatch(1);
        new VideoGifExporter(turned(source("/sdcard/b.gif", 0, 100_000), "b.gif"), new ExportListener() {
            @Override public void onReady() { }
            @Override public void onFinished(long timeMs) {
                try { complete[1] = hasTrailer(edited); } catch (Exception e) { }
                editDone.countDown();
            }
            @Override public void onProgress(float progress) { }
        }).startProcessing();
        assertTrue(editDone.await(10, TimeUnit.SECONDS));

        assertArrayEquals(new boolean[]{true, true}, complete);
    }

    @Test
    public void pictureEditOfAMissingFileStillFinishes() throws Exception {
        // without the mend the undecodable picture crashes the palette and the export never ends
        VideoEditParam param = turned(source("/sdcard/missing.png"), "missing_4x8.png");
        param.setBitDepth(100);
        CountDownLatch finished = new CountDownLatch(1);
        VideoFrameExporter exporter = new VideoFrameExporter(param, listener(finished, p -> { }));

        exporter.start();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void frameExportOfAnUnreadableVideoStillFinishes() throws Exception {
        // no track is registered for this path; without the mend the error is only printed
        VideoEditParam param = turned(source("/sdcard/broken.mp4"), null);
        CountDownLatch done = new CountDownLatch(1);
        VideoFrameDecoder decoder = new VideoFrameDecoder(param, new FrameSaver(4, 8, 4, param.getRotation(), false),
                callback(done, p -> { }));

        decoder.requestInitialFrame();

        // the decoder polls its saver every 50 ms on its own thread, stepped by the test's clock
        Looper looper = ((HandlerThread) ReflectionHelpers.getField(decoder, "handlerThread")).getLooper();
        for (int i = 0; i < 500 && !done.await(20, TimeUnit.MILLISECONDS); i++) {
            shadowOf(looper).idleFor(Duration.ofMillis(50));
        }
        assertEquals(0, done.getCount());
    }

    @Test
    public void aGifEditCancelledWhileEncodingEncodesNothingAfterTheRelease() throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        VideoGifExporter[] exporter = new VideoGifExporter[1];
        // the user cancels once the first frame is encoded, with the next one already asked for
        exporter[0] = new VideoGifExporter(turned(source("/sdcard/d.gif", 0, 50_000, 100_000), "d.gif"),
                listener(finished, progress -> { if (progress > 50) exporter[0].stopExport(); }));
        exporter[0].startProcessing();
        HandlerThread thread = ReflectionHelpers.getField(exporter[0], "thread");

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        thread.join(5000);
        // without the mend the next frame was still encoded, on the closed encoder, and its file went
        assertTrue(new File(FileUtil.getExternalFilePath("turned", "1.png")).exists());
    }

    @Test
    public void aGifEditOfARangeWithoutFramesStillFinishes() throws Exception {
        // without the mend the first frame of the empty range was read and the export thread died
        CountDownLatch finished = new CountDownLatch(1);
        new VideoGifExporter(turned(source("/sdcard/e.gif", 200_000, 300_000, 400_000, 500_000), "e.gif"),
                listener(finished, p -> { })).startProcessing();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void aGifThatCannotBeWrittenEndsWithoutEncodingAFrame() throws Exception {
        // a folder stands where each GIF should go; without the mends every frame was still
        // encoded into the unopened encoder, reported as progress past 50
        List<Float> progress = new CopyOnWriteArrayList<>();
        FileUtil.saveBitmapAsPng("gif/f/1", "0_4x4.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), false);
        new File(FileUtil.getExternalFilePath("gif/f", "out.gif")).mkdirs();
        VideoEditParam param = new VideoEditParam.VideoEditParamBuilder().setFrameWidth(4).setFrameHeight(4)
                .setSaveDir("gif/f").setFileName("out.gif").build();
        CountDownLatch done = new CountDownLatch(1);
        new GifExporter(param, "gif/f/1", callback(done, progress::add)).start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(100f), progress);
        assertFalse(new File(FileUtil.getExternalDirPath("gif") + "f/1").exists());

        // the GIF edit export, whose frames are rendered first (up to 50)
        List<Float> editProgress = new CopyOnWriteArrayList<>();
        new File(FileUtil.getExternalFilePath("turned", "f.gif")).mkdirs();
        CountDownLatch finished = new CountDownLatch(1);
        new VideoGifExporter(turned(source("/sdcard/f.gif", 0), "f.gif"), listener(finished, editProgress::add)).startProcessing();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(50f), editProgress);
        // the rendered frame is not left behind
        assertFalse(new File(FileUtil.getExternalFilePath("turned", "0.png")).exists());
    }
}
