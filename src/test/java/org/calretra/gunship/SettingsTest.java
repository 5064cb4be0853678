/*
 * Checks that the settings screen shows the stored sound and difficulty values, writes each change
 * to SharedPreferences at once, and that a level started afterwards uses them. The preferences are
 * seeded before the screen opens, then the toggles and spinner are changed, and the user goes
 * back. Grenada is then started, and the game side is checked: difficulty, bonus, jeep health and
 * whether the cannon sound reaches the SoundPool.
 */
package org.calretra.gunship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

/** Job 2: the settings, saved at once and read by the next level. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SettingsTest {
	@Before
	public void newProcess() {
		// Runs CampaignTest's @Before step on a throwaway instance, so this class starts from the
		// same state as CampaignTest.
		new CampaignTest().newProcess();
	}

	@Test
	public void job2Settings() throws Exception {
		SharedPreferences prefs = CampaignTest.prefs();
		// Seeded before the screen opens, so the checks below prove the screen reads stored values
		// rather than defaults; difficulty 2 must show as "hard".
		prefs.edit().putBoolean("soundOn", false).putInt("difficulty", 2).commit();
		Host h = new Host(false);
		h.tap("Settings");
		CheckBox sound = (CheckBox) h.top().findViewById(R.id.soundOn);
		Spinner difficulty = (Spinner) h.top().findViewById(R.id.difficultySpinner);
		assertFalse(sound.isChecked());
		assertEquals("hard", difficulty.getSelectedItem());
		h.tap("Sound");
		// The default passed to getBoolean is the opposite of the expected value, so the check
		// fails if the tap wrote nothing.
		assertTrue(prefs.getBoolean("soundOn", false));
		h.tap("Sound");
		assertFalse(prefs.getBoolean("soundOn", true));
		difficulty.setSelection(1);
		// Android reports a spinner selection through its listener after setSelection returns, so
		// the stored value is read only after settling.
		h.settle();
		assertEquals(1, prefs.getInt("difficulty", -1));
		h.key(KeyEvent.KEYCODE_BACK);

		h.tap(CampaignTest.GRENADA);
		// This tap on the 1280x720 layout fixed by @Config must open the game, as the next line
		// checks.
		h.tap(702, 206);
		assertTrue(h.top() instanceof GameActivity);
		assertEquals(1, LevelControl.difficulty);
		assertEquals(250, LevelControl.getDifficultyBonus());
		// Expects 0.35, compared with a 1e-6 tolerance because it is a float product.
		assertEquals("vehicle strength by difficulty", 0.7f * 0.5f, VerletVehicle.jeepType.maxHealth, 1e-6f);
		// Read by reflection with a null receiver, so soundPool must be a static field of Game.
		Field f = Game.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) f.get(null));
		// Clears the shadow's record of played sounds so the next check sees only this call.
		pool.clearPlayed();
		Game.playSound(Game.cannonSound);
		assertFalse(pool.wasResourcePlayed(R.raw.snd_cannon));
		prefs.edit().putBoolean("soundOn", true).commit();
		// The changed setting takes effect only after Game.prepare, which is called here to pick
		// it up.
		Game.prepare();
		Game.playSound(Game.cannonSound);
		assertTrue(pool.wasResourcePlayed(R.raw.snd_cannon));
	}
}
