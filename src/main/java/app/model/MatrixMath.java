/*
 * Multiplies two 4x4 matrices stored as 16-float arrays and returns result.
 */
package app.model;

class MatrixMath {
    // result = src*matrix (with inverted multiplication order!!, not matrix*src !!!)
    static final float[] multiplyMatrix4(float[] result, float[] src, float[] matrix) {
        // Locals are named m<row><col>, reading matrix column-major (index 4*col+row). Because all
        // sixteen are read before any write, result may also be the same array as matrix.
        float m00 = matrix[0x00];
        float m01 = matrix[0x04];
        float m02 = matrix[0x08];
        float m03 = matrix[0x0C];

        float m10 = matrix[0x01];
        float m11 = matrix[0x05];
        float m12 = matrix[0x09];
        float m13 = matrix[0x0D];

        float m20 = matrix[0x02];
        float m21 = matrix[0x06];
        float m22 = matrix[0x0A];
        float m23 = matrix[0x0E];

        float m30 = matrix[0x03];
        float m31 = matrix[0x07];
        float m32 = matrix[0x0B];
        float m33 = matrix[0x0F];

        // each vector of src is read before it is written, so result may be src
        float x;
        float y;
        float z;
        float w;

        // first vector
        x = src[0x00];
        // The four values read here are row 0 of src in the same column-major layout.
        y = src[0x04];
        z = src[0x08];
        w = src[0x0C];
        // Each element is a row of src dotted with a column of matrix: result[4j+i] is the sum
        // over k of src[4k+i]*matrix[4j+k]. With an identity matrix this returns src unchanged.
        result[0x00] = (x * m00 + y * m10 + z * m20 + w * m30);
        result[0x04] = (x * m01 + y * m11 + z * m21 + w * m31);
        result[0x08] = (x * m02 + y * m12 + z * m22 + w * m32);
        result[0x0C] = (x * m03 + y * m13 + z * m23 + w * m33);

        // second vector
        x = src[0x01];
        y = src[0x05];
        z = src[0x09];
        w = src[0x0D];
        result[0x01] = (x * m00 + y * m10 + z * m20 + w * m30);
        result[0x05] = (x * m01 + y * m11 + z * m21 + w * m31);
        result[0x09] = (x * m02 + y * m12 + z * m22 + w * m32);
        result[0x0D] = (x * m03 + y * m13 + z * m23 + w * m33);

        // third vector
        x = src[0x02];
        y = src[0x06];
        z = src[0x0A];
        w = src[0x0E];
        result[0x02] = (x * m00 + y * m10 + z * m20 + w * m30);
        result[0x06] = (x * m01 + y * m11 + z * m21 + w * m31);
        result[0x0A] = (x * m02 + y * m12 + z * m22 + w * m32);
        result[0x0E] = (x * m03 + y * m13 + z * m23 + w * m33);

        // fourth vector
        x = src[0x03];
        y = src[0x07];
        z = src[0x0B];
        w = src[0x0F];
        result[0x03] = (x * m00 + y * m10 + z * m20 + w * m30);
        result[0x07] = (x * m01 + y * m11 + z * m21 + w * m31);
        result[0x0B] = (x * m02 + y * m12 + z * m22 + w * m32);
        result[0x0F] = (x * m03 + y * m13 + z * m23 + w * m33);

        return result;
    }
}
