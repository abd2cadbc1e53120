// Stand-in for the engine's vertex store: adds and finds vertex positions in its PolygonStore and keeps the texture coordinates of every point (base set and extra layers).
package app.model;

public class VertexStore {
    private final int max;
    private final PolygonStore store;
    /** u, v of each used point, interleaved; set by compact. */
    float[] textureData;
    float[][] layerU, layerV;
    float[] uCoords, vCoords;

    VertexStore(int max, PolygonStore store) {
        this.max = max;
        this.store = store;
        uCoords = new float[max];
        vCoords = new float[max];
    }

    void compact() {
        float[] data = new float[store.pointCount * 2];
        for (int p = 0; p < store.pointCount; p++) {
            data[p * 2] = uCoords[p];
            data[p * 2 + 1] = vCoords[p];
        }
        textureData = data;
    }

    void createLayers() {
        if (layerU == null) {
            layerU = new float[Config.maxTextureLayers - 1][max];
            layerV = new float[Config.maxTextureLayers - 1][max];
        }
    }

    int addVertex(float x, float y, float z) {
        int v = store.vertexCount;
        store.xCoords[v] = x;
        store.yCoords[v] = y;
        store.zCoords[v] = z;
        store.vertexCount++;
        return v;
    }

    /** Index of a vertex at exactly this position, or -1. */
    int findVertex(float x, float y, float z) {
        for (int v = 0; v < store.vertexCount; v++) {
            if (store.xCoords[v] == x && store.yCoords[v] == y && store.zCoords[v] == z) return v;
        }
        return -1;
    }
}
