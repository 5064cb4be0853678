/*
 * Renders a Paint-drawn string into a bitmap texture and shows it as a screen-space quad.
 * renderText makes the bitmap, as one line or as several split lines; setText reloads the texture
 * and rebuilds the quad when the text changes, placing it from normalized x and y and the paint's
 * alignment. The constructor forces one setText so a new sprite is sized at once.
 */
package org.calretra.gunship;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class TextSprite extends TextBaseSprite {
    /**
     * Reused by every renderText call to hold measured bounds.
     */
    private static Rect bounds = new Rect();
    private Paint paint;
    private String text = "";

    public TextSprite(float x, float y, Paint paint, Shader shader, String text, float scale, float verticalScale) {
        super.init();
        TerrainChunk terrainChunk = new TerrainChunk();
        this.paint = paint;
        this.text = text;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.texture = new Texture(renderText(this.paint, this.text, this.scale));
        setup(terrainChunk, shader);
        this.visible = true;
        // scale is passed on as the horizontal scale, while rendering keeps using this.scale.
        setText(text, scale, verticalScale, true);
    }

    // A non-zero scale lays the text out over several lines split at '\n'
    public static final Bitmap renderText(Paint paint, String text, float scale) {
        if (scale != 0.0f) {
            String[] lines = text.split("\n");
            int maxRight = 0;
            for (int i = 0; i < lines.length; i++) {
                paint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
                maxRight = Math.max(maxRight, bounds.right);
            }
            float fontSpacing = paint.getFontSpacing();
            // Width is the widest line's right edge plus 10 pixels; height is line count times
            // spacing plus 10, so three lines at spacing 20 give 70.
            Bitmap bitmap = Bitmap.createBitmap(maxRight + 10, (int) (lines.length * fontSpacing) + 10, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(0, 255, 255, 255);
            // Anchor x for drawText, which places text around this point by the paint's alignment:
            // centre, right edge or left edge.
            int textX = paint.getTextAlign() == Paint.Align.CENTER ? canvas.getWidth() / 2 : paint.getTextAlign() == Paint.Align.RIGHT ? canvas.getWidth() : 0;
            // Line i's baseline is the first line's height plus i spacings.
            paint.getTextBounds(lines[0], 0, lines[0].length(), bounds);
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], textX, bounds.height() + i * fontSpacing, paint);
            }
            return bitmap;
        }
        paint.getTextBounds(text, 0, text.length(), bounds);
        Bitmap bitmap = Bitmap.createBitmap(bounds.right + 10, bounds.height() + 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 255, 255, 255);
        int textX = paint.getTextAlign() == Paint.Align.CENTER ? canvas.getWidth() / 2 : paint.getTextAlign() == Paint.Align.RIGHT ? canvas.getWidth() : 0;
        // The baseline sits at -bounds.top, putting the glyph top at row 0 and leaving 10 pixels
        // below: top -15 and bottom 5 give height 30 and baseline 15.
        canvas.drawText(text, textX, bitmap.getHeight() - (bounds.bottom + 10), paint);
        return bitmap;
    }

    public final void setText(String text, float horizontalScale, float verticalScale, boolean force) {
        // Re-renders only when the text differs or force is set, avoiding a bitmap rebuild on
        // every call.
        if (this.text.compareTo(text) != 0 || force) {
            this.text = text;
            Bitmap bitmap = renderText(this.paint, this.text, this.scale);
            this.texture.loadBitmap(bitmap);
            this.height = this.texture.height / verticalScale;
            float quadWidth = this.texture.width / horizontalScale * 2.0f;
            // Maps x and y from 0..1 to -1..1, so 0.5 becomes 0, the centre.
            float quadX = (this.x * 2.0f) - 1.0f;
            float quadY = (this.y * 2.0f) - 1.0f;
            float quadHeight = this.height * 2.0f;
            if (this.paint.getTextAlign() == Paint.Align.CENTER) {
                quadX -= quadWidth / 2.0f;
            } else if (this.paint.getTextAlign() == Paint.Align.RIGHT) {
                quadX -= quadWidth;
            }
            this.mesh.setQuad(quadX, quadY, quadWidth, quadHeight, this.texture.uScale, this.texture.vScale);
        }
    }
}
