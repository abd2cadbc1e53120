// Stand-in for the engine's queued face: which polygon of its object it is, and its depth layer.
package app.model;

public class Face {
    int polygonIndex;
    private final int depth;

    public Face(int polygonIndex, int depth) {
        this.polygonIndex = polygonIndex;
        this.depth = depth;
    }

    public int getId() {
        return polygonIndex;
    }

    public int getDepth() {
        return depth;
    }
}
