/*
 * Mutable pair of floats, x and y, set on construction.
 */
package org.calretra.gunship;

final class Vec2 {
    float x;
    float y;
    
	Vec2(float x, float y) {
		super();
		this.x = x;
		this.y = y;
	}
	
}
