package org.calretra.gunship;

import android.opengl.Matrix;

public final class Turret extends Box {
	int burstSize = 4;
	Texture[] models;
	TerrainChunk barrelMesh;
	
	/**
	 * Draws the selected model at position, pushed depth units along the rotation's third column,
	 * and returns draw's result.
	 */
	public final float castShot(float[] position, int modelIndex,
			boolean includeBarrel) {
        float[] matrix = modelViewMatrix;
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
		// modelIndex must be a valid index into models. includeBarrel chooses barrelMesh over
		// vertices.
		return includeBarrel ? draw(barrelMesh,
				models[modelIndex], shader, mvpMatrix,
				matrix, null) : draw(vertices,
						models[modelIndex], shader, mvpMatrix,
						matrix, null);
	}
  
	@Override
	public final void prepare() {
		// Both meshes use models[0]'s UV scales, so models must be non-empty.
		vertices.buildQuad(-this.quadWidth / 2,
				this.height / 2, this.quadWidth, this.height,
				models[0].uScale, models[0].vScale);
		barrelMesh.buildSecondaryQuad(-this.quadWidth / 2,
				this.height / 2, this.quadWidth, this.height,
				models[0].uScale, models[0].vScale);
	}
	
	public Turret(float turretWidth, float torsoWidth,
			float torsoHeight, Shader shader, Texture[] modelTextures) {
		this.models = modelTextures;
		this.position[0] = 0;
		this.position[1] = 0;
		this.position[2] = 0;
		this.quadWidth = torsoWidth;
		this.height = turretWidth;
		this.depth = torsoHeight;
		this.bindWithTexture(new TerrainChunk(),
				shader, null);
		barrelMesh = new TerrainChunk();
		// prepare reads models and barrelMesh, so both must be assigned before this call.
		this.prepare();
	}
}
