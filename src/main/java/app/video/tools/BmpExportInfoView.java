/*
 * Fills a layout with a title, a preview button, a progress bar with percent text and two
 * key-value rows (width by height, estimated time cost), all set through chainable setters.
 * findViews binds the views and builds both rows from the parallel holderIds and labelIds arrays.
 * setupViews then creates the time formatter and wires the preview button to clickListener, so
 * both must have run before any setter is used. The progress, time-cost and button-visibility
 * setters go through AppContext.runOnMainThread, while setTitle and setSizeText write to their
 * views directly.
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

public class BmpExportInfoView extends ViewComponent {

    private Button previewButton;
    private LinearProgressIndicator progressIndicator;
    private TextView progressTextView;
    private KeyValueItemView timeCostItem;
    /**
     * Read by index together with labelIds: index 0 is the width-by-height row and index 1 the
     * time-cost row, so the two arrays must be reordered together.
     */
    private int[] holderIds = new int[]{R.id.whHolder, R.id.costHolder};
    private int[] labelIds = new int[]{R.string.ta_video_wh, R.string.ta_video_estimated_time_cost};
    private BmpExportClickListener clickListener;
    private TextView titleView;
    private KeyValueItemView sizeItem;
    /**
     * 是否展示预览按钮
     */
    public BmpExportInfoView setPreviewButtonVisible(boolean visible){
        // Posted to the main thread, so worker threads may call it.
        AppContext.runOnMainThread(() -> previewButton.setVisibility(visible?View.VISIBLE:View.GONE));
        return this;
    }
    /**
     * setTitle and setSizeText touch views directly, so call them on the main thread.
     */
    public BmpExportInfoView setTitle(String title){
        titleView.setText(title);
        return this;
    }
    public BmpExportInfoView setSizeText(int w,int h){
        // Joins the two numbers with a spaced asterisk: 1920 and 1080 show as 1920 * 1080.
        sizeItem.setValue(w+" * "+h);
        return this;
    }
    private TimeFormatter timeFormatter;

    public BmpExportInfoView setTimeLabel(final int cost){
        // The int is handed to KeyValueItemView.setLabel as a string resource id and replaces the
        // label that findViews gave this row.
        AppContext.runOnMainThread(() -> timeCostItem.setLabel(cost));
        return this;
    }
    public BmpExportInfoView setNamedTimeCost(final String name,final long timeCostMs){
        // Shows the name, two dashes, then the formatted time, so the name decode gives decode--
        // followed by the formatted milliseconds; timeFormatter must already exist from
        // setupViews.
        AppContext.runOnMainThread(() -> timeCostItem.setValue(name+"--"+timeFormatter.formatTimeWithMs(timeCostMs)));
        return this;
    }
    public BmpExportInfoView setTimeCost(final long timeCostMs){
        AppContext.runOnMainThread(() -> timeCostItem.setValue(
                timeFormatter.formatTimeWithMs(timeCostMs)));

        return this;
    }
    public BmpExportInfoView setProgressText(String progress){
        // Only the percent sign is appended, so callers pass the bare number: 45 shows as 45%.
        AppContext.runOnMainThread(() -> progressTextView.setText(progress+"%"));
        return this;
    }
    public BmpExportInfoView setProgress(int progress){
        // The true flag makes the Material indicator animate to the new value.
        AppContext.runOnMainThread(() -> progressIndicator.setProgressCompat(progress,true));
        return this;
    }
    public BmpExportInfoView setClickListener(BmpExportClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    protected void setupViews() {
        timeFormatter = new TimeFormatter();
        previewButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The listener is read when the click fires, so it may be set before or after
                // setupViews; with none set, the click does nothing.
                if (clickListener!=null) {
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

        sizeItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[0]), getContext());
        sizeItem.setLabel(labelIds[0]);

        timeCostItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[1]), getContext());
        timeCostItem.setLabel(labelIds[1]);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_bmp_edit_export_info_item;
    }

    public interface BmpExportClickListener{
        void onClick(View view);
    }
}
