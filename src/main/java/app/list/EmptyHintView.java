/*
 * Shows the same empty-hint text as DefaultHintView but uses the shared hintItem layout;
 * RefreshListPage places one in its empty container by default.
 */
package app.list;

import android.widget.TextView;

import app.res.ids.ActionLabelIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

public class EmptyHintView extends ViewComponent {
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
        return LayoutIds.hintItem;
    }
}
