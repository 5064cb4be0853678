/*
 * One grid cell's record held in BlockGrid buckets: integer x, y, z coords, an accumulated
 * distance, three block-id slots and a flags byte.
 */
package org.calretra.gunship;

final class BlockData {
	
	byte flags;
	int[] coords = new int[3];
	float distance = 0f;
	short[] blockIds = new short[3];

}
