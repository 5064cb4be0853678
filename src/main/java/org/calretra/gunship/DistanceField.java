package org.calretra.gunship;

class DistanceField extends Unit {
	float 	radius		= 0f;
	float[]	position2	= { 0f, 0f, 0f };
	Sprite	shape		= GameState.defaultSprite;

	@Override
	final float computeValue(final float[] point) {
		// Delegates to shape, which defaults to GameState.defaultSprite.
		return shape.drawTransformed(point, defaultColor);
	}
}
