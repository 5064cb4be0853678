/*
 * Keeps a point's current and previous positions and derives its per-step motion from them, scaled
 * by Game.timeStep. Both arrays are final and are changed in place. The scaled forms divide by the
 * step, so Game.timeStep must not be zero.
 */
package org.calretra.gunship;

final class VerletPoint
{
    /**
     * Three coordinates each; what is stored in current and previous decides every result here.
     */
    final float[] current = new float[3];
    final float[] previous = new float[3];

    final float scaledDistanceSquared()
    {
        // Squared length of (current - previous) / Game.timeStep. Example: a step of 0.1 in x with
        // timeStep 0.05 gives 4.
        final float deltaX = (current[0] - previous[0]) / Game.timeStep;
        final float deltaY = (current[1] - previous[1]) / Game.timeStep;
        final float deltaZ = (current[2] - previous[2]) / Game.timeStep;
        return (deltaX*deltaX) +
                (deltaY*deltaY) +
                (deltaZ*deltaZ);
    }

    final void differenceInto(float[] differenceVector)
    {
        // Gives current minus previous.
        VectorMath.subtract3(previous, current, differenceVector);
    }

    /**
     * Puts the difference between the current position and the previous position,
     * divided by the time step, into the provided difference vector
     */
    final void scaledDifferenceInto(float[] differenceVector)
    {
        differenceInto(differenceVector);
        // Scaling by 1 / timeStep multiplies each component; with a step of 0.05 that is a factor
        // of 20.
        VectorMath.scale3D(differenceVector, 1.0f/Game.timeStep);
    }
}
