/*
 * Defines the amphibious landing mission, which has no spawns, a 70-second limit, and a pass mark
 * of 50% plus 10 points per difficulty step when the level ends.
 */
package org.calretra.gunship;

class BeachAssaultMission extends Mission {
	
	@Override
	public final String getTitle() {
		return "Beach Assault";
	}

	@Override
	public final String getDescription() {
		return "Help allies conduct an\namphibious landing";
	}
	
	@Override
	public final void reset() {
		super.reset();
		LevelControl.spawnsLeft = 0;
		LevelControl.timeLimit = 70f;
		LevelControl.killTarget = 15;
		LevelControl.reinforcements = 4;
	}

	@Override
	public final void checkResult() {
		// A timeLimit of zero or less would disable the time branch and leave only the
		// spent-spawns test.
		if ((LevelControl.timeLimit > 0f && Game.elapsedTime > LevelControl.timeLimit)
				||	(LevelControl.spawnsLeft == 0 && Game.pendingRemovals.size() == 0)) {
			final int percentageDestroyed = Math.round((1f - ((float) Game.pendingRemovals.size()
					/ (KillStats.bonus + KillStats.penalty))) * 100f);
			// Difficulty 2 needs 70%, and a result exactly on the mark passes because the test is
			// >=.
			final int required = LevelControl.difficulty * 10 + 50;
			if (percentageDestroyed >= required) {
				LevelControl.winLevel("Destroyed " + percentageDestroyed + "% of targets");
			} else {
				LevelControl.endLevel("Only destroyed " + percentageDestroyed + "% of targets."
						+ "\nNeeded at least " + required + "%.");
			}
		}
		
	}

	@Override
	public final int getSkyboxId() {
		return R.drawable.skybox1_front;
	}

}
