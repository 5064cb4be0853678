/*
 * Defines an escort mission that spawns 10 to 16 enemies over 60 seconds. It fails when
 * Game.planeEffects is empty; otherwise, reaching the time limit or exhausting spawns and removals
 * is a win. killTarget keeps the default of 10 from Mission.reset.
 */
package org.calretra.gunship;

class CloseAirSupportMission extends Mission {

	@Override
	public final String getTitle() {
		return "Close Air Support";
	}

	@Override
	public final String getDescription() {
		return "Defend allies (green) from communist attack";
	}
	
	@Override
	public final void reset() {
		super.reset();
		LevelControl.timeLimit = 60f;
		LevelControl.spawnsLeft = VectorMath.randomIntInRange(10, 16);
	}

	@Override
	public final void checkResult() {
		// This check runs first, so losing the allies fails the level even on a check where time
		// has also run out.
		if (Game.planeEffects.size() == 0) {
			LevelControl.endLevel("Allies did not survive");
		} else if ((LevelControl.timeLimit > 0f && Game.elapsedTime > LevelControl.timeLimit)
				||	(LevelControl.spawnsLeft == 0 && Game.pendingRemovals.size() == 0)) {
			LevelControl.winLevel("Allies survived communist attack");
		}
		
	}

	@Override
	public final int getSkyboxId() {
		return R.drawable.skybox2_right;
	}

}
