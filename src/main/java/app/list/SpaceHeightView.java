/*
 * Spacer component whose height is set through setHeight, which passes -1 as the width to
 * ViewUtils.setSize and returns the component for chaining.
 */
package app.list;

import android.widget.Space;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.util.ViewUtils;

public class SpaceHeightView extends ViewComponent {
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
        return LayoutIds.spaceHeight;
    }

    public SpaceHeightView setHeight(int pixels) {
        ViewUtils.setSize(spacer, -1, pixels);
        return this;
    }
}
