/*
 * Groups a tile row's three textures; the constructor takes left, middle, right in that order.
 */
package org.calretra.gunship;

final class TileSet {
	
	Texture middleTile;
	Texture leftTile;
	Texture rightTile;
	
	public TileSet(final Texture left, final Texture middle, final Texture right) {
		middleTile = middle;
		leftTile = left;
		rightTile = right;
	}

}
