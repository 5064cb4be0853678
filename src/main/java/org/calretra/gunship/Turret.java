package org.calretra.gunship;

import android.opengl.Matrix;

public final class Turret extends Box {
	int burstSize = 4;
	Texture[] frames;
	TerrainChunk mirroredMesh;
	
	/**
	 * Draws the selected frame at position, pushed depth units along the rotation's third column,
	 * and returns draw's result.
	 */
	public final float drawFrame(float[] position, int frame,
			boolean mirrored) {
        float[] matrix = modelMatrix;
		Matrix.setIdentityM(matrix, 0);
		Matrix.translateM(matrix, 0, position[0], position[1],
				position[2]);
		// transposed rotation, so the model faces the camera
		matrix[0] = this.viewMatrix[0];
		matrix[1] = this.viewMatrix[4];
		matrix[2] = this.viewMatrix[8];
		matrix[4] = this.viewMatrix[1];
		matrix[5] = this.viewMatrix[5];
		matrix[6] = this.viewMatrix[9];
		matrix[8] = this.viewMatrix[2];
		matrix[9] = this.viewMatrix[6];
		matrix[10] = this.viewMatrix[10];
		matrix[12] += this.viewMatrix[2] *
				this.depth;
		matrix[13] += this.viewMatrix[6] *
				this.depth;
		matrix[14] += this.viewMatrix[10] *
				this.depth;
		Matrix.multiplyMM(mvpMatrix, 0,
				viewProjectionMatrix, 0, matrix, 0);
		// frame must be a valid index into frames. mirrored chooses mirroredMesh over
		// vertices.
		return mirrored ? draw(mirroredMesh,
				frames[frame], shader, mvpMatrix,
				matrix, null) : draw(vertices,
						frames[frame], shader, mvpMatrix,
						matrix, null);
	}
  
	@Override
	public final void prepare() {
		// Both meshes use frames[0]'s UV scales, so frames must be non-empty.
		vertices.buildQuad(-this.quadWidth / 2,
				this.height / 2, this.quadWidth, this.height,
				frames[0].uScale, frames[0].vScale);
		mirroredMesh.buildSecondaryQuad(-this.quadWidth / 2,
				this.height / 2, this.quadWidth, this.height,
				frames[0].uScale, frames[0].vScale);
	}
	
	public Turret(float height, float width,
			float depth, Shader shader, Texture[] frames) {
		this.frames = frames;
		this.position[0] = 0;
		this.position[1] = 0;
		this.position[2] = 0;
		this.quadWidth = width;
		this.height = height;
		this.depth = depth;
		this.bindWithTexture(new TerrainChunk(),
				shader, null);
		mirroredMesh = new TerrainChunk();
		// prepare reads frames and mirroredMesh, so both must be assigned before this call.
		this.prepare();
	}
}
