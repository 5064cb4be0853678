package org.calretra.gunship;

/**
 * The pool narrows its fields: gridX/gridY to short, rotation/kind to byte. Wider values wrap.
 */
final class Particle {

	int lifetime;
	short gridX;
    short gridY;
    byte rotation;
    byte kind;
    float timer;
    
}
