package org.calretra.gunship;

import android.util.FloatMath;
import android.util.Log;

import java.util.List;

/**
 * A single-particle body driven by a timer-based state machine in update(). The meaning of timer
 * depends on the state: it counts down in most states, and in LAUNCHSAM it counts up from a
 * negative wind-up.
 */
final class Soldier implements PhysicsBody, Extent {

	/**
	 * Used both as a standard soldier's starting health and as the scale for damage taken while
	 * stuck underground.
	 */
	static final float baseHealth = VerletVehicle.healthDrain / 10;	
	private static int explosionSize = 25;
	
	/**
	 * The constructor overwrites this, and snow soldiers can start with double.
	 */
	private float health = baseHealth;  // below zero and the soldier is a goner...!

	WeaponType weapon = WeaponType.WEAPON_NONE;
	private SoldierState state = SoldierState.LOITER;

	
	//type of object being targeted e.g. a Terrain we're hiding inside of
	private Object target = null;
	
	VerletPoint[] bodies = new VerletPoint[1];
	
	private final float[] heading = new float[3];

	
	float animTime = 0.0f;
	int animFrame = 0;
	private ArtilleryShell missile;
	
	private final Turret sprites;

	//point we're fleeing towards
	private float[] targetPoint = null;
	
	private Soldier(float x, float y, WeaponType weapon) {
		
		for (int i = 0; i < bodies.length; i++) {
			bodies[i] = new VerletPoint();
		}

		this.weapon = weapon;
		bodies[0].current[0] = x;
		bodies[0].current[1] = y;
		// Stands the particle 0.7 above the ground; building floors use the same 0.7 offset in
		// satisfyConstraints.
		bodies[0].current[2] = TerrainMap.sampleHeight(x, y) + 0.7f;
		this.position = bodies[0].current;

		//start facing along the x axis
		heading[0] = 1;
		heading[2] = 0;
		heading[1] = 0;
		
		// Runs one movement step, which reads position, so position must be assigned first.
		satisfyConstraints(3, true);

		// Copying current into previous after that step gives the particle zero starting velocity.
		for (int i = 0; i < bodies.length; i++) {
			VectorMath.copy3(bodies[i].current, bodies[i].previous);
		}

		//randomly pick a model
		if ((LevelControl.biome == Biome.SNOW) && VectorMath.randomFloat() < 0.333f) { 
			health = baseHealth * 2.0f;
			sprites = Game.soldierSpritesSnow;
		} else {
			health = baseHealth;
			float r = VectorMath.randomFloat();
			if (r < 0.33) {
				sprites = Game.soldierSpritesPrimary;
			} else {
				if (r < 0.64) {
					sprites = Game.soldierSpritesSecondary;
				} else {
					sprites = Game.soldierSpritesTertiary;
				}
			}
		}	
	}
	
	/**
	 * Every spawn counts toward KillStats.bonus, whether the soldier later dies or boards a vehicle.
	 */
	final static Soldier spawn(float x, float y, WeaponType weapon)  {
		KillStats.bonus++;
		
		Soldier m = new Soldier(x, y, weapon);
		
		m.pickHeading();

		PhysicsEngine.bodies.add(m);
		Game.sprites.add(m);
		
		return m;
	}
	
	/**
	 * A null point skips that soldier, so fewer than count may appear.
	 */
	final static void deployToBuildings(int count, Terrain t) {
		for (int i = 0; i < count; i++) {
			float[] point = VectorMath.randomPointInPolygon(t.segmentCoords[0], t.segmentCoords[1]);
			if (point != null) {
				Soldier s = spawnAt(point[0], point[1]);
				s.target = t;
				s.trySetState(SoldierState.LOITER_IN_BUILDING);
			}
		}
	}

	/**
	 * Once health is at or below zero, any request becomes DEAD and false is returned, so callers
	 * skip their timer setup.
	 */
	private boolean trySetState(SoldierState state) {
		
		boolean changedState = false;
		if (health <= 0.0f) {
			this.state = SoldierState.DEAD;
		} else {
			this.state = state;
			changedState = true;
		}
		return changedState;
	}
	
	final static Soldier spawnAt(float x, float y) {
		return spawn(x, y, LevelControl.pickWeapon());
	}

	//tells all the enemy forces to get in position - e.g. after firing
	final static void prepareLaunch() {
		for (PhysicsBody b : (List<PhysicsBody>) PhysicsEngine.bodies) {
			if (b.getClass() == Soldier.class) {
				((Soldier)b).trySetState(SoldierState.GET_IN_POSITION_TO_LAUNCH);
			}
		}
	}

	/**
	 * A negative value is the LAUNCHSAM wind-up; it only counts toward zero while the soldier is
	 * on screen.
	 */
	private float timer = -2.0f;

	private void loiter() {
		if (trySetState(SoldierState.LOITER)) {
			timer = VectorMath.randomFloatInRange(2, 10);
		}
	}

	private void pickHeading() {
		float hdg = VectorMath.randomAngle();
		heading[0] = FloatMath.cos(hdg);
		heading[1] = FloatMath.sin(hdg);
	}

	private void launch() {
		trySetState(SoldierState.LAUNCHSAM);
		timer = -2.0f;
	}

	/**
	 * Does nothing unless target is a Terrain. heading[2] stays 0, so length3 is a ground
	 * distance, and timer becomes walking time at 0.9 plus 1 to 5 seconds. For example, 9 units
	 * with 0.9 extra gives (9 + 0.9) / 0.9 = 11 s.
	 */
	private final void followTarget() {
		if ((target != null) && (target.getClass() == Terrain.class)) {
			Terrain t = (Terrain)target;

			//first randomly pick from any of the doors
			int r = VectorMath.randomInt(t.doors.length);
			float[] p = t.doors[r];

			//ok so the model travels in a straight line..
			heading[0] = p[0] - position[0];
			heading[1] = p[1] - position[1];
			timer = ((VectorMath.length3(heading) + VectorMath.randomFloatInRange(1.0f, 5.0f)) / 0.9f);
			VectorMath.normalize3(heading);
		}
	}

	private void explode() {
		Game.showXpPopup(bodies[0].previous[0], bodies[0].previous[1], bodies[0].previous[2] + 1.0f, explosionSize, null);
		KillStats.recordKill();
	}
	
	/**
	 * Below -2 the soldier is blown apart into three corpse shells and removed. Between -2 and 0
	 * it becomes a corpse for 10 s. The isCorpse guard keeps the corpse branch to a single run.
	 */
	private final void checkHealth() {
		if (health < -2.0f) {	
			//spawn 3 dead bodies - actually bullets, so they can go off the map
			float[] last = bodies[0].previous;
			Game.spawnShell(last[0], last[1], last[2], true, Game.corpseTexture);			
			Game.spawnShell(last[0], last[1], last[2] + 0.35f, true, Game.corpseTexture);			
			Game.spawnShell(last[0], last[1], last[2] - 0.35f, true, Game.corpseTexture);			
			
			explode();
			PhysicsEngine.removeBody(this);
			
		} else if (health <= 0.0f) {
			if (!isCorpse()) {
				// time to place dead body..
				timer = 10;
				trySetState(SoldierState.DEAD);
				PhysicsEngine.releaseBody(this);
				explode();
			}
		}
	}

	//movement speed for the current state
	final private float speedFactor() {
		float speed = 0.0f;

		switch (state) {
			//base speed 0.9;
			case LOITER:
			case LOITER_IN_BUILDING:
			case GET_IN_POSITION_TO_LAUNCH:
				speed = 0.9f;
				break;
			case FLEE_FROM_POINT:
				speed = 2.5f;
				break;
			case FLEE_TO_SHELTER:
				speed = 2.5f;
				break;				
			case STANDSTILL:
				speed = 0;
				break;				
			case DEAD:
				speed = 0;
				break;
			case LAUNCHSAM:
				speed = 0;
				break;
		}
		return speed;
	}
	
	/**
	 * Ignored once a missile is held. The range 2.5 to 2.5 makes the flee time a fixed 2.5 s.
	 */
	public final void fleeFrom(float x, float y) {

		if (missile == null) {
			heading[0] = position[0] - x;
			heading[1] = position[1] - y;
			VectorMath.normalize3(heading);
			trySetState(SoldierState.FLEE_FROM_POINT);

			timer = VectorMath.randomFloatInRange(2.5f, 2.5f) ;
		}
	}
	
	@Override
	public final boolean isActive() {return true;}

	@Override
	public final boolean isRigid() {return false;}

	@Override
	public final boolean isMovable() {return true;}	
	
	@Override
	public final int getSide() {return 2;}
	
	@Override
	public final float getDepth() {return currentSprite;}
	
	/**
	 * Removes the heading component along the normal so the soldier slides along the obstacle. A
	 * zero result falls back to +x. Capping timer at 0.8 forces a fresh decision soon.
	 */
	@Override
	public final void pushBy(float normalX, float normalY) {

		//slide along the obstacle unless we're inside a building
		if ((target == null) || (target.getClass() != Terrain.class)) {
			float dot = VectorMath.dot2D(heading[0], heading[1], normalX, normalY);
			heading[0] -= dot * normalX;
			heading[1] -= dot * normalY;
			if (heading[0] == 0.0f && heading[1] == 0.0f) {
				heading[0] = 1.0f;
			}
			VectorMath.normalize3(heading);
			if (timer > 0.8f) {
				timer = 0.8f;
			}
		}
	}
	
	@Override
	public final void update() {

		//moved too far in a single step - treat it as fatal and clamp the step
		if (bodies[0].scaledDistanceSquared() > 56.25f) {
			
			//force the amount of health to be less than 0 so we get an explosion..!
			health = Math.min(health, 0.0f);
			checkHealth();
			
			VerletPoint p = bodies[0];
			float distance = p.scaledDistanceSquared();
			if (distance > 225f) {
				float factor = 15f / FloatMath.sqrt(distance);
				VectorMath.lerpInto(p.previous, p.current, factor, bodies[0].current);
			}
		}		

		switch (state) {
		case LOITER:

			timer -= Game.deltaTime;
			if (timer < 0.0f)  {

				//if we're inside a building, then hide in it
				Terrain t = Terrain.pick(position[0], position[1], position[2]);
				if (t != null) {
					target = t;
					trySetState(SoldierState.LOITER_IN_BUILDING);
					
				} else {

					// Each expired loiter timer gives a SAM soldier a 0.3 × difficulty chance to
					// launch.
					if (weapon == WeaponType.WEAPON_SAM && VectorMath.randomFloat() <  0.3f * LevelControl.getDifficultyFactor()) {
						launch();
					} else {
						//otherwise, just picked another random heading
						timer = VectorMath.randomFloatInRange(2, 10);
						pickHeading();

						// 20% chance of standing still for a bit
						if (VectorMath.randomFloat() < 0.2f) {
							trySetState(SoldierState.STANDSTILL);
							timer = VectorMath.randomFloatInRange(1, 2);
						}
					}
				}
			}
			break;

		case FLEE_FROM_POINT:
			timer -= Game.deltaTime;
			if (timer <= 0.0f) {

				timer = 9.0f;
				seekShelter();
			}
			break;

		case LAUNCHSAM:

			if (weapon == WeaponType.WEAPON_SAM) {
				// With a difficulty factor of 1, the shell fires once timer reaches 2, and the
				// soldier gives up after 5 if the shell has landed.
				float launchMin = 5.0f - 3.0f * LevelControl.getDifficultyFactor();
				float launchDuration = 5.0f - 2.0f * LevelControl.getDifficultyFactor();
				
				if (timer >= 0.0f || Game.isOnScreen(position)) {
					timer += Game.deltaTime;
				}

				if (timer >= 0.0f) {
					
					// The missile is fetched once and kept; holding it blocks fleeFrom and
					// seekShelter.
					if (missile == null) {
						missile = ArtilleryShell.create();
					}

					if (missile.state == 0) {
						if (Game.isLineClear(position, AircraftSelection.position)) {
						
							missile.rotation[0] = 0.0f;
							// 0.7853982 is π/4, a 45° elevation. Each velocity component is 0.1 ×
							// cos 45° ≈ 0.0707.
							missile.rotation[1] = -0.7853982f;
							heading[0] = AircraftSelection.position[0] - position[0];
							heading[1] = AircraftSelection.position[1] - position[1];
							VectorMath.normalize3(heading);
	
							missile.rotation[2] = (float) Math.atan2(heading[1], heading[0]);
	
							VectorMath.addOffset3D(position, missile.position, -heading[1] * 0.35f, heading[0] * 0.35f, 0.525f);
							if (timer >= launchMin) {
								
								float velocity = 0.1f;
								float velocity2 = velocity * FloatMath.cos(0.7853982f); 
								missile.launch(heading[0] * velocity2, heading[1] * velocity2, velocity2);
							}
							
						} else {
							
							//if we don't have line of sight to aircraft, then reset to "all given up..."
							timer = -2.0f;
						}
						
					} else {
						
						if (timer > launchMin + launchDuration) {
							if (missile == null ||
									
									//wait until it's landed before we pickHeading
									!missile.visible) {

								//and then we give up and run away..
								pickHeading();
								loiter();

							}
						}
					}
				}
			}
			break;

		case GET_IN_POSITION_TO_LAUNCH:
			timer -= Game.deltaTime;
			if (timer < 0.0f)  {
				
				//if inside any terrain, head for one of its points,
				//otherwise launch if we can see the aircraft or keep moving

				Terrain t = Terrain.pick(position[0], position[1], position[2]);
				if (t != null) {
					target = t;
					followTarget();

				} else {
					if (Game.isLineClear(position, AircraftSelection.position)) {
						
						// try to launch
						trySetState(SoldierState.LAUNCHSAM);
					} else {
						
						//keep moving and wait for the aircraft to get somewhere where we like it
						timer = VectorMath.randomFloatInRange(2, 8);
						pickHeading();
					}
				}
			}
			break;

		case FLEE_TO_SHELTER:

			if (target == null) {
				loiter();

			} else {
				if (target.getClass() == Terrain.class) {

					// Once the soldier has passed the target point, it heads for the building
					// centre. For example, 4.5 units gives 4.5 / 0.9 + 0.3 = 5.3 s.
					if (VectorMath.isDirectionSameSide(targetPoint, position, heading)) {
						timer -= Game.deltaTime;
						if (timer <= 0.0f) {

							// just switch to another shelter
							seekShelter();
						}
					} else {
						// go to the main building position on the Terrain..!

						Terrain t = (Terrain) target;
						heading[0] = t.center[0] - position[0];
						heading[1] = t.center[1] - position[1];

						timer = VectorMath.length3(heading) / 0.9f + 0.3f;
						VectorMath.normalize3(heading);
						trySetState(SoldierState.LOITER_IN_BUILDING);
					}

				} else if (target.getClass() == VerletVehicle.class) {

					VerletVehicle truck = (VerletVehicle) target;
					// A truck that accepts the reserve takes the soldier off the field without
					// recording a kill.
					float adjustedRadius = truck.getRadius() + 1.2f;
					if (VectorMath.squaredDistance2(position, truck.getCenter()) < adjustedRadius * adjustedRadius) {

						if (truck.addReserve()) {

							// dead men tell no tales
							PhysicsEngine.removeBody(this);
						} else {

							// truck is already full
							seekShelter();
						}
					}
				}
			}

			break;

		case LOITER_IN_BUILDING:

			timer -= Game.deltaTime;
			if (timer < 0.0f) {
				if (VectorMath.randomFloat() < 0.5f) {
					// 50-50 shot at heading off to another point
					trySetState(SoldierState.LOITER);
					followTarget();
				} else {
					timer = VectorMath.randomFloatInRange(2, 5);
					pickHeading();

					//stop loitering here if we're not inside of it any more...
					if (!((Terrain) target).isInside(position[0], position[1], position[2])) {
						loiter();
					}
				}
			}
			break;

		case STANDSTILL:

			timer -= Game.deltaTime;
			if (timer < 0.0f) {
				timer = VectorMath.randomFloatInRange(1, 2);
				pickHeading();

				// 60% chance of re-entering LOITER state
				if (VectorMath.randomFloat() < 0.6f) {
					trySetState(SoldierState.LOITER);
				}
			}
			break;

		case DEAD:

			//permanently kill the soldier...
			timer -= Game.deltaTime;
			// Falls through to default, which only breaks.
			if (timer <= 0) {
				PhysicsEngine.removeBody(this);
			}

		default:
			break;
		}	
	}
	
	@Override
	public final float getMass() {return 0.1f;}

	@Override
	public final float draw() {return 0;}

	@Override
	public final float getRadius() {return 0.3f;}

	@Override
	public final float[][] getAxes() {
		 Log.e("Soldier", "ERROR: getXYZUnitVectors not supported." );
		return new float[3][3];
	}
	
	@Override
	public final float[] getCenter() {return position;}

	@Override
	public final VerletPoint[] getPoints() {return bodies;}

	@Override
	public final int getPointCount() {return 1;}

	/**
	 * The push is capped at 6, and damage applies only while alive. On a corpse, loiter() changes
	 * nothing because trySetState returns false, so the removal timer is untouched.
	 */
	@Override
	public final void onProjectileHit(float[] point, float[] direction, float strength, float damage) {

		if (strength != 0) {
			//restrict the max push on a soldier
			float force = Math.min(strength, 6);
			
			PhysicsEngine.advancePoint(bodies[0], direction, force);
		}

		if (damage != 0 && health > 0) {
			
			health -= damage;
			checkHealth();
		}
	
		//add a pause from shell impact
		loiter();	
	}
	
	@Override
	public final void satisfyConstraints(int state, boolean active) {
		
		if (active) {

			// how fast can we go..?
			float speedFactor = this.speedFactor() * Game.deltaTime;

			// ground height here
			float dY = ParticleSystem.sampleHeight(position[0], position[1]);

			// need to correct vertical position...
			if (position[2] < dY) {

				position[2] = Math.min(dY, position[2] + 0.02f);

				//being stuck in the ground hurts
				if (health > 0) {
					
					health -= Game.deltaTime * baseHealth * 0.4f;

					checkHealth();

					loiter();
				}

			} else {

				// Corpses use the smaller radius of 10 instead of 50.
				float radius = isCorpse() ? 10.0f : 50.0f;
				PhysicsEngine.collideWithTerrain(bodies[0], radius * Game.deltaTime, heading[0] * speedFactor, heading[1] * speedFactor, 0.7f, 0.6f);
				
				//keep us on the floor when we're inside somewhere...
				if ((target != null) && (target.getClass() == Terrain.class)) {

					Terrain t = (Terrain) target;
					if (t.isOnSurface(position[0], position[1], position[2])) {

						Surface s = t.getBodySegment();
						float lowestTerrainPoint = s.transform[8] + 0.7f;
						float d = lowestTerrainPoint - position[2];
	
						if (d > 0 && s.containsWorldPoint(position)) {
							
							//bigger steps just warp upwards, small ones are resolved as a penetration
							if (d > 0.05) {
								// Moving both current and previous lifts the particle without
								// adding velocity.
								bodies[0].current[2] += d;
								bodies[0].previous[2] += d;
								
							} else {
								// tempVecF is shared scratch, set to (0, 0, 1) just before the
								// call.
								float[] gravityDown = PhysicsEngine.tempVecF;
								PhysicsEngine.tempVecF[0] = PhysicsEngine.tempVecF[1] = 0.0f;
								PhysicsEngine.tempVecF[2] = 1.0f;
								  
								PhysicsEngine.resolveTerrainPenetration(bodies[0], -d, gravityDown, 60.0f * Game.deltaTime, heading[0] * speedFactor, heading[1] * speedFactor, 0.6f);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final boolean testPoint(float[] point, boolean strict) {

		// is it within the radius of the enemy soldier (0.3)
		float f = VectorMath.squaredDistance3(position, point);
		// 0.09 is 0.3 squared, the same as getRadius.
		if (f < 0.09f) {
			return true;
		}

		return false;
	}
	
	@Override
	final public boolean afterStep() {return false;}
	
	@Override
	public final void destroy(boolean shouldInterceptExplosions) {

		if (missile != null) {
			missile.startDescent();
		}

		if (shouldInterceptExplosions) {
			Game.sprites.remove(this);
		}
	}

	@Override
	public final void onBulletHit(float[] recoilDirection, float[] holeDirection, boolean hitFlesh) {
		VectorMath.add3(bodies[0].current, recoilDirection, bodies[0].current);
	}

	@Override
	public final void applyOffset(float[] offset) {
		for (int i = 0; i < bodies.length; i++) {
			VerletPoint p = bodies[i];
			VectorMath.add3(p.current, offset, p.current);
		}
	}
	
	/**
	 * Called each draw. A frame advances every 0.105 of speed-scaled time, which is about 0.117 s
	 * at speed 0.9. Side-on views use 4 frames at offset 0 or 4; other views use 6 frames at 8,
	 * mirrored when moving toward the player. Corpses use 14. When clockwise is false, both dots
	 * stay 0, so the 6-frame set is used.
	 */
	@Override
	public final float render() {

		//only increment animTime if we're not paused
		if (!Game.isPaused()) {
			animTime += Game.deltaTime * speedFactor();
		}
		
		if (animTime > 0.105f) {
			animTime -= 0.105f;
			animFrame++;
		}

		float d = 0;
		float l = 0;
		float current = 0;		
		boolean invert = false;

		if (AircraftSelection.clockwise) {

			// which direction are we travelling in relative to the player
			current = heading[0] * -AircraftSelection.forwardVector[1] + heading[1] * AircraftSelection.forwardVector[0];
			d = heading[0] * AircraftSelection.forwardVector[0] + heading[1] * AircraftSelection.forwardVector[1];
		}

		int count = 4;
		int offset = 8;

		if (Math.abs(current) > Math.abs(d)) {
			
			invert = false;
			if (current > 0) {
				offset = 4;
			} else {
				offset = 0;
			}
			
		} else {
			
			count = 6;
			if (d < 0) {
				invert = true;
				offset = 8;
				
			} else {
				offset = 8;
			} 
		}
		
		if (animFrame >= count) {
			animFrame = 0;
		}
		
		if (health <= 0) {
			offset = 14;
			animFrame = 0;
		}

		currentSprite = sprites.drawFrame(position, offset + animFrame, invert);		
		return currentSprite;
	}
	
	@Override
	public final void getHalfExtents(float[] target) {
		
		target[0] = 0.3f;
		target[1] = 0.3f;
		target[2] = 0.3f;
	}	

	private float currentSprite = 0;
	final private float[] position;
	
	/**
	 * Picks the nearest Terrain heading point or pending vehicle. Vehicle squared distances are
	 * halved, so a truck at 7 (49 → 24.5) beats a point at 5 (25). pendingBodies is cast on the
	 * assumption that it holds only VerletVehicle. With no candidate, the soldier loiters instead.
	 */
	final public void seekShelter() {

		if (missile == null) {
			float min = Float.MAX_VALUE;

			targetPoint = null;
			target = null;
			for (int i = Terrain.instances.size() - 1; i >= 0; i--) {
				Terrain t = (Terrain) Terrain.instances.get(i);

				for (int k = 0; k < t.doors.length; k++) {
					float distance = VectorMath.squaredDistance2(position, t.doors[k]);
					if (distance < min) {
						targetPoint = t.doors[k];
						target = t;
						min = distance;
					}
				}
			}

			// now check the vehicles too
			for (int i = PhysicsEngine.pendingBodies.size() - 1; i >= 0; i--) {
				VerletVehicle tt = (VerletVehicle) PhysicsEngine.pendingBodies.get(i);
				float distance = VectorMath.squaredDistance2(position, tt.getCenter()) * 0.5f;
				if (distance < min) {
					targetPoint = tt.getCenter();
					target = tt;
					min = distance;
				}
			}

			if (targetPoint == null) {
				loiter();
			} else {
				heading[0] = targetPoint[0] - position[0];
				heading[1] = targetPoint[1] - position[1];
				VectorMath.normalize3(heading);
				trySetState(SoldierState.FLEE_TO_SHELTER);

				timer = 3.0f;
			}
		}
	}

	/**
	 * Setting timer to 0 skips the -2 wind-up that launch() sets.
	 */
	public final void equipSam() {
		weapon = WeaponType.WEAPON_SAM;
		launch();
		
		//launch straight away
		timer = 0;
	}

	public final boolean isLaunching() { return state == SoldierState.LAUNCHSAM && timer >= 0;}
	
	public final boolean isCorpse() { return state == SoldierState.DEAD;}
}
