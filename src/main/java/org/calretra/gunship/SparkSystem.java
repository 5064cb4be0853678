/*
 * Simulates and draws short-lived sparks as line segments. emitSparks spawns a burst along a line,
 * reusing expired Spark objects. updateParticles applies gravity, drag toward Game.wind, a floor
 * bounce and ageing each frame, and returns dead sparks to the free list. render writes each spark
 * as a coloured head-and-tail line into the batch and draws it with the view-projection matrix.
 * All state is static, and init must run before render, since it creates batch.
 */
package org.calretra.gunship;

import android.opengl.GLES20;

public final class SparkSystem {

	/**
	 * Expired sparks move to freeParticles and are reused by spawnParticle, so Spark objects
	 * are kept rather than discarded.
	 */
	private static SwapRemoveList activeParticles = new SwapRemoveList((byte) 0);
	private static SwapRemoveList freeParticles = new SwapRemoveList((byte) 0);

	/**
	 * Two vertices per spark, for the head and tail; render grows this array.
	 */
	private static float[][] vertices = new float[10][7];
	/**
	 * One pair of vertex numbers per line, kept at half the vertex rows so that each spark has
	 * one.
	 */
	private static short[][] indices = new short[5][2];

	/**
	 * Shared scratch buffers. spawnParticle copies them into the particle's own arrays, so reusing
	 * them each loop pass is fine.
	 */
	private static final float[] tmpA = new float[3];
	private static final float[] tmpB = new float[3];
	
	private static VertexBuffer batch;

	public final static Spark spawnParticle(float[] p, float[] v, float life, float floor) {

		Spark particle;
		
		if (!freeParticles.isEmpty()) {
			// Takes the last free spark, so the list does not shift.
			particle = (Spark)freeParticles.remove((freeParticles.size() - 1));
		} else {
			particle = new Spark();
		}
		
		// Copies p and v rather than keeping them, so callers may reuse their arrays.
		VectorMath.copy3(p, particle.position);
		VectorMath.copy3(v, particle.velocity);
		particle.life = life;
		particle.floor = floor;
		activeParticles.add(particle);
		
		return particle;
	}
	
	public static final void init() {
		batch = new VertexBuffer();
		batch.allocate(true, false, 1, 256, 256);
	}
	
	//sparks are drawn as GL lines
	public static final void emitSparks(int count, float[] origin, float spread, float[] direction, float life, float lowest) {

		//each particle should be spread perpendicular to the travel of bullet...
		float speed = VectorMath.length3(direction);
		// Each spark gets a sideways kick of up to 15% of speed, 70% to 130% of direction going
		// forward, and a start offset of up to spread/2 along the line. Its life falls between
		// half and the full value.
		for (int i = 0; i < count; i++) {
			
			//pick point on the normal plane to the velocity
			float[] basis1 = new float[]{VectorMath.randomFloatInRange(-1, 1), VectorMath.randomFloatInRange(-1, 1), VectorMath.randomFloatInRange(-1, 1)};
			// Crossing a random vector with direction gives a vector perpendicular to the travel.
			VectorMath.cross3(direction, basis1, tmpB);
			// The cross product's length depends on the random vector, so it is rescaled to a
			// random fraction of the cap.
			VectorMath.setLength3(tmpB, 0.15f * speed * VectorMath.randomFloat());

			//combine with forward bits too
			VectorMath.scaledCopy3(direction, tmpA, VectorMath.randomFloatInRange(0.7f, 1.3f));
			// The sum lands in tmpA, the spark's velocity, so tmpB is free to reuse from here on.
			VectorMath.add3(tmpB, tmpA, tmpA);

			//spawn from along line directly
			VectorMath.scale3DInto(direction, VectorMath.randomFloatInRange(-spread / 2, spread / 2) / speed, tmpB);
			// Dividing by speed makes the offset a distance along direction. For example, spread 2
			// and speed 10 scale direction by at most ±0.1, which is a length of at most 1.
			VectorMath.add3(origin, tmpB, tmpB);

			//lowest is the floor the sparks bounce off
			spawnParticle(tmpB, tmpA, VectorMath.randomFloatInRange(0.5f * life, life), lowest);
		}
	}
	
	public static final void updateParticles() {
		//just doing particle movement for now..
		for (int i = 0; i < activeParticles.size(); i++) {
			Spark p = (Spark)activeParticles.get(i);

			//add downward gravity
			p.velocity[2] += -6.0f * Game.deltaTime;

			//just to look like we're hitting fog...just have them decelerate like crazy
			final float drag  = 0.9f * Game.deltaTime;

			//add in the wind vector, too
			for (int k = 0; k < 3; k++) {
				// This moves velocity toward the wind by drag each step; at 60 fps that is about
				// 1.5% per frame.
				p.velocity[k] = p.velocity[k] * (1.0f - drag) + Game.wind[k] * drag;
				// The position step uses the velocity already updated in this step.
				p.position[k] += p.velocity[k] * Game.deltaTime;
			}

			//bounce off the floor
			if (p.position[2] < p.floor) {
				
				// floor defaults to negative infinity, so sparks spawned without one never reach
				// this branch.
				p.position[2] = p.floor;				
				// Vertical speed reverses at half strength. Horizontal jitter is bounded by the
				// new upward speed.
				p.velocity[2] *= -0.5f;
				p.velocity[0] += VectorMath.randomFloatInRange(-p.velocity[2], p.velocity[2]);
				p.velocity[1] += VectorMath.randomFloatInRange(-p.velocity[2], p.velocity[2]);				
			}

			p.life -= Game.deltaTime;
			if (p.life <= 0) {
				// The spark is added to the free list before it is removed, so the reference is
				// never lost.
				freeParticles.add(p);				
				activeParticles.swapRemoveAt(i);
				// swapRemoveAt moves another spark into slot i, so i is checked again; order is
				// not kept.
				i--;
			}
		}
	}
	
	public static final void render() {
		int activeCount = activeParticles.size();
		if (activeCount == 0) {
			return;
		}
		
		// Grows with 10 spare vertices. Indices are shorts, which cap vertex numbers at 32767
		// (16383 sparks).
		if ((activeCount * 2) > vertices.length) {
			// For example, 20 active sparks need 40 rows and get 50, with 25 index pairs.
			vertices = new float [activeCount * 2 + 10][7];
			indices = new short[vertices.length / 2][2];
		}
		
		// i counts vertex rows, two per spark, so spark i / 2 fills rows i and i + 1.
		for (int i = 0; i < activeCount * 2; i+=2) {
			Spark spark = (Spark)activeParticles.get(i / 2);
			
			vertices[i][0] = spark.position[0];
			vertices[i][1] = spark.position[1];
			vertices[i][2] = spark.position[2];
			
			//draw line between current position and a projected earlier one for a fading tail, based on velocity vector..
			vertices[i + 1][0] = spark.position[0] - spark.velocity[0] * .2f;
			vertices[i + 1][1] = spark.position[1] - spark.velocity[1] * .2f;
			vertices[i + 1][2] = spark.position[2] - spark.velocity[2] * .2f;
			
			// Opacity stays full until life drops below about 0.43 and bottoms out at 0.7. For
			// example, life 0.2 gives 0.84.
			float o = spark.life * 0.7f + 0.7f;
			if (o > 1.0f) {
				o = 1.0f;
			}
			
			//249, 196, 33
			final float gold = 249.0f / 255;
			final float orange = 196.0f / 255;
			final float yellow = 33.0f / 255;
			
			// gold stays full while orange and yellow scale with o, so fading also shifts the hue.
			vertices[i][3] = gold;
			vertices[i][4] = orange * o;
			vertices[i][5] = yellow * o;
			vertices[i][6] = o;				

			// The tail copies the head's colour but has 30% of its alpha.
			vertices[i + 1][3] = vertices[i][3];
			vertices[i + 1][4] = vertices[i][4];
			vertices[i + 1][5] = vertices[i][5];
			vertices[i + 1][6] = o * 0.3f;			

			// Line i / 2 joins head row i to tail row i + 1.
			indices[i / 2][0] = (short)(i);
			indices[i / 2][1] = (short)(i + 1);
		}
		// Only the first activeCount * 2 rows and activeCount lines are uploaded; spare rows left
		// from earlier frames are ignored.
		batch.upload(vertices, indices, activeCount * 2, activeCount);
		
		GLES20.glLineWidth(2.0f);
		// Positions are already in world space, so the view-projection serves as the MVP. The
		// colour is defaultColor, and the returned depth is unused.
		ObjectModel.draw(batch, null, Shader.simpleShader, ObjectModel.viewProjectionMatrix, null, ObjectModel.defaultColor);
	}
}
