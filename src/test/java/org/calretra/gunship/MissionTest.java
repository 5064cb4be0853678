package org.calretra.gunship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the missions rest on, checked in a running Grenada level. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MissionTest {
	private static final String WIN = "---Mission Successful---\n";

	/** Sets the level's state, checks the result and returns the message shown ("" if none). */
	private static String result(Mission m, int difficulty, float elapsed, int spawnsLeft, int left, int enemies) {
		m.reset();
		LevelControl.difficulty = difficulty;
		Game.elapsedTime = elapsed;
		LevelControl.spawnsLeft = spawnsLeft;
		Game.pendingRemovals.clear();
		for (int i = 0; i < left; i++)
			Game.pendingRemovals.add(PhysicsEngine.bodies.get(0));
		KillStats.bonus = enemies;
		KillStats.penalty = 0;
		PauseOverlay.statusText = "";
		m.checkResult();
		return PauseOverlay.statusText;
	}

	@Test
	public void missionResults() {
		GameTest.startGrenada();
		Mission training = new TrainingMission();
		TutorialManager.startIntroTutorial();
		assertEquals("no end while the tutorial runs", "", result(training, 0, 50, 0, 3, 10));
		TutorialManager.stop();
		Progression.xp = 0;
		assertEquals(WIN + "Tutorial Complete.\nDestroyed 70% of enemies", result(training, 0, 50, 0, 3, 10));
		assertEquals("level 2's XP and the bonus", 600 + 100, Progression.xp);

		Mission advanced = new AdvancedTrainingMission();
		assertEquals("", result(advanced, 0, 10, 2, 0, 8));
		assertEquals(WIN + "Tutorial Complete.\nDestroyed 100% of enemies", result(advanced, 0, 10, 0, 0, 8));
		assertEquals("no XP granted", 700 + 100, Progression.xp);

		Mission beach = new BeachAssaultMission();
		assertEquals("", result(beach, 0, 69, 0, 5, 10));
		assertEquals(WIN + "Destroyed 50% of targets", result(beach, 0, 71, 0, 5, 10));
		assertEquals("Only destroyed 50% of targets.\nNeeded at least 60%.", result(beach, 1, 71, 0, 5, 10));

		BaseAssaultMission base = new BaseAssaultMission();
		assertEquals(WIN + "Destroyed 90% of enemies", result(base, 3, 76, 0, 1, 10));
		assertEquals("Only destroyed 80% of enemies.\nNeeded at least 90%.", result(base, 3, 76, 0, 2, 10));
		assertEquals("", result(base, 0, 75 - base.attackTime + 1, 0, 2, 10));
		assertTrue("the soldiers attack before the end", base.attacking);

		SupplyConvoyMission convoy = new SupplyConvoyMission();
		assertEquals("the convoy escaped", "Only destroyed 70% of enemies.\nNeeded at least 75%.", result(convoy, 2, 66, 3, 3, 10));
		assertEquals("all spawned and destroyed", WIN + "Destroyed 100% of enemies", result(convoy, 2, 10, 0, 0, 10));

		Mission support = new CloseAirSupportMission();
		Game.planeEffects.clear();
		assertEquals("Allies did not survive", result(support, 0, 61, 0, 3, 10));
		Game.planeEffects.add(PhysicsEngine.bodies.get(0));
		assertEquals("", result(support, 0, 30, 4, 3, 10));
		assertEquals(WIN + "Allies survived communist attack", result(support, 0, 61, 4, 3, 10));
	}

	@Test
	public void levelEndSavesProgress() {
		GameTest.prefs().edit().putInt("difficulty", 2).commit();
		GameTest.startGrenada();
		assertEquals("the difficulty is read at level start", 2, LevelControl.difficulty);
		assertEquals(600, LevelControl.getRequiredScore());
		int xp = Progression.xp;
		LevelControl.winLevel("won");
		assertEquals(GameState.LEVELCOMPLETE, Game.pauseState);
		assertTrue(Campaign.selectedRegion.conquered);
		assertTrue("the conquest is saved", GameTest.prefs().getBoolean("0c1r1", false));
		assertEquals("the hard bonus", xp + 600, Progression.xp);
		assertEquals(xp + 600, GameTest.prefs().getInt("0p0XP", 0));
		assertNotNull("the next objective", LevelControl.getObjective());
		Progression.xp += 25;
		Campaign.current.regions[0].conquered = false;
		LevelControl.endLevel("lost");
		assertEquals("lost", PauseOverlay.statusText);
		assertEquals("a loss saves too", xp + 625, GameTest.prefs().getInt("0p0XP", 0));
		assertFalse(GameTest.prefs().getBoolean("0c1r0", true));
	}

	@Test
	public void killCounting() {
		GameTest.startGrenada();
		float[] p = new float[3];
		LevelGenerator.findOpenPoint(20, 40, 2.5f, false, false, false, p);
		for (int i = 0; i < 3; i++)
			Soldier.spawn(p[0], p[1], WeaponType.WEAPON_NONE);
		p[2] = TerrainMap.sampleHeight(p[0], p[1]) + 0.7f;
		int kills = KillStats.getKills(), xp = Progression.xp;
		Game.triggerExplosion(p, ExplosionType.EXPLOSION_105MM);
		int first = KillStats.getKills() - kills;
		assertTrue("all three killed: " + first, first >= 3);
		assertEquals(first, KillStats.getBestStreak());
		assertEquals(25 * first, Progression.xp - xp);
		LevelGenerator.findOpenPoint(45, 20, 2.5f, false, false, false, p);
		Soldier.spawn(p[0], p[1], WeaponType.WEAPON_NONE);
		p[2] = TerrainMap.sampleHeight(p[0], p[1]) + 0.7f;
		kills = KillStats.getKills();
		Game.triggerExplosion(p, ExplosionType.EXPLOSION_105MM);
		assertTrue(KillStats.getKills() > kills);
		assertEquals("a smaller blast keeps the best streak", Math.max(first, KillStats.getKills() - kills), KillStats.getBestStreak());

		Progression.xp = Progression.xpForNextLevel - 10;
		assertTrue("crossing the next level", Progression.addXp(25));
		assertFalse("only once", Progression.addXp(25));
	}
}
