package app.model;

import java.util.HashMap;
import java.util.Map;

/**
 * This utility class implements building blocks to dynamically modify Shaders. It adds shadow
 * mapping to every Shader that's not used for rendering shadows.<br>
 * <br>
 * For information about the effects that can be triggered, see the static constants below.<br>
 *
 * The following uniform variables are initialized on a modified shader:<br>
 * <table>
 * <tr>
 * <td><b>NAME</b></td>
 * <td><b>Content</b></td>
 * <td><b>Type</b></td>
 * </tr>
 *
 * <tr>
 * <td>shadowModelViewMatrix</td>
 * <td>Contains the OpenGL Modelview Matrix used to render the shadow map</td>
 * <td>mat4</td>
 * </tr>
 *
 * <tr>
 * <td>shadowProjectionMatrix</td>
 * <td>Contains the OpenGL Projection Matrix used to render the shadow map</td>
 * <td>mat4</td>
 * </tr>
 *
 * <tr>
 * <td>shadowNearPlane</td>
 * <td>Contains the nearness of the shadow maps capturing camera</td>
 * <td>float</td>
 * </tr>
 *
 * <tr>
 * <td>shadowFarPlane</td>
 * <td>Contains the farness of the shadow maps capturing camera</td>
 * <td>float</td>
 * </tr>
 *
 * <tr>
 * <td>shadowAmbientColor</td>
 * <td>The color that gets multiplied with shadowed fragments</td>
 * <td>vec4</td>
 * </tr>
 *
 * <tr>
 * <td>shadowDisableLights</td>
 * <td>When this uniform's value is not 0, the lighting mechanics should be disabled to make shadows
 * visible
 * <td>int</td>
 * </tr>
 *
 * <tr>
 * <td>shadowEgdeRange</td>
 * <td>The blending range for the edge smoothing technique</td>
 * <td>float</td>
 * </tr>
 *
 * <tr>
 * <td>shadowFilterSize</td>
 * <td>The filter size used by the PCF method to smooth shadow edges</td>
 * <td>float</td>
 * </tr>
 *
 * <tr>
 * <td>shadowMapSize</td>
 * <td>The map's size used by the PCF method</td>
 * <td>float</td>
 * </tr>
 *
 * </table>
 */
public class ShadowInjector {

	/**
	 * Constant for an effect that applies a smoothed shadow edge
	 */
	protected static final int EFFECT_SMOOTH_EDGES = 1;
	/**
	 * Constant for an effect that applies percentage closer filtering
	 */
	protected static final int EFFECT_PCF = 2;

	/**
	 * Constant for an effect that applies both, percentage closer filtering and a smooth edge
	 */
	protected static final int EFFECT_PCF_SMOOTH_EDGES = 3;

	/**
	 * Single-entry fast path in front of the per-mode cache, keyed only by shader id. -999 marks
	 * that no shader has been looked up yet.
	 */
	private static RenderTarget lastModifiedShader;
	private static int lastModifiedId = -999;

	/**
	 * One map per mode value 0..3, created lazily in getModifiedShader. It maps an original shader
	 * id to its result, which is the original itself when injection was skipped or failed.
	 */
	private static Map<Integer, RenderTarget>[] modifiedCache = new HashMap[4];

	/**
	 * All snippets are loaded once, when the class initializes. "Pre" snippets go right before the
	 * first "void main". "Post" snippets go right after the opening brace of main.
	 */
	private static String vertexPreSource = RenderTarget.current().loadSource("/shadowVertexPre.src");
	private static String vertexPostSource = RenderTarget.current().loadSource("/shadowVertexPost.src");

	private static String fragmentPreSource = RenderTarget.current().loadSource("/shadowFragmentPre.src");

	private static String fragmentPostSource = RenderTarget.current().loadSource("/shadowFragmentPost.src");
	private static String fragmentPostTex0Source = RenderTarget.current().loadSource("/shadowFragmentPostTex0.src");

	private static String fragmentPreEFSource = RenderTarget.current().loadSource("/shadowFragmentPreEF.src");
	private static String fragmentPostEFSource = RenderTarget.current().loadSource("/shadowFragmentPostEF.src");
	private static String fragmentPostTex0EFSource = RenderTarget.current().loadSource("/shadowFragmentPostTex0EF.src");

	private static String fragmentPrePCFSource = RenderTarget.current().loadSource("/shadowFragmentPrePCF.src");
	private static String fragmentPostPCFSource = RenderTarget.current().loadSource("/shadowFragmentPostPCF.src");
	private static String fragmentPostTex0PCFSource = RenderTarget.current().loadSource("/shadowFragmentPostTex0PCF.src");

	private static String fragmentPrePCFEFSource = RenderTarget.current().loadSource("/shadowFragmentPrePCFEF.src");
	private static String fragmentPostPCFEFSource = RenderTarget.current().loadSource("/shadowFragmentPostPCFEF.src");
	private static String fragmentPostTex0PCFEFSource = RenderTarget.current().loadSource("/shadowFragmentPostTex0PCFEF.src");

	private static int mode;

	/**
	 * The source is rewritten only when it never mentions GL_FRAGMENT_PRECISION_HIGH. In that case
	 * every "precision mediump" becomes "precision highp".
	 */
	private static String useHighpPrecision(String source) {
		if (source.indexOf("GL_FRAGMENT_PRECISION_HIGH") == -1) {
			return source.replace("precision mediump", "precision highp");
		}
		return source;
	}

	/**
	 * Returns the shadow variant for the current mode. Depth shaders are flagged and returned
	 * without touching either cache. A failed injection is cached too, so it is not retried for
	 * that id and mode.
	 */
	static RenderTarget getModifiedShader(RenderTarget shader) {
		Map<Integer, RenderTarget> cache = modifiedCache[mode];
		if (cache == null) {
			cache = new HashMap<Integer, RenderTarget>();
			modifiedCache[mode] = cache;
		}
		if (shader.isDepthShader()) {
			shader.modified = true;
			return shader;
		}
		int idOfShader = shader.id;

		if (idOfShader == lastModifiedId && lastModifiedShader != null) {
			if (Logger.isDebug()) {
				Logger.info("Modified shader already created, returning cached instance!");
			}			
			return lastModifiedShader;
		} else {
			Integer key = IntCache.boxInt(idOfShader);
			RenderTarget modifiedShader = cache.get(key);

			if (modifiedShader == null) {
				Logger.info("No modified shader found, trying to create one...");
				modifiedShader = modifyShader(shader);
				// An unmodified result is the caller's own instance and is not compiled again
				// here.
				if (modifiedShader != shader) {
					modifiedShader.compile();
					Logger.info("Modified shader created for mode " + mode + ", id is: "
							+ modifiedShader.id + "/" + shader.id);
				}
				// The key is the id of the original shader, not of the modified one.
				cache.put(key, modifiedShader);
			} else {
				if (Logger.isDebug()) Logger.info("Modified shader already created, returning cached instance!");
			}
			lastModifiedId = idOfShader;
			lastModifiedShader = modifiedShader;
			return modifiedShader;
		}	
	}

	/**
	 * Modifies a shader in a dynamic way to add shadow mechanics to it
	 *
	 * @param shader
	 *            The shader to modify
	 * @return A modified shader that features shadow mapping
	 */
	public static RenderTarget modifyShader(RenderTarget shader) {
		if (shader.modified) {
			Logger.log(
					"This shader has already been modified by the GLSLShadowInjector!",
					2);
			return shader;
		}

		if (shader.isDepthShader()) {
			shader.modified = true;
			Logger.log(
					"This shader is marked as a depth shader. It won't be modified!",
					2);
			return shader;
		}

		String vertexSource = shader.vertexSource;
		String fragmentSource = shader.fragmentSource;

		fragmentSource = useHighpPrecision(fragmentSource);
		vertexSource = useHighpPrecision(vertexSource);

		// Every result of this method starts with "//hint:ignore" (see below), so passing a result
		// back in returns it unchanged. The check runs after the precision rewrite, which does not
		// affect this prefix.
		if (vertexSource.startsWith("//hint:ignore") || vertexSource.startsWith("//hint: ignore") || vertexSource.contains("shadowModelViewMatrix")) {
			Logger.log("Shader is flagged as not to modify, returning unmodifed instance!", 2);
			return shader;
		}

		// First of all the preamble for the vertex shader
        int mainStart = vertexSource.indexOf("void main");

		if (mainStart == -1) {
			Logger
					.log(
							"Unable to inject shadow code into vertex shader, 'void main' not found!",
							1);
			return shader;
		}

		// The vertex preamble is inserted at the first "void main", so it lands after the shader's
		// own declarations.
		String sourcePart1 = vertexSource.substring(0, mainStart);
		String sourcePart2 = vertexSource.substring(mainStart);
		StringBuffer result = new StringBuffer();
		result.append(sourcePart1);
		result.append(vertexPreSource);
		result.append(sourcePart2);
		vertexSource = result.toString();

		// Searched again because the insertion shifted all later indices.
		mainStart = vertexSource.indexOf("void main");
		int mainBodyStart = vertexSource.indexOf('{', mainStart);

		if (mainBodyStart == -1) {
			Logger
					.log(
							"Unable to inject shadow code into vertex shader, start of main body not found!",
							1);
			return shader;
		}

		// The +1 keeps the brace in the first part, so the injected code becomes the first
		// statements of main.
		sourcePart1 = vertexSource.substring(0, mainBodyStart + 1);
		sourcePart2 = vertexSource.substring(mainBodyStart + 1);
		result = new StringBuffer();
		result.append(sourcePart1);
		result.append(vertexPostSource);
		result.append(sourcePart2);
		vertexSource = removeDebugBlock(result.toString());

		if (Logger.isDebug()) {
			Logger.log("Modified vertex shader source: " + vertexSource, 3);
		}

		// Now the fragment shader
        mainStart = fragmentSource.indexOf("void main");

		if (mainStart == -1) {
			Logger.log(	"Unable to inject shadow code into fragment shader, 'void main' not found!", 1);
			return shader;
		}

		sourcePart1 = fragmentSource.substring(0, mainStart);
		sourcePart2 = fragmentSource.substring(mainStart);
		// The renames apply only from "void main" on. Declarations above keep their names, while
		// their uses inside main are redirected to the shadow names.
		sourcePart2 = sourcePart2.replace("textureCount", "_textureCountShadow");
		sourcePart2 = sourcePart2.replace("vertexColor", "_vertexColorShadow");
		result = new StringBuffer();
		result.append(sourcePart1);
		result.append(sourcePart2);
		fragmentSource = result.toString();

		// Any mode other than the three effect constants uses the plain preamble.
		String preamble = fragmentPreSource;

		if (mode == EFFECT_SMOOTH_EDGES) {
			preamble = fragmentPreEFSource;
		}

		if (mode == EFFECT_PCF) {
			preamble = fragmentPrePCFSource;
		}

		if (mode == EFFECT_PCF_SMOOTH_EDGES) {
			preamble = fragmentPrePCFEFSource;
		}

		// The preamble for the fragment shader
        mainStart = fragmentSource.indexOf("void main");

		sourcePart1 = fragmentSource.substring(0, mainStart);
		sourcePart2 = fragmentSource.substring(mainStart);
		result = new StringBuffer();
		result.append(sourcePart1);
		result.append(preamble);
		result.append(sourcePart2);
		fragmentSource = result.toString();

		mainStart = fragmentSource.indexOf("void main");
		mainBodyStart = fragmentSource.indexOf('{', mainStart);

		if (mainBodyStart == -1) {
			Logger.log("Unable to inject shadow code into fragment shader, start of main body not found!", 1);
			return shader;
		}

		String postAmble = fragmentPostSource;

		// This is true when the combined source never contains "_textureCountShadow", for example
		// when main did not use textureCount. The Tex0 postamble variant is then picked for the
		// mode.
		boolean tex0Missing = fragmentSource.indexOf("_textureCountShadow") == -1;
        
		if (mode == EFFECT_SMOOTH_EDGES) {
			postAmble = fragmentPostEFSource;
			if (tex0Missing) {
				postAmble = fragmentPostTex0EFSource;
			}
		} else if (mode == EFFECT_PCF) {
			postAmble = fragmentPostPCFSource;
			if (tex0Missing) {
				postAmble = fragmentPostTex0PCFSource;
			}
		} else if (mode == EFFECT_PCF_SMOOTH_EDGES) {
			postAmble = fragmentPostPCFEFSource;
			if (tex0Missing) {
				postAmble = fragmentPostTex0PCFEFSource;
			}
		} else if (tex0Missing) {
			postAmble = fragmentPostTex0Source;
		}

		sourcePart1 = fragmentSource.substring(0, mainBodyStart + 1);
		sourcePart2 = fragmentSource.substring(mainBodyStart + 1);
		result = new StringBuffer();
		result.append(sourcePart1);
		result.append(postAmble);
		result.append(sourcePart2);
		// Debug blocks are removed after injection, so marker pairs coming from the snippets are
		// stripped as well.
		fragmentSource = removeDebugBlock(result.toString());

		if (Logger.isDebug()) {
			Logger.log("Modified fragment shader source: " + fragmentSource, 3);
		}

		// This marker is what the ignore check above recognizes.
		String hint = "//hint:ignore\n";

		RenderTarget modified = new RenderTarget(hint + vertexSource, fragmentSource);
		// Initialize the uniforms
		modified.setUniform("shadowNearPlane", 0.0f);
		modified.setUniform("shadowFarPlane", 0.0f);
		modified.setUniformMatrix("shadowModelViewMatrix", new Matrix4());
		modified.setUniformMatrix("shadowProjectionMatrix", new Matrix4());
		// The ambient color starts with zero coverage
		modified.setUniform("shadowAmbientColor", new float[4]);
		// Starts at 1, so lighting is disabled until the uniform is changed.
		modified.setUniform("shadowDisableLights", 1);

		// Effect uniforms are set only for the modes whose snippets use them.
		if (mode == EFFECT_SMOOTH_EDGES || mode == EFFECT_PCF_SMOOTH_EDGES) {
			modified.setUniform("shadowEgdeRange", 0.1f);
		}

		if (mode == EFFECT_PCF || mode == EFFECT_PCF_SMOOTH_EDGES) {
			modified.setUniform("shadowFilterSize", 1.0f);
			modified.setUniform("shadowMapSize", 512.0f);
		}

		modified.modified = true;
		return modified;
	}

	/**
	 * Removes only the first start/end marker pair, and only when the start comes first. The text
	 * from the end marker onward is kept, including that marker line.
	 */
	private static String removeDebugBlock(String source) {
		int start = source.indexOf("//hint:remove-start");
		int end = source.indexOf("//hint:remove-end");

		if (start != -1 && end != -1 && start < end) {
			source = source.substring(0, start) + source.substring(end);
		}

		return source;
	}

}
