/*
 * Builds the main menu screen and routes touch, key and activation events among its parts. The
 * parts are a CashboxMenu header showing money and RP, a row of five navigation buttons, and a
 * header row holding one user-name button. onShow must run first, because it creates uiButtons,
 * selectedButtonIdx and header, which every other handler uses. Touches go to the first button
 * that claims them and fall through to the header otherwise. Keys move one highlighted button
 * between rows, with row -1 standing for the header itself. Activated buttons call visit(), which
 * picks the action by comparing references with the stored buttons.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

import java.util.Vector;

public class MainScreen implements ScreenListener, Visitor
{
	private GameView                  parent;
	/**
	 * Indexed by row (headerLayer 0, bodyLayer 1), then by button position; filled in onShow.
	 */
	private MenuButton[/*menu type*/][/*button index*/] uiButtons;
	private String[]                 buttonTitles;
	private Vector                   listeners;
	private CashboxMenu              header;
	/**
	 * Row that has key focus; -1 means the CashboxMenu header receives keys instead of a button
	 * row.
	 */
	private int                      currentLayer;
	private int                      headerLayer;
	private int                      bodyLayer;
	/**
	 * Highlighted button index for each row, so returning to a row restores its last selection.
	 */
	private int[]                    selectedButtonIdx;
	
	private MenuButton okButton;

	public MainScreen()
	{
		listeners = new Vector();
		headerLayer = 0;
		bodyLayer = 1;
		this.currentLayer = 1;
		
		this.buttonTitles = new String[5];
		buttonTitles[0] = ResourceUtil.getString("TXT_RACE");
		buttonTitles[1] = ResourceUtil.getString("TXT_GARAGE");
		buttonTitles[2] = ResourceUtil.getString("TXT_CAR_DEALER");
		buttonTitles[3] = ResourceUtil.getString("TXT_PROFILE");
		buttonTitles[4] = ResourceUtil.getString("TXT_INFO");
	}

	public final void onShow(UiBuilder display, GameView parent)
	{
		this.parent = parent;
		
		uiButtons = new MenuButton[2][];		
		selectedButtonIdx = new int[uiButtons.length];
		currentLayer = bodyLayer;
		selectedButtonIdx[headerLayer] = 0;
		selectedButtonIdx[bodyLayer] = 0;

		// header must exist before getBarHeight() is used below to place the background and the
		// header button.
		header = new CashboxMenu(display, parent, getClass());
		header.updateValues(parent.getMoney(), parent.getRp());
		header.start();
					
        Sprite2 miscSurf = display.loadImage("graphics/menu/main_bg.png");
        display.createSprite(miscSurf, 0, header.getBarHeight(), 2);
        
        Sprite2 headerSurf = display.loadImage("graphics/menu/main_helmet.png");
        headerSurf.load();
        
        miscSurf = display.loadImage("graphics/menu/main_buttons.png");
        miscSurf.load();
        
		int buttonCount = buttonTitles.length;
		int marginH = display.getWidth() / 30;
		int h, w, buttonX = 0, buttonY = 0, horizontalSpacing = 0;
		// Each button is square, with a side equal to the height of main_buttons.png.
		h = w = miscSurf.getHeight();
		int buttonTypeIdx = bodyLayer;
		
		buttonY = display.getHeight() - h - 9 - 5;
		// Spreads the leftover width evenly over the four gaps: with a 480 pixel display, marginH
		// 16 and 64 pixel buttons, (480 - 32 - 320) / 4 = 32, so button 2 lands at x = 16 + 128 +
		// 64 = 208.
		horizontalSpacing = (display.getWidth() - (marginH << 1) - buttonCount * w)
				/ (buttonCount - 1);
		
		uiButtons[bodyLayer] = new MenuButton[buttonTitles.length];
		
		for (int i = 0; i < buttonTitles.length; i++)
		{
			buttonX = marginH + i * w + horizontalSpacing * i;

			AnimatedItem sp = display.createSprite(miscSurf, 0, 0, 6);
			sp.setScale(buttonTitles.length, 1);
			sp.setFrameIndex(i);
			uiButtons[buttonTypeIdx][i] = new MenuButton(sp, buttonTitles[i], 33, display, parent, this);
			uiButtons[buttonTypeIdx][i].setPosition(buttonX, buttonY);
		}
		
		buttonCount = 1;
		uiButtons[headerLayer] = new MenuButton[buttonCount];
		String title = parent.getUserName() + " ";
		// sp is used to measure the name width when placing the button, and it is added to
		// listeners when a user name exists.
		AnimatedText sp = new AnimatedText(title).setAlign(0xFFEEDAAB)
				.setFlags(8);
		
		AnimatedItem logoSprite = display.createSprite(headerSurf, 0, 0, 6);
		String title2 = parent.getUserName() + " ";
		MenuButton button = new MenuButton(logoSprite, title2, 10, display, parent, this);
		button.setPosition(display.getWidth() - sp.getTextWidth() - button.getWidth() - display.getWidth() / 32,
				header.getBarHeight() + 5);
		uiButtons[headerLayer][0] = button;
		
		// The button is always created, so uiButtons[headerLayer][0] is never null. It is shown
		// only when parent.hasUserName().
		button.hide();
		if (parent.hasUserName())
		{
			button.show();
			listeners.addElement(sp);
		}
		
		// Starts with the first body button highlighted, matching the currentLayer and
		// selectedButtonIdx values set above.
		uiButtons[currentLayer][selectedButtonIdx[currentLayer]].showPressed();
	}

	public final void visit(UiBuilder display, Object element)
	{
		// Matches by reference: the header button opens dialog 100, and the OK button of the info
		// dialog closes that dialog.
		if (element == uiButtons[headerLayer][0])
		{
			MainMenu.instance.showDialog(100);
			return;
		} else if (element == okButton) {
			display.closeDialog();
			return;
		}
		
		// find the pressed menu button
		int buttonIdx = 0;
		// If element is none of the body buttons, buttonIdx ends at the row length and no case
		// below runs.
		while (buttonIdx < uiButtons[bodyLayer].length
				&& uiButtons[bodyLayer][buttonIdx] != element)
		{
			buttonIdx++;
		}

		switch (buttonIdx)
		{
			case 0:
				// race
				if (parent.getSelectedCar() == null)
				{
					// Without a selected car, race behaves like garage.
					openSelected();
				} else
				{
					parent.select(new ModeSelectionScreen(), false);
				}
				break;
			case 1:
				// garage
				openSelected();
				break;
			case 2:
				// car shop
				parent.select(new CarSelectMenu(false).withScreenClass(MainScreen.class), false);
				break;
			case 3:
				// profile
				parent.select(new ProfileScreen(), false);
				break;
			case 4:
				// info
				MessageDialog creditsDlg = new MessageDialog(display, 
						MainMenu.instance.getMainView(), 
						ResourceUtil.getString("TXT_INFO"),
						StringFormatter.getInstance().append2( 
								ResourceUtil.getString("TXT_INFO_MESSAGE")).addString(MainMenu.getVersion()).toString(), false);
				
				// Kept in a field so visit() can recognise its press and only close the dialog.
				okButton = new MenuButton(ResourceUtil.getString("TXT_OK"), display,
						MainMenu.instance.getMainView(), this);
				creditsDlg.addButton(okButton);
				display.setDialog(creditsDlg);
				break;
		}
	}

	public final void onTick(UiBuilder display, long time)
	{
		// Money and RP are pushed to the header on every tick, so it always shows parent's current
		// values.
		header.updateValues(parent.getMoney(), parent.getRp());
		header.update(display, time);

		// keep the header button title in sync
		if (parent.hasUserName())
		{
			MenuButton btnHeader = uiButtons[headerLayer][0];
			AnimatedText headerLabel = btnHeader.getLabel();
			String title = headerLabel.getText();
			// Compares against the same name-plus-space form used in onShow. Only when the name
			// changes is the label reset and the button right-aligned again, because a new text
			// width shifts its x.
			if (!title.equals(parent.getUserName() + " "))
			{
				headerLabel.setText(parent.getUserName() + " ");
				
				// move header button
				btnHeader.layoutLabel();
				btnHeader.setPosition(display.getWidth() - headerLabel.getTextWidth() - btnHeader.getWidth() - display.getWidth() / 32,
						header.getBarHeight() + 5);
			}
		}
	}

	public final void onPress(UiBuilder display, float x, float y)
	{
		// Once a button claims the press, each remaining button gets hidePressed(), so only one
		// shows the pressed state.
		boolean buttonPressed = false;

		for (int typeIdx = 0; typeIdx < uiButtons.length; typeIdx++)
		{
			for (int buttonIdx = 0; buttonIdx < uiButtons[typeIdx].length; buttonIdx++)
			{
				if (uiButtons[typeIdx][buttonIdx] != null)
				{
					if (buttonPressed == false)
					{
						buttonPressed = uiButtons[typeIdx][buttonIdx]
								.handlePress(x, y);
					} else
					{
						uiButtons[typeIdx][buttonIdx].hidePressed();
					}
				}
			}
		}

		// The header only sees presses that no button claimed.
		if (buttonPressed == false)
		{
			header.pointerPressed(display, x, y);
		}
	}

	public final void onRelease(UiBuilder display, float x, float y)
	{
		boolean buttonPressed = false;

		for (int typeIdx = 0; typeIdx < uiButtons.length; typeIdx++)
		{
			for (int buttonIdx = 0; buttonIdx < uiButtons[typeIdx].length; buttonIdx++)
			{
				// Stops at the first button whose handleRelease returns true; the outer break then
				// leaves both loops.
				if (uiButtons[typeIdx][buttonIdx] != null
						&& uiButtons[typeIdx][buttonIdx].handleRelease(display,
								x, y))
				{
					buttonPressed = true;
					break;
				}
			}

			if (buttonPressed)
				break;
		}

		if (buttonPressed == false)
		{
			header.pointerReleased(display, x, y);
		}
	}
	
	public final boolean onBack(UiBuilder display)
	{
		return false;
	}
	public final void onKeyDown(UiBuilder display, int stateMask)
	{
	}

	public final void onKeyUp(UiBuilder display, int key)
	{
		// keys 1 and 6 move between the rows, -1 being the header
		if (key == 1 || key == 6)
		{
			boolean found = false;
			
			int nextLayer = currentLayer;
			
			// Steps row by row, wrapping through -1 (the header), until it reaches -1 or a row
			// with a visible button. From body row 1, key 1 goes to row 0 when the name button is
			// shown, and otherwise on to -1.
			while (found == false)
			{
				if (key == 1)
				{
					nextLayer--;
					// Going below -1 wraps to the last row, so stepping up from the header lands
					// on the body row.
					if (nextLayer < -1)
						nextLayer = uiButtons.length - 1;
				} else
				{
					nextLayer++;
					if (nextLayer >= uiButtons.length)
					{
						nextLayer = -1;
					}
				}
	
				if (nextLayer == -1)
				{
					found = true;
				} else
				{
					// check for visibility
					for (int i = 0; i < uiButtons[nextLayer].length; i++)
					{
						if (uiButtons[nextLayer][i] != null)
						{
							if (uiButtons[nextLayer][i].isVisible())
							{
								found = true;
								break;
							}
						}
					}
				}
			}
			
			// hide pressed for current button
			if (currentLayer >= 0)
			{
				// Clears the old focus, either a button's highlight or the header's active state,
				// before the new one is marked.
				uiButtons[currentLayer][selectedButtonIdx[currentLayer]].hidePressed();
			} else
			{
				header.setActive(false);
			}
			
			if (nextLayer < 0)
			{
				header.setActive(true);
			} else
			{
				uiButtons[nextLayer][selectedButtonIdx[nextLayer]].showPressed();
			}
			
			currentLayer = nextLayer;
		} else if (currentLayer == -1)
		{
			// redirect to header
			header.onKeyPressed(display, key);
		} else if (key == 5 || key == 2)
		{
			// keys 5 and 2 move within the current row
			int buttonIdx = selectedButtonIdx[currentLayer];
			// Moves to the next index (key 5) or the previous one (key 2) with wrap-around,
			// skipping hidden buttons; a null slot stops the search.
			while (true)
			{
				if (key == 5)
				{
					buttonIdx++;
					if (buttonIdx >= uiButtons[currentLayer].length)
					{
						buttonIdx = 0;
					}
				} else
				{
					buttonIdx--;
					if (buttonIdx < 0)
					{
						buttonIdx = uiButtons[currentLayer].length - 1;
					}
				}
	
				if (uiButtons[currentLayer][buttonIdx] == null)
				{
					break;
				}
				
				if (!uiButtons[currentLayer][buttonIdx].isVisible())
				{
					continue;
				}
	
				break;
			}
			
			// The highlight moves only if a different button was found; with a single visible
			// button the index comes back to itself and nothing changes.
			if (buttonIdx != selectedButtonIdx[currentLayer])
			{
				uiButtons[currentLayer][selectedButtonIdx[currentLayer]].hidePressed();
				uiButtons[currentLayer][buttonIdx].showPressed();
				selectedButtonIdx[currentLayer] = buttonIdx;
			}
		} else if (key == 8 || key == -6)
		{
			// click
			uiButtons[currentLayer][selectedButtonIdx[currentLayer]].activate(display);
			// The highlight is re-applied after activation, so key focus stays visible.
			uiButtons[currentLayer][selectedButtonIdx[currentLayer]].showPressed();
		}
	}
	
	
	private void openSelected() {
		// An empty car list sends the player to the car lot with the tutorial flag set and a shop
		// index stored; otherwise the garage opens.
		if (parent.getList().isEmpty()) {
			// empty garage
			GameState.putBoolean("event_tutorial_start", true);
			GameState.putInt("SELECTED_CAR_IDX_SHOP", 9);
			parent.select(
					new CarLotView(null, parent).setNextScreen(MainScreen.class), false);
		} else {
			parent.select(new GarageView(), false);
		}
	}
}
