/*
 * Decodes the source video between the trim start and end and redraws each frame through a
 * VideoFrameRenderer onto the output surface, with timestamps shifted to start at zero. setSurface
 * posts message 1 to a render HandlerThread, which builds the renderers there and starts a decode
 * thread running run. After releasing each decoded frame, the decode thread waits on frameLock
 * until message 2, posted by onFrameAvailable, has drawn that frame and called notifyFrame.
 * Decoding and drawing therefore advance one frame at a time. Message 3 is posted at the end of
 * decoding or by releaseAll; it finishes the encoder, reports progress 1 and releases the
 * renderers.
 */
package app.media;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.video.VideoFrameRenderer;
import app.video.VideoUtils;

import app.util.AppContext;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;

import app.encoder.Encoder;
import codec.MediaDecoder;

public class VideoRenderer extends Encoder implements Runnable {
    private VideoEditMuxer session;
    private VideoEditParam editConfig;
    private Surface surface;

    private MediaDecoder frameRenderer;
    private HandlerThread renderThread;
    private Handler renderHandler;
    private volatile boolean finished;
    /**
     * Times of frames that are drawn but not passed on: frames before the trim start, plus every
     * frame already passed on once.
     */
    private Set<Long> preStartTimes = new ConcurrentSkipListSet<>();
    /**
     * Every decoded frame time; times before the trim start are removed when decoding ends.
     */
    private Set<Long> timestamps = new ConcurrentSkipListSet<>();
    private MediaCodec decoder;
    private long frameDurationUs = 1000;
    private float[] transformMatrix = new float[16];
    private int width, height;


    private int pendingFrames = 0;
    private Object frameLock = new Object();
    private MediaExtractor extractor;
    private String cacheKey;
    private long lastFrameTime = -1;
    private long startOffset = 0;
    private VideoFrameRenderer glRenderer;
    private long duration;
    /**
     * Time of the frame the decode thread released last, read by message 2 on the render thread.
     */
    private AtomicLong currentFrameTime = new AtomicLong();

    public VideoRenderer(VideoEditMuxer session) {
        editConfig = session.getParam();
        this.session = session;
        startOffset = editConfig.getStartTimeUs() > 0 ? editConfig.getStartTimeUs() : 0;
        cacheKey = "videoedit/" + editConfig.getVideoInfo().getFileSize() + editConfig.getVideoInfo().getLastModified() + "/";

        VideoInfo videoInfo = editConfig.getVideoInfo();
        duration = computeDuration();
        width = editConfig.getFrameWidth() > 0 ? editConfig.getFrameWidth() : videoInfo.getRotationWidth();
        height = editConfig.getFrameHeight() > 0 ? editConfig.getFrameHeight() : videoInfo.getRotationHeight();
        // With caching on, odd sizes are rounded down to even: 721 by 1281 becomes 720 by 1280.
        if (editConfig.isCacheEnabled()) {
            if (width % 2 != 0) width--;
            if (height % 2 != 0) height--;
        }
    }

    private void startRendering() {
        createRenderer();
        new Thread(this).start();
    }

    private void releaseRenderer() {
        frameRenderer.release();
        renderThread.quitSafely();
    }

    private void notifyFrame() {
        synchronized (frameLock) {
            try {
                frameLock.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void awaitFrame() {
        synchronized (frameLock) {
            try {
                frameLock.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void applyFrameSkip(boolean render) {
        if (glRenderer != null) {
            glRenderer.drawFrame(render);
        }
    }

    private void startRenderHandler() {
        if (renderThread != null) { return; }
        renderThread = new HandlerThread("video render decode");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper()) {
            // Set by message 3; after that, draw requests only wake the decode thread.
            boolean stopped;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // Runs on the render thread, so frameRenderer and glRenderer are created,
                        // and later used, on this one thread.
                        startRendering();
                        break;
                    case 2:
                        if (stopped) {
                            notifyFrame();
                            return;
                        }
                        long time = currentFrameTime.get();
                        // frames decoded before the trim start are drawn but not encoded
                        boolean render = !preStartTimes.contains(time);

                        // Frames before the start, and repeated frames, are drawn without
                        // swapping, and then the decode thread is released.
                        frameRenderer.makeCurrent();
                        applyFrameSkip(render);
                        if (!render) {
                            notifyFrame();
                            return;
                        }
                        // Shifts the time to start at zero and multiplies microseconds by 1000:
                        // time 1,500,000 with offset 1,000,000 gives 500,000,000.
                        frameRenderer.setPresentationTime((time - startOffset)*1000);
                        frameRenderer.swapBuffers();
                        if (session.getVideoEncoder() != null)
                            session.getVideoEncoder().wake();
                        notifyFrameAvailable();
                        if (session != null) {
                            float progress;
                            // The first frame reports 0. After that, progress is reported only
                            // when a frame is more than 500,000 µs past the last reported one; for
                            // example, offset 1,000,000, duration 10,000,000 and time 6,000,000
                            // give 0.5.
                            if (lastFrameTime < 0) {
                                progress = 0;
                                lastFrameTime = time;
                            } else {
                                if (time - lastFrameTime > 500000) {
                                    lastFrameTime = time;
                                    progress = (lastFrameTime - startOffset) * 1f / duration;
                                } else {
                                    progress = -1;
                                }
                            }
                            if (progress >= 0) {
                                session.reportProgress(progress);
                            }
                        }
                        // Records the time so a second draw request for the same frame is not
                        // passed on again.
                        preStartTimes.add(time);
                        notifyFrame();
                        break;
                    case 3:
                        // Runs only once, although the decode thread and releaseAll may both post
                        // it.
                        if (stopped) break;
                        stopped = true;
                        if (session.getVideoEncoder() != null)
                            session.getVideoEncoder().finish();
                        if (session != null) session.reportProgress(1);
                        releaseRenderer();
                        break;
                }
            }
        };
    }

    private void openDecoder() {
        // Creates a decoder for the MIME type of the track that findTrackIndex returns for false,
        // and configures it to output into glRenderer's surface, so createRenderer must have run
        // first. On any failure decoder ends up null, which run checks.
        finished = false;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(AppContext.getContext(), Uri.parse(editConfig.getVideoInfo().getPath()), null);
            int idx = VideoUtils.findTrackIndex(extractor, false);
            MediaFormat format = extractor.getTrackFormat(idx);
            String mimeStr = format.getString(MediaFormat.KEY_MIME);
            extractor.selectTrack(idx);
            decoder = MediaCodec.createDecoderByType(mimeStr);
            decoder.configure(format, glRenderer.getSurface(), null, 0);
            decoder.start();

        } catch (Exception ex) {
            ex.printStackTrace();
            if (decoder != null) decoder.release();
            decoder = null;
        }
    }

    private void createRenderer() {
        frameRenderer = new MediaDecoder(surface);
        frameRenderer.makeCurrent();

        glRenderer = new VideoFrameRenderer(width, height, "TEX_VIDEO_EDIT", new VideoFrameRenderer.FrameCallback() {
            @Override
            public void onWait(long timeUs) {
            }

            @Override
            public void onFrameReady() {
                onFrameAvailable();
            }
        });
        // For 90 and 270 degrees the output size comes from computeFitRect; other rotations keep
        // width and height.
        int outWidth = width, outHeight = height;
        int rotation = editConfig.getRotation();
        if (rotation == 90 || rotation == 270) {
            Rect rect = VideoUtils.computeFitRect(width, height, width, height, rotation);
            outWidth = rect.width();
            outHeight = rect.height();
        }

        glRenderer.setOffsets(outWidth, outHeight, rotation);
        if (editConfig.getUvCoords() != null) glRenderer.setUvRange(editConfig.getUvCoords());
        glRenderer.prepare();
        glRenderer.setFlipUv(editConfig.isFlipHorizontal(), editConfig.isFlipVertical());
    }

    private long computeDuration() {
        // Example: start 2,000,000 µs, no end time and a source duration of 10,000 scaled by 1000
        // give 8,000,000.
        long start = editConfig.getStartTimeUs() > 0 ? editConfig.getStartTimeUs() : 0;
        long end = editConfig.getEndTimeUs() > 0 ? editConfig.getEndTimeUs() : editConfig.getVideoInfo().getDuration()*1000L;
        return end - start;
    }

    @Override
    public void setSurface(Surface surface) {
        setOutputSurface(surface);
    }

    @Override
    public void releaseAll() {
        // Stops the decode loop, drops queued draw requests, wakes a decode thread blocked in
        // awaitFrame and posts message 3.
        finished = true;
        signalStop();
        renderHandler.removeMessages(2);
        notifyFrame();
        renderHandler.sendEmptyMessage(3);
    }

    long surfaceAttachTime = 0;

    @Override
    public void run() {
        openDecoder();
        // Without a decoder nothing is drawn, but the render side is still shut down through
        // message 3.
        if (decoder == null) {
            signalStop();
            renderHandler.sendEmptyMessage(3);
            extractor.release();
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        if (editConfig.getStartTimeUs() > 0) {
            extractor.seekTo(editConfig.getStartTimeUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        // True while the extractor still has samples to feed; cleared once the end-of-stream input
        // buffer has been queued.
        boolean sourceFinished = true;
        while (!finished) {
            if (sourceFinished) {
                // Input and output dequeues each wait up to 500,000 µs, half a second.
                int inputIdx = decoder.dequeueInputBuffer(500000);
                if (inputIdx >= 0) {
                    ByteBuffer inputBuff = decoder.getInputBuffer(inputIdx);
                    int len = extractor.readSampleData(inputBuff, 0);
                    if (len >= 0) {
                        decoder.queueInputBuffer(inputIdx, 0, len, extractor.getSampleTime(), 0);
                        extractor.advance();
                    } else {
                        decoder.queueInputBuffer(inputIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sourceFinished = false;
                    }
                }
            }
            int outputIdx = decoder.dequeueOutputBuffer(info, 500000);
            if (outputIdx >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                } else {
                    long time = info.presentationTimeUs;
                    boolean startOk = true;
                    if (editConfig.getStartTimeUs() > 0 && time < editConfig.getStartTimeUs()) {
                        startOk = false;
                    }
                    boolean endOk = true;
                    if (editConfig.getEndTimeUs() > 0 && time > editConfig.getEndTimeUs()) {
                        endOk = false;
                    }
                    // The first frame past the end time stops decoding, as does the end-of-stream
                    // output.
                    if (startOk && !endOk) {
                        break;
                    }
                    if (!startOk) {
                        preStartTimes.add(time);
                    }
                    currentFrameTime.set(time);
                    timestamps.add(time);
                    // The buffer is released while frameLock is held, so the render thread's
                    // notifyFrame, which also needs the lock, cannot run before this thread is
                    // waiting.
                    synchronized (frameLock) {
                        decoder.releaseOutputBuffer(outputIdx, true);
                        // releaseAll sets finished before it takes frameLock to notify.
                        if (!finished) awaitFrame();
                    }
                }
            }
            timestamps.add(currentFrameTime.get());
        }
        // Leaves only the times of frames that were passed on.
        timestamps.removeAll(preStartTimes);
        signalStop();
        renderHandler.sendEmptyMessage(3);
        decoder.stop();
        decoder.release();
        extractor.release();
    }


    @Override
    public void onFrameAvailable() {
        startRenderHandler();
        try {
            if (renderThread != null && renderThread.isAlive()) {
                renderHandler.sendEmptyMessage(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setOutputSurface(Surface surface) {
        // Keeps the surface and posts message 1, which builds the renderers on the render thread
        // and starts decoding.
        surfaceAttachTime = System.currentTimeMillis();
        this.surface = surface;
        startRenderHandler();
        renderHandler.sendEmptyMessage(1);
    }
}
