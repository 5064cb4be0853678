/*
 * Keeps 105mm direct-hit damage as static state in units of VerletVehicle.healthDrain: reset sets
 * 1.0 times it and each applied pick adds 0.7 times it, so one pick gives 1.7.
 */
package org.calretra.gunship;

final class ArmorPiercing105mmUpgrade extends Upgrade {
	static float armorPiercing105mm;
	@Override
	final void reset() {
		armorPiercing105mm = 1f * VerletVehicle.healthDrain;
	}
	@Override
	final int getIconResId() {
		return R.drawable.biggunbutton;
	}
	@Override
	final String getName() {
		return "105mm Armor-piercing warheads";
	}
	@Override
	final String getDescription() {
		return "Greatly increased damage when a Howitzer shell\nhits a vehicle directly.";
	}
	@Override
	final void applyUpgrade() {
		armorPiercing105mm += 0.7f * VerletVehicle.healthDrain;
	}

}
