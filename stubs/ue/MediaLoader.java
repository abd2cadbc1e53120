/*
 * Reads rows from MediaStore's files table on one shared background thread and posts each result
 * to the main looper. loadAllAlbum counts rows per bucket behind a leading all-media album, and
 * subclasses page through a bucket through loadEntries. initConfig supplies the context and config
 * that query reads for the media type, the excluded GIF, WebP and BMP MIME types and the sort
 * order, so it has to run before any load.
 */
package ue;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import app.file.FileEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.MediaType;
import me.PictureSelectionConfig;
import qe.LocalMediaFolder;
import se.MediaLoadCallback;
import se.OnQueryAllAlbumListener;

/**
 * Stand-in for the media picker's MediaStore loader (PictureSelector's IBridgeMediaLoader):
 * queries MediaStore off the main thread for the configured media type (GIF, WebP and BMP only
 * when the config includes them), sorted by the config's order (newest first by default), and
 * delivers albums and media entries on the main thread.
 */
public abstract class MediaLoader {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final String[] PROJECTION = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MEDIA_TYPE, "bucket_id", "bucket_display_name"};
    private Context context;
    private PictureSelectionConfig config;

    public void initConfig(Context context, PictureSelectionConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    /** The "all media" album (bucket id -1) first, then one album per bucket, newest first. */
    public void loadAllAlbum(OnQueryAllAlbumListener<LocalMediaFolder> listener) {
        EXECUTOR.execute(() -> {
            ArrayList<LocalMediaFolder> folders = new ArrayList<>();
            LocalMediaFolder all = new LocalMediaFolder();
            all.setBucketId(-1);
            folders.add(all);
            Map<Long, LocalMediaFolder> buckets = new HashMap<>();
            try (Cursor cursor = query(-1)) {
                while (cursor != null && cursor.moveToNext()) {
                    LocalMediaFolder folder = buckets.get(cursor.getLong(4));
                    if (folder == null) {
                        folder = new LocalMediaFolder();
                        folder.setBucketId(cursor.getLong(4));
                        folder.setFolderName(cursor.getString(5));
                        buckets.put(folder.getBucketId(), folder);
                        folders.add(folder);
                    }
                    folder.setFolderTotalNum(folder.getFolderTotalNum() + 1);
                    all.setFolderTotalNum(all.getFolderTotalNum() + 1);
                }
            } catch (RuntimeException e) {
                Log.w("MediaLoader", "albums not read", e);
            }
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(folders));
        });
    }

    /** One page of a bucket (-1 = all media); pages count from 1, page 0 is the first page too. */
    public abstract void loadBucket(long bucketId, int page, int pageSize, MediaLoadCallback<FileEntry> callback);

    /** Delivers up to limit entries (all when limit <= 0) from offset on, and whether more follow. */
    protected void loadEntries(long bucketId, int offset, int limit, MediaLoadCallback<FileEntry> callback) {
        EXECUTOR.execute(() -> {
            ArrayList<FileEntry> entries = new ArrayList<>();
            int total = 0;
            try (Cursor cursor = query(bucketId)) {
                total = cursor != null ? cursor.getCount() : 0;
                boolean row = cursor != null && cursor.moveToPosition(offset);
                for (; row && (limit <= 0 || entries.size() < limit); row = cursor.moveToNext()) {
                    int mediaType = cursor.getInt(3);
                    Uri collection = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    FileEntry entry = new FileEntry();
                    entry.setUriString(ContentUris.withAppendedId(collection, cursor.getLong(0)).toString());
                    entry.setPath(cursor.getString(1));
                    entry.setRealPath(cursor.getString(1));
                    entry.setFileName(cursor.getString(2));
                    entry.setBucketId(cursor.getLong(4));
                    entries.add(entry);
                }
            } catch (RuntimeException e) {
                Log.w("MediaLoader", "media not read", e);
            }
            boolean hasMore = total > offset + entries.size();
            new Handler(Looper.getMainLooper()).post(() -> callback.onLoaded(entries, hasMore));
        });
    }

    private Cursor query(long bucketId) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (config.n == MediaType.image() || config.n == MediaType.video() || config.n == MediaType.audio()) {
            selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=?");
            args.add(String.valueOf(config.n == MediaType.image() ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    : config.n == MediaType.video() ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
        } else {
            selection.append("(media_type=? OR media_type=?)");
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }
        List<String> excluded = new ArrayList<>();
        if (!config.R) {
            excluded.add("image/gif");
        }
        if (!config.S) {
            excluded.add("image/webp");
        }
        if (!config.T) {
            excluded.add("image/bmp");
            excluded.add("image/x-ms-bmp");
        }
        for (String mimeType : excluded) {
            selection.append(" AND ").append(MediaStore.MediaColumns.MIME_TYPE).append("!=?");
            args.add(mimeType);
        }
        if (bucketId != -1) {
            selection.append(" AND bucket_id=?");
            args.add(String.valueOf(bucketId));
        }
        return context.getContentResolver().query(MediaStore.Files.getContentUri("external"), PROJECTION,
                selection.toString(), args.toArray(new String[0]), TextUtils.isEmpty(config.o0) ? "date_modified DESC" : config.o0);
    }
}
