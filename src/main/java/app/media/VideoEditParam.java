/*
 * Holds every setting for one edit: time range and cut ranges, frame, surface and crop sizes,
 * orientation, encoding targets, and the edit type that decides which tasks and renderers the
 * muxer builds. Instances come from the nested builder, which passes each of its fields into the
 * private constructor, or from copy. After that, the instance setters change the object in place.
 * Arrays, lists and the video info are stored by reference, so a caller that changes them later
 * changes what the encoder sees.
 */
package app.media;

import android.util.Pair;

import cn.com.garnolio.tailor.model.VideoInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoEditParam {

    /**
     * The muxer and VideoEncodeTask switch on these three values; any other value gives no second
     * task and no renderer.
     */
    public static final int EDIT_TYPE_FILE = 100;
    public static final int EDIT_TYPE_SCREEN_CAPTURE = 101;
    public static final int EDIT_TYPE_CAMERA_RECORD = 102;

    /**
     * -1 means unset; the builder uses the same default, so an unset start or end time reaches the
     * instance as -1.
     */
    private long startTimeUs = -1;
    private long endTimeUs = -1;
    private VideoInfo videoInfo;
    private int frameWidth;
    private int frameHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    private String saveDir;
    private String fileName;
    /**
     * Kept as the caller's array, not a copy, both here and in copy.
     */
    private float[] uvCoords;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private int rotation;
    private int editType;
    /**
     * When true, the muxer creates no second task, and its latch and end count cover the video
     * task alone.
     */
    private boolean passThrough;
    private List<Pair<Long, Long>> cutRanges;
    /**
     * The builder's default for this is 0, not -1, and the builder constructor always assigns it,
     * so a built instance holds 0 unless setFrameStep was called.
     */
    private int frameStep = -1;
    private long offsetUs = -1;
    /**
     * Same pattern: the builder's default of 0 replaces -1 in built instances, while copy leaves
     * it at -1.
     */
    private long durationUs = -1;
    private boolean hasAudio;
    private int quality;
    /**
     * Built instances get the builder's default of 0, so "unset" can show up as 0 or as -1,
     * depending on where the instance came from.
     */
    private float speed = -1;
    private List<Long> keyFrameTimes;
    private float[] transformMatrix;
    private boolean reverse;
    private int cropY;
    private int cropX;
    private boolean keepAspect;
    private boolean lowLatency;
    /**
     * The builder constructor overwrites this with the builder's value, whose default is 0, so 20
     * survives only if nothing assigns it.
     */
    private int bitrate = 20;
    private int frameRate;
    private int bitDepth;
    private boolean cacheEnabled;
    /**
     * Set only through setLoop; neither the builder nor copy assigns it, so it starts false.
     */
    private boolean loop;

    /**
     * Used only by copy; every other instance is made by the builder constructor.
     */
    private VideoEditParam() {

    }

    //复制参数
    public static VideoEditParam copy(VideoEditParam param) {
        // The copy gets its own cutRanges list, so adding or removing ranges does not touch the
        // source. The Pair entries, the arrays, videoInfo and keyFrameTimes are shared with the
        // source.
        VideoEditParam newParam = new VideoEditParam();
        newParam.startTimeUs = param.startTimeUs;
        newParam.endTimeUs = param.endTimeUs;
        // A null list stays null in the copy.
        if (param.cutRanges != null) {
            newParam.cutRanges = new ArrayList<>(param.cutRanges);
        }
        newParam.videoInfo = param.videoInfo;
        newParam.setFrameWidth(param.frameWidth);
        newParam.setFrameHeight(param.frameHeight);
        newParam.surfaceWidth = param.surfaceWidth;
        newParam.surfaceHeight = param.surfaceHeight;
        newParam.setSaveDir(param.saveDir);
        newParam.setFileName(param.fileName);
        newParam.uvCoords = param.uvCoords;
        newParam.flipHorizontal = param.flipHorizontal;
        newParam.flipVertical = param.flipVertical;
        newParam.setRotation(param.rotation);
        newParam.editType = param.editType;
        newParam.passThrough = param.passThrough;
        newParam.frameStep = param.frameStep;
        newParam.hasAudio = param.hasAudio;
        newParam.speed = param.speed;
        newParam.transformMatrix = param.transformMatrix;
        newParam.reverse = param.reverse;
        newParam.keepAspect = param.keepAspect;
        newParam.bitDepth = param.bitDepth;
        newParam.bitrate = param.bitrate;
        newParam.frameRate = param.frameRate;
        newParam.cacheEnabled = param.cacheEnabled;
        newParam.cropX = param.cropX;
        newParam.cropY = param.cropY;
        newParam.keyFrameTimes = param.keyFrameTimes;
        // Fields not assigned above take this class's defaults in the copy: quality 0, lowLatency
        // false, offsetUs -1, durationUs -1, loop false.
        return newParam;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isKeepAspect() {
        return keepAspect;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public boolean isReverse() {
        return reverse;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean isLowLatency() {
        return lowLatency;
    }

    public void setPassThrough(boolean passThrough) {
        this.passThrough = passThrough;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Stores the caller's list as is, so later edits to that list show up here.
     */
    public void setCutRanges(List<Pair<Long, Long>> cutRanges) {
        this.cutRanges = cutRanges;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setEndTimeUs(long endTimeUs) {
        this.endTimeUs = endTimeUs;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setCropX(int cropX) {
        this.cropX = cropX;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public void setCropY(int cropY) {
        this.cropY = cropY;
    }

    /**
     * VideoEncodeTask's constructor calls this with true on the muxer's instance, so any instance
     * that reaches an encode task ends up with caching on.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * The builder has no setter for bitDepth, cacheEnabled or keyFrameTimes, so built instances
     * start at 0, false and null; this setter and its two siblings are how they get values.
     */
    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public void setStartTimeUs(long startTimeUs) {
        this.startTimeUs = startTimeUs;
    }

    public void setKeyFrameTimes(List<Long> keyFrameTimes) {
        this.keyFrameTimes = keyFrameTimes;
    }

    public int getBitrate() {
        return bitrate;
    }

    public List<Pair<Long, Long>> getCutRanges() {
        return cutRanges;
    }

    public long getEndTimeUs() {
        return endTimeUs;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getCropX() {
        return cropX;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getCropY() {
        return cropY;
    }

    /**
     * Comes only from the builder; copy leaves it at 0.
     */
    public int getQuality() {
        return quality;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public int getRotation() {
        return rotation;
    }

    public String getSaveDir() {
        return saveDir;
    }

    /**
     * Read it as unset when it is -1 (the no-arg default) or 0 (the builder default).
     */
    public float getSpeed() {
        return speed;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public long getOffsetUs() {
        return offsetUs;
    }

    public long getStartTimeUs() {
        return startTimeUs;
    }

    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public List<Long> getKeyFrameTimes() {
        return keyFrameTimes;
    }

    public int getEditType() {
        return editType;
    }

    public float[] getUvCoords() {
        return uvCoords;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public boolean isPassThrough() {
        return passThrough;
    }

    @Override
    public String toString() {
        // Prints only part of the fields; a null uvCoords prints as "null" through
        // Arrays.toString.
        return "VideoEditParam{" +
                "startTimeUs=" + startTimeUs +
                ", endTimeUs=" + endTimeUs +
                ", videoInfo=" + videoInfo +
                ", frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                ", surfaceWidth=" + surfaceWidth +
                ", surfaceHeight=" + surfaceHeight +
                ", saveDir='" + saveDir + '\'' +
                ", fileName='" + fileName + '\'' +
                ", uv=" + Arrays.toString(uvCoords) +
                ", flipHor=" + flipHorizontal +
                ", flipVer=" + flipVertical +
                ", rotation=" + rotation +
                ", type=" + editType +
                '}';
    }

    //实现建造者模式
    private VideoEditParam(VideoEditParamBuilder builder) {
        // Assigns every builder field, some through the instance setters; no value is checked or
        // clamped. Lists and arrays are shared, so building twice from one builder gives instances
        // that share them.
        setStartTimeUs(builder.startTimeUs);
        setEndTimeUs(builder.endTimeUs);
        setCutRanges(builder.cutRanges);
        this.videoInfo = builder.videoInfo;
        setFrameWidth(builder.frameWidth);
        setFrameHeight(builder.frameHeight);
        this.surfaceWidth = builder.surfaceWidth;
        this.surfaceHeight = builder.surfaceHeight;
        setSaveDir(builder.saveDir);
        setFileName(builder.fileName);
        this.uvCoords = builder.uvCoords;
        this.flipHorizontal = builder.flipHorizontal;
        this.flipVertical = builder.flipVertical;
        setRotation(builder.rotation);
        this.editType = builder.editType;
        this.passThrough = builder.passThrough;
        this.frameStep = builder.frameStep;
        this.hasAudio = builder.hasAudio;
        this.quality = builder.quality;
        this.speed = builder.speed;
        this.keyFrameTimes = builder.keyFrameTimes;
        this.transformMatrix = builder.transformMatrix;
        this.reverse = builder.reverse;
        setCropX(builder.cropX);
        setCropY(builder.cropY);
        this.keepAspect = builder.keepAspect;
        this.lowLatency = builder.lowLatency;
        this.offsetUs = builder.offsetUs;
        this.durationUs = builder.durationUs;
        setBitDepth(builder.bitDepth);
        setCacheEnabled(builder.cacheEnabled);
        // This is where the field default of 20 is replaced by the builder's value, which is 0
        // unless setBitrate was called.
        setBitrate(builder.bitrate);
        setFrameRate(builder.frameRate);
    }

    /**
     * Defaults: startTimeUs, endTimeUs and offsetUs are -1; every other field is 0, false or null
     * until its setter runs. Each setter returns this, so calls can be chained.
     */
    public static final class VideoEditParamBuilder {
        private long startTimeUs = -1;
        private long endTimeUs = -1;
        private VideoInfo videoInfo;
        private int frameWidth;
        private int frameHeight;
        private int surfaceWidth;
        private int surfaceHeight;
        private String saveDir;
        private String fileName;
        private float[] uvCoords;
        private boolean flipHorizontal;
        private boolean flipVertical;
        private int rotation;
        private int editType;
        private boolean passThrough;
        private List<Pair<Long, Long>> cutRanges;
        private int frameStep;
        private long offsetUs = -1;
        /**
         * Defaults to 0, unlike the instance field's -1.
         */
        private long durationUs;
        private boolean hasAudio;
        private int quality;
        /**
         * Defaults to 0, which the instance receives unchanged if setSpeed is never called.
         */
        private float speed;
        private List<Long> keyFrameTimes;
        private float[] transformMatrix;
        private boolean reverse;
        private int cropY;
        private int cropX;
        private boolean keepAspect;
        private boolean lowLatency;
        /**
         * Defaults to 0 and is passed through as is.
         */
        private int bitrate;
        private int frameRate;
        private int bitDepth;
        private boolean cacheEnabled;

        public VideoEditParamBuilder setPassThrough(boolean passThrough) {
            this.passThrough = passThrough;
            return this;
        }

        public VideoEditParamBuilder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public VideoEditParam build() {
            // Each call makes a new instance from the builder's current values, so the builder can
            // be changed and built again.
            return new VideoEditParam(this);
        }

        public VideoEditParamBuilder setFrameStep(int frameStep) {
            this.frameStep = frameStep;
            return this;
        }

        public VideoEditParamBuilder setCutRanges(List<Pair<Long, Long>> cutRanges) {
            this.cutRanges = cutRanges;
            return this;
        }

        public VideoEditParamBuilder setEndTimeUs(long endTimeUs) {
            this.endTimeUs = endTimeUs;
            return this;
        }

        public VideoEditParamBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public VideoEditParamBuilder setKeepAspect(boolean keepAspect) {
            this.keepAspect = keepAspect;
            return this;
        }

        public VideoEditParamBuilder setFlipHorizontal(boolean flipHorizontal) {
            this.flipHorizontal = flipHorizontal;
            return this;
        }

        public VideoEditParamBuilder setFlipVertical(boolean flipVertical) {
            this.flipVertical = flipVertical;
            return this;
        }

        public VideoEditParamBuilder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public VideoEditParamBuilder setCropX(int cropX) {
            this.cropX = cropX;
            return this;
        }

        public VideoEditParamBuilder setFrameHeight(int frameHeight) {
            this.frameHeight = frameHeight;
            return this;
        }

        public VideoEditParamBuilder setFrameWidth(int frameWidth) {
            this.frameWidth = frameWidth;
            return this;
        }

        public VideoEditParamBuilder setCropY(int cropY) {
            this.cropY = cropY;
            return this;
        }

        public VideoEditParamBuilder setReverse(boolean reverse) {
            this.reverse = reverse;
            return this;
        }

        public VideoEditParamBuilder setLowLatency(boolean lowLatency) {
            this.lowLatency = lowLatency;
            return this;
        }

        public VideoEditParamBuilder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        //是否有音频数据源
        public VideoEditParamBuilder setHasAudio(boolean hasAudio) {
            this.hasAudio = hasAudio;
            return this;
        }

        public VideoEditParamBuilder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public VideoEditParamBuilder setSaveDir(String saveDir) {
            this.saveDir = saveDir;
            return this;
        }

        /**
         * Stored without a range check; 0 means unset here.
         */
        public VideoEditParamBuilder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        public VideoEditParamBuilder setDurationUs(long durationUs) {
            this.durationUs = durationUs;
            return this;
        }

        public VideoEditParamBuilder setOffsetUs(long offsetUs) {
            this.offsetUs = offsetUs;
            return this;
        }

        public VideoEditParamBuilder setStartTimeUs(long startTimeUs) {
            this.startTimeUs = startTimeUs;
            return this;
        }

        public VideoEditParamBuilder setTransformMatrix(float[] transformMatrix) {
            this.transformMatrix = transformMatrix;
            return this;
        }

        public VideoEditParamBuilder setSurfaceHeight(int surfaceHeight) {
            this.surfaceHeight = surfaceHeight;
            return this;
        }

        public VideoEditParamBuilder setSurfaceWidth(int surfaceWidth) {
            this.surfaceWidth = surfaceWidth;
            return this;
        }

        public VideoEditParamBuilder setEditType(int editType) {
            this.editType = editType;
            return this;
        }

        /**
         * The array is held by reference and later handed to the built instance without a copy.
         */
        public VideoEditParamBuilder setUvCoords(float[] uvCoords) {
            this.uvCoords = uvCoords;
            return this;
        }

        public VideoEditParamBuilder setVideoInfo(VideoInfo videoInfo) {
            this.videoInfo = videoInfo;
            return this;
        }
    }

}
