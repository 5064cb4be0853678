/*
 * Terrain styles. LevelControl.createTerrain sets the current one, and buildTileSet reads it to
 * choose snow tiles.
 */
package org.calretra.gunship;

enum Biome {
	JUNGLE,
	DESERT,
	SNOW,
	GRASS
}
