/*
 * Holds 30mm Chain Gun damage as static state starting at 0.02 times VerletVehicle.healthDrain;
 * each pick multiplies it by 1.5, compounding, so two picks give 2.25 times the base.
 */
package org.calretra.gunship;

final class ChainGunDamageUpgrade extends Upgrade {
	static float damageMultiplier;
	@Override
	final void reset() {
		damageMultiplier = 0.02f * VerletVehicle.healthDrain;
	}
	@Override
	final int getIconResId() {
		return R.drawable.apachecannonbutton;
	}
	@Override
	final String getName() {
		return "30mm Chain Gun damage";
	}
	@Override
	final String getDescription() {
		return "Increased 30mm Chain Gun damage\nagainst vehicles.";
	}
	@Override
	final void applyUpgrade() {
		damageMultiplier *= 1.5f;
	}
}
