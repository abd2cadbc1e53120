/*
 * Decodes a video's preview frames into cached image files on a dedicated HandlerThread and copies
 * the requested cached frame into a power-of-two canvas, whose pixels are then uploaded to a
 * BitmapTexture on the renderer's task queue. preloadVideo must run before start, because image
 * loading writes into the canvas bitmap and pixel array that createBitmapTexture allocates. start
 * posts MSG_LOAD_START, which reads the frame lists, creates the shared FrameSaver and starts a
 * key-frame decoder and an on-demand range decoder. Videos whose duration exceeds 120 * 1000 are
 * decoded in a window around each seek position, and shorter ones over their whole frame list at
 * once. Decoder callbacks and the handler thread share handler, currentFile, previousFile and
 * hasCurrentFrame.
 */
package app.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.model.BitmapTexture;
import app.model.TextureCache;

import app.util.ResultTask;
import app.util.LongListUtil;
import app.util.PreferenceStore;

import app.media.VideoEditParam;
import app.media2.VideoFrameDecoder;
import app.media2.BitmapUtils;

import graphics.util.PowerOfTwo;

import app.frames.FrameSaver;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 把视频预览帧解码缓存为图片，并把当前帧上传到位图纹理
 */
public class VideoPreviewPlayer implements Preloader {
    private VideoInfo videoInfo;
    private VideoFrameRenderer frameRenderer;
    /**
     * Created only in start(), so the public methods check it for null before posting.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Last position passed to setStartPosition; MSG_FINISH seeks to it again.
     */
    private long seekTime;

    /**
     * Stays false until a cached frame has been drawn; until then every progress callback of the
     * range decoder asks for the first frame file again.
     */
    private boolean hasCurrentFrame;

    /**
     * Even dimensions that fit the renderer, capped at the rotated video size and stored per
     * cacheKey so later sessions reuse the same size.
     */
    private int previewWidth, previewHeight;
    /**
     * Next powers of two of the preview size, used for canvasBitmap and the texture; for example
     * 720x404 gives 1024x512.
     */
    private int alignedWidth, alignedHeight;
    private Bitmap frameBitmap;
    private Bitmap canvasBitmap;
    /**
     * argbPixels holds previewWidth*previewHeight pixels, previewPixels holds the whole aligned
     * canvas.
     */
    private int[] argbPixels, previewPixels;
    /**
     * Its capacity, alignedWidth*alignedHeight*4 bytes, sizes each upload buffer.
     */
    private ByteBuffer byteBuffer;
    private BitmapTexture bitmapTexture;
    private List<File> frameFiles;
    /**
     * frameTimes is read by the same index as frameFiles, so frameFiles.get(i) is taken to be the
     * file for frameTimes.get(i).
     */
    private List<Long> frameTimes, keyFrameTimes;

    private ResultTask readyCallback;
    private VideoFrameDecoder frameLoader, keyFrameLoader;
    private FrameSaver eglCore;

    /**
     * currentFile is the file requested most recently; previousFile is the last one that was
     * actually drawn, and needsReload compares their names.
     */
    private File previousFile, currentFile;
    private String textureName;
    /**
     * Namespaces both the frame file cache and the stored preview size.
     */
    private String cacheKey;

    private boolean isLongVideo;
    /**
     * Time spans loaded before and after a seek position on long videos; updateProgress replaces
     * them.
     */
    private long rightWindow = 5000 * 1000, leftWindow = 5000 * 1000;

    private static final int MSG_LOAD_START = 1;
    private static final int MSG_DESTROY = 2;
    private static final int MSG_LOAD_IMAGE = 4;
    private static final int MSG_SEEK_IMAGE = 6; // 跳转定位
    private static final int MSG_FINISH = 7;
    private static final int MSG_LOAD_IMAGES = 8;

    public VideoPreviewPlayer(VideoInfo videoInfo, VideoFrameRenderer frameRenderer) {
        this.videoInfo = videoInfo;
        // Sets the split between windowed decoding and decoding the whole video.
        this.isLongVideo = videoInfo.getDuration() > 120 * 1000;
        // The file size and last-modified value are concatenated with no separator between them,
        // so a changed file gets a new cache namespace.
        this.cacheKey = "videopre/"+videoInfo.getFileSize()+videoInfo.getLastModified()+"/";

        // A size stored for this cacheKey wins over a new fit, so frames saved earlier keep
        // matching the preview size.
        int[] size = readCachedSize();
        if(size != null) {
            previewWidth = size[0];
            previewHeight = size[1];
        } else {
            Rect rect = VideoUtils.computeFitRect(frameRenderer.getWidth(), frameRenderer.getHeight(), videoInfo.getWidth(), videoInfo.getHeight(), videoInfo.getRotation());
            previewWidth = rect.width();
            previewHeight = rect.height();

            // Rounds odd sizes down by one, e.g. 721x405 becomes 720x404.
            if (previewWidth % 2 != 0) previewWidth--;
            if (previewHeight % 2 != 0) previewHeight--;
            // If either side is larger than the rotated video, both sides take the video's rotated
            // size.
            if (previewWidth > videoInfo.getRotationWidth() || previewHeight > videoInfo.getRotationHeight()) {
                previewWidth = videoInfo.getRotationWidth();
                previewHeight = videoInfo.getRotationHeight();
            }

            // Stored as "width_height", the format readCachedSize splits on.
            PreferenceStore.getInstance("CACHE_PREVIEW_WH").put(cacheKey, previewWidth + "_" + previewHeight);
        }

        this.alignedWidth = PowerOfTwo.nextPowerOfTwo(previewWidth);
        this.alignedHeight = PowerOfTwo.nextPowerOfTwo(previewHeight);
        this.frameRenderer = frameRenderer;
    }

    /**
     * Asks frameLoader to decode the gap starting at the last cached frame before the first
     * missing one. Missing frames after it extend the end, cached key frames are passed over, and
     * a cached non-key frame stops the scan. Example: times 0,40,80,120 with only 0 and 40 cached
     * give enqueueSeek(40, 120). When every frame is cached, gotStart ends at the last scanned
     * frame time, so a seek is still enqueued if that time is below endTime.
     */
    private void loadFrameRange(long startTime, long endTime) {
        System.currentTimeMillis();
        int startIndex = LongListUtil.findClosestIndex(frameTimes, startTime);
        int endIndex = LongListUtil.findClosestIndex(frameTimes, endTime);

        long gotStart = startTime, gotEnd = endTime;
        boolean isGot = false;
        for (int i = startIndex; i <= endIndex; i++) {
            long frameTime = frameTimes.get(i);

            boolean isGotFrame = FrameFileCache.getInstance().hasName(cacheKey, frameFiles.get(i).getName());
            if (!isGot) {
                if (isGotFrame) {
                    gotStart = frameTime;
                } else {
                    isGot = true;
                    gotEnd = frameTime;
                }
            } else {
                if(isGotFrame) {
                    boolean contains = keyFrameTimes.contains(frameTime);
                    if(!contains) {
                        break;
                    }
                } else {
                    gotEnd = frameTime;
                }
            }
        }

        // Nothing is enqueued for an empty or inverted span.
        if(gotStart < gotEnd) {
            if (frameLoader != null) {
                frameLoader.enqueueSeek(gotStart, gotEnd);
            }
        }
    }


    /**
     * Returns null when nothing is stored for cacheKey; otherwise parses the "width_height" value
     * written by the constructor.
     */
    private int[] readCachedSize() {
        String value = PreferenceStore.getInstance("CACHE_PREVIEW_WH").getString(cacheKey);
        if(!TextUtils.isEmpty(value)) {
            int[] size = new int[2];
            String[] parts = value.split("_");
            size[0] = Integer.valueOf(parts[0]);
            size[1] = Integer.valueOf(parts[1]);
            return size;
        }

        return null;
    }


    private void startHandler() {
        // The thread name includes the current time in milliseconds.
        handlerThread = new HandlerThread(System.currentTimeMillis() + " glbmp player");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_LOAD_START:
                        frameTimes = videoInfo.getFrameTimeList();
                        keyFrameTimes = videoInfo.getKeyFrameTimeList();
                        frameFiles = FrameFileCache.getInstance().getFrameFiles(videoInfo, cacheKey);
                        // Created before both decoders because each of them receives it.
                        eglCore = new FrameSaver(previewWidth, previewHeight, 5, videoInfo.getRotation());

                        startKeyFrameLoader();
                        startFrameLoader();

                        // frameBitmap keeps its memory across loads because decodeFile reuses it
                        // through inBitmap.
                        if (frameBitmap == null) {
                            frameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                            argbPixels = new int[previewWidth * previewHeight];
                        }
                        byteBuffer = ByteBuffer.allocate(alignedWidth * alignedHeight * 4);

                        // Requests the first frame file; MSG_LOAD_IMAGE drops it if that file is
                        // not cached yet, and onProgress asks again later.
                        Message m = Message.obtain();
                        m.what = MSG_LOAD_IMAGE;
                        m.obj = frameFiles.get(0);
                        sendMessage(m);
                        break;
                    case MSG_DESTROY:
                        if(frameLoader != null) {
                            frameLoader.stopDecoding();
                        }
                        if(keyFrameLoader != null) {
                            keyFrameLoader.stopDecoding();
                        }
                        if(eglCore != null) {
                            eglCore.release();
                        }
                        frameBitmap = null;
                        argbPixels = null;
                        canvasBitmap = null;
                        previewPixels = null;
                        ((Buffer) byteBuffer).clear();
                        byteBuffer = null;
                        frameRenderer = null;
                        // quitSafely still runs messages that are already due but drops delayed
                        // ones such as a pending MSG_FINISH.
                        handlerThread.quitSafely();
                        break;
                    case MSG_LOAD_IMAGES:
                        // Short videos request the whole span from time 0 to the last frame time.
                        loadFrameRange(0, frameTimes.get(frameTimes.size() - 1));
                        break;
                    case MSG_LOAD_IMAGE:
                        File imageFile = (File) msg.obj;
                        // Set before the checks, so a request for a file that is not cached yet is
                        // remembered and onProgress can resend it once the file exists.
                        currentFile = imageFile;

                        // frameBitmap is null before MSG_LOAD_START and after MSG_DESTROY.
                        if (frameBitmap == null) return;
                        if (!FrameFileCache.getInstance().hasName(cacheKey, imageFile.getName())) return;

                        hasCurrentFrame = true;
                        previousFile = currentFile;
                        System.currentTimeMillis();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        options.inBitmap = frameBitmap;
                        // Decodes into frameBitmap's existing memory rather than allocating a new
                        // bitmap.
                        BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);
                        frameBitmap.getPixels(argbPixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                        // Places the preview in the top-left corner of the larger canvas; the rest
                        // of the canvas is not written here.
                        canvasBitmap.setPixels(argbPixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);

                        // Reads the whole aligned canvas with a row stride of alignedWidth,
                        // matching the texture size.
                        canvasBitmap.getPixels(previewPixels, 0, alignedWidth, 0, 0, alignedWidth, alignedHeight);
                        // The int view has its own position, so uploadBuffer stays at position 0 for
                        // the upload. Ints are written in the buffer's big-endian order, so each
                        // ARGB pixel becomes bytes A,R,G,B.
                        final ByteBuffer uploadBuffer = ByteBuffer.allocate(byteBuffer.capacity());
                        uploadBuffer.asIntBuffer().put(previewPixels);

                        // Each frame gets its own buffer, so a later decode cannot overwrite
                        // pixels whose upload is still waiting on the renderer queue.
                        frameRenderer.getTaskQueue().post(new ResultTask() {
                            @Override
                            public void execute() {
                                bitmapTexture.updateBuffer(uploadBuffer);
                            }
                        });

                        // arg1 is set to 1 by loadFile when toCropColor is true.
                        if (msg.arg1 > 0) {
                            int color = BitmapUtils.getDominantColor(frameBitmap);
                            frameRenderer.queueCropColor(color);
                        }
                        // Called right after the upload is posted, so the upload may not have run
                        // yet.
                        frameRenderer.getListener().onFrameReady();

                        break;
                    case MSG_SEEK_IMAGE:
                        long vtime = (Long) msg.obj;
                        // The window is [vtime - leftWindow, vtime + rightWindow], clamped to the
                        // frame list.
                        long loadStart = vtime - leftWindow;
                        long loadEnd = vtime + rightWindow;

                        long totalTime = frameTimes.get(frameTimes.size() - 1);
                        // Past the end, the window is cut at the last frame time. Otherwise it is
                        // extended to a key frame: with loadEnd 15000000 and a closest key frame
                        // of 14000000 followed by 16000000, loadEnd becomes 16000000. A closest
                        // key frame at or after loadEnd is used as it is, and a closest key frame
                        // below loadEnd with no later one leaves loadEnd unchanged.
                        if(loadEnd > totalTime) {
                            loadEnd = totalTime;
                        } else {
                            int index = LongListUtil.findClosestIndex(keyFrameTimes, loadEnd);
                            long keyFrameTime = keyFrameTimes.get(index);
                            if(keyFrameTime < loadEnd) {
                                if(index+1 < keyFrameTimes.size()) {
                                    loadEnd = keyFrameTimes.get(index+1);
                                }
                            } else {
                                loadEnd = keyFrameTime;
                            }
                        }

                        long startFrameTime = frameTimes.get(0);
                        // A start before the first frame is raised to that frame's time.
                        if(loadStart < startFrameTime){
                            loadStart = startFrameTime;
                        }

                        loadFrameRange(loadStart, loadEnd);
                        break;
                    case MSG_FINISH:
                        // Scheduled by the range decoder's onFinish; seeking again to the last
                        // position checks the window for frames that are still missing.
                        setStartPosition(seekTime);
                        break;
                }
            }
        };
    }

    private void startFrameLoader() {
        VideoEditParam param = new VideoEditParam.VideoEditParamBuilder()
                .setVideoInfo(videoInfo)
                .setSaveDir(cacheKey)
                .setOffsetUs(0)
                .setDurationUs(0)
                .setKeepAspect(true)
                .setFrameWidth(previewWidth)
                .setFrameHeight(previewHeight)
                .setLowLatency(true)
                .build();

        frameLoader = new VideoFrameDecoder(param, eglCore, new VideoFrameDecoder.DecodeCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFrame(long t) {
            }

            @Override
            public void onProgress(float progress) {
                // Until a frame is shown, each progress report retries the first frame file.
                if (!hasCurrentFrame && progress > 0 && handler != null) {
                    Message message = Message.obtain();
                    message.what = MSG_LOAD_IMAGE;
                    message.obj = frameFiles.get(0);
                    handler.sendMessage(message);
                }

                // Resends the last request when it differs from the frame last drawn and its file
                // has now been cached.
                if(handler != null && needsReload() && FrameFileCache.getInstance().hasName(cacheKey, currentFile.getName())) {
                    Message message = Message.obtain();
                    message.what = MSG_LOAD_IMAGE;
                    message.obj = currentFile;
                    handler.sendMessage(message);
                }

                // The ready callback runs on every progress report, not just once.
                if (readyCallback != null) {
                    readyCallback.run();
                }
            }

            @Override
            public void onFinish() {
                // Skips the post once the handler thread has stopped.
                if(handlerThread.isAlive()) {
                    handler.sendEmptyMessageDelayed(MSG_FINISH, 3000);
                }

            }
        });
        frameLoader.requestInitialFrame();

        // Long videos start with a windowed seek at position 0, and short videos queue one load of
        // the full range.
        if(isLongVideo) {
            setStartPosition(0);
        } else {
            if(handler == null) {
                return;
            }

            handler.sendEmptyMessage(MSG_LOAD_IMAGES);
        }
    }

    /**
     * Finds the first key frame with no cached "<time>.png_pre" file and decodes from there to the
     * video's frame end time. If every key frame is cached, no key-frame decoder is created.
     */
    private void startKeyFrameLoader() {
        List<Long> keyFrameTimes = videoInfo.getKeyFrameTimeList();
        int keyFrameCount = keyFrameTimes.size();
        long videotime = videoInfo.getFrameEndTime();

        long startTimeUs = -1;
        int loadIndex = 0;
        for(int i=0; i<keyFrameCount; i++) {
            long keyFrameTime = keyFrameTimes.get(i);
            boolean hasFrame = FrameFileCache.getInstance().hasName(cacheKey, keyFrameTime+".png_pre");
            if(!hasFrame) {
                startTimeUs = keyFrameTime;
                loadIndex = i;
                break;
            }
        }

        if(startTimeUs < 0) return;

        VideoEditParam param = new VideoEditParam.VideoEditParamBuilder()
                .setVideoInfo(videoInfo)
                .setSaveDir(cacheKey)
                .setOffsetUs(startTimeUs)
                .setDurationUs(videotime)
                .setKeepAspect(true)
                .setFrameWidth(previewWidth)
                .setFrameHeight(previewHeight)
                .setLowLatency(true)
                .setHasAudio(true)
                .setQuality(loadIndex)
                .build();

        keyFrameLoader = new VideoFrameDecoder(param, eglCore, new VideoFrameDecoder.DecodeCallback() {
            long startedAt = System.currentTimeMillis();
            @Override
            public void onStart() {
                startedAt = System.currentTimeMillis();
            }

            @Override
            public void onFrame(long t) {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinish() {
                // The decoder stops itself when it reports that it is finished.
                if(keyFrameLoader != null) {
                    keyFrameLoader.stopDecoding();
                }

            }
        });
        keyFrameLoader.requestInitialFrame();
    }

    /**
     * False when nothing has been requested, true when nothing has been drawn yet, otherwise true
     * only when the two file names differ.
     */
    private boolean needsReload() {
        if(currentFile == null) return false;
        if(previousFile == null) return true;
        boolean isEqualsName = TextUtils.equals(previousFile.getName(), currentFile.getName());
        return !isEqualsName;
    }

    /**
     * Allocates the canvas, the texture and previewPixels at the aligned size; MSG_LOAD_IMAGE
     * writes into all three.
     */
    public BitmapTexture createBitmapTexture() {
        canvasBitmap = Bitmap.createBitmap(alignedWidth, alignedHeight, Bitmap.Config.ARGB_8888);
        bitmapTexture = new BitmapTexture(canvasBitmap, true);
        previewPixels = new int[alignedWidth * alignedHeight];
        return bitmapTexture;
    }

    @Override
    public void setStartPosition(long position) {
        // Short videos are decoded whole, so seeking does not load anything for them.
        if(!isLongVideo) return;

        if(handler != null) {
            seekTime = position;
            // Drops a pending MSG_FINISH so that an older replay cannot follow this new seek.
            handler.removeMessages(MSG_FINISH);
            Message message = Message.obtain();
            message.what = MSG_SEEK_IMAGE;
            message.obj = position;
            handler.sendMessage(message);
        }
    }

    @Override
    public void updateProgress(long leftProgressTime, long rightProgressTime) {
        // The new spans take effect at the next MSG_SEEK_IMAGE.
        leftWindow = leftProgressTime;
        rightWindow = rightProgressTime;
    }

    @Override
    public void loadFile(File file, boolean toCropColor) {
        if (handler == null) return;

        if(handler != null) {
            // Removes pending load requests so that only the newest file is decoded.
            handler.removeMessages(MSG_LOAD_IMAGE);
            Message msg = Message.obtain();
            msg.what = MSG_LOAD_IMAGE;
            msg.obj = file;
            msg.arg1 = toCropColor ? 1 : 0;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void setCompletion(ResultTask completion) {
        this.readyCallback = completion;
    }

    @Override
    public void destroy() {
        // MSG_DESTROY is queued and stops the decoders and releases eglCore. Messages already
        // queued still run before it.
        if(handler != null) {
            handler.sendEmptyMessage(MSG_DESTROY);
        }

        // Cleared right away, so progress reports that arrive before MSG_DESTROY runs no longer
        // call it.
        this.readyCallback = null;
    }

    @Override
    public String preloadVideo(String path) {
        // The name is made unique by appending the current time in milliseconds.
        textureName = "TEX_VIDEO_PREVIEW_BMP" + System.currentTimeMillis();
        if(TextureCache.getInstance().contains(textureName)) {
            TextureCache.getInstance().replace(textureName, createBitmapTexture());
        } else {
            TextureCache.getInstance().put(textureName, createBitmapTexture());
        }


        // Passes the ratio of aligned size to preview size on each axis, e.g. 1024/720 and
        // 512/404.
        frameRenderer.setMaskParams(textureName,
                new float[] {alignedWidth * 1.0f / previewWidth, alignedHeight * 1.0f / previewHeight}, true);

        return textureName;
    }

    @Override
    public void start() {
        // The handler exists as soon as startHandler returns, so calls made after start() can post
        // to it.
        startHandler();
        handler.sendEmptyMessage(MSG_LOAD_START);
    }
}
