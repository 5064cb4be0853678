/*
 * Orders Extent objects by ascending depth for sorting, keeping the Game passed at construction in
 * owner.
 */
package org.calretra.gunship;

import java.util.Comparator;

final class DepthComparator implements Comparator {
	final Game owner;
		
	DepthComparator(final Game owner) {
		this.owner = owner;
	}
		
	/**
	 * Sorts Extents by ascending getDepth(); equal depths compare as 0.
	 */
	@Override
	public final int compare(Object o1, Object o2) {
		// The casts are unchecked, so a non-Extent element throws ClassCastException.
		final Extent first = (Extent) o1;
		final Extent second = (Extent) o2;
		return first.getDepth() < second.getDepth() ? -1
				: first.getDepth() > second.getDepth() ? 1 : 0;
	}
}
