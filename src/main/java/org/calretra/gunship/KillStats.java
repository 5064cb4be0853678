/*
 * Keeps static, process-wide combat counters that reset() clears together. Both kills and hits
 * extend the current streak. endStreak folds the streak into bestStreak, and resetStreak drops it
 * unrecorded. bonus and penalty are written from outside, and their sum is the denominator of each
 * mission's destroyed percentage.
 */
package org.calretra.gunship;

final class KillStats {
	private static int kills = 0;
	private static int misses = 0;
	private static int hits = 0;
	private static int streak = 0;
	private static int bestStreak = 0;
	static int points = 0;
	static int bonus = 0;
	static int penalty = 0;
	
	static void reset() {
		points = 0;
		kills = 0;
		misses = 0;
		hits = 0;
		bonus = 0;
		penalty = 0;
		streak = 0;
		bestStreak = 0;
	}
	
	/**
	 * Unlike endStreak, this discards the streak without updating bestStreak.
	 */
	public final static void resetStreak() {
		streak = 0;
	}
	
	public final static void endStreak() {
		if (streak > bestStreak) bestStreak = streak;
		streak = 0;
	}

	static void recordKill() {
		kills++;
		streak++;
	}
	
	static int getKills() {
		return kills;
	}

	static void recordMiss() {
		misses++;
	}
	
	static int getHits() {
		return hits;
	}
	
	static int getBestStreak() {
		return bestStreak;
	}

	static void recordHit() {
		hits++;
		streak++;
	}
}
