package unnamed;

/**
 * A pressable button: a caption in a framed box, one or two icon parts with a caption placed by
 * Graphics anchor bits, or a triangle arrow. Its parts are scene items built through the
 * UiBuilder, so the engine draws them; pressing it calls listener.visit(ui, this).
 */
public final class MenuButton
{
	/**
	 * ARGB colours. FILL has alpha 0xAA, so the background shows through the caption box.
	 */
	private static final int NORMAL = 0xFF2183BC, PRESSED = 0xFFFC2729, FILL = 0xAA000000;
	private UiBuilder ui;
	private Visitor listener;
	private AnimatedItem fill, frame, icon, secondIcon;
	private AnimatedText label;
	private int x, y, width, height, anchor, normalColor = NORMAL;
	private boolean visible = true, pressed, enabled = true;

	public MenuButton(String text, UiBuilder ui, GameView view, Visitor listener)
	{
		this.ui = ui;
		this.listener = listener;
		// A caption button is 13 px tall. Its width follows the text, see getWidth.
		height = 13;
		// Depth 14 keeps the fill under the frame at depth 15.
		fill = ui.createAnimatedSprite(0, 0, 0, height, FILL, true, 14);
		frame = ui.createAnimatedSprite(0, 0, 0, height, NORMAL, false, 15);
		ui.addLabel(label = new AnimatedText(text));
		layoutLabel();
	}

	public MenuButton(String text, UiBuilder ui, Visitor listener, boolean flag)
	{
		this(text, ui, null, listener);
	}

	/**
	 * A triangle arrow in the box (x, y, w, h): dir 1 points right, 2 left.
	 */
	public MenuButton(UiBuilder ui, Visitor listener, int x, int y, int w, int h, int dir)
	{
		this.ui = ui;
		this.listener = listener;
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		// The tip sits on the right edge for dir 1 and on the left otherwise. For x 10, w 20, dir
		// 1, the tip is at 30 and the back edge at 10.
		int tip = dir == 1 ? x + w : x, back = dir == 1 ? x : x + w;
		frame = ui.createTriangle(back, y, tip, y + (h >> 1), back, y + h, NORMAL, true, 15);
		// This label is never registered, so nothing draws it. setText and setEnabled still have a
		// target.
		label = new AnimatedText("");
	}

	public MenuButton(AnimatedItem icon, String text, int anchor, UiBuilder ui, GameView view, Visitor listener)
	{
		this(icon, null, text, anchor, ui, listener);
	}

	/**
	 * Icon parts side by side; the caption goes below them for BOTTOM, to their right for RIGHT,
	 * and is centred for HCENTER.
	 */
	public MenuButton(AnimatedItem left, AnimatedItem right, String text, int anchor, UiBuilder ui, Visitor listener)
	{
		this.ui = ui;
		this.listener = listener;
		icon = left;
		secondIcon = right;
		this.anchor = anchor;
		// Colour 0 has alpha 0, so the frame is invisible until pressed. hidePressed returns it to
		// 0.
		normalColor = 0;
		frame = ui.createAnimatedSprite(0, 0, 0, 0, normalColor, false, 15);
		// Bit 1 is Graphics.HCENTER and is passed on to the label as its centring flag.
		ui.addLabel(label = new AnimatedText(text).setFlags(anchor & 1));
		setPosition(left.getX(), left.getY());
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	// AnimatedItem's getHeight is the horizontal size
	public int getWidth()
	{
		if (icon != null)
		{
			return icon.getHeight() + (secondIcon != null ? secondIcon.getHeight() : 0);
		}
		// Text width plus 8 gives 4 px on each side. This matches the label at x + 4.
		return fill != null ? label.getTextWidth() + 8 : width;
	}

	public int getHeight()
	{
		return icon != null ? icon.getWidth() : height;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
		int w = getWidth(), h = getHeight();
		if (fill != null)
		{
			fill.setRectSize(w, h);
			fill.setPosition(x, y);
			label.setPosition(x + 4, y + 11);
		}
		if (icon != null)
		{
			icon.setPosition(x, y);
			if (secondIcon != null)
			{
				// The second icon starts where the first one's horizontal size ends.
				secondIcon.setPosition(x + icon.getHeight(), y);
			}
			// Bit 8 (RIGHT) puts the caption 2 px right of the icons. Bit 1 (HCENTER) centres it.
			// Bit 32 (BOTTOM) puts it 10 px below. Otherwise it goes at mid-height + 4, so y 0, h
			// 20 gives 14.
			label.setPosition((anchor & 8) != 0 ? x + w + 2 : (anchor & 1) != 0 ? x + (w >> 1) : x,
					(anchor & 32) != 0 ? y + h + 10 : y + (h >> 1) + 4);
		}
		frame.setRectSize(w, h);
		frame.setPosition(x, y);
	}

	/**
	 * Lays the button out again after its caption changed.
	 */
	public void layoutLabel()
	{
		setPosition(x, y);
	}

	public void setText(String text)
	{
		label.setText(text);
		layoutLabel();
	}

	public AnimatedText getLabel()
	{
		return label;
	}

	/**
	 * Shows the parts again, registering them anew if a scene reset has dropped them.
	 */
	public void show()
	{
		setParts(true);
		// Depth is set only when the part was added again.
		if (fill != null && ui.addSpriteIfAbsent(fill))
		{
			fill.withDepth(14);
		}
		if (ui.addSpriteIfAbsent(frame))
		{
			frame.withDepth(15);
		}
		ui.addLabel(label);
	}

	public void hide()
	{
		setParts(false);
	}

	private void setParts(boolean visible)
	{
		this.visible = visible;
		if (fill != null)
		{
			fill.setVisible(visible);
		}
		if (icon != null)
		{
			icon.setVisible(visible);
			if (secondIcon != null)
			{
				secondIcon.setVisible(visible);
			}
		}
		frame.setVisible(visible);
		label.setVisible(visible);
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void showPressed()
	{
		pressed = true;
		frame.setColor(PRESSED);
	}

	public void hidePressed()
	{
		pressed = false;
		frame.setColor(normalColor);
	}

	public boolean isPressed()
	{
		return pressed;
	}

	/**
	 * A disabled button has grey text and ignores presses.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		label.setAlign(enabled ? -1 : 0xFF888888);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Background fill of a caption button; resetColor restores the default.
	 */
	public void setColor(int argb)
	{
		if (fill != null)
		{
			fill.setColor(argb);
		}
	}

	public void resetColor()
	{
		setColor(FILL);
	}

	private boolean hit(float px, float py)
	{
		// The box is half-open, so the right and bottom edges miss. Hidden or disabled buttons
		// never hit.
		return visible && enabled && px >= x && px < x + getWidth() && py >= y && py < y + getHeight();
	}

	public boolean handlePress(float px, float py)
	{
		// A press outside clears the pressed look, so sliding off un-highlights it.
		if (hit(px, py))
		{
			showPressed();
		}
		else
		{
			hidePressed();
		}
		return pressed;
	}

	/**
	 * This does not reset the pressed look. hidePressed or a later handlePress does.
	 */
	public boolean handleRelease(UiBuilder ui, float px, float py)
	{
		if (hit(px, py))
		{
			activate(ui);
			return true;
		}
		return false;
	}

	public void activate(UiBuilder ui)
	{
		if (listener != null)
		{
			listener.visit(ui, this);
		}
	}

	/**
	 * Paints the parts on top of everything, for buttons of the dialog overlay.
	 */
	public void paint(GraphicsContext g)
	{
		if (fill != null)
		{
			fill.paint(g);
		}
		frame.paint(g);
		label.paint(g);
	}

	public void removeFrom(UiBuilder ui)
	{
		// Only the fill, frame and label are removed. Icon parts stay in the scene.
		ui.removeSprite(fill);
		ui.removeSprite(frame);
		ui.removeLabel(label);
	}
}
