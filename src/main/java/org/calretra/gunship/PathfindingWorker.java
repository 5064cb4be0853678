package org.calretra.gunship;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Pathfinding requests are made by units, using the method PathfindingWorker.enqueue(). This adds the request to a list. The first request in the list is picked up by the PathfindingWorker thread.
 */
public final class PathfindingWorker implements Runnable {
	/**
	 * Every change to this list is made while holding its own monitor.
	 */
	private static final List pendingRequests = new ArrayList();
	private static volatile boolean stopped = false;
	private static Thread worker = null;
	private static ParticlePool nodePool = new ParticlePool();
	
	/**
	 * The worker finishes its current request, then leaves its loop; a later enqueue() clears the
	 * flag again.
	 */
	public static void stop() {
		stopped = true;
	}
	
	/**
	 * Submits a path request. The PathfindingWorker thread will then compute the best path from the unit's current location to the target. A pending request of the same unit is replaced.
	 * @param unit unit requesting path; its path list is filled in when a route is found
	 * @param targetX x coordinate of the target
	 * @param targetY y coordinate of the target
	 */
	public static void enqueue(Damageable unit, float targetX, float targetY) {
		synchronized (pendingRequests) {
			// Walks backwards so that remove(a) only shifts entries already checked.
			for (int a = pendingRequests.size() - 1; a >= 0; a--) {
				if (((PathRequest) pendingRequests.get(a)).unit == unit) {
					pendingRequests.remove(a);
				}
			}
			pendingRequests.add(new PathRequest(unit, targetX, targetY));
		}
		// Cleared before the thread check so that a still-running worker keeps going after an
		// earlier stop().
		stopped = false;
		// Only starts a thread when none exists or the last one has ended.
		if (worker == null  ||  worker.getState() == Thread.State.TERMINATED) {
			worker = new Thread(new PathfindingWorker());
			worker.start();
		}
	}
	
	/**
	 * Even indices are straight steps and odd ones diagonals. For a diagonal a, the entries a-1
	 * and a+1 (wrapping 0/7) are its two straight parts.
	 */
	private static final int NUM_DIRECTIONS = 8;
	private static final int[][] DIRECTIONS = new int[NUM_DIRECTIONS][];
	static {
		DIRECTIONS[0] = new int[] {1, 0};
		DIRECTIONS[1] = new int[] {1, 1};
		DIRECTIONS[2] = new int[] {0, 1};
		DIRECTIONS[3] = new int[] {-1, 1};
		DIRECTIONS[4] = new int[] {-1, 0};
		DIRECTIONS[5] = new int[] {-1, -1};
		DIRECTIONS[6] = new int[] {0, -1};
		DIRECTIONS[7] = new int[] {1, -1};
	}
	@Override
	public final void run() {
		while (stopped == false) {
			if (pendingRequests.size() > 0) {
				
				PathRequest req = null;
				synchronized (pendingRequests) {
					req = (PathRequest) pendingRequests.remove(0);
				}
				
				Damageable unit = req.unit;
				float targetX = req.targetX;
				float targetY = req.targetY;
				VectorMath.copy3(unit.getPosition(), startPos);
				// Units for which this is true may cross type 5 cells.
				boolean flying = unit.isAmphibious();
				targetPos[0] = targetX;
				targetPos[1] = targetY;
				boolean successfulPath = false;
				int layer = TerrainGrid.findIndex(startPos);
				search:
				if (layer >= 0) {
					TerrainGrid startingGrid = TerrainGrid.instances[layer];
					int startX = startingGrid.xToCell(startPos[0]);
					int startY = startingGrid.yToCell(startPos[1]);
					// Type 2 cells are never passable. The target must also lie inside the
					// starting grid.
					if (startingGrid.cells[startX][startY] != 2  &&  startingGrid.containsPoint(targetPos)) {
						// passed the basic checks
						startingGrid.resetDistances();
						for (Iterator pp = startingGrid.connected.iterator() ; pp.hasNext() ; ) {
							TerrainGrid grid = (TerrainGrid) pp.next();
							grid.resetDistances();
						}
						
						boolean endPossible = true;
						float[] endPoint = targetPos;
						int endLayer = TerrainGrid.findIndex(endPoint);
						if (endLayer < 0) {
							endPossible = false;
						} else {
							if (TerrainGrid.instances[endLayer].getCell(endPoint[0], endPoint[1]) == 2) {
								endPossible = false;
							} else {
								TerrainGrid.instances[endLayer].markBlocked(endPoint[0], endPoint[1]);
							}
						}
						
						// if we get this far, the path is still possible
						if (endPossible) {
							TerrainGrid endGrid = TerrainGrid.instances[TerrainGrid.findIndex(targetPos)];
							float[] vel = unit.getVelocity();
							int bestStartingDir = 0;
							// Diagonals are divided by sqrt 2 to compare unit vectors. With
							// velocity (1,1), direction 0 scores 1 and direction 1 scores 1.414,
							// so 1 wins. With zero velocity every score is 0 and direction 0 is
							// kept.
							float bestDot = -9999;
							for (int a = 0; a < DIRECTIONS.length; a++) {
								float d = DIRECTIONS[a][0] * vel[0] + DIRECTIONS[a][1] * vel[1];
								if (a % 2 != 0) {
									d /= 1.4142f;
								}
								if (d > bestDot) {
									bestDot = d;
									bestStartingDir = a;
								}
							}
							
							// A* search. openList is kept sorted by descending priority, so removeLast() yields the cheapest node.
							openList.clear();
							// A distance of -1 is what ends the search below. If the start cell
							// carries it, no search runs and the unit is reset.
							if (startingGrid.distances[startX][startY] != -1) {
								startingGrid.distances[startX][startY] = 0;
								nodePool.releaseAll();
								openList.add(nodePool.obtain(startX, startY, layer, bestStartingDir, 0, 0.0f));
								int iterations = 0;
								// After 300 expansions without reaching the goal, the request
								// fails.
								final int MAX_ITERATIONS = 300;
								int curX = startX;
								int curY = startY;
								int curLayer = layer;
								while (openList.isEmpty() == false  &&  iterations < MAX_ITERATIONS) {
									iterations++;
									// A cell can be queued more than once; older entries are
									// expanded again.
									Particle p = (Particle) openList.removeLast();
									// From here on startingGrid is the grid of the node being
									// expanded, not the start grid.
									startingGrid = TerrainGrid.instances[p.layer];
									curX = p.gridX;
									curY = p.gridY;
									curLayer = p.layer;
									for (int a = 0; a < DIRECTIONS.length; a++) {
										int nx = curX + DIRECTIONS[a][0];
										int ny = curY + DIRECTIONS[a][1];
										if (startingGrid.inBounds(nx, ny)) {
											int layerId = curLayer;
											if (startingGrid.cells[nx][ny] == 3  ||  startingGrid.cells[nx][ny] == 4) {
												// cell type 3 leads one layer up, type 4 one layer down: first follow all ups, then all downs
												float x0 = startingGrid.cellToX(nx);
												float y0 = startingGrid.cellToY(ny);
												// The world point stays fixed while the cell indices
												// are recomputed on each new layer.
												while (TerrainGrid.instances[layerId].getCell(x0, y0) == 3) {
													layerId++;
													nx = TerrainGrid.instances[layerId].xToCell(x0);
													ny = TerrainGrid.instances[layerId].yToCell(y0);
												}
												while (TerrainGrid.instances[layerId].getCell(x0, y0) == 4) {
													layerId--;
													nx = TerrainGrid.instances[layerId].xToCell(x0);
													ny = TerrainGrid.instances[layerId].yToCell(y0);
												}
											}
											TerrainGrid thisGrid = TerrainGrid.instances[layerId];
											boolean changedLayers = false;
											int tx = 0;
											int ty = 0;
											int tLayer = 0;
											// cell types from 50 upward are doorways, indexing the grid's waypoints
											if (thisGrid.cells[nx][ny] >= 50) {
												// A doorway on the start cell itself is not
												// followed.
												if (nx != startX  ||  ny != startY  ||  layerId != layer) {
													changedLayers = true;
													Triplet wp = thisGrid.waypoints[thisGrid.cells[nx][ny] - 50];
													tx = nx;
													ty = ny;
													tLayer = layerId;
													nx = wp.first;
													ny = wp.second;
													layerId = wp.third;
													thisGrid = TerrainGrid.instances[layerId];
												}
											}
											short cellType = thisGrid.cells[nx][ny];
											boolean passable = cellType != 2;
											// Types 1 and 5 block only when moving onto the same
											// or a higher layer.
											if (layerId >= curLayer  &&  (cellType == 1  ||  (cellType == 5  &&  flying == false))) {
												passable = false;
											}
											
											boolean blocked = false;
											if (a % 2 != 0  &&  passable == true) {
												// for a diagonal step, check the two tiles adjacent to it; if either has type 1, the step is blocked
												int prevDir = a - 1;
												if (prevDir < 0) {
													prevDir = DIRECTIONS.length - 1;
												}
												int nextDir = a + 1;
												if (nextDir >= DIRECTIONS.length) {
													nextDir = 0;
												}
												// No bounds check is needed here: both cells share a
												// coordinate with the current cell or the in-bounds
												// neighbour.
												short prevCell = startingGrid.cells[curX + DIRECTIONS[prevDir][0]][curY + DIRECTIONS[prevDir][1]];
												short nextCell = startingGrid.cells[curX + DIRECTIONS[nextDir][0]][curY + DIRECTIONS[nextDir][1]];
												if (prevCell == 1  ||  nextCell == 1) {
													blocked = true;
												}
											}
											short d = thisGrid.distances[nx][ny];
											if (d == -1  &&  blocked == false) {
												if (changedLayers == true) {
													// link the doorway exit back to its entrance, and the entrance back to the current node
													thisGrid.layers[nx][ny][0] = (short) tx;
													thisGrid.layers[nx][ny][1] = (short) ty;
													thisGrid.layers[nx][ny][2] = (short) tLayer;
													TerrainGrid.instances[tLayer].layers[tx][ty][0] = p.gridX;
													TerrainGrid.instances[tLayer].layers[tx][ty][1] = p.gridY;
													TerrainGrid.instances[tLayer].layers[tx][ty][2] = p.layer;
												} else {
													thisGrid.layers[nx][ny][0] = p.gridX;
													thisGrid.layers[nx][ny][1] = p.gridY;
													thisGrid.layers[nx][ny][2] = p.layer;
												}
												// The path is built goal-first and does not include
												// the start cell. Holding the list's lock keeps
												// readers that lock it from seeing a half-built
												// path.
												List path = unit.getPath();
												int steps = 0;
												int ox = nx;
												int oy = ny;
												TerrainGrid pointsGrid = TerrainGrid.instances[layerId];
												float x = pointsGrid.cellToX(ox);
												float y = pointsGrid.cellToY(oy);
												synchronized (path) {
													path.clear();
													// trace the links back towards the start cell (distance 0)
													while (pointsGrid.distances[ox][oy] != 0  &&  steps < 80) {
														// 999 marks a link already followed by this trace
														if (pointsGrid.layers[ox][oy][2] == 999) {
															break;
														}
														path.add(new Vec2(x, y));
														short prevX = pointsGrid.layers[ox][oy][0];
														short prevY = pointsGrid.layers[ox][oy][1];
														short prevLayer = pointsGrid.layers[ox][oy][2];
														// This overwrites the link so a cycle of links
														// cannot trap the trace.
														pointsGrid.layers[ox][oy][2] = 999;
														pointsGrid = TerrainGrid.instances[prevLayer];
														x = pointsGrid.cellToX(prevX);
														y = pointsGrid.cellToY(prevY);
														oy = prevY;
														steps++;
														ox = prevX;
													}
												}
												if (pointsGrid.distances[ox][oy] != 0) {
													// the trace stopped before reaching the start
													// cell, so the request fails
													break search;
												}
												successfulPath = true;
												break search;
											} else if (passable == true  &&  blocked == false) {
												// Turn penalty as the circular difference of
												// directions, 0 to 4. For example a=7 and direction=0
												// gives 7, which becomes 1.
												int dirDelta = Math.abs(a - p.direction);
												if (dirDelta > DIRECTIONS.length / 2) {
													dirDelta = DIRECTIONS.length - dirDelta;
												}
												int stepCost = 2;
												if (a % 2 != 0) {
													stepCost = 3;
												}
												// Each expansion adds at most 4+3=7, so 300
												// expansions stay within about 2100 and fit in a
												// short.
												short newDist = (short) (dirDelta + (stepCost + p.cost));
												// the position we store and the time in the priority queue depend on whether the path crosses a doorway or not
												if (newDist < d) {
													if (changedLayers == true) {
														thisGrid.layers[nx][ny][0] = (short) tx;
														thisGrid.layers[nx][ny][1] = (short) ty;
														thisGrid.layers[nx][ny][2] = (short) tLayer;
														thisGrid.distances[nx][ny] = newDist;
														TerrainGrid.instances[tLayer].layers[tx][ty][0] = p.gridX;
														TerrainGrid.instances[tLayer].layers[tx][ty][1] = p.gridY;
														TerrainGrid.instances[tLayer].layers[tx][ty][2] = p.layer;
														TerrainGrid.instances[tLayer].distances[tx][ty] = newDist;
													} else {
														thisGrid.layers[nx][ny][0] = p.gridX;
														thisGrid.layers[nx][ny][1] = p.gridY;
														thisGrid.layers[nx][ny][2] = p.layer;
														thisGrid.distances[nx][ny] = newDist;
													}
													float etaMultiplier = 2f;
													float baseCost = newDist;
													scratchPos[0] = thisGrid.cellToX(nx);
													scratchPos[1] = thisGrid.cellToY(ny);
													scratchPos[2] = endPoint[2];
													// Distance scaled by etaMultiplier. A distance of
													// 24.748738 gives 10 * 2 = 20.
													float estimate = VectorMath.distance3(scratchPos, endPoint) / 2.4748738f * etaMultiplier;
													if (thisGrid != endGrid) {
														estimate += 18;
													}
													Particle next = nodePool.obtain(nx, ny, layerId, a, newDist, baseCost + estimate);
													boolean added = true;
													int innerCount = 0;
													// Inserts before the first node with a smaller
													// priority; among equal priorities the newest is taken
													// first. The loop stops before next() is called
													// again, so the insert does not trip the open
													// iterator.
													for (Iterator pp = openList.iterator() ; pp.hasNext()  &&  added == true ; innerCount++) {
														Particle pt = (Particle) pp.next();
														if (pt.priority < next.priority) {
															openList.add(innerCount, next);
															added = false;
														}
													}
													if (added == true) {
														openList.addLast(next);
													}
												}
											}
										}
									}
									// The node goes back to the pool once all its neighbours are
									// handled.
									nodePool.release(p);
								}
							}
						}
					}
				}
				// Every failure, including the iteration limit, resets the unit.
				if (!successfulPath) {
					req.unit.onPathFailed();
				}
				
			}
			
			// Keeps the idle loop from spinning. Interrupts are ignored; only stop() ends the
			// loop.
			Thread.yield();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {}
		}
	}
	
	/**
	 * These buffers are shared by every search run on the worker thread.
	 */
	static LinkedList openList = new LinkedList();
	static float[] startPos = new float[3];
	static float[] targetPos = new float[3];
	static final float[] scratchPos = new float[3];
}
