package org.calretra.gunship;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps track of player progression, such as upgrade selection.
 *
 */
final class Progression {
	/**
	 * Static state for the active world and aircraft. Saved keys use worldKeyPrefix.
	 */
	static int playerLevel;
	static int currentGameWorld;
	static int xp;
	static int xpForNextLevel;
	private static long randSeed;
	static int gameWorld = 0;
	final static Set upgradeClasses = new HashSet();
	
	/**
	 * Rows are indexed by level, and levels 0 and 1 are empty. A saved choice is an index into a
	 * row, so reordering a row changes what old saves apply.
	 */
	final static Upgrade[][] ac130UpgradeTable = new Upgrade[][] {
		new Upgrade[] {}, //level 0
		new Upgrade[] {}, //level 1
		new Upgrade[] {new HowitzerUnlockUpgrade()}, //level 2
		new Upgrade[] {new FlaresUpgrade(), new Shell40mmUpgrade()}, //level 3
		new Upgrade[] {new HowitzerFireRateUpgrade(), new ArmorPiercing105mmUpgrade()}, //level 4
		new Upgrade[] {new CannonFireRateUpgrade(), new Shell40mmUpgrade()}, //level 5
		new Upgrade[] {new ArmorPiercing40mmUpgrade(), new ArmorUpgrade()}, //level 6
		new Upgrade[] {new FlaresUpgrade(), new CannonFireRateUpgrade()}, //level 7
		new Upgrade[] {new ArmorUpgrade(), new Shell40mmUpgrade()}, //level 8
		new Upgrade[] {new HowitzerFireRateUpgrade(), new ArmorUpgrade()}, //level 9
		new Upgrade[] {new ArmorPiercing40mmUpgrade(), new Shell40mmUpgrade()}, //level 10
		new Upgrade[] {new HowitzerFireRateUpgrade(), new ArmorPiercing105mmUpgrade()}, //level 11
		new Upgrade[] {new FlaresUpgrade(), new MineCountUpgrade()},//level 12
	};
	
	final static Upgrade[][] apacheUpgradeTable = new Upgrade[][] {
		new Upgrade[] {}, //level 0
		new Upgrade[] {}, //level 1
		new Upgrade[] {new HydraUnlockUpgrade()}, //level 2
		new Upgrade[] {new FlaresUpgrade(), new HydraReloadUpgrade()}, //level 3
		new Upgrade[] {new AmmoCapacityUpgrade(), new HydraReloadUpgrade()}, //level 4
		new Upgrade[] {new ChainGunReloadUpgrade(), new ArmorUpgrade()}, //level 5
		new Upgrade[] {new FlaresUpgrade(), new AmmoCapacityUpgrade()}, //level 6
		new Upgrade[] {new ArmorUpgrade(), new ChainGunDamageUpgrade()}, //level 7
		new Upgrade[] {new HydraUpgrade(), new ArmorUpgrade()}, //level 8
		new Upgrade[] {new FlaresUpgrade(), new HydraArmorPiercingUpgrade()}, //level 9
		new Upgrade[] {new FlaresUpgrade(), new ChainGunDamageUpgrade()},//level 10
		new Upgrade[] {new AmmoCapacityUpgrade(), new HydraReloadUpgrade()}, //level 11
		new Upgrade[] {new ChainGunReloadUpgrade(), new ArmorUpgrade()}, //level 12
		new Upgrade[] {new FlaresUpgrade(), new AmmoCapacityUpgrade()}, //level 13
		new Upgrade[] {new ArmorUpgrade(), new ChainGunDamageUpgrade()}, //level 14
		new Upgrade[] {new HydraUpgrade(), new ArmorUpgrade()}, //level 15
		new Upgrade[] {new FlaresUpgrade(), new HydraArmorPiercingUpgrade()}, //level 16
	};
	
	
	/**
	 * Saves the user's last used aircraft type to SharedPreferences and reloads the current world.
	 */
	static void saveAircraftType() {
		SharedPreferences.Editor preferencesEditor = Game.getPreferences().edit();
		preferencesEditor.putInt("lastAircraftType", AircraftSelection.currentAircraft.ordinal());
		preferencesEditor.commit();
		loadWorld(gameWorld);
	}
	
	/**
	 * Adds XP to the player's account.
	 * 
	 * @param amount Amount of XP to add.
	 * @return True if this amount made the player reach the XP needed for the next level.
	 */
    public static boolean addXp(int amount) {
    	// True only when this call crosses the threshold. For example, 500 plus 200 against 600
    	// gives true, but 700 plus 200 gives false.
    	boolean canAdvance = xp < xpForNextLevel && xp + amount >= xpForNextLevel;
    	xp+=amount;
    	return canAdvance;
    }

    /**
     * Returns the upgrade table associated with a particular aircraft type.
     * 
     * @param aircraft The aircraft type.
     * @return The upgrade table for that aircraft.
     */
	private static Upgrade[][] upgradeTable(AircraftType aircraft) {
		return (aircraft == AircraftType.AIRCRAFT_AC130) ? ac130UpgradeTable : apacheUpgradeTable;
	}
	
	/**
	 * Saves a key-value mapping for a particular world configuration.
	 */
	static void saveProgress() {
		SharedPreferences.Editor preferencesEditor = Game.getPreferences().edit();
		preferencesEditor.putInt("lastAircraftType", AircraftSelection.currentAircraft.ordinal());
		preferencesEditor.putInt(worldKeyPrefix()+"playerLevel", playerLevel);
		// This key uses gameWorld only, not the aircraft prefix.
		preferencesEditor.putInt(gameWorld+"currentGameWorld", currentGameWorld);
		preferencesEditor.putInt(worldKeyPrefix()+"XP", xp);
		preferencesEditor.putLong("randSeed", randSeed);
		preferencesEditor.commit();
		xpForNextLevel = xpForLevel(playerLevel+1);
		Campaign.saveProgress(gameWorld+"");
	}

	/**
	 * Loads player progression for a specific world configuration from SharedPreferences.
	 *  
	 * @param world The key for the world state.
	 */
	final static void loadWorld(int world) {
		gameWorld = world;
		SharedPreferences saved = Game.getPreferences();
		int playerBonus = saved.getInt(gameWorld+"BgKCAQEAjQjANBgkIBCMICfkYlaGfTwOsU8AMIAQEFAAOCAIBIqhkiG9w0"+"", 0);
		int shipID = saved.getInt("lastAircraftType", 0);
		AircraftSelection.setAircraft(AircraftType.values()[shipID]);
		playerLevel = playerBonus + saved.getInt(worldKeyPrefix()+"playerLevel", 1);
		xp = saved.getInt(worldKeyPrefix()+"XP", 0);
		// Resets every upgrade's static value first, so replaying saved choices does not stack on
		// values left by an earlier load.
		registerUpgrades();
		Upgrade[][] table = upgradeTable(AircraftSelection.currentAircraft);
		// Replays from level 2. Levels past the table reuse the last row, -1 skips the level, and
		// an out-of-range index falls back to 0.
		for (int i = 2; i <= playerLevel; i++) {
			int upgradeSelection = saved.getInt(worldKeyPrefix()+"upgrade"+i, -1);
			int row = Math.min(i, table.length-1);
			if (upgradeSelection >= 0) {
				if (upgradeSelection >= table[row].length)
					upgradeSelection = 0;
				table[row][upgradeSelection].applyUpgrade();
			}
		}
		// A random seed is drawn only when none is saved. saveProgress is what persists it.
		randSeed = saved.getLong("randSeed", (long)(Math.random()*Long.MAX_VALUE));
		xpForNextLevel = xpForLevel(playerLevel+1);
	}
	
	/**
	 * Calculates the total XP required to reach a certain level.
	 * 
	 * @param target Level up to which to calculate the total XP required.
	 * @return The total XP required.
	 */
	final static int xpForLevel(int target) {
		int xpRequired = 0;
		// This is the sum of 600 times i for i below target. Target 3 gives 600 + 1200 = 1800, and
		// a target of 1 or less gives 0.
		for (int i = 1; i < target; i++) {
			xpRequired+=i*600;
		}
		return xpRequired;
	}
	
	/**
	 * Whether the user has both enough XP to advance to the next level, 
	 * and that there are more upgrade options to choose from.
	 */
	public final static boolean canUpgrade() {
		Log.w("RPG", "XP "+xp+" XPforNextLevel "+xpForNextLevel);
		return xp >= xpForNextLevel && upgradeOptions(playerLevel+1).length > 0;
	}
	
	/**
	 * @return The player progression key prefix for the active world.
	 */
	private static String worldKeyPrefix() {
		// For example, world 0 with aircraft ordinal 1 gives "0p1", so XP is saved under "0p1XP".
		return gameWorld+"p"+AircraftSelection.currentAircraft.ordinal();
	}
	
	public final static Upgrade[] upgradeOptions(int level) {
		Upgrade[][] table = upgradeTable(AircraftSelection.currentAircraft);
		// Levels past the end reuse the last row, so canUpgrade stays true there whenever there is
		// enough XP.
		Upgrade[] options = (level < table.length) ? table[level] : table[table.length-1];
		return options;
	}
	
	private final static void registerUpgrades() {
		//initialize all upgrade classes - this will cause them to be added to the list
		new FlaresUpgrade();
		new ArmorUpgrade();
		new HowitzerFireRateUpgrade();
		new HowitzerUnlockUpgrade();
		
		new ArmorPiercing40mmUpgrade();
		new ArmorPiercing105mmUpgrade();
		new Shell40mmUpgrade();
		new CannonFireRateUpgrade();
		new MineCountUpgrade();
		
		new HydraUnlockUpgrade();
		new HydraReloadUpgrade();
		new HydraArmorPiercingUpgrade();
		new HydraUpgrade();
		new ChainGunReloadUpgrade();
		new ChainGunDamageUpgrade();
		new AmmoCapacityUpgrade();
		
		// Makes a fresh instance of each registered class and calls reset to restore its static
		// default. An exception quietly ends the loop.
		try {
			Iterator it = upgradeClasses.iterator();
			while(it.hasNext()) {
				Upgrade u = (Upgrade) ((Class)it.next()).newInstance();
				u.reset();
			}
		} catch (Exception e) {};
	}
	
	public final static void applyUpgrade(int selection) {
		// The level is incremented first, so the choice is taken from the new level's row and
		// saved under that level's key. This matches the replay in loadWorld.
		upgradeOptions(++playerLevel)[selection].applyUpgrade();
		final SharedPreferences.Editor prefs = Game.getPreferences().edit();
		prefs.putInt(worldKeyPrefix()+"upgrade"+playerLevel, selection);
		prefs.commit();
		xpForNextLevel = xpForLevel(playerLevel+1);
		saveProgress();
		Log.w("RPG", "upgraded to level "+playerLevel);
	}
}
