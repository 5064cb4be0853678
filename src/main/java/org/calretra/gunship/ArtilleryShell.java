/*
 * Flies a guided shell through three phases held in state: 0 waits for launch, 1 is powered
 * flight, 2 is an unpowered fall. create registers each shell in active, launch gives it a
 * velocity and a target, and update advances it once per frame by Game.deltaTime. In powered
 * flight the shell goes straight until timer runs out, then steers toward the aircraft or a closer
 * flare. It ends by exploding near its target, vanishing above height 100, or exploding when it
 * falls into terrain.
 */
package org.calretra.gunship;

import android.util.FloatMath;

import java.util.ArrayList;
import java.util.List;

final class ArtilleryShell extends Trail {

	/**
	 * Only ever set to true in this class, once per frame for each shell in powered flight.
	 */
	static boolean firing;
	
	final static List active = new ArrayList();
	
	/**
	 * Scratch vectors shared by all shells and overwritten inside each update; they hold nothing
	 * meaningful between calls.
	 */
	private static final float[] targetVec = new float[3];
	private static final float[] forwardVec = new float[3];
	private static final float[] sideVec = new float[3];
	
	/**
	 * Seconds of straight flight left; it keeps falling below zero, and at -10 the shell starts to
	 * fall, so powered flight lasts 10.8 s from the starting 0.8.
	 */
	float timer;
	private float spinAngle;
	private float[] aimTarget;
	int state;

	private ArtilleryShell() {
		state = 0;
		timer = 0.8F;
		bindWithTexture(Game.missileModel, Shader.cubemapObjectShader, Game.missileTexture);
		visible = true;
		spinAngle = VectorMath.randomFloatInRange(0.0F, 6.2831855F);
	}

	/**
	 * Every shell is registered in active on creation. destroy() removes it again.
	 */
	static final ArtilleryShell create() {
		final ArtilleryShell pl = new ArtilleryShell();
		active.add(pl);
		return pl;
	}

	private void destroy() {
		release();
		visible = false;
		active.remove(this);
	}

	final void launch(float vx, float vy, float vz) {
		if (state == 0) {
			velocity[0] = vx;
			velocity[1] = vy;
			velocity[2] = vz;
			state = 1;
			// Keeps a reference to the aircraft's position array, so the shell follows the
			// aircraft as it moves; the identity test in update relies on this.
			aimTarget = AircraftSelection.position;
			halfWidth = 0.15F;
			startTrail(position, 1.112F);
			Game.addBlast(Game.missileLaunchSound, 0.6F, position);
			Game.playSound(Game.warningSound);
		}
	}

	final void update() {
		
		float scalar;
		
		// Checked before the switch, so the fall starts in the same update that the timer passes
		// -10.
		if(timer < -10.0f) {
			state = 2;
		}

		switch (state) {

		default:
			break;

		case 1:
			ArtilleryShell.firing = true;
			scalar = VectorMath.length3(velocity);

			// Thrust of 9 per second minus drag in proportion to speed gives a top speed of 10;
			// e.g. speed 5 at deltaTime 0.1 gains 0.9 - 0.45 = 0.45, reaching 5.45.
			final float acceleration = 9.0F * Game.deltaTime - 0.9F * scalar * Game.deltaTime;
			VectorMath.scale3D(velocity, (scalar + acceleration) / scalar);
			final float speed = scalar + acceleration;
			timer -= Game.deltaTime;

			if (timer > 0.0F) {
				VectorMath.copy3(velocity, forwardVec);
				VectorMath.normalize3(forwardVec);

				// drop a smoke puff behind the shell every eighth frame
				if (Game.frameCount % 8 == 0) {
					final SmokePuff puff = Game.spawnSmoke(position[0] - forwardVec[0] * 1.112F,
							position[1] - forwardVec[1] * 1.112F, position[2] - forwardVec[2] * 1.112F, false,
							Game.smokeTexture);
					VectorMath.scaledCopy3(forwardVec, puff.velocity, -3.0F);
					puff.velocity[0] += VectorMath.randomFloatInRange(-1.0F, 1.0F);
					puff.velocity[1] += VectorMath.randomFloatInRange(-1.0F, 1.0F);
					puff.velocity[2] += VectorMath.randomFloatInRange(-1.0F, 1.0F);
					puff.shade = TerrainMap.sampleShade(position[0], position[1]);
				}
			} else {
				float dist = VectorMath.squaredDistance3(position, aimTarget);

				// Flares are scanned only while the shell still tracks the aircraft; once it locks
				// onto a flare the reference stops matching and the scan stops.
				if (aimTarget == AircraftSelection.position) {

					int k = Game.flarePool.activeItems.size() - 1;
					while (k >= 0) {
						final ColorCycle debris = (ColorCycle)Game.flarePool.activeItems.get(k);
						final float newDist = VectorMath.squaredDistance3(position, debris.position);

						if (newDist < dist) {
							aimTarget = debris.position;
							dist = newDist;
						}
						--k;
					}
				}

				VectorMath.subtract3(position, aimTarget, targetVec);
				VectorMath.normalize3(targetVec);
				// These alias forwardVec and sideVec, so the axes built from the negated rotation
				// angles replace the velocity direction.
				float[] forwardAxis = forwardVec;
				float[] sideAxis = sideVec;

				float sin0 = FloatMath.sin(-rotation[0]);
				float sin1 = FloatMath.sin(-rotation[1]);
				float sin2 = FloatMath.sin(-rotation[2]);
				float cos0 = FloatMath.cos(-rotation[0]);
				float cos1 = FloatMath.cos(-rotation[1]);
				float cos2 = FloatMath.cos(-rotation[2]);
				float cos0sin1 = cos0 * sin1;
				float sin1sin0 = sin1 * sin0;
				forwardAxis[0] = (sin1sin0 * cos2) + (cos0 * sin2);
				forwardAxis[1] = (-sin1sin0 * sin2) + (cos0 * cos2);
				forwardAxis[2] = -sin0 * cos1;
				sideAxis[0] = (-cos0sin1 * cos2) + (sin0 * sin2);
				sideAxis[1] = (cos0sin1 * sin2) + (sin0 * cos2);
				sideAxis[2] = cos0 * cos1;

				spinAngle += 9.424778F * Game.deltaTime;
				float cosTheta = FloatMath.cos(spinAngle);
				float sinTheta = FloatMath.sin(spinAngle);
				// Written in place over sideVec; this works because each component reads its own
				// index of sideVec before overwriting it.
				float[] localForward = sideVec;

				localForward[0] = (forwardVec[0] * cosTheta) + (sideVec[0] * sinTheta);
				localForward[1] = (forwardVec[1] * cosTheta) + (sideVec[1] * sinTheta);
				localForward[2] = (cosTheta * forwardVec[2]) + (sinTheta * sideVec[2]);

				final float alignment = VectorMath.dot3(localForward, targetVec);
				// Bounds the steering per frame; e.g. at deltaTime 0.02 the bound is about 0.0236,
				// so an alignment of 0.5 adds 0.0236 times speed along localForward.
				final float maxTurn = 1.1780972F * Game.deltaTime;
				final float turn = VectorMath.clamp(-maxTurn, alignment, maxTurn);
				VectorMath.addScaled3D(velocity, localForward, turn * speed);

				// A squared distance below 9 means within 3 units.
				if (VectorMath.squaredDistance3(aimTarget, position) < 9.0f) {
					Game.triggerExplosion(position, ExplosionType.EXPLOSION_ANTIAIR);
					destroy();
					break;
				}

				if (position[2] > 100.0f) {
					destroy();
					break;
				}
			}

			Game.resetAngles(this);
			move(Game.deltaTime);
			VectorMath.init();
			decay(Game.deltaTime);
			VectorMath.init();
			break;

		case 2:
			velocity[2] += (-6.0F * Game.deltaTime);
			move(Game.deltaTime);

			if (TerrainMap.isUnderground(position)) {
				Game.triggerExplosion(position, ExplosionType.EXPLOSION_105MM);
				destroy();
			}

			else {
				Game.smoothAngles(this, 1.0F);
			}
			break;
		}
	}

	final void startDescent() {
		state = 2;
	}
}
