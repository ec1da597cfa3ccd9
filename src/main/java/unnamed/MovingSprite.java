package unnamed;

/**
 * A panel that slides between a hidden position (minX, minY) and a shown one (targetX, targetY).
 * start() slides it in and stop() slides it out; the active flag is only the keyboard focus.
 */
public abstract class MovingSprite
{
	protected GameView parent;
	protected int posX, posY, minX, minY, targetX, targetY;
	/**
	 * Slide speeds in pixels per second.
	 */
	protected float speedX = 400.0F, speedY = 400.0F;
	private boolean shown;
	private boolean active;

	public MovingSprite(GameView parent, int minX, int targetX, int minY, int targetY)
	{
		this.parent = parent;
		this.minX = minX;
		this.targetX = targetX;
		this.minY = minY;
		this.targetY = targetY;
		// Starts at the hidden position, not shown.
		posX = minX;
		posY = minY;
	}

	public void update(UiBuilder ui, long dtMs)
	{
		// The distance is speed times elapsed time. At 400 px/s and 16 ms that is 6.4 px, which
		// truncates to 6.
		posX = step(posX, shown ? targetX : minX, speedX * dtMs / 1000.0F);
		posY = step(posY, shown ? targetY : minY, speedY * dtMs / 1000.0F);
	}

	// moves at least one pixel per update and never past the end point
	private static int step(int from, int to, float distance)
	{
		// Short frames still move 1 px, so the panel always reaches its end point.
		int d = (int) Math.max(1.0F, distance);
		// Clamped to the end point. Once there, the position stays put.
		return from < to ? Math.min(from + d, to) : Math.max(from - d, to);
	}

	public int getX()
	{
		return posX;
	}

	public void start()
	{
		shown = true;
	}

	public void stop()
	{
		shown = false;
	}

	public boolean isShown()
	{
		return shown;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean pointerPressed(UiBuilder ui, float x, float y)
	{
		return false;
	}

	public boolean pointerReleased(UiBuilder ui, float x, float y)
	{
		return false;
	}
}
