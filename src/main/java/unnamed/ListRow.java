/*
 * Gives every widget the row width with -1 as its height, sums the heights they then report into
 * the row height once, and later stacks them downward from the layout position; paint draws them
 * in array order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One row of a ScrollBox: its widgets sized to the row width and stacked top to bottom.
 */
final class ListRow {

	private int x, y, width, height;
	private Widget[] items;

	public ListRow(int width, Widget[] items) {
		this.width = width;
		this.items = items;
		for (int i = 0; i < items.length; i++) {
			items[i].setSize(width, -1);
			height += items[i].getHeight();
		}
	}

	public final void layout(int x, int y) {
		this.x = x;
		this.y = y;
		for (int i = 0; i < items.length; i++) {
			items[i].setPosition(x, y);
			// Heights 12 and 8 laid out at y = 30 put the tops at 30 and 42.
			y += items[i].getHeight();
		}
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final Widget[] getItems() {
		return items;
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < items.length; i++) {
			items[i].paint(g);
		}
	}
}
