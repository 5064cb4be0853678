/*
 * Defines the convoy interception mission. reset schedules 8 to 14 spawns over 65 seconds, which
 * LevelControl.updateSpawns places on the road path. checkResult grades the destroyed share
 * against a difficulty-based mark and, before the end, fires one Soldier.prepareLaunch once the
 * remaining time falls below deadline.
 */
package org.calretra.gunship;

class SupplyConvoyMission extends Mission {
	
	boolean attacking = false;
	
	/**
	 * Computed once at construction from LevelControl.difficulty at that moment and not recomputed
	 * by reset. A draw of 12 at difficulty 1 gives 18, so the launch comes after 47 of 65 seconds.
	 */
	float deadline = VectorMath.randomFloatInRange(10, 18) + LevelControl.difficulty * 6;

	@Override
	public final String getTitle() {
		return "Intercept Enemy Supply Convoy";
	}

	@Override
	public final String getDescription() {
		return "Quickly destroy as many vehicles as possible";
	}
	
	@Override
	public final void reset() {
		super.reset();
		LevelControl.spawnsLeft = VectorMath.randomIntInRange(8, 14);
		LevelControl.killTarget = 10;
		LevelControl.reinforcements = 4;
		attacking = false;
		LevelControl.timeLimit = 65f;
	}

	@Override
	public final void checkResult() {
		if ((LevelControl.timeLimit > 0f && Game.elapsedTime > LevelControl.timeLimit)
				||	(LevelControl.spawnsLeft == 0 && Game.pendingRemovals.size() == 0)) {
			// For example, 3 left in pendingRemovals against bonus plus penalty of 12 gives
			// round((1 - 0.25) * 100) = 75.
			final int percentageDestroyed = Math.round((1f - ((float) Game.pendingRemovals.size()
					/ (KillStats.bonus + KillStats.penalty))) * 100f);
			// The mark is 45% at difficulty 0 and rises 15 per step, to 90% at difficulty 3.
			final int required = LevelControl.difficulty * 15 + 45;
			if (percentageDestroyed >= required) {
				LevelControl.winLevel("Destroyed " + percentageDestroyed + "% of enemies");
			} else {
				LevelControl.endLevel("Only destroyed " + percentageDestroyed + "% of enemies."
						+ "\nNeeded at least " + required + "%.");
			}
		} else if (LevelControl.timeLimit - Game.elapsedTime < deadline && !attacking) {
			Soldier.prepareLaunch();
			attacking = true;
		}
		
	}

	@Override
	public final int getSkyboxId() {
		return R.drawable.skybox2_back;
	}

}
