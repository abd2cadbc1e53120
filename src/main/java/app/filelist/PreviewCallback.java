package app.filelist;

/**
 * Hears the check state of one listed file, keyed by its path.
 */
public interface PreviewCallback {
    void onCheckedChange(String path, boolean checked);
}
