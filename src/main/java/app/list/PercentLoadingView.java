/*
 * Overlay showing a title and a percent readout: onProgress updates the text, and setLoading keeps
 * the view shown while any caller still holds a loading count.
 */
package app.list;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.util.ResultTask;

/**
 * 显示百分比加载
 */
public class PercentLoadingView extends ViewComponent implements ProgressCallback {
    private TextView titleText;
    private TextView percentText;
    private CircularProgressIndicator progressIndicator;

    @Override
    public void onProgress(final int percent) {
        // Posted through the view so the text update runs on its UI thread, which lets progress
        // arrive from any thread; a negative percent such as -1 hides the readout.
        percentText.post(new ResultTask() {
            @Override
            public void execute() {
                percentText.setVisibility(percent >= 0 ? View.VISIBLE : View.GONE);
                percentText.setText(percent + "%");

            }
        });
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void findViews() {
        progressIndicator = view.findViewById(ViewIds.progressIndicator);
        titleText = view.findViewById(ViewIds.titleText);
        percentText = view.findViewById(ViewIds.percentText);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.percentLoading;
    }

    public PercentLoadingView setTitle(String title) {
        titleText.setText(title);
        return this;
    }

    /**
     * Counts outstanding setLoading(true) calls; for example, two true calls then one false leave
     * it at 1 and the view visible, a second false hides the view, and any extra false calls are
     * clamped to 0.
     */
    private int count = 0;

    public PercentLoadingView setLoading(boolean increase) {
        if (increase) {
            count++;
            view.setVisibility(View.VISIBLE);
        } else {
            count--;
            if (count <= 0) {
                view.setVisibility(View.GONE);
                count = 0;
            }
        }
        return this;
    }

}
