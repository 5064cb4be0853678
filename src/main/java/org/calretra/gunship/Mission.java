/*
 * Base for every mission. Subclasses supply the title, description, skybox and end-of-level test.
 * reset restores the defaults (no spawns, kill target 10, no reinforcements or reserves), and each
 * subclass calls it first and then overrides what it needs.
 */
package org.calretra.gunship;

abstract class Mission {
	
	public abstract String getTitle();
	public abstract String getDescription();
	public abstract int getSkyboxId();

	public void reset() {
		LevelControl.spawnsLeft = 0;
		LevelControl.killTarget = 10;
		LevelControl.reinforcements = 0;
		LevelControl.reserves = 0;
	}

	public abstract void checkResult();

}
