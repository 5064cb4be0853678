/*
 * Hydra smoke trail whose live instances sit in the static instances list. spawn() creates,
 * registers and starts one, and updateMotion() advances it each frame. destroy() returns its mesh
 * to the pool and unregisters it.
 */
package org.calretra.gunship;

import java.util.ArrayList;
import java.util.List;

final class SmokeTrail extends Trail {
	final static List	instances	= new ArrayList();

	private float		age			= 0f;

	private SmokeTrail() {
		bindWithTexture(Game.trailModel, Shader.cubemapObjectShader,
				Game.trailTexture);
		setScale(0.5f);
		weapon = AircraftSelection.hydraWeapon;
		halfWidth = 0.05f;
		visible = true;
	}

	final static SmokeTrail spawn(
			final float[] pos, final float vx, final float vy,
			final float vz) {
		final SmokeTrail st = new SmokeTrail();
		instances.add(st);
		VectorMath.copy3(pos, st.position);
		st.velocity[0] = vx;
		st.velocity[1] = vy;
		st.velocity[2] = vz;
		st.halfWidth = 0.15f;
		st.startTrail(st.position, 0.556f);
		return st;
	}

	final void updateMotion() {
		age += Game.deltaTime;

		if (age < 3f) {
			final float speed = VectorMath.length3(velocity);
			// For the first 3 seconds, speed grows by 18 per second along the current direction.
			// Example: speed 10 and dt 0.1 give dspeed 1.8 and factor 1.18, so the new speed is
			// 11.8.
			final float dspeed = 18f * Game.deltaTime
					- speed * speed * 0f * Game.deltaTime;
			final float factor = (dspeed + speed) / speed;
			VectorMath.scale3D(velocity, factor);
		}

		Game.smoothAngles(this, 1f);
	}

	final void destroy() {
		release();
		visible = false;
		instances.remove(this);
	}
}
