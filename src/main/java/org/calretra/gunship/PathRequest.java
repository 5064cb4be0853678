/*
 * Holds one unit and the target coordinates that unit asked a path towards.
 */
package org.calretra.gunship;

final class PathRequest {
	Damageable unit;
	float targetX;
	float targetY;
	
	
	PathRequest(Damageable unit, float x, float y) {
		this.unit = unit;
		this.targetX = x;
		this.targetY = y;
	}
}
