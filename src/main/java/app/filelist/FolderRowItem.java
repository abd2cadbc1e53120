/*
 * Shows one image path in a PreviewImageHolder and keeps a check flag whose user changes are
 * reported, with the path, to an optional PreviewCallback; clicks do nothing.
 */
package app.filelist;

import android.view.View;

import adapter.BaseItem;
import app.holder.FileListHolder;
import app.preview.PreviewImageHolder;

public class FolderRowItem extends BaseItem<PreviewImageHolder> implements FileListHolder.ItemActionListener {
    private String path;
    private boolean checked;
    private PreviewCallback listener;

    public FolderRowItem(String path, boolean checked, PreviewCallback listener) {
        super(PreviewImageHolder.class);
        this.path = path;
        this.checked = checked;
        this.listener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Only stores the flag: the listener is not notified and bind does not push the flag to the
     * holder.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCheckedChange(boolean checked) {
        this.checked = checked;
        if (listener != null) {
            listener.onCheckedChange(path, checked);
        }
    }

    @Override
    public void bind(PreviewImageHolder h, int position, int itemCount) {
        super.bind(h, position, itemCount);
        h.showImage(path);
    }

    public String getPath() {
        return path;
    }
}
