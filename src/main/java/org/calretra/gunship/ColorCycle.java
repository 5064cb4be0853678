package org.calretra.gunship;

class ColorCycle extends Unit {

	@Override
	final float computeValue(float [] pos) {
		return Game.flareGlowSprite.drawFrame(pos, index, false);
	}

	float offset2 = 0.0f;
	float [] velocity = new float [] { 0.0f, 0.0f, 0.0f };
	
	/**
	 * A random index into Game.flareGlowFrames, fixed when the unit is created.
	 */
	int index = VectorMath.randomInt(Game.flareGlowFrames.length);

}
