/*
 * Tests MyWorkBottomView hosted in a TestScreen. setUp stores a VideoInfo as the ARG_VIDEO_INFO
 * extra on the screen's delegate. open() puts ARG_WORK_TYPE, adds the sheet to the content view,
 * shows it and runs the main looper so the list is filled. The tests seed files under folders
 * named "10005" and read the list size through rows(): work type 101 with the subtitle folder and
 * 102 with the gif folder. They cover the select-all count, deleting and reloading, and hiding the
 * sheet while its screen is destroyed.
 */
package cn.com.garnolio.tailor.video.dlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.base.TestScreen;
import app.util.AppContext;
import app.util.FileUtil;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

/**
 * The my-works sheet of the editors: it lists the works of the current video for the screen's
 * work type, selects all of them and deletes the selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyWorkSheetTest {

    /**
     * Reassigned by the last test, because open() always works on whatever this field holds.
     */
    private TestScreen screen;
    private VideoInfo info;

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        info = new VideoInfo();
        info.setFileSize(1000);
        info.setLastModified(5);
        screen.getActivityDelegate().putExtra("ARG_VIDEO_INFO", info);
    }

    /**
     * Creates the folder if it is missing, ignoring the result of mkdirs since the folder may
     * already exist. It writes sixteen bytes and returns the new file.
     */
    private static File write(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[16]);
        }
        return f;
    }

    /**
     * The work type extra is put before the sheet is built and shown. Each call builds and
     * attaches a new sheet on the current screen.
     */
    private MyWorkBottomView open(int workType) {
        screen.getActivityDelegate().putExtra("ARG_WORK_TYPE", workType);
        MyWorkBottomView sheet = new MyWorkBottomView(screen);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(sheet);
        sheet.show2();
        // Runs the tasks due within the next 300 ms, so work that show2 posted with a delay has
        // run before the rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return sheet;
    }

    /**
     * The count includes section header rows, so it can be larger than the number of works: the
     * subtitle case has 4 rows for 2 works.
     */
    private static int rows(MyWorkBottomView sheet) {
        return ((RecyclerView) sheet.findViewById(R.id.listView)).getAdapter().getItemCount();
    }

    @Test
    public void selectAllOverSubtitleWorksSkipsTheSectionHeaders() throws IOException {
        File dir = FileUtil.getExternalDir("subtitle/10005/");
        write(dir, "1700000000000_720x1280.png");
        // The file inside the sub-folder "1700000000001" is what makes that folder appear as an
        // edit folder.
        write(new File(dir, "1700000000001"), "0_0.png");
        MyWorkBottomView sheet = open(101);
        // Two headers, one finished work, one edit folder.
        assertEquals(4, rows(sheet));

        ((CheckBox) sheet.findViewById(R.id.cbAll)).setChecked(true);

        // Select-all counts 2 of the 4 rows, so the two headers are not counted as selected.
        assertEquals(screen.getString(R.string.base_selected_format, "2"), ((TextView) sheet.findViewById(R.id.tvSel)).getText().toString());
    }

    @Test
    public void deletingGifWorksReloadsTheList() throws IOException {
        File dir = FileUtil.getExternalDir("gif/10005/");
        File a = write(dir, "1700000000000_320x180.gif");
        File b = write(dir, "1700000000001_320x180.gif");
        MyWorkBottomView sheet = open(102);
        // The gif list has no header rows: two files give exactly two rows.
        assertEquals(2, rows(sheet));

        ((CheckBox) sheet.findViewById(R.id.cbAll)).setChecked(true);
        sheet.findViewById(R.id.iconDelete).performClick();
        // Gives the delete and the reload it triggers 100 ms of main-looper time before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals(0, rows(sheet));
        // When the reload leaves no rows, the hint view replaces the empty list.
        assertEquals(android.view.View.VISIBLE, sheet.findViewById(R.id.hintView).getVisibility());
    }

    @Test
    public void aSheetHiddenAsTheScreenClosesEndsItsFadeWithoutACrash() {
        // Keeps the controller so the activity can be destroyed. The screen built in setUp is
        // replaced here.
        ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class).setup();
        screen = controller.get();
        // The info extra is put again because setUp stored it on the previous screen.
        screen.getActivityDelegate().putExtra("ARG_VIDEO_INFO", info);
        MyWorkBottomView sheet = open(102);

        // hide() comes before destroy() so the fade is still running when the screen goes away.
        // The idle below then ends the fade on a destroyed screen.
        sheet.hide();
        controller.destroy();
        // Without the mend the fade's end throws a NullPointerException: the closed screen
        // released the sheet's presenter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The sheet still ends up GONE after its fade completes.
        assertEquals(View.GONE, sheet.getVisibility());
    }
}
