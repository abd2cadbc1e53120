/*
 * Menu item that opens the selected picture for editing. onSelect reads the image size through
 * MediaInfoCache; a still image opens in RemoteActivity's remote mode, while a GIF goes to
 * editGif, which reads its frame times and opens frame mode. Both reads may finish later through a
 * callback, so the loading indicator goes on while waiting and off when the callback runs.
 */
package app.webtools;

import android.text.TextUtils;

import app.mediacache.MediaInfoCache;
import app.picker.item.BaseVideoItem;
import app.util.AnalyticsHelper;
import app.util.FileUtil;
import app.util.ResultTask;
import app.video.VideoUtils;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.ImgInfo;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.remote.RemoteActivity;

import java.io.File;
import java.util.List;

public class PicEditTool extends BaseVideoItem {

    public PicEditTool() {
        super(R.drawable.ta_base_ic_edit, R.string.ta_tools_pic_edit);
    }

    @Override
    protected void onVideoLoaded(VideoInfo videoInfo) {

    }

    @Override
    public void onSelect() {
        // Without a selected file path only a hint is shown.
        if (media == null || TextUtils.isEmpty(media.getPath())) {
            host.showMessageRes(R.string.ta_photo_selected_tips);
            return;
        }
        final File file = new File(media.getPath());
        // A false return means the info is not ready yet; the indicator goes on, and the callback
        // switches it off on each of its paths.
        boolean loaded = MediaInfoCache.loadImageInfo(file, new ResultTask<ImgInfo>() {
            @Override
            public void execute() {
                if (getResult() != null) {
                    ImgInfo info = getResult();
                    // Only a positive width and height are accepted; anything else shows the
                    // unsupported message.
                    if (info.getWidth() > 0 && info.getHeight() > 0) {
                        VideoInfo videoInfo = new VideoInfo();
                        videoInfo.setWidth(info.getWidth());
                        videoInfo.setHeight(info.getHeight());
                        videoInfo.setRealPath(info.getPath());
                        videoInfo.setPath(info.getPath());
                        videoInfo.setFileSize(file.length());
                        videoInfo.setLastModified(file.lastModified());
                        // This branch turns the indicator off before editGif, which may switch it
                        // on again while frame times load, and returns so the line at the end does
                        // not clear that.
                        if (FileUtil.isGifFile(file)) {
                            videoInfo.setGlType(3);
                            videoInfo.setBitrate((int) (VideoUtils.MEGA_BITS + 1024L));
                            host.onLoadingChanged(false);
                            editGif(videoInfo);
                            return;
                        } else {
                            videoInfo.setGlType(4);
                            AnalyticsHelper.logEvent("点击图片剪辑");
                            RemoteActivity.startRemoteMode(host.getActivity(), videoInfo);
                        }
                    } else {
                        host.showMessageRes(R.string.base_not_supoort);
                    }
                }
                host.onLoadingChanged(false);
            }
        });
        if (!loaded) {
            host.onLoadingChanged(true);
        }
    }

    /**
     * Fills in duration, frame count and frame delay from the GIF's frame times, taken from the
     * cache at once or through the request's callback later; both paths compute the same values.
     */
    private void editGif(final VideoInfo info) {
        File file = new File(media.getPath());
        MediaInfoCache.InfoRequest infoRequest = new MediaInfoCache.InfoRequest(file, new ResultTask<List<Long>>() {
            @Override
            public void execute() {
                if (getResult() != null) {
                    List<Long> result = getResult();
                    AnalyticsHelper.logEvent("点击GIF编辑");
                    info.setDuration(result.get(result.size() - 1) / 1000);
                    info.setFrameCount(result.size());
                    info.setGifFrameDelay(result.get(0) / 1000);
                    RemoteActivity.startFrameMode(host.getActivity(), info, 108);
                }
                host.onLoadingChanged(false);
            }
        });
        // null while the frame times are still being read; the callback above then finishes the work
        List<Long> frameDelays = MediaInfoCache.getInstance().getFrameTimes(infoRequest);
        if (frameDelays == null) {
            host.onLoadingChanged(true);
        } else {
            AnalyticsHelper.logEvent("点击GIF编辑");
            // The last entry divided by 1000 is the duration and the first the frame delay; with
            // times 100000, 200000 and 300000 the duration is 300, the count 3 and the delay 100.
            info.setDuration(frameDelays.get(frameDelays.size() - 1) / 1000);
            info.setFrameCount(frameDelays.size());
            info.setGifFrameDelay(frameDelays.get(0) / 1000);
            RemoteActivity.startFrameMode(host.getActivity(), info, 108);
        }
    }


}
