package org.calretra.gunship;

/**
 * The pool narrows its fields: gridX/gridY to short, layer/direction to byte. Wider values wrap.
 */
final class Particle {

	int cost;
	short gridX;
    short gridY;
    byte layer;
    byte direction;
    float priority;
    
}
