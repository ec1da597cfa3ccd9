package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from one image whose glyph rows are 8 pixels tall. measureText and drawText must map
 * characters to glyph indexes the same way, and every glyph advances by its width plus one pixel.
 */
final class BitmapFont
{
	/**
	 * Ширина каждого символа в шрифте.
	 */
	private static byte[] charWidths =
	{
		3, 1, 3, 5, 5, 5, 5, 1, 2, 2, 3, 3, 1, 3, 1, 3, 3, 2, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 3, 3,
		3, 3, 7, 3, 3, 3, 3, 3, 3, 3, 3, 1, 3, 3, 3, 5, 4, 3, 3, 4, 3, 3, 3, 4, 3, 5, 3, 3, 3, 2, 3, 2, 3, 3, 2, 4,
		3, 3, 3, 3, 3, 3, 3, 1, 2, 3, 1, 5, 3, 3, 3, 3, 3, 3, 3, 4, 3, 5, 3, 3, 3, 3, 1, 3, 4, 3, 3, 3, 3, 3, 4, 3,
		3, 5, 4, 3, 3, 3, 3, 2, 2, 3, 3, 5, 4, 3, 3, 3, 4, 3, 3, 4, 4, 4, 4, 4, 3, 3, 4, 4, 4, 4, 4, 4, 4, 5, 3, 3,
		3, 3, 3, 2, 2, 3, 3, 4, 4, 3, 3, 3, 4, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 5, 3, 5, 3, 4, 4, 3, 3,
		5, 3, 3, 3, 3, 3, 3, 3, 5, 3, 4, 3, 5, 6, 4, 5, 3, 3, 5, 3, 4, 3, 3, 2, 5, 3, 5, 3, 4, 4, 3, 3, 5, 3, 3, 3,
		3, 3, 3, 3, 5, 3, 4, 3, 5, 6, 4, 5, 3, 3, 5, 3, 3
	};

	/**
	 * Координаты (x, y) отдельных символов в изображении шрифта.
	 */
	private static int[] glyphOffsets;

	/**
	 * Изображения шрифта, раскрашенные в разные цвета.
	 * Colors: original, grey, green, red
	 */
	private Image[] glyphImages;

	/**
	 * Изображение шрифта текущего цвета.
	 */
	private Image currentImage;

	/**
	 * Графический контекст для рисования символов.
	 */
	private Graphics graphics;
	/**
	 * Строит битмапный шрифт, загружая данные из Jar'а.
	 */
	BitmapFont()
	{
		// Glyph count on each image row. These sum to 227, the length of charWidths. After each
		// count, x restarts at 0 and y moves down 8.
		final int[] lines =
		{
			32, 32, 32, 33, 32, 33, 33
		};
		// Two ints per glyph, x then y, so glyph n starts at index 2n.
		glyphOffsets = new int[charWidths.length << 1];
		int positionX = 0;
		int positionY = 0;
		int counterLines = 0;
		int counterGlyphs = 0;
		// perform char positions computation
		for (int i = 0; i < glyphOffsets.length; i += 2)
		{
			glyphOffsets[i] = positionX;
			glyphOffsets[i + 1] = positionY;
			// Glyph 0 sits at (0,0) and is 3 wide, so glyph 1 starts at x 3.
			positionX += charWidths[(i >> 1)];
			++counterGlyphs;
			if (lines[counterLines] == counterGlyphs)
			{
				// возвращаемся на новую строку
				++counterLines;
				counterGlyphs = 0;
				positionY += 8;
				positionX = 0;
			}
		}
		glyphImages = new Image[4];
		try
		{
			// load font bitmap image
			glyphImages[0] = Image.createImage(getClass().getResourceAsStream("/efigs_rus.png"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// If loading failed above, glyphImages[0] is null here and this line throws
		// NullPointerException.
		int w = glyphImages[0].getWidth();
		int h = glyphImages[0].getHeight();
		// create colorized images
		int[] rgb = new int[w * h];
		final int[] colors =
		{
			0x00000000, 0xFF888888, 0xFF00FF00, 0xFFFF0000
		};
		// Index 0 keeps the loaded image, so colors[0] is never used as a fill.
		for (int i = 1; i < colors.length; i++)
		{
			try
			{
				// The original pixels are re-read on every pass because the previous pass
				// overwrote rgb.
				glyphImages[0].getRGB(rgb, 0, w, 0, 0, w, h);
				for (int j = 0; j < rgb.length; j++)
				{
					// Every pixel with non-zero alpha takes the solid color; fully transparent
					// pixels stay as they are.
					if (rgb[j] >>> 24 != 0x00)
					{
						rgb[j] = colors[i];
					}
				}
				glyphImages[i] = Image.createRGBImage(rgb, w, h, true);
			}
			catch(Exception ex)
			{
				// ignored, this color stays unavailable
			}
		}
	}
	/**
	 * Задаёт графические возможности <b>Graphics</b>.
	 *
	 * @param g графические возможности.
	 */
	final void setGraphics(Graphics g)
	{
		graphics = g;
	}
	/**
	 * Измеряет ширину переданной строки в пикселях.
	 * Предназначен для получения ширины текста
	 * с целью выравнивания текста.<p>
	 *
	 * @param str строка символов.
	 * @return ширина строки в пикселях.
	 */
	final int getTextWidth(String str)
	{
		return measureText(str, 0, str.length());
	}
	/**
	 * Измеряет ширину переданной строки в пикселях.
	 * Предназначен для получения ширины текста
	 * с целью выравнивания текста.<p>
	 *
	 * @param str строка символов
	 * @param start индекс символа в строке, с которого началось накопление
	 * @param end количество измеряемых символов
	 * @return ширина в пикселях
	 */
	private static int measureText(String str, int start, int end)
	{
		int width = 0;
		char ch;
		end += start;
		for (int i = start; i < end; i++)
		{
			ch = str.charAt(i);
			// 0x20..0x80 map to glyphs 0..0x60 and 0xBF..0xFF to 0x60 onward. Characters not
			// mapped add no width, not even spacing.
			if (ch >= 0x20 && ch <= 0x80)
			{
				width += charWidths[(ch - 0x20)];
			}
			else if (ch >= 0xBF && ch <= 0xFF)
			{
				width += charWidths[((ch - 0xBF) + 0x60)];
			}
			else if (ch >= 0x0410 && ch <= 0x0451)
			{
				// U+0451 is the last glyph, 0xE2, right after U+044F
				width += charWidths[ch == 0x0451 ? 0xE2 : ((ch - 0x0410) + 0x60 + 0x42)];
			}
			else if (ch == 0x0401)
			{
				// This must stay equal to charWidths[0x82], the glyph drawText uses for this
				// character.
				width += 4;
			}
			else if (ch == 0x2026)
			{
				// drawText draws the ellipsis as a 5-wide region with a 6-pixel advance, which is
				// this width plus the spacing below.
				width += 5;
			}
			else
			{
				continue;
			}
			++width;
		}
		return width;
	}
	/**
	 * Выводит строку текста с заданным выравниванием.
	 *
	 * @param s строка.
	 * @param x x-координата (см. значения <b>Graphics.HCENTER</b>, <b>Graphics.LEFT</b>, <b>Graphics.RIGHT</b>).
	 * @param y y-координата (см. значения <b>Graphics.VCENTER</b>, <b>Graphics.TOP</b>, <b>Graphics.BOTTOM</b>.).
	 * @param alignment флаги выравнивания.
	 */
	final void drawText(String s, int x, int y, int alignment)
	{
		if ((alignment & Graphics.HCENTER) != 0)
		{
			// Centering shifts left by half the measured width, so a width of 21 shifts x by 10.
			x -= measureText(s, 0, s.length()) >> 1;
		}
		else if ((alignment & Graphics.RIGHT) != 0)
		{
			x -= measureText(s, 0, s.length());
		}
		if ((alignment & Graphics.VCENTER) != 0)
		{
			// Glyphs are 8 pixels tall, so VCENTER lifts by 4 and BOTTOM by 8.
			y -= 4;
		}
		else if ((alignment & Graphics.BOTTOM) != 0)
		{
			y -= 8;
		}
		final int l = s.length();
		char ch;
		char ofs;
		int width;
		for (int i = 0; i < l; i++)
		{
			ch = s.charAt(i);
			if (ch >= 0x20 && ch <= 0x80)
			{
				ofs = (char)(ch - 0x20);
			}
			else if (ch >= 0xBF && ch <= 0xFF)
			{
				ofs = (char)((ch - 0xBF) + 0x60);
			}
			else if (ch >= 0x0410 && ch <= 0x0451)
			{
				ofs = (char)(ch == 0x0451 ? 0xE2 : (ch - 0x0410) + 0x60 + 0x42);
			}
			else if (ch == 0x0401)
			{
				ofs = (char)(0x0082);
			}
			else if (ch == 0x2026)
			{
				// 0x14 is Graphics.TOP | Graphics.LEFT (16 + 4).
				graphics.drawRegion(currentImage, 89, 0, 5, 8, 0, x, y, 0x14);
				x += 6;
				continue;
			}
			else
			{
				continue;
			}
			width = charWidths[ofs];
			ofs <<= 1;
			graphics.drawRegion(currentImage, glyphOffsets[ofs], glyphOffsets[ofs + 1], width, 8, 0, x, y, 0x14);
			x += width + 1;
		}
	}
	/**
	 * Устанавливает цвет рисуемого шрифта.<p>
	 *
	 * @param color цвет полученного шрифта.
	 */
	final void setColor(int color)
	{
		// Only these exact ARGB values select a tinted copy; any other value draws the loaded
		// image. A tinted slot is null if creating it failed.
		switch (color)
		{
			// grey
			case 0xFF888888:
				currentImage = glyphImages[1];
				break;
			// green
			case 0xFF00FF00:
				currentImage = glyphImages[2];
				break;
			// red
			case 0xFFFF0000:
				currentImage = glyphImages[3];
				break;
			// original
			default:
				currentImage = glyphImages[0];
				break;
		}
	}
}
