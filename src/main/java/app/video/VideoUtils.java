/*
 * Static helpers for video: fitting a rotated video into a display rectangle, estimating and
 * labelling bitrates, rounding frame rates, scanning a file's video samples for timestamps,
 * reading metadata into a VideoInfo, and querying H.264 encoder size limits. Several members share
 * mutable static state. progressListener receives scan progress, the executor and time formatter
 * are created lazily on first use, and the min and max dimension fields stay 0 until
 * queryCodecLimits fills them. probeVideoInfo builds on loadVideoInfo and refines its results with
 * the track formats media3 reports.
 */
package app.video;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.MetadataRetriever;
import androidx.media3.exoplayer.source.TrackGroupArray;

import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.model.VideoInfo;

import app.list.ProgressCallback;
import app.util.AppContext;
import app.util.FileUtil;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoUtils {
    /**
     * Created lazily by probeVideoInfo's success callback and shared after that.
     */
    private static volatile TimeFormatter timeFormatter;
    static TimeFormatter getTimeFormatter() {
        return timeFormatter;
    }

    static void setTimeFormatter(TimeFormatter timeFormatter) {
        VideoUtils.timeFormatter = timeFormatter;
    }

    /**
     * Shared by every caller of extractFrameTimes, which reports 0, throttled percentages and then
     * 100 to it.
     */
    public static volatile ProgressCallback progressListener;


    /**
     * Four-thread pool, created once under the class lock, on which probeVideoInfo's callbacks
     * run.
     */
    private static volatile ExecutorService executor;

    /**
     * Binary multiples: MEGA is 1,048,576 and MEGA_BITS is 8,388,608; formatBitrate divides by
     * these, not by powers of 1000.
     */
    public static final Long KILO = 1024L;
    public static final Long MEGA = KILO * KILO;

    public static final Long MEGA_BITS = KILO * 8L * KILO;

    /**
     * Encoder size bounds written by queryCodecLimits; 0 means not yet queried or the query
     * failed.
     */
    public static int minWidth = 0;
    public static int maxWidth = 0;

    public static int minHeight = 0;
    public static int maxHeight = 0;
    /**
     * Evaluated left to right, with width * quality in int and the rest in float. Quality 80 at
     * 1280x720 with bps 4 gives 102400 / 100 = 1024, times 720 times 4 = 2,949,120. The cast
     * truncates, and a float above the int range saturates at Integer.MAX_VALUE.
     */
    public static int estimateBitrate(int quality, int width, int height, int bps) {
        return (int) (width * quality / 100f * height * bps);
    }
    /**
     * Same as computeFitRectWithCrop with crop off, so the video is always scaled to fill one
     * display dimension.
     */
    public static Rect computeFitRect(int dw, int dh, int sw, int sh, int rotation){
        return computeFitRectWithCrop(dw,dh,sw,sh,rotation,false);
    }

    /**
     * @param dw dh 目标装置的上屏分辨率
     * @param sw sh 视频的原始分辨率
     */
    public static Rect computeFitRectWithCrop(int dw, int dh, int sw, int sh, int rotation, boolean crop){
        // 按旋转角度换算后的视频分辨率
        int vw = getDisplayWidth(sw, sh, rotation);
        int vh = getDisplayHeight(sw, sh, rotation);

        int l, r, b, t;

        // With crop on and a video smaller than the display in both dimensions, the video is
        // centered at its own size: 640x480 on 1920x1080 gives Rect(640, 300, 1280, 780).
        if (crop && vw < dw && vh < dh) {
            l = (dw - vw) / 2;
            r = l + vw;
            t = (dh - vh) / 2;
            b = t + vh;
            return new Rect(l, t, r, b);
        }

        // A portrait display tries fitting to height only for a portrait video; landscape or
        // square videos go straight to the fit-width case below.
        if (dw < dh) {
            if (vw < vh && dh * vw / vh <= dw) {
                // Portrait display with portrait video fits to height when the scaled width fits,
                // e.g. 1080x1920 with 720x1280 gives txw 1080 and l 0. Otherwise it falls through
                // to fit width. Integer division truncates.
                int txw = dh * vw / vh;
                l = (dw - txw) / 2;
                r = l + txw;
                t = 0;
                b = dh;
                return new Rect(l, t, r, b);
            }
        } else {// dw >= dh
            // A landscape or square display first fits to height and centers horizontally: 640x480
            // on 1920x1080 gives txw 1440 and Rect(240, 0, 1680, 1080). A vh of 0 throws
            // ArithmeticException here.
            int txw = dh * vw / vh;
            l = (dw - txw) / 2;
            r = l + txw;
            if (txw <= dw) {
                t = 0;
                b = dh;
                return new Rect(l, t, r, b);
            }
        }
        // Fit to width, centered vertically: 1920x1080 on a 1080x1920 display gives txh 1080 *
        // 1080 / 1920 = 607 and t = 656, so Rect(0, 656, 1080, 1263).
        int txh = dw * vh / vw;
        l = 0;
        r = dw;
        t = (dh - txh) / 2;
        b = t + txh;
        return new Rect(l, t, r, b);
    }

    /**
     * Snaps near-standard rates: 27 to 29 become 30, and 58 to 60 become 60; 25, 50 or 61 pass
     * through unchanged.
     */
    public static int normalizeFrameRate(int fps){
        if (fps < 30 && fps >= 27) {
            return 30;
        }
        if (fps <= 60 && fps >= 58) {
            return 60;
        }
        return fps;
    }


    /**
     * Thresholds are strict and 1024-based: 1024 stays "1024bps", 1536 gives "1.5Kbps", 2,097,152
     * gives "2Mbps", and negatives give "0bps". DecimalFormat uses the default locale's decimal
     * separator.
     */
    public static String formatBitrate(long size) {
        if (size < 0) {
            return "0bps";
        }

        NumberFormat df = new DecimalFormat("#.##");
        String resultSize;
        if (size > MEGA) {
            resultSize = df.format((float) size / MEGA) + "Mbps";
        } else if (size > KILO) {
            resultSize = df.format((float) size / KILO) + "Kbps";
        } else {
            resultSize = size+"bps";
        }
        return resultSize;
    }


    /**
     * Collects every sample time of the first video track, in microseconds, and appends the times
     * of sync samples to the caller's keyFrames. Errors while opening the source are printed
     * rather than thrown.
     */
    public static List<Long> extractFrameTimes(String path, List<Long> keyFrames){
        if (progressListener!=null) {
            progressListener.onProgress(0);
        }
        long duration = 0;
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(AppContext.getContext(), Uri.parse(path), null);
            for (int i = 0, len = mediaExtractor.getTrackCount(); i < len; i++) {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    mediaExtractor.selectTrack(i);
                    duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<Long> list = new ArrayList<>();
        // Seeking to the sync sample at or before 0 makes the scan start from the track's first
        // decodable frame.
        mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        boolean doing = true;
        long time = System.currentTimeMillis();
        while (doing) {
            long st = mediaExtractor.getSampleTime();
            int sf = mediaExtractor.getSampleFlags();
            // A negative sample time means no sample is available, so nothing is recorded for it.
            if (st >= 0) {
                list.add(st);
                if ((sf & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    keyFrames.add(st);
                }
            }
            doing = mediaExtractor.advance();

            // Progress is reported at most once per 30 ms and skipped when the duration is
            // unknown; a sample at 2,500,000 µs in a 10,000,000 µs track reports 25.
            if (progressListener!=null&&System.currentTimeMillis()-time>30) {
                time = System.currentTimeMillis();
                if (duration>0) {
                    int curProgress = Math.round(st * 1f / duration * 100);
                    progressListener.onProgress(curProgress);
                }
            }

        }

        mediaExtractor.release();
        // Samples arrive in decode order, which differs from presentation order when frames are
        // reordered, so sorting yields display order. keyFrames is sorted as a whole, including
        // entries the caller put there before.
        Collections.sort(list);
        Collections.sort(keyFrames);
        if (progressListener!=null) {
            progressListener.onProgress(100);
        }
        return list;
    }

    /**
     * Rotations of 90 or 270 swap the axes; any other value, including 180, keeps them.
     * getDisplayWidth below mirrors this.
     */
    public static int getDisplayHeight(int sw, int sh, int rotation) {
        if (rotation == 90 || rotation == 270) {
            return sw;
        } else {
            return sh;
        }
    }

    public static int getDisplayWidth(int sw, int sh, int rotation) {
        if (rotation == 90 || rotation == 270) {
            return sh;
        } else {
            return sw;
        }
    }

    /**
     * Tries the uri first and falls back to realPath, recording realPath as the path when only it
     * opens. If neither opens, the VideoInfo is returned with only the two paths set. Missing
     * metadata fields become 0.
     */
    public static VideoInfo loadVideoInfo(String uri, String realPath){
        long t = System.currentTimeMillis();
        VideoInfo videoInfo = new VideoInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        videoInfo.setPath(uri);
        videoInfo.setRealPath(realPath);
        try {
            retriever.setDataSource(AppContext.getContext(), Uri.parse(uri));
        } catch (Exception e) {
            try {
                retriever.setDataSource(realPath);
                videoInfo.setPath(realPath);
            } catch (Exception exception) {
                exception.printStackTrace();
                try {
                    retriever.release();
                } catch (Exception releaseException) {
                    releaseException.printStackTrace();
                }
                return videoInfo;
            }
            e.printStackTrace();
        }
        String tmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        videoInfo.setHeight(TextUtils.isEmpty(tmp)?0:Integer.parseInt(tmp));
        tmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        videoInfo.setWidth(TextUtils.isEmpty(tmp)?0:Integer.parseInt(tmp));
        tmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        videoInfo.setRotation(Integer.parseInt(TextUtils.isEmpty(tmp)?"0":tmp));
        tmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        videoInfo.setDuration(Long.parseLong(TextUtils.isEmpty(tmp)?"0":tmp));
        tmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        videoInfo.setBitrate(Integer.parseInt(TextUtils.isEmpty(tmp)?"0":tmp));

        float fps = 0;
        tmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
        if (!TextUtils.isEmpty(tmp)) {
            fps = Float.parseFloat(tmp);
        }

        int frameCount = 0;
        tmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
        if (!TextUtils.isEmpty(tmp)) {
            frameCount = Integer.parseInt(tmp);
        }
        videoInfo.setFrameCount(frameCount);
        // A missing or zero capture rate is derived from frame count over duration in seconds: 300
        // frames over 10,000 ms gives 30. With no duration, the value read stays.
        int iCap = (int) fps;
        if (iCap <= 0 && videoInfo.getDuration() > 0) {
            iCap = (int) (frameCount/(videoInfo.getDuration()/1000f));
        }
        videoInfo.setCaptureFrameRate(iCap);

        // Size and modification time always come from realPath, even when the uri is what opened;
        // File.length gives 0 for a missing file.
        File file = new File(realPath);
        videoInfo.setFileSize(file.length());
        videoInfo.setLastModified(file.lastModified());

        try {
            retriever.release();
        }catch (Exception e){
            e.printStackTrace();
        }
        return videoInfo;
    }


    /**
     * media3 reads the track groups asynchronously. Both outcomes call loadVideoInfo and deliver
     * on an executor thread, not the caller's. Only the success path builds the description and
     * can set the audio flag.
     */
    @SuppressLint("UnsafeOptInUsageError")
    public static void probeVideoInfo(String path, String realPath, VideoInfoCallback callback){
        if (executor == null) {
            synchronized (VideoUtils.class) {
                if (executor == null) {
                    executor = Executors.newFixedThreadPool(4);
                }
            }
        }
        Futures.addCallback(MetadataRetriever.retrieveMetadata(AppContext.getContext()
                , MediaItem.fromUri(Uri.parse(path))), new FutureCallback<TrackGroupArray>() {
            @Override
            public void onFailure(Throwable e) {
                VideoInfo info = loadVideoInfo(path, realPath);
                if (callback!=null) {
                    callback.onVideoInfo(info);
                }
            }
            @Override
            public void onSuccess(TrackGroupArray object) {
            int trackGroupCount = object.length;
            VideoInfo info = loadVideoInfo(path, realPath);
            if (getTimeFormatter() ==null) {
                setTimeFormatter(new TimeFormatter());
            }
            // The description is the rotated width and height, a line break, then the formatted
            // duration and file size separated by a bar.
            info.setDes(info.getRotationWidth() + "x" + info.getRotationHeight()+"\n"
                +getTimeFormatter().formatTime(info.getDuration(),false)+" | "+ FileUtil.formatFileSize(info.getFileSize()));
            for (int i = 0; i < trackGroupCount; i++) {
                // Only the first format of each track group is inspected.
                Format format = object.get(i).getFormat(0);
                if (format.sampleMimeType == null) {
                    continue;
                }
                if (format.sampleMimeType.contains("video")) {
                    // Positive values from media3 replace the retriever's bitrate and rate, and a
                    // video track still lacking a rate defaults to 30 fps.
                    if (format.bitrate > 0) {
                        info.setBitrate(format.bitrate);
                    }
                    if (format.frameRate > 0) {
                        info.setCaptureFrameRate((int) format.frameRate);
                    }
                    if (info.getCaptureFrameRate() <= 0) {
                        info.setCaptureFrameRate(30);
                    }
                }
                else if (format.sampleMimeType.contains("audio")) {
                    // PreviewPlayer.start branches on this flag.
                    info.setHasAudioTrack(true);
                }
            }
                if (callback!=null) {
                    callback.onVideoInfo(info);
                }
            }

        }, executor);
    }

    /**
     * A positive maxWidth makes later calls return at once, while a failed query leaves the fields
     * at 0 so the next call tries again.
     */
    public static void queryCodecLimits(){
        if (maxWidth > 0) {
            return;
        }
        try {
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaCodecInfo.VideoCapabilities capabilities = codec.getCodecInfo()
                    .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
            minWidth = capabilities.getSupportedWidths().getLower();
            maxWidth = capabilities.getSupportedWidths().getUpper();

            minHeight = capabilities.getSupportedHeights().getLower();
            maxHeight = capabilities.getSupportedHeights().getUpper();

            // Width and height bounds are merged into one square range of the smallest minimum and
            // the largest maximum: widths 64 to 4096 and heights 64 to 2304 give 64 to 4096 for
            // both.
            minWidth = Math.min(minWidth, minHeight);
            minHeight = minWidth;

            maxWidth = Math.max(maxWidth, maxHeight);
            maxHeight = maxWidth;
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the first audio or video track by MIME prefix, or -5 when none matches.
     */
    public static int findTrackIndex(MediaExtractor oExtractor, boolean isAudio) {
        for (int i=0,size=oExtractor.getTrackCount();i<size;i++) {
            MediaFormat format = oExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (isAudio) {
                if (mime.startsWith("audio/")) {
                    return i;
                }
            } else {
                if (mime.startsWith("video/")) {
                    return i;
                }
            }
        }
        return -5;
    }
    /**
     * Called once per probeVideoInfo call when non-null, on one of the executor's threads, whether
     * media3 succeeded or not.
     */
    public interface VideoInfoCallback {
        /**
         * 读取视频信息完成时的回调
         *
         * @param videoInfo      视频信息
         */
        void onVideoInfo(VideoInfo videoInfo);

    }
}
