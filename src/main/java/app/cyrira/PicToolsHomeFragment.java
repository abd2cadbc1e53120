/*
 * Fragment screen that, the first time it becomes visible, requests media permissions and, once
 * they are granted, builds a media picker panel and a media task on the root view. It subscribes
 * to ImagesChangedEvent on the EventBus from initViews until onDestroyView. An event refreshes the
 * picker immediately when the fragment is visible, or sets a pending flag that the next visible
 * setVisible call consumes. initViews and onDestroyView both dereference adContainer, which only
 * loadData assigns.
 */
package app.cyrira;

import android.Manifest;
import android.view.ViewGroup;

import app.media.MediaTask;
import app.mediapicker.MediaPickerPanel;
import app.ui.base.BaseFragment;
import app.util.AppContext;
import app.util.PermissionHelper;
import app.video.VideoUtils;
import app.event.ImagesChangedEvent;

import ads.AdManager;

import cn.com.garnolio.tailor.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 照片工具首页面
 */
public class PicToolsHomeFragment extends BaseFragment {
    private MediaPickerPanel mediaLoader;
    private MediaTask mediaTask;

    ViewGroup adContainer;

    /**
     * Cleared on the first visible call, so the permission request is made once per fragment
     * instance even if the user denies it.
     */
    private boolean needsPermission = true;
    /**
     * Set by image-change events that arrive while the fragment is hidden, and consumed by the
     * next visible setVisible call.
     */
    private boolean pendingRefresh;

    /**
     * Both objects share presenter and rootView, and the picker panel receives the task; folders
     * are loaded before the task is executed.
     */
    private void loadMedia() {
        mediaTask = new MediaTask(presenter, rootView);
        mediaLoader = new MediaPickerPanel(presenter,false, rootView,mediaTask);
        mediaLoader.loadFolders();
        mediaTask.execute();
    }

    private String[] getRequiredPermissions() {
        // When AppContext reports Tiramisu or later, only READ_MEDIA_IMAGES is requested;
        // otherwise both storage read and write permissions are requested.
        if (AppContext.isTiramisuOrLater()) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (needsPermission && visible) {
            needsPermission = false;
            // Denial is ignored, and because needsPermission is already false, later shows do not
            // ask again.
            presenter.requestPermissions(
                    1,
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted(int requestCode) {
                            // 读取本地媒体文件
                            loadMedia();
                        }

                        @Override
                        public void onDenied(int requestCode, String[] permissions, String[] grantResults) {
                        }
                    },
                    getRequiredPermissions()
            );
        } else if (visible) {
            if (pendingRefresh) {
                // The flag is cleared even when mediaLoader is null, for example when permission
                // was never granted, so that refresh is dropped.
                if (mediaLoader != null) mediaLoader.refreshOnShow();
                pendingRefresh = false;
            }
        }
    }

    @Override
    public void initViews() {
        // Registered here and unregistered in onDestroyView, which ties the subscription to the
        // view lifecycle.
        EventBus.getDefault().register(this);
        // 广告加载
        AdManager.getInstance().bindView(adContainer.findViewById(R.id.adTemplate));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 销毁广告
        AdManager.getInstance().cancelView(adContainer.findViewById(R.id.adTemplate));
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUpdateEvent(ImagesChangedEvent event) {
        pendingRefresh = true;
        // When the fragment is shown, the refresh happens now and the flag is cleared; otherwise
        // it waits for setVisible.
        if (visible) {
            if (mediaLoader != null) mediaLoader.refreshOnShow();
            pendingRefresh = false;
        }
    }

    @Override
    protected void loadData() {
        VideoUtils.queryCodecLimits();
        adContainer = rootView.findViewById(R.id.adViewRoot);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_home_frag_pic_tools;
    }
}
