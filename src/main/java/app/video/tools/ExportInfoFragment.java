/*
 * Shows the settings and progress of a video export: a title, labelled key/value rows, a progress
 * bar with percent text, and a preview button. findViews builds each row by pairing rowIds with
 * rowLabels by index. setupViews creates the shared TimeFormatter and wires the preview button to
 * the stored listener, so both must have run before any setter that uses those fields. Every
 * setter returns this so calls can be chained. Setters that go through AppContext.runOnMainThread
 * may be called from a worker thread, while the others write to views directly and belong on the
 * main thread.
 */
package app.video.tools;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.list.ViewComponent;
import app.util.AppContext;
import app.util.FileUtil;
import app.video.VideoUtils;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.R;

import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * 视频导出信息展示fragment
 */
public class ExportInfoFragment extends ViewComponent {
    private TextView title;
    private KeyValueItemView whRow;
    private KeyValueItemView timeStartEndRow;
    /**
     * Read on each debounced click rather than captured, so setPreviewListener can replace or
     * clear it at any time; while it is null the button does nothing.
     */
    private PreviewClickListener listener;
    private KeyValueItemView durationRow;
    private KeyValueItemView frameRow;
    private Button previewButton;
    private KeyValueItemView bitrateRow;
    private KeyValueItemView sizeRow;
    private KeyValueItemView costRow;
    private LinearProgressIndicator progressIndicator;
    private TextView progressText;
    private TimeFormatter formatter;
    /**
     * Parallel with rowLabels: entry i is the holder for the row whose label is rowLabels[i], and
     * findViews reads both arrays at indexes 0 to 6 in the same order, so an entry added to one
     * must be added to the other at the same index.
     */
    private int[] rowIds = new int[]{
            R.id.whHolder,R.id.timeStartEndHolder,
            R.id.timeHolder, R.id.frameHolder, R.id.bitrateHolder,
            R.id.sizeHolder, R.id.costHolder,
    };
    private int[] rowLabels = new int[]{
            R.string.ta_video_wh,R.string.ta_video_time_start_end,
            R.string.ta_video_dur, R.string.ta_video_framerate, R.string.ta_video_bitrate,
            R.string.ta_video_size, R.string.ta_video_estimated_time_cost,
    };

    @Override
    protected void findViews() {
        title = view.findViewById(R.id.title);
        previewButton = view.findViewById(R.id.btnPreview);
        progressIndicator = view.findViewById(R.id.progress);
        progressText = view.findViewById(R.id.tvProgress);
        // Each row is wrapped and then labelled straight away, so every row has its label before
        // any setter gives it a value.
        whRow = createForView(KeyValueItemView.class, view.findViewById(rowIds[0]), getContext());
        whRow.setLabel(rowLabels[0]);
        timeStartEndRow = createForView(KeyValueItemView.class, view.findViewById(rowIds[1]), getContext());
        timeStartEndRow.setLabel(rowLabels[1]);
        durationRow =createForView(KeyValueItemView.class, view.findViewById(rowIds[2]), getContext());
        durationRow.setLabel(rowLabels[2]);
        frameRow = createForView(KeyValueItemView.class, view.findViewById(rowIds[3]), getContext());
        frameRow.setLabel(rowLabels[3]);
        bitrateRow= createForView(KeyValueItemView.class, view.findViewById(rowIds[4]), getContext());
        bitrateRow.setLabel(rowLabels[4]);
        sizeRow = createForView(KeyValueItemView.class, view.findViewById(rowIds[5]), getContext());
        sizeRow.setLabel(rowLabels[5]);
        costRow = createForView(KeyValueItemView.class, view.findViewById(rowIds[6]), getContext());
        costRow.setLabel(rowLabels[6]);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_export_info_item;
    }



    /**
     * 设置视频比特率
     */
    public ExportInfoFragment setBitrate(long bitrate) {
        // Writes to the view directly rather than posting, so it must be called on the main
        // thread, like setDuration, setFrameRate, setFileSize, setTitle and setResolution.
        bitrateRow.setValue(VideoUtils.formatBitrate(bitrate));
        return this;
    }

    /**
     * 设置视频时长
     */
    public ExportInfoFragment setDuration(long duration) {
        // formatter is only created in setupViews, so calling this earlier fails on a null
        // formatter.
        durationRow.setValue(formatter.formatTime(duration, true));
        return this;
    }

    /**
     * 设置视频帧率
     */
    public ExportInfoFragment setFrameRate(int frameRate) {
        // The int is shown as is: 30 becomes "30fps", with no rounding or unit change.
        frameRow.setValue(frameRate + "fps");
        return this;
    }

    /**
     * 设置预览按钮点击监听器
     */
    public ExportInfoFragment setPreviewListener(PreviewClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 设置进度条当前进度值
     */
    public ExportInfoFragment setProgress(int progress) {
        // Posting lets an export running on another thread report progress; the value is animated
        // from its current position to the new one.
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                progressIndicator.setProgressCompat(progress, true);
            }
        });
        return this;
    }

    /**
     * 设置进度文本显示百分比
     */
    public ExportInfoFragment setProgressText(String percent) {
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Callers pass only the number, so "42" is shown as "42%".
                progressText.setText(percent + "%");
            }
        });
        return this;
    }

    /**
     * 设置导出文件的大小
     */
    public ExportInfoFragment setFileSize(long size) {
        sizeRow.setValue(FileUtil.formatFileSize(size));
        return this;
    }

    /**
     * 设置耗时项显示的时间
     */
    public ExportInfoFragment setTimeStart(long timestamp) {
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Despite the method name, this fills the cost row (the row whose label
                // setCostLabel changes), formatting the timestamp with formatTimeWithMs.
                costRow.setValue(formatter.formatTimeWithMs(timestamp));
            }
        });
        return this;
    }

    /**
     * 设置耗时项的标签
     */
    public ExportInfoFragment setCostLabel(int labelRes) {
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Changes the label resource of the cost row, so the same row can be reused for a
                // different kind of time.
                costRow.setLabel(labelRes);
            }
        });
        return this;
    }

    public ExportInfoFragment setTimeRange(long timeStart,long timeEnd) {
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // formatter is read when the runnable runs, not when it is posted. Both ends use
                // the same format and are joined by " -- ", giving "start -- end".
                timeStartEndRow.setValue(formatter.formatTimeWithMs(timeStart)
                        +" -- "+
                        formatter.formatTimeWithMs(timeEnd));
            }
        });
        return this;
    }

    /**
     * 设置视频导出的标题文本
     */
    public ExportInfoFragment setTitle(String titleText) {
        title.setText(titleText);
        return this;
    }

    /**
     * 设置视频导出的分辨率
     */
    public ExportInfoFragment setResolution(int width, int height) {
        // 1920 and 1080 show as "1920 * 1080".
        whRow.setValue(width + " * " + height);
        return this;
    }

    /**
     * 设置预览按钮可见性
     */
    public ExportInfoFragment setPreviewVisible(boolean visible) {
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // GONE rather than INVISIBLE, so the hidden button gives up its space in the
                // layout.
                previewButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
        return this;
    }

    @Override
    protected void setupViews() {
        // Created here, so every setter that formats time needs setupViews to have run first.
        formatter = new TimeFormatter();
        previewButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onPreviewClick(v);
                }
            }
        });
    }

    public interface PreviewClickListener {
        void onPreviewClick(View view);
    }

}
