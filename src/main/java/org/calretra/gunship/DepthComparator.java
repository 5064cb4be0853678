package org.calretra.gunship;

import java.util.Comparator;

final class DepthComparator implements Comparator {
	final Game owner;
		
	DepthComparator(final Game owner) {
		this.owner = owner;
	}
		
	/**
	 * Sorts Extents by ascending getHeight(); equal heights compare as 0.
	 */
	@Override
	public final int compare(Object o1, Object o2) {
		final Extent first = (Extent) o1;
		final Extent second = (Extent) o2;
		return first.getHeight() < second.getHeight() ? -1
				: first.getHeight() > second.getHeight() ? 1 : 0;
	}
}
