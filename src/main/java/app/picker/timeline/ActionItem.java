/*
 * Binds an add-cut panel and forwards its add tap to the cut presenter, re-registering itself as
 * the panel's listener on every bind.
 */
package app.picker.timeline;

import adapter.BaseItem;

import app.preview2.CutPresenter;
import app.video.tools.AddCutPanel;

public class ActionItem extends BaseItem<AddCutPanel> implements AddCutPanel.AddListener {
    private CutPresenter cutPresenter;

    public ActionItem(CutPresenter cutPresenter) {
        super(AddCutPanel.class);
        this.cutPresenter = cutPresenter;
    }

    @Override
    public void onAddTapped() {
        cutPresenter.onAddClicked();
    }

    @Override
    public void bind(AddCutPanel x, int p, int count) {
        super.bind(x, p, count);
        x.setListener(this);
    }
}
