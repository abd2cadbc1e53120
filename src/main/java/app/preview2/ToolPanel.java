/*
 * Creates the editing panels for one video and wires them into the export. It stores ARG_WORK_TYPE
 * before RotatePanel reads it and builds either a CutPresenter or a TrimPanel depending on
 * edit_type. A mute presenter is built only for videos with an audio track. Each panel is then
 * registered as an export modifier, and rebind hands the recreated views to every panel.
 */
package app.preview2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.base.ActivityDelegate;
import app.media.VideoEditParam;
import app.panel.BasePanel;
import app.video.VideoPlayer;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

public class ToolPanel extends BasePanel {

    private VideoInfo videoInfo;

    private TrimPanel trimPanel;
    private CropPresenter cropPresenter;
    private RotatePanel rotatePanel;
    private CutPresenter cutPresenter;
    private AudioMutePresenter audioMutePresenter;
    private BottomBarPresenter bottomBarPresenter;
    private ExportPanel exportPanel;

    private int editType;

    private View rootView;
    private LinearLayout toolRoot;
    private VideoPlayer host;


    public ToolPanel(ActivityDelegate delegate, View rootView, VideoPlayer host, VideoInfo videoInfo) {
        super(delegate);
        this.rootView = rootView;
        this.host = host;
        this.videoInfo = videoInfo;
        toolRoot = rootView.findViewById(R.id.toolRoot);

        // Must come before RotatePanel is built, since that constructor reads this value.
        delegate.putExtra("ARG_WORK_TYPE", 105);

        editType = delegate.getIntent().getIntExtra("edit_type", 1);

        bottomBarPresenter = new BottomBarPresenter(delegate, (ViewGroup) rootView, host, videoInfo);
        exportPanel = new ExportPanel(delegate, (ViewGroup) rootView, host, videoInfo);
        // Only one of cutPresenter and trimPanel is created; the rest of the class chooses between
        // them with the same edit_type test.
        if (editType == 2) {
            cutPresenter = new CutPresenter(delegate, toolRoot, host, videoInfo);
        } else {
            trimPanel = new TrimPanel(delegate, toolRoot, host, videoInfo);
        }
        cropPresenter = new CropPresenter(delegate, toolRoot, host, videoInfo);
        rotatePanel = new RotatePanel(delegate, toolRoot, host, videoInfo);
        if (videoInfo.isHasAudioTrack()) {
            audioMutePresenter = new AudioMutePresenter(delegate, toolRoot, host, videoInfo);
        }

        // Registration order is the order in which buildParams applies them: time range, crop,
        // rotation, then mute.
        exportPanel.addModifier(editType == 2 ? cutPresenter : trimPanel);
        exportPanel.addModifier(cropPresenter);
        exportPanel.addModifier(rotatePanel);
        if (audioMutePresenter != null) exportPanel.addModifier(audioMutePresenter);
    }

    public VideoEditParam buildParams() {
        return exportPanel.buildParams();
    }

    /**
     * oldParam goes only to the crop presenter; the other panels restore from their own fields.
     */
    public void rebind(View rootView, VideoEditParam oldParam) {
        this.rootView = rootView;
        toolRoot = rootView.findViewById(R.id.toolRoot);

        if (editType == 2) {
            cutPresenter.rebindCutView(toolRoot);
        } else {
            trimPanel.refresh(toolRoot);
        }
        cropPresenter.rebindCropView(toolRoot, oldParam);
        rotatePanel.refresh(toolRoot);
        if (audioMutePresenter != null) audioMutePresenter.rebindAudioMute(toolRoot);

        exportPanel.rebind((ViewGroup) rootView);
        bottomBarPresenter.rebindToolbar((ViewGroup) rootView);
    }
}
