package app.model;

/**
 * A {@code Releasable} is a class that has to react on certain changes to the scene when
 * these happen. It gets released when an object it belongs to was flagged because a
 * neighbour has been updated.
 */
public interface Releasable {
    /**
     * This method is called to <em>release</em> an {@code Releasable}.
     */
    public void release();
}
