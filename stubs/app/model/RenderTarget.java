// Stand-in for the engine's GLSL shader: a GL program compiled from vertex and fragment source; uniform values are kept and sent on use(), typed by what the linked program declares.
package app.model;

import android.opengl.GLES20;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class RenderTarget {
    private static int counter = 0;
    private static RenderTarget current;

    /** Identity of this shader (cache key), not the GL name. */
    public int id;
    public boolean modified;
    boolean requiresCompile = true;
    String vertexSource, fragmentSource;
    int sortOffset;
    private int program;
    private boolean compileTried;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final LinkedHashSet<String> dirty = new LinkedHashSet<>();
    /** name -> location, GL type, array size; filled on link. */
    private final HashMap<String, int[]> uniforms = new HashMap<>();

    public RenderTarget(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        synchronized (RenderTarget.class) {
            id = counter++;
        }
    }

    /** The shader last made current by use(), or a source-less one before any. */
    public static synchronized RenderTarget current() {
        if (current == null) {
            current = new RenderTarget(null, null);
        }
        return current;
    }

    /** A text resource from the classpath, "" when there is none. */
    public String loadSource(String path) {
        InputStream in = RenderTarget.class.getResourceAsStream(path);
        if (in == null) {
            Logger.log("No shader source " + path, 1);
            return "";
        }
        return ResourceReader.readText(in);
    }

    /** A fragment shader that writes no colour only fills the depth buffer. */
    public boolean isDepthShader() {
        return fragmentSource != null && !fragmentSource.contains("gl_FragColor");
    }

    /** GL thread: compiles and links the program and reads its active uniforms. */
    public void compile() {
        compileTried = true;
        if (vertexSource == null || fragmentSource == null) {
            Logger.log("Shader " + id + " has no source", 0);
            return;
        }
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.log("Shader " + id + " not linked: " + GLES20.glGetProgramInfoLog(program), 0);
        }
        uniforms.clear();
        GLES20.glGetProgramiv(program, GLES20.GL_ACTIVE_UNIFORMS, status, 0);
        int[] size = new int[1];
        int[] type = new int[1];
        for (int i = 0; i < status[0]; i++) {
            String name = GLES20.glGetActiveUniform(program, i, size, 0, type, 0);
            if (name.endsWith("[0]")) {
                name = name.substring(0, name.length() - 3);
            }
            uniforms.put(name, new int[] {GLES20.glGetUniformLocation(program, name), type[0], size[0]});
        }
        synchronized (values) {
            dirty.addAll(values.keySet());
        }
    }

    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.log("Shader " + id + " not compiled: " + GLES20.glGetShaderInfoLog(shader), 0);
        }
        return shader;
    }

    /** GL thread: compiles on first use, makes the program current, sends the uniforms set since; returns the GL program name. */
    public int use() {
        if (!compileTried) {
            compile();
        }
        GLES20.glUseProgram(program);
        synchronized (RenderTarget.class) {
            current = this;
        }
        synchronized (values) {
            for (String name : dirty) {
                send(name, values.get(name));
            }
            dirty.clear();
        }
        return program;
    }

    private void send(String name, Object value) {
        int[] info = uniforms.get(name);
        if (info == null) {
            return;
        }
        int loc = info[0];
        float[] f = value instanceof float[] ? (float[]) value : new float[] {((Number) value).floatValue()};
        switch (info[1]) {
            case GLES20.GL_FLOAT_MAT4:
                GLES20.glUniformMatrix4fv(loc, f.length / 16, false, f, 0);
                break;
            case GLES20.GL_FLOAT_VEC4:
                GLES20.glUniform4fv(loc, f.length / 4, f, 0);
                break;
            case GLES20.GL_FLOAT_VEC3:
                GLES20.glUniform3fv(loc, f.length / 3, f, 0);
                break;
            case GLES20.GL_FLOAT_VEC2:
                GLES20.glUniform2fv(loc, f.length / 2, f, 0);
                break;
            case GLES20.GL_FLOAT:
                GLES20.glUniform1fv(loc, f.length, f, 0);
                break;
            default:
                // int, bool and sampler uniforms
                GLES20.glUniform1i(loc, (int) f[0]);
        }
    }

    private void set(String name, Object value) {
        synchronized (values) {
            values.put(name, value);
            dirty.add(name);
        }
    }

    public void setUniform(String name, float value) {
        set(name, value);
    }

    public void setUniform(String name, int value) {
        set(name, value);
    }

    /** A vector or a float array, by the uniform's declared type. */
    public void setUniform(String name, float[] values) {
        set(name, values.clone());
    }

    /** Column-major mat4 as GL takes it. */
    public void setUniformMatrix(String name, float[] matrix) {
        set(name, matrix.clone());
    }

    /** A row-vector Matrix4 is sent as is: its rows are the columns GL reads. */
    public void setUniformMatrix(String name, Matrix4 matrix) {
        float[] m = new float[16];
        for (int r = 0; r < 4; r++) {
            System.arraycopy(matrix.mat[r], 0, m, r * 4, 4);
        }
        set(name, m);
    }
}
