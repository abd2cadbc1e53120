package record;

import android.opengl.GLSurfaceView;

import app.gl.EglConfigChooser;

import app.video.VideoFrameRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView renderer that keeps a VideoRecorder sized to the current surface.
 */
public class RecordSurfaceRenderer implements GLSurfaceView.Renderer {
	private VideoRecorder recorder;
	private GLSurfaceView glView;

	public RecordSurfaceRenderer(GLSurfaceView glPreview) {
		this.glView = glPreview;
		glPreview.setEGLConfigChooser(new EglConfigChooser(glPreview));
	}

	public VideoRecorder getRecorder() {
		return recorder;
	}

	public void releaseRecorder() {
		if (recorder != null)
			recorder.release();
	}

	@Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		 
    }

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		// Created on the GL thread, so the recorder captures that thread's EGL context; a new one
		// is made on every size change, after the previous one has let go of the camera.
		releaseRecorder();
		recorder = new VideoRecorder(width,height,
				new VideoFrameRenderer.FrameCallback() {

					@Override
					public void onFrameReady() {
						// Camera frames only request a render; onDrawFrame does the drawing.
						glView.requestRender();
					}

					@Override
					public void onWait(long l) {
					}
				});
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// GLSurfaceView calls onSurfaceChanged before the first onDrawFrame, so recorder is set by
		// now.
		recorder.releaseResources();
	}

}
