// Stand-in for the bundled payment SDK's purchase board: it shows the chosen offer with Buy / Cancel, then the result.
package unnamed;

import javax.microedition.lcdui.Graphics;

final class BoardView {

	private final GameScreen screen;

	BoardView(final GameScreen screen) {
		this.screen = screen;
	}

	void paint(final Graphics g) {
		final RpOffer offer = GameScreen.getSelected(screen);
		final int left = Graphics.LEFT | Graphics.TOP;
		g.setColor(0);
		g.drawString(offer.getName(), 4, 4, left);
		g.drawString(offer.getAmount() + "RP", 4, 22, left);
		g.drawString(offer.getPrice() + "" + offer.getCost(), 4, 40, left);
		final int bottom = screen.getHeight() - 4;
		switch (GameScreen.getSubState(screen)) {
		case 25:
			g.drawString("Buy", 4, bottom, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("Cancel", screen.getWidth() - 4, bottom, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		case 27:
		case 28:
			g.drawString(GameScreen.getSubState(screen) == 28 ? "Paid" : "Not paid", 4, 58, left);
			g.drawString("OK", 4, bottom, Graphics.LEFT | Graphics.BOTTOM);
			break;
		}
	}

	/**
	 * One offer only: there is nothing to scroll.
	 */
	void handleKey(final int key) {
	}

	/**
	 * The purchase board lists no account entries.
	 */
	BoardItem getSelectedItem() {
		return null;
	}

	void dispose() {
	}

	void pointerPressed(final int x, final int y) {
	}

	/**
	 * The bottom strip is the soft-key row: its left half confirms (69), its right half goes
	 * back (70).
	 */
	int keyAt(final int x, final int y) {
		if (y < screen.getHeight() - 20)
			return -1;
		return x < screen.getWidth() / 2 ? 69 : 70;
	}

	void pointerDragged(final int x, final int y) {
	}

	void pointerReleased(final int x, final int y) {
	}
}
