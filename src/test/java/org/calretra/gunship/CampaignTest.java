/*
 * Robolectric tests that drive the app through Host on a landscape 1280 × 720 screen. They seed or
 * read the app's shared preferences and check screens, map pixels and static campaign and
 * progression state. A @Before method resets every static field the flows touch, so each test
 * starts like a new process; restart repeats that reset after quitting to prove state survives
 * only through saved preferences. Map checks compare pixels of the shown bitmap at region points
 * with the plain map or with a marker drawable. The later tests call Campaign and Progression
 * directly to check conquest order, saving per world, XP levels and the replaying of upgrades.
 */
package org.calretra.gunship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 3, 5, 6, 10 and 11, and the campaign and XP rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CampaignTest {
	/**
	 * The campaign's visible label, which the tests tap to open it.
	 */
	static final String GRENADA = "Grenada: Operation URGENT FURY";

	/** Sets the statics the app keeps as a newly started process has them. */
	@Before
	public void newProcess() {
		// Without this reset, statics set by one test would carry into the next, because
		// Robolectric runs the tests in one JVM.
		TableOfContents.instance = null;
		TableOfContents.billingHelper = null;
		TableOfContents.upgradeOwned = false;
		TableOfContents.inventoryChecked = false;
		TableOfContents.showUpgradeButton = true;
		Campaign.current = null;
		Campaign.selectedRegion = null;
		AircraftSelection.currentAircraft = AircraftType.AIRCRAFT_AC130;
		Progression.playerLevel = 0;
		Progression.xp = 0;
		Progression.xpForNextLevel = 0;
		HowitzerUnlockUpgrade.howitzerUnlocked = false;
	}

	static SharedPreferences prefs() {
		// The same preference file the app reads and writes, so values seeded here are what the
		// app loads at start.
		return RuntimeEnvironment.getApplication().getSharedPreferences("BumperKartPrefs", Context.MODE_PRIVATE);
	}

	private static Bitmap map(RegionSelect rs) {
		return ((BitmapDrawable) ((ImageView) rs.findViewById(R.id.regionMap)).getDrawable()).getBitmap();
	}

	private static int shown(RegionSelect rs, Region r) {
		// Region points are in the plain map's pixels, so they are multiplied by the screen's
		// scale and rounded to land on the shown bitmap.
		return map(rs).getPixel(Math.round(r.x * rs.scale), Math.round(r.y * rs.scale));
	}

	/** How far the shown pixel moved toward green (positive) or red (negative) from the plain map. */
	private static int greenShift(RegionSelect rs, Region r) {
		int plain = BitmapFactory.decodeResource(rs.getResources(), Campaign.drawableId).getPixel(r.x, r.y);
		int tinted = shown(rs, r);
		// For example, a plain pixel with red 100 and green 100 gives 0, and a tinted red 200,
		// green 80 gives -120, so the shift is -120, toward red.
		return Color.green(tinted) - Color.red(tinted) - (Color.green(plain) - Color.red(plain));
	}

	private static int marker(RegionSelect rs, int drawable) {
		// The centre pixel of a marker drawable, compared with the map pixel where that marker is
		// drawn.
		return BitmapFactory.decodeResource(rs.getResources(), drawable).getPixel(12, 12);
	}

	@Test
	public void job3OpenCampaignShowsItsSavedMap() {
		// Seeds a started campaign with one region flag set, so opening the campaign shows the
		// region map rather than a fresh start.
		prefs().edit().putBoolean("0c1started", true).putBoolean("0c1r1", true).commit();
		Host h = new Host(true);
		h.tap(GRENADA);
		RegionSelect rs = (RegionSelect) h.top();
		Region[] r = Campaign.current.regions;
		assertEquals(Host.HEIGHT, map(rs).getHeight());
		// Region 1 is tinted green; region 3 is tinted red; regions 0, 2 and 6 show the plane
		// marker, matching the conquerable list that campaignProgressAndAttackability gets after
		// conquering region 1.
		assertTrue(greenShift(rs, r[1]) > 0);
		assertTrue(greenShift(rs, r[3]) < 0);
		for (int i : new int[] {0, 2, 6})
			assertEquals(marker(rs, R.drawable.smallplane), shown(rs, r[i]));
		assertTrue(((TextView) rs.findViewById(R.id.chooseMissionTextView)).isShown());
		android.view.View change = rs.findViewById(R.id.changePlaneButton);
		assertTrue(change.isShown());
		assertEquals(R.drawable.changeplane_ac130, shadowOf(change.getBackground()).getCreatedFromResId());
	}

	@Test
	public void job5ChooseAircraft() {
		Host h = new Host(true);
		h.tap(GRENADA);
		Bitmap before = map((RegionSelect) h.top());
		// settle lets the click's screen change finish before the top screen is checked.
		h.top().findViewById(R.id.changePlaneButton).performClick();
		h.settle();
		assertTrue(h.top() instanceof AircraftSelect);
		h.tap("AC-130");
		RegionSelect rs = (RegionSelect) h.top();
		assertSame(AircraftType.AIRCRAFT_AC130, AircraftSelection.currentAircraft);
		// Picking an aircraft makes RegionSelect redraw the map into a new bitmap.
		assertNotSame(before, map(rs));
		assertEquals(marker(rs, R.drawable.smallplane), shown(rs, Campaign.current.regions[1]));
		assertEquals(R.drawable.changeplane_ac130, shadowOf(rs.findViewById(R.id.changePlaneButton).getBackground()).getCreatedFromResId());
	}

	@Test
	public void job6AttackRegion() {
		Host h = new Host(true);
		h.tap(GRENADA);
		h.tap(568, 620); // region 3, not attackable
		h.tap(100, 360); // beside the map
		assertTrue(h.top() instanceof RegionSelect);
		assertNull(Campaign.selectedRegion);
		h.tap(702, 206); // region 1, the starting region
		assertTrue(h.top() instanceof GameActivity);
		assertSame(Campaign.current.regions[1], Campaign.selectedRegion);
		assertTrue(LevelControl.getObjective() instanceof BeachAssaultMission);
		// The objective shown and LevelControl.mission must be the same object.
		assertSame(LevelControl.getObjective(), LevelControl.mission);
	}

	@Test
	public void job10CampaignComplete() {
		// Seven region flags, indices 0 to 6, one for each Grenada region, make the campaign count
		// as finished when it opens.
		SharedPreferences.Editor e = prefs().edit().putBoolean("0c1started", true);
		for (int i = 0; i < 7; i++)
			e.putBoolean("0c1r" + i, true);
		e.commit();
		Host h = new Host(true);
		h.tap(GRENADA);
		SplashScreen s = (SplashScreen) h.top();
		assertEquals("Communists repelled from Grenada", ((TextView) s.findViewById(R.id.campaignCompleteText)).getText().toString());
		assertEquals(R.drawable.grenadacomplete, shadowOf(s.findViewById(R.id.splashScreenLayout).getBackground()).getCreatedFromResId());
		h.tap("Main menu");
		assertTrue(h.top() instanceof TableOfContents);
		h.tap(GRENADA);
		h.tap("New campaign");
		assertTrue(h.top() instanceof RegionSelect);
		assertEquals(0, Campaign.countConquered());
		// The default passed is true, so false proves that the new campaign wrote the flag back as
		// false.
		assertFalse(prefs().getBoolean("0c1r1", true));
	}

	private Host restart(Host h) {
		// Quits the app, resets the statics and starts a new Host, so only what was saved carries
		// over.
		h.quit();
		newProcess();
		return new Host(true);
	}

	@Test
	public void job11ProgressLasts() {
		Host h = new Host(true);
		h.tap(GRENADA);
		Campaign.conquer(Campaign.current.regions[1]);
		// 700 XP is enough for level 2 after the restart, which makes the upgrade screen due.
		Progression.addXp(700);
		Progression.saveProgress();
		h = restart(h);
		h.tap(GRENADA);
		assertTrue(h.top() instanceof UpgradeSelect);
		// Choosing the upgrade saves it, and after the next restart the unlock flag is set again
		// from preferences.
		h.tap("105mm Howitzer");
		h = restart(h);
		assertEquals(2, Progression.playerLevel);
		assertEquals(700, Progression.xp);
		assertTrue(HowitzerUnlockUpgrade.howitzerUnlocked);
		assertEquals(AircraftType.AIRCRAFT_AC130.ordinal(), prefs().getInt("lastAircraftType", -1));
		h.tap(GRENADA);
		assertTrue(h.top() instanceof RegionSelect);
		assertTrue(Campaign.current.regions[1].conquered);
		assertEquals(1, Campaign.countConquered());
	}

	@Test
	public void campaignProgressAndAttackability() {
		// Host(false) sets up the app state without the progress seeded by the first-run path used
		// by the other tests.
		new Host(false);
		Campaign.startNew(Theatre.TUTORIAL);
		Region[] t = Campaign.current.regions;
		assertTrue(t[1].isAttackable());
		assertFalse(t[0].isAttackable());
		Campaign.conquer(t[1]);
		Campaign.conquer(t[0]);
		assertTrue(t[1].isAttackable()); // tutorial regions can be flown again
		assertFalse(Campaign.isFinished());
		Campaign.saveProgress("0");

		Campaign.startNew(Theatre.GRENADA);
		Region[] g = Campaign.current.regions;
		// Only the starting region is open at first; conquering it opens its neighbours 0, 2 and
		// 6.
		assertEquals(Arrays.asList(g[1]), Campaign.getConquerableRegions());
		Campaign.conquer(g[1]);
		assertEquals(Arrays.asList(g[0], g[2], g[6]), Campaign.getConquerableRegions());
		for (Region r : g)
			Campaign.conquer(r);
		assertTrue(Campaign.isFinished());
		// Saved under world "0", which loadProgress later reads back for both theatres.
		Campaign.saveProgress("0");
		assertTrue(prefs().getBoolean("0c1finished", false));

		Campaign.loadProgress("0", Theatre.GRENADA);
		// Loading builds new Region objects instead of reusing the current ones.
		assertNotSame(g, Campaign.current.regions);
		assertEquals(7, Campaign.countConquered());
		Campaign.loadProgress("0", Theatre.TUTORIAL);
		assertEquals(2, Campaign.countConquered());
		assertNull(Campaign.regionForColor(g[1].color)); // Grenada's colours are gone with its map
		Campaign.loadProgress("1", Theatre.GRENADA); // another world has its own progress
		assertEquals(0, Campaign.countConquered());
		// In this world, Europe loads with region 0 conquered and region 7 attackable.
		Campaign.loadProgress("0", Theatre.EUROPE);
		assertTrue(Campaign.current.regions[0].conquered);
		assertTrue(Campaign.current.regions[7].isAttackable());
		Campaign.loadProgress("0", Theatre.UKRAINE);
		assertEquals(Arrays.asList(Campaign.current.regions[10], Campaign.current.regions[23]), Campaign.getConquerableRegions());
	}

	@Test
	public void xpAndUpgradeReplay() {
		// Seeds XP, a player level and an upgrade choice, so this run starts with level 2 reached
		// and an upgrade due.
		prefs().edit().putInt("0p0XP", 600).putInt("0p1playerLevel", 2).putInt("0p1upgrade2", 0).commit();
		Host h = new Host(false);
		// The 600 seeded above comes back as the next-level threshold.
		assertEquals(600, Progression.xpForNextLevel);
		h.tap(GRENADA);
		assertTrue(h.top() instanceof UpgradeSelect); // an upgrade is due
		assertFalse(HydraUnlockUpgrade.hydraUnlocked); // the Apache's upgrades are not the AC-130's
		// XP 600 plus 100 gives 700, and no new level is reported, since the level for the 600
		// threshold was already due.
		assertFalse(Progression.addXp(100)); // past the threshold already
		Progression.applyUpgrade(0);
		assertTrue(HowitzerUnlockUpgrade.howitzerUnlocked);
		assertEquals(0, prefs().getInt("0p0upgrade2", -1));
		assertFalse(Progression.canUpgrade());
		assertTrue(Progression.addXp(1100)); // 1800 reaches level 3
		Progression.applyUpgrade(1);
		assertEquals(1.3f, Shell40mmUpgrade.radiusMultiplier, 1e-6f);

		// Loading the same world twice and then checking the multiplier shows that saved upgrades
		// are replayed from their base values, not added again.
		Progression.loadWorld(0);
		Progression.loadWorld(0);
		assertEquals(3, Progression.playerLevel);
		assertEquals(1800, Progression.xp);
		assertTrue(HowitzerUnlockUpgrade.howitzerUnlocked);
		assertEquals(1.3f, Shell40mmUpgrade.radiusMultiplier, 1e-6f); // replayed once, not stacked

		prefs().edit().putInt("0p0upgrade3", 5).commit(); // a choice past the row falls back to its first
		Progression.loadWorld(0);
		assertEquals(1f, Shell40mmUpgrade.radiusMultiplier, 1e-6f);
		// The fallback choice gives a flare count of 4, and the 40mm radius goes back to 1.
		assertEquals(4, FlaresUpgrade.flareCount);
	}
}
