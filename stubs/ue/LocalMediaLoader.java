package ue;

import app.file.FileEntry;

import se.MediaLoadCallback;

/**
 * Stand-in for the media picker's whole-album loader: every request delivers the whole bucket.
 */
public class LocalMediaLoader extends MediaLoader {
    @Override
    public void loadBucket(long bucketId, int page, int pageSize, MediaLoadCallback<FileEntry> callback) {
        loadEntries(bucketId, 0, 0, callback);
    }
}
