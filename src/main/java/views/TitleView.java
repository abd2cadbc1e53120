package views;

import android.widget.TextView;

import app.list.ViewComponent;

import cn.com.garnolio.tailor.R;

/**
 * Header row of a grid showing a ready-made title text.
 */
public class TitleView extends ViewComponent {
    private TextView titleText;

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

    public TitleView setTitle(String title) {
        titleText.setText(title);
        return this;
    }
}
