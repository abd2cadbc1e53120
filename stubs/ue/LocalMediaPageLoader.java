package ue;

import app.file.FileEntry;

import se.MediaLoadCallback;

/**
 * Stand-in for the media picker's paging loader: delivers one page of pageSize entries.
 */
public class LocalMediaPageLoader extends MediaLoader {
    @Override
    public void loadBucket(long bucketId, int page, int pageSize, MediaLoadCallback<FileEntry> callback) {
        loadEntries(bucketId, Math.max(page - 1, 0) * pageSize, pageSize, callback);
    }
}
