/*
 * Keeps a static Hydra reload factor that reset sets to 1 and each pick divides by 1.3, so one
 * pick leaves about 0.77.
 */
package org.calretra.gunship;

final class HydraReloadUpgrade extends Upgrade {
	static float hydraReloadFactor;
	@Override
	final void reset() {
		hydraReloadFactor = 1;
	}
	@Override
	final int getIconResId() {
		return R.drawable.hydrabutton;
	}
	@Override
	final String getName() {
		return "Hydra Reload Time";
	}
	@Override
	final String getDescription() {
		return "Hydra rockets reload 30% faster";
	}
	@Override
	final void applyUpgrade() {
		hydraReloadFactor/=1.3f;
	}
}
