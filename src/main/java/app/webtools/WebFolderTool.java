/*
 * Menu item that opens the download folder screen for one folder, passing the web mode flag given
 * at construction and the path and id set through setFolder.
 */
package app.webtools;

import app.picker.item.BaseVideoItem;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.download.DownloadFolderActivity;
import cn.com.garnolio.tailor.model.VideoInfo;

public class WebFolderTool extends BaseVideoItem {
    private boolean webMode;
    private String folderPath;
    private long folderId;

    public WebFolderTool(boolean webMode) {
        super(R.drawable.ta_base_ic_phonelink, R.string.ta_download_folder_in_web);
        this.webMode = webMode;
    }

    @Override
    protected void onVideoLoaded(VideoInfo videoInfo) {
    }

    /**
     * Until this is called, onSelect passes a null path and id 0.
     */
    public void setFolder(String path, long id) {
        this.folderPath = path;
        this.folderId = id;
    }

    @Override
    public void onSelect() {
        DownloadFolderActivity.launch(host.getActivity(), webMode, folderId, folderPath);
    }


}
