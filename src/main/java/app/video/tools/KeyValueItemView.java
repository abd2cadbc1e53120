/*
 * A single label-and-value row reused by the info and export panels. findViews binds the two text
 * views, setLabel writes a string resource through LocaleManager, and setValue writes plain text.
 * None of the setters post to the main thread, so callers pick the thread.
 */
package app.video.tools;

import android.view.View;
import android.widget.TextView;

import cn.com.garnolio.tailor.R;

import app.list.ViewComponent;
import app.locale.LocaleManager;

public class KeyValueItemView extends ViewComponent {
    private TextView labelView,valueView;
    @Override
    protected void setupViews() {

    }

    @Override
    protected void findViews() {
        labelView = view.findViewById(R.id.tvWH);
        valueView = view.findViewById(R.id.tvWHValue);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_item_key_value;
    }

    public KeyValueItemView setLabel(int labelId) {
        LocaleManager.INSTANCE.setTextAlways(labelView, labelId);
        return this;
    }

    public KeyValueItemView setValue(String v) {
        valueView.setText(v);
        return this;
    }
    public KeyValueItemView setVisible(boolean visible) {
        // Applies to the row's root view, so the label and value hide and show together.
        view.setVisibility(visible?View.VISIBLE:View.GONE);
        return this;
    }
}
