/*
 * Base for dialogs whose content is a menu group. The first show builds the holder, lets the
 * subclass fill it through initContent and wraps it in a cancelable alert dialog, and later calls
 * reshow the same dialog. The listeners list holds file action items, and the notify methods pass
 * each of them a file, a list of files or a string pair.
 */
package ui.presenter;

import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.dialog.AlertDialogBuilder;
import app.filetask.FileActionItem;
import app.menu2.MenuGroupHolder;
import app.panel.BasePanel;

public abstract class DialogBase extends BasePanel {
    protected AlertDialog dialog;
    protected MenuGroupHolder dialogPresenter;
    protected List<FileActionItem> listeners = new ArrayList<>();

    public DialogBase(ActivityDelegate activityDelegate) {
        super(activityDelegate);
    }

    public void show() {
        // Built once, on first show. initContent runs before the dialog exists, so subclasses can
        // rely only on dialogPresenter there.
        if (null == dialogPresenter) {
            dialogPresenter = ViewComponent.createDetached(MenuGroupHolder.class, delegate);
            initContent();
            dialog = new AlertDialogBuilder(delegate.getActivity())
                    .setContentView(dialogPresenter.getView())
                    .create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.show();
    }

    protected abstract void initContent();

    public void dismissDialog() {
        // Does nothing before the first show, since dialog is still null.
        if (null != dialog) dialog.dismiss();
    }

    public void notifyFile(File file) {
        // The size is read once, so items added to listeners during the loop are not notified.
        for (int i = 0, len = listeners.size(); i < len; i++) {
            FileActionItem item = listeners.get(i);
            item.setFile(file);
        }
    }

    public void notifyFiles(List<File> files) {
        for (int i = 0, len = listeners.size(); i < len; i++) {
            FileActionItem item = listeners.get(i);
            item.setFiles(files);
        }
    }

    public void notifyPair(Pair<String, String> p) {
        for (int i = 0, len = listeners.size(); i < len; i++) {
            FileActionItem item = listeners.get(i);
            item.setPair(p);
        }
    }


}
