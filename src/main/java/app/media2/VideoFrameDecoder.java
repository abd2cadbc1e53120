/*
 * Decodes the video track of config's source with MediaCodec onto a renderer surface and saves
 * selected frames as image files named by presentation time. A caller starts it with
 * requestInitialFrame, which creates a handler thread; message 1 there builds the GL helper and
 * renderer, then starts run() on a new thread that picks one of three decode loops. Each rendered
 * frame is a hand-off: the decoder thread stores its time in lastPresentationTime, releases it to
 * the surface and waits on decodeLock until the handler's message 2 reads the pixels, saves or
 * skips them and calls notifyDecoder. Messages 3, 5 and 4 then tear down, wait for the writer to
 * go idle and report completion, while enqueueSeek and stopDecoding steer the low-latency loop
 * from other threads.
 */
package app.media2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.media.VideoEditParam;
import app.util.AppContext;
import app.util.LongListUtil;
import app.util.ResultTask;
import app.video.FrameFileCache;
import app.video.VideoFrameRenderer;
import app.video.VideoUtils;

import app.gl.DecoderHelper;

import app.frames.FrameSaver;
import app.frames.FrameWriter;

import app.codec.MimeCheck;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves as the decoder thread's body; the same instance also owns the handler thread that
 * consumes each decoded frame.
 */
public class VideoFrameDecoder implements Runnable {

    /**
     * In the shown code onStart, onProgress and onFrame run on the handler thread and onFinish on
     * the decoder thread; onFrame receives the milliseconds elapsed since message 1.
     */
    public interface DecodeCallback {
        void onStart();
        void onFinish();
        void onFrame(long elapsedMs);
        void onProgress(float percent);
    }

    private VideoEditParam config;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private Handler handler;
    private boolean stopped;
    /**
     * Concurrent sets, because the decoder thread writes these while the handler thread reads
     * them.
     */
    private Set<Long> decodedFrameTimes = new ConcurrentSkipListSet<>();
    /**
     * Times that message 2 must not save: frames already written, frames found in the file cache,
     * and frames the decode loops mark as out of range or unwanted.
     */
    private Set<Long> savedFrameTimes = new ConcurrentSkipListSet<>();
    private HandlerThread handlerThread;
    private int width;
    private int height;
    private FrameSaver frameSaver;
    private FrameWriter frameWriter;
    private GifExporter secondaryWriter;
    private long startTimeMillis;
    private float[] transformMatrix;
    private String outputDir;
    private DecodeCallback callback;
    private long durationUs;
    /**
     * In legacy mode, only every frameInterval-th frame that reaches the save check is written;
     * zero or less disables that thinning.
     */
    private int frameInterval;
    private long startUs;
    private long endUs;
    private int frameCount = 0;
    private DecoderHelper decoderHelper;
    private VideoFrameRenderer renderTarget;
    /**
     * Monitor for the one-frame hand-off: the decoder waits on it after releasing a buffer, and
     * message 2 or stopDecoding notifies it.
     */
    private Object decodeLock = new Object();
    /**
     * The low-latency loop idles on this monitor after a range finishes, until enqueueSeek or
     * stopDecoding wakes it.
     */
    private Object waitLock = new Object();
    /**
     * Carries the time of the frame just released to the surface, so message 2 names its file
     * after that frame.
     */
    private AtomicLong lastPresentationTime = new AtomicLong();
    /**
     * Negative means no progress has been reported yet for the current range.
     */
    private long lastProgressUs = -1L;
    private boolean legacyMode;
    private int frameCounter = 0;
    /**
     * True until the first output frame after a start or restart has been inspected.
     */
    private boolean seekPending = true;
    /**
     * Origin for the progress percentage; it becomes the range start or the first decoded frame's
     * time.
     */
    private long baseTimeUs = 0;
    /**
     * Guarded by the class object, which every instance shares; the decode loop runs only the
     * newest task and drops the rest.
     */
    private final LinkedList<ResultTask> pendingSeeks = new LinkedList<>();
    /**
     * Set when the last output frame differed from the head of the key-frame queue, which
     * suppresses the per-read extractor seek.
     */
    boolean keyFrameSeeking = false;
    long lastUpdateTime = System.currentTimeMillis();

    /**
     * Message 2 writes through frameWriter whenever transformMatrix is non-null and through
     * frameSaver otherwise, so the writer given here must match that choice.
     */
    public VideoFrameDecoder(VideoEditParam config, FrameWriter frameWriter, DecodeCallback callback) {
        this(config, callback);
        this.frameWriter = frameWriter;
    }

    public VideoFrameDecoder(VideoEditParam config, FrameSaver frameSaver, DecodeCallback callback) {
        this(config, callback);
        this.frameSaver = frameSaver;
    }

    /**
     * Shared setup: copies output settings from config and precomputes the progress range before
     * any thread exists.
     */
    private VideoFrameDecoder(VideoEditParam config, DecodeCallback callback) {
        this.config = config;
        this.callback = callback;
        outputDir = config.getSaveDir();
        transformMatrix = config.getTransformMatrix();
        // Negative start times count as zero for progress.
        baseTimeUs = config.getStartTimeUs() > 0L ? config.getStartTimeUs() : 0L;
        durationUs = computeDurationUs();
        // Edit type 103 switches on legacy mode: frame thinning, halved progress, a timestamped
        // subfolder and a GifExporter pass at the end.
        legacyMode = this.config.getEditType() == 103;
        if (legacyMode) {
            frameInterval = this.config.getCropY();
            // Each run gets its own subfolder, so files from an earlier run are not found by the
            // cache check.
            outputDir += "/" + System.currentTimeMillis();
        }
    }

    /**
     * Example: key frames 0, 2,000,000 and 4,000,000 with timeUs 3,500,000; if findClosestIndex
     * yields index 2, its time lies after the target, so index 1 and 2,000,000 are returned. An
     * index of 0 is kept even when it lies after the target.
     */
    private long findKeyFrameBefore(long timeUs) {
        final List<Long> keyFrames = this.config.getVideoInfo().getKeyFrameTimeList();
        int index = LongListUtil.findClosestIndex(keyFrames, timeUs);
        long timeUs1 = keyFrames.get(index);
        // If the returned key frame is after the target, move back one if possible
        if (timeUs1 > timeUs && index - 1 >= 0) {
            timeUs1 = keyFrames.get(index - 1);
        }
        return timeUs1;
    }

    /**
     * Plain mode: decodes every frame from the sync point before the start time up to the end time
     * and hands each one to message 2.
     */
    private void decodeRange() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Despite its name, true means input is still being fed; it turns false once end-of-stream
        // has been queued.
        boolean inputEnded = true;
        if (this.config.getStartTimeUs() > 0) {
            // Seeking to the previous sync frame lets the decoder rebuild frames that lie between
            // it and the start time.
            extractor.seekTo(this.config.getStartTimeUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        while (!stopped) {
            if (inputEnded) {
                // Both dequeue calls wait at most 500 ms, so the loop rechecks stopped at least
                // that often.
                int inputIndex = codec.dequeueInputBuffer(500 * 1000);
                if (inputIndex >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(inputIndex);
                    int size = extractor.readSampleData(buffer, 0);
                    if (size >= 0) {
                        codec.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    } else {
                        // An empty buffer flagged end-of-stream makes the codec emit its remaining
                        // frames and then an end-of-stream output.
                        codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnded = false;
                    }
                }
            }
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 500 * 1000);
            if (outputIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
                long presentationTimeUs = bufferInfo.presentationTimeUs;
                boolean tooEarly = this.config.getStartTimeUs() > 0 && presentationTimeUs < this.config.getStartTimeUs();
                boolean tooLate = this.config.getEndTimeUs() > 0 && presentationTimeUs > this.config.getEndTimeUs();
                // A frame is treated as past the end only when it is not also before the start,
                // which matters only if the end lies before the start.
                if (!tooEarly && tooLate) {
                    break;
                }
                // Marking lead-in frames as saved makes message 2 skip writing them, yet they are
                // still rendered so the hand-off completes.
                if (tooEarly) {
                    this.savedFrameTimes.add(presentationTimeUs);
                }
                // The time must be stored before the release, since the renderer callback may post
                // message 2 as soon as the frame reaches the surface.
                lastPresentationTime.set(presentationTimeUs);
                this.decodedFrameTimes.add(presentationTimeUs);
                // Releasing inside the synchronized block means notifyDecoder cannot run until the
                // wait has started, so the wake-up for this frame is not lost.
                synchronized (decodeLock) {
                    codec.releaseOutputBuffer(outputIndex, true);
                    waitForRelease();
                }
            }
        }
        // Leaves decodedFrameTimes with only the times never marked in savedFrameTimes.
        this.decodedFrameTimes.removeAll(this.savedFrameTimes);
        // A message 3 without an object leaves finishing false, so the handler polls the writer
        // and then reports completion.
        handler.sendEmptyMessage(3);
        codec.stop();
        codec.release();
        this.extractor.release();
    }

    /**
     * Decodes only the frames whose times appear in config.getKeyFrameTimes(), removing entries
     * from that list as each is reached.
     */
    private void decodeSelectedFrames() {
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        List<Long> keyFrameTimes = this.config.getKeyFrameTimes();
        boolean inputEnded = true;
        if (this.config.getStartTimeUs() > 0) {
            this.extractor.seekTo(this.config.getStartTimeUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        boolean seekToNext = false;
        while (!stopped) {
            // An empty target list ends decoding, including when it is empty from the start.
            if (keyFrameTimes.size() <= 0) {
                stopped = true;
                break;
            }
            // After a target frame is produced, each pass re-seeks to the new head until an output
            // frame differs from it.
            if (seekToNext) {
                this.extractor.seekTo(keyFrameTimes.get(0), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            if (inputEnded) {
                int inputIndex = codec.dequeueInputBuffer(500 * 1000);
                if (inputIndex >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(inputIndex);
                    int size = this.extractor.readSampleData(buffer, 0);
                    if (size >= 0) {
                        codec.queueInputBuffer(inputIndex, 0, size, this.extractor.getSampleTime(), 0);
                        this.extractor.advance();
                    } else {
                        codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnded = false;
                    }
                }
            }
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 500 * 1000);
            if(outputIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
                long presentationTimeUs = bufferInfo.presentationTimeUs;
                boolean tooEarly = this.config.getStartTimeUs() > 0 && presentationTimeUs < this.config.getStartTimeUs();
                boolean tooLate = this.config.getEndTimeUs() > 0 && presentationTimeUs > this.config.getEndTimeUs();
                if (!tooEarly && tooLate) {
                    break;
                }
                if(tooEarly){
                    savedFrameTimes.add(presentationTimeUs);
                }else {
                    // Frames between targets are marked saved so message 2 skips them; an exact
                    // time match with the head is the only frame written.
                    if(presentationTimeUs != keyFrameTimes.get(0)){
                        savedFrameTimes.add(presentationTimeUs);
                        seekToNext = false;
                    }else{
                        seekToNext = true;
                        keyFrameTimes.remove(0);
                    }
                }
                lastPresentationTime.set(presentationTimeUs);
                this.decodedFrameTimes.add(presentationTimeUs);
                synchronized (decodeLock) {
                    codec.releaseOutputBuffer(outputIndex, true);
                    waitForRelease();
                }
            }
        }
        this.decodedFrameTimes.removeAll(this.savedFrameTimes);
        this.handler.sendEmptyMessage(3);
        this.codec.stop();
        this.codec.release();
        this.extractor.release();
    }

    // Special decoding mode for low latency that supports seeking during decoding
    private void decodeWithSeek() {
        // Unlike the other loops, this one does not exit at end of stream: it reports onFinish,
        // idles in waitForSeek and resumes when a new range is enqueued.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        final List<Long> keyFrames = this.config.getVideoInfo().getKeyFrameTimeList();
        LinkedList<Long> audioKeyFrames = null;
        boolean seek = true;
        int i;
        // When config.hasAudio() is true, the targets are the video's key-frame times from index
        // getQuality() onward, fed one at a time.
        if(config.hasAudio()){
            frameCount = config.getQuality();
            audioKeyFrames = new LinkedList<>();
            for (i = frameCount; i < keyFrames.size(); i++) {
                audioKeyFrames.add(keyFrames.get(i));
            }
        }
        startUs = this.config.getOffsetUs();
        endUs = this.config.getDurationUs();
        if(this.config.hasAudio()){
            extractor.seekTo(audioKeyFrames.peekFirst(), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }else if(startUs > 0){
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        final LinkedList<Long> kf = audioKeyFrames;
        while (!stopped) {
            // Only the newest queued seek runs, because each task compares against the current
            // range and older ranges would be replaced anyway.
            synchronized (VideoFrameDecoder.class) {
                if (pendingSeeks.size() > 0) {
                    pendingSeeks.getLast().execute();
                    pendingSeeks.clear();
                    seek = true;
                }
            }
            // The flag is set false after end-of-stream is queued and set true again by a pending
            // seek, so input resumes for the new range.
            if (seek) {
                i = codec.dequeueInputBuffer(500 * 1000);
                if (i >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(i);
                    if(this.config.hasAudio()){
                        if(kf.size() <= 0){
                            stopped = true;
                            break;
                        }
                        // While keyFrameSeeking is set, the extractor keeps reading forward
                        // instead of jumping back to the queue head.
                        if(!keyFrameSeeking){
                            this.extractor.seekTo(kf.peekFirst(), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        }
                    }
                    int size = this.extractor.readSampleData(buffer, 0);
                    if (size >= 0) {
                        long st = extractor.getSampleTime();
                        boolean exists = savedFrameTimes.contains(st);
                        if(config.hasAudio()){
                            // Only the head sample not yet saved carries data and the extractor is
                            // not advanced; any other sample is queued with zero length and
                            // skipped over.
                            if(st == kf.peekFirst() && !exists){
                                codec.queueInputBuffer(i, 0, size, st, 0);
                            }else{
                                codec.queueInputBuffer(i, 0, 0, st, 0);
                                this.extractor.advance();
                            }
                        }else{
                            codec.queueInputBuffer(i, 0, size, st, 0);
                            this.extractor.advance();
                        }
                    } else {
                        codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        seek = false;
                    }
                }
            }
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 500 * 1000);
            if (outputIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    startUs = 0;
                    endUs = 0;
                    lastProgressUs = -1L;
                    seekPending = true;
                    if(callback != null) {
                        callback.onFinish();
                    }
                    waitForSeek();
                    continue;
                }
                long presentationTimeUs = bufferInfo.presentationTimeUs;
                boolean needRestart = false;
                // The first frame after a seek decides whether decoding restarts from an earlier key frame
                if (seekPending) {
                    // Example: with startUs 5,000,000, a first frame at 5,200,000 means the wanted
                    // start was passed, so decoding restarts from the key frame before 5,000,000;
                    // a first frame at 4,000,000 becomes baseTimeUs.
                    if (presentationTimeUs > startUs || (endUs > 0L && presentationTimeUs >= endUs)) {
                        needRestart = true;
                    } else {
                        baseTimeUs = presentationTimeUs;
                    }
                    seekPending = false;
                }
                // Frames up to endUs are handled even after needRestart, so the current frame is
                // released before the codec is torn down.
                if (presentationTimeUs <= endUs) {
                    frameCount++;
                    lastPresentationTime.set(presentationTimeUs);
                    this.decodedFrameTimes.add(presentationTimeUs);
                    synchronized (decodeLock) {
                        // A frame already saved or already on disk is released without rendering,
                        // and then no wait happens since no message 2 would arrive to end it.
                        boolean render = savedFrameTimes.contains(presentationTimeUs);
                        if (!render) {
                            render = FrameFileCache.getInstance().hasName(outputDir, presentationTimeUs + ".png");
                            if (render) {
                                savedFrameTimes.add(presentationTimeUs);
                            }
                        }
                        // Example: queue head 2,000,000 and a frame at 2,033,000 set
                        // keyFrameSeeking so reading continues forward; a frame at 2,000,000
                        // clears it and is removed from the queue.
                        if(this.config.hasAudio()){
                            if(presentationTimeUs != kf.peekFirst()){
                                keyFrameSeeking = true;
                            }else{
                                keyFrameSeeking = false;
                            }
                            kf.remove(presentationTimeUs);
                        }
                        this.codec.releaseOutputBuffer(outputIndex, !render);
                        if (!render) {
                            waitForRelease();
                        }
                        lastUpdateTime = System.currentTimeMillis();
                    }
                    // restartRange replaces codec and extractor, so it must run after this frame's
                    // buffer has been released.
                    if (needRestart) {
                        restartRange(findKeyFrameBefore(startUs), endUs);
                    }
                } else if (needRestart) {
                    restartRange(findKeyFrameBefore(startUs), endUs);
                } else {
                    // A frame past endUs ends the range: state is reset for the next seek,
                    // onFinish fires and the thread sleeps until enqueueSeek or stopDecoding.
                    startUs = 0;
                    endUs = 0;
                    lastProgressUs = -1L;
                    seekPending = true;
                    if(callback != null) {
                        callback.onFinish();
                    }
                    waitForSeek();
                }
            }
        }
        // Reached only once stopped is set or the head queue empties; onFinish fires once more
        // afterwards.
        codec.stop();
        codec.release();
        this.extractor.release();
        if(callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Returns null when no renderer exists; otherwise the pixels come from the renderer's current
     * frame.
     */
    private int[] readPixels(){
        if(renderTarget == null){
            return null;
        }
        return renderTarget.readPixels();
    }

    private void setRendererPaused(boolean paused){
        if(renderTarget != null){
            renderTarget.drawFrame(paused);
        }
    }

    /**
     * Idempotent: the handler thread and handler are created once and reused by both request
     * methods.
     */
    private void ensureHandler(){
        if(handlerThread != null){
            return;
        }
        handlerThread = new HandlerThread(System.currentTimeMillis() + " video frame decode");
        handlerThread.start();
        // Every message below runs on this single thread, so the flags declared here need no
        // locking.
        handler = new Handler(handlerThread.getLooper()){
            boolean initialized;
            boolean finishing;
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message 1 records the start time used by onFrame and GifExporter before
                    // building resources and launching the decoder thread.
                    case 1:
                        startTimeMillis = System.currentTimeMillis();
                        if(callback != null) {
                            callback.onStart();
                        }
                        initResources();
                        break;
                    case 2:
                        // After teardown (initialized true), late frame messages are ignored so
                        // released GL objects are not touched.
                        if (initialized) {
                            break;
                        }
                        decoderHelper.bind();
                        long presentationTimeUs = lastPresentationTime.get();
                        // Files are always PNG when aspect is kept; otherwise the name carries the
                        // output size and the extension follows the bit depth.
                        String ext = config.getBitDepth() >= 100 ? ".png" : ".jpg";
                        String fileName;
                        if (config.isKeepAspect()) {
                            fileName = presentationTimeUs + ".png";
                        } else {
                            fileName = presentationTimeUs + "_" + width + "x" + height + ext;
                        }
                        // Example with legacy thinning: frameInterval 3 writes the 1st, 4th and
                        // 7th frames that reach this check, plus the frame exactly at the end
                        // time.
                        boolean needSave = !savedFrameTimes.contains(presentationTimeUs);
                        needSave = needSave && !FrameFileCache.getInstance().hasName(outputDir, fileName);
                        if(legacyMode && frameInterval > 0){
                            needSave = needSave && frameCounter % frameInterval == 0;
                            frameCounter ++;
                            if(presentationTimeUs == config.getEndTimeUs()){
                                needSave = true;
                            }
                        }
                        // Tells the renderer whether this frame is to be captured before any
                        // pixels are read.
                        setRendererPaused(needSave);
                        if (!needSave) {
                            notifyDecoder();
                            break;
                        }
                        int[] pixels = readPixels();
                        // The frameWriter path is taken whenever a transform matrix exists, so
                        // frameWriter must be non-null then, and frameSaver otherwise.
                        if (transformMatrix != null) {
                            FrameWriter.Frame frame = frameWriter.obtainFrame();
                            frame.set(pixels, presentationTimeUs);
                            frameWriter.write(frame, outputDir);
                        } else {
                            Bitmap bitmap = frameSaver.obtainBitmap();
                            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                            frameSaver.save(bitmap, outputDir, fileName);
                        }
                        savedFrameTimes.add(presentationTimeUs);
                        // The decoder is released right after the write is handed off, before
                        // progress is computed.
                        notifyDecoder();
                        if (callback != null) {
                            if (lastProgressUs < 0) {
                                lastProgressUs = presentationTimeUs;
                                callback.onProgress(0f);
                            }else {
                                // Progress fires at most once per 200,000 microseconds of video.
                                // Example: baseTimeUs 1,000,000, durationUs 4,000,000 and a frame
                                // at 3,000,000 report 50%, or 25% in legacy mode.
                                if (presentationTimeUs - lastProgressUs > 200000) {
                                    lastProgressUs = presentationTimeUs;
                                    float percent = (lastProgressUs - baseTimeUs) * 100f / durationUs;
                                    if (legacyMode) {
                                        percent = percent / 2f;
                                    }
                                    callback.onProgress(percent);
                                }
                            }
                            // Reaching the full duration reports 100%, or 50% in legacy mode,
                            // since the GifExporter pass presumably covers the rest.
                            if(presentationTimeUs - baseTimeUs >= durationUs){
                                if(legacyMode){
                                    callback.onProgress(50f);
                                }else {
                                    callback.onProgress(100f);
                                }
                            }
                        }
                        break;
                    // Teardown runs at most once; a second message 3 with true still arrives via
                    // stopDecoding and upgrades to finishing.
                    case 3:
                        if(finishing){
                            break;
                        }
                        if(!initialized) {
                            releaseResources();
                        }
                        initialized = true;
                        // Only stopDecoding sends true; decode loops and run's error path send no
                        // object, leaving the previous value.
                        if(msg.obj != null){
                            finishing = (boolean)msg.obj;
                        }
                        if(finishing){
                            handler.sendEmptyMessage(4);
                        }else{
                            handler.sendEmptyMessageDelayed(5, 50);
                        }
                        break;
                    // Message 5 re-posts itself every 50 ms until the configured frameSaver or
                    // frameWriter reports idle, so completion waits for pending writes.
                    case 5:
                        if(frameSaver != null){
                            if(frameSaver.isIdle()){
                                handler.sendEmptyMessage(4);
                                break;
                            }
                        } else if(frameWriter != null){
                            if(frameWriter.isIdle()){
                                handler.sendEmptyMessage(4);
                                break;
                            }
                        }
                        handler.sendEmptyMessageDelayed(5, 50);
                        break;
                    // In legacy mode, completion either cancels or starts GifExporter instead of
                    // reporting progress and onFrame here.
                    case 4:
                        if(legacyMode) {
                            if(initialized){
                                if(finishing){
                                    secondaryWriter.cancel();
                                }else{
                                    secondaryWriter.start();
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onProgress(100f);
                            }
                            if (callback != null) {
                                callback.onFrame(System.currentTimeMillis() - startTimeMillis);
                            }
                        }
                        if(frameWriter != null){
                            frameWriter.finish();
                        }
                        // Only a stop ends the thread; afterwards ensureHandler would create a new
                        // handler thread.
                        if(finishing) {
                            handlerThread.quitSafely();
                            handlerThread = null;
                            callback = null;
                        }
                        break;
                }
            }
        };
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void setupExtractor() {
        try {
            extractor = new MediaExtractor();
            // The video path is parsed as a Uri and opened through the application context.
            extractor.setDataSource(AppContext.getContext(), Uri.parse(this.config.getVideoInfo().getPath()), null);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first track that MimeCheck accepts as video is selected and decoded.
                if (MimeCheck.isVideo(mime)) {
                    this.extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mime);
                    try {
                        codec.configure(format, renderTarget.getSurface(), null, 0);
                    }catch (IllegalStateException e){

                    }
                    codec.start();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseCodec();
            throw new RuntimeException(e);
        }
    }

    /**
     * Null checks let this run after partial setup; fields are cleared so a second call does
     * nothing.
     */
    private void releaseCodec() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * The renderer's frame-ready callback posts message 2, which closes the loop from a released
     * output buffer back to the handler.
     */
    private void setupRenderer() {
        renderTarget = new VideoFrameRenderer(width, height, "TEX_VIDEO_FRAME", new VideoFrameRenderer.FrameCallback() {
            @Override
            public void onFrameReady() {
                requestFrameDecode();
            }

            @Override
            public void onWait(long timeoutMs) {
            }
        });
        int rw = width;
        int rh = height;
        int rotation = this.config.getRotation();
        // For quarter-turn rotations the offsets come from the rectangle VideoUtils.computeFitRect
        // returns; other rotations use width and height as is.
        if(rotation == 90 || rotation == 270){
            Rect rect = VideoUtils.computeFitRect(width, height, width, height, rotation);
            rw = rect.width();
            rh = rect.height();
        }
        renderTarget.setOffsets(rw, rh, rotation);
        renderTarget.setPixelFrame(true);
        if (config.getUvCoords() != null) {
            renderTarget.setUvRange(config.getUvCoords());
        }
        renderTarget.prepare();
        renderTarget.setFlipUv(this.config.isFlipHorizontal(), this.config.isFlipVertical());
        // startTimeMillis was set by message 1 just before this runs, so the exporter shares the
        // same start time.
        if(legacyMode){
            secondaryWriter = new GifExporter(this.config, outputDir, this.callback);
            secondaryWriter.setStartTime(startTimeMillis);
        }
    }

    /**
     * Example: start 2,000,000, no end time and getDuration() 10,000 give 10,000 × 1,000 −
     * 2,000,000 = 8,000,000.
     */
    private long computeDurationUs(){
        long startUs = 0;
        if(this.config.getStartTimeUs() > 0){
            startUs = this.config.getStartTimeUs();
        }
        long endUs = 0;
        if(this.config.getEndTimeUs() > 0){
            endUs = this.config.getEndTimeUs();
        }else{
            endUs = this.config.getVideoInfo().getDuration() * 1000;
        }
        return endUs - startUs;
    }

    /**
     * Runs on the handler thread, so the GL helper is bound there; message 2 binds it again before
     * each read.
     */
    private void initResources() {
        VideoInfo info = this.config.getVideoInfo();
        width = this.config.getFrameWidth() > 0 ? this.config.getFrameWidth() : info.getRotationWidth();
        height = this.config.getFrameHeight() > 0 ? this.config.getFrameHeight() : info.getRotationHeight();
        decoderHelper = new DecoderHelper(width, height);
        decoderHelper.setup();
        decoderHelper.bind();
        setupRenderer();
        // The decoder thread is started last because setupExtractor needs the renderer surface
        // built above.
        new Thread(this).start();
    }

    /**
     * Called once from message 3, after which message 2 is ignored.
     */
    private void releaseResources() {
        decoderHelper.release();
        renderTarget.release();
    }

    /**
     * Rebuilds codec and extractor from scratch on the decoder thread and resets progress state;
     * ranges with the start after the end are ignored.
     */
    private void restartRange(long startUs, long endUs) {
        if (startUs > endUs) {
            return;
        }
        this.startUs = startUs;
        this.endUs = endUs;
        durationUs = endUs - startUs;
        lastProgressUs = -1;
        seekPending = true;
        baseTimeUs = startUs;
        codec.stop();
        codec.release();
        extractor.release();
        setupExtractor();
        // SEEK_TO_CLOSEST_SYNC may land after startUs; the seekPending check on the next frame
        // detects that case and restarts again.
        extractor.seekTo(this.startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    /**
     * Wakes the decoder thread from waitForRelease; both the handler and stopDecoding use it.
     */
    private void notifyDecoder(){
        synchronized (decodeLock) {
            try {
                decodeLock.notifyAll();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void signalWaiter(){
        synchronized (waitLock) {
            try {
                waitLock.notifyAll();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Loops so that a wake-up without a pending seek or stop puts the thread back to sleep.
     */
    private void waitForSeek(){
        synchronized (waitLock) {
            try {
                while (!stopped && !hasPendingSeek()) {
                    waitLock.wait();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private boolean hasPendingSeek(){
        synchronized (VideoFrameDecoder.class) {
            return !pendingSeeks.isEmpty();
        }
    }


    /**
     * Waits for a single notify; stopDecoding notifies too, so a stopped decoder does not stay
     * blocked.
     */
    private void waitForRelease(){
        synchronized (decodeLock) {
            try {
                decodeLock.wait();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted by the renderer once a frame is ready; safe to call before the handler exists.
     */
    public void requestFrameDecode(){
        ensureHandler();
        handler.sendEmptyMessage(2);
    }

    /**
     * Entry point: message 1 builds resources and starts decoding.
     */
    public void requestInitialFrame(){
        ensureHandler();
        handler.sendEmptyMessage(1);
    }

    /**
     * Sets stopped first, so the loops see it once the notifies below wake them.
     */
    public void stopDecoding(){
        stopped = true;
        if(handlerThread != null) {
            // Dropping queued frame messages avoids saving frames after the stop request.
            handler.removeMessages(2);
            Message message = Message.obtain();
            message.what = 3;
            message.obj = true;
            handler.sendMessage(message);
        }
        // The low-latency loop may sleep in waitForSeek, so both monitors are notified; the other
        // loops only wait on decodeLock.
        if(this.config.isLowLatency()){
            signalWaiter();
            notifyDecoder();
        }else{
            notifyDecoder();
        }
    }

    /**
     * The range decision is deferred until the decoder thread runs the task. Example: current
     * range 1,000,000–5,000,000; (2,000,000, 8,000,000) only extends endUs and durationUs, while
     * (4,500,000, 9,000,000) restarts because it starts 3,500,000 past the current start.
     */
    public void enqueueSeek(long startUs, long endUs) {
        synchronized (VideoFrameDecoder.class) {
            this.pendingSeeks.addLast(new ResultTask() {
                @Override
                public void execute() {
                    if (startUs < VideoFrameDecoder.this.startUs || startUs >= VideoFrameDecoder.this.endUs) {
                        restartRange(startUs, endUs);
                    } else {
                        // A new range inside the current one needs nothing, since those frames are
                        // already being produced.
                        if (endUs <= VideoFrameDecoder.this.endUs) {
                            return;
                        }
                        if (startUs - VideoFrameDecoder.this.startUs > 3000 * 1000) {
                            restartRange(startUs, endUs);
                        } else {
                            VideoFrameDecoder.this.endUs = endUs;
                            durationUs = endUs - VideoFrameDecoder.this.startUs;
                        }
                    }
                }
            });
        }
        // Wakes the loop if it is idle after finishing a range.
        signalWaiter();
    }

    @Override
    public void run() {
        try {
            stopped = false;
            setupExtractor();
            // Low-latency mode takes precedence over explicit key-frame times; without either, the
            // full range is decoded.
            if(this.config.isLowLatency()){
                decodeWithSeek();
            }else if(this.config.getKeyFrameTimes() != null) {
                decodeSelectedFrames();
            } else {
                decodeRange();
            }
        }catch (Exception e){
            e.printStackTrace();
            releaseCodec();
            // The low-latency path reports onFinish directly, while the others post message 3 so
            // the handler releases GL resources and reports completion.
            if(this.config.isLowLatency()){
                if(callback != null) {
                    callback.onFinish();
                }
            }else{
                handler.sendEmptyMessage(3);
            }
        }
    }
}
