/*
 * Grid item for one picked image or video: binds the thumbnail, checked state, description and GIF
 * badge into a media view. Selection lives in the selected field. Changes from the view arrive
 * through onSelectChanged, and the owner's callback fires only when an item becomes selected.
 * Descriptions are read lazily from the media info cache and reused once found.
 */
package app.picker.item;

import adapter.BaseItem;

import android.text.TextUtils;
import android.view.View;

import app.callback.Callback;
import app.mediacache.MediaInfoCache;
import app.util.FileUtil;
import app.util.ResultTask;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.ImgInfo;
import cn.com.garnolio.tailor.model.VideoInfo;

import views.MediaView;

import app.file.FileEntry;

import java.io.File;

public class MediaItem extends BaseItem<MediaView> implements MediaView.Listener {
    private FileEntry media;
    private Callback listener;
    private boolean selected;
    private boolean isVideo;
    private String cachedDescription;
    private boolean showGif;

    private int thumbSize;

    public MediaItem(FileEntry file, boolean isVideo, int imageItemPex, Callback listener) {
        super(MediaView.class);
        this.media = file;
        this.listener = listener;
        thumbSize = imageItemPex;
        this.isVideo = isVideo;
        // Videos never get the GIF badge, even with a GIF file name.
        this.showGif = !isVideo && FileUtil.isGifName(file.getName());
    }

    public File getFile() {
        return new File(media.getPath());
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // The view state is pushed only when data is non-null.
        if (data != null) {
            data.setChecked(selected);
        }
    }

    @Override
    public void onAttach(View cover) {
        // An already selected item ignores attach; otherwise the toggle is posted to the cover
        // view's queue and runs after the current event.
        if (selected) {
            return;
        }
        cover.post(new ResultTask() {
            @Override
            public void execute() {
                // Since this runs only when the item was unselected, the flip selects it and then
                // reports true, which triggers the callback.
                setSelected(!isSelected(MediaItem.this));
                onSelectChanged(isSelected(MediaItem.this));
            }
        });
    }

    @Override
    public void onSelectChanged(boolean selected) {
        this.selected = selected;
        // Deselection only updates the field; the callback never hears about it.
        if (listener != null && selected) {
            listener.dispatch(this, media);
        }
    }

    @Override
    public void bind(MediaView x, int position, int size) {
        super.bind(x, position, size);
        x.setImage(media.getUri()).setChecked(selected).setCheckable(true).setDescription(loadDescription()).setBadgeIcon(showGif ? R.drawable.ta_base_ic_gif : 0).setListener(this);
        // Zero or a negative size keeps the view's own dimensions.
        if (thumbSize > 0) {
            x.setSize(thumbSize, thumbSize);
        }
    }

    private String loadDescription() {
        // A null or empty description is looked up again on every bind, so a description cached
        // later still appears; this may return null.
        if (TextUtils.isEmpty(cachedDescription)) {
            if (isVideo) {
                VideoInfo videoInfo = MediaInfoCache.getInstance().getVideoInfo(new File(media.getPath()));
                if (videoInfo != null) {
                    cachedDescription = videoInfo.getDes();
                }
            } else {
                ImgInfo imgInfo = MediaInfoCache.getInstance().getImageInfo(new File(media.getPath()));
                if (imgInfo != null) {
                    cachedDescription = imgInfo.getDes();
                }
            }
        }
        return cachedDescription;
    }

    static boolean isSelected(MediaItem item) {
        return (item.selected);
    }
}
