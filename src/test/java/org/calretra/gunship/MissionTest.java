/*
 * Checks the rules the missions rest on inside a running Grenada level, so that the game's statics
 * are initialised. result() sets the level's static state, calls the mission's checkResult and
 * returns PauseOverlay.statusText. The other tests cover saving at level end, kill and streak
 * counting, terrain and level generation, water particles and the pathfinder's path length limit.
 */
package org.calretra.gunship;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
		// Resetting first keeps flags from an earlier call on the same mission out of this result.
		m.reset();
		LevelControl.difficulty = difficulty;
		Game.elapsedTime = elapsed;
		LevelControl.spawnsLeft = spawnsLeft;
		Game.pendingRemovals.clear();
		// Each entry removes one enemy: with left 3 and enemies 10, the result reads "Destroyed
		// 70%".
		for (int i = 0; i < left; i++)
			Game.pendingRemovals.add(PhysicsEngine.bodies.get(0));
		KillStats.bonus = enemies;
		KillStats.penalty = 0;
		// Cleared first, so an empty string means checkResult reached no result.
		PauseOverlay.statusText = "";
		m.checkResult();
		return PauseOverlay.statusText;
	}

	@Test
	public void missionResults() {
		GameTest.startGrenada();
		Mission training = new TrainingMission();
		TutorialManager.startIntroTutorial();
		// checkResult gives no result while the tutorial runs.
		assertEquals("no end while the tutorial runs", "", result(training, 0, 50, 0, 3, 10));
		TutorialManager.stop();
		Progression.xp = 0;
		// XP is zeroed so that the win's award can be read exactly.
		assertEquals(WIN + "Tutorial Complete.\nDestroyed 70% of enemies", result(training, 0, 50, 0, 3, 10));
		assertEquals("level 2's XP and the bonus", 600 + 100, Progression.xp);

		Mission advanced = new AdvancedTrainingMission();
		assertEquals("", result(advanced, 0, 10, 2, 0, 8));
		assertEquals(WIN + "Tutorial Complete.\nDestroyed 100% of enemies", result(advanced, 0, 10, 0, 0, 8));
		assertEquals("no XP granted", 700 + 100, Progression.xp);

		Mission beach = new BeachAssaultMission();
		// On the easy difficulty no result is reached at 69 s, and at 71 s 50% is enough to win;
		// on difficulty 1 the same 50% fails against the 60% needed.
		assertEquals("", result(beach, 0, 69, 0, 5, 10));
		assertEquals(WIN + "Destroyed 50% of targets", result(beach, 0, 71, 0, 5, 10));
		assertEquals("Only destroyed 50% of targets.\nNeeded at least 60%.", result(beach, 1, 71, 0, 5, 10));

		BaseAssaultMission base = new BaseAssaultMission();
		// Difficulty 3 needs 90%: one enemy left of 10 wins, and two left of 10 fail.
		assertEquals(WIN + "Destroyed 90% of enemies", result(base, 3, 76, 0, 1, 10));
		assertEquals("Only destroyed 80% of enemies.\nNeeded at least 90%.", result(base, 3, 76, 0, 2, 10));
		// One second past 75 - attackTime there is no result yet, but the soldiers have started
		// their attack.
		assertEquals("", result(base, 0, 75 - base.attackTime + 1, 0, 2, 10));
		assertTrue("the soldiers attack before the end", base.attacking);

		SupplyConvoyMission convoy = new SupplyConvoyMission();
		// With 3 spawns left at 66 s on difficulty 2, 7 of 10 destroyed fails against 75%; with
		// everything spawned and destroyed it is a win even at 10 s.
		assertEquals("the convoy escaped", "Only destroyed 70% of enemies.\nNeeded at least 75%.", result(convoy, 2, 66, 3, 3, 10));
		assertEquals("all spawned and destroyed", WIN + "Destroyed 100% of enemies", result(convoy, 2, 10, 0, 0, 10));

		Mission support = new CloseAirSupportMission();
		Game.planeEffects.clear();
		// With no plane effects, the mission is lost at 61 s; with one in the list, there is no
		// result at 30 s and a win at 61 s.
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
		// Difficulty 2 earns a bonus of 600.
		assertEquals(600, LevelControl.getDifficultyBonus());
		int xp = Progression.xp;
		LevelControl.winLevel("won");
		assertEquals(GameState.LEVELCOMPLETE, Game.pauseState);
		assertTrue(Campaign.selectedRegion.conquered);
		assertTrue("the conquest is saved", GameTest.prefs().getBoolean("0c1r1", false));
		assertEquals("the hard bonus", xp + 600, Progression.xp);
		assertEquals(xp + 600, GameTest.prefs().getInt("0p0XP", 0));
		assertNotNull("the next objective", LevelControl.getObjective());
		// 25 more XP and region 0 unconquered before the loss, to show that endLevel saves the XP
		// but not the region.
		Progression.xp += 25;
		Campaign.current.regions[0].conquered = false;
		LevelControl.endLevel("lost");
		assertEquals("lost", PauseOverlay.statusText);
		assertEquals("a loss saves too", xp + 625, GameTest.prefs().getInt("0p0XP", 0));
		// Reading with a default of true proves the key is stored as false.
		assertFalse(GameTest.prefs().getBoolean("0c1r0", true));
	}

	@Test
	public void killCounting() {
		GameTest.startGrenada();
		float[] p = new float[3];
		// An open point near (20, 40) with a radius of 2.5; the three soldiers stand together on
		// it.
		LevelGenerator.findOpenPoint(20, 40, 2.5f, false, false, false, p);
		for (int i = 0; i < 3; i++)
			Soldier.spawn(p[0], p[1], WeaponType.WEAPON_NONE);
		// The blast goes off 0.7 above the ground under the soldiers.
		p[2] = TerrainMap.sampleHeight(p[0], p[1]) + 0.7f;
		int kills = KillStats.getKills(), xp = Progression.xp;
		Game.triggerExplosion(p, ExplosionType.EXPLOSION_105MM);
		int first = KillStats.getKills() - kills;
		assertTrue("all three killed: " + first, first >= 3);
		// One blast killing three soldiers makes a streak of three.
		assertEquals(first, KillStats.getBestStreak());
		assertEquals(25 * first, Progression.xp - xp);
		LevelGenerator.findOpenPoint(45, 20, 2.5f, false, false, false, p);
		Soldier.spawn(p[0], p[1], WeaponType.WEAPON_NONE);
		p[2] = TerrainMap.sampleHeight(p[0], p[1]) + 0.7f;
		kills = KillStats.getKills();
		Game.triggerExplosion(p, ExplosionType.EXPLOSION_105MM);
		assertTrue(KillStats.getKills() > kills);
		// A later blast that kills fewer leaves the best streak at the larger value.
		assertEquals("a smaller blast keeps the best streak", Math.max(first, KillStats.getKills() - kills), KillStats.getBestStreak());

		// Starting 10 below the next level, the first 25 XP crosses it and returns true; the
		// second 25 does not.
		Progression.xp = Progression.xpForNextLevel - 10;
		assertTrue("crossing the next level", Progression.addXp(25));
		assertFalse("only once", Progression.addXp(25));
	}

	/** The heights of the map at each of its 41 x 41 cells. */
	private static float[] heights() {
		float[] h = new float[41 * 41];
		for (int i = 0; i < h.length; i++)
			h[i] = TerrainMap.heightAt(TerrainMap.cellToWorld(i % 41), TerrainMap.cellToWorldY(i / 41));
		return h;
	}

	@Test
	public void levelGeneration() {
		GameTest.startGrenada();
		float[] forward = new float[3];
		for (PhysicsBody b : PhysicsEngine.bodies)
			if (b instanceof VerletVehicle) {
				VerletPoint[] wheels = b.getPoints();
				// Forward points from the rear wheel (point 2) to the midpoint of the front wheels
				// (points 0 and 1); a dot product above 0.9 allows about 26 degrees off.
				VectorMath.average3(wheels[0].current, wheels[1].current, forward);
				VectorMath.subtract3(forward, wheels[2].current, forward);
				VectorMath.normalize3(forward);
				assertTrue("a vehicle faces from its rear axle to its front", VectorMath.dot3(b.getAxes()[0], forward) > 0.9f);
			}
		float[] c = PhysicsEngine.bodies.get(0).getCenter(), p = new float[3];
		LevelGenerator.findOpenPoint(c[0], c[1], 2f, false, false, false, p);
		// A zero tolerance requires the found point to lie exactly on the ground height.
		assertEquals("an open point lies on the ground where it was found", TerrainMap.heightAt(p[0], p[1]), p[2], 0f);

		VectorMath.random.setSeed(1);
		TerrainMap.generate();
		float[] first = heights();
		// A hill is stamped on the map before generating again with the same seed; the result must
		// match, so generate starts from scratch.
		TerrainMap.stampHillFlat(32, 0, 20, 9, false, 0);
		VectorMath.random.setSeed(1);
		TerrainMap.generate();
		assertArrayEquals("a new map owes nothing to the old one", first, heights(), 0f);

		LevelControl.setMission(new BaseAssaultMission());
		// Generates again until a level without a lake comes out.
		do
			LevelGenerator.generate();
		while (LevelGenerator.hasLake);
		assertFalse("a base assault without a lake has no safe zone", LevelGenerator.usesHazard);
	}

	@Test
	public void waterAndPaths() throws InterruptedException {
		GameTest.startGrenada();
		WaterParticle drop = ParticleSystem.spawnParticle(13.3f, 20f, 50f);
		drop.previous[0] = 13.25f;
		ParticleSystem.simulate(1);
		// The drop moves 0.05 a step, damped by 0.98, so from x 13.3 it goes to 13.349.
		assertEquals("a drop moving into the next cell steps once", 13.3f + 0.98f * 0.05f, drop.position[0], 1e-4f);
		VertexBuffer water = ParticleSystem.renderer;
		water.ensureVertexCapacity(12);
		water.vertexBuffer.position(0);
		water.vertexBuffer.put(new float[12]);
		water.updateCounts();
		// 12 floats at three floats per vertex make 4 vertices.
		assertEquals("three floats a water vertex", 4, water.vertexCount);

		// A one-cell corridor up column 0, down column 2, up column 4 and down column 6 to row 15:
		// 92 cells, more than the 80 a path holds.
		TerrainGrid[] layers = TerrainGrid.instances;
		TerrainGrid grid = new TerrainGrid();
		// Every cell starts blocked at 1; the even columns 0 to 6 and three connecting cells are
		// then opened at 0 to form the corridor.
		for (short[] column : grid.cells)
			Arrays.fill(column, (short) 1);
		for (int x = 0; x <= 6; x += 2)
			Arrays.fill(grid.cells[x], (short) 0);
		grid.cells[1][25] = grid.cells[3][0] = grid.cells[5][25] = 0;
		final List<Object> path = new ArrayList<Object>();
		final float[] start = { grid.cellToX(0), grid.cellToY(0), 0 };
		final CountDownLatch reset = new CountDownLatch(1);
		// The level's grids are swapped for the corridor grid and restored in the finally block,
		// so later code sees the level's own grids.
		TerrainGrid.instances = new TerrainGrid[] { grid };
		try {
			// onPathFailed counts the latch down, which lets the waiting thread go on.
			PathfindingWorker.enqueue(new Damageable() {
				public List getPath() { return path; }
				public float[] getPosition() { return start; }
				public boolean isAmphibious() { return false; }
				public float[] getVelocity() { return new float[3]; }
				public void onPathFailed() { reset.countDown(); }
			}, grid.cellToX(6), grid.cellToY(15));
			// Waits at most 10 s for the worker to report the failure.
			assertTrue("a route longer than a path fails", reset.await(10, TimeUnit.SECONDS));
			// The path is filled to its limit of 80 entries before the route is given up.
			assertEquals("the route was found", 80, path.size());
		} finally {
			PathfindingWorker.stop();
			TerrainGrid.instances = layers;
		}
	}
}
