/*
 * Holds the per-mission flare count as static state: reset sets it to 2 and each applied pick adds
 * 2, so two picks give 6.
 */
package org.calretra.gunship;

final class FlaresUpgrade extends Upgrade {
	static int flareCount;
	@Override
	final void reset() {
		flareCount = 2;
	}
	@Override
	final int getIconResId() {
		return R.drawable.flares;
	}
	@Override
	final String getName() {
		return "Extra flares";
	}
	@Override
	final String getDescription() {
		return "+2 extra flares\nin every mission.";
	}
	@Override
	final void applyUpgrade() {
		flareCount += 2;
	}
}
