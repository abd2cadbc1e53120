/*
 * Plays a finished video with the same renderer and time bar as the editor but with effects off,
 * and offers a title-bar popup menu to send, share, save to the album, show info or delete it.
 * launch opens this class in debug mode and RemoteVideoPlayActivity otherwise. initData builds the
 * menu listener once, reads the VideoInfo extra and sets up the GL view, building the renderer on
 * the first call and rebinding it later. The menu's items depend on whether the file lies under
 * the app's external directory.
 */
package cn.com.garnolio.tailor.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import app.rx.Schedulers;
import app.rx.SimpleObserver;

import app.base.BaseActivity;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.common.widget.TitleBarView;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import app.event.ImagesChangedEvent;

import java.io.File;

import app.mediacache.MediaInfoCache;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import org.greenrobot.eventbus.EventBus;

import overlay.OverlayTips;

import app.preview2.TimeBarPresenter;

import app.video.VideoRenderer;

import app.transfer.FileTransferActions;

import app.export.ExportUtil;

import app.util.AppContext;
import app.util.FileUtil;
import app.util.MenuUtil;

public class VideoPlayActivity extends BaseActivity {
    private TitleBarView titleBar;
    private PopupMenu.OnMenuItemClickListener menuListener;
    private GLSurfaceView glView;
    private TimeBarPresenter timeBar;
    /**
     * getPath feeds send, save and delete, while getRealPath backs videoFile and the menu choice.
     */
    private VideoInfo videoInfo;
    private File videoFile;
    private VideoRenderer renderer;

    private void createMenuListener() {
        // Built once; later calls keep the first listener.
        if (menuListener != null) {
            return;
        }
        menuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.video_send:
                        FileTransferActions.sendPath(delegate, videoInfo.getPath());
                        break;
                    case R.id.video_share:
                        FileUtil.shareFile(delegate.getActivity(), videoFile);
                        break;
                    case R.id.video_save:
                        // Loading is shown before the save starts; the save runs inside the
                        // Observable, its Boolean result picks the saved or failed message, and
                        // onFinish turns loading off again.
                        delegate.onLoadingChanged(true);
                        Observable.create(new ObservableOnSubscribe<Object>() {
                            @Override
                            public void subscribe(ObservableEmitter<Object> emitter) {
                                emitter.onNext(FileUtil.saveVideoToAlbum(videoInfo.getPath(), "videoedit/"));
                                emitter.onComplete();
                            }
                        }).compose(Schedulers.ioToMain()).subscribe(new SimpleObserver<Object>() {
                            @Override
                            public void onSuccess(Object saved) {
                                delegate.showMessageRes((Boolean) saved ? R.string.base_save_2_gallery : R.string.base_export_failed);
                            }

                            @Override
                            protected void onFinish() {
                                super.onFinish();
                                delegate.onLoadingChanged(false);
                            }
                        });
                        break;
                    case R.id.video_info:
                        MediaInfoCache.showVideoInfo(delegate, videoFile);
                        break;
                    case R.id.video_del:
                        // The renderer is released before its file is deleted and set to null, so
                        // releaseResources does not release it a second time.
                        if (renderer != null) {
                            renderer.release();
                            renderer = null;
                        }
                        FileUtil.deletePath(videoInfo.getPath());
                        // Notifies subscribers in this process that the set of images changed.
                        EventBus.getDefault().post(new ImagesChangedEvent());
                        // Listeners in the other process hear of it through the broadcast.
                        ExportUtil.onExportFinished(delegate);
                        onBackPressed();
                        break;
                    default:
                        break;
                }
                // Every item, including unknown ids, reports the click as handled.
                return true;
            }
        };
    }

    /**
     * Picks the in-app menu when the real path starts with the external directory path, as for a
     * file saved inside that directory; any other location gets the general menu.
     */
    private int getMenuResource() {
        String prefixPath = FileUtil.getExternalDir("/").getPath();
        return videoInfo.getRealPath().startsWith(prefixPath) ? R.menu.ta_video_preview_menu_inapp : R.menu.ta_video_preview_menu;
    }


    public static void launch(Activity myActivity, VideoInfo videoInfo) {
        // In debug mode this class is used directly; otherwise the subclass, which also forwards
        // FileSendEvent paths to the web, is opened.
        Intent intent = new Intent(myActivity, AppContext.isDebugMode() ? VideoPlayActivity.class : RemoteVideoPlayActivity.class);
        intent.putExtra("video_info", videoInfo);
        myActivity.startActivity(intent);
    }

    @Override
    protected boolean shouldRefresh() {
        return false;
    }

    @Override
    public void initData() {
        createMenuListener();
        titleBar.setMoreClick(new DebouncedClickListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onDebouncedClick(View v) {
                // The menu resource is chosen on each tap, after initData has set videoInfo.
                MenuUtil.showColoredPopupMenu(v, getMenuResource(), menuListener);
            }
        });

        videoInfo = (VideoInfo) getIntent().getSerializableExtra("video_info");
        videoFile = new File(videoInfo.getRealPath());
        titleBar.setTitle(videoInfo.getShowName());
        // First call builds the time bar and renderer; the EGL version must precede setRenderer,
        // and setRenderMode must follow it.
        if (timeBar == null) {
            timeBar = new TimeBarPresenter(delegate, rootView, videoInfo);

            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);
            renderer = new VideoRenderer(glView, videoInfo, timeBar.getMessageCallback());
            timeBar.setEditController(renderer.getVideoPlayer());

            // Effects stay off here, unlike in VideoEditActivity.
            renderer.setEffectEnabled(false);
            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        } else {
            // Later calls reuse the same renderer and rebind the time bar to the current root
            // view.
            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);

            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            timeBar.rebindTimeBar(rootView);
        }
        OverlayTips.show(this, (ViewGroup) rootView.findViewById(R.id.glViewParent), glView)
                .setMinScale(1.0F).setEnabled(true);
    }

    @Override
    protected void initView() {
        glView = rootView.findViewById(R.id.glView);
        titleBar = findViewById(R.id.cardAppbar);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_video_play;
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // renderer may already be null after the delete item released it.
        if (renderer != null) {
            renderer.release();
        }
    }
}
