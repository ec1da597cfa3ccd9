package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Builds the scroll bar sprites of a ScrollBox from the "m_tqpscroll" icons of AtlasSpecs.
 */
final class SpriteFactory {

	/**
	 * The frames are the icon size; null if the set has no icon or its image cannot be read.
	 */
	public static Sprite createSprite(int spriteSet) {
		for (int i = 0; i < AtlasSpecs.iconNames.length; i++) {
			// The trailing underscore keeps set 1 from matching the names of set 10 and up.
			if (AtlasSpecs.iconNames[i].startsWith("m_tqpscroll" + spriteSet + "_")) {
				try {
					// An image that fails to load falls through to the next matching name, and
					// finally to null.
					return new Sprite(Image.createImage("/" + AtlasSpecs.iconNames[i] + ".png"), AtlasSpecs.iconSizes[i][0], AtlasSpecs.iconSizes[i][1]);
				} catch (Exception e) {
				}
			}
		}
		return null;
	}
}
