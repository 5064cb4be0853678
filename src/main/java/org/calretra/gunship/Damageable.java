package org.calretra.gunship;

import java.util.List;

/**
 * A unit PathfindingWorker routes: position, heading, the path to fill and a failure callback.
 */
interface Damageable {

	List getPath();
	float[] getPosition();
	boolean isAmphibious();
	float[] getVelocity();
	void onPathFailed();
	
}
