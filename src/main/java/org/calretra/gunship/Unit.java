package org.calretra.gunship;

abstract class Unit implements Extent {
	float[] position = new float[3];
	float offset = 0;
	float size;
	float distance = Float.MAX_VALUE;
	abstract float computeValue(float[] pos);
	@Override 
	public final float render() {
		// Recomputes the distance and caches it. getDepth returns this cached value.
		distance = computeValue(position);
		return distance;
	}
	@Override 
	public final float getDepth() {return distance;}
}
