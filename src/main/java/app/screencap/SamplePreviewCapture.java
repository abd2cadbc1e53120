/*
 * Captures a screenshot of the host activity window as a sample image and turns it into a
 * BitmapTexture sized for the renderer. captureSample picks a cached PNG by orientation, theme and
 * display rotation. If that PNG is missing, it is written first on the UI thread while the calling
 * thread waits on lock. The PNG is then decoded at half size, its dominant colour is queued on the
 * renderer, and it is stretched onto a bitmap whose sides come from the fit rectangle computed in
 * the constructor. cacheSample stores the result in TextureCache under a key.
 */
package app.screencap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import app.model.BitmapTexture;
import app.model.TextureCache;

import app.video.VideoFrameRenderer;
import app.video.VideoUtils;

import app.util.AppContext;
import app.util.ResultTask;
import app.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

import app.media2.BitmapUtils;

import graphics.util.PowerOfTwo;

import app.base.ActivityDelegate;

public class SamplePreviewCapture {
    private BitmapTexture texture;
    private Object lock = new Object();

    /**
     * File names of the cached screenshots: one portrait file per theme, and two landscape files
     * per theme chosen by display rotation.
     */
    public static String verLightName = "samle_ver_light.png";
    public static String horLightR1Name = "samle_hor_light_r1.png";
    public static String verNightName = "samle_ver_night.png";
    public static String horNightR1Name = "samle_hor_night_r1.png";
    public static String horLightR3Name = "samle_hor_light_r3.png";
    public static String horNightR3Name = "samle_hor_night_r3.png";


    /**
     * Holds the value from BitmapUtils.getDominantColor, set by uploadTexture.
     */
    private int textureId;
    /**
     * Output bitmap size: the fit rectangle's sides passed through PowerOfTwo.nextPowerOfTwo.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private Bitmap outputBitmap;

    private int rectWidth;
    private int rectHeight;

    private String cacheKey;

    private VideoInfo videoInfo;
    private View decorView;

    private VideoFrameRenderer renderer;
    private ActivityDelegate host;

    public SamplePreviewCapture(ActivityDelegate activityDelegate, VideoInfo videoInfo, VideoFrameRenderer renderer) {
        this.videoInfo = videoInfo;
        this.host = activityDelegate;
        this.decorView = host.getActivity().getWindow().getDecorView();


        // Fits the video frame, with its rotation, into the renderer's size; the fitted width and
        // height then set the output bitmap's dimensions.
        Rect rect = VideoUtils.computeFitRect(renderer.getWidth(), renderer.getHeight(), videoInfo.getWidth(), videoInfo.getHeight(), videoInfo.getRotation());
        rectWidth = rect.width();
        rectHeight = rect.height();
        Log.i("zl", rectWidth + " : " + rectHeight + "===GLBmpPlayer=====" + videoInfo.getWidth() + " : " + videoInfo.getHeight());
        bitmapWidth = PowerOfTwo.nextPowerOfTwo(rectWidth);
        bitmapHeight = PowerOfTwo.nextPowerOfTwo(rectHeight);
        this.renderer = renderer;
    }


    /**
     * Writes the view's drawing cache as PNG, where the 75 quality has no effect because PNG is
     * lossless. On failure the partial file is deleted so that the exists check in captureSample
     * regenerates it next time. The cache is disabled and destroyed afterwards to free its bitmap.
     */
    private void writeViewToFile(View view, File fileDest) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(); // 同步获取截图
        Bitmap bitmap = view.getDrawingCache();
        try (FileOutputStream fos = new FileOutputStream(fileDest)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            fileDest.delete();
        }
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();
    }

    /**
     * Portrait picks the vertical file by theme. Landscape picks the R3 file when the display
     * rotation is 3 (Surface.ROTATION_270) and the R1 file for any other rotation, e.g. rotation 1
     * in dark theme gives horNightR1Name.
     */
    private String getSampleFileName() {
        boolean portrait = AppContext.isPortrait();
        boolean dark = AppContext.isDarkTheme(host.getActivity().getTheme());
        int rotation = host.getWindowManager().getDefaultDisplay().getRotation();
        if (portrait) {
            return dark ? verNightName : verLightName;
        } else {
            if (dark) {
                return rotation == 3 ? horNightR3Name : horNightR1Name;
            } else {
                return rotation == 3 ? horLightR3Name : horLightR1Name;
            }
        }
    }

    /**
     * Queues a UI change that shows toolScroll and hides locationRoot, then decodes on the calling
     * thread with inSampleSize 2, halving each side, e.g. 1080x2400 becomes 540x1200. The UI
     * change is only posted, so it may run after decoding.
     */
    private Bitmap loadSampleBitmap(File file) {
        decorView.post(new ResultTask() {
            @Override
            public void execute() {
                decorView.findViewById(R.id.toolScroll).setVisibility(View.VISIBLE);
                decorView.findViewById(R.id.locationRoot).setVisibility(View.GONE);
            }
        });
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Queues the bitmap's dominant colour on the renderer as its crop colour.
     */
    private void uploadTexture(Bitmap bitmap) {
        textureId = BitmapUtils.getDominantColor(bitmap);
        renderer.queueCropColor(textureId);
    }


    public BitmapTexture captureSample() {
        File file = FileUtil.getAppFile("videocap" + "/" + "sample", getSampleFileName());
        if (!file.exists()) {
            // 截图文件不存在时在UI线程生成，并等待写入完成
            final boolean[] done = new boolean[1];
            host.postToUi(new ResultTask() {
                @Override
                public void execute() {
                    host.onLoadingChanged(true);
                    writeViewToFile(host.getActivity().getWindow().getDecorView(), file);
                    host.onLoadingChanged(false);
                    synchronized (lock) {
                        try {
                            done[0] = true;
                            lock.notifyAll();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            synchronized (lock) {
                try {
                    // Loops so that a wakeup arriving before done[0] is set just waits again.
                    while (!done[0]) {
                        lock.wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        Bitmap decodeStream = loadSampleBitmap(file);

        uploadTexture(decodeStream);
        // Stretches the whole decoded image onto the full power-of-two bitmap, so its proportions
        // follow bitmapWidth to bitmapHeight rather than the screenshot's.
        outputBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        Rect src = new Rect(0, 0, decodeStream.getWidth(), decodeStream.getHeight());
        Rect dst = new Rect(0, 0, bitmapWidth, bitmapHeight);
        canvas.drawBitmap(decodeStream, src, dst, new Paint());

        texture = new BitmapTexture(outputBitmap, true);
        return texture;
    }

    /**
     * Captures a fresh sample on every call and replaces or inserts it under key, returning the
     * same key.
     */
    public String cacheSample(final String key) {
        cacheKey = key;
        if (TextureCache.getInstance().contains(cacheKey)) {
            TextureCache.getInstance().replace(cacheKey, captureSample());
        } else {
            TextureCache.getInstance().put(cacheKey, captureSample());
        }
        return cacheKey;
    }
}
