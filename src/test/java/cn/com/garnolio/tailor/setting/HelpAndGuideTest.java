/*
 * Opens the help screen, waits for its list to be filled by the background read, and checks the
 * first row's title and duration. It then checks that clicking the row starts an activity whose
 * data is that row's video URI.
 */
package cn.com.garnolio.tailor.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.garnolio.base.widget.BaseRecyclerViewExpand;
import cn.com.garnolio.tailor.R;

/** Help & guide lists the remote-config "help_video_list" (its XML defaults); a row opens its YouTube video. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndGuideTest {

    @Test
    public void theDefaultListIsShownAndARowOpensItsVideo() {
        HelpAndGuideActicity screen = Robolectric.buildActivity(HelpAndGuideActicity.class).setup().get();
        BaseRecyclerViewExpand list = screen.findViewById(R.id.baseRecyclerviewExpand);
        // The list is read on the io scheduler.
        for (int i = 0; i < 250 && list.getRecyclerAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getRecyclerAdapter().getItemCount());
        RecyclerView rv = list.getRecyclerview();
        // The items arrive after the first layout, and row views only exist after a layout pass,
        // so one is forced here; without it getChildAt(0) would find no row.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        View row = rv.getChildAt(0);
        assertEquals("Trim and cut a video", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("1:20", ((TextView) row.findViewById(R.id.tvDur)).getText().toString());

        row.performClick();
        // The intent's data string carries the row's video address.
        assertEquals("vnd.youtube:tLr0TrimCut",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
