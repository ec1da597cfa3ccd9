package unnamed;

/**
 * One queued input event: a touch (types 1 down, 2 up) at x, y or a key (types 3 down, 4 up)
 */
final class InputEvent
{
	// instance fields
	public int type = 0;
	/**
	 * Set only by the key constructor. Touch events leave it 0.
	 */
	public int keyCode;
	public float x;
	public float y;

	// constructors
	public InputEvent(GameEngine engine, int type, float x, float y)
	{
		this.x = x;
		this.y = y;
		this.type = type;
	}

	/**
	 * This constructor leaves x and y at 0.
	 */
	public InputEvent(GameEngine engine, int type, int keyCode)
	{
		this.type = type;
		this.keyCode = keyCode;
	}
}
