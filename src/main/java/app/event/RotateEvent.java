package app.event;

/**
 * The edit rotation in degrees after a rotate step.
 */
public class RotateEvent {
    private final int rotation;

    public RotateEvent(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }
}
