/*
 * Weapon a soldier carries; only WEAPON_SAM soldiers fire missiles while in LAUNCHSAM.
 */
package org.calretra.gunship;

enum WeaponType {
	
	WEAPON_NONE,
	WEAPON_SAM,
}
