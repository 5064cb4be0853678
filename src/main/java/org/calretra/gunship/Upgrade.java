package org.calretra.gunship;

abstract class Upgrade {
	public Upgrade() {
		// Each construction registers its concrete class with Progression.
		Progression.upgradeClasses.add(this.getClass());
	}

	abstract void reset();

	abstract int getIconResId();

	abstract String getName();

	abstract String getDescription();

	abstract void applyUpgrade();
}
