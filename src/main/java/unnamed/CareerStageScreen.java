/*
 * Shows the career stage picker: a row of ten lock icons, the conditions for unlocking the shown
 * stage, and a preview of its prize car, with Next and Change Car buttons and a cash box on top.
 * onShow builds the whole layout and starts on the stage that matches the selected car's power
 * tier. Touches and keys both end in visit, which either switches the shown stage or opens dialogs
 * for a locked stage, a car of the wrong tier, paying RP to skip, and buying RP. Stage state lives
 * in RacingView.carStore, which visit reads and writes before it changes screens. Keyboard focus
 * moves between three rows (cash box, stage icons, nav buttons), tracked by focusRow and
 * focusIndices.
 */
package unnamed;

import java.util.Vector;

public final class CareerStageScreen implements ScreenListener, Visitor {
	
	private GameView gameView;
	
	private CashboxMenu cashbox;
	
	private AnimatedText stageTitle;
	
	/**
	 * Index 0 to 9 of the stage shown. It starts from the car's tier and changes only after visit
	 * has rebuilt the preview and texts for a new index.
	 */
	private int selectedStage = 0;
	
	private AnimatedItem panel;
	
	private AnimatedItem headerBar;
	
	private AnimatedItem selectionFrame;
	
	private MenuButton[] stageButtons;
	
	private MenuButton[] navButtons;
	
	/**
	 * Focused button for each row: index 0 holds the stage icon and index 1 the nav button.
	 * focusRow picks which entry keys act on.
	 */
	private int[] focusIndices;
	
	/**
	 * RP price computed when the locked-stage dialog opens and charged later, when the skip button
	 * is activated.
	 */
	private int skipCost;
	
	private MenuButton garageButton;
	
	private MenuButton skipButton;
	
	private MenuButton addRpButton;
	
	/**
	 * Keyboard row: -1 is the cash box, 0 the stage icons, 1 the nav buttons. It starts on 1 to
	 * match Next being shown pressed.
	 */
	private int focusRow = 1;
	
	private AnimatedText statusText;
	
	private AnimatedText stageConditionText;
	
	private AnimatedText winsConditionText;
	
	private AnimatedText extraConditionText;
	
	private AnimatedText prizeText;
	
	/**
	 * Car whose images are on screen and whose short name fills prizeText; rebuildCar sets it from
	 * pendingCar.
	 */
	private CarModel prizeCar;
	
	// The new car instance created
	private CarModel pendingCar;
	
	// The new car images
	private Sprite2[] carImages;
	
	private AnimatedItem[] carSprites;
	
	public final void onShow(UiBuilder gui, GameView game) {
		
		gameView = game;
		cashbox = new CashboxMenu(gui, gameView, getClass());
		cashbox.updateValues(gameView.getMoney(), gameView.getRp());
		cashbox.start();
		
		CarModel currentCar;
		(currentCar = gameView.getTile((gameView.getSelectedCar()).tier)).setLevels((gameView.getSelectedCar()).toStatArray());
		selectedStage = currentCar.getTierFromPower();
		
		gui.setBackgroundColor(0xFF000000);
		
		navButtons = new MenuButton[2];
		navButtons[0] = new MenuButton(ResourceUtil.getString("TXT_NEXT"), gui, gameView, this);
		navButtons[0].setPosition(gui.getWidth() - 3 - navButtons[0].getWidth(), gui.getHeight() - navButtons[0].getHeight() - 4);
		// Next starts highlighted because focusRow starts at 1 and focusIndices[1] at 0.
		navButtons[0].showPressed();
		navButtons[1] = new MenuButton(ResourceUtil.getString("TXT_CHANGE_CAR"), gui, gameView, this);
		navButtons[1].setPosition(navButtons[0].getX() - 3 - navButtons[1].getWidth(), navButtons[0].getY());
		
		// In this layout an AnimatedItem's getHeight() is used as its horizontal extent and
		// getWidth() as its vertical one, as headerBar, the lock row and the label positions below
		// show.
		panel = gui.createAnimatedSprite(
			1,
			cashbox.getBarHeight() + 1,
			gui.getWidth() - 3,
			gui.getHeight()
				- cashbox.getBarHeight()
				- navButtons[0].getHeight()
				- 10,
			0xFFCCCCCC,
			false, 1);
		
		headerBar =
			gui.createAnimatedSprite(0, 0, panel.getHeight(), 9 + 2, 0xFFCCCCCC, false, 1);
		
		stageTitle = new AnimatedText(ResourceUtil.getString("TXT_CAREER_STAGE_BIG") + " " + (selectedStage + 1), 5.0F, 1 + 9);
		gui.addLabel(stageTitle);
		
		panel.addChild(headerBar);
		panel.addChild(stageTitle);
		
		Sprite2 lockImage = gui.loadImage("graphics/menu/career_locks.png").load();
		
		// The lock image holds three frames side by side, and a stage's status from getStageStatus
		// picks its frame.
		int lockWidth = lockImage.getWidth() / 3;
		int lockHeight = lockImage.getHeight();
		
		// Spreads ten icons over the panel span. With a span of 230 and icons 16 wide, 70 pixels
		// remain, buttonGap is 70 / 11 = 6, and the first icon starts (70 - 54) / 2 = 8 pixels in,
		// which centres the row.
		int buttonGap = (panel.getHeight() - (lockWidth * 10)) / 11;
		int buttonX = panel.getX() + ((panel.getHeight() - (lockWidth * 10) - (9 * buttonGap)) >> 1);
		// Puts the icon row 4 pixels above the panel's lower edge.
		int trackY = (panel.getY() + panel.getWidth()) - 4 - lockHeight;
		
		stageButtons = new MenuButton[10];
		for (int stage = 0; stage < 10; stage++) {
			AnimatedItem lockSprite;
			gui.addSprite(lockSprite = new AnimatedItem(lockImage).withDepth(4));
			lockSprite.setScale(3, 1);
			lockSprite.setFrameIndex(RacingView.carStore.getStageStatus(gameView, stage));
			stageButtons[stage] = new MenuButton(lockSprite, "", 4, gui, game, this);
			stageButtons[stage].setPosition(buttonX, trackY);
			buttonX += lockWidth + buttonGap;
		}
		
		// Blue outline 2 pixels larger than the selected icon on every side; visit moves it when
		// the stage changes.
		selectionFrame =
			gui.createAnimatedSprite(
				stageButtons[selectedStage].getX() - 2,
				stageButtons[selectedStage].getY() - 2,
				stageButtons[selectedStage].getWidth() + 4,
				stageButtons[selectedStage].getHeight() + 4,
				0xFF0000FF,
				true, 0);
		
		int halfScreenWidth = gui.getWidth() >> 1;
		
		// Labels start 5 pixels below the header bar.
		int labelY = (headerBar.getY() + headerBar.getWidth()) + 5;
		
		// Each following label sits 9 pixels below the previous one, accumulated through labelY.
		gui.addLabel(statusText = new AnimatedText("", halfScreenWidth, labelY += 9));
		// Each label is clipped to the band of its own text line, from its x to 8 pixels short of
		// the screen's right edge.
		statusText.setClip(statusText.getX(), statusText.getY() - statusText.getTextHeight(), gui.getWidth() - statusText.getX() - 8, statusText.getTextHeight());
		
		gui.addLabel(stageConditionText = new AnimatedText("", statusText.getX() + 10, labelY += 9));
		stageConditionText.setClip(stageConditionText.getX(), stageConditionText.getY() - stageConditionText.getTextHeight(), gui.getWidth() - stageConditionText.getX() - 8, stageConditionText.getTextHeight());
		
		gui.addLabel(winsConditionText = new AnimatedText("", stageConditionText.getX(), labelY += 9));
		winsConditionText.setClip(winsConditionText.getX(), winsConditionText.getY() - winsConditionText.getTextHeight(), gui.getWidth() - stageConditionText.getX() - 8, winsConditionText.getTextHeight());
		
		gui.addLabel(extraConditionText = new AnimatedText("", stageConditionText.getX(), labelY += 9));
		extraConditionText.setClip(extraConditionText.getX(), extraConditionText.getY() - extraConditionText.getTextHeight(), gui.getWidth() - stageConditionText.getX() - 8, extraConditionText.getTextHeight());
		
		// Needs statusText and the three condition labels to exist, so it runs only after all four
		// are created.
		updateStageInfo(selectedStage);
		
		AnimatedText prizeLabel;
		gui.addLabel(prizeLabel =
			new AnimatedText(
				ResourceUtil.getString("TXT_STAGE_PRIZE") + ":", halfScreenWidth, labelY += 9));
		prizeLabel.setClip(prizeLabel.getX(), prizeLabel.getY() - prizeLabel.getTextHeight(), gui.getWidth() - prizeLabel.getX() - 8, prizeLabel.getTextHeight());
		gui.addLabel(prizeText = new AnimatedText("", halfScreenWidth, labelY += 9));
		prizeText.setClip(prizeText.getX(), prizeText.getY() - prizeText.getTextHeight(), gui.getWidth() - prizeText.getX() - 8, prizeText.getTextHeight());
		
		// rebuildCar consumes pendingCar: it moves it into prizeCar and clears it.
		pendingCar = RacingView.carStore.createStagePreview(gui, gameView, selectedStage);
		rebuildCar(gui);
		
		// The stage row's focus starts on the shown stage, so left and right move from there.
		focusIndices = new int[2];
		focusIndices[0] = selectedStage;
		focusIndices[1] = 0;
		
	}
	
	/**
	 * Handles every button activation, from touch and keys alike, by comparing param by identity
	 * against this screen's buttons and the dialog buttons it created. When the Next branch
	 * switches to CareerScreen it falls through to the stage-icon lookup, which finds no match and
	 * returns.
	 */
	public final void visit(final UiBuilder gui, final Object param) {
		
		// The dialog's Change Car or Garage button and the nav Change Car button all open the
		// garage, which is given this screen's class to return to.
		if ((param == garageButton) || (param == navButtons[1])) {
			
			gameView.select(new GarageView().setNextScreenClass(getClass()), false);
			gui.closeDialog();
			
		} else if (param == skipButton) {
			
			// With too little RP, the locked-stage dialog is replaced by one that offers to buy
			// RP.
			if (gameView.getRp() < skipCost) {
				
				gui.closeDialog();
				
				MessageDialog dialog;
				(dialog = new MessageDialog(gui, gameView, ResourceUtil.getString("TXT_NOT_MONEY"),
					StringFormatter.getInstance().start(ResourceUtil.getString("TXT_NOT_RP")).addString(" " + ResourceUtil.getString("TXT_THE_STAGE_PASS")).toString(), true)).addButton(addRpButton = new MenuButton(ResourceUtil.getString("TXT_ADD_RP"), gui, gameView, this));
				gui.setDialog(dialog);
				
				return;
				
			}
			
			gameView.addRp(-skipCost);
			// Paying unlocks every stage from 0 up to the chosen one. A fresh screen is then
			// opened so the icons and texts are rebuilt from the new state.
			for (int k = 0; k <= selectedStage; k++) RacingView.carStore.unlockStage(k);
			RacingView.carStore.currentStage = selectedStage;
			gameView.select(new CareerStageScreen(), false);
			
		} else if (param == addRpButton) {
			
			gameView.select(new PaymentScreen(getClass()), false);
			gui.closeDialog();
			
		} else if (param == navButtons[0]) {
			
			RacingView.carStore.currentStage = selectedStage;
			
			try {
				
				CarModel car;
				(car = gameView.getTile((gameView.getSelectedCar()).tier)).setLevels((gameView.getSelectedCar()).toStatArray());
				
				// Status 2 counts as locked here and in updateStageInfo; stage 0 never blocks.
				if ((selectedStage > 0) && (RacingView.carStore.getStageStatus(gameView, selectedStage) == 2)) {
					
					MessageDialog dialog;
					String message = ResourceUtil.getString("TXT_UNLOCK_CONDITIONS");
					// Uses the second text when the previous stage's flag at index 4 is set or its
					// status is 1.
					if ((selectedStage > 0) && (RacingView.carStore.stageCompleted[selectedStage - 1][4] == true || RacingView.carStore.getStageStatus(gameView, selectedStage - 1) == 1))
						message = ResourceUtil.getString("TXT_MEET_ALL_CONDITIONS");
					
					dialog = new MessageDialog(gui, gameView,
						ResourceUtil.getString("TXT_CAREER_STAGE") + " " + (selectedStage + 1) + " "
							+ ResourceUtil.getString("TXT_LOCKED"), message, true);
					garageButton = new MenuButton(ResourceUtil.getString("TXT_CHANGE_CAR"), gui, gameView, this);
					
					// skipCost rounds rawCost down to a multiple of 50 when it is above 200, and
					// to a multiple of 5 otherwise: 559 becomes 550, 93 becomes 90.
					int rawCost = (int) (MessagePopup.power(selectedStage + 1, 3.5) * 2);
					skipCost = (rawCost > 200) ? (rawCost - rawCost % 50) : (rawCost - rawCost % 5);
					dialog.addButton(skipButton = new MenuButton(ResourceUtil.getString("TXT_SKIP") + " (" + skipCost + " " + ResourceUtil.getString("TXT_RP") + ")", gui, gameView, this));
					dialog.addButton(garageButton);
					
					gui.setDialog(dialog);
					
					return;
					
				} else {
					
					// The current car must be of the chosen stage's tier; otherwise a dialog
					// points to the garage.
					if (car.getTierFromPower() != selectedStage) {
						
						// hasCar is true when any owned car's value maps to the chosen level. It
						// picks between the switch-car and upgrade-or-downgrade wording, and the
						// button label.
						boolean hasCar = false;
						Vector v = gameView.getList();
						for (int k = 0; k < v.size(); k++)
							if (CarModel.getLevelFor(((Car) v.elementAt(k)).getValue()) == selectedStage) hasCar = true;
						
						String message =
							ResourceUtil.getString(hasCar ? "TXT_SWITCH_CAR" : "TXT_UPDOWNGRADE_CAR");
						
						MessageDialog dialog;
						(dialog = new MessageDialog(gui, gameView,
							StringFormatter.getInstance()
								.start(ResourceUtil.getString("TXT_LEVEL_X_CAR_REQUIRED"))
								.addInt(selectedStage + 1)
								.toString(),
							StringFormatter.getInstance()
								.start(ResourceUtil.getString("TXT_LEVEL_X_CAR_ALLOWED"))
								.addInt(selectedStage + 1)
								.toString() + message, 1,
							true)).addButton(garageButton = new MenuButton(ResourceUtil
								.getString(hasCar ? "TXT_CHANGE_CAR" : "TXT_GARAGE"), gui, gameView, this));
						
						gui.setDialog(dialog);
						
						return;
						
					}
					
					// The stage is unlocked and the car's tier matches, so the career races start.
					RacingView.carStore.currentStage = selectedStage;
					gameView.select(new CareerScreen(), false);
					
				}
				
			} catch (final Exception ex) {
				// Any failure during these checks leaves the screen as it is, with no dialog.
				return;
			}
			
		}
		
		// What remains is the case where param is a stage icon; anything else ends here.
		if (stageButtons == null) return;
		
		else {
			
			int index = -1;
			for (int k = 0; k < stageButtons.length; k++)
				if (stageButtons[k] == param) {
					index = k;
					break;
				}
			
			// Ignores anything that is not an icon, and ignores re-selecting the shown stage, so
			// nothing is rebuilt needlessly.
			if ((index == -1) || (index == selectedStage)) return;
			
			try {
				// Builds the prize car model for the new stage; rebuildCar swaps it in.
				pendingCar =
					RacingView.carStore
						.createStagePreview(gui, gameView, index);
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			rebuildCar(gui);
			
			stageTitle.setText(ResourceUtil.getString("TXT_CAREER_STAGE_BIG") + " " + (index + 1));
			
			updateStageInfo(index);
			
			// selectedStage changes only after the preview and texts are updated, and the frame
			// then follows the new icon.
			selectedStage = index;
			selectionFrame.setPosition(stageButtons[selectedStage].getX() - 2, stageButtons[selectedStage].getY() - 2);
			
		}
		
	}
	
	/**
	 * Only the cash box is updated each frame.
	 */
	public final void onTick(final UiBuilder gui, final long elapsedTime) {
		
		cashbox.update(gui, elapsedTime);
		
	}
	
	public final void onPress(final UiBuilder gui, final float x,
		final float y) {
		
		// Nav buttons get the first claim on a press, then the stage icons; the cash box sees the
		// press only if no button took it.
		if (navButtons != null) {
			for (int k = 0; k < navButtons.length; k++)
				if (navButtons[k].handlePress(x, y)) return;
		}
		if (stageButtons != null) {
			for (int i = 0; i < stageButtons.length; i++)
				if (stageButtons[i].handlePress(x, y)) return;
		}
		
		cashbox.pointerPressed(gui, x, y);
		
	}
	
	public final void onRelease(final UiBuilder gui, final float x,
		final float y) {
		
		// Releases are tried in the same order as presses.
		if (navButtons != null) {
			for (int k = 0; k < navButtons.length; k++)
				if (navButtons[k].handleRelease(gui, x, y)) return;
		}
		if (stageButtons != null) {
			for (int i = 0; i < stageButtons.length; i++)
				if (stageButtons[i].handleRelease(gui, x, y)) return;
		}
		
		cashbox.pointerReleased(gui, x, y);
		
	}
	
	public final void onKeyDown(final UiBuilder gui, final int keyCode) {
	}
	
	// Key codes: 1 up, 6 down, 2 left, 5 right, 8 and -6 select
	public final void onKeyUp(final UiBuilder gui, final int keyCode) {
		
		// Up moves the row from 1 to 0 to -1, and from -1 wraps to 1 by way of -2. Each step swaps
		// which button shows pressed and turns the cash box on or off.
		if (keyCode == 1) {
			
			if ((--focusRow) == -1) {
				
				cashbox.setActive(true);
				stageButtons[focusIndices[0]].hidePressed();
				
			} else if (focusRow == 0) {
				
				navButtons[focusIndices[1]].hidePressed();
				stageButtons[focusIndices[0]].showPressed();
				
			} else if (focusRow == -2) {
				
				focusRow = 1;
				cashbox.setActive(false);
				navButtons[focusIndices[1]].showPressed();
				
			}
			
		} else if (keyCode == 6) {
			
			// Down mirrors up: 1 goes to 2, which wraps to -1 and gives keys to the cash box; -1
			// goes to 0, and 0 goes to 1.
			if ((++focusRow) == 2) {
				
				cashbox.setActive(true);
				navButtons[focusIndices[1]].hidePressed();
				focusRow = -1;
				
			} else if (focusRow == 1) {
				
				stageButtons[focusIndices[0]].hidePressed();
				navButtons[focusIndices[1]].showPressed();
				
			} else if (focusRow == 0) {
				
				cashbox.setActive(false);
				stageButtons[focusIndices[0]].showPressed();
				
			}
			
		} else {
			
			// While the cash box is active it takes every other key. This keeps focusRow -1 away
			// from focusIndices below, as long as the cash box reports active whenever focusRow is
			// -1.
			if (cashbox.isActive()) cashbox.onKeyPressed(gui, keyCode);
			else if (keyCode == 2
				|| keyCode == 5) {
				
				// Left and right wrap within the focused row. On the nav row, left from 0 goes to
				// 1; on the stage row, right from 9 goes to 0.
				int i = focusIndices[focusRow];
				
				MenuButton[] store = focusRow == 1 ? navButtons : stageButtons;
				
				if (keyCode == 2) {
					
					i--;
					if (i < 0) i = store.length - 1;
					
				}
				else {
					
					i++;
					if (i > (store.length - 1)) i = 0;
					
				}
				
				store[focusIndices[focusRow]].hidePressed();
				store[i].showPressed();
				
				focusIndices[focusRow] = i;
				
				// Moving along the stage row selects that stage at once, as a tap would.
				if (focusRow == 0) visit(gui, store[i]);
				
			} else if (keyCode == 8
				|| keyCode == -6) {
				
				MenuButton[] store = focusRow == 1 ? navButtons : stageButtons;
				
				// Select activates the focused button and keeps it shown pressed.
				store[focusIndices[focusRow]].activate(gui);
				store[focusIndices[focusRow]].showPressed();
				
			}
			
		}
		
	}
	
	/**
	 * Rewrites the status and condition lines for stageIndex without touching selectedStage. Stage
	 * 0 and statuses 0 and 1 read as unlocked; otherwise each unmet condition gets its own line.
	 */
	private void updateStageInfo(int stageIndex) {
		
		// Clears lines left over from the previously shown stage, since only unmet conditions are
		// filled in again.
		stageConditionText.setText("");
		winsConditionText.setText("");
		extraConditionText.setText("");
		
		if ((stageIndex == 0) || RacingView.carStore.getStageStatus(gameView, stageIndex) == 1 || RacingView.carStore.getStageStatus(gameView, stageIndex) == 0) {
			
			statusText.setText(ResourceUtil.getString("TXT_STAGE_UNLOCKED"));
			
		}
		else {
			
			statusText.setText(ResourceUtil.getString("TXT_UNLOCK_CONDITIONS") + ": ");
			if ((stageIndex > 0) && (RacingView.carStore.stageCompleted[stageIndex - 1][4] == false))
				stageConditionText.setText("- " + ResourceUtil.getString("TXT_COMPLETE_STAGE") + " " + stageIndex);
			
			CarStats stats = gameView.getPlayerStats();
			// getStageCost gives the wins needed for this stage. The line appears only while the
			// player has fewer, e.g. 3 of 5 shows the win text followed by (3/5).
			int reqWins = RacingView.carStore.getStageCost(stageIndex);
			if (stats.wins < reqWins) {
				
				winsConditionText.setText("- " + StringFormatter.getInstance()
					.start(ResourceUtil.getString("TXT_WIN_X_RACES"))
					.addInt(reqWins)
					.toString()
					+ " (" + stats.wins + "/" + reqWins + ")");
				
			}
			
		}
		
	}
	
	public final boolean onBack(
		final UiBuilder gui) {
		
		// Back always leaves for mode selection.
		gameView.select(new ModeSelectionScreen(), false);
		return true;
		
	}
	
	// Renders a new car graphic
	
	private void rebuildCar(final UiBuilder gui) {
		
		// Replaces the previous preview: old sprites are removed and old images released before
		// new ones load. On the first call the six-sprite and three-image arrays are created
		// instead. Exceptions are printed and not rethrown.
		try {
			
			if (carSprites != null) {
				for (int j = 0; j < carSprites.length; j++)
					gui.removeSprite(carSprites[j]);
			} else carSprites = new AnimatedItem[6];
			if (carImages != null) {
				for (int i = 0; i < carImages.length; i++)
					gui.releaseImage(carImages[i]);
			} else carImages = new Sprite2[3];
			
			// The body and disk images are tinted from the car's scale values; the wheel image is
			// used untinted.
			carImages[0] =
				gui.loadImage("graphics/cars/" + pendingCar.getImageName() + ".png")
					.setTint(pendingCar.getBodyScaleX(), pendingCar.getBodyScaleY(), pendingCar.getBodyScaleZ())
					.load();
			carImages[1] =
				gui.loadImage("graphics/cars/disk.png").setTint(pendingCar.getDiskScaleX(), pendingCar.getDiskScaleY(), pendingCar.getDiskScaleZ())
					.load();
			carImages[2] = gui.loadImage("graphics/cars/wheel.png").load();
			
			// From here the car is the shown prize, and pendingCar stays empty until the next
			// preview.
			prizeCar = pendingCar;
			pendingCar = null;
			
			// Centres the car image in the left half of the screen: a width of 240 and an image 80
			// wide give (120 - 80) / 2 = 20.
			int oldX = ((gui.getWidth() >> 1) - carImages[0].getWidth()) >> 1;
			
			// Slot 5 holds the brand logo, ending at the car image's right edge and placed 5
			// pixels below the header bar.
			carSprites[5] = BrandLogos.getLogo(prizeCar.getBrand()).withDepth(1);
			carSprites[5].setPosition(oldX + carImages[0].getWidth() - carSprites[5].getHeight(), headerBar.getY() + headerBar.getWidth() + 5);
			
			// Moves the car below the brand logo
			int newY = (carSprites[5].getY() + carSprites[5].getWidth()) - 5;
			
			// Slot 0 is the body. Slots 1 and 2 put the disk image at the front and rear wheel
			// offsets, and slots 3 and 4 put the wheel image at bodyOffset and diskOffset.
			carSprites[0] = gui.createSprite(carImages[0], oldX, newY, 3);
			
			carSprites[1] = gui.createSprite(carImages[1],
				oldX + prizeCar.getFrontWheelOffset().x,
				newY + prizeCar.getFrontWheelOffset().y, 4);
			carSprites[1].setScale(10, 1);
			
			carSprites[2] = gui.createSprite(carImages[1],
				oldX + prizeCar.getRearWheelOffset().x,
				newY + prizeCar.getRearWheelOffset().y, 4);
			carSprites[2].setScale(10, 1);
			
			carSprites[3] =
				gui.createSprite(carImages[2],
					oldX + prizeCar.bodyOffset.x, newY + prizeCar.bodyOffset.y,
					2);
			carSprites[4] =
				gui.createSprite(carImages[2],
					oldX + prizeCar.diskOffset.x, newY + prizeCar.diskOffset.y,
					2);
			
			// The prize line shows the car just built, so it always matches the preview.
			prizeText.setText(prizeCar.getShortName());
			
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
