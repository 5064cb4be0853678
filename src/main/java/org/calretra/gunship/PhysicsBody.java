/*
 * Contract for the bodies PhysicsEngine simulates: Verlet points it integrates and constrains,
 * bounds (center, radius, axes, half extents) for collisions and segment sweeps, mass and side for
 * separation and grouping, and hooks for hits and destruction.
 */
package org.calretra.gunship;

interface PhysicsBody {
	boolean isMovable();
	float draw();
	void update();
	boolean isActive();
	void satisfyConstraints(int passes, boolean collideWithGround);
	VerletPoint[] getPoints();
	int getPointCount();
	void pushBy(float dx, float dy);
	boolean testPoint(float[] point, boolean visualize);
	void onProjectileHit(float[] hitPoint,
			float[] direction, float force, float damage);
	void onBulletHit(float[] projectileDirection,
			float[] endPoint, boolean spawnSparks);
	float[] getCenter();
	void getHalfExtents(float[] halfExtents);
	float getRadius();
	float[][] getAxes();
	void applyOffset(float[] delta);
	boolean isRigid();
	float getMass();
	boolean afterStep();
	int getSide();
	void destroy(boolean reclaimResources);
}
