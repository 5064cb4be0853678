package org.calretra.gunship;

import android.util.FloatMath;

public final class ShapeData {
    final float depth;
    final float dragCoefficient;
    final int layers;
    final float lift;
    final TerrainChunk mesh;
    final float height;
    final float mass;
    final Texture normalMap;
    final float rampHeight;
    final float rampX;
    final float radius;
    final int segments;
    final float speed;
    final float spin;
    final Texture texture;
    final float width;

    /**
     * The trailing byte is ignored. It only gives this package-visible constructor a signature
     * distinct from the private one.
     */
    ShapeData(float width, float height, float depth, float mass, float spin, float speed, float lift, float rampHeight, int layers, TerrainChunk mesh, Texture texture, Texture normalMap, int segments, float rampX, byte marker) {
        this(width, height, depth, mass, spin, speed, lift, rampHeight, layers, mesh, texture, normalMap, segments, rampX);
    }

    private ShapeData(float width, float height, float depth, float mass, float spin, float speed, float lift, float rampHeight, int layers, TerrainChunk mesh, Texture texture, Texture normalMap, int segments, float rampX) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.mass = mass;
        this.spin = spin;
        this.speed = speed;
        this.lift = lift;
        this.layers = layers;
        this.mesh = mesh;
        this.texture = texture;
        this.normalMap = normalMap;
        // radius = sqrt((height/2)² + width²). Width 4 and height 6 give 5.
        this.radius = FloatMath.sqrt(((height / 2.0f) * (height / 2.0f)) + (width * width));
        this.segments = segments;
        this.rampHeight = rampHeight;
        this.rampX = rampX;
        // Every shape gets the same drag of 0.045.
        this.dragCoefficient = 0.045f;
    }

    public final float diagonal() {
        // √2 times half the width, so width 2 gives about 1.414.
        return 1.4142135f * (this.width / 2.0f);
    }

    public final boolean isSpecial() {
        // Compares by identity against the two shared vehicle types.
        return this == VerletVehicle.apcType || this == VerletVehicle.tankType;
    }
}
