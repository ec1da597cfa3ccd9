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

}
