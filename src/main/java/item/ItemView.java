/*
 * Grid section header: findViews finds the one TextView, and setTitle fills it from a string
 * resource id.
 */
package item;

import android.widget.TextView;

import app.list.ViewComponent;
import app.locale.LocaleManager;

import cn.com.garnolio.tailor.R;

/**
 * Section header of a grid: one title line.
 */
public class ItemView extends ViewComponent {
    protected TextView titleText;

    @Override
    protected void setupViews() {
    }

    @Override
    protected void findViews() {
        titleText = view.findViewById(R.id.tvSectionTitle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_item_section_title;
    }

    public ItemView setTitle(int titleRes) {
        // LocaleManager sets the text from the resource id; the method returns this for chaining.
        LocaleManager.INSTANCE.setTextAlways(titleText, titleRes);
        return this;
    }
}
