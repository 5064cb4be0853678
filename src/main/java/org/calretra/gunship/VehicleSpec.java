/*
 * Holds the parameters used to build one Terrain block: material, tiles, footprint size, floor and
 * door counts, clearance, texture rotation and optional ramp strips. random chooses concrete with
 * probability 0.15 and otherwise derives everything from a picked ground type; of takes the
 * material and sizes from the caller.
 */
package org.calretra.gunship;

final class VehicleSpec {

	VehicleType type;
	TileSet appearance;
	float width;
	float depth;
	float radius;
	int segmentCount;
	int layerCount;
	float clearance;
	int spin;
	float rampX;
	float rampY;
	float lockDistance;
	float lockOffset;
	float drag = 0.0f;
	
	boolean ramped = false;
	
	private VehicleSpec() {
		this.type = LevelControl.pickGroundType();
		if (this.type == VehicleType.CONCRETE) {
			// Both materials get even sizes because the random integers are doubled.
			this.width = VectorMath.randomIntInRange(2, 3) * 2.0f;
			this.depth = VectorMath.randomIntInRange(2, 3) * 2.0f;
			this.radius = 0.8f;
		}
		else {
			this.width = VectorMath.randomIntInRange(3, 5) * 2.0f;
			this.depth = VectorMath.randomIntInRange(3, 5) * 2.0f;
			this.radius = VectorMath.randomIntInRange(1, 2);
		}
		this.appearance = LevelControl.buildTileSet(this.type);
		// Both constructors derive floors and height from radius; radius 2 gives two floors and
		// clearance 5.
		this.segmentCount = Math.round(this.radius);
		this.layerCount = VectorMath.randomIntInRange(1, 3);
		this.clearance = this.radius * 2.0f + 1.0f;
		this.spin = VectorMath.randomInt(Game.groundTextures.length);
	}
	
	private VehicleSpec(final VehicleType type, final float halfWidth,
					 	final float halfDepth, final float radius) {
		this.type = type;
		this.appearance = LevelControl.buildTileSet(this.type);
		// Arguments are half sizes, so they are doubled here.
		this.width = halfWidth * 2.0f;
		this.depth = halfDepth * 2.0f;
		this.radius = radius;
		this.segmentCount = Math.round(this.radius);
		this.layerCount = VectorMath.randomIntInRange(1, 3);
		this.clearance = this.radius * 2.0f + 1.0f;
		this.spin = VectorMath.randomInt(Game.groundTextures.length);
	}
	
	public final static VehicleSpec random() {
		VehicleSpec result;
		if (VectorMath.randomFloat() < 0.15) {
			result = new VehicleSpec(VehicleType.CONCRETE, 
									 VectorMath.randomIntInRange(3, 5),
									 VectorMath.randomIntInRange(3, 5),
									 VectorMath.randomIntInRange(2, 3));
			result.layerCount = 5;
			result.segmentCount = 1;
			// The lock distance sits 1.75 below the clearance; radius 2 gives 5 - 1.75 = 3.25.
			result.makeRamp(result.clearance - 0.25f - 1.5f);
			result.spin = 1;
		} else {
			result = new VehicleSpec();
		}
		return result;
	}
	
	public final static VehicleSpec of(final VehicleType type, final float halfWidth,
								       final float halfDepth, final float radius) {
		return new VehicleSpec(type, halfWidth, halfDepth, radius);
	}

	final void makeRamp(final float lockDistance) {
		this.ramped = true;
		this.rampX = 1.5f;
		this.rampY = 1.5f;
		this.lockDistance = lockDistance;
		this.lockOffset = 0.25f;
	}

}
