package app.event;

/**
 * Posted when a video (export or recording) has been saved at path.
 */
public class RecordSavedEvent {
    private final String path;

    public RecordSavedEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
