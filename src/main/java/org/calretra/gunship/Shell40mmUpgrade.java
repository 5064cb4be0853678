/*
 * Upgrade that enlarges the 40mm shell damage radius. reset() puts the shared static
 * radiusMultiplier back to 1, and each applyUpgrade() adds 0.3.
 */
package org.calretra.gunship;

final class Shell40mmUpgrade extends Upgrade {
	@Override
	final void reset() {
		radiusMultiplier = 1;
	}

	static float	radiusMultiplier;

	@Override
	final int getIconResId() {
		return R.drawable.medgunbutton;
	}

	@Override
	final String getName() {
		return "40mm High explosive warheads";
	}

	@Override
	final String getDescription() {
		return "Increased damage radius for\n40mm shells.";
	}

	@Override
	final void applyUpgrade() {
		radiusMultiplier += 0.3f;
	}
}
