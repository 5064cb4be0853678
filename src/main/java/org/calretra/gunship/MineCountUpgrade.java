/*
 * Holds the per-mission mine count as static state: reset sets it to 5 and each applied pick adds
 * 3, so one pick gives 8.
 */
package org.calretra.gunship;

final class MineCountUpgrade extends Upgrade {
	static int mineCount;
	@Override
	final void reset() {
		mineCount = 5;
	}
	@Override
	final int getIconResId() {
		return R.drawable.minebutton;
	}
	@Override
	final String getName() {
		return "Extra Mines";
	}
	@Override
	final String getDescription() {
		return "+3 extra mines\nin every mission.\n(The minelayer is included\nin the European Campaign Pack)\n";
	}
	@Override
	final void applyUpgrade() {
		mineCount += 3;
	}
}
