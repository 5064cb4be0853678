package org.calretra.gunship;

abstract class Unit implements Extent {
	float[] position = new float[3];
	float offset = 0;
	float size;
	float distance = Float.MAX_VALUE;
	abstract float computeValue(float[] pos);
	@Override 
	public final float getWidth() {
		// Recomputes the distance and caches it. getHeight returns this cached value.
		distance = computeValue(position);
		return distance;
	}
	@Override 
	public final float getHeight() {return distance;}
}
