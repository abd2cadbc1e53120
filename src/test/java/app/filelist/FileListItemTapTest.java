/*
 * Opens the works bottom sheet over a minimal screen and checks how its rows answer taps. The
 * screen's delegate gets a video info and work type 101, and two files are written under
 * subtitle/20007/: a finished image whose name holds a time and a size, and an edit folder holding
 * one slot file. Each row tap is judged by the activity it starts and its extras, and a tap on the
 * image row's check badge must update the selected-count text.
 */
package app.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.base.TestScreen;
import app.util.AppContext;
import app.util.FileUtil;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.dlg.MyWorkBottomView;
import cn.com.garnolio.tailor.video.frame.BitmapPreviewActivity;
import cn.com.garnolio.tailor.video.frame.VideoSubtitleEditActivity;

/** Work rows (FileListItem): a tap opens the screen for the row's kind, the badge selects it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileListItemTapTest {

    @Test
    public void tapsRouteByKindAndTheBadgeSelects() throws IOException {
        AppContext.init(RuntimeEnvironment.getApplication());
        AppContext.setDebugMode(true);
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        VideoInfo info = new VideoInfo();
        info.setFileSize(2000);
        info.setLastModified(7);
        screen.getActivityDelegate().putExtra("ARG_VIDEO_INFO", info);
        screen.getActivityDelegate().putExtra("ARG_WORK_TYPE", 101);
        // The files exist before show2, so the rows checked below can be built from them.
        File dir = FileUtil.getExternalDir("subtitle/20007/");
        File folder = new File(dir, "1700000000001");
        folder.mkdirs();
        for (File f : new File[] {new File(dir, "1700000000000_720x1280.png"), new File(folder, "0_0.png")}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                // The content is sixteen zero bytes, since the test checks only routing and
                // selection, not pixels.
                out.write(new byte[16]);
            }
        }
        MyWorkBottomView sheet = new MyWorkBottomView(screen);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(sheet);
        sheet.show2();
        // 300 ms of main-looper time lets the sheet finish showing and lay out its rows;
        // findViewByPosition returns null for any row not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView list = sheet.findViewById(R.id.listView);

        // rows: works header, the finished image, edit header, the edit folder
        row(list, 1).performClick();
        Intent image = shadowOf(screen).getNextStartedActivity();
        assertEquals(BitmapPreviewActivity.class.getName(), image.getComponent().getClassName());
        // The default true makes a missing extra fail the check, so the image must open with
        // splicing explicitly off.
        assertFalse(image.getBooleanExtra("KEY_NEED_SPLICING", true));

        row(list, 3).performClick();
        Intent folderIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoSubtitleEditActivity.class.getName(), folderIntent.getComponent().getClassName());
        // The folder row passes its own absolute path, not the path of its parent directory.
        assertEquals(folder.getAbsolutePath(), folderIntent.getStringExtra("KEY_BMP_SUBTITLE_DIR"));

        // A tap on the badge selects the row instead of opening it, and the counter then reads 1.
        row(list, 1).findViewById(R.id.cardCheck).performClick();
        assertEquals(screen.getString(R.string.base_selected_format, "1"), ((TextView) sheet.findViewById(R.id.tvSel)).getText().toString());
    }

    /**
     * Finds a row by adapter position among the views the layout manager has laid out.
     */
    private static View row(RecyclerView list, int position) {
        return list.getLayoutManager().findViewByPosition(position);
    }
}
