/*
 * Immutable per-type vehicle data: size, health, physics, model and textures, capacity and range,
 * plus a derived wheelbase and a fixed damage value. The radius and amphibious checks only read
 * it.
 */
package org.calretra.gunship;

import android.util.FloatMath;

public final class ShapeData {
    final float height;
    final float damage;
    final int xpValue;
    final float traction;
    final TerrainChunk model;
    final float width;
    final float maxHealth;
    final Texture damagedTexture;
    final float turnRate;
    final float range;
    final float wheelbase;
    final int capacity;
    final float engineForce;
    final float mass;
    final Texture texture;
    final float length;

    /**
     * The trailing byte is ignored; every argument before it is passed on unchanged.
     */
    ShapeData(float length, float width, float height, float maxHealth, float mass, float engineForce, float traction, float turnRate, int xpValue, TerrainChunk model, Texture texture, Texture damagedTexture, int capacity, float range, byte marker) {
        this(length, width, height, maxHealth, mass, engineForce, traction, turnRate, xpValue, model, texture, damagedTexture, capacity, range);
    }

    private ShapeData(float length, float width, float height, float maxHealth, float mass, float engineForce, float traction, float turnRate, int xpValue, TerrainChunk model, Texture texture, Texture damagedTexture, int capacity, float range) {
        this.length = length;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.mass = mass;
        this.engineForce = engineForce;
        this.traction = traction;
        this.xpValue = xpValue;
        this.model = model;
        this.texture = texture;
        this.damagedTexture = damagedTexture;
        // wheelbase = sqrt((width/2)² + length²). Length 4 and width 6 give 5.
        this.wheelbase = FloatMath.sqrt(((width / 2.0f) * (width / 2.0f)) + (length * length));
        this.capacity = capacity;
        this.turnRate = turnRate;
        this.range = range;
        // Every shape does the same damage of 0.045 per hit.
        this.damage = 0.045f;
    }

    /**
     * Uses only length, so a wide, short vehicle gets the same radius as a narrow one of equal
     * length.
     */
    public final float radius() {
        // √2 times half the length, so length 2 gives about 1.414.
        return 1.4142135f * (this.length / 2.0f);
    }

    /**
     * Compares by identity, so only the two shared instances apcType and tankType count; a
     * separate ShapeData with equal values does not.
     */
    public final boolean isAmphibious() {
        return this == VerletVehicle.apcType || this == VerletVehicle.tankType;
    }
}
