/*
 * Runs a level on the GL thread and keeps nearly all of its state in static fields that many other
 * classes read and write. The UI-thread entry points (onTouchEvent, onKeyDown, setTilt, prepare,
 * shutdown) only set fields. onDrawFrame reads them once per frame, builds the level on the first
 * frame and turns a pause request into a pause state. It then moves the camera and, while not
 * paused, steps input, physics, spawns, aircraft, projectiles, timed events and particles before
 * drawing. onSurfaceCreated reloads every GL asset for the new context, and onSurfaceChanged
 * rebuilds the projection and the HUD for the screen size.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer and the game loop. Input, key and lifecycle calls arrive on the UI thread and only
 * record state; everything else runs on the GL thread, one frame per onDrawFrame. The level is
 * built by the first frame after the surface exists.
 */
public final class Game implements GLSurfaceView.Renderer {
	static Game			instance;
	/**
	 * The GameActivity that owns the view.
	 */
	static Context		context;

	// Timing. deltaTime runs while paused; timeStep and elapsedTime only while the level runs.
	static float		deltaTime		= 1.0f / 30.0f;
	/**
	 * A copy of deltaTime, set every frame.
	 */
	static float		frameTime		= 1.0f / 30.0f;
	/**
	 * Updated from deltaTime only while the level runs, so during a pause it keeps the last
	 * running step.
	 */
	static float		timeStep		= 1.0f / 30.0f;
	/**
	 * Ratio of this step to the last running one: a step of 0.02 s after one of 0.04 s gives 0.5.
	 */
	static float		stepScale		= 1.0f;
	/**
	 * Set equal to timeStep each running frame.
	 */
	static float		worldScale		= 1.0f / 30.0f;
	/**
	 * Counts every frame, paused or not; startLevel sets it back to 0.
	 */
	static int			frameCount;
	static float		elapsedTime;
	/**
	 * 0 means no frame has run since prepare, so the next frame uses 1/30 s instead of the time
	 * spent paused or hidden.
	 */
	private static long	lastFrameMillis;

	static GameState	pauseState		= GameState.NOTPAUSED;
	/**
	 * Cleared by the constructor, so the first frame of a new Game builds a fresh level; set once
	 * startLevel has finished.
	 */
	private static boolean	levelStarted;
	/**
	 * Set on the UI thread and taken by the next frame, so the pause state, whose overlay frees GL
	 * objects, changes only on the GL thread.
	 */
	private static volatile boolean	pauseRequested;

	// Input, written on the UI thread. touchX and touchY are fractions of the screen, y up.
	static volatile boolean	tapped;
	/**
	 * Computed by handleInput in each running frame.
	 */
	static boolean			touching;
	static volatile float	touchX;
	static volatile float	touchY;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
	 */
	private static volatile boolean	pressed;
	/**
	 * Where the last ACTION_DOWN landed. Buttons are tested at this point, not where the finger
	 * has moved since.
	 */
	private static volatile float	tapX;
	private static volatile float	tapY;
	/**
	 * A touch that began on a button (or that dismissed an overlay) does not fire.
	 */
	private static boolean	touchOnButton;
	/**
	 * The pitch the camera eases toward, kept by setTilt within -0.6 to 0.6 radians.
	 */
	private static volatile float	tiltPitch;

	/**
	 * 0 until onSurfaceChanged; touches are ignored until then.
	 */
	static int			screenWidth;
	static int			screenHeight;
	static float		aspectRatio		= 1.0f;
	/**
	 * Written by isDebuggable.
	 */
	static boolean		debugMode;
	static boolean		drawAllParticles;

	/**
	 * Copied from the aircraft position every frame by updateCamera.
	 */
	static final float[]	cameraPosition	= new float[3];
	/**
	 * Yaw offset (turned by hits, eases back), pitch offset (tilt), and minus the heading.
	 */
	static final float[]	cameraAngles	= new float[3];
	static final float[]	aimDirection	= new float[3];
	/**
	 * Shared scratch vectors: a value in one lasts only until the next code that uses the same
	 * vector.
	 */
	static final float[]	tempVector		= new float[3];
	static final float[]	tempVector2		= new float[3];
	static final float[]	scratchVector	= new float[3];
	static final float[]	position		= new float[3];
	static final float[]	direction		= new float[3];
	/**
	 * Sparks and flares drift toward this.
	 */
	static final float[]	wind			= { 0.5f, 0.3f, 0.0f };
	/**
	 * Raised to the largest shake of a weapon just fired and lowered by 4 per second in
	 * updateCamera. A shake of 2 is gone after 0.5 s and jolts the view by up to 0.02 radians.
	 */
	private static float	shake;

	/**
	 * viewMatrix is shared with Box by reference; projectionMatrix is set by onSurfaceChanged.
	 */
	private static final float[]	viewMatrix			= new float[16];
	private static final float[]	projectionMatrix	= new float[16];
	/**
	 * Working space for screenRay and isOnScreen; isOnScreen writes its result into nearPoint too.
	 */
	private static final float[]	inverseMatrix		= new float[16];
	private static final float[]	clipPoint			= new float[4];
	private static final float[]	nearPoint			= new float[4];
	private static final float[]	farPoint			= new float[4];
	/**
	 * Working space for advanceShell and hasLineOfSight.
	 */
	private static final float[]	shellStart			= new float[3];
	private static final float[]	impactPoint			= new float[3];
	private static final float[]	sightFrom			= new float[3];
	private static final float[]	sightTo				= new float[3];
	private static final float[]	sparkDirection		= new float[3];

	// Object lists.
	static final List					objects			= new ArrayList();
	static final List					sprites			= new ArrayList();
	static final List					shells			= new ArrayList();
	static final List					collidables		= new ArrayList();
	static final List					timedEvents		= new ArrayList();
	static final List<PhysicsBody>		planeEffects	= new ArrayList<PhysicsBody>();
	static final List<PhysicsBody>		pendingRemovals	= new ArrayList<PhysicsBody>();
	static final List<PhysicsBody>		markers			= new ArrayList<PhysicsBody>();
	/**
	 * Reused each frame to hold the merged, sorted draw order.
	 */
	private static final ArrayList		drawList		= new ArrayList();
	/**
	 * Flare glows; missiles look for decoys in its active items.
	 */
	static UnitFactory	flarePool;
	/**
	 * The three pools are made on the first surface creation and kept for the whole process.
	 */
	static UnitFactory	sparkPool;
	static UnitFactory	smokePool;

	// Models.
	static TerrainChunk	jeepModel;
	static TerrainChunk	truckModel;
	static TerrainChunk	apcModel;
	static TerrainChunk	scoutModel;
	static TerrainChunk	buggyModel;
	static TerrainChunk	bigTruckModel;
	static TerrainChunk	mineModel;
	static TerrainChunk	boxMesh;
	static TerrainChunk	bodyModel;
	static TerrainChunk	missileModel;
	static TerrainChunk	shellMesh;
	static TerrainChunk	debrisMeshA;
	static TerrainChunk	debrisMeshB;
	static TerrainChunk	columnMesh;
	/**
	 * The skybox cube.
	 */
	static TerrainChunk	skyboxMesh;
	static TerrainChunk	trailModel;
	static ObjectModel	skyboxModel;

	// Textures.
	static Texture		truckTexture;
	static Texture		truckDamageTexture;
	static Texture		apcTexture;
	static Texture		tankTexture;
	static Texture		heavyTruckTexture;
	static Texture		heavyTruckTexture2;
	static Texture		jeepTexture;
	static Texture		mineTexture;
	static Texture		boxTexture;
	static Texture		bodyTexture;
	static Texture		shellTexture;
	static Texture		debrisTextureA;
	static Texture		debrisTextureB;
	static Texture		smokeTexture;
	static Texture		corpseTexture;
	static Texture		missileTexture;
	static Texture		trailTexture;
	/**
	 * The skybox cube map.
	 */
	static Texture		skyTexture;
	static Texture		waterTexture;
	static Texture		groundTextureSet;
	static Texture		groundTexture;
	static Texture		distantTerrainTexture;
	static Texture[]	groundTextures;
	static Texture		concrete;
	static Texture		concreteAlt;
	static Texture		concreteEdge;
	static Texture		grassLight;
	static Texture		grassDark;
	static Texture		grassMedium;
	static Texture		treesA;
	static Texture		treesB;
	static Texture		treesC;
	static Texture		rock;
	static Texture		groundMiddle;
	static Texture		hillTexture;
	static Texture		snowTexture;

	// Billboards and sprite sheets.
	static Texture[]	flareGlowFrames;
	static Turret		flareGlowSprite;
	static Texture[]	sparkFrames;
	static Turret		sparkSprite;
	static Texture[]	splashFrames;
	static Turret		splashSprite;
	static Turret		soldierSpritesPrimary;
	static Turret		soldierSpritesSecondary;
	static Turret		soldierSpritesTertiary;
	static Turret		soldierSpritesSnow;
	static Box			defaultSoldierSprite;
	static Box			flareGlowBox;
	static Box			environmentSprite1;
	static Box			environmentSprite2;
	static Box			environmentSprite3;
	static Box			environmentSprite4;
	static Box			environmentSprite5;

	// HUD, in screen fractions.
	static TextBaseSprite	primaryBar;
	static TextBaseSprite	primaryButton;
	static TextBaseSprite	heavyBar;
	static TextBaseSprite	heavyButton;
	static TextBaseSprite	mineButton;
	static TextBaseSprite	flareButton;
	static TextBaseSprite	flareButtonLit;
	static TextBaseSprite	weaponSelector;
	static TextBaseSprite	cannonCrosshair;
	static TextSprite		mineCountText;
	static TextSprite		flareCountText;
	static TextSprite		timeText;
	/**
	 * Left edges of the weapon buttons, in screen fractions.
	 */
	static float			primaryButtonX	= 0.05f;
	static float			mineButtonX		= 0.55f;
	/**
	 * Set by onSurfaceCreated: GL objects made before it belong to a lost context and must not be
	 * deleted.
	 */
	private static boolean	freshContext;

	// Sounds: SoundPool sample ids.
	private static SoundPool	soundPool;
	/**
	 * Read from the preferences by the constructor and by prepare.
	 */
	private static boolean		soundOn	= true;
	/**
	 * Guards the loop stream, so it is neither started twice nor stopped when not playing.
	 */
	private static boolean		loopPlaying;
	/**
	 * The stream id returned by play, needed to stop that stream.
	 */
	private static int			loopStream;
	private static int			loopSound;
	private static int			explosionSound;
	static int					cannonSound;
	static int					crashSound;
	static int					destroyedSound;
	static int					flareSound;
	static int					hitSound;
	static int					howitzerSound;
	static int					hydraSound;
	static int					mineSound;
	static int					missileLaunchSound;
	static int					warningSound;

	/**
	 * ParticleSystem.initGrid runs once per process, on the first level.
	 */
	private static boolean		gridReady;
	/**
	 * Orders the draw list from far to near.
	 */
	private final DepthComparator	depthComparator;

	/**
	 * Resets the static level flags left by any earlier Game, so this Game's first frame starts a
	 * new level.
	 */
	Game(Context context) {
		Game.context = context;
		depthComparator = new DepthComparator(this);
		levelStarted = false;
		pauseRequested = false;
		pauseState = GameState.NOTPAUSED;
		soundOn = getPreferences().getBoolean("soundOn", true);
	}

	/**
	 * The file PreferencesActivity writes. Works before any Game exists: the menu, which stays
	 * under every other screen, gives the context.
	 */
	static SharedPreferences getPreferences() {
		final Context c = TableOfContents.instance != null ? TableOfContents.instance : context;
		return c.getSharedPreferences("BumperKartPrefs", Context.MODE_PRIVATE);
	}

	static boolean isDebuggable(Context c) {
		// Also records the result in debugMode.
		debugMode = (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		return debugMode;
	}

	/**
	 * GL thread only: the overlay frees its GL sprites here.
	 */
	static void setGameState(GameState state) {
		// Every change of state stops the cannon loop; resumeGame below does not restart it.
		pauseState = state;
		PauseOverlay.clearOverlay();
		stopLoopSound();
	}

	static void resumeGame() {
		pauseState = GameState.NOTPAUSED;
		PauseOverlay.clearOverlay();
	}

	static boolean isPaused() {
		return pauseState != GameState.NOTPAUSED;
	}

	/**
	 * Writes the unit direction of the ray from the camera through the screen point (sx, sy),
	 * given in the same 0..1 units as touchX and touchY.
	 */
	static void screenRay(float sx, float sy, float[] out) {
		// The inverse view-projection takes clip points back to world space, using the matrix from
		// the last updateCamera.
		Matrix.invertM(inverseMatrix, 0, ObjectModel.viewProjectionMatrix, 0);
		// Screen fractions map to clip coordinates -1..1. The centre (0.5, 0.5) gives (0, 0),
		// which is the ray along the view direction.
		clipPoint[0] = sx * 2.0f - 1.0f;
		clipPoint[1] = sy * 2.0f - 1.0f;
		clipPoint[2] = -1.0f;
		clipPoint[3] = 1.0f;
		Matrix.multiplyMV(nearPoint, 0, inverseMatrix, 0, clipPoint, 0);
		clipPoint[2] = 1.0f;
		Matrix.multiplyMV(farPoint, 0, inverseMatrix, 0, clipPoint, 0);
		for (int k = 0; k < 3; k++) {
			// Both points are divided by their own w before subtracting, so out points from the
			// near plane toward the far plane.
			out[k] = farPoint[k] / farPoint[3] - nearPoint[k] / nearPoint[3];
		}
		VectorMath.normalize3(out);
	}

	/**
	 * Consumes the tap. The finger that made it does not fire when the game resumes.
	 */
	static void consumeTap() {
		tapped = false;
		// touchOnButton stays true until handleInput sees the finger lifted.
		touchOnButton = true;
	}

	/**
	 * Leaves the level: the activity is finished on the UI thread.
	 */
	static void finishActivity() {
		((Activity) context).runOnUiThread(new FinishActivityTask());
	}

	static void showXpPopup(float x, float y, float z, int amount, String prefix) {
		// The XP is granted whether or not the popup is seen. A null prefix with amount 50 gives
		// "+50 XP"; amount -10 gives "-10 XP" with no plus.
		Progression.addXp(amount);
		ExpiringSprite.spawn(x, y, z, 1.5f, PauseOverlay.scorePaint,
				(prefix == null ? "" : prefix) + (amount >= 0 ? "+" : "") + amount + " XP", 2.0f);
	}

	/**
	 * Blast damage, crater, holes in walls, sparks, smoke and sound. An anti-aircraft blast near
	 * the aircraft hits it. The kill streak counts the kills of one blast.
	 */
	static void triggerExplosion(float[] at, ExplosionType type) {
		// Zero means none: a type that leaves range, craterRadius or hole at 0 skips that effect
		// below.
		float range = 0.0f;
		float force = 0.0f;
		float damage = 0.0f;
		float craterRadius = 0.0f;
		float craterDepth = 0.0f;
		float hole = 0.0f;
		int sparks;
		float volume;
		switch (type) {
		case EXPLOSION_105MM:
			range = 3.0f;
			force = 10.0f;
			damage = 6.0f * VerletVehicle.healthDrain;
			craterRadius = 3.0f;
			craterDepth = 0.8f;
			hole = 2.0f;
			sparks = 20;
			volume = 1.0f;
			break;
		case EXPLOSION_MINE:
			range = 3.0f;
			force = 10.0f;
			damage = 4.0f * VerletVehicle.healthDrain;
			craterRadius = 2.5f;
			craterDepth = 0.6f;
			hole = 1.5f;
			sparks = 16;
			volume = 1.0f;
			break;
		case EXPLOSION_HYDRA:
			range = 2.0f;
			force = 6.0f;
			damage = 0.75f * VerletVehicle.healthDrain;
			craterRadius = 2.0f;
			craterDepth = 0.4f;
			hole = 1.2f;
			sparks = 12;
			volume = 0.8f;
			break;
		case EXPLOSION_40MM:
			range = 1.6f;
			force = 4.0f;
			damage = 0.3f * VerletVehicle.healthDrain;
			craterRadius = 1.5f;
			craterDepth = 0.25f;
			hole = 0.8f;
			sparks = 8;
			volume = 0.6f;
			break;
		case EXPLOSION_APACHECANNON:
			range = 0.8f;
			force = 1.5f;
			damage = 0.075f * VerletVehicle.healthDrain;
			hole = 0.35f;
			sparks = 3;
			volume = 0.2f;
			break;
		case EXPLOSION_SMASHBUILDING:
			// A big truck driving into a building: only the wall gives way.
			Terrain.carveCircle(at, 1.5f, true, true);
			return;
		case EXPLOSION_ANTIAIR:
			// 16 = 4²: a missile that went for a flare bursts too far away to hit.
			if (VectorMath.squaredDistance3(at, AircraftSelection.position) < 16.0f) {
				AircraftSelection.takeHit();
			}
			// The anti-aircraft and harmless cases set only sparks and volume, so they damage
			// nothing on the ground and leave no crater or hole.
			sparks = 12;
			volume = 1.0f;
			break;
		case EXPLOSION_HARMLESS:
			sparks = 12;
			volume = 0.8f;
			break;
		default:
			// EXPLOSION_NONE
			return;
		}
		if (range > 0.0f) {
			// The streak is opened and closed around this one blast, so only its kills count
			// together.
			KillStats.resetStreak();
			PhysicsEngine.applyBlast(at, range, damage, force);
			KillStats.endStreak();
		}
		// A crater forms only when the blast is less than craterRadius above the ground. A 105mm
		// blast 2.5 above the ground carves one; a blast 4 above does not.
		final float ground = TerrainMap.sampleHeight(at[0], at[1]);
		if (craterRadius > 0.0f && at[2] - ground < craterRadius) {
			TerrainMap.carve(at, craterRadius, craterDepth, true, true);
		}
		// Holes are cut in walls even for a blast in the air.
		if (hole > 0.0f) {
			Terrain.carveCircle(at, hole, true, false);
		}
		// Sparks are thrown up faster for bigger blasts: 20 sparks leave at 8 upward, 3 sparks at
		// 2.9.
		VectorMath.set3(sparkDirection, 0.0f, 0.0f, 2.0f + 0.3f * sparks);
		SparkSystem.emitSparks(sparks, at, 0.5f, sparkDirection, 0.8f, ground);
		// Every explosion that gets this far leaves a blast-sized smoke puff and a sound.
		spawnSmoke(at[0], at[1], at[2], true, smokeTexture);
		addBlast(explosionSound, volume, at);
	}

	/**
	 * A ballistic body that is no PhysicsBody, so it may leave the map, drawn with the given
	 * texture. Scattered bodies are thrown up and outward.
	 */
	static void spawnShell(float x, float y, float z, boolean scatter, Texture image) {
		final Trail body = new Trail();
		body.init(mineModel, Shader.textureShader, image);
		VectorMath.set3(body.position, x, y, z);
		if (scatter) {
			// Scattered bodies get a random sideways speed of up to 4 each way and 4 to 8 upward.
			VectorMath.set3(body.velocity, VectorMath.randomFloatInRange(-4.0f, 4.0f),
					VectorMath.randomFloatInRange(-4.0f, 4.0f), VectorMath.randomFloatInRange(4.0f, 8.0f));
		}
		// No weapon: it lands without exploding.
		body.weapon = null;
		// The body starts pointed along its velocity; because it has no weapon, updateProjectiles
		// does not turn it afterwards.
		resetAngles(body);
		shells.add(body);
	}

	/**
	 * A smoke puff from the smoke pool. A blast puff grows larger than a trail puff.
	 */
	static SmokePuff spawnSmoke(float x, float y, float z, boolean blast, Texture image) {
		// Every field the puff's motion reads is set here, so nothing depends on the state spawn
		// returns it in.
		final SmokePuff puff = (SmokePuff) smokePool.spawn(x, y, z, 1.0f);
		puff.elapsed = 0.0f;
		puff.fullScale = blast ? 3.0f : 1.0f;
		puff.shade = 1.0f;
		VectorMath.set3(puff.velocity, 0.0f, 0.0f, 0.0f);
		// The texture is set on the one model that all puffs share.
		FadeOutEffect.model.texture = image;
		return puff;
	}

	static void spawnSparks(float x, float y, float z, float size) {
		VectorMath.set3(tempVector2, x, y, z);
		VectorMath.set3(sparkDirection, 0.0f, 0.0f, 2.0f * size);
		// Count and speed scale with size: size 1 gives 8 sparks and an upward speed of 2, size
		// 0.5 gives 4 sparks and 1.
		SparkSystem.emitSparks((int) (8.0f * size), tempVector2, 0.5f * size, sparkDirection, 1.0f,
				TerrainMap.sampleHeight(x, y));
	}

	/**
	 * Counts the shot, points the shell along its flight and shakes the camera by the weapon's
	 * shake.
	 */
	static void setupProjectile(Trail shell) {
		// points rises by one for every projectile passed here, and the weapon must be set.
		KillStats.points++;
		resetAngles(shell);
		shake = Math.max(shake, shell.weapon.shakeIntensity);
	}

	static boolean isOnScreen(float[] point) {
		clipPoint[0] = point[0];
		clipPoint[1] = point[1];
		clipPoint[2] = point[2];
		clipPoint[3] = 1.0f;
		Matrix.multiplyMV(nearPoint, 0, ObjectModel.viewProjectionMatrix, 0, clipPoint, 0);
		// w > 0 keeps points in front of the camera, and x and y within ±w lie inside the side
		// planes. Depth is not tested, so a point past the far plane still counts.
		final float w = nearPoint[3];
		return w > 0.0f && Math.abs(nearPoint[0]) <= w && Math.abs(nearPoint[1]) <= w;
	}

	/**
	 * True when the line from "from" to "to" is clear: no wall and no ground in between.
	 */
	static boolean isLineClear(float[] from, float[] to) {
		// castRay gives the fraction of the line before a wall, or 1 when there is none.
		if (Terrain.castRay(from, to) < 1.0f) {
			return false;
		}
		// The ground is sampled about once per terrain cell along the line.
		final int steps = (int) (VectorMath.distance3(from, to) / 1.6f) + 1;
		for (int i = 1; i < steps; i++) {
			final float t = (float) i / steps;
			final float x = from[0] + (to[0] - from[0]) * t;
			final float y = from[1] + (to[1] - from[1]) * t;
			if (from[2] + (to[2] - from[2]) * t < TerrainMap.sampleHeight(x, y)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * isLineClear with both ends pulled in by their radii, so neither body blocks its own line.
	 */
	static boolean hasLineOfSight(float[] from, float fromRadius, float[] to, float toRadius) {
		final float length = VectorMath.distance3(from, to);
		// Bodies close enough to overlap always see each other.
		if (length <= fromRadius + toRadius) {
			return true;
		}
		// A length of 10 with radii 1 and 2 tests from t = 0.1 to t = 0.8.
		VectorMath.lerpInto(from, to, fromRadius / length, sightFrom);
		VectorMath.lerpInto(from, to, 1.0f - toRadius / length, sightTo);
		return isLineClear(sightFrom, sightTo);
	}

	/**
	 * Falling things use a gravity of 6.
	 */
	static void applyGravity(ObjectModel o) {
		// timeStep is used, so the speed changes only in running frames.
		o.velocity[2] += -6.0f * timeStep;
	}

	/**
	 * Points the model along its velocity.
	 */
	static void resetAngles(ObjectModel o) {
		final float[] v = o.velocity;
		o.rotation[0] = 0.0f;
		// Pitch is minus the climb angle and heading is atan2 of the ground velocity; a zero
		// velocity gives 0 for both.
		o.rotation[1] = -(float) Math.atan2(v[2], Math.sqrt(v[0] * v[0] + v[1] * v[1]));
		o.rotation[2] = (float) Math.atan2(v[1], v[0]);
	}

	/**
	 * Turns the model toward its velocity; rate 1 closes the gap in about 0.2 s.
	 */
	static void smoothAngles(ObjectModel o, float rate) {
		final float[] v = o.velocity;
		// At rate 1 and 1/30 s, p is 1/6 of the remaining gap per frame. Long frames are capped at
		// 1, which snaps straight to the target.
		final float p = Math.min(1.0f, 5.0f * rate * deltaTime);
		o.rotation[0] = VectorMath.lerpAngle(o.rotation[0], 0.0f, p);
		o.rotation[1] = VectorMath.lerpAngle(o.rotation[1],
				-(float) Math.atan2(v[2], Math.sqrt(v[0] * v[0] + v[1] * v[1])), p);
		o.rotation[2] = VectorMath.lerpAngle(o.rotation[2], (float) Math.atan2(v[1], v[0]), p);
	}

	static void playSound(int soundId) {
		playSoundVolume(soundId, 1.0f);
	}

	static void playSoundVolume(int soundId, float volume) {
		// -1 marks a sound that is not played; before loadSounds there is no pool, so nothing
		// plays.
		if (soundOn && soundId != -1 && soundPool != null) {
			soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
		}
	}

	/**
	 * Plays a sound whose volume falls off with its distance from the camera.
	 */
	static void addBlast(int soundId, float volume, float[] from) {
		final float distance = VectorMath.distance3(from, cameraPosition);
		// Full volume within 16 of the camera, then 16/distance: half at 32, a quarter at 64. The
		// max with 1 keeps the division away from 0.
		playSoundVolume(soundId, volume * Math.min(1.0f, 16.0f / Math.max(distance, 1.0f)));
	}

	/**
	 * Starts the looped cannon sound unless it is already playing.
	 */
	static void startLoopSound() {
		if (!loopPlaying && soundOn && soundPool != null) {
			// Priority 2, above the one-shot sounds, and loop -1 repeats until stopLoopSound.
			loopStream = soundPool.play(loopSound, 1.0f, 1.0f, 2, -1, 1.0f);
			loopPlaying = true;
		}
	}

	static void stopLoopSound() {
		if (loopPlaying) {
			// loopPlaying is set only after a play on an existing pool, so soundPool is set here.
			soundPool.stop(loopStream);
			loopPlaying = false;
		}
	}

	/**
	 * Called when the view resumes (also on first start): sound setting and frame clock, and a
	 * running level comes back paused.
	 */
	static void prepare() {
		soundOn = getPreferences().getBoolean("soundOn", true);
		lastFrameMillis = 0;
		// Only a running level is paused; one already paused stays as it is.
		if (levelStarted && pauseState == GameState.NOTPAUSED) {
			pauseRequested = true;
		}
	}

	/**
	 * Records the touch for the next frame (UI thread).
	 */
	static boolean onTouchEvent(MotionEvent e) {
		// Before onSurfaceChanged there is no size to divide by, so the event is swallowed.
		if (screenWidth == 0 || screenHeight == 0) {
			return true;
		}
		touchX = e.getX() / screenWidth;
		// y is flipped so that 0 is the bottom: pixel (540, 1600) on a 1080 x 1920 screen gives
		// (0.5, 0.167).
		touchY = 1.0f - e.getY() / screenHeight;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tapX = touchX;
			tapY = touchY;
			pressed = true;
			tapped = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			break;
		// Moves only update touchX and touchY.
		default:
			break;
		}
		// Every event is consumed.
		return true;
	}

	/**
	 * Back or menu pauses a running level; otherwise the key is left to the activity.
	 */
	static boolean onKeyDown(int keyCode) {
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && levelStarted
				&& pauseState == GameState.NOTPAUSED) {
			pauseRequested = true;
			return true;
		}
		// When the level is not running, keys go to the activity.
		return false;
	}

	/**
	 * yTilt is the asin of the screen-normal part of gravity: a phone held at 45 degrees looks
	 * straight at the target, tipping it back looks down.
	 */
	void setTilt(float xTilt, float yTilt) {
		// 0.7853982 is pi/4. A yTilt of pi/4 gives pitch 0 and a yTilt of 1.0 gives -0.215;
		// anything beyond ±0.6 is held at that limit.
		tiltPitch = VectorMath.clamp(0.7853982f - yTilt, -0.6f, 0.6f);
	}

	void shutdown() {
		stopLoopSound();
		if (soundPool != null) {
			// autoPause pauses every stream of the pool, so the loop stays silent while the game
			// is hidden.
			soundPool.autoPause();
		}
		PathfindingWorker.stop();
		// A running level comes back paused.
		if (levelStarted && pauseState == GameState.NOTPAUSED) {
			pauseRequested = true;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Tells buildHud that the HUD sprites belong to the lost context.
		freshContext = true;
		Shader.rebuildShaders();
		loadTextures();
		buildModels();
		loadSounds();
		buildPaints();
		// Pools survive context loss, so they are made only once.
		if (flarePool == null) {
			flarePool = new UnitFactory(ColorCycle.class);
			sparkPool = new UnitFactory(NoiseSampler.class);
			smokePool = new UnitFactory(SmokePuff.class);
		}
		buildSpriteSheets();
		Matrix.setIdentityM(viewMatrix, 0);
		// Box holds the array itself, so updateCamera's later writes reach it.
		Box.viewMatrix = viewMatrix;
		ObjectModel.initStatics();
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glClearColor(0.55f, 0.72f, 0.92f, 1.0f);
		// A level that survives context loss needs its terrain meshes made again in the new
		// context.
		if (levelStarted) {
			TerrainMap.refresh();
			Terrain.rebuildMeshes();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		screenWidth = width;
		screenHeight = height;
		aspectRatio = (float) width / height;
		GLES20.glViewport(0, 0, width, height);
		// 45 degree vertical field of view, drawing from 0.5 to 300 units.
		Matrix.perspectiveM(projectionMatrix, 0, 45.0f, aspectRatio, 0.5f, 300.0f);
		buildHud();
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		final long now = SystemClock.uptimeMillis();
		// The first frame uses 1/30 s. Later frames are clamped to 1..100 ms, so a 250 ms stall
		// moves the world by only 0.1 s.
		deltaTime = lastFrameMillis == 0 ? 1.0f / 30.0f
				: VectorMath.clamp((now - lastFrameMillis) * 0.001f, 0.001f, 0.1f);
		lastFrameMillis = now;
		frameTime = deltaTime;
		if (!levelStarted) {
			startLevel();
			// The clock restarts after the build, so the next frame does not count the build time.
			lastFrameMillis = SystemClock.uptimeMillis();
		}
		if (pauseRequested) {
			pauseRequested = false;
			// A request made while already paused is dropped.
			if (pauseState == GameState.NOTPAUSED) {
				setGameState(GameState.PRESSEDPAUSEBUTTON);
			}
		}
		// The camera moves even while paused, so the view behind the overlay stays current.
		updateCamera();
		if (pauseState == GameState.NOTPAUSED) {
			// The number of rockets alive before this frame's updates, so new Hydra rockets can be
			// counted after AircraftSelection.update.
			final int rockets = SmokeTrail.instances.size();
			handleInput();
			final float previousStep = timeStep;
			// For example, a step of 0.04 s after one of 0.02 s gives stepScale 2.
			timeStep = deltaTime;
			worldScale = timeStep;
			stepScale = timeStep / previousStep;
			PhysicsEngine.simulate(true);
			LevelControl.updateSpawns();
			AircraftSelection.update();
			// Hydra rockets leave in pairs, one shot each, without setupProjectile.
			if (SmokeTrail.instances.size() > rockets) {
				// Pairs are rounded up: 2 new rockets count as 1 shot, 3 count as 2.
				KillStats.points += (SmokeTrail.instances.size() - rockets + 1) / 2;
				shake = Math.max(shake, AircraftSelection.hydraWeapon.shakeIntensity);
			}
			updateProjectiles();
			// Backwards, so removing an event does not skip the next one.
			for (int i = timedEvents.size() - 1; i >= 0; i--) {
				if (((Readiness) timedEvents.get(i)).isReady()) {
					timedEvents.remove(i);
				}
			}
			updateUnits();
			SparkSystem.updateParticles();
			ExpiringSprite.update();
			ParticleSystem.update(false);
			TutorialManager.update();
			// elapsedTime counts only running time.
			elapsedTime += deltaTime;
		} else {
			PauseOverlay.updateOverlay();
		}
		frameCount++;
		draw();
	}

	/**
	 * Builds the level in the order its parts depend on each other.
	 */
	private static void startLevel() {
		// Whatever the previous level left behind.
		PhysicsEngine.clearAll();
		Terrain.clearAll();
		ExpiringSprite.clearAll();
		ParticleSystem.clearParticles();
		// Trails are released before their lists are emptied.
		releaseTrails(ArtilleryShell.active);
		releaseTrails(SmokeTrail.instances);
		releaseTrails(shells);
		Explosion.all.clear();
		objects.clear();
		sprites.clear();
		collidables.clear();
		timedEvents.clear();
		planeEffects.clear();
		pendingRemovals.clear();
		markers.clear();
		releaseAll(flarePool);
		releaseAll(sparkPool);
		releaseAll(smokePool);
		TutorialManager.stop();
		TerrainMap.links.clear();
		// Soldiers and vehicles count into KillStats as they are spawned.
		KillStats.reset();
		if (!gridReady) {
			ParticleSystem.initGrid();
			gridReady = true;
		}
		SparkSystem.init();
		// Before anything that reaches computeNormals.
		TerrainMap.createRenderer();
		LevelControl.reset();
		// Sets the biome, which the building tiles need.
		final TerrainSet ground = LevelControl.createTerrain();
		// The textures follow the terrain set the level chose.
		groundTextureSet = new TextureSet(context, ground.textures);
		groundTexture = namedTexture(ground.colorTexture, true);
		distantTerrainTexture = namedTexture(ground.waterTexture, true);
		VerletVehicle.initTypes();
		LevelGenerator.generate();
		AircraftSelection.init();
		// The buttons are built before the weapons exist, so they get their weapon images now.
		showWeapon(primaryButton, AircraftSelection.primaryWeapon);
		showWeapon(heavyButton, AircraftSelection.heavyWeapon);
		showWeapon(mineButton, AircraftSelection.mineWeaponSlot);
		elapsedTime = 0.0f;
		frameCount = 0;
		// The classes must match exactly, so a subclass of either mission gets no tutorial.
		if (LevelControl.mission.getClass() == TrainingMission.class) {
			TutorialManager.startIntroTutorial();
		} else if (LevelControl.mission.getClass() == AdvancedTrainingMission.class) {
			TutorialManager.startSamTutorial();
		}
		// A finger already down when the level starts does not fire.
		touchOnButton = true;
		// The level opens paused, in the intro state, and levelStarted is set last.
		setGameState(GameState.LEVELINTRO);
		levelStarted = true;
	}

	private static void releaseTrails(List trails) {
		for (int i = trails.size() - 1; i >= 0; i--) {
			((Trail) trails.get(i)).release();
		}
		trails.clear();
	}

	private static void releaseAll(UnitFactory pool) {
		// Walks from the end, as release may take items out of activeItems.
		for (int i = pool.activeItems.size() - 1; i >= 0; i--) {
			pool.release(pool.activeItems.get(i));
		}
	}

	/**
	 * Acts on the touch recorded since the last frame: HUD buttons, else a shot.
	 */
	private static void handleInput() {
		boolean tapFire = false;
		// A lifted finger ends any block set by a button press or by consumeTap.
		if (!pressed) {
			touchOnButton = false;
		}
		if (tapped) {
			tapped = false;
			final float x = tapX;
			final float y = tapY;
			// Only the first button hit acts, and the flare buttons are tested first.
			if (isHit(flareButton, x, y) || isHit(flareButtonLit, x, y)) {
				AircraftSelection.launchFlares();
				touchOnButton = true;
			} else if (isHit(primaryButton, x, y)) {
				AircraftSelection.setActiveWeapon(AircraftSelection.primaryWeapon);
				touchOnButton = true;
			} else if (isHit(heavyButton, x, y)) {
				AircraftSelection.setActiveWeapon(AircraftSelection.heavyWeapon);
				touchOnButton = true;
			} else if (isHit(mineButton, x, y)) {
				AircraftSelection.setActiveWeapon(AircraftSelection.mineWeaponSlot);
				touchOnButton = true;
			} else if (!AircraftSelection.activeWeapon.autoRepeat) {
				AircraftSelection.fire();
			} else {
				// A tap shorter than a frame still counts as touching for this frame.
				tapFire = true;
			}
		}
		// A finger held down after pressing a button never counts as touching.
		touching = (pressed || tapFire) && !touchOnButton;
	}

	private static boolean isHit(TextBaseSprite button, float x, float y) {
		// Edges count as inside, and a hidden button never takes a tap.
		return button.visible && x >= button.x && x <= button.x + button.width && y >= button.y
				&& y <= button.y + button.height;
	}

	/**
	 * Moves the player's shells, the corpses, the rockets and the missiles.
	 */
	private static void updateProjectiles() {
		// Backwards, so remove(i) leaves the unvisited indices unchanged.
		for (int i = shells.size() - 1; i >= 0; i--) {
			final Trail shell = (Trail) shells.get(i);
			applyGravity(shell);
			// Weaponless bodies keep the angles they got at spawn.
			if (shell.weapon != null) {
				resetAngles(shell);
			}
			if (advanceShell(shell)) {
				shells.remove(i);
				shell.release();
			}
		}
		for (int i = SmokeTrail.instances.size() - 1; i >= 0; i--) {
			final SmokeTrail rocket = (SmokeTrail) SmokeTrail.instances.get(i);
			rocket.updateMotion();
			if (advanceShell(rocket)) {
				rocket.destroy();
			}
		}
		// Cleared each frame before the missiles update.
		ArtilleryShell.firing = false;
		for (int i = ArtilleryShell.active.size() - 1; i >= 0; i--) {
			// A blast may end other missiles during an update.
			if (i < ArtilleryShell.active.size()) {
				((ArtilleryShell) ArtilleryShell.active.get(i)).update();
			}
		}
	}

	/**
	 * Moves a shell one frame and tests the path for walls, ground and bodies. Returns true when
	 * the shell is done: it struck something (the weapon's explosion, or a mine is laid) or it
	 * left the map.
	 */
	private static boolean advanceShell(Trail shell) {
		final Weapon weapon = shell.weapon;
		// The start is kept so the frame's path, from shellStart to the new position, can be
		// tested.
		VectorMath.copy3(shell.position, shellStart);
		shell.move(deltaTime);
		float hit = Terrain.castRay(shellStart, shell.position);
		final float[] end = shell.position;
		// Only an end point below the ground starts the search.
		if (end[2] < TerrainMap.sampleHeight(end[0], end[1])) {
			// Halve toward the point where the path meets the ground.
			float above = 0.0f;
			float below = 1.0f;
			// Eight halvings narrow the crossing to 1/256 of the path; below is always a fraction
			// known to be underground.
			for (int k = 0; k < 8; k++) {
				final float mid = 0.5f * (above + below);
				VectorMath.lerpInto(shellStart, end, mid, impactPoint);
				if (impactPoint[2] < TerrainMap.sampleHeight(impactPoint[0], impactPoint[1])) {
					below = mid;
				} else {
					above = mid;
				}
			}
			// Whichever of wall and ground comes first along the path.
			hit = Math.min(hit, below);
		}
		VectorMath.lerpInto(shellStart, end, Math.min(hit, 1.0f), impactPoint);
		boolean struck = hit < 1.0f;
		// Mines are not tested against bodies, and a path shorter than 1e-4 is not swept.
		if (weapon != null && weapon != AircraftSelection.mineWeapon
				&& VectorMath.squaredDistance3(shellStart, impactPoint) > 1.0e-8f) {
			final float body = PhysicsEngine.sweepAgainstBodies(shellStart, impactPoint, false,
					6.0f * weapon.scale, weapon.spreadFactor, 1, (int) (10.0f * weapon.scale));
			// The fraction is along the shortened path, so a body in front of the wall or ground
			// is struck first.
			if (body < 1.0f) {
				VectorMath.lerpInto(shellStart, impactPoint, body, impactPoint);
				struck = true;
			}
		}
		if (struck) {
			// A mine shell that strikes calls SoldierUnit.spawn at the impact point; a weaponless
			// body that strikes is simply done.
			if (weapon == AircraftSelection.mineWeapon) {
				SoldierUnit.spawn(impactPoint);
			} else if (weapon != null) {
				triggerExplosion(impactPoint, weapon.explosionType);
			}
			return true;
		}
		// Leaving the map or rising above 200 ends a shell with no explosion.
		if (TerrainMap.isOutOfBounds(end[0], end[1]) || end[2] > 200.0f) {
			return true;
		}
		if (shell.mesh != null) {
			shell.decay(deltaTime);
		}
		return false;
	}

	/**
	 * Ages the pooled billboards: sparks and flare glows move and expire, smoke drifts.
	 */
	private static void updateUnits() {
		for (int i = sparkPool.activeItems.size() - 1; i >= 0; i--) {
			final NoiseSampler spark = (NoiseSampler) sparkPool.activeItems.get(i);
			// size holds the remaining life.
			spark.size -= deltaTime;
			if (spark.size <= 0.0f) {
				sprites.remove(spark);
				// The velocity is zeroed before the spark goes back to the pool.
				VectorMath.set3(spark.velocity, 0.0f, 0.0f, 0.0f);
				sparkPool.release(spark);
			} else {
				VectorMath.addScaled3D(spark.position, spark.velocity, deltaTime);
			}
		}
		for (int i = flarePool.activeItems.size() - 1; i >= 0; i--) {
			final ColorCycle glow = (ColorCycle) flarePool.activeItems.get(i);
			glow.size -= deltaTime;
			if (glow.size <= 0.0f) {
				sprites.remove(glow);
				VectorMath.set3(glow.velocity, 0.0f, 0.0f, 0.0f);
				flarePool.release(glow);
			} else {
				// The glow moves as the flare spark does.
				glow.velocity[2] += -6.0f * deltaTime;
				// Drag is 0.9 per second: at 1/30 s the velocity moves 3% of the way toward wind
				// each frame.
				final float drag = 0.9f * deltaTime;
				for (int k = 0; k < 3; k++) {
					glow.velocity[k] = glow.velocity[k] * (1.0f - drag) + wind[k] * drag;
					glow.position[k] += glow.velocity[k] * deltaTime;
				}
			}
		}
		for (int i = smokePool.activeItems.size() - 1; i >= 0; i--) {
			((SmokePuff) smokePool.activeItems.get(i)).move(deltaTime);
		}
	}

	/**
	 * The camera rides with the aircraft and looks across the orbit toward its centre, turned by
	 * the yaw offset, the tilt and the weapon shake.
	 */
	private static void updateCamera() {
		VectorMath.copy3(AircraftSelection.position, cameraPosition);
		cameraAngles[2] = -AircraftSelection.heading;
		// The yaw offset loses the fraction deltaTime of itself each frame, which is 1/30 at 30
		// fps.
		cameraAngles[0] -= cameraAngles[0] * Math.min(1.0f, deltaTime);
		// The pitch closes 4 * deltaTime of its gap to tiltPitch each frame, capped at the whole
		// gap.
		cameraAngles[1] += (tiltPitch - cameraAngles[1]) * Math.min(1.0f, 4.0f * deltaTime);
		shake = Math.max(0.0f, shake - 4.0f * deltaTime);
		final float jolt = 0.01f * shake;
		// The camera looks 90 degrees off the heading, to the side the orbit turns toward, plus
		// the yaw offset and a random jolt.
		final float yaw = -cameraAngles[2] + (AircraftSelection.clockwise ? 1.5707964f : -1.5707964f)
				+ cameraAngles[0] + VectorMath.randomFloatInRange(-jolt, jolt);
		// The look-down angle aims at the ground under the orbit centre: 30 above it at an orbit
		// radius of 30 gives 45 degrees, before tilt and jolt are added.
		final float down = (float) Math.atan2(cameraPosition[2]
				- TerrainMap.sampleHeight(AircraftSelection.orbitCenter[0], AircraftSelection.orbitCenter[1]),
				AircraftSelection.orbitRadius) + cameraAngles[1] + VectorMath.randomFloatInRange(-jolt, jolt);
		// The look target is one unit away; across is its horizontal reach and the sine is its
		// drop.
		final float across = FloatMath.cos(down);
		Matrix.setLookAtM(viewMatrix, 0, cameraPosition[0], cameraPosition[1], cameraPosition[2],
				cameraPosition[0] + across * FloatMath.cos(yaw), cameraPosition[1] + across * FloatMath.sin(yaw),
				cameraPosition[2] - FloatMath.sin(down), 0.0f, 0.0f, 1.0f);
		// screenRay, isOnScreen and the drawing all read this product.
		Matrix.multiplyMM(ObjectModel.viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
	}

	private void draw() {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_BLEND);
		if (skyboxModel != null) {
			// The skybox writes no depth, so everything drawn after it covers it.
			GLES20.glDepthMask(false);
			skyboxModel.drawTransformed(cameraPosition, null);
			GLES20.glDepthMask(true);
		}
		TerrainMap.renderTerrain();
		TerrainMap.renderChunks();
		Terrain.renderAll();
		PhysicsEngine.drawAll();
		for (int i = shells.size() - 1; i >= 0; i--) {
			((Trail) shells.get(i)).draw();
		}
		for (int i = SmokeTrail.instances.size() - 1; i >= 0; i--) {
			((Trail) SmokeTrail.instances.get(i)).draw();
		}
		for (int i = ArtilleryShell.active.size() - 1; i >= 0; i--) {
			((Trail) ArtilleryShell.active.get(i)).draw();
		}
		// Blending is on only for particles and the sorted objects; opaque geometry and the HUD
		// draw without it.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		ParticleSystem.render();
		SparkSystem.render();
		// Sorted by the depth of their last draw, far first; drawing may remove a unit from its
		// list, so a copy is walked.
		drawList.clear();
		drawList.addAll(objects);
		drawList.addAll(sprites);
		Collections.sort(drawList, depthComparator);
		for (int i = 0; i < drawList.size(); i++) {
			((Extent) drawList.get(i)).render();
		}
		drawList.clear();
		GLES20.glDisable(GLES20.GL_BLEND);
		primaryButton.draw();
		heavyButton.draw();
		mineButton.draw();
		flareButton.draw();
		flareButtonLit.draw();
		primaryBar.draw();
		heavyBar.draw();
		weaponSelector.draw();
		cannonCrosshair.draw();
		mineCountText.draw();
		flareCountText.draw();
		timeText.draw();
		// The overlay draws only once it has been built.
		if (pauseState != GameState.NOTPAUSED && PauseOverlay.built) {
			PauseOverlay.drawOverlay();
		}
	}

	private static int drawableId(String name) {
		// getIdentifier returns 0 for a name with no drawable.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	private static Texture namedTexture(String name, boolean tiled) {
		return new Texture(drawableId(name), tiled);
	}

	/**
	 * A cube map with the same image on all six faces.
	 */
	private static Texture cubeTexture(int drawable) {
		return new Texture(new int[] { drawable, drawable, drawable, drawable, drawable, drawable });
	}

	private static void loadTextures() {
		// Runs on every surface creation and makes new Texture objects for the new context.
		truckTexture = new Texture(R.drawable.truck, false);
		truckDamageTexture = new Texture(R.drawable.truckdamage, false);
		apcTexture = new Texture(R.drawable.apc, false);
		tankTexture = new Texture(R.drawable.tank, false);
		heavyTruckTexture = new Texture(R.drawable.heavytruck, false);
		heavyTruckTexture2 = new Texture(R.drawable.heavytruck2, false);
		jeepTexture = new Texture(R.drawable.jeep, false);
		mineTexture = new Texture(R.drawable.landmine, false);
		boxTexture = new Texture(R.drawable.crate, false);
		bodyTexture = new Texture(R.drawable.marker, false);
		shellTexture = new Texture(R.drawable.shell, false);
		debrisTextureA = new Texture(R.drawable.debris1, false);
		debrisTextureB = new Texture(R.drawable.debris2, false);
		smokeTexture = new Texture(R.drawable.smoke, false);
		corpseTexture = new Texture(R.drawable.corpse, false);
		skyTexture = cubeTexture(R.drawable.sky);
		waterTexture = cubeTexture(R.drawable.water);
		missileTexture = cubeTexture(R.drawable.missile);
		trailTexture = cubeTexture(R.drawable.rocket);
		concrete = new Texture(R.drawable.tile_concrete, true);
		concreteAlt = new Texture(R.drawable.tile_concretealt, true);
		concreteEdge = new Texture(R.drawable.tile_concreteedge, true);
		grassLight = new Texture(R.drawable.tile_grasslight, true);
		grassDark = new Texture(R.drawable.tile_grassdark, true);
		grassMedium = new Texture(R.drawable.tile_grassmedium, true);
		treesA = new Texture(R.drawable.tile_treesa, true);
		treesB = new Texture(R.drawable.tile_treesb, true);
		treesC = new Texture(R.drawable.tile_treesc, true);
		rock = new Texture(R.drawable.tile_rock, true);
		groundMiddle = new Texture(R.drawable.tile_groundmiddle, true);
		hillTexture = new Texture(R.drawable.tile_hill, true);
		snowTexture = new Texture(R.drawable.tile_snow, true);
		groundTextures = new Texture[] { new Texture(R.drawable.floor_a, true),
				new Texture(R.drawable.floor_b, true), new Texture(R.drawable.floor_c, true) };
	}

	/**
	 * Placeholder boxes, sized as their users draw them (x forward, y across, z up).
	 */
	private static void buildModels() {
		jeepModel = TerrainChunk.box(1.5f, 1.2f, 0.6f);
		truckModel = TerrainChunk.box(3.5f, 1.4f, 1.48f);
		apcModel = TerrainChunk.box(2.9f, 1.64f, 1.0f);
		scoutModel = TerrainChunk.box(3.2f, 1.2f, 1.0f);
		buggyModel = TerrainChunk.box(3.2f, 1.5f, 1.1f);
		bigTruckModel = TerrainChunk.box(3.8f, 2.0f, 1.05f);
		// The mine (radius 0.237); thrown corpses use it too.
		mineModel = TerrainChunk.box(0.47f, 0.47f, 0.2f);
		// BoxBody scales a unit cube of half-size 1 to its own half-sizes.
		boxMesh = TerrainChunk.box(2.0f, 2.0f, 2.0f);
		bodyModel = TerrainChunk.box(1.2f, 1.2f, 0.05f);
		missileModel = TerrainChunk.box(1.1f, 0.15f, 0.15f);
		shellMesh = TerrainChunk.box(0.5f, 0.15f, 0.15f);
		debrisMeshA = TerrainChunk.box(0.3f, 0.3f, 0.3f);
		debrisMeshB = TerrainChunk.box(0.4f, 0.4f, 0.15f);
		// A prop's column, scaled in z by the prop.
		columnMesh = TerrainChunk.box(0.3f, 0.3f, 2.0f);
		skyboxMesh = TerrainChunk.box(200.0f, 200.0f, 200.0f);
		trailModel = TerrainChunk.box(0.8f, 0.12f, 0.12f);
	}

	/**
	 * One pool for the whole process: its sample ids stay valid for the weapons that hold them.
	 */
	private static void loadSounds() {
		// Later surfaces keep the pool and its sample ids.
		if (soundPool != null) {
			return;
		}
		// Up to 8 streams can play at once.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		cannonSound = soundPool.load(context, R.raw.snd_cannon, 1);
		howitzerSound = soundPool.load(context, R.raw.snd_howitzer, 1);
		hydraSound = soundPool.load(context, R.raw.snd_hydra, 1);
		mineSound = soundPool.load(context, R.raw.snd_mine, 1);
		hitSound = soundPool.load(context, R.raw.snd_hit, 1);
		destroyedSound = soundPool.load(context, R.raw.snd_destroyed, 1);
		crashSound = soundPool.load(context, R.raw.snd_crash, 1);
		flareSound = soundPool.load(context, R.raw.snd_flare, 1);
		missileLaunchSound = soundPool.load(context, R.raw.snd_missilelaunch, 1);
		warningSound = soundPool.load(context, R.raw.snd_warning, 1);
		loopSound = soundPool.load(context, R.raw.snd_apacheloop, 1);
		explosionSound = soundPool.load(context, R.raw.snd_explosion, 1);
	}

	private static void buildPaints() {
		final float density = context.getResources().getDisplayMetrics().density;
		PauseOverlay.pausePaint = textPaint(Color.WHITE, 22.0f * density);
		PauseOverlay.hintPaint = textPaint(Color.rgb(255, 235, 140), 18.0f * density);
		PauseOverlay.levelPaint = textPaint(Color.WHITE, 16.0f * density);
		// The score paint is 32 px on every screen, not scaled by density like the other paints.
		PauseOverlay.scorePaint = textPaint(Color.rgb(255, 210, 60), 32.0f);
	}

	private static Paint textPaint(int color, float size) {
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		return paint;
	}

	private static void buildSpriteSheets() {
		flareGlowFrames = new Texture[] { new Texture(R.drawable.flareglow, false) };
		flareGlowSprite = new Turret(0.6f, 0.6f, 0.0f, Shader.transparencyShader, flareGlowFrames);
		sparkFrames = new Texture[] { new Texture(R.drawable.spark, false) };
		sparkSprite = new Turret(0.3f, 0.3f, 0.0f, Shader.transparencyShader, sparkFrames);
		splashFrames = new Texture[] { new Texture(R.drawable.splash, false) };
		splashSprite = new Turret(0.8f, 0.8f, 0.0f, Shader.transparencyShader, splashFrames);
		final Texture corpse = new Texture(R.drawable.corpse, false);
		soldierSpritesPrimary = soldierSheet(new Texture(R.drawable.soldier_a, false), corpse);
		soldierSpritesSecondary = soldierSheet(new Texture(R.drawable.soldier_b, false), corpse);
		soldierSpritesTertiary = soldierSheet(new Texture(R.drawable.soldier_c, false), corpse);
		soldierSpritesSnow = soldierSheet(new Texture(R.drawable.soldier_snow, false), corpse);
		defaultSoldierSprite = soldierSpritesPrimary;
		flareGlowBox = new Box(0.0f, 0.0f, 0.0f, 0.6f, 0.6f, 0.0f, Shader.transparencyShader, flareGlowFrames[0]);
		environmentSprite1 = environmentSprite(R.drawable.env1);
		environmentSprite2 = environmentSprite(R.drawable.env2);
		environmentSprite3 = environmentSprite(R.drawable.env3);
		environmentSprite4 = environmentSprite(R.drawable.env4);
		environmentSprite5 = environmentSprite(R.drawable.env5);
		FadeOutEffect.model = new ObjectModel(TerrainChunk.box(0.6f, 0.6f, 0.6f), Shader.transparencyShader,
				smokeTexture);
	}

	/**
	 * Frames 0 to 13 are the walking and facing views, 14 the corpse.
	 */
	private static Turret soldierSheet(Texture standing, Texture corpse) {
		final Texture[] frames = new Texture[15];
		// All 14 walking and facing frames share one image.
		for (int i = 0; i < 14; i++) {
			frames[i] = standing;
		}
		frames[14] = corpse;
		return new Turret(0.9f, 0.45f, 0.0f, Shader.transparencyShader, frames);
	}

	private static Box environmentSprite(int drawable) {
		return new Box(0.0f, 0.0f, 0.0f, 1.2f, 1.2f, 0.0f, Shader.transparencyShader, new Texture(drawable, false));
	}

	/**
	 * The HUD is laid out for the screen size, so it is built here rather than with the other
	 * assets. A running level gets its weapon state back.
	 */
	private static void buildHud() {
		// After context loss the old sprites are not released; within the same context they are.
		if (freshContext) {
			// The overlay is rebuilt without deleting objects of the lost context.
			PauseOverlay.invalidate();
		} else {
			PauseOverlay.clearOverlay();
		}
		if (primaryBar != null && !freshContext) {
			primaryBar.release();
			primaryButton.release();
			heavyBar.release();
			heavyButton.release();
			mineButton.release();
			flareButton.release();
			flareButtonLit.release();
			weaponSelector.release();
			cannonCrosshair.release();
			mineCountText.release();
			flareCountText.release();
			timeText.release();
		}
		// Cleared so that the next size change in this context releases what is built now.
		freshContext = false;
		final float buttonHeight = 0.16f;
		// Width is scaled to keep the buttons square in pixels. On 1920 x 1080, 0.16 * 1080 / 1920
		// = 0.09, so the flare button sits at 0.86.
		final float buttonWidth = buttonHeight * screenHeight / screenWidth;
		final float flareButtonX = 0.95f - buttonWidth;
		primaryButton = hudSprite(weaponTexture(AircraftSelection.primaryWeapon), primaryButtonX, buttonWidth, buttonHeight);
		heavyButton = hudSprite(weaponTexture(AircraftSelection.heavyWeapon), 0.3f, buttonWidth, buttonHeight);
		mineButton = hudSprite(weaponTexture(AircraftSelection.mineWeaponSlot), mineButtonX, buttonWidth, buttonHeight);
		flareButton = hudSprite(new Texture(R.drawable.flarebutton, false), flareButtonX, buttonWidth, buttonHeight);
		flareButtonLit = hudSprite(new Texture(R.drawable.flarebuttonlit, false), flareButtonX, buttonWidth, buttonHeight);
		weaponSelector = hudSprite(new Texture(R.drawable.hud_selector, false), primaryButtonX, buttonWidth, buttonHeight);
		// The bars are sized by AircraftSelection in screen fractions, so their natural size is 1.
		primaryBar = hudSprite(new Texture(R.drawable.hud_bar, false), primaryButtonX, 1.0f, 1.0f);
		heavyBar = hudSprite(new Texture(R.drawable.hud_bar, false), 0.3f, 1.0f, 1.0f);
		// Empty until AircraftSelection sizes them.
		primaryBar.setBounds(primaryButtonX, 0.005f, 0.0f, 0.0f);
		heavyBar.setBounds(0.3f, 0.005f, 0.0f, 0.0f);
		cannonCrosshair = new TextBaseSprite(new Texture(R.drawable.crosshair, false), Shader.textureShader,
				0.6f * buttonWidth, 0.6f * buttonHeight);
		cannonCrosshair.visible = false;
		// The counts sit just above their buttons, centred on them.
		final float textTop = 0.005f + buttonHeight;
		mineCountText = new TextSprite(mineButtonX + buttonWidth / 2.0f, textTop, PauseOverlay.levelPaint,
				Shader.textureShader, "0", screenWidth, screenHeight);
		flareCountText = new TextSprite(flareButtonX + buttonWidth / 2.0f, textTop, PauseOverlay.levelPaint,
				Shader.textureShader, "0", screenWidth, screenHeight);
		timeText = new TextSprite(0.5f, 0.98f, PauseOverlay.levelPaint, Shader.textureShader, "0", screenWidth,
				screenHeight);
		// A running level gets its active weapon and its counts back on the new sprites.
		if (levelStarted) {
			AircraftSelection.setActiveWeapon(AircraftSelection.activeWeapon);
			mineCountText.setText(Integer.toString(AircraftSelection.mineWeaponSlot.burstLoaded), screenWidth,
					screenHeight, false);
			flareCountText.setText(Integer.toString(AircraftSelection.flaresLeft), screenWidth, screenHeight, false);
		}
	}

	private static TextBaseSprite hudSprite(Texture image, float x, float width, float height) {
		final TextBaseSprite sprite = new TextBaseSprite(image, Shader.textureShader, width, height);
		// All HUD sprites sit 0.005 above the bottom edge.
		sprite.setBounds(x, 0.005f, 1.0f, 1.0f);
		return sprite;
	}

	/**
	 * A weapon's button image (Weapon.buttonName); the bar image until the weapons exist.
	 */
	private static Texture weaponTexture(Weapon weapon) {
		// null means the weapons have not been made yet.
		return weapon != null ? namedTexture(weapon.buttonName, false) : new Texture(R.drawable.hud_bar, false);
	}

	private static void showWeapon(TextBaseSprite button, Weapon weapon) {
		// The old image is released before it is replaced.
		button.texture.release();
		button.texture = weaponTexture(weapon);
		button.setBounds(button.x, button.y, 1.0f, 1.0f);
	}
}
