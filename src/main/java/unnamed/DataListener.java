package unnamed;

/**
 * Callback for loading and saving data in packages.
 */
public interface DataListener {

	/**
	 * Проинформировать о завершении операции с данными
	 * @param success false - ошибка!, true - успех
	 * @param data Полученные данные
	 */
	void onComplete(boolean success, ByteSource data);

	/**
	 * Какие данные надо сохранить
	 * @param saveBuffer Куда сохранить данные
	 * @param maxSize	Максимально доступный размер для сохранения
	 * @param internalBuffer Внутренний буффер класса
	 * @return Реально надо сохранить данных
	 */
	public int fillSaveData(byte [] saveBuffer, int maxSize, byte[] internalBuffer, int packageNum);
}
