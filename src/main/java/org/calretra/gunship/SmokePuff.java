/*
 * Adds a velocity and a ground shade to a fading effect. move integrates position linearly, so a
 * constant velocity gives a straight drift.
 */
package org.calretra.gunship;

/**
 * A smoke puff: a FadeOutEffect (pooled in Game.smokePool, drawn as a growing, fading billboard
 * of FadeOutEffect.model) that drifts with its own velocity.
 */
final class SmokePuff extends FadeOutEffect {
	final float[]	velocity	= new float[3];
	/**
	 * Brightness of the ground under the puff (TerrainMap.sampleShade).
	 */
	float			shade		= 1f;

	/**
	 * Drifts the puff by its velocity over dt seconds.
	 */
	final void move(float dt) {
		// There is no gravity or drag here; velocity changes only when other code writes it.
		position[0] += velocity[0] * dt;
		position[1] += velocity[1] * dt;
		position[2] += velocity[2] * dt;
	}
}
