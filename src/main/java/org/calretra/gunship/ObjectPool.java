/*
 * Subclasses say how items are made, reset and destroyed. obtain and release move each item
 * between the two lists, so an item the pool holds sits in exactly one of them.
 */
package org.calretra.gunship;

import java.util.ArrayList;

/**
 * Keeps released items for reuse. activeItems holds the items handed out, freeItems those
 * waiting to be reused.
 */
abstract class ObjectPool {
	final ArrayList	activeItems	= new ArrayList();
	final ArrayList	freeItems	= new ArrayList();

	abstract Object createItem();

	abstract void destroyItem(Object item);

	abstract void resetItem(Object item);

	/**
	 * Hands out a free item, or a new one when none is free.
	 */
	Object obtain() {
		final int free = freeItems.size();
		// Takes from the end of freeItems, so no elements shift and the most recently released
		// item is reused first.
		final Object item = free > 0 ? freeItems.remove(free - 1) : createItem();
		activeItems.add(item);
		return item;
	}

	/**
	 * Resets an active item and makes it free. An item that is not active is left alone, so
	 * releasing twice does nothing.
	 */
	void release(Object item) {
		// remove matches by equals and scans the list, so a release costs time linear in the
		// number of active items.
		if (activeItems.remove(item)) {
			resetItem(item);
			freeItems.add(item);
		}
	}

	/**
	 * Destroys every item, active or free, and empties the pool.
	 */
	void destroyAll() {
		for (int i = activeItems.size() - 1; i >= 0; i--) {
			destroyItem(activeItems.get(i));
		}
		for (int i = freeItems.size() - 1; i >= 0; i--) {
			destroyItem(freeItems.get(i));
		}
		// Items are destroyed before the lists are cleared, so destroyItem still sees them in the
		// pool.
		activeItems.clear();
		freeItems.clear();
	}
}
