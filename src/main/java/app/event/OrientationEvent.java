package app.event;

/**
 * The screen orientation chosen in the settings, as an ActivityInfo constant.
 */
public class OrientationEvent {
    private final int orientation;

    public OrientationEvent(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
