/*
 * Looks up a brand logo sprite by brand name. The first call loads the logo sheet and makes one
 * AnimatedItem per brand, sized to a 30 by 19 frame grid, with the brand's position in BRAND_NAMES
 * as its frame index. These items are kept and reused, and each hit is registered with the UI
 * before return.
 */
package unnamed;

public final class BrandLogos
{
	// static fields
	private static AnimatedItem[] logos;

	private static Sprite2 logoSheet;

	private static final String[] BRAND_NAMES = new String[] { "9ff", "AM",
			"AR", "Audi", "BMW", "Brabus", "Bugatti", "Callaway", "Chevrolet",
			"Chrysler", "Dodge", "Ferrari", "Ford", "Gumpert", "Hennessey",
			"Honda", "Jaguar", "Koenigsegg", "Lamborghini", "Maserati",
			"Mazda", "MB", "Mitsubishi", "Nissan", "Pagani", "Pontiac",
			"Porsche", "Renault", "Saleen", "SSC", "Subaru", "Toyota", "VW",
			"CM" };

	public static AnimatedItem getLogo(String brand)
	{
		UiBuilder ui = GameEngine.instance;
		if (logoSheet == null)
		{
			logoSheet = ui.loadImage("graphics/cars/logos.png").load();

			// The sheet is split into equally sized frames
			int frameWidth = logoSheet.getWidth() / 30;
			int frameHeight = logoSheet.getHeight() / 19;
			logos = new AnimatedItem[BRAND_NAMES.length];

			for (int i = 0; i < BRAND_NAMES.length; i++)
			{
				logos[i] = new AnimatedItem(logoSheet);
				logos[i].setScale(frameWidth, frameHeight);
				// The frame index is the brand's position, so BRAND_NAMES must follow the sheet's
				// frame order.
				logos[i].setFrameIndex(i);
			}
		}

		AnimatedItem logo = null;
		for (int i = 0; i < BRAND_NAMES.length; i++)
		{
			// A null brand throws here; an unknown brand falls through and returns null.
			if (brand.equals(BRAND_NAMES[i]))
			{
				logo = logos[i];
				// The same cached item is returned on every lookup of a brand, so it is added to
				// the UI only when not yet present.
				ui.addSpriteIfAbsent(logo);
				break;
			}
		}
		return logo;
	}
}
