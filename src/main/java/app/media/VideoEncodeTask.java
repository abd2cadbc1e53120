/*
 * Encodes frames drawn onto a codec input surface into H.264 and feeds them to the shared muxer as
 * one track. The renderer chosen by edit type draws into the surface. It calls wake after each
 * frame and finish at the end. run waits on those signals and drains encoded output after each
 * one. When finish has been called, run signals end of input and drains until end of stream, then
 * tells the muxer the encoding has ended. It does this on success and on failure alike, so the
 * muxer can close the file.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import app.encoder.Encoder;
import record.RecordRenderer;
import app.screencap.ScreenRenderer;
import app.video.VideoUtils;

import java.nio.ByteBuffer;

public class VideoEncodeTask implements VideoEditMuxer.EditTask {

    /**
     * Reused for every dequeue; created in run before the first drain.
     */
    MediaCodec.BufferInfo bufferInfo;
    private int trackIndex;
    private VideoEditParam param;
    private MediaCodec codec;
    /**
     * finished and signaled are read and written only under lock; finished is never cleared, so
     * after finish every later wait returns at once.
     */
    private boolean finished = false;
    /**
     * Set true in run and false when end of stream comes out; read only on the task thread. It
     * ends both the inner drain loop and the final drain loop.
     */
    private boolean running;
    private boolean signaled;
    private Object lock = new Object();
    private VideoEditMuxer muxer;
    private Encoder encoder;
    private int width;
    private int height;
    private Surface surface;

    public VideoEncodeTask(VideoEditMuxer muxer) {
        this.param = muxer.getParam();
        this.muxer = muxer;
        // Changes the param object shared with the muxer, not a private copy.
        param.setCacheEnabled(true);
        this.encoder = createEncoder(true);
        this.width = param.getFrameWidth();
        this.height = param.getFrameHeight();
        // Sizes are rounded down to even numbers, since AVC's 4:2:0 frames need even dimensions;
        // 1081x721 becomes 1080x720.
        if (width % 2 != 0) {
            width--;
        }
        if (height % 2 != 0) {
            height--;
        }
    }

    /**
     * Returns null for an edit type other than the three constants.
     */
    private Encoder createEncoder(boolean useSurface) {
        switch (param.getEditType()) {
            case VideoEditParam.EDIT_TYPE_FILE:
                return new VideoRenderer(muxer);
            case VideoEditParam.EDIT_TYPE_SCREEN_CAPTURE:
                return new ScreenRenderer(muxer);
            case VideoEditParam.EDIT_TYPE_CAMERA_RECORD:
                return new RecordRenderer(muxer);
        }
        return null;
    }

    private void drainOutput() {
        ByteBuffer[] encoderOutputBuffers = this.codec.getOutputBuffers();
        // Counts consecutive timeouts; it is reset only when a sample with data is written.
        int noBytesReadIndex = 0;
        while (running) {
            // Waits up to 50 ms, as the timeout is in microseconds.
            int encoderStatus = this.codec.dequeueOutputBuffer(this.bufferInfo, 50 * 1000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                noBytesReadIndex++;
                // Five timeouts in a row are retried; the sixth, after about 300 ms in all, tells
                // the renderer that output is drained and returns.
                if (noBytesReadIndex <= 5) {
                    continue;
                }
                this.encoder.onOutputDrained();
                return;
            }
            if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = this.codec.getOutputBuffers();
                continue;
            }
            if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = this.codec.getOutputFormat();
                // The track can be added only once the codec reports its real format; awaitStart
                // then blocks until the other track has done the same, so the muxer is started
                // before the first write.
                this.trackIndex = muxer.addTrack(newFormat);
                muxer.awaitStart();
                continue;
            }
            // Any other negative status is a status code, not a buffer index, so there is nothing
            // to release.
            if (encoderStatus < 0) {
                continue;
            }
            ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
            if (encodedData == null) {
                throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // The codec config data was pulled out and fed to the muxer when we got
                // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                bufferInfo.size = 0;
            }

            if (bufferInfo.size != 0) {
                muxer.writeSample(trackIndex, encodedData, bufferInfo);
                noBytesReadIndex = 0;
            }

            this.codec.releaseOutputBuffer(encoderStatus, false);
            // Sent after every buffer released, so the renderer can draw its next frame.
            this.encoder.onOutputDrained();

            // End of stream ends this drain and also the final drain loop in run.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.running = false;
                break;
            }
        }
    }

    public void wake() {
        synchronized (lock) {
            this.signaled = true;
            this.lock.notifyAll();
        }
    }

    public Encoder getEncoder() {
        return encoder;
    }

    public void finish() {
        synchronized (lock) {
            this.finished = true;
            this.lock.notifyAll();
        }
    }

    /**
     * Blocks until wake or finish. A wake or finish sent before this starts waiting is remembered.
     */
    public void waitForFrame() {
        synchronized (lock) {
            try {
                // A wake that comes before this wait is kept in signaled and used here; clearing
                // it afterwards means each wake releases exactly one wait.
                while (!finished && !signaled) {
                    this.lock.wait();
                }
                this.signaled = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pause() {
        this.encoder.pause();
    }

    @Override
    public void resume() {
        this.encoder.resume();
    }

    @Override
    public void run() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The input comes from the surface made below, not from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The target bitrate is derived from the frame rate, the param's bitrate setting and the
        // even-rounded size; a key frame is asked for every second, at a constant bitrate.
        int estimateBitrate = VideoUtils.estimateBitrate(param.getFrameRate(), param.getBitrate(), width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, estimateBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, param.getFrameRate());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            e.printStackTrace();
            if (codec != null) {
                codec.release();
            }
            // Counted down like FileExtractTask's failed track, so the other track does not wait
            // in awaitStart for ever.
            muxer.awaitStart();
            muxer.notifyEncodingEnded();
            return;
        }
        // The input surface must be created after configure and before start, as MediaCodec
        // requires.
        this.surface = this.codec.createInputSurface();
        this.codec.start();
        // Gives the renderer the surface to draw into; after this, frames flow and wake calls
        // start to arrive.
        this.encoder.setSurface(surface);
        this.running = true;
        this.bufferInfo = new MediaCodec.BufferInfo();
        try {
            // One drain per frame signal; when finish sets finished, waitForFrame returns at once
            // and the loop ends.
            while (!finished) {
                waitForFrame();
                drainOutput();
            }
            if (codec != null) {
                // Signals end of input for a surface encoder; the codec then flushes what it holds
                // and flags end of stream.
                codec.signalEndOfInputStream();
                // The frames still in the codec come out before end of stream.
                while (running) drainOutput();
                this.codec.stop();
                this.codec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (codec != null) {
                codec.release();
            }
        }
        // Reached after success and after an exception alike, so the muxer's count of live tasks
        // always drops.
        muxer.notifyEncodingEnded();
    }

    @Override
    public void stop() {
        // Hands stopping to the renderer; this task ends only when finish is called.
        this.encoder.releaseAll();
    }
}
