/*
 * Wraps one file as a row of a file grid, choosing its thumbnail, description and click action
 * from an integer list mode. For modes 101 and 103 the file is treated as a folder whose listed
 * image paths supply the thumbnail and image count; for other modes the file itself is the
 * thumbnail. bind pushes the cached state into a FileListHolder and registers this item as its
 * action listener. Clicks either open an editor or preview, load video info asynchronously, or
 * collect sibling items from the shared adapter to build an image preview list.
 */
package app.filelist;

import android.text.TextUtils;
import android.view.View;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.ImgInfo;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.VideoPlayActivity;
import cn.com.garnolio.tailor.video.frame.BitmapPreviewActivity;
import cn.com.garnolio.tailor.video.frame.VideoSubtitleEditActivity;

import adapter.BaseItem;
import app.holder.FileListHolder;
import app.mediacache.MediaFileUtils;
import app.mediacache.MediaInfoCache;
import app.resource.DrawableMapper;
import app.util.AppContext;
import app.util.FileUtil;
import app.util.ResultTask;

import java.io.File;
import java.util.ArrayList;

public class FileListItem extends BaseItem<FileListHolder> implements FileListHolder.ItemActionListener {
    private File file;
    private String path;
    private boolean checked;
    private int mode;
    private boolean allowEdit;
    private int position2;
    private String thumbPath;
    private String description;
    private int thumbSize;
    /**
     * Only filled in modes 101 and 103; its first entry becomes thumbPath and its size is shown in
     * the description.
     */
    private ArrayList<String> imagePaths;
    private boolean hasListener;
    /**
     * May be null; hasListener mirrors that and decides whether the holder shows the check box.
     */
    private PreviewCallback listener;

    public FileListItem(File file, boolean checked, int listMode, int size, PreviewCallback listener) {
        super(FileListHolder.class);
        path = file.getAbsolutePath();
        this.checked = checked;
        mode = listMode;
        this.file = file;
        this.listener = listener;
        hasListener = null != listener;
        // A negative size picks a third of the screen's short side in portrait, or a sixth of the
        // long side in landscape; for example 1080 gives 360 and 2400 gives 400.
        if (size < 0) {
            thumbSize = AppContext.isPortrait() ? AppContext.getShorterSide() / 3 : (int) (AppContext.getLongerSide() * 0.5f / 3);
        } else {
            this.thumbSize = size;
        }
        if (mode == 101 || mode == 103) {
            imagePaths = MediaFileUtils.listFilePaths(file);
            thumbPath = null != imagePaths && imagePaths.size() > 0 ? imagePaths.get(0) : null;
            // A folder that yields no image paths is deleted, and thumbPath stays null, so
            // hasNoImage keeps returning true for this item.
            if (hasNoImage()) {
                file.delete();
            }
        } else {
            thumbPath = path;
        }
    }

    /**
     * Computed lazily and cached in description, so the cache lookup runs once per item; if the
     * cache returns null the field stays empty and the lookup is retried on the next bind.
     */
    private String buildDescription() {
        if (TextUtils.isEmpty(description)) {
            if (mode == 100 || mode == 102) {
                ImgInfo info = MediaInfoCache.getInstance().getImageInfo(file);
                if (null != info) {
                    description = info.getDes();
                }
            } else if (mode == 101 || mode == 103) {
                ImgInfo info = MediaInfoCache.getInstance().getImageInfo(new File(thumbPath));
                if (null != info) {
                    // For example four images whose first is 1920x1080 give "4\n1920x1080".
                    description = imagePaths.size() + "\n" + info.getWidth() + "x" + info.getHeight();
                }
            } else if (mode == 105) {
                VideoInfo info = MediaInfoCache.getInstance().getVideoInfo(file);
                if (null != info) {
                    description = info.getDes();
                }
            }
        }
        return description;
    }

    @Override
    public void bind(FileListHolder h, int position, int itemCount) {
        super.bind(h, position, itemCount);
        // Stored separately from the base class's position so this item keeps the index it was
        // last bound at.
        position2 = position;
        h.setThumbnail(thumbPath).setChecked(checked).setListener(this).setCheckVisible(hasListener);
        h.setSize(thumbSize, thumbSize);
        h.setIcon(DrawableMapper.toDrawableRes(mode));
        h.setDescription(buildDescription());
    }

    public String getPath() {
        return path;
    }

    public boolean hasNoImage() {
        return TextUtils.isEmpty(thumbPath);
    }

    public void setChecked(boolean checked) {
        // Updates the bound holder when there is one; the stored flag is applied again on the next
        // bind.
        if (null != data) {
            data.setChecked(checked);
        }
        this.checked = checked;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    @Override
    public void onClick(View v) {
        if (mode == 103) {
            BitmapPreviewActivity.startPreviewWithSplicing(host.getActivity(), imagePaths, null, 0, true);
        } else if (mode == 101) {
            VideoSubtitleEditActivity.start(host.getActivity(), path);
        } else if (mode == 105) {
            // When loadVideoInfo returns true the loading indicator is shown here and the callback
            // hides it once info arrives.
            if (!MediaInfoCache.loadVideoInfo(new File(path), new ResultTask<VideoInfo>() {
                @Override
                public void execute() {
                    host.onLoadingChanged(false);
                    if (getResult() != null) {
                        VideoInfo info = getResult();
                        if (info.isWrongVideo()) {
                            // The error message, file deletion and removal of this row from the
                            // adapter run through postToUi.
                            host.postToUi(new ResultTask() {
                                @Override
                                public void execute() {
                                    host.showMessageRes(R.string.ta_video_error_delete);
                                    FileUtil.deletePath(info.getPath());
                                    adapter.remove(FileListItem.this);
                                }
                            });
                        } else {
                            VideoPlayActivity.launch(host.getActivity(), getResult());
                        }
                    }
                }
            })) {
                host.onLoadingChanged(true);
            }
        } else {
            // Walks every adapter item: previewImages holds only rows with this row's mode, while
            // checkedList holds checked rows of both mode 100 and 102. For rows A(100), B(102,
            // checked), C(100) with C tapped, previewImages is [A, C], selectedIndex 1 and
            // checkedList [B].
            int selectedIndex = 0;
            int count = adapter.getItemCount();
            ArrayList<String> previewImages = new ArrayList<>();
            ArrayList<String> checkedList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                BaseItem item = adapter.getItem(i);
                if (item instanceof FileListItem) {
                    FileListItem temp = (FileListItem) item;
                    if (temp.mode == 100 || temp.mode == 102) {
                        if (temp.mode == mode) {
                            previewImages.add(temp.getPath());
                            if (TextUtils.equals(path, temp.getPath())) {
                                selectedIndex = previewImages.size() - 1;
                            }
                        }
                        if (temp.checked) {
                            checkedList.add(temp.getPath());
                        }
                    }
                }
            }
            BitmapPreviewActivity.startPreviewWithSplicing(host.getActivity(), previewImages, checkedList, selectedIndex, allowEdit);
        }
    }

    @Override
    public void onCheckedChange(boolean checked) {
        // Keeps the flag in step with the holder so a later bind restores it, then reports the
        // change by path.
        this.checked = checked;
        if (listener != null) {
            listener.onCheckedChange(path, checked);
        }
    }

}
