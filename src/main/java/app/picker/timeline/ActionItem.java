package app.picker.timeline;

import adapter.BaseItem;

import app.preview2.CutPresenter;
import app.video.tools.AddCutPanel;

/**
 * The add button row. Taps are passed straight to the cut presenter.
 */
public class ActionItem extends BaseItem<AddCutPanel> implements AddCutPanel.AddListener {
    private CutPresenter player;

    public ActionItem(CutPresenter player) {
        super(AddCutPanel.class);
        this.player = player;
    }

    @Override
    public void onAddTapped() {
        player.onAddClicked();
    }

    @Override
    public void bind(AddCutPanel x, int p, int count) {
        super.bind(x, p, count);
        x.setListener(this);
    }
}
