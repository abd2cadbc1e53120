// Stand-in for the engine's renderer type: draws nothing itself; it hands a GL pipeline what a WorldObject is drawn from.
package app.model;

public final class Renderer {

    /** x, y, z, u, v per corner, three corners per face, in the object's own space (its world matrix: computeWorldMatrix). */
    public static float[] getTriangles(WorldObject object) {
        PolygonStore store = object.polygonStore;
        synchronized (store) {
            if (!store.compiled || store.triangleData.length != store.faceCount * 15) {
                store.compile(object.vertexStore);
            }
            return store.triangleData;
        }
    }

    /** TextureCache ids of the object's first face: the base texture, then one per extra layer (TileScene meshes use one set for all faces). */
    public static int[] getTextureIds(WorldObject object) {
        if (object.textureIds == null || object.textureIds.length == 0) {
            return new int[0];
        }
        int layers = object.textureCoordsU == null ? 0 : Math.max(0, object.textureSetSize - 1);
        int[] ids = new int[1 + layers];
        ids[0] = object.textureIds[0];
        for (int i = 0; i < layers; i++) {
            ids[i + 1] = object.textureCoordsU[i][0];
        }
        return ids;
    }
}
