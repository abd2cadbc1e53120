/*
 * Builds the tool grid of the video tab. load fills the shared tools list with eight tiles: edit,
 * cut, three frame tools, screen and camera recording, and a web-folder tile. It then gives them
 * to a 4-column grid adapter on the RecyclerView. As a Callback, dispatch forwards the chosen
 * media entry to every tile and the folder path to the web-folder tile. Because both methods use
 * the same list, dispatch reaches tiles only after load has filled it.
 */
package lorlatra.loader;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;

import app.base.ActivityDelegate;
import app.callback.Callback;
import app.file.FileEntry;
import app.picker.item.BaseVideoItem;
import app.picker.item.MediaItem;
import app.webtools.WebFolderTool;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.record.RecordActivity;
import cn.com.garnolio.tailor.video.remote.RemoteActivity;
import cn.com.garnolio.tailor.video.screencap.ScreenCaptureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Tool grid of the video tab (R.id.toolsRecyclerView). The video picked in the list above is
 * handed to every tile through dispatch; the recording tiles need no video.
 */
public class ToolsLoader implements Callback {
    private final ActivityDelegate presenter;
    private final RecyclerView toolsList;
    private final List<BaseItem> tools = new ArrayList<>();
    private WebFolderTool webFolderTool;

    public ToolsLoader(ActivityDelegate presenter, View root) {
        this.presenter = presenter;
        // Only the RecyclerView is looked up here; the layout manager and adapter are not attached
        // until load runs.
        this.toolsList = root.findViewById(R.id.toolsRecyclerView);
    }

    /**
     * Editor tiles open RemoteActivity, which loads the frame times and opens the editor in the
     * remote process: edit type 1 full edit, 2 cut; frame types 100 images, 101 subtitles, 102 GIF.
     */
    public void load() {
        // Clearing first keeps a repeated load from adding a second copy of every tile.
        tools.clear();
        tools.add(new EditTool(R.drawable.ta_base_ic_edit, R.string.ta_tools_video_edit, 1));
        tools.add(new EditTool(R.drawable.ta_base_ic_cut, R.string.ta_tools_video_cut, 2));
        tools.add(new FrameTool(R.drawable.ta_base_ic_video_2_img, R.string.ta_tools_video_2_img, 100));
        tools.add(new FrameTool(R.drawable.ta_base_ic_subtitles2, R.string.ta_tools_video_subtitles, 101));
        tools.add(new FrameTool(R.drawable.ta_base_ic_gif, R.string.ta_tools_video_2_gif, 102));
        // Tapping this tile opens screen capture straight from the host activity; onVideoLoaded is
        // left empty because this tile never opens a loaded video.
        tools.add(new BaseVideoItem(R.drawable.ta_base_ic_screen_record, R.string.ta_tools_screen_cap) {
            @Override
            protected void onVideoLoaded(VideoInfo videoInfo) {
            }

            @Override
            public void onSelect() {
                ScreenCaptureActivity.launch(host.getActivity());
            }
        });
        tools.add(new BaseVideoItem(R.drawable.ta_base_ic_camera, R.string.ta_tools_camera_record) {
            @Override
            protected void onVideoLoaded(VideoInfo videoInfo) {
            }

            @Override
            public void onSelect() {
                // Starts the camera recording screen directly from the tile's host activity, with
                // no video attached.
                host.getActivity().startActivity(new Intent(host.getActivity(), RecordActivity.class));
            }
        });
        // Also held in a field so that dispatch can pass it the selected folder.
        webFolderTool = new WebFolderTool(true);
        tools.add(webFolderTool);

        BaseRecyclerAdapter<BaseItem> adapter = new BaseRecyclerAdapter<>(presenter);
        // Four columns, so the eight tiles added above fill two rows.
        toolsList.setLayoutManager(new GridLayoutManager(presenter.getActivity(), 4));
        toolsList.setAdapter(adapter);
        adapter.replaceAll(tools, true);
    }

    @Override
    public void dispatch(MediaItem item, FileEntry entry) {
        // Every tile receives the same entry, not only the one that was tapped, so whichever tile
        // is tapped next works on the current selection.
        for (BaseItem tool : tools) {
            ((BaseVideoItem) tool).setMedia(entry);
        }
        if (webFolderTool != null) {
            // With a null entry the folder is cleared, with a null path and bucket id 0.
            webFolderTool.setFolder(entry != null ? entry.getPath() : null,
                    entry != null ? entry.getBucketId() : 0);
        }
    }

    private static class EditTool extends BaseVideoItem {
        /**
         * The edit type passed in load, 1 for full edit or 2 for cut.
         */
        private final int editType;

        EditTool(int icon, int title, int editType) {
            super(icon, title);
            this.editType = editType;
        }

        @Override
        protected void onVideoLoaded(VideoInfo videoInfo) {
            // Called once the video's info is loaded; the editType set in load goes to
            // RemoteActivity with it.
            RemoteActivity.startEditMode(host.getActivity(), videoInfo, editType);
        }
    }

    private static class FrameTool extends BaseVideoItem {
        /**
         * The frame type passed in load, 100, 101 or 102.
         */
        private final int frameType;

        FrameTool(int icon, int title, int frameType) {
            super(icon, title);
            this.frameType = frameType;
        }

        @Override
        protected void onVideoLoaded(VideoInfo videoInfo) {
            // Like EditTool, except the stored frame type goes to startFrameMode instead of an
            // edit type to startEditMode.
            RemoteActivity.startFrameMode(host.getActivity(), videoInfo, frameType);
        }
    }
}
