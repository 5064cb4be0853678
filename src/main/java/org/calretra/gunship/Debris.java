/*
 * Spawns and animates short-lived debris pieces. spawnBurst scatters pieces on a ring around a
 * point and passes each one to spawn, which registers it in Game's collidables, timedEvents and
 * objects lists and can attach a spark trail. On each call, isReady moves the piece under gravity,
 * counts down its life, keeps the trail following it and turns it by spin. When life runs out, or
 * the piece falls below z = -2.5, isReady removes it from objects and collidables and returns
 * true. All these methods share the static scratch arrays, so their calls must not overlap.
 */
package org.calretra.gunship;

import android.util.FloatMath;

final class Debris extends ObjectModel implements Readiness, Placement {
	float life = -1.0F;
	NoiseSampler trail;
	float[] spin = new float[3];
    
    Debris() { }
    
    /**
     * Shared scratch vectors. spawn copies them into the debris, and render reuses tmpPos for
     * drawing.
     */
    private static float[] tmpPos = new float[3];
    private static float[] tmpVel = new float[3];
    /**
     * Each piece's velocity is baseVelocity plus an outward push along the same angle as its ring
     * position, scaled by multCoeff, plus up to ±0.5 of jitter per axis. Roughly one piece in ten
     * gets a trail.
     */
    static void spawnBurst(int count, float[] center, float minimumSpawnDistance,
    		float[] baseVelocity, float maximumDeviation) {
		float angle = 0;
		for (int i=0; i < count; i++) {
			angle = VectorMath.randomFloatInRange(-(float)Math.PI,
					(float)Math.PI);
			// Pieces start on a ring of radius minimumSpawnDistance around center, each
			// jittered by up to maximumDeviation per axis.
			tmpPos[0] = center[0] +
					FloatMath.cos(angle) * minimumSpawnDistance +
					VectorMath.randomFloatInRange(-maximumDeviation,
							maximumDeviation);
			tmpPos[1] = center[1] +
					FloatMath.sin(angle) * minimumSpawnDistance +
					VectorMath.randomFloatInRange(-maximumDeviation,
							maximumDeviation);
			tmpPos[2] = center[2] +
					VectorMath.randomFloatInRange(-maximumDeviation,
							maximumDeviation);
    		float multCoeff = 1 * VectorMath.randomFloatInRange(1, 1);
    		tmpVel[0] = baseVelocity[0] +
    				FloatMath.cos(angle)*multCoeff +
					VectorMath.randomFloatInRange(-0.5F, 0.5F);
    		tmpVel[1] = baseVelocity[1] +
    				FloatMath.sin(angle)*multCoeff +
    				VectorMath.randomFloatInRange(-0.5F, 0.5F);
    		tmpVel[2] = baseVelocity[2] +
    				VectorMath.randomFloatInRange(-0.5F, 0.5F);
    		Debris debris = spawn(tmpPos,
    				tmpVel, 1, VectorMath.randomFloat() < 0.1F);
    		// Spin is a random rate in ±2π about x and y, and zero about z. isReady adds spin
    		// times timeStep to rotation on every live step.
    		debris.spin[0] = VectorMath.randomFloatInRange(-6.2831855F, 6.2831855F);
    		debris.spin[1] = VectorMath.randomFloatInRange(-6.2831855F, 6.2831855F);
    		debris.spin[2] = 0;
		}
    }

	/**
	 * position and velocity are copied, so callers can pass the shared scratch arrays. The trail
	 * is spawned 0.2 above the piece, lasts as long as the piece and starts with the piece's
	 * velocity.
	 */
	static Debris spawn(float[] position,
			float[] velocity, float lifetime, boolean addTrail) {
		Debris debris = new Debris();
		VectorMath.copy3(position, debris.position);
		VectorMath.copy3(velocity, debris.velocity);
		debris.life = lifetime;
		Game.collidables.add(debris);
		Game.timedEvents.add(debris);
		Game.objects.add(debris);
		if (addTrail) {
			debris.trail = (NoiseSampler)Game.sparkPool.spawn(
					debris.position[0], debris.position[1], debris.position[2] + 0.2F,
					lifetime);
			VectorMath.copy3(debris.velocity, debris.trail.velocity);
		}
		return debris;
	}
	
    {
    	// Chooses a look when the piece is built. For rand below 0.5, it uses mesh A with each
    	// axis scaled independently between 1 and 2. Otherwise it uses mesh B, with x and y
    	// sharing one scale and z getting its own, each a random int times 0.33333. Texture B goes
    	// with the 0.5–0.8 band and texture A with the rest.
    	float rand = VectorMath.randomFloat();
		if (rand < 0.5F) {
			this.scaling[0] = VectorMath.randomFloatInRange(1, 2);
			this.scaling[1] = VectorMath.randomFloatInRange(1, 2);
			this.scaling[2] = VectorMath.randomFloatInRange(1, 2);
			this.bindWithTexture(Game.debrisMeshA,
					Shader.litTextureShader, Game.debrisTextureA);
		} else if (rand < 0.8F) {
			this.scaling[2] = VectorMath.randomIntInRange(2, 6) * 0.33333F;
			this.scaling[0] = this.scaling[1] =
					VectorMath.randomIntInRange(2, 6) * 0.33333F;
			this.bindWithTexture(Game.debrisMeshB,
					Shader.litTextureShader, Game.debrisTextureB);
		} else {
			this.scaling[2] = VectorMath.randomIntInRange(2, 6) * 0.33333F;
			this.scaling[0] = this.scaling[1] =
					VectorMath.randomIntInRange(2, 6) * 0.33333F;
			this.bindWithTexture(Game.debrisMeshB,
					Shader.litTextureShader, Game.debrisTextureA);
		}
    	
    	this.visible = true;
    	this.width = 0.22F;
		this.height = 0.6F;
    	this.scale = 0.2F;
    }
    
	@Override
	public final boolean isReady() {
		move(Game.timeStep);
		Game.applyGravity(this);
		life -= Game.timeStep;
		if (trail != null) {
			trail.position[0] = this.position[0];
			trail.position[1] = this.position[1];
			trail.position[2] = this.position[2] + 0.2F;
			// Once the trail's size is two time steps or less, the reference is dropped and the
			// trail stops being moved.
			if (trail.size <=
					Game.timeStep * 2) {
				trail = null;
			}
		}
		boolean ready = life <= 0;
		if (ready) {
			Game.objects.remove(this);
			Game.collidables.remove(this);
		} else {
			// A piece that sinks below z = -2.5 is retired early, even if it has life left.
			if (this.position[2] < -2.5F) {
				Game.objects.remove(this);
				Game.collidables.remove(this);
				ready = true;
			} else {
				VectorMath.addScaled3D(this.rotation, spin,
						Game.timeStep);
			}
		}
		return ready;
	}
	
	@Override
	public final float render() {
		// Draws 0.1 above the stored position, reusing tmpPos so no array is allocated per frame.
		tmpPos[0] = this.position[0];
		tmpPos[1] = this.position[1];
		tmpPos[2] = this.position[2] + 0.1F;
		return super.drawTransformed(tmpPos, defaultColor);
	}
	
}
