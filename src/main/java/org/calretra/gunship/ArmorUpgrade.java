/*
 * Holds the chance of surviving an enemy missile hit as a fraction: reset sets it to 0 and each
 * pick adds 0.25.
 */
package org.calretra.gunship;

final class ArmorUpgrade extends Upgrade {
	static float armorChance;
	@Override
	final void reset() {
		armorChance = 0;
	}
	@Override
	final int getIconResId() {
		return R.drawable.armoricon;
	}
	@Override
	final String getName() {
		return "Advanced Armor";
	}
	@Override
	final String getDescription() {
		// The chance is shown as the current fraction times 100, rounded, so after two picks it
		// reads 50%.
		return "Add a 25% chance to\nsurvive a hit from an enemy missile.\n(current chance is "+Math.round(armorChance*100)+"%)";
	}
	@Override
	final void applyUpgrade() {
		armorChance += 0.25f;
	}
}
