/*
 * Drives the video player screen as a Robolectric activity. The test writes a 16-byte file into
 * the works folder and passes a VideoInfo describing it as the "video_info" extra. It opens the
 * more-menu and finds the popup's ListView among all the windows the shadow window manager holds.
 * It clicks the fifth entry, then checks that the file is deleted, that a broadcast with the
 * "ACTION_FileUpdateEvent" action was sent, and that the screen is finishing.
 */
package cn.com.garnolio.tailor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.util.AppContext;
import app.util.FileUtil;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

/** The player of the app's own works: its menu deletes the video and tells every process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoPlayScreenTest {

    @Test
    public void deleteFromTheMenuRemovesTheWorkAndTellsTheOtherProcess() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        File work = new File(FileUtil.getExternalDir("videoedit/10005/"), "1700000000000.mp4");
        try (FileOutputStream out = new FileOutputStream(work)) {
            // The content is sixteen zero bytes, since the test only checks whether the file
            // exists afterwards.
            out.write(new byte[16]);
        }
        VideoInfo info = new VideoInfo();
        info.setPath(work.getPath());
        info.setRealPath(work.getPath());
        info.setWidth(1280);
        info.setHeight(720);
        info.setDuration(3_000);
        info.setGlType(VideoInfo.GL_TYPE_VIDEO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class).putExtra("video_info", info);
        // setup() runs create, start and resume, so the screen's views exist when cardMore is
        // clicked.
        VideoPlayActivity screen = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();

        screen.findViewById(R.id.cardMore).performClick();
        // Advancing the main looper by 100 ms runs the posted work that attaches the popup window
        // before the search starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView menu = null;
        // The popup sits in its own window, not in the activity's view tree, so every root view
        // the window manager tracks is searched. When several roots hold a ListView, the last one
        // found is used, because menu is overwritten on each hit.
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(screen.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            ListView found = find(v);
            if (found != null) menu = found;
        }
        // The in-app menu: send, share, save, info, delete.
        assertEquals(5, menu.getAdapter().getCount());
        // Position 4 is the last of the five entries. getChildAt(4) needs all five rows to be laid
        // out, and the id comes from the adapter, as it does for a real tap.
        menu.performItemClick(menu.getChildAt(4), 4, menu.getAdapter().getItemId(4));
        // Running the looper lets the deletion, the broadcast and the finish that the click posted
        // take effect before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(work.exists());
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertTrue(actions.contains("ACTION_FileUpdateEvent"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Searches depth first and returns the first ListView in pre-order, starting with v itself. It
     * returns null when there is none, and the caller then keeps its previous result.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
