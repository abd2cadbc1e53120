/*
 * Text menu item component whose setters return this for chaining; the click handler installed in
 * findViews forwards debounced clicks to the current listener.
 */
package app.menu2;

import android.view.View;
import android.widget.TextView;

import app.list.ViewComponent;
import app.locale.LocaleManager;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

/**
 * 文本菜单项
 */
public class MenuTextItem extends ViewComponent {
    private TextView descView;
    private ClickListener clickListener;
    private View divider;

    @Override
    protected void setupViews() {
        // do nothing
    }

    @Override
    protected void findViews() {
        descView = view.findViewById(R.id.tvDes);
        divider = view.findViewById(R.id.divider);
        // Installed once, and the listener is read at click time, so setClickListener works
        // whenever it is called; clicks with no listener are ignored.
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.com_menu_item_text;
    }

    /**
     * Must run after findViews, since descView is assigned there.
     */
    public MenuTextItem setDescription(int sResID) {
        LocaleManager.INSTANCE.setTextAlways(descView, sResID);
        return this;
    }

    public MenuTextItem setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public MenuTextItem setDividerVisible(boolean visible){
        // INVISIBLE keeps the divider's space in the layout while it is hidden.
        divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public interface ClickListener {
        void onClick(View v);
    }
}
