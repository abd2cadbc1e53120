/*
 * List component that inflates the defaultHint layout and fills its hint text with the emptyHint
 * label as soon as the view is attached.
 */
package app.list;

import android.widget.TextView;

import app.res.ids.ActionLabelIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

public class DefaultHintView extends ViewComponent {
    TextView hintText;

    @Override
    protected void setupViews() {
        hintText.setText(ActionLabelIds.emptyHint);
    }

    @Override
    protected void findViews() {
        hintText = view.findViewById(ViewIds.hintText);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.defaultHint;
    }
}
