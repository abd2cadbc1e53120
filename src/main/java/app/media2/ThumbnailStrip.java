/*
 * Extracts the frames of a GIF file into a cache directory on a HandlerThread, writing each frame
 * as a full-size PNG and as a 100x100 centre-cropped JPEG preview. startDecode posts message 1,
 * which notes the start time, tells the listener, opens the decoder and buffers, then posts
 * message 2. Each message 2 handles one frame index, skipping frames already cached, and posts the
 * next step or calls finish after the last. finish drops pending steps and posts message 3, which
 * recycles the decoder, reports 100 percent and the elapsed time, quits the thread and drops the
 * listener. A handler-level stopped flag turns any later message 2 or 3 into a no-op.
 */
package app.media2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.com.garnolio.tailor.model.VideoInfo;

import java.io.File;
import java.util.List;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

import app.media.VideoEditParam;

import app.util.FileUtil;

import app.video.FrameFileCache;

public class ThumbnailStrip {

    private VideoEditParam source;
    private HandlerThread thread;
    private Handler handler;
    private GifDecoder gifDecoder;
    private long startTime;
    /**
     * Next frame to process; reset to 0 in prepare and advanced once per message 2.
     */
    private int index = 0;
    private ThumbnailListener listener;
    private String cacheDir;
    private List<Long> frameTimes;
    private int frameCount;
    private Bitmap frame, scaled;
    private Rect srcRect, dstRect;
    private Canvas canvas;
    private Paint paint;

    public ThumbnailStrip(VideoEditParam source, ThumbnailListener listener) {
        this.source = source;
        this.listener = listener;
        // The directory name joins the file's size and last-modified values, so a changed file
        // gets its own cache directory.
        cacheDir = "videopre/" + source.getVideoInfo().getFileSize() + source.getVideoInfo().getLastModified() + "/";
        frameTimes = source.getVideoInfo().getFrameTimeList();
        frameCount = frameTimes.size();
    }

    /**
     * Returns the largest centred square, e.g. 300x200 gives offset 50 and Rect(50, 0, 250, 200);
     * with an odd difference the integer division leaves the square one pixel longer on that axis.
     */
    private Rect centeredRect(int w, int h) {
        if (w > h) {
            int offset = (w - h) / 2;
            return new Rect(offset, 0, w - offset, h);
        } else if (w < h) {
            int offset = (h - w) / 2;
            return new Rect(0, offset, w, h - offset);
        } else {
            return new Rect(0, 0, w, h);
        }
    }

    private void ensureThread() {
        if (thread != null)
            return;
        thread = new HandlerThread(System.currentTimeMillis() + " video frame decode");
        thread.start();
        handler = new Handler(thread.getLooper()) {

            boolean stopped;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {
                        case 1: {
                            startTime = System.currentTimeMillis();
                            if (listener != null)
                                listener.onStart();
                            // If prepare fails it posts message 3 and scheduleDecode then queues a
                            // message 2 behind it; the stopped flag makes that trailing step do
                            // nothing.
                            prepare();
                            scheduleDecode();
                            break;
                        }
                        case 2: {
                            if (stopped)
                                return;
                            // Each frame file is named after its entry in the video info's frame
                            // time list, so the list must have at least as many entries as frames
                            // are stepped through.
                            String fileName = frameTimes.get(index) + ".png";
                            // A frame already registered in FrameFileCache is skipped but still
                            // counted, so a rerun over a filled cache only reports progress.
                            if (!FrameFileCache.getInstance().hasName(cacheDir, fileName)) {
                                gifDecoder.seekToFrame(index, frame);
                                canvas.drawBitmap(frame, srcRect, dstRect, paint);
                                // The preview is drawn from the centre square of the frame into
                                // the 100x100 scaled bitmap and saved as JPEG at quality 75 with a
                                // _pre suffix.
                                File preProcessed = FileUtil.saveBitmapAsJpeg(cacheDir, fileName + "_pre", scaled, 75, false);
                                // The PNG is written under a temporary name and then renamed, so
                                // the final name appears only once the file has been written.
                                File temp = FileUtil.saveBitmapAsPng(cacheDir, frameTimes.get(index) + "tmp", frame, false);
                                File file = FileUtil.getAppFile(cacheDir, fileName);
                                temp.renameTo(file);
                                FrameFileCache.getInstance().addFile(cacheDir, file);
                                FrameFileCache.getInstance().addFile(cacheDir, preProcessed);
                            }
                            index++;
                            if (listener != null)
                                listener.onProgress(index * 100f / frameCount);
                            // Progress is index*100/frameCount, e.g. frame 3 of 4 reports 75 and
                            // the last frame reports 100 before finish runs.
                            if (index >= frameCount) {
                                finish();
                            } else
                                scheduleDecode();
                            break;
                        }
                        case 3: {
                            if (stopped)
                                return;
                            if (!stopped && gifDecoder != null)
                                gifDecoder.recycle();
                            stopped = true;
                            if (listener != null)
                                listener.onProgress(100);
                            if (listener != null)
                                listener.onFinished(System.currentTimeMillis() - startTime);
                            // quitSafely still delivers messages already due, which the stopped
                            // flag ignores; clearing thread lets a later startDecode build a new
                            // thread and handler.
                            thread.quitSafely();
                            thread = null;
                            listener = null;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void prepare() {
        VideoInfo videoInfo = source.getVideoInfo();
        try {
            // Creation errors are logged and end the run.
            gifDecoder = new GifDecoder(new InputSource.FileSource(new File(videoInfo.getRealPath())));
        } catch (Exception e) {
            e.printStackTrace();
            gifDecoder = null;
            finish();
            return;
        }
        index = 0;
        // The preview uses RGB_565, so it carries no alpha, while the decoded frame stays
        // ARGB_8888 at the GIF's own size.
        scaled = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        frame = Bitmap.createBitmap(gifDecoder.getWidth(), gifDecoder.getHeight(), Bitmap.Config.ARGB_8888);
        srcRect = centeredRect(gifDecoder.getWidth(), gifDecoder.getHeight());
        dstRect = new Rect(0, 0, 100, 100);
        canvas = new Canvas(scaled);
        paint = new Paint();
    }

    /**
     * Each call queues one frame step; it creates the thread if needed.
     */
    public void scheduleDecode() {
        ensureThread();
        handler.sendEmptyMessage(2);
    }

    public void startDecode() {
        ensureThread();
        handler.sendEmptyMessage(1);
    }

    /**
     * Does nothing when no thread is running, for example after message 3 has cleared it.
     */
    public void finish() {
        if (thread != null) {
            handler.removeMessages(2);
            Message message = Message.obtain();
            message.what = 3;
            message.obj = true;
            handler.sendMessage(message);
        }
    }

    public interface ThumbnailListener {
        void onStart();

        void onProgress(float percent);

        void onFinished(long time);
    }
}
