/*
 * Shows a sliding panel for upgrading one part of the current car at a time. It spans six part
 * tabs, each with an icon, five level bars, cost and RP, the car's tier after the upgrade and two
 * lines of description. selectNextTab and selectPrevTab only queue a tab in pendingUpgrade, and
 * update() applies the queued tab on the next frame once a car is set. refreshUpgrade redraws
 * every label and bar from the car's levels, and setCar calls it at once. removeViews gives back
 * the sprites, labels and icon images that the constructor created.
 */
package unnamed;

import java.util.Vector;

public final class UpgradePanel extends MovingSprite
{
	/**
	 * One tab per entry; the tab index also indexes the car's level array and the UpgradeData
	 * tables.
	 */
	private static final String[] PART_ICON_NAMES = {"engine", "turbo", "filter", "nitro", "gruz", "tire"};
	private static int panelHeight;
	/**
	 * Index 0 is the empty-bar colour; index i + 1 fills bar i.
	 */
	private static final int[] levelBarColors = new int[] {  0xFF323232, 0xFF00B000, 0xFFB0B000, 0xFFB08000,
			0xFFB06000, 0xFFB00000, };
	
	private Sprite2[]     upgradeIcons;
	private int           selectedTab = 0;
	private CarModel          car;
	
	private AnimatedItem panel;
	private AnimatedItem panelFrame;
	private AnimatedItem[] tabButtons;
	private AnimatedItem[] levelBars;
	private AnimatedText titleLabel;
	private AnimatedText stageLabel;
	private AnimatedText carStayLabel;
	private AnimatedText[] detailLabels;
	private AnimatedText costLabel;
	private AnimatedText rpLabel;
	
	/**
	 * Tab waiting to be shown on the next update(), or -1 when none is queued.
	 */
	private int           pendingUpgrade = -1;

	public UpgradePanel(UiBuilder display, GameView parent, int left, int top,
			int width, int height)
	{
		super(parent, -200, 0, width, height);
		
		// Sums to 90 pixels; with a 320 pixel display, minY = (320 - 90) >> 1 = 115 centres the
		// panel vertically.
		UpgradePanel.panelHeight = 3 + 9 + 3 + 30 + 3 + 3 + (9 << 2) + 3;
		
		
		minY = (display.getHeight() - panelHeight) >> 1;
		targetY = minY;
		posY = minY;
		
		panel = display.createAnimatedSprite(0, 0, 92,
				panelHeight, 0xFF000000, true, 11);
		
		panelFrame = display.createAnimatedSprite(1, 1, 89,
				panelHeight - 3, 0xffcccccc, false, 12);
		panel.addChild(panelFrame);
		
		int textLeft = 3;
		int textY = 3 + 9;
		int textRight = 89;
		int offsX = 40;
		titleLabel = new AnimatedText(ResourceUtil.getString("TXT_UPGRADE"), textLeft, textY);
		titleLabel.setClip(textLeft, 3, offsX, 9);
		display.addLabel(titleLabel);
		panel.addChild(titleLabel);
		
		stageLabel = new AnimatedText(ResourceUtil.getString("TXT_STAGE"), textRight, textY).setFlags(8);
		stageLabel.setClip(49, 3, 40, 9);
		display.addLabel(stageLabel);
		panel.addChild(stageLabel);
		
		upgradeIcons = new Sprite2[PART_ICON_NAMES.length];
		tabButtons = new AnimatedItem[PART_ICON_NAMES.length];

		for (int i = 0; i < upgradeIcons.length; i++)
		{
			upgradeIcons[i] = display.loadImage("graphics/menu/upg_" + PART_ICON_NAMES[i] + ".png");
			tabButtons[i] = display.createSprite(upgradeIcons[i], 46, 6 + 9 + 15, 12);
			tabButtons[i].setHorizontalAlign(1);
			tabButtons[i].setVerticalAlign(3);
			tabButtons[i].setScale(1, 5);
			tabButtons[i].setFrameIndex(0);
			tabButtons[i].setVisible(false);
			panel.addChild(tabButtons[i]);
		}
		
		// Five 9 by 3 bars at x = 23, 32, 41, 50, 59 and y = 45 in panel coordinates.
		int nBars = 5;
		levelBars = new AnimatedItem[nBars];
		int startX = 23;
		int by = 6 + 9 + 30;
		
		for (int i = 0; i < levelBars.length; i++)
		{
			levelBars[i] = display.createAnimatedSprite(startX, by,
					9, 3,
					levelBarColors[0],
					true, 13);
			
			// add level bars to the upgrade tab
			panel.addChild(levelBars[i]);
			
			startX += 9;
		}
		int gap = 3 + 9;
		
		by += gap;
		
		detailLabels = new AnimatedText[2];
		
		costLabel = new AnimatedText("", 0, by);
		display.addLabel(costLabel);
		panel.addChild(costLabel);
		
		rpLabel = new AnimatedText("", 0, by).setAlign(0xFF8ADDFF);
		display.addLabel(rpLabel);
		panel.addChild(rpLabel);
		
		// Each line below sits 9 pixels under the previous one (cost and RP at 57, then 66, 75 and
		// 84), with a clip box covering the 9 pixels above its y.
		carStayLabel = new AnimatedText("", 46, by += 9).setFlags(1);
		carStayLabel.setClip(textLeft, by - 9, 86,
				9);
		display.addLabel(carStayLabel);
		panel.addChild(carStayLabel);
		
		detailLabels[0] = new AnimatedText("", 46,
				by += 9).setFlags(1);
		detailLabels[0].setClip(textLeft, by - 9, 86,
				9);
		display.addLabel(detailLabels[0]);
		panel.addChild(detailLabels[0]);
		
		detailLabels[1] = new AnimatedText("", 46, by += 9)
				.setFlags(1);
		detailLabels[1].setClip(textLeft, by - 9, 86,
				9);
		display.addLabel(detailLabels[1]);
		panel.addChild(detailLabels[1]);
		
		// Queues tab 0, so the first update() after setCar shows the first tab's icon.
		int currentUpgradeType = 0;
		this.pendingUpgrade = currentUpgradeType;
			
		speedX = 2000;
		
		panel.setPosition(minX, minY);
	}

	public final void update(UiBuilder display, long msElapsed)
	{
		super.update(display, msElapsed);
		
		// move our stuff
		panel.setPosition(posX, posY);
		
		// Nothing is applied before a car is set, since refreshUpgrade reads the car's levels and
		// price.
		if (car != null && pendingUpgrade != -1)
		{
			tabButtons[selectedTab].setVisible(false);
			selectedTab = pendingUpgrade;
			pendingUpgrade = -1;
			refreshUpgrade(display);
			tabButtons[selectedTab].setVisible(true);
		}
	}
	
	private void refreshUpgrade(UiBuilder display)
	{
		titleLabel.setText(UpgradeData.upgradeNames[selectedTab]);
		int[] upgradeLevels = car.getCurrentLevels();
		
		// A stored level below 1 is shown as stage 1.
		int level = Math.max(upgradeLevels[selectedTab], 1);
		
		// repaint bars
		for (int i = 0; i < levelBars.length; i++)
		{
			int color = levelBarColors[0];
			// Bar i is filled once the level passes i + 1: at level 3, bars 0 and 1 take colours 1
			// and 2, and the other three keep colour 0.
			if (level > i + 1)
			{
				color = levelBarColors[i + 1];
			}
			
			levelBars[i].setColor(color);
		}
		
		// Above 5 the part is maxed: the stage text changes, the cost, tier and detail lines are
		// cleared, and level is clamped to 5 so the icon uses frame 4.
		if (level > 5)
		{
			// it's max level already cap upgrade
			stageLabel.setText(ResourceUtil.getString("TXT_MAX_UPGRADE_REACHED"));
			level = 5;
			costLabel.setText("");
			rpLabel.setText("");
			carStayLabel.setText("");
			detailLabels[0].setText("");
			detailLabels[1].setText("");
		} else
		{
			stageLabel.setText(ResourceUtil.getString("TXT_STAGE") + " " + level);
			
			int carCost = car.getPrice();
			// Price and RP are for the next stage, level + 1, and are derived from the car's
			// price.
			int upgradeCost = (int) UpgradeData.calcBoost(carCost,
					selectedTab, level + 1);
			int upgradeRp = UpgradeData.calcWear(carCost, selectedTab, level + 1);
			
			// center cost and RP together
			String test = "$" + upgradeCost + " " + ResourceUtil.getString("TXT_RP")
					+ " " + upgradeRp;
			int textWidth = ColorValue.textWidth(test);
			
			// Centres the combined text in the 92 pixel panel: a 60 pixel string gives left = 16,
			// and the RP label then starts where the cost label's text ends.
			int left = (92 - textWidth) >> 1;
			costLabel.setText("$" + upgradeCost + " ");
			costLabel.setX(left + panel.getX());
			rpLabel.setText(ResourceUtil.getString("TXT_RP") + " " + upgradeRp);
			rpLabel.setX(costLabel.getX() + costLabel.getTextWidth());
			
			// set color
			costLabel.setAlign(upgradeCost <= parent.getMoney()
					&& upgradeRp <= parent.getRp() ? 0xffffffff : 0xffff0000);
			// The same affordability test colours both labels, so either one turns red if the
			// money or the RP falls short.
			rpLabel.setAlign(upgradeCost <= parent.getMoney()
					&& upgradeRp <= parent.getRp() ? 0xFF8ADDFF : 0xffff0000);
			
			// display car evolution before and after
			int levelBefore = car.getTierFromPower();
			int levelAfter = CarModel.getLevelFor(car.getTotalCost() + upgradeCost);
			// Tiers are shown 1-based, and the line turns red when the upgrade would move the car
			// to another tier.
			if (levelBefore == levelAfter)
			{
				// car stays at level
				carStayLabel.setText(ResourceUtil.getString("TXT_CAR_STAYS") + " " + (levelBefore + 1));
			} else
			{
				carStayLabel.setText(ResourceUtil.getString("TXT_CAR_ADVANCES") + " " + (levelAfter + 1));
			}
			
			carStayLabel.setAlign(levelBefore != levelAfter ? 0xffff0000
					: 0xffffffff);
			
			// display upgrade info below
			Vector wrapped = display.wrapText(UpgradeData.upgradeInfo[selectedTab][level + 1], 82, 0, ' ');
			
			int k = 0;
			// Only the first two wrapped lines are shown; missing lines become empty strings.
			for (int i = 0; i < 2; i++)
			{
				detailLabels[i].setText(i >= wrapped.size() ? ""
						: (String) wrapped.elementAt(k++));
			}
		}
		tabButtons[selectedTab].setFrameIndex(level - 1);
	}

	public final boolean pointerPressed(UiBuilder display, float x, float y)
	{
		return false;
	}

	public final boolean pointerReleased(UiBuilder display, float x, float y)
	{
		return false;
	}
	
	public final void layoutButtons(MenuButton next, MenuButton previous)
	{
		// Places the two buttons relative to the panel's current position: previous at (posX + 8,
		// posY + 25), and next 70 pixels to its right.
		int by = posY + 3 + 9 + 3 + 15 - 5;
		
		int bx = posX + 23 - 15;
		previous.setPosition(bx, by);
		next
				.setPosition(bx + 45 + 25,
						by);
	}

	public final void selectNextTab(UiBuilder display)
	{
		int nextUpgrade = selectedTab + 1;
		// Counts from a tab that is still queued, so several presses before the next update() each
		// move one step; from tab 5 the next tab is 0.
		if (pendingUpgrade != -1)
		{
			nextUpgrade = pendingUpgrade + 1;
		}
		if (nextUpgrade >= tabButtons.length)
		{
			nextUpgrade = 0;
		}
		
		pendingUpgrade = nextUpgrade;
	}

	public final void selectPrevTab(UiBuilder display)
	{
		int nextUpgrade = selectedTab - 1;
		if (pendingUpgrade != -1)
		{
			nextUpgrade = pendingUpgrade - 1;
		}
		if (nextUpgrade < 0)
		{
			nextUpgrade = tabButtons.length - 1;
		}
		
		pendingUpgrade = nextUpgrade;
	}

	public final void start()
	{
		super.start();
	}

	public final void stop()
	{
		super.stop();
	}
	
	public final void setCar(CarModel car, UiBuilder display)
	{
		this.car = car;
		refreshUpgrade(display);
	}
	
	
	public final int getSelectedTab()
	{
		return selectedTab;
	}

	/**
	 * Pairs with the constructor: each sprite, label and icon image created there is removed or
	 * released here.
	 */
	public final void removeViews(UiBuilder display)
	{
		display.removeSprite(panel);
		display.removeSprite(panelFrame);
		
		for (int i = 0 ; i < tabButtons.length; i++)
		{
			display.removeSprite(tabButtons[i]);
		}
		for (int i = 0 ; i < levelBars.length; i++)
		{
			display.removeSprite(levelBars[i]);
		}
		display.removeLabel(titleLabel);
		display.removeLabel(stageLabel);
		for (int i = 0 ; i < detailLabels.length; i++)
		{
			display.removeLabel(detailLabels[i]);
		}
		
		display.removeLabel(costLabel);
		display.removeLabel(rpLabel);
		display.removeLabel(carStayLabel);
		
		for (int i = 0 ; i < upgradeIcons.length ; i++)
		{
			display.releaseImage(upgradeIcons[i]);
		}
	}
}
