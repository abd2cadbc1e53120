/*
 * Menu action that closes the menu dialog and passes the current file, with the delegate's
 * activity, to FileUtil.shareFile; setFile must be called before a click.
 */
package app.filetask;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.util.FileUtil;

import cn.com.garnolio.tailor.R;

public class ShareItem extends FileActionItem {
    public ShareItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.base_share;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        FileUtil.shareFile(delegate.getActivity(),file);
    }
}
