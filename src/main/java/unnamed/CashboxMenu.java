package unnamed;

/**
 * The cash and RP bar across the top of the menu screens. It waits above the screen and slides
 * down on start(). Its one button opens PaymentScreen, which comes back to the owner screen.
 */
public final class CashboxMenu extends MovingSprite implements Visitor
{
	private final Class ownerClass;
	private final AnimatedItem background;
	private final AnimatedText cashLabel;
	private final AnimatedText rpLabel;
	private final MenuButton addRpButton;
	// No balance shows this, so the first updateValues sets both texts.
	private int cash = Integer.MIN_VALUE;
	private int rp = Integer.MIN_VALUE;

	public CashboxMenu(UiBuilder ui, GameView view, Class ownerClass)
	{
		super(view, 0, 0, 0, 0);
		this.ownerClass = ownerClass;
		background = ui.createSprite(ui.loadImage("graphics/menu/cashbox_bg.png").load(), 0, 0, 12);
		// AnimatedItem.getWidth() is the vertical size, so the bar hides its full height above y = 0.
		minY = posY = -background.getWidth();
		background.setY(posY);
		addRpButton = new MenuButton(ResourceUtil.getString("TXT_ADD_RP"), ui, view, this);
		// Both texts are anchored by their baseline, centred in the bar; the RP value ends just
		// left of the button.
		int baseline = background.getWidth() + 9 >> 1;
		cashLabel = new AnimatedText("", 3, baseline);
		rpLabel = new AnimatedText("", ui.getWidth() - addRpButton.getWidth() - 6, baseline).setFlags(8);
		background.addChild(cashLabel);
		background.addChild(rpLabel);
		ui.addLabel(cashLabel);
		ui.addLabel(rpLabel);
		updateValues(view.getMoney(), view.getRp());
		// Places the bar and button at their start position before the first frame.
		update(ui, 0L);
	}

	public final void updateValues(int cash, int rp)
	{
		if (cash != this.cash)
		{
			this.cash = cash;
			cashLabel.setText("$" + cash);
		}
		if (rp != this.rp)
		{
			this.rp = rp;
			rpLabel.setText(rp + " " + ResourceUtil.getString("TXT_RP"));
		}
	}

	public final void update(UiBuilder ui, long dtMs)
	{
		super.update(ui, dtMs);
		background.setPosition(posX, posY);
		// Centres the button vertically in the bar and follows posY, so the button slides with the
		// bar.
		addRpButton.setPosition(ui.getWidth() - addRpButton.getWidth() - 3, posY + (getBarHeight() - addRpButton.getHeight() >> 1));
	}

	/**
	 * The height of the bar, where the screen content below it starts.
	 */
	public final int getBarHeight()
	{
		return background.getWidth();
	}

	public final void setActive(boolean active)
	{
		super.setActive(active);
		if (active)
		{
			// The focused bar shows its focus as the button's pressed look.
			addRpButton.showPressed();
		}
		else
		{
			addRpButton.hidePressed();
		}
	}

	/**
	 * Keys reach the bar only while it has the focus; fire presses its button.
	 */
	public final void onKeyPressed(UiBuilder ui, int key)
	{
		// Code 8 and code -6 are both treated as fire. Other keys, and keys while the bar has no
		// focus, are ignored.
		if (isActive() && (key == 8 || key == -6))
		{
			addRpButton.activate(ui);
		}
	}

	public final boolean pointerPressed(UiBuilder ui, float x, float y)
	{
		return addRpButton.handlePress(x, y);
	}

	public final boolean pointerReleased(UiBuilder ui, float x, float y)
	{
		boolean hit = addRpButton.handleRelease(ui, x, y);
		// A bar without focus drops the highlight left by the press. A focused bar keeps it,
		// because the highlight marks the focus.
		if (!isActive())
		{
			addRpButton.hidePressed();
		}
		return hit;
	}

	public final void visit(UiBuilder ui, Object o)
	{
		if (o == addRpButton)
		{
			parent.select(new PaymentScreen(ownerClass), false);
		}
	}
}
