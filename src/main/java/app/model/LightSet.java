/*
 * Holds per-light state in parallel arrays indexed by light number and sized once at construction,
 * with lightCount marking how many slots are in use. transformLights moves the world position of
 * each active light that is not disabled into view space. getLevel reads a level only after
 * isValidLight has accepted the index.
 */
package app.model;

import java.io.Serializable;

class LightSet implements Serializable {
    /**
     * Scratch matrix reused by transformLights for every light, so that method allocates no
     * matrices.
     */
    private Matrix4 tmpMatrix = new Matrix4();

    int lightCount;
    int size;
    float[] posX;
    float[] posY;
    float[] posZ;
    float[] viewX;
    float[] viewY;
    float[] viewZ;
    boolean[] active;
    float[] level;
    float[] prevLevel;
    float[] lastLevel;
    boolean[] disabled;
    float[] range;
    float[] brightness;
    float[] attenuation;
    float[] fixedDistance;
    float[] red;
    float[] green;
    float[] blue;

    Matrix4[] matrices;
    int scale = 1;

    LightSet(int size) {
        this.size = size;
        this.lightCount = 0;

        this.posX = new float[size];
        this.posY = new float[size];
        this.posZ = new float[size];
        this.viewX = new float[size];
        this.viewY = new float[size];
        this.viewZ = new float[size];
        this.range = new float[size];
        this.brightness = new float[size];
        this.attenuation = new float[size];
        this.fixedDistance = new float[size];
        this.red = new float[size];
        this.green = new float[size];
        this.blue = new float[size];

        matrices = new Matrix4[size];

        active = new boolean[size];
        level = new float[size];
        prevLevel = new float[size];
        lastLevel = new float[size];
        disabled = new boolean[size];

        // Overrides the Java defaults of zero: level and prevLevel start at -2, while lastLevel
        // and fixedDistance start at -1.
        for(int i = 0; i < this.size; i++) {
            level[i] = -2f;
            prevLevel[i] = -2f;
            lastLevel[i] = -1f;
            disabled[i] = false;
            fixedDistance[i] = -1f;
        }
    }

    /**
     * The index must be non-negative, below lightCount and not disabled. Only an index at or past
     * lightCount is logged, so negative or disabled indices fail silently.
     */
    private boolean isValidLight(int light) {
        if(light < 0) {
            return false;
        } else if(light < lightCount && disabled[light]) {
            return false;
        } else if(light < lightCount) {
            return true;
        } else {
            Logger.log("Tried to modify an undefined light source!", 1);
            return false;
        }
    }

    float getLevel(int light) {
        if(!isValidLight(light)) {
            return 0f;
        } else {
            return level[light];
        }
    }

    /**
     * Reads without calling isValidLight. Any index below size returns the stored value, including
     * disabled or unused slots; other indices throw ArrayIndexOutOfBoundsException.
     */
    float getAttenuation(int light) {
        return attenuation[light];
    }

    void transformLights(Camera camera) {
        Matrix4 cameraMatrix = camera.backMatrix;

        for(int i = 0; i < lightCount; i++) {
            if(active[i] && !disabled[i]) {
                // Builds a translation by the negated camera position, then multiplies it with the
                // camera's backMatrix.
                tmpMatrix.setIdentity();
                tmpMatrix.translate(-camera.posX, -camera.posY, -camera.posZ);
                tmpMatrix.matMul(cameraMatrix);
                float[][] qq = tmpMatrix.mat;

                // Each view coordinate c uses column c of mat: rows 0 to 2 weight the world
                // position and row 3 adds the offset.
                float vtx = qq[0][0];
                float vty = qq[1][0];
                float vtz = qq[2][0];

                float vox = qq[0][1];
                float voy = qq[1][1];
                float voz = qq[2][1];

                float vax = qq[0][2];
                float vay = qq[1][2];
                float vaz = qq[2][2];

                float vpx = qq[3][0];
                float vpy = qq[3][1];
                float vpz = qq[3][2];

                float wx = posX[i];
                float wy = posY[i];
                float wz = posZ[i];

                // Position is transformed by the view matrix.
                viewX[i] = (vtx * wx + vty * wy + vtz * wz + vpx);
                viewY[i] = (vox * wx + voy * wy + voz * wz + vpy);
                viewZ[i] = (vax * wx + vay * wy + vaz * wz + vpz);
            }
        }
    }
}
