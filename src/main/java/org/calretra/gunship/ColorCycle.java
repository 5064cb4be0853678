package org.calretra.gunship;

class ColorCycle extends Unit {

	@Override
	final float computeValue(float [] result) {
		return Game.turret.castShot(result, index, false);
	}

	float offset2 = 0.0f;
	float [] velocity = new float [] { 0.0f, 0.0f, 0.0f };
	
	/**
	 * A random index into Game.colorTable, fixed when the unit is created.
	 */
	int index = VectorMath.randomInt(Game.colorTable.length);

}
