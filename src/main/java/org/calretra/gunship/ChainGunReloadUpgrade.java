/*
 * Keeps a static Chain Gun reload factor that reset sets to 1 and each pick divides by 1.15, so
 * one pick leaves about 0.87.
 */
package org.calretra.gunship;

final class ChainGunReloadUpgrade extends Upgrade {
	static float chainGunReloadFactor;
	@Override
	final void reset() {
		chainGunReloadFactor = 1;
	}
	@Override
	final int getIconResId() {
		return R.drawable.apachecannonbutton;
	}
	@Override
	final String getName() {
		return "30mm Chain Gun Reload Time";
	}
	@Override
	final String getDescription() {
		return "30mm Chain Gun reloads 15% faster";
	}
	@Override
	final void applyUpgrade() {
		chainGunReloadFactor/=1.15f;
	}
}
