package org.calretra.gunship;

import java.util.ArrayList;
import java.util.List;

/**
 * Column prop at a ground point with five copies of one environment sprite around it. updateAll
 * removes it once position[2] rises above the terrain height there.
 */
final class Explosion implements Extent {
    public static List all = new ArrayList(30);
    private float depth = 0.0f;
    DistanceField[] parts;
    float[] position = new float[3];
    float scale = 1.0f;

    private Explosion() {
    }

    static final Explosion create(float x, float y) {
        Explosion explosion = new Explosion();
        explosion.position[0] = x;
        explosion.position[1] = y;
        explosion.scale = VectorMath.randomFloatInRange(1.3f, 2.5f);
        // The sprites scatter around a centre one scale unit above the terrain.
        explosion.position[2] = TerrainMap.sampleHeight(x, y) + explosion.scale;
        all.add(explosion);
        Game.objects.add(explosion);
        float spread = explosion.scale * 0.18f;
        Box template = LevelControl.pickRandomEnvironment();
        explosion.parts = new DistanceField[5];
        for (int i = 0; i < 5; i++) {
            DistanceField sprite = new DistanceField(template);
            VectorMath.randomDirection(sprite.position);
            // Doubling z stretches the scatter vertically.
            sprite.position[2] = sprite.position[2] * 2.0f;
            // Turns the direction into a position: centre plus direction times spread, where
            // spread is 0.18 × scale (0.36 at scale 2).
            VectorMath.addScaledFrom(explosion.position, sprite.position, spread, sprite.position);
            explosion.parts[i] = sprite;
            Game.sprites.add(sprite);
        }
        // Leaves z at terrain height minus 0.1, just below the ground.
        explosion.position[2] = explosion.position[2] - (explosion.scale + 0.1f);
        return explosion;
    }

    static final void updateAll() {
        // The loop runs backwards so removals do not skip entries.
        for (int size = all.size() - 1; size >= 0; size--) {
            Explosion explosion = (Explosion) all.get(size);
            if (explosion.position[2] > TerrainMap.sampleHeight(explosion.position[0], explosion.position[1])) {
                all.remove(explosion);
                for (DistanceField sprite : explosion.parts) {
                    Game.sprites.remove(sprite);
                }
                Game.objects.remove(explosion);
                // Sparks appear at ground height plus half a soldier's height.
                Game.sparkPool.spawn(explosion.position[0], explosion.position[1], TerrainMap.sampleHeight(explosion.position[0], explosion.position[1]) + (Game.defaultSoldierSprite.height / 2.0f), 2.0f);
            }
        }
    }

    @Override
    public final float render() {
        // Index 10 of the shared 4x4 matrix is its z scale. It is reset to 1 afterwards so other
        // users still see the identity.
        ObjectModel.identityMatrix[10] = this.scale;
        ObjectModel.setTranslation(ObjectModel.identityMatrix, this.position[0], this.position[1], this.position[2]);
        float result = ObjectModel.drawWithMatrix(Game.columnMesh, Game.skyTexture, Shader.transparencyShader, ObjectModel.identityMatrix);
        ObjectModel.identityMatrix[10] = 1.0f;
        return result;
    }

    @Override
    public final float getDepth() {
        return this.depth;
    }
}
