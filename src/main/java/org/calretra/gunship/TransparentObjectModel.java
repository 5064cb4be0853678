/*
 * Wraps ObjectModel.render with standard alpha blending, switching blending off again afterwards
 * only if it was off before the call.
 */
package org.calretra.gunship;

import android.opengl.GLES20;

/**
 * An ObjectModel drawn with alpha blending, for the sorted sprite pass.
 */
final class TransparentObjectModel extends ObjectModel {

	TransparentObjectModel(TerrainChunk mesh, Shader shader, Texture texture) {
		super(mesh, shader, texture);
	}

	@Override
	public final float render() {
		final boolean blending = GLES20.glIsEnabled(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// The value from the base render is passed through unchanged.
		final float depth = super.render();
		if (!blending) {
			GLES20.glDisable(GLES20.GL_BLEND);
		}
		return depth;
	}
}
