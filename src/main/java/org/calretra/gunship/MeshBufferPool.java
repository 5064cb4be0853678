/*
 * Pools vertex buffers for reuse: each one is created with GL storage for 1024 indices and 2048
 * floats, reset by rewinding it and zeroing its counts, and freed by deleting its GL buffers.
 */
package org.calretra.gunship;

import android.opengl.GLES20;

public final class MeshBufferPool extends ObjectPool {
	
	@Override
	final void resetItem(Object obj) {
		VertexBuffer target = (VertexBuffer)obj;
		target.indexBuffer.position(0);
		target.vertexBuffer.position(0);
		target.vertexCount = 0;
		target.indexCount = 0;
	}

	@Override
	final Object createItem() {
		final VertexBuffer target = new VertexBuffer();
		target.allocate(true, false, GLES20.GL_TRIANGLES, 1024, 2048);
		return target;
	}

	@Override
	final void destroyItem(Object obj) {
		final VertexBuffer target = (VertexBuffer) obj;
		target.deleteBuffers();
	}

}
