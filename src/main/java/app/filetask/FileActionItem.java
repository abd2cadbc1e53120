/*
 * Base for the entries of the file and clipboard menus. Setters supply a file, a file list or a
 * key/value pair before a click, and the base click closes the dialog stored under the delegate
 * extra "menu_dialog".
 */
package app.filetask;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;

import cn.com.garnolio.tailor.R;

import java.io.File;
import java.util.List;

import ui.presenter.DialogBase;
import ui.presenter.PresenterView;

public class FileActionItem extends PresenterView {
    protected File file;
    protected List<File> files;
    protected Pair<String,String> pair;
    public FileActionItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.ta_copy_2_download;
    }
    /**
     * Does nothing unless the extra is a DialogBase; the instanceof check also rules out null.
     */
    public void dismissMenuDialog(){
        Object object = delegate.getExtra("menu_dialog");
        if(object!=null&&object instanceof DialogBase){
            ((DialogBase)object).dismissDialog();
        }
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public void setPair(Pair<String, String> pair) {
        this.pair = pair;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        dismissMenuDialog();
    }
}
