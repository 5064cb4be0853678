package org.calretra.gunship;

class Lens extends Unit
{
    int index;

    /**
     * Delegates to Game.flareGlowBox using the default object colour.
     */
    @Override
    final float computeValue(float[] position)
    {
        return Game.flareGlowBox.drawTransformed(position, ObjectModel.defaultColor);
    }
}
