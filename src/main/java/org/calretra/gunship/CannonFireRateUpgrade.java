/*
 * Keeps a static 40mm cannon factor that reset sets to 1 and each pick divides by 1.2, so two
 * picks give about 0.694.
 */
package org.calretra.gunship;

final class CannonFireRateUpgrade extends Upgrade {
	static float cannonFireRateFactor;
	@Override
	final void reset() {
		cannonFireRateFactor = 1;
	}
	@Override
	final int getIconResId() {
		return R.drawable.medgunbutton;
	}
	@Override
	final String getName() {
		return "40mm Fire Rate";
	}
	@Override
	final String getDescription() {
		return "Increase 40mm cannon fire rate\nby 20%";
	}
	@Override
	final void applyUpgrade() {
		cannonFireRateFactor/=1.2f;
	}
}
