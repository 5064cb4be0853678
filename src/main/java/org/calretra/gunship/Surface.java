/*
 * A flat polygon region held by a Terrain, kept as a 2D outline and mapped into 3D by a 3x3
 * transform whose columns are two axes and an origin. Local points go to world space through
 * transformPoint and fillBuffers. World points come back through projectToPlane, localX and
 * containsWorldPoint, which invert the mapping only when the axes are orthonormal. normalizePlane
 * must run after the transform is set so that planeDistance uses the current plane. removePiece
 * and addStrips reshape the outline, emitParticles scatters debris over a polygon, and fillBuffers
 * triangulates each inner polygon into paired edge and fill meshes.
 */
package org.calretra.gunship;

import org.calretra.geometry.Bounds;
import org.calretra.geometry.Outline;
import org.calretra.geometry.Polygon;

final class Surface
{
    final Terrain terrain;
    /**
     * Stores the normal in entries 0-2 and the offset in entry 3. Only normalizePlane fills it, so
     * it stays all zero until then.
     */
    private final float[] plane;
    /**
     * Column-major: entries 0-2 are the local x axis, 3-5 the local y axis and 6-8 the origin, so
     * world = origin + x*axis0 + y*axis1.
     */
    final float[] transform;
    /**
     * The rectangle constructor uses the given size. The point-list constructor uses the largest x
     * and y coordinates, so xs {2, 5, 4} gives width 5, not the span of 3.
     */
    final float width;
    final float height;
    Polygon outline;

    Surface(Terrain terrain, float width, float height)
    {
        this.terrain = terrain;
        plane = new float[4];
        transform = new float[9];
        this.width = width;
        this.height = height;
        outline = new Outline();
        outline.addPoint(0, 0);
        outline.addPoint(width, 0);
        outline.addPoint(width, height);
        outline.addPoint(0, height);
    }

    Surface(Terrain terrain, float[] xs, float[] ys)
    {
        this.terrain = terrain;
        plane = new float[4];
        transform = new float[9];
        width = VectorMath.maxComponent(xs);
        height = VectorMath.maxComponent(ys);
        this.outline = new Outline();
        // xs and ys are read in pairs up to the length of xs, so ys must be at least as long.
        for (int i = 0; i < xs.length; i++)
            this.outline.addPoint(xs[i], ys[i]);
    }

    // Spawns debris over the removed area, takes it out of the outline and drops an outline with nothing left
    static void removePiece(Surface surface, Polygon hole)
    {
        surface.emitParticles(hole, 0);
        surface.outline = surface.outline.subtract(hole);
        // A null outline marks the surface as gone. hasOutline and containsWorldPoint check for
        // it, while containsPoint and fillBuffers expect a non-null outline.
        if (surface.outline.isEmpty())
            surface.outline = null;
    }

    /**
     * Even-odd ray test: each edge that straddles y to the right of x flips the result. j trails
     * i, so the first edge runs from the last point to the first. The straddle test keeps prevY -
     * pointY from being zero.
     */
    private static boolean pointInPolygon(Polygon poly, float x, float y)
    {
        boolean inPoly = false;
        float pointX;
        float pointY;
        int j = poly.getNumPoints() - 1;
        for (int i = 0; i < poly.getNumPoints(); i++)
        {
            pointX = (float) poly.getX(i);
            float prevX = (float) poly.getX(j);
            pointY = (float) poly.getY(i);
            float prevY = (float) poly.getY(j);
            if ((pointY > y) != (prevY > y))
                if (x < (prevX - pointX) * (y - pointY) / (prevY - pointY) + pointX)
                    inPoly = !inPoly;
            j = i;
        }
        return inPoly;
    }

    private float transformX(float x, float y)
    {
        return transform[0] * x + transform[3] * y + transform[6];
    }

    private float transformY(float x, float y)
    {
        return transform[1] * x + transform[4] * y + transform[7];
    }

    private float transformZ(float x, float y)
    {
        return transform[2] * x + transform[5] * y + transform[8];
    }

    final float planeDistance(float[] hitPoint)
    {
        return VectorMath.dot3(plane, hitPoint) + plane[3];
    }

    /**
     * The normal comes from VectorMath.crossAtOffset on the transform and is normalised, so
     * planeDistance gives true distances. The offset is minus the normal's dot with the origin
     * column, so the origin lies on the plane.
     */
    final void normalizePlane()
    {
        VectorMath.crossAtOffset(transform, transform, plane);
        VectorMath.normalize3(plane);
        plane[3] = -VectorMath.dotProductAt(plane, 0, transform, 6);
    }

    /**
     * numStrips is how many strip-plus-gap widths fit after one leading gap, and spacing spreads
     * the leftover evenly. Width 10, gap 1 and stripWidth 2 give 3 strips with spacing 9/3 - 2 =
     * 1, so the strips sit at x 1-3, 4-6 and 7-9. outline.clip is applied with each strip in turn,
     * so later strips see the outline already changed by earlier ones.
     */
    final void addStrips(float stripHeight, float stripWidth, float gap, float baseY)
    {
        int numStrips = (int) ((width - gap) / (stripWidth + gap));
        // If no strip fits, numStrips is 0 and spacing becomes an infinite or NaN float, but the
        // loop then never runs.
        float spacing = (width - gap) / numStrips - stripWidth;
        float x = spacing;
        for (int i = 0; i < numStrips; i++)
        {
            Polygon strip = new Outline();
            strip.addPoint(x, baseY);
            strip.addPoint(x + stripWidth, baseY);
            strip.addPoint(x + stripWidth, this.height + baseY + 1);
            // The strip's top is baseY + stripHeight except for a sliver 0.0001 wide at its right
            // edge, which rises to height + baseY + 1.
            strip.addPoint(x + stripWidth - 0.0001, baseY + stripHeight);
            strip.addPoint(x, baseY + stripHeight);
            outline = outline.clip(strip);
            x += spacing + stripWidth;
        }
    }

    final void transformPoint(float x, float y, float[] destination)
    {
        destination[0] = transformX(x, y);
        destination[1] = transformY(x, y);
        destination[2] = transformZ(x, y);
    }

    /**
     * For each inner polygon, the particle count is the area / 2, truncated, so an area of 9 gives
     * 4. All particles of one inner polygon share one random velocity, with each component between
     * -2 and 2.
     */
    final void emitParticles(Polygon polygon, float fadeFactor)
    {
        int numPolys = polygon.getNumInnerPoly();
        for (int i = 0; i < numPolys; i++)
        {
            Polygon subPolygon = polygon.getInnerPoly(i);
            int numParticles = (int) (subPolygon.getArea() / 2.0);
            Bounds bounds = subPolygon.getBounds();
            float[] randomVel =
            {
                    VectorMath.randomFloatInRange(-2, 2),
                    VectorMath.randomFloatInRange(-2, 2),
                    VectorMath.randomFloatInRange(-2, 2)
            };
            for (int j = 0; j < numParticles; j++)
            {
                boolean done;
                float x;
                float y;
                // Rejection sampling in the bounding box: attempts counts 5 down to 0, so at most
                // 5 points are tried. A particle whose 5 tries all miss the polygon is skipped, so
                // the count is only an upper bound.
                int attempts = 5;
                do
                {
                    x = VectorMath.randomFloatInRange((float) bounds.minX, (float) bounds.getMaxX());
                    y = VectorMath.randomFloatInRange((float) bounds.minY, (float) bounds.getMaxY());
                    done = pointInPolygon(subPolygon, x, y);
                } while (--attempts > 0 && !done);
                if (done)
                {
                    // transformPoint writes into the shared Terrain.scratchPoint, which
                    // Debris.spawn then reads. The next particle overwrites the same buffer.
                    transformPoint(x, y, Terrain.scratchPoint);
                    // The fade flag is drawn separately for each particle by comparing
                    // VectorMath.randomFloat() with fadeFactor.
                    Debris.spawn(Terrain.scratchPoint, randomVel, 5, VectorMath.randomFloat() < fadeFactor);
                }
            }
        }
    }

    /**
     * Each inner polygon of n points needs n - 2 triangles (3n - 6 indices) and n vertices of 5
     * floats: world x, y, z, then u = x * scale and v = (y - 1) * scale. Edge and fill each get
     * their own copy of the vertices, which is why a single shared buffer reserves twice the
     * space.
     */
    final void fillBuffers(VertexBuffer fill, float fillTexScale, VertexBuffer edge, float edgeTexScale)
    {
        int outlineSize = outline.getNumInnerPoly();
        for (int i = 0; i < outlineSize; i++)
        {
            Polygon polygon = outline.getInnerPoly(i);
            int outlineLength = polygon.getNumPoints();
            int numIndices = (outlineLength - 2) * 3;
            if (fill == edge)
            {
                fill.ensureVertexCapacity(outlineLength * 5 * 2); // 5 == numcomponents
                fill.ensureIndexCapacity(numIndices * 2);
            }
            else
            {
                fill.ensureVertexCapacity(outlineLength * 5);
                edge.ensureVertexCapacity(outlineLength * 5);
                fill.ensureIndexCapacity(numIndices);  // 3 == number of vertices to form a polygon (just a triangle)
                edge.ensureIndexCapacity(numIndices);
            }
            float[] sourceX = new float[outlineLength];
            float[] sourceY = new float[outlineLength];
            int[][] temp = new int[outlineLength - 2][3];
            // New edge vertices start at the count already in the buffer. Indices are later cast
            // to short, so every vertex number must stay at or below 32767.
            int edgeBaseIndex = edge.vertexBuffer.position() / 5;    // 5 == num components
            for (int j = 0; j < outlineLength; j++)
            {
                sourceX[j] = (float) polygon.getX(j);
                sourceY[j] = (float) polygon.getY(j);
                edge.vertexBuffer.put(transformX(sourceX[j], sourceY[j]));
                edge.vertexBuffer.put(transformY(sourceX[j], sourceY[j]));
                edge.vertexBuffer.put(transformZ(sourceX[j], sourceY[j]));
                edge.vertexBuffer.put(sourceX[j] * edgeTexScale);
                edge.vertexBuffer.put((sourceY[j] - 1) * edgeTexScale);
            }
            // This is read after the edge vertices are written, so when fill and edge are the same
            // buffer, the fill copy starts n vertices later. With an empty buffer and n = 4, edge
            // uses vertices 0-3, fill uses 4-7, and indexOffset is 4.
            int baseIndex = fill.vertexBuffer.position() / 5;
            for (int j = 0; j < outlineLength; j++)
            {
                fill.vertexBuffer.put(transformX(sourceX[j], sourceY[j]));
                fill.vertexBuffer.put(transformY(sourceX[j], sourceY[j]));
                fill.vertexBuffer.put(transformZ(sourceX[j], sourceY[j]));
                fill.vertexBuffer.put(sourceX[j] * fillTexScale);
                fill.vertexBuffer.put((sourceY[j] - 1) * fillTexScale);
            }

            // The edge indices are written from temp unchanged, with edgeBaseIndex passed in. Only
            // the first remaining rows of temp are used.
            int remaining = TerrainChunk.triangulate(sourceX, sourceY, temp, edgeBaseIndex);
            for (int j = 0; j < remaining; j++)
            {
                edge.indexBuffer.put((short) temp[j][0]);
                edge.indexBuffer.put((short) temp[j][1]);
                edge.indexBuffer.put((short) temp[j][2]);
            }

            int indexOffset = baseIndex - edgeBaseIndex;
            for (int j = 0; j < remaining; j++)
            {
                // Adding indexOffset moves each triangle onto the fill copy. Writing corners 0, 2,
                // 1 reverses the winding, so fill triangles face the opposite way from the edge
                // triangles.
                fill.indexBuffer.put((short) (temp[j][0] + indexOffset));
                fill.indexBuffer.put((short) (temp[j][2] + indexOffset));
                fill.indexBuffer.put((short) (temp[j][1] + indexOffset));
            }
        }
    }

    /**
     * Subtracts the origin and dots the result with the two axis columns to get local x and y. The
     * component along the normal is dropped.
     */
    final void projectToPlane(float[] position, float[] destination)
    {
        float dx = position[0] - transform[6];
        float dy = position[1] - transform[7];
        float dz = position[2] - transform[8];
        destination[0] = VectorMath.dotWithComponents(transform, 0, dx, dy, dz);
        destination[1] = VectorMath.dotWithComponents(transform, 3, dx, dy, dz);
    }

    /**
     * True if the point lies inside any inner polygon of the outline, each tested on its own with
     * the even-odd rule. The loop stops at the first hit.
     */
    final boolean containsPoint(float x, float y)
    {
        boolean contains = false;
        int outlineSize = outline.getNumInnerPoly();
        for (int i = 0; i < outlineSize; i++)
        {
            Polygon polygon = outline.getInnerPoly(i);
            if (pointInPolygon(polygon, x, y))
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public final boolean hasOutline()
    {
        return outline != null;
    }

    /**
     * Uses the same projection as projectToPlane, but through the shared Terrain.scratchPoint,
     * which it overwrites. A surface with no outline contains no point.
     */
    final boolean containsWorldPoint(float[] worldPosition)
    {
        if (outline != null)
        {
            Terrain.scratchPoint[0] = worldPosition[0] - transform[6];
            Terrain.scratchPoint[1] = worldPosition[1] - transform[7];
            Terrain.scratchPoint[2] = worldPosition[2] - transform[8];
            float x = VectorMath.dot3(transform, Terrain.scratchPoint);
            float y = VectorMath.dotProductAt(transform, 3, Terrain.scratchPoint, 0);
            return containsPoint(x, y);
        }
        return false;
    }

    /**
     * Returns only the local x of the projection. It also overwrites Terrain.scratchPoint and does
     * not depend on the outline.
     */
    final float localX(float[] worldPosition)
    {
        Terrain.scratchPoint[0] = worldPosition[0] - transform[6];
        Terrain.scratchPoint[1] = worldPosition[1] - transform[7];
        Terrain.scratchPoint[2] = worldPosition[2] - transform[8];
        return VectorMath.dot3(transform, Terrain.scratchPoint);
    }
}
