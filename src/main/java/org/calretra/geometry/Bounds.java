/*
 * Holds the box that Outline.getBounds computes; the constructor is package-private, so only
 * geometry code makes one. minX and minY are public fields, and the maxima are read through
 * getters.
 */
package org.calretra.geometry;

/**
 * Axis-aligned box given by its lowest and highest corners.
 */
public final class Bounds
{
    public final double minX;
    public final double minY;
    private final double maxX;
    private final double maxY;

    Bounds(double minX, double minY, double maxX, double maxY)
    {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public double getMaxX()
    {
        return maxX;
    }

    public double getMaxY()
    {
        return maxY;
    }
}
