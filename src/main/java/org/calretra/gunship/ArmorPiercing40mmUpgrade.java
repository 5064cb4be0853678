/*
 * Keeps 40mm direct-hit damage as static state in units of VerletVehicle.healthDrain: reset sets
 * 0.34 of it and each applied pick adds another 0.34, so two picks give 1.02.
 */
package org.calretra.gunship;

final class ArmorPiercing40mmUpgrade extends Upgrade {
	static float armorPiercing40mm;
	@Override
	final void reset() {
		armorPiercing40mm = 0.34f * VerletVehicle.healthDrain;
	}
	@Override
	final int getIconResId() {
		return R.drawable.medgunbutton;
	}
	@Override
	final String getName() {
		return "40mm Armor-piercing warheads";
	}
	@Override
	final String getDescription() {
		return "Greatly increased damage when a 40mm shell\nhits a vehicle directly.";
	}
	@Override
	final void applyUpgrade() {
		armorPiercing40mm += 0.34f*VerletVehicle.healthDrain;
	}

}
