/*
 * Carries a media item's metadata: paths, size, rotation, duration, frame rate, frame count,
 * bitrate, audio presence and frame timestamps, plus a glType marking it as video, screen capture,
 * GIF or bitmap. Records come from JSON via create or are filled by setters, and toJson writes
 * back the same thirteen keys that create reads. Helpers derive the display size after rotation, a
 * display name from the path and an identity key. Validity and bitrate checks report whether the
 * item can be used as is.
 */
package cn.com.garnolio.tailor.model;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.video.VideoUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

@Keep
public class VideoInfo implements Serializable {

    /**
     * 视频
     */
    public static final  int GL_TYPE_VIDEO   = 1;
    /**
     * 录屏
     */
    public static final  int GL_TYPE_CAP     = GL_TYPE_VIDEO + 1;
    /**
     * GIF
     */
    public static final  int GL_TYPE_GIF     = GL_TYPE_CAP + 1;

    /**
     * 图片
     */
    public static final int GL_TYPE_BMP = GL_TYPE_GIF + 1;

    /**
     * Defaults to GL_TYPE_VIDEO (1). It is not in the JSON, so restored records always start as
     * video.
     */
    private              int glType          = GL_TYPE_VIDEO;

    private String path;

    private String realPath;

    private int width;

    private int height;

    private int rotation;

    private String des;

    private long fileSize;

    private long lastModified;

    private long duration;

    private int captureFrameRate;

    private int frameCount;

    private int bitrate;

    /**
     * The keyframe and frame time lists are set only through setters and are never serialized, so
     * they are null after create.
     */
    private List<Long> keyFrameTimeList;

    private List<Long> frameTimeList;

    private String key;

    private long gifFrameDelay;

    /**
     *更细的媒体信息
     */
    private boolean hasAudioTrack;

    /**
     * Reads the same thirteen keys that toJson writes, with 0, false or an empty string for any
     * missing key. captureFrameRate is stored raw here, and getCaptureFrameRate normalizes it when
     * read.
     */
    public static VideoInfo create(JSONObject jsonObject) {
        VideoInfo info = new VideoInfo();
        info.path = jsonObject.optString("path");
        info.realPath = jsonObject.optString("realPath");
        info.width = jsonObject.optInt("width");
        info.height = jsonObject.optInt("height");
        info.des = jsonObject.optString("des");
        info.fileSize = jsonObject.optLong("fileSize");
        info.lastModified = jsonObject.optLong("lastModified");
        info.bitrate = jsonObject.optInt("bitrate");
        info.frameCount = jsonObject.optInt("frameCount");
        info.duration = jsonObject.optLong("duration");
        info.rotation = jsonObject.optInt("rotation");
        info.captureFrameRate = jsonObject.optInt("captureFrameRate");
        info.hasAudioTrack = jsonObject.optBoolean("hasAudioTrack");
        return info;
    }

    @Override
    public String toString() {
        // Leaves out des, glType, hasAudioTrack, the time lists and gifFrameDelay.
        return "VideoInfo{" +
                "path='" + path + '\'' +
                ", realPath='" + realPath + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                ", fileSize=" + fileSize +
                ", lastModified=" + lastModified +
                ", duration=" + duration +
                ", captureFrameRate=" + captureFrameRate +
                ", frameCount=" + frameCount +
                ", bitrate=" + bitrate +
                '}';
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getCaptureFrameRate() {
        // Normalized on read as well as on write, so values loaded from JSON also pass through
        // VideoUtils.normalizeFrameRate.
        return VideoUtils.normalizeFrameRate(captureFrameRate);
    }

    public String getDes() {
        return des;
    }

    public long getDuration() {
        return duration;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public long getFrameEndTime() {
        // frameTimeList must have been set and be non-empty. This returns its last element, and
        // getFrameStartTime returns its first.
        return frameTimeList.get(frameTimeList.size() - 1);
    }

    public long getFrameStartTime() {
        return frameTimeList.get(0);
    }

    public List<Long> getFrameTimeList() {
        return frameTimeList;
    }

    public long getGifFrameDelay() {
        return gifFrameDelay;
    }

    public int getGlType() {
        // A value of 0 or below is replaced with 1 (GL_TYPE_VIDEO) and stored, so later reads skip
        // the check.
        if (glType <= 0) {
            glType = 1;
        }
        return glType;
    }

    public int getHeight() {
        return height;
    }

    public String getKey() {
        // Same scheme as ImgInfo: fileSize 12 and lastModified 345 give "12345".
        return "" + fileSize + lastModified;
    }

    public List<Long> getKeyFrameTimeList() {
        return keyFrameTimeList;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getPath() {
        return path;
    }

    public String getRealPath() {
        return realPath;
    }

    public int getRotation() {
        return rotation;
    }

    public int getRotationHeight() {
        // For 90 or 270 the axes swap. For example, width 1920, height 1080 and rotation 90 give a
        // rotated height of 1920. Any other angle keeps the stored height.
        switch (rotation) {
            case 0:
            case 180:
            default:
                return height;

            case 90:
            case 270:
                return width;
        }
    }

    public int getRotationWidth() {
        // Mirror of getRotationHeight. Rotation 90 with height 1080 gives a rotated width of 1080.
        switch (rotation) {
            case 0:
            case 180:
            default:
                return width;

            case 90:
            case 270:
                return height;
        }
    }

    public String getShowName() {
        // Returns the part after the last '/'. For example, "/a/b.mp4" gives "b.mp4". A path with
        // no slash gives lastIndexOf -1, so the whole path is returned. An empty or null path
        // gives "video".
        if (TextUtils.isEmpty(path)) {
            return "video";
        } else {
            try {
                int last = path.lastIndexOf("/");
                return path.substring(last + 1);
            } catch (Exception e) {
                e.printStackTrace();
                return "video";
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public boolean isHasAudioTrack() {
        return hasAudioTrack;
    }

    /**
     * 判断视频信息是否无效
     */
    public boolean isWrongVideo() {
        // True if any one of width, height or duration is zero or negative.
        return width <= 0 || height <= 0 || duration <= 0;
    }

    /**
     * 视频码率是否超过上限
     */
    public boolean needDowngrading() {
        // Strictly greater than VideoUtils.MEGA_BITS, so a bitrate equal to the limit needs no
        // downgrading.
        return bitrate > VideoUtils.MEGA_BITS;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setCaptureFrameRate(int captureFrameRate) {
        // Normalized before it is stored.
        this.captureFrameRate = VideoUtils.normalizeFrameRate(captureFrameRate);
    }

    public void setDes(String des) {
        this.des = des;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setFrameTimeList(List<Long> frameTimeList) {
        this.frameTimeList = frameTimeList;
    }

    public void setGifFrameDelay(long gifFrameDelay) {
        this.gifFrameDelay = gifFrameDelay;
    }

    public void setGlType(int glType) {
        this.glType = glType;
    }

    public void setHasAudioTrack(boolean hasAudioTrack) {
        this.hasAudioTrack = hasAudioTrack;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setKeyFrameTimeList(List<Long> keyFrameTimeList) {
        this.keyFrameTimeList = keyFrameTimeList;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public JSONObject toJson() {
        try {
            // A null path, realPath or des removes that key, and create then reads it back as an
            // empty string.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", path);
            jsonObject.put("realPath", realPath);
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("des", des);
            jsonObject.put("fileSize", fileSize);
            jsonObject.put("lastModified", lastModified);
            jsonObject.put("bitrate", bitrate);
            jsonObject.put("frameCount", frameCount);
            jsonObject.put("duration", duration);
            jsonObject.put("captureFrameRate", captureFrameRate);
            jsonObject.put("rotation", rotation);
            jsonObject.put("hasAudioTrack", hasAudioTrack);
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
