/*
 * Recycles Particle records: obtain writes every field of a pooled record, so resetItem and
 * destroyItem have nothing to do.
 */
package org.calretra.gunship;

import java.util.ArrayList;

final class ParticlePool extends ObjectPool {

	static int createdCount = 0;
	static ArrayList pool = new ArrayList(300);
	
	final Particle obtain(int gridX, int gridY, int layer, int direction, int cost, float priority) {
		
		final Particle target = (Particle) obtain();
		
		target.gridX = (short) gridX;
		target.gridY = (short) gridY;
		target.layer = (byte) layer;
		target.direction = (byte) direction;
		target.cost = cost;
		target.priority = priority;
		return target;
	}
	
	/**
	 * Moves every active record to the free list at once without calling resetItem, so records
	 * keep their old values until obtain overwrites them.
	 */
	final void releaseAll() {
		freeItems.addAll(activeItems);
		activeItems.clear();
	}
	
	@Override
	final Object createItem() {
		return new Particle();
	}

	@Override
	final void destroyItem(Object item) {
		return;
	}

	@Override
	final void resetItem(Object obj) {
		return;
	}

}
