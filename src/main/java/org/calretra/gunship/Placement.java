/*
 * Supplies position and direction arrays, a scale and x/y offsets.
 */
package org.calretra.gunship;

interface Placement
{
    float[] getPosition();
    float[] getDirection();
    float getScale();
    float getOffsetX();
    float getOffsetY();
}
