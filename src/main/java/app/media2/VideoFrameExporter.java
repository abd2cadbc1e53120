/*
 * Renders one still frame of an edited image through a VideoFrameRenderer off screen and saves it
 * as a PNG or JPEG, all on its own HandlerThread. start() posts message 1, which records the start
 * time, tells the listener, sizes the output, sets up and binds a DecoderHelper, builds the
 * renderer with the image texture and queues message 2. Message 2 binds again, draws, reads the
 * pixels into a bitmap, saves it and calls stop(). stop() removes pending message 2s and posts
 * message 3, which releases the helper and renderer, quits the thread and reports the elapsed
 * time. A stopped flag on the handler ignores message 2 or 3 arriving after that.
 */
package app.media2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.gl.DecoderHelper;

import app.media.VideoEditParam;

import app.util.FileUtil;

import app.video.VideoFrameRenderer;

import app.video.VideoUtils;

public class VideoFrameExporter {

    private VideoEditParam source;
    private HandlerThread thread;
    private Handler handler;
    private DecoderHelper encoder;
    private long startTime;
    private VideoFrameRenderer renderer;
    private int width;
    private int height;
    private ImageFrameLoader frameLoader;
    private ExportListener listener;
    /**
     * Holds the edit's save directory, while outputPath holds its file name; both are passed to
     * the save calls in that order.
     */
    private String outputName;
    private String outputPath;

    public VideoFrameExporter(VideoEditParam source, ExportListener listener) {
        this.source = source;
        outputName = source.getSaveDir();
        this.listener = listener;
        outputPath = source.getFileName();
    }

    private void ensureThread() {
        if (thread != null)
            return;
        thread = new HandlerThread(System.currentTimeMillis() + " video frame decode");
        thread.start();
        handler = new Handler(thread.getLooper()) {

            boolean stopped;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1: {
                        startTime = System.currentTimeMillis();
                        if (listener != null)
                            listener.onReady();
                        prepare();
                        startDecode();
                        break;
                    }
                    case 2: {
                        if (stopped)
                            return;
                        // Binding again before drawing makes sure drawing and readback use the
                        // helper's surface on this thread.
                        encoder.bind();
                        applyPaused(true);
                        // The readback is expected to hold width*height values, matching the
                        // bitmap built next; the renderer exists once message 1 has run.
                        int[] pixels = fetchPixels();
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                        // A bit depth of 100 selects PNG; any other value is passed as the JPEG
                        // quality argument.
                        if (source.getBitDepth() == 100)
                            FileUtil.saveBitmapAsPngPath(outputName, outputPath, bitmap, false);
                        else
                            FileUtil.saveBitmapAsJpeg(outputName, outputPath, bitmap, source.getBitDepth(), false);
                        if (listener != null)
                            listener.onProgress(100);
                        // stop() also discards any extra message 2 queued by the renderer's
                        // onFrameReady callback, so the frame is saved once.
                        stop();
                        break;
                    }
                    case 3: {
                        // Guards against a second message 3 releasing the helper and renderer
                        // twice.
                        if (stopped)
                            break;
                        release();
                        stopped = true;
                        thread.quitSafely();
                        if (listener != null)
                            listener.onFinished(System.currentTimeMillis() - startTime);
                        thread = null;
                        listener = null;
                        break;
                    }
                }
            }
        };
    }


    /**
     * The texture is cached under the renderer's key before renderer.prepare runs, and keepSize is
     * false so the texture takes the image's own size.
     */
    private void createRenderer() {
        renderer = new VideoFrameRenderer(width, height, "TEX_BMP_EDIT_EXPORT", new VideoFrameRenderer.FrameCallback() {

            @Override
            public void onWait(long delayInMs) {

            }

            @Override
            public void onFrameReady() {
                // Each frame-ready notification queues another draw-and-save step.
                startDecode();
            }
        });
        int w = width;
        int h = height;
        int rotation = source.getRotation();
        // For quarter turns the offsets use the output size refitted for the rotation; other
        // rotations use width and height as they are.
        if (rotation == 90 || rotation == 270) {
            Rect rect = VideoUtils.computeFitRect(width, height, width, height, rotation);
            w = rect.width();
            h = rect.height();
        }
        renderer.setOffsets(w, h, rotation);
        renderer.setPixelFrame(true);
        renderer.setEditMode(true);
        if (source.getUvCoords() != null) {
            renderer.setUvRange(source.getUvCoords());
        }
        frameLoader = new ImageFrameLoader(source.getVideoInfo(), width, height, false, renderer);
        frameLoader.cacheTexture(renderer.getKey());
        renderer.prepare();
        renderer.setFlipUv(source.isFlipHorizontal(), source.isFlipVertical());
    }

    /**
     * Output size follows the edit's frame size when positive, otherwise the rotated video size;
     * the helper is set up and bound before the renderer is created.
     */
    private void prepare() {
        VideoInfo videoInfo = source.getVideoInfo();
        width = source.getFrameWidth() > 0 ? source.getFrameWidth() : videoInfo.getRotationWidth();
        height = source.getFrameHeight() > 0 ? source.getFrameHeight() : videoInfo.getRotationHeight();
        encoder = new DecoderHelper(width, height);
        encoder.setup();
        encoder.bind();
        createRenderer();
    }

    private void release() {
        encoder.release();
        renderer.release();
    }

    public void startDecode() {
        ensureThread();
        handler.sendEmptyMessage(2);
    }

    public void start() {
        ensureThread();
        handler.sendEmptyMessage(1);
    }

    public void stop() {
        if (thread != null) {
            handler.removeMessages(2);
            Message message = Message.obtain();
            message.what = 3;
            message.obj = true;
            handler.sendMessage(message);
        }
    }

    private void applyPaused(boolean paused) {
        if (renderer != null) {
            renderer.drawFrame(paused);
        }
    }

    private int[] fetchPixels() {
        return renderer != null ? renderer.readPixels() : null;
    }

}
