package app.encoder;

import android.view.Surface;

/**
 * Producer of the frames a VideoEncodeTask encodes: it draws into the encoder's input Surface.
 * After each frame it calls notifyFrameAvailable(), which holds it while the producer is paused
 * and keeps it at most a few frames ahead of the encoder's drained output.
 */
public abstract class Encoder {

    /** Frames that may be drawn before the encoder reports drained output. */
    private static final int MAX_FRAMES_AHEAD = 3;
    /** Longest wait for drained output per frame, so an encoder that holds frames back never stalls the producer. */
    private static final long MAX_DRAIN_WAIT_MS = 100;

    private final Object drainLock = new Object();
    private int framesAhead;
    private boolean paused;
    private boolean stopped;

    /** The encoder's input Surface, handed over once the codec has started. */
    public abstract void setSurface(Surface surface);

    /** Ends production: the producer signals the end of its stream and releases its resources. */
    public abstract void releaseAll();

    public void pause() {
        synchronized (drainLock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (drainLock) {
            paused = false;
            drainLock.notifyAll();
        }
    }

    /** A new source frame is available to draw. */
    public void onFrameAvailable() {
    }

    /** Called by the producer after it swapped a frame into the encoder's Surface. */
    protected void notifyFrameAvailable() {
        synchronized (drainLock) {
            framesAhead++;
            long deadline = System.currentTimeMillis() + MAX_DRAIN_WAIT_MS;
            try {
                while (!stopped && (paused || framesAhead > MAX_FRAMES_AHEAD)) {
                    if (paused) {
                        drainLock.wait();
                        deadline = System.currentTimeMillis() + MAX_DRAIN_WAIT_MS;
                        continue;
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    drainLock.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Called by the encode task after it drained output: the encoder has caught up. */
    public void onOutputDrained() {
        synchronized (drainLock) {
            framesAhead = 0;
            drainLock.notifyAll();
        }
    }

    /** No more frames follow; a producer waiting in notifyFrameAvailable() goes on at once. */
    protected void signalStop() {
        synchronized (drainLock) {
            stopped = true;
            drainLock.notifyAll();
        }
    }
}
