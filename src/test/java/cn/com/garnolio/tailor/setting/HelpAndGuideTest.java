package cn.com.garnolio.tailor.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.garnolio.base.widget.BaseRecyclerViewExpand;
import cn.com.garnolio.tailor.R;

/** Help & guide lists the remote-config "help_video_list"; a row opens its YouTube video. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndGuideTest {

    private static HelpAndGuideActicity open() {
        HelpAndGuideActicity screen = Robolectric.buildActivity(HelpAndGuideActicity.class).setup().get();
        for (int i = 0; i < 50 && ((BaseRecyclerViewExpand) screen.findViewById(R.id.baseRecyclerviewExpand))
                .getRecyclerAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void listComesFromTheRemoteConfigAndARowOpensItsVideo() throws Exception {
        // The XML defaults hold an empty list: nothing listed, the empty hint shows.
        BaseRecyclerViewExpand list = open().findViewById(R.id.baseRecyclerviewExpand);
        assertEquals(0, list.getRecyclerAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(app.res.ids.ViewIds.empty_view).getVisibility());

        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        ((Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance())).put("help_video_list",
                "{\"video_list\":[{\"title\":\"Cut a video\",\"video_id\":\"abc123\",\"dur_label\":\"1:05\"}]}");
        HelpAndGuideActicity screen = open();
        list = screen.findViewById(R.id.baseRecyclerviewExpand);
        assertEquals(1, list.getRecyclerAdapter().getItemCount());
        RecyclerView rv = list.getRecyclerview();
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        View row = rv.getChildAt(0);
        assertEquals("Cut a video", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("1:05", ((TextView) row.findViewById(R.id.tvDur)).getText().toString());

        row.performClick();
        assertEquals("vnd.youtube:abc123",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
