package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Обеспечивает поддержку буферизации с поворотом экрана
 * и мапинг игровых действий под положение устройства.
 */
public class BufferedCanvas extends Canvas
{

	/**
	 * Графические возможности для рисования в стандартном Graphics.
	 */
	public GraphicsContext renderer;
	/**
	 * Буфер, в котором хранится предвыведенное изображение,
	 * чтобы после можно было вывести за один вызов.
	 */
	private Image backBuffer;
	/**
	 * Пэйнтить сразу или через буфер.
	 */
	protected boolean directPaint;
	/**
	 * Ширина и высота логического экрана.
	 */
	protected int width, height;
	private Graphics currentGraphics;

	/**
	 * Выставляет <b>width</b> и <b>height</b> по размерам экрана;
	 * если экран не шире своей высоты, меняет их местами и создаёт буфер.
	 */
	public BufferedCanvas()
	{
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		// проверяем, возможно буфер не требуется
		directPaint = width > height;
		Graphics g = null;
		if (!directPaint)
		{
			int t;
			t = height;
			height = width;
			width = t;
			backBuffer = Image.createImage(width, height);
			g = backBuffer.getGraphics();
		}
		// In direct mode the renderer gets null graphics until paint supplies a context.
		renderer = new GraphicsContext(g, width, height);
	}
	/**
	 * Выводит буфер, повёрнутый на 270 градусов, в текущий
	 * графический контекст и сбрасывает ссылку на контекст.
	 */
	public final void flushBuffer()
	{
		if (!directPaint && currentGraphics != null)
		{
			// Rotating the landscape buffer by 270 degrees makes it fit the portrait screen.
			currentGraphics.drawRegion(backBuffer, 0, 0, width, height, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// Clearing the context means a second flush without a new paint draws nothing.
		currentGraphics = null;
	}
	/**
	 * Запоминает графический контекст; при прямой отрисовке
	 * передаёт его рендереру.
	 *
	 * @param g текущий графический контекст.
	 */
	public void paint(Graphics g)
	{
		currentGraphics = g;
		if (directPaint)
		{
			renderer.setGraphics(g);
		}
	}
	/**
	 * Согласно ориентации экрана системное действие
	 * преобразует в нужное.<p>
	 * @param keyCode нажатая клавиша.
	 * @return обработанное для текущей ориентации действие на клавиатуре
	 */
	public final int mapGameAction(int keyCode)
	{
		int action = 0;
		try
		{
			// Keys that throw here leave action at 0, which is returned unchanged.
			action = super.getGameAction(keyCode);
		}
		catch (IllegalArgumentException iae)
		{
			//NOP
		}
		// преобразуем
		if (action != 0 && !directPaint)
		{
			// Keys are turned to match the rotated picture: up becomes left, left becomes down,
			// right becomes up, and down becomes right.
			switch (action)
			{
				case UP:
					action = LEFT;
					break;
				case LEFT:
					action = DOWN;
					break;
				case RIGHT:
					action = UP;
					break;
				case DOWN:
					action = RIGHT;
					break;
			}
		}
		return action;
	}
}
