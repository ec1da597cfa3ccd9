package unnamed;

/**
 * The view GameEngine drives from its loop: screen switches, input, ticks and frames. RacingView
 * implements it.
 */
public interface GameScene
{
	void activateScreen();

	void renderFrame();

	void touchDown(float x, float y);

	void touchUp(float x, float y);

	void keyDown(int keyCode);

	void keyUp(int keyCode);

	/**
	 * Elapsed time is given in milliseconds, as a long.
	 */
	void tick(long deltaMs);
}
