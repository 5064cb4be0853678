/*
 * An interface with no methods, usable only as a type marker.
 */
package org.calretra.gunship;

public interface GameCallback {

}
