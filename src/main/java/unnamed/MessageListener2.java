package unnamed;

/**
* Используется для передачи сообщений, например ответов сервера
*/
public interface MessageListener2 {

    /**
	 * Новое входящее сообщение.
	 * @param jobId ID задачи
	 * @param message Сообщение
	 */
	public void onMessage(int jobId, Object message);
}
