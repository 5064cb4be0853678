/*
 * Campaign map choices; ordinals are part of saved preference keys.
 */
package org.calretra.gunship;

public enum Theatre
{
    TUTORIAL,
    GRENADA,
    EUROPE,
    UKRAINE
}
