/*
 * Home page fragment that lists video tools. loadData binds the label, list and ad container and
 * queries codec limits. initViews registers for EventBus events, asks for media permissions, and
 * binds the ad view. Only when permission is granted are the tools loader and media picker panel
 * created and loaded. File-change and saved-record events trigger a panel refresh right away if
 * the page is visible, or defer it through pendingRefresh until setVisible(true). onDestroyView
 * undoes the ad binding and the event registration.
 */
package lorlatra;

import android.Manifest;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.garnolio.tailor.R;

import com.google.android.ads.nativetemplates.TemplateView;

import app.ui.base.BaseFragment;
import app.util.AppContext;
import app.util.PermissionHelper;
import app.mediapicker.MediaPickerPanel;
import app.video.VideoUtils;
import app.event.ImagesChangedEvent;
import app.event.RecordSavedEvent;
import ads.AdManager;
import lorlatra.loader.ToolsLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页  视频工具列表 视图页
 */
public class VideoToolsFragment extends BaseFragment {

    TextView dirLabel;
    RecyclerView toolsList;
    ViewGroup adContainer;
    private MediaPickerPanel toolsPresenter;
    private ToolsLoader toolsLoader;
    private void loadTools(){
        // Runs only after permission is granted, so toolsPresenter stays null on denial, which is
        // why every refresh path checks it.
        toolsLoader = new ToolsLoader(presenter, rootView);
        toolsPresenter = new MediaPickerPanel(presenter, true, rootView, toolsLoader);
        toolsPresenter.loadFolders();
        toolsLoader.load();
    }
    private String[] requiredPermissions(){
        if (AppContext.isTiramisuOrLater()) {
            // Newer platform levels ask only for video read access; older ones ask for external
            // storage read and write.
            return new String[]{android.Manifest.permission.READ_MEDIA_VIDEO};
        }else {
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
        }
    }
    // set when a refresh arrives while the page is hidden
    private boolean pendingRefresh;
    @Override
    public void setVisible(boolean fragVisible) {
        super.setVisible(fragVisible);
        // A refresh that arrived while the page was hidden is delivered once it becomes visible,
        // then the flag is cleared.
        if (fragVisible && pendingRefresh) {
            if (toolsPresenter != null) toolsPresenter.refreshOnShow();
            pendingRefresh = false;
        }
    }

    @Override
    public void initViews() {
        // Must be matched by the unregister in onDestroyView, because EventBus rejects a second
        // registration of the same subscriber.
        EventBus.getDefault().register(this);

        presenter.requestPermissions(1, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                loadTools();
            }

            @Override
            public void onDenied(int requestCode, String[] permissions, String[] deniedPermissions) {
                //nothing to do
            }
        }, requiredPermissions());
        // adContainer is assigned in loadData, so this relies on loadData having run before
        // initViews.
        TemplateView container = adContainer.findViewById(R.id.adTemplate);
        AdManager.getInstance().bindView(container);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        TemplateView container = adContainer.findViewById(R.id.adTemplate);
        AdManager.getInstance().cancelView(container);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUpdateEvent(ImagesChangedEvent ix){
        // The flag is set first and cleared at once if the page is visible; otherwise
        // setVisible(true) performs the refresh later.
        pendingRefresh = true;
        if (visible){
            if (toolsPresenter != null) toolsPresenter.refreshOnShow();
            pendingRefresh = false;
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEditEvent(RecordSavedEvent event){
        // Same deferral as onFileUpdateEvent, so a saved recording also refreshes the panel now or
        // when the page next shows.
        pendingRefresh = true;
        if (visible) {
            if (toolsPresenter != null) toolsPresenter.refreshOnShow();
            pendingRefresh = false;
        }
    }

    @Override
    protected void loadData() {
        VideoUtils.queryCodecLimits();
        dirLabel = rootView.findViewById(R.id.tvDir);
        toolsList = rootView.findViewById(R.id.toolsRecyclerView);
        adContainer = rootView.findViewById(R.id.adViewRoot);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_home_frag_video_tools;
    }
}
