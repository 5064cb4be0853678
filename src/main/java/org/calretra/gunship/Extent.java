package org.calretra.gunship;

/**
 * Something drawn in the depth-sorted pass: render draws it and returns its depth key, and
 * getDepth returns the key of the last draw.
 */
public interface Extent
{
    public float render();

    public float getDepth();
}
