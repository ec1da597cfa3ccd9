/*
 * Screens and widgets call these methods to build and change the scene: TutorialPanel sizes its
 * box from getWidth, builds it with createAnimatedSprite, lays out text with wrapText and
 * registers each line with addLabel, while SlidingItem places its sprite with createSprite.
 */
package unnamed;

import java.util.Vector;

/**
 * What screens and widgets build the scene with: sprites, labels, textures, the dialog and the
 * background. GameEngine implements it.
 */
public interface UiBuilder
{
	int getWidth();

	int getHeight();

	void setBackgroundColor(int color);

	void resume();

	void pause();

	void recycle();

	void setClip(int x, int y, int clipWidth, int clipHeight);

	void reset();

	void addSprite(SceneNode node);

	AnimatedItem createSprite(Sprite2 texture, int x, int y, int depth);

	AnimatedItem createAnimatedSprite(int x, int y, int width, int height, int color, boolean fill, int depth);

	AnimatedItem createTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color, boolean fill, int depth);

	boolean addSpriteIfAbsent(AnimatedItem item);

	boolean removeSprite(AnimatedItem item);

	Sprite2 loadImage(String path);

	Sprite2 findTexture(String path);

	boolean releaseImage(Sprite2 texture);

	void closeDialog();

	void addLabel(AnimatedText label);

	void removeLabel(AnimatedText label);

	/**
	 * Gives a Vector of String rows; TutorialPanel passes 0 for the third argument and a space as
	 * the break character.
	 */
	Vector wrapText(String text, int maxWidth, int unused, char breakChar);

	void setDialog(MessageDialog dialog);

	MessageDialog getDialog();
}
