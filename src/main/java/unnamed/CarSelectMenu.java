package unnamed;

import java.util.Vector;

/**
 * Brand chooser of the car dealer: one logo button per brand of the loaded cars, sorted by name.
 * A chosen brand opens the car lot of that brand or, in filter mode, the world records filtered
 * by it. The name of the focused brand is shown below the logos.
 */
public final class CarSelectMenu implements ScreenListener, Visitor {
	// Static, because the car lot's Back creates this menu without a return class.
	private static Class screenClass;
	private boolean filterMode;
	private GameView view;
	private NameSortKey[] brands;
	private MenuButton[] buttons;
	private AnimatedText brandLabel;
	private int selected;
	private int columns;

	public CarSelectMenu() {
		this(false);
	}

	public CarSelectMenu(boolean filterMode) {
		this.filterMode = filterMode;
	}

	/**
	 * Sets the screen that Back returns to.
	 */
	public final CarSelectMenu withScreenClass(Class screenClass) {
		CarSelectMenu.screenClass = screenClass;
		return this;
	}

	/**
	 * Lays the logos out in rows below the title, as many per row as the width allows.
	 */
	public final void onShow(UiBuilder ui, GameView view) {
		this.view = view;
		ui.setBackgroundColor(0xff000000);
		ui.createAnimatedSprite(1, 1, ui.getWidth() - 3, 9 + 1, 0xffcccccc, false, 1);
		ui.addLabel(new AnimatedText(ResourceUtil.getString(filterMode ? "TXT_FILTER_CARS" : "TXT_CAR_DEALER"), 5, 2 + 9));
		Vector keys = new Vector();
		for (int i = 0; i < RacingView.brandNames.size(); i++) {
			NameSortKey key = new NameSortKey(this, (String) RacingView.brandNames.elementAt(i));
			key.widget = BrandLogos.getLogo(key.name).withDepth(2);
			keys.addElement(key);
		}
		ResourceUtil.sort(keys);
		brands = new NameSortKey[keys.size()];
		keys.copyInto(brands);
		buttons = new MenuButton[brands.length];
		brandLabel = new AnimatedText("").setFlags(1);
		brandLabel.setPosition(ui.getWidth() >> 1, ui.getHeight() - 5);
		ui.addLabel(brandLabel);
		if (brands.length == 0) {
			return;
		}
		// AnimatedItem's getHeight is the horizontal size; cells leave 4 px between logos.
		int cellW = brands[0].widget.getHeight() + 4;
		int cellH = brands[0].widget.getWidth() + 4;
		// At least one column, so a screen narrower than one cell still gets a layout and the
		// division and modulo below never see zero.
		columns = Math.max(1, ui.getWidth() / cellW);
		// Centres the grid; the +4 drops the gap after the last column. Width 240 and cellW 36
		// give 6 columns and left = (240 - 216 + 4) >> 1 = 14.
		int left = (ui.getWidth() - columns * cellW + 4) >> 1;
		for (int i = 0; i < brands.length; i++) {
			buttons[i] = new MenuButton(brands[i].widget, "", 0, ui, view, this);
			// Rows start 6 px below the title bar, which reaches y = 10.
			buttons[i].setPosition(left + (i % columns) * cellW, 9 + 6 + (i / columns) * cellH);
		}
		select(0);
	}

	private void select(int index) {
		// Before the first call, selected is 0, so select(0) from onShow clears and then
		// highlights the same button.
		buttons[selected].hidePressed();
		selected = index;
		buttons[selected].showPressed();
		brandLabel.setText(brands[selected].name);
	}

	public final void visit(UiBuilder ui, Object source) {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] == source) {
				if (filterMode) {
					view.select(new RecordsMenu(brands[i].name), false);
				} else {
					view.select(new CarLotView(brands[i].name, view), false);
				}
			}
		}
	}

	public final void onTick(UiBuilder ui, long elapsed) {
	}

	/**
	 * A press highlights the logo under it and shows its brand; the release on it chooses it.
	 */
	public final void onPress(UiBuilder ui, float x, float y) {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].handlePress(x, y)) {
				selected = i;
				brandLabel.setText(brands[i].name);
			}
		}
	}

	public final void onRelease(UiBuilder ui, float x, float y) {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].handleRelease(ui, x, y)) {
				// Stops at the first button that takes the release, so one release chooses at most
				// one brand.
				return;
			}
		}
	}

	public final void onKeyDown(UiBuilder ui, int keyCode) {
	}

	/**
	 * Codes 2 and 5 move to the previous and next logo, 1 and 6 a row up and down, and 8 and -6
	 * choose the focused brand. A move past either end is ignored.
	 */
	public final void onKeyUp(UiBuilder ui, int keyCode) {
		// No brands means an empty button array, so there is nothing to move to or activate.
		if (buttons.length == 0) {
			return;
		}
		int next = selected;
		if (keyCode == 2) {
			next--;
		} else if (keyCode == 5) {
			next++;
		} else if (keyCode == 1) {
			next -= columns;
		} else if (keyCode == 6) {
			next += columns;
		} else if (keyCode == 8 || keyCode == -6) {
			buttons[selected].activate(ui);
		}
		// Moves past either end are dropped, not clamped: with 7 logos in 3 columns, down from
		// index 5 gives 8 and nothing happens. The fire keys leave next equal to selected, so they
		// never reselect.
		if (next >= 0 && next < buttons.length && next != selected) {
			select(next);
		}
	}

	/**
	 * Goes back to the screen set by withScreenClass; without one, the caller's default applies.
	 */
	public final boolean onBack(UiBuilder ui) {
		if (screenClass != null) {
			try {
				// newInstance needs an accessible no-argument constructor. Any failure is printed,
				// and the method falls through to return false.
				view.select((ScreenListener) screenClass.newInstance(), false);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
