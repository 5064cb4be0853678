/*
 * Shares text textures keyed by the same Paint instance and equal text, keeping at most five in a
 * static list. obtain hands out a cached texture or renders a new one, counting references, and
 * evicts the least recently used entry when the list is full. A texture is freed only once it is
 * out of the list and every holder has called release.
 */
package org.calretra.gunship;

import android.graphics.Paint;

import java.util.ArrayList;

public final class CachedTextTexture extends Texture {
    private static ArrayList cache = new ArrayList(5);
    /**
     * Bumped on each obtain call; each entry's lastUsed keeps this stamp so eviction can find the
     * oldest.
     */
    private static int useCounter = 0;
    private int lastUsed;
    private Paint paint;
    private int refCount = 1;
    private String text;

    private CachedTextTexture(Paint paint, String text) {
        super(TextSprite.renderText(paint, text, 0.0f));
        this.paint = paint;
        this.text = text;
    }

    public static CachedTextTexture obtain(Paint paint, String text) {
        int i;
        useCounter++;
        for (i = cache.size() - 1; i >= 0; i--) {
            CachedTextTexture cached = (CachedTextTexture) cache.get(i);
            // Paint is compared by identity, so an equal but separate Paint renders a new texture.
            if (cached.paint == paint && cached.text.equals(text)) {
                cached.refCount++;
                cached.lastUsed = useCounter;
                return cached;
            }
        }
        CachedTextTexture created = new CachedTextTexture(paint, text);
        created.lastUsed = useCounter;
        i = cache.size();
        if (i >= 5) {
            // Evict the least recently used entry
            int oldestIndex = 0;
            int oldestUse = Integer.MAX_VALUE;
            for (int index = 0; index < i; index++) {
                CachedTextTexture candidate = (CachedTextTexture) cache.get(index);
                if (candidate.lastUsed < oldestUse) {
                    oldestIndex = index;
                    oldestUse = candidate.lastUsed;
                }
            }
            uncache(oldestIndex);
            cache.add(created);
        } else {
            cache.add(created);
        }
        return created;
    }

    public static void clearCache() {
        for (int i = cache.size() - 1; i >= 0; i--) {
            uncache(i);
        }
    }

    private static void uncache(int index) {
        CachedTextTexture removed = (CachedTextTexture) cache.remove(index);
        // A texture that is still held is left alone. Once uncached, its holders' last release
        // frees it.
        if (removed.refCount <= 0) {
            removed.release();
        }
    }

    @Override
    final void release() {
        this.refCount--;
        // The membership check keeps a cached texture alive at zero references so a later obtain
        // can still reuse it.
        if (this.refCount <= 0 && !cache.contains(this)) {
            super.release();
        }
    }
}
