/*
 * Spacer component whose width is set through setWidth, which hands the value to ViewUtils.setSize
 * with -1 as the height and returns the component for chaining.
 */
package app.list;

import android.widget.Space;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.util.ViewUtils;

public class SpaceWidthView extends ViewComponent {

    Space spacer;

    @Override
    protected void setupViews() {

    }

    @Override
    protected void findViews() {
        spacer = view.findViewById(ViewIds.spacer);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.spaceWidth;
    }

    public SpaceWidthView setWidth(int sp) {
        ViewUtils.setSize(spacer, sp, -1);
        return this;
    }
}
