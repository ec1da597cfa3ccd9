package unnamed;

/**
 * Saturation and brightness picker of the garage paint mode. The hue comes from the HueSlider
 * through setValue. Each part, body (0) and rims (1), keeps its own colour, and a change
 * re-tints that part's preview image at once.
 */
public final class PaintPanel extends MovingSprite {
    /**
     * Cells per side of the picker: saturation grows to the right and brightness falls
     * downwards, from 1 to 0.2.
     */
    private static final int CELLS = 6;
    /**
     * Ten pixels per cell makes the picker 60 px square, or 62 px with the border.
     */
    private static final int CELL_SIZE = 10;

    private final AnimatedItem backdrop;
    private final AnimatedItem[] cells = new AnimatedItem[CELLS * CELLS];
    private final AnimatedItem cursor;
    private final AnimatedItem marker;
    private Sprite2[] images;
    private CarModel car;
    private int carId = -1;
    private float hue;
    private final float[][] colors = new float[2][3];
    private final boolean[] chosen = new boolean[2];
    private int target;
    private boolean editing;
    private int heldKey;
    private long repeatAt;

    public PaintPanel(UiBuilder ui, GameView parent, int minX, int targetX, int minY, int targetY) {
        super(parent, minX, targetX, minY, targetY);
        int size = CELLS * CELL_SIZE;
        // A 1 px black border around the cells; the children are placed relative to it.
        backdrop = ui.createAnimatedSprite(0, 0, size + 2, size + 2, -16777216, true, 11);
        for (int i = 0; i < cells.length; i++) {
            // Cell i sits at column i % CELLS and row i / CELLS, one pixel in from the border. For
            // example, i = 7 goes to (11, 11) from the backdrop's corner.
            cells[i] = ui.createAnimatedSprite(1 + i % CELLS * CELL_SIZE, 1 + i / CELLS * CELL_SIZE, CELL_SIZE, CELL_SIZE, -16777216, true, 12);
            backdrop.addChild(cells[i]);
        }
        cursor = ui.createAnimatedSprite(1, 1, CELL_SIZE, CELL_SIZE, -1, false, 13);
        backdrop.addChild(cursor);
        // Focus marker, shown by setActive(true) as on the HueSlider.
        marker = ui.createAnimatedSprite(-2, -2, size + 6, size + 6, -14580804, false, 14);
        backdrop.addChild(marker);
        marker.setVisible(false);
        // The backdrop sits one pixel up and left of posX/posY, so the first cell starts exactly
        // at posX/posY, which is where hits and pick measure from.
        backdrop.setPosition(posX - 1, posY - 1);
    }

    /**
     * Back to the idle state: no focus, no editing, nothing chosen, body as the target.
     */
    public final void show() {
        // Going through setActive also hides the focus marker.
        setActive(false);
        setEditing(false);
        heldKey = 0;
        chosen[0] = chosen[1] = false;
        target = 0;
    }

    public final void open() {
        start();
    }

    public final void hideAll() {
        stop();
    }

    public final boolean isOpen() {
        return isShown();
    }

    public final void setImages(Sprite2[] images) {
        this.images = images;
    }

    public final void setCarData(CarModel car, int carId) {
        this.car = car;
        this.carId = carId;
    }

    /**
     * Takes the hue; update() applies it to the current part, so setAlpha can switch parts
     * first.
     */
    public final void setValue(float hue) {
        this.hue = hue;
    }

    /**
     * Makes rims (true) or body (false) the current part and puts it back to its saved colour,
     * with the hue last given to setValue.
     */
    public final void setAlpha(UiBuilder ui, boolean rims) {
        target = rims ? 1 : 0;
        Car record = parent.getCar(carId);
        float[] hsv = colors[target];
        if (!rims) {
            if (record != null && record.hasBodyColor()) {
                ColorMath.rgbToHsv(record.bodyRed, record.bodyGreen, record.bodyBlue, hsv);
            } else if (car != null) {
                ColorMath.rgbToHsv(car.getBodyScaleX(), car.getBodyScaleY(), car.getBodyScaleZ(), hsv);
            }
        } else if (record != null && record.hasDiskColor()) {
            ColorMath.rgbToHsv(record.diskRed, record.diskGreen, record.diskBlue, hsv);
        } else if (car != null) {
            ColorMath.rgbToHsv(car.getDiskScaleX(), car.getDiskScaleY(), car.getDiskScaleZ(), hsv);
        }
        // Setting the saved hue equal to the current one keeps the next update from treating it as
        // a new hue and marking the part chosen.
        hsv[0] = hue;
        // The getters return null for this part until the user picks something.
        chosen[target] = false;
        retint();
    }

    public final void toggleTarget() {
        target = 1 - target;
        retint();
    }

    public final float[] getBodyColor() {
        return chosen[0] ? colors[0] : null;
    }

    public final float[] getRimColor() {
        return chosen[1] ? colors[1] : null;
    }

    public final void setActive(boolean active) {
        super.setActive(active);
        marker.setVisible(active);
    }

    public final void setEditing(boolean editing) {
        this.editing = editing;
        marker.setColor(editing ? -252119 : -14580804);
    }

    public final boolean isFocused() {
        return editing;
    }

    /**
     * Key press while editing: 2/5 change saturation and 1/6 brightness, repeating while held;
     * 8 and -6 end editing.
     */
    public final void handleKey(int key) {
        if (key == 8 || key == -6) {
            setEditing(false);
        } else if (key == 2 || key == 5 || key == 1 || key == 6) {
            step(key);
            heldKey = key;
            // The first repeat comes 400 ms after the press, and update repeats every 120 ms after
            // that.
            repeatAt = System.currentTimeMillis() + 400L;
        }
    }

    public final void handleKeyDown(int key) {
        // Releasing any key stops the repeat, whatever key was held.
        heldKey = 0;
    }

    public final void update(UiBuilder ui, long deltaMs) {
        super.update(ui, deltaMs);
        // Runs even while hidden, so the backdrop is already in place when the panel shows.
        backdrop.setPosition(posX - 1, posY - 1);
        if (!isShown()) {
            return;
        }
        // Compares bit patterns, so a NaN hue matches itself and does not retint on every frame.
        if (Float.floatToIntBits(hue) != Float.floatToIntBits(colors[target][0])) {
            colors[target][0] = hue;
            chosen[target] = true;
            retint();
        }
        if (heldKey != 0 && System.currentTimeMillis() >= repeatAt) {
            step(heldKey);
            repeatAt = System.currentTimeMillis() + 120L;
        }
    }

    public final boolean pointerPressed(UiBuilder ui, float x, float y) {
        if (!hits(x, y)) {
            return false;
        }
        // The float offset is truncated to int before dividing. For example, x = posX + 25 gives
        // column 2.
        pick((int) (x - posX) / CELL_SIZE, (int) (y - posY) / CELL_SIZE);
        return true;
    }

    public final boolean pointerReleased(UiBuilder ui, float x, float y) {
        return hits(x, y);
    }

    private boolean hits(float x, float y) {
        int size = CELLS * CELL_SIZE;
        return isShown() && x >= posX && x < posX + size && y >= posY && y < posY + size;
    }

    private void step(int key) {
        int col = column();
        int row = row();
        if (key == 2) col--;
        else if (key == 5) col++;
        else if (key == 1) row--;
        else row++;
        pick(col, row);
    }

    private void pick(int col, int row) {
        // Clamping to 0..5 makes a step past an edge stay on the edge cell.
        col = Math.max(0, Math.min(col, CELLS - 1));
        row = Math.max(0, Math.min(row, CELLS - 1));
        colors[target][1] = saturation(col);
        colors[target][2] = brightness(row);
        chosen[target] = true;
        retint();
    }

    private static float saturation(int col) {
        // Columns 0..5 give saturation 0, 0.2, 0.4, 0.6, 0.8 and 1.
        return (float) col / (CELLS - 1);
    }

    private static float brightness(int row) {
        // Row 0 gives 1.0, row 1 gives 0.84 and row 5 gives 0.2.
        return 1.0F - 0.8F * row / (CELLS - 1);
    }

    private int column() {
        // Rounds to the nearest column, because colours taken from the car can fall between cells.
        return Math.round(colors[target][1] * (CELLS - 1));
    }

    private int row() {
        // Inverse of brightness. Brightness 0 gives round(6.25) = 6, which callers clamp to 5.
        return Math.round((1.0F - colors[target][2]) * (CELLS - 1) / 0.8F);
    }

    /**
     * Re-tints the current part's preview image and recolours the cells for its hue.
     */
    private void retint() {
        float[] hsv = colors[target];
        float[] rgb = new float[3];
        if (images != null && images[target] != null) {
            ColorMath.hsvToRgb(hsv, rgb);
            // Only the current part's image is re-tinted.
            images[target].setTint(rgb[0], rgb[1], rgb[2]).load();
        }
        float[] cell = new float[3];
        cell[0] = hsv[0];
        for (int i = 0; i < cells.length; i++) {
            cell[1] = saturation(i % CELLS);
            cell[2] = brightness(i / CELLS);
            ColorMath.hsvToRgb(cell, rgb);
            // ORing in 0xFF000000 makes each cell opaque. Channels are scaled to 0..255 and
            // truncated.
            cells[i].setColor(-16777216 | ColorMath.packRgb((int) (rgb[0] * 255.0F), (int) (rgb[1] * 255.0F), (int) (rgb[2] * 255.0F)));
        }
        int col = Math.max(0, Math.min(column(), CELLS - 1));
        int row = Math.max(0, Math.min(row(), CELLS - 1));
        // Children hold absolute coordinates, so the cursor is placed from the backdrop's own
        // position.
        cursor.setPosition(backdrop.getX() + 1 + col * CELL_SIZE, backdrop.getY() + 1 + row * CELL_SIZE);
    }
}
