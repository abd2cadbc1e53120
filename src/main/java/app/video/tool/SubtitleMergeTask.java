/*
 * Stitches a list of image files into one PNG, either side by side or stacked, and announces the
 * result. mergeSubtitles shows a processing status and runs stitchBitmaps off the main thread
 * through the io-to-main scheduler composition, then handles the path on the main thread.
 * stitchBitmaps returns either the saved file path or the string "empty", and onNext checks that
 * sentinel as its only failure signal. On success it posts image-change and conversion events,
 * notifies the export helper and opens a preview of the new image.
 */
package app.video.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.video.frame.BitmapPreviewActivity;

import app.base.ActivityDelegate;
import app.mediacache.MediaFileUtils;
import app.util.AnalyticsHelper;
import app.util.AppContext;
import app.util.FileUtil;

import app.panel.BasePanel;
import app.event.ImagesChangedEvent;
import app.event.Video2ImgEvent;
import app.rx.Schedulers;
import app.rx.SimpleObserver;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import app.export.ExportUtil;
import io.reactivex.rxjava3.functions.Function;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class SubtitleMergeTask extends BasePanel {

    /**
     * Directory handed to FileUtil when saving each stitched PNG.
     */
    private String outputDir;

    public SubtitleMergeTask(ActivityDelegate delegate, String outputDir) {
        super(delegate);
        this.outputDir = outputDir;

    }

    /**
     * Sizes are read first to size the canvas. Horizontal sums the widths, vertical sums the
     * heights. An empty list leaves nothing to size the canvas, which throws inside the try and
     * yields "empty".
     */
    private String stitchBitmaps(List<File> images, boolean isHorizontal) {
        int imageSize = images.size();
        int totalWidth = 0;
        int totalHeight = 0;
        List<int[]> imageSizes = new ArrayList<>(imageSize);
        int[] wh = null;
        // Sizes come from MediaFileUtils.readImageSize rather than from decoding. This loop sits
        // outside the try, so anything it throws reaches the observer's onError instead of
        // producing "empty".
        for (int i = 0; i < imageSize; i++) {
            wh = MediaFileUtils.readImageSize(images.get(i));
            imageSizes.add(wh);
            if (isHorizontal) {
                totalWidth += wh[0];// 横向拼接
            } else {
                totalHeight += wh[1];// 纵向拼接
            }
        }

        try {
            if (isHorizontal) {
                // The height is that of the tallest image. For example, 100x50 then 200x80 gives
                // a 300x80 canvas. Shorter images leave uncovered rows.
                for (int[] size : imageSizes) {
                    totalHeight = Math.max(totalHeight, size[1]);
                }
                // RGB_565 stores no alpha, so the saved PNG has no transparent regions.
                Bitmap background = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(background); // 创建一个空白画布
                int offsetX = 0;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Rect rect1 = new Rect();
                Rect rect2 = new Rect();
                for (int i = 0; i < imageSize; i++) {
                    Bitmap bmp;
                    // Each image is decoded only when it is drawn, one at a time, and its stream
                    // closes before drawing.
                    try (FileInputStream in = new FileInputStream(images.get(i))) {
                        bmp = BitmapFactory.decodeStream(in);
                    }
                    rect1.set(0, 0, bmp.getWidth(), bmp.getHeight());
                    // Each image is drawn at full size at the running x offset and aligned to the
                    // top; for example, widths 100 and 200 place the second image at x=100.
                    rect2.set(offsetX, 0, offsetX + bmp.getWidth(), bmp.getHeight());
                    canvas.drawBitmap(bmp, rect1, rect2, paint);
                    offsetX += bmp.getWidth();
                }
                // Named width x height (e.g. "_300x80"), as MediaFileUtils.readImageSize reads it.
                String fileName = System.currentTimeMillis() + "_" + totalWidth + "x" + totalHeight + ".png";
                return FileUtil.saveBitmapAsPngPath(outputDir, fileName, background, false);
            } else {
                // Stacked output takes its width from wh, which after the size loop holds the last
                // image's size; for example, 300x50 then 200x80 gives a 200x130 canvas.
                totalWidth = wh[0];
                Bitmap background = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(background); // 创建一个空白画布
                int offsetY = 0;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Rect rect1 = new Rect();
                Rect rect2 = new Rect();
                for (int i = 0; i < imageSize; i++) {
                    Bitmap bmp;
                    try (FileInputStream in = new FileInputStream(images.get(i))) {
                        bmp = BitmapFactory.decodeStream(in);
                    }
                    rect1.set(0, 0, bmp.getWidth(), bmp.getHeight());
                    // The target spans the full canvas width at the image's own height, so an
                    // image of another width is stretched or squeezed horizontally to fit.
                    rect2.set(0, offsetY, totalWidth, offsetY + bmp.getHeight());
                    canvas.drawBitmap(bmp, rect1, rect2, paint);
                    offsetY += bmp.getHeight();

                }
                String fileName = System.currentTimeMillis() + "_" + totalWidth + "x" + totalHeight + ".png";
                return FileUtil.saveBitmapAsPngPath(outputDir, fileName, background, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception inside the try, and callers compare the result against
        // this exact string.
        return "empty";
    }

    public void mergeSubtitles(List<File> files, boolean isHorizontal) {
        delegate.onStatusChanged(true, AppContext.getString(R.string.base_in_processed));
        Observable.just(files)
                .flatMap(new Function<List<File>, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(List<File> list) {
                        // Uses the captured files list, which is the same object just emitted, so
                        // list and files are interchangeable here.
                        String path = stitchBitmaps(files, isHorizontal);
                        return Observable.just(path);
                    }
                })
                .compose(Schedulers.ioToMain())
                .subscribe(new SimpleObserver<String>() {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Errors only clear the loading state; unlike the "empty" path, no message
                        // is shown.
                        delegate.onLoadingChanged(false);
                    }

                    @Override
                    public void onNext(String path) {
                        super.onNext(path);
                        delegate.onLoadingChanged(false);
                        if (path.equals("empty")) {
                            delegate.showMessage(AppContext.getString(R.string.base_export_failed));
                            AnalyticsHelper.logEvent("字幕合成失败");
                        } else {
                            AnalyticsHelper.logEvent("字幕合成成功");
                            // The path is wrapped in a one-element list because the preview screen
                            // takes a list of paths.
                            ArrayList<String> list = new ArrayList<>();
                            list.add(path);
                            EventBus.getDefault().post(new ImagesChangedEvent());
                            ExportUtil.onExportFinished(delegate);
                            EventBus.getDefault().post(new Video2ImgEvent(path, 101));
                            BitmapPreviewActivity.startPreview(delegate.getActivity(), list, null, 0);
                        }

                    }

                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
