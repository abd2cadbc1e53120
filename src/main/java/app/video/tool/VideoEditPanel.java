/*
 * Assembles the video-edit screen from four tool presenters that share one player and one video
 * description. The frame tool builds the export parameters and has the crop and rotate tools
 * registered as its frame listeners. getFrameSelect asks it for the final parameters. rebind moves
 * every tool onto a newly inflated view and passes the current parameters to the crop tool.
 */
package app.video.tool;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import app.base.ActivityDelegate;
import app.media.VideoEditParam;
import app.preview2.BottomBarPresenter;
import app.preview2.CropPresenter;
import app.preview2.RotatePanel;
import app.video.VideoPlayer;

import app.panel.BasePanel;

public class VideoEditPanel extends BasePanel {

    private View view;
    private GLSurfaceView glView;
    private LinearLayout toolRoot;
    private VideoPlayer videoPlayer;
    private BottomBarPresenter slideTool;
    private FrameExportPanel frameTool;
    private CropPresenter areaTool;
    private RotatePanel timelineTool;
    private VideoInfo videoInfo;

    public VideoEditPanel(ActivityDelegate delegate, View _view, VideoPlayer videoPlayer, VideoInfo videoInfo) {
        super(delegate);
        view = _view;
        this.videoPlayer = videoPlayer;
        this.videoInfo = videoInfo;
        glView = view.findViewById(R.id.glView);
        toolRoot = view.findViewById(R.id.toolRoot);

        delegate.putExtra("ARG_WORK_TYPE", 109);

        toolRoot = view.findViewById(R.id.toolRoot);

        slideTool = new BottomBarPresenter(delegate, (ViewGroup) view, videoPlayer, videoInfo);
        frameTool = new FrameExportPanel(delegate, (ViewGroup) view, videoPlayer, videoInfo);
        areaTool = new CropPresenter(delegate, toolRoot, videoPlayer, videoInfo);
        timelineTool = new RotatePanel(delegate, toolRoot, videoPlayer, videoInfo);
        //注册滑动监听
        frameTool.addFrameListener(areaTool);
        frameTool.addFrameListener(timelineTool);

    }

    public VideoEditParam getFrameSelect() {
        return frameTool.buildExportTask();
    }

    public void rebind(View _view, VideoEditParam editParam) {
        view = _view;
        toolRoot = view.findViewById(R.id.toolRoot);
        // The crop and rotate tools attach to the toolRoot container of the new view, while the
        // frame and bottom-bar tools take the whole view.
        areaTool.rebindCropView(toolRoot, editParam);
        timelineTool.refresh(toolRoot);
        frameTool.rebindViews((ViewGroup) _view);

        slideTool.rebindToolbar((ViewGroup) view);
    }
}
