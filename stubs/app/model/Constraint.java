// Stand-in for the engine's constraint on a polygon store: update() reports whether it changed the geometry.
package app.model;

public abstract class Constraint {
    public boolean changed;

    public abstract boolean update();
}
