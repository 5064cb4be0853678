package org.calretra.gunship;

class Lens extends Unit
{
    int index;

    /**
     * Delegates to Game.sampler using the default object colour.
     */
    @Override
    final float computeValue(float[] position)
    {
        return Game.sampler.drawTransformed(position, ObjectModel.defaultColor);
    }
}
