/*
 * Keeps one renderable triangle mesh with its transforms, texture layers, optional children and
 * per-frame light and visibility data. Geometry goes in through addPolygonFull and its wrappers:
 * each triangle writes three corners into the polygon store and shares positions through the
 * vertex store. build then sets origin, bounds and normals and calls rebuild, which creates the
 * face list. Each frame cullAgainst composes the model matrix, tests the bounding corners against
 * the camera frustum and queues the faces, and updateVisibleFaces copies the nearest lights into
 * transformCache. The static scratch matrices, light lists and vectors are shared by every
 * instance.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Transient fields such as faces, transformCache and bounds are null after deserialization;
 * ensureFaceList (through rebuild), updateVisibleFaces and getBounds recreate them when next used.
 */
public class WorldObject implements Serializable {

    /**
     * Light set built with argument 0; updateVisibleFaces reads it instead of world.lights when
     * active is false.
     */
    private static final  LightSet defaultMeshData = new LightSet(0);
    /**
     * initialize copies the counter into id and then increments it, so ids follow creation order
     * across all instances; getId reports id - 2.
     */
    private static int objectCounter = 0;  // counter for object ids
    static int debugCounter = 0;
    /**
     * Reused [squared distance, light index] pairs kept sorted by updateVisibleFaces; it is
     * cleared at the start of each pass.
     */
    private static ArrayList<float[]> pickDistances = new ArrayList<float[]>();
    /**
     * One pair per light index, grown to lightCount when needed; these same arrays are inserted
     * into pickDistances, so each light occupies at most one entry per pass.
     */
    private static float[][] pickBuffer = new float[8][2];
    /**
     * Six scratch matrices used by scratchMatrix when the caller is the render thread or when
     * World.renderThread is null.
     */
    private static transient Matrix4[] matrixPool = null;
    /**
     * Six-matrix pools for other threads, keyed by thread id and guarded by the class lock in
     * scratchMatrix.
     */
    private static transient HashMap<Long,Matrix4[]> matrixPoolByThread = null;
    /**
     * Receives the transformed mesh center in updateVisibleFaces.
     */
    private static Transform scratchVector = new Transform();
    private static Matrix4 tmpMatrixA = new Matrix4();
    /**
     * Store for the world matrix built while transforming the center point in
     * updateCenterTransform.
     */
    private static Matrix4 tmpMatrixB = new Matrix4();
    /**
     * Created lazily by cullAgainst to hold the inverted, scaled pivot for rotated objects.
     */
    private static Matrix4 tmpWorldMatrix = null;
    private static transient float[] tmpFloatsA=null, tmpFloatsB=null;
    int        textureCount = 0;
    float      alpha = 0.0f;
    int        id = 0;               // object number, also used in the default name
    /**
     * mergeTextureSets shrinks this to one entry when every face uses the same texture;
     * cullAgainst and setTextureMap check for that length.
     */
    int[]      textureIds;           // texture id per face
    String     name = "";
    int        textureSetSize = 0;   // number of texture sets
    boolean    multiTexture = false; // true for more than one texture set
    /**
     * Holds texture ids, not coordinates: one row per extra layer (Config.maxTextureLayers - 1
     * rows), one entry per face, with -1 for an unused layer.
     */
    int[][]    textureCoordsU;       // texture ids per additional texture set and face
    /**
     * Holds the per-face mode of each extra layer, copied from TextureMap.modes.
     */
    int[][]    textureCoordsV;       // set when needed
    /**
     * Sized Config.maxChildren; only the first childCount entries are walked by
     * applyChildTransforms and childScale.
     */
    WorldObject[] children;
    int   childCount                 = 0;
    /**
     * When true, computeWorldMatrix and cullAgainst take the rotation from pivotMatrix scaled by
     * scale, and children go through applyChildTransformsInverse.
     */
    private boolean rotated;
    /**
     * Set by setBounds and by buildWith; cullAgainst runs its bounding-vertex test only while this
     * is true, otherwise the object is never culled.
     */
    boolean needsRebuild;
    private float scale;
    boolean  inView;
    /**
     * Pivot of rotation: computeWorldMatrix translates by minus this point before rotating and
     * adds it back afterwards; updateOrigin copies the mesh center here unless fixedPosition is
     * set.
     */
    float    originX, originY, originZ;
    /**
     * Mesh center from updateOrigin; used for light distances and as the depth sort point in
     * cullAgainst.
     */
    float    posX, posY, posZ;
    boolean  clickable = true;
    /**
     * Null until rebuild calls ensureFaceList; rebuild does its work only while this is null.
     */
    transient ArrayList<Face> faces = null;
    boolean  rebuilding = false;
    boolean	 neighbourUpdated = false;
    boolean	 rebuildable = true,lodVisible = true,forceRebuild = false;
    /**
     * lodIndex is reset to -1 by every rebuild that runs.
     */
    int	     layer, lodIndex = -1;
    boolean  hasLayer;
    boolean hidden;
    /**
     * Up to eight rows of {attenuation, view x, -view y, -view z, red, green, blue}; a first value
     * of -9999 marks an unused row.
     */
    transient float[][] transformCache = null;
    transient RenderTarget renderTarget;
    /**
     * Lowest and highest vertex index among faces accepted by addPolygonFull; both start at 0.
     */
    private int minVertex, maxVertex;
    private int sortOffsetA, sortOffsetB, sortOffsetC;
    boolean dirty;
    boolean  visible, sortable;
    boolean  active, flippedX, flippedY;
    boolean  ready;
    boolean  selected;
    boolean rebuilt = false;
    boolean built = false, pendingRebuild = false;
    PolygonStore  polygonStore;
    VertexStore   vertexStore;
    WorldObject parent = null;
    World world;
    /**
     * Model matrix copied by cullAgainst before the camera transform is applied to modelMatrix.
     */
    Matrix4 worldMatrix = new Matrix4();
    /**
     * When true computeWorldMatrix serves the stored cachedWorldMatrix and saves each newly
     * computed matrix.
     */
    boolean cachedMatrixValid = false;
    ArrayList<Object> tags = null;
    boolean locked = false;
    private int[] boneIndices = null;
    private int frame = 0, lastIndex = -1;
    /**
     * rotateX/Y/Z accumulate into rotationMatrix and setPosition/translateX/Y/Z go through
     * translationMatrix; cullAgainst overwrites modelMatrix each call and replaces pivotMatrix
     * with the camera's back matrix.
     */
    private Matrix4  rotationMatrix = new Matrix4(),translationMatrix = new Matrix4(),originMatrix = new Matrix4(),pivotMatrix = new Matrix4(),modelMatrix = new Matrix4(),viewMatrix = new Matrix4();
    /**
     * When true addPolygonFull takes vertex indices from the caller's indices array instead of
     * searching the vertex store.
     */
    private boolean overrideIndices = false;
    private Matrix4 cachedWorldMatrix = null;
    private Matrix4 pendingMatrix = null;
    /**
     * Spare matrix that computeWorldMatrix fills instead of cloning; it is consumed (set to null)
     * on first use.
     */
    private Matrix4 pendingMatrixNext = null;
    private Matrix4 sharedMatrix = null;
    private boolean dirtyFlag = false;
    private float radius = -1;
    private transient BoundingBox bounds = null;
    private  int mode = 0;
    private Object userData = null;
    boolean animated = false;
    boolean changed = false,processed = false,smooth = true;
    boolean singleTextureSet = false;
    private RenderState renderState= new RenderState();
    private transient HashSet<Integer> visibleIds = null;
    /**
     * Number of lights kept and copied into transformCache by updateVisibleFaces; the default 8
     * equals the number of transformCache rows.
     */
    private int maxSortedFaces = 8;
    /**
     * Set by setBounds; cullAgainst tests the box corners only when this is true or when the
     * corner range lies far enough into the vertex list.
     */
    private boolean explicitBounds = false;
    Matrix4 transformOverride = null;
    /**
     * When true updateOrigin moves posX/Y/Z but leaves the rotation origin unchanged.
     */
    boolean fixedPosition = false;
    /**
     * Cached result of usesTextureSet: -1 not yet computed, 0 no dynamic layer, above 0 the first
     * layer number whose texture is dynamic.
     */
    transient int textureSetIndex = -1;
    private transient Transform     tmpMatrixC = null,tmpMatrixD= null,tmpMatrixE= null;
    private transient Renderer renderer = null;
    private transient float[] tmpFloatsC = null;
    /**
     * Light indices allowed for this object; null or empty admits every light.
     */
    private List<Integer> tagFilter = null;
    float depthOffset = 0;
    List<Releasable> releasables = new ArrayList<Releasable>();
    private RenderState extraRenderState = null;

    /**
     * A count of 0 (used by create) or -1 builds a minimal polygon store with no vertex store or
     * per-face texture ids.
     */
    public WorldObject(int amountOfFaces) {

        initialize(amountOfFaces);

    }

    private void initialize(int amountOfFaces) {

        // Capacity is three corners per face plus 8, e.g. 10 faces give 38 slots for both stores;
        // the extra 8 matches the eight corners setBounds adds.
        if (amountOfFaces != -1 && amountOfFaces != 0) {

            int maxFaces = amountOfFaces * 3 + 8;
            polygonStore = new PolygonStore(maxFaces);
            vertexStore = new VertexStore(maxFaces, polygonStore);
            textureIds = new int[amountOfFaces];

        } else {

            // vertexStore and textureIds stay null here, so only code that checks for them can
            // run; setBounds does check and adds no corners.
            polygonStore = new PolygonStore(1);

        }

        children = new WorldObject[Config.maxChildren];
        childCount = 0;
        inView = false;

        rotationMatrix.setIdentity();

        translationMatrix.setIdentity();
        originMatrix.setIdentity();

        originX = 0.0f;
        originY = 0.0f;
        originZ = 0.0f;

        posX = 0.0f;
        posY = 0.0f;
        posZ = 0.0f;


        // The default name is built from the id, e.g. the fifth object created is "object4".
        id = objectCounter;
        objectCounter++;
        name = "object" + id;

        polygonStore.faceCount = 0;      // number of faces

        flippedX = false;
        flippedY = false;
        rotated = false;
        rebuilt = false;
        active = true;
        cachedMatrixValid = false;
        hidden = false;

        // For a count of 0 the fields below keep their declared defaults, so visible and ready
        // stay false and isEnabled returns false; -1 still sets them.
        if (amountOfFaces != 0) {

            dirty = false;
            layer = 0;
            hasLayer = false;
            sortable = false;
            visible = true;         //default visible
            ready = true;
            selected = false;

            sortOffsetA = 0;
            sortOffsetB = 0;
            sortOffsetC = 0;
            renderState = new RenderState();
            needsRebuild = false;

        }

        scale = 1.0f;

    }


    public boolean isEnabled() {
        return visible;
    }



    /**
     * Multiplies matrix, in place, by each child's pivot rotation and translation in array order,
     * recursing depth-first into grandchildren after each child. Example: a child with origin
     * (1,0,0), zero originMatrix offset and translation (5,0,0) adds a shift by (-1,0,0), its
     * rotation, then a shift by (6,0,0). Nested calls reuse scratch slot 2, which each loop pass
     * resets to identity before writing, and the method returns the same matrix it was given.
     */
    private final Matrix4 applyChildTransforms(Matrix4 matrix) {

        int childIndex = 0;

        Matrix4 transformMatrix = scratchMatrix(2);
        Matrix4 transAdd, transSub;

        WorldObject object;

        while (childIndex < childCount) {

            object = children[childIndex];

            transformMatrix.setIdentity();

            // compute combination of rotation and translation
            transAdd = object.originMatrix;

            transSub = object.translationMatrix;

            // The originMatrix translation is subtracted before the rotation and added back after
            // it, together with the child's own translation.
            float x = transAdd.mat[3][0];
            float y = transAdd.mat[3][1];
            float z = transAdd.mat[3][2];

            transformMatrix.mat[3][0] = -object.originX - x;
            transformMatrix.mat[3][1] = -object.originY - y;
            transformMatrix.mat[3][2] = -object.originZ - z;

            matrix.matMul(transformMatrix);

            // apply rotation next
            transAdd = object.rotationMatrix;

            matrix.matMul(transAdd);

            // apply origin
            transformMatrix.mat[3][0] = object.originX + transSub.mat[3][0] + x;
            transformMatrix.mat[3][1] = object.originY + transSub.mat[3][1] + y;
            transformMatrix.mat[3][2] = object.originZ + transSub.mat[3][2] + z;

            matrix.matMul(transformMatrix);

            // recurse into descendants
            if (object.childCount != 0) matrix = object.applyChildTransforms(matrix);

            childIndex++;

        }

        return matrix;

    }


    /**
     * Builds on applyChildTransforms (scratch slot 2) using slots 3 to 5 and works in place on the
     * caller's matrix. It moves the composed result to the origin, multiplies by the rotation part
     * of its inverse and then by the rotation part of the input (translation rows cleared to 0
     * with w = 1), moves back, and finally scales every element by the reciprocal of the combined
     * scale.
     */
    private final Matrix4 applyChildTransformsInverse(Matrix4 matrix) {

        Matrix4 sourceCopy = scratchMatrix(3);
        sourceCopy.setTo(matrix);

        Matrix4 originTransform = scratchMatrix(4);

        matrix = applyChildTransforms(matrix);

        Matrix4 matrixCopy = scratchMatrix(5);

        matrixCopy.setTo(matrix);

        // scaleSum is this object's scale times every descendant's; the final factor divides by it
        // and by the own scale again, e.g. scale 2 with one child of 0.5 gives scaleSum 1 and a
        // factor of 1 / (1 * 2) = 0.5.
        float scaleSum = childScale(getScale());

        // to origin

        originTransform.setIdentity();

        float posX = -matrix.mat[3][0];
        float posY = -matrix.mat[3][1];
        float posZ = -matrix.mat[3][2];


        // reverse origin
        originTransform.mat[3][0] = posX;
        originTransform.mat[3][1] = posY;
        originTransform.mat[3][2] = posZ;

        matrix.matMul(originTransform);
        // The inverse of the composed matrix supplies a pure rotation once its translation row is
        // cleared below.
        matrixCopy.invertInto(originTransform);

        originTransform.mat[3][0] = 0;
        originTransform.mat[3][1] = 0;
        originTransform.mat[3][2] = 0;
        originTransform.mat[3][3] = 1;
        matrix.matMul(originTransform);

        // reverse rotation
        sourceCopy.mat[3][0] = 0;
        sourceCopy.mat[3][1] = 0;
        sourceCopy.mat[3][2] = 0;
        sourceCopy.mat[3][3] = 1;
        matrix.matMul(sourceCopy);

        // to origin

        originTransform.setIdentity();

        posX = -posX;
        posY = -posY;
        posZ = -posZ;


        // reverse origin
        originTransform.mat[3][0] = posX;
        originTransform.mat[3][1] = posY;
        originTransform.mat[3][2] = posZ;

        matrix.matMul(originTransform);

        // reverse scale
        matrix.scalarMul(1.0f / (scaleSum * getScale()));


        return matrix;
    }


    /**
     * Multiplies the given value by the scale of every descendant, depth-first; e.g. 2 with
     * children 0.5 and 3 returns 3.
     */
    private final float childScale(float scale) {

        WorldObject object;
        int childID = 0;

        while (childID < childCount) {

            object = children[childID];

            scale *= object.getScale();

            // add scale of possible descendants
            if (object.childCount != 0) scale = object.childScale(scale);

            // next object
            childID++;

        }

        // return scale
        return scale;

    }

    // Creates the face list when needed
    private void ensureFaceList() {

        if (faces == null) {

            faces = new ArrayList<Face>(1);

        }
    }


    /**
     * The count 0 path gives an object with no vertex store and the defaults described in
     * initialize.
     */
    public static WorldObject create() {

        return new WorldObject(0);

    }


    private void updateCenterTransform(Transform destination) {

        // Transforms the mesh center through the full world matrix, computed into the static
        // tmpMatrixB.
        transformPoint(posX, posY, posZ, destination, null, tmpMatrixB);

    }


    /**
     * Returns scratch matrix 0 to 5 without clearing it. Slot use: 0 computeWorldMatrix, 1 pivot
     * copy, 2 applyChildTransforms, 3 to 5 applyChildTransformsInverse; a caller must not keep a
     * slot across a call that writes the same slot. The render thread, or any thread while no
     * render thread is set, uses one static pool; every other thread gets its own pool from
     * matrixPoolByThread.
     */
    private Matrix4 scratchMatrix(int index) {
        if (World.renderThread == null || (Thread.currentThread() == World.renderThread)) {

            if (matrixPool == null) {
                matrixPool = new Matrix4[6];
                matrixPool[0] = new Matrix4();
                matrixPool[1] = new Matrix4();
                matrixPool[2] = new Matrix4();
                matrixPool[3] = new Matrix4();
                matrixPool[4] = new Matrix4();
                matrixPool[5] = new Matrix4();
            }
            return matrixPool[index];
        }
        Matrix4[] mr;
        synchronized (WorldObject.class) {
        if (matrixPoolByThread == null){
            Logger.info("Creating new matrix cache!");
            matrixPoolByThread = new HashMap<Long,Matrix4[]>();

        }

        Long id = Thread.currentThread().getId();
        mr = matrixPoolByThread.get(id);
        if (mr == null) {
            // Once more than two thread pools exist, a thread without one clears the whole map, so
            // the other threads get fresh pools on their next call.
            if (matrixPoolByThread.size() > 2){
                Logger.info("Clearing matrix cache!");
                matrixPoolByThread.clear();
            }
            mr = new Matrix4[6];
            mr[0] = new Matrix4();
            mr[1] = new Matrix4();
            mr[2] = new Matrix4();
            mr[3] = new Matrix4();
            mr[4] = new Matrix4();
            mr[5] = new Matrix4();
            matrixPoolByThread.put(id, mr);
        }
        }

        return mr[index];

    }


    public Object getUserData() {
        return userData;
    }


    /**
     * Builds the model matrix into store (a new Matrix4 when null): translate by minus origin,
     * multiply by the rotation, then translate by origin plus translation plus the originMatrix
     * offset, then apply children. Example with no rotation, origin (1,0,0) and translation
     * (3,0,0): the origin point maps to (4,0,0). While cachedMatrixValid is true a stored copy is
     * returned and each new result is saved.
     */
    public Matrix4 computeWorldMatrix(Matrix4 store) {

        if (store == null) store = new Matrix4();

        Matrix4 output;

        if (cachedMatrixValid && cachedWorldMatrix != null) {

            store.setTo(cachedWorldMatrix);
            return store;

        }

        store.setIdentity();

        Matrix4 transformMatrix = scratchMatrix(0);
        transformMatrix.setIdentity();

        float[] translationRow = translationMatrix.mat[3];
        float[] originRow = originMatrix.mat[3];


        store.mat[3][0] = -originX;
        store.mat[3][1] = -originY;
        store.mat[3][2] = -originZ;

        transformMatrix.mat[3][0] = originX + translationRow[0] + originRow[0];
        transformMatrix.mat[3][1] = originY + translationRow[1] + originRow[1];
        transformMatrix.mat[3][2] = originZ + translationRow[2] + originRow[2];


        Matrix4 adds;

        if (!rotated) {

            // normal rotation matrix
            adds = rotationMatrix;

        } else {

            // use the pivot matrix instead, scaled
            adds = scratchMatrix(1);
            // The rotated case uses the transposed pivot multiplied by scale in place of
            // rotationMatrix.
            pivotMatrix.transposeInto(adds);
            adds.scalarMul(scale);     // apply scale

        }

        store.matMul(adds);

        store.matMul(transformMatrix);

        if (childCount != 0) {

            if (rotated) {

                output = applyChildTransformsInverse(store);

            } else {

                output = applyChildTransforms(store);

            }

        } else {

            output = store;

        }

        // Saved only when caching is on: pendingMatrixNext is reused once as storage, otherwise
        // the result is cloned.
        if (cachedMatrixValid) {
            if (pendingMatrixNext != null) {
                cachedWorldMatrix = pendingMatrixNext;
                pendingMatrixNext = null;
                cachedWorldMatrix.setTo(output);
            } else {
                cachedWorldMatrix = output.cloneMatrix();
            }
        }

        if (store != output) {
            store.setTo(output);
        }

        return store;

    }


    public boolean hasTextureData() {
        return vertexStore.textureData != null;
    }

    boolean hasFaces() {
        return faces != null && faces.size() > 0;
    }

    /**
     * Computes once and caches in textureSetIndex: with layers present, scans layers 1 to
     * textureSetSize - 1, looking only at the texture id of face 0 in each, and picks the first
     * whose texture is dynamic. Example: textureSetSize 3, layer row 0 holding -1 and row 1 a
     * dynamic texture gives textureSetIndex 2. After a negative result the value 0 makes later
     * calls return false without a scan until setTextureMap resets it to -1.
     */
    boolean usesTextureSet() {
        if (textureSetIndex > 0) {

            return true;

        } else if (textureSetIndex < 0) {

            // no textures
            if (textureCoordsU == null) {

                textureSetIndex = 0;
                return false;

            }

            TextureCache cache = TextureCache.getInstance();
            BitmapTexture texture;
            int textureID;

            for (int textureSet = 1; textureSet < textureSetSize; textureSet++) {

                textureID = textureCoordsU[textureSet - 1][0];

                if (textureID != -1) {

                    texture = cache.getTexture(textureID);

                    if (texture != null && texture.dynamic) {

                        textureSetIndex = textureSet;
                        return true;

                    }

                }

            }
        }

        textureSetIndex = 0;
        return false;

    }


    /**
     * Clears built and marks processed, compacts the vertex store and prepares the polygon store
     * unless a culling rebuild is running or rebuildable is false. Then, with faces present and
     * Config.optimizeTextureSets on, it checks whether all faces share the base texture id and the
     * same id in every extra layer; if so it shrinks textureIds and textureCoordsU to one entry
     * per layer, e.g. faces textured 4, 4, 4 leave textureIds = {4}.
     */
    void mergeTextureSets() {

        built = false;
        processed = true;

        if (!rebuilding && rebuildable) {
            vertexStore.compact();
            polygonStore.prepare(world, this);

        }
        if (faces == null || !Config.optimizeTextureSets) return;

        singleTextureSet = true;
        int textureSets = 1 + (textureCoordsU != null ? textureCoordsU.length : 0), textureSet = 1;

        int[] lastTexturePoint = new int[textureSets];

        // -111 marks that no face has been seen yet for that layer, so the first face never counts
        // as a change.
        for (int r = 0; r < textureSets; r++) lastTexturePoint[r] = -111;

        int polygonIndex;
        int textureID, lastTextureID;

        int polygonID, lastPolygonID;

        for (final Face face : faces) {

            polygonIndex = face.polygonIndex;

            // check if current texture id is different than the last one
            textureID = textureIds[polygonIndex];
            lastTextureID = lastTexturePoint[0];

            if (textureID != lastTextureID && lastTextureID != -111) {

                singleTextureSet = false;
                break;

            }

            lastTexturePoint[0] = textureID;

            if (textureCoordsU != null) {

                textureSet = 0;

                while (textureSet < textureCoordsU.length) {

                    lastPolygonID = lastTexturePoint[textureSet + 1];
                    polygonID = textureCoordsU[textureSet][polygonIndex];

                    if (polygonID != lastPolygonID && lastPolygonID != -111) {

                        // Once singleTextureSet is false nothing sets it true again in this pass,
                        // so the method logs and returns after the loop.
                        singleTextureSet = false;
                        break;

                    } else {

                        lastTexturePoint[textureSet + 1] = polygonID;

                    }

                    textureSet++;

                }
            }
        }

        if (!singleTextureSet) {

            Logger.info("Object '" + getName() + "' uses multiple texture sets!");
            return;

        }

        Logger.info("Object '" + getName() + "' uses one texture set!");

        textureIds = new int[1];
        textureIds[0] = lastTexturePoint[0];

        if (textureCoordsU != null) {

            textureCoordsU = new int[textureCoordsU.length][1];
            textureSet = 0;

            while (textureSet < textureCoordsU.length) {

                textureCoordsU[textureSet][0] = lastTexturePoint[textureSet + 1];

                textureSet++;

            }
        }
    }


    /**
     * Chooses the lights for this object and fills transformCache, then queues this object and its
     * parent as dirty when a constraint changed during a culling rebuild. Lights pass the tag
     * filter, must be active and in range, are kept ordered by squared distance, and the nearest
     * maxSortedFaces are copied out. Needs world, its lights and its render queue set.
     */
    final void updateVisibleFaces() {

        LightSet lights = defaultMeshData;

        if (active) {
            lights = world.lights;
        }

        int lightCount = lights.lightCount;
        RenderQueue renderQueue = world.renderQueue;

        // define light data for up to 8 lights

        if (transformCache == null) transformCache = new float[8][7];

        // Marks all eight rows unused before any are filled, so rows beyond the found light count
        // stay marked.
        transformCache[0][0] = -9999;
        transformCache[1][0] = -9999;
        transformCache[2][0] = -9999;
        transformCache[3][0] = -9999;
        transformCache[4][0] = -9999;
        transformCache[5][0] = -9999;
        transformCache[6][0] = -9999;
        transformCache[7][0] = -9999;

        float distance, intensity;
        float[] transformed;

        float[] lightX = lights.posX;
        float[] lightY = lights.posY;
        float[] lightZ = lights.posZ;

        if (active && lightCount > 0) {

            int point;
            int outside;
            int foundCount = 0, keepCount = 0;

            ArrayList<float[]> points = pickDistances;

            points.clear();

            if (pickBuffer.length < lightCount) {

                pickBuffer = new float[lightCount][2];

            }

            // range checks for light usage
            float staticRange = Config.lightDiscardDistance;
            float maxRange = staticRange * staticRange;

            Transform cachedCenter = null;

            for (int lightIndex = 0; lightIndex < lightCount; lightIndex++) {

                // only use lights contained in tagFilter, if set
                if (tagFilter != null && tagFilter.size() > 0) {

                    if (!tagFilter.contains(IntCache.boxInt(lightIndex))) continue;

                }

                // skip disabled lights
                if (!lights.active[lightIndex]) continue;


                // transform center point only when needed
                if (cachedCenter == null) {
                    // The center is transformed once per call, and only when at least one light
                    // gets past the filters.
                    updateCenterTransform(scratchVector);
                    cachedCenter = scratchVector;
                }

                // get distance to center of current object
                if (lights.fixedDistance[lightIndex] == -1) {
                    intensity = cachedCenter.x - lightX[lightIndex];
                    distance = intensity * intensity;

                    intensity = cachedCenter.y - lightY[lightIndex];
                    distance += intensity * intensity;

                    intensity = cachedCenter.z - lightZ[lightIndex];
                    distance += intensity * intensity;
                } else {

                    // A fixed distance replaces the measured one and switches the list to sorted
                    // insertion from then on.
                    distance = lights.fixedDistance[lightIndex];
                    keepCount++;
                    distance *= distance;

                }

                // skip points out of range
                intensity = lights.range[lightIndex];

                // Kept when the squared distance is within range squared, or when range is
                // negative and either the discard distance is negative or the squared distance is
                // below its square. Example: range 10 at distance 50 gives 2500 > 100 and is
                // skipped; range -1 with Config.lightDiscardDistance 100 keeps lights closer than
                // 100.
                if (!(distance <= intensity * intensity) && !((intensity < 0) && (staticRange < 0 || maxRange > distance))) {
                    continue;
                }

                float[] pair = pickBuffer[lightIndex];

                // With at most eight lights and no fixed distance the lights are appended in index
                // order; otherwise each is inserted in distance order.
                if (lightCount > 8 || keepCount > 0) {

                    outside = 0;

                    int vt = 0;
                    int limit = points.size();

                    // Only the first maxSortedFaces entries are searched; if the list is already
                    // longer and the light fits nowhere in that window it is dropped.
                    if (limit > maxSortedFaces) {

                        limit = maxSortedFaces;
                        vt = 1;

                    }

                    if (limit > 4) {

                        point = limit / 2;

                        // For windows above four entries the scan starts at the midpoint when the
                        // new distance is larger than the midpoint entry, otherwise at the front.
                        if (!(distance > points.get(point)[0])) {
                            point = 0;
                        }

                    } else {

                        point = 0;

                    }

                    // add point sorted by distance
                    while (point < limit) {

                        // Inserts before the first larger entry, e.g. squared distances [1, 4, 9]
                        // and a new 5 give [1, 4, 5, 9].
                        if (distance < points.get(point)[0]) {

                            pair[0] = distance;
                            pair[1] = lightIndex;

                            points.add(point, pair);
                            outside = 1;
                            break;

                        }

                        point++;
                    }

                    if (vt != 0 && (outside == 0)) {
                        continue;
                    }

                } else outside = 0;

                if (outside == 0) {
                    pair[0] = distance;
                    pair[1] = lightIndex;

                    points.add(pair);
                }


            }

            // Copies at most maxSortedFaces of the nearest lights.
            point = maxSortedFaces;

            if (point > points.size()) {
                point = points.size();
            }

            foundCount = 0;

            while (foundCount < point) {
                int lightIndex = (int) points.get(foundCount)[1];

                intensity = lights.getAttenuation(lightIndex);

                // Negative attenuations other than -1 are replaced by Config.defaultAttenuation
                // when Config.useDefaultAttenuation is on.
                if (intensity != -1 && intensity < 0) {
                    if (Config.useDefaultAttenuation) {
                        intensity = Config.defaultAttenuation;
                    }
                }

                transformed = transformCache[foundCount];

                transformed[0] = intensity;

                transformed[1] = lights.viewX[lightIndex];

                // y and z are negated
                transformed[2] = -lights.viewY[lightIndex];
                transformed[3] = -lights.viewZ[lightIndex];
                // Colour channels are scaled from 0..255 to 0..1, e.g. 255 becomes 1.0.
                transformed[4] = lights.red[lightIndex] / 255f;
                transformed[5] = lights.green[lightIndex] / 255f;
                transformed[6] = lights.blue[lightIndex] / 255f;


                foundCount++;
            }

        }

        // rebuild neighbours when needed
        List<Constraint> sets = polygonStore.constraints;

        // Stops at the first changed constraint and clears only its flag; later changed
        // constraints are found on later calls.
        int constraintIndex;

        if (sets != null && rebuilding) {

            constraintIndex = 0;
            while (constraintIndex < sets.size()) {
                final Constraint set = sets.get(constraintIndex);
                if (set.changed) {

                    set.changed = false;
                    neighbourUpdated = true;
                    break;

                }

                constraintIndex++;
            }
        }

        // put in queue
        if (rebuilding && neighbourUpdated) {

            renderQueue.addDirty(this);
            // Flags the parent so that it is queued as dirty as well.
            if (parent != null) parent.neighbourUpdated = true;

        }

        // put parents in queue when needed
        if (rebuilding && parent != null && parent.neighbourUpdated) renderQueue.addDirty(parent);

    }


    public void rotateX(float value) {

        rotationMatrix.rotateX(value);

    }


    public void rotateY(float value) {

        rotationMatrix.rotateY(value);

    }


    public void rotateZ(float value) {

        rotationMatrix.rotateZ(value);

    }

    // adds the eight corners of the given box as vertices
    public void setBounds(float minX, float maxX, float minY,
                          float maxY, float minZ, float maxZ) {

        // Any earlier corner range is remembered in previousBoundsStart before new corners are
        // added; cullAgainst walks the vertices from boundsStart to boundsEnd.
        if (polygonStore.boundsStart != 0) {

            polygonStore.previousBoundsStart = polygonStore.boundsStart;
            polygonStore.boundsStart = 0;
            polygonStore.boundsEnd = 0;

        }

        if (vertexStore != null) {

            polygonStore.boundsStart = vertexStore.addVertex(minX, minY, minZ);
            vertexStore.addVertex(minX, minY, maxZ);
            vertexStore.addVertex(maxX, minY, minZ);

            vertexStore.addVertex(maxX, minY, maxZ);
            vertexStore.addVertex(maxX, maxY, minZ);
            vertexStore.addVertex(maxX, maxY, maxZ);
            vertexStore.addVertex(minX, maxY, minZ);

            polygonStore.boundsEnd = vertexStore.addVertex(minX, maxY, maxZ);

            // Enables the bounding-vertex test in cullAgainst.
            needsRebuild = true;

            explicitBounds = true;

        }

    }


    /**
     * Bit 1 sets flippedX and bit 2 sets flippedY, and each clear bit resets its flag; e.g. 3 sets
     * both, 2 only flippedY, and higher bits are ignored.
     */
    public void setFlags(int flags) {
        if (flags == 0) {

            flippedX = false;
            flippedY = false;

        } else {

            if ((flags & 1) == 1) {

                flippedX = true;

            } else {

                flippedX = false;

            }

            if ((flags & 2) == 2) {

                flippedY = true;

            } else {

                flippedY = false;

            }

        }

    }


    public void setRenderTarget(RenderTarget target) {

        renderTarget = target;

    }


    public void setAlpha(float alpha) {

        this.alpha = alpha;

    }


    /**
     * Applies one texture map to every face: the base id goes into all textureIds entries and each
     * extra layer's id and mode into every face of that layer. The first map with more than one
     * layer creates the layer arrays filled with -1 and the vertex layers. Every extra layer then
     * starts from a copy of the base UV coordinates. Resets textureSetIndex so usesTextureSet
     * scans again.
     */
    public void setTextureMap(TextureMap textureMap) {

        textureSetIndex = -1;

        if (textureIds != null) {

            if (textureMap.count > 1) {

                if (textureCoordsU == null) {

                    textureCoordsU = new int[Config.maxTextureLayers - 1][textureIds.length];
                    textureCoordsV = new int[Config.maxTextureLayers - 1][textureIds.length];

                    int amountOfPoints = textureIds.length;
                    int textureID = 0;
                    int textureSet;

                    while (textureID < amountOfPoints) {

                        textureSet = 0;

                        while (textureSet < Config.maxTextureLayers - 1) {

                            textureCoordsU[textureSet][textureID] = -1;
                            textureSet++;

                        }

                        textureID++;

                    }

                }

                vertexStore.createLayers();

                multiTexture = true;

            } else {

                multiTexture = false;

            }

            int textureID = textureMap.textureIds[0];

            if (textureID != -1) {

                final int amountOfIds = textureIds.length;

                for (int id = 0; id < amountOfIds; id++) {

                    textureIds[id] = textureID;

                }

            } else {

                Logger.log("Tried to set an undefined texture!", 0);

            }


            for (int textureSet = 1; textureSet < textureMap.count; textureSet++) {

                int textureIDU = textureMap.textureIds[textureSet];
                int textureIDV = textureMap.modes[textureSet];
                int index = textureSet - 1;

                int[] coordsV = textureCoordsV[index];
                int[] coordsU = textureCoordsU[index];

                // mergeTextureSets shrinks textureCoordsU to one entry but not textureCoordsV,
                // which makes the lengths differ; modes are written for faceCount faces and ids
                // for textureIds.length entries.
                if (coordsV.length != coordsU.length) {

                    int amountOfTextureUIds = textureIds.length;
                    for (int v = 0; v < polygonStore.faceCount; v++) {

                        coordsV[v] = textureIDV;

                    }

                    for (int u = 0; u < amountOfTextureUIds; u++) {

                        coordsU[u] = textureIDU;

                    }

                } else {

                    int index2 = 0;
                    int amountOfFaces = polygonStore.faceCount;
                    // Both arrays hold one entry when the layers were made after the merge.
                    while (index2 < amountOfFaces && index2 < coordsU.length) {

                        coordsV[index2] = textureIDV;
                        coordsU[index2] = textureIDU;
                        index2++;

                    }

                }

                float[] textureX = null, textureY = null;
                textureX = vertexStore.layerU[index];
                textureY = vertexStore.layerV[index];

                index = 0;

                while (index < vertexStore.uCoords.length) {

                    textureX[index] = vertexStore.uCoords[index];
                    textureY[index] = vertexStore.vCoords[index];

                    index++;

                }

            }

            // textureSetSize becomes the map's layer count, also when it is smaller than before.
            textureSetSize = textureMap.count;

        }
    }


    public void setTransformOverride(Matrix4 matrix) {

        transformOverride = matrix;

    }


    /**
     * A negative key clears hasLayer; with hasLayer set, cullAgainst sorts this object's faces by
     * depth instead of texture.
     */
    public void setSortKey(int key) {

        layer = key;
        hasLayer = key >= 0;

    }


    public void setUserData(Object data) {
        userData = data;
    }


    public void refresh() {
        if (faces != null && faces.size() > 0) {
            // mergeTextureSets clears built, so built is set true only after it returns.
            mergeTextureSets();
        }
        built = true;
    }


    /**
     * Builds the model matrix in modelMatrix, saves it to worldMatrix, moves it into camera space,
     * and, when needsRebuild is set, tests bounding vertices against the near, far and four side
     * planes. The object is culled only if every tested vertex lies outside the same plane.
     * Otherwise inView is set and every face is queued with a sort key. A culled result leaves
     * inView unchanged. The frustum argument is not read.
     */
    final boolean cullAgainst(Frustum frustum) {

        boolean culled = false;

        final Camera camera = world.camera;
        final float focalX = camera.fovX;
        final float focalY = camera.fovY;

        final float znear = Config.nearPlane;
        final float zfar = Config.farPlane;
        float x, y, z, yx, tid, range;
        float px, py;
        ArrayList<Face> faceList = faces;

        Matrix4 worldMatrices = modelMatrix;

        final float[][] matrices = worldMatrices.mat;

        // From here pivotMatrix is the camera's back matrix object itself, both for the rotated
        // branch below and for later computeWorldMatrix calls.
        pivotMatrix = camera.backMatrix;

        float[] xyz = null;

        PolygonStore polygonStony = polygonStore;

        // The store's z, x and y coordinate arrays are kept in these three locals; the loop reads
        // px from x, py from y and yx from z.
        float[] cxyz = polygonStony.zCoords;
        float[] pyz = polygonStony.xCoords;
        float[] vxyz = polygonStony.yCoords;

        // Uses computeWorldMatrix only for unrotated objects with caching on; otherwise the same
        // composition is done inline.
        if (cachedMatrixValid && !rotated) {

            computeWorldMatrix(worldMatrices);

        } else {

            Matrix4 transformMatrix = tmpWorldMatrix;

            worldMatrices.setIdentity();

            float[] translationRow = translationMatrix.mat[3];
            float[] originRow = originMatrix.mat[3];

            matrices[3][0] = -originX;
            matrices[3][1] = -originY;
            matrices[3][2] = -originZ;

            if (!rotated) {

                transformMatrix = rotationMatrix;

            } else {

                if (transformMatrix == null) {

                    transformMatrix = new Matrix4();
                    tmpWorldMatrix = transformMatrix;

                }

                // use the pivot matrix instead, scaled
                pivotMatrix.invertInto(transformMatrix);

                // The rotated case uses the inverted pivot multiplied by scale as the rotation.
                transformMatrix.scalarMul(scale);

            }

            worldMatrices.matMul(transformMatrix);
            worldMatrices.translate(originX + translationRow[0] + originRow[0],
                    originY + translationRow[1] + originRow[1],
                    originZ + translationRow[2] + originRow[2]);

            if (childCount != 0) {

                if (rotated) {

                    worldMatrices = applyChildTransformsInverse(worldMatrices);

                } else {

                    worldMatrices = applyChildTransforms(worldMatrices);

                }

            }

        }

        worldMatrix.setTo(worldMatrices);

        // move into camera space
        Camera c = world.camera;
        // Camera space: shift by minus the camera position, then multiply by the back matrix.
        worldMatrices.translate(-c.posX, -c.posY, -c.posZ);

        worldMatrices.matMul(pivotMatrix);


        float matrix_m0n0 = matrices[0][0];
        float matrix_m0n1 = matrices[0][1];
        float matrix_m0n2 = matrices[0][2];

        float matrix_m1n0 = matrices[1][0];
        float matrix_m1n1 = matrices[1][1];
        float matrix_m1n2 = matrices[1][2];

        float matrix_m2n0 = matrices[2][0];
        float matrix_m2n1 = matrices[2][1];
        float matrix_m2n2 = matrices[2][2];

        float matrix_m4n0 = matrices[3][0];
        float matrix_m4n1 = matrices[3][1];
        float matrix_m4n2 = matrices[3][2];

        if (needsRebuild) {

            int startIndex = polygonStony.boundsStart;
            int endIndex = polygonStony.boundsEnd;

            int totalPoints = endIndex + 1 - startIndex;

            int verticesOOR;
            int vertexCount;

            int checkCount;
            int close = 0, far = 0;
            int left = 0, right = 0;
            int below = 0, above = 0;

            // without explicit bounds, check the vertices in front of the bounding box
            if (!explicitBounds && startIndex <= (totalPoints - startIndex)) {

                // Without explicit bounds, when boundsStart is at most the corner count minus
                // boundsStart, vertices 0 to boundsStart - 1 are tested instead. Example: corners
                // 2..9 give 8 - 2 = 6 and 2 <= 6, so vertices 0 and 1 are tested; corners 20..27
                // give -12, so the corners are tested.
                endIndex = startIndex - 1;
                startIndex = 0;

            }

            vertexCount = startIndex;

            while (vertexCount <= endIndex) {

                xyz = pyz;

                yx = cxyz[vertexCount];
                px = xyz[vertexCount];
                py = vxyz[vertexCount];

                x = px * matrix_m0n0 + py * matrix_m1n0 + yx * matrix_m2n0 + matrix_m4n0;
                y = px * matrix_m0n1 + py * matrix_m1n1 + yx * matrix_m2n1 + matrix_m4n1;
                z = px * matrix_m0n2 + py * matrix_m1n2 + yx * matrix_m2n2 + matrix_m4n2;

                verticesOOR = 0;

                if (z < znear) {
                    verticesOOR = 1;
                    close++;
                } else if (z > zfar) {
                    verticesOOR = 1;
                    far++;
                }

                // Side planes widen with depth and move with the camera shift, e.g. z = 10, fovX =
                // 1 and shiftX = 0 accept x in [-10, 10].
                range = z * focalX;
                tid = c.shiftX * range;

                if (x < -range - tid) {
                    verticesOOR = 1;
                    left++;
                } else if (x > range - tid) {
                    verticesOOR = 1;
                    right++;
                }

                range = z * focalY;
                tid = c.shiftY * range;

                if (y < -range - tid) {
                    verticesOOR = 1;
                    below++;
                } else if (y > range - tid) {
                    verticesOOR = 1;
                    above++;
                }


                // stop at the first vertex inside the frustum
                if (verticesOOR == 0) break;

                vertexCount++;

            }

            checkCount = endIndex + 1 - startIndex;

            // A break at an inside vertex leaves every counter below checkCount, so one visible
            // vertex keeps the object.
            if (above == checkCount || right == checkCount || below == checkCount || left == checkCount || close == checkCount || far == checkCount)
                culled = true;

        }

        if (!culled) {

            inView = true;

            int faceIndex = 0;
            int lastIndex = faceList.size();

            int textureIndex;
            Face point;

            while (faceIndex < lastIndex) {

                point = faceList.get(faceIndex);

                // With a parent, the face at the same index in the parent's face list is queued
                // instead.
                if (parent != null) point = parent.faces.get(faceIndex);

                if (hasLayer || !Config.sortByTexture) {

                    // sort by depth
                    px = posX * matrix_m0n2 + posY * matrix_m1n2 + posZ * matrix_m2n2 + matrix_m4n2;

                } else {

                    // sort by texture
                    textureIndex = point.polygonIndex;

                    // A one-entry textureIds is the shrunk array from mergeTextureSets, so its
                    // single id serves every face.
                    if (textureIds.length > 1)
                        textureIndex = textureIds[textureIndex];
                    else textureIndex = textureIds[0];

                    // Texture key: id + 10000 + 1000 per render-target sortOffset + 50 times
                    // ((parent.id - 2) mod 10), with 1000000 subtracted above 990000. Example:
                    // texture 5 and sortOffset 2 with no parent give 12005.
                    textureIndex = textureIndex + 10000;

                    z = textureIndex;

                    if (renderTarget != null) {

                        z += renderTarget.sortOffset * 1000;

                    }

                    if (parent != null) {

                        z += ((parent.id - 2) % 10) * 50;

                    }

                    if (z > 990000.0f) {

                        z -= 1000000;

                    }

                    px = z;
                }


                // In depth mode every face of the object gets the same key, the camera-space z of
                // the mesh center.
                world.renderQueue.add(this, px, faceIndex, point);

                faceIndex++;

            }


        }

        return culled;

    }


    public void setPosition(float x, float y, float z) {

        translationMatrix.translate(x, y, z);

    }


    public void translateX(float x) {

        translationMatrix.translate(x, 0, 0);

    }


    public void translateY(float y) {

        translationMatrix.translate(0, y, 0);

    }


    public void translateZ(float z) {

        translationMatrix.translate(0, 0, z);

    }


    final void addFace(Face face) {

        // Requires the face list, which rebuild creates through ensureFaceList.
        faces.add(face);

    }


    final int addPolygon(float x1, float y1, float z1,
                         float textureX1, float textureY1,
                         float x2, float y2, float z2,
                         float textureX2, float textureY2,
                         float x3, float y3, float z3,
                         float textureX3, float textureY3, int textureId,
                         int size, boolean teamMode) {

        return addPolygonWithIndices(x1, y1, z1, textureX1, textureY1, x2,
                y2, z2, textureX2, textureY2, x3, y3, z3, textureX3, textureY3,
                textureId, size, teamMode, null);

    }

    final int addPolygonWithIndices(float x1, float y1, float z1,
                         float textureX1, float textureY1,
                         float x2, float y2, float z2,
                         float textureX2, float textureY2,
                         float x3, float y3, float z3,
                         float textureX3, float textureY3, int textureId,
                         int size, boolean teamMode, int[] indices) {
        return addPolygonFull(x1,y1,z1,textureX1,textureY1,x2,y2,z2,textureX2,textureY2,
                x3,y3,z3,textureX3,textureY3,textureId,size,teamMode,indices,null);
    }

    /**
     * Writes one triangle's three corners at polygonStore.pointCount and the next two slots: a
     * vertex index, base UVs and the extra-layer UVs. Each vertex index is found by position,
     * taken from indices when overrideIndices is set, or appended when neither gives one (-1).
     * Returns faceCount - 1, the index of the last accepted face, so -1 before any face is
     * accepted. When indices is given, the resolved vertex indices are written back into it.
     */
    final int addPolygonFull(float x1, float y1, float z1,
                                             float textureX1, float textureY1,
                                             float x2, float y2, float z2,
                                             float textureX2, float textureY2,
                                             float x3, float y3, float z3,
                                             float textureX3, float textureY3, int textureId,
                                             int size, boolean teamMode, int[] indices, TextureMap textureMap ) {
        try {

            PolygonStore polygonMap;
            VertexStore vertexMap = vertexStore;

            int x1Index, x2Index, x3Index;


            if (textureMap != null) {
                // set texture coordinates when a TextureMap is provided

                if (textureCoordsU == null && textureMap.count > 1) {

                    // Create needed lists
                    textureCoordsU = new int[Config.maxTextureLayers - 1][textureIds.length];
                    // Created only on the first map with more than one layer; later maps reuse
                    // these arrays.
                    textureCoordsV = new int[Config.maxTextureLayers - 1][textureIds.length];

                    // Fill lists with 'unused' value
                    int textureSet = 0;
                    int textureID = 0;
                    int amountOfPoints = textureIds.length;

                    while (textureID < amountOfPoints) {

                        textureSet = 0;

                        while (textureSet < Config.maxTextureLayers - 1) {
                            textureCoordsU[textureSet][textureID] = -1;
                            textureSet++;

                        }

                        textureID++;

                    }

                    vertexStore.createLayers();
                    multiTexture = true;

                }

                // get first texture set values
                textureX1 = textureMap.u1[0];
                // With a map, its first layer overrides the UV and texture arguments, and
                // textureSetSize only ever grows to the largest layer count seen.
                textureY1 = textureMap.v1[0];

                textureX2 = textureMap.u2[0];
                textureY2 = textureMap.v2[0];

                textureX3 = textureMap.u3[0];
                textureY3 = textureMap.v3[0];

                textureId = textureMap.textureIds[0];

                int size2;

                // Calculate amount of texture sets when needed
                if (textureSetSize < (size2 = textureMap.count)) {

                    textureSetSize = size2;

                }

            }


            // check if the object utilises multiple texture sets
            final boolean useLayers = multiTexture && textureMap != null;

            // A texture id of -1 is stored as texture 0.
            if (textureId == -1) textureId = 0;

            polygonMap = polygonStore;
            final int polygonIndex = polygonMap.pointCount;
            int gx;

            // Rejects a triangle when pointCount + 3 reaches capacity, e.g. with 38 slots the last
            // accepted triangle starts at corner 34.
            if (polygonIndex + 3 >= polygonMap.maxPoints) {
                Logger.log("Polygon index out of range - object is too large!", 0);
                return polygonStore.faceCount - 1;
            }

            final int faceIndex = polygonMap.faceCount;

            // p1
            if (!overrideIndices) {
                gx = vertexMap.findVertex(x1, y1, z1);
            } else if (indices != null) {
                gx = indices[0];
            } else gx = -1;

            if (gx == -1) gx = vertexMap.addVertex(x1, y1, z1);

            x1Index = gx;
            polygonMap.vertexIndices[polygonIndex] = x1Index;

            // texture coordinate list
            float[][] textureSets;
            if (useLayers) {

                int textureSet = 0;

                while(textureSet<textureMap.count-1){

                    textureSets = vertexStore.layerU;
                    final int uIndex = textureSet+1;
                    final float[] texU = textureMap.u1;

                    textureSets[textureSet][polygonIndex] = texU[uIndex];
                    vertexMap.layerV[textureSet][polygonIndex] = textureMap.v1[uIndex];
                    textureSet++;

                }

            }

            float[] coordsU = vertexMap.uCoords;
            coordsU[polygonIndex] = textureX1;
            coordsU = vertexMap.vCoords;
            coordsU[polygonIndex] = textureY1;

            // repeat
            polygonMap.pointCount++;
            int nextIndex = polygonIndex + 1;
            // facePoints rows hold corner slots in the polygon store, not vertex indices.
            polygonMap.facePoints[faceIndex][0] = polygonIndex;

            // p2
            if (!overrideIndices) {
                gx = vertexMap.findVertex(x2, y2, z2);
            } else {
                if (indices != null) gx = indices[1];
                else gx = -1;
            }

            if (gx == -1) gx = vertexStore.addVertex(x2, y2, z2);
            x2Index = gx;

            polygonMap.vertexIndices[nextIndex] = x2Index;

            if (useLayers) {

                int textureSet = 0;

                while(textureSet<textureMap.count-1){

                    textureSets = vertexStore.layerU;
                    final int nextU = textureSet+1;

                    textureSets[textureSet][nextIndex] = textureMap.u2[nextU];
                    vertexStore.layerV[textureSet][nextIndex] = textureMap.v2[nextU];

                    textureSet++;

                }

            }

            coordsU = vertexStore.uCoords;
            coordsU[nextIndex] = textureX2;

            coordsU = vertexStore.vCoords;
            coordsU[nextIndex] = textureY2;

            // repeat
            polygonMap.pointCount++;
            polygonMap.facePoints[faceIndex][1] = nextIndex;
            nextIndex++;

            // p3
            if (!overrideIndices) {
                gx = vertexMap.findVertex(x3, y3, z3);
            } else if (indices != null) {
                gx = indices[2];
            } else {
                gx = -1;
            }

            if (gx == -1)
                gx = vertexMap.addVertex(x3, y3, z3);

            x3Index = gx;
            polygonMap.vertexIndices[nextIndex] = x3Index;

            if (useLayers) {

                int textureSet = 0;

                while(textureSet<textureMap.count-1){

                    textureSets = vertexStore.layerU;
                    final int nextUV = textureSet+1;

                    textureSets[textureSet][nextIndex] = textureMap.u3[nextUV];
                    vertexMap.layerV[textureSet][nextIndex] = textureMap.v3[nextUV];

                    textureSet++;

                }

            }

            coordsU = vertexStore.uCoords;

            coordsU[nextIndex] = textureX3;

            coordsU = vertexStore.vCoords;

            coordsU[nextIndex] = textureY3;

            // repeat
            polygonMap.pointCount++;

            if(indices!=null){
                indices[0] = x1Index;
                indices[1] = x2Index;
                indices[2] = x3Index;
            }
            // skip degenerated faces
            if (x3Index != x1Index && x3Index != x2Index && x2Index != x1Index) {

                if (x3Index < minVertex) minVertex = x3Index;
                if (x2Index < minVertex) minVertex = x2Index;
                if (x1Index < minVertex) minVertex = x1Index;

                if (x3Index > maxVertex) maxVertex = x3Index;
                if (x2Index > maxVertex) maxVertex = x2Index;
                if (x1Index > maxVertex) maxVertex = x1Index;


                polygonMap.facePoints[faceIndex][2] = nextIndex;

                // add texture associated with face
                textureIds[faceIndex] = textureId;


                if (useLayers) {

                    // add texture ids of the additional sets associated with face

                    int textureSet = 0;
                    int[] texturesA = textureMap.textureIds;

                    while (textureSet < textureMap.count-1){

                        int[] layerIds = textureCoordsU[textureSet];
                        layerIds[faceIndex] = texturesA[textureSet + 1];

                        int[] layerModes = textureCoordsV[textureSet];

                        layerModes[faceIndex] = textureMap.modes[textureSet + 1];
                        textureSet++;

                    }

                }   // end texture assignment


                polygonStore.faceCount++;

            }

            return polygonStore.faceCount - 1;

        } catch (ArrayIndexOutOfBoundsException e) {

            Logger.log("Polygon index out of range - object is too large!", 0);

        }

        return polygonStore.faceCount - 1;

    }


    /**
     * Adds a triangle with the given vertices and texture coordinates.
     */

    public int addTriangle(Transform v1, float textureXa, float textureYa,
                           Transform v2, float textureXb, float textureYb,
                           Transform v3, float textureXc, float textureYc) {

        // Passes texture id -1, which addPolygonFull stores as 0, and no texture map, so only the
        // base layer is written.
        return addPolygon(
                v1.x, v1.y, v1.z, textureXa, textureYa,
                v2.x, v2.y, v2.z, textureXb, textureYb,
                v3.x, v3.y, v3.z, textureXc, textureYc, -1, 0, false);

    }


    public void build() {
        buildWith(true);
    }
    /**
     * Sets the origin and center from the mesh. Without normals it also sets the bounds and
     * computes normals. With normals it only flags the culling test when bounds exist, and sets
     * bounds otherwise. Then it compiles the polygon store for render targets that need it and
     * updates constraints until the first reports a change. A change, or updateLights false, leads
     * to rebuild(true, updateLights); otherwise buildNoCull runs. Any exception is logged and not
     * rethrown.
     */
    public void buildWith(boolean updateLights) {
    	try{
        changed = true;

        if (!polygonStore.hasNormals) {

            updateOrigin();
            applyBuffer();

            updateNormals();

        } else {

            updateOrigin();

            // keep existing bounds when they are set
            if (polygonStore.boundsStart != 0) {
                needsRebuild = true;
            } else {
                applyBuffer();
            }

        }

        if (renderTarget != null && renderTarget.requiresCompile && !polygonStore.compiled) {
            polygonStore.compile(vertexStore);
        }

        boolean condition0 = false;

        if (polygonStore.constraints != null) {

            // test if any constraint was updated
            for (int constraintIndex = 0; constraintIndex < polygonStore.constraints.size(); constraintIndex++) {

                if (condition0) break;

                final Constraint set = polygonStore.constraints.get(constraintIndex);
                final boolean updateStatus = set.update();

                condition0 |= updateStatus;

            }

        }

        if ( condition0|| !updateLights) {

            rebuild(true, updateLights);

        } else buildNoCull();

    
    	}catch (Exception e){
            Logger.log("Couldn't build() object (" + name + ")! " +
                    "Check if the object is assigned to a world and if the TextureManager has all required textures loaded.", 2);
            Logger.exception(e, 0);
        }

    }

    // sets the bounding box from the polygon data
    public void applyBuffer() {

        // calcBoundingBox returns minX, maxX, minY, maxY, minZ, maxZ, the order setBounds takes;
        // every call appends eight more corner vertices.
        synchronized (polygonStore) {

            float[] buffer = polygonStore.calcBoundingBox();

            setBounds(
                    buffer[0], buffer[1], buffer[2],
                    buffer[3], buffer[4], buffer[5]
            );

        }

    }

    public void updateOrigin() {

        // The center always moves posX/Y/Z, while the rotation origin moves only when
        // fixedPosition is false.
        Transform center = polygonStore.calcCenter();

        if (!fixedPosition) {
            originX = center.x;
            originY = center.y;
            originZ = center.z;
        }

        posX = center.x;
        posY = center.y;
        posZ = center.z;

    }

    public void updateNormals() {

        polygonStore.calcNormals();

    }


    public void buildNoCull() {

        rebuild(false, true);

    }


    public void rebuild(boolean culling, boolean updateLights) {

        // Runs only while faces is null; ensureFaceList at the end creates it, so later calls
        // return at once.
        if (!(faces == null)) return;

        rebuilding = culling;

        List<Constraint> constraints = polygonStore.constraints;

        // Example: buildNoCull on a 1200-face object with no constraints sets lodVisible true;
        // with any constraint it copies forceRebuild instead.
        if ((culling || Frustum.level >= 2 || polygonStore.faceCount >= 1000) && updateLights
                && (constraints == null || constraints.size() == 0)) {

            lodVisible = true;

        } else {

            lodVisible = forceRebuild;

        }

        // mergeTextureSets compacts and prepares the stores only while this is true.
        rebuildable = updateLights;

        lodIndex = -1;
        float fogAmount = Config.fogAmount;

        ensureFaceList();

    }

    public RenderState getRenderState() {
        return this.renderState;
    }

    public int getId() {
        // Reports id minus 2, e.g. an object whose id is 5 reports 3; cullAgainst applies the same
        // offset to the parent id.
        return id - 2;
    }

    public PolygonStore getPolygonStore() {
        return polygonStore;
    }



    public String getName() {
        return name;
    }



    public Material getMaterial() {
        return null;
    }


    public BoundingBox getBounds() {
        if (bounds == null) {
            // Created once and then reused for every later call.
            bounds = new BoundingBox(this);
        }
        return bounds;
    }


    /**
     * Applies the world matrix, computed into store (a new matrix when null), in row-vector form
     * with translation in row 3, and writes to whichever destinations are non-null. Example:
     * identity rotation with translation (4,0,0) maps (1,2,3) to (5,2,3).
     */
    final void transformPoint(float x, float y, float z, Transform destination, float[] destinationArray, Matrix4 store) {

        Matrix4 matrix = computeWorldMatrix(store);
        float[][] values = matrix.mat;
        float m0n0 = values[0][0], m1n0 = values[1][0], m2n0 = values[2][0];
        float m0n1 = values[0][1], m1n1 = values[1][1], m2n1 = values[2][1];
        float m0n2 = values[0][2], m1n2 = values[1][2], m2n2 = values[2][2];
        float m4n0 = values[3][0], m4n1 = values[3][1], m4n2 = values[3][2];

        float tx = x * m0n0 + y * m1n0 + z * m2n0 + m4n0;
        float ty = x * m0n1 + y * m1n1 + z * m2n1 + m4n1;
        float tz = x * m0n2 + y * m1n2 + z * m2n2 + m4n2;

        if (destination != null) {

            destination.x = tx;
            destination.y = ty;
            destination.z = tz;

        }

        if (destinationArray != null) {

            destinationArray[0] = tx;
            destinationArray[1] = ty;
            destinationArray[2] = tz;

        }
    }

    public float getScale() {
        return scale;
    }



    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    RenderTarget findRenderTarget() {

        // Falls back to the world's default target when this object has none; returns null when
        // neither exists or world is null.
        RenderTarget target = renderTarget;

        if ((target == null)
                && world != null
                && (target = world.defaultRenderTarget) == null) {
            target = null;
        }
        return target;
    }

}
