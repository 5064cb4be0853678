/*
 * Runs the body simulation over the static bodies list. simulate sorts bodies into Game's per-side
 * lists, integrates or settles each body's Verlet points, resolves body pairs through collidePair,
 * runs every Terrain's collide on the body, and removes bodies that leave the map. The keepAbove
 * and collide helpers push a single VerletPoint out of a terrain plane, the heightmap or a box
 * face, then damp its sliding. sweepAgainstBodies finds where a projectile segment first hits a
 * body, and applyBlast scales damage and force by distance. detachBody takes a body out of Game's
 * lists and makes vehicles that targeted it retarget. Every method shares the tempVec scratch
 * arrays.
 */
package org.calretra.gunship;

import android.util.FloatMath;

import java.util.ArrayList;
import java.util.List;

public final class PhysicsEngine {
	/**
	 * Every simulated body. The loops in simulate, applyBlast and the lookups walk it from the
	 * end, so removals during a loop don't skip the entries still to be visited.
	 */
	static final List<PhysicsBody> bodies;
	public static final ArrayList<PhysicsBody> pendingBodies;
	/**
	 * Bodies created through addStaticSurface. They are also in bodies.
	 */
	static final List<PhysicsBody> fixedBodies;
    /**
     * Scratch vectors reused across calls. Each method gives them its own meaning, so a vector is
     * only valid until the next helper that writes it.
     */
    static final float[] tempVecA;
    static final float[] tempVecB;
    static final float[] tempVecC;
    static final float[] tempVecD;
    static final float[] tempVecE;
    static final float[] tempVecF;
    static final float[] tempVecG;
    static final float[] tempVecH;
    static final float[] tempVecI;
    static final float[] tempVecJ;
	
	static {
		pendingBodies = new ArrayList<PhysicsBody>();
		bodies = new ArrayList<PhysicsBody>();
		fixedBodies = new ArrayList<PhysicsBody>();
		tempVecA = new float[3];
		tempVecB = new float[3];
		tempVecC = new float[3];
		tempVecD = new float[3];
		tempVecE = new float[3];
		tempVecF = new float[3];
		tempVecG = new float[3];
		tempVecH = new float[3];
		tempVecI = new float[3];
		tempVecJ = new float[3];
	}
	
	public static final void initialize() {
	}
	
	/**
	 * Calls simulate(false) count times. That path satisfies constraints and then copies current
	 * into previous, so the points settle without picking up any Verlet velocity.
	 */
	static final void runSteps(int count) {
		for (int i=0; i < count; i++) {
			simulate(false);
		}
	}
	
    /**
     * A terrain cell is split into two triangles. If the point's offset inside the cell, x plus y,
     * is above 1.6, the plane is read from entries 4–7, otherwise from 0–3. Each plane is a normal
     * in xyz with its offset in the fourth entry, and depth = normal·point - offset is negative
     * below the plane.
     */
    static final void keepAboveTerrain(VerletPoint p, float friction) {
		int x = TerrainMap.worldToCell(p.current[0]);
		int zx = TerrainMap.worldToCellY(p.current[1]);
		// each cell is split into two triangles, each with its own plane
    	int normalIndex = ((p.current[0] - TerrainMap.cellToWorld(x) +
    			(p.current[1] - TerrainMap.cellToWorldY(zx)) > 1.6F) ? 4 : 0);
    	tempVecF[0] = TerrainMap.normals[x][zx][normalIndex + 0];
    	tempVecF[1] = TerrainMap.normals[x][zx][normalIndex + 1];
    	tempVecF[2] = TerrainMap.normals[x][zx][normalIndex + 2];
    	final float equation = TerrainMap.normals[x][zx][normalIndex + 3];
    	float depth = VectorMath.dot3(p.current, tempVecF) - equation;
    	if (!(depth < 0)) return;
		float[] sep = tempVecF;
		float[] relVel = tempVecE;
    	p.differenceInto(relVel);
		final float relNormalVel = VectorMath.dot3(sep, relVel);
		// The push-out is capped both by the penetration and by how far the normal motion is below
		// 0.02. For example, depth -0.1 with relNormalVel -0.05 gives min(0.1, 0.07) = 0.07.
		float correction = Math.min(-depth, Math.max(0, 0.02F - relNormalVel));
		VectorMath.addScaled3D(p.current, sep, correction);
		// Takes the normal motion plus the correction out of relVel, so the friction below acts
		// mainly on sliding along the plane.
		VectorMath.addScaled3D(relVel, sep, -(relNormalVel + correction));
		final float relLateralVel = VectorMath.length3(relVel);
		// Friction cancels up to -depth * friction of the lateral motion, capped at its length,
		// so sliding can stop but never reverse. The zero check avoids dividing by zero.
		if (relLateralVel != 0) {
			VectorMath.addScaled3D(p.current, relVel,
					-Math.min(-depth * friction, relLateralVel) / relLateralVel);
		}
	}
	
	/**
	 * The point penetrates when z + sampleHeight(x, y) is negative. Only z is corrected, and the
	 * push uses a 0.05 factor on sepVel, against 0.3 in resolveTerrainPenetration.
	 */
	static final void keepAboveHeightmap(VerletPoint p, float baseFriction, float driveVelX,
			float driveVelY, float contactVelCoeff) {
    	float depth = (p.current[2] - 0 + ParticleSystem.sampleHeight(p.current[0], p.current[1]));
    	if (depth < 0) {
    		p.differenceInto(tempVecE);
    		final float sepVel = tempVecE[2];
    		// Example: depth -0.2, contactVelCoeff 0.5 and sepVel -0.1 give correction 0.1. clamp
    		// bounds it with 0 and max(0, 0.12), so the point rises by 0.1.
    		final float correction = (-depth * contactVelCoeff) -
    				Math.max(0, 0.05F * sepVel);
    		final float clamped = VectorMath.clamp(0, correction,
    				Math.max(0, 0.02F - sepVel));
			float[] relVel = tempVecE;
    		p.current[2] += clamped;
    		// Friction acts on x/y motion relative to (driveVelX, driveVelY), not on absolute
    		// motion. Zeroing z leaves only horizontal sliding to damp.
    		relVel[0] -= driveVelX;
    		relVel[1] -= driveVelY;
    		relVel[2] = 0;
			final float relLateralVel = VectorMath.length3(relVel);
			if (relLateralVel != 0) {
				VectorMath.addScaled3D(p.current, relVel,
						-Math.min(-depth * baseFriction, relLateralVel) / relLateralVel);
			}
    	}
	}
	
	/**
	 * Uses the same triangle-plane lookup as keepAboveTerrain, but tests a probe physicalRadius
	 * below the point along z. Only the z term of the plane equation is shifted.
	 */
	static final void collideWithTerrain(VerletPoint p, float baseFriction, float driveVelX,
			float driveVelY, float physicalRadius, float contactVelCoeff) {
		int x = TerrainMap.worldToCell(p.current[0]);
		int zx = TerrainMap.worldToCellY(p.current[1]);
    	int normalIndex = ((p.current[0] - TerrainMap.cellToWorld(x) +
    			(p.current[1] - TerrainMap.cellToWorldY(zx)) > 1.6F) ? 4 : 0);
    	tempVecF[0] = TerrainMap.normals[x][zx][normalIndex + 0];
    	tempVecF[1] = TerrainMap.normals[x][zx][normalIndex + 1];
    	tempVecF[2] = TerrainMap.normals[x][zx][normalIndex + 2];
    	final float equation = TerrainMap.normals[x][zx][normalIndex + 3];
    	float depth = tempVecF[0] * p.current[0] + p.current[1] * tempVecF[1] +
    			(p.current[2] - physicalRadius) * tempVecF[2] - equation;
    	if (!(depth < 0)) return;
    	resolveTerrainPenetration(p, depth, tempVecF, baseFriction, driveVelX, driveVelY, contactVelCoeff);
	}
	
	/**
	 * penetrationDistance must be negative, because both the push and the friction use its
	 * negation. Moving the point along surfaceNormal, with no separate velocity, works because the
	 * Verlet step reads motion from current minus previous.
	 */
	static final void resolveTerrainPenetration(VerletPoint p, float penetrationDistance, float[] surfaceNormal, float baseFriction,
			float driveVelX, float driveVelY, float contactVelCoeff) {
    	p.differenceInto(tempVecE);
		final float sepVel = VectorMath.dot3(surfaceNormal, tempVecE);
		final float correction = -penetrationDistance * contactVelCoeff -
				Math.max(0, 0.3F * sepVel);
		final float clamped = VectorMath.clamp(0, correction,
				Math.max(0, 0.02F - sepVel));
    	VectorMath.addScaled3D(p.current, surfaceNormal, clamped);
		float[] relVel = tempVecE;
		// Friction is measured against the drive velocity, so a point moving with (driveVelX,
		// driveVelY) is not braked.
		relVel[0] -= driveVelX;
		relVel[1] -= driveVelY;
		VectorMath.addScaled3D(relVel, surfaceNormal,
				-(sepVel + clamped));
		final float relLateralVel = VectorMath.length3(relVel);
		if (relLateralVel != 0) {
			VectorMath.addScaled3D(p.current, relVel,
					-Math.min(-penetrationDistance * baseFriction, relLateralVel) / relLateralVel);
		}
	}
	
	/**
	 * Only current moves. previous stays put, so the next Verlet step in simulate counts the
	 * offset as extra motion.
	 */
	static final void advancePoint(VerletPoint p,
			float[] velocity, float timeFactor) {
		float distance = Game.timeStep * timeFactor;
		final float[] position = p.current;
		VectorMath.addScaled3D(position, velocity, distance);
	}
	
	/**
	 * Tests a probe 0.8 below the point. Only if the probe is inside the box is the point checked
	 * against the plane that lies half the box's axis-2 length from its center, on the negative
	 * side of axes[2].
	 */
	static final void collideWithSurface(VerletPoint p, BoxBody surface, float baseFriction, float driveVelX,
			float driveVelY, float contactVelCoeff) {
		float radius = 0.8F;
		float[] aheadParticle = tempVecF;
		VectorMath.addOffset3D(p.current, aheadParticle, 0, 0, -radius);
    	if (!surface.containsPoint(aheadParticle)) return;
		float[] surfaceNormal = surface.axes[2];
		float equation = VectorMath.dot3(surfaceNormal, surface.center) - surface.lengths[2] / 2;
		float mag = p.current[0] * surfaceNormal[0] + p.current[1] * surfaceNormal[1] +
				(p.current[2] - radius) * surfaceNormal[2] - equation;
    	if (!(mag < 0)) return;
    	resolveTerrainPenetration(p, mag, surfaceNormal, baseFriction, driveVelX, driveVelY, contactVelCoeff);
	}
	
	static final void collideWithAll(PhysicsBody body) {
		for (int i=bodies.size() - 1; i >= 0; i--) {
			final PhysicsBody current = bodies.get(i);
			if (current == body) continue;
			collidePair(body, current);
		}
	}
	
	/**
	 * Does not remove the body from bodies: removeBody and removeAt do that first, while
	 * releaseBody leaves the body in the list. Vehicles whose target is this body are made to
	 * retarget.
	 */
	private static final void detachBody(PhysicsBody body, boolean reclaimResources) {
		Game.pendingRemovals.remove(body);
		Game.planeEffects.remove(body);
		Game.markers.remove(body);
		body.destroy(reclaimResources);
		for (int i=bodies.size() - 1; i >= 0; i--) {
			PhysicsBody current = bodies.get(i);
			if (current.getClass() == VerletVehicle.class) {
				VerletVehicle vehicle = (VerletVehicle)current;
				if (vehicle.target == body) {
					vehicle.retarget();
				}
			}
		}
	}
	
	/**
	 * Moves both points by r·(rho/(|r|² + rho) - 0.5), in opposite directions. When |r|² equals
	 * rho, nothing moves. Closer points are pushed apart and farther ones are pulled together.
	 * Example: rho 1 and |r|² 3 give coefficient -0.25, so each point moves a quarter of r toward
	 * the other.
	 */
	static final void separatePoints(VerletPoint p0, VerletPoint p1, float rho) {
		final float rx = p0.current[0] - p1.current[0];
		final float ry = p0.current[1] - p1.current[1];
		final float rz = p0.current[2] - p1.current[2];
		float proximity = rho / (rx*rx + ry*ry + rz*rz + rho);
		float coeff = proximity - 0.5F;
		final float dx = rx * coeff;
		final float dy = ry * coeff;
		final float dz = rz * coeff;
		p0.current[0] += dx;
		p0.current[1] += dy;
		p0.current[2] += dz;
		p1.current[0] -= dx;
		p1.current[1] -= dy;
		p1.current[2] -= dz;
	}
	
	static final void collidePair(PhysicsBody body0, PhysicsBody body1) {
		// Bounding spheres are checked first, and the pair is skipped unless the spheres overlap.
		float distance = body0.getRadius() + body1.getRadius();
		if (!(VectorMath.squaredDistance3(body0.getCenter(),
				body1.getCenter()) < distance * distance)) return;
		
		if (body0.isRigid() && body1.isRigid()) {
			BoxCollision.collide(body0, body1);
			return;
		}
		
		// push the bodies apart horizontally, weighted by mass
    	VectorMath.subtract3(body0.getCenter(), body1.getCenter(), Game.scratchVector);
    	Game.scratchVector[2] = 0;
		float length = VectorMath.length3(Game.scratchVector);
		// Centers stacked vertically have no horizontal axis, so no push is applied.
		if (length == 0) return;
		final float upperAxisMag = 1 / length;
		VectorMath.scale3DInto(Game.scratchVector, upperAxisMag,
				Game.scratchVector);
		float depth = (body0.getRadius() + body1.getRadius() - length);
		// Each body moves by the other's share of the total mass, so the lighter body moves
		// further. Example: masses 3 and 1 with depth 0.4 move body1 by 0.3 and body0 by 0.1.
		if (depth > 0) {
			VectorMath.scale3DInto(Game.scratchVector,
					body0.getMass() / (body1.getMass() + body0.getMass()) * depth,
					tempVecB);
			body1.applyOffset(tempVecB);
			VectorMath.scale3DInto(Game.scratchVector,
					depth * -(body1.getMass() / (body0.getMass() + body1.getMass())),
					tempVecB);
			body0.applyOffset(tempVecB);
		}
	}
	
	/**
	 * True as soon as any body's testPoint accepts the position. Visualization is left off.
	 */
	static final boolean isOccupied(float[] position) {
		for (int i=bodies.size() - 1; i >= 0; i--) {
			if (bodies.get(i).testPoint(position, false)) return true;
		}
		return false;
	}
	
	/**
	 * Returns false if the sphere of the given radius overlaps any body's bounding sphere.
	 */
	static final boolean isClearOf(float[] position, float radius) {
		for (int i=bodies.size() - 1; i >= 0; i--) {
			PhysicsBody current = bodies.get(i);
			float distance = radius + current.getRadius();
			if (VectorMath.squaredDistance3(current.getCenter(), position) <
					(current.getRadius() + radius) * distance) return false;
		}
		return true;
	}
	
	/**
	 * Non-positive ranges do nothing.
	 */
	static final void applyBlast(float[] origin, float rangeMeters,
			float damage, float force) {
		if (rangeMeters <= 0) return;
		for (int i=bodies.size() - 1; i >= 0; i--) {
			// onProjectileHit can remove bodies, so i can be past the end of a list that has
			// shrunk.
			if (i >= bodies.size()) continue;
			PhysicsBody body = bodies.get(i);
			float distance = VectorMath.squaredDistance3(origin,
					body.getCenter());
			if (distance < (body.getRadius() + rangeMeters) *
					(body.getRadius() + rangeMeters)) {
				float intensity = Terrain.castRay(origin, body.getCenter());
				// A body is only hit when Terrain.castRay between origin and center returns at
				// least 1.
				if (!(intensity >= 1.0f)) continue;
				VectorMath.subtract3(origin, body.getCenter(),
						tempVecB);
				float linearDistance = FloatMath.sqrt(distance);
				// When the center sits exactly at the origin, the zero vector becomes (0, 0, 0.01)
				// with length 0.01. After scaling, the blast pushes along +z.
				if (linearDistance == 0) {
					tempVecB[2] = 0.01F;
					linearDistance = 0.01F;
				}
				VectorMath.scale3D(tempVecB,
						1 / linearDistance);
				// Falloff goes from 1 at the body's surface to 0.2 at the blast edge, and bodies
				// the blast center is inside of take the full amount. Example: range 10, radius 1,
				// distance 6 gives 1 - 0.5·0.8 = 0.6.
				float factor = Math.min(Math.max(0, 1.0f - (linearDistance -
						body.getRadius()) / rangeMeters * 0.8F), 1.0f);
				body.onProjectileHit(origin, tempVecB,
						factor * force, factor * damage);
			} else if (body.getClass() == Soldier.class &&
					distance < 16 * (body.getRadius() + rangeMeters) *
					(body.getRadius() + rangeMeters)) {
				if (VectorMath.randomFloat() < 0.6F) {
					((Soldier)body).fleeFrom(origin[0], origin[1]);
				}
			}
		}
    }
	
	static final BoxBody addStaticSurface(float xLen,
			float yLen, float zLen, float[] corner,
			float[] xAxis, float[] yAxis, float density) {
		BoxBody added = addSurface(xLen, yLen, zLen,
				corner, xAxis, yAxis, density);
		fixedBodies.add(added);
		added.isStatic = true;
		return added;
	}
	
	static final BoxBody addSurface(float xLen, float yLen,
			float zLen, float[] corner, float[] xAxis,
			float[] yAxis, float density) {
		BoxBody added = new BoxBody(xLen, yLen, zLen, corner,
				xAxis, yAxis, density);
		bodies.add(added);
		return added;
	}
	
	/**
	 * Removes from the end so that each removeAt index stays valid. Each removed body is destroyed
	 * with reclaimResources true.
	 */
	static final void clearAll() {
		for (int i = bodies.size() - 1; i >= 0; i--) {
			removeAt(i);
		}
		pendingBodies.clear();
	}
	
	static final void removeBody(PhysicsBody body) {
		bodies.remove(body);
		detachBody(body, true);
	}
	
	private static void removeAt(int index) {
		detachBody(bodies.remove(index), true);
	}
	
	static final void drawAll() {
		final int count = bodies.size();
		// count is fixed before the loop, so bodies added during a draw wait until the next call.
		for (int i=0; i < count; i++) {
			final PhysicsBody body = bodies.get(i);
			body.draw();
		}
	}
	
	static final void releaseBody(PhysicsBody body) {
		detachBody(body, false);
	}
	
	/**
	 * Setting previous equal to current clears the body's implicit Verlet velocity.
	 */
	static final void syncPoints(PhysicsBody body) {
		final int pointCount = body.getPointCount();
		final VerletPoint[] points = body.getPoints();
		for (int j=0; j < pointCount; j++) {
			final VerletPoint point = points[j];
			VectorMath.copy3(point.current,
					point.previous);
		}
	}
	
	/**
	 * Corpses are skipped, and distance is measured in x and y only. Halving the squared distance
	 * lets a preferred body 14 away (98) beat another 10 away (100). Returns null if nothing
	 * qualifies.
	 */
	public static final PhysicsBody findNearestBody(List<? extends PhysicsBody> bodies,
			float[] point, Class<?> preferredType) {
		float nearestDistance = Float.POSITIVE_INFINITY;
		PhysicsBody target = null;
		for (int i=bodies.size() - 1; i >= 0; i--) {
			PhysicsBody body = bodies.get(i);
			if (body.getClass() == Soldier.class &&
					((Soldier)body).isCorpse()) continue;
			float distance = VectorMath.squaredDistance2(point,
					body.getCenter());
			// bodies of the given type count as half as far away
			if (body.getClass() == preferredType) {
				distance *= 0.5f;
			}
			if (distance < nearestDistance) {
				target = body;
				nearestDistance = distance;
			} 
		}
		return target;
	}
	
	// Returns the fraction of the segment p0->p1 at which the first body is hit, or 1 if nothing is hit.
	static final float sweepAgainstBodies(float[] p0, float[] p1, boolean visualize, float force, float damage, int spawnSparksCount,
			int displayXpPopupAmount) {
     	// tempVecD runs along the segment. topLeft and a are perpendicular to it, so projecting a
     	// center offset onto them gives its distance from the segment's line.
     	VectorMath.subtract3(p0, p1, tempVecD);
		float[] topLeft = tempVecA;
    	VectorMath.perpendicular2D(tempVecD, topLeft);
    	VectorMath.normalize3(tempVecD);
     	VectorMath.normalize3(topLeft);
     	float[] a = tempVecB;
		float[] b = tempVecC;
    	VectorMath.cross3(topLeft, tempVecD, a);
    	// After normalizing, dividing by the segment length makes a dot product with tempVecD come
    	// out as a fraction of the segment.
    	VectorMath.scale3D(tempVecD, 1 /
    			VectorMath.distance3(p0, p1));
		float firstRejection = 1;
		PhysicsBody closestHit = null;
     	for (int i=bodies.size() - 1; i >= 0; i--) {
     		PhysicsBody body = bodies.get(i);
			VectorMath.subtract3(p0, body.getCenter(), b);
			float m = VectorMath.dot3(topLeft, b);
			float n = VectorMath.dot3(a, b);
			float distanceToMiddle = m*m + n*n;
			float wholeRadius = body.getRadius() *
					body.getRadius();
			// The broad test uses the infinite line. The rigid slab test or the positive-fraction
			// check then limits hits to the segment itself.
			if (distanceToMiddle < wholeRadius) {
	     		if (body.isRigid()) {
	     			final float[] center = body.getCenter();
					final float[][] axes = body.getAxes();
					body.getHalfExtents(tempVecJ);
					VectorMath.subtract3(center, p0, tempVecG);
					VectorMath.subtract3(center, p1, tempVecH);
					float closestRejection = 1;
					// test the segment against both faces of the box along each axis
					for (int j=0; j < 3; j++) {
						// Signed distances of both ends to the face at +half extent along this
						// axis. A change of sign means the segment crosses that face at fraction
						// p0/(p0 - p1), for example 2/(2 + 6) = 0.25.
						final float p0Rejection = VectorMath.dot3(axes[j], tempVecG) -
								tempVecJ[j];
						final float p1Rejection = VectorMath.dot3(axes[j], tempVecH) -
								tempVecJ[j];
						if (p0Rejection * p1Rejection < 0) {
							float currentRejection = Math.abs(p0Rejection / (p0Rejection - p1Rejection));
							if (currentRejection < closestRejection) {
								VectorMath.lerpInto(tempVecG, tempVecH,
										currentRejection, tempVecI);
								float[] culprit = tempVecI;
								// A crossing counts only if the point at that fraction lies within
								// the half extents on the other two axes.
								if (Math.abs(VectorMath.dot3(axes[(j+1) % 3], culprit)) <=
										tempVecJ[(j+1) % 3] &&
										(Math.abs(VectorMath.dot3(axes[(j+2) % 3], culprit)) <=
										tempVecJ[(j+2) % 3])) {
									closestRejection = currentRejection;
								}
							}
						}
						// Adding twice the half extent moves the test to the opposite face on the
						// same axis.
						float invertedTop = p0Rejection + tempVecJ[j] * 2;
						float invertedBottom = p1Rejection + tempVecJ[j] * 2;
						if (invertedTop * invertedBottom < 0) {
							float currentRejection = Math.abs(invertedTop / (invertedTop - invertedBottom));
							if (currentRejection < closestRejection) {
								VectorMath.lerpInto(tempVecG, tempVecH,
										currentRejection, tempVecI);
								float[] culprit = tempVecI;
								if (Math.abs(VectorMath.dot3(axes[(j+1) % 3], culprit)) <=
										tempVecJ[(j+1) % 3] &&
										(Math.abs(VectorMath.dot3(axes[(j+2) % 3], culprit)) <=
										tempVecJ[(j+2) % 3])) {
									closestRejection = currentRejection;
								}
							}
						}
					}
		     		if (closestRejection < firstRejection) {
		     			firstRejection = closestRejection;
		     			closestHit = body;
		     		}
	     		} else {
	     			// For non-rigid bodies, the hit fraction is the projection of the center
	     			// offset onto the segment, accepted only when it is positive and closer than
	     			// any earlier hit.
	     			float currentRejection = VectorMath.dot3(tempVecD, b);
		     		if (currentRejection > 0 && currentRejection < firstRejection) {
		     			firstRejection = currentRejection;
		     			closestHit = body;
		     		}
	     		}
			}
     	}
     	if (firstRejection < 1) {
     		VectorMath.lerpInto(p0, p1, firstRejection, a);
     		if (visualize) {
         		closestHit.testPoint(a, visualize);
     		}
     		// spawnSparksCount only switches sparks on. The call always emits 10 of them, directed
     		// toward the hit body's center at speed 8.
     		if (spawnSparksCount > 0 && (closestHit.getClass() == VerletVehicle.class ||
     				closestHit.getClass() == BoxBody.class)) {
    			VectorMath.subtract3(closestHit.getCenter(),
    					a, b);
    			VectorMath.setLength3(b, 8);
    			SparkSystem.emitSparks(10, a, 0.2F, b,
    					0.7F, TerrainMap.heightAt(a[0], a[1]));
     		}
     		closestHit.onProjectileHit(a, tempVecD, force,
     					damage);
    		if (displayXpPopupAmount > 0) {
    			// Reward only for a hit on side 2. A BoxBody never earns one, and neither does
    			// a dead soldier.
    			if (closestHit.getSide() == 2) {
    				boolean reward = closestHit.getClass() != BoxBody.class;
    				if (closestHit.getClass() == Soldier.class) {
    					reward = !((Soldier)closestHit).isCorpse();
    				}
         			if (reward)
         				Game.showXpPopup(a[0], a[1], a[2] + 4, displayXpPopupAmount, "Direct Hit! ");
     			}
     		}
     		return firstRejection;
     	}
     	return 1;
	}
	
	/**
	 * With oldPositions true, this runs a full Verlet step. With false, it only settles
	 * constraints.
	 */
	static final void simulate(boolean oldPositions) {
		// The per-side lists are rebuilt from scratch on each step. pendingRemovals collects
		// side-2 bodies and planeEffects collects side-0 bodies. markers collects side-2 vehicles
		// in mode 3 or with a raised rig, plus side-2 soldiers that are launching.
		Game.pendingRemovals.clear();
		Game.planeEffects.clear();
  		Game.markers.clear();
	  	for (int i = bodies.size() - 1; i >= 0; i--) {
	  		final PhysicsBody body = bodies.get(i);
	  		final int side = body.getSide();
	  		switch (side) {
	  		case 0:
	  			Game.planeEffects.add(body);
	  			break;
	  		case 2:
	  			Game.pendingRemovals.add(body);
	  			if (body.getClass() == VerletVehicle.class) {
	    			VerletVehicle vehicle = (VerletVehicle)body;
	    			if (vehicle.getMode() == 3 ||
	    					vehicle.isRigRaised()) {
	        			Game.markers.add(vehicle);
	    			}
	  			} else if (body.getClass() == Soldier.class) {
	    			Soldier soldier = (Soldier)body;
	    			if (soldier.isLaunching()) {
	        			Game.markers.add(soldier);
	    			}
	  			}
	  			break;
	  		}
	  	}
		// Gravity as a position change per step: 9 times timeStep squared, applied downward on z.
		final float stepDelta = -9.0F * Game.timeStep * Game.timeStep;
		int index;
	  	for (int i = bodies.size() - 1; i >= 0; i = index - 1) {
	  		// bodies may have been removed during the previous iteration
	  		index = Math.min(i, bodies.size() - 1);
	    	final PhysicsBody body0 = bodies.get(index);
    		final boolean active = body0.isActive();
			final int pointCount = body0.getPointCount();
			final VerletPoint[] points = body0.getPoints();
			if (oldPositions) {
				if (active) {
					// Verlet integration with damping and gravity
					for (int j=0; j < pointCount; j++) {
						final VerletPoint p = points[j];
						VectorMath.copy3(p.current, tempVecA);
						// New position is current + 0.995 × stepScale × (current - previous), so
						// the 0.995 factor bleeds off a little motion on every step.
						p.current[0] += 0.995f * Game.stepScale * (p.current[0] - p.previous[0]);
						p.current[1] += 0.995f * Game.stepScale * (p.current[1] - p.previous[1]);
						p.current[2] += 0.995f * Game.stepScale * (p.current[2] - p.previous[2]) +
								stepDelta;
						VectorMath.copy3(tempVecA, p.previous);
					}
			  		// Constraints run after integration, so links and ground contact correct the
			  		// new positions. update runs even for inactive bodies.
			  		body0.satisfyConstraints(2, true);
				}
				body0.update();
			} else {
	    		body0.satisfyConstraints(3, true);
				for (int j=0; j < pointCount; j++) {
					final VerletPoint p = points[j];
					VectorMath.copy3(p.current, p.previous);
				}
			}
	    	// Each body is only paired with bodies at lower indices, so every pair is handled once
	    	// per step. Pairs where both bodies are inactive are skipped.
	    	for (int j=index - 1; j >= 0; j--) {
	    		final PhysicsBody body1 = bodies.get(j);
	    		if (body1.isActive() || active) {
		    		collidePair(body0, body1);
	    		}
	    	}
			for (int j=Terrain.instances.size() - 1; j >= 0; j--) {
				((Terrain) Terrain.instances.get(j)).collide(body0);
			}
	    	float[] position = body0.getCenter();
			if (!TerrainMap.inBounds(position[0], position[1])) { 
				// A live soldier of side 2 leaving the map counts as a miss before it is removed.
				if (body0.getClass() == Soldier.class &&
						body0.getSide() == 2 &&
						!((Soldier)body0).isCorpse()) {
					KillStats.recordMiss();
				}
				// afterStep below still runs for a body removed here.
				removeAt(index);
			}
			body0.afterStep();
	  	}
	}
}
