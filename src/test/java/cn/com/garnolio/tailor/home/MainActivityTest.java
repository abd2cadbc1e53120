/*
 * Tests the home screen under Robolectric. The first test checks that bottom-navigation picks move
 * the pager, that the help dialog appears only on the first visit to page 2 and opens the help
 * screen, and that the second back press finishes the activity. The second test posts change
 * events while switching tabs and checks that the grids of the first two fragments end up empty.
 */
package cn.com.garnolio.tailor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.event.ImagesChangedEvent;
import app.event.RecordSavedEvent;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.setting.HelpAndGuideActicity;

/** Home: four pages driven by the bottom nav, the help prompt on the first Wi-Fi tab visit only, double back exits. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsFollowTheNavAndTheWifiTabPromptsForHelpOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpaper);
        BottomNavigationView nav = main.findViewById(R.id.navView);
        // navPic, navFtp and navMe lead to pages 1, 2 and 3 below.
        assertEquals(4, pager.getAdapter().getCount());

        nav.setSelectedItemId(R.id.navPic);
        assertEquals(1, pager.getCurrentItem());
        // Visiting page 1 raises no dialog; only page 2 does.
        assertEquals(null, ShadowDialog.getLatestDialog());

        nav.setSelectedItemId(R.id.navFtp);
        assertEquals(2, pager.getCurrentItem());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted, so the looper is idled before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HelpAndGuideActicity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        nav.setSelectedItemId(R.id.navMe);
        assertEquals(3, pager.getCurrentItem());
        nav.setSelectedItemId(R.id.navFtp);
        Dialog latest = ShadowDialog.getLatestDialog();
        // No new dialog is made on the second visit: the latest one is still the first prompt, now
        // dismissed.
        assertSame(prompt, latest);
        assertFalse(latest.isShowing());

        // The first back press only arms the exit; the second one finishes the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withStorageRefusedTheMediaTabsStayEmptyWhenWorksChange() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.navView);
        nav.setSelectedItemId(R.id.navPic);
        nav.setSelectedItemId(R.id.navMe);
        // what a delete in the Me tab and a saved recording post
        EventBus.getDefault().post(new ImagesChangedEvent());
        EventBus.getDefault().post(new RecordSavedEvent("gone.mp4"));
        nav.setSelectedItemId(R.id.navVideo);
        nav.setSelectedItemId(R.id.navPic);
        EventBus.getDefault().post(new ImagesChangedEvent());
        shadowOf(Looper.getMainLooper()).idle();
        // The first two fragments the manager holds; each grid must either have no adapter or an
        // empty one.
        for (Fragment tab : main.getSupportFragmentManager().getFragments().subList(0, 2)) {
            RecyclerView grid = tab.getView().findViewById(R.id.recyclerView);
            assertTrue(grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0);
        }
    }
}
