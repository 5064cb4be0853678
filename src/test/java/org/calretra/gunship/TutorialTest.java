/*
 * Walks the training and advanced training missions through their hint sequences in order. For
 * each hint, it checks that the game is in TUTORIAL state, that an early tap is ignored, and that
 * elapsed game time stays frozen until a later tap dismisses the hint. The checks read Game,
 * TutorialManager, KillStats and LevelControl statics directly, so the steps must run in exactly
 * this order. Advanced training opens only after the stored campaign flags mark region 1 as
 * conquered.
 */
package org.calretra.gunship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 8: the tutorial hints of the training missions, from the menu's Tutorial item. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TutorialTest {
	/** The nevada map (540x200) fits the screen at 2.37: region 1 (170,146) and region 0 (487,131). */
	static final float REGION1_X = 403, REGION1_Y = 469, REGION0_X = 1154, REGION0_Y = 433;

	/** Opens a tutorial region from the menu and dismisses the mission text. */
	static Host startTutorial(float x, float y) {
		// Seeds VectorMath.random so every run plays out the same way and the frame counts below
		// keep matching.
		VectorMath.random.setSeed(7);
		Host h = new Host(true);
		h.tap("Tutorial");
		h.tap(x, y);
		h.frames(2);
		// h.screen() is the failure message, so a failed check prints what was on screen.
		assertEquals(h.screen(), GameState.LEVELINTRO, Game.pauseState);
		h.tap(640, 360);
		return h;
	}

	/** The hint showing now starts with the text and holds the game until a tap after 1.2 s. */
	static void hint(Host h, String text) {
		assertEquals(h.screen(), GameState.TUTORIAL, Game.pauseState);
		assertTrue(TutorialManager.getHint(), TutorialManager.getHint().startsWith(text));
		// Saved so the check below can show that 40 frames pass without the game clock moving.
		float elapsed = Game.elapsedTime;
		h.tap(640, 360);
		// This first tap comes before the hint's minimum showing time and must not close it.
		assertEquals("too early", GameState.TUTORIAL, Game.pauseState);
		// The 40 frames must cover the remaining wait so that the second tap counts, while
		// elapsedTime stays put.
		h.frames(40);
		assertEquals("the game waits", elapsed, Game.elapsedTime, 0f);
		h.tap(640, 360);
		// After dismissal either play resumes or the next hint follows at once, so the check only
		// requires that this text is gone.
		assertTrue("dismissed", Game.pauseState == GameState.NOTPAUSED || !TutorialManager.getHint().startsWith(text));
	}

	@Test
	public void hints() {
		Host h = startTutorial(REGION1_X, REGION1_Y);
		assertSame(TrainingMission.class, LevelControl.mission.getClass());
		hint(h, "You can look up and down by tilting");
		hint(h, "You can touch the screen to fire");
		h.tap(640, 300);
		h.frames(30);
		assertEquals(GameState.NOTPAUSED, Game.pauseState);
		h.tap(640, 300);
		hint(h, "Notice that your shells fall with gravity");
		hint(h, "The Communist thugs below");
		// Scores a kill through GameTest's helper; the kill brings the next hint.
		GameTest.killSoldier(h);
		hint(h, "Well done! Shoot as many");
		// 360 frames of play with no hint, then 10 more must bring the factory hint.
		h.frames(360);
		assertEquals(GameState.NOTPAUSED, Game.pauseState);
		h.frames(10);
		hint(h, "The factory is made of concrete");
		assertFalse(TutorialManager.isActive());

		// Advanced training, once training has conquered region 1.
		GameTest.prefs().edit().putBoolean("0c0started", true).putBoolean("0c0r1", true).commit();
		h = startTutorial(REGION0_X, REGION0_Y);
		assertSame(AdvancedTrainingMission.class, LevelControl.mission.getClass());
		// KillStats.bonus is used here as a soldier count; after the second hint it must be
		// exactly one higher.
		int soldiers = KillStats.bonus;
		hint(h, "Some enemies carry\nanti-aircraft weapons.");
		hint(h, "An enemy who is attacking\nwill be highlighted in red.");
		assertEquals("a SAM grunt was placed", soldiers + 1, KillStats.bonus);
		// Steps one frame at a time until a hint pauses the game, capped at 300 frames so a hint
		// that never comes fails at an assertion instead of looping.
		for (int f = 0; f < 300 && Game.pauseState == GameState.NOTPAUSED; f++)
			h.frames(1);
		assertTrue("the attacker is highlighted", Game.markers.size() > 0 && Game.markers.get(0) instanceof Soldier);
		hint(h, "An enemy grunt is launching");
		for (int f = 0; f < 100 && Game.pauseState == GameState.NOTPAUSED; f++)
			h.frames(1);
		hint(h, "If you miss him");
		for (int f = 0; f < 300 && Game.pauseState == GameState.NOTPAUSED; f++)
			h.frames(1);
		// ArtilleryShell.firing must be set before the missile hint appears.
		assertTrue("a missile flies", ArtilleryShell.firing);
		hint(h, "A missile is in the air!");
		assertFalse(TutorialManager.isActive());
	}
}
