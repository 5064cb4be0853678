package org.calretra.gunship;

import java.util.List;

/**
 * A unit PathfindingWorker routes: position, heading, the path to fill and a reset on failure.
 */
interface Damageable {

	List getPath();
	float[] getPosition();
	boolean isAmphibious();
	float[] getVelocity();
	void reset();
	
}
