package app.frames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import app.util.FileUtil;
import app.video.FrameFileCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves decoded frames on a pool of worker threads. A frame is written as PNG when its name ends
 * with ".png" or the bit depth is 100 or more, else as JPEG with the bit depth as quality. The
 * picture is turned by the rotation inside the frame, so a saved frame keeps the width x height
 * its name and its readers expect. With previews on, a 100x100 centre-square JPEG named
 * "&lt;name&gt;_pre" is written beside it (the timeline thumbnails). Both files are announced to
 * FrameFileCache once fully written.
 */
public class FrameSaver {

    private static final int PREVIEW_SIZE = 100;

    private final int width;
    private final int height;
    private final int rotation;
    private final boolean previews;
    private final int maxBitmaps;
    private final ExecutorService workers;
    private final LinkedBlockingQueue<Bitmap> freeBitmaps = new LinkedBlockingQueue<>();
    private final AtomicInteger pending = new AtomicInteger();
    private int bitmapCount;
    private int bitDepth = 100;

    public FrameSaver(int width, int height, int workers, int rotation) {
        this(width, height, workers, rotation, true);
    }

    public FrameSaver(int width, int height, int workers, int rotation, boolean previews) {
        this.width = width;
        this.height = height;
        this.rotation = ((rotation % 360) + 360) % 360;
        this.previews = previews;
        this.workers = Executors.newFixedThreadPool(Math.max(1, workers));
        this.maxBitmaps = Math.max(1, workers) * 2;
    }

    /** 1..99: JPEG quality; 100: PNG. */
    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    /** A width x height bitmap to fill; waits for a saved one to come back when all are in use. */
    public Bitmap obtainBitmap() {
        Bitmap bitmap = freeBitmaps.poll();
        if (bitmap != null) {
            return bitmap;
        }
        synchronized (this) {
            if (bitmapCount < maxBitmaps) {
                bitmapCount++;
                return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        }
        try {
            return freeBitmaps.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    /** Queues bitmap (from obtainBitmap) to be written as dir/name; the bitmap is reused afterwards. */
    public void save(final Bitmap bitmap, final String dir, final String name) {
        pending.incrementAndGet();
        try {
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        write(bitmap, dir, name);
                    } finally {
                        freeBitmaps.offer(bitmap);
                        pending.decrementAndGet();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // released: a frame that arrives late is dropped
            freeBitmaps.offer(bitmap);
            pending.decrementAndGet();
        }
    }

    private void write(Bitmap bitmap, String dir, String name) {
        Bitmap frame = rotation == 0 ? bitmap : turn(bitmap);
        File file;
        if (name.endsWith(".png") || bitDepth >= 100) {
            file = FileUtil.saveBitmapAsPng(dir, name, frame, false);
        } else {
            file = FileUtil.saveBitmapAsJpeg(dir, name, frame, bitDepth, false);
        }
        if (file == null) {
            if (frame != bitmap) {
                frame.recycle();
            }
            return;
        }
        if (previews) {
            Bitmap preview = Bitmap.createBitmap(PREVIEW_SIZE, PREVIEW_SIZE, Bitmap.Config.RGB_565);
            new Canvas(preview).drawBitmap(frame, centreSquare(frame.getWidth(), frame.getHeight()),
                    new Rect(0, 0, PREVIEW_SIZE, PREVIEW_SIZE), new Paint(Paint.FILTER_BITMAP_FLAG));
            FrameFileCache.getInstance().addFile(dir, FileUtil.saveBitmapAsJpeg(dir, name + "_pre", preview, 75, false));
            preview.recycle();
        }
        FrameFileCache.getInstance().addFile(dir, file);
        if (frame != bitmap) {
            frame.recycle();
        }
    }

    /** The picture turned by rotation about the centre; a quarter turn is stretched back over width x height. */
    private Bitmap turn(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-w / 2f, -h / 2f);
        matrix.postRotate(rotation);
        if (rotation % 180 != 0) {
            matrix.postScale(w / (float) h, h / (float) w);
        }
        matrix.postTranslate(w / 2f, h / 2f);
        new Canvas(out).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static Rect centreSquare(int w, int h) {
        int side = Math.min(w, h);
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /** True when every queued frame is written. */
    public boolean isIdle() {
        return pending.get() == 0;
    }

    /** The queued frames are still written; then the workers end. Later frames are dropped. */
    public void release() {
        workers.shutdown();
    }
}
