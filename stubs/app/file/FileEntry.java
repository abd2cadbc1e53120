package app.file;

import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the media picker's media entry (PictureSelector's LocalMedia): one image or video,
 * either from MediaStore (with its content URI) or an own file listed from disk.
 */
public class FileEntry {
    private long bucketId;
    private String fileName;
    private String path;
    private String realPath;
    private String uriString;

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    public long getBucketId() {
        return bucketId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public void setUriString(String uriString) {
        this.uriString = uriString;
    }

    /** Absolute file path. */
    public String getPath() {
        return path;
    }

    /** The file name, or the last part of the path when none was set. */
    public String getName() {
        return fileName != null ? fileName : path != null ? new File(path).getName() : null;
    }

    /** The MediaStore content URI, or a file URI for an own file. */
    public String getUriString() {
        return uriString != null ? uriString : Uri.fromFile(new File(path)).toString();
    }

    public Uri getUri() {
        return Uri.parse(getUriString());
    }
}
