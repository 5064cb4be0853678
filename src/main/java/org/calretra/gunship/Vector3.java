/*
 * Holds a three-component float vector in values; the no-argument form starts at zero.
 */
package org.calretra.gunship;

final class Vector3 {
	float[]	values	= new float[3];

	Vector3() {}

	Vector3(final float x, final float y, final float z) {
		values[0] = x;
		values[1] = y;
		values[2] = z;
	}
}
