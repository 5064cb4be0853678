/*
 * Wraps a GL texture name and uploads Android bitmaps into it, either as a 2D image or as six
 * cube-map faces. Drawables are decoded at their stored pixel size. Clamped images are padded to
 * power-of-two dimensions, and uScale and vScale record how much of the texture the image covers.
 * Tiled images get repeat wrapping and mipmaps. Every upload binds texture unit 0, and bind does
 * the same with the texture's own target. The GL calls need a current GL context, and drawables
 * are decoded through the app's context held by Game.
 */
package org.calretra.gunship;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * One GL texture: a 2D image, or a cube map of six faces. -1 in textureId means nothing is
 * allocated. width and height are the source bitmap's size; uScale and vScale are the part of the
 * GL texture the image covers once padded to a power of two (1 when not padded).
 */
public class Texture {
	int		textureId		= -1;
	/**
	 * GL_TEXTURE_2D, or GL_TEXTURE_CUBE_MAP for the textures that the cube-map shaders sample.
	 */
	int		target			= GLES20.GL_TEXTURE_2D;
	int		width;
	int		height;
	float	uScale			= 1f;
	float	vScale			= 1f;
	/**
	 * The world-to-texture-coordinate scale of tiled ground textures.
	 */
	float	texScale		= 1f;
	boolean	padToPowerOfTwo;
	boolean	repeatWrap;

	Texture() {
	}

	/**
	 * Uploads the bitmap, padded to a power of two (text and sprite images).
	 */
	public Texture(Bitmap bitmap) {
		// Bitmaps passed in are always padded and clamped, never tiled.
		padToPowerOfTwo = true;
		loadBitmap(bitmap);
	}

	/**
	 * Loads a drawable at its stored pixel size. With repeatWrap the image tiles, so it should
	 * be power-of-two sized; otherwise it is padded to a power of two and clamped.
	 */
	public Texture(int drawableId, boolean repeatWrap) {
		this.repeatWrap = repeatWrap;
		// Tiled textures skip padding because transparent padding would repeat inside the tile.
		padToPowerOfTwo = !repeatWrap;
		loadBitmap(decode(drawableId));
	}

	/**
	 * A cube map from six drawables in GL face order: +X, -X, +Y, -Y, +Z, -Z.
	 */
	public Texture(int[] faceDrawableIds) {
		// Cube maps always clamp and use linear filtering without mipmaps; loadBitmap is never
		// used for them.
		target = GLES20.GL_TEXTURE_CUBE_MAP;
		final int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		textureId = ids[0];
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(target, textureId);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		for (int face = 0; face < 6; face++) {
			final Bitmap bitmap = decode(faceDrawableIds[face]);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			// The face targets are consecutive, so POSITIVE_X + face walks through the six faces.
			// width and height are left holding the last face's size.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, bitmap, 0);
			bitmap.recycle();
		}
	}

	private static Bitmap decode(int drawableId) {
		final BitmapFactory.Options op = new BitmapFactory.Options();
		// Keeps the stored pixel size instead of scaling to the screen density.
		op.inScaled = false;
		return BitmapFactory.decodeResource(Game.context.getResources(), drawableId, op);
	}

	/**
	 * Doubles until p reaches n: 100 gives 128, 64 stays 64, and n ≤ 1 gives 1.
	 */
	private static int powerOfTwo(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	/**
	 * Uploads a new image into this texture's GL name, generating the name on first use.
	 */
	void loadBitmap(Bitmap bitmap) {
		// Reloading reuses the same GL name, so the texture stays valid for code that already
		// holds this object.
		if (textureId == -1) {
			final int[] ids = new int[1];
			GLES20.glGenTextures(1, ids, 0);
			textureId = ids[0];
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		Bitmap upload = bitmap;
		int texWidth = width;
		int texHeight = height;
		if (padToPowerOfTwo) {
			texWidth = powerOfTwo(width);
			texHeight = powerOfTwo(height);
			// A new bitmap is made only when a side needs padding; power-of-two images are
			// uploaded directly.
			if (texWidth != width || texHeight != height) {
				// The image sits in the top-left corner; the rest stays transparent.
				upload = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
				new Canvas(upload).drawBitmap(bitmap, 0f, 0f, null);
			}
		}
		// For example, a 100 × 60 image padded to 128 × 64 gives uScale 0.78125 and vScale 0.9375;
		// without padding both are 1.
		uScale = (float) width / texWidth;
		vScale = (float) height / texHeight;

		// Binding always uses unit 0 and GL_TEXTURE_2D here, so this path is only for 2D targets.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		final int wrap = repeatWrap ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Tiled textures are seen from far off, so they get mipmaps.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				repeatWrap ? GLES20.GL_LINEAR_MIPMAP_NEAREST : GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, upload, 0);
		if (repeatWrap) {
			// Mipmaps are built from the level-0 image just uploaded, so this must come after
			// texImage2D.
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		}
		// Only the padded copy is recycled; the caller's bitmap stays usable.
		if (upload != bitmap) {
			upload.recycle();
		}
	}

	/**
	 * Binds to the texture's own target, so cube maps and 2D textures use the same call.
	 */
	public void bind() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(target, textureId);
	}

	void release() {
		if (textureId != -1) {
			GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
			textureId = -1;
		}
	}
}
