package unnamed;

import java.util.Vector;

/**
 * The text box of the race tutorial, at the top left, drawn above the tutorial overlay (depth 14)
 * and clear of the gas pedal. It slides down into view while shown and back up when hidden.
 * setText and show are called on every tick of a tutorial step, so the text is laid out again
 * only when it changes.
 */
final class TutorialPanel
{
	private static final int TOP = 3;
	private static final float SPEED = 300F;

	private AnimatedItem box;
	private AnimatedItem border;
	private AnimatedText[] lines = new AnimatedText[0];
	private String text = "";
	private boolean changed;
	private boolean shown;
	private int width;
	private int height = 6;
	/**
	 * The box starts hidden above the screen at -9, the same place update's hidden target gives
	 * for the initial height of 6.
	 */
	private float posY = -TOP - 6;

	TutorialPanel(UiBuilder ui)
	{
		width = ui.getWidth() - 36;
		box = ui.createAnimatedSprite(3, (int) posY, width, height, 0xFF000000, true, 15);
		// Children are placed relative to the box: addChild moves them by its position.
		border = ui.createAnimatedSprite(0, 0, width, height, -1, false, 15);
		box.addChild(border);
		box.setVisible(false);
	}

	/**
	 * Moves the box towards its shown or hidden place at SPEED px/s.
	 */
	void update(UiBuilder ui, long dtMs)
	{
		// The hidden target puts the whole box above the top edge. With height 6 that is -9.
		float target = shown ? TOP : -height - TOP;
		// For example, a 16 ms frame moves the box 4.8 px.
		float step = SPEED * dtMs / 1000F;
		// Clamping to the target means the box never overshoots its shown or hidden place.
		posY = posY < target ? Math.min(posY + step, target) : Math.max(posY - step, target);
		box.setY((int) posY);
		// The box is hidden only once it is fully up; the lines are hidden with it as its
		// children.
		box.setVisible(posY > -height - TOP);
	}

	void setText(String text)
	{
		// text must not be null. Equal text leaves the layout untouched.
		if (!text.equals(this.text)) {
			this.text = text;
			changed = true;
		}
	}

	void show(UiBuilder ui)
	{
		if (changed) {
			changed = false;

			// The old lines leave both the box and the UI before new ones are built.
			for (int i = 0; i < lines.length; i++) {
				box.removeChild(lines[i]);
				ui.removeLabel(lines[i]);
			}

			// The wrap width leaves a 4 px margin on each side of the text.
			Vector rows = ui.wrapText(text, width - 8, 0, ' ');
			lines = new AnimatedText[rows.size()];
			// For example, three lines give a height of 6 + 27 = 33 px.
			height = 6 + rows.size() * 9;
			box.setRectSize(width, height);
			border.setRectSize(width, height);

			// Labels are anchored at their bottom edge, 9 px per line.
			for (int i = 0; i < lines.length; i++) {
				// Line bottoms fall at 12, 21, 30 and so on; addChild then shifts them by the box
				// position.
				lines[i] = new AnimatedText((String) rows.elementAt(i), 4F, 3 + (i + 1) * 9);
				box.addChild(lines[i]);
				// addChild does not set visibility, so each new line copies the box's current
				// state.
				lines[i].setVisible(box.isVisible());
				ui.addLabel(lines[i]);
			}
		}

		// Set even when the text is unchanged, so update slides the box in.
		shown = true;
	}

	void hide()
	{
		shown = false;
	}
}
