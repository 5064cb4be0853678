/*
 * Wraps the GL draw of a TerrainChunk mesh. The static draw binds the shader, texture and buffers,
 * points each shader input at its slot in the interleaved vertex layout, sets the uniforms and
 * issues an indexed or array draw. Instances build a model matrix from position, rotation and
 * scaling, multiply it by the shared viewProjectionMatrix into the shared mvpMatrix scratch, and
 * then call draw. Every draw therefore overwrites mvpMatrix, and viewProjectionMatrix must be set
 * before a frame is drawn.
 */
package org.calretra.gunship;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * A mesh drawn with a texture and a shader at a position, rotation and scaling. The draw methods
 * return a depth key, minus the clip-space w of the model origin, so sorting ascending draws the
 * far objects first.
 */
public class ObjectModel implements Extent, Placement {
	/**
	 * Scratch model matrices that callers fill; identityMatrix is kept at the identity apart from
	 * the translation callers write.
	 */
	static float[]				identityMatrix			= new float[16];
	static float[]				rotationMatrix			= new float[16];
	/**
	 * View times projection, filled by Game each frame.
	 */
	static float[]				viewProjectionMatrix	= new float[16];
	/**
	 * Colour sent when a draw passes null, and the colour render passes; initStatics puts it back
	 * to white.
	 */
	static float[]				defaultColor			= { 1f, 1f, 1f, 1f };
	/**
	 * Scratch colour.
	 */
	static float[]				unitColor				= { 1f, 1f, 1f, 1f };
	/**
	 * Written by drawWithMatrix and drawWithModelMatrix just before draw reads it, so its contents
	 * last only until the next draw.
	 */
	static final float[]			mvpMatrix			= new float[16];
	/**
	 * Sent as the model matrix when a caller passes none; nothing else writes it.
	 */
	private static final float[]	identity			= new float[16];

	static {
		Matrix.setIdentityM(identity, 0);
		Matrix.setIdentityM(viewProjectionMatrix, 0);
		// Because of this, a draw before Game fills viewProjectionMatrix uses the identity.
		initStatics();
	}

	final float[]	position		= new float[3];
	final float[]	velocity		= new float[3];
	/**
	 * Euler angles in radians about x (roll), y (pitch, negative is nose up) and z (yaw).
	 */
	final float[]	rotation		= new float[3];
	/**
	 * Per-axis factors used in the model matrix. getScale reports only scale, and setScale keeps
	 * the two in step.
	 */
	final float[]	scaling			= { 1f, 1f, 1f };
	float			width;
	float			height;
	float			scale			= 1f;
	boolean			visible;
	TerrainChunk	vertices;
	Texture			texture;
	Shader			shader;
	/**
	 * Rebuilt by prepare and drawTransformed; getOffsetX and getOffsetY read its translation.
	 */
	float[]			modelMatrix		= new float[16];
	/**
	 * Depth key of the last instance draw, returned by getDepth.
	 */
	float			distance;

	/**
	 * Leaves mesh, shader and texture null, so init must run before any draw.
	 */
	ObjectModel() {
	}

	public ObjectModel(TerrainChunk mesh, Shader shader, Texture texture) {
		bindWithTexture(mesh, shader, texture);
	}

	/**
	 * Puts the shared scratch matrices back to the identity and the default colour to white.
	 */
	static void initStatics() {
		Matrix.setIdentityM(identityMatrix, 0);
		Matrix.setIdentityM(rotationMatrix, 0);
		defaultColor[0] = 1f;
		defaultColor[1] = 1f;
		defaultColor[2] = 1f;
		defaultColor[3] = 1f;
	}

	static void setTranslation(float[] m, float x, float y, float z) {
		m[12] = x;
		m[13] = y;
		m[14] = z;
	}

	/**
	 * Draws mesh with the shader, binding the texture if there is one. mvp is the full
	 * model-view-projection; model is the model matrix for shaders that take one (identity when
	 * null); color goes to the shader's colour uniform (white when null).
	 */
	static float draw(TerrainChunk mesh, Texture tex, Shader sh, float[] mvp, float[] model, float[] color) {
		sh.use();
		if (tex != null) {
			tex.bind();
		}

		// Without GL buffers the client-side buffers are used directly.
		final boolean vbo = mesh.vertexBufferId > 0;
		final boolean ibo = mesh.indexBufferId > 0;
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo ? mesh.vertexBufferId : 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo ? mesh.indexBufferId : 0);

		// The layout in floats per vertex is position 3, then colour 4 if present, then texture
		// coordinates 2 if present, then normals. With colour and texture coordinates, colour
		// starts at 3, texture at 7 and normals at 9. Without colour, texture starts at 3 and
		// normals at 5.
		int offset = 3;
		final int colorOffset = offset;
		if (mesh.hasColor) {
			offset += 4;
		}
		final int texOffset = offset;
		if (mesh.hasTexCoords) {
			offset += 2;
		}
		final int normalOffset = offset;

		// An input the shader has but the mesh lacks reads the positions, so it never points
		// outside the data.
		pointer(mesh, vbo, sh.getPositionAttribute(), 3, 0);
		if (sh.hasColorAttribute()) {
			pointer(mesh, vbo, sh.getColorAttribute(), 4, mesh.hasColor ? colorOffset : 0);
		}
		if (sh.hasTexCoordAttribute()) {
			pointer(mesh, vbo, sh.getTexCoordAttribute(), 2, mesh.hasTexCoords ? texOffset : 0);
		}
		if (sh.hasNormalAttribute()) {
			pointer(mesh, vbo, sh.getNormalAttribute(), 3, mesh.hasNormals ? normalOffset : 0);
		}

		if (sh.hasModelViewProjection()) {
			GLES20.glUniformMatrix4fv(sh.getModelViewProjectionUniform(), 1, false, mvp, 0);
		}
		if (sh.hasModelMatrix()) {
			GLES20.glUniformMatrix4fv(sh.modelMatrixUniform, 1, false, model != null ? model : identity, 0);
		}
		if (sh.hasSpecialUniform()) {
			GLES20.glUniform4fv(sh.specialUniform, 1, color != null ? color : defaultColor, 0);
		}
		if (sh.hasCameraPosition()) {
			GLES20.glUniform3fv(sh.cameraPositionUniform, 1, Game.cameraPosition, 0);
		}

		// Indexed drawing is used whenever indexCount is positive. With neither count set, the
		// uniforms are still set but nothing is drawn.
		if (mesh.indexCount > 0) {
			if (ibo) {
				GLES20.glDrawElements(mesh.mode, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
			} else {
				// glDrawElements reads the client buffer from its current position, so the
				// position is rewound to 0 and restored afterwards for the mesh's other users.
				final int saved = mesh.indexBuffer.position();
				mesh.indexBuffer.position(0);
				GLES20.glDrawElements(mesh.mode, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, mesh.indexBuffer);
				mesh.indexBuffer.position(saved);
			}
		} else if (mesh.vertexCount > 0) {
			GLES20.glDrawArrays(mesh.mode, 0, mesh.vertexCount);
		}

		// Unbinding lets later client-side draws read from their own buffers rather than from
		// these GL ones.
		if (vbo) {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}
		if (ibo) {
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		// GL matrices are column-major, so mvp[15] is the w of the transformed origin (0, 0, 0,
		// 1).
		return -mvp[15];
	}

	/**
	 * Points one attribute at floats starting offset floats into each vertex.
	 */
	private static void pointer(TerrainChunk mesh, boolean vbo, int attribute, int size, int offset) {
		if (attribute < 0) {
			return;
		}
		if (vbo) {
			// With a VBO the last argument is a byte offset, so float offset 7 becomes 28.
			GLES20.glVertexAttribPointer(attribute, size, GLES20.GL_FLOAT, false, mesh.vertexStride, offset * 4);
		} else {
			final int saved = mesh.vertexBuffer.position();
			// The attribute pointer starts at the buffer's position, which offset sets in floats;
			// the old position is restored afterwards.
			mesh.vertexBuffer.position(offset);
			GLES20.glVertexAttribPointer(attribute, size, GLES20.GL_FLOAT, false, mesh.vertexStride, mesh.vertexBuffer);
			mesh.vertexBuffer.position(saved);
		}
	}

	/**
	 * Draws mesh with the model matrix model: MVP = viewProjectionMatrix × model.
	 */
	static float drawWithMatrix(TerrainChunk mesh, Texture tex, Shader sh, float[] model) {
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, model, 0);
		return draw(mesh, tex, sh, mvpMatrix, model, null);
	}

	void bindWithTexture(TerrainChunk mesh, Shader shader, Texture texture) {
		this.vertices = mesh;
		this.shader = shader;
		this.texture = texture;
	}

	void init(TerrainChunk mesh, Shader shader, Texture texture) {
		bindWithTexture(mesh, shader, texture);
	}

	/**
	 * Sets the uniform scale and the scaling on every axis.
	 */
	void setScale(float s) {
		scale = s;
		scaling[0] = s;
		scaling[1] = s;
		scaling[2] = s;
	}

	/**
	 * Advances position by velocity over dt and leaves rotation unchanged.
	 */
	void move(float dt) {
		position[0] += velocity[0] * dt;
		position[1] += velocity[1] * dt;
		position[2] += velocity[2] * dt;
	}

	/**
	 * Builds modelMatrix, the model matrix at position with rotation and scaling.
	 */
	public void prepare() {
		buildModelMatrix(position, modelMatrix);
	}

	private void buildModelMatrix(float[] pos, float[] m) {
		// The Matrix calls post-multiply, so a vertex is scaled first, then rotated about x, y and
		// z in that order, then translated to pos. rotateM takes degrees, while rotation holds
		// radians.
		Matrix.setIdentityM(m, 0);
		Matrix.translateM(m, 0, pos[0], pos[1], pos[2]);
		Matrix.rotateM(m, 0, (float) Math.toDegrees(rotation[2]), 0f, 0f, 1f);
		Matrix.rotateM(m, 0, (float) Math.toDegrees(rotation[1]), 0f, 1f, 0f);
		Matrix.rotateM(m, 0, (float) Math.toDegrees(rotation[0]), 1f, 0f, 0f);
		Matrix.scaleM(m, 0, scaling[0], scaling[1], scaling[2]);
	}

	/**
	 * Draws the mesh at pos with this model's rotation and scaling.
	 */
	public float drawTransformed(float[] pos, float[] color) {
		buildModelMatrix(pos, modelMatrix);
		return drawWithModelMatrix(modelMatrix, color);
	}

	/**
	 * Draws the mesh with the model matrix model.
	 */
	float drawWithModelMatrix(float[] model, float[] color) {
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, model, 0);
		// Stored so getDepth can return it without drawing again.
		distance = draw(vertices, texture, shader, mvpMatrix, model, color);
		return distance;
	}

	/**
	 * Draws the model at its position and returns the depth key.
	 */
	@Override
	public float render() {
		// Leaves modelMatrix built at position, which getOffsetX and getOffsetY then read.
		return drawTransformed(position, defaultColor);
	}

	@Override
	public float getDepth() {
		return distance;
	}

	@Override
	public float[] getPosition() {
		// Returns the live array, not a copy, so writing to it moves the model.
		return position;
	}

	@Override
	public float[] getDirection() {
		return rotation;
	}

	@Override
	public float getScale() {
		return scale;
	}

	/**
	 * The 2D offset is the x, y translation of the last model matrix built.
	 */
	@Override
	public float getOffsetX() {
		// In column-major order, element 12 is the x translation and element 13 the y translation.
		return modelMatrix[12];
	}

	@Override
	public float getOffsetY() {
		return modelMatrix[13];
	}
}
