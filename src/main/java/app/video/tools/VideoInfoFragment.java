/*
 * Shows a video file's details as labelled key/value rows: resolution, duration, frame rate,
 * bitrate, size, file time and path. findViews builds each row by pairing rowIds with rowLabels by
 * index, and setupViews creates the TimeFormatter that setDuration needs. Every setter writes to
 * its row directly and returns this, so calls chain and should be made on the main thread.
 */
package app.video.tools;

import app.list.ViewComponent;
import app.util.DateUtils;
import app.util.FileUtil;
import app.video.VideoUtils;

import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.R;

/**
 * 视频基本信息展示fragment
 */
public class VideoInfoFragment extends ViewComponent {
    private KeyValueItemView whRow;
    private KeyValueItemView durationRow;
    private KeyValueItemView frameRow;
    private KeyValueItemView bitrateRow;
    private KeyValueItemView sizeRow;
    private KeyValueItemView fileTimeRow;
    private KeyValueItemView pathRow;
    private TimeFormatter formatter;
    /**
     * Parallel with rowLabels: index i of each array belongs to the same row, and findViews reads
     * both from 0 to 6 in the same order.
     */
    private int[] rowIds = new int[]{
            R.id.whHolder,
            R.id.timeHolder, R.id.frameHolder, R.id.bitrateHolder,
            R.id.sizeHolder, R.id.fileTimeHolder,R.id.pathHolder,
    };
    private int[] rowLabels = new int[]{
            R.string.ta_video_wh,
            R.string.ta_video_dur, R.string.ta_video_framerate, R.string.ta_video_bitrate,
            R.string.ta_video_size,
            R.string.ta_file_time,R.string.ta_file_path,
    };

    @Override
    protected void findViews() {
        whRow = createForView(KeyValueItemView.class, view.findViewById(rowIds[0]), getContext());
        whRow.setLabel(rowLabels[0]);
        durationRow =createForView(KeyValueItemView.class, view.findViewById(rowIds[1]), getContext());
        durationRow.setLabel(rowLabels[1]);
        frameRow = createForView(KeyValueItemView.class, view.findViewById(rowIds[2]), getContext());
        frameRow.setLabel(rowLabels[2]);
        bitrateRow= createForView(KeyValueItemView.class, view.findViewById(rowIds[3]), getContext());
        bitrateRow.setLabel(rowLabels[3]);
        sizeRow = createForView(KeyValueItemView.class, view.findViewById(rowIds[4]), getContext());
        sizeRow.setLabel(rowLabels[4]);
        fileTimeRow = createForView(KeyValueItemView.class, view.findViewById(rowIds[5]), getContext());
        fileTimeRow.setLabel(rowLabels[5]);
        pathRow = createForView(KeyValueItemView.class, view.findViewById(rowIds[6]), getContext());
        pathRow.setLabel(rowLabels[6]);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_info;
    }

    /**
     * 设置视频分辨率宽高
     */
    public VideoInfoFragment setResolution(int width, int height) {
        // 1920 and 1080 show as "1920 * 1080".
        whRow.setValue(width + " * " + height);
        return this;
    }

    /**
     * 设置视频比特率
     */
    public VideoInfoFragment setBitrate(long bitrate) {
        bitrateRow.setValue(VideoUtils.formatBitrate(bitrate));
        return this;
    }

    /**
     * 设置视频时长
     */
    public VideoInfoFragment setDuration(long duration) {
        // Needs setupViews to have run, since formatter is created there and is null before.
        durationRow.setValue(formatter.formatTime(duration, true));
        return this;
    }

    /**
     * 设置文件时间戳
     */
    public VideoInfoFragment setFileTime(long millis) {
        // The millisecond value is formatted by DateUtils, not by the TimeFormatter used for
        // duration.
        fileTimeRow.setValue(DateUtils.formatTime(millis));
        return this;
    }

    /**
     * 设置视频帧率
     */
    public VideoInfoFragment setFrameRate(int frameRate) {
        // The int is shown as is: 25 becomes "25fps".
        frameRow.setValue(frameRate + "fps");
        return this;
    }

    /**
     * 设置文件路径
     */
    public VideoInfoFragment setFilePath(String path) {
        // The path is shown exactly as given, with no shortening.
        pathRow.setValue(path);
        return this;
    }

    /**
     * 设置文件大小
     */
    public VideoInfoFragment setFileSize(long size) {
        sizeRow.setValue(FileUtil.formatFileSize(size));
        return this;
    }

    @Override
    protected void setupViews() {
        // Created here rather than in a field initializer, so only setDuration depends on
        // setupViews having run.
        formatter = new TimeFormatter();
    }



}
