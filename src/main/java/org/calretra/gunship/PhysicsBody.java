package org.calretra.gunship;

/**
 * Anything PhysicsEngine moves and collides. A pair of isRigid() bodies is passed to BoxCollision;
 * any other pair gets a horizontal push.
 */
interface PhysicsBody {
	boolean isDead();
	float tick();
	void update();
	boolean isActive();
	void setState(int state, boolean animated);
	Particle3[] getPoints();
	int getPointCount();
	void pushBy(float dx, float dy);
	boolean testPoint(float[] point, boolean visualize);
	void onProjectileHit(float[] projectileDirection,
			float[] endPoint, float force, float escapeRate);
	void onBulletHit(float[] projectileDirection,
			float[] endPoint, boolean spawnSparks);
	float[] getCenter();
	void setPosition(float[] position);
	float getRadius();
	float[][] getAxes();
	void applyOffset(float[] delta);
	boolean isRigid();
	float getMass();
	boolean isExpired();
	int getState();
	void destroy(boolean reclaimResources);
}
