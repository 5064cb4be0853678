/*
 * Holds the texture names for one terrain style (colour, three layers and water) plus fog
 * settings. These default to density 0.10 and falloff 0.3 unless LevelControl.createTerrain
 * overrides them.
 */
package org.calretra.gunship;

final class TerrainSet {
	
	String[] textures = new String[3];
	float fogDensity = 0.10f;
	float fogFalloff = 0.3f;
	String waterTexture;
	String colorTexture;
	
	public TerrainSet(final String colorTexture, final String texture0, 
			final String texture1, final String texture2, final String waterTexture) {
		this.colorTexture = colorTexture;
		textures[0] = texture0;
		textures[1] = texture1;
		textures[2] = texture2;
		this.waterTexture = waterTexture;
	}

}
