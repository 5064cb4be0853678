/*
 * Plays Grenada to completion from a save 10 XP short of level 2, then checks the UpgradeSelect
 * screen. The mission stats must match KillStats, and the level-up title must show with Continue
 * hidden until an upgrade is chosen. Picking the Howitzer must store the choice and the new level,
 * and show the next XP target and next upgrade. Continue must then lead to RegionSelect.
 */
package org.calretra.gunship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 9: UpgradeSelect after a mission. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class UpgradeTest {
	/**
	 * Reads the text of a view on the top activity; a wrong id or a view that is not a TextView
	 * throws.
	 */
	private static String text(Host h, int id) {
		return ((TextView) h.top().findViewById(id)).getText().toString();
	}

	@Test
	public void afterMission() {
		VectorMath.random.setSeed(7);
		// 10 XP short of level 2: one kill (25 XP) reaches it.
		GameTest.prefs().edit().putInt("0p0XP", 590).commit();
		Host h = GameTest.startGrenada();
		GameTest.killSoldier(h);
		// Allows up to 3000 frames for the mission to end; 30 more frames let the end screen
		// appear before the tap.
		for (int f = 0; f < 3000 && Game.pauseState != GameState.LEVELCOMPLETE; f++)
			h.frames(1);
		h.frames(30);
		h.tap(640, 360);
		assertSame(UpgradeSelect.class, h.top().getClass());
		String stats = text(h, R.id.levelStatsTextView);
		// Each line is matched with its trailing newline so that, for example, a count of 1 cannot
		// match "12".
		assertTrue(stats, stats.contains("Communist grunts: " + KillStats.getKills() + "\n"));
		assertTrue(stats, stats.contains("Communist vehicles: " + KillStats.getHits() + "\n"));
		assertTrue(stats, stats.contains("Most kills in a single explosion: " + KillStats.getBestStreak() + "\n"));
		assertTrue(stats, stats.contains("Bonus for difficulty level: 100 XP"));
		java.text.DecimalFormat format = new java.text.DecimalFormat();
		format.setMaximumFractionDigits(2);
		// Kills plus vehicle hits over KillStats.points, formatted to at most two decimals as the
		// screen does; for example, 1 over 3 gives "0.33".
		float perShot = (KillStats.getKills() + KillStats.getHits()) / (float) KillStats.points;
		assertTrue(stats, stats.contains("Average kills per shot fired: " + format.format(perShot) + "\n"));
		assertEquals("Your AC-130 Spectre has reached level 2! Choose one upgrade below.", text(h, R.id.tab2title));
		// Continue stays hidden until an upgrade is picked.
		assertEquals(View.INVISIBLE, h.top().findViewById(R.id.continueButton).getVisibility());
		h.tap("105mm Howitzer");
		assertTrue(HowitzerUnlockUpgrade.howitzerUnlocked);
		// The pick is stored as index 0 under the level-2 upgrade key.
		assertEquals(0, GameTest.prefs().getInt("0p0upgrade2", -1));
		assertEquals(2, GameTest.prefs().getInt("0p0playerLevel", 0));
		assertEquals("Level 2", text(h, R.id.xpLastLevel));
		// Current XP over the level-3 threshold of 1800.
		assertEquals(Progression.xp + "/1800 XP", text(h, R.id.xpCurrently));
		assertEquals("Next upgrade: Extra flares or " + new Shell40mmUpgrade().getName(), text(h, R.id.nextUpgrade));
		h.tap("Continue");
		assertSame(RegionSelect.class, h.top().getClass());
	}
}
