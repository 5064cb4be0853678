package org.calretra.gunship;

import android.util.FloatMath;

import java.util.Iterator;
import java.util.List;

/**
 * Collection of static utility methods. The math methods are written for simple Objects on a
 * horizontal 2D plane as seen by the player.
 */
public final class CollisionMath {
	/**
	 * A polygon is a float[2][n]: row 0 holds the x values and row 1 the y values. The edge list
	 * and the normal list must stay parallel, index for index.
	 */
	private static float[][] lastEdges;
	private static float[][] lastNormals;
	public static final float SQRT3_OVER_2 = FloatMath.sqrt(3.0f)/2;
	
	/**
	 * Both lists are cleared together so they stay parallel.
	 */
	public static void clearLists(List polygonEdgeList, List polygonNormalList) {
		polygonEdgeList.clear();
		polygonNormalList.clear();
	}
	
	/**
	 * The coordinate arrays are stored without copying, but the normals are computed only once.
	 * Changing the arrays later leaves the stored normals stale.
	 */
	public static void addPolygon(float[] xpoints, float[] ypoints, List polygonEdgeList, List polygonNormalList) {
		lastEdges = new float[][]{xpoints, ypoints};
		polygonEdgeList.add(lastEdges);
		lastNormals = computeEdgeNormals(lastEdges);
		polygonNormalList.add(lastNormals);
	}
	
    /**
     * Detects if a polygon overlaps any of the listed polygons on a 2D plane.
     *
     * @param polygon1 The polygon to check against every polygon in the lists.
     * @return True if the polygons overlap; False otherwise.
     */
    public static boolean polygonsOverlap(float[][] polygon1, List polygonEdgeList, List polygonNormalList) {
    	// Separating Axis Theorem. This returns true for the first listed polygon found to
    	// overlap. Both lists are walked in lockstep.
    	float[][] norms;
    	
        // Check if the polygon1 referrant was fed valid argument polygons
    	if (polygonEdgeList == null || polygonNormalList == null)
            return false;
        // Create iterators to loop over the edge list of every polygon in game
        Iterator edgelistIter = polygonEdgeList.iterator();
        Iterator normallistIter = polygonNormalList.iterator();
         
        // Check if polygon1 interacts with at least one other polygon in the game
        if (edgelistIter.hasNext() == false || normallistIter.hasNext() == false)
                return false;
        else {
        	/*
        	 * We are using the Separating Axis Theorem (SAT) to determine if two
        	 * shapes are intersecting. This requires normal vector projections for all edges.
        	 * We start by computing all normal vectors from the polygon1 referrant's edges.
        	 */
        	norms = computeEdgeNormals(polygon1);
        	
            float[][] currentEdge;
            float[][] currentNormal;
            // The flag determines if two polygons are touching
            // Check if polygon1 referent overlaps with every other polygon in the game
                while (edgelistIter.hasNext())  {
                	// Retrieve polygon2 from its list
                    currentEdge = (float[][]) edgelistIter.next();
                    currentNormal = (float[][]) normallistIter.next();

                    /*
                     * Set the flag and store the number of edges in polygon1.
                     */
                    boolean overlap = true;
                    int numEdges = norms[0].length;
                    /*
                     * Begin looping over every egde in polygon1. For each edge, begin projecting the shape onto a
                     * normal vector. If the coordinates of both polygons overlap, the shapes are overlapping.
                     */
                    for(int i= 0; i < numEdges; ++i) {
                    	// One axis with no overlap is enough to prove that this pair is apart.
                    	float[] projection1 = projectRange(polygon1, norms[0][i], norms[1][i]);
                    	float minwidth1 = projection1[0];
                    	float maxwidth1 = projection1[1];
                    	float[] projection2 = projectRange(currentEdge, norms[0][i], norms[1][i]);
                    	float minwidth2 = projection2[0];
                    	float maxwidth2 = projection2[1];
                    	
                    	
                    	// On both polygons' axes, only strict overlap counts.
                    	boolean edgeOverlap = ((maxwidth1 > minwidth2) && (maxwidth2 > minwidth1));
                    	
                        /*
                         * If the coordinates do not overlap, set the flag to false. This will cause
                         * the next polygon to be checked.
                         */
                    	overlap = edgeOverlap;
                    	if (!edgeOverlap) {
                    		break;
                    	}
                    }
                    if (overlap) {
                    	// This point is reached only when none of polygon1's axes separates the
                    	// pair.
                    	numEdges = currentNormal[0].length;
                        /*
                         * Begin looping over every egde in polygon2. For each edge, begin projecting the shape onto a
                         * normal vector. If the coordinates of both polygons overlap, the shapes are overlapping.
                         */
                        for(int i= 0; i < numEdges; ++i) {
                        	float[] projection1 = projectRange(polygon1, currentNormal[0][i], currentNormal[1][i]);
                        	float minwidth1 = projection1[0];
                        	float maxwidth1 = projection1[1];
                        	float[] projection2 = projectRange(currentEdge, currentNormal[0][i], currentNormal[1][i]);
                        	float minwidth2 = projection2[0];
                        	float maxwidth2 = projection2[1];
                        	
                        	
                        	boolean edgeOverlap = ((maxwidth1 > minwidth2) && (maxwidth2 > minwidth1));
                
                            /*
                             * If the coordinates do not overlap, set the overlap flag to false. This will cause
                             * the next polygon to be checked.
                             */
                        	overlap = edgeOverlap;
                        	if (!edgeOverlap) {
                        		break;
                        	}
                        }
            
                        // Return the overlap flag.
                        if (overlap) {
                            return true;
                        }
                    }
                }
        }
        // No overlapping polygon was found.
        return false;
    }
	
    /**
     * Project the coordinates of a polygon onto a normal coordinate vector.
     *
     * @param poly The polygon to project.
     * @param cx The x coordinate of the normal.
     * @param cy The y coordinate of the normal.
     * @return A float array containing the minimum and maximum projected values.
     */
    private static float[] projectRange(float[][] poly, float cx, float cy) {
        // Compute the dot product for every vertex in the polygon, using the specified normal coordinates
    	float min = Float.MAX_VALUE;
    	// The start is -MAX_VALUE because Float.MIN_VALUE is the smallest positive float, not the
    	// most negative.
    	float max = -Float.MAX_VALUE;
        for (int i = 0, numCoords = poly[0].length;  i < numCoords ; ++i) {
        	// The normals are not unit length, so each range is scaled by the axis length. Both
        	// polygons use the same axis, so the comparison still holds.
        	float dot = (poly[0][i] * cx) + (poly[1][i] * cy);
        	if (dot < min)
        		min = dot;
        	if (dot > max)
        		max = dot;
        }
        // Return the range of projected points.
        return new float[]{min, max};
    }
    
    /**
     * Calculate the normal vectors for each edge of a polygon.
     *
     * @param poly The polygon for normals to be computed.
     * @return An array holding the x components of the normals at index 0 and the y components at index 1.
     */
    private static float[][] computeEdgeNormals(float[][]  poly) {
        // Allocate space for the return values.
        float[][] norms = new float[2][poly[0].length];

        // Store poly's edge count.
        int numCoords = poly[0].length;
        // Loop over every edge to calculate normal.
        for(int i = 0; i < numCoords; ++i) {
        	int j, k;
        	// The last edge wraps around to the first vertex.
        	if (i == numCoords - 1) {
                // The closing edge runs from the last vertex back to vertex 0.
                j = numCoords - 1;
                k = 0;
            } else {
                j = i;
                k = i + 1;
            }

            // Store the normal vector coordinates for a single edge in the return values array.
            norms[0][i] = poly[1][k] - poly[1][j]; // dy
            // The normal of edge j to k is (dy, -dx). For example, edge (0,0) to (1,0) gives
            // (0,-1).
            norms[1][i] = poly[0][j] - poly[0][k]; // -dx
        }

        // Return all of the normal coordinates in one array.
        return norms;
    }
}
