package org.calretra.gunship;

import android.opengl.Matrix;

/**
 * Draws with the shared static viewMatrix, which must be set before any draw.
 */
public class Box extends ObjectModel {

	public static float[] viewMatrix;

	float quadWidth;
	float depth;
	
	Box () {
	}

	public Box(float x, float y, float z, float width, float height, float depth, Shader shader, Texture texture) {
		
		// copy position and dimensions
		position[0] = x;
		position[1] = y;
		position[2] = z;
		this.quadWidth = width;
		this.height = height;
		this.depth = depth;
		
		super.bindWithTexture(new TerrainChunk(), shader, texture);
		prepare();
	}

	@Override
	public float drawTransformed(float[] translation, float[] rotationVector) {

		//use the shared rotation (transposed) directly for the model matrix
		float[] m = modelMatrix;
		Matrix.setIdentityM(m, 0);
		Matrix.translateM(m, 0, translation[0], translation[1], translation[2]);
		m[0] = viewMatrix[0];
		m[1] = viewMatrix[4];
		m[2] = viewMatrix[8];
		
		m[4] = viewMatrix[1];
		m[5] = viewMatrix[5];
		m[6] = viewMatrix[9];
		
		m[8] = viewMatrix[2];
		m[9] = viewMatrix[6];
		m[10] = viewMatrix[10];
		
		//offset along the rotated z axis by the depth
		m[12] += viewMatrix[2] * depth;
		m[13] += viewMatrix[6] * depth;
		m[14] += viewMatrix[10] * depth;
		
		return super.drawWithModelMatrix(m, defaultColor);
	}
	
	@Override
	public void prepare() {

		vertices.buildMesh(-quadWidth / 2.0f, height / 2.0f, quadWidth, height, texture.uScale, texture.vScale);
	}
	
	@Override
	public final float render() {
		return drawTransformed(position, null);
	}
}
