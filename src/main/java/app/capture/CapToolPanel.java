/*
 * Sets up the editing tools for a captured video and links them to export. The constructor creates
 * the bottom bar, export panel, crop, rotate and audio-mute presenters on the shared player and
 * video, and registers the last three with the export panel so every export request passes through
 * them. rebind hands a new root view to every presenter.
 */
package app.capture;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.base.ActivityDelegate;
import app.media.VideoEditParam;
import app.panel.BasePanel;
import app.preview2.AudioMutePresenter;
import app.preview2.BottomBarPresenter;
import app.preview2.CropPresenter;
import app.preview2.RotatePanel;
import app.video.VideoPlayer;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

public class CapToolPanel extends BasePanel {
    private GLSurfaceView glView;
    private LinearLayout toolRoot;
    private VideoInfo video;
    private View rootView;
    private VideoPlayer player;
    private BottomBarPresenter bottomBarPresenter;
    private CapExportPanel exportPanel;
    private CropPresenter cropPresenter;
    private RotatePanel rotatePanel;
    private AudioMutePresenter audioMutePresenter;

    public CapToolPanel(ActivityDelegate owner, View rootView, VideoPlayer player, VideoInfo video) {
        super(owner);
        this.rootView = rootView;
        this.player = player;
        this.video = video;
        this.glView = rootView.findViewById(R.id.glView);
        this.toolRoot = rootView.findViewById(R.id.toolRoot);
        owner.putExtra("ARG_WORK_TYPE", 106);
        initializePresenters(owner);
    }

    private void initializePresenters(ActivityDelegate owner) {
        toolRoot = rootView.findViewById(R.id.toolRoot);
        bottomBarPresenter = new BottomBarPresenter(owner, (ViewGroup) rootView, player, video);
        exportPanel = new CapExportPanel(owner, rootView, video);
        cropPresenter = new CropPresenter(owner, toolRoot, player, video);
        rotatePanel = new RotatePanel(owner, toolRoot, player, video);
        audioMutePresenter = new AudioMutePresenter(owner, toolRoot, player, video);
        // Registration order fixes the order in which these adjust the export builder: audio mute,
        // then crop, then rotate.
        exportPanel.addProcessor(audioMutePresenter);
        exportPanel.addProcessor(cropPresenter);
        exportPanel.addProcessor(rotatePanel);
    }

    public VideoEditParam buildExportRequest() {
        return exportPanel.createExportRequest();
    }

    /**
     * Used for a replaced view tree: the tool presenters get the new tool container, the export
     * panel and bottom bar take the whole root, and param goes only to the crop presenter.
     */
    public void rebind(View rootView, VideoEditParam param) {
        this.rootView = rootView;
        toolRoot = rootView.findViewById(R.id.toolRoot);
        audioMutePresenter.rebindAudioMute(toolRoot);
        cropPresenter.rebindCropView(toolRoot, param);
        rotatePanel.refresh(toolRoot);
        exportPanel.refreshExport((ViewGroup) rootView);
        bottomBarPresenter.rebindToolbar((ViewGroup) rootView);
    }
}
