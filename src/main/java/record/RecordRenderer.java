/*
 * Renders recorded frames into an encoder surface on its own handler thread and stamps each frame
 * with a presentation time. setSurface and onFrameAvailable both start the thread and post
 * messages 1 (build pipeline) and 2 (render a frame); pause, resume and releaseAll post messages
 * 4, 5 and 3. The presentation time is wall time since the first rendered frame minus the total
 * time spent paused. The handler thread writes startTime, totalPauseTime and paused, and lock is
 * notified after each rendered frame.
 */
package record;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.encoder.Encoder;
import codec.MediaDecoder;

import app.media.VideoEditMuxer;
import app.media.VideoEditParam;

import app.video.VideoFrameRenderer;
import app.video.VideoUtils;

public class RecordRenderer extends Encoder {

    private HandlerThread renderThread;

    private VideoFrameRenderer filter;

	private VideoEditMuxer encoder;

	private VideoEditParam encoderConfig;

    private MediaDecoder eglWindow;

    private int width, height;

    private Handler handler;
    private Object lock = new Object();

    private Surface surface;

	private long startTime = 0;
	private long pauseStartTime;
	private long totalPauseTime;

	private boolean paused = false;

	/**
	 * Frame size comes from the edit parameters when positive and otherwise from the rotated video
	 * size. With caching enabled, odd sizes are rounded down to even, so 721x1281 becomes
	 * 720x1280.
	 */
	public RecordRenderer(VideoEditMuxer editMuxer) {
		this.encoderConfig = editMuxer.getParam();
		encoder = editMuxer;

		VideoInfo videoInfo = encoderConfig.getVideoInfo();
		width = encoderConfig.getFrameWidth() > 0 ? encoderConfig.getFrameWidth() : videoInfo.getRotationWidth();
		height = encoderConfig.getFrameHeight() > 0 ? encoderConfig.getFrameHeight() : videoInfo.getRotationHeight();

		if (encoderConfig.isCacheEnabled()) {
			if (width % 2 != 0) {
				width -= 1;
			}
			if (height % 2 != 0) {
				height -= 1;
			}
		}
	}

	private void applyPauseState(boolean load) {
		if (filter != null) {
			filter.drawFrame(load);
		}
	}

	private void startRenderThread() {
        // Only the first caller creates the thread and handler. Later calls reuse them, so all
        // messages are handled in order on one looper.
        if (renderThread != null) return;

        renderThread = new  HandlerThread("record render decode");
        renderThread.start();

        handler = new Handler(renderThread.getLooper()) {
            // Handler-local flags: frames arriving before message 1 or after message 3 are
            // dropped.
            boolean hasCreatedWindow = false;
			boolean encodeFinished = false;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // surface ready: build the render pipeline
                    case 1:
                        initPipelineStep();
                        hasCreatedWindow = true;
                        break;

                    // render one frame
                    case 2:
                        if (encodeFinished || !hasCreatedWindow || paused) {
                            break;
                        }
						long time = System.currentTimeMillis();
						// The first rendered frame sets the time origin, so its presentation time
						// is 0.
						if (startTime <= 0) {
							startTime = time;
						}
						eglWindow.makeCurrent();
						applyPauseState(true);

						// Milliseconds are converted to nanoseconds. For example, a frame 2500 ms
						// after the start with 500 ms paused gets (2500 - 0 - 500) * 1000000 =
						// 2,000,000,000.
						eglWindow.setPresentationTime((time - startTime - totalPauseTime) * 1000000);
						eglWindow.swapBuffers();
						if (encoder.getVideoEncoder() != null) {
							encoder.getVideoEncoder().wake();
						}
						notifyFrameAvailable();

						// Wakes every thread waiting on lock once this frame has been swapped.
						signalWaiters();
						
                        break;
                    // finish encoding
                    case 3:
						encodeFinished = true;
						if (encoder.getVideoEncoder() != null) {
							encoder.getVideoEncoder().finish();
						}
                        if (encoder != null) {
							encoder.reportProgress(1f);
						}
						// Releases the EGL window, then quitSafely lets messages that are already
						// due finish while later messages are no longer delivered.
						quitRenderThread();
                        break;
					// pause
					case 4:
						paused = true;
						pauseStartTime = System.currentTimeMillis();
						break;
					// resume
					case 5:
						// Ignoring resume when not paused keeps a stale pauseStartTime from being
						// added to totalPauseTime.
						if (!paused) break;
						paused = false;
						// For example, a pause at 10000 ms and a resume at 13000 ms add 3000 ms,
						// which later presentation times subtract.
						totalPauseTime += System.currentTimeMillis() - pauseStartTime;
						break;
                }
            }

        };
    }

	private void signalWaiters() {
		synchronized (lock) {
			try {
				lock.notifyAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void quitRenderThread() {
		eglWindow.release();
		renderThread.quitSafely();
	}

    /**
     * Runs on the render thread. The window surface shares the encoder's EGL context and is made
     * current before the frame renderer creates its GL objects.
     */
    private void setupRenderPipeline() {
		eglWindow = new MediaDecoder(surface, encoder.getEglContext());
		eglWindow.makeCurrent();
		String tid = "TEX_RECORD_PREVIEW";
		filter = new VideoFrameRenderer(width, height, tid);

		int imgWidth = width;
		int imgHeight = height;
		int rotation = encoderConfig.getRotation();

		// For 90 or 270 degrees, the drawn image size comes from computeFitRect for the rotated
		// frame. Any other rotation uses the frame size unchanged.
		if (rotation == 90 || rotation == 270) {
			Rect max = VideoUtils.computeFitRect(width, height, width,height, rotation);
			imgWidth = max.width();
			imgHeight = max.height();
		}

		filter.setOffsets(imgWidth, imgHeight, rotation);

		if (encoderConfig.getUvCoords() != null)
			filter.setUvRange(encoderConfig.getUvCoords());
		filter.prepare();
		filter.setFlipUv(encoderConfig.isFlipHorizontal(), encoderConfig.isFlipVertical());

    }

    private void initPipelineStep() {
        setupRenderPipeline();
    }

	@Override
	public void onFrameAvailable() {
		super.onFrameAvailable();
		startRenderThread();
		// Whichever of this and setSurface runs first starts the thread.
		handler.sendEmptyMessage(2);
	}

    @Override
    public void setSurface(Surface v) {
		surfaceTime = System.currentTimeMillis();
        this.surface = v;
		
		startRenderThread();
        // Frames posted before this message is handled are dropped, because hasCreatedWindow is
        // still false.
        handler.sendEmptyMessage(1);
    }

	@Override
    public void releaseAll() {
		signalStop();
		// Needs handler, which only setSurface or onFrameAvailable create.
		handler.sendEmptyMessage(3);    
	}

	@Override
	public void pause() {
		// Before either start path has run there is no handler, so pause and resume are ignored.
		if (handler != null)
			handler.sendEmptyMessage(4);
	}

	@Override
	public void resume() {
		if (handler != null)
			handler.sendEmptyMessage(5);
	}

	long surfaceTime = 0;
}
