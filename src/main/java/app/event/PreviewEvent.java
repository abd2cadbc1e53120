package app.event;

/**
 * Trim preview change: type 1 = start time, type 2 = end time (ms); type 0 = loop switch.
 */
public class PreviewEvent {
    private long time;
    private int type;
    private boolean loopEnabled;

    public PreviewEvent(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
    }

    public PreviewEvent(long time, int type) {
        this.time = time;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }
}
