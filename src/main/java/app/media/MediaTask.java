/*
 * Builds the photo tab's tool grid and forwards the picked file to its tools. execute creates both
 * tools, lays them out in a four-column grid and fills the adapter. dispatch then passes each
 * picked entry to both tools. dispatch uses the tool fields that execute sets, so execute must run
 * first or dispatch throws a NullPointerException.
 */
package app.media;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;

import app.base.ActivityDelegate;
import app.callback.Callback;
import app.file.FileEntry;
import app.picker.item.MediaItem;
import app.webtools.PicEditTool;
import app.webtools.WebFolderTool;

import cn.com.garnolio.tailor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tool grid of the photo tab (R.id.toolsRecyclerView): picture edit and the folder download in
 * the web page. The image picked in the list above is handed on through dispatch.
 */
public class MediaTask implements Callback {
    private final ActivityDelegate presenter;
    private final RecyclerView toolsList;
    private PicEditTool picEditTool;
    private WebFolderTool webFolderTool;

    public MediaTask(ActivityDelegate presenter, View root) {
        this.presenter = presenter;
        this.toolsList = root.findViewById(R.id.toolsRecyclerView);
    }

    public void execute() {
        picEditTool = new PicEditTool();
        webFolderTool = new WebFolderTool(false);
        List<BaseItem> tools = new ArrayList<>();
        tools.add(picEditTool);
        tools.add(webFolderTool);

        BaseRecyclerAdapter<BaseItem> adapter = new BaseRecyclerAdapter<>(presenter);
        // With four columns, both tools share the first row.
        toolsList.setLayoutManager(new GridLayoutManager(presenter.getActivity(), 4));
        toolsList.setAdapter(adapter);
        adapter.replaceAll(tools, true);
    }

    @Override
    public void dispatch(MediaItem item, FileEntry entry) {
        picEditTool.setMedia(entry);
        webFolderTool.setMedia(entry);
        // A null entry is passed on as null media, a null path and bucket id 0.
        webFolderTool.setFolder(entry != null ? entry.getPath() : null,
                entry != null ? entry.getBucketId() : 0);
    }
}
