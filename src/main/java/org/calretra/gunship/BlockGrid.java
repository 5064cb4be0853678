/*
 * Stores sparse per-block data in a fixed hash of 1024 bucket lists keyed by integer x, y, z, and
 * reuses BlockData entries through a shared pool. init must run first to create the lists.
 * addDistance and setBlockId create an entry on first touch, while find and getBlockId only read.
 * recycleAll moves every entry into the pool, and sqrtDistances rewrites each accumulated distance
 * in place. All state is static, so the whole process shares one grid.
 */
package org.calretra.gunship;

import android.util.FloatMath;

import java.util.ArrayList;

public final class BlockGrid {
	// 1024 buckets hashed by block coordinates, each an unordered list of blocks
	final static ArrayList[] buckets = new ArrayList[1024];
	
	private final static ArrayList pool = new ArrayList<BlockData>();
	
	/**
	 * Scans one bucket linearly and returns null when no entry matches all three coordinates.
	 */
	final static BlockData find(final int x, final int y, final int z) {
		BlockData data;
		final ArrayList<BlockData> bucket = buckets[bucketIndex(x, y, z)];
		final int size = bucket.size();
		for (int i = 0; i < size; i++) {
			data = bucket.get(i);
			if (data.coords[0] == x) {
				if (data.coords[1] == y) {
					if (data.coords[2] == z) {
						return data;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns slot i (0 to 2) of the matching entry, or -1 when there is none; -1 is also what
	 * obtain puts in unset slots, so the two cases look alike.
	 */
	final static short getBlockId(final int x, final int y, final int z, final int i) {
		BlockData data;
		final ArrayList<BlockData> bucket = buckets[bucketIndex(x, y, z)];
		final int k = bucket.size();
		for (int j = 0; j < k; j++) {
			data = bucket.get(j);
			if (data.coords[0] == x) {
				if (data.coords[1] == y) {
					if (data.coords[2] == z) {
						return data.blockIds[i];
					}
				}
			}
		}
		return -1;
	}

	final static void init() {
		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = new ArrayList<BlockData>();
		}
	}
	
	/**
	 * Adds to an existing entry's running total; a new entry starts at exactly this distance, with
	 * flags 0.
	 */
	final static void addDistance(final int x, final int y, final int z, final float distance) {
		BlockData data;
		final ArrayList<BlockData> bucket = buckets[bucketIndex(x, y, z)];
		final int length = bucket.size();
		for (int i = 0; i < length; i++) {
			data = bucket.get(i);
			if (data.coords[0] == x) {
				if (data.coords[1] == y) {
					if (data.coords[2] == z) {
						data.distance += distance;
						return;
					}
				}
			}
		}
		data = obtain(x, y, z);
		data.distance = distance;
		bucket.add(data);
	}
	
	final static void setBlockId(final int x, final int y, final int z, final int i,
			final short blockId) {
		BlockData data;
		final ArrayList<BlockData> bucket = buckets[bucketIndex(x, y, z)];
		final int length = bucket.size();
		for (int j = 0; j < length; j++) {
			data = bucket.get(j);
			if (data.coords[0] == x) {
				if (data.coords[1] == y) {
					if (data.coords[2] == z) {
						data.blockIds[i] = blockId;
						return;
					}
				}
			}
		}
		data = obtain(x, y, z);
		bucket.add(data);
		data.blockIds[i] = blockId;
		// A new entry made here gets flags -1 (all bits set), unlike one made by addDistance.
		data.flags = -1;
	}
	
	/**
	 * Uses the low 4 bits of x and y and the low 2 bits of z, giving 0 to 1023. For example, (17,
	 * 2, 5) gives 1 + 32 + 256 = 289. Coordinates that differ by multiples of 16, 16 and 4 share a
	 * bucket, so lookups must compare the full coordinates.
	 */
	private final static int bucketIndex(final int x, final int y, final int z) {
		return (x & 0x0F) +  ((y & 0x0F) * 16) + ((z & 0x03) * 256);
	}
	
	/**
	 * Takes the last pooled entry when one exists and resets every field, so a recycled entry
	 * keeps nothing from its previous cell.
	 */
	private static BlockData obtain(final int x, final int y, final int z) {
		BlockData bd;
		if (pool.isEmpty()) {
			bd = new BlockData();
		} else {
			bd = (BlockData) pool.remove(pool.size() - 1);
		}
		
		bd.flags = 0;
		bd.distance = 0f;
		bd.coords[0] = x;
		bd.coords[1] = y;
		bd.coords[2] = z;
		bd.blockIds[0] = -1;
		bd.blockIds[1] = -1;
		bd.blockIds[2] = -1;
		return bd;
	}
	
	/**
	 * Entries stay referenced by pool after the buckets are cleared, and later obtain calls hand
	 * them back out.
	 */
	final static void recycleAll() {
		for (ArrayList bucket : buckets) {
			int length = bucket.size();
			for (int i = 0; i < length; i++) {
				pool.add(bucket.get(i));
			}
			bucket.clear();
		}
	}
	
	/**
	 * Replaces each total with its square root; a second call would take the root again.
	 */
	final static void sqrtDistances() {
		for (ArrayList bucket : BlockGrid.buckets) {
			for (int i = 0, size = bucket.size(); i < size; i++) {
				final BlockData data = (BlockData) bucket.get(i);
				data.distance = FloatMath.sqrt(data.distance);
			}
		}
	}
}
