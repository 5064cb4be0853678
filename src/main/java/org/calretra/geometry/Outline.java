/*
 * Stores a polygon as flat coordinate arrays and hands subtraction and intersection to JTS.
 * Vertices arrive through add, which grows the arrays and opens the first part; only overlay opens
 * further parts, through startPart, when it copies JTS result polygons back. toGeometry turns each
 * part of three or more vertices into a JTS shell and the overlay runs on those. overlay then
 * builds a fresh Outline from the exterior rings, turned to match this polygon's winding. Area,
 * bounds and per-part access read the same arrays through partStart and partEnd.
 */
package org.calretra.geometry;

import java.util.Arrays;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;

/**
 * Polygon kept as one run of vertices split into parts: part i holds the vertices from
 * starts[i] up to starts[i + 1] (or the end). The boolean operations are done by JTS.
 */
public final class Outline extends Polygon
{
    private static final GeometryFactory factory = new GeometryFactory();

    /**
     * Parallel coordinate arrays: only the first count entries are vertices. When full they
     * double, from 8 to 16 to 32.
     */
    private double[] xs = new double[8];
    private double[] ys = new double[8];
    private int count;
    /**
     * starts[0] stays 0, so the first part begins at vertex 0 without startPart. parts is 0 until
     * the first add and 1 from then on, unless startPart opens more.
     */
    private int[] starts = new int[1];
    private int parts;

    public Outline()
    {
    }

    @Override
    public void add(double x, double y)
    {
        if (parts == 0)
            parts = 1;
        // Full arrays double; since they start at length 8, count * 2 is never 0.
        if (count == xs.length)
        {
            xs = Arrays.copyOf(xs, count * 2);
            ys = Arrays.copyOf(ys, count * 2);
        }
        xs[count] = x;
        ys[count] = y;
        count++;
    }

    /** Starts a new, empty part; the next add goes into it. */
    private void startPart()
    {
        // starts grows by doubling like the vertex arrays. The new part begins at the current
        // count, so a part opened with no add after it is empty.
        if (parts == starts.length)
            starts = Arrays.copyOf(starts, parts * 2);
        starts[parts++] = count;
    }

    @Override
    public Polygon subtract(Polygon other)
    {
        return overlay(other, OverlayNG.DIFFERENCE);
    }

    @Override
    public Polygon intersect(Polygon other)
    {
        return overlay(other, OverlayNG.INTERSECTION);
    }

    @Override
    public int getPartCount()
    {
        return parts;
    }

    @Override
    public Polygon getPart(int i)
    {
        // With one part the polygon itself is the part, not a copy, so adding to the returned
        // polygon changes this one.
        if (parts == 1)
            return this;
        // Otherwise the part's vertices are copied into a new Outline of one part.
        Outline part = new Outline();
        for (int j = partStart(i); j < partEnd(i); j++)
            part.add(xs[j], ys[j]);
        return part;
    }

    @Override
    public int getPointCount()
    {
        return count;
    }

    @Override
    public double getX(int i)
    {
        return xs[i];
    }

    @Override
    public double getY(int i)
    {
        return ys[i];
    }

    @Override
    public double getArea()
    {
        double area = 0;
        // Each part's area is made positive before summing, so parts wound either way add up
        // rather than cancel: a counterclockwise unit square plus the same square clockwise gives
        // 2, not 0.
        for (int i = 0; i < parts; i++)
            area += Math.abs(signedArea(this, partStart(i), partEnd(i)));
        return area;
    }

    @Override
    public boolean isEmpty()
    {
        return count == 0;
    }

    @Override
    public Bounds getBounds()
    {
        // With no vertices the loop does not run and the box keeps the infinities, with min above
        // max.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++)
        {
            minX = Math.min(minX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxX = Math.max(maxX, xs[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        return new Bounds(minX, minY, maxX, maxY);
    }

    private int partStart(int i)
    {
        return starts[i];
    }

    private int partEnd(int i)
    {
        // The last part has no next start and runs to count.
        return i + 1 < parts ? starts[i + 1] : count;
    }

    // Shoelace sum over vertices from..to-1 of p; positive when they run counterclockwise.
    private static double signedArea(Polygon p, int from, int to)
    {
        double sum = 0;
        // j trails i by one vertex and starts at the last, so the closing edge is counted. Unit
        // square (0,0), (1,0), (1,1), (0,1): only the edge from (1,1) to (0,1) adds, (1 - 0) * (1
        // + 1) = 2, and the result is 1.
        for (int i = from, j = to - 1; i < to; j = i++)
            sum += (p.getX(j) - p.getX(i)) * (p.getY(j) + p.getY(i));
        return sum / 2;
    }

    /**
     * Runs a JTS overlay and turns its polygons back into parts. The parts keep the winding of
     * this polygon's first part, so surfaces cut later face the same way as fresh ones. Only
     * the outer ring of each result is kept: the cutting shapes reach past the outline, so no
     * result encloses a hole.
     */
    private Polygon overlay(Polygon other, int opCode)
    {
        Geometry result = OverlayNGRobust.overlay(toGeometry(this), toGeometry(other), opCode);
        // An empty polygon counts as counterclockwise. Only the first part's winding is looked at.
        boolean counterclockwise = parts == 0 || signedArea(this, partStart(0), partEnd(0)) >= 0;
        Outline out = new Outline();
        for (int g = 0; g < result.getNumGeometries(); g++)
        {
            Geometry piece = result.getGeometryN(g);
            if (!(piece instanceof org.locationtech.jts.geom.Polygon) || piece.isEmpty())
                continue;
            Coordinate[] ring = ((org.locationtech.jts.geom.Polygon) piece).getExteriorRing().getCoordinates();
            // JTS closes a ring by repeating its first vertex; the parts here close implicitly.
            int n = ring.length - 1;
            double area = 0;
            // The same shoelace sum without the halving, as only its sign is used.
            for (int i = 0, j = n - 1; i < n; j = i++)
                area += (ring[j].x - ring[i].x) * (ring[j].y + ring[i].y);
            // A ring whose winding differs from this polygon's is copied back to front.
            boolean reverse = (area >= 0) != counterclockwise;
            // The first ring fills the part that the first add opens; every later ring starts a
            // new part.
            if (out.count > 0)
                out.startPart();
            for (int i = 0; i < n; i++)
            {
                Coordinate c = ring[reverse ? n - 1 - i : i];
                out.add(c.x, c.y);
            }
        }
        // When JTS returns nothing, out has no vertices and no parts.
        return out;
    }

    private static Geometry toGeometry(Polygon polygon)
    {
        int partCount = polygon.getPartCount();
        org.locationtech.jts.geom.Polygon[] pieces = new org.locationtech.jts.geom.Polygon[partCount];
        int used = 0;
        for (int i = 0; i < partCount; i++)
        {
            Polygon part = polygon.getPart(i);
            int n = part.getPointCount();
            // A part needs three vertices to enclose any area.
            if (n < 3)
                continue;
            // JTS wants closed rings, so the first vertex is repeated at the end.
            Coordinate[] ring = new Coordinate[n + 1];
            for (int j = 0; j < n; j++)
                ring[j] = new Coordinate(part.getX(j), part.getY(j));
            ring[n] = ring[0];
            LinearRing shell = factory.createLinearRing(ring);
            pieces[used++] = factory.createPolygon(shell);
        }
        // A single usable part becomes a plain JTS polygon. No usable part, or several, becomes a
        // multipolygon, which is empty in the first case.
        if (used == 1)
            return pieces[0];
        return factory.createMultiPolygon(Arrays.copyOf(pieces, used));
    }
}
