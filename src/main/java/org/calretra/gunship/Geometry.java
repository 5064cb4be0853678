/*
 * Turns the eight corner samples of one lattice cube into water-surface triangles. The static
 * block builds, for each of the 256 wet/dry patterns, the list of edges to join: it walks the
 * loops formed where the cut-off corners meet the cube faces, then fans each loop into triangles,
 * choosing the winding from a Newell normal. polygonize then finds the level crossing on every
 * edge whose corners disagree and writes one vertex per triangle corner from the shared edgePoints
 * scratch. Class initialisation builds the tables before the first call.
 */
package org.calretra.gunship;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Marching cubes for the water surface over the 2.6-spaced block lattice. Corners are numbered as
 * in ParticleSystem: z = bit 2, y = bit 1, and x = 1 for corners 0, 3, 4 and 7, so corners 0 to 3
 * run round the bottom face and 4 to 7 round the top one.
 */
final class Geometry {
    /** Scratch vertex for callers writing xyz into a vertex buffer. */
    static final float[] vertex = new float[3];

    /** Field value of the surface; the same threshold as ParticleSystem's block test. */
    private static final float ISO_LEVEL = 0.7f;
    /**
     * polygonize multiplies lattice coordinates by this to get world units.
     */
    private static final float LATTICE_SPACING = 2.6f;

    // Edge e joins corners EDGES[e][0] and EDGES[e][1].
    private static final int[][] EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };
    // Each face as its corners in order round it.
    private static final int[][] FACES = {
            {0, 1, 2, 3}, {4, 5, 6, 7}, {0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6}, {3, 0, 4, 7}
    };
    /**
     * edgeOf[p][q] is the edge joining corners p and q. Pairs that share no edge stay 0, so only
     * adjacent corners may be looked up.
     */
    private static final int[][] edgeOf = new int[8][8];
    /**
     * For each cube case (bit i set when corner i is at or above the level) the edges whose
     * surface points make the triangles, three per triangle, wound counterclockwise seen from
     * outside the water.
     */
    private static final int[][] triangles = new int[256][];
    /**
     * Crossing point of each edge, in world units, for the cube being polygonized. Only edges
     * whose corners disagree are written, and those are the only edges the case's triangles name.
     */
    private static final float[][] edgePoints = new float[12][3];

    static {
        for (int e = 0; e < EDGES.length; e++) {
            // Filled both ways, so buildCase can look up an edge in whatever order it meets the
            // two corners.
            edgeOf[EDGES[e][0]][EDGES[e][1]] = e;
            edgeOf[EDGES[e][1]][EDGES[e][0]] = e;
        }
        for (int c = 0; c < 256; c++) {
            // Cutting off the water corners everywhere keeps neighbouring cubes agreeing on
            // shared faces; the few cases that would need more than five triangles cut off the
            // dry corners instead.
            triangles[c] = buildCase(c, c);
            // Five triangles are fifteen edge indices. The complement has the same boundary edges,
            // and the winding test in buildCase flips so the normal still points out of the water.
            if (triangles[c].length > 15) {
                triangles[c] = buildCase(c, ~c & 255);
            }
        }
    }

    private static float cornerX(int i) {
        // For example, corner 5 gives (0, 0, 1) from the three helpers.
        return i == 0 || i == 3 || i == 4 || i == 7 ? 1 : 0;
    }

    private static float cornerY(int i) {
        return (i & 2) >> 1;
    }

    private static float cornerZ(int i) {
        // i is at most 7, so the shift leaves only bit 2.
        return i >> 2;
    }

    /**
     * Cuts off the corners in cut (either the water corners or the dry ones) with one loop of
     * edges per connected group, then fans each loop into triangles. On a face where two cut-off
     * corners sit diagonally, each gets its own segment.
     */
    private static int[] buildCase(int inside, int cut) {
        // Case 0 has no corners to cut. Cutting all eight, as in case 255, finds no boundary edges
        // below and also returns an empty list.
        if (cut == 0) {
            return new int[0];
        }
        // Each surface edge lies on two faces, so it ends up with two neighbours.
        int[][] next = new int[12][2];
        // links[e] counts the neighbours found so far for edge e, from 0 to 2. Edges still at 0
        // are not on the surface.
        int[] links = new int[12];
        for (int[] face : FACES) {
            for (int k = 0; k < 4; k++) {
                int before = face[(k + 3) % 4];
                // Only the first corner of a run counts: it must be cut, and the corner before it
                // round the face must not be.
                if ((cut & 1 << face[k]) == 0 || (cut & 1 << before) != 0) {
                    continue;
                }
                // A run of cut-off corners starts at k; the segment joins the edges at its ends.
                int end = k;
                // With all four corners of a face cut, no corner before a run is uncut, so the
                // check above skips the face and this loop cannot spin forever.
                while ((cut & 1 << face[(end + 1) % 4]) != 0) {
                    end = (end + 1) % 4;
                }
                // Trace for case 1 (only corner 0 wet): the bottom face joins edges 3 and 0, face
                // {0,1,5,4} joins 8 and 0, and face {3,0,4,7} joins 3 and 8. Edges 0, 3 and 8
                // therefore form one loop and one triangle.
                int a = edgeOf[before][face[k]];
                int b = edgeOf[face[end]][face[(end + 1) % 4]];
                next[a][links[a]++] = b;
                next[b][links[b]++] = a;
            }
        }
        int[] out = new int[36];
        int count = 0;
        boolean[] used = new boolean[12];
        int[] loop = new int[12];
        for (int start = 0; start < 12; start++) {
            if (links[start] == 0 || used[start]) {
                continue;
            }
            int length = 0;
            int previous = -1;
            int current = start;
            do {
                used[current] = true;
                loop[length++] = current;
                // Takes whichever neighbour was not just visited. On the first step previous is
                // -1, so next[current][0] is taken.
                int following = next[current][0] != previous ? next[current][0] : next[current][1];
                previous = current;
                current = following;
            } while (current != start);
            // Newell normal of the loop through the edge midpoints, against the direction from
            // the loop towards its cut-off corners.
            float nx = 0, ny = 0, nz = 0, dx = 0, dy = 0, dz = 0;
            for (int i = 0; i < length; i++) {
                int[] e = EDGES[loop[i]];
                int[] f = EDGES[loop[(i + 1) % length]];
                float ax = (cornerX(e[0]) + cornerX(e[1])) / 2, ay = (cornerY(e[0]) + cornerY(e[1])) / 2, az = (cornerZ(e[0]) + cornerZ(e[1])) / 2;
                float bx = (cornerX(f[0]) + cornerX(f[1])) / 2, by = (cornerY(f[0]) + cornerY(f[1])) / 2, bz = (cornerZ(f[0]) + cornerZ(f[1])) / 2;
                nx += (ay - by) * (az + bz);
                ny += (az - bz) * (ax + bx);
                nz += (ax - bx) * (ay + by);
                // Picks whichever end of the edge is cut. Summing corner minus midpoint over the
                // loop gives the direction towards the cut-off corners.
                int corner = (cut & 1 << e[0]) != 0 ? e[0] : e[1];
                dx += cornerX(corner) - ax;
                dy += cornerY(corner) - ay;
                dz += cornerZ(corner) - az;
            }
            // The normal must point out of the water: away from cut-off water corners, towards
            // cut-off dry ones.
            boolean towardsCut = nx * dx + ny * dy + nz * dz > 0;
            // With water corners cut, the winding flips when the normal points at them. With dry
            // corners cut, it flips when the normal does not.
            boolean reverse = towardsCut == (cut == inside);
            // Fans from loop[0]: a loop of n edges gives n − 2 triangles, so a loop of 5 gives 3.
            for (int i = 1; i + 1 < length; i++) {
                out[count++] = loop[0];
                out[count++] = loop[reverse ? i + 1 : i];
                out[count++] = loop[reverse ? i : i + 1];
            }
        }
        int[] result = new int[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }

    /**
     * Appends the triangles of one lattice cube: an xyz vertex in world units for each triangle
     * corner, and its index (the vertex count at the time) to indices.
     */
    static void polygonize(float[][] corners, float[] values, ShortBuffer indices, FloatBuffer vertices) {
        // Bit i is set for a corner at or above ISO_LEVEL, matching the case index used by
        // triangles.
        int cube = 0;
        for (int i = 0; i < 8; i++) {
            if (values[i] >= ISO_LEVEL) {
                cube |= 1 << i;
            }
        }
        int[] edges = triangles[cube];
        // Fully dry and fully wet cubes emit nothing and leave edgePoints untouched.
        if (edges.length == 0) {
            return;
        }
        for (int e = 0; e < 12; e++) {
            // Interpolating from the dry corner makes cubes sharing the edge agree exactly.
            int a = EDGES[e][0];
            int b = EDGES[e][1];
            // An edge with both ends on the same side has no crossing.
            if ((cube >> a & 1) == (cube >> b & 1)) {
                continue;
            }
            // Swaps the ends so that a is always the dry corner and b the wet one.
            if ((cube >> a & 1) != 0) {
                a = EDGES[e][1];
                b = EDGES[e][0];
            }
            // Here values[a] < ISO_LEVEL <= values[b], so the divisor is positive and t lies in
            // (0, 1]. For example, 0.2 and 1.2 give t = 0.5, the midpoint.
            float t = (ISO_LEVEL - values[a]) / (values[b] - values[a]);
            for (int k = 0; k < 3; k++) {
                edgePoints[e][k] = (corners[a][k] + t * (corners[b][k] - corners[a][k])) * LATTICE_SPACING;
            }
        }
        for (int i = 0; i < edges.length; i++) {
            vertex[0] = edgePoints[edges[i]][0];
            vertex[1] = edgePoints[edges[i]][1];
            vertex[2] = edgePoints[edges[i]][2];
            // Each triangle corner gets its own vertex, indexed by the float count divided by 3.
            // The short cast caps the buffer at 32767 vertices.
            indices.put((short) (vertices.position() / 3));
            vertices.put(vertex);
        }
    }
}
