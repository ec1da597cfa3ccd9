/*
 * A 20x20 image filled with one ARGB colour, drawn repeatedly to cover a rectangle so translucent
 * fills blend. GraphicsContext caches these tiles and reads lastUsed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TiledFill {
    private Image image;
    /**
     * Time of the last fillRect, in milliseconds.
     */
    long lastUsed;

    private final GraphicsContext owner;

    public TiledFill(final GraphicsContext owner, final int argb) {
        this.owner = owner;

        final int[] data = new int[400];
        for (int i = 0; i < data.length; i++) {
            data[i] = argb;
        }

        image = Image.createRGBImage(data, 20, 20, true);
    }

    public final void fillRect(final int x, final int y, final int w, final int h) {
        final int clipX = GraphicsContext.graphicsOf(owner).getClipX();
        final int clipY = GraphicsContext.graphicsOf(owner).getClipY();
        final int clipW = GraphicsContext.graphicsOf(owner).getClipWidth();
        final int clipH = GraphicsContext.graphicsOf(owner).getClipHeight();

        GraphicsContext.graphicsOf(owner).clipRect(x, y, w, h);

        // Tiles step 20 pixels from the corner. A 45-wide area takes tiles at 0, 20 and 40, the
        // last cut to 5 pixels by the clip, which is then restored.
        for (int curX = x; curX < x + w; curX += 20) {
            for (int curY = y; curY < y + h; curY += 20) {
                GraphicsContext.graphicsOf(owner).drawImage(image, curX, curY, Graphics.TOP | Graphics.LEFT);
            }
        }

        GraphicsContext.graphicsOf(owner).setClip(clipX, clipY, clipW, clipH);
        lastUsed = System.currentTimeMillis();
    }
}
