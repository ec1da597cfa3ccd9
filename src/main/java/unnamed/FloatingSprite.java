package unnamed;

/**
 * A race message (good or perfect launch or shift, win, lose, bad shift) that rises above the road
 * for a second, then removes its sprite and itself from the session's effects. The frames come
 * from graphics/race/signs.png, a vertical strip of five: 0 good, 1 perfect, 2 win, 3 lose,
 * 4 bad shift.
 */
final class FloatingSprite
{
	private static final int LIFE_MS = 1000;
	private static final int RISE = 20;

	private RaceSession session;
	private AnimatedItem sprite;
	private int startY;
	private long age;

	/**
	 * Kinds 0 (launch) and 1 (shift) take the rating 1 good or 2 perfect as value; kinds 2 win,
	 * 3 lose and 4 bad shift ignore it.
	 */
	FloatingSprite(RaceSession session, int type, int value)
	{
		this.session = session;
		UiBuilder ui = GameEngine.instance;
		startY = ui.getHeight() / 4;
		sprite = ui.createSprite(RaceSession.getImages(session)[11], ui.getWidth() >> 1, startY, 15);
		sprite.setScale(1, 5);
		// Launch and shift use the rating minus one, so a perfect shift (2) shows frame 1. Other
		// kinds use their kind number as the frame.
		sprite.setFrameIndex(type < 2 ? value - 1 : type);
		sprite.setHorizontalAlign(1);
	}

	void update(long dtMs)
	{
		age += dtMs;

		if (age >= LIFE_MS) {
			GameEngine.instance.removeSprite(sprite);
			session.effects.removeElement(this);
		} else {
			// The rise is linear: at 500 ms the sprite is 10 px above startY, and it reaches 20 px
			// at the end.
			sprite.setY(startY - (int) (age * RISE / LIFE_MS));
		}
	}
}
