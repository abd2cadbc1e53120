/*
 * Tests the home tool grids: ToolsLoader fills the video grid with 8 tiles and MediaTask fills the
 * photo grid with 2, and each tile's selection launches the expected screen with the expected
 * extras. The layouts are inflated detached, and the loader or task fills the grid before a
 * FileEntry is dispatched to it as the picked media. The helper next polls for a started activity,
 * allowing for launches that come only after work outside the main looper.
 */
package lorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;
import app.base.TestScreen;
import app.base.ViewTexts;
import app.file.FileEntry;
import app.media.MediaTask;
import app.mediacache.MediaInfoCache;
import app.picker.item.BaseVideoItem;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.download.DownloadFolderActivity;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.record.RecordActivity;
import cn.com.garnolio.tailor.video.remote.RemoteActivity;
import cn.com.garnolio.tailor.video.screencap.ScreenCaptureActivity;
import cn.com.garnolio.tailor.video.screencap.ScreenCaptureLandActivity;
import lorlatra.loader.ToolsLoader;

/** The video-tab and photo-tab tool grids: each tile opens its screen with the picked media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolGridsTest {

    /**
     * The grid's adapter is reached through the RecyclerView in the detached root; it is not
     * attached to any window.
     */
    private static BaseRecyclerAdapter grid(View root) {
        return (BaseRecyclerAdapter) ((RecyclerView) root.findViewById(R.id.toolsRecyclerView)).getAdapter();
    }

    private static Intent next(ShadowActivity shadow) {
        // Up to 100 rounds of draining the looper then sleeping 20 ms, about two seconds in all;
        // it returns null if nothing was started.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        return null;
    }

    @Test
    public void videoTilesOpenEditorsRecordersAndTheWebFolder() throws Exception {
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        View root = LayoutInflater.from(screen).inflate(R.layout.ta_home_frag_video_tools, null);
        // The loader gets the screen's delegate and the detached root, and load fills the grid.
        ToolsLoader loader = new ToolsLoader(screen.getActivityDelegate(), root);
        loader.load();
        BaseRecyclerAdapter tiles = grid(root);
        assertEquals(8, tiles.getItemCount());

        FileEntry entry = new FileEntry();
        entry.setPath("/sdcard/videoframe/k/1/clip.mp4");
        // The bucket id -3 and this path come back later as extras of the folder tile's launch.
        entry.setBucketId(-3L);
        loader.dispatch(null, entry);

        // Calling the private onVideoLoaded by reflection skips real probing of the clip. Tiles 0
        // and 1 launch RemoteActivity with edit_type 1 and 2; tiles 2 to 4 launch it with
        // KEY_FRAME_TYPE 100, 101 and 102.
        Method loaded = BaseVideoItem.class.getDeclaredMethod("onVideoLoaded", VideoInfo.class);
        loaded.setAccessible(true);
        VideoInfo info = new VideoInfo();
        String[] keys = {"edit_type", "edit_type", "KEY_FRAME_TYPE", "KEY_FRAME_TYPE", "KEY_FRAME_TYPE"};
        int[] values = {1, 2, 100, 101, 102};
        for (int i = 0; i < 5; i++) {
            loaded.invoke(tiles.getItem(i), info);
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(RemoteActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(values[i], intent.getIntExtra(keys[i], -1));
        }

        ((BaseVideoItem) tiles.getItem(5)).onSelect();
        // The capture tile chooses the variant by orientation: portrait by default, and the
        // landscape activity after setQualifiers adds the land qualifier.
        assertEquals(ScreenCaptureActivity.class.getName(), next(shadowOf(screen)).getComponent().getClassName());
        RuntimeEnvironment.setQualifiers("+land");
        ((BaseVideoItem) tiles.getItem(5)).onSelect();
        assertEquals(ScreenCaptureLandActivity.class.getName(), next(shadowOf(screen)).getComponent().getClassName());
        ((BaseVideoItem) tiles.getItem(6)).onSelect();
        assertEquals(RecordActivity.class.getName(), next(shadowOf(screen)).getComponent().getClassName());
        ((BaseVideoItem) tiles.getItem(7)).onSelect();
        Intent folder = next(shadowOf(screen));
        assertEquals(DownloadFolderActivity.class.getName(), folder.getComponent().getClassName());
        // The folder tile passes the video flag, the picked bucket id and the picked path.
        assertTrue(folder.getBooleanExtra("KEY_IS_VIDEO", false));
        assertEquals(-3L, folder.getLongExtra("KEY_BUCKETID", 0));
        assertEquals(entry.getPath(), folder.getStringExtra("KEY_DIR_PATH"));
    }

    @Test
    public void pictureEditAsksForAPictureThenOpensTheImageEditor() throws Exception {
        MediaInfoCache.getInstance();
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        View root = LayoutInflater.from(screen).inflate(R.layout.ta_home_frag_pic_tools, null);
        MediaTask task = new MediaTask(screen.getActivityDelegate(), root);
        task.execute();
        BaseRecyclerAdapter tiles = grid(root);
        assertEquals(2, tiles.getItemCount());
        BaseVideoItem picEdit = (BaseVideoItem) tiles.getItem(0);

        // With no picture picked, selecting the tile shows the ta_photo_selected_tips text and
        // starts nothing.
        picEdit.onSelect();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ViewTexts.find(screen.getWindow().getDecorView(), screen.getString(R.string.ta_photo_selected_tips)));
        assertNull(shadowOf(screen).getNextStartedActivity());

        File png = new File(screen.getExternalFilesDir(null), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 64 by 48 PNG is written so the editor launch can read its size; the VideoInfo
            // extra must report width 64.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileEntry entry = new FileEntry();
        entry.setPath(png.getAbsolutePath());
        task.dispatch(null, entry);
        picEdit.onSelect();

        Intent edit = next(shadowOf(screen));
        assertNotNull(edit);
        assertEquals(RemoteActivity.class.getName(), edit.getComponent().getClassName());
        VideoInfo info = (VideoInfo) edit.getSerializableExtra("video_info");
        assertEquals(64, info.getWidth());
        assertEquals(png.getAbsolutePath(), info.getPath());

        ((BaseVideoItem) tiles.getItem(1)).onSelect();
        Intent folder = next(shadowOf(screen));
        assertEquals(DownloadFolderActivity.class.getName(), folder.getComponent().getClassName());
        // The default given is true, so reading false proves the photo folder tile set
        // KEY_IS_VIDEO to false.
        assertEquals(false, folder.getBooleanExtra("KEY_IS_VIDEO", true));
    }
}
