/*
 * Drives camera recording. A camera preview fills a surface texture, each new camera frame
 * triggers the callback, and releaseResources latches that frame, draws it and, once encoding has
 * started, tells the encoder a frame is ready. The constructor captures the EGL context that is
 * current on the calling thread and start gives it to the muxer, so the constructor must run on
 * the thread whose context is to be shared. start builds the encoding parameters and the muxer,
 * stopEncoding and release stop and drop the muxer, and release also stops the camera preview.
 */
package record;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;

import camera.CameraPreview;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.media.VideoEditMuxer;
import app.media.VideoEditParam;

import surface.VideoSurface;

import app.model.TextureCache;

import app.video.VideoFrameRenderer;

public class VideoRecorder {
	protected int width;
	protected int height;
	
	private VideoEditMuxer encoder;
	private VideoSurface textureSource;
	private VideoFrameRenderer renderer;
	private float[] textureMatrix;
	private CameraPreview transformer;
	private EGLContext eglContext;
	
	public VideoRecorder(int w, int h, final VideoFrameRenderer.FrameCallback callback) {
		this.width = w;
		this.height = h;
		// If no context is current on this thread, EGL14 returns EGL_NO_CONTEXT, and that value is
		// what start later hands to the muxer.
		this.eglContext = EGL14.eglGetCurrentContext();
		textureSource = new VideoSurface();
		TextureCache ctrl = TextureCache.getInstance();
		textureSource.setOnFrameAvailableListener(
			new SurfaceTexture.OnFrameAvailableListener()

			{
				@Override
				public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				callback.onFrameReady();
				}

			});
		
		// The texture is registered under the key that RecordRenderer's frame renderer reads,
		// replacing any texture a previous recorder stored there.
		String texId = "TEX_RECORD_PREVIEW";
		if (ctrl.contains(texId)) {
			ctrl.replace(texId, textureSource.getTexture());
		} else {
			ctrl.put(texId, textureSource.getTexture());
		}
		rotation = 0;
		transformer = new CameraPreview();
		
		transformer.start(rotation,width,height, 0, textureSource.getSurfaceTexture());


		// The ratio is height over width, so a 1080x1920 preview gives about 1.78.
		textureMatrix = computeTexCoords((float)this.height / width,
		 transformer.getAspectRatio());
		
		renderer = new VideoFrameRenderer(width,height, texId);
		renderer.setUvRange(textureMatrix);
		renderer.setOffsets(height, width,getOrientation());
		renderer.prepare();
		
		
	}
	
	// Crops the texture range so the preview keeps the camera's aspect ratio.
	private float[] computeTexCoords(float ratio, float aspectRatio) {
        float[] texCoords = new float[4];

		// For example, ratio 1.5 against aspect 2.0 gives texCoords[0] = (1 - 0.75) / 2 = 0.125
		// and texCoords[1] = 0.875, with the other pair left at 0 to 1. In the else branch the
		// second pair is narrowed the same way.
		if (ratio <= aspectRatio) {
			texCoords[0] = (1.0f - ratio / aspectRatio) / 2.0f;
			texCoords[1] = 1.0f - texCoords[0];
			texCoords[2] = 0;
			texCoords[3] = 1.0f;
		} else {
			texCoords[0] = 0;
			texCoords[1] = 1.0f;
			texCoords[2] = (1.0f - aspectRatio / ratio) / 2.0f;
			texCoords[3] = 1.0f - texCoords[2];
		}
        return texCoords;
    }

	private int getOrientation() {
		// rotation is only ever set to 0, in the constructor, so this returns 90.
		if (rotation == 1)  {
			return 270;
		}
		return 90;
	}

	public void releaseResources() {
		// updateTexImage latches the newest camera frame into the texture, so drawFrame draws the
		// current image. This must run on the thread that owns the GL context.
		if (textureSource != null) textureSource.updateTexImage();
		renderer.drawFrame(true);
		if (encoder != null && encoder.getVideoEncoder() != null) {
			encoder.getVideoEncoder().getEncoder().onFrameAvailable();
		}
	}
	
	public boolean isPaused() {
		if (encoder != null) return encoder.isPaused();
		return false;
	}

	public boolean isStarted() {
		return encoder != null;
	}

	private int rotation;
	public void release() {
		if (encoder != null) {
			encoder.stopEditing();
			encoder = null;
		}
		if (transformer != null) {
			transformer.stop();
		}
	}

	public void pause() {
		if (encoder != null) {
			encoder.pauseEditing();
		}
	}
	
	public void resume() {
		if (encoder != null) {
			encoder.resumeEditing();
		}
	}

	public void start() {
		// Calls while encoding is running do nothing. stopEncoding or release clears encoder so
		// that a later start builds a new muxer.
		if (encoder != null) return;

		
		VideoInfo videoInfo = new VideoInfo();
		// Scales so the width becomes 480. For 1080x1920, min is about 0.444, giving 480x853,
		// which is stored swapped as width 853 and height 480.
		float min = 480/(float) width;
		int newWidth = (int) (width * min);
		int newHeight = (int) (height * min);
		videoInfo.setHeight(newWidth);
		videoInfo.setWidth(newHeight);
		videoInfo.setCaptureFrameRate(30);
		double rate = 0.25;
		// Continuing the example: 30 * 0.25 * 853 * 480 = 3,070,800.
		int  bitRate = (int) (videoInfo.getCaptureFrameRate() * rate * videoInfo.getWidth() * videoInfo.getHeight());
		videoInfo.setBitrate(bitRate);

		VideoEditParam params = new VideoEditParam.VideoEditParamBuilder()
			.setEditType(VideoEditParam.EDIT_TYPE_CAMERA_RECORD)
			.setSaveDir("videorecord/")
			.setFileName(System.currentTimeMillis() + ".mp4")
			.setVideoInfo(videoInfo)
			// The encoder reads the bitrate as a level: estimateBitrate makes it level * fps / 100
			// * width * height, so rate * 100 gives bitRate.
			.setFrameRate(videoInfo.getCaptureFrameRate())
			.setBitrate((int) (rate * 100))
			.setFrameHeight(newHeight)
			.setFrameWidth(newWidth)
			.setRotation(getOrientation())
			.setUvCoords(textureMatrix)
			.build();
		encoder = new VideoEditMuxer(params, null);
		encoder.setEglContext(eglContext);
		encoder.requestStart();
	}

	public void stopEncoding() {
		if (encoder != null) {
			encoder.stopEditing();
			encoder = null;
		}
	}
}
