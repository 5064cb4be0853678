/*
 * Keeps a global list of destructible blocks and answers ray, point and sphere queries against
 * them. Each block is made of planar Surface segments: a top at index 0, evenly spaced floors,
 * then one vertical wall per footprint edge. create builds a block from footprint coordinates and
 * a VehicleSpec and adds it to instances. carveCircle cuts round holes into segment outlines,
 * drops pieces left without enough support, and removes blocks that have no outline left before
 * calling rebuildMeshes. Drawing is batched per texture through bufferCache, which rebuildMeshes
 * refills from every block and renderAll draws; the static scratch arrays are overwritten by each
 * call.
 */
package org.calretra.gunship;

import android.util.FloatMath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calretra.geometry.Outline;
import org.calretra.geometry.Polygon;

/**
 * Destructible block built from a polygon footprint, with segments laid out as one top surface at
 * 0, segmentCount floors from floorStart up to wallStart, then one wall per footprint edge.
 */
final class Terrain {

	/**
	 * Every live block; queries walk it from the end, carveCircle removes blocks that have no
	 * outline left, and clearAll empties it.
	 */
	public static final List instances = new ArrayList(10);
	
	/**
	 * Holds the candidate hit point of the latest plane crossing tested in castRay.
	 */
	static final float[] scratchPoint = new float[3];
	private static final float[] scratchOut = new float[3];
	private static final float[] scratchNormal = new float[3];
	
	/**
	 * Maps each Texture to the one VertexBuffer shared by all blocks drawing with it.
	 */
	private static final HashMap bufferCache = new HashMap(8);
	/**
	 * Temporary Overlap spans for one top or floor piece against one wall in carveCircle's support
	 * test; cleared after each wall.
	 */
	final static List overlapList = new ArrayList();

	/**
	 * Midpoint of the footprint's bounding box; z is ground height plus half the clearance, so the
	 * block's base sits on the ground.
	 */
	float[] center = new float[3];
	Surface segments[];
	/**
	 * Footprint vertices in world units, [0] holding x and [1] holding y; wall wallStart + i spans
	 * vertex i to the next vertex, wrapping to 0.
	 */
	float[][] segmentCoords;

	/**
	 * Index 0 is the top surface, so floors start at 1.
	 */
	private final int floorStart = 1;
	private final int wallStart;
	final VehicleType kind;
	/**
	 * Bounding-sphere radius used by every broad-phase test, padded by 0.5.
	 */
	final float radius;
	/**
	 * One position per layer, at the foot of each door's centre.
	 */
	final float[][] doors;
	final VertexBuffer meshes[];
	
	/**
	 * Set by carveCircle whenever a hole lands on one of this block's segments.
	 */
	boolean touched = false;
	private int groundTextureOffset = 0;
	
	/**
	 * [0] left, [1] middle, [2] right tile; rebuildMeshes pairs middle with right for the top and
	 * middle with left for walls.
	 */
	final Texture textures[] = new Texture[3];

	private Terrain(final float[] xcoords, final float[] ycoords, final VehicleSpec format) {
		// Must be set before initSegments and findWallFacing, which both index walls from it.
		this.wallStart = this.floorStart + format.segmentCount;
		final float minX = VectorMath.minComponent(xcoords);
		final float maxX = VectorMath.maxComponent(xcoords);
		final float minY = VectorMath.minComponent(ycoords);
		final float maxY = VectorMath.maxComponent(ycoords);
		center[0] = (minX + maxX) / 2.0f;
		center[1] = (minY + maxY) / 2.0f;
		// Half the clearance above ground, so the block spans from ground height to ground height
		// plus clearance.
		center[2] = TerrainMap.heightAt(center[0], center[1]) + format.clearance / 2.0f;
		this.groundTextureOffset = format.spin;
		// Corner of the box at the top face plus 0.5. Example: x 0..8, y 0..6, clearance 5 gives
		// center (4, 3), length sqrt(16 + 9 + 6.25) ≈ 5.59, radius ≈ 6.09.
		this.radius = VectorMath.length3D(maxX - center[0], maxY - center[1],
				format.clearance / 2.0f) + 0.5f;
		kind = format.type;
		initSegments(xcoords, ycoords, format.clearance);
		doors = new float[format.layerCount][3];
		for (int i = 0; i < format.layerCount; i++) {
			Surface chosen;
			if (i == 0) {
				// The first door goes on the wall facing the drag direction; later doors go on
				// random walls and may share one.
				chosen = findWallFacing(format.drag);
			} else {
				chosen = segments[VectorMath.randomIntInRange(wallStart, segments.length - 1)];
			}
			// Keeps the 1.05-wide opening at least 0.1 from both ends of the wall; for width 6,
			// doorX lies in 0.1..4.85 and the opening ends by 5.9.
			final float doorX = VectorMath.randomFloatInRange(0.1f, chosen.width - 1.0500001f - 0.1f);
			if (doors[i] != null) {
				// Records the opening's horizontal midpoint (half of 1.05 is 0.525) at the wall's
				// base.
				chosen.transformPoint(doorX + 0.52500004f, 0.0f, doors[i]);
			}
			// cut an opening out of the chosen segment
			final Polygon door = new Outline();
			// The rectangle starts at local y -1, below the wall's bottom edge, so the cut opens
			// the wall at its base up to height 3.
			door.add(doorX, -1.0);
			door.add(doorX + 1.0500001f, -1.0);
			door.add(doorX + 1.0500001f, 3.0);
			door.add(doorX, 3.0);
			chosen.outline = chosen.outline.subtract(door);
		}
		if (format.ramped) {
			for (int g = wallStart; g < segments.length; g++) {
				segments[g].addStrips(format.rampY, format.rampX, format.lockOffset, format.lockDistance);
			}
		}
		textures[0] = format.appearance.leftTile;
		textures[1] = format.appearance.middleTile;
		textures[2] = format.appearance.rightTile;
		for (final Texture texture : textures) {
			// Makes sure rebuildMeshes finds a cached buffer for every texture this block can draw
			// with.
			ensureBuffer(texture);
		}
		for (final Texture skin : Game.groundTextures) {
			ensureBuffer(skin);
		}
		this.meshes = null;
	}

	// Returns the fraction of the way from begin to finish at which the first surface is hit, 1 if none.
	final static float castRay(final float[] begin, final float[] finish) {
		float closest = 1.0f;
		
		final float[] forward = PhysicsEngine.tempVecD;
		// Uses PhysicsEngine's shared temp vectors, so their previous contents are overwritten.
		VectorMath.subtract3(begin, finish, forward);
		
		final float[] across = scratchNormal;
		VectorMath.perpendicular2D(forward, across);
		
		final float[] horizDir = forward;
		VectorMath.normalize3(horizDir);
		
		final float[] vertDir = across;
		VectorMath.normalize3(vertDir);
		
		final float[] scratchA = PhysicsEngine.tempVecB;
		final float[] scratchB = PhysicsEngine.tempVecC;
		// vertDir and scratchA span the plane perpendicular to the ray, so the two dot products
		// below measure a block center's offset from the ray's line.
		VectorMath.cross3(vertDir, horizDir, scratchA);
		
		VectorMath.scale3D(horizDir, 1.0f / VectorMath.distance3(begin, finish));
		
		for (int q = instances.size() - 1; q >= 0; q--) {
			final Terrain currentTerrain = (Terrain)instances.get(q);
			VectorMath.subtract3(begin, currentTerrain.center, scratchB);
			final float vDot = VectorMath.dot3(vertDir, scratchB);
			final float hDot = VectorMath.dot3(scratchA, scratchB);
			// Broad phase: only blocks whose bounding sphere the infinite ray line passes through
			// are tested surface by surface.
			if (vDot * vDot + hDot * hDot < currentTerrain.radius * currentTerrain.radius) {
				float localClosest = 1.0f;
				for (final Surface section : currentTerrain.segments) {
					if (!section.hasOutline()) {
						continue;
					}
					final float signA = section.planeDistance(begin);
					final float signB = section.planeDistance(finish);
					// Both ends on the same side of the plane means the segment cannot cross it.
					if (signA * signB > 0.0f) {
						continue;
					}
					float denom = 0.0f;
					final float div = signA - signB;
					if (div != 0.0f) {
						// Fraction along the ray where it crosses the plane; plane distances 2 and
						// -6 give 2 / 8 = 0.25. A zero difference leaves 0.
						denom = Math.abs(signA / div);
					}
					if (denom < localClosest) {
						VectorMath.lerpInto(begin, finish, denom, scratchPoint);
						section.projectToPlane(scratchPoint, scratchOut);
						// Cheap rectangle rejection in plane coordinates before the exact outline
						// test.
						if (scratchOut[0] < 0.0f || scratchOut[0] > section.width
								|| scratchOut[1] < 0.0f || scratchOut[1] > section.height) {
							continue;
						}
						if (section.containsPoint(scratchOut[0], scratchOut[1])) {
							localClosest = denom;
						}
					}
				}
				closest = Math.min(closest, localClosest);
			}
		}
		return closest;
	}

	/**
	 * Returns the most recently added block that contains the point, or null if none does.
	 */
	final static Terrain pick(final float x, final float y, final float z) {
		for (int w = instances.size() - 1; w >= 0; w--) {
			final Terrain candidate = (Terrain)instances.get(w);
			if (candidate.isInside(x, y, z)) {
				return candidate;
			}
		}
		return null;
	}

	static final Terrain create(final float[] xcoords, final float[] ycoords, final VehicleSpec info) {
		final Terrain created = new Terrain(xcoords, ycoords, info);
		instances.add(created);
		return created;
	}
	
	/**
	 * Also deletes every cached buffer and empties the cache, so later blocks recreate them
	 * through ensureBuffer.
	 */
	public static final void clearAll() {
		instances.clear();
		for (final VertexBuffer m : (Collection<VertexBuffer>)bufferCache.values()) {
			m.deleteBuffers();
		}
		bufferCache.values().clear();
	}
	
	private final static void ensureBuffer(final Texture skin) {
		// Textures shared by several blocks get only one buffer.
		if (!bufferCache.containsKey(skin)) {
			final VertexBuffer buffer = new VertexBuffer();
			buffer.allocate(false, true, 4, 128, 128);
			bufferCache.put(skin, buffer);
		}
	}
	
	/**
	 * Pushes the body away from a contact; normal is changed in place. The push is capped at 2 /
	 * worldScale, so intensity 1 with worldScale 1 gives 0.5.
	 */
	private final static void steer(final PhysicsBody pb, final float intensity, final float[] normal) {
		final float feel = Math.min(intensity * 0.5f, 2.0f / Game.worldScale);
		// Uses the raw, unnormalized components before normal is rescaled below.
		pb.pushBy(normal[0], normal[1]);
		VectorMath.normalize3(normal);
		// When the caller passes contact minus center, the negated scale points away from the
		// contact.
		VectorMath.scale3D(normal, -feel);
		if (pb.getClass() == VerletVehicle.class) {
			((VerletVehicle)pb).stabilize(normal, 0.3f * Game.worldScale);
			((VerletVehicle)pb).satisfyConstraints(2, false);
		} else {
			pb.applyOffset(normal);
		}
	}
	
	private final float topY() {
		// The last segment is a wall whose height is the full clearance, so this is the block's
		// top; ground 10 and clearance 5 give center z 12.5 and top 15.
		return center[2] + getTopHeight() / 2.0f;
	}
	
	/**
	 * Moves the block vertically by changing each segment's z origin and recomputing its plane;
	 * the footprint stays valid because it is horizontal.
	 */
	final void shift(final float i) {
		center[2] += i;
		for (final Surface section : segments) {
			section.transform[8] += i;
			section.normalizePlane();
		}
	}

	public final boolean collide(final PhysicsBody pb) {
		final float[] sphereCenter = pb.getCenter();
		// Uses 80% of the body's radius for the tests below.
		final float sphereRadius = pb.getRadius() * 0.8f;
		if (VectorMath.squaredDistance3(sphereCenter, center)
				> (this.radius + sphereRadius) * (this.radius + sphereRadius)) {
			return false;
		}
		// A body at or above the top can only rest on it, so walls are not tested and the result
		// stays false.
		if (!(sphereCenter[2] < topY())) {
			if (isOnSurface(sphereCenter[0], sphereCenter[1], sphereCenter[2])) {
				final Surface floor = segments[0];
				// Negative when the body sinks into the top; center z 15.3, top 15 and radius 0.5
				// give -0.2, pushing it up by 0.2.
				final float levitation = sphereCenter[2] - topY() - pb.getRadius();
				if (levitation < 0.0f && floor.containsWorldPoint(sphereCenter)) {
					final float[] impactVector = scratchOut;
					VectorMath.copy3(sphereCenter, impactVector);
					impactVector[2] = topY();
					VectorMath.set3(scratchNormal, 0.0f, 0.0f, -levitation);
					pb.onBulletHit(scratchNormal, impactVector, false);
				}
			}
			return false;
		}
		boolean hit = false;
		int old = 0;
		// old starts at 0, so the first pass pairs the last vertex with vertex 0, matching the
		// wall built for that edge in initSegments.
		for (int i = segmentCoords[0].length - 1; i >= 0; old = i--) {
			final Surface face = segments[wallStart + i];
			if (face.outline == null) {
				continue;
			}
			scratchNormal[2] = 0.0f;
			final boolean inside = VectorMath.closestPointOnSegment(
					sphereCenter[0], sphereCenter[1], segmentCoords[0][i], segmentCoords[1][i],
					segmentCoords[0][old], segmentCoords[1][old], scratchNormal);
			// Penetration depth: the reduced radius minus the distance to the wall edge line.
			final float offset = sphereRadius - VectorMath.length3(scratchNormal);
			if (!(offset > 0.0f)) {
				continue;
			}
			// Near an edge end, or where the wall has a hole at the body, the push comes instead
			// from the outline vertex whose local x is closest to the body.
			if (inside || !face.containsWorldPoint(sphereCenter)) {
				// push away from the outline vertex nearest along the wall
				float bestMetric = Float.MAX_VALUE;
				float u = 0.0f;
				float v = 0.0f;
				final float[] backup = scratchOut;
				final float proj = face.localX(sphereCenter);
				final int sheets = face.outline.getPartCount();
				for (int pCounter = 0; pCounter < sheets; pCounter++) {
					final Polygon p = face.outline.getPart(pCounter);
					for (int e = p.getPointCount() - 1; e >= 0; e--) {
						final float tempU = (float)p.getX(e);
						final float dist = Math.abs(tempU - proj);
						if (dist < bestMetric) {
							bestMetric = dist;
							u = tempU;
							v = (float)p.getY(e);
						}
					}
				}
				face.transformPoint(u, v, backup);
				scratchNormal[0] = backup[0] - sphereCenter[0];
				scratchNormal[1] = backup[1] - sphereCenter[1];
				final float hitIntensity = sphereRadius - VectorMath.length3(scratchNormal);
				if (hitIntensity > 0.0f) {
					steer(pb, hitIntensity, scratchNormal);
				}
				continue;
			}
			// Only plain wall contacts count toward the returned hit flag.
			steer(pb, offset, scratchNormal);
			hit = true;
		}
		return hit;
	}

	public final boolean isInside(final float x, final float y, final float z) {
		return isOnSurface(x, y, z) && z < topY();
	}

	/**
	 * Apart from the bounding-sphere test, z is ignored; isInside adds the below-top check.
	 */
	public final boolean isOnSurface(final float x, final float y, final float z) {
		if (VectorMath.squaredDistance3D(center, x, y, z) > radius * radius) {
			return false;
		}
		return VectorMath.isPointInPolygon(segmentCoords[0], segmentCoords[1], x, y);
	}
	
	public final static void renderAll() {
		// Clears the translation of the shared matrix so batches are drawn without an offset left
		// by another caller.
		ObjectModel.identityMatrix[12] = 0.0f;
		ObjectModel.identityMatrix[13] = 0.0f;
		ObjectModel.identityMatrix[14] = 0.0f;
		for (final Map.Entry entry : (Set<Map.Entry>)bufferCache.entrySet()) {
			final Texture bkt = (Texture)entry.getKey();
			final VertexBuffer v = (VertexBuffer)entry.getValue();
			ObjectModel.drawWithMatrix(v, bkt, Shader.textureShader, ObjectModel.identityMatrix);
		}
	}

	/**
	 * Rewinds all cached buffers, lets every segment that still has an outline write into two of
	 * them, then derives the counts from how far each buffer was filled.
	 */
	public final static void rebuildMeshes() {
		for (final VertexBuffer hand : (Collection<VertexBuffer>)bufferCache.values()) {
			hand.indexBuffer.position(0);
			hand.vertexBuffer.position(0);
			hand.vertexCount = 0;
			hand.indexCount = 0;
		}
		for (int g = instances.size() - 1; g >= 0; g--) {
			final Terrain ter = (Terrain)instances.get(g);
			for (int u = 0; u < ter.segments.length; u++) {
				if (ter.segments[u].hasOutline()) {
					Texture firstTex = ter.textures[1];
					Texture nextTex = ter.textures[0];
					// The top pairs the middle tile with the right tile; walls keep middle with
					// left.
					if (u < ter.floorStart) {
						nextTex = ter.textures[2];
					} else if (u < ter.wallStart) {
						// Rotates ground textures per floor; with groundTextureOffset 2 and three textures,
						// floor 1 gets index 2 and floor 2 gets index 0.
						final int idx = (ter.groundTextureOffset + u - ter.floorStart)
								% Game.groundTextures.length;
						firstTex = Game.groundTextures[idx];
						nextTex = firstTex;
					}
					final VertexBuffer firstBuffer = (VertexBuffer)bufferCache.get(firstTex);
					final VertexBuffer secondBuffer = (VertexBuffer)bufferCache.get(nextTex);
					ter.segments[u].fillBuffers(firstBuffer, firstTex.texScale, secondBuffer, nextTex.texScale);
				}
			}
		}
		for (final VertexBuffer patch : (Collection<VertexBuffer>)bufferCache.values()) {
			// Counts five floats per vertex, so 500 written floats give 100 vertices.
			patch.setVertexCount(patch.vertexBuffer.position() / 5);
			patch.setIndexCount(patch.indexBuffer.position());
		}
	}

	/**
	 * Top and floors share the footprint shifted so its minimum corner is the origin, placed back
	 * at originX, originY; walls get an edge-aligned frame.
	 */
	private final void initSegments(
			final float[] xcoords, final float[] ycoords, final float height) {
		this.segments = new Surface[wallStart + xcoords.length];
		this.segmentCoords = new float[2][xcoords.length];
		VectorMath.copyArray(xcoords, segmentCoords[0]);
		VectorMath.copyArray(ycoords, segmentCoords[1]);
		final float[] movedX = new float[xcoords.length];
		final float[] movedY = new float[xcoords.length];
		final float originX = VectorMath.minComponent(xcoords);
		final float originY = VectorMath.minComponent(ycoords);
		for (int e = 0; e < xcoords.length; e++) {
			movedX[e] = xcoords[e] - originX;
			movedY[e] = ycoords[e] - originY;
		}
		final Surface bottom = new Surface(this, movedX, movedY);
		bottom.transform[0] = 1.0f;
		bottom.transform[1] = 0.0f;
		bottom.transform[2] = 0.0f;
		bottom.transform[3] = 0.0f;
		bottom.transform[4] = 1.0f;
		bottom.transform[5] = 0.0f;
		bottom.transform[6] = originX;
		bottom.transform[7] = originY;
		// The top sits at the block's upper face.
		bottom.transform[8] = center[2] + height / 2.0f;
		bottom.normalizePlane();
		this.segments[0] = bottom;
		for (int cnt = floorStart; cnt < wallStart; cnt++) {
			// Spreads the floors over the height minus 1, starting 1.1 above the base. With height
			// 5, two floors and base 10, floors sit at 11.1 and 13.1 and the top at 15.
			final float sectionLength = (height - 1.0f) / (wallStart - floorStart);
			final Surface section = new Surface(this, movedX, movedY);
			section.transform[0] = 1.0f;
			section.transform[1] = 0.0f;
			section.transform[2] = 0.0f;
			section.transform[3] = 0.0f;
			section.transform[4] = 1.0f;
			section.transform[5] = 0.0f;
			section.transform[6] = originX;
			section.transform[7] = originY;
			section.transform[8] = center[2] - height / 2.0f + 1.1f
					+ sectionLength * (cnt - floorStart);
			section.normalizePlane();
			this.segments[cnt] = section;
		}
		int z1 = 0;
		// z1 starts at 0, so the last wall runs from the last vertex back to vertex 0.
		for (int s = xcoords.length - 1; s >= 0; z1 = s--) {
			final float width = VectorMath.distance2D(
					xcoords[z1], ycoords[z1], xcoords[s], ycoords[s]);
			segments[wallStart + s] = new Surface(this, width, height);
			final float[] tr = segments[wallStart + s].transform;
			// Local x runs along the edge as a unit vector, local y points straight up, and the
			// origin is vertex s at the base.
			tr[0] = xcoords[z1] - xcoords[s];
			tr[1] = ycoords[z1] - ycoords[s];
			tr[2] = 0.0f;
			VectorMath.normalize3(tr);
			tr[3] = 0.0f;
			tr[4] = 0.0f;
			tr[5] = 1.0f;
			tr[6] = xcoords[s];
			tr[7] = ycoords[s];
			tr[8] = center[2] - height / 2.0f;
			segments[wallStart + s].normalizePlane();
		}
	}

	// Cuts a round hole of holeRadius around start into every non-concrete terrain it reaches.
	final static void carveCircle(final float[] start, final float holeRadius,
										  final boolean withDebris, final boolean coarse) {
		boolean prune = false;
		// Iterating from the end lets the remove below drop the current block without skipping the
		// next one.
		for (int rock = instances.size() - 1; rock >= 0; rock--) {
			final Terrain current = (Terrain)instances.get(rock);
			if (current.kind == VehicleType.CONCRETE) {
				continue;
			}
			if (VectorMath.squaredDistance3(current.center, start)
					< (current.radius + holeRadius) * (current.radius + holeRadius)) {
				boolean found = false;
				Surface section;
				for (int z = current.segments.length - 1; z >= 0; z--) {
					section = current.segments[z];
					if (!section.hasOutline()) {
						continue;
					}
					final float dist = section.planeDistance(start);
					// Segments whose plane the sphere does not reach are left alone.
					if (Math.abs(dist) >= holeRadius) {
						continue;
					}
					// Radius of the sphere's cross-section on this plane; holeRadius 2 at distance 1.2
					// gives 1.6.
					final float subRadius = FloatMath.sqrt(holeRadius * holeRadius - dist * dist);
					section.projectToPlane(start, scratchOut);
					// Skips segments whose rectangle the cut circle's bounding box misses.
					if (scratchOut[0] + subRadius < 0.0f
							|| scratchOut[0] - subRadius > section.width
							|| scratchOut[1] + subRadius < 0.0f
							|| scratchOut[1] - subRadius > section.height) {
						continue;
					}
					found = true;
					current.touched = true;
					float bounce = 0.0f;
					if (withDebris) {
						bounce = 0.5f;
					}
					final float offX = scratchOut[0];
					final float offY = scratchOut[1];
					// circle around the impact point with a thin slit running far up
					final Polygon hole = new Outline();
					int segments;
					float base;
					// Coarse holes are squares rotated 45°; otherwise 12 sides starting at a
					// random angle between 75° and 105°.
					if (coarse) {
						segments = 4;
						base = (float)Math.PI / 4f;
					} else {
						segments = 12;
						base = VectorMath.randomFloatInRange(1.3089969f, 1.8325958f);
					}
					float angle = base + 2.0f * (float)Math.PI / segments;
					final float arc = 2.0f * (float)Math.PI / segments;
					// The first three points go up 200 units and back down just beside the start,
					// forming the slit before the circle continues.
					hole.add(FloatMath.cos(base) * subRadius + offX, FloatMath.sin(base)
							* subRadius + offY);
					hole.add(FloatMath.cos(base) * subRadius + offX, 200.0f + offY
							+ FloatMath.sin(base) * subRadius);
					hole.add(FloatMath.cos(base + 0.0001f) * subRadius + offX,
							FloatMath.sin(base + 0.0001f) * subRadius + offY);
					for (int c = 1; c < segments; c++) {
						hole.add(FloatMath.cos(angle) * subRadius + offX,
								FloatMath.sin(angle) * subRadius + offY);
						angle += arc;
					}
					if (bounce > 0.0f) {
						// Debris comes from the part of the outline inside the hole, computed
						// before it is subtracted.
						section.emitParticles(hole.intersect(section.outline), bounce);
					}
					section.outline = section.outline.subtract(hole);
					final Polygon op = section.outline;
					// drop pieces that are no longer held up by enough contact
					for (int g = op.getPartCount() - 1; g >= 0; g--) {
						final Polygon p3 = op.getPart(g);
						final float area = (float)p3.getArea();
						int supportCount;
						float length;
						// A top or floor piece is supported where one of its edges lies within
						// 0.05 of a wall's plane and overlaps that wall's remaining top edge.
						if (z < current.wallStart) {
							supportCount = 0;
							length = 0.0f;
							for (int w = current.wallStart; w < current.segments.length; w++) {
								if (!current.segments[w].hasOutline()) {
									continue;
								}
								final Surface a = current.segments[z];
								final Surface b = current.segments[w];
								final float[] point = new float[3];
								final float[] ebase = new float[3];
								int j = 0;
								a.transformPoint((float)p3.getX(j), (float)p3.getY(j), ebase);
								for (int k = p3.getPointCount() - 1; k >= 0; j = k--) {
									a.transformPoint((float)p3.getX(k), (float)p3.getY(k), point);
									final float d0 = Math.abs(b.planeDistance(ebase));
									final float d1 = Math.abs(b.planeDistance(point));
									if (d0 < 0.05f && d1 < 0.05f) {
										overlapList.add(new Overlap(a, b.localX(ebase),
												b.localX(point)));
									}
									VectorMath.copyArray(point, ebase);
								}
								float score = 0.0f;
								for (int e = b.outline.getPartCount() - 1; e >= 0; e--) {
									final Polygon pe = b.outline.getPart(e);
									j = pe.getPointCount() - 1;
									for (int r = 0; j >= 0; r = j--) {
										if (Math.abs(pe.getY(j) - b.height) < 0.05f
												&& Math.abs(pe.getY(r) - b.height) < 0.05f) {
											final float e0 = (float)Math.min(pe.getX(j), pe.getX(r));
											final float e1 = (float)Math.max(pe.getX(j), pe.getX(r));
											for (int o = overlapList.size() - 1; o >= 0; o--) {
												final Overlap q = (Overlap)overlapList.get(o);
												score += Math.max(Math.min(e1, q.to)
														- Math.max(e0, q.from), 0.0f);
											}
										}
									}
								}
								overlapList.clear();
								if (score > 0.0f) {
									supportCount++;
									length += score;
								}
							}
							// Needs two supporting walls and enough contact length. Area 12 on a 6
							// by 4 segment needs 4 * 12 / 4 * 0.2 = 2.4.
							if (length < 4.0f * area
									/ Math.min(section.width, section.height) * 0.2f || supportCount < 2) {
								Surface.removePiece(section, p3);
							}
						} else {
							// Wall pieces instead need contact along the bottom edge, local y near
							// 0.
							int prev = 0;
							float hbase = 0.0f;
							for (int r = p3.getPointCount() - 1; r >= 0; prev = r--) {
								if (Math.abs(p3.getY(r)) < 0.01f && Math.abs(p3.getY(prev)) < 0.01f) {
									hbase += Math.abs((float)Math.min(p3.getX(r), p3.getX(prev))
											- (float)Math.max(p3.getX(r), p3.getX(prev)));
								}
							}
							// Area 10 on a wall of height 5 needs at least 0.66 of base contact.
							if (hbase < area / section.height * 0.33f) {
								Surface.removePiece(section, p3);
							}
						}
					}
					// An empty outline becomes null so other checks treat the segment as gone.
					if (section.outline != null && section.outline.isEmpty()) {
						section.outline = null;
					}
				}
				if (!found) {
					continue;
				}
				boolean anyLeft = false;
				for (int level = current.segments.length - 1; level >= 0; level--) {
					if (current.segments[level].outline != null) {
						anyLeft = true;
						break;
					}
				}
				if (!anyLeft) {
					instances.remove(current);
				}
				// Meshes are rebuilt once, after all blocks are carved.
				prune |= found;
			}
		}
		if (prune) {
			rebuildMeshes();
		}
	}

	private final Surface findWallFacing(final float angle) {
		// Compares each wall's edge direction with the direction rotated 90°; angle 0 picks the
		// wall whose edge runs most nearly along +y.
		final float cos = FloatMath.cos(angle + (float)Math.PI / 2f);
		final float sin = FloatMath.sin(angle + (float)Math.PI / 2f);
		float closest = Float.NEGATIVE_INFINITY;
		Surface found = null;
		for (int e = wallStart; e < segments.length; e++) {
			final Surface patch = segments[e];
			final float dp = VectorMath.dot2D(patch.transform[0], patch.transform[1], cos, sin);
			if (dp > closest) {
				closest = dp;
				found = patch;
			}
		}
		return found;
	}
	
	final float getTopHeight() {
		return segments[segments.length - 1].height;
	}
	
	public final Surface getBodySegment() {
		// Returns the lowest floor.
		return segments[floorStart];
	}

}
