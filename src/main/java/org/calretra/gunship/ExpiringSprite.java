/*
 * Floating text sprites that rise and change scale over a fixed life, then remove themselves.
 * spawn takes a shared text texture and adds the sprite to both its own list and Game.objects;
 * update, run per frame, ages, moves and rescales each one. Expired or cleared sprites drop their
 * mesh and their texture reference.
 */
package org.calretra.gunship;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public final class ExpiringSprite extends Box {
    private static final List particles = new ArrayList(5);
    float invLife;
    float life;

    private ExpiringSprite(float x, float y, float z, float height, float width, Texture texture, float life) {
        super(x, y, z, width, height, 0.0f, Shader.transparencyShader, texture);
        this.life = life;
        this.invLife = 1.0f / life;
    }

    static final void spawn(float x, float y, float z, float height, Paint paint, String text, float life) {
        CachedTextTexture obtained = CachedTextTexture.obtain(paint, text);
        // Width keeps the texture's aspect ratio: a 100 by 20 texture at height 0.5 gets width
        // 2.5.
        ExpiringSprite expiringSprite = new ExpiringSprite(x, y, z, height, obtained.width * height / obtained.height, obtained, life);
        VectorMath.set3(expiringSprite.position, x, y, z);
        // Moves up along z at one unit per unit of Game.deltaTime.
        expiringSprite.velocity[2] = 1.0f;
        particles.add(expiringSprite);
        Game.objects.add(expiringSprite);
    }

    static final void update() {
        // The loop runs backwards so that removing the entry at index i does not skip the next
        // one.
        for (int i = particles.size() - 1; i >= 0; i--) {
            ExpiringSprite expiringSprite = (ExpiringSprite) particles.get(i);
            expiringSprite.life -= Game.deltaTime;
            float remaining;
            if (expiringSprite.life < 0.0f) {
                expiringSprite.release();
                particles.remove(i);
                Game.objects.remove(expiringSprite);
            } else {
                VectorMath.addScaled3D(expiringSprite.position, expiringSprite.velocity, Game.deltaTime);
                // Fraction of life left, from 1 down to 0: a life of 2 with 1.2 left gives 0.6,
                // which blends at (0.6 - 0.2) / 0.8 = 0.5. Only scaling[0] is changed.
                remaining = expiringSprite.life * expiringSprite.invLife;
                // Grow quickly at first, then shrink slowly towards the end of its life
                if (remaining < 0.2f) {
                    expiringSprite.scaling[0] = VectorMath.interpolate(0.1f, remaining / 0.2f, 1.0f);
                } else {
                    expiringSprite.scaling[0] = VectorMath.interpolate(1.0f, (remaining - 0.2f) / 0.8f, 0.8f);
                }
            }
        }
    }

    static final void clearAll() {
        for (ExpiringSprite expiringSprite : (List<ExpiringSprite>) particles) {
            expiringSprite.release();
            Game.objects.remove(expiringSprite);
        }
        particles.clear();
    }

    /**
     * Releasing the texture drops one reference in CachedTextTexture, so the shared bitmap is
     * freed only when no sprite holds it and it has left the cache.
     */
    private void release() {
        this.vertices.destroy();
        this.texture.release();
    }
}
