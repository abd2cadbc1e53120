/*
 * Runs one video encode task and, unless pass-through is set or the edit type is unknown, one
 * second task chosen by edit type, and writes what they produce into a single MP4 file. A private
 * handler thread owns the lifecycle: requestStart makes it create the MediaMuxer and start each
 * task on its own thread. Each task then calls addTrack, then awaitStart, then writeSample.
 * awaitStart holds back MediaMuxer.start until every track has its format. Each task ends by
 * posting notifyTrackEnded or notifyEncodingEnded. When the count of live tasks reaches zero, the
 * muxer is stopped and the listener gets the elapsed milliseconds.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.util.FileUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class VideoEditMuxer {

    /**
     * Message codes for the handler thread. ENCODING_END and TRACK_END are handled identically:
     * each counts one task as done.
     */
    private static final int ENCODER_STATE_START = 1;
    private static final int ENCODER_STATE_PROGRESS = 2;
    private static final int ENCODER_STATE_ALL_END = 3;
    private static final int ENCODER_STATE_ENCODING_END = 4;
    private static final int ENCODER_STATE_TRACK_END = 5;

    private HandlerThread thread;
    private Handler handler;
    /**
     * Sized to trackCount, so with two tasks it holds 2 and with one task it holds 1; awaitStart
     * relies on exactly those two values.
     */
    private CountDownLatch startLatch;
    private MediaMuxer muxer;
    private String outputPath;
    private VideoEncodeTask videoEncoder;
    private EGLContext eglContext;
    private VideoEditParam param;
    private EditListener listener;
    private EditTask encoderTask;
    private long startTimeMs;
    private boolean paused;
    /**
     * Guards only the check-then-count step in awaitStart; it is a different monitor from this,
     * which addTrack and writeSample use.
     */
    private Object lock = new Object();
    /**
     * Tasks not yet reported finished; after the constructor it is changed only on the handler
     * thread, so it needs no lock.
     */
    private int trackCount;

    public VideoEditMuxer(VideoEditParam param, EditListener listener) {
        this.listener = listener;
        this.param = param;
        this.outputPath = FileUtil.getExternalFilePath(param.getSaveDir(), param.getFileName());
        this.videoEncoder = new VideoEncodeTask(this);
        if (!param.isPassThrough()) {
            this.encoderTask = createEncoderTask();
        }
        // videoEncoder is always created just above, so this is 2 when a second task exists (a
        // file edit without pass-through gives 1 + 1) and 1 otherwise.
        this.trackCount = (this.encoderTask != null ? 1 : 0) + (this.videoEncoder == null ? 0 : 1);
        startLatch = new CountDownLatch(trackCount);
        // Runs after the latch exists so that any message handled later finds it ready.
        initThread();
    }

    //创建音频编辑器
    private EditTask createEncoderTask() {
        switch (param.getEditType()) {
            case VideoEditParam.EDIT_TYPE_FILE:
                return new FileExtractTask(this);
            case VideoEditParam.EDIT_TYPE_SCREEN_CAPTURE:
            case VideoEditParam.EDIT_TYPE_CAMERA_RECORD:
                return new AudioEncoder(this);
        }
        return null;
    }

    private void initThread() {
        if (this.thread != null) {
            return;
        }
        this.thread = new HandlerThread("video edit muxer");
        thread.start();
        this.handler = new Handler(this.thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case ENCODER_STATE_START:
                        startMuxer();
                        break;
                    case ENCODER_STATE_PROGRESS:
                        if (listener != null) {
                            // Tasks report a fraction from 0.0 to 1.0; the listener gets a
                            // percentage, so 0.42f arrives as 42.0.
                            listener.onProgress(((Float) msg.obj) * 100);
                        }
                        break;
                    case ENCODER_STATE_ALL_END:
                        stopMuxer();
                        break;
                    case ENCODER_STATE_ENCODING_END:
                    case ENCODER_STATE_TRACK_END:
                        trackCount--;
                        if (trackCount == 0) {
                            // Posted rather than handled in place, so progress messages already
                            // queued reach the listener before the muxer stops.
                            handler.sendEmptyMessage(ENCODER_STATE_ALL_END);
                        }
                        break;
                }
            }
        };
    }

    private void startMuxer() {
        try {
            // The muxer is created before either task thread starts, because the tasks call
            // addTrack on it as soon as their format is known.
            this.muxer = new MediaMuxer(this.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            new Thread(this.videoEncoder).start();
            new Thread(this.encoderTask).start();
            startTimeMs = System.currentTimeMillis();
            if (listener != null) {
                listener.onStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the muxer could not be created, no task has started, so the listener gets
            // onFinish(0) and the looper is ended here.
            if (this.muxer == null) {
                if (listener != null) {
                    listener.onFinish(0);
                }
                thread.quitSafely();
            }
        }
    }

    private void stopMuxer() {
        if (this.muxer != null) {
            this.muxer.stop();
            this.muxer.release();
        }
        if (listener != null) {
            // The reported time counts from the moment the task threads were started in
            // startMuxer.
            listener.onFinish(System.currentTimeMillis() - startTimeMs);
        }
        thread.quitSafely();
    }

    /**
     * Must be called before awaitStart; synchronized so two task threads never add tracks at once.
     */
    public synchronized int addTrack(MediaFormat format) {
        return this.muxer.addTrack(format);
    }

    public void deleteOutput() {
        try {
            new File(this.outputPath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public EGLContext getEglContext() {
        return eglContext;
    }

    public VideoEditParam getParam() {
        return param;
    }

    public VideoEncodeTask getVideoEncoder() {
        return videoEncoder;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public void notifyTrackEnded() {
        handler.sendEmptyMessage(ENCODER_STATE_TRACK_END);
    }

    public void requestStart() {
        handler.sendEmptyMessage(ENCODER_STATE_START);
    }

    public void notifyEncodingEnded() {
        handler.sendEmptyMessage(ENCODER_STATE_ENCODING_END);
    }

    //更新编辑进度，参数是0.0~1.0
    public void reportProgress(float progress) {
        Message msg = Message.obtain();
        msg.obj = progress;
        msg.what = ENCODER_STATE_PROGRESS;
        handler.sendMessage(msg);
    }

    /**
     * Repeated calls are ignored until resumeEditing, so each task sees one pause per resume.
     */
    public synchronized void pauseEditing() {
        if (this.paused) {
            return;
        }
        this.paused = true;
        if (this.videoEncoder != null) {
            this.videoEncoder.pause();
        }
        if (this.encoderTask != null) {
            this.encoderTask.pause();
        }
    }

    public synchronized void resumeEditing() {
        if (!this.paused) {
            return;
        }
        this.paused = false;
        if (videoEncoder != null) {
            this.videoEncoder.resume();
        }
        if (this.encoderTask != null) {
            this.encoderTask.resume();
        }
    }

    public void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    /**
     * Only asks the tasks to stop; the file is closed later, when their end messages bring
     * trackCount to zero.
     */
    public synchronized void stopEditing() {
        if (videoEncoder != null) {
            this.videoEncoder.stop();
        }
        if (this.encoderTask != null) {
            this.encoderTask.stop();
        }
    }

    //等所有轨道都添加后，由最后一个轨道启动混合器
    public void awaitStart() {
        try {
            boolean first;
            synchronized (lock) {
                // With two tracks, the first caller sees 2, counts down to 1 and then waits below;
                // the second sees 1, starts the muxer, and counts down to 0, which frees the
                // first. With one track, the lone caller sees 1 and starts the muxer at once.
                first = startLatch.getCount() == 2;
                if (first) {
                    startLatch.countDown();
                } else {
                    muxer.start();
                    startLatch.countDown();
                }
            }
            if (first) {
                // Waits outside the lock so that the second caller can get in and start the muxer.
                startLatch.await();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void writeSample(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Serialized on this because both task threads write to the same muxer; valid only after
        // awaitStart has returned.
        muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    //编辑任务接口
    public interface EditTask extends Runnable {

        void pause();

        void resume();

        void stop();
    }

    /**
     * Called on the handler thread. onFinish gets 0 when the muxer could not be created.
     */
    public interface EditListener {

        void onFinish(long timeCost);

        void onProgress(float progress);

        void onStart();
    }

}
