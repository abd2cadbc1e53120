/*
 * A list row for a pair of strings, where the first value is shown as the time and the second as
 * the content. Clicking stores the action dialog in the host's extras under menu_dialog, shows it
 * and passes it the pair.
 */
package app.menu;

import android.util.Pair;

import adapter.BaseItem;

import ui.ftp.ClipboardItemView;

import ui.presenter.DialogBase;

public class MenuDialogItem extends BaseItem<ClipboardItemView> implements ClipboardItemView.ClipboardItemListener {

    private Pair<String, String> pair;
    private DialogBase actions;

    public MenuDialogItem(Pair<String, String> pair, DialogBase actions) {
        super(ClipboardItemView.class);
        this.pair = pair;
        this.actions = actions;
    }

    @Override
    public void onClick() {
        host.putExtra("menu_dialog", actions);
        actions.show();
        actions.notifyPair(pair);
    }

    @Override
    public void bind(ClipboardItemView view, int pos, int viewType) {
        super.bind(view, pos, viewType);
        view.setContent(pair.second).setTime(pair.first).setListener(this);
    }

    public Pair<String, String> getPair() {
        return pair;
    }
}
