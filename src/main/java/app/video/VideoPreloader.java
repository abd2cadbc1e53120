/*
 * Turns a video's decoded frame files into texture uploads for a VideoFrameRenderer. start runs a
 * handler thread where message 1 fetches the frame file list, starts a ThumbnailStrip decode and
 * queues the first frame. Message 4 decodes one frame file into a reused bitmap, copies it into a
 * texture-sized pixel array and posts the upload to the renderer's task queue. Message 2 tears
 * everything down. The strip's progress callbacks re-request the first frame, or the latest one
 * asked for, until its file is in FrameFileCache under cacheKey. preloadVideo must run before
 * frames arrive, because it creates the canvas bitmap, output array and texture that message 4
 * writes.
 */
package app.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.media.VideoEditParam;
import app.media2.BitmapUtils;
import app.media2.ThumbnailStrip;
import app.model.BitmapTexture;
import app.model.TextureCache;
import app.util.ResultTask;

import graphics.util.PowerOfTwo;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class VideoPreloader implements Preloader {
    /**
     * Frame files from FrameFileCache for this video; message 1 fills it and index 0 is sent as
     * the first frame.
     */
    private List<File> fileList;
    /**
     * currentFile is the latest requested frame and is set even when it cannot be decoded yet;
     * lastFile is the latest one actually decoded. isFileChanged compares their names.
     */
    private File currentFile, lastFile;
    private VideoFrameRenderer renderer;
    private BitmapTexture texture;
    private ResultTask completion;
    /**
     * Set once a frame gets past the checks in message 4; until then each positive progress tick
     * re-requests the first file.
     */
    private boolean firstFrameSent;
    private int currentCrop;
    /**
     * pixels holds one video-sized frame; outPixels holds the texture-sized frame that goes to the
     * renderer, read with stride textureWidth.
     */
    private int[] pixels, outPixels;
    private Bitmap canvasBitmap, reuseBitmap;
    private ByteBuffer textureBuffer;

    private VideoInfo videoInfo;
    private String videoPath;
    private String cacheKey;
    private int videoWidth, videoHeight, textureWidth, textureHeight;

    private Handler handler;
    private HandlerThread thread;

    /**
     * Written from the strip's onFinished and read by isPrepared, both under this object's
     * monitor.
     */
    private boolean prepared;
    private ThumbnailStrip thumbnailStrip;
    private ThumbnailStrip.ThumbnailListener progressListener;

    public VideoPreloader(VideoInfo videoInfo, VideoFrameRenderer renderer) {
        this.videoInfo = videoInfo;
        // Joins the size and last-modified time as decimal text with no separator, so size 1000
        // and time 5 give videopre/10005/. The same key names the strip's save dir and the
        // FrameFileCache lookups.
        cacheKey = "videopre/" + videoInfo.getFileSize() +  videoInfo.getLastModified() + "/";
        videoWidth = videoInfo.getWidth();
        videoHeight = videoInfo.getHeight();
        // These sizes come from PowerOfTwo and feed both the canvas bitmap and the scale that
        // preloadVideo passes to the renderer.
        textureWidth = PowerOfTwo.nextPowerOfTwo(videoWidth);
        textureHeight = PowerOfTwo.nextPowerOfTwo(videoHeight);
        this.renderer = renderer;
    }

    private void initHandler() {
        thread = new HandlerThread(System.currentTimeMillis() + " glbmp player");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {
                        case 1:
                            // Prepare
                            fileList = FrameFileCache.getInstance().getFrameFiles(videoInfo, cacheKey);
                            createPlayer();
                            // Allocated once per preloader; destroy nulls it, and that null is
                            // what makes later frame messages return early.
                            if (reuseBitmap == null) {
                                reuseBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                                pixels = new int[videoWidth * videoHeight];
                            }
                            // Four bytes per ARGB pixel at texture size; only its capacity is
                            // used, to size each frame buffer.
                            textureBuffer = ByteBuffer.allocate(textureWidth * textureHeight * 4);

                            Message msgPreload = Message.obtain();
                            msgPreload.what = 4;
                            msgPreload.obj = fileList.get(0);
                            // Sent through this same handler, so the first-frame request waits
                            // behind any messages already queued.
                            sendMessage(msgPreload);
                            break;
                        case 2:
                            // Destroy 2. A strip made after destroy() checked it stops here.
                            if (thumbnailStrip != null) thumbnailStrip.finish();
                            reuseBitmap = null;
                            pixels = null;
                            canvasBitmap = null;
                            outPixels = null;
                            if (textureBuffer != null) textureBuffer.clear();
                            textureBuffer = null;
                            renderer = null;
                            // quitSafely still delivers messages that are already due, and any
                            // frame message among them hits the null reuseBitmap check and
                            // returns.
                            thread.quitSafely();
                            break;
                        case 4:
                            // Update Frame 4
                            currentFile = (File) msg.obj;
                            // Both are stored before the checks below, so a request for a frame
                            // not yet written is remembered and onProgress can resend it once
                            // FrameFileCache has the name.
                            currentCrop = msg.arg1;
                            if (reuseBitmap == null) return;
                            if (currentFile == null) return;
                            if (!FrameFileCache.getInstance().hasName(cacheKey, currentFile.getName())) return;
                            firstFrameSent = true;
                            lastFile = currentFile;

                            long s = System.currentTimeMillis();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            // Decodes into reuseBitmap in place; the returned bitmap is ignored
                            // and the pixels are read back from reuseBitmap.
                            options.inBitmap = reuseBitmap;
                            BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);
                            reuseBitmap.getPixels(pixels, 0, videoWidth, 0, 0, videoWidth, videoHeight);
                            // Puts the video-sized frame in the top-left of the texture-sized
                            // canvas. Reading it back with stride textureWidth gives a full
                            // texture-sized array, with padding to the right of each row and below
                            // the last row.
                            canvasBitmap.setPixels(pixels, 0, videoWidth, 0, 0, videoWidth, videoHeight);
                            canvasBitmap.getPixels(outPixels, 0, textureWidth, 0, 0, textureWidth, textureHeight);
                            // A fresh buffer for each frame, so the posted upload keeps its own
                            // copy while outPixels is reused for the next frame; the ints go in
                            // ByteBuffer's default big-endian order.
                            final ByteBuffer frameBuffer = ByteBuffer.allocate(textureBuffer.capacity());
                            frameBuffer.asIntBuffer().put(outPixels);
                            renderer.getTaskQueue().post(new ResultTask() {
                                @Override
                                public void execute() {
                                    texture.updateBuffer(frameBuffer);
                                }
                            });
                            // arg1 is the crop flag from loadFile; prepare and the first-frame
                            // retries leave it 0, while resends in onProgress carry currentCrop.
                            if (msg.arg1 > 0) {
                                int co = BitmapUtils.getDominantColor(reuseBitmap);
                                renderer.queueCropColor(co);
                            }
                            (renderer.getListener()).onFrameReady();
                            break;
                        default:
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void createPlayer() {
        // Frames are saved under cacheKey at the video's own size, the same key FrameFileCache is
        // queried with and the same size as reuseBitmap.
        VideoEditParam editParam = new VideoEditParam.VideoEditParamBuilder()
                .setVideoInfo(videoInfo)
                .setSaveDir(cacheKey)
                .setOffsetUs(0)
                .setDurationUs(0)
                .setKeepAspect(true)
                .setFrameWidth(videoWidth)
                .setFrameHeight(videoHeight)
                .setLowLatency(true).build();

        thumbnailStrip = new ThumbnailStrip(editParam, new ThumbnailStrip.ThumbnailListener() {
            @Override
            public void onStart() {
                if (progressListener != null) progressListener.onStart();
            }

            @Override
            public void onFinished(long startUs) {
                // Locks the same monitor as isPrepared, so the flag is seen across threads.
                synchronized (VideoPreloader.this) {
                    prepared = true;
                }
                if (progressListener != null) progressListener.onFinished(startUs);
            }

            @Override
            public void onProgress(float progress) {
                if (progressListener != null) progressListener.onProgress(progress);

                // Until a first frame is decoded, each positive progress tick asks for the first
                // file again; message 4 ignores the request until the cache has that name.
                if (!firstFrameSent && progress > 0) {
                    if (handler != null) {
                        Message msgPreload = Message.obtain();
                        msgPreload.what = 4;
                        msgPreload.obj = fileList.get(0);
                        handler.sendMessage(msgPreload);
                    }
                }
                // A frame that was asked for before it was in the cache is resent once the strip
                // has written it, with the crop flag it was asked with.
                if (handler != null && isFileChanged()) {
                    if (FrameFileCache.getInstance().hasName(cacheKey, currentFile.getName())) {
                        Message msgPreload2 = Message.obtain();
                        msgPreload2.what = 4;
                        msgPreload2.obj = currentFile;
                        msgPreload2.arg1 = currentCrop;
                        handler.sendMessage(msgPreload2);
                    }
                }
                // Runs on every progress tick, not once at the end; destroy clears it to stop
                // these calls.
                if (completion != null) completion.run();
            }
        });
        thumbnailStrip.startDecode();
    }

    /**
     * Compares by file name only. It returns true when a frame has been requested and none decoded
     * yet, or when the requested name differs from the last decoded one.
     */
    private boolean isFileChanged() {
        if (currentFile == null) return false;
        if (lastFile == null) return true;
        if (!TextUtils.equals(lastFile.getName(), currentFile.getName())) {
            return true;
        }
        return false;
    }

    public BitmapTexture createTexture() {
        // Must run before frame messages arrive, because message 4 writes into canvasBitmap and
        // outPixels; each call replaces them and the texture.
        canvasBitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        texture = new BitmapTexture(canvasBitmap, true);
        outPixels = new int[textureWidth * textureHeight];
        return texture;
    }

    public synchronized boolean isPrepared() {
        return prepared;
    }

    public void setProgressListener(ThumbnailStrip.ThumbnailListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void setStartPosition(long progress) {

    }

    @Override
    public void updateProgress(long current, long all) {

    }

    @Override
    public void loadFile(File file, boolean crop) {
        if (handler == null) return;
        // Drops frame requests still waiting, so only the newest is decoded; before start the
        // handler is null and the call does nothing.
        handler.removeMessages(4);

        Message msgPreload = Message.obtain();
        msgPreload.what = 4;
        msgPreload.obj = file;
        msgPreload.arg1 = crop? 1 : 0;
        handler.sendMessage(msgPreload);
    }

    @Override
    public void setCompletion(ResultTask completion) {
        this.completion = completion;
    }

    @Override
    public void destroy() {
        // Finished here on the caller's thread as well as in message 2, which runs only after the
        // messages already queued.
        if (thumbnailStrip != null) thumbnailStrip.finish();
        if (handler != null) handler.sendEmptyMessage(2);
        // Stops onProgress from running the completion task from now on.
        completion = null;
    }

    @Override
    public String preloadVideo(String file) {
        videoPath = file;
        // replace swaps the texture already stored under this path. put adds a new one.
        if (TextureCache.getInstance().contains(videoPath)) {
            TextureCache.getInstance().replace(videoPath, createTexture());
        } else {
            TextureCache.getInstance().put(videoPath, createTexture());
        }
        // Ratio of the power-of-two texture size to the video frame size
        float scaleX = textureWidth * 1.0f / videoWidth;
        float scaleY = textureHeight * 1.0f / videoHeight;

        // The scale pair gives how much larger the texture is than the frame; for example, a
        // 1920-wide video with a 2048-wide texture gives scaleX = 2048 / 1920 ≈ 1.067.
        renderer.setMaskParams(videoPath, new float[] { scaleX, scaleY }, true);
        renderer.queueUseBmp(true);
        return videoPath;
    }

    @Override
    public void start() {
        // Every call starts a new handler thread. Message 1 then loads the frame list and starts
        // the strip.
        initHandler();
        // The handler field now points at the new thread, so loadFile and destroy reach only the
        // latest one.
        handler.sendEmptyMessage(1);
    }
}
