// Stand-in for the engine's polygon store: the points of an object (three per triangle), the vertex positions they index, its faces and bounds, and the triangle list a GL pipeline draws (see Renderer).
package app.model;

import java.util.List;

public class PolygonStore {
    int faceCount, pointCount, maxPoints;
    int boundsStart, boundsEnd, previousBoundsStart;
    int vertexCount;
    /** Vertex of each point. */
    int[] vertexIndices;
    /** The three points of each face. */
    int[][] facePoints;
    /** Vertex positions. */
    float[] xCoords, yCoords, zCoords;
    float[] xNormals, yNormals, zNormals;
    boolean hasNormals, compiled;
    List<Constraint> constraints;
    /** x, y, z, u, v per corner, three corners per face; filled by compile. */
    float[] triangleData;

    PolygonStore(int maxPoints) {
        this.maxPoints = maxPoints;
        vertexIndices = new int[maxPoints];
        facePoints = new int[maxPoints / 3][3];
        xCoords = new float[maxPoints];
        yCoords = new float[maxPoints];
        zCoords = new float[maxPoints];
    }

    /** minX, maxX, minY, maxY, minZ, maxZ over the vertices the points use. */
    float[] calcBoundingBox() {
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int p = 0; p < pointCount; p++) {
            int v = vertexIndices[p];
            b[0] = Math.min(b[0], xCoords[v]);
            b[1] = Math.max(b[1], xCoords[v]);
            b[2] = Math.min(b[2], yCoords[v]);
            b[3] = Math.max(b[3], yCoords[v]);
            b[4] = Math.min(b[4], zCoords[v]);
            b[5] = Math.max(b[5], zCoords[v]);
        }
        return b;
    }

    /** Mean of the distinct vertices the points use. */
    Transform calcCenter() {
        boolean[] seen = new boolean[xCoords.length];
        float x = 0, y = 0, z = 0;
        int n = 0;
        for (int p = 0; p < pointCount; p++) {
            int v = vertexIndices[p];
            if (!seen[v]) {
                seen[v] = true;
                x += xCoords[v];
                y += yCoords[v];
                z += zCoords[v];
                n++;
            }
        }
        return n == 0 ? new Transform() : new Transform(x / n, y / n, z / n);
    }

    /** Vertex normals: the normalized sum of the normals of the faces around each vertex. */
    void calcNormals() {
        xNormals = new float[xCoords.length];
        yNormals = new float[xCoords.length];
        zNormals = new float[xCoords.length];
        for (int f = 0; f < faceCount; f++) {
            int a = vertexIndices[facePoints[f][0]], b = vertexIndices[facePoints[f][1]], c = vertexIndices[facePoints[f][2]];
            float ux = xCoords[b] - xCoords[a], uy = yCoords[b] - yCoords[a], uz = zCoords[b] - zCoords[a];
            float vx = xCoords[c] - xCoords[a], vy = yCoords[c] - yCoords[a], vz = zCoords[c] - zCoords[a];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            for (int v : new int[] {a, b, c}) {
                xNormals[v] += nx;
                yNormals[v] += ny;
                zNormals[v] += nz;
            }
        }
        for (int v = 0; v < vertexCount; v++) {
            float len = (float) Math.sqrt(xNormals[v] * xNormals[v] + yNormals[v] * yNormals[v] + zNormals[v] * zNormals[v]);
            if (len > 0) {
                xNormals[v] /= len;
                yNormals[v] /= len;
                zNormals[v] /= len;
            }
        }
        hasNormals = true;
    }

    /** Builds triangleData from the faces, their points' positions and the points' base texture coordinates. */
    void compile(VertexStore vertexStore) {
        float[] data = new float[faceCount * 15];
        int i = 0;
        for (int f = 0; f < faceCount; f++) {
            for (int k = 0; k < 3; k++) {
                int p = facePoints[f][k];
                int v = vertexIndices[p];
                data[i++] = xCoords[v];
                data[i++] = yCoords[v];
                data[i++] = zCoords[v];
                data[i++] = vertexStore.uCoords[p];
                data[i++] = vertexStore.vCoords[p];
            }
        }
        triangleData = data;
        compiled = true;
    }

    /** The object's data was merged anew: the triangle list is rebuilt when next drawn. */
    void prepare(World world, WorldObject object) {
        compiled = false;
    }
}
