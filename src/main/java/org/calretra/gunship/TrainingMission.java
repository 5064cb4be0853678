/*
 * Defines the first tutorial mission: no spawns and a 45-second limit that is ignored while
 * TutorialManager is active. When the level ends, it raises Progression.xp and always wins.
 */
package org.calretra.gunship;

class TrainingMission extends Mission {

	@Override
	public final String getTitle() {
		return "Training";
	}

	@Override
	public final String getDescription() {
		return "Welcome to training.\nYour AC-130 is orbiting a battlefield.\n(touch to continue)";
	}
	
	@Override
	public final void reset() {
		super.reset();
		// With spawnsLeft at zero, the level also ends on the first check that finds
		// pendingRemovals empty.
		LevelControl.spawnsLeft = 0;
		LevelControl.timeLimit = 45f;
		LevelControl.killTarget = 28;
		LevelControl.reinforcements = 0;
	}

	@Override
	public final void checkResult() {
		if (((LevelControl.timeLimit > 0f && Game.elapsedTime > LevelControl.timeLimit)
				&& !TutorialManager.isActive())
				||	(LevelControl.spawnsLeft == 0 && Game.pendingRemovals.size() == 0)) {
			// grant at least the xp needed for level 2
			Progression.xp = Math.max(Progression.xp, Progression.xpForLevel(2));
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
