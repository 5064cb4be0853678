/*
 * Holds one particle entry's size, index and time as plain fields.
 */
package org.calretra.gunship;

final class ParticleSlot {

	float size;
	int index;
	float time;
}
