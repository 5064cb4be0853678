/*
 * Plain per-spark state that SparkSystem reuses: its arrays are copied into, never replaced.
 */
package org.calretra.gunship;

final class Spark {

	final float position[] = new float[] { 0, 0, 0, };
	final float[] velocity = new float[] { 0, 0, 0, };
	/**
	 * Seconds left; updateParticles frees the spark once this reaches zero or below.
	 */
	float life = 0;
	/**
	 * Negative infinity means no bounce until a floor is given.
	 */
	float floor = Float.NEGATIVE_INFINITY;
}
