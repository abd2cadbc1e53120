/*
 * Menu action that copies pair.second to the system clipboard after the base click has closed the
 * menu dialog; setPair must be called before a click.
 */
package app.filetask;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.util.ClipboardUtil;

import cn.com.garnolio.tailor.R;

public class CopyClipboardItem extends FileActionItem {
    public CopyClipboardItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.base_copy_2_clipboard;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        ClipboardUtil.copy(pair.second);
    }
}
