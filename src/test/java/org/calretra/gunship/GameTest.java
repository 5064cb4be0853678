/*
 * Plays a Grenada mission end to end through Host and checks Game's static state after each input.
 * startGrenada goes from the launcher menu into the level and past its intro, and the other tests
 * build on it. screenPoint and aimAt project world points through ObjectModel.viewProjectionMatrix
 * into 1280x720 pixels so that taps land over soldiers; shootAt and killSoldier build on those
 * two. Preferences must be written before startGrenada, because the level reads them when it
 * starts. The seed set before each test makes the generated level the same on every run.
 */
package org.calretra.gunship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.Matrix;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 7: playing a mission in GameActivity, reached from the launcher through the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameTest {
	/** Screen points of the HUD buttons (0.16 of the height, placed along the bottom). */
	static final float BUTTON_Y = 659, PRIMARY_X = 122, HEAVY_X = 442, MINE_X = 762, FLARE_X = 1158;

	@Before
	public void seed() {
		// A fixed seed makes terrain and soldier placement repeat, so the shot counts and frame
		// waits below behave the same on each run.
		VectorMath.random.setSeed(7);
	}

	static SharedPreferences prefs() {
		// The level end writes XP and conquered regions to this file, and the tests also put
		// settings into it before a level starts.
		return RuntimeEnvironment.getApplication().getSharedPreferences("BumperKartPrefs", Context.MODE_PRIVATE);
	}

	/** Grenada's starting region from the menu, past the intro: the level runs. */
	static Host startGrenada() {
		Host h = new Host(true);
		h.tap("Grenada: Operation URGENT FURY");
		h.tap(702, 206);
		// Two frames let the opened GameActivity draw its first frames before its state is read.
		h.frames(2);
		// The message is h.screen(), so a failure reports the activity on top and its overlay
		// instead of only the wrong state.
		assertEquals(h.screen(), GameState.LEVELINTRO, Game.pauseState);
		// (640, 360) is the centre of the 1280x720 screen; a tap there dismisses the intro
		// overlay.
		h.tap(640, 360);
		assertEquals(GameState.NOTPAUSED, Game.pauseState);
		return h;
	}

	/** Where the world point p shows on the 1280x720 screen, from the game's view-projection. */
	static float[] screenPoint(float[] p) {
		// A w of 1 makes the point affine so the matrix's translation applies; out[3] is the
		// clip-space w that is divided out next.
		float[] in = { p[0], p[1], p[2], 1 }, out = new float[4];
		Matrix.multiplyMV(out, 0, ObjectModel.viewProjectionMatrix, 0, in, 0);
		// Maps normalised device coordinates from [-1, 1] to pixels, flipping y because screen y
		// grows downward: NDC (0, 0) gives (640, 360) and NDC y = 1 gives pixel row 0.
		return new float[] { (out[0] / out[3] + 1) / 2 * Host.WIDTH, (1 - out[1] / out[3]) / 2 * Host.HEIGHT };
	}

	/**
	 * Returns the living, on-screen soldier closest to the camera, or null when there is none;
	 * aimAt then throws a NullPointerException, so callers need a soldier in view.
	 */
	static Soldier nearestSoldier() {
		Soldier nearest = null;
		for (PhysicsBody b : PhysicsEngine.bodies)
			if (b instanceof Soldier && !((Soldier) b).isCorpse() && Game.isOnScreen(b.getCenter()) && (nearest == null
					|| VectorMath.distance3(b.getCenter(), Game.cameraPosition) < VectorMath.distance3(nearest.getCenter(), Game.cameraPosition)))
				nearest = (Soldier) b;
		return nearest;
	}

	/** The screen point above the target by the shell's drop (gravity 6, speed 30). */
	static float[] aimAt(Soldier target) {
		float[] aim = target.getCenter().clone();
		// Flight time is estimated as the straight-line distance over the speed of 30: a soldier
		// 60 units away gives t = 2.
		float t = VectorMath.distance3(aim, Game.cameraPosition) / 30f;
		// The drop under gravity 6 is 0.5 * 6 * t * t = 3 * t * t, so for t = 2 the aim point
		// rises 12 units above the soldier.
		aim[2] += 3f * t * t;
		return screenPoint(aim);
	}

	/**
	 * Taps above the nearest living soldier by the shell's drop (gravity 6, speed 30) and lets the
	 * shell fly; returns the shell.
	 */
	static Trail shootAt(Host h, Soldier target) {
		float[] s = aimAt(target);
		h.touch(MotionEvent.ACTION_DOWN, s[0], s[1]);
		h.frames(1);
		// The press adds its shell during the frame after ACTION_DOWN, so the newest entry is this
		// shot's shell; if there are no shells at all the result is null.
		Trail shell = Game.shells.isEmpty() ? null : (Trail) Game.shells.get(Game.shells.size() - 1);
		h.touch(MotionEvent.ACTION_UP, s[0], s[1]);
		// Waits at most 90 frames (about 3 s at 33 ms) for the shell to leave Game.shells, and
		// stops early if the level pauses; a null shell is never contained, so the loop ends at
		// once.
		for (int f = 0; f < 90 && Game.shells.contains(shell) && Game.pauseState == GameState.NOTPAUSED; f++)
			h.frames(1);
		return shell;
	}

	/** Shoots at soldiers until one is killed; returns the shots fired. */
	static int killSoldier(Host h) {
		// Counting from the current total means kills made earlier in the level do not end the
		// loop.
		int kills = KillStats.getKills();
		for (int shot = 1; shot <= 10; shot++) {
			shootAt(h, nearestSoldier());
			// 25 more frames let the blast and the deaths register before the kill count is
			// compared.
			h.frames(25);
			if (KillStats.getKills() > kills)
				return shot;
		}
		throw new AssertionError("no soldier killed in 10 shots");
	}

	@Test
	public void fire() {
		Host h = startGrenada();
		int kills = 0, shots = 0;
		// The update clause refreshes kills after every shot, so the loop ends at the first kill
		// or after 10 shots.
		for (; shots < 10 && kills == 0; kills = KillStats.getKills()) {
			float[] s = aimAt(nearestSoldier());
			h.touch(MotionEvent.ACTION_DOWN, s[0], s[1]);
			h.frames(1);
			shots++;
			// KillStats.points counts shots, one per press, and it already counts this one right
			// after the press frame.
			assertEquals(shots, KillStats.points);
			Trail shell = (Trail) Game.shells.get(Game.shells.size() - 1);
			assertSame(AircraftSelection.medgunWeapon, shell.weapon);
			h.touch(MotionEvent.ACTION_UP, s[0], s[1]);
			float vz = shell.velocity[2];
			h.frames(1);
			// One frame must lower the vertical speed by exactly gravity times the step: with
			// gravity 6, each frame subtracts 6 * Game.timeStep.
			assertEquals("shells fall with gravity", vz - 6f * Game.timeStep, shell.velocity[2], 1e-4f);
			while (Game.shells.contains(shell)) {
				// The trail keeps 6 indices for every vertex past the first three: a trail of 7
				// vertices holds 24 indices.
				assertEquals("the trail indexes only its rings", 6 * (shell.mesh.vertexCount - 3), shell.mesh.indexCount);
				h.frames(1);
			}
			h.frames(10);
		}
		assertTrue("a soldier was killed", kills > 0);
		// The check is a lower bound of 25 XP for each kill counted.
		assertTrue("25 XP a kill", Progression.xp >= 25 * kills);
		ExpiringSprite popup = null;
		// Keeps the last ExpiringSprite found in Game.objects, which is the newest popup when
		// there are several.
		for (Object o : Game.objects)
			if (o instanceof ExpiringSprite)
				popup = (ExpiringSprite) o;
		assertTrue("a floating XP popup shows", popup != null);
		// The quad's width-to-height ratio must equal the texture's pixel ratio within 1e-4, so
		// the text is not stretched.
		assertEquals("the popup keeps the text's shape", (float) popup.texture.width / popup.texture.height, popup.quadWidth / popup.height, 1e-4f);
		CachedTextTexture.clearCache();
		// A label that is still shown must keep its texture id through clearCache; the test treats
		// -1 as released.
		assertTrue("clearing the text cache keeps a shown label", popup.texture.textureId != -1);
	}

	@Test
	public void switchWeapons() {
		// Level 2 with its upgrade, the howitzer, chosen.
		prefs().edit().putInt("0p0playerLevel", 2).putInt("0p0upgrade2", 0).putInt("0p0XP", 700).commit();
		Host h = startGrenada();
		assertTrue(Game.heavyButton.visible);
		assertFalse("no mines are loaded", Game.mineButton.visible);
		assertSame(AircraftSelection.medgunWeapon, AircraftSelection.activeWeapon);
		h.tap(HEAVY_X, BUTTON_Y);
		assertSame(AircraftSelection.biggunWeapon, AircraftSelection.activeWeapon);
		// Selecting the heavy gun moves the selector to x 0.3.
		assertEquals(0.3f, Game.weaponSelector.x, 1e-6f);
		assertEquals("a button press does not fire", 0, KillStats.points);
		// y 300 is far above the button row at y 659, so this tap fires instead of pressing a
		// button.
		h.tap(640, 300);
		assertEquals(1, KillStats.points);
		assertSame(AircraftSelection.biggunWeapon, ((Trail) Game.shells.get(Game.shells.size() - 1)).weapon);
		assertTrue("the reload bar shows", Game.heavyBar.visible && Game.heavyBar.width > 0);
		// The bar's width at this point is kept so that the next check can show that reloading has
		// moved on.
		float reloading = Game.heavyBar.width;
		h.tap(640, 300);
		assertEquals("no shot while reloading", 1, KillStats.points);
		// The two frames of the refused tap shrank the reload bar, so reloading goes on while a
		// press is refused.
		assertTrue(Game.heavyBar.width < reloading);
		h.tap(MINE_X, BUTTON_Y);
		// Tapping where the hidden mine button would be changes nothing, because a hidden button
		// takes no taps.
		assertSame("the hidden mine button is no button", AircraftSelection.biggunWeapon, AircraftSelection.activeWeapon);
		h.tap(PRIMARY_X, BUTTON_Y);
		assertSame(AircraftSelection.medgunWeapon, AircraftSelection.activeWeapon);
		assertEquals(Game.primaryButtonX, Game.weaponSelector.x, 1e-6f);
		h.tap(640, 300);
		assertEquals(2, KillStats.points);
		assertSame(AircraftSelection.medgunWeapon, ((Trail) Game.shells.get(Game.shells.size() - 1)).weapon);
		// 150 frames is about 5 s, enough for the heavy gun to reload and its bar to hide.
		h.frames(150);
		assertFalse("the bar hides when reloaded", Game.heavyBar.visible);
	}

	@Test
	public void tilt() {
		Host h = startGrenada();
		// The point on the ground under the orbit centre, whose screen height is compared between
		// the two tilts.
		float[] center = { AircraftSelection.orbitCenter[0], AircraftSelection.orbitCenter[1],
				TerrainMap.sampleHeight(AircraftSelection.orbitCenter[0], AircraftSelection.orbitCenter[1]) };
		h.tilt(1.2f);
		h.frames(60);
		// The camera pitch follows the device pitch minus pi/4 (0.7853982): a tilt of 1.2 gives
		// about 0.415, and the check allows 0.01 either way.
		assertEquals("tipped back", 1.2f - 0.7853982f, Game.cameraAngles[1], 0.01f);
		float down = screenPoint(center)[1];
		h.tilt(0.4f);
		h.frames(60);
		assertEquals("tipped forward", 0.4f - 0.7853982f, Game.cameraAngles[1], 0.01f);
		float up = screenPoint(center)[1];
		// Screen y grows downward, so at a tilt of 0.4 the ground point must show at least 200 px
		// lower than it did at a tilt of 1.2.
		assertTrue("looking down raises the ground on screen: " + down + " " + up, down < up - 200);
	}

	@Test
	public void pause() {
		Host h = startGrenada();
		h.frames(10);
		h.key(KeyEvent.KEYCODE_BACK);
		assertEquals(GameState.PRESSEDPAUSEBUTTON, Game.pauseState);
		float elapsed = Game.elapsedTime;
		h.frames(30);
		// A zero tolerance requires that the clock does not advance at all during 30 paused
		// frames.
		assertEquals("the level stands still", elapsed, Game.elapsedTime, 0f);
		assertTrue(PauseOverlay.built);
		h.tap(640, 360);
		assertEquals(GameState.NOTPAUSED, Game.pauseState);
		// The tap that resumes the level must not also count as a shot.
		assertEquals("the resuming tap does not fire", 0, KillStats.points);
		h.frames(5);
		assertTrue(Game.elapsedTime > elapsed);
		h.key(KeyEvent.KEYCODE_MENU);
		assertEquals(GameState.PRESSEDPAUSEBUTTON, Game.pauseState);
		// MENU pauses the level the same way and leaves the activity open.
		assertFalse(h.top().isFinishing());
	}

	@Test
	public void samsAndFlares() {
		// Difficulty 2 is stored before the level starts so that SAMs are fired at the aircraft.
		prefs().edit().putInt("difficulty", 2).commit();
		Host h = startGrenada();
		// Waits at most 600 frames (about 20 s) for the first SAM.
		for (int f = 0; f < 600 && !ArtilleryShell.firing; f++)
			h.frames(1);
		assertTrue("a SAM is on its way", ArtilleryShell.firing);
		assertTrue(Game.flareButton.visible || Game.flareButtonLit.visible);
		h.tap(FLARE_X, BUTTON_Y);
		assertEquals("one flare burst used", 1, AircraftSelection.flaresLeft);
		// Both flare buttons hide while a burst is under way.
		assertFalse("no button during the burst", Game.flareButton.visible || Game.flareButtonLit.visible);
		h.frames(10);
		assertFalse("flares burn", Game.flarePool.activeItems.isEmpty());
		// Records the missiles that are in state 1 right after the burst, so the test can wait for
		// those particular ones.
		java.util.List<Object> decoyed = new java.util.ArrayList<Object>();
		for (Object m : ArtilleryShell.active)
			if (((ArtilleryShell) m).state == 1)
				decoyed.add(m);
		// Waits at most 300 frames until none of the recorded missiles is still active.
		for (int f = 0; f < 300 && !java.util.Collections.disjoint(decoyed, ArtilleryShell.active); f++)
			h.frames(1);
		// A zero tolerance means no life was lost to the decoyed missiles.
		assertEquals("the flares took the missiles", 1f, AircraftSelection.lives, 0f);
		float altitude = AircraftSelection.position[2];
		// Keeps flying for at most 3000 frames (100 s) until the level ends, which the later
		// missiles bring about.
		for (int f = 0; f < 3000 && Game.pauseState != GameState.LEVELCOMPLETE; f++)
			h.frames(1);
		assertTrue(AircraftSelection.lives <= 0);
		assertTrue("the aircraft fell", AircraftSelection.position[2] < altitude - 5);
		assertTrue(PauseOverlay.statusText.startsWith("You were shot down!"));
	}

	@Test
	public void winOrLose() {
		Host h = TutorialTest.startTutorial(TutorialTest.REGION1_X, TutorialTest.REGION1_Y);
		// Each pass handles the current phase: it dismisses a tutorial hint after 40 frames, fires
		// the first two shots at (640, 300), makes one kill, and then only lets time run until the
		// level ends.
		for (int i = 0; i < 3000 && Game.pauseState != GameState.LEVELCOMPLETE; i++) {
			if (Game.pauseState == GameState.TUTORIAL) {
				h.frames(40);
				h.tap(640, 360);
			} else if (KillStats.points < 2) {
				h.tap(640, 300);
				h.frames(30);
			} else if (KillStats.getKills() == 0)
				killSoldier(h);
			else
				h.frames(1);
		}
		assertEquals(GameState.LEVELCOMPLETE, Game.pauseState);
		assertTrue(PauseOverlay.statusText, PauseOverlay.statusText.startsWith("---Mission Successful---\nTutorial Complete."));
		assertTrue(Campaign.current.regions[1].conquered);
		assertTrue("the region is saved", prefs().getBoolean("0c0r1", false));
		// The win adds 600 training XP and the 100 bonus for the easy difficulty.
		assertEquals("training XP and the easy bonus", 600 + 100, Progression.xp);
		assertEquals(700, prefs().getInt("0p0XP", 0));
		h.tap(640, 360);
		// A tap right after the result appears is ignored, because the result stays up for 0.8 s;
		// after 30 frames (about 1 s) the next tap moves on.
		assertSame("the result shows 0.8 s", GameActivity.class, h.top().getClass());
		h.frames(30);
		h.tap(640, 360);
		assertSame(UpgradeSelect.class, h.top().getClass());
	}

	/** A blast at a wall that is not concrete cuts the hole out of it and spawns debris over the hole. */
	@Test
	public void blastCutsWalls() {
		startGrenada();
		Surface wall = null;
		// Takes the first wall wider than 4 and taller than 3 that has an outline and is not of
		// the concrete kind, so the blast can cut it.
		for (Object o : Terrain.instances)
			for (Surface s : ((Terrain) o).segments)
				if (wall == null && ((Terrain) o).kind != VehicleType.CONCRETE && s.hasOutline() && s.width > 4 && s.height > 3)
					wall = s;
		double before = wall.outline.getArea();
		int debris = Game.timedEvents.size();
		float[] at = new float[3];
		// The wall's local midpoint is turned into world coordinates, so the blast hits the centre
		// of the wall.
		wall.transformPoint(wall.width / 2, wall.height / 2, at);
		Game.triggerExplosion(at, ExplosionType.EXPLOSION_105MM);
		// The wall passes if it lost its outline entirely or if its area dropped by more than 1.
		assertTrue("the wall lost the hole", !wall.hasOutline() || wall.outline.getArea() < before - 1);
		// Debris is scheduled as timed events, so the queue must have grown.
		assertTrue("debris over the hole", Game.timedEvents.size() > debris);
	}
}
