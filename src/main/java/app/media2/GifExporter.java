/*
 * Encodes a directory of frame images into an animated GIF on its own HandlerThread. start() posts
 * message 1, which opens the encoder at the output path and allocates one reusable frame bitmap,
 * then posts message 2. Message 2 decodes every file in timestamp order, or backwards when the
 * source is reversed, into that bitmap and encodes it, reporting progress over the upper half of
 * the range. Message 3 closes the encoder, reports completion and quits the thread. cancel() sets
 * a flag that the frame loop checks before each frame. Cancellation, an init failure or a failure
 * in message 2 deletes the frame directory and posts message 3.
 */
package app.media2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.waynejo.androidndkgif.GifEncoder;

import app.media.VideoEditParam;

import app.mediacache.MediaFileUtils;

import app.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GifExporter {

    private VideoEditParam source;
    private HandlerThread thread;
    private Handler handler;
    private GifEncoder encoder;
    private Bitmap frame;
    /**
     * Elapsed time reported to onFrame is measured from this value, so it should be set through
     * setStartTime before the run ends.
     */
    private long startTime;
    /**
     * Taken from the edit's frame size when positive, otherwise from the rotated video size; used
     * both for the encoder and for the frame bitmap.
     */
    private int width, height;
    private VideoFrameDecoder.DecodeCallback callback;
    private String dirName;
    /**
     * Written by cancel() on the caller's thread and read by the frame loop on the handler thread,
     * hence atomic.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    public GifExporter(VideoEditParam source, String name, VideoFrameDecoder.DecodeCallback callback) {
        this.source = source;
        dirName = name;
        width = source.getFrameWidth() > 0 ? source.getFrameWidth() : source.getVideoInfo().getRotationWidth();
        height = source.getFrameHeight() > 0 ? source.getFrameHeight() : source.getVideoInfo().getRotationHeight();
        this.callback = callback;
    }

    /**
     * Idempotent: the thread and handler are created once, so repeated start calls share one
     * queue.
     */
    private void ensureThread() {
        if (thread != null)
            return;
        thread = new HandlerThread(System.currentTimeMillis() + " gif encode");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {
                        case 1: {
                            encoder = new GifEncoder();
                            try {
                                // The encoder must be opened with the same size as the frame
                                // bitmap handed to encodeFrame.
                                encoder.init(width, height, FileUtil.getExternalFilePath(source.getSaveDir(), source.getFileName()), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Nothing can be encoded without an open output, so the run ends
                                // as a cancelled one does.
                                onEncodeDone(FileUtil.getExternalDir(dirName));
                                return;
                            }
                            // Allocated once and reused as inBitmap for every decode, so each
                            // frame file is decoded into the same pixels rather than a new bitmap.
                            if (frame == null)
                                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            handler.sendEmptyMessage(2);
                            break;
                        }
                        case 2: {
                            File dir = FileUtil.getExternalDir(dirName);
                            List<File> files = MediaFileUtils.listFilesByFileTimestamp(dir);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            options.inBitmap = frame;
                            // With no files both loops are skipped and the run goes straight to
                            // deletion and closing; the division by count only happens inside a
                            // loop, so zero is never divided by.
                            int count = files.size();
                            // encoding reports the second half of the overall progress
                            if (source.isReverse()) {
                                // Progress rises with the number of frames done, e.g. count 4: i=3
                                // gives (1*0.5/4+0.5)*100 = 62.5 and i=0 gives 100.
                                for (int i = count - 1; i >= 0; i--) {
                                    if (cancelled.get()) {
                                        onEncodeDone(dir);
                                        return;
                                    }
                                    BitmapFactory.decodeFile(files.get(i).getAbsolutePath(), options);
                                    encoder.encodeFrame(frame, source.getCropX());
                                    if (callback != null)
                                        callback.onProgress(((count - i) * 0.5f / count + 0.5f) * 100);
                                }
                            } else {
                                // Progress uses i before the frame counts, e.g. count 4 gives 50,
                                // 62.5, 75, 87.5; message 3 then reports 100.
                                for (int i = 0; i < count; i++) {
                                    if (cancelled.get()) {
                                        onEncodeDone(dir);
                                        return;
                                    }
                                    BitmapFactory.decodeFile(files.get(i).getAbsolutePath(), options);
                                    encoder.encodeFrame(frame, source.getCropX());
                                    if (callback != null)
                                        callback.onProgress((i * 0.5f / count + 0.5f) * 100);
                                }
                            }

                            // The source frames are removed only after every frame has been
                            // encoded.
                            FileUtil.deleteRecursively(dir);
                            // Closing runs as a separate message, and the finish callbacks follow it.
                            handler.sendEmptyMessage(3);
                            break;
                        }
                        // The finally block guarantees that the listener hears completion and the
                        // thread quits even when close throws; that exception is then logged by
                        // the outer catch.
                        case 3:
                            try {
                                encoder.close();
                            } finally {
                                if (callback != null) {
                                    callback.onProgress(100);
                                    callback.onFrame(System.currentTimeMillis() - startTime);
                                }
                                thread.quit();
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only a failure while encoding frames posts the cleanup; message 3 is not
                    // re-posted for a failure inside message 3 itself.
                    if (msg.what == 2)
                        onEncodeDone(FileUtil.getExternalDir(dirName));
                }
            }
        };
    }

    public void start() {
        ensureThread();
        handler.sendEmptyMessage(1);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * If start was never called there is no handler to post the finish, so completion is reported
     * here directly; otherwise the frame loop sees the flag and finishes on its own thread.
     */
    public void cancel() {
        cancelled.set(true);
        if (thread == null) {
            if (callback != null) {
                callback.onProgress(100);
                callback.onFrame(System.currentTimeMillis() - startTime);
            }
        }
    }

    /**
     * Runs on the handler thread and needs the handler created by ensureThread.
     */
    private void onEncodeDone(File dir) {
        FileUtil.deleteRecursively(dir);
        handler.sendEmptyMessage(3);
    }
}
