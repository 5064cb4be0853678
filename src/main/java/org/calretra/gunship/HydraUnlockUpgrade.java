/*
 * Holds a static flag for whether the Hydra rocket pods are available: reset clears it, and
 * applying sets it to true no matter how often it is applied.
 */
package org.calretra.gunship;

final class HydraUnlockUpgrade extends Upgrade {
	static boolean hydraUnlocked;
	@Override
	final void reset() {
		hydraUnlocked = false;
	}
	@Override
	final int getIconResId() {
		return R.drawable.hydrabutton;
	}
	@Override
	final String getName() {
		return "Hydra rocket pods";
	}
	@Override
	final String getDescription() {
		return "Folding-fin aerial rockets which fire in pairs.\nCan quickly reduce a structure to rubble.";
	}
	@Override
	final void applyUpgrade() {
		hydraUnlocked = true;
	}
}
