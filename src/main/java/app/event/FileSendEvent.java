package app.event;

/**
 * Carries the text handed back for a file sent to the web (see VideoEventReceiver).
 */
public class FileSendEvent {
    private final String path;

    public FileSendEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
