/*
 * Keeps one terrain as static state: a 41 by 41 grid of heights spaced 1.6 units over a 64-unit
 * square, where each sample also has a floor (minHeights), an upper mark (maxHeights) and a detail
 * value. generate grows the heights with row-by-row random walks and then smooths them. Stamping,
 * carving, flattening and trail digging reshape the grid afterwards, and smooth moves height out
 * of steep spots without pushing any sample under its floor. computeNormals turns the grid into
 * two planes per cell for sampleHeight and sampleShade and re-uploads the vertex mesh, so
 * createRenderer must run before it, and generate must run before anything that writes detail.
 * Vehicle paths, the links between them and a ridge line are traced over the grid, and buildChunks
 * extends the grid outward into coarser distant rings.
 */
package org.calretra.gunship;

import android.util.FloatMath;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

/**
 * All state is static, so there is one terrain at a time and every method works on the same
 * arrays.
 */
final class TerrainMap {
	/**
	 * 40 cells of 1.6 units span 64 units; the arrays hold MAP_SIZE + 1 = 41 samples per side so
	 * that both edges, at 0 and at 64, have a sample.
	 */
	private static final int MAP_SIZE = 40;
	private static final float TERRAIN_CELL_SIZE = 1.6f;
	private static final float[][] heights = new float[MAP_SIZE + 1][MAP_SIZE + 1];
	/**
	 * Per-sample floor: each smooth pass first lifts samples to it, and carve never cuts below it.
	 * generate sets every entry to 1.4.
	 */
	static final float[][] minHeights = new float[MAP_SIZE + 1][MAP_SIZE + 1];
	/**
	 * Filled by updateShadows and read only by uploadBuffer, where it decides the second texture
	 * coordinate.
	 */
	static final float[][] maxHeights = new float[MAP_SIZE + 1][MAP_SIZE + 1];

	/**
	 * Allocated by generate. stampHill, craterAt and carveTrail write into it, so they need
	 * generate to have run first; updateShadows adds it to the height.
	 */
	static float[][] detail;
	private static final float BASE_HEIGHT = 3.4f;

	/**
	 * generate overwrites this with 0.4. uploadBuffer uses it as the u coordinate or its scale,
	 * and sampleShade uses it as a factor.
	 */
	static float shade = 0.3f;
	/**
	 * generate lowers this to 1, so every generated height ends clamped into [3.4, 4.4].
	 */
	static float maxRise = 7f;
	private static float jitter = 0.2f;
	/**
	 * Largest height change a single walk step may make; generate resets it to twice jitter.
	 */
	private static float maxStep = 4f * jitter;
	/**
	 * Within margin of either height limit, a walk's slope is nudged 0.05 back toward the middle.
	 */
	private static float margin = 1f;
	/**
	 * Created by createRenderer. uploadBuffer writes into it, so createRenderer must run before
	 * computeNormals, updateShadows or refresh.
	 */
	static VertexBuffer mesh;

	// Terrain chunks
	private static final ArrayList<TerrainChunk> chunks = new ArrayList<TerrainChunk>();
	/**
	 * buildChunks adds one texture before its loop and one per chunk, so this list has one more
	 * entry than chunks. renderChunks reads it by chunk index.
	 */
	private static final ArrayList<Texture> chunkTextures = new ArrayList<Texture>();

	// Two triangle planes per cell: normal x, y, z and plane distance for each
	static final float[][][] normals = new float[heights.length][heights[0].length][8];
	/**
	 * Reused by every computeNormal call, so no array is allocated per vertex.
	 */
	private static final float[] scratchNormal = new float[3];

	/**
	 * Together with pathEnds, gives for each path the inclusive range of indices it occupies in
	 * nodes; allocatePaths sizes both arrays.
	 */
	static int[] pathStarts;
	static int[] pathEnds;
	/**
	 * Holds int[] {from, to} pairs of node indices. generatePaths adds each link in both
	 * directions and nextLinkedNode follows them; allocatePaths leaves this list as it is.
	 */
	static List links = new ArrayList<int[]>(5);
	/**
	 * Nodes of every path in one list, stored path after path.
	 */
	static final ArrayList<Vector3> nodes = new ArrayList<Vector3>(40);
	/**
	 * Centre points of the ridge trough. Each weight is the radius that point was stamped with,
	 * and isBlocked reads it.
	 */
	static final ArrayList<WeightedVector3> ridges = new ArrayList<WeightedVector3>(30);
	private static final float[] scratchPoint = new float[3];

	/**
	 * Reads the nearest-lower sample with no interpolation: (3.1, 0) and (1.6, 0) both read
	 * heights[1][0], and points outside the map clamp to the edge samples. sampleHeight
	 * interpolates instead.
	 */
	static final float heightAt(float x, float y) {
		return heights[worldToCell(x)][worldToCellY(y)];
	}

	static final float cellToWorld(int cell) {
		return cell * TERRAIN_CELL_SIZE;
	}

	static final int worldToCell(float world) {
		// 0.625 is 1 / 1.6. The cast truncates toward zero, so values from -1.6 up to 1.6 all give
		// cell 0, and the clamp only acts further out. A value of 64 gives cell 40.
		return Math.min(Math.max(0, (int) (0.625f * world)), MAP_SIZE);
	}

	/**
	 * Builds the starting heightfield in place. It runs a one-dimensional walk along y = 0, grows
	 * each later row from the row before it, applies ten smoothing passes, then computes the
	 * planes. computeNormals also uploads the mesh, so createRenderer must come first.
	 */
	public static void generate() {
		shade = 0.4f;
		maxRise = 1f;
		jitter = VectorMath.clamp(0f, 0.99f, 3f);
		maxStep = 2f * jitter;
		// Math.max makes this 0.3.
		margin = Math.max(0.3f, 0.125f);
		// detail is replaced on every call, which drops any earlier stamps.
		detail = new float[heights.length][heights[0].length];

		for (int w = 0; w < heights.length; w++) {
			for (int h = 0; h < heights[w].length; h++) {
				// The grid is square, so the swapped indices still reach every sample. 1.4 is
				// below BASE_HEIGHT, so right after generation no floor is binding.
				minHeights[h][w] = 1.4000001f;
			}
		}

		// The first two samples fix the initial slope; the second lies at most maxStep from the
		// first and is clamped into range.
		float h0 = VectorMath.randomFloatInRange(BASE_HEIGHT, BASE_HEIGHT + maxRise);
		float h1 = h0 + VectorMath.randomFloatInRange(-maxStep, maxStep);
		h1 = VectorMath.clamp(BASE_HEIGHT, h1, BASE_HEIGHT + maxRise);
		setHeight(0, 0, h0);
		setHeight(1, 0, h1);
		// slope carries the last height change forward as momentum, and bend is how much that
		// change differs from the one before it. At w = 2 there is no earlier change, so bend is
		// 0.
		for (int w = 2; w < heights.length; w++) {
			float h = heights[w - 1][0];
			float slope = h - heights[w - 2][0];
			float bend = slope - (w > 2 ? heights[w - 2][0] - heights[w - 3][0] : slope);
			slope += VectorMath.randomFloatInRange(-jitter, jitter);
			// If the height is near the top on a rising slope, or the slope has just grown by more
			// than 0.3, the slope loses 0.05; the next test mirrors this near the bottom. Example:
			// h = 4.3 is past 4.4 - 0.3 = 4.1, so a positive slope is reduced.
			if ((h > BASE_HEIGHT + maxRise - margin && slope > 0) || bend > 0.3f) {
				slope -= 0.05f;
			}
			if ((h < BASE_HEIGHT + margin && slope < 0) || bend < -0.3f) {
				slope += 0.05f;
			}
			slope = VectorMath.clamp(-maxStep, slope, maxStep);
			h += slope;
			h = VectorMath.clamp(BASE_HEIGHT, h, BASE_HEIGHT + maxRise);
			setHeight(w, 0, h);
		}

		// Each row w is grown from row w - 1 with the same walk, one x index d at a time. dm1 and
		// dp1 wrap around, so the first and last samples of a row treat each other as neighbours.
		for (int w = 1; w < heights.length; w++) {
			for (int d = 0; d < heights[w].length; d++) {
				int dm1 = d > 0 ? d - 1 : MAP_SIZE;
				int dp1 = d < MAP_SIZE ? d + 1 : 0;
				float h = heights[d][w - 1];
				float slope;
				// Rows 1 and 2 lack two earlier rows, so they take a small random slope. bend
				// needs w of 4 or more before it uses real history; otherwise it is 0.
				if (w - 2 > 0) {
					slope = h - heights[d][w - 2];
				} else {
					slope = VectorMath.randomFloatInRange(-jitter / 2f, jitter / 2f);
				}
				float bend = slope - (w - 3 > 0 ? heights[d][w - 2] - heights[d][w - 3] : slope);
				slope += VectorMath.randomFloatInRange(-jitter, jitter);
				if ((h > BASE_HEIGHT + maxRise - margin && slope > 0) || bend > 0.3f) {
					slope -= 0.05f;
				}
				if ((h < BASE_HEIGHT + margin && slope < 0) || bend < -0.3f) {
					slope += 0.05f;
				}
				slope = VectorMath.clamp(-maxStep, slope, maxStep);
				h += slope;

				// Pulls h toward its two neighbours in the previous row. Example: neighbours 4.0
				// and 4.2 with h = 3.8 give a laplacian of 0.6 and an adjustment of 0.144, so h
				// becomes 3.944.
				float laplacian = heights[dp1][w - 1] + heights[dm1][w - 1] - 2f * h;
				float weight = 0.24f;
				float adjust = laplacian * weight;
				h += adjust;

				h = VectorMath.clamp(BASE_HEIGHT, h, BASE_HEIGHT + maxRise);
				setHeight(d, w, h);
			}
		}
		// No edge margin and no normal rebuild are needed here, because computeNormals runs next.
		smooth(10, false, false);
		computeNormals();
	}

	/**
	 * Overwrites, rather than adds to, every sample whose point lies strictly inside radius of
	 * (px, py). The new value is h plus a random offset in [-hVar, hVar]; detailPeak is added to
	 * detail, and with setMin the floor becomes h. Only the clamped bounding box of cells is
	 * visited. Needs detail from generate.
	 */
	static final void stampHill(float px, float py, float radius, float h, float hVar,
			boolean setMin, float detailPeak) {

		int x0 = worldToCell(px - radius);
		int x1 = worldToCell(px + radius);
		int y0 = worldToCellY(py - radius);
		int y1 = worldToCellY(py + radius);
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				if (VectorMath.squaredDistance2D(px, py, cellToWorld(x), cellToWorld(y)) < radius
						* radius) {
					heights[x][y] = h + VectorMath.randomFloatInRange(-hVar, hVar);
					detail[x][y] += detailPeak;
					if (setMin) {
						minHeights[x][y] = h;
					}
				}
			}
		}
	}

	/**
	 * stampHill with zero variation, so every touched sample gets exactly h.
	 */
	static final void stampHillFlat(float px, float py, float radius, float h, boolean setMin,
			float detailPeak) {

		stampHill(px, py, radius, h, 0f, setMin, detailPeak);
	}

	private static void setHeight(int x, int y, float h) {
		heights[x][y] = h;
	}

	/**
	 * Sweeps the path's nodes eight times, starting at start and moving in the given direction.
	 * Each node's 3 by 3 block of samples is replaced with the block's mean, and one smooth pass
	 * follows each sweep. A sweep stops as soon as i leaves pathStarts..pathEnds for this path.
	 * Only the nodes' x and y are read.
	 */
	static final void smoothPath(int index, int start, boolean forward) {
		int inc = forward ? 1 : -1;
		for (int count = 0; count < 8; count++) {
			for (int i = start; i <= pathEnds[index] && i >= pathStarts[index]; i += inc) {
				float average = 0f;
				int x = worldToCell(nodes.get(i).values[0]);
				int y = worldToCellY(nodes.get(i).values[1]);
				int minX = Math.max(0, x - 1);
				int minY = Math.max(0, y - 1);
				int maxX = Math.min(x + 1, heights.length - 1);
				int maxY = Math.min(y + 1, heights[0].length - 1);
				for (x = minX; x <= maxX; x++) {
					for (y = minY; y <= maxY; y++) {
						average += heights[Math.min(Math.max(0, x), MAP_SIZE)][Math.min(
								Math.max(0, y), MAP_SIZE)];
					}
				}
				// Divides by the actual block size: 9 inside the grid, 6 along an edge, 4 at a
				// corner such as (0, 0).
				average /= (maxX - minX + 1) * (maxY - minY + 1);
				for (x = minX; x <= maxX; x++) {
					for (y = minY; y <= maxY; y++) {
						heights[x][y] = average;
					}
				}
			}
			// One smooth pass per sweep, eight in all, which also lifts every sample to its floor
			// again.
			smooth(1, false, false);
		}
	}

	/**
	 * Vertex normal for uploadBuffer. It averages the unit normals of the up to four edges running
	 * to the x and y neighbours, then renormalizes. Each edge normal is (-rise, 0, 1.6) or (0,
	 * -rise, 1.6) before normalizing, so a flat sample gives (0, 0, 1), and border samples use
	 * only the edges that exist.
	 */
	private static void computeNormal(int x, int y, float[] normal) {
		VectorMath.zero3(normal);
		if (x > 0) {
			float slope1 = heights[x][y] - heights[x - 1][y];
			scratchNormal[0] = -slope1;
			scratchNormal[1] = 0f;
			scratchNormal[2] = TERRAIN_CELL_SIZE;
			VectorMath.normalize3(scratchNormal);
			VectorMath.add3(scratchNormal, normal, normal);
		}
		if (x + 1 < heights.length) {
			float slope1 = heights[x + 1][y] - heights[x][y];
			scratchNormal[0] = -slope1;
			scratchNormal[1] = 0f;
			scratchNormal[2] = TERRAIN_CELL_SIZE;
			VectorMath.normalize3(scratchNormal);
			VectorMath.add3(scratchNormal, normal, normal);
		}
		if (y > 0) {
			float slope1 = heights[x][y] - heights[x][y - 1];
			scratchNormal[0] = 0f;
			scratchNormal[1] = -slope1;
			scratchNormal[2] = TERRAIN_CELL_SIZE;
			VectorMath.normalize3(scratchNormal);
			VectorMath.add3(scratchNormal, normal, normal);
		}
		if (y + 1 < heights[x].length) {
			float slope1 = heights[x][y + 1] - heights[x][y];
			scratchNormal[0] = 0f;
			scratchNormal[1] = -slope1;
			scratchNormal[2] = TERRAIN_CELL_SIZE;
			VectorMath.normalize3(scratchNormal);
			VectorMath.add3(scratchNormal, normal, normal);
		}
		VectorMath.normalize3(normal);
	}

	/**
	 * Random walk of 3-unit steps that records each point until the next one would leave the map;
	 * the first start is always recorded. delta is the turn per step, built from random nudges and
	 * capped at four times jitter. While direction is below 0, each step turns by at least
	 * +jitter, and above pi/2 by at most -jitter, so the heading is steered back into [0, pi/2].
	 */
	static final void tracePath(int index, Vector3 start, float direction, boolean forward) {
		float jitter = VectorMath.randomFloatInRange(0.01f, 0.03f);
		float maxJitter = jitter * 4f;
		float delta = 0f;
		boolean done = false;
		while (!done) {
			if (forward) {
				nodes.add(start);
			} else {
				// Backward mode prepends nodes, which shifts every existing index; only
				// pathStarts[index] is then set, to 0.
				nodes.add(0, start);
			}
			delta += VectorMath.randomFloatInRange(-jitter, jitter);
			delta = VectorMath.clamp(-maxJitter, delta, maxJitter);
			if (direction < 0f) {
				delta = Math.max(delta, jitter);
			}
			if (direction > 1.5707964f) {
				delta = Math.min(delta, -jitter);
			}
			direction += delta;
			float nx = start.values[0] + (FloatMath.cos(direction) * 3f);
			float ny = start.values[1] + (FloatMath.sin(direction) * 3f);
			// heightAt clamps the cell, so an out-of-map point still reads a valid sample; that
			// point is discarded anyway.
			float nz = heightAt(nx, ny);
			if (inBounds(nx, ny)) {
				start = new Vector3(nx, ny, nz);
			} else {
				done = true;
			}
		}
		if (forward) {
			// Forward mode leaves pathStarts to the caller, and generatePaths sets it before
			// calling.
			pathEnds[index] = nodes.size() - 1;
		} else {
			pathStarts[index] = 0;
		}
	}

	/**
	 * Each pass relaxes second differences steeper than 0.9 along both grid axes by moving height
	 * between neighbouring samples, after first lifting every visited sample to its floor. With
	 * checkEdge the outer ring is skipped. With checkObstacles the planes and mesh are rebuilt at
	 * the end.
	 */
	static final void smooth(int maxPasses, boolean checkObstacles, boolean checkEdge) {
		int startW = 0;
		int endW = heights.length;
		int startH = 0;
		int endH = heights[0].length;
		if (checkEdge) {
			startW++;
			endW--;
			startH++;
			endH--;
		}
		boolean changed = true;
		int passes = 0;
		// Passes repeat only while the previous pass moved some height, up to maxPasses passes.
		while (changed && passes < maxPasses) {
			changed = false;
			passes++;
			// The loop bounds mix the W and H names, but the grid is square, so both pairs cover
			// the same range.
			for (int w = startW; w < endH; w++) {
				for (int h = startH; h < endW; h++) {
					heights[h][w] = Math.max(heights[h][w], minHeights[h][w]);
					// Along this axis, only samples whose first index runs from startW + 2 to endW
					// - 2 are checked.
					if (h + 1 < endW && h - 1 > startW) {
						float laplacian = heights[h + 1][w] - 2f * heights[h][w];
						float curvature = heights[h - 1][w] + laplacian;
						// A curvature above 0.9 means the sample sits in a dip, so part of the
						// excess moves into it from the higher neighbour. Example: neighbours 5
						// and 4 around 3 give curvature 3 and an adjustment of min(0.525,
						// headroom) / 2 = 0.2625, so 5 becomes 4.7375 and 3 becomes 3.2625.
						if (curvature > 0.90000004f) {
							int i = h + 1;
							if (heights[h - 1][w] > heights[h + 1][w]) {
								i = h - 1;
							}
							// Capping the amount by the donor's height above its floor and then
							// halving it keeps the donor above its floor.
							float adjust = Math.min((curvature - 0.90000004f) * 0.25f,
									heights[i][w] - minHeights[i][w]);
							adjust /= 2f;
							heights[i][w] -= adjust;
							heights[h][w] += adjust;
							changed = true;
						} else if (curvature < -0.90000004f) {
							changed = true;
							float adjust = Math.min((-curvature - 0.90000004f) * 0.25f,
									heights[h][w] - minHeights[h][w]);
							adjust /= 2f;
							heights[h][w] -= adjust;
							heights[h + 1][w] += adjust;
						}
					}
					// The same rules, applied along the second index.
					if (w + 1 < endH && w - 1 > startH) {
						float laplacian = heights[h][w + 1] - 2f * heights[h][w];
						float curvature = heights[h][w - 1] + laplacian;
						if (curvature > 0.90000004f) {
							int i = w + 1;
							if (heights[h][w - 1] > heights[h][w + 1]) {
								i = w - 1;
							}
							float adjust = Math.min((curvature - 0.90000004f) * 0.25f,
									heights[h][i] - minHeights[h][i]);
							adjust /= 2f;
							heights[h][i] -= adjust;
							heights[h][w] += adjust;
							changed = true;
						} else if (curvature < -0.90000004f) {
							changed = true;
							float adjust = Math.min((-curvature - 0.90000004f) * 0.25f,
									heights[h][w] - minHeights[h][w]);
							adjust /= 2f;
							heights[h][w] -= adjust;
							heights[h][w + 1] += adjust;
						}
					}
				}
			}
		}
		// When checkObstacles is false, the planes and mesh stay stale until computeNormals runs.
		if (checkObstacles) {
			computeNormals();
		}
	}

	/**
	 * Sets every sample strictly within radius of position to the mean of those same samples. If
	 * no sample lies inside, count is 0 and total becomes NaN, but the second loop then writes
	 * nothing. minHeights, the planes and the mesh are left untouched.
	 */
	static final void flattenAround(float[] position, float radius) {
		int x0 = worldToCell(position[0] - radius);
		int x1 = worldToCell(position[0] + radius);
		int y0 = worldToCellY(position[1] - radius);
		int y1 = worldToCellY(position[1] + radius);
		int count = 0;
		float total = 0f;
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				scratchPoint[0] = cellToWorld(x);
				scratchPoint[1] = cellToWorld(y);
				if (VectorMath.squaredDistance2(position, scratchPoint) < radius * radius) {
					total += heights[x][y];
					count++;
				}
			}
		}
		total /= count;
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				scratchPoint[0] = cellToWorld(x);
				scratchPoint[1] = cellToWorld(y);
				if (VectorMath.squaredDistance2(position, scratchPoint) < radius * radius) {
					heights[x][y] = total;
				}
			}
		}
	}

	/**
	 * Lowers the samples around position in a cone, with depth falling linearly from maxAmount at
	 * the centre to 0 at radius. Distance is measured in 3D to each sample placed at the ground
	 * height z under position, so a position well above the ground cuts less or nothing. Example:
	 * radius 4, distance 1 and maxAmount 2 remove 1.5. Floors are kept, then three smooth passes
	 * and Explosion.updateAll follow.
	 */
	static final void carve(float[] position, float radius, float maxAmount, boolean checkObstacles,
			boolean checkEdge) {
		int x0 = worldToCell(position[0] - radius);
		int x1 = worldToCell(position[0] + radius);
		int y0 = worldToCellY(position[1] - radius);
		int y1 = worldToCellY(position[1] + radius);
		// checkEdge leaves the outer ring of samples untouched.
		if (checkEdge) {
			x1 = Math.min(x1, heights.length - 2);
			y1 = Math.min(y1, heights[0].length - 2);
			x0 = Math.max(x0, 1);
			y0 = Math.max(y0, 1);
		}
		float z = heightAt(position[0], position[1]);
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				float sqDist = VectorMath.squaredDistance3D(position, cellToWorld(x),
						cellToWorld(y), z);
				if (sqDist < radius * radius) {
					float dist = FloatMath.sqrt(sqDist);
					float amount = radius - dist;
					amount /= radius;
					amount *= maxAmount;
					heights[x][y] = Math.max(minHeights[x][y], heights[x][y] - amount);
				}
			}
		}
		smooth(3, checkObstacles, checkEdge);
		Explosion.updateAll();
	}

	/**
	 * Scans the whole grid and caps both the height and the floor at limit for every sample inside
	 * the polygon given by a and b.
	 */
	static final void clampBelow(float[] a, float[] b, float limit) {
		for (int y = 0; y < heights[0].length; y++) {
			for (int x = 0; x < heights.length; x++) {
				if (VectorMath.isPointInPolygon(a, b, cellToWorld(x), cellToWorld(y))) {
					heights[x][y] = Math.min(heights[x][y], limit);
					minHeights[x][y] = Math.min(minHeights[x][y], limit);
				}
			}
		}
	}

	/**
	 * Grows array outward along its second index, one column per step, starting at x and moving by
	 * xInc until the array ends. It uses the same slope walk and neighbour pull as generate, with
	 * the class margin and maxStep but the jitter passed in. Only rows 82 to 82 + width - 1 are
	 * filled, and neighbours wrap within that band. Each new column reads up to three columns
	 * behind it, so x must sit next to filled data.
	 */
	private static final void erodeEdgeX(float[][] array, int x, int xInc, int width, float minH,
			float maxH, float jitter) {
		int length = array[0].length;
		while (x >= 0 && x < length) {
			for (int z = 82; z < width + 82; z++) {
				float h = array[z][x - xInc];
				float slope;
				if (x - xInc * 2 >= 0 && x - xInc * 2 < array[0].length) {
					slope = h - array[z][x - xInc * 2];
				} else {
					slope = VectorMath.randomFloatInRange(-jitter / 2f, jitter / 2f);
				}
				float bend = slope
						- (x - xInc * 3 >= 0 && x - xInc * 3 < array[0].length ? array[z][x
								- xInc * 2]
								- array[z][x - xInc * 3] : slope);
				slope += VectorMath.randomFloatInRange(-jitter, jitter);
				if ((h > maxH - margin && slope > 0) || bend > 0.3f) {
					slope -= 0.05f;
				}
				if ((h < minH + margin && slope < 0) || bend < -0.3f) {
					slope += 0.05f;
				}
				slope = VectorMath.clamp(-maxStep, slope, maxStep);
				h += slope;

				int zm1 = z > 82 ? z - 1 : width + 82 - 1;
				int zp1 = z < width + 82 - 1 ? z + 1 : 82;
				float laplacian = array[zp1][x - xInc] + array[zm1][x - xInc] - 2f * h;
				float weight = 0.24f;
				float adjust = laplacian * weight;
				h += adjust;

				h = VectorMath.clamp(minH, h, maxH);
				array[z][x] = h;
			}
			x += xInc;
		}
	}

	/**
	 * The same walk along the first index, over columns 0 to width - 1 with wraparound.
	 * buildChunks runs it after erodeEdgeX, so rows 82 to 122 are already filled across the full
	 * width when it starts.
	 */
	private static final void erodeEdgeY(float[][] array, int y, int yInc, int width, float minH,
			float maxH, float jitter) {
		int length = array.length;
		while (y >= 0 && y < length) {
			for (int x = 0; x < width; x++) {
				float h = array[y - yInc][x];
				float slope;
				if (y - yInc * 2 >= 0 && y - yInc * 2 < array.length) {
					slope = h - array[y - yInc * 2][x];
				} else {
					slope = VectorMath.randomFloatInRange(-jitter / 2f, jitter / 2f);
				}
				float bend = slope
						- (y - yInc * 3 >= 0 && y - yInc * 3 < array.length ? array[y - yInc * 2][x]
								- array[y - yInc * 3][x] : slope);
				slope += VectorMath.randomFloatInRange(-jitter, jitter);
				if ((h > maxH - margin && slope > 0) || bend > 0.3f) {
					slope -= 0.05f;
				}
				if ((h < minH + margin && slope < 0) || bend < -0.3f) {
					slope += 0.05f;
				}
				slope = VectorMath.clamp(-maxStep, slope, maxStep);
				h += slope;

				int xm1 = x > 0 ? x - 1 : width - 1;
				int xp1 = x < width - 1 ? x + 1 : 0;
				float laplacian = array[y - yInc][xp1] + array[y - yInc][xm1] - 2f * h;
				float weight = 0.24f;
				float adjust = laplacian * weight;
				h += adjust;

				h = VectorMath.clamp(minH, h, maxH);
				array[y][x] = h;
			}
			y += yInc;
		}
	}

	/**
	 * True when LevelGenerator.hasBridge is set and (x, y) lies within some ridge node's stamped
	 * radius plus margin. The margin parameter hides the field of the same name.
	 */
	static final boolean isBlocked(float x, float y, float margin) {
		if (LevelGenerator.hasBridge) {
			for (int count = ridges.size() - 1; count >= 0; count--) {
				WeightedVector3 ridge = ridges.get(count);
				if (VectorMath.squaredDistance2D(x, y, ridge.values[0], ridge.values[1]) < (ridge
						.weight + margin) * (ridge.weight + margin)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares against the nearest-lower sample, not the interpolated surface.
	 */
	static final boolean isUnderground(float[] position) {
		return position[2] < heightAt(position[0], position[1]);
	}

	/**
	 * Writes into destination the flat unit vector pointing from position toward the map centre
	 * (32, 32), and returns destination.
	 */
	public static final float[] vectorFromCenter(float[] position, float[] destination) {
		destination[0] = 32f - position[0];
		destination[1] = 32f - position[1];
		destination[2] = 0f;
		VectorMath.normalize3(destination);
		return destination;
	}

	/**
	 * Height of the triangulated surface at (pX, pY). After clamping the point to the map, it
	 * picks the cell and one of its two triangles, then solves that triangle's plane n·p = m for
	 * z. A flat cell at height 4 has normal (0, 0, 1) and m = 4, so the result is 4. A coordinate
	 * of 64 maps to cell 40, whose planes computeNormals copies from cell 39.
	 */
	static final float sampleHeight(float pX, float pY) {
		pX = Math.min(Math.max(0f, pX), 64f);
		pY = Math.min(Math.max(0f, pY), 64f);
		int x = worldToCell(pX);
		int y = worldToCellY(pY);
		int offset = 0;
		float xp = pX - cellToWorld(x);
		float yp = pY - cellToWorld(y);
		// Upper triangle of the cell uses the second plane
		if (xp + yp > TERRAIN_CELL_SIZE) {
			offset = 4;
		}
		float nx = normals[x][y][0 + offset];
		float ny = normals[x][y][1 + offset];
		float nz = normals[x][y][2 + offset];
		float m = normals[x][y][3 + offset];
		return (m + (pX * -nx - pY * ny)) / nz;
	}

	/**
	 * The level's shade times the up component of the ground triangle's normal under (x, y), so
	 * flat ground gives the full shade and steep slopes less. Needs computeNormals first.
	 */
	static final float sampleShade(float x, float y) {
		int cellX = worldToCell(x);
		int cellY = worldToCellY(y);
		// Uses the same triangle choice as sampleHeight: the far triangle when the offsets within
		// the cell add up to more than 1.6.
		int offset = x - cellToWorld(cellX) + y - cellToWorld(cellY) > TERRAIN_CELL_SIZE ? 4 : 0;
		return shade * normals[cellX][cellY][2 + offset];
	}

	/**
	 * Identical to cellToWorld, since the spacing is the same on both axes.
	 */
	static final float cellToWorldY(int cell) {
		return cell * TERRAIN_CELL_SIZE;
	}

	static final int worldToCellY(float world) {
		return Math.min(Math.max(0, (int) (0.625f * world)), MAP_SIZE);
	}

	/**
	 * With a ground texture set, draws with the ground shader. Otherwise it first zeroes entries
	 * 12 to 14, the translation part of the shared identity matrix, and draws with the lit shader.
	 */
	static final void renderTerrain() {
		if (Game.groundTextureSet != null) {
			ObjectModel.draw(TerrainMap.mesh, Game.groundTextureSet, Shader.groundShader,
					ObjectModel.viewProjectionMatrix, ObjectModel.identityMatrix, null);
		} else {
			ObjectModel.identityMatrix[12] = 0f;
			ObjectModel.identityMatrix[13] = 0f;
			ObjectModel.identityMatrix[14] = 0f;
			ObjectModel.draw(TerrainMap.mesh, Game.groundTexture, Shader.litTextureShader,
					ObjectModel.viewProjectionMatrix, ObjectModel.identityMatrix, null);
		}
	}

	/**
	 * Snaps the point to the nearest-lower sample height, not the interpolated surface.
	 */
	static final void updateZ(float[] point) {
		point[2] = heightAt(point[0], point[1]);
	}

	/**
	 * Half the time the point is placed on the edge y = 0 or y = 64, otherwise on x = 0 or x = 64.
	 * The coordinate along the edge lies between 9.6 and 54.4, which is six cells from each
	 * corner. direction is the outward axis of that edge, for example (0, -1, 0) at y = 0.
	 */
	public static final void randomSpawn(float[] destination, float[] direction) {

		float x, y;
		float dx, dy;

		if (VectorMath.randomFloat() < 0.5f) {
			x = VectorMath.randomFloatInRange(9.6f, 54.4f);
			y = VectorMath.randomIntInRange(0, 1) * 64f;
			if (y == 0f) {
				dx = 0f;
				dy = -1f;
			} else {
				dx = 0f;
				dy = 1f;
			}
		} else {
			x = 64f * VectorMath.randomIntInRange(0, 1);
			y = VectorMath.randomFloatInRange(9.6f, 54.4f);
			if (x == 0f) {
				dx = -1f;
				dy = 0f;
			} else {
				dx = 1f;
				dy = 0f;
			}
		}

		destination[0] = x;
		destination[1] = y;
		updateZ(destination);

		direction[0] = dx;
		direction[1] = dy;
		direction[2] = 0f;
	}

	/**
	 * Clamping to 63.999 instead of 64 keeps worldToCell at 39 (63.999 * 0.625 = 39.999), so the
	 * cell index stays below 40.
	 */
	public static final float clampX(float x) {
		return Math.min(Math.max(0f, x), 63.999f);
	}

	/**
	 * Draws each distant chunk, from last to first, with the texture at the same index.
	 */
	static final void renderChunks() {
		for (int count = chunks.size() - 1; count >= 0; count--) {
			ObjectModel.draw(chunks.get(count), chunkTextures.get(count),
					Shader.foggyTextureShader, ObjectModel.viewProjectionMatrix,
					ObjectModel.identityMatrix, null);
		}
	}

	/**
	 * Runs with no edge margin and no plane rebuild.
	 */
	static final void smoothIterations(int passes) {
		smooth(passes, false, false);
	}

	/**
	 * Sets detail to 0.7 on every sample within 8.192 units; 67.10887 is 8.192 squared. Heights
	 * are not changed.
	 */
	static final void craterAt(float[] position) {
		int x0 = worldToCell(position[0] - 8.192f);
		int x1 = worldToCell(position[0] + 8.192f);
		int y0 = worldToCellY(position[1] - 8.192f);
		int y1 = worldToCellY(position[1] + 8.192f);
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				if (VectorMath.squaredDistance2D(position[0], position[1], cellToWorld(x),
						cellToWorld(y)) < 67.10887f) {
					detail[x][y] = 0.7f;
				}
			}
		}
	}

	/**
	 * Digs a channel from x toward y by stamping cones along the line; each cone only lowers
	 * heights. A cone runs from floorHeight - 4 at its centre up to floorHeight + 3 at its rim.
	 * The centre advances by a fifth of the current radius while isDirectionSameSide holds. x
	 * itself does not move, because start is a copy.
	 */
	static final void carveTrail(float[] x, float[] y) {
		float[] start = x.clone();
		float[] delta = VectorMath.directionBetween(start, y, new float[3]);
		float radius = VectorMath.randomFloatInRange(19.2f, 32f);
		float direction = 0f;
		final float maxDepth = ParticleSystem.floorHeight + 3f;
		final float minDepth = ParticleSystem.floorHeight - 4f;
		while (VectorMath.isDirectionSameSide(y, start, delta)) {
			direction += VectorMath.randomFloatInRange(-1.6f, 1.6f);
			// direction here is a drift of the radius, not a heading. The radius wanders between
			// 19.2 and 32 units, and the drift resets to 0 whenever a limit is hit.
			radius += direction;
			if (radius > 32f) {
				radius = 32f;
				direction = 0f;
			} else if (radius < 19.2f) {
				radius = 19.2f;
				direction = 0f;
			}

			float px = start[0];
			float py = start[1];

			int x0 = worldToCell(px - radius);
			int x1 = worldToCell(px + radius);
			int y0 = worldToCellY(py - radius);
			int y1 = worldToCellY(py + radius);
			float range = maxDepth - minDepth;
			float gradient = range / radius;
			for (int sx = x0; sx <= x1; sx++) {
				for (int sy = y0; sy <= y1; sy++) {
					float sqDist = VectorMath.squaredDistance2D(px, py, cellToWorld(sx),
							cellToWorld(sy));
					if (sqDist <= radius * radius) {
						float dist = FloatMath.sqrt(sqDist);
						// Example: radius 20 and distance 10 give a gradient of 0.35 and a target
						// of floorHeight - 0.5.
						float desiredHeight = minDepth + gradient * dist;
						heights[sx][sy] = Math.min(desiredHeight, heights[sx][sy]);
						// When the height is set to the target, its floor lies 2 below it, so the
						// floor clamp in smooth leaves the sample where it is.
						minHeights[sx][sy] = Math.min(desiredHeight - 2f, minHeights[sx][sy]);
						detail[sx][sy] = 0.7f;
					}
				}
			}

			float interval = radius / 5f;
			// addScaled3D moves start along delta in place.
			VectorMath.addScaled3D(start, delta, interval);
		}
	}

	/**
	 * Half-open: a coordinate of exactly 64 counts as outside.
	 */
	static final boolean inBounds(float x, float y) {
		return x >= 0f && y >= 0f && x < 64f && y < 64f;
	}

	public static final float clampY(float y) {
		return Math.min(Math.max(0f, y), 63.999f);
	}

	/**
	 * For each Terrain instance, every sample inside its polygon lifts the floors of its 3 by 3
	 * neighbourhood to at least 1 below its own height. The box is clipped to 1..39 so that the
	 * neighbourhood indices stay inside the grid.
	 */
	public static final void raiseShadows() {
		for (int count = Terrain.instances.size() - 1; count >= 0; count--) {
			Terrain terrain = (Terrain) Terrain.instances.get(count);
			int x0 = worldToCell(terrain.center[0] - terrain.radius);
			int x1 = worldToCell(terrain.center[0] + terrain.radius);
			int y0 = worldToCellY(terrain.center[1] - terrain.radius);
			int y1 = worldToCellY(terrain.center[1] + terrain.radius);
			x0 = Math.max(x0, 1);
			y0 = Math.max(y0, 1);
			x1 = Math.min(x1, heights.length - 2);
			y1 = Math.min(y1, heights[0].length - 2);
			for (int x = x0; x <= x1; x++) {
				for (int y = y0; y <= y1; y++) {
					if (VectorMath.isPointInPolygon(terrain.segmentCoords[0],
							terrain.segmentCoords[1], cellToWorld(x), cellToWorld(y))) {
						float floor = heights[x][y] - 1f;
						for (int lx = x - 1; lx <= x + 1; lx++) {
							for (int ly = y - 1; ly <= y + 1; ly++) {
								minHeights[lx][ly] = Math.max(floor, minHeights[lx][ly]);
							}
						}
					}
				}
			}
		}
	}

	public static final void clampPosition(float[] position) {
		position[0] = clampX(position[0]);
		position[1] = clampY(position[1]);
	}

	/**
	 * A wider box than inBounds, with 64 units of slack beyond each side of the map.
	 */
	static final boolean isOutOfBounds(float x, float y) {
		return x > 128f || y > 128f || x < -64f || y < -64f;
	}

	/**
	 * A node ends a path if some pathEnds entry equals it, or if it is the last node.
	 */
	public static final boolean isPathEnd(int i) {
		boolean result = false;
		for (int check : pathEnds) {
			if (check == i) {
				result = true;
				break;
			}
		}
		if (i == nodes.size() - 1) {
			result = true;
		}
		return result;
	}

	/**
	 * Steps to the next node of the same path. Links leaving that node are then scanned from
	 * newest to oldest, and each redirects when randomFloat is below 0.5; the first redirect taken
	 * wins. At a path end, i comes back unchanged.
	 */
	public static final int nextLinkedNode(int i) {
		if (!isPathEnd(i)) {
			i++;
			for (int count = links.size() - 1; count >= 0; count--) {
				int[] link = (int[]) links.get(count);
				if (link[0] == i) {
					if (VectorMath.randomFloat() < 0.5f) {
						i = link[1];
						break;
					}
				}
			}
		}
		return i;
	}

	/**
	 * Fills both triangle planes of every cell from its corner heights. It then copies row and
	 * column 39 into index 40 so that lookups at the far edge find data, and finally re-uploads
	 * the mesh.
	 */
	public static final void computeNormals() {
		for (int dx = 0; dx < heights.length - 1; dx++) {
			for (int dy = 0; dy < heights[0].length - 1; dy++) {
				float x0 = TERRAIN_CELL_SIZE * dx;
				float y0 = TERRAIN_CELL_SIZE * dy;
				float h0 = heights[dx][dy];
				float x1 = TERRAIN_CELL_SIZE + x0;
				float h1 = heights[dx + 1][dy];
				float y1 = TERRAIN_CELL_SIZE + y0;
				float h2 = heights[dx][dy + 1];

				// Plane through (x0, y0), (x1, y0) and (x0, y1)
				float nx = (h1 - h2) * y0 + (h2 - h0) * y0 + (h0 - h1) * y1;
				float ny = (x1 - x0) * h0 + (x0 - x0) * h1 + (x0 - x1) * h2;
				float nz = (y0 - y1) * x0 + (y1 - y0) * x1 + (y0 - y0) * x0;

				float length = FloatMath.sqrt(nx * nx + ny * ny + nz * nz);

				normals[dx][dy][0] = nx / length;
				normals[dx][dy][1] = ny / length;
				normals[dx][dy][2] = nz / length;
				float planeXY = normals[dx][dy][0] * x0 + normals[dx][dy][1] * y0;
				// The constant is taken at corner (x0, y0, h0), so n·p equals it everywhere on the
				// plane.
				normals[dx][dy][3] = h0 * normals[dx][dy][2] + planeXY;

				// Plane through (x1, y0), (x1, y1) and (x0, y1)
				float x2 = TERRAIN_CELL_SIZE + x0;
				float h3 = heights[dx + 1][dy + 1];
				// These reduce to ((h2 - h3) * 1.6, (h1 - h3) * 1.6, 1.6 * 1.6).
				nx = (h1 - h3) * y1 + (h3 - h2) * y0 + (h2 - h1) * y1;
				ny = h1 * (x2 - x0) + (x1 - x2) * h2 + h3 * (x0 - x1);
				nz = (y1 - y0) * x2 + (x1 * (y1 - y1) + (y0 - y1) * x0);

				length = FloatMath.sqrt(nx * nx + ny * ny + nz * nz);

				normals[dx][dy][4] = nx / length;
				normals[dx][dy][5] = ny / length;
				normals[dx][dy][6] = nz / length;
				// The constant is taken at corner (x0, y1, h2), which both triangles share.
				normals[dx][dy][7] = x0 * normals[dx][dy][4] + normals[dx][dy][5] * y1
						+ normals[dx][dy][6] * h2;
			}
			// Row 40 has no cell beyond it, so it reuses row 39's planes.
			System.arraycopy(normals[dx][heights[0].length - 2], 0, normals[dx][heights[0].length
					- 1], 0, 8);
		}

		for (int dy = 0; dy < heights[0].length; dy++) {
			System.arraycopy(normals[heights.length - 2][dy], 0, normals[heights.length - 1][dy], 0,
					8);
		}

		uploadBuffer();
	}

	/**
	 * Exact float equality can hold because the floor clamps assign minHeights values directly,
	 * for example in smooth or in stampHill with setMin and zero variation.
	 */
	static final boolean isAtFloor(float x, float y) {
		int ix = worldToCell(x);
		int iy = worldToCellY(y);
		return heights[ix][iy] == minHeights[ix][iy];
	}

	/**
	 * Builds four ever-coarser rings of distant terrain around the map. The heightfield is copied
	 * into the middle of a 205 by 205 grid with 82 samples of padding per side. erodeEdgeX fills
	 * the padding first and erodeEdgeY second, and an adjusted copy of that grid is then cut into
	 * square chunks.
	 */
	static final void buildChunks() {
		float[] bounds = VectorMath.boundsOfPoints(heights);
		// bounds[0] and bounds[1] serve as the lower and upper clamp of the erode walks, with 2
		// extra units of room at the top.
		bounds[1] += 2f;

		float[][] bigHeights = new float[heights.length + 164][heights[0].length + 164];
		for (int cell = 0; cell < heights.length; cell++) {
			System.arraycopy(heights[cell], 0, bigHeights[cell + 82], 82, heights[0].length);
		}
		// The padding walks use a quarter of the map's jitter.
		float jitter = TerrainMap.jitter / 4f;
		erodeEdgeX(bigHeights, heights[0].length + 82, 1, heights.length, bounds[0], bounds[1],
				jitter);
		erodeEdgeX(bigHeights, 82 - 1, -1, heights.length, bounds[0], bounds[1], jitter);
		erodeEdgeY(bigHeights, heights.length + 82, 1, bigHeights[0].length, bounds[0],
				bounds[1], jitter);
		erodeEdgeY(bigHeights, 82 - 1, -1, bigHeights[0].length, bounds[0], bounds[1], jitter);

		int resolution = heights.length;

		chunks.clear();
		chunkTextures.clear();

		chunkTextures.add(Game.distantTerrainTexture);

		float[][] waterHeights = new float[bigHeights.length][bigHeights[0].length];
		for (int x = 0; x < waterHeights[0].length; x++) {
			for (int y = 0; y < waterHeights.length; y++) {
				// Samples above floorHeight are pushed 2 up and the rest 2 down.
				if (bigHeights[y][x] > ParticleSystem.floorHeight) {
					waterHeights[y][x] = bigHeights[y][x] + 2f;
				} else {
					waterHeights[y][x] = bigHeights[y][x] - 2f;
				}
			}
		}
		// On the map's border lines (82 and 122), the adjusted grid is capped at the real terrain.
		// On the lines just outside (81 and 123), it is capped at the terrain plus 0.6 to 1.6.
		for (int x = 82; x < resolution + 82; x++) {
			waterHeights[x][82] = Math.min(waterHeights[x][82], bigHeights[x][82]);
			waterHeights[x][resolution + 82 - 1] = Math.min(waterHeights[x][resolution + 82 - 1],
					bigHeights[x][resolution + 82 - 1]);
			waterHeights[x][82 - 1] = Math.min(waterHeights[x][82 - 1],
					bigHeights[x][82 - 1] + 2f * VectorMath.randomFloatInRange(0.3f, 0.8f));
			waterHeights[x][resolution + 82] = Math.min(
					waterHeights[x][resolution + 82],
					bigHeights[x][resolution + 82] + 2f * VectorMath.randomFloatInRange(0.3f, 0.8f));
		}
		for (int z = 82; z < resolution + 82; z++) {
			waterHeights[82][z] = Math.min(waterHeights[82][z], bigHeights[82][z]);
			waterHeights[resolution + 82 - 1][z] = Math.min(waterHeights[resolution + 82 - 1][z],
					bigHeights[resolution + 82 - 1][z]);
			waterHeights[82 - 1][z] = Math.min(waterHeights[82 - 1][z], bigHeights[82 - 1][z] + 2f
					* VectorMath.randomFloatInRange(0.3f, 0.8f));
			waterHeights[resolution + 82][z] = Math.min(waterHeights[resolution + 82][z],
					bigHeights[resolution + 82][z] + 2f
							* VectorMath.randomFloatInRange(0.3f, 0.8f));
		}

		int chunkWidth;
		float x = 0;
		float y = 0;
		// step is how many samples a ring adds on each side, and cells is its sample spacing.
		// Traced, start/width/spacing go 80/45/1, 78/49/2, 74/57/4 and 2/201/8. x and y move back
		// to -3.2, -6.4, -12.8 and -128, matching each start.
		int[] step = { 2, 2, 4, 72 };
		int[] cells = { 1, 2, 4, 8 };
		chunkWidth = heights.length;
		int start = 82;
		for (int thisStep = 0; thisStep < step.length; thisStep++) {
			int inc = cells[thisStep];
			start -= step[thisStep];
			chunkWidth += step[thisStep] * 2;
			if (thisStep + 1 < step.length) {
				int nextInc = cells[thisStep + 1];
				// Before a ring is cut, its boundary lines at start and start + chunkWidth are
				// resampled by linear interpolation between points spaced like the next ring.
				// Example: in the first ring, x0 = 81 lies between 80 and 82 with lerp 0.5.
				for (int x0 = start; x0 < start + chunkWidth; x0 += inc) {
					int xLeft = start + ((x0 - start) / nextInc) * nextInc;
					int xRight = xLeft + nextInc;
					// Stops once the right-hand sample would fall off the 205-wide grid.
					if (xRight >= waterHeights.length) {
						break;
					}
					float lerp = (float) (x0 - xLeft) / (float) nextInc;
					waterHeights[x0][start] = VectorMath.lerp(waterHeights[xLeft][start],
							waterHeights[xRight][start], lerp);
					waterHeights[x0][start + chunkWidth] = VectorMath.lerp(
							waterHeights[xLeft][start + chunkWidth],
							waterHeights[xRight][start + chunkWidth], lerp);
				}

				for (int y0 = start; y0 < start + chunkWidth; y0 += inc) {
					int yBack = start + ((y0 - start) / nextInc) * nextInc;
					int yForward = yBack + nextInc;
					if (yForward >= waterHeights[0].length) {
						break;
					}
					float lerp = (float) (y0 - yBack) / (float) nextInc;
					waterHeights[start][y0] = VectorMath.lerp(waterHeights[start][yBack],
							waterHeights[start][yForward], lerp);
					waterHeights[start + chunkWidth][y0] = VectorMath.lerp(
							waterHeights[start + chunkWidth][yBack],
							waterHeights[start + chunkWidth][yForward], lerp);
				}
			}
			// Copies rows start to start + chunkWidth - 1, so the far boundary line written above
			// lies just past this chunk.
			float chunkWaterHeights[][] = new float[chunkWidth][chunkWidth];
			for (int z = 0; z < chunkWaterHeights.length; z++) {
				System.arraycopy(waterHeights[z + start], start, chunkWaterHeights[z], 0,
						chunkWaterHeights[0].length);
			}
			x -= TERRAIN_CELL_SIZE * step[thisStep];
			y -= TERRAIN_CELL_SIZE * step[thisStep];
			TerrainChunk chunk = new TerrainChunk();
			chunk.build(chunkWaterHeights, x, y, inc, step[thisStep], step[thisStep],
					Game.distantTerrainTexture.texScale);
			chunks.add(chunk);
			chunkTextures.add(Game.distantTerrainTexture);
		}
	}

	/**
	 * Sizes the path index arrays for count paths and empties nodes; links is kept. Must run
	 * before generatePaths, with count at least the number of vehicles.
	 */
	static final void allocatePaths(int count) {
		pathStarts = new int[count];
		pathEnds = new int[count];
		nodes.clear();
	}

	/**
	 * Must run before any call that reaches uploadBuffer.
	 */
	static final void createRenderer() {
		mesh = new VertexBuffer();
		mesh.buildMapGrid(BASE_HEIGHT + maxRise);
	}

	/**
	 * For each vehicle, starts a path at a random edge point aimed at the centre and traces it.
	 * The path is linked to each earlier path that comes within squared distance 4.5, then the
	 * ground under it is flattened. Node heights are set only at the end, after all flattening,
	 * because smoothPath also changes the ground under earlier paths.
	 */
	static final void generatePaths(final int vehicles) {
		for (int w = 0; w < vehicles; w++) {
			float x, y;
			if (VectorMath.randomFloat() < 0.5f) {
				x = VectorMath.randomFloat() * 64f;
				y = VectorMath.randomIntInRange(0, 1) * 64f;
			} else {
				x = VectorMath.randomIntInRange(0, 1) * 64f;
				y = VectorMath.randomFloat() * 64f;
			}
			float direction = (float) Math.atan2(32f - y, 32f - x);
			Vector3 start = new Vector3(x, y, 0f);
			pathStarts[w] = nodes.size();
			tracePath(w, start, direction, true);

			// Link the new path to earlier paths that pass close by.
			for (int d = 0; d < w; d++) {
				float shortest = Float.MAX_VALUE;
				int bestI, bestJ;
				bestI = bestJ = 0;
				// The pair search skips the last node of each path, since the bounds stop before
				// pathEnds. It compares in 3D using whatever z each node holds at this point.
				for (int i = pathStarts[w]; i < pathEnds[w]; i++) {
					for (int j = pathStarts[d]; j < pathEnds[d]; j++) {
						float dist = VectorMath.squaredDistance3(nodes.get(i).values,
								nodes.get(j).values);
						if (dist < shortest) {
							shortest = dist;
							bestI = i;
							bestJ = j;
						}
					}
				}
				// 4.5 is a squared distance, about 2.12 units. Each link is stored in both
				// directions so nextLinkedNode can cross either way.
				if (shortest < 4.5f) {
					links.add(new int[] { bestI, bestJ });
					links.add(new int[] { bestJ, bestI });
				}
			}
			smoothPath(w, pathStarts[w], true);
		}

		// Places each node 0.1 above the nearest-lower sample.
		for (int count = 0, size = nodes.size(); count < size; count++) {
			nodes.get(count).values[2] = heightAt(nodes.get(count).values[0], nodes.get(count).values[1]) + 0.1f;
		}
	}

	/**
	 * Re-uploads the mesh from the current heights without rebuilding the planes.
	 */
	static final void refresh() {
		uploadBuffer();
	}

	/**
	 * Returns the first node index of a random path; needs pathStarts from allocatePaths.
	 */
	public static final int randomPathStart() {
		int i = VectorMath.randomInt(pathStarts.length);
		return pathStarts[i];
	}

	/**
	 * Traces one ridge line, since the loop runs once, as a 6-unit random walk from a random edge
	 * toward the centre with tracePath's steering. It then walks that line from its end back,
	 * stamping a flat trough 6 below each node's ground, but not below -3. The trough radius
	 * wanders between minRadius and 1.2 times minRadius. Each stamp sets the floor and raises
	 * ParticleSystem.floorHeight; the method always returns true.
	 */
	static final boolean buildRidges() {
		float radius;
		{
			ridges.clear();
			for (int ridge = 0; ridge <= 0; ridge++) {
				float x, y;
				float jitter = VectorMath.randomFloatInRange(0.01f, 0.03f);
				final float maxJitter = jitter * 4f;
				if (VectorMath.randomFloat() < 0.5f) {
					x = VectorMath.randomFloat() * 64f;
					y = VectorMath.randomIntInRange(0, 1) * 64f;
				} else {
					x = VectorMath.randomIntInRange(0, 1) * 64f;
					y = VectorMath.randomFloat() * 64f;
				}
				float direction = (float) Math.atan2(32f - y, 32f - x);
				WeightedVector3 start = new WeightedVector3(x, y, heightAt(x, y));
				float delta = 0f;
				boolean done = false;
				while (!done) {
					ridges.add(start);
					delta += VectorMath.randomFloatInRange(-jitter, jitter);
					delta = VectorMath.clamp(-maxJitter, delta, maxJitter);
					if (direction < 0f) {
						delta = Math.max(delta, jitter);
					}
					if (direction > 1.5707964f) {
						delta = Math.min(delta, -jitter);
					}
					direction += delta;
					float nx = start.values[0] + (FloatMath.cos(direction) * 6f);
					float ny = start.values[1] + (FloatMath.sin(direction) * 6f);
					if (inBounds(nx, ny)) {
						start = new WeightedVector3(nx, ny, heightAt(nx, ny));
					} else {
						done = true;
					}
				}
			}
			float minRadius = VectorMath.randomFloatInRange(4f, 8f);
			float maxRadius = minRadius * 1.2f;
			radius = (maxRadius + minRadius) / 2f;
			// Math.max keeps lift at 0.8 or more.
			float lift = Math.max(0.8f, VectorMath.randomFloatInRange(0.3f, 1.5f));

			float direction = 0f;
			for (int count = ridges.size() - 1; count >= 0; count--) {
				direction += VectorMath.randomFloatInRange(-0.2f, 0.2f);
				radius += direction;
				if (radius > maxRadius) {
					direction = 0f;
					radius = maxRadius;
				} else if (radius < minRadius) {
					direction = 0f;
					radius = minRadius;
				}

				WeightedVector3 stamp = ridges.get(count);
				// Stored for isBlocked.
				stamp.weight = radius;
				// Example: ground 4.0 gives h = -2.0, and with lift 0.8 floorHeight becomes at
				// least -1.2. Ground 2.0 would give -4, which is raised to -3.
				float h = stamp.values[2] - 6f;
				h = Math.max(-3f, h);
				stampHillFlat(stamp.values[0], stamp.values[1], radius, h, true, 0.7f);

				final float floorHeight = h + lift;
				ParticleSystem.floorHeight = Math.max(ParticleSystem.floorHeight, floorHeight);
			}
		}
		smooth(20, false, false);
		return true;
	}

	/**
	 * Unlike generatePaths, this adds no 0.1 offset.
	 */
	static final void updateNodeHeights() {
		for (int count = nodes.size() - 1; count >= 0; count--) {
			updateZ(nodes.get(count).values);
		}
	}

	/**
	 * Builds maxHeights as each sample's height minus 0.35 plus its detail, kept at least 0.01
	 * above its floor. Along every path segment, samples within 2.5 units are then raised to their
	 * height plus up to 1.05, falling linearly to 0 at 2.5. Example: 1 unit from the segment gives
	 * 0.6 * 1.05 = 0.63. Ends by re-uploading the mesh.
	 */
	static final void updateShadows() {
		for (int y = 0; y < heights[0].length; y++) {
			for (int x = 0; x < heights.length; x++) {
				float h = heights[x][y];
				h -= 0.35f;
				h += detail[x][y];
				maxHeights[x][y] = Math.max(h, minHeights[x][y] + 0.01f);
			}
		}
		for (int count = 0; count < pathStarts.length; count++) {
			for (int i = pathStarts[count]; i < pathEnds[count]; i++) {
				Vector3 startV = nodes.get(i);
				Vector3 endV = nodes.get(i + 1);
				float[] start = startV.values;
				float[] end = endV.values;
				float radius = 2.5f;
				// The search circle is centred on the segment midpoint with radius equal to the
				// segment length plus 2.5, which covers every point within 2.5 of the segment.
				radius = VectorMath.distance2(start, end) + radius;
				float x = (start[0] + end[0]) / 2f;
				float y = (start[1] + end[1]) / 2f;
				int x0 = worldToCell(x - radius);
				int x1 = worldToCell(x + radius);
				int y0 = worldToCellY(y - radius);
				int y1 = worldToCellY(y + radius);
				scratchPoint[2] = 0f;
				for (int cellX = x0; cellX <= x1; cellX++) {
					for (int cellY = y0; cellY <= y1; cellY++) {
						if (VectorMath.squaredDistance2D(x, y, cellToWorld(cellX),
								cellToWorld(cellY)) < radius * radius) {
							VectorMath.closestPointOnSegment(cellToWorld(cellX),
									cellToWorld(cellY), start[0], start[1], end[0], end[1],
									scratchPoint);
							// scratchPoint[2] was zeroed above, so the length is taken in the
							// plane; 6.25 is 2.5 squared.
							float distSq = VectorMath.squaredLength3(scratchPoint);
							if (distSq < 6.25f) {
								float dist = FloatMath.sqrt(distSq);
								float height = 2.5f - dist;
								height /= 2.5f;
								maxHeights[cellX][cellY] = Math.max(maxHeights[cellX][cellY], height
										* 1.05f + heights[cellX][cellY]);
							}
						}
					}
				}
			}
		}
		uploadBuffer();
	}

	/**
	 * Writes 41 by 41 vertices with x varying fastest, each as 8 floats: position, two texture
	 * coordinates and the vertex normal. It then rewinds the buffer and uploads it. Heights come
	 * straight from heights, not from the planes.
	 */
	private static final void uploadBuffer() {
		((Buffer) mesh.vertexBuffer).clear();
		// Refilled by computeNormal for every vertex.
		float[] normal = { 1f, 0f, 0f };
		if (Game.groundTextureSet != null) {
			for (int y = 0; y < 41; y++) {
				for (int x = 0; x < 41; x++) {
					final float world_x = cellToWorld(x);
					final float world_y = cellToWorld(y);
					float height = heights[x][y];
					mesh.vertexBuffer.put(world_x);
					mesh.vertexBuffer.put(world_y);
					mesh.vertexBuffer.put(height);
					// With the ground texture set, u is constant and v encodes height: 2 or more at or
					// above maxHeights, otherwise height minus floor capped at 1.
					float u = shade;
					mesh.vertexBuffer.put(u);
					float v;
					// Example: height 4.0 with a maxHeights of 3.9 gives v = 2.1. Height 4.0 with
					// a maxHeights of 4.5 and a floor of 3.8 gives v = 0.2.
					if (height >= maxHeights[x][y]) {
						v = 2f + height - maxHeights[x][y];
					} else {
						v = Math.min(1f, height - minHeights[x][y]);
					}
					mesh.vertexBuffer.put(v);
					computeNormal(x, y, normal);
					mesh.vertexBuffer.put(normal);
				}
			}
		} else {
			for (int y = 0; y < 41; y++) {
				for (int x = 0; x < 41; x++) {
					final float world_x = cellToWorld(x);
					final float world_y = cellToWorld(y);
					float height = heights[x][y];
					mesh.vertexBuffer.put(world_x);
					mesh.vertexBuffer.put(world_y);
					mesh.vertexBuffer.put(height);
					// Without the texture set, u and v follow the world position, scaled by shade.
					float u = world_x * shade;
					mesh.vertexBuffer.put(u);
					float v = world_y * shade;
					mesh.vertexBuffer.put(v);
					computeNormal(x, y, normal);
					mesh.vertexBuffer.put(normal);
				}
			}
		}
		((Buffer) mesh.vertexBuffer).position(0);
		// The buffer was rewound to position 0 just before this upload.
		mesh.uploadVertices();
	}
}
