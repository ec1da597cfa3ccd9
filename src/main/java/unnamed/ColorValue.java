package unnamed;

/**
 * Holds a colour as a 24-bit RGB value, an 8-bit alpha and a mode.
 */
public final class ColorValue
{
	int rgb;
	int alpha = 0xff;
	int mode = 1;
	
	public final void setRgb(int value)
	{
		// Masks off the top byte; for example, 0xAABBCCDD is stored as 0xBBCCDD.
		rgb = value & 0xffffff; 
	}
	
	public final int getRgb()
	{
		return rgb;
	}
	
	public final void setAlpha(int value)
	{
		alpha = value & 0xff;
	}
	
	public final int getAlpha()
	{
		return alpha;
	}
	
	public final void setMode(int value)
	{
		mode = value;
	}

	public static int textWidth(String name)
	{
		return GraphicsContext.textRenderer.getTextWidth(name);
	}
}
