/*
 * Draws a tube-shaped trail behind a moving object as a growing triangle mesh taken from a shared
 * MeshBufferPool. startTrail() must run first: it resets fade, obtains a mesh and writes the first
 * two cross-sections of three vertices each. Each decay() fades the trail, then either appends a
 * cross-section once the object has moved far enough or rewrites the newest one at the current
 * position. draw() renders the mesh with simpleShader, and release() returns the mesh to the pool.
 */
package org.calretra.gunship;

import android.util.FloatMath;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class Trail extends ObjectModel {
	static MeshBufferPool	bufferPool;
	/**
	 * Scratch vectors shared by every trail and overwritten on each writeQuad call.
	 */
	private static final float[]	sideOffset		= new float[3];
	private static final float[]	sideVector		= new float[3];
	private static final float[]	centerScratch	= new float[3];
	private static final float[]	whiteColor		= { 1f, 1f, 1f };
	float					width2			= 0.30f;
	VertexBuffer			mesh			= null;
	float					halfWidth		= 0.1f;
	float					fade;
	/**
	 * Index of the first vertex of the newest cross-section; each cross-section holds 3 vertices.
	 */
	short					vertexBase;
	private final float[]	lastPosition	= new float[3];
	Weapon					weapon			= AircraftSelection.heavyWeapon;

	static {
		bufferPool = new MeshBufferPool();
	}

	/**
	 * Writes the three cross-section vertices of the trail at the given point.
	 * 
	 * @param point
	 *            centre of the cross-section
	 * @param out
	 *            buffer receiving position, colour and alpha per vertex
	 */
	private final void writeQuad(final float[] point, final FloatBuffer out) {
		// With no horizontal velocity there is no horizontal perpendicular, so the x axis is used
		// instead.
		if (velocity[0] == 0f && velocity[1] == 0f) {
			sideVector[0] = 1f;
			sideVector[1] = 0f;
			sideVector[2] = 0f;
		} else {
			VectorMath.perpendicular2D(velocity, sideVector);
		}
		// sideOffset is perpendicular to both sideVector and the motion, and together with
		// sideVector it spans the cross-section plane.
		VectorMath.cross3(sideVector, velocity, sideOffset);
		VectorMath.setLength3(sideOffset, halfWidth);
		VectorMath.copyArray(velocity, centerScratch);
		VectorMath.normalize3(centerScratch);
		// The cross-section centre lies height units behind point, against the direction of
		// motion.
		VectorMath.addScaled3DInto(point, centerScratch, -height, centerScratch);

		final float x0 = centerScratch[0] + sideOffset[0];
		final float y0 = centerScratch[1] + sideOffset[1];
		final float z0 = centerScratch[2] + sideOffset[2];
		// Alpha grows as fade decays: 0.4 at 1 and 0.8 at 0.5. fade never drops below 0.001.
		final float a = 0.4f / fade;

		out.put(x0);
		out.put(y0);
		out.put(z0);
		out.put(whiteColor);
		out.put(a);

		// 0.5235988 is 30 degrees in radians. The first vertex sits halfWidth along sideOffset;
		// the other two sit cos 30° along ±sideVector and sin 30° back along sideOffset. This
		// places three points 120 degrees apart on a circle of radius halfWidth.
		VectorMath.setLength3(sideVector, halfWidth * FloatMath.cos(0.5235988f));
		VectorMath.scale3D(sideOffset, -1f * FloatMath.sin(0.5235988f));
		out.put(centerScratch[0] + sideVector[0] + sideOffset[0]);
		out.put(centerScratch[1] + sideVector[1] + sideOffset[1]);
		out.put(centerScratch[2] + sideVector[2] + sideOffset[2]);
		out.put(whiteColor);
		out.put(a);

		out.put(centerScratch[0] - sideVector[0] + sideOffset[0]);
		out.put(centerScratch[1] - sideVector[1] + sideOffset[1]);
		out.put(centerScratch[2] - sideVector[2] + sideOffset[2]);
		out.put(whiteColor);
		out.put(a);
	}

	/**
	 * Joins the previous cross-section (vertexBase−3 to −1) to the newest one with three side
	 * quads of two triangles each, 18 indices in all.
	 */
	private final void writeIndices() {
		final short current0 = vertexBase;
		final short current1 = (short) (vertexBase + 1);
		final short current2 = (short) (vertexBase + 2);

		final short previous0 = (short) (vertexBase - 3);
		final short previous1 = (short) (previous0 + 1);
		final short previous2 = (short) (previous0 + 2);

		mesh.indexBuffer.put(current0);
		mesh.indexBuffer.put(current2);
		mesh.indexBuffer.put(previous2);

		mesh.indexBuffer.put(previous2);
		mesh.indexBuffer.put(previous0);
		mesh.indexBuffer.put(current0);

		mesh.indexBuffer.put(current0);
		mesh.indexBuffer.put(previous0);
		mesh.indexBuffer.put(previous1);

		mesh.indexBuffer.put(previous1);
		mesh.indexBuffer.put(current1);
		mesh.indexBuffer.put(current0);

		mesh.indexBuffer.put(current2);
		mesh.indexBuffer.put(current1);
		mesh.indexBuffer.put(previous2);

		mesh.indexBuffer.put(current1);
		mesh.indexBuffer.put(previous1);
		mesh.indexBuffer.put(previous2);
	}

	static final void resetBuffers() {
		bufferPool.destroyAll();
	}

	final void startTrail(final float[] start, final float h) {
		fade = 1f;

		// Both buffer positions are reset, so a pooled mesh is overwritten from the start.
		mesh = (VertexBuffer) bufferPool.obtain();
		((Buffer) mesh.vertexBuffer).position(0);
		((Buffer) mesh.indexBuffer).position(0);

		final int numVerts = 66;
		final int numIndices = 84;

		mesh.ensureVertexCapacity(numVerts * 7);

		mesh.ensureIndexCapacity(numIndices);

		height = h;

		// Writes two cross-sections, one at position and one at start. vertexBase 3 then points at
		// the second, so writeIndices joins the two.
		writeQuad(position, mesh.vertexBuffer);
		writeQuad(start, mesh.vertexBuffer);
		VectorMath.copy3(position, lastPosition);
		vertexBase = 3;
		writeIndices();

		// Each vertex is 7 floats (position, white colour, alpha), so the float count divided by 7
		// gives the vertex count.
		mesh.setVertexCount(mesh.vertexBuffer.position() / 7);
		mesh.setIndexCount(mesh.indexBuffer.position());
	}

	final void decay(final float dt) {
		// At dt = 0.1, fade shrinks by a factor of 0.8.
		fade = Math.max(0.001f, fade * (1f - 2f * dt));

		// The squared distance is compared against about 1.3 squared, so a new cross-section is
		// added after roughly 1.3 units of travel, and only while vertexBase is under 700.
		if (VectorMath.squaredDistance3(lastPosition, position) > 1.6899998f
				&& vertexBase < 700) {
			VectorMath.copy3(position, lastPosition);
			vertexBase += 3;
			((Buffer) mesh.vertexBuffer).position(vertexBase * 7);
			// Each cross-section after the first adds 18 indices. Example: vertexBase 6 gives a
			// vertex float position of 42 and an indexStart of 18, just after the first 18
			// indices.
			final int indexStart = (vertexBase - 3) * 6;

			((Buffer) mesh.indexBuffer).position(indexStart);

			mesh.ensureVertexCapacity(7 * 3);
			mesh.ensureIndexCapacity(6 * 3);

			writeQuad(position, mesh.vertexBuffer);
			VectorMath.checkpoint();
			writeIndices();
			VectorMath.checkpoint();

			mesh.setVertexCount(mesh.vertexBuffer.position() / 7);
			VectorMath.checkpoint();
			mesh.setIndexCount(mesh.indexBuffer.position());
			VectorMath.checkpoint();
		} else {
			VectorMath.checkpoint();
			// just update the last set of vertices
			((Buffer) mesh.vertexBuffer).position(vertexBase * 7);
			// Rewrites the newest cross-section in place, so the trail's head follows the object
			// between appended sections.
			writeQuad(position, mesh.vertexBuffer);
			mesh.uploadVertices();
			VectorMath.checkpoint();
		}
	}

	final void release() {
		if (mesh != null) {
			bufferPool.release(mesh);
		}
	}

	public final void draw() {
		super.render();
		if (mesh != null) {
			unitColor[0] = 1f;
			unitColor[1] = 1f;
			unitColor[2] = 1f;
			// unitColor carries fade as its alpha into the draw call.
			unitColor[3] = fade;

			ObjectModel.draw(mesh, null, Shader.simpleShader, viewProjectionMatrix, null, unitColor);
		}
	}
}
