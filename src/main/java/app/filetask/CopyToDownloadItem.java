/*
 * Menu action that closes the menu dialog through the base click and then copies the current file
 * with FileUtil.copyToDownloads; setFile must be called before a click.
 */
package app.filetask;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.util.FileUtil;

import cn.com.garnolio.tailor.R;

public class CopyToDownloadItem extends FileActionItem {
    public CopyToDownloadItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.ta_copy_2_download;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        FileUtil.copyToDownloads(file);
    }
}
