package unnamed;

/**
 * A sprite standing at a fixed track position (the finish line, the start lights), moved every
 * frame to where that position is on screen.
 */
final class SlidingItem
{
	private RaceSession session;
	private AnimatedItem sprite;
	private int trackPos;

	/**
	 * Drawn above the road (depth 4) and below the cars.
	 */
	SlidingItem(RaceSession session, UiBuilder ui, Sprite2 image, int y, int trackPos)
	{
		this.session = session;
		this.trackPos = trackPos;
		// x is computed from trackPos at creation, so the sprite starts in place before the first
		// update.
		sprite = ui.createSprite(image, session.screenXFor(ui, trackPos), y, 5);
	}

	/**
	 * Children, such as the start lights' lamp, move with it.
	 */
	void updatePosition(UiBuilder ui)
	{
		// Only x follows the track; y keeps the value given at creation.
		sprite.setX(session.screenXFor(ui, trackPos));
	}

	AnimatedItem getSprite()
	{
		return sprite;
	}
}
