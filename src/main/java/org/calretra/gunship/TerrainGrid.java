/*
 * Maps world x,y coordinates onto a fixed 26 by 26 grid of square cells 2.4748738 units wide,
 * starting at origin, and keeps per-cell data in cells, distances and layers. The static instances
 * array holds all grids. findIndex finds which grid holds a point, and containsPoint accepts the
 * point only if that grid is the current one or a connected one. resetDistances fills distances
 * with 32767, and markBlocked sets single cells to -1.
 */
package org.calretra.gunship;

import android.util.FloatMath;

import java.util.ArrayList;
import java.util.List;

final class TerrainGrid {

	static protected TerrainGrid[] instances = new TerrainGrid[1];
	List connected = new ArrayList(1);
	short[][] cells;
	short[][] distances;
	int currentIndex;
	float maxY;
	float maxX;
	short[][][] layers;
	 float[] origin;
	 Triplet[] waypoints = new Triplet[0];

	TerrainGrid() {
		origin = new float[2];

		// The ceiling of 25.859905 gives 26 cells per side.
		int i = (int) FloatMath.ceil(25.859905F);
		int j = (int) FloatMath.ceil(25.859905F);
		cells = new short[i][j];

		int k = 0;
		int l = 0;
		while (k < this.cells.length) {
			l = 0;
			while (l < this.cells[0].length) {
				this.cells[k][l] =  0;
				l += 1;
			}
			k += 1;
		}

		distances = new short[i][j];
		layers = new short[i][j][3];

		// Measured from origin: 26 cells span 64.3467, less 0.0001, so the edge value still floors
		// into cell 25.
		maxX = 2.4748738F * i - 0.0001F;
		maxY = 2.4748738F * j - 0.0001F;

		currentIndex = 0;
	}

	/**
	 * If grids overlap, the last matching index wins; if no grid holds the point, the result is
	 * -1.
	 */
	public static final int findIndex(float[] point) {
		int i = -1;
		int j = 0;
		while (j < instances.length) {
			TerrainGrid grid = instances[j];
			if (grid.inBounds(grid.xToCell(point[0]), grid.yToCell(point[1]))) {
				i = j;
			}
			j += 1;
		}
		return i;
	}

	final float cellToX(int cell) {
		// Adds half a cell so the result is the cell's centre; e.g. cell 0 maps to origin plus
		// 1.2374.
		return origin[0] + 2.4748738F * cell + 1.2374369F;
	}

	final int xToCell(float x) {
		// Floored, so a point below the origin gets a negative cell that inBounds rejects.
		return (int) Math.floor((x - origin[0]) / 2.4748738F);
	}

	final short getCell(float x, float y) {
		// No bounds check is made, so a point outside the grid throws an array index exception.
		return cells[xToCell(x)][yToCell(y)];
	}

	final void resetDistances() {
		int i = cells.length;
		int j = cells[0].length;
		int k = 0;
		while (k < j) {
			// Row 0 is filled here and then copied into every other row with arraycopy.
			distances[0][k] =  32767;
			k += 1;
		}
		k = 1;
		while (k < i) {
			System.arraycopy(distances[0], 0, distances[k], 0, j);
			k += 1;
		}
	}

	final boolean inBounds(int x, int y) {
		return (x >= 0) && (y >= 0) && (x < cells.length) && (y < cells[0].length);
	}

	public final boolean containsPoint(float[] point) {
		int i = findIndex(point);

		boolean result;

		if (i < 0) {
			result = false;
		}

		else {
			if(i == currentIndex) {
				result = true;
			}
			else {
				result = connected.contains(instances[i]);
			}
		}

		return result;
	}

	final float cellToY(int cell) {
		return origin[1] + 2.4748738F * cell + 1.2374369F;
	}

	final int yToCell(float y) {
		return (int) Math.floor((y - origin[1]) / 2.4748738F);
	}

	final void markBlocked(float x, float y) {
		distances[xToCell(x)][yToCell(y)] = -1;
	}
}
