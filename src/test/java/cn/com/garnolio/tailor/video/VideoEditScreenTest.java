/*
 * Drives the video editor activity under Robolectric, with GL and the player not running. setUp
 * writes a zero-filled clip to the cache dir, sets the static encoder limits to 16..1920 and
 * stores frame and key-frame time lists in the video cache under the file's signature, so the
 * editor finds them there. open() hands the editor a VideoInfo for a 1920x1080 clip with the given
 * edit type and waits for the tool panels. The tests cover the panels of types 1 and 2, the export
 * sheet's sizes, the my-works sheet and the exit dialog. tearDown sets the shared static limits
 * back to 0.
 */
package cn.com.garnolio.tailor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomappbar.BottomAppBar;
import org.robolectric.shadows.ShadowDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.mediacache.MediaFileUtils;
import app.util.AppContext;
import app.util.CacheStore;
import app.util.FileUtil;
import app.util.LongListUtil;
import app.video.VideoUtils;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

/**
 * The editor screen as ToolsLoader opens it: full edit (type 1) and cut (type 2), its tool panels,
 * the export sheet and the my-works sheet its bottom bar opens, the exit confirm. GL and the
 * player do not run here; the encoder limits are those of a device that encodes up to 1920.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoEditScreenTest {

    private File video;

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        VideoUtils.minWidth = VideoUtils.minHeight = 16;
        // Static fields, so they hold for every test in the JVM until tearDown zeroes them.
        VideoUtils.maxWidth = VideoUtils.maxHeight = 1920;
        video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[1000]);
        }
        // Frame and key frame times (µs) as a first probe of the file stored them.
        List<Long> times = new ArrayList<>();
        // Every 500,000 µs from 0 to 9,000,000 gives 19 times; the same list is stored as key
        // frames, so every listed frame is also a key frame.
        for (long t = 0; t <= 9_000_000L; t += 500_000L) {
            times.add(t);
        }
        // Entries are keyed by the file's signature plus a suffix, so the editor finds them only
        // for this same file.
        String key = MediaFileUtils.fileSignature(video);
        CacheStore.open("CACHE_NAME_VIDEO").putJsonArray(key + "CACHE_VIDEO_FRAME_TIME", LongListUtil.toJsonArray(times));
        CacheStore.open("CACHE_NAME_VIDEO").putJsonArray(key + "CACHE_VIDEO_KEY_FRAME_TIME", LongListUtil.toJsonArray(times));
    }

    @After
    public void tearDown() {
        VideoUtils.minWidth = VideoUtils.maxWidth = VideoUtils.minHeight = VideoUtils.maxHeight = 0;
    }

    private VideoEditActivity open(int editType) throws InterruptedException {
        VideoInfo info = new VideoInfo();
        info.setPath(video.getPath());
        info.setRealPath(video.getPath());
        info.setWidth(1920);
        info.setHeight(1080);
        info.setDuration(9_000);
        info.setCaptureFrameRate(30);
        info.setFileSize(video.length());
        info.setLastModified(video.lastModified());
        info.setHasAudioTrack(true);
        info.setGlType(VideoInfo.GL_TYPE_VIDEO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putExtra("video_info", info).putExtra("edit_type", editType);
        VideoEditActivity screen = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        // The frame times come back from the cache worker, then the editor is built on the UI thread.
        for (int i = 0; i < 100 && ((ViewGroup) screen.findViewById(R.id.toolRoot)).getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle(0);
        }
        return screen;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Walks the view tree depth first and collects the text of each TextView with the given id, so
     * the results follow the order of the cards.
     */
    private static List<String> texts(View v, int id, List<String> out) {
        if (v instanceof TextView && v.getId() == id) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
        return out;
    }

    @Test
    public void fullEditBuildsTrimCropRotateAndAudioPanels() throws Exception {
        VideoEditActivity screen = open(1);
        LinearLayout tools = screen.findViewById(R.id.toolRoot);

        // Full edit builds four panels: trim (btnStart), crop (horHolder), rotate and audio; the
        // cut-time option is absent.
        assertEquals(4, tools.getChildCount());
        assertNotNull(tools.findViewById(R.id.btnStart));
        assertNotNull(tools.findViewById(R.id.horHolder));
        assertNotNull(tools.findViewById(R.id.btnRotate));
        assertNotNull(tools.findViewById(R.id.cbAudio));
        assertNull(tools.findViewById(R.id.rbCutTime));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.glView).getVisibility());
    }

    @Test
    public void exportSheetShowsTheVideoAndItsSizePresets() throws Exception {
        VideoEditActivity screen = open(1);

        screen.findViewById(R.id.exportFab).performClick();
        // 300 ms of virtual time lets the sheet finish opening.
        idle(300);

        View sheet = screen.findViewById(R.id.exportDlg);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        LinearLayout cards = sheet.findViewById(R.id.itemRoot);
        // A single export gives one card, showing the source size of 1920 * 1080.
        assertEquals(1, cards.getChildCount());
        assertTrue(texts(cards, R.id.tvWHValue, new ArrayList<>()).contains("1920 * 1080"));

        ((RadioButton) sheet.findViewById(R.id.rb720)).setChecked(true);
        idle(200);
        // The 720 preset scales 1920x1080 to height 720 and keeps 16:9, giving 1280 * 720.
        assertTrue(texts(cards, R.id.tvWHValue, new ArrayList<>()).contains("1280 * 720"));
    }

    @Test
    public void cutIntoEqualPartsExportsOneFilePerPart() throws Exception {
        VideoEditActivity screen = open(2);
        LinearLayout tools = screen.findViewById(R.id.toolRoot);
        // Cut mode has no trim start button.
        assertNull(tools.findViewById(R.id.btnStart));

        ((RadioButton) tools.findViewById(R.id.rbNum)).setChecked(true);
        ((Slider) tools.findViewById(R.id.slideNum)).setValue(3);
        idle(600);
        screen.findViewById(R.id.exportFab).performClick();
        idle(300);

        LinearLayout cards = screen.findViewById(R.id.exportDlg).findViewById(R.id.itemRoot);
        // One card per part, numbered from zero, so the names end in _0, _1 and _2.
        assertEquals(3, cards.getChildCount());
        List<String> names = texts(cards, R.id.title, new ArrayList<>());
        assertTrue(names.get(0).endsWith("_0.mp4"));
        assertTrue(names.get(2).endsWith("_2.mp4"));
    }

    @Test
    public void myWorksButtonListsThisVideosEdits() throws Exception {
        // The works folder is named from the file length followed by its last-modified time; two
        // files are written so the sheet should list two items.
        File dir = FileUtil.getExternalDir("videoedit/" + video.length() + video.lastModified() + "/");
        for (String name : new String[]{"1700000000000.mp4", "1700000000001.mp4"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(new byte[16]);
            }
        }
        VideoEditActivity screen = open(1);
        BottomAppBar bar = screen.findViewById(R.id.bottomAppbar);

        for (int i = 0; i < bar.getChildCount(); i++) {
            // Every ImageButton in the bottom bar is clicked, the my-works button among them.
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        idle(300);

        View sheet = screen.findViewById(R.id.myWorkDlg);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(2, ((RecyclerView) sheet.findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    @Test
    public void backAsksBeforeLeavingTheEditor() throws Exception {
        VideoEditActivity screen = open(1);

        // Back opens a confirm dialog instead of finishing; only the positive button ends the
        // activity.
        screen.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(!screen.isFinishing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        assertTrue(screen.isFinishing());
    }
}
