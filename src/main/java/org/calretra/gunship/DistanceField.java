package org.calretra.gunship;

class DistanceField extends Unit {
	float 	radius		= 0f;
	float[]	position2	= { 0f, 0f, 0f };
	Box		shape;

	DistanceField(final Box shape) {
		this.shape = shape;
	}

	@Override
	final float computeValue(final float[] point) {
		// Delegates to shape, the template given to the constructor.
		return shape.drawTransformed(point, ObjectModel.defaultColor);
	}
}
