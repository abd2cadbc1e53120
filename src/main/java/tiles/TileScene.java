/*
 * Merges the added LayerTiles into one WorldObject mesh, or a single rectangle when there are
 * none, and writes shader uniforms that clip what is drawn as the scene scrolls. Calls go create,
 * then addTile, setShader and setTexture, then build; scrollBy, setXRange, setYRange and
 * createAnimation rely on the shader and mesh that build supplies. The layout area is copied into
 * layoutArea, baseArea and scrolledArea, and only scrolledArea moves, so the Y clip comes from
 * comparing it with baseArea. With positive curvature, geometry is also bent onto a cylinder.
 */
package tiles;

import android.graphics.Rect;
import android.graphics.RectF;

import graphics.util.RectMeshBuilder;

import app.model.Matrix4;
import app.model.RenderTarget;
import app.model.TextureMap;
import app.model.Transform;
import app.model.WorldObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A collection of LayerTiles that is all linked to a single RenderTarget.
 */
public class TileScene {

	private static final float[] FULL_UV = new float[] {0, 1, 0, 1};

	public interface Callback {

	}

	private ArrayList<LayerTile> tiles;
	private TextureMap texture;
	private Callback callback;
	protected WorldObject mesh;
	private WorldObject curvedMesh;
	protected RectF visibleRect;
	private RenderTarget shader;
	private long lastFrameTime = -1;
	private boolean visible = true;
	HashMap<String, LayerTile> tilesByKey = new HashMap<>();
	private float[] uvRange = FULL_UV;
	protected float opacity;
	private Matrix4 transform = new Matrix4();
	private static String fragmentSource;
	private static String vertexSource;

	private float angleX;
	private float angleY;
	private float angleZ;
	protected Rect sourceRect;
	protected RectF layoutArea;
	protected RectF scrolledArea;
	protected RectF baseArea;
	protected float depth;
	protected int rectWidth;
	protected int rectHeight;
	/**
	 * Cylinder radius; each curved branch needs it above 0, and it is also sent to the shader as
	 * uR.
	 */
	private float curvature = -1;
	private float scaleX;
	private float scaleY;


	public static TileScene create(Rect source, RectF layoutArea, float depth) {
		return new TileScene(source, layoutArea, depth);
	}


	/**
	 * A tile whose key is already mapped replaces the earlier one for getTile, but both stay in
	 * the list and both add triangles to the mesh.
	 */
	public TileScene addTile(LayerTile layerTile) {
		if (tiles == null) {
			tiles = new ArrayList<>();
		}
		tiles.add(layerTile);
		if (curvature > 0) {
			layerTile.setTargetRect(projectRect(layerTile.getLayerArea(), layerTile.getZ()));
		}
		tilesByKey.put(layerTile.getKey(), layerTile);
		return this;
	}


	public TileScene build() {
		mesh = tiles != null && tiles.size() != 0 ? buildMesh(tiles) : RectMeshBuilder.buildTrianglesFromArray(this.layoutArea, this.depth, uvRange);
		mesh.setFlags(1);
		mesh.setSortKey(100);
		mesh.translateX(angleX);
		mesh.translateZ(angleY);
		mesh.translateY(angleZ);
		mesh.setTransformOverride(transform);
		mesh.setAlpha(opacity);
		mesh.refresh();
		mesh.build();
		// A shader given through setShader is kept; otherwise one is built from the static
		// sources. It must exist before the range and scroll calls below, which write its
		// uniforms.
		if (shader == null) {
			shader = new RenderTarget(vertexSource, fragmentSource);
		}
		mesh.setRenderTarget(shader);
		shader.setUniform("uR", curvature);
		// Resetting to the full range and scrolling by zero recomputes the Y clip from whatever
		// offset scrolledArea already holds.
		this.setXRange(0, 1);
		this.setYRange(0, 1);
		scrollBy(0, 0);
		if (texture != null) {
			mesh.setTextureMap(texture);
		}
		this.visibleRect = this.curvature > 0 ? projectRect(baseArea, this.depth) : new RectF(baseArea);
		return this;
	}


	public TileUniform createAnimation(String name, String uniformName) {
		return new TileUniform(getTile(name), uniformName, shader);
	}


	public void addDefaultListener() {
		this.setCallback(new OkKeyHandler());
	}


	public WorldObject getMesh() {
		return mesh;
	}


	public LayerTile getTile(String name) {
		return tilesByKey.get(name);
	}


	// maps a rect in source coordinates into the base area, mirrored vertically about its center
	public RectF mapToScreen(Rect r) {
		// Example: a 100 × 100 source on layout (0, 0, 200, 200) gives scale 2, so r = (10, 10,
		// 30, 20) lands at top 20, bottom 40, then shifts by (100 − 30) × 2 to 160–180. A
		// non-positive source width returns an empty rect.
		RectF rect = new RectF();
		if (rectWidth <= 0) {
			return rect;
		}
		rect.left = r.left * scaleX + baseArea.left;
		rect.top = r.top * scaleY + baseArea.top;
		rect.right = rect.left + (r.width() * scaleX);
		rect.bottom = rect.top + (r.height() * scaleY);
		rect.offset(0, (baseArea.centerY() - rect.centerY()) * 2);
		return rect;
	}


	public TileScene setCallback(Callback callback) {
		this.callback = callback;
		return this;
	}


	public TileScene setShader(RenderTarget shader) {
		this.shader = shader;
		return this;
	}


	public TileScene setTexture(TextureMap texture) {
		this.texture = texture;
		if (mesh != null) {
			mesh.setTextureMap(texture);
		}
		return this;
	}


	private TileScene(Rect sourceRect, RectF layoutArea, float depth) {
		this.sourceRect = sourceRect;
		// Copies, so scroll offsets never alter the caller's rect and baseArea keeps the
		// unscrolled position.
		this.layoutArea = new RectF(layoutArea);
		this.scrolledArea = new RectF(this.layoutArea);
		this.baseArea = new RectF(this.layoutArea);
		this.depth = depth;
		rectWidth = this.sourceRect.width();
		rectHeight = this.sourceRect.height();
		scaleX = this.layoutArea.width() / (float) rectWidth;
		scaleY = this.layoutArea.height() / (float) rectHeight;
	}


	public TileScene setXRange(float start, float end) {
		shader.setUniform("uXStart", this.layoutArea.left + this.layoutArea.width() * start);
		shader.setUniform("uXEnd", this.layoutArea.left + this.layoutArea.width() * end);
		return this;
	}


	public TileScene setYRange(float start, float end) {
		shader.setUniform("uYStart", this.layoutArea.top + this.layoutArea.height() * start);
		shader.setUniform("uYEnd", this.layoutArea.top + this.layoutArea.height() * end);
		return this;
	}


	public TileScene scrollBy(float x, float y) {
		// x and y are fractions of the layout size; scrolledArea accumulates them across calls.
		x = x * layoutArea.width();
		y = y * layoutArea.height();
		scrolledArea.offset(x, y);
		mesh.setPosition(x, y, 0.0f);
		if (this.curvedMesh != null) {
			this.curvedMesh.setPosition(x, y, 0.0f);
		}
		// limit the Y range to the part of the scrolled area that still overlaps the base area
		float fractionY = baseArea.top - scrolledArea.top;
		// fractionY is minus the total vertical offset. With height 200: no offset gives −1 and
		// the full range 0–1; scrolling down 50 gives −0.75 and range 0–0.75; up 50 gives 0.25–1;
		// an offset of 200 or more gives the empty range 0–0.
		float yVisiblePosition = (Math.abs(fractionY) - layoutArea.height()) / layoutArea.height();
		if (yVisiblePosition < 0) {
			if (fractionY >= 0) {
				setYRange(yVisiblePosition + 1, 1);
			} else {
				setYRange(0, -yVisiblePosition);
			}
		} else {
			setYRange(0, 0);
		}
		return this;
	}


	// bends a point onto a cylinder whose radius is the curvature
	private Transform projectPoint(Transform vertex) {
		// Maps x onto an arc of angle |x| / curvature: x becomes curvature × sin(angle) with the
		// original sign and z becomes z + curvature × (1 − cos(angle)), so a point at x = 0 keeps
		// its depth. Example: curvature 100, x 50, z −10 gives x ≈ 47.94, z ≈ 2.24.
		Transform transform = new Transform(vertex);
		float z = transform.z;
		float wModifier = z * -1 - curvature;
		boolean isX = vertex.x < 0;
		float modifier = isX ? -1f : 1f;
		float angle = Math.abs((float) (transform.x / curvature));
		transform.x = (float) (curvature * Math.sin(angle) * modifier);
		transform.z = (float) (curvature * Math.cos(angle) * -1.0 - wModifier);
		return transform;
	}


	private WorldObject buildMesh(List<LayerTile> tiles) {
		int size = tiles.size();
		// The first pass only collects and counts triangles, because both WorldObjects are
		// constructed with the total count before any triangle is added.
		List<List<MeshTriangle>> collectedTriangles = new ArrayList<>();
		int count = 0;
		for (int i = 0; i < size; i++) {
			LayerTile layerTile = tiles.get(i);
			// A tile without an area gets one mapped from its sourceRect, and the result is stored
			// on the tile.
			if (layerTile.layerArea == null) {
				layerTile.layerArea = mapToScreen(layerTile.sourceRect);
			}
			List<MeshTriangle> triangles = layerTile.buildTriangles();
			collectedTriangles.add(triangles);
			count += triangles.size();

		}
		WorldObject wo = new WorldObject(count);
		if (curvature > 0) {
			curvedMesh = new WorldObject(count);
			curvedMesh.setFlags(1);
		}
		for (int i = 0; i < size; i++) {
			List<MeshTriangle> triangles = collectedTriangles.get(i);
			for (int j = 0; j < triangles.size(); j++) {
				MeshTriangle meshTriangle = triangles.get(j);
				wo.addTriangle(meshTriangle.vertex0, meshTriangle.x0, meshTriangle.y0,
					meshTriangle.vertex1, meshTriangle.x1, meshTriangle.y1,
					meshTriangle.vertex2, meshTriangle.x2, meshTriangle.y2);
				if (curvedMesh != null) {
					// the same triangle, projected onto the cylinder
					curvedMesh.addTriangle(projectPoint(meshTriangle.vertex0), meshTriangle.x0, meshTriangle.y0,
						projectPoint(meshTriangle.vertex1), meshTriangle.x1, meshTriangle.y1,
						projectPoint(meshTriangle.vertex2), meshTriangle.x2, meshTriangle.y2);
				}

			}
		}
		collectedTriangles.clear();
		return wo;
	}


	private RectF projectRect(RectF area, float z) {
		Transform t0 = new Transform(area.left, area.top, z);
		Transform t1 = new Transform(area.right, area.bottom, z);
		Transform tFinal0 = projectPoint(t0);
		Transform tFinal1 = projectPoint(t1);
		RectF rectF = new RectF();
		rectF.left = tFinal0.x;
		rectF.top = tFinal0.y;
		rectF.right = tFinal1.x;
		rectF.bottom = tFinal1.y;
		return rectF;
	}
}
