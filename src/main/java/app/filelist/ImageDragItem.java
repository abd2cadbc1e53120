/*
 * Represents one image card in a reorderable strip: it scales the image to a target box, starts
 * drags from the card's handle, and moves or removes itself through the shared adapter. The
 * timestamp and index come from the file name parts. Each instance registers on the default
 * EventBus when built and unregisters in onRecycle. Removal by the user or by a matching
 * SubtitleUncheckEvent posts a SubtitleRemoveEvent with the file name so other items can clear
 * their matching check state.
 */
package app.filelist;

import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

import adapter.BaseItem;
import app.event.SubtitleRemoveEvent;
import app.event.SubtitleUncheckEvent;
import app.holder.FileListHolder;
import app.mediacache.MediaFileUtils;
import app.preview.SubtitlePreviewHolder;
import app.util.StringArrays;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageDragItem extends BaseItem<SubtitlePreviewHolder> implements FileListHolder.ItemActionListener, SubtitlePreviewHolder.CardActionListener {
    private File file;
    private int originalWidth;
    private long timestamp;
    private int index;

    private int[] originalSize;
    private int[] scaledSize;
    private int targetWidth;
    private int targetHeight;
    private boolean showSubtitles;
    private String fileName;
    private boolean fitWidth;
    private ItemTouchHelper dragHelper;

    public ImageDragItem(File file, int targetWidth, int targetHeight, ItemTouchHelper dragHelper, boolean fitWidth, boolean showSubtitles) {
        super(SubtitlePreviewHolder.class);
        this.file = file;
        this.fileName = file.getName();
        this.dragHelper = dragHelper;
        this.fitWidth = fitWidth;
        this.showSubtitles = showSubtitles;
        // originalSize must be read before setSize below, since computeSize scales from it.
        originalSize = MediaFileUtils.readImageSize(file);
        originalWidth = originalSize[0];
        scaledSize = new int[2];
        String[] names = MediaFileUtils.splitNameParts(fileName);
        // The first name part must parse as a long or the constructor throws
        // NumberFormatException.
        timestamp = Long.parseLong(names[0]);
        // A last part that is not numeric leaves index at 0.
        if (StringArrays.isNumeric(names[names.length - 1])) {
            index = Integer.parseInt(names[names.length - 1]);
        }
        setSize(targetWidth, targetHeight);
        EventBus.getDefault().register(this);
    }

    /**
     * With fitWidth true the height is fixed to targetHeight and the width follows the aspect
     * ratio, so 800x600 into a height of 300 gives 400x300; otherwise the width is fixed and the
     * height follows.
     */
    private void computeSize(int[] originalSize, int[] scaledSize) {
        if (fitWidth) {
            scaledSize[1] = targetHeight;
            scaledSize[0] = (int) ((originalSize[0] * 1.0f / originalSize[1]) * scaledSize[1]);
        } else {
            scaledSize[0] = targetWidth;
            scaledSize[1] = (int) ((originalSize[1] * 1.0f / originalSize[0]) * scaledSize[0]);
        }
    }

    public void setSize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        computeSize(originalSize, scaledSize);
    }

    public File getFile() {
        return file;
    }

    public int getIndex() {
        return index;
    }

    public String getFileName() {
        return fileName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setShowSubtitles(boolean showSubtitles) {
        this.showSubtitles = showSubtitles;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCheckedChange(boolean checked) {

    }

    @Override
    public void onRemove() {
        // Removes this card at its bound position, then announces the file name so selection rows
        // uncheck it.
        adapter.removeAt(position);
        EventBus.getDefault().post(new SubtitleRemoveEvent(fileName));
    }

    @Override
    public void onMoveUp() {
        // Swaps with the neighbour only when one exists; the first row ignores move-up and the
        // last ignores move-down.
        if (position >= 1) {
            adapter.swap(position, position - 1);
        }
    }

    @Override
    public void onMoveDown() {
        if (position < adapter.getItemCount() - 1) {
            adapter.swap(position, position + 1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubTitlePreviewUnCheckEvent(SubtitleUncheckEvent event) {
        if (TextUtils.equals(event.getFileName(), fileName)) {
            Log.i("SubtitlePreview", position + "===SubTitlePreviewCheckEvent==" + fileName);
            adapter.removeAt(position);
            EventBus.getDefault().post(new SubtitleRemoveEvent(fileName));
        }
    }

    @Override
    public void bind(SubtitlePreviewHolder holder, int position, int itemCount) {
        super.bind(holder, position, itemCount);
        holder.loadThumbnail(file.getAbsolutePath(), scaledSize[0], scaledSize[1]).setActionListener(this).setControlsVisible(showSubtitles);
        holder.getDragIcon().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN on the drag handle starts a drag and is consumed, so the strip
                // still scrolls from the rest of the card.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragHelper.startDrag(holder.getViewHolder());
                    return true;
                }
                return false;
            }
        });
    }
}
