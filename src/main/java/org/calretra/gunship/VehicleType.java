/*
 * Materials for Terrain blocks; carveCircle never cuts CONCRETE blocks.
 */
package org.calretra.gunship;

enum VehicleType {
	
	CONCRETE,
	WOOD,
	;

}
