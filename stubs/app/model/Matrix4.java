// Stand-in for the engine's 4x4 matrix: row vectors (v' = v * M), translation in row 3, identity when created.
package app.model;

import java.io.Serializable;

public class Matrix4 implements Serializable {
    public float[][] mat = new float[4][4];

    public Matrix4() {
        setIdentity();
    }

    public void setIdentity() {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                mat[r][c] = r == c ? 1f : 0f;
            }
        }
    }

    /** Appends a translation: this = this * T(x, y, z). */
    public void translate(float x, float y, float z) {
        for (int r = 0; r < 4; r++) {
            float w = mat[r][3];
            mat[r][0] += w * x;
            mat[r][1] += w * y;
            mat[r][2] += w * z;
        }
    }

    /** this = this * m, so a point is moved by this first and by m after. */
    public void matMul(Matrix4 m) {
        float[][] a = mat;
        float[][] b = m.mat;
        float[][] out = new float[4][4];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                out[r][c] = a[r][0] * b[0][c] + a[r][1] * b[1][c] + a[r][2] * b[2][c] + a[r][3] * b[3][c];
            }
        }
        mat = out;
    }

    public void scalarMul(float f) {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                mat[r][c] *= f;
            }
        }
    }

    public void setTo(Matrix4 m) {
        for (int r = 0; r < 4; r++) {
            System.arraycopy(m.mat[r], 0, mat[r], 0, 4);
        }
    }

    public Matrix4 cloneMatrix() {
        Matrix4 m = new Matrix4();
        m.setTo(this);
        return m;
    }

    public Matrix4 invert(Matrix4 dst) {
        invertInto(dst);
        return dst;
    }

    /** Gauss-Jordan elimination with partial pivoting; dst receives the inverse. */
    public void invertInto(Matrix4 dst) {
        float[][] a = new float[4][8];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                a[r][c] = mat[r][c];
                a[r][c + 4] = r == c ? 1f : 0f;
            }
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            }
            float[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            float p = a[col][col];
            for (int c = 0; c < 8; c++) a[col][c] /= p;
            for (int r = 0; r < 4; r++) {
                if (r == col) continue;
                float f = a[r][col];
                for (int c = 0; c < 8; c++) a[r][c] -= f * a[col][c];
            }
        }
        for (int r = 0; r < 4; r++) {
            System.arraycopy(a[r], 4, dst.mat[r], 0, 4);
        }
    }

    public void transposeInto(Matrix4 dst) {
        float[][] t = new float[4][4];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                t[c][r] = mat[r][c];
            }
        }
        dst.mat = t;
    }

    /** Appends a rotation by angle (radians) about the x axis: y' = y cos - z sin, z' = y sin + z cos. */
    public void rotateX(float angle) {
        rotate(1, 2, angle);
    }

    /** Appends a rotation about the y axis: z' = z cos - x sin, x' = z sin + x cos. */
    public void rotateY(float angle) {
        rotate(2, 0, angle);
    }

    /** Appends a rotation about the z axis: x' = x cos - y sin, y' = x sin + y cos. */
    public void rotateZ(float angle) {
        rotate(0, 1, angle);
    }

    private void rotate(int i, int j, float angle) {
        Matrix4 r = new Matrix4();
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        r.mat[i][i] = c;
        r.mat[i][j] = s;
        r.mat[j][i] = -s;
        r.mat[j][j] = c;
        matMul(r);
    }
}
