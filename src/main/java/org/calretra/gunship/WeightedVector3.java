/*
 * Three-component float vector with a separate weight; the three-argument constructor leaves
 * weight at 0.
 */
package org.calretra.gunship;

final class WeightedVector3 {
	float[]	values	= new float[3];
	float	weight;

	WeightedVector3() {}

	WeightedVector3(final float x, final float y, final float z) {
		values[0] = x;
		values[1] = y;
		values[2] = z;
	}
}
