/*
 * Defines a timed assault mission that places no spawns of its own. checkResult ends the level at
 * 75 seconds, or when spawns and pending removals are both exhausted, and passes only if the
 * destroyed share meets a difficulty-based mark. Before then, it triggers one
 * Soldier.prepareLaunch once fewer than attackTime seconds remain.
 */
package org.calretra.gunship;

import android.util.Log;

class BaseAssaultMission extends Mission {
	
	boolean attacking = false;
	
	/**
	 * Drawn once at construction and not redrawn by reset; with a draw of 14, the launch fires
	 * once elapsed time passes 61 of 75 seconds.
	 */
	float attackTime = VectorMath.randomFloatInRange(10f, 18f);

	@Override
	public final String getTitle() {
		return "Base Assault";
	}

	@Override
	public final String getDescription() {
		return "A communist base has been located. \nDestroy all targets!";
	}
	
	@Override
	public final void reset() {
		super.reset();
		LevelControl.spawnsLeft = 0;
		LevelControl.timeLimit = 75f;
		LevelControl.killTarget = 16;
		LevelControl.reinforcements = 4;
		attacking = false;
	}

	@Override
	public final void checkResult() {
		if ((LevelControl.timeLimit > 0f && Game.elapsedTime > LevelControl.timeLimit)
				||	(LevelControl.spawnsLeft == 0 && Game.pendingRemovals.size() == 0)) {
			// Treats the size of Game.pendingRemovals as the part still standing out of bonus plus
			// penalty: 3 of 12 gives round((1 - 0.25) * 100) = 75.
			final int percentageDestroyed = Math.round((1f - ((float) Game.pendingRemovals.size()
					/ (KillStats.bonus + KillStats.penalty))) * 100f);
			// The mark rises 20 points per difficulty step, from 30% at difficulty 0 to 90% at
			// difficulty 3.
			final int required = LevelControl.difficulty * 20 + 30;
			if (percentageDestroyed >= required) {
				LevelControl.winLevel("Destroyed " + percentageDestroyed + "% of enemies");
			} else {
				LevelControl.endLevel("Only destroyed " + percentageDestroyed + "% of enemies."
						+ "\nNeeded at least " + required + "%.");
			}
		} else if (LevelControl.timeLimit - Game.elapsedTime < attackTime && !attacking) {
			Soldier.prepareLaunch();
			Log.w("LvlControl", "All attacking now");
			attacking = true;
		}
		
	}

	@Override
	public final int getSkyboxId() {
		return R.drawable.skybox1_front;
	}

}
