/*
 * Upgrade that enlarges the Hydra rocket damage radius. reset() puts the shared static
 * radiusMultiplier back to 1, and each applyUpgrade() adds 0.3, so two upgrades give 1.6.
 */
package org.calretra.gunship;

final class HydraUpgrade extends Upgrade {
	@Override
	final void reset() {
		radiusMultiplier = 1;
	}

	static float	radiusMultiplier;

	@Override
	final int getIconResId() {
		return R.drawable.hydrabutton;
	}

	@Override
	final String getName() {
		return "Hydra High explosive warheads";
	}

	@Override
	final String getDescription() {
		return "Increased damage radius for\nHydra rockets.";
	}

	@Override
	final void applyUpgrade() {
		radiusMultiplier += 0.3f;
	}
}
