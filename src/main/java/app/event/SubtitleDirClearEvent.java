package app.event;

/**
 * Posted after a subtitle directory was cleared.
 */
public class SubtitleDirClearEvent {
    private final String dir;

    public SubtitleDirClearEvent(String dir) {
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }
}
