/*
 * Simulates a box as eight Verlet particles. The constructor places them at the corners, working
 * from a corner point, two direction vectors and three side lengths. satisfyConstraints pulls them
 * back toward box shape with 24 distance springs, then recomputes center and axes from the
 * particles. onProjectileHit and onBulletHit nudge particles when something hits the box, and
 * BoxCollision reuses onBulletHit to push overlapping boxes apart. afterStep tracks how far the
 * center moves to decide whether the box is active, and testPoint can replace the box with two
 * smaller boxes cut across its longest side.
 */
package org.calretra.gunship;

import android.util.FloatMath;

/**
 * Box simulated as eight particles held in shape by distance springs; center and axes are
 * re-derived from the particles after each spring pass. lengths holds the full side lengths given
 * to the constructor, and getHalfExtents halves them.
 */
class BoxBody implements PhysicsBody {
	
	final float[] lengths = new float[3];
	/**
	 * Overwritten by the constructor's density argument; getMass multiplies it by the full volume.
	 */
	float density = 10f;
	/**
	 * Corner layout set by the constructor: 0 is the given corner and 3 lies along the x side. 1
	 * and 2 are 0 and 3 shifted along the cross-product side, and 4 to 7 are 0 to 3 shifted along
	 * the yAxis side.
	 */
	VerletPoint[] particles = new VerletPoint[8];
	/**
	 * center is recomputed at the end of every satisfyConstraints; prevCenter keeps the value from
	 * the last afterStep so the distance moved per step can be measured.
	 */
	float[] center = new float[3], prevCenter = new float[3]; 
	/**
	 * Bounding-sphere radius that containsPoint and testPoint check before their per-axis tests.
	 */
	float radius;
	/**
	 * Unit directions recomputed together with center; axes[i] pairs with lengths[i] in the point
	 * tests and in BoxCollision.
	 */
	final float[][] axes = new float[3][3];
	/**
	 * Decaying sum of center movement kept by afterStep; isActive compares it with 0.1.
	 */
	float restTime = 0f;
	/**
	 * Selects the larger terrain offset in satisfyConstraints and static surfaces when testPoint
	 * splits the box; isMovable returns its negation.
	 */
	boolean isStatic = false;
	
	BoxBody(float xLen, float yLen, float zLen, float[] corner, float[] xAxis, float[] yAxis, float density) {
		lengths[0] = xLen;
		lengths[1] = yLen;
		lengths[2] = zLen;
		// Half of the box's space diagonal: for sides 2, 2 and 1 it is sqrt(1 + 1 + 0.25) = 1.5.
		radius = FloatMath.sqrt(xLen*xLen/4f + yLen*yLen/4f + zLen*zLen/4f);
		this.density = density;
		for (int i = 0; i < particles.length; ++i)
			particles[i] = new VerletPoint();

		// point 0 at the given corner
		VectorMath.copy3(corner, particles[0].current);
		// points along side 1 (xAxis)
		VectorMath.scale3DInto(xAxis, xLen, tmp);
		// tmp is static and shared by every box, so its content only holds within one call; here
		// it is xAxis scaled to the x length.
		VectorMath.add3(corner, tmp, particles[3].current);
		// points along side 2 (cross product of xAxis and yAxis)
		VectorMath.cross3(xAxis, yAxis, tmp);
		// The side from 0 to 1 comes from the cross product, so it is perpendicular to both given
		// axes; setLength3 gives it the y length.
		VectorMath.setLength3(tmp, yLen);
		VectorMath.add3(particles[0].current, tmp, particles[1].current);
		VectorMath.add3(particles[3].current, tmp, particles[2].current);
		// points along side 3 (yAxis)
		VectorMath.scale3DInto(yAxis, zLen, tmp);
		// Shifting the first four points along yAxis by zLen builds the opposite face.
		for (int i = 0; i < 4; ++i)
			VectorMath.add3(particles[i].current, tmp, particles[i+4].current);
		
		// Ten passes pull the corners into spring shape and lift them above terrain, and also fill
		// center and axes for the first time.
		satisfyConstraints(10, true);
		
		// Verlet motion is current minus previous, so copying current into previous starts the box
		// at rest after the passes moved its points.
		for (int i = 0; i < 8; ++i)
			VectorMath.copy3(particles[i].current, particles[i].previous);
		
		VectorMath.copy3(this.center, this.prevCenter);
		// Above the 0.1 threshold of isActive, so a new box starts active; at rest it decays by
		// 0.98 per afterStep and falls below 0.1 after 35 steps (0.2 × 0.98^35 ≈ 0.099).
		restTime = 0.2f;
	}
	
	private final static float[] tmp = new float[3];
	
	/**
	 * Every caller passes a squared length (for example lengths[1]*lengths[1]), so separatePoints
	 * receives squared distances.
	 */
	private final void addSpring(int i, int j, float targetDist) {
		PhysicsEngine.separatePoints(particles[i], particles[j], targetDist);
	}
	
	@Override
	public final void satisfyConstraints(int passes, boolean collideWithGround) {				
		// Squares of the three sides and, below, of the three face diagonals; these are the values
		// the springs receive.
		final float xwdiff = lengths[0]*lengths[0]; 
		final float yldiff = lengths[1]*lengths[1];
		final float zhdiff = lengths[2]*lengths[2];
		final float xwzhdiff = xwdiff + zhdiff;
		final float xwyldiff = xwdiff + yldiff;

		// Terrain is applied once before the spring passes, not between them; the offset is 300
		// for static boxes and 80 otherwise, both times Game.worldScale.
		if (collideWithGround) {
			final float y = isStatic ? 300f : 80f;
			for (int i = 0; i < 8; ++i)
				PhysicsEngine.keepAboveTerrain(particles[i], Game.worldScale*y);
		}
		// Runs the springs that many passes; with 0 they are skipped but center and axes are still
		// recomputed.
		for (int a = 0; a < passes; ++a) {
			// The first eight springs are the edges of face 0-1-5-4 and of face 3-2-6-7,
			// alternating y and z sides.
			addSpring(0, 1, yldiff);
			addSpring(1, 5, zhdiff);
			addSpring(5, 4, yldiff);
			addSpring(4, 0, zhdiff);
			
			addSpring(3, 2, yldiff);
			addSpring(2, 6, zhdiff);
			addSpring(6, 7, yldiff);
			addSpring(7, 3, zhdiff);
			
			final float yldiffzhdiff = yldiff + zhdiff;
			// Diagonals of those two faces, each with squared length yl + zh.
			addSpring(1, 4, yldiffzhdiff);
			addSpring(0, 5, yldiffzhdiff);
			addSpring(2, 7, yldiffzhdiff);
			addSpring(3, 6, yldiffzhdiff);
			
			// *** spans
			
			addSpring(0, 3, xwdiff);
			addSpring(1, 2, xwdiff);
			addSpring(5, 6, xwdiff);
			addSpring(4, 7, xwdiff);
	
			// Diagonals of the four faces containing an x side: 1-6, 5-2, 0-7 and 4-3 span x and
			// z, while 4-6, 5-7, 1-3 and 0-2 span x and y. With the 12 edges this gives 24
			// springs, none along the body diagonals.
			addSpring(1, 6, xwzhdiff);
			addSpring(5, 2, xwzhdiff);
			addSpring(0, 7, xwzhdiff);
			addSpring(4, 3, xwzhdiff);
			
			addSpring(4, 6, xwyldiff);
			addSpring(5, 7, xwyldiff);
			addSpring(1, 3, xwyldiff);
			addSpring(0, 2, xwyldiff);
		}

		// Points 0 and 6, and 2 and 4, are opposite corners, so the mean of the four is the shared
		// midpoint of two body diagonals, the box center.
		VectorMath.add3(particles[4].current, particles[2].current, center);
		VectorMath.add3(particles[6].current, center, center);
		VectorMath.add3(particles[0].current, center, center);
		VectorMath.scale3D(center, 0.25f);
		
		final float[][] a = axes;
		
		// a[1] sums the four edges parallel to side 0-1 and a[2] the four parallel to side 4-0,
		// averaging out shear between faces. a[0] is their cross product and lies along the x
		// side, so axes[i] goes with lengths[i].
		VectorMath.subtract3(particles[1].current, particles[0].current, a[1]);
		VectorMath.addDifference3(particles[3].current, particles[2].current, a[1]);
		VectorMath.addDifference3(particles[4].current, particles[5].current, a[1]);
		VectorMath.addDifference3(particles[7].current, particles[6].current, a[1]);
		VectorMath.subtract3(particles[0].current, particles[4].current, a[2]);
		VectorMath.addDifference3(particles[1].current, particles[5].current, a[2]);
		VectorMath.addDifference3(particles[2].current, particles[6].current, a[2]);
		VectorMath.addDifference3(particles[3].current, particles[7].current, a[2]);
		VectorMath.cross3(a[2], a[1], a[0]);
				
		// All three end at unit length, which the projections in containsPoint, testPoint and
		// BoxCollision rely on.
		VectorMath.normalize3(a[0]);
		VectorMath.normalize3(a[1]);
		VectorMath.normalize3(a[2]);
	}

	@Override
	public final void applyOffset(float[] offset) {
		// Moves current positions only; center and axes stay stale until the next
		// satisfyConstraints.
		for (int i = 0; i < 8; ++i) {
			VerletPoint p = particles[i];
			VectorMath.add3(p.current, offset, p.current);
		}
	}

	@Override
	public final void onProjectileHit(float[] position, float[] direction, float impulse, float bluntness) {
		// A zero impulse does nothing; otherwise imp is impulse per unit mass.
		if (impulse == 0f)
			return;
		final float imp = impulse / getMass();
		float sum = 0f;
		// Inverse-distance weighting: each point's share of imp is proportional to 1/d. If the hit
		// position coincides with a particle, that particle alone gets the whole imp and the
		// method returns without constraint passes.
		for (int i = 0; i < 8; ++i) {
			VerletPoint pp = particles[i];
			final float d = VectorMath.distance3(pp.current, position);
			if (d == 0f) {
				PhysicsEngine.advancePoint(pp, direction, imp);
				return;
			}
			sum += 1f / d;
		}
		
		// Dividing by the weight sum makes the eight scales add up to imp; with all points at
		// equal distance each gets imp/8.
		final float mult = imp / sum;
		for (int i = 0; i < 8; ++i) {
			VerletPoint pp = particles[i];
			float scale = mult / VectorMath.distance3(pp.current, position);
			PhysicsEngine.advancePoint(pp, direction, scale);
		}
		
		// Two passes restore the shape after the uneven pushes.
		satisfyConstraints(2, true);
	}
		
	/**
	 * Static scratch for onBulletHit, shared by every box.
	 */
	private final static float[] weights = new float[8];
	private final static float[] distances = new float[8];
	
	@Override
	public final void onBulletHit(float[] direction, float[] opp, boolean isDry) {
		// tempVecF becomes the unit hit direction, while direction keeps its length because it is
		// what gets added to positions.
		VectorMath.copy3(direction, PhysicsEngine.tempVecF);
		VectorMath.normalize3(PhysicsEngine.tempVecF);
		float f = 0f;
		float farthest = Float.MIN_VALUE;
		float near = Float.MAX_VALUE;
		for (int i = 0; i < 8; ++i) {
			VerletPoint p = particles[i];
			VectorMath.subtract3(opp, p.current, tmp);
			// distances[i] is how far along the direction the particle lies from opp; near and
			// farthest bound these values for the falloff below.
			distances[i] = Math.abs(VectorMath.dot3(tmp, PhysicsEngine.tempVecF));
			near = Math.min(near, distances[i]);
			farthest = Math.max(farthest, distances[i]);
			
			// Removing the along-direction part leaves the perpendicular offset from the line
			// through opp, and the weight is its inverse, so particles near the line get most. A
			// particle exactly on the line takes the full direction and ends the method.
			final float d = VectorMath.dot3(tmp, PhysicsEngine.tempVecF);
			VectorMath.addScaledFrom(tmp, PhysicsEngine.tempVecF, -d, tmp);
			final float len = VectorMath.length3(tmp);
			if (len == 0f) {
				VectorMath.add3(p.current, direction, p.current);
				return;
			}
			weights[i] = 1f / len;
			f += weights[i];
		}
		// After dividing by f the weights add up to 1; total re-divides by their float sum to
		// absorb rounding.
		float total2 = 0f;
		for (int i = 0; i < 8; ++i) {
			weights[i] /= f;
			total2 += weights[i];
		}
		final float total = 1f / total2;
		
		final float pushPlaneBy = Game.worldScale * 0.2f;
		float[] dv = PhysicsEngine.tempVecE;
		final float y = 40000f;
		
		for (int i = 0; i < 8; ++i) {
			VerletPoint p = particles[i];
			p.differenceInto(dv);
			// d is the component of the particle's difference vector along the hit direction;
			// particles with d below pushPlaneBy are moved by their weighted share of direction.
			final float d = VectorMath.dot3(dv, PhysicsEngine.tempVecF);
			if (d < pushPlaneBy)
				VectorMath.addScaled3D(p.current, direction, weights[i] * total);
			if (isDry) {
				// keep only the part of the movement perpendicular to the direction
				VectorMath.addScaled3D(dv, PhysicsEngine.tempVecF, -d);
				final float len = VectorMath.length3(dv);
				if (len != 0f) {
					float distance = 0f;
					float absD = Math.abs(d);
					// Correction length: at least 0.02, otherwise |d| × 40000, and then capped at
					// len. For len 0.01 and a tiny d: max gives 0.02, min gives 0.01.
					distance = Math.max(0.02f, absD * y);
					// length to move out
					
					float adjustedWeight = weights[i];
					adjustedWeight *= total;
					
					final float dist = distances[i]; 
					// Linear falloff along the hit direction: the particle nearest opp keeps its
					// full weight, the farthest gets 0, and one halfway gets half.
					adjustedWeight *= 1f - (dist - near) / (farthest - near);
					
					distance = Math.min(distance, len);
					// dv/len is a unit vector, so the particle moves against its perpendicular
					// motion by distance × adjustedWeight.
					VectorMath.addScaled3D(p.current, dv, (-distance * adjustedWeight)/len);
				}
			}
		}
	}

	@Override
	public final void pushBy(float dx, float dy) {
	}

	@Override
	public final void destroy(boolean inCollisionEvent) {
		// Only removes the box from fixedBodies; its particles and fields are left as they are.
		PhysicsEngine.fixedBodies.remove(this);
	}

	@Override
	public final float[][] getAxes() {
		// Returns the live array, so holders see later updates from satisfyConstraints.
		return axes;
	}

	@Override
	public final float getRadius() {
		return radius;
	}

	@Override
	public final float[] getCenter() {
		// Live array as well, rewritten by every satisfyConstraints.
		return center;
	}

	/**
	 * Rejects by bounding sphere first, then projects center − opp onto each unit axis and
	 * compares the result with half the side. It relies on center and axes from the last
	 * satisfyConstraints.
	 */
	public final boolean containsPoint(float[] opp) {
		boolean bl = true;
		if (VectorMath.squaredDistance3(center, opp) > radius*radius) {
			bl = false;
		} else {			
			VectorMath.subtract3(center, opp, tmp);
			float d = VectorMath.dot3(axes[0], tmp);
			// lengths are full side lengths, so times 0.5 is the half-extent; the third axis gets
			// 0.2 of extra slack.
			if (Math.abs(d) > lengths[0] * 0.5d) {
				bl = false;
			} else {
				d = VectorMath.dot3(axes[1], tmp);
				if (Math.abs(d) > lengths[1] * 0.5d) {
					bl = false;
				} else {
					d = VectorMath.dot3(axes[2], tmp);
					if (Math.abs(d) > lengths[2] * 0.5d + 0.2f) {
						bl = false;
					}
				}
			}
		}
		
		return bl;
	}

	@Override
	public boolean testPoint(float[] opp, boolean shouldSplit) {
		boolean containsPoint = true;
		if (VectorMath.squaredDistance3(center, opp) > radius*radius) {
			containsPoint = false;
		} else {			
			VectorMath.subtract3(center, opp, tmp);
			final float d0 = VectorMath.dot3(axes[0], tmp);
			final float d1 = VectorMath.dot3(axes[1], tmp);
			final float d2 = VectorMath.dot3(axes[2], tmp);
			final float r = 0.51f;
			if (!(Math.abs(d0) <= lengths[0]*r && Math.abs(d1) <= lengths[1]*r && Math.abs(d2) <= lengths[2]*r)) {
				containsPoint = false;
			} else {
				if (shouldSplit) {
					// Cuts across the longest side; on ties the lower index wins.
					int j = 0;
					if (lengths[1] > lengths[j])
						j = 1;
					if (lengths[2] > lengths[j])
						j = 2;
					// The box is removed before its replacements are added, but its own fields are
					// still read below.
					PhysicsEngine.removeBody(this);
					float dj = 0f;
					switch (j) {
					case 0:
						dj = d0;
						break;
					case 1:
						dj = d1;
						break;
					case 2:
						dj = d2;
						break;
					}
					
					// corner is the point at minus half extent on every axis, the same role
					// particle 0 has in the constructor, since the new boxes get axes[0] as xAxis
					// and axes[2] as yAxis.
					float[] corner = new float[3];
					VectorMath.addScaled3DInto(center, axes[0], -lengths[0]/2f, corner);
					VectorMath.addScaled3D(corner, axes[1], -lengths[1]/2f );
					VectorMath.addScaled3D(corner, axes[2], -lengths[2]/2f );
					
					// dj is center − opp projected on axis j: with lengths[j] = 10 and dj = 2,
					// size0 = 7 and size1 = 3.
					final float size0 = lengths[j] * (0.5f) + dj;
					final float size1 = lengths[j] - size0;
					float[] size = new float[3];
					BoxBody box0 = null;
					// Pieces shorter than 2 along the cut side are dropped, so a cut near an end
					// leaves one box or none.
					if (size0 >= 2f) {
						VectorMath.copy3(lengths, size);
						size[j] = size0;
						if (isStatic)
							box0 = PhysicsEngine.addStaticSurface(size[0], size[1], size[2], corner, axes[0], axes[2], density);
						else
							box0 = PhysicsEngine.addSurface(size[0], size[1], size[2], corner, axes[0], axes[2], density);
						box0.satisfyConstraints(5, true);
						PhysicsEngine.syncPoints(box0);
					} 
					if (size1 >= 2f) {
						// The second piece starts where the first ends, size0 along axis j from
						// the corner.
						VectorMath.addScaled3D(corner, axes[j], size0);
						VectorMath.copy3(lengths, size);
						size[j] = size1;
						BoxBody box1;
						if (isStatic)
							box1 = PhysicsEngine.addStaticSurface(size[0], size[1], size[2], corner, axes[0], axes[2], density);
						else
							box1 = PhysicsEngine.addSurface(size[0], size[1], size[2], corner, axes[0], axes[2], density);
						box1.satisfyConstraints(5, true);
						if (box0 != null) {
							// When both pieces exist, three rounds of collide with two constraint
							// passes each push apart their overlap before syncing.
							for (int a = 0; a < 3; ++a) {
								BoxCollision.collide(box0, box1);
								box0.satisfyConstraints(2, true);
								box1.satisfyConstraints(2, true);
							}
							PhysicsEngine.syncPoints(box0);
						}
						PhysicsEngine.syncPoints(box1);
					}
				}
			}
		}
		
		return containsPoint;
	}

	@Override
	public final void update() { }

	@Override
	public final boolean isActive() {
		return restTime > 0.1f; 
	}

	@Override
	public final float getMass() {
		// Density times full volume: sides 2, 2 and 1 at density 10 give 40.
		return density * lengths[0] * lengths[1] * lengths[2];
	}

	@Override
	public final void getHalfExtents(float[] dim) {
		VectorMath.scaledCopy3(this.lengths, dim, 0.5f);
	}

	@Override
	public boolean isRigid() {
		return true;
	}

	@Override
	public boolean isMovable() {
		return !isStatic;
	}

	@Override
	public int getSide() {
		return 1;
	}

	@Override
	public boolean afterStep() {
		final boolean wasActive = isActive();
		// Exponential decay of distance moved: steady motion of 0.01 per step settles at 0.01 /
		// 0.02 = 0.5.
		restTime = restTime * 0.98f + VectorMath.distance3(prevCenter, center);
		VectorMath.copy3(center, prevCenter);
		
		// a body that stays at rest loses its remaining velocity
		if (!wasActive && !isActive()) {
			for (VerletPoint p : particles) {
				VectorMath.copy3(p.current, p.previous);
			}
		}
		// True only on the step where an inactive body becomes active.
		return !wasActive && isActive();
	}

	@Override
	public final float draw() {
		// build the model matrix from the box's axes, size and center
		final float M[] = ObjectModel.rotationMatrix;
		// Bottom row of a column-major 4×4 matrix; offset 12 takes the translation below.
		M[11] = M[7] = M[3] = 0f;
		M[15] = 1f;
		
		// Columns at offsets 4 and 8 get the same summed edge vectors that satisfyConstraints uses
		// for axes[1] and axes[2].
		VectorMath.subtract3(particles[1].current, particles[0].current, tmp);
		VectorMath.addDifference3(particles[3].current, particles[2].current, tmp);
		VectorMath.addDifference3(particles[4].current, particles[5].current, tmp);
		VectorMath.addDifference3(particles[7].current, particles[6].current, tmp);
		VectorMath.copyAt(tmp, M, 4);
		
		VectorMath.subtract3(particles[0].current, particles[4].current, tmp);
		VectorMath.addDifference3(particles[1].current, particles[5].current, tmp);
		VectorMath.addDifference3(particles[2].current, particles[6].current, tmp);
		VectorMath.addDifference3(particles[3].current, particles[7].current, tmp);
		VectorMath.copyAt(tmp, M, 8);
		
		VectorMath.computeCofactors(M);
		// Each of the three columns goes to normalizeAtOffset with the matching full side length.
		VectorMath.normalizeAtOffset(M, 0, lengths[0]);
		VectorMath.normalizeAtOffset(M, 4, lengths[1]);
		VectorMath.normalizeAtOffset(M, 8, lengths[2]);
		
		VectorMath.copyAt(center, M, 12);
		
		// rotationMatrix is a shared static array, so its content only lasts until the next draw.
		return ObjectModel.drawWithMatrix(Game.boxMesh, Game.boxTexture, Shader.textureShader, ObjectModel.rotationMatrix);
	}

	@Override
	public VerletPoint[] getPoints() {
		// The live particle array; changes made through it act on this box.
		return particles;
	}

	@Override
	public int getPointCount() {
		return 8;
	}

}
