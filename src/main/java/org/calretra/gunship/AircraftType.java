/*
 * The two flyable aircraft; AircraftSelection picks weapons, orbit and name from this.
 */
package org.calretra.gunship;

public enum AircraftType {
   AIRCRAFT_AC130,
   AIRCRAFT_APACHE;
}
