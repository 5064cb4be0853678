/*
 * An ObjectPool of ParticleSlot items that only creates them; released slots keep their old fields
 * until the caller overwrites them.
 */
package org.calretra.gunship;

/**
 * Destroying and resetting are no-ops, so items come back as they were left.
 */
public final class ParticleSlotPool extends ObjectPool {

	@Override
	final Object createItem() {		
		return new ParticleSlot();
	}

	@Override
	final void destroyItem(Object i) {
	}
	
	@Override
	final void resetItem(Object i) {
	}	
}
