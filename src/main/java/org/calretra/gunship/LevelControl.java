/*
 * Holds the static level state and rules: the current mission, time limit, spawn counters and
 * difficulty, plus theatre-based choices of terrain, tiles, vehicles and weapons. reset applies
 * the current mission's settings. updateSpawns places vehicles as time steps pass and lets the
 * mission check for an end on every 64th frame. endLevel and winLevel stop the level and save
 * progress. createTerrain sets biome, which buildTileSet reads, so it must run first for snow
 * tiles to appear.
 */
package org.calretra.gunship;

import android.util.Log;

import java.util.ArrayList;

public final class LevelControl {
	
	/**
	 * The mission that reset, updateSpawns and pickVehicleType consult, changed only through
	 * setMission; objective, set by chooseObjective, is a separate field.
	 */
	public static Mission mission = new SupplyConvoyMission();
	
	public static float timeLimit = 0f;
	
	/**
	 * Vehicles still to place. Once it reaches zero, missions treat an empty pendingRemovals as
	 * the end of the level.
	 */
	static int spawnsLeft;
	
	/**
	 * Spawns left in the current wave. Starting at 1 makes the very first spawn close a wave and
	 * schedule a long pause.
	 */
	private static int waveCounter = 1;
	
	static float spawnTimer = 0.5f;
	static int reinforcements = 0;
	static int reserves = 0;
	static int killTarget = 0;
	/**
	 * Read from preferences in reset and defaulting to 0; getDifficultyBonus distinguishes 1, 2
	 * and 3 and treats any other value like 0.
	 */
	static int difficulty;
	
	static Biome biome = Biome.JUNGLE;
	
	/**
	 * Concrete ground gets concrete tiles, with a 60% chance of the alternate left tile in Europe.
	 * Other ground is chosen by theatre: Tutorial and Grenada use one of three tree tiles 70% of
	 * the time and rock otherwise, while Ukraine and Europe split evenly between hill and tree
	 * tiles, with a snow top when biome is SNOW. Any other theatre throws.
	 */
	static TileSet buildTileSet(VehicleType groundType) {
		TileSet ts;
		if (groundType == VehicleType.CONCRETE) {
			if (Campaign.current.theatre == Theatre.EUROPE && VectorMath.randomFloat() < 0.6f)
				ts = new TileSet(Game.concreteAlt, Game.concrete, Game.concreteEdge);
			else
				ts = new TileSet(Game.concrete, Game.concrete, Game.concreteEdge);
		} else {
			float rand = VectorMath.randomFloat();
			switch(Campaign.current.theatre) {
			case TUTORIAL:
			case GRENADA: {
				// Drawn separately from rand, so the top texture and the tile choice are
				// independent; the rock branch ignores it and always uses grassLight.
				Texture topTexture = VectorMath.randomFloat() < 0.6 ? Game.grassLight : Game.grassDark;
				if (rand < 0.7) {
					Texture midTile;
					switch(VectorMath.randomInt(3)) {
					case 0: midTile = Game.treesA; break;
					case 1: midTile = Game.treesB; break;
					default: midTile = Game.treesC; break;
					}
					ts = new TileSet(midTile, Game.groundMiddle, topTexture);
				} else {
					ts = new TileSet(Game.rock, Game.groundMiddle, Game.grassLight);
				}
				break;
			}
			case UKRAINE:
			case EUROPE: {
				Texture topTexture;
				if (biome == Biome.SNOW)
					topTexture = Game.snowTexture;
				else {
					topTexture = VectorMath.randomFloat() < 0.8 ? Game.grassMedium : Game.grassDark;
				}
				if (rand < 0.5) {
					ts = new TileSet(Game.hillTexture, Game.groundMiddle, topTexture);
				} else {
					ts = new TileSet(Game.treesA, Game.groundMiddle, topTexture);
				}
				break;
			}
			default: throw new RuntimeException("forgot to fill in");
			}
		}
		
		return ts;
	}
	
	/**
	 * Clears timeLimit and spawnsLeft before mission.reset, so a mission that does not set them
	 * starts from zero; difficulty is read only after the mission has reset.
	 */
	static final void reset() {
		timeLimit = 0;
		spawnsLeft = 0;
		mission.reset();
		difficulty = Game.getPreferences().getInt("difficulty", 0);
	}
	
	/**
	 * The failure path shows the message as given, with no conquest, xp popup or new objective,
	 * but progress is still saved.
	 */
	static final void endLevel(final String message) {
		PauseOverlay.statusText = message;
		Game.setGameState(GameState.LEVELCOMPLETE);
		Progression.saveProgress();
	}
	
	public static final void setMission(final Mission mission) {
		LevelControl.mission = mission;
	}
	
	public final static Mission getObjective() {
		return objective;
	}
	
	/**
	 * Order matters here. Conquering the selected region before chooseObjective lets the next
	 * objective see the updated Campaign.countConquered(), and saving last captures both changes.
	 */
	static final void winLevel(final String message) {
		PauseOverlay.statusText = "---Mission Successful---\n" + message;
		Game.setGameState(GameState.LEVELCOMPLETE);
		Campaign.conquer(Campaign.selectedRegion);
		Game.showXpPopup(32f, 32f,
				AircraftSelection.cruiseAltitude, getDifficultyBonus(), null);
		chooseObjective();
		Progression.saveProgress();
	}
	
	private static Mission objective;
	
	private static Mission spareObjective;
	
	public final static Mission getSpareObjective() {
		return spareObjective;
	}
	
	/**
	 * Tutorial maps region 1 to Training, region 0 to Advanced, and anything else to Advanced with
	 * a logged error. Grenada gives Beach with no conquests, then Base 90% and Convoy 10%. Ukraine
	 * gives CAS at exactly one conquest, otherwise Base 40%, Convoy 30% and CAS 30%. Europe gives
	 * Beach below two conquests, Convoy at two, then Base 65%, Convoy 20% and CAS 15%.
	 */
	public final static void chooseObjective() {
		switch(Campaign.current.theatre) {
		case TUTORIAL:
			if (Campaign.selectedRegion == Campaign.current.regions[1])
				objective = new TrainingMission();
			else if (Campaign.selectedRegion == Campaign.current.regions[0])
				objective = new AdvancedTrainingMission();
			else {
				Log.e("LvlControl", "You didn't fill out LvlControl.setChoices properly");
				objective = new AdvancedTrainingMission();
			}
			break;
		case GRENADA:
			if (Campaign.countConquered() == 0)
				objective = new BeachAssaultMission();
			else if (VectorMath.randomFloat() < 0.9) {
				objective = new BaseAssaultMission();
			} else {
				objective = new SupplyConvoyMission();
			}
			break;
		case UKRAINE:
			if (Campaign.countConquered() == 1) {
				objective = new CloseAirSupportMission();
			} else {
				float rand = VectorMath.randomFloat();
				if (rand < 0.4) objective = new BaseAssaultMission();
				else if (rand < 0.7) objective = new SupplyConvoyMission();
				else objective = new CloseAirSupportMission();
			}
			break;
		case EUROPE:
			if (Campaign.countConquered() < 3) {
				if (Campaign.countConquered() == 2) {
					objective = new SupplyConvoyMission();
				} else {
					objective = new BeachAssaultMission();
				}
			} else {
				float rand = VectorMath.randomFloat();
				if (rand < 0.65) objective = new BaseAssaultMission();
				else if (rand < 0.85) objective = new SupplyConvoyMission();
				else objective = new CloseAirSupportMission();
			}
			break;
		default: throw new RuntimeException("Forgot to fill out.");
		}
	}
	
	/**
	 * Grenada starts easier. At difficulty 2 it gives 0.2 + 0.6 = 0.8 before three conquests and
	 * 0.5 + 0.4 = 0.9 after. Ukraine and Europe use 0.6 + 0.2 per step, which exceeds 1 at
	 * difficulty 3 (1.2), and other theatres get a fixed 0.35.
	 */
	public static float getDifficultyFactor() {
		switch(Campaign.current.theatre) {
		case GRENADA:
			if (Campaign.countConquered() < 3) {
				return 0.2f + 0.3f * difficulty;
			} else {
				return 0.5f + 0.2f * difficulty;
			}
		case UKRAINE:
			return 0.6f + 0.2f * difficulty;
		case EUROPE:
			return 0.6f + 0.2f * difficulty;
		default:
			return 0.35f;
		}
	
	}
	
	public final static WeaponType pickWeapon() {
		// The factor is the threshold a random draw must fall below to give a SAM; TrainingMission
		// uses 0 instead.
		float difficulty = mission.getClass() == TrainingMission.class ? 0f : getDifficultyFactor();
		return VectorMath.randomFloat() < difficulty ? WeaponType.WEAPON_SAM : WeaponType.WEAPON_NONE;
		
	}

	public final static VehicleType pickGroundType() {
		return VectorMath.randomFloat() < 0.5f ? VehicleType.CONCRETE : VehicleType.WOOD;
	}
	
	/**
	 * Each call subtracts Game.timeStep from spawnTimer, and one vehicle is placed when the timer
	 * goes below zero. Gaps within a wave are 0.4 to 1 seconds. After a wave's last spawn comes a
	 * 6 to 10 second pause and a new wave of 2 to 4 vehicles.
	 */
	final static void updateSpawns() {
		if (spawnsLeft > 0) {
			spawnTimer -= Game.timeStep;
			if (spawnTimer < 0) {
				spawnsLeft--;
				waveCounter--;
				if (waveCounter <= 0) {
					spawnTimer = VectorMath.randomFloatInRange(6, 10f);
					waveCounter = VectorMath.randomIntInRange(2, 4);
				} else {
					spawnTimer = VectorMath.randomFloatInRange(0.4f, 1f);
				}
				ShapeData vehicleType = pickVehicleType();
				
				// Convoy vehicles start one node past a random path start, facing along the line
				// to the following node, flattened by zeroing z before normalizing.
				if (mission.getClass() == SupplyConvoyMission.class) {
					int pathStart = TerrainMap.randomPathStart() + 1;
					int nextStep = pathStart + 1;
					// spawnsLeft and waveCounter have already been decremented, so a spawn skipped
					// here is still used up.
					if (nextStep >= TerrainMap.nodes.size()) {
						Log.e("Main", "ERROR: the road is too short to place trucks");
					} else {
						VectorMath.subtract3(TerrainMap.nodes.get(pathStart).values,
								TerrainMap.nodes.get(nextStep).values, Game.direction);
						Game.direction[2] = 0;
						VectorMath.normalize3(Game.direction);
						LevelGenerator.findOpenPoint(TerrainMap.nodes.get(pathStart).values[0],
								TerrainMap.nodes.get(pathStart).values[1],
								2.4748738f, false, false, false, Game.position);
						VerletVehicle vehicle = VerletVehicle.createSimple(
								Game.position, Game.direction,
								vehicleType, 1, 2);
						// Records the path node the vehicle starts from.
						vehicle.nodeIndex = pathStart;
					}
				} else {
					final float[] nearestPoint = LevelGenerator.randomSpawnPoint();
						// Other missions place a vehicle only when findNearestBody finds a body in
						// Game.planeEffects near the random point; otherwise the spawn is consumed
						// with nothing placed.
						if (PhysicsEngine.findNearestBody(Game.planeEffects, nearestPoint, null) != null){
							LevelGenerator.findOpenPoint(nearestPoint[0],
									nearestPoint[1], 2.4748738f, false, false, false,
									Game.position);
							TerrainMap.vectorFromCenter(nearestPoint, Game.direction);
							VerletVehicle.create(Game.position, Game.direction, 
									vehicleType, 8,
									LevelGenerator.outpostPosition[0], LevelGenerator.outpostPosition[1], 2);
						}
				}
			}
		}
		// Runs whether or not a vehicle spawned, only when frameCount % 64 is at most zero, as at
		// frames 0, 64 and 128.
		if (Game.frameCount % 64 <= 0) mission.checkResult();
	}
	
	/**
	 * Xp bonus that winLevel passes to showXpPopup; difficulty 2 gives 600.
	 */
	public final static int getDifficultyBonus() {
		switch (difficulty) {
		case 1: return 250;
		case 2: return 600;
		case 3: return 950;
		default: return 100;
		}
	}
	
	/**
	 * Each chance widens a cumulative band. Convoy gives buggy below 0.15, truck below 0.40, scout
	 * below 0.65, apc below 0.80 and a big truck above that. Close air support gives buggy below
	 * 0.2, apc below 0.6 and big truck for the rest. Europe gives 0.35, 0.55, 0.65, 0.80 and big
	 * truck above. The last case sums to just under 1, leaving bigTruckType only the top sliver.
	 */
	public final static ShapeData pickVehicleType() {
		float buggyChance;
		float truckChance;
		float scoutChance;
		float apcChance = 0.15f;
		if (mission.getClass() == SupplyConvoyMission.class) {
			buggyChance = 0.15f;
			truckChance = 0.25f;
			scoutChance = 0.25f;
		} else if (mission.getClass() == CloseAirSupportMission.class) {
			buggyChance = 0.2f;
			truckChance = 0f;
			scoutChance = 0f;
			apcChance = 0.4f;
		} else if (Campaign.current.theatre == Theatre.EUROPE) {
			buggyChance = 0.35f;
			truckChance = 0.2f;
			scoutChance = 0.1f;
		} else {
			buggyChance = 0.35f;
			truckChance = 0.3f;
			scoutChance = 0.1f;
			apcChance = 0.24999994f;
		}
		final float rand = VectorMath.randomFloat();
		return rand < buggyChance ? VerletVehicle.buggyType 
				: rand < buggyChance + truckChance ? VerletVehicle.truckType 
				: rand < buggyChance + truckChance + scoutChance ? VerletVehicle.scoutType 
				: rand < buggyChance + truckChance + scoutChance + apcChance ? VerletVehicle.apcType
				: VerletVehicle.bigTruckType;
	}
	
	/**
	 * Sets biome as a side effect. Ukraine splits grass 40%, snow 40% and desert 20%, and Europe
	 * grass 40% and snow 60%. The grass and desert sets lower fog to density 0.04 and falloff
	 * 0.05.
	 */
	static TerrainSet createTerrain() {
		TerrainSet ts;
		switch(Campaign.current.theatre) {
		case TUTORIAL:
			biome = Biome.DESERT;
			ts = new TerrainSet("white", "bedrock", "sandmiddle", "sandtop", "sandtransparent");
			ts.fogFalloff = 0.05f;
			ts.fogDensity = 0.04f;
			break;
		case GRENADA:
			biome = Biome.JUNGLE;
			ts = new TerrainSet("s", "bedrock", "sand", "grass", "forest");
			break;
		case UKRAINE: {
			float rand = VectorMath.randomFloat();
			if (rand < 0.4f) {
				biome = Biome.GRASS;
				ts = new TerrainSet("s", "bedrock", "sand", "grass", "forest");
				ts.fogFalloff = 0.05f;
				ts.fogDensity = 0.04f;
			} else if (rand < 0.8f) {
				biome = Biome.SNOW;
				ts = new TerrainSet("white", "bedrock", "sand", "snow", "forest");
			} else {
				biome = Biome.DESERT;
				ts = new TerrainSet("white", "bedrock", "sandmiddle", "sandtop", "sandtransparent");
				ts.fogFalloff = 0.05f;
				ts.fogDensity = 0.04f;
			}
			break;
		}
		case EUROPE: {
			if (VectorMath.randomFloat() < 0.4f) {
				biome = Biome.GRASS;
				ts = new TerrainSet("s", "bedrock", "sand", "grass", "forest");
				ts.fogFalloff = 0.05f;
				ts.fogDensity = 0.04f;
			} else {
				biome = Biome.SNOW;
				ts = new TerrainSet("white", "bedrock", "sand", "snow", "forest");
			}
			break;
		}
		default:
			ts = new TerrainSet("ds", "bedrock", "sand", "grass", "grass");
			break;
		}
		return ts;
	}
	
	/**
	 * Every theatre branch adds the same five sprites, and one is returned at index
	 * VectorMath.randomInt(sprites.size()).
	 */
	static Box pickRandomEnvironment() {
		ArrayList<Box> sprites = new ArrayList<Box>(6);
		switch(Campaign.current.theatre) {
		case TUTORIAL:
			sprites.add(Game.environmentSprite1);
			sprites.add(Game.environmentSprite2);
			sprites.add(Game.environmentSprite3);
			sprites.add(Game.environmentSprite4);
			sprites.add(Game.environmentSprite5);
			break;
		case GRENADA:
			sprites.add(Game.environmentSprite1);
			sprites.add(Game.environmentSprite2);
			sprites.add(Game.environmentSprite3);
			sprites.add(Game.environmentSprite4);
			sprites.add(Game.environmentSprite5);
			break;
		default:
			sprites.add(Game.environmentSprite1);
			sprites.add(Game.environmentSprite2);
			sprites.add(Game.environmentSprite3);
			sprites.add(Game.environmentSprite4);
			sprites.add(Game.environmentSprite5);
			break;
		}
		return sprites.get(VectorMath.randomInt(sprites.size()));
	}
	
}
