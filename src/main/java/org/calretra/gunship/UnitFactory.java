/*
 * Pools Unit objects of one class: createItem builds them by reflection, and spawn takes one from
 * the pool, places it and adds it to Game.sprites.
 */
package org.calretra.gunship;

public final class UnitFactory extends ObjectPool {
	final Class unitClass;
	UnitFactory(Class unitClass) {
		this.unitClass = unitClass;
	}
	@Override
	final void resetItem(Object item) {
		
	}
	@Override
	final Object createItem() {
		return createInstance();
	}
	@Override
	final void destroyItem(Object item) {
		
	}
	private Unit createInstance() {
		Unit unit = null;
		try {
			// If the class cannot be instantiated or accessed, the stack trace is printed and null
			// is returned.
			unit = (Unit) unitClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return unit;
	}
	public final Unit spawn(float x, float y, float targetHeight, float targetSize) {
		Unit target = (Unit) obtain();
		target.position[0] = x;
		target.position[1] = y;
		// The unit is kept at least 0.4 above the terrain, so terrain at 2.0 with targetHeight 1.0
		// gives 2.4.
		target.position[2] = Math.max(TerrainMap.heightAt(x, y)+0.4f, targetHeight);
		target.size = targetSize;
		Game.sprites.add(target);
		return target;
	}

}
