/*
 * Drives an export summary panel: a title, a preview button, an animated progress bar with percent
 * text, and six key-value rows for size, start and end times, duration, file size, frame count and
 * time cost. findViews creates each row from the holderIds and labelIds arrays by index.
 * setupViews then builds the time formatter and forwards preview clicks to clickListener, so both
 * must run before the setters. The setters for progress, cost, time range and preview visibility
 * go through AppContext.runOnMainThread. setTime, setFrameNum, setSize, setWidthHeight, setTitle
 * and setSizeVisible touch their views directly, so callers must already be on the main thread.
 */
package app.video.tools;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.R;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.list.ViewComponent;
import app.util.AppContext;
import app.util.FileUtil;

public class ImageExportInfoView extends ViewComponent {

    private Button previewButton;
    private LinearProgressIndicator progressIndicator;
    private TextView progressTextView;
    /**
     * Declared in a different order from holderIds; findViews ties each field to its array index,
     * not to this order.
     */
    private KeyValueItemView whItem, costItem, timeStartEndItem,
            timeItem, frameNumItem,sizeItem;
    /**
     * Parallel to labelIds: 0 width-height, 1 start-end range, 2 duration, 3 file size, 4 frame
     * count, 5 time cost.
     */
    private int[] holderIds = new int[]{R.id.whHolder, R.id.timeStartEndHolder,
            R.id.timeHolder, R.id.sizeHolder
            , R.id.frameNumHolder, R.id.costHolder};
    private int[] labelIds = new int[]{R.string.ta_video_wh, R.string.ta_video_time_start_end,
            R.string.ta_video_dur, R.string.ta_video_size
            , R.string.ta_frame_num, R.string.ta_video_estimated_time_cost};
    private ImageExportClickListener clickListener;
    private TextView titleView;
    private TimeFormatter timeFormatter;

    public ImageExportInfoView setTime(final long duration) {

        // Writes without posting and reads timeFormatter, which exists only after setupViews, so
        // it must not be called before then.
        timeItem.setValue(timeFormatter.formatTime(duration, true));

        return this;
    }

    public ImageExportInfoView setFrameNum(int frameNum) {
        // Shows the row every time a count is set, then writes the count as plain decimal text,
        // for example 240.
        frameNumItem.setVisible(true);
        frameNumItem.setValue(frameNum + "");
        return this;
    }

    public ImageExportInfoView setClickListener(ImageExportClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public ImageExportInfoView setProgress(final int progress) {
        AppContext.runOnMainThread(() -> progressIndicator.setProgressCompat(progress, true));
        return this;
    }

    public ImageExportInfoView setProgressText(final String progress) {
        AppContext.runOnMainThread(() -> progressTextView.setText(progress + "%"));
        return this;
    }

    public ImageExportInfoView setSize(long size) {
        // FileUtil.formatFileSize turns the byte count into display text; the write happens on the
        // calling thread.
        sizeItem.setValue(FileUtil.formatFileSize(size));
        return this;
    }

    public ImageExportInfoView setCost(final long timeCostMs) {
        AppContext.runOnMainThread(() -> costItem.setValue(
                timeFormatter.formatTimeWithMs(timeCostMs)));
        return this;
    }
    public ImageExportInfoView setNamedCost(final String name,final long timeCostMs) {
        // Same value format as the bmp panel: the name, two dashes, then the formatted
        // milliseconds.
        AppContext.runOnMainThread(() -> costItem.setValue(
                name+"--"+
                timeFormatter.formatTimeWithMs(timeCostMs)));
        return this;
    }
    public ImageExportInfoView setTimeLabel(final int ms) {
        // The int is used as a string resource id for the cost row's label, not shown as a value.
        AppContext.runOnMainThread(
                () -> costItem.setLabel(ms)
        );
        return this;
    }
    public ImageExportInfoView setTimeRange(long start, long end) {
        // Both ends use formatTimeWithMs and are joined by a space, two dashes and a space, so the
        // row reads start -- end.
        AppContext.runOnMainThread(
                () -> timeStartEndItem.setValue(
                        timeFormatter.formatTimeWithMs(start) + " -- " + timeFormatter.formatTimeWithMs(end)));

        return this;
    }

    public ImageExportInfoView setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    /**
     * 宽高
     */
    public ImageExportInfoView setWidthHeight(int width, int height) {
        whItem.setValue(width + " * " + height);
        return this;
    }

    /**
     * 是否展示预览按钮
     */
    public ImageExportInfoView setPreviewButtonVisible(boolean visible) {
        AppContext.runOnMainThread(() -> previewButton.setVisibility(visible ? View.VISIBLE : View.GONE));
        return this;
    }

    public ImageExportInfoView setSizeVisible(boolean visible) {
        // GONE drops the row from the layout entirely, so the rows below move up; true brings it
        // back.
        sizeItem.setVisible(visible);
        return this;
    }

    @Override
    protected void setupViews() {
        timeFormatter = new TimeFormatter();

        previewButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The listener is looked up at click time; if none is set, the click is ignored.
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    @Override
    protected void findViews() {
        titleView = view.findViewById(R.id.title);
        previewButton = view.findViewById(R.id.btnPreview);
        progressIndicator = view.findViewById(R.id.progress);
        progressTextView = view.findViewById(R.id.tvProgress);
        // Each row is created over the holder with the matching id and labelled once here; later
        // setters change only its value or, for the cost row, its label.
        whItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[0]), getContext());
        whItem.setLabel(labelIds[0]);

        timeStartEndItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[1]), getContext());
        timeStartEndItem.setLabel(labelIds[1]);

        timeItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[2]), getContext());
        timeItem.setLabel(labelIds[2]);

        sizeItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[3]), getContext());
        sizeItem.setLabel(labelIds[3]);

        frameNumItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[4]), getContext());
        frameNumItem.setLabel(labelIds[4]);

        costItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[5]), getContext());
        costItem.setLabel(labelIds[5]);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_img_export_info_item;
    }

    public interface ImageExportClickListener {
        void onClick(View view);
    }

}
