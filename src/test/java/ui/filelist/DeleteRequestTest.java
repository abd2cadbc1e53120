/*
 * Tests that two FileItemPresenter rows whose MediaStore delete requests share request code 1000
 * do not mix up their answers. A content provider registered under the MediaStore authority
 * answers each request with a PendingIntent. The first row's request is cancelled while the screen
 * is paused, then the second row asks and is approved. Only the second row may then have
 * pendingActivityResult set.
 */
package ui.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import adapter.BaseRecyclerAdapter;
import app.base.TestScreen;
import app.file.FileEntry;
import app.util.AppContext;

/**
 * After the browser took a zip, rows of shared files are deleted through a MediaStore request
 * (SLIP 29): the answer to one request must not mark another row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeleteRequestTest {

    @Test
    public void aCancelledRequestIsNotMarkedByALaterApproval() {
        AppContext.init(RuntimeEnvironment.getApplication());
        // Registered under MediaStore.AUTHORITY, so the provider call a delete request makes lands
        // in MediaProviderAnswer.
        Robolectric.setupContentProvider(MediaProviderAnswer.class, MediaStore.AUTHORITY);
        ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class).setup();
        TestScreen activity = controller.get();
        FileItemPresenter first = downloadedRow("content://media/external/video/media/11");
        FileItemPresenter second = downloadedRow("content://media/external/video/media/12");
        BaseRecyclerAdapter adapter = new BaseRecyclerAdapter(activity.getActivityDelegate());
        adapter.add(first);
        adapter.add(second);

        first.requestDelete();
        // The request goes out as an intent-sender launch with request code 1000.
        assertEquals(1000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The user declines; the result arrives before the activity resumes.
        controller.pause();
        // The cancellation is delivered while the activity is paused, and the looper is drained
        // after resume.
        activity.getActivityDelegate().dispatchActivityResult(1000, Activity.RESULT_CANCELED, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        second.requestDelete();
        // The approval carries the same code 1000 as the first request, so only which row is still
        // waiting can tell the two apart.
        activity.getActivityDelegate().dispatchActivityResult(1000, Activity.RESULT_OK, null);
        assertFalse(first.pendingActivityResult);
        assertTrue(second.pendingActivityResult);
        controller.destroy();
    }

    /** The system media provider's part in a delete request: it hands back the consent intent. */
    public static class MediaProviderAnswer extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            // The consent handed back is an immutable PendingIntent wrapping an empty Intent,
            // under the key "result".
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only call matters for a delete request; the other operations return null or 0.
            return null;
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

    private static FileItemPresenter downloadedRow(String uri) {
        FileEntry entry = new FileEntry();
        // The file name comes from the last segment of the uri, so ".../media/11" gives
        // /storage/emulated/0/DCIM/Camera/11.mp4.
        entry.setPath("/storage/emulated/0/DCIM/Camera/" + uri.substring(uri.lastIndexOf('/') + 1) + ".mp4");
        entry.setUriString(uri);
        List<FileEntry> items = new ArrayList<>();
        items.add(entry);
        FileItemPresenter row = new FileItemPresenter(items, 0, 1, "k", -1, true);
        // Each row is marked downloaded before its delete is requested.
        row.markDownloaded();
        return row;
    }
}
