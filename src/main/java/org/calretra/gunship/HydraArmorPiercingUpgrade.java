/*
 * Keeps Hydra direct-hit damage as static state in units of VerletVehicle.healthDrain: reset sets
 * 0.34 of it and each pick adds 0.34 more, so one pick gives 0.68.
 */
package org.calretra.gunship;

final class HydraArmorPiercingUpgrade extends Upgrade {
	static float hydraArmorPiercing;
	@Override
	final void reset() {
		hydraArmorPiercing = 0.34f * VerletVehicle.healthDrain;
	}
	@Override
	final int getIconResId() {
		return R.drawable.hydrabutton;
	}
	@Override
	final String getName() {
		return "Hydra Armor-piercing warheads";
	}
	@Override
	final String getDescription() {
		return "Greatly increased damage when a Hydra rocket\nhits a vehicle directly.";
	}
	@Override
	final void applyUpgrade() {
		hydraArmorPiercing += 0.34f*VerletVehicle.healthDrain;
	}

}
