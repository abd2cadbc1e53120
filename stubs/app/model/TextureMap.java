// Stand-in for the engine's texture set: the cache ids of a polygon's textures (base first, then layers with a blend mode) and per-layer texture coordinates.
package app.model;

public class TextureMap {
    int count;
    int[] textureIds = new int[Config.maxTextureLayers];
    int[] modes = new int[Config.maxTextureLayers];
    float[] u1 = new float[Config.maxTextureLayers], v1 = new float[Config.maxTextureLayers];
    float[] u2 = new float[Config.maxTextureLayers], v2 = new float[Config.maxTextureLayers];
    float[] u3 = new float[Config.maxTextureLayers], v3 = new float[Config.maxTextureLayers];

    public TextureMap(int id) {
        textureIds[0] = id;
        count = 1;
    }

    /** Adds a layer; mode 2 marks a mask. Past Config.maxTextureLayers the layer is dropped with a log entry. */
    public void addTexture(int id, int mode) {
        if (count >= textureIds.length) {
            Logger.log("Too many texture layers, " + id + " dropped", 1);
            return;
        }
        textureIds[count] = id;
        modes[count] = mode;
        count++;
    }
}
