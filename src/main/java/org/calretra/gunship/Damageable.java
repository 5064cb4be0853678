package org.calretra.gunship;

import java.util.List;

/**
 * Objects exposing position, velocity, children and a reset. getChildren returns a raw List.
 */
interface Damageable {

	List getChildren();
	float[] getPosition();
	boolean isDestroyed();
	float[] getVelocity();
	void reset();
	
}
