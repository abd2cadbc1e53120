/*
 * Runs MediaPickerPanel on a host screen with the home tools layout attached, against a fake
 * MediaStore provider that serves rows from the static ROWS list. Each test writes the app's own
 * work files, fills ROWS, opens the panel in photo or video mode and polls the main looper until
 * the grid or the folder label reaches the expected state. Picks reach the picked list through the
 * panel's callback. The folder popup, the folder names and the menu listener are private, so they
 * are read by reflection. setUp empties ROWS and FileProvider's root cache so that no state
 * carries over from an earlier test.
 */
package app.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import adapter.BaseRecyclerAdapter;
import app.base.TestScreen;
import app.file.FileEntry;
import app.list.RefreshListPage;
import app.mediacache.MediaInfoCache;
import app.picker.item.MediaItem;
import app.util.AppContext;
import app.util.DateUtils;
import app.util.FileUtil;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.video.frame.RemoteBitmapPreviewActivity;

/** Video/photo tab picker: folder list (own works + MediaStore buckets), grid, selection, "more" menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerPanelTest {
    /** MediaStore rows: _id, _data, _display_name, media_type, bucket_id, bucket_display_name. */
    static final List<Object[]> ROWS = new ArrayList<>();

    /**
     * Registered under MediaStore.AUTHORITY in setUp, so the panel's MediaStore queries are
     * answered from ROWS. The panel is only expected to query, so the other operations do nothing.
     */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Rows are added by position, so the caller's projection must name the six columns in
            // the order ROWS uses; MatrixCursor.addRow throws IllegalArgumentException when the
            // counts differ.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Without selection args there is nothing to filter on, so the requested columns come
            // back with no rows.
            if (args == null) {
                return cursor; // Glide's thumbnail lookups
            }
            for (Object[] row : ROWS) {
                // The first arg is taken as the media type and compared as text, so an Integer
                // type in a row matches its string form.
                boolean typeOk = String.valueOf(row[3]).equals(args[0]);
                // The bucket filter applies only when the selection names bucket_id=?, and then
                // the last arg is the bucket. For example, with the image type and bucket 11,
                // a.jpg and b.jpg pass and v.mp4 fails on type.
                boolean bucketOk = !selection.contains("bucket_id=?") || String.valueOf(row[4]).equals(args[args.length - 1]);
                if (typeOk && bucketOk) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Kept so that tearDown can destroy the activity after each test.
     */
    private ActivityController<TestScreen> controller;
    private TestScreen screen;
    /**
     * The inflated tools layout; the panel and the helpers find every view inside it.
     */
    private View root;
    /**
     * Each entry the panel reports as picked, in the order of the picks.
     */
    private final List<FileEntry> picked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        // FileProvider keeps the roots it first read, which are the storage folders of an earlier test
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // ROWS is static and shared by every test, so it is emptied before each one.
        ROWS.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(TestScreen.class).setup();
        screen = controller.get();
        // Inflated without a parent and then added to the content view, so its views are attached
        // before the idle below runs the pending layout work.
        root = LayoutInflater.from(screen).inflate(R.layout.ta_home_frag_video_tools, null);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(root);
        shadowOf(Looper.getMainLooper()).idle();
        MediaInfoCache.getInstance();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * loadFolders only starts the listing; its results arrive later on the main looper, so callers
     * follow this with await.
     */
    private MediaPickerPanel open(boolean videoMode) {
        MediaPickerPanel panel = new MediaPickerPanel(screen.getActivityDelegate(), videoMode, root, (item, entry) -> picked.add(entry));
        panel.loadFolders();
        return panel;
    }

    /**
     * Polls up to 300 times with an idle and a 10 ms sleep, about three seconds. It idles once
     * more and then asserts, so a timeout fails the test instead of hanging.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Writes 64 zero bytes, the length the share test reads back through the content Uri. It
     * returns the file so that tests can delete or share it.
     */
    private static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file;
    }

    /**
     * Looks only at fields declared on MediaPickerPanel; a renamed field throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = MediaPickerPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private BaseRecyclerAdapter grid() {
        return (BaseRecyclerAdapter) ((RecyclerView) root.findViewById(R.id.recyclerView)).getAdapter();
    }

    /**
     * Counts only MediaItem rows, so rows of any other type in the grid are skipped.
     */
    private int cells() {
        int n = 0;
        for (int i = 0; i < grid().getItemCount(); i++) {
            n += grid().getItem(i) instanceof MediaItem ? 1 : 0;
        }
        return n;
    }

    /**
     * findViewByPosition returns null for a position that is not laid out, so clicks assume the
     * cell is on screen.
     */
    private View cell(int position) {
        return ((RecyclerView) root.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(position);
    }

    private String dirLabel() {
        return ((TextView) root.findViewById(R.id.tvDir)).getText().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void photoFoldersAreOwnWorksFramesThenMediaStoreBucketsAndPickingOnePagesItsImages() throws Exception {
        // Two edited pictures for the works folder and three frames in one frame folder.
        write(new File(FileUtil.getExternalDir("bmpedit/"), "1700000000001_720x1280.png"));
        write(new File(FileUtil.getExternalDir("bmpedit/"), "1700000000002_720x1280.png"));
        for (int i = 0; i < 3; i++) {
            write(new File(FileUtil.getExternalDir("videoframe/20007/1700000000000/"), i + "_720x1280.png"));
        }
        // Three images in two buckets, plus one video that photo mode must leave out.
        ROWS.add(new Object[] {1, "/sdcard/DCIM/a.jpg", "a.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 11L, "Camera"});
        ROWS.add(new Object[] {2, "/sdcard/DCIM/b.jpg", "b.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 11L, "Camera"});
        ROWS.add(new Object[] {3, "/sdcard/Pictures/c.png", "c.png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 12L, "Screenshots"});
        ROWS.add(new Object[] {4, "/sdcard/DCIM/v.mp4", "v.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 11L, "Camera"});

        MediaPickerPanel panel = open(false);
        await(() -> cells() == 2);
        assertEquals("My photo works(2)", dirLabel());
        // Order expected: own works, the frame folder (labelled with DateUtils.formatTime of its
        // folder name), all photos with the video excluded (3), then one entry per bucket.
        assertEquals(Arrays.asList("My photo works(2)", "Frames " + DateUtils.formatTime(1700000000000L) + "(3)",
                "All photos(3)", "Camera(2)", "Screenshots(1)"), field(panel, "folderNames"));

        root.findViewById(R.id.dirRoot).performClick();
        ListPopupWindow popup = (ListPopupWindow) field(panel, "folderPopup");
        assertTrue(popup.isShowing());
        // Position 3 is Camera(2).
        popup.performItemClick(3);
        // the new folder starts at index 0, and the item there is picked once the page is in
        await(() -> picked.size() == 1);
        assertEquals("Camera(2)", dirLabel());
        // The chosen folder position is stored on the activity delegate.
        assertEquals(3, screen.getActivityDelegate().getInt("KEY_FOLDER_PIC_INDEX"));
        assertEquals("/sdcard/DCIM/a.jpg", picked.get(0).getPath());
        assertEquals(11L, picked.get(0).getBucketId());

        // The second cell of Camera is b.jpg, and its position, 1, is stored as well.
        cell(1).performClick();
        await(() -> picked.size() == 2);
        assertEquals("/sdcard/DCIM/b.jpg", picked.get(1).getPath());
        assertEquals(1, screen.getActivityDelegate().getInt("KEY_MEDIA_PIC_INDEX"));
    }

    @Test
    public void afterAFrameFolderIsDeletedAllPhotosStillPagesTheGallery() throws Exception {
        // Two frame folders, so the list has five names: works, the two frame folders, all photos
        // and Camera.
        write(new File(FileUtil.getExternalDir("videoframe/20007/1700000001000/"), "0_720x1280.png"));
        File gone = write(new File(FileUtil.getExternalDir("videoframe/20007/1700000000000/"), "0_720x1280.png"));
        ROWS.add(new Object[] {1, "/sdcard/DCIM/a.jpg", "a.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 11L, "Camera"});
        MediaPickerPanel panel = open(false);
        // No edited pictures were written, so the works folder starts empty.
        await(() -> "My photo works(0)".equals(dirLabel()));
        assertEquals(5, ((List<?>) field(panel, "folderNames")).size());

        // the older frame folder, at position 2, is deleted and the tab is shown again
        gone.delete();
        gone.getParentFile().delete();
        // Showing the tab again rescans, and the deleted folder drops out, leaving four names.
        panel.refreshOnShow();
        // BooleanSupplier cannot throw checked exceptions, so the reflection failure is rethrown
        // unchecked.
        await(() -> {
            try {
                return ((List<?>) field(panel, "folderNames")).size() == 4;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Without the mend position 2, now "All photos", still lists the deleted folder: no cells.
        root.findViewById(R.id.dirRoot).performClick();
        ((ListPopupWindow) field(panel, "folderPopup")).performItemClick(2);
        // All photos holds the single gallery image.
        await(() -> cells() == 1);
        assertEquals("All photos(1)", dirLabel());
    }

    @Test
    public void videoWorksCountSkipsAndDeletesEmptyEditFoldersAndANewPickDeselectsTheOld() throws Exception {
        write(new File(FileUtil.getExternalDir("videoedit/1/"), "1700000000005.mp4"));
        // An edit folder with no files; the test expects it to be gone once the folders are
        // loaded.
        File empty = FileUtil.getExternalDir("videoedit/2/");
        write(new File(FileUtil.getExternalDir("videocap/"), "1700000000009.mp4"));

        // The restored index lies beyond the folder list, and the label is still expected to show
        // the works folder.
        screen.getActivityDelegate().putExtra("KEY_FOLDER_INDEX", 9); // restored index beyond the list
        open(true);
        await(() -> cells() == 2);
        // Two works: the edited video and the captured one. The empty folder adds nothing.
        assertEquals("My video works(2)", dirLabel());
        assertFalse(empty.exists());

        // Cell 0 holds the captured video and cell 1 the edited one.
        cell(0).performClick();
        await(() -> picked.size() == 1);
        assertTrue(picked.get(0).getPath().endsWith("1700000000009.mp4"));

        cell(1).performClick();
        await(() -> picked.size() == 2);
        assertTrue(picked.get(1).getPath().endsWith("1700000000005.mp4"));
        // Only the latest pick shows its check mark.
        assertFalse(cell(0).findViewById(R.id.iconCheck).isSelected());
        assertTrue(cell(1).findViewById(R.id.iconCheck).isSelected());

        // Clicking the already picked cell again reports no new pick.
        cell(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, picked.size());
    }

    @Test
    public void photoMenuNeedsASelectionThenPlaysOpensInfoAndShares() throws Exception {
        MediaPickerPanel panel = open(false);
        await(() -> "My photo works(0)".equals(dirLabel()));
        // The test then inflates the photo menu itself, only to obtain real MenuItems, and calls
        // the panel's listener with them directly.
        root.findViewById(R.id.cardMore).performClick();
        PopupMenu.OnMenuItemClickListener click = (PopupMenu.OnMenuItemClickListener) field(panel, "menuItemListener");
        PopupMenu popup = new PopupMenu(screen, root);
        popup.inflate(R.menu.ta_home_photo_menu);
        Menu menu = popup.getMenu();
        // With nothing picked, play is still reported as handled but starts no activity.
        assertTrue(click.onMenuItemClick(menu.findItem(R.id.video_play)));
        assertNull(shadowOf(screen).getNextStartedActivity());

        File image = write(new File(FileUtil.getExternalDir("bmpedit/"), "1700000000001_720x1280.png"));
        // The refresh item rescans, so the image written just above appears as the only cell.
        click.onMenuItemClick(menu.findItem(R.id.video_refresh));
        await(() -> cells() == 1);
        cell(0).performClick();
        await(() -> picked.size() == 1);
        click.onMenuItemClick(menu.findItem(R.id.video_play));
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(RemoteBitmapPreviewActivity.class.getName(), play.getComponent().getClassName());

        click.onMenuItemClick(menu.findItem(R.id.video_info));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pathHolder) != null);

        // Sharing wraps the picked file in a chooser. The inner intent's stream Uri ends with the
        // image's file name.
        click.onMenuItemClick(menu.findItem(R.id.video_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(image.getName(), ((Uri) ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void galleryItemsOnMainStorageAndOnAMemoryCardAreSharedAsReadableContentUris() throws Exception {
        // One video on main storage and one on a sibling folder of it, read by the test as a
        // memory card.
        File video = write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/g.mp4"));
        // a removable card is mounted beside the main storage, e.g. /storage/1A2B-3C4D
        File card = write(new File(Environment.getExternalStorageDirectory().getParentFile(), "1A2B-3C4D/DCIM/Camera/clip.mp4"));
        ROWS.add(new Object[] {5, video.getAbsolutePath(), "g.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 11L, "Camera"});
        ROWS.add(new Object[] {6, card.getAbsolutePath(), "clip.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 11L, "Camera"});
        // Position 2 of the video folder popup is expected to list both gallery videos.
        MediaPickerPanel panel = open(true);
        await(() -> "My video works(0)".equals(dirLabel()));
        root.findViewById(R.id.dirRoot).performClick();
        ((ListPopupWindow) field(panel, "folderPopup")).performItemClick(2);
        await(() -> cells() == 2);

        PopupMenu popup = new PopupMenu(screen, root);
        popup.inflate(R.menu.ta_home_video_menu);
        for (int i = 0; i < 2; i++) {
            // Copied into an effectively final local so that the await lambda can read it.
            int position = i;
            cell(position).performClick();
            await(() -> picked.size() == position + 1);
            ((PopupMenu.OnMenuItemClickListener) field(panel, "menuItemListener")).onMenuItemClick(popup.getMenu().findItem(R.id.video_share));
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, share.getAction());
            Uri uri = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            // Each shared item must be a content Uri, and reading it through the resolver must
            // return the 64 bytes written, for both storage locations.
            assertEquals("content", uri.getScheme());
            try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
                assertEquals(64, in.readAllBytes().length);
            }
        }
    }
}
