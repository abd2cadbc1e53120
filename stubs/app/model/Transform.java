// Stand-in for the engine's 3D vector: x, y, z and the row-vector product with a Matrix4.
package app.model;

public class Transform {
    public float x, y, z;

    public Transform() {
    }

    public Transform(float x, float y, float z) {
        set(x, y, z);
    }

    public Transform(Transform v) {
        set(v.x, v.y, v.z);
    }

    public static Transform create() {
        return new Transform();
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** this = (x, y, z, 1) * m, translation row included. */
    public void applyMatrix(Matrix4 m) {
        float[][] a = m.mat;
        float nx = x * a[0][0] + y * a[1][0] + z * a[2][0] + a[3][0];
        float ny = x * a[0][1] + y * a[1][1] + z * a[2][1] + a[3][1];
        float nz = x * a[0][2] + y * a[1][2] + z * a[2][2] + a[3][2];
        set(nx, ny, nz);
    }
}
