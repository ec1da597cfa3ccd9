/*
 * Builds the career race menu for the current stage: five opponent option buttons (indices 0 to 4,
 * with 4 being the boss race) and a race button at index 5. Each option has an info row showing
 * distance, cash and respect, and only one row is visible at a time. Three indices are tracked
 * separately: selectedIndex is the race that will run, highlightIndex is the row on display, and
 * cursorIndex is the key focus. onShow must run before any input handler, because it creates the
 * buttons and rows that those handlers read.
 */
package unnamed;

import java.util.Vector;

public final class CareerScreen 
implements ScreenListener, Visitor
{
	/**
	 * The option that the race button will start; it is drawn blue and stored under
	 * "selectedCareer".
	 */
	private int selectedIndex;
	/**
	 * The option whose info row is visible; presses and cursor moves change it without changing
	 * the selection.
	 */
	private int highlightIndex;
	
	private GameView navigator;
	private MenuButton[] buttons;
	private SceneNode[] rows;
	/**
	 * True when any of races 0 to 3 is unfinished; while it is true, the boss option cannot be
	 * selected.
	 */
	private boolean hasLockedRace;
	/**
	 * Key focus over buttons 0 to 5.
	 */
	private int cursorIndex;
	
	public CareerScreen()
	{
		selectedIndex = 0;
		highlightIndex = 0;
		// Focus starts on the race button, which onShow draws pressed.
		cursorIndex = 5;
	}
	
	public final void onShow(UiBuilder ui, GameView nav)
	{
		navigator = nav;
		
		ui.createSprite(ui.loadImage("graphics/menu/career_bg.png"), 0, 0, 1);
		
		// The boss image for the stage is anchored to the bottom-right corner.
		Sprite2 car = ui.loadImage("graphics/menu/boss" + RacingView.carStore.currentStage + ".png").load();
		ui.createSprite(car, ui.getWidth() - car.getWidth(), ui.getHeight() - car.getHeight(), 2);
		
		buttons = new MenuButton[6];		
		
		// create the race button
		buttons[5] = new MenuButton(ResourceUtil.getString("TXT_RACE") + "!", ui, nav, this);
		buttons[5].setPosition(ui.getWidth() - buttons[5].getWidth() - 3, ui.getHeight() - buttons[5].getHeight() - 4);
		buttons[5].showPressed();		
		
		// Restores the selection saved by visit.
		selectedIndex = GameState.getIntOr("selectedCareer", 0);
		
		rows = new SceneNode[5];
		hasLockedRace = false;
		
		int start = 3;
		int y = 5;
		
		CareerRace s;
		CarModel opponentCar;
		MenuButton button;
		
		// create the option buttons
		for (int i = 0; i < 5; i++)
		{
			// Entries are indexed by stage and then by race slot.
			s = RacingView.carStore.stageEntries[RacingView.carStore.currentStage][i];
			
			// create buttons
			opponentCar = nav.getTile(s.section.tier);
			button = new MenuButton(opponentCar.getShortName(), ui, nav, this);
			buttons[i] = button;
			button.setPosition(start, y);
			
			
			// Uses buttons[0] rather than the current button, so every row gets the same position:
			// 10 px right of the first button and 15 px below its bottom. This works because only
			// one row is shown at a time.
			int dx = buttons[0].getX() + buttons[0].getWidth() + 10;
			int dy = buttons[0].getY() + buttons[0].getHeight() + 4 + 9 + 2;
			
			// display info: distance, cash, respect
			
			String distKey = "TXT_1_4_MILE";
			
			// Distances other than 800 or 1600 fall back to the quarter mile label.
			if (s.distance == 800)
				distKey = "TXT_1_2_MILE";
			else if (s.distance == 1600)
				distKey = "TXT_1_MILE";
			
			// add the distance label
			AnimatedText label = new AnimatedText(i < 4 ? ResourceUtil.getString(distKey) : ResourceUtil.getString("TXT_BOSS_RACE"), dx, dy);
			ui.addLabel(label);
			
			rows[i] = label;
			
			// Tracks the widest of the three lines, which sizes the border.
			int lMax = label.getTextWidth();
			
			// add the cash
			int rw = s.prizeMoney;
			int respect = s.respectBonus;
			
			// a finished stage pays a fixed amount and no respect
			if (RacingView.carStore.stageCompleted[RacingView.carStore.currentStage][i])
			{
				// For example, a finished race in stage 1 pays 300 * 3 = 900, and the boss race
				// pays 1800.
				rw = 300 * (RacingView.carStore.currentStage + 2);
				
				if (i == 4)
					rw <<= 1;
				
				respect = 0;
			}
			
			// The child lines sit 9 and 18 px below the distance label, so one text line is 9 px.
			label = new AnimatedText(ResourceUtil.getString("TXT_ADD_CASH") + " $" + rw, 0, 9);
			ui.addLabel(label);
			rows[i].addChild(label);
			
			lMax = Math.max(lMax, label.getTextWidth());
			
			// add the respect			
			label = new AnimatedText(ResourceUtil.getString("TXT_ADD_RESPECT") + " " + respect, 0, 9 << 1);
			ui.addLabel(label);
			rows[i].addChild(label);
			lMax = Math.max(lMax, label.getTextWidth());
			
			// add the border
			AnimatedItem frame = ui.createAnimatedSprite(-2, -2 - 9, lMax + 5, 9 * 3 + 5, 0xFFCCCCCC, false, 3);
			// The outline starts 11 px above the label and is 32 px tall, which covers three
			// lines. The dark box drawn next extends one pixel further on each side.
			rows[i].addChild(frame);
			frame = ui.createAnimatedSprite(-3, -3 - 9, lMax + 7, 9 * 3 + 7, 0xAA000000, true, 2);
			rows[i].addChild(frame);
			
			// hide the row
			rows[i].setVisible(false);
			
			// Options 0 to 3 sit on one row, each advanced by its width plus 3. After slot 3 the
			// layout wraps, so the boss button starts a second row at x = 3.
			if (i == 3)
			{
				y += buttons[0].getHeight() + 4;
				start = 3;
			}
			else
			{
				start += buttons[i].getWidth() + 3;
			}
			
			// Here frame is the dark box, the last one created.
			if (RacingView.carStore.stageCompleted[RacingView.carStore.currentStage][i])
			{
				button.setColor(0xAA00FF00);
				frame.setColor(0xAA00FF00);
			}
			else if (i < 4)
			{
				hasLockedRace = true;
			}
		}
		
		if (hasLockedRace)
			buttons[4].setColor(0xAAFF0000);
		
		// A restored boss selection falls back to option 0 while the boss race is locked.
		if (selectedIndex == 4 && hasLockedRace)
			selectedIndex = 0;
		
		// highlight the selected Section
		buttons[selectedIndex].setColor(0xAA0000FF);
		rows[selectedIndex].setVisible(true);
		highlightIndex = selectedIndex;
		
		String tip;
		
		// Once the boss race is won, stages below 9 show a tip that inserts currentStage + 2 twice
		// (for example 4 and 4 in stage 2). Stage 9 and above show the completion tip.
		if (RacingView.carStore.stageCompleted[RacingView.carStore.currentStage][4])
		{
			if (RacingView.carStore.currentStage < 9)
			{
				tip = (StringFormatter.getInstance().start(ResourceUtil.getString("TXT_CAREER_LEVEL_COMPLETE_TIP")).addInt(RacingView.carStore.currentStage + 2).addInt(RacingView.carStore.currentStage + 2).toString());
			}
			else
			{
				tip = ResourceUtil.getString("TXT_CAREER_COMPLETE_TIP");
			}
		}
		else
		{
			tip = ResourceUtil.getString("TXT_CAREER_TIP");
		}
		
		// Tip lines wrap to the space left of the race button and are stacked against the bottom
		// edge. For example, 3 lines with a height of 240 give ys = 208, so the lines sit at 217,
		// 226 and 235.
		Vector vec = ui.wrapText(tip, buttons[5].getX() - 20, 0, ' ');
		int ys = ui.getHeight() - vec.size() * 9 - 5;
		
		for (int i = 0; i < vec.size(); i++)
			ui.addLabel(new AnimatedText((String)vec.elementAt(i), 5, ys + 9 * (i + 1)));
		
		ui.createAnimatedSprite(1, ys - 2, buttons[5].getX() - 8, vec.size() * 9 + 4, 0xAA000000, true, 4);
		ui.createAnimatedSprite(2, ys - 1, buttons[5].getX() - 8, vec.size() * 9 + 2, 0xFFCCCCCC, false, 4);
	}
	
	/**
	 * Called for activated buttons. The race button starts a session, and the other buttons change
	 * the selection.
	 */
	public final void visit(UiBuilder ui, Object visitable)
	{
		int optionIndex = -1;
		
		if (visitable == buttons[5])
		{
			// start the race for the selected stage
			CareerRace sd = RacingView.carStore.stageEntries[RacingView.carStore.currentStage][selectedIndex];
			
			RaceSession session = new RaceSession();
			
			// rewards for the race
			if (!RacingView.carStore.stageCompleted[RacingView.carStore.currentStage][selectedIndex])
			{
				session.prizeMoney = sd.prizeMoney;
				session.respectBonus = sd.respectBonus;
			}
			else
			{
				// Uses the same reward formula as onShow, so the amount shown matches the amount
				// paid.
				int rw = 300 * (RacingView.carStore.currentStage + 2);
				
				if (selectedIndex == 4)
					rw <<= 1;
				
				session.prizeMoney = rw;
				session.respectBonus = 0;
			}
			
			session.setRaceDistance(sd.distance);
			session.careerRace = true;
			session.careerStage = RacingView.carStore.currentStage;
			session.careerRaceStage = selectedIndex;
			session.tuningOverride = sd.section;			
			
			// The finished race returns to this screen.
			session.returnScreen = navigator.getScreen();
			navigator.select(session, false);
		}
		else
		{
			// The search skips the last button, which is the race button.
			for (int i = 0; i < buttons.length - 1; i++)
				if (buttons[i] == visitable)
					optionIndex = i;
			
			if (optionIndex != -1)
			{				
				// Deselecting restores green or black. The boss button's red is never restored,
				// because the boss cannot be selected while it is locked.
				if (!(optionIndex >= 4 && hasLockedRace))
				{
					// deselect the old button
					buttons[selectedIndex].setColor(RacingView.carStore.stageCompleted[RacingView.carStore.currentStage][selectedIndex] ? 0xAA00FF00 : 0xAA000000);
					
					// select the new button
					selectedIndex = optionIndex;
					highlightIndex = selectedIndex;
					buttons[selectedIndex].setColor(0xAA0000FF);
					
					GameState.putInt("selectedCareer", selectedIndex);
				}
			}
		}
	}
	
	public final void onTick(UiBuilder ui, long timeElapsed)
	{
	}
	
	public final void onPress(UiBuilder ui, float x, float y)
	{
		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i].handlePress(x, y))
			{
				if (i < buttons.length - 1)
				{
					// Only option buttons swap the info row; pressing the race button leaves the
					// row unchanged.
					rows[highlightIndex].setVisible(false);
					highlightIndex = i;
					rows[highlightIndex].setVisible(true);
				}
				
				return;
			}
		}
	}
	
	/**
	 * Stops at the first button that handles the release.
	 */
	public final void onRelease(UiBuilder ui, float x, float y)
	{
		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i].handleRelease(ui, x, y))
				return;
		}
	}
	
	public final void onKeyDown(UiBuilder ui, int key) { }
	
	public final void onKeyUp(UiBuilder ui, int key)
	{
		// directional keys move the cursor between the buttons
		if (key == 1 || key == 6
			|| key == 2 || key == 5)
		{
			int oldCursor = cursorIndex;
			
			// Codes 1 and 6 cycle in opposite directions through race, boss and option 0: code 1
			// goes 5 to 4 to 0 to 5, and code 6 goes 5 to 0 to 4 to 5. From options 1 to 3, both
			// codes jump to 5.
			if (key == 1)
			{
				if (cursorIndex == 5)
					cursorIndex = 4;
				else if (cursorIndex == 4)
					cursorIndex = 0;
				else
					cursorIndex = 5;
			}
			else if (key == 6)
			{
				if (cursorIndex == 5)
					cursorIndex = 0;
				else if (cursorIndex == 0)
					cursorIndex = 4;
				else
					cursorIndex = 5;
			}
			else if (key == 2)
			{
				// Codes 2 and 5 wrap among options 0 to 3 and do nothing on the boss or race
				// button.
				if (cursorIndex < 4)
				{
					cursorIndex--;
					
					if (cursorIndex < 0)
						cursorIndex = 3;
				}
			}
			else if (key == 5)
			{
				if (cursorIndex < 4)
				{
					cursorIndex++;
					
					if (cursorIndex > 3)
						cursorIndex = 0;
				}
			}
			
			// When focus lands on the race button, the visible row stays as it was.
			if (oldCursor != cursorIndex)
			{
				buttons[oldCursor].hidePressed();
				buttons[cursorIndex].showPressed();
				
				if (cursorIndex < buttons.length - 1)
				{
					rows[highlightIndex].setVisible(false);
					highlightIndex = cursorIndex;
					rows[highlightIndex].setVisible(true);
				}
			}
		}
		else if (key == 8 || key == -6)
		{
			// Keys 8 and -6 activate the focused button.
			buttons[cursorIndex].activate(ui);
			buttons[cursorIndex].showPressed();
		}
	}
	
	/**
	 * Returns true after replacing this screen with a new stage menu.
	 */
	public final boolean onBack(UiBuilder ui)
	{
		// return back to the career stage menu
		navigator.select(new CareerStageScreen(), false);
		return true;
	}
}
