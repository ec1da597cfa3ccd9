/*
 * Shows one car tile for a shop menu as a tree of animated sprites and labels that hang off a
 * framed background. The constructor builds the fixed frame: border, hidden selector, level
 * stripe, and level, price and name labels. setCar releases the previous car's sprites and then
 * builds the car body with its wheels and disks from the car's model, adds the tree to the frame,
 * and updates the labels and the stripe colour from the model's tier. The selector and frame
 * visibility are controlled separately, and only a visible frame can be hit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.telrilin.DragRacing.menus.MainMenu;

final class CarSlot
{
	private AnimatedItem background;
	private AnimatedItem selector;
	private AnimatedItem stripe;
	private AnimatedText levelLabel;
	private AnimatedText priceLabel;
	private AnimatedText carNameLabel;
	/**
	 * Holds the body sprite at index 0 and its four children, which are the two wheels and the two
	 * disks, so setCar can release all of them.
	 */
	private AnimatedItem[] parts;
	
	private Car car;

	public CarSlot(ShopMenu shopMenu)
	{
		UiBuilder ui = GameEngine.instance;
		background = ui.createAnimatedSprite(0, 0, 50, 40, 0xAA000000, true, 4);
		AnimatedItem innerBorder = ui.createAnimatedSprite(1, 1, 47, 37, 0xFFCCCCCC, false, 7);
		selector = ui.createAnimatedSprite(-1, -1, 51, 41, 0xFF2CF7F9, false, 7);

		levelLabel = new AnimatedText("Lvl0").setAlign(0xFFEEDAAB);
		// Puts the text baseline one text height plus 2 down, and the stripe below has that same
		// height, so the stripe covers the label band.
		levelLabel.setPosition(3, 2 + levelLabel.getTextHeight());
		stripe = ui.createAnimatedSprite(0, 0, 50, 2 + levelLabel.getTextHeight(), 0xFF000000, true, 6);
		priceLabel = new AnimatedText("$0").setAlign(0xFFEEDAAB).setFlags(Graphics.RIGHT);
		// Right-aligned 3 pixels inside the 50-pixel frame, on the same baseline as the level
		// label.
		priceLabel.setPosition(47, (2 + priceLabel.getTextHeight()));
		carNameLabel = new AnimatedText("").setAlign(0xFFEEDAAB).setFlags(Graphics.HCENTER);
		// The x value is half the 50-pixel frame width, so the HCENTER name is centred.
		carNameLabel.setPosition(25, 37);

		background.addChild(innerBorder);
		background.addChild(selector);
		background.addChild(stripe);
		background.addChild(levelLabel);
		background.addChild(priceLabel);
		background.addChild(carNameLabel);
		ui.addLabel(levelLabel);
		ui.addLabel(priceLabel);
		ui.addLabel(carNameLabel);

		selector.setVisible(false);
		parts = new AnimatedItem[5];
	}
	
	public final void setFrameShown(boolean value)
	{
		background.setVisible(value);
		// A frame that is being shown again always starts unselected.
		if (value)
			selector.setVisible(false);
	}

	public final boolean isFrameShown()
	{
		return background.isVisible();
	}

	public final void setFrameOffset(int x, int y)
	{
		background.setPosition(x, y);
	}
	
	public final void showSelector()
	{
		selector.setVisible(true);
	}
	
	public final void hideSelector()
	{
		selector.setVisible(false);
	}

	public final boolean hitTest(float x, float y)
	{
		if (background.isVisible() && background.collides(x, y, 0f))
		{
			return true;
		}
		return false;
	}
	
	public final Car getCar()
	{
		return car;
	}
	
	public final void setCar(Car value)
	{
		car = value;
		// Detaching the body sprite from the frame removes its whole child tree before each
		// sprite's image and sprite are released.
		background.removeChild(parts[0]);
		UiBuilder ui = GameEngine.instance;
		// release the sprites of the previously shown car
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i] != null)
			{
				ui.releaseImage(parts[i].getFrames());
				ui.removeSprite(parts[i]);
				parts[i] = null;
			}
		}
		// A null car leaves an empty frame with placeholder labels.
		if (value == null)
		{
			levelLabel.setText("Lvl0");
			priceLabel.setText("$0");
			carNameLabel.setText("");
			return;
		}
		CarModel model = value.resolve(MainMenu.instance.getMainView());
		model.setLevelsFromVector(value.statEntries);
		model.recalcGearing();
		// colors stored in the car take precedence over the model's defaults
		float bodyRed = Float.isNaN(value.bodyRed) ? model.getBodyScaleX() : value.bodyRed;
		float bodyGreen = Float.isNaN(value.bodyGreen) ? model.getBodyScaleY() : value.bodyGreen;
		float bodyBlue = Float.isNaN(value.bodyBlue) ? model.getBodyScaleZ() : value.bodyBlue;
		Sprite2 body = ui.loadImage("graphics/cars/" + model.getImageName() + ".png")
				.setTint(bodyRed, bodyGreen, bodyBlue).load();
		// Shift binds looser than subtraction, so this centres the body in the 50×40 frame; for
		// example, a body 40 wide gets x = (50 - 40) / 2 = 5.
		AnimatedItem carSprite = ui.createSprite(body, 50 - body.getWidth() >> 1, 40 - body.getHeight() >> 1, 9);
		parts[0] = carSprite;
		Sprite2 wheel = ui.loadImage("graphics/cars/wheel.png").load();
		// Model offsets are halved for the tile; wheels sit one depth below the body and disks one
		// above it.
		AnimatedItem firstWheel = ui.createSprite(wheel, model.bodyOffset.x >> 1, model.bodyOffset.y >> 1, carSprite.getDepth() - 1);
		parts[1] = firstWheel;
		AnimatedItem secondWheel = ui.createSprite(wheel, model.diskOffset.x >> 1, model.diskOffset.y >> 1, carSprite.getDepth() - 1);
		secondWheel.setPosition(model.diskOffset.x >> 1, model.diskOffset.y >> 1);
		parts[2] = secondWheel;
		float diskRed = Float.isNaN(value.diskRed) ? model.getDiskScaleX() : value.diskRed;
		float diskGreen = Float.isNaN(value.diskGreen) ? model.getDiskScaleY() : value.diskGreen;
		float diskBlue = Float.isNaN(value.diskBlue) ? model.getDiskScaleZ() : value.diskBlue;
		Sprite2 disk = ui.loadImage("graphics/cars/disk.png").setTint(diskRed, diskGreen, diskBlue).load();
		AnimatedItem firstDisk = ui.createSprite(disk, model.frontWheelOffset.x >> 1, model.frontWheelOffset.y >> 1, carSprite.getDepth() + 1);
		firstDisk.setScale(10, 1);
		firstDisk.setFrameIndex(0);
		parts[3] = firstDisk;
		AnimatedItem secondDisk = ui.createSprite(disk, model.rearWheelOffset.x >> 1, model.rearWheelOffset.y >> 1, carSprite.getDepth() + 1);
		secondDisk.setScale(10, 1);
		secondDisk.setFrameIndex(0);
		parts[4] = secondDisk;
		carSprite.addChild(firstWheel);
		carSprite.addChild(secondWheel);
		carSprite.addChild(firstDisk);
		carSprite.addChild(secondDisk);
		background.addChild(carSprite);
		// The tier is shown as 1-based, so tier 0 appears as "Lvl1".
		levelLabel.setText("Lvl" + (model.getTierFromPower() + 1));
		priceLabel.setText("$" + value.getValue());
		// Clips the price so it starts 2 pixels to the right of the level text and does not draw
		// over it.
		priceLabel.setClip(levelLabel.getX() + levelLabel.getTextWidth() + 2, priceLabel.getY() - priceLabel.getTextHeight(),
				background.getHeight() - 8 - levelLabel.getTextWidth(), priceLabel.getTextHeight());
		carNameLabel.setText(value.name);
		carNameLabel.setClip(background.getX() + 3, background.getY(), background.getHeight() - 6, background.getWidth());
		int[] levelColors = { -13488045, -15250066, -13599874, -14588869, -8422877, -9553129, -8441060, -8382953, -9079435,
				-14540254 };
		// Indexed by level, so getTierFromPower must stay within 0..9 or this throws.
		stripe.setColor(levelColors[model.getTierFromPower()]);
	}
}
