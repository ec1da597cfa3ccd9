package unnamed;

/**
* Базовый класс, хранящий в себе обобщенное поведение виджетов.
*/
public abstract class Widget {

	/**
	 * Видим ли виджет сейчас или нет.
	 * По умолчанию - да.
	 */
	protected boolean visible = true;

	protected boolean focused;
	private int x, y, width, height, alignment;

	public Widget(int width) {
		this.width = width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getAlignment() {
		return alignment;
	}

	public void applyAlignment(int alignment) {
		this.alignment = alignment;
	}

	public boolean isFocused() {
		return focused;
	}

	/**
	 * A negative value keeps that dimension.
	 */
	public void setSize(int width, int height) {
		if (width >= 0) this.width = width;
		if (height >= 0) this.height = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public abstract void paint(javax.microedition.lcdui.Graphics g);

}
