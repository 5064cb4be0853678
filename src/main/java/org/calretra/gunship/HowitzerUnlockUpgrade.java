/*
 * Holds a static flag for whether the 105mm Howitzer is available: reset clears it and applying
 * sets it, so repeated picks change nothing further.
 */
package org.calretra.gunship;

final class HowitzerUnlockUpgrade extends Upgrade {
	static boolean howitzerUnlocked;
	@Override
	final void reset() {
		howitzerUnlocked = false;
	}
	@Override
	final int getIconResId() {
		return R.drawable.biggunbutton;
	}
	@Override
	final String getName() {
		return "105mm Howitzer";
	}
	@Override
	final String getDescription() {
		return "An actual artillery gun which has been mounted on a plane.\nExtremely powerful, but has a long reload time.";
	}
	@Override
	final void applyUpgrade() {
		howitzerUnlocked = true;
	}
}
