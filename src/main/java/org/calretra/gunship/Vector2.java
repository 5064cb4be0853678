/*
 * Plain two-float holder, mutated in place by whatever uses it.
 */
package org.calretra.gunship;

/**
 * Mutable float pair with no constructor; both fields start at zero.
 */
final class Vector2 {
	float x;
	float y;
}
