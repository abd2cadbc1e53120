/*
 * Feeds screen frames into the video encoder. The MediaProjection is mirrored onto a
 * VirtualDisplay whose surface belongs to a VideoFrameRenderer, and each rendered frame is drawn
 * into the encoder's input surface with a presentation time. Every step runs on one HandlerThread
 * via messages: 1 sets up the renderer and projection, 2 draws a frame, 3 stops and releases, 4
 * pauses and 5 resumes. setSurface must be called first, since it creates the thread and queues
 * message 1; before that, pause, resume and the release message are skipped.
 */
package app.screencap;

import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Surface;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.video.VideoFrameRenderer;
import app.video.VideoUtils;

import app.util.AppContext;

import app.media.VideoEditParam;
import app.media.VideoEditMuxer;

import app.encoder.Encoder;
import codec.MediaDecoder;

public class ScreenRenderer extends Encoder {
    private VideoEditMuxer recorder;
    private Surface surface;
    private HandlerThread renderThread;
    private Handler renderHandler;
    private VideoFrameRenderer renderer;
    private MediaDecoder decoder;
    private VirtualDisplay virtualDisplay;
    private MediaProjection projection;
    /**
     * Wall-clock time of the first drawn frame; 0 means none yet.
     */
    private long frameStart = 0;
    private boolean muted = false;
    long surfaceTime = 0;
    private VideoEditParam settings;
    private Object lock = new Object();
    private int width;
    private int height;
    /**
     * Total milliseconds spent paused, subtracted from presentation times, followed by the start
     * of the current pause.
     */
    private long pausedTotal;
    private long pausedStart;

    public ScreenRenderer(VideoEditMuxer videoEditMuxer) {
        settings = videoEditMuxer.getParam();
        recorder = videoEditMuxer;
        VideoInfo videoInfo = settings.getVideoInfo();
        // Uses the configured frame size when positive, otherwise the video's rotation width and
        // height. With caching on, odd sides are rounded down, e.g. 721x1281 becomes 720x1280.
        width = (settings.getFrameWidth() > 0 ? settings.getFrameWidth() : videoInfo.getRotationWidth());
        height = (settings.getFrameHeight() > 0 ? settings.getFrameHeight() : videoInfo.getRotationHeight());

        if (settings.isCacheEnabled()) {
            if (width % 2 != 0) {
                width--;
            }
            if (height % 2 != 0) {
                height--;
            }
        }

    }

    private void startProjection() {
        DisplayMetrics metrics = AppContext.getResources().getDisplayMetrics();
        projection = ScreenRecordManager.getInstance().getProjection();
        // Registers a callback before createVirtualDisplay, which newer Android releases require.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onCapturedContentResize(int width, int height) {
                super.onCapturedContentResize(width, height);
            }

            @Override
            public void onCapturedContentVisibilityChanged(boolean isVisible) {
                super.onCapturedContentVisibilityChanged(isVisible);
            }

            @Override
            public void onStop() {
                super.onStop();
            }
        }, null);
        // The virtual display takes its size from the singleton's capture size and renders onto
        // the renderer's surface, so setupRenderer must run first.
        virtualDisplay = projection.createVirtualDisplay("screen cap",
                ScreenRecordManager.getInstance().getCaptureWidth(),
                ScreenRecordManager.getInstance().getCaptureHeight(),
                metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                renderer.getSurface(), new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        super.onPaused();
                    }

                    @Override
                    public void onResumed() {
                        super.onResumed();
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                    }
                }, null);
    }

    /**
     * Called from the renderer's frame callback; drops the request once the thread is missing or
     * has quit.
     */
    private void requestFrame() {
        if (renderHandler == null) {
            return;
        }
        if (!renderThread.isAlive()) {
            return;
        }
        renderHandler.sendEmptyMessage(2);
    }

    private void startCapture() {
        setupRenderer();
        startProjection();
    }

    /**
     * Releases the decoder, then lets the looper finish messages already due before quitting.
     */
    private void releaseRenderer() {
        decoder.release();
        renderThread.quitSafely();
    }

    private void wakeWaiter() {
        synchronized (lock) {
            try {
                lock.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Passes its flag straight to drawFrame; the frame message passes !muted, so the flag is true
     * while running and false while paused.
     */
    private void applyMute(boolean mute) {
        if (renderer != null) {
            renderer.drawFrame(mute);
        }
    }


    private void ensureRenderThread() {
        if (renderThread != null) {
            return;
        }
        renderThread = new HandlerThread("video render decode");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper()) {
            // Set by message 3 so that frames arriving during or after release are ignored.
            boolean stopped;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        startCapture();
                        break;
                    case 2:
                        if (stopped) {
                            return;
                        }

                        long currentTimeMillis = System.currentTimeMillis();
                        if (frameStart <= 0) {
                            frameStart = currentTimeMillis;
                        }
                        decoder.makeCurrent();
                        // The frame is still drawn while paused, but the return below skips
                        // timing, swapping and encoder wakeup, so paused frames never reach the
                        // encoder.
                        applyMute(!muted);
                        if (muted) return;
                        // Milliseconds since the first frame minus paused time, scaled to
                        // nanoseconds: 5000 ms elapsed with 1200 ms paused gives 3,800,000,000.
                        decoder.setPresentationTime((currentTimeMillis - frameStart - pausedTotal) * 1000 * 1000);
                        decoder.swapBuffers();
                        if (recorder.getVideoEncoder() != null) {
                            recorder.getVideoEncoder().wake();
                        }

                        ScreenRenderer.this.notifyFrameAvailable();
                        wakeWaiter();
                        break;
                    // Release order: virtual display, projection, encoder finish, progress 1, then
                    // decoder and thread.
                    case 3:
                        stopped = true;
                        if (virtualDisplay != null) {
                            virtualDisplay.release();
                        }
                        if (projection != null) {
                            projection.stop();
                        }

                        if (recorder.getVideoEncoder() != null) {
                            recorder.getVideoEncoder().finish();
                        }

                        if (recorder != null) {
                            recorder.reportProgress(1);
                        }
                        releaseRenderer();
                        break;
                    case 4:
                        muted = true;
                        pausedStart = System.currentTimeMillis();
                        break;
                    case 5:
                        // Ignores a resume with no matching pause; otherwise adds the pause
                        // length, e.g. paused at 10000 and resumed at 11200 adds 1200 ms.
                        if (!muted) break;
                        muted = false;
                        pausedTotal += (System.currentTimeMillis() - pausedStart);
                        break;
                }
            }
        };
    }

    private void setupRenderer() {
        // The decoder wraps the encoder's input surface and is made current before the renderer is
        // created and prepared on it.
        decoder = new MediaDecoder(surface);
        decoder.makeCurrent();
        renderer = new VideoFrameRenderer(width, height, settings.getSurfaceWidth(), settings.getSurfaceHeight(), "TEX_VIDEO_SCREEN_CAP", new VideoFrameRenderer.FrameCallback() {
            @Override
            public void onFrameReady() {
                requestFrame();
            }

            @Override
            public void onWait(long waitTime) {

            }
        });

        int offsetX = width;
        int offsetY = height;
        int rotation = settings.getRotation();
        // Only 90 and 270 degree rotations take their offsets from computeFitRect; other rotations
        // keep the full width and height.
        if (rotation == 90 || rotation == 270) {
            Rect rect = VideoUtils.computeFitRect(width, height, width, height, rotation);
            offsetX = rect.width();
            offsetY = rect.height();
        }

        renderer.setOffsets(offsetX, offsetY, rotation);
        if (settings.getUvCoords() != null) {
            renderer.setUvRange(settings.getUvCoords());
        }
        renderer.prepare();
        renderer.setFlipUv(settings.isFlipHorizontal(), settings.isFlipVertical());
    }


    /**
     * Records when the surface arrived, then creates the render thread if needed and queues setup.
     */
    @Override
    public void setSurface(Surface surface) {
        surfaceTime = System.currentTimeMillis();
        this.surface = surface;
        ensureRenderThread();
        renderHandler.sendEmptyMessage(1);
    }


    /**
     * Signals the encoder to stop, then queues the release on the render thread.
     */
    @Override
    public void releaseAll() {
        signalStop();
        if (renderHandler != null) {
            renderHandler.sendEmptyMessage(3);
        }
    }

    @Override
    public void pause() {
        if (renderHandler != null) {
            renderHandler.sendEmptyMessage(4);
        }
    }

    @Override
    public void resume() {
        if (renderHandler != null) {
            renderHandler.sendEmptyMessage(5);
        }
    }
}
