/*
 * Picks one random spark frame when built and draws that same frame whenever computeValue is given
 * a position.
 */
package org.calretra.gunship;

class NoiseSampler extends Unit {
	float weight = 0;
	float[] velocity = { 0, 0, 0 };
	int textureIndex = 0;

	NoiseSampler() {
		textureIndex = VectorMath.randomInt(Game.sparkFrames.length);
	}

	@Override
	final float computeValue(float[] position) {
		return Game.sparkSprite.drawFrame(position, textureIndex, false);
	}

}
