/*
 * Checks that the shadow-mapping rewrite of a vertex and fragment shader pair gives GLSL in which
 * every identifier is declared, and that the six shadow uniforms are present. One vertex shader is
 * paired in turn with two fragment shaders: one samples two textures guarded by textureCount, and
 * one samples only texture 0. A name counts as declared if it follows a type keyword anywhere in
 * the same source, is in a fixed list of keywords and built-ins, or starts with gl_. The test runs
 * under the Robolectric runner with a plain Application.
 */
package app.model;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ShadowInjector adds shadow mapping to a shader from its class-path snippets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShadowInjectorTest {

    private static final String VERTEX = "uniform mat4 modelViewProjectionMatrix;\n"
            + "attribute vec4 position;\nattribute vec2 texture0;\n"
            + "varying vec2 texCoord;\nvarying vec4 vertexColor;\n"
            + "void main() {\n  texCoord = texture0;\n  vertexColor = vec4(1.0);\n"
            + "  gl_Position = modelViewProjectionMatrix * position;\n}\n";
    private static final String FRAGMENT = "precision mediump float;\n"
            + "uniform sampler2D textureUnit0;\nuniform sampler2D textureUnit1;\nuniform int textureCount;\n"
            + "varying vec2 texCoord;\nvarying vec4 vertexColor;\n"
            + "void main() {\n  vec4 color = texture2D(textureUnit0, texCoord) * vertexColor;\n"
            + "  if (textureCount > 1) {\n    color *= texture2D(textureUnit1, texCoord);\n  }\n"
            + "  gl_FragColor = color;\n}\n";
    /** Only texture 0, no textureCount: the Tex0 snippet. */
    private static final String FRAGMENT_TEX0 = "precision mediump float;\n"
            + "uniform sampler2D textureUnit0;\nvarying vec2 texCoord;\nvarying vec4 vertexColor;\n"
            + "void main() {\n  gl_FragColor = texture2D(textureUnit0, texCoord) * vertexColor;\n}\n";

    /**
     * Captures the name after a type keyword, so "uniform mat4 shadowModelViewMatrix" declares
     * shadowModelViewMatrix and "void main" declares main. Locals such as "vec4 color" and typed
     * function parameters are caught the same way.
     */
    private static final Pattern DECLARATION = Pattern.compile("\\b(?:void|float|int|bool|vec[234]|mat[234]|sampler2D)\\s+(\\w+)");
    /**
     * The lookbehind skips names right after a dot or inside a word, so swizzles like color.rgb
     * are not checked and the "e" in a literal like 1e5 never matches.
     */
    private static final Pattern NAME = Pattern.compile("(?<![.\\w])[A-Za-z_]\\w*");
    /**
     * Keywords, types and built-in functions that pass without a declaration; a rewrite that calls
     * a built-in missing from this set fails the check.
     */
    private static final Set<String> GLSL = Set.of("uniform", "attribute", "varying", "precision", "highp",
            "mediump", "lowp", "void", "float", "int", "bool", "vec2", "vec3", "vec4", "mat4", "sampler2D",
            "if", "for", "return", "main", "texture2D", "step", "clamp", "mix");

    @Test
    public void shadowedShadersDeclareEveryNameTheyUseAndCarryTheShadowUniforms() {
        for (String fragment : List.of(FRAGMENT, FRAGMENT_TEX0)) {
            RenderTarget shadowed = ShadowInjector.modifyShader(new RenderTarget(VERTEX, fragment));

            assertDeclaresWhatItUses(shadowed.vertexSource);
            assertDeclaresWhatItUses(shadowed.fragmentSource);
            // A uniform may be declared in either stage, so the check searches the two sources
            // joined together.
            String both = shadowed.vertexSource + shadowed.fragmentSource;
            for (String uniform : List.of("mat4 shadowModelViewMatrix", "mat4 shadowProjectionMatrix",
                    "float shadowNearPlane", "float shadowFarPlane", "vec4 shadowAmbientColor", "int shadowDisableLights")) {
                assertTrue(uniform, both.contains("uniform " + uniform + ";"));
            }
        }
    }

    /**
     * Declarations are gathered from the whole source before any use is checked, so a name used
     * above its declaration still passes.
     */
    private static void assertDeclaresWhatItUses(String source) {
        // Line comments are removed so that words in them are neither declared nor checked; block
        // comments are left in.
        String code = source.replaceAll("//[^\n]*", "");
        Set<String> declared = new HashSet<>(GLSL);
        Matcher declaration = DECLARATION.matcher(code);
        while (declaration.find()) {
            declared.add(declaration.group(1));
        }
        Matcher name = NAME.matcher(code);
        while (name.find()) {
            // The message prints the whole source so the failing shader can be read; gl_Position,
            // gl_FragColor and other gl_ names pass without being listed.
            assertTrue(name.group() + " is not declared in\n" + source,
                    declared.contains(name.group()) || name.group().startsWith("gl_"));
        }
    }
}
