/*
 * Records 16 kHz mono 16-bit PCM from the camcorder audio source, encodes it to AAC and writes the
 * encoded frames to a VideoEditMuxer track. run configures and starts the codec on the caller's
 * thread, then posts message 0 to a private HandlerThread. All recording and encoding then happens
 * on that thread: message 0 opens the recorder, message 2 reads, encodes and drains one chunk and
 * then reschedules itself, messages 3 and 4 pause and resume, and message 1 tears everything down.
 * Time spent paused is subtracted from presentation times, so the track has no gap where recording
 * was paused.
 */
package app.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder implements Runnable, VideoEditMuxer.EditTask {

    /**
     * Static, so it is shared by all instances; startRecording can open it early, and message 0
     * only creates one when none exists.
     */
    private static AudioRecord recorder;
    /**
     * Reused for every read. Message 0 creates it, so no read tick may run before message 0.
     */
    private ByteBuffer readBuffer;
    private Object bufferLock = new Object();
    private VideoEditMuxer session;
    private Object stopLock = new Object();
    /**
     * run sets this to true once the codec has started, and an end-of-stream output sets it back
     * to false. encodeInput and drainOutput stop looping as soon as it is false.
     */
    private boolean running;
    private boolean drained = false;
    private int trackIndex;
    /**
     * Wall-clock milliseconds of the first read tick; -1 until that tick runs.
     */
    private long startTime = -1;
    private boolean paused = false;
    private long pauseStartTime;
    /**
     * Total milliseconds spent paused. Each resume adds to it, and every presentation time
     * subtracts it.
     */
    private long pausedDuration;
    private HandlerThread encoderThread;
    private MediaCodec codec;

    /**
     * Message 1 sets this, so a read tick that is still queued returns without touching the
     * released recorder.
     */
    private boolean stopped;
    private Handler encoderHandler;
    MediaCodec.BufferInfo bufferInfo;

    public AudioEncoder(VideoEditMuxer session) {

        this.session = session;
    }

    private void startEncoderThread() {
        // Each instance gets only one thread and handler; later calls keep the existing ones.
        if (encoderThread != null) return;
        encoderThread = new HandlerThread("audio record handler");
        encoderThread.start();
        encoderHandler = new Handler(encoderThread.getLooper()) {
            @SuppressLint("MissingPermission")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // The 3840-byte buffer holds 1920 samples, which is 120 ms at 16 kHz mono
                        // 16-bit.
                        if (recorder == null) {
                            recorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 3840);
                            recorder.startRecording();
                        }
                        readBuffer = ByteBuffer.allocateDirect(2048);
                        // The read loop starts only after readBuffer exists.
                        sendEmptyMessage(2);
                        break;
                    case 1:

                        try {
                            // Releases the recorder, marks the encoder stopped, releases the
                            // codec, then tells the session the track ended. An exception in any
                            // step skips the remaining steps, but the thread still quits.
                            if (recorder != null) {
                                recorder.stop();
                                recorder.release();
                                recorder = null;
                            }
                            stopped = true;
                            signalDrained();
                            if (codec != null) {
                                codec.stop();
                                codec.release();
                            }
                            session.notifyTrackEnded();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // quitSafely still handles messages that are already due; delayed read
                        // ticks scheduled for later are dropped.
                        encoderThread.quitSafely();
                        break;
                    case 2:
                        if (recorder == null || stopped) return;
                        long time = System.currentTimeMillis();
                        if (startTime < 0) startTime = time;

                        readBuffer.clear();
                        // Reads up to 960 bytes, which is 480 samples or 30 ms of audio. Reads
                        // continue while paused so the recorder keeps being emptied, but that data
                        // is discarded.
                        int len = recorder.read(readBuffer, 960);
                        long timeSpent = 0;
                        if (len > 0 && !paused) {
                            // Sets the limit to len and the position to 0, so encodeInput copies
                            // exactly the bytes that were read.
                            readBuffer.position(len);
                            readBuffer.flip();
                            // presentation time excludes the time spent paused
                            long presentationTime = (time - startTime - pausedDuration)*1000L;
                            encodeInput(readBuffer, len, presentationTime);
                            long encoderStart = System.currentTimeMillis();
                            try {
                                drainOutput();
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                            timeSpent = System.currentTimeMillis() - encoderStart;
                        }
                        // Aims for a tick every 15 ms, less the time spent draining. Draining for
                        // 4 ms schedules the next read in 11 ms; draining for 20 ms schedules it
                        // immediately.
                        sendEmptyMessageDelayed(2, Math.max(0, 15 - timeSpent));
                        break;
                    case 3:
                        paused = true;
                        pauseStartTime = System.currentTimeMillis();
                        break;
                    case 4:
                        // A resume without a preceding pause is ignored, so a stale pauseStartTime
                        // is never added.
                        if (!paused) break;
                        paused = false;
                        pausedDuration += System.currentTimeMillis() - pauseStartTime;
                        break;
                }
            }
        };
    }

    @SuppressLint("MissingPermission")
    public static void startRecording() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 3840);
        recorder.startRecording();

    }

    @SuppressLint("SuspiciousIndentation")
    private void drainOutput() {
        if (paused) return;
        int tries = 0;
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        while (true) {
            if (!running) break;
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 1000);
            Log.w("zl", tries + " encoderStatus: " + encoderStatus + " : " + bufferInfo.presentationTimeUs);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                tries++;
                if (tries > 3) {
                    signalStopped();
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = codec.getOutputFormat();
                trackIndex = session.addTrack(newFormat);
                session.awaitStart();
            } else if (encoderStatus < 0) {
                // other negative status values are ignored
            } else {
                ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Codec-config buffers get size 0, so they are released without being written as
                // samples.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    session.writeSample(trackIndex, encoderOutputBuffer, bufferInfo);
                    // Only a written sample resets the timeout count.
                    tries = 0;
                }
                codec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

                    running = false;
                    break;
                }
            }
        }
    }

    private void signalDrained() {
        synchronized (bufferLock) {
            drained = true;
            bufferLock.notifyAll();
        }
    }

    /**
     * Expects run to have created the handler. Posts the teardown message to the encoder thread
     * and marks drained immediately on the caller's thread.
     */
    @Override
    public void stop() {
        encoderHandler.sendEmptyMessage(1);
        synchronized (bufferLock) {
            drained = true;
            bufferLock.notifyAll();
        }
    }

    @Override
    public void pause() {
        // Before run has created the handler, pause and resume do nothing.
        if (encoderHandler != null) encoderHandler.sendEmptyMessage(3);
    }

    @Override
    public void resume() {
        if (encoderHandler != null) encoderHandler.sendEmptyMessage(4);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void run() {
        // The handler thread is created first. Message 0 is posted only after codec, bufferInfo
        // and running are set, because the read loop uses all three.
        startEncoderThread();
        // 16 kHz mono to match the recorder, AAC-LC at 64 kbit/s.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1);

        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);


        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        bufferInfo = new MediaCodec.BufferInfo();
        running = true;
        encoderHandler.sendEmptyMessage(0);
    }


    /**
     * Copies all of the remaining input into one codec input buffer and queues it with the given
     * microsecond time. Retries with 1 ms waits until a buffer is free or running turns false. A
     * length of zero or less queues an empty end-of-stream buffer instead.
     */
    protected void encodeInput(ByteBuffer input, int len, long stamp) {
        if (!running || paused) return;
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        while (true) {
            if (!running) break;
            int index = codec.dequeueInputBuffer(1000);
            if (index >= 0) {
                ByteBuffer buffer = inputBuffers[index];
                buffer.clear();
                if (input != null) {
                    buffer.put(input);
                }

                int flag = 0;
                if (len <= 0) {
                    len = 0;
                    flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;

                    drained = true;
                }
                codec.queueInputBuffer(index, 0, len, stamp, flag);
                break;
            }
        }
    }

    /**
     * Wakes any thread waiting on stopLock; drainOutput calls this after repeated timeouts.
     */
    public void signalStopped() {
        synchronized (stopLock) {
            stopLock.notifyAll();
        }
    }
}
