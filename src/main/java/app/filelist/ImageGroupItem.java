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
import app.preview.SubtitleSelectionHolder;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows three images side by side in one selection row, each with its own check card, scaling them
 * either to a shared height or to shares of a total height. The files and checkStates arrays are
 * indexed 0 to 2, so at least three files are needed. A check posts SubtitleAddEvent with the file
 * and row position, an uncheck posts SubtitleUncheckEvent by name, and a SubtitleRemoveEvent for
 * one of the names clears that slot. The instance registers on the default EventBus when built and
 * unregisters in onRecycle.
 */
public class ImageGroupItem extends BaseItem<SubtitleSelectionHolder> implements FileListHolder.ItemActionListener, SubtitleSelectItemHolder.SelectItemListener {
    private File[] files;
    private int totalWidth;
    private int totalHeight;

    private int[] sizeFirst;
    private int[] sizeSecond;
    private int[] sizeThird;
    private int[] scaledFirst;
    private int[] scaledSecond;
    private int[] scaledThird;
    private int targetWidth;
    private int targetHeight;
    private boolean showSubtitles;
    /**
     * The caller's array is written in place, so check changes made here are visible through the
     * reference it passed.
     */
    private boolean[] checkStates;
    private String[] fileNames;
    private boolean fitWidthMode;
    private boolean fitWidth;
    private SubtitleSelectionHolder viewHolder;

    public ImageGroupItem(File[] files, int targetWidth, int targetHeight, boolean[] checkStates, boolean fitWidthMode, boolean showSubtitles) {
        super(SubtitleSelectionHolder.class);
        this.files = files;
        this.checkStates = checkStates;
        this.showSubtitles = showSubtitles;
        this.fitWidthMode = fitWidthMode;
        sizeFirst = MediaFileUtils.readImageSize(files[0]);
        sizeSecond = MediaFileUtils.readImageSize(files[1]);
        sizeThird = MediaFileUtils.readImageSize(files[2]);
        scaledFirst = new int[2];
        scaledSecond = new int[2];
        scaledThird = new int[2];
        // Only the total along the layout axis is filled; the other total stays 0 and is not read
        // in that mode.
        if (fitWidthMode) {
            totalWidth = sizeFirst[0] + sizeSecond[0] + sizeThird[0];
        } else {
            totalHeight = sizeFirst[1] + sizeSecond[1] + sizeThird[1];
        }
        setSize(targetWidth, targetHeight);
        EventBus.getDefault().register(this);
        fileNames = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            fileNames[i] = files[i].getName();
        }
    }

    /**
     * In the height-share branch each image takes originalHeight / totalHeight of targetHeight,
     * clamped so the width fits targetWidth, and the second and third then take the first image's
     * width. For heights 600, 300 and 300 and a targetHeight of 1200 the shares are 600, 300 and
     * 300. An image with zero height keeps its previous scaled size.
     */
    private void computeSize(int[] originalSize, int[] scaledSize) {
        if (fitWidthMode) {//自动缩放图片大小，适应总宽度
            scaledSize[1] = targetHeight;
            scaledSize[0] = (int) ((originalSize[0] * 1.0f / originalSize[1]) * scaledSize[1]);
        } else {//宽度按比例缩小
            if (originalSize[1] > 0) {
                scaledSize[1] = (int) ((originalSize[1] * 1.0f / totalHeight) * targetHeight);
                scaledSize[0] = (int) ((originalSize[0] * 1.0f / originalSize[1]) * scaledSize[1]);
                if (scaledSize[0] > targetWidth) {
                    scaledSize[0] = targetWidth;
                    scaledSize[1] = (int) ((originalSize[1] * 1.0f / originalSize[0]) * scaledSize[0]);
                }
                // When the first image is computed scaledSize is scaledFirst itself, so this only
                // changes the second and third; scaledFirst must therefore be computed first.
                if (scaledSize[0] != scaledFirst[0]) {
                    scaledSize[0] = scaledFirst[0];
                }
            }
        }
    }

    public void setSize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        // Order matters: scaledFirst is read when the other two are computed and by the width
        // adjustment below.
        computeSize(sizeFirst, scaledFirst);
        computeSize(sizeSecond, scaledSecond);
        computeSize(sizeThird, scaledThird);
        if (fitWidthMode) {
            // When the three widths at full height overflow, the first takes its share of
            // totalWidth and the others match its height: a first image 800x600 out of a total
            // width of 2000 with targetWidth 1000 becomes 400x300, and the others get height 300
            // with widths by aspect.
            if (scaledFirst[0] + scaledSecond[0] + scaledThird[0] > this.targetWidth) {
                scaledFirst[0] = (int) ((sizeFirst[0] * 1.0f / totalWidth) * targetWidth);
                scaledFirst[1] = (int) ((sizeFirst[1] * 1.0f / sizeFirst[0]) * scaledFirst[0]);
                scaledSecond[1] = scaledFirst[1];
                scaledThird[1] = scaledSecond[1];
                scaledSecond[0] = (int) ((sizeSecond[0] * 1.0f / sizeSecond[1]) * scaledSecond[1]);
                scaledThird[0] = (int) ((sizeThird[0] * 1.0f / sizeThird[1]) * scaledThird[1]);
            }
        }
    }

    public void setShowSubtitles(boolean showSubtitles) {
        this.showSubtitles = showSubtitles;
    }

    /**
     * Any view that is not the first or second card's check card maps to 2; viewHolder must have
     * been set by bind.
     */
    private int indexOfCheckBox(View checkbox) {
        if (checkbox == viewHolder.getPreview0().getCheckCard()) {
            return 0;
        } else if (checkbox == viewHolder.getPreview1().getCheckCard()) {
            return 1;
        } else {
            return 2;
        }
    }

    private int indexOfButton(View button) {
        if (button == viewHolder.getPreview0().getCardView()) {
            return 0;
        } else if (button == viewHolder.getPreview1().getCardView()) {
            return 1;
        } else {
            return 2;
        }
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
            EventBus.getDefault().post(new SubtitleSelectEvent(fileNames[indexOfButton(v)]));
        }
    }

    @Override
    public void onItemClick(View v, boolean checked) {
        // Records the slot's state before posting, so a row rebound later shows the same check.
        int index = indexOfCheckBox(v);
        checkStates[index] = checked;
        if (checked) {
            EventBus.getDefault().post(new SubtitleAddEvent(files[index], position));
        } else {
            // A drag card with this name removes itself and posts SubtitleRemoveEvent, which
            // returns here and clears the same slot.
            EventBus.getDefault().post(new SubtitleUncheckEvent(fileNames[index]));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubTitlePreviewRemoveEvent(SubtitleRemoveEvent event) {
        // Only the first slot whose name matches is cleared; the holder is updated when this row
        // has been bound.
        for (int i = 0; i < fileNames.length; i++) {
            if (TextUtils.equals(fileNames[i], event.getFileName())) {
                if (null != viewHolder) {
                    viewHolder.getItem(i).setChecked(false);
                }
                checkStates[i] = false;
                break;
            }
        }
    }

    @Override
    public void bind(SubtitleSelectionHolder holder, int position, int itemCount) {
        super.bind(holder, position, itemCount);
        viewHolder = holder;
        holder.setPreview0Image(files[0].getAbsolutePath(), scaledFirst[0], scaledFirst[1])
                .setPreview1Image(files[1].getAbsolutePath(), scaledSecond[0], scaledSecond[1])
                .setPreview2Image(files[2].getAbsolutePath(), scaledThird[0], scaledThird[1])
                .setCheckedStates(checkStates).setAllChecked(showSubtitles);
        holder.getPreview0().setListener(this);
        holder.getPreview1().setListener(this);
        holder.getPreview2().setListener(this);

    }
}
