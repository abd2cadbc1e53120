/*
 * Footer hint that shows the loadingHint label in the shared hintItem layout; RefreshListPage adds
 * one to its loading container by default.
 */
package app.list;

import android.widget.TextView;

import app.res.ids.ActionLabelIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

public class StatusTextView extends ViewComponent {
    TextView statusText;

    @Override
    protected void setupViews() {
        statusText.setText(ActionLabelIds.loadingHint);
    }

    @Override
    protected void findViews() {
        statusText = view.findViewById(ViewIds.hintText);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.hintItem;
    }
}
