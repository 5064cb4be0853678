package org.calretra.gunship;

import android.opengl.Matrix;

/**
 * Draws with the shared static rotation2, which must be set before any draw.
 */
public class Box extends ObjectModel {

	public static float[] rotation2;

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
		float[] m = modelViewMatrix;
		Matrix.setIdentityM(m, 0);
		Matrix.translateM(m, 0, translation[0], translation[1], translation[2]);
		m[0] = rotation2[0];
		m[1] = rotation2[4];
		m[2] = rotation2[8];
		
		m[4] = rotation2[1];
		m[5] = rotation2[5];
		m[6] = rotation2[9];
		
		m[8] = rotation2[2];
		m[9] = rotation2[6];
		m[10] = rotation2[10];
		
		//offset along the rotated z axis by the depth
		m[12] += rotation2[2] * depth;
		m[13] += rotation2[6] * depth;
		m[14] += rotation2[10] * depth;
		
		return super.drawWithNormalMatrix(m, defaultColor);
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
