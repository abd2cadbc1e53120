/*
 * Decodes an image file into a bitmap texture whose size is a power of two and stores it in the
 * shared TextureCache under a key the caller gives. The constructor sizes the texture from the
 * destination rectangle fitted to the image's size and rotation. When keepSize is false, loading
 * instead resizes it to the decoded image. Loading also sends the image's dominant colour to the
 * renderer.
 */
package app.media2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.model.BitmapTexture;
import app.model.TextureCache;

import app.video.VideoUtils;

import app.video.VideoFrameRenderer;

import graphics.util.PowerOfTwo;

import java.io.File;

public class ImageFrameLoader {

    private VideoInfo info;
    private boolean keepSize;
    private VideoFrameRenderer renderer;
    private Bitmap bitmap;
    private String path;
    private BitmapTexture texture;
    private int width;
    private int height;
    /**
     * Texture dimensions are the power-of-two sizes of width and height, kept in step whenever
     * those change.
     */
    private int textureWidth;
    private int textureHeight;

    public ImageFrameLoader(VideoInfo info, int destWidth, int destHeight, boolean keepSize, VideoFrameRenderer renderer) {
        this.info = info;
        this.renderer = renderer;
        this.keepSize = keepSize;
        Rect rect = VideoUtils.computeFitRect(destWidth, destHeight, info.getWidth(), info.getHeight(), info.getRotation());
        width = rect.width();
        height = rect.height();
        Log.i("zl", width + " : " + height + "===GLBmpPlayer=====" + info.getWidth() + " : " + info.getHeight());
        textureWidth = PowerOfTwo.nextPowerOfTwo(width);
        textureHeight = PowerOfTwo.nextPowerOfTwo(height);
    }

    /**
     * Draws the decoded image stretched over the whole texture, so its aspect ratio is kept only
     * when it already matches the texture's.
     */
    private BitmapTexture loadBitmap() {
        File file = new File(info.getRealPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (src == null) {
            Log.w("zl", "Cannot decode image: " + file.getAbsolutePath());
            // On a decode failure the previous texture is returned, which is null before the first
            // successful load; the caller caches whatever comes back.
            return texture;
        }
        int value = BitmapUtils.getDominantColor(src);
        renderer.queueCropColor(value);
        // Without keepSize, the fitted size from the constructor is discarded and the texture
        // follows the image's own pixel size.
        if (!keepSize) {
            width = src.getWidth();
            height = src.getHeight();
            textureWidth = PowerOfTwo.nextPowerOfTwo(width);
            textureHeight = PowerOfTwo.nextPowerOfTwo(height);
        }
        bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, textureWidth, textureHeight), new Paint());
        texture = new BitmapTexture(bitmap, true);
        return texture;
    }

    /**
     * Decodes again on every call and either replaces or adds the cache entry, so a second call
     * refreshes an existing key; the key itself is returned.
     */
    public String cacheTexture(String key) {
        path = key;
        if (TextureCache.getInstance().contains(key)) {
            TextureCache.getInstance().replace(key, loadBitmap());
        } else {
            TextureCache.getInstance().put(key, loadBitmap());
        }
        return path;
    }

}
