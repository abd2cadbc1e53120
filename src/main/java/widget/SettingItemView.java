package widget;

import android.view.View;
import android.widget.TextView;

import app.list.ViewComponent;
import app.locale.LocaleManager;

import cn.com.garnolio.tailor.R;

/**
 * One settings row: a title on the left and an optional value on the right. Texts given as
 * resources follow the app language.
 */
public class SettingItemView extends ViewComponent {

    public interface OnItemClickListener {
        void onClick(View rootView);
    }

    private TextView titleText;
    private TextView valueText;

    @Override
    protected void setupViews() {
    }

    @Override
    protected void findViews() {
        titleText = view.findViewById(R.id.tvSettingTitle);
        valueText = view.findViewById(R.id.tvSettingValue);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_setting_item;
    }

    public SettingItemView setTitle(int resId) {
        LocaleManager.INSTANCE.setTextAlways(titleText, resId);
        return this;
    }

    public SettingItemView setValueText(String value) {
        valueText.setText(value);
        return this;
    }

    public SettingItemView setValueRes(int resId) {
        LocaleManager.INSTANCE.setTextAlways(valueText, resId);
        return this;
    }

    public SettingItemView setOnItemClickListener(OnItemClickListener listener) {
        view.setOnClickListener(v -> listener.onClick(v));
        return this;
    }

    /**
     * The value text, where the row's popups open.
     */
    public View getAnchorView() {
        return valueText;
    }

    /**
     * The whole row, for popups as wide as the row.
     */
    public View getWideAnchorView() {
        return view;
    }

    public View getItemView() {
        return view;
    }
}
