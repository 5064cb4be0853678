/*
 * Holds one particle's state: its position and the previous one, an offset added to from
 * neighbours, densities, a list link, the number of the step that last moved it, and its splash
 * animation state.
 */
package org.calretra.gunship;

/**
 * A water particle of ParticleSystem, threaded through its grid cell's NodeList by next.
 */
final class WaterParticle {
	final float[]	position	= new float[3];
	final float[]	previous	= new float[3];
	/**
	 * Displacement gathered from neighbours, applied once per step.
	 */
	final float[]	offset		= new float[3];
	float			density;
	float			nearDensity;
	WaterParticle		next;
	/**
	 * The ParticleSystem step that last moved it.
	 */
	int				step;
	/**
	 * Splash animation frame and the time left on it.
	 */
	int				frame;
	float			frameTimer;
}
