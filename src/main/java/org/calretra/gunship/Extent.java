package org.calretra.gunship;

/**
 * Something with a width and a height; units are up to implementers.
 */
public interface Extent
{
    public float getWidth();

    public float getHeight();
}
