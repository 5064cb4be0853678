/*
 * A single check for whether the implementer is ready.
 */
package org.calretra.gunship;

interface Readiness {
	public boolean isReady();
}
