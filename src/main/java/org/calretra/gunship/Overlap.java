/*
 * Pairs a Surface with a span on one axis, stored with from never greater than to.
 */
package org.calretra.gunship;

/**
 * The stretch [from, to] of a wall's x-axis that an edge of a floor or top piece covers where it
 * rests on that wall. The two ends may come in either order.
 */
final class Overlap {
	final Surface surface;
	final float from;
	final float to;

	Overlap(final Surface surface, final float from, final float to) {
		this.surface = surface;
		// Sorting here spares users an order check; for example, (5, 2) is stored as from 2, to 5.
		this.from = Math.min(from, to);
		this.to = Math.max(from, to);
	}
}
