/*
 * Draws a textured, tinted quad as a 2D overlay. The image constructor wires a new mesh and shader
 * through setup and places the sprite with setBounds, which rebuilds the quad in -1..1 coordinates
 * scaled by the texture's used fraction. draw then renders it with identity matrices, forcing
 * blending on and depth testing off, and restores the previous state. Width and height are always
 * baseWidth and baseHeight times the factors given to setBounds.
 */
package org.calretra.gunship;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * A screen-space quad with a texture, drawn over the scene with blending. x, y, width and height
 * are fractions of the screen, y up from the bottom; (x, y) is the bottom-left corner of an image
 * sprite. TextSprite lays out its own quad.
 */
class TextBaseSprite {
	/**
	 * The same identity matrix is passed for both transforms in draw, so the positions setBounds
	 * writes are used as they stand.
	 */
	private static final float[]	identity	= new float[16];

	static {
		Matrix.setIdentityM(identity, 0);
	}

	float				x;
	float				y;
	float				width;
	float				height;
	float				scale		= 1f;
	boolean				visible;
	Texture				texture;
	TerrainChunk		mesh;
	Shader				shader;
	final float[]		color		= new float[4];
	/**
	 * Natural size of an image sprite; setBounds scales it.
	 */
	private float		baseWidth;
	private float		baseHeight;

	/**
	 * Leaves texture, mesh and shader null, so setup and a texture are needed before setBounds or
	 * draw.
	 */
	TextBaseSprite() {
	}

	/**
	 * An image sprite (HUD buttons, bars, selector, crosshair) of the given natural size in
	 * screen fractions, at the bottom-left corner of the screen until setBounds moves it.
	 */
	TextBaseSprite(Texture texture, Shader shader, float width, float height) {
		// init runs first so that the colour starts as opaque white; the mesh must exist before
		// setBounds, which is why setup comes before it.
		init();
		this.texture = texture;
		baseWidth = width;
		baseHeight = height;
		setup(new TerrainChunk(), shader);
		visible = true;
		setBounds(0f, 0f, 1f, 1f);
	}

	/**
	 * Resets the colour to opaque white and the scale to 1.
	 */
	void init() {
		setColor(1f, 1f, 1f, 1f);
		scale = 1f;
	}

	void setup(TerrainChunk mesh, Shader shader) {
		this.mesh = mesh;
		this.shader = shader;
	}

	void setColor(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}

	/**
	 * Moves the sprite's bottom-left corner to (x, y) and sizes it to w × h times its natural
	 * size.
	 */
	void setBounds(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		width = baseWidth * w;
		height = baseHeight * h;
		// Screen fractions 0..1 map to -1..1; the quad is given by its top-left corner.
		mesh.setQuad(x * 2f - 1f, (y + height) * 2f - 1f, width * 2f, height * 2f, texture.uScale, texture.vScale);
	}

	/**
	 * Draws the quad in screen space over whatever is already drawn.
	 */
	void draw() {
		if (!visible) {
			return;
		}
		// The blend and depth-test states are saved so that only what this call turned on or off
		// is put back.
		final boolean blending = GLES20.glIsEnabled(GLES20.GL_BLEND);
		final boolean depthTest = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// With the depth test off, the quad is drawn over the scene regardless of depth.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		ObjectModel.draw(mesh, texture, shader, identity, identity, color);
		if (depthTest) {
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
		if (!blending) {
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}

	/**
	 * Frees the texture and the quad's GL buffers.
	 */
	void release() {
		// Deletes the texture and the quad's GL buffers.
		texture.release();
		mesh.release();
	}
}
