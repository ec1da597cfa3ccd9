/*
 * Wraps an LCDUI Graphics for float coordinates, casting each to int (truncating toward zero)
 * before the call. saveClip takes a snapshot of the clip and colour. restoreClip puts them back
 * and also clears the rotation chosen by setAngle, so callers place a rotated drawRegion between
 * the two calls. Rectangles with partial alpha are filled by tiling a cached translucent
 * TiledFill. Text goes through one BitmapFont shared by all instances, pointed at whichever
 * Graphics was given last.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GraphicsContext {

    private Graphics graphics = null;
    private int width, height;

    /**
     * Snapshot written by saveClip and read back by restoreClip; it holds nothing useful before
     * the first saveClip.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int color;
    private int transform = 0;

    /**
     * Maps a packed ARGB Integer to its TiledFill. It is shared by every instance, and drawRect
     * keeps it to at most three entries.
     */
    private static Hashtable patternCache = new Hashtable();

    static BitmapFont textRenderer;

    public GraphicsContext(final Graphics g, final int width, final int height) {
        graphics = g;
        this.width = width;
        this.height = height;

        // Repoints the shared renderer, so static drawText now draws onto this Graphics.
        textRenderer.setGraphics(graphics);
    }

    public final void setGraphics(final Graphics g) {
        graphics = g;
        textRenderer.setGraphics(graphics);
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void saveClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        color = graphics.getColor();
    }

    public final void restoreClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(color);

        transform = 0;
    }

    public final void setClip(final int x, final int y, final int w, final int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void clipRect(final float x, final float y, final float w, final float h) {
        graphics.clipRect((int) x, (int) y, (int) w, (int) h);
    }

    /**
     * Snaps to a quarter turn: 90 picks ROT90, 180 picks ROT180 and 270 picks ROT270. On a shared
     * boundary such as 135 the earlier branch wins. Angles below 45 or above 315 leave the
     * transform as it was.
     */
    public final void setAngle(final float degrees) {
        if (degrees >= 45 && degrees <= 135) transform = Sprite.TRANS_ROT90;
        else if (degrees >= 135 && degrees <= 225) transform = Sprite.TRANS_ROT180;
        else if (degrees >= 225 && degrees <= 315) transform = Sprite.TRANS_ROT270;
    }

    public final void drawRegion(final Image image, final float x, final float y, final float w, final float h,
                                 final float cx, final float cy) {
        // x, y, w and h select the source region, and cx, cy is the destination top-left.
        graphics.drawRegion(image, (int) x, (int) y, (int) w, (int) h, transform, (int) cx, (int) cy, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawRect(final float x, final float y, final float width, final float height, final ColorValue colorValue) {
        if (colorValue == null) {
            return;
        }

        if (colorValue.alpha == 0) {
            return; // if (alpha == 0) then nothing to draw.
        }

        graphics.setColor(colorValue.rgb);

        // Mode 1 fills; any other mode draws the outline only.
        if (colorValue.mode == 1) {
            if (colorValue.alpha != 0xff) {
                // The cache key puts alpha in the top byte: rgb 0x112233 with alpha 0x80 gives
                // 0x80112233.
                final int argb = colorValue.rgb + (colorValue.alpha << 24);
                final Integer key = new Integer(argb);
                TiledFill color = (TiledFill) patternCache.get(key);

                if (color == null) {
                    // Evicts one entry before adding, so the cache never holds more than three
                    // tiles.
                    if (patternCache.size() >= 3) {
                        // Remove only one element
                        Integer lastKey = null;
                        final Enumeration e = patternCache.keys();
                        while (e.hasMoreElements()) {
                            final Integer oKey = (Integer) e.nextElement();
                            final TiledFill oC = (TiledFill) patternCache.get(oKey);
                            if (lastKey == null || oC.lastUsed < Long.MAX_VALUE) {
                                lastKey = oKey;
                            }
                        }
                        patternCache.remove(lastKey);
                    }

                    color = new TiledFill(this, argb);
                    patternCache.put(new Integer(argb), color);
                }

                // Partial alpha is drawn as translucent image tiles clipped to the rectangle,
                // because Graphics colours carry no alpha.
                color.fillRect((int) x, (int) y, (int) width, (int) height);
            } else {
                graphics.fillRect((int) x, (int) y, (int) width, (int) height);
            }
        } else {
            graphics.drawRect((int) x, (int) y, (int) width, (int) height);
        }
    }

    /**
     * Needs six values, x0, y0, x1, y1, x2, y2. Mode 1 fills; any other mode strokes the three
     * edges.
     */
    public final void drawTriangle(final float[] vertices, final ColorValue colorValue) {
        graphics.setColor(colorValue.rgb);

        if (colorValue.mode == 1) {
            graphics.fillTriangle((int) vertices[0], (int) vertices[1],
                    (int) vertices[2], (int) vertices[3],
                    (int) vertices[4], (int) vertices[5]);
        } else {
            graphics.drawLine((int) vertices[0], (int) vertices[1], (int) vertices[2], (int) vertices[3]);
            graphics.drawLine((int) vertices[2], (int) vertices[3], (int) vertices[4], (int) vertices[5]);
            graphics.drawLine((int) vertices[0], (int) vertices[1], (int) vertices[4], (int) vertices[5]);
        }
    }

    /**
     * Uses the shared renderer, so it draws onto the Graphics of the most recently built or set
     * context.
     */
    public static void drawText(final String text, final float x, final float y, final int color, final int align) {
        textRenderer.setColor(color);
        textRenderer.drawText(text, (int) x, (int) y, align);
    }

    static Graphics graphicsOf(final GraphicsContext gc) {
        return gc.graphics;
    }

    static {
        textRenderer = new BitmapFont();
    }
}
