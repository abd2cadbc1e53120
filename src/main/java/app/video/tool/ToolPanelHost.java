/*
 * Builds the tool panels for one editing screen from the intent's work type and registers each as
 * a configuration listener on a FrameExportPanel, so one export tap collects all their settings.
 * Registration order is the order in which the listeners touch the builder: the type-specific
 * panel first, then trim (or audio mute for type 106), with crop and rotate last. refreshToolViews
 * reattaches the same panel objects to a new view tree, following the constructor's type branches
 * so it touches only panels that exist.
 */
package app.video.tool;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import app.base.ActivityDelegate;
import app.media.VideoEditParam;
import app.preview2.AudioMutePresenter;
import app.preview2.BottomBarPresenter;
import app.preview2.CropPresenter;
import app.preview2.RotatePanel;
import app.preview2.TrimPanel;
import app.video.VideoPlayer;

import app.panel.BasePanel;

public class ToolPanelHost extends BasePanel {
    private VideoPlayer editor;
    private int frameType;
    private VideoInfo videoInfo;

    private SubtitleAreaTool subtitlePanel;
    private SlidePanel videoFramePanel;
    private GifSpeedPanel gifPanel;
    private CropPresenter cropPresenter;
    private RotatePanel rotatePanel;
    private TrimPanel trimPanel;
    private AudioMutePresenter audioMutePresenter;
    private FrameExportPanel exportPanel;
    private LinearLayout toolRoot;
    private View rootView;
    private BottomBarPresenter bottomBarPresenter;

    public ToolPanelHost(ActivityDelegate delegate, View rootView, VideoPlayer editor, VideoInfo videoInfo) {
        super(delegate);
        this.rootView=rootView;
        this.editor = editor;
        this.videoInfo = videoInfo;
        frameType = delegate.getActivity().getIntent().getIntExtra("KEY_FRAME_TYPE", 100);
        toolRoot=rootView.findViewById(R.id.toolRoot);
        // Published before the panels are created, because GifSpeedPanel reads ARG_WORK_TYPE in
        // its constructor.
        delegate.putExtra("ARG_WORK_TYPE", frameType);
        bottomBarPresenter=new BottomBarPresenter(delegate,(ViewGroup) rootView,editor,videoInfo);
        // Created before the tool panels so each can be registered on it; it binds against the
        // whole root view, while the panels use toolRoot.
        exportPanel = new FrameExportPanel(delegate,(ViewGroup) rootView, editor, videoInfo);
        // Type 101 gets the subtitle tool, 102 and 108 get the GIF speed panel and 100 gets the
        // slide panel; other types get none.
        if (frameType == 101) {
            subtitlePanel = new SubtitleAreaTool(delegate, toolRoot, editor, videoInfo);
            exportPanel.addFrameListener(subtitlePanel);
        } else if (frameType == 102 || frameType == 108) {
            gifPanel = new GifSpeedPanel(delegate, toolRoot, editor, videoInfo);
            exportPanel.addFrameListener(gifPanel);
        } else if (frameType == 100) {
            videoFramePanel = new SlidePanel(delegate, toolRoot, editor, videoInfo);
            exportPanel.addFrameListener(videoFramePanel);
        }
        // Type 106 has no trim panel; every other type stores it as ARG_TIME_SPLIT, which
        // GifSpeedPanel reads when play is toggled.
        if(frameType!=106) {
            trimPanel = new TrimPanel(delegate, toolRoot, editor, videoInfo);
            delegate.putExtra("ARG_TIME_SPLIT", trimPanel);
            exportPanel.addFrameListener(trimPanel);
        }
        cropPresenter = new CropPresenter(delegate, toolRoot, editor, videoInfo);
        rotatePanel = new RotatePanel(delegate, toolRoot, editor, videoInfo);
        if (frameType == 106) {
            audioMutePresenter=new AudioMutePresenter(delegate,toolRoot,editor,videoInfo);
            exportPanel.addFrameListener(audioMutePresenter);
        }
        // Crop and rotate register last, so their builder settings are applied after all the
        // others.
        exportPanel.addFrameListener(cropPresenter);
        exportPanel.addFrameListener(rotatePanel);
    }

    /**
     * Runs the same listener pass and fitting that the export button uses.
     */
    public VideoEditParam buildExportTask() {
        return exportPanel.buildExportTask();
    }

    public void refreshToolViews(View rootView,VideoEditParam params) {
        this.rootView = rootView;
        toolRoot = rootView.findViewById(R.id.toolRoot);
        if (frameType == 101) {
            subtitlePanel.rebind(toolRoot);
        } else if (frameType == 102 || frameType == 108) {
            gifPanel.rebind(toolRoot);
        } else if (frameType == 100) {
            videoFramePanel.rebind(toolRoot);
        }

        // Same condition as construction: trimPanel exists exactly when audioMutePresenter does
        // not.
        if (frameType != 106) {
            trimPanel.refresh(toolRoot);
        }else {
            audioMutePresenter.rebindAudioMute(toolRoot);
        }
        cropPresenter.rebindCropView(toolRoot, params);
        rotatePanel.refresh(toolRoot);
        // The export panel and the bottom bar bind to the whole root, as in the constructor.
        exportPanel.rebindViews((ViewGroup) rootView);
        bottomBarPresenter.rebindToolbar((ViewGroup) rootView);
    }
}
