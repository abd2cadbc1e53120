package app.event;

/**
 * A subtitle strip unchecked in the picker, by file name.
 */
public class SubtitleUncheckEvent {
    private final String fileName;

    public SubtitleUncheckEvent(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
