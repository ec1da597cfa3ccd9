package unnamed;

/**
 * Holds a single point of the track
 */
final class TrackPoint
{
	// instance fields
	public int index = 0;
	public int lane;
	public float offsetX;
	public float offsetY;

	// constructors
	public TrackPoint(GameEngine engine, int index, float offsetX, float offsetY)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.index = index;
	}

	/**
	 * This constructor leaves both offsets at 0.
	 */
	public TrackPoint(GameEngine engine, int index, int lane)
	{
		this.index = index;
		this.lane = lane;
	}
}
