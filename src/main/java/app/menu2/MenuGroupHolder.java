/*
 * View component that inflates the grouped text-menu layout and exposes its LinearLayout so
 * callers can add item views into it.
 */
package app.menu2;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.list.ViewComponent;

import cn.com.garnolio.tailor.R;

/**
 * 文本菜单，分组视图
 */
public class MenuGroupHolder extends ViewComponent {
    private LinearLayout groupLayout;

    @Override
    protected void setupViews() {
        // do nothing
    }

    @Override
    protected void findViews() {
        groupLayout = view.findViewById(R.id.llGroup);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.com_holder_menu_text_group;
    }

    /**
     * Returns null until findViews has assigned the layout.
     */
    public ViewGroup getGroupLayout() {
        return groupLayout;
    }
}
