/*
 * Builds and uploads GL meshes: screen quads, a textured box, rings of distant terrain and the 41
 * × 41 map grid, plus an ear-clipping triangulator for polygons. Each builder sets the vertex
 * format first, since that fixes the stride. It then calls reserve to get client buffers, fills
 * them with put calls, sets vertexCount and indexCount, and calls bufferData. bufferData copies
 * exactly those counts' worth of bytes into GL buffers, which are generated once and reused on
 * later rebuilds. setData only fills the client buffers and never uploads. deleteBuffers frees the
 * GL side and leaves the client buffers.
 */
package org.calretra.gunship;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A mesh: client-side vertex and index buffers plus their GL buffers (-1 = none). A vertex is
 * x, y, z, then r, g, b, a if coloured, then u, v if textured, then nx, ny, nz if it has normals.
 * mode is the GL primitive the indices describe.
 */
public class TerrainChunk {
	/**
	 * Direct, native-order memory, since the GL bindings read it as raw bytes; a reused buffer may
	 * hold more floats than the current mesh.
	 */
	FloatBuffer	vertexBuffer;
	ShortBuffer	indexBuffer;
	/**
	 * Both ids are generated together in bufferData, and only vertexBufferId is checked, so the
	 * two are set and cleared as a pair except in deleteBuffers.
	 */
	int			vertexBufferId	= -1;
	int			indexBufferId	= -1;
	/**
	 * Together with vertexStride this sizes the vertex upload, so a stale count uploads the wrong
	 * number of bytes.
	 */
	int			vertexCount;
	/**
	 * Counts shorts, not triangles; a quad has 6.
	 */
	int			indexCount;
	/**
	 * Bytes per vertex.
	 */
	int			vertexStride;
	/**
	 * True when the data is rewritten often (DYNAMIC_DRAW), false for static meshes.
	 */
	boolean		dynamic;
	boolean		hasColor;
	boolean		hasTexCoords;
	boolean		hasNormals;
	/**
	 * Stays GL_TRIANGLES unless setPrimitive changes it, and every builder here sets it back to
	 * GL_TRIANGLES.
	 */
	int			mode			= GLES20.GL_TRIANGLES;

	/**
	 * Side length of a terrain cell in world units, as in TerrainMap.
	 */
	private static final float	CELL_SIZE	= 1.6f;
	/**
	 * The map mesh is 41 × 41 vertices, vertex index y × 41 + x.
	 */
	private static final int	GRID		= 41;

	/**
	 * All format flags start false, so vertexStride is 0 until setFormat or setData runs.
	 */
	public TerrainChunk() {
	}

	/**
	 * Sets which components a vertex has. The first argument is not used.
	 */
	void setFormat(int unused, boolean color, boolean texCoords, boolean normals) {
		hasColor = color;
		hasTexCoords = texCoords;
		hasNormals = normals;
		// Stride in bytes is four per float: a textured vertex is 5 floats and 20 bytes, and
		// textured with normals it is 8 floats and 32 bytes.
		vertexStride = getVertexSize() * 4;
	}

	/**
	 * Sets the GL primitive drawn (1 = GL_LINES, 4 = GL_TRIANGLES). The first argument is not
	 * used.
	 */
	void setPrimitive(int unused, int primitive) {
		mode = primitive;
	}

	/**
	 * Floats per vertex.
	 */
	int getVertexSize() {
		// With every component present this is 3 + 4 + 2 + 3 = 12 floats.
		return 3 + (hasColor ? 4 : 0) + (hasTexCoords ? 2 : 0) + (hasNormals ? 3 : 0);
	}

	/**
	 * Replaces the client buffers with the given rows and sets the counts. GL buffers are left as
	 * they are.
	 */
	void setData(float[][] vertexRows, short[][] indexRows) {
		// The stride comes from the flags already set, so setFormat must run before setData for
		// the stride to match the rows.
		vertexStride = getVertexSize() * 4;
		int floats = 0;
		for (int i = 0; i < vertexRows.length; i++) {
			floats += vertexRows[i].length;
		}
		int shorts = 0;
		for (int i = 0; i < indexRows.length; i++) {
			shorts += indexRows[i].length;
		}
		// The buffers are sized to the exact totals, so any earlier larger buffer is dropped
		// rather than reused.
		vertexBuffer = ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		indexBuffer = ByteBuffer.allocateDirect(shorts * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int i = 0; i < vertexRows.length; i++) {
			vertexBuffer.put(vertexRows[i]);
		}
		for (int i = 0; i < indexRows.length; i++) {
			indexBuffer.put(indexRows[i]);
		}
		// Rewound so that a later upload or draw starts at the first element.
		vertexBuffer.position(0);
		indexBuffer.position(0);
		// vertexCount is the number of rows, so each row must hold exactly one vertex; indexCount
		// is the total number of shorts over all rows.
		vertexCount = vertexRows.length;
		indexCount = shorts;
	}

	/**
	 * Changes only the count that getVertexDataSize uses; the buffer itself is neither grown nor
	 * shrunk.
	 */
	void setVertexCapacity(int count) {
		vertexCount = count;
	}

	/**
	 * As with setVertexCapacity, only the count used to size the index upload changes.
	 */
	void setIndexCapacity(int count) {
		indexCount = count;
	}

	/**
	 * Bytes of vertex data, vertexCount × vertexStride.
	 */
	int getVertexDataSize() {
		// For example, a quad has 4 vertices × 20 bytes = 80 bytes.
		return vertexCount * vertexStride;
	}

	/**
	 * Bytes of index data, two per index.
	 */
	int getIndexDataSize() {
		return indexCount * 2;
	}

	/**
	 * Each id is freed only if it is set, and then reset to -1, so a second call does nothing and
	 * the next bufferData generates new names.
	 */
	void deleteBuffers() {
		if (vertexBufferId != -1) {
			GLES20.glDeleteBuffers(1, new int[] { vertexBufferId }, 0);
			vertexBufferId = -1;
		}
		if (indexBufferId != -1) {
			GLES20.glDeleteBuffers(1, new int[] { indexBufferId }, 0);
			indexBufferId = -1;
		}
	}

	/**
	 * release and destroy both free only the GL buffers; the client buffers and counts stay.
	 */
	void release() {
		deleteBuffers();
	}

	void destroy() {
		deleteBuffers();
	}

	/**
	 * Copies the client buffers into the GL buffers, generating them on first use.
	 */
	private void bufferData() {
		// Names are generated only on the first upload; later rebuilds replace the contents of the
		// same two buffers.
		if (vertexBufferId == -1) {
			final int[] ids = { -1, -1 };
			GLES20.glGenBuffers(2, ids, 0);
			vertexBufferId = ids[0];
			indexBufferId = ids[1];
		}
		final int usage = dynamic ? GLES20.GL_DYNAMIC_DRAW : GLES20.GL_STATIC_DRAW;
		// The builders leave each position after their last put, and the upload reads from the
		// current position, so both are rewound first.
		vertexBuffer.position(0);
		indexBuffer.position(0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		// The size comes from the counts, not the capacity, so a reused larger buffer uploads only
		// the part just written.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, getVertexDataSize(), vertexBuffer, usage);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, getIndexDataSize(), indexBuffer, usage);
		// Unbinding afterwards leaves no array or element buffer bound for whatever draws next.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	/**
	 * Makes sure the client buffers hold at least the given numbers of floats and shorts.
	 */
	private void reserve(int floats, int shorts) {
		// Grows only: a buffer that is already big enough is kept, which avoids allocating on
		// every rebuild.
		if (vertexBuffer == null || vertexBuffer.capacity() < floats) {
			vertexBuffer = ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		if (indexBuffer == null || indexBuffer.capacity() < shorts) {
			indexBuffer = ByteBuffer.allocateDirect(shorts * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		}
		// clear puts the position at 0 and the limit at capacity, so new puts overwrite from the
		// front; stale data past the new counts is never uploaded.
		vertexBuffer.clear();
		indexBuffer.clear();
	}

	/**
	 * A textured quad in the z = 0 plane: x is the left edge, y the top edge, and it spans w to
	 * the right and h downwards. Texture coordinates run from (0, 0) at the top left to (uScale,
	 * vScale) at the bottom right, or with u mirrored.
	 */
	private void quad(float x, float y, float w, float h, float uScale, float vScale, boolean mirrored) {
		// Textured only: 5 floats and 20 bytes per vertex, so 4 corners need 20 floats.
		setFormat(1, false, true, false);
		mode = GLES20.GL_TRIANGLES;
		reserve(20, 6);
		// Mirroring swaps the u values of the left and right edges; v is the same either way.
		final float uLeft = mirrored ? uScale : 0f;
		final float uRight = mirrored ? 0f : uScale;
		// Corners are written top-left, top-right, bottom-right, bottom-left, so they are indices
		// 0 to 3.
		vertexBuffer.put(x).put(y).put(0f).put(uLeft).put(0f);
		vertexBuffer.put(x + w).put(y).put(0f).put(uRight).put(0f);
		vertexBuffer.put(x + w).put(y - h).put(0f).put(uRight).put(vScale);
		vertexBuffer.put(x).put(y - h).put(0f).put(uLeft).put(vScale);
		// With y up, both triangles 0, 2, 1 and 0, 3, 2 turn counter-clockwise: with a corner at
		// (0, 0), the cross product of (w, -h) and (w, 0) is h·w > 0.
		indexBuffer.put((short) 0).put((short) 2).put((short) 1);
		indexBuffer.put((short) 0).put((short) 3).put((short) 2);
		vertexCount = 4;
		indexCount = 6;
		bufferData();
	}

	/**
	 * buildMesh, buildQuad and setQuad all build the same unmirrored quad.
	 */
	void buildMesh(float x, float y, float w, float h, float uScale, float vScale) {
		quad(x, y, w, h, uScale, vScale, false);
	}

	void buildQuad(float x, float y, float w, float h, float uScale, float vScale) {
		quad(x, y, w, h, uScale, vScale, false);
	}

	void setQuad(float x, float y, float w, float h, float uScale, float vScale) {
		quad(x, y, w, h, uScale, vScale, false);
	}

	/**
	 * The same quad with u mirrored, for sprites facing the other way.
	 */
	void buildSecondaryQuad(float x, float y, float w, float h, float uScale, float vScale) {
		quad(x, y, w, h, uScale, vScale, true);
	}

	/**
	 * A box of size w (x) by l (y) by h (z) centred on the origin, with outward normals and each
	 * face textured with the whole image: x, y, z, u, v, nx, ny, nz per vertex.
	 */
	static TerrainChunk box(float w, float l, float h) {
		final TerrainChunk box = new TerrainChunk();
		box.setFormat(1, false, true, true);
		// Six faces of four vertices each make 24 vertices of 8 floats, with two triangles per
		// face making 36 indices.
		box.reserve(24 * 8, 36);
		// Half-extents, so the box runs from -w/2 to +w/2 on x, and likewise for l on y and h on
		// z.
		final float x = w / 2f;
		final float y = l / 2f;
		final float z = h / 2f;
		// Each face: normal, then four corners counter-clockwise seen from outside.
		final float[][] faces = {
				{ 1, 0, 0, x, -y, -z, x, y, -z, x, y, z, x, -y, z },
				{ -1, 0, 0, -x, y, -z, -x, -y, -z, -x, -y, z, -x, y, z },
				{ 0, 1, 0, x, y, -z, -x, y, -z, -x, y, z, x, y, z },
				{ 0, -1, 0, -x, -y, -z, x, -y, -z, x, -y, z, -x, -y, z },
				{ 0, 0, 1, -x, -y, z, x, -y, z, x, y, z, -x, y, z },
				{ 0, 0, -1, -x, y, -z, x, y, -z, x, -y, -z, -x, -y, -z } };
		// Per corner, the first corner gets (0, 1) and the third gets (1, 0), so every face maps
		// the whole image once.
		final float[] us = { 0f, 1f, 1f, 0f };
		final float[] vs = { 1f, 1f, 0f, 0f };
		for (int f = 0; f < 6; f++) {
			final float[] face = faces[f];
			for (int c = 0; c < 4; c++) {
				// The corner's position starts after the three normal floats, at index 3 + 3c of
				// the face row.
				box.vertexBuffer.put(face[3 + c * 3]).put(face[4 + c * 3]).put(face[5 + c * 3]);
				box.vertexBuffer.put(us[c]).put(vs[c]);
				// Each face has its own four vertices carrying that face's normal, so normals are
				// never shared across an edge.
				box.vertexBuffer.put(face[0]).put(face[1]).put(face[2]);
			}
			// For example, face 2 uses vertices 8 to 11, giving indices 8, 9, 10 and 8, 10, 11;
			// both keep the face's counter-clockwise order.
			final short base = (short) (f * 4);
			box.indexBuffer.put(base).put((short) (base + 1)).put((short) (base + 2));
			box.indexBuffer.put(base).put((short) (base + 2)).put((short) (base + 3));
		}
		box.vertexCount = 24;
		box.indexCount = 36;
		box.bufferData();
		return box;
	}

	/**
	 * Ear-clips the simple polygon (xs[i], ys[i]) of either winding into triangles written to
	 * outTris as vertex indices plus baseIndex, in the polygon's own winding. Returns the number
	 * of triangles, at most n - 2.
	 */
	static int triangulate(float[] xs, float[] ys, int[][] outTris, int baseIndex) {
		final int n = xs.length;
		if (n < 3) {
			return 0;
		}
		// Shoelace sum giving twice the signed area. For the square (0,0), (1,0), (1,1), (0,1) the
		// terms are 0, 0, 1 and 1, so the sum is 2 and the winding is counter-clockwise.
		float area = 0f;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			area += xs[j] * ys[i] - xs[i] * ys[j];
		}
		// +1 for counter-clockwise, -1 for clockwise.
		final float sign = area >= 0f ? 1f : -1f;
		// ring holds the indices of the vertices still uncut, in polygon order; removing an ear
		// shrinks it by one.
		final int[] ring = new int[n];
		for (int i = 0; i < n; i++) {
			ring[i] = i;
		}
		int count = n;
		int tris = 0;
		int i = 0;
		int misses = 0;
		while (count > 3) {
			// Adding count - 1 before the modulo takes the previous neighbour without going
			// negative when i is 0.
			final int a = ring[(i + count - 1) % count];
			final int b = ring[i];
			final int c = ring[(i + 1) % count];
			// The corner must turn the same way as the polygon; corners that are reflex or
			// collinear fail this test.
			boolean ear = sign * cross(xs, ys, a, b, c) > 0f;
			// Any other remaining vertex inside or on the candidate triangle blocks it. The test
			// is inclusive, so points on its edges block it too.
			for (int k = 0; ear && k < count; k++) {
				final int p = ring[k];
				if (p != a && p != b && p != c && inside(xs, ys, a, b, c, p, sign)) {
					ear = false;
				}
			}
			// When a whole pass finds no ear (only degenerate corners are left), the corner is
			// clipped anyway so the loop ends.
			if (ear || misses > count) {
				outTris[tris][0] = a + baseIndex;
				outTris[tris][1] = b + baseIndex;
				outTris[tris][2] = c + baseIndex;
				tris++;
				// Deletes b at position i by shifting the tail down one place, which leaves c at
				// position i.
				System.arraycopy(ring, i + 1, ring, i, count - i - 1);
				count--;
				// When the last entry of the ring was removed, i wraps back to the start.
				if (i >= count) {
					i = 0;
				}
				misses = 0;
			} else {
				// misses counts the corners tried in a row without clipping one, and any clip
				// resets it to 0.
				i = (i + 1) % count;
				misses++;
			}
		}
		// The last three remaining vertices form the final triangle, so for n = 3 the loop is
		// skipped and 1 is returned. outTris needs n - 2 rows of at least 3 ints.
		outTris[tris][0] = ring[0] + baseIndex;
		outTris[tris][1] = ring[1] + baseIndex;
		outTris[tris][2] = ring[2] + baseIndex;
		return tris + 1;
	}

	private static float cross(float[] xs, float[] ys, int a, int b, int c) {
		// The z component of (b - a) × (c - a): positive when a, b, c turn counter-clockwise with
		// y up, and zero when they are collinear.
		return (xs[b] - xs[a]) * (ys[c] - ys[a]) - (ys[b] - ys[a]) * (xs[c] - xs[a]);
	}

	/**
	 * True if p lies inside or on the triangle a, b, c of the given winding.
	 */
	private static boolean inside(float[] xs, float[] ys, int a, int b, int c, int p, float sign) {
		// Multiplying by sign makes the test work for either winding; p lies on the inner side of,
		// or on, all three edges.
		return sign * cross(xs, ys, a, b, p) >= 0f && sign * cross(xs, ys, b, c, p) >= 0f
				&& sign * cross(xs, ys, c, a, p) >= 0f;
	}

	/**
	 * One ring of the distant terrain. heights[i][j] is the height at world (x0 + 1.6 i, y0 +
	 * 1.6 j). Vertices are taken every inc samples; quads lying wholly inside the inner square,
	 * ringX samples in from each x edge and ringY from each y edge (covered by the previous ring
	 * or the map), are left out. Vertices are x, y, z, u, v with u, v the world position times
	 * texScale.
	 */
	void build(float[][] heights, float x0, float y0, int inc, int ringX, int ringY, float texScale) {
		setFormat(1, false, true, false);
		mode = GLES20.GL_TRIANGLES;
		final int size = heights.length;
		// Vertices per side. For example, size 81 with inc 4 gives 80 / 4 + 1 = 21, so
		// heights.length - 1 should be a multiple of inc.
		final int side = (size - 1) / inc + 1;
		// 5 floats per vertex, with up to two triangles per cell before the inner cells are
		// skipped.
		reserve(side * side * 5, (side - 1) * (side - 1) * 6);
		for (int j = 0; j < side; j++) {
			for (int i = 0; i < side; i++) {
				final float wx = x0 + CELL_SIZE * i * inc;
				final float wy = y0 + CELL_SIZE * j * inc;
				// heights is indexed x first, then y, in samples; i and j are in output vertices,
				// hence the multiplication by inc.
				vertexBuffer.put(wx).put(wy).put(heights[i * inc][j * inc]);
				// u and v depend only on world position, so for the same texScale, vertices at the
				// same place in different rings get the same coordinates.
				vertexBuffer.put(wx * texScale).put(wy * texScale);
			}
		}
		int indices = 0;
		for (int j = 0; j < side - 1; j++) {
			for (int i = 0; i < side - 1; i++) {
				final int sx = i * inc;
				final int sy = j * inc;
				// A cell covering samples sx to sx + inc is skipped only if it lies wholly inside
				// the inner square. With size 81, inc 4 and ringX 20, the x range allowed for a
				// skip is sx from 20 to 56.
				if (sx >= ringX && sx + inc <= size - 1 - ringX && sy >= ringY && sy + inc <= size - 1 - ringY) {
					continue;
				}
				// Vertices are laid out row by row with x varying fastest, so cell (i, j) starts
				// at vertex j × side + i.
				putCell(j * side + i, side);
				indices += 6;
			}
		}
		vertexCount = side * side;
		indexCount = indices;
		bufferData();
	}

	/**
	 * The two triangles of the grid cell whose lower corner is vertex v00, in rows of side
	 * vertices.
	 */
	private void putCell(int v00, int side) {
		// Vertex numbers are cast to short, so a grid must have fewer than 32768 vertices for them
		// to pass unchanged.
		final short v10 = (short) (v00 + 1);
		final short v01 = (short) (v00 + side);
		final short v11 = (short) (v01 + 1);
		// With x right and y up, both triangles v00, v10, v11 and v00, v11, v01 turn
		// counter-clockwise.
		indexBuffer.put((short) v00).put(v10).put(v11);
		indexBuffer.put((short) v00).put(v11).put(v01);
	}

	/**
	 * Sets this mesh up as the 41 × 41 map grid: x, y, z, u, v, nx, ny, nz per vertex (written
	 * later by TerrainMap), vertex index y × 41 + x, and a fixed index buffer of 40 × 40 × 2
	 * triangles. maxHeight, the highest the ground can rise, is the grid's initial height.
	 */
	void buildMapGrid(float maxHeight) {
		setFormat(1, false, true, true);
		mode = GLES20.GL_TRIANGLES;
		// 8 floats per vertex, and 40 × 40 cells × 6 = 9600 indices.
		reserve(GRID * GRID * 8, (GRID - 1) * (GRID - 1) * 6);
		for (int y = 0; y < GRID; y++) {
			for (int x = 0; x < GRID; x++) {
				// The grid spans 0 to 40 × 1.6 = 64 world units on each axis.
				vertexBuffer.put(x * CELL_SIZE).put(y * CELL_SIZE).put(maxHeight);
				vertexBuffer.put(0f).put(0f);
				// Every normal starts straight up (0, 0, 1), and the texture coordinates start at
				// zero.
				vertexBuffer.put(0f).put(0f).put(1f);
			}
		}
		for (int y = 0; y < GRID - 1; y++) {
			for (int x = 0; x < GRID - 1; x++) {
				putCell(y * GRID + x, GRID);
			}
		}
		// 41 × 41 = 1681 vertices, and the index buffer holds every cell with none skipped.
		vertexCount = GRID * GRID;
		indexCount = (GRID - 1) * (GRID - 1) * 6;
		bufferData();
	}
}
