/*
 * Keeps a static Howitzer factor that reset sets to 1 and each pick divides by 1.25, so two picks
 * give 0.64.
 */
package org.calretra.gunship;

final class HowitzerFireRateUpgrade extends Upgrade {
	static float howitzerFireRateFactor;
	@Override
	final void reset() {
		howitzerFireRateFactor = 1;
	}
	@Override
	final int getIconResId() {
		return R.drawable.biggunbutton;
	}
	@Override
	final String getName() {
		return "105mm Fire Rate";
	}
	@Override
	final String getDescription() {
		return "Increase Howitzer fire rate by 25%";
	}
	@Override
	final void applyUpgrade() {
		howitzerFireRateFactor/=1.25f;
	}
}
