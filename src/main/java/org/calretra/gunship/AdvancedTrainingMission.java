/*
 * Defines the second tutorial mission. Its reset gives LevelControl six spawns, a 40-second limit
 * and four reserves, and checkResult always ends the level as a win, reporting the share of
 * enemies destroyed.
 */
package org.calretra.gunship;

class AdvancedTrainingMission extends Mission {

	@Override
	public final String getTitle() {
		return "Advanced Training";
	}

	@Override
	public final String getDescription() {
		return "Welcome to Advanced Training.\n(touch to continue)";
	}
	
	@Override
	public final void reset() {
		super.reset();
		LevelControl.spawnsLeft = 6;
		LevelControl.timeLimit = 40f;
		LevelControl.killTarget = 28;
		LevelControl.reinforcements = 0;
		LevelControl.reserves = 4;
	}

	@Override
	public final void checkResult() {
		// The time-limit branch is held back while TutorialManager reports active, but the
		// spent-spawns branch is not, so clearing the field still ends the tutorial.
		if (((LevelControl.timeLimit > 0f && Game.elapsedTime > LevelControl.timeLimit)
				&& !TutorialManager.isActive())
				||	(LevelControl.spawnsLeft == 0 && Game.pendingRemovals.size() == 0)) {
			final int percentageDestroyed = Math.round((1f - ((float) Game.pendingRemovals.size()
					/ (KillStats.bonus + KillStats.penalty))) * 100f);
			LevelControl.winLevel("Tutorial Complete.\nDestroyed " + percentageDestroyed + "% of enemies");
		}
		
	}

	@Override
	public final int getSkyboxId() {
		return R.drawable.skybox1_front;
	}

}
