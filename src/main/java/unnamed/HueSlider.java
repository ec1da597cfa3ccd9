/*
 * Provides a hue picker sprite made of a bar image with two children: a ring marking the current
 * hue and a marker shown while the slider is active. The hue angle runs 0..360 in proportion to
 * position along the bar, whose span is taken from hueBar.getHeight(). Pointer presses set the
 * angle directly, while a held direction set through setDragState moves the ring on each update by
 * a step that grows with hold time. Two HSV triples, slot A (body) and slot B (disk), are filled
 * by restoreColor from a matching Car in the parent's list or from the bound CarModel; toggleSlot
 * swaps the current hue between them.
 */
package unnamed;

import java.util.Vector;

public final class HueSlider extends MovingSprite {
    private float angle;
    private CarModel colorSource;
    private int colorIndex = -1;
    private float[] savedAngleA = new float[3];
    private float[] savedAngleB = new float[3];
    private boolean useSlotB;
    private AnimatedItem hueRing;
    private AnimatedItem hueBar;
    private AnimatedItem marker;
    private boolean highlighted;
    private long dragStartMillis = 0L;
    private int dragState = 0;

    public HueSlider(UiBuilder ui, GameView parent, int x, int y, int width, int zOrder) {
        super(parent, 0, 0, -100, zOrder);
        hueBar = ui.createSprite(ui.loadImage("graphics/menu/garage_hue.png").load(), 0, posY, 11);
        hueRing = ui.createAnimatedSprite(0, 0, 5, hueBar.getWidth() - 1, -1, false, 14);
        AnimatedItem ringFillA = ui.createAnimatedSprite(1, 1, hueRing.getHeight() - 2, hueRing.getWidth() - 2, -16777216, false, 13);
        AnimatedItem ringFillB = ui.createAnimatedSprite(-1, -1, hueRing.getHeight() + 2, hueRing.getWidth() + 2, -16777216, false, 13);
        hueRing.addChild(ringFillA);
        hueRing.addChild(ringFillB);
        hueBar.addChild(hueRing);
        // angle is still 0 here, so the ring starts at the bar's leading edge.
        hueRing.setPosition((int)(angle * hueBar.getWidth() / 360.0F), posY);
        marker = ui.createAnimatedSprite(0, -2, hueBar.getHeight() - 1, hueBar.getWidth() + 3, -14580804, false, 12);
        hueBar.addChild(marker);
        // Hidden until setActive(true) shows it.
        marker.setVisible(false);
        speedY = 400.0F;
    }

    public final boolean pointerPressed(UiBuilder ui, float px, float py) {
        if (hueBar.collides(px, py, 20.0F)) {
            // The press offset from posX is clamped to [0, span], keeping the angle within 0..360;
            // with a span of 120, a press 30 px past posX gives angle 90.
            updateAngle(Math.max(0.0F, Math.min(px - posX, hueBar.getHeight())));
            return true;
        }
        return false;
    }

    public final boolean pointerReleased(UiBuilder ui, float px, float py) {
        // Only reports whether the release landed within 20 px of the bar; the angle is left
        // unchanged.
        return hueBar.collides(px, py, 20.0F);
    }

    public final float getAngle() {
        return angle;
    }

    public final void update(UiBuilder ui, long deltaMs) {
        super.update(ui, deltaMs);
        hueBar.setPosition(getX(), posY);
        if (dragState != 0) {
            // step grows the longer the key is held
            int step = (int)Math.max(1L, (System.currentTimeMillis() - dragStartMillis) / 250L);
            // State 2 moves toward lower hues; state 5 keeps the positive step.
            if (dragState == 2) step = -step;
            int ringCenter = hueRing.getX() + (hueRing.getHeight() >> 1);
            // Clamps the ring centre between half the ring size and the span minus half the ring
            // size, so the ring never leaves the bar.
            ringCenter = (int)Math.max(hueRing.getHeight() >> 1, Math.min(ringCenter + step, hueBar.getHeight() - (hueRing.getHeight() >> 1)));
            updateAngle((float) ringCenter);
        }
    }

    public final void bindColor(CarModel source, int carId) {
        this.colorSource = source;
        this.colorIndex = carId;
    }

    // maps a position along the bar to a hue of 0..360 degrees
    private void updateAngle(float localX) {
        // Example: localX 60 on a span of 120 gives angle 180.
        angle = 360.0F * localX / hueBar.getHeight();
        // Subtracting half the ring's size centres the ring on the hue position.
        hueRing.setPosition((int)(posX + angle * hueBar.getHeight() / 360.0F - (hueRing.getHeight() >> 1)), posY);
    }

    /**
     * Only element 0 of each slot, the hue, is saved or restored; the other two HSV values stay as
     * restoreColor left them.
     */
    public final void toggleSlot() {
        if (!useSlotB) {
            savedAngleA[0] = angle;
        } else {
            savedAngleB[0] = angle;
        }
        useSlotB = !useSlotB;
        if (!useSlotB) {
            angle = savedAngleA[0];
        } else {
            angle = savedAngleB[0];
        }
        hueRing.setPosition((int)(posX + angle * hueBar.getHeight() / 360.0F - (hueRing.getHeight() >> 1)), posY);
    }

    public final void restoreColor(boolean slotB) {
        this.useSlotB = slotB;
        // A Car whose carId equals colorIndex takes precedence when it has its own colour;
        // otherwise the CarModel's values are converted.
        if (colorSource != null || colorIndex != -1) {
            Car carFallback = null;
            Vector cars = parent.getList();
            for (int i = 0; i < cars.size(); i++) {
                Car candidate = (Car) cars.elementAt(i);
                if (candidate.carId == colorIndex) {
                    carFallback = candidate;
                    break;
                }
            }
            // Slot A is fed from the body colour and slot B from the disk colour.
            if (!useSlotB) {
                if (carFallback != null && carFallback.hasBodyColor()) {
                    ColorMath.rgbToHsv(carFallback.bodyRed, carFallback.bodyGreen, carFallback.bodyBlue, savedAngleA);
                } else {
                    ColorMath.rgbToHsv(colorSource.getBodyScaleX(), colorSource.getBodyScaleY(), colorSource.getBodyScaleZ(), savedAngleA);
                }
                // rgbToHsv filled the slot array, and its element 0 becomes the slider angle.
                angle = savedAngleA[0];
            } else {
                if (carFallback != null && carFallback.hasDiskColor()) {
                    ColorMath.rgbToHsv(carFallback.diskRed, carFallback.diskGreen, carFallback.diskBlue, savedAngleB);
                } else {
                    ColorMath.rgbToHsv(colorSource.getDiskScaleX(), colorSource.getDiskScaleY(), colorSource.getDiskScaleZ(), savedAngleB);
                }
                angle = savedAngleB[0];
            }
            hueRing.setPosition((int)(posX + angle * hueBar.getHeight() / 360.0F - (hueRing.getHeight() >> 1)), posY);
        }
    }

    public final void setActive(boolean active) {
        super.setActive(active);
        marker.setVisible(active);
    }

    public final void setHighlighted(boolean state) {
        highlighted = state;
        // Switches the marker between two fixed colours: one while highlighted, the other
        // otherwise.
        marker.setColor(state ? -252119 : -14580804);
    }

    public final boolean isHighlighted() {
        return highlighted;
    }

    public final void setDragState(int state) {
        // States 8 and -6 only clear the highlight and leave any hold in progress untouched.
        if (state == 8 || state == -6) {
            setHighlighted(false);
            return;
        }
        // Only states 2 and 5 start a hold; any other state stops movement.
        if (state != 2 && state != 5) {
            dragStartMillis = 0L;
            dragState = 0;
        } else if (dragState != state) {
            dragStartMillis = System.currentTimeMillis();
            dragState = state;
        }
    }

    public final void resetDrag() {
        dragStartMillis = 0L;
        dragState = 0;
    }
}
