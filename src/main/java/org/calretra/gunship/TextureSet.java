package org.calretra.gunship;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

/**
 * Three GL textures that are always bound together on units 0 to 2. A -1 in textureIds[0] means
 * nothing is allocated.
 */
public final class TextureSet extends Texture {
	private int[] textureIds = new int[3];
	private String[] textureNames = null;

	public TextureSet(Context context, String[] textureNames) {
		// -1 IS INVALID TEXTURE ID
		for (int i = 0; i < 3; i++) {
			textureIds[i] = -1;
		}
		this.textureNames = textureNames;
		Bitmap[] bm = new Bitmap[3];
		for (int i = 0; i < textureNames.length; i++) {
			// read in texture
			if (textureNames[i] == null) {
				Log.e("ObjectTextureMulti", "ERROR: A filename string was null.");
				return;
			}
			int texId = context.getResources().getIdentifier(textureNames[i], "drawable", context.getPackageName());
			BitmapFactory.Options op = new BitmapFactory.Options();
			// Turning off scaling keeps the bitmap at the pixel size it is stored at, instead of
			// scaling it to the screen density.
			op.inScaled = false;
			bm[i] = BitmapFactory.decodeResource(context.getResources(), texId, op);
		}
		padToPowerOfTwo = true;
		repeatWrap = true;
		// Mipmaps are requested here, but uploadBitmaps drops them unless the first bitmap is
		// square.
		uploadBitmaps(bm, true);
	}

	private void uploadBitmaps(Bitmap[] bitmaps, boolean usemips) {
		// delete texture if it exists already
		release();
		// All three bitmaps are read with the first one's width and height, so each must be at
		// least that large.
		height = bitmaps[0].getHeight(); // get bitmap height
		width = bitmaps[0].getWidth(); // get bitmap width

		// if we have already allocated textures, delete before reusing.
		if (textureIds[0] != -1) {
			release();
		}
		GLES20.glGenTextures(3, textureIds, 0);
		// Counting down leaves texture unit 0 active when the loop ends.
		for (int i = 2; i >= 0; i--) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);

			// mipmaps are only used for square textures
			if (!(usemips && height == width)) {
				usemips = false;
			}
			if (usemips == false) {
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR); // works without mips
			} else {
				// allocate mipmaps and use them for min filter.
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
			}

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			// set to repeat mode
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);


			// convert textures from ARGB to RGBA (png textures)
			int bufSize = width * height;
			int[] pixels = new int[bufSize];
			bitmaps[i].getPixels(pixels, 0, width, 0, 0, width, height); // 0,
																			// 0
																			// is
																			// start
																			// location
																			// (x,y)

			// convert pixel values from ARGB to RGBA.
			for (int j = 0; j < pixels.length; j++) {
				// Swaps the low and third bytes and keeps alpha and green, e.g. 0xFF102030 becomes
				// 0xFF302010.
				pixels[j] = ((pixels[j] & 0x000000FF) << 16) | (pixels[j] & 0xFF000000) | ((pixels[j] & 0x00FF0000) >> 16) | (pixels[j] & 0x0000FF00);
			}

			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
			if (usemips) {
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			}
		}
	}

	@Override
	public final void bind() {
		// Same descending order as the upload, so unit 0 is left active.
		for (int i = 2; i >= 0; i--) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
		}
	}

	@Override
	final void release() {
		// Only slot 0 is reset, because it alone serves as the allocated flag.
		if (textureIds[0] != -1) {
			GLES20.glDeleteTextures(3, textureIds, 0);
			textureIds[0] = -1;
		}
	}
}
