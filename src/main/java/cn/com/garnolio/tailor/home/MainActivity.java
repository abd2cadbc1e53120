/*
 * Hosts the app's home screen: a bottom navigation bar drives a non-swipeable pager of four tool
 * fragments (video, picture, FTP, media picker). initView binds the views and menu, and initData
 * builds the fragments and wires both listeners. The shared currentTab index keeps the nav bar,
 * the pager and each fragment's visibility flag in step. The first resume starts the app session,
 * and each later resume re-sends visibility to every fragment. Choosing the FTP tab may show a
 * one-time prompt to open the help guide.
 */
package cn.com.garnolio.tailor.home;

import adapter.BaseV4PagerAdapter;
import app.base.BaseActivity;
import app.home.media.MediaPickerFragment;
import app.locale.MenuAction;
import app.mediacache.MediaInfoCache;
import app.cyrira.PicToolsHomeFragment;
import app.transfer.FtpToolsFragment;
import app.ui.base.VisibilityListener;
import app.util.AppContext;
import app.util.MenuUtil;
import activity.ActivityRegistry;
import ads.AdManager;
import app.router.core.Router;
import app.session.AppSession;
import app.dialog.AlertDialogBuilder;
import lorlatra.VideoToolsFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.com.garnolio.base.widget.NoScrollViewPager;
import cn.com.garnolio.tailor.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * The nav item's order, the pager index and the fragment list index all mean the same tab,
     * from 0 to 3.
     */
    BottomNavigationView bottomNavView;
    NoScrollViewPager   viewPager;
    ConstraintLayout    container;
    BaseV4PagerAdapter  pagerAdapter;
    List<Fragment>      fragments;
    /**
     * Current tab index from 0 to 3. It is written by the nav listener and read when the pager is
     * rebuilt and on resume.
     */
    int                   currentTab  = 0;
    /**
     * Set to false on the first resume, so the session starts only once per activity instance.
     */
    private       boolean firstLaunch = true;

    /**
     * Maps currentTab to its nav item id. 1 is picture, 2 is FTP, 3 is me, and 0 or any other
     * value is video.
     */
    private int currentNavId() {
        switch (currentTab) {
            case 1:
                return R.id.navPic;
            case 2:
                return R.id.navFtp;
            case 3:
                return R.id.navMe;
            default:
                return R.id.navVideo;
        }
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void initData() {
        // A second call finds pagerAdapter already set and first tears down the first four
        // attached fragments by calling their lifecycle methods directly. Any failure there is
        // printed and ignored, so the rebuild still runs.
        try {
            if (pagerAdapter != null) {
                for (int i = 0; i < 4; i++) {//销毁之前创建的Fragment
                    Fragment fragment = getSupportFragmentManager().getFragments().get(i);
                    fragment.onDetach();
                    fragment.onDestroyView();
                    fragment.onDestroy();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaInfoCache.getInstance().reloadCache();

        // The list order must match the menu item orders used below, because item.getOrder() is
        // taken as the pager index.
        fragments = new ArrayList<>();
        fragments.add(new VideoToolsFragment());
        fragments.add(new PicToolsHomeFragment());
        fragments.add(new FtpToolsFragment());
        fragments.add(new MediaPickerFragment());
        pagerAdapter = new BaseV4PagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int len = fragments.size();
                for (int i = 0; i < len; i++) {
                    // Every fragment in the list must implement VisibilityListener, or this cast
                    // throws. Only the page at the selected position is told it is visible.
                    VisibilityListener listener = (VisibilityListener) fragments.get(i);
                    listener.setVisible(position == i);
                }
            }
        });
        viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps all the other pages alive, so switching tabs does
        // not recreate them.
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.setCurrentItem(currentTab);
        // The selection is made before the nav listener is attached, so restoring the tab here
        // never reaches that listener or the guide prompt.
        this.bottomNavView.setSelectedItemId(currentNavId());
        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                currentTab = item.getOrder();
                viewPager.setCurrentItem(item.getOrder());
                // Order 2 is the FTP tab.
                if (item.getOrder() == 2) {
                    showGuideHelp(MainActivity.this);
                }
                return true;
            }
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void initView() {
        bottomNavView = rootView.findViewById(R.id.navView);
        viewPager = rootView.findViewById(R.id.viewpaper);
        container = rootView.findViewById(R.id.container);
        // Lowers Glide's memory category to reduce its memory use.
        Glide.get(AppContext.getContext()).setMemoryCategory(MemoryCategory.LOW);//降低内存使用
        MenuUtil.setMenuTitles(getBaseContext(), (MenuBuilder) bottomNavView.getMenu(),
                R.menu.ta_home_bottom_nav_menu);
        new MenuAction(delegate, (MenuBuilder) bottomNavView.getMenu(),
                R.menu.ta_home_bottom_nav_menu);
        AdManager.getInstance().loadNextAd();

    }

    /**
     * 仅首次提示前往帮助指引
     */
    static void showGuideHelp(MainActivity activity) {
        activity.showGuideHelpDialog();
    }

    /**
     * The preference flag is saved as true before the dialog is shown, so the prompt appears at
     * most once, whichever button closes it.
     */
    private void showGuideHelpDialog() {
        if (!AppContext.getCommonPrefs().getBoolean("guide_help_dlg_show", false)) {
            AppContext.saveBoolean("guide_help_dlg_show", true);
            AlertDialogBuilder dialogDlg = new AlertDialogBuilder(delegate.getActivity());
            dialogDlg.setTitle(AppContext.getString(R.string.ta_go_to_help_guide));
            dialogDlg.setPositiveButton(AppContext.getString(R.string.base_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // After closing the dialog, OK routes to the "/act/guide" path.
                            Router.getInstance().navigate(delegate.getActivity(), "/act/guide");
                        }
                    });
            dialogDlg.setNegativeButton(AppContext.getString(R.string.base_cancel),
                    null);
            // The dialog cannot be dismissed with Back or an outside tap, so the user must choose
            // OK or Cancel.
            dialogDlg.setCancelable(false);
            dialogDlg.show();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.ta_home_main_act;
    }

    @Override
    protected boolean shouldConfirmExit() {
        return true;
    }

    @Override
    protected boolean useLocaleWrapper() {
        return true;
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Clears the activity that ActivityRegistry holds once this screen releases its resources.
        ActivityRegistry.getInstance().setActivity(null);
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        if (firstLaunch) {
            firstLaunch = false;
            AppSession.getInstance().start(this);
        } else {
            // On later resumes, for example after returning from another screen, each fragment is
            // told again whether it is the current tab.
            int len = fragments.size();
            for (int i = 0; i < len; i++) {
                VisibilityListener listener = (VisibilityListener) fragments.get(i);
                listener.setVisible(currentTab == i);
            }
        }
    }

    @Override
    protected void onCreate(Bundle activity) {
        super.onCreate(activity);
        // These three index extras are reset to 0 after the base onCreate has set up the delegate.
        delegate.putExtra("KEY_FOLDER_INDEX", 0);
        delegate.putExtra("KEY_MEDIA_INDEX", 0);
        delegate.putExtra("KEY_MEDIA_PIC_INDEX", 0);
        AppContext.setGlslMode(false);
    }
}
