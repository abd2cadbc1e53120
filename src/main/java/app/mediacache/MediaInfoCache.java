/*
 * Keeps per-file image info, video info and frame timing lists in memory, filling gaps on one
 * background HandlerThread and persisting them through CacheStore. Callers use requestImageInfo,
 * requestVideoInfo, getFrameTimes or getKeyFrameTimes, which either return the cached value at
 * once or return null after queueing a numbered message for the worker. The worker computes the
 * value, stores it in the concurrent maps and hands it to the request's ResultTask. Image and
 * video results are also appended to JSON arrays that a delayed message writes to storage, while
 * frame times are written straight away. The static show methods chain these lookups, turning on
 * the activity's loading state on a miss and building a Material info dialog on the main thread
 * once the data arrives.
 */
package app.mediacache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import app.base.ActivityDelegate;
import app.data.model.WorkItemInfoUpdateEvent;
import app.list.ViewComponent;
import app.util.AppContext;
import app.util.CacheStore;
import app.util.FileUtil;
import app.util.LongListUtil;
import app.util.ResultTask;
import app.video.VideoUtils;
import app.video.tools.ImageInfoView;
import app.video.tools.VideoInfoFragment;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.ImgInfo;
import cn.com.garnolio.tailor.model.VideoInfo;

import org.greenrobot.eventbus.EventBus;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class MediaInfoCache {


    /**
     * Keyed by MediaFileUtils.fileSignature of the file; entries are written on the worker thread
     * and read by callers on other threads.
     */
    private Map<String, ImgInfo> imageInfos = new ConcurrentHashMap<>();
    private Map<String, VideoInfo> videoInfos = new ConcurrentHashMap<>();
    /**
     * Holds two entries per file: the signature maps to all frame times, and the signature plus
     * "iframe" maps to the key-frame times.
     */
    private Map<String, List<Long>> frameTimes = new ConcurrentHashMap<>();

    /**
     * A single thread runs every handler message in order, so the fill cases and loadFromStorage
     * never overlap each other.
     */
    private HandlerThread worker = new HandlerThread("workiteminfo");

    private Handler handler;
    /**
     * Set once by loadFromStorage, and read and written only on the worker thread.
     */
    private boolean loaded;
    /**
     * In-memory copies of the persisted arrays. They are null until loadFromStorage runs, are
     * appended to on each new probe, and are written whole by message 3.
     */
    private JSONArray imageInfoJson, videoInfoJson;

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * object.
     */
    private static volatile MediaInfoCache instance;

    static void displayImageInfo(final ActivityDelegate activity, ImgInfo info) {
        showImageInfoDialog(activity, info);
    }

    static void displayVideoInfo(final ActivityDelegate activity, VideoInfo info, ResultTask<AlertDialog> callback) {
        showVideoInfoDialog(activity, info, callback);
    }

    /**
     * Returns the singleton without creating it, so the result is null before getInstance has run.
     */
    static MediaInfoCache peekInstance() {
        return instance;
    }

    private MediaInfoCache() {

        // The thread must be started first, because HandlerThread.getLooper returns null for a
        // thread that is not yet alive.
        worker.start();
        handler = new Handler(worker.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 1: image info, 2: video info, 3: persist caches, 4: load caches, 5: frame times
                switch (msg.what) {
                    case 1: {
                        // Cases 1, 2, 4 and 5 load persisted entries first, so the first such
                        // message seeds the maps and JSON arrays before anything appends to them.
                        loadFromStorage();
                        InfoRequest infoRequest = (InfoRequest) msg.obj;
                        File file = infoRequest.file;
                        ImgInfo imageInfo = ImgInfo.create(file);
                        // Stored under getKey(), while lookups use MediaFileUtils.fileSignature,
                        // so a later hit needs the two to agree. Two queued requests for the same
                        // file each append a JSON entry, and the map keeps the last one.
                        imageInfos.put(imageInfo.getKey(), imageInfo);
                        // Appends under the class monitor, which is the same lock held while
                        // message 3 writes the arrays.
                        synchronized (MediaInfoCache.class) {
                            imageInfoJson.put(imageInfo.toJson());
                        }
                        // execute() is called directly here, on the worker thread. Code that
                        // touches views has to switch to the main thread itself, as the dialog
                        // builders do.
                        ResultTask callback = infoRequest.callback;
                        if (callback != null) {
                            callback.setResult(imageInfo);
                            callback.execute();
                        }
                        // Schedules a persist 2000 ms later. A new cache miss removes any
                        // still-pending persist, and the completion of that miss schedules
                        // another.
                        handler.sendEmptyMessageDelayed(3, 2000);
                        break;
                    }
                    case 2: {
                        loadFromStorage();
                        InfoRequest infoRequest = (InfoRequest) msg.obj;
                        File file = infoRequest.file;

                        String path = file.getAbsolutePath();
                        // The worker moves on as soon as this call returns; everything in the
                        // callback runs whenever the probe reports back.
                        VideoUtils.probeVideoInfo(path, path, new VideoUtils.VideoInfoCallback() {
                            @Override
                            public void onVideoInfo(VideoInfo videoInfo) {
                                // A null probe result is not cached, so the next request for this
                                // file probes again. The caller is still notified with null, and a
                                // persist is still scheduled.
                                if (videoInfo != null) {
                                    videoInfos.put(videoInfo.getKey(), videoInfo);
                                    synchronized (MediaInfoCache.class) {
                                        videoInfoJson.put(videoInfo.toJson());
                                    }
                                }
                                ResultTask callback = infoRequest.callback;
                                if (callback != null) {
                                    callback.setResult(videoInfo);
                                    callback.execute();
                                }
                                handler.sendEmptyMessageDelayed(3, 2000);
                            }
                        });

                        break;
                    }
                    case 3: {
                        synchronized (MediaInfoCache.class) {
                            // Image info goes to the default store and video info to the
                            // "CACHE_NAME_VIDEO" store, which is also where frame times are kept.
                            CacheStore.defaultCache().putJsonArray("CACHE_IMAGE_INFO", imageInfoJson);
                            CacheStore.open("CACHE_NAME_VIDEO").putJsonArray("CACHE_VIDEO_INFO", videoInfoJson);
                        }
                        // Subscribers to WorkItemInfoUpdateEvent are notified after each persist.
                        EventBus.getDefault().post(new WorkItemInfoUpdateEvent());
                        break;
                    }
                    case 4: {
                        // Has an effect only before the first load, because loadFromStorage
                        // returns at once after loaded is set.
                        loadFromStorage();
                        break;
                    }
                    case 5: {
                        loadFromStorage();
                        InfoRequest infoRequest = (InfoRequest) msg.obj;
                        File file = infoRequest.file;
                        String key = MediaFileUtils.fileSignature(file);
                        JSONArray frameTimesJson = CacheStore.open("CACHE_NAME_VIDEO").getJsonArray(key + "CACHE_VIDEO_FRAME_TIME");
                        JSONArray keyFrameTimesJson = CacheStore.open("CACHE_NAME_VIDEO").getJsonArray(key + "CACHE_VIDEO_KEY_FRAME_TIME");

                        // Both saved arrays must be present to skip decoding. A partial entry
                        // falls through to a full re-extraction, which overwrites both arrays.
                        if (frameTimesJson != null && keyFrameTimesJson != null) {
                            frameTimes.put(key, LongListUtil.toLongList(frameTimesJson));
                            frameTimes.put(key + "iframe", LongListUtil.toLongList(keyFrameTimesJson));
                        } else {
                            if (FileUtil.isGifFile(file)) {
                                try {
                                    GifDecoder gifDecoder = new GifDecoder(new InputSource.FileSource(file));
                                    int numberOfFrames = gifDecoder.getNumberOfFrames();
                                    long total = 0;
                                    ArrayList<Long> frameInfos = new ArrayList<>();
                                    for (int i = 0; i < numberOfFrames; i++) {
                                        final int duration = gifDecoder.getFrameDuration(i);
                                        // Accumulates end times: frame durations of 100, 100 and
                                        // 50 give 100000, 200000 and 250000. Every GIF frame
                                        // counts as a key frame, so the same array is saved under
                                        // both keys.
                                        total += duration * 1000;
                                        frameInfos.add(total);
                                    }
                                    gifDecoder.recycle();
                                    frameTimesJson = LongListUtil.toJsonArray(frameInfos);
                                    CacheStore.open("CACHE_NAME_VIDEO").putJsonArray(key + "CACHE_VIDEO_FRAME_TIME", frameTimesJson);
                                    CacheStore.open("CACHE_NAME_VIDEO").putJsonArray(key + "CACHE_VIDEO_KEY_FRAME_TIME", frameTimesJson);
                                    // Both map entries wrap the same ArrayList, with the key-frame
                                    // entry going through a synchronized view.
                                    frameTimes.put(key + "iframe", Collections.synchronizedList(frameInfos));
                                    frameTimes.put(key, frameInfos);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ArrayList<Long> keyFrameTimes = new ArrayList<>();
                                String path = file.getAbsolutePath();
                                // extractFrameTimes returns all frame times and is handed the
                                // empty keyFrameTimes list to fill; that list is then saved and
                                // cached as the key-frame times.
                                List<Long> frameInfos = VideoUtils.extractFrameTimes(path, keyFrameTimes);
                                try {
                                    CacheStore.open("CACHE_NAME_VIDEO").putJsonArray(key + "CACHE_VIDEO_FRAME_TIME", LongListUtil.toJsonArray(frameInfos));
                                    CacheStore.open("CACHE_NAME_VIDEO").putJsonArray(key + "CACHE_VIDEO_KEY_FRAME_TIME", LongListUtil.toJsonArray(keyFrameTimes));
                                    frameTimes.put(key + "iframe", Collections.synchronizedList(keyFrameTimes));
                                    frameTimes.put(key, frameInfos);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        ResultTask callback = infoRequest.callback;
                        if (callback != null) {
                            // Delivers the full frame list even when the request came through
                            // getKeyFrameTimes. The value is null after a failed decode.
                            callback.setResult(frameTimes.get(key));
                            callback.execute();
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * 加载图片信息
     */
    public static boolean loadImageInfo(File file, ResultTask<ImgInfo> callback) {
        // Reads the instance field directly, so getInstance must already have run. On a hit the
        // callback runs at once and true is returned. On a miss the worker calls execute() later,
        // and false tells the caller to show loading.
        ImgInfo info = instance.requestImageInfo(new InfoRequest(file, callback));
        if (info != null) {
            callback.setResult(info);
            callback.run();
            return true;
        }

        return false;
    }

    public static MediaInfoCache getInstance() {
        // The unlocked check skips the monitor once the instance exists. The locked check stops
        // two threads from both constructing it, which would also start two worker threads.
        if (instance == null) {
            synchronized (MediaInfoCache.class) {
                if (instance == null) {
                    instance = new MediaInfoCache();
                }
            }
        }
        return instance;
    }

    /**
     * 加载视频信息
     */
    public static boolean loadVideoInfo(final File file, final ResultTask<VideoInfo> callback) {

        {
            // Miss path: when the probe reports back, its result is set on the caller's task and
            // frame times are requested. The caller's task runs at once if frame times are cached,
            // otherwise after message 5 finishes, through the inner task.
            VideoInfo info = instance.requestVideoInfo(new InfoRequest(file, new ResultTask<VideoInfo>() {
                @Override
                public void execute() {
                    VideoInfo result = getResult();
                    callback.setResult(result);
                    MediaInfoCache peekInstance = MediaInfoCache.peekInstance();
                    List<Long> frameTimes = peekInstance.getFrameTimes(new InfoRequest(file, new ResultTask<Boolean>() {
                        @Override
                        public void execute() {
                            callback.run();
                        }
                    }));
                    if (frameTimes != null) {
                        callback.run();
                    }
                }
            }));
            // Hit path: true is returned only when both the video info and the frame times are
            // cached. If frame times are missing, message 5 runs the callback later, and false
            // makes the caller show loading.
            if (info != null) {
                callback.setResult(info);
                List<Long> frameTimes = instance.getFrameTimes(new InfoRequest(file, new ResultTask<Boolean>() {
                    @Override
                    public void execute() {
                        callback.run();
                    }
                }));
                if (frameTimes != null) {
                    callback.run();
                    return true;
                }
            }
        }
        return false;
    }

    private void loadFromStorage() {
        if (loaded) return;

        JSONArray array = CacheStore.defaultCache().getJsonArray("CACHE_IMAGE_INFO");
        imageInfoJson = array;
        // A missing stored array is treated as empty.
        int len = imageInfoJson != null ? imageInfoJson.length() : 0;
        for (int i = 0; i < len; i++) {
            ImgInfo imageInfo = ImgInfo.create(imageInfoJson.optJSONObject(i));
            imageInfos.put(imageInfo.getKey(), imageInfo);
        }

        array = CacheStore.open("CACHE_NAME_VIDEO").getJsonArray("CACHE_VIDEO_INFO");
        videoInfoJson = array;
        len = videoInfoJson != null ? videoInfoJson.length() : 0;
        for (int i = 0; i < len; i++) {
            VideoInfo videoInfo = VideoInfo.create(videoInfoJson.optJSONObject(i));
            videoInfos.put(videoInfo.getKey(), videoInfo);
        }
        // Empty arrays are created only after reading, so the first new probe has an array to
        // append to.
        if (imageInfoJson == null) imageInfoJson = new JSONArray();
        if (videoInfoJson == null) videoInfoJson = new JSONArray();
        loaded = true;
    }

    private static void showImageInfoDialog(final ActivityDelegate activity, final ImgInfo info) {
        AppContext.runOnMainThread(new ResultTask<AlertDialog>() {
            @Override
            public void execute() {
                ImageInfoView infoView = ViewComponent.createDetached(ImageInfoView.class, activity);
                infoView
                        .setTime(info.getLastModified())
                        .setWidthHeight(info.getWidth(), info.getHeight())
                        .setSize(info.getFileSize())
                        .setPath(info.getPath());
                // GIF files also show their frame count and total duration.
                if (FileUtil.isGifFile(info.getFile())) {
                    infoView.setFrameNum(info.getGifFrameCount()).setDuration(info.getGifDuration());
                }
                new MaterialAlertDialogBuilder(activity.getActivity()).setTitle(R.string.ta_info).setPositiveButton(AppContext.getString(R.string.base_ok), null).setView(infoView.getView()).show();
                // Clears the loading state that showImageInfo sets on a miss; on a hit it was
                // never set.
                activity.onLoadingChanged(false);
            }
        });
    }

    public static void showImageInfo(final ActivityDelegate activity, final File file) {
        if (!loadImageInfo(file, new ResultTask<ImgInfo>() {
            @Override
            public void execute() {
                if (getResult() != null) {
                    displayImageInfo(activity, getResult());
                }
            }
        })) {
            // Reached only on a miss, and the dialog path clears it again. A null result shows no
            // dialog.
            activity.onLoadingChanged(true);
        }
    }

    public static void showVideoInfo(final ActivityDelegate activity, final File file) {
        // Passes no callback, so showVideoInfoDialog does not hand back the dialog.
        showVideoInfoWithCallback(activity, file, null);
    }

    public static void showVideoInfoWithCallback(final ActivityDelegate activity, final File file, final ResultTask<AlertDialog> callback) {
        if (!loadVideoInfo(file, new ResultTask<VideoInfo>() {
            @Override
            public void execute() {
                if (getResult() != null) {
                    displayVideoInfo(activity, getResult(), callback);
                }
            }
        })) {
            // Shown while probing or frame extraction is still pending; showVideoInfoDialog clears
            // it.
            activity.onLoadingChanged(true);
        }
    }

    private static void showVideoInfoDialog(final ActivityDelegate activity, final VideoInfo info, final ResultTask<AlertDialog> callback) {
        AppContext.runOnMainThread(new ResultTask<AlertDialog>() {
            @Override
            public void execute() {
                VideoInfoFragment infoView = ViewComponent.createDetached(VideoInfoFragment.class, activity);
                infoView
                        .setDuration(info.getDuration())
                        .setFileTime(info.getLastModified())
                        .setBitrate(info.getBitrate())
                        .setFrameRate(info.getCaptureFrameRate())
                        .setResolution(info.getWidth(), info.getHeight())
                        .setFileSize(info.getFileSize())
                        .setFilePath(info.getPath());

                AlertDialog alertDialog = new MaterialAlertDialogBuilder(activity.getActivity())
                        .setTitle(R.string.ta_info)
                        .setPositiveButton(AppContext.getString(R.string.base_ok), null).setView(infoView.getView()).show();

                // The shown dialog is passed back through run(), inside the same main-thread task.
                if (callback != null) {
                    callback.setResult(alertDialog);
                    callback.run();
                }
                activity.onLoadingChanged(false);
            }
        });
    }

    /**
     * Returns null on a miss and queues message 5 on every miss. A later duplicate message finds
     * the saved arrays in the store and only reloads them.
     */
    public List<Long> getFrameTimes(InfoRequest infoRequest) {
        String key = MediaFileUtils.fileSignature(infoRequest.file);
        List<Long> frameTimesInfos = frameTimes.get(key);
        if (frameTimesInfos == null) {
            Message idle = Message.obtain();
            idle.what = 5;
            idle.obj = infoRequest;
            handler.sendMessage(idle);
        }
        return frameTimesInfos;
    }

    public ImgInfo requestImageInfo(InfoRequest infoRequest) {
        String key = MediaFileUtils.fileSignature(infoRequest.file);
        ImgInfo imageInfo = imageInfos.get(key);
        if (imageInfo == null) {
            Message idle = Message.obtain();
            idle.what = 1;
            idle.obj = infoRequest;
            handler.sendMessage(idle);
            // Cancels any pending persist; the fill queued above schedules a new one when it
            // completes.
            handler.removeMessages(3);
        }
        return imageInfo;
    }

    /**
     * Has no callback, so the worker fills the cache silently. Returns the cached value, or null
     * while the fill is queued.
     */
    public ImgInfo getImageInfo(File file) {
        return requestImageInfo(new InfoRequest(file));
    }


    public List<Long> getKeyFrameTimes(InfoRequest infoRequest) {
        // A miss here queues the same message 5 as getFrameTimes, which fills both lists at once.
        String key = MediaFileUtils.fileSignature(infoRequest.file) + "iframe";
        List<Long> keyFrameTimesInfos = frameTimes.get(key);
        if (keyFrameTimesInfos == null) {
            Message idle = Message.obtain();
            idle.what = 5;
            idle.obj = infoRequest;
            handler.sendMessage(idle);
        }
        return keyFrameTimesInfos;
    }

    public VideoInfo requestVideoInfo(InfoRequest infoRequest) {
        String key = MediaFileUtils.fileSignature(infoRequest.file);
        VideoInfo videoInfoItem = videoInfos.get(key);
        if (videoInfoItem == null) {
            Message idle = Message.obtain();
            idle.what = 2;
            idle.obj = infoRequest;
            handler.sendMessage(idle);
            // Cancels any pending persist; the probe callback schedules a fresh one.
            handler.removeMessages(3);
        }
        return videoInfoItem;
    }

    /**
     * Has no callback, so a miss only queues the probe, and the returned value is null until it
     * completes.
     */
    public VideoInfo getVideoInfo(File file) {
        return requestVideoInfo(new InfoRequest(file));
    }

    public void reloadCache() {
        // Goes through the worker, so it runs in order after any fills already queued.
        handler.sendEmptyMessage(4);
    }


    /**
     * Pairs a file with an optional task. With the one-argument constructor, callback stays null
     * and the worker skips notification.
     */
    public static class InfoRequest {
        File file;
        ResultTask callback;

        public InfoRequest(File file) {
            this.file = file;
        }

        public InfoRequest(File file, ResultTask callback) {
            this.file = file;
            this.callback = callback;
        }
    }
}
