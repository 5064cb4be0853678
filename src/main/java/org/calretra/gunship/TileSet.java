package org.calretra.gunship;

/**
 * Holds the three textures used for one row of ground tiles.
 */
final class TileSet {
	
	Texture middleTile;
	Texture leftTile;
	Texture rightTile;
	
	public TileSet(final Texture middles, final Texture leftside, final Texture rightside) {
		middleTile = leftside;
		leftTile = middles;
		rightTile = rightside;
	}

}
