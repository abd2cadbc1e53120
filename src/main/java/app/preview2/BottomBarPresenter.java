/*
 * Wires the bottom app bar and a work-list view found in a layout. The navigation button opens the
 * work list and, unless the video's GL type is 2, a menu item opens a media-info dialog for the
 * video file. The video info, the player and the bar's on-screen x position are stored as delegate
 * extras. Whether the work list was showing is saved with the instance state and reopened on
 * creation, and a rebind to a new layout reopens an info dialog that is still open.
 */
package app.preview2;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.base.ActivityDelegate;
import app.mediacache.MediaInfoCache;
import app.util.AppContext;
import app.util.ResultTask;
import app.video.VideoPlayer;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.dlg.MyWorkBottomView;

import com.google.android.material.bottomappbar.BottomAppBar;

import app.panel.BasePanel;

import app.lifecycle.ActivityStateListener;

import java.io.File;

public class BottomBarPresenter extends BasePanel {
    private BottomAppBar bottomAppBar;
    private MyWorkBottomView myWorkView;
    private int[] windowLocation = new int[2];
    private VideoPlayer editController;
    private AlertDialog activeDialog;
    private VideoInfo videoInfo;

    public BottomBarPresenter(ActivityDelegate original, ViewGroup rootView, VideoPlayer editController, VideoInfo videoInfo) {
        super(original);
        this.editController = editController;
        this.videoInfo = videoInfo;
        // Stored on the delegate under string keys, so anything reading them must use the same
        // keys.
        delegate.putExtra("ARG_VIDEO_INFO", videoInfo);
        delegate.putExtra("ARG_VIDEO_EDITCTR", editController);
        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // This listener is registered before bindToolbar runs, so myWorkView can still be
                // null here.
                outState.putBoolean("is_show_my_work", myWorkView != null ? myWorkView.isShowing() : false);
                return false;
            }
        });
        bindToolbar(rootView);
        // Restoring happens after bindToolbar because show2 needs the myWorkView it assigns.
        if (delegate.getSavedState() != null){
            if (delegate.getSavedState().getBoolean("is_show_my_work", false)){
                myWorkView.show2();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void rebindToolbar(ViewGroup rootView) {
        bindToolbar(rootView);
        // An open info dialog belongs to the old layout, so it is dismissed and shown again 200 ms
        // later through showVideoInfo, which stores the new dialog in activeDialog.
        if (activeDialog != null && activeDialog.isShowing()){
            activeDialog.dismiss();
            AppContext.postDelayed(new ResultTask() {
                @Override
                public void execute() {
                    showVideoInfo();
                }
            },200);
        }
    }

    private void bindToolbar(ViewGroup rootView) {
        bottomAppBar = rootView.findViewById(R.id.bottomAppbar);
        myWorkView = rootView.findViewById(R.id.myWorkDlg);

        bottomAppBar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                myWorkView.show2();
            }
        });

        // Posting defers the read until the bar has been laid out, so getLocationInWindow reports
        // its placed position.
        bottomAppBar.post(new Runnable() {
            @Override
            public void run() {
                bottomAppBar.getLocationInWindow(windowLocation);
                delegate.putExtra("ARG_WINDOW_X", windowLocation[0]);
            }
        });

        // Without a VideoInfo, or with GL type 2, no menu is inflated, so the info dialog cannot
        // be opened from the bar.
        if (videoInfo != null && 2 != videoInfo.getGlType()) {
            bottomAppBar.inflateMenu(R.menu.ta_video_bar_info_menu);
            bottomAppBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.video_info) {
                        showVideoInfo();
                    }
                    return false;
                }
            });
        }
    }

    private void showVideoInfo() {
        int glType = videoInfo.getGlType();
        if (glType == 4 || glType == 3){
            // activeDialog is not set on this path, so rebindToolbar only reopens dialogs opened
            // through the video branch below.
            MediaInfoCache.showImageInfo(delegate, new File(videoInfo.getRealPath()));
            return;
        }

        MediaInfoCache.showVideoInfoWithCallback(
                delegate, new File(videoInfo.getRealPath()),
                new ResultTask<AlertDialog>() {
                    @Override
                    public void execute() {
                        // The created dialog is kept so rebindToolbar can tell whether it is still
                        // showing.
                        activeDialog = getResult();
                    }
                });
    }
}
