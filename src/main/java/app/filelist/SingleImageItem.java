/*
 * Shows one image in a selection card with a check mark, scaling it to fit a target box. Checking
 * posts SubtitleAddEvent with the file and row position and unchecking posts SubtitleUncheckEvent
 * by name; a SubtitleRemoveEvent for the same name clears the check. The instance registers on the
 * default EventBus when built and unregisters in onRecycle, and bind reapplies size, check state
 * and card visibility.
 */
package app.filelist;

import android.text.TextUtils;
import android.view.View;

import adapter.BaseItem;
import app.event.SubtitleAddEvent;
import app.event.SubtitleRemoveEvent;
import app.event.SubtitleSelectEvent;
import app.event.SubtitleUncheckEvent;
import app.holder.FileListHolder;
import app.mediacache.MediaFileUtils;
import app.preview.SubtitleSelectItemHolder;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SingleImageItem extends BaseItem<SubtitleSelectItemHolder> implements FileListHolder.ItemActionListener, SubtitleSelectItemHolder.SelectItemListener {
    private File file;
    private int originalWidth;
    private int originalHeight;

    private int[] originalSize;
    private int[] scaledSize;
    private int targetWidth;
    private int targetHeight;
    private boolean showSubtitles;
    private String fileName;
    private boolean fitWidth;
    private boolean fitWidthMode;
    private SubtitleSelectItemHolder viewHolder;

    public SingleImageItem(File file, int targetWidth, int targetHeight, boolean checked, boolean fitWidthMode, boolean showSubtitles) {
        super(SubtitleSelectItemHolder.class);
        this.file = file;
        // fitWidth holds the card's check state, set by a tap, applied in bind and cleared by the
        // remove event.
        this.fitWidth = checked;
        this.showSubtitles = showSubtitles;
        this.fitWidthMode = fitWidthMode;
        originalSize = MediaFileUtils.readImageSize(file);
        scaledSize = new int[2];
        if (fitWidthMode) {
            originalWidth = originalSize[0];
        } else {
            originalHeight = originalSize[1];
        }
        setSize(targetWidth, targetHeight);
        EventBus.getDefault().register(this);
        fileName = file.getName();
    }

    /**
     * Reads from originalSize through local copies, so a zero width or height throws
     * ArithmeticException. With a 720x1280 target, a 1000x2000 image becomes 640x1280 and a
     * 2000x1000 image 720x360; with a 1280x720 target, 1000x2000 becomes 360x720 and 4000x1000
     * becomes 1280x320.
     */
    public void setSize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        int originalWidth = originalSize[0];
        int originalHeight = originalSize[1];

        // Integer math. For a portrait target, tall images whose width then fits fill the height
        // and all others fill the width.
        if (targetWidth < targetHeight) {//竖屏
            if (originalWidth < originalHeight && originalWidth * targetHeight / originalHeight <= targetWidth) {
                scaledSize[0] = originalWidth * targetHeight / originalHeight;
                scaledSize[1] = targetHeight;
            } else {
                scaledSize[1] = originalHeight * targetWidth / originalWidth;
                scaledSize[0] = targetWidth;
            }

        } else {
            // Width the image would have at full target height; used when it fits, otherwise the
            // width is filled instead.
            int fitHeightWidth = targetHeight * originalWidth / originalHeight;
            if (fitHeightWidth <= targetWidth) {
                scaledSize[0] = fitHeightWidth;
                scaledSize[1] = targetHeight;
            } else {
                scaledSize[0] = targetWidth;
                scaledSize[1] = originalHeight * targetWidth / originalWidth;
            }
        }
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
        this.fitWidth = checked;
    }

    @Override
    public void onItemLongPress(View v, boolean clicked) {
        if (clicked) {
            EventBus.getDefault().post(new SubtitleSelectEvent(fileName));
        }
    }

    @Override
    public void onItemClick(View v, boolean checked) {
        // Stored before posting so a later bind shows the tapped state.
        fitWidth = checked;
        if (checked) {
            EventBus.getDefault().post(new SubtitleAddEvent(file, position));
        } else {
            EventBus.getDefault().post(new SubtitleUncheckEvent(fileName));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubTitlePreviewRemoveEvent(SubtitleRemoveEvent event) {
        // Only a removal for this card's file name clears the check, on the holder too when bound.
        if (TextUtils.equals(fileName, event.getFileName())) {
            if (null != viewHolder) {
                viewHolder.setChecked(false);
            }
            fitWidth = false;
        }
    }

    @Override
    public void bind(SubtitleSelectItemHolder holder, int position, int itemCount) {
        super.bind(holder, position, itemCount);
        viewHolder = holder;
        holder.setImage(file.getAbsolutePath(), scaledSize[0], scaledSize[1]).setChecked(fitWidth).setCardVisible(showSubtitles);
        holder.setListener(this);
    }
}
