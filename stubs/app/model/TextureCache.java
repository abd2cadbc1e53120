// Stand-in for the engine's texture manager: textures by name, each under a numeric id that stays when the texture of that name is replaced.
package app.model;

import java.util.HashMap;

public class TextureCache {
    private static TextureCache instance;
    private final HashMap<String, Integer> ids = new HashMap<>();
    private final HashMap<Integer, BitmapTexture> textures = new HashMap<>();
    private int nextId = 1;

    public static synchronized TextureCache getInstance() {
        if (instance == null) {
            instance = new TextureCache();
        }
        return instance;
    }

    public synchronized boolean contains(String key) {
        return ids.containsKey(key);
    }

    /** Registers tex under key with a new id. */
    public synchronized void put(String key, BitmapTexture tex) {
        int id = nextId++;
        ids.put(key, id);
        textures.put(id, tex);
    }

    /** Registers an external (GL_TEXTURE_EXTERNAL_OES) texture name, e.g. a video surface's. */
    public void put(String key, int externalTextureId) {
        put(key, new BitmapTexture(externalTextureId));
    }

    /** Puts tex under the id key already has (a new id if it has none). */
    public synchronized void replace(String key, BitmapTexture tex) {
        Integer id = ids.get(key);
        if (id == null) {
            put(key, tex);
        } else {
            textures.put(id, tex);
        }
    }

    public void replace(String key, int externalTextureId) {
        replace(key, new BitmapTexture(externalTextureId));
    }

    public synchronized void remove(String key) {
        Integer id = ids.remove(key);
        if (id != null) {
            textures.remove(id);
        }
    }

    public synchronized BitmapTexture getTexture(String key) {
        Integer id = ids.get(key);
        return id == null ? null : textures.get(id);
    }

    public synchronized BitmapTexture getTexture(int id) {
        return textures.get(id);
    }

    /** The id of key, or -1. */
    public synchronized int getTextureId(String key) {
        Integer id = ids.get(key);
        return id == null ? -1 : id;
    }
}
