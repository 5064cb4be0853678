/*
 * States a soldier moves between; any state request while health is zero or below yields DEAD.
 */
package org.calretra.gunship;

enum SoldierState {
	
	LOITER,
	FLEE_FROM_POINT,
	LAUNCHSAM,
	GET_IN_POSITION_TO_LAUNCH,
	FLEE_TO_SHELTER,
	LOITER_IN_BUILDING,
	STANDSTILL,
	DEAD,
}
