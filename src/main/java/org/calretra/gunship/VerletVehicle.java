/*
 * Simulates an AI-driven ground vehicle as four Verlet point masses held at set distances, and
 * runs its behaviour as a small state machine keyed on `mode`. update() picks a desired heading
 * from the current mode (the terrain node chain, pathfinder waypoints, a target or a stored
 * destination) and turns steering on or off. satisfyConstraints() turns that heading into
 * per-point drive pushes during terrain and box collision, re-applies the frame distances, then
 * rebuilds position and orientation from the points. After health reaches zero, afterStep() runs
 * the burning wreck until its death timer removes it. The static scratch arrays are shared by
 * every instance, so their contents only hold within a single call.
 */
package org.calretra.gunship;

import android.util.FloatMath;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class VerletVehicle implements PhysicsBody, Damageable {
	/**
	 * One ShapeData per vehicle kind, built by initTypes(); create() and update() compare these by
	 * identity (for example type == buggyType), so the fields must not be reassigned while
	 * vehicles exist.
	 */
	public static ShapeData jeepType;
	public static ShapeData truckType;
	public static ShapeData apcType;
	public static ShapeData tankType;
	public static ShapeData heavyTruckType;
	public static ShapeData scoutType;
	public static ShapeData buggyType;
	public static ShapeData bigTruckType;
	public static ShapeData armoredTruckType;
	
	/**
	 * Used only while a non-amphibious vehicle is submerged: health drops by frameTime *
	 * healthDrain * 0.25 per step, so at 0.4 that is 0.1 health per second.
	 */
	public static float healthDrain = 0.4f;
	
	/**
	 * Per-point scratch shared by stabilize() (projections along the normal) and onBulletHit()
	 * (normalized ray weights).
	 */
	static final float[] weights = new float[4];
	/**
	 * Shared scratch vector, overwritten by the constructor, tryAttack, isNear, pushBy,
	 * satisfyConstraints, onBulletHit, update and afterStep; nothing may expect it to survive
	 * across calls.
	 */
	private static float[] scratch = new float[3];
	static final float[] distances = new float[4];
	static final float[] pointVelocity = new float[3];
	
	/**
	 * Index into TerrainMap.nodes for the node chain; it starts at 1 so that nodeIndex - 1 is a
	 * valid previous node.
	 */
	int nodeIndex = 1;
	/**
	 * Also the lock object: startNavigation() clears it and update() reads and pops it inside
	 * synchronized (path), because the vehicle is handed to PathfindingWorker through enqueue().
	 */
	private List path = new ArrayList();
	VerletPoint[] pointMasses = new VerletPoint[4];
	private float[] position = new float[3];
	/**
	 * Rebuilt in every satisfyConstraints(): row 0 lies along the line from the rear-axle midpoint
	 * to the front point, row 1 across the rear axle, and row 2 is the axis whose z component
	 * serves as the upright test. draw() copies the rows into the model matrix.
	 */
	private final float[][] orientation = new float[3][3];
	/**
	 * Per-mode clock. enterState() resets it, and each mode uses it for its own thresholds.
	 */
	private float timer = 0.0f;
	/**
	 * When false, satisfyConstraints() zeroes every drive push, so the vehicle only coasts and
	 * settles.
	 */
	private boolean steering = true;
	/**
	 * Heading wanted by the AI. It is not always unit length: the attacking and building modes
	 * store raw position differences.
	 */
	private float desiredDirX = 0.0f;
	private float desiredDirY = 0.0f;
	/**
	 * Countdown between spark bursts of the burning wreck in afterStep(); a drowning kill sets it
	 * to 1.5 to delay the first burst.
	 */
	float retargetTimer;
	PhysicsBody target;
	/**
	 * Snapshot of the target centre taken in enterState(); update() re-plans once the target
	 * drifts more than 4.8 units (squared 23.04) from it.
	 */
	private float targetX = 0.0f;
	private float targetY = 0.0f;
	private int mode = 0;
	private ShapeData type;
	/**
	 * Soldiers carried. The constructor draws it from 1..capacity, and create() zeroes it for
	 * RELOADING.
	 */
	private int reserve = 2;	
	/**
	 * Created lazily by the buggy launch sequence in update(); isRigRaised() reads it and
	 * destroy() releases it.
	 */
	private ArtilleryShell rig;
	private static final int STATE_IDLE = 0;
	private static final int STATE_TERRAIN_NODES = 1;
	private static final int STATE_NAVIGATING = 2;
	private static final int STATE_ATTACKING = 3;
	private static final int STATE_RELOADING = 4;
	private static final int STATE_RETURNING = 5;
	private static final int STATE_BUILDING = 6;
	private static final int STATE_ARMED = 7;
	private static final int STATE_RETREATING = 8;
	/**
	 * 1 while following pathfinder waypoints in `path`; the waypoint block at the end of update()
	 * runs only then.
	 */
	int navigating = 0;
	/**
	 * Destination for BUILDING; startNavigation() also stores its unclamped target here, and
	 * RELOADING overwrites it after starting the return trip.
	 */
	private float destX = 0.0f;
	private float destY = 0.0f;
	private final ArrayList pending = new ArrayList(2);
	/**
	 * attackCooldown and burstCount together pace tryAttack(): 0.1 s between shots within a burst,
	 * then a longer pause.
	 */
	private float attackCooldown = 0.5f;
	private int burstCount = 3;
	/**
	 * Seconds the wreck keeps burning; set or halved by die() and counted down by afterStep().
	 */
	float deathTimer = 0.0f;
	/**
	 * Sprite registered in Game.sprites at construction; draw() keeps it 0.4 above the terrain
	 * under the vehicle, and destroy(true) unregisters it.
	 */
	private TransparentObjectModel marker;
	private float health;
	/**
	 * Team index. create() accepts only 0, 1 or 2, and retarget() picks its target list from it.
	 */
	private int side = 2;
	
	/**
	 * Lays out the frame from a spawn point and heading. The front point goes out along the
	 * heading by length, the rear corners go half a width to each side, and point 3 is raised half
	 * a width above the spawn point.
	 */
	private VerletVehicle(float[] position, float[] orientation, ShapeData shape) {
		this.marker = new TransparentObjectModel(Game.bodyModel, Shader.textureShader, Game.bodyTexture);
		Game.sprites.add(this.marker);
		
		for (int i = 0; i < 4; i++)
			this.pointMasses[i] = new VerletPoint();

		this.type = shape;
		this.health = shape.maxHealth;
		
		// Setup frame points
		//
		// pointMasses[0] and pointMasses[1] are the two rear corners.
		// pointMasses[2] is the front.
		// pointMasses[3] sits above the rear axle.
		
		VectorMath.scale3DInto(orientation, this.type.length, scratch);
		VectorMath.add3(position, scratch, this.pointMasses[2].current);
		
		// Rotating (x, y) by 90 degrees gives (-y, x); a heading of (1, 0, 0) yields the sideways
		// vector (0, 1, 0) for the rear corners.
		scratch[0] = -orientation[1];
		scratch[1] = orientation[0];
		scratch[2] = 0.0f;		
		VectorMath.scale3D(scratch, this.type.width / 2.0f);
		VectorMath.add3(position, scratch, this.pointMasses[0].current);
		
		// Flipping the half-width offset mirrors the first rear corner onto the other side.
		VectorMath.scale3D(scratch, -1.0f);
		VectorMath.add3(position, scratch, this.pointMasses[1].current);
		
		VectorMath.addOffset3D(position, this.pointMasses[3].current, 0.0f, 0.0f, this.type.width * 0.5f);
		VectorMath.copy3(orientation, this.orientation[0]);
		// The stored heading is flattened to the ground plane, while the front point above was
		// placed with the unflattened input.
		this.orientation[0][2] = 0.0f;
		
		// Three passes with external effects settle the fresh points against the terrain and
		// against each other before the first step.
		satisfyConstraints(3, true);		
		// Making previous equal current discards the settling motion, so the vehicle starts at
		// rest instead of inheriting that displacement as velocity.
		for (int i = 0; i < 4; i++)
			VectorMath.copy3(this.pointMasses[i].current, this.pointMasses[i].previous);
		this.reserve = VectorMath.randomIntInRange(1, shape.capacity);
	}
	
	/**
	 * Builds a vehicle, enters its first state, applies the side and registers it in
	 * PhysicsEngine.bodies. A side outside 0..2 keeps the default 2 but does not bump
	 * KillStats.penalty, because that check reads the argument rather than the field.
	 */
	static final VerletVehicle create(float[] position, float[] orientation, ShapeData type, int newState, float x, float y, int side) {
		VerletVehicle vehicle = new VerletVehicle(position, orientation, type);
		vehicle.enterState(newState, x, y, null);
		if (side == 0 || side == 1 || side == 2)
			vehicle.side = side;
		if (side == 2)
			KillStats.penalty++;
		
		// Reloading vehicles start empty. A buggy also starts its timer between -18 and -3, so its
		// launch, which begins at timer 2, waits 5 to 20 s of on-screen, upright time.
		if (newState == STATE_RELOADING) {
			vehicle.reserve = 0;
			if (type == VerletVehicle.buggyType)
				vehicle.timer = VectorMath.randomFloatInRange(-18.0f, -3.0f);
		}
		
		PhysicsEngine.bodies.add(vehicle);
		return vehicle;
	}
	
	static final VerletVehicle createSimple(float[] position, float[] orientation, ShapeData type, int newState, int side) {
		return create(position, orientation, type, newState, 0, 0, side);
	}
	
	/**
	 * Spawns min(wanted, reserve) soldiers at radius() + 0.3 from the centre, each within π/4 of
	 * the heading. Counting down, every i above 3 is turned by π, so with 6 soldiers the first
	 * three come out on the far side. A wanted of zero or less spawns nothing and leaves reserve
	 * unchanged.
	 */
	private void unloadSoldiers(int wanted) {
		// Unload soldiers around the vehicle
		int count = Math.min(wanted, this.reserve);
		for (int i = count; i > 0; i--) {
			float spawnDistance = 0.3f + this.type.radius();
			float angle = VectorMath.randomFloatInRange(-0.7853982f, 0.7853982f);
			angle += (float)Math.atan2(this.orientation[0][1], this.orientation[0][0]);
			if (i > 3)
				angle += 3.1415927f;
			Soldier p = Soldier.spawn(this.position[0] + FloatMath.cos(angle) * spawnDistance,
					FloatMath.sin(angle) * spawnDistance + this.position[1], WeaponType.WEAPON_NONE);
			p.fleeFrom(this.position[0], this.position[1]);
			// Five rounds of collision, constraint and sync push each new soldier out of overlap
			// with the vehicle and other bodies before the next frame.
			for (int k = 0; k < 5; k++) {
				PhysicsEngine.collideWithAll(p);
				p.satisfyConstraints(1, true);
				PhysicsEngine.syncPoints(p);
			}
		}		
		this.reserve -= count;
	}

	private void enterState(int newMode, float targetX, float targetY, PhysicsBody target) {
		// Reset common state.
		if (this.mode == STATE_RELOADING)
			PhysicsEngine.pendingBodies.remove(this);
		// Reset before the switch, so every mode, including the recursive fallbacks below, starts
		// its clock at zero.
		this.timer = 0.0f;
		this.mode = newMode;
		this.target = target;
				
		// The snapshot is taken before the switch; the ATTACKING fallback passes the same target,
		// so the snapshot carries over.
		if (this.target != null) {
			this.targetX = this.target.getCenter()[0];
			this.targetY = this.target.getCenter()[1];
		}
		
		// Set state-specific information.
		switch (this.mode) {
		case STATE_IDLE:
			navigating = 0;
			break;
			
		case STATE_TERRAIN_NODES:
			navigating = 0;
			break;
			
		case STATE_NAVIGATING:
		case STATE_RETURNING:
			// startNavigation() already sets navigating to 1 and stores destX/destY; later modes
			// that keep destX read that value.
			startNavigation(targetX, targetY);
			navigating = 1;
			break;

		case STATE_ATTACKING:
			navigating = 0;
			// Attacking with no target falls back to IDLE, which stops steering.
			if (target == null) {
				enterState(STATE_IDLE, 0, 0, null);
				break;
			}
			float targetPos[] = target.getCenter();
			// With the line blocked, the vehicle navigates to the point mirrored past the target,
			// target + (target - self): from (0,0) to a target at (10,5) it heads for (20,10). It
			// keeps the target, so reaching that point leads back to ATTACKING.
			if (!Game.isLineClear(this.position, targetPos))
				enterState(STATE_NAVIGATING,
						targetPos[0] + (targetPos[0] - this.position[0]),
						targetPos[1] + (targetPos[1] - this.position[1]), target);
			break;
			
		case STATE_RELOADING:
			navigating = 0;
			// Registered in pendingBodies while reloading. The first lines of enterState and
			// addReserve (once full) take it back out.
			PhysicsEngine.pendingBodies.add(this);
			break;
			
		case STATE_BUILDING:
			navigating = 0;
			// BUILDING drives straight at this point and has no exit of its own in update().
			this.destX = targetX;
			this.destY = targetY;
			break;
		case STATE_ARMED:
			navigating = 0;
			// ARMED starts with no target; update() calls retarget() once per second.
			this.target = null;
			break;
		case STATE_RETREATING:
			navigating = 0;
			this.target = null;
			break;
		}		
	}
	
	/**
	 * separatePoints takes the squared rest length, hence distance * distance.
	 */
	private final void constrain(int p0, int p1, float distance) {
		PhysicsEngine.separatePoints(pointMasses[p0], pointMasses[p1], distance * distance);
	}
	
	/**
	 * Debug-only floating text above the vehicle.
	 */
	private void showMessage(String message) {
		if (Game.debugMode) {
			ExpiringSprite.spawn(position[0], position[1], position[2] + 1.0f, 1.0f, PauseOverlay.scorePaint, message, 2.0f);
		}
	}
	
	/**
	 * The cooldown drops only while this is called. Out of range resets it to 0.5 without using up
	 * the burst. Within range, each shot takes one from burstCount with 0.1 s between shots; an
	 * empty burst gives a 2.8 to 6 s pause and a new count from randomIntInRange(3, 6). The burst
	 * is used up even when line of sight fails.
	 */
	private final void tryAttack(PhysicsBody body) {
		attackCooldown -= Game.frameTime;
		if (attackCooldown > 0.0f)
			return;
		float distSq = VectorMath.squaredDistance3(position, body.getCenter());
		if (distSq > type.range * type.range) {
			attackCooldown = 0.5f;
			return;
		}
		burstCount--;
		if (burstCount <= 0) {
			attackCooldown = 4.0f * VectorMath.randomFloatInRange(0.7f, 1.5f);
			burstCount = VectorMath.randomIntInRange(3, 6);
		}
		else {
			attackCooldown = 0.1f;
		}
		if (Game.hasLineOfSight(position, type.length * 0.7f, body.getCenter(), body.getRadius()))
			body.onProjectileHit(scratch, scratch, 0.0f, type.damage);
	}
	
	/**
	 * This compares point 0's displacement from scaledDifferenceInto against maxDist squared. Callers
	 * use it as a test for a nearly stationary vehicle.
	 */
	private boolean isNear(float maxDist) {
		// Overwrites the shared scratch. Callers pass 0.1 before APC unloading and 0.5 for a wreck
		// dropping soldiers.
		velocityInto(scratch);
		if (VectorMath.squaredLength3(scratch) < maxDist * maxDist)
			return true;
		return false;
	}
	
	/**
	 * True when any other movable body's centre lies within its radius plus half this vehicle's
	 * width of the probe point.
	 */
	private boolean isOccupied(float x, float y, float z) {
		for (int k = PhysicsEngine.bodies.size() - 1; k >= 0; k--) {
			PhysicsBody body = PhysicsEngine.bodies.get(k);
			// Only bodies whose isMovable() is true count as obstacles. This class always returns
			// true there, so other vehicles always block.
			if (body == this || !body.isMovable())
				continue;
			// Body radius 1 with width 1.4 gives 1.7, compared as 2.89 against the squared
			// distance.
			float radius = body.getRadius() + type.width / 2.0f;
			if (VectorMath.squaredDistance3D(body.getCenter(), x, y, z) < radius * radius)
				return true;
		}
		return false;
	}
	
	/**
	 * Probes 3 units along orientation[0] at half height. If that point is blocked, desiredDir is
	 * replaced by a sideways direction and the method returns true, so callers skip setting their
	 * own heading. If it is clear, desiredDir is left alone and false is returned.
	 */
	private final boolean avoidObstacles() {
		boolean turn = true;
		float probeX = position[0] + orientation[0][0] * 3.0f;
		float probeY = position[1] + orientation[0][1] * 3.0f;
		float probeZ = position[2] + type.height / 2.0f;
		if (isOccupied(probeX, probeY, probeZ)) {
			// Test right side
			float rightX = orientation[0][1];
			float rightY = -orientation[0][0];
			float tangentX = rightX;
			float tangentY = rightY;
			// Picks the sideways sign that agrees more with the current desired heading; a tie
			// goes to the first tangent (the one labelled right).
			if (VectorMath.dot2D(tangentX, tangentY, desiredDirX, desiredDirY)
					>= VectorMath.dot2D(-tangentX, -tangentY, desiredDirX, desiredDirY)) {
				desiredDirX = tangentX;
				desiredDirY = tangentY;
			}
			else {
				desiredDirX = -tangentX;
				desiredDirY = -tangentY;
			}
			// Second probe halfway between straight ahead and the chosen side, (side/2 + forward)
			// * 3. If it is blocked and the mirrored diagonal is clear, the side is flipped.
			if (isOccupied(position[0] + (desiredDirX / 2.0f + orientation[0][0]) * 3.0f,
					position[1] + (desiredDirY / 2.0f + orientation[0][1]) * 3.0f,
					probeZ)) {
				if (!isOccupied(position[0] + (-desiredDirX / 2.0f + orientation[0][0]) * 3.0f,
						(orientation[0][1] + (-desiredDirY / 2.0f)) * 3.0f + position[1],
						probeZ)) {
					desiredDirX *= -1.0f;
					desiredDirY *= -1.0f;
				}
			}
		}
		else {
			turn = false;
		}
		return turn;
	}
	
	/**
	 * Acts only once health is at or below zero. The first call sets a burn time of 8 to 12 s; any
	 * later hit on the wreck halves what remains, so heavy fire clears wrecks sooner. IDLE is
	 * entered with the current target kept.
	 */
	private void die() {
		if (health > 0.0f)
			return;
		enterState(STATE_IDLE, 0.0f, 0.0f, this.target);
		float killWaitSeconds = VectorMath.randomFloatInRange(8.0f, 12.0f);
		if (deathTimer != 0.0f)
			deathTimer *= 0.5f;
		else
			deathTimer = killWaitSeconds;
		PhysicsEngine.releaseBody(this);
	}
	
	@Override
	public final void pushBy(float x, float y) {
		// Only bigTruckType reacts. A push with a positive component along orientation[0] sets off
		// a building-smash explosion half a length out along that axis.
		if (type != bigTruckType)
			return;
		float amountRight = VectorMath.dot2D(x, y, orientation[0][0], orientation[0][1]);
		if (amountRight > 0.0f) { // Apply a crushing impact.
			VectorMath.addScaled3DInto(position, orientation[0], type.length / 2.0f, scratch);
			Game.triggerExplosion(scratch, ExplosionType.EXPLOSION_SMASHBUILDING);
		}
	}
	
	@Override
	public final void satisfyConstraints(int passes, boolean updateExternalEffects) {
		// Lift per step scales with frame time, so sinking depth converts to a per-frame
		// displacement.
		float buoyancy = 5.0f * Game.frameTime;
		boolean resting = false;
		if (updateExternalEffects) {
			float depth = ParticleSystem.sampleHeight(position[0], position[1]);
			if (type.isAmphibious()) {
				// An amphibious vehicle counts as resting when the sampled height is above its
				// centre minus half its length; resting switches on the keepAboveHeightmap pass
				// below.
				if (depth > position[2] - type.length / 2.0f)
					resting = true;
			}
			else if (position[2] < depth) {
				// Submerged: lift the points and drain health.
				steering = false;
				float vl = (depth - position[2]) * buoyancy;
				scratch[0] = 0.0f;
				scratch[1] = 0.0f;
				scratch[2] = vl;
				for (int k = 0; k < 4; k++) {
					VerletPoint point = pointMasses[k];
					point.differenceInto(pointVelocity);
					float velocityLength = VectorMath.length3(pointVelocity);
					// A point gets the lift only when its velocity component along the lift, per
					// unit speed, is under 0.02, so points already rising are left alone.
					if (VectorMath.dot3(pointVelocity, scratch) / velocityLength < 0.02f)
						VectorMath.add3(point.current, scratch, point.current);
				}
				health -= Game.frameTime * healthDrain * 0.25f;
				die();
				// A non-positive health from drowning reaches die(), which starts the wreck; the
				// 1.5 s spark delay is set only once health is strictly negative.
				if (health < 0.0f)
					retargetTimer = 1.5f;
			}
		}
		
		// Drive forces from steering
		float acceleration = type.engineForce;
		float traction = type.traction;
		float throttle;
		float speed;
		float rotation;
		float ux;
		float uy;
		if (steering) {
			ux = orientation[0][0];
			uy = orientation[0][1];
			float length = VectorMath.length2D(ux, uy);
			if (length > 0.0f) {
				ux /= length;
				uy /= length;
			}
			// factor is zero when the desired heading is parallel to the normalized forward axis,
			// so both rear wheels push equally; otherwise rotation splits the rear pushes and
			// speed adds a sideways push at the front.
			float factor = (type.turnRate * VectorMath.cross2D(ux, uy, desiredDirX, desiredDirY));
			rotation = type.width * 0.5f * factor;
			speed = type.length * 0.75f * factor;
			float weOnGround = 1.0f;
			float upv = orientation[2][2];
			// Row 2's z grades traction on tilt: 0.866 or more gives full throttle, 0.707 to 0.866
			// gives half, and below 0.707 the vehicle cannot drive.
			if (upv < 0.707f)
				weOnGround = 0.0f;
			else if (upv < 0.866f)
				weOnGround = 0.5f;
			throttle = weOnGround * Game.frameTime;
		}
		else {
			ux = 0.0f;
			uy = 0.0f;
			rotation = 0.0f;
			speed = 0.0f;
			throttle = 0.0f;
		}
		// v0 and v1 are the rear corners' pushes along forward (acceleration minus or plus
		// rotation); v2 and v3 are the front push as an x/y vector. With throttle 0.033,
		// acceleration 2.5 and no turning, v0 = v1 = 0.0825.
		float v0 = throttle * (acceleration - rotation);
		float v1 = throttle * (rotation + acceleration);
		float v2 = throttle * (ux * acceleration - uy * speed);
		float v3 = throttle * (speed * ux + uy * acceleration);
		
		PhysicsEngine.initialize();
		
		// Keep the points above the terrain
		if (updateExternalEffects) {
			// The front point gets twice the rear traction and point 3 a tenth with no drive, so
			// the raised point mostly follows the other three.
			PhysicsEngine.collideWithTerrain(pointMasses[0], Game.frameTime * traction, ux * v0, uy * v0, 0.8f, 0.2f);
			PhysicsEngine.collideWithTerrain(pointMasses[1], Game.frameTime * traction, ux * v1, uy * v1, 0.8f, 0.2f);
			PhysicsEngine.collideWithTerrain(pointMasses[2], 2.0f * traction * Game.frameTime, v2, v3, 0.8f, 0.2f);
			PhysicsEngine.collideWithTerrain(pointMasses[3], traction / 10.0f * Game.frameTime, 0.0f, 0.0f, 1.04f, 1.0f);
			
			// Only collide with nearby boxes while mostly upright.
			if (orientation[2][2] > 0.707f) {
				for (int k = PhysicsEngine.fixedBodies.size() - 1; k >= 0; k--) {
					BoxBody box = (BoxBody)PhysicsEngine.fixedBodies.get(k);
					// Holds the summed radii first and is squared next; radius 2 plus box 3 gives
					// 25.
					float maxDistSq = type.radius() + box.getRadius();
					maxDistSq = maxDistSq * maxDistSq;
					if (VectorMath.squaredDistance3(position, box.getCenter()) < maxDistSq) {
						PhysicsEngine.collideWithSurface(pointMasses[0], box, 60.0f * Game.frameTime, ux * v0, uy * v0, 0.2f);
						PhysicsEngine.collideWithSurface(pointMasses[1], box, 60.0f * Game.frameTime, ux * v1, uy * v1, 0.2f);
						PhysicsEngine.collideWithSurface(pointMasses[2], box, 120.0f * Game.frameTime, v2, v3, 0.2f);
						PhysicsEngine.collideWithSurface(pointMasses[3], box, 1.0f * Game.frameTime, 0.0f, 0.0f, 1.0f);
					}
				}
			}
			if (resting) {
				// Over water an amphibious vehicle drives at 60% of its land push, held by an
				// adhesion of four times the per-frame lift, with 1.4 times that on the front
				// point.
				float apcAdhesive = 4.0f * buoyancy;
				float ax = 0.6f * v0;
				float ay = 0.6f * v1;
				PhysicsEngine.keepAboveHeightmap(pointMasses[0], Game.frameTime * traction, ux * ax, ax * uy, apcAdhesive);
				PhysicsEngine.keepAboveHeightmap(pointMasses[1], Game.frameTime * traction, ux * ay, ay * uy, apcAdhesive);
				PhysicsEngine.keepAboveHeightmap(pointMasses[2], 2.0f * traction * Game.frameTime, 0.6f * v2, 0.6f * v3, 1.4f * apcAdhesive);
				PhysicsEngine.keepAboveHeightmap(pointMasses[3], traction / 10.0f * Game.frameTime, 0.0f, 0.0f, apcAdhesive);
			}
		}
		
		PhysicsEngine.initialize();
		// Rest length from the rear corners and front point to the raised point 3, built from half
		// the wheelbase and the height: wheelbase 3 and height 1.48 give sqrt(2.25 + 2.19) ≈ 2.11.
		// The rear links use 85% of it.
		float diagonal = FloatMath.sqrt((type.wheelbase / 2.0f) * (type.wheelbase / 2.0f) + type.height * type.height);
		for (int k = 0; k < passes; k++) {
			constrain(0, 1, type.width);
			constrain(1, 2, type.wheelbase);
			constrain(2, 0, type.wheelbase);
			constrain(0, 3, 0.85f * diagonal);
			constrain(1, 3, 0.85f * diagonal);
			constrain(2, 3, diagonal);
		}
		
		PhysicsEngine.initialize();
		// Centre is (p0 + p1 + 2·p2) / 4, so the front point weighs as much as both rears: rears
		// at (0,-1) and (0,1) with the front at (4,0) give (2,0).
		VectorMath.add3(pointMasses[0].current, pointMasses[1].current, position);
		VectorMath.addScaledFrom(position, pointMasses[2].current, 2.0f, position);
		VectorMath.scale3D(position, 0.25f);

		// The axes are derived only from the three ground points; point 3 shapes the frame only
		// through the constraints above.
		VectorMath.subtract3(pointMasses[1].current, pointMasses[0].current, orientation[1]);
		VectorMath.average3(pointMasses[1].current, pointMasses[0].current, orientation[2]);
		VectorMath.subtract3(orientation[2], pointMasses[2].current, orientation[0]);
		VectorMath.orthonormalize3(orientation[0], orientation[1], orientation[2]);
		VectorMath.normalize3(orientation[0]);
		VectorMath.normalize3(orientation[1]);
		VectorMath.normalize3(orientation[2]);
		// The reported centre is lifted 0.4 of the height along the up axis, so draw() and range
		// checks use a point inside the body rather than at ground level.
		VectorMath.addScaled3D(position, orientation[2], type.height * 0.4f);
		
		PhysicsEngine.initialize();
	}
	
	@Override
	public final void destroy(boolean instanceIsUsed) {
		if (rig != null)
			rig.release();
		PhysicsEngine.pendingBodies.remove(this);
		if (instanceIsUsed)
			Game.sprites.remove(marker);
	}
	
	@Override
	public final void applyOffset(float[] offset) {
		for (int i = 0; i < 4; i++) {
			VerletPoint point = pointMasses[i];
			VectorMath.add3(point.current, offset, point.current);
		}
	}

	/**
	 * Points lowest along the normal get the largest push along it: the influence is 1 at the
	 * lowest projection and 0 at the highest, squared. Projections 0, 1, 1 and 2 give pushes 1,
	 * 0.25, 0.25 and 0. Only points whose velocity along the normal, per unit speed, is under
	 * angularDrag are moved.
	 */
	public final void stabilize(float[] normal, float angularDrag) {
		float lowest = Float.MAX_VALUE;
		float highest = -Float.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			float dot = VectorMath.dot3(normal, pointMasses[i].current);
			weights[i] = dot;
			if (dot < lowest)
				lowest = dot;
			if (dot > highest)
				highest = dot;
		}
		for (int k = 0; k < 4; k++) {
			VerletPoint point = pointMasses[k];
			point.differenceInto(pointVelocity);
			float vl = VectorMath.length3(pointVelocity);
			if (VectorMath.dot3(pointVelocity, normal) / vl < angularDrag) {
				float influence = 1.0f - ((weights[k] - lowest) / (highest - lowest));
				influence *= influence;
				VectorMath.addScaled3D(point.current, normal, influence);
			}
		}
	}
	
	@Override
	public final void onProjectileHit(float[] vector, float[] normal, float force, float damage) {
		if (force != 0.0f) {
			float v = force / type.mass;
			float sum = 0.0f;
			for (int k = 0; k < 4; k++) {
				VerletPoint point = pointMasses[k];
				float length = VectorMath.distance3(point.current, vector);
				if (length != 0.0f) {
					sum += 1.0f / length;
				}
				else {
					PhysicsEngine.advancePoint(point, normal, v);
				}
			}
			v = v * 1.0f / sum;
			for (int k = 0; k < 4; k++) {
				VerletPoint point = pointMasses[k];
				PhysicsEngine.advancePoint(point, normal, v / VectorMath.distance3(point.current, vector));
			}
		}
		if (damage != 0.0f) {
			health -= damage;
			die();
		}
	}

	@Override
	public final void onBulletHit(float[] impact, float[] direction, boolean activate) {
		VectorMath.copy3(impact, PhysicsEngine.tempVecF);
		VectorMath.normalize3(PhysicsEngine.tempVecF);
		float totalRayContribution = 0.0f;
		float shortestRayLength = Float.MAX_VALUE;
		float longestRayLength = Float.MIN_VALUE;
		// Cast a ray for each particle
		for (int k = 0; k < 4; k++) {
			VerletPoint point = pointMasses[k];
			VectorMath.subtract3(direction, point.current, scratch);
			float rayDotDir = VectorMath.dot3(scratch, PhysicsEngine.tempVecF);
			distances[k] = Math.abs(rayDotDir);
			shortestRayLength = Math.min(shortestRayLength, distances[k]);
			longestRayLength = Math.max(longestRayLength, distances[k]);
			VectorMath.addScaledFrom(scratch, PhysicsEngine.tempVecF, -rayDotDir, scratch);
			float rayLen = VectorMath.length3(scratch);
			if (rayLen == 0.0f) {
				VectorMath.add3(point.current, impact, point.current);
				return;
			}
			float contribution = 1.0f / rayLen;
			weights[k] = contribution;
			totalRayContribution += contribution;
		}
		
		for (int k = 0; k < 4; k++)
			weights[k] /= totalRayContribution;
		
		// After dividing by the total the weights already sum to about 1; this recomputed
		// reciprocal only absorbs rounding.
		totalRayContribution = 0.0f;
		for (int k = 0; k < 4; k++)
			totalRayContribution += weights[k];
		totalRayContribution = 1.0f / totalRayContribution;
		
		float vl = Game.frameTime * 400.0f;
		float vl2 = Game.frameTime * 0.2f;
		for (int k = 0; k < 4; k++) {
			VerletPoint point = pointMasses[k];
			point.differenceInto(PhysicsEngine.tempVecE);
			float dot = VectorMath.dot3(PhysicsEngine.tempVecE, PhysicsEngine.tempVecF);
			// The impact is added only while the point's velocity along the impact axis is under
			// 0.2 * frameTime, so pushes do not stack on points already moving that way.
			if (dot < vl2)
				VectorMath.addScaled3D(point.current, impact, weights[k] * totalRayContribution);
			// With the axial part removed, the sideways velocity is damped by min(max(0.02,
			// |axial| * 400 * frameTime), sideways length). It is scaled by the point's weight and
			// by a falloff that is 1 for the point nearest along the axis and 0 for the farthest,
			// squared.
			VectorMath.addScaled3D(PhysicsEngine.tempVecE, PhysicsEngine.tempVecF, -dot);
			float length = VectorMath.length3(PhysicsEngine.tempVecE);
			if (length != 0.0f) {
				float damping = Math.abs(dot) * vl;
				damping = Math.min(Math.max(0.02f, damping), length);
				float distFactor = 1.0f - (distances[k] - shortestRayLength) / (longestRayLength - shortestRayLength);
				distFactor *= distFactor;
				VectorMath.addScaled3D(point.current, PhysicsEngine.tempVecE, -damping * (distFactor * (weights[k] * totalRayContribution)) / length);
			}
		}
	}

	@Override
	public final boolean testPoint(float[] point, boolean useExtentOnly) {
		float ta = VectorMath.squaredDistance3(position, point);
		float extent = type.length;
		float tb = extent * extent / 4.0f;
		if (ta < tb)
			return true;
		return false;
	}
	
	// Runs the logic for the vehicle
	@Override
	public final void update() {
		// Dead vehicles only coast; the burning behaviour is in afterStep().
		if (health <= 0.0f) {
			steering = false;
			return;
		}
		
		if (type == buggyType) {
			// The buggy's launch clock advances only while the buggy is on screen and upright with
			// z of 0.866 or more.
			if (Game.isOnScreen(position)) {
				if (orientation[2][2] > 0.866f)
					timer += Game.frameTime;
			}
			// From timer 2 the buggy stops and raises the rig. Its pitch grows by π/8 per second
			// of timer and caps at π/2 at timer 6, yaw follows the heading, and the position is
			// offset in the vehicle frame from that pitch. The launch fires from timer 6.
			if (timer >= 2.0f) {
				steering = false;
				if (rig == null)
					rig = ArtilleryShell.create();
				if (rig.state == 0) {
					rig.rotation[0] = 0.0f;
					rig.rotation[1] = -Math.min(timer * 0.3926991f, 1.5707964f);
					rig.rotation[2] = (float)Math.atan2(orientation[0][1], orientation[0][0]);
					float cos = FloatMath.cos(-rig.rotation[1]);
					float sin = FloatMath.sin(-rig.rotation[1]);
					// Place the rig relative to the vehicle's frame
					VectorMath.addScaled3DInto(position, orientation[2], 0.192f + 0.25f * cos + 1.01f * sin, rig.position);
					VectorMath.addScaled3D(rig.position, orientation[0], cos * 1.01f + -1.256f - sin * 0.25f);
					if (timer >= 6.0f) {
						rig.launch(0.0f, 0.0f, 0.1f);
					}
				}
				else {
					// After launch the buggy drives again once timer passes 11 and the rig is no
					// longer visible.
					if (timer > 11.0f && !rig.visible)
						{
							steering = true;
						}
				}
			}
		}
		
		// While the rig is visible, no mode logic runs.
		if (isRigRaised()) {
			steering = false;
			return;
		}
		switch (mode) {
			case STATE_IDLE:
				steering = false;
				break;
			
			// Follow the chain of path nodes stored in TerrainMap.
			case STATE_TERRAIN_NODES:
				// Node following is paused while avoiding or while a pathfinder detour is active
				// (navigating 1).
				if (steering && !avoidObstacles() && this.navigating == 0) {
					float[] node = ((Vector3)TerrainMap.nodes.get(this.nodeIndex)).values;
					float[] destination = pointMasses[2].current;
					float d2 = VectorMath.squaredDistance2(destination, node);
					int maxIterDist = 10;
					// Skips forward along the chain while the front point is within 4 units (16
					// squared) of the node, at most 10 hops per frame.
					while (d2 < 16.0f && maxIterDist > 0) {
						maxIterDist--;
						// At the end of the chain the vehicle removes itself once it is nearer the
						// final node than the one before it.
						if (TerrainMap.isPathEnd(this.nodeIndex) || TerrainMap.isPathEnd(this.nodeIndex + 1)) {
							float[] previousNode = ((Vector3)TerrainMap.nodes.get(this.nodeIndex - 1)).values;
							if (d2 < VectorMath.squaredDistance2(destination, previousNode)) {
								PhysicsEngine.removeBody(this);
								return;
							}
							break;
						}
						this.nodeIndex = TerrainMap.nextLinkedNode(this.nodeIndex);
						node = ((Vector3)TerrainMap.nodes.get(this.nodeIndex)).values;
						d2 = VectorMath.squaredDistance2(destination, node);
					}
					VectorMath.subtract3(destination, node, scratch);
					scratch[2] = 0.0f;
					VectorMath.normalize3(scratch);
					desiredDirX = scratch[0];
					desiredDirY = scratch[1];
					if (this.nodeIndex < 1)
						break;
					float[] previousNode = ((Vector3)TerrainMap.nodes.get(this.nodeIndex - 1)).values;
					float sx = node[0] - previousNode[0];
					float sy = node[1] - previousNode[1];
					if (VectorMath.dot2D(desiredDirX, desiredDirY, sx, sy) < 0.0f) {
						// Heading the wrong way: restart from the nearest node.
						float distance = Float.MAX_VALUE;
						int k = TerrainMap.nodes.size() - 1;
						int nearest = 0;
						while (k >= 0) {
							float vl = VectorMath.squaredDistance2(((Vector3)TerrainMap.nodes.get(k)).values, pointMasses[2].current);
							if (vl < distance) {
								distance = vl;
								nearest = k;
							}
							k--;
						}
						this.nodeIndex = nearest;
						// Resumes seven links past the nearest node and detours there through the
						// pathfinder. On arrival the waypoint code sets navigating back to 0 in
						// this mode.
						for (int i = 0; i < 7; i++)
							this.nodeIndex = TerrainMap.nextLinkedNode(this.nodeIndex);
						node = ((Vector3)TerrainMap.nodes.get(this.nodeIndex)).values;
						startNavigation(node[0], node[1]);
					}
				}
				break;
			
			case STATE_NAVIGATING:
			case STATE_RETURNING:
				steering = true;
				break;
				
			case STATE_ATTACKING:
				timer += Game.frameTime;
				
				float targetPos[] = target.getCenter(); 
				float factor2 = VectorMath.squaredDistance2(position, targetPos);
				// Stops after 7 s in the mode or within 9 units (81 squared) of the target; beyond
				// weapon range it navigates toward the target instead.
				if (timer > 7.0f || factor2 <= 81.0f) {
					steering = false;
				}
				else {
					if (factor2 > type.range * type.range) {
						enterState(STATE_NAVIGATING, targetPos[0], targetPos[1], target);
						return;
					}
					steering = true;
					if (!avoidObstacles()) {
						desiredDirX = targetPos[0] - position[0];
						desiredDirY = targetPos[1] - position[1];
					}
				}
				
				tryAttack(target);
				
				// An APC that has been attacking for 1.5 s and is nearly stopped drops all but one
				// of its soldiers.
				if (type == apcType && reserve > 1 && timer > 1.5f && isNear(0.1f))
					unloadSoldiers(reserve - 1);
				break;
				
			case STATE_RELOADING:
				steering = false;
				if (reserve <= 0)
					break;
				
				// Counts only while loaded. After 5 s the vehicle heads for the nearest spawn
				// point.
				timer += Game.frameTime;
				if (timer > 5.0f) {
					float[] destination2 = LevelGenerator.nearestSpawnPoint(position);
					enterState(STATE_RETURNING, destination2[0], destination2[1], null);
					float v0 = destination2[0] - 32.0f;
					float v1 = destination2[1] - 32.0f;
					// After startNavigation stored the spawn point, the later BUILDING destination
					// becomes 2·spawn - 32 per axis: spawn (40, 50) gives (48, 68).
					destX = v0 + destination2[0];
					destY = destination2[1] + v1;
				}
				break;
			
			case STATE_BUILDING:
				steering = true;
				
				// Drive straight toward the stored destination.
				if (avoidObstacles())
					break;
				desiredDirX = destX - position[0];
				desiredDirY = destY - position[1];
				break;
				
			case STATE_ARMED:
				steering = false;
				timer += Game.frameTime;
				// Scans for a target once per second and fires when one exists.
				if (timer > 1.0f) {
					retarget();
					timer = 0.0f;
				}
				if (target != null)
					tryAttack(target);
				break;
				
			case STATE_RETREATING:
				steering = false;
				timer += Game.frameTime;
				// Every 1.8 s retargets and, if something is found, navigates toward it.
				if (timer > 1.8f) {
					retarget();
					timer = 0.0f;
					if (target != null)
						enterState(STATE_NAVIGATING, target.getCenter()[0], target.getCenter()[1], target);
				}
				break;
		}
		
		if (navigating == 1) {
			Vec2 end;
			// The path is filled by the pathfinder; its last element is the next waypoint.
			synchronized (path) {
				// No waypoints yet, either pending from the pathfinder or failed: the vehicle
				// idles and shows a debug message every 2 s.
				if (this.path.size() == 0) {
					steering = false;
					timer += Game.frameTime;
					if (timer > 2.0f) {
						showMessage("stuck");
						timer = 0.0f;
					}
					return;					
				}
				end = (Vec2)path.get(path.size() - 1);
				// If we have arrived at the waypoint, move on.
				if (VectorMath.squaredDistance2D(position[0], position[1], end.x, end.y) < 24.5f) {
					path.remove(path.size() - 1);
					// The last pop ends the trip: node mode resumes following nodes, NAVIGATING
					// attacks or idles, and the remaining modes (RETURNING in practice) switch to
					// BUILDING toward destX/destY.
					if (path.size() == 0) {
						if (mode == STATE_TERRAIN_NODES)
							navigating = 0;
						else if (mode == STATE_NAVIGATING) {
							if (target != null)
								enterState(STATE_ATTACKING, 0, 0, target);
							else {
								enterState(STATE_IDLE, 0, 0, target);
							}
						}
						else
							enterState(STATE_BUILDING, destX, destY, null);
						return;
					}
					end = (Vec2)path.get(path.size() - 1);
					// If the target has moved, recalculate a path.
					if (target != null && VectorMath.squaredDistance2D(targetX, targetY, target.getCenter()[0], target.getCenter()[1]) > 23.04f) {
						Log.w("Truck", "target moved; renavigating");
						enterState(STATE_NAVIGATING, target.getCenter()[0], target.getCenter()[1], target);
						return;
					}
				}
				// path.get(0) is the final point of the route; within weapon range of it,
				// navigation stops early.
				if (mode == STATE_NAVIGATING && VectorMath.squaredDistance2D(((Vec2)path.get(0)).x, ((Vec2)path.get(0)).y, position[0], position[1])
						< type.range * type.range) {
					if (target != null) {
						enterState(STATE_ATTACKING, 0, 0, target);
					}
					else {
						enterState(STATE_IDLE, 0, 0, target);
					}
					return;
				}				
			}
			// The waypoint heading is normalized, unlike the raw headings used by the other modes.
			if (!avoidObstacles()) {
				desiredDirX = end.x - position[0];
				desiredDirY = end.y - position[1];
				float factor = VectorMath.length2D(desiredDirX, desiredDirY);
				desiredDirX /= factor;
				desiredDirY /= factor;
			}
			steering = true;
		}
	}
	
	@Override
	public final boolean isActive() {
		return true;
	}

	@Override
	public final float getMass() {
		return type.mass;
	}

	@Override
	public final void getHalfExtents(float[] extents) {
		extents[0] = type.length * 0.5f;
		extents[1] = type.width * 0.5f;
		extents[2] = type.height * 0.5f;
	}

	@Override
	public final boolean isRigid() {
		return true;
	}

	@Override
	public final boolean isMovable() {
		return true;
	}
	
	@Override
	public final int getSide() {
		return side;
	}

	@Override
	public final float[] getVelocity() {
		// Returns the live forward axis array.
		return orientation[0];
	}

	@Override
	public final boolean afterStep() {
		if (health <= 0.0f) {
			// Burning wreck: emit particles from the roof until the death timer runs out.
			retargetTimer -= Game.frameTime;
			if (retargetTimer <= 0) {
				float offsetX = -orientation[0][0] * type.width * 0.9f + orientation[0][1] * type.width * VectorMath.randomFloatInRange(-1.0f, 1.0f);
				float offsetY = orientation[0][0] * type.width * VectorMath.randomFloatInRange(-1.0f, 1.0f) + -orientation[0][1] * type.width * 0.9f;
				NoiseSampler sparkEffect = (NoiseSampler)Game.sparkPool.spawn(position[0] + offsetX,
							offsetY + position[1], position[2] + type.height, 0.5f);
				velocityInto(sparkEffect.velocity);
				retargetTimer = VectorMath.randomFloatInRange(0.1f, 0.15f);
				// A side-2 wreck that still carries soldiers and is nearly stopped has a 5% chance
				// per spark burst to unload them all.
				if (side == 2 && reserve > 0 && isNear(0.5f)
						&& VectorMath.randomFloat() < 0.05f)
					unloadSoldiers(reserve);
			}
			
			deathTimer -= Game.frameTime;
			if (deathTimer <= 0.0f) {
				// Removal spawns 4 to 6 debris pieces. A heavy truck also sets off three 105mm
				// explosions within half its length in x and y, while every other type gets a
				// harmless one.
				PhysicsEngine.removeBody(this);
				velocityInto(scratch);
				Debris.spawnBurst(VectorMath.randomIntInRange(4, 6), position, type.width, scratch, type.width * 0.2f);
				if (type == heavyTruckType) {
					float extent = type.length / 2.0f;
					for (int k = 0; k < 3; k++) {
						VectorMath.addOffset3D(position, scratch,
								VectorMath.randomFloatInRange(-extent, extent),
								VectorMath.randomFloatInRange(-extent, extent),
								0.0f);
						Game.triggerExplosion(scratch, ExplosionType.EXPLOSION_105MM);
					}
					Game.spawnSparks(position[0], position[1], position[2], type.length);
				}
				else
					Game.triggerExplosion(position, ExplosionType.EXPLOSION_HARMLESS);
				Game.showXpPopup(position[0], position[1], position[2] + 2.0f, type.xpValue, null);
				KillStats.recordHit();
			}
		}
		return false;
	}

	@Override
	public final float draw() {
		// Fills the shared 4x4 rotationMatrix: the axes at offsets 0, 4 and 8, the position at 12,
		// the fourth entry of each axis set to zero and the last to 1.
		float[] mr = ObjectModel.rotationMatrix;
		mr[11] = 0.0f;
		mr[7] = 0.0f;
		mr[3] = 0.0f;
		mr[15] = 1.0f;
		VectorMath.copyAt(orientation[0], mr, 0);
		VectorMath.copyAt(orientation[1], mr, 4);
		VectorMath.copyAt(orientation[2], mr, 8);
		VectorMath.copyAt(position, mr, 12);
		// Below half of maxHealth the damaged texture is drawn.
		Texture vt = health < 0.5f * type.maxHealth
				? type.damagedTexture : type.texture;
		float d2 = ObjectModel.drawWithMatrix(type.model, vt, Shader.textureShader, mr);
		marker.position[0] = position[0];
		marker.position[1] = position[1];
		marker.position[2] = TerrainMap.sampleHeight(position[0], position[1]) + 0.4f;
		return d2;
	}
	
	@Override
	public final float[][] getAxes() {
		// Returns the live array, so callers see every later update.
		return orientation;
	}

	@Override
	public final float getRadius() {
		return type.radius();
	}

	@Override
	public final float[] getCenter() {
		return position;
	}

	@Override
	public final VerletPoint[] getPoints() {
		return pointMasses;
	}

	@Override
	public final int getPointCount() {
		return 4;
	}

	public final int getMode() {
		return mode;
	}

	public final boolean isRigRaised() {
		// Only a living vehicle with a visible rig counts as raised.
		if (rig != null && rig.visible && health > 0.0f)
			return true;
		return false;		
	}
	
	public final void retarget() {
		List list;
		Class preferred = null;
		// Side 2 targets planeEffects. Other sides search pendingRemovals and favour Soldier.
		switch (side) {
			case 2:
				list = Game.planeEffects;
				break;
			default:
				list = Game.pendingRemovals;
				preferred = Soldier.class;
				break;
		}
		// The timer reset also restarts the ARMED and RETREATING scan interval.
		target = PhysicsEngine.findNearestBody(list, position, preferred);
		timer = 0.0f;
		// An attacker that finds nothing to shoot falls back to RETREATING, which keeps scanning
		// every 1.8 s.
		if (target == null && mode == STATE_ATTACKING)
			enterState(STATE_RETREATING, 0, 0, target);
	}

	@Override
	public final boolean isAmphibious() {
		return type.isAmphibious();
	}

	@Override
	public final float[] getPosition() {
		return position;
	}

	/**
	 * Reads point 0's motion through scaledDifferenceInto; isNear and the wreck effects use it as
	 * the vehicle's velocity.
	 */
	private void velocityInto(float[] velocity) {
		pointMasses[0].scaledDifferenceInto(velocity);
	}

	@Override
	public final List getPath() {
		return path;
	}

	static final void initTypes() {
		// Difficulty 2 gives assets 0.6 and z 4: the jeep's fourth argument becomes 0.42, and the
		// tank's becomes apcType.maxHealth × 4. It must run after the Game models and textures
		// load and before any create().
		float assets = 0.4f + 0.1f * LevelControl.difficulty;
		float z = 8.0f - 2 * LevelControl.difficulty;
		jeepType = new ShapeData(1.5f, 1.2f, 0.6f, 0.7f * assets, 0.5f, 3.75f, 11.0f, 2.25f, 35,
				Game.jeepModel, Game.jeepTexture, Game.jeepTexture, 2, 12, (byte)0);
		truckType = new ShapeData(3.5f, 1.4f, 1.48f, assets, 1, 2.5f, 11.0f, 1.5f, 50,
				Game.truckModel, Game.truckTexture, Game.truckDamageTexture, 6, 12, (byte)0);
		apcType = new ShapeData(2.9f, 1.64f, 1, 2.0f * assets, 1.5f, 2.25f, 22.0f, 1.5f, 60,
				Game.apcModel, Game.apcTexture, Game.apcTexture, 6, 12, (byte)0);
		tankType = new ShapeData(2.5f, 1.1f, 1, apcType.maxHealth * z, 1.5f, 2.25f, 22.0f, 1.5f, -120,
				Game.apcModel, Game.tankTexture, Game.tankTexture, 6, 12, (byte)0);
		heavyTruckType = new ShapeData(3.5f, 1.4f, 1.48f, truckType.maxHealth * z, 1, 2.5f, 11.0f, 1.5f, -100,
				Game.truckModel, Game.heavyTruckTexture, Game.heavyTruckTexture2, 6, 15.599999f, (byte)0);
		scoutType = new ShapeData(3.2f, 1.2f, 1, 0.5f * assets, 1, 2.5f, 11.0f, 1.5f, 50,
				Game.scoutModel, Game.truckTexture, Game.truckDamageTexture, 3, 12, (byte)0);
		buggyType = new ShapeData(3.2f, 1.5f, 1.1f, assets, 1, 2.5f, 11.0f, 1.5f, 75,
				Game.buggyModel, Game.truckTexture, Game.truckDamageTexture, 3, 12, (byte)0);
		bigTruckType = new ShapeData(3.8f, 2.0f, 1.05f, 3.0f * assets, 2.5f, 2.0f, 44.0f, 1.2f, 100,
				Game.bigTruckModel, Game.apcTexture, Game.apcTexture, 4, 12, (byte)0);
		armoredTruckType = new ShapeData(3.8f, 2.0f, 1.05f, 3.0f * assets * z, 2.5f, 2.0f, 44.0f, 1.2f, 100,
				Game.bigTruckModel, Game.tankTexture, Game.tankTexture, 4, 12, (byte)0);
	}

	@Override
	public final void onPathFailed() {
		if (Game.planeEffects.size() > 0)
			enterState(STATE_RETREATING, 0, 0, null);
		else
			enterState(STATE_ARMED, 0, 0, null);
	}

	/**
	 * Loads one soldier and returns false when already full. Each load pushes the timer forward by
	 * up to 1 s, and the last one also leaves pendingBodies and adds 5 s, so the RELOADING check
	 * (timer > 5) departs on the next update.
	 */
	public final boolean addReserve() {
		if (this.reserve >= type.capacity)
			return false;
		this.reserve++;
		timer += VectorMath.randomFloatInRange(0.0f, 1.0f);
		if (this.reserve >= type.capacity) {
			PhysicsEngine.pendingBodies.remove(this);
			timer += 5.0f;
		}
		return true;
	}

	/**
	 * Clears the old route under the path lock before queuing a new request, so update() sees an
	 * empty path until the pathfinder fills it. The request uses TerrainMap-clamped coordinates,
	 * while destX/destY keep the unclamped ones.
	 */
	private void startNavigation(float x, float y) {
		Log.w("Verlet", "startNavigation");
		showMessage("starting nav");
		synchronized (path) {
			this.path.clear();
		}
		PathfindingWorker.enqueue(this, TerrainMap.clampX(x), TerrainMap.clampY(y));		
		this.navigating = 1;
		this.destX = x;
		this.destY = y;
	}
}
