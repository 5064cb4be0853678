/*
 * Defines the shape contract that Outline implements. Vertices are added one at a time, read back
 * by a flat index across all parts, and combined by subtract and intersect. The final methods at
 * the end are other names that forward to the abstract ones.
 */
package org.calretra.geometry;

/**
 * A shape made of parts, each a simple polygon without holes, with double coordinates. The
 * boolean operations return a new polygon and leave both operands as they are.
 */
public abstract class Polygon
{
    /** Appends a vertex to the last part, starting the first part if there is none. */
    public abstract void add(double x, double y);

    /** This minus other. */
    public abstract Polygon subtract(Polygon other);

    /** The area this and other share. */
    public abstract Polygon intersect(Polygon other);

    public abstract int getPartCount();

    /** Part i as a polygon of one part. A polygon of one part returns itself. */
    public abstract Polygon getPart(int i);

    /** Vertices of all parts, part after part. A part's vertices run around its outline. */
    public abstract int getPointCount();

    public abstract double getX(int i);

    public abstract double getY(int i);

    /** Sum of the areas of the parts, never negative. */
    public abstract double getArea();

    /** True when no vertex is left. */
    public abstract boolean isEmpty();

    /** Smallest box holding every vertex. */
    public abstract Bounds getBounds();

    /**
     * Forwarders: each only calls its abstract counterpart, so overriding that counterpart changes
     * them too.
     */
    public final void addPoint(double x, double y)
    {
        add(x, y);
    }

    /**
     * clip removes other from this; it is subtract, not intersect.
     */
    public final Polygon clip(Polygon other)
    {
        return subtract(other);
    }

    public final int getNumInnerPoly()
    {
        return getPartCount();
    }

    public final Polygon getInnerPoly(int i)
    {
        return getPart(i);
    }

    public final int getNumPoints()
    {
        return getPointCount();
    }
}
