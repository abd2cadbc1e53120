/*
 * List item that shows an icon and a title in a video view and, on selection, checks the chosen
 * video before handing it to a subclass. onSelect loads video information through the media cache
 * and shows a loading state while waiting. It then rejects videos with no size or no frame times
 * and passes usable ones to onVideoLoaded. setMedia must be called first, or selection only shows
 * a tip.
 */
package app.picker.item;

import adapter.BaseItem;

import android.text.TextUtils;

import app.mediacache.MediaInfoCache;
import app.video.VideoUtils;
import app.util.ResultTask;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import views.VideoView;

import app.file.FileEntry;

import java.io.File;
import java.util.List;

public abstract class BaseVideoItem extends BaseItem<VideoView> implements VideoView.Listener {
    private int iconRes;
    private int titleRes;
    protected FileEntry media;

    public BaseVideoItem(int iconRes, int titleRes) {
        super(VideoView.class);
        this.iconRes = iconRes;
        this.titleRes = titleRes;
    }

    @Override
    public void bind(VideoView view, int position, int size) {
        super.bind(view, position, size);
        // Registering this item as listener on each bind makes the recycled view report to the
        // item currently bound.
        view.setListener(this).setIcon(iconRes).setTitle(titleRes);
    }

    public void setMedia(FileEntry entry) {
        this.media = entry;
    }

    protected abstract void onVideoLoaded(VideoInfo videoInfo);

    @Override
    public void onSelect() {
        // Copying the field means the running task keeps checking this entry even if setMedia is
        // called again meanwhile.
        final FileEntry entry = this.media;
        if (entry == null || TextUtils.isEmpty(entry.getPath())) {
            host.showMessageRes(R.string.ta_video_selected_tips);
            return;
        }

        final File file = new File(entry.getPath());

        // When the info is not ready yet, show progress until the task reports back
        if (!MediaInfoCache.loadVideoInfo(file, new ResultTask<VideoInfo>() {
            @Override
            public void execute() {
                // A null result skips both messages but still turns loading off below.
                if (getResult() != null) {
                    VideoInfo videoInfo = getResult();
                    List<Long> frameTimes = MediaInfoCache.getInstance().getFrameTimes(new MediaInfoCache.InfoRequest(file));
                    // Width or height of zero or less, or a null or empty frame-time list, marks
                    // the video as unsupported.
                    if (videoInfo.getWidth() <= 0 || videoInfo.getHeight() <= 0 || frameTimes == null || frameTimes.size() <= 0) {
                        host.showMessageRes(R.string.base_not_supoort);
                    } else {
                        onVideoLoaded(videoInfo);
                    }
                }
                // Loading is switched off in every outcome of the task.
                host.onLoadingChanged(false);
            }
        })) {
            // A static progress listener is pointed at this host's holder before the loading state
            // is shown.
            VideoUtils.progressListener = host.getHolder();
            host.onLoadingChanged(true);
        }
    }

}
