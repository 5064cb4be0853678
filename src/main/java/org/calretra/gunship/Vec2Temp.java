package org.calretra.gunship;

/**
 * Mutable float pair with no constructor; both fields start at zero.
 */
final class Vec2Temp {
	float x;
	float y;
}
