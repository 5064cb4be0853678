/*
 * Models a one-point physics body that acts as a mine. It sits on the terrain, can be pushed by
 * projectile hits, and explodes with EXPLOSION_MINE when damaged or when a body in
 * Game.pendingRemovals stays close for long enough. The constructor is private, so spawn is the
 * only way to create one; spawn registers the body with PhysicsEngine. Most other interface
 * methods return fixed values or do nothing.
 */
package org.calretra.gunship;

import android.util.Log;

final class SoldierUnit implements PhysicsBody {

	/**
	 * Seconds a nearby body must stay in range before the mine explodes; this class only counts it
	 * down and never refills it.
	 */
	private float fuseTime;
	private final VerletPoint[] points;
	private final float[] position;

	private SoldierUnit(float[] point) {
		fuseTime = 0.95f;
		points = new VerletPoint[1];
		points[0] = new VerletPoint();
		// position aliases the point's current array, so moving the point moves the centre.
		position = points[0].current;
		VectorMath.copy3(point, points[0].current);
		VectorMath.copy3(point, points[0].previous);
	}

	static void spawn(float[] point) {
		final SoldierUnit mine = new SoldierUnit(point);
		// Lifts the point to terrain height if it starts below it, and copies the lifted value to
		// previous so the lift adds no Verlet velocity.
		mine.points[0].current[2] = Math.max(mine.points[0].current[2], TerrainMap.sampleHeight(point[0], point[1]));
		mine.points[0].previous[2] = mine.points[0].current[2];
		PhysicsEngine.bodies.add(mine);
		PhysicsEngine.collideWithAll(mine);
		PhysicsEngine.collideWithAll(mine);
		PhysicsEngine.syncPoints(mine);
	}

	private void explode() {
		PhysicsEngine.removeBody(this);
		Game.triggerExplosion(position, ExplosionType.EXPLOSION_MINE);
	}

	@Override
	public final void pushBy(float f1, float f2) {
		return;
	}

	@Override
	public final void satisfyConstraints(int state, boolean collideWithGround) {
		if (collideWithGround) PhysicsEngine.keepAboveTerrain(points[0], 90.0F * Game.deltaTime);
	}

	@Override
	public final void destroy(boolean forced) {
		return;
	}

	@Override
	public final void applyOffset(float[] offset) {
		int i = 0;
		// Runs once, for the single point.
		while (i <= 0) {
			VerletPoint point = points[0];
			VectorMath.add3(point.current, offset, point.current);
			++i;
		}
	}

	@Override
	public final void onProjectileHit(float[] point, float[] direction, float strength, float damage) {
		if (strength != 0.0F) {
			// Pushes are capped at 6, so a strength of 10 moves the point as far as a strength of
			// 6.
			float push = Math.min(strength, 6.0F);
			PhysicsEngine.advancePoint(points[0], direction, push);
		}

		// Any non-zero damage detonates the mine, however small.
		if (damage != 0.0F) {
			explode();
		}
	}

	@Override
	public final void onBulletHit(float[] offset, float[] direction, boolean hit) {
		int i = 0;
		while (i <= 0) {
			VerletPoint point = points[i];
			VectorMath.add3(point.current, offset, point.current);
			++i;
		}
	}

	@Override
	public final boolean testPoint(float[] testPoint, boolean fatLine) {
		// 0.056169003 is 0.237 squared, matching getRadius: a point counts as inside when it is
		// closer than 0.237 to the centre.
		return VectorMath.squaredDistance3(position, testPoint) < 0.056169003F;
	}

	@Override
	public final void update() {
		return;
	}

	@Override
	public final boolean isActive() {
		return true;
	}

	@Override
	public final float getMass() {
		return 0.05F;
	}

	@Override
	public final boolean isRigid() {
		return false;
	}

	@Override
	public final boolean isMovable() {
		return true;
	}

	@Override
	public final int getSide() {
		return 1;
	}

	@Override
	public final boolean afterStep() {
		// Stops at the first body found in range, so the fuse drops by one deltaTime per step no
		// matter how many bodies are near.
		int k = Game.pendingRemovals.size() - 1;
		while (k >= 0) {
			final float[] nearCircle = ((PhysicsBody) Game.pendingRemovals.get(k)).getCenter();
			// Measured in x and y only, so height does not matter; 12.005 is the squared range.
			if (VectorMath.squaredDistance2(position, nearCircle) < 12.005F) {
				fuseTime -= Game.deltaTime;
				if (fuseTime <= 0.0F) {
					explode();
				}
				return false;
			}
			--k;
		}

		return false;
	}

	@Override
	public final float draw() {
		ObjectModel.setTranslation(ObjectModel.identityMatrix, position[0], position[1], position[2]);
		return ObjectModel.drawWithMatrix(Game.mineModel, Game.mineTexture, Shader.textureShader, ObjectModel.identityMatrix);
	}

	@Override
	@SuppressWarnings("unused")
	public final void getHalfExtents(float[] out) {
		final float scale = 0.237f;
		out[0] = scale;
		out[1] = scale;
		out[2] = scale;
	}

	@Override
	public final float[][] getAxes() {
		Log.e("Soldier", "ERROR: getXYZUnitVectors not supported.");
		// Gives callers an all-zero 3x3 array rather than null.
		float[][] space = new float[3][3];
		return space;
	}

	@Override
	public final VerletPoint[] getPoints() {
		return points;
	}

	@Override
	public final float[] getCenter() {
		return position;
	}

	@Override
	public final float getRadius() {
		return 0.237F;
	}

	@Override
	public final int getPointCount() {
		return 1;
	}
}
