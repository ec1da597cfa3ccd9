package unnamed;

/**
* Обрабатывает результат отправки СМС для формы активации
*/
final class CommandListener implements SmsResultListener {

    private final ActivationForm form;

    /**
     * The marker argument is never used; it only keeps this signature distinct from the public
     * constructor.
     */
    private CommandListener(final ActivationForm form, final byte marker) {
		this.form = form;
	}

	/**
	 * Codes 3 to 7 and any unknown value all collapse into result 2 on the form, so the form only
	 * ever sees success (1) or failure (2).
	 */
	public final void onResult(final int value) {
		// Неизвестные коды считаются общей ошибкой (2)
		final int code = value >= 1 && value <= 7 ? value : 2;

		// Принять решение для ответа
		if (ActivationForm.isCodeEntered(form) && code == 1) {
			// Код активации уже введен и сообщение отправлено
			ActivationForm.startActivation(form);
			// Activation runs on its own thread so that the SMS callback thread is not blocked.
			new Thread(new ActivationTask(this)).start();
		} else if (code != 1) {
			// Отправить сообщение не удалось
			ActivationForm.getResultListener(form).showResult(2);
		} else {
			// Сообщение отправлено
			ActivationForm.getResultListener(form).showResult(1);
		}
		
	}

    CommandListener(final ActivationForm form) {
		this(form, (byte) 0);
	}    

    static ActivationForm getForm(final CommandListener listener) {
    	return listener.form;
	}
}
