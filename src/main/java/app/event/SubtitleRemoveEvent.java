package app.event;

/**
 * A subtitle strip removed from the selection, by file name.
 */
public class SubtitleRemoveEvent {
    private final String fileName;

    public SubtitleRemoveEvent(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
