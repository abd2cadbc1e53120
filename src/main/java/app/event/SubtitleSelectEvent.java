package app.event;

/**
 * A subtitle strip picked by a long press, by file name.
 */
public class SubtitleSelectEvent {
    private final String fileName;

    public SubtitleSelectEvent(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
