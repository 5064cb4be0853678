/*
 * Enumerates the explosion kinds, including the non-effect values EXPLOSION_HARMLESS and
 * EXPLOSION_NONE.
 */
package org.calretra.gunship;

enum ExplosionType {
	EXPLOSION_105MM, 
	EXPLOSION_40MM, 
	EXPLOSION_HYDRA, 
	EXPLOSION_HARMLESS, 
	EXPLOSION_SMASHBUILDING, 
	EXPLOSION_APACHECANNON,
	EXPLOSION_NONE,
	EXPLOSION_ANTIAIR,
	EXPLOSION_MINE
}
