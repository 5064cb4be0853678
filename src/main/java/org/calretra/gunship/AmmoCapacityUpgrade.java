/*
 * Holds the 30mm Chain Gun ammo capacity as shared static state: reset sets it to 30 and each
 * applied pick adds 10, so two picks give 50.
 */
package org.calretra.gunship;

final class AmmoCapacityUpgrade extends Upgrade {
	static int ammoCapacity;
	@Override
	final void reset() {
		ammoCapacity = 30;
	}
	@Override
	final int getIconResId() {
		return R.drawable.apachecannonbutton;
	}
	@Override
	final String getName() {
		return "30mm Chain Gun ammo capacity";
	}
	@Override
	final String getDescription() {
		return "Increased 30mm Chain Gun\nammunition capacity.";
	}
	@Override
	final void applyUpgrade() {
		ammoCapacity += 10;
	}
}
