/*
 * Writes one dummy file into each of four work folders, shows MediaPickerFragment on a host screen
 * and reads its list as the ordered class names of its rows. The test then checks three things:
 * the settings card starts SettingActicity, an ImagesChangedEvent posted before setVisible(true)
 * leaves the rows unchanged, and the visible call brings in a newly written file.
 */
package app.home.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import adapter.BaseRecyclerAdapter;
import app.base.TestScreen;
import app.event.ImagesChangedEvent;
import app.util.AppContext;
import app.util.FileUtil;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.setting.SettingActicity;

/** Me tab: works grid in sections (empty section -> placeholder), settings card, reload on events once shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerFragmentTest {

    /**
     * Creates the folder when needed and fills the file with 64 zero bytes, so only the folder and
     * the file name differ between calls.
     */
    private static void write(File dir, String name) throws IOException {
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[64]);
        }
    }

    /**
     * Returns the simple class names of the adapter's items in order. It waits at most 100 rounds
     * of main-looper idling plus 10 ms for the adapter to hold anything, and returns an empty list
     * if it never does.
     */
    private static List<String> rows(RecyclerView list) throws InterruptedException {
        // The wait stops as soon as any row exists, so a list that is already filled is read at
        // once, even if it is stale.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        BaseRecyclerAdapter adapter = (BaseRecyclerAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void sectionsListWorksWithPlaceholdersSettingsOpensAndEventsReloadOnceShown() throws Exception {
        // Initialised before any FileUtil call, so every folder below and the fragment resolve
        // against this test's application.
        AppContext.init(RuntimeEnvironment.getApplication());
        write(FileUtil.getExternalDir("videoedit/1/"), "1700000000005.mp4");
        write(FileUtil.getExternalDir("bmpedit/"), "1700000000001_720x1280.png");
        write(FileUtil.getExternalDir("gif/7/"), "1700000000002_100x100.png");
        write(FileUtil.getExternalDir("subtitle/20007/1700000000003/"), "0_720x1280.png");
        ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class).setup();
        TestScreen screen = controller.get();
        MediaPickerFragment me = new MediaPickerFragment();
        // commitNow attaches the fragment synchronously, so its RecyclerView can be found on the
        // next line.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commitNow();
        RecyclerView list = screen.findViewById(R.id.mediaRecyclerView);

        // Four sections, each a header row (ItemAdapter) followed by its entries. The second
        // section has two entries, and the third has no files yet, so its single placeholder
        // (ItemWithSpan) sits at index 6.
        assertEquals(Arrays.asList("ItemAdapter", "FileListItem",
                "ItemAdapter", "FileListItem", "FileListItem",
                "ItemAdapter", "ItemWithSpan",
                "ItemAdapter", "FileListItem"), rows(list));

        screen.findViewById(R.id.cardSetting).performClick();
        // getNextStartedActivity returns null when the click started nothing, which fails the test
        // on the next line.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingActicity.class.getName(), settings.getComponent().getClassName());

        // A file lands in the folder behind the third section, but the event is posted while the
        // fragment has not been marked visible.
        write(FileUtil.getExternalDir("videoframe/20007/1700000000004/"), "0_720x1280.png");
        EventBus.getDefault().post(new ImagesChangedEvent());
        // The list is non-empty, so rows returns without waiting, and index 6 is still the
        // placeholder.
        assertEquals("ItemWithSpan", rows(list).get(6));
        me.setVisible(true);
        // The folders are scanned off the main thread.
        for (int i = 0; i < 100 && !"FileListItem".equals(rows(list).get(6)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // After setVisible(true), the placeholder at index 6 is expected to become an entry.
        assertEquals("FileListItem", rows(list).get(6));
        // The placeholder is replaced by the entry rather than having the entry added, so the
        // total stays at nine.
        assertTrue(rows(list).size() == 9);
        controller.destroy();
    }
}
