package unnamed;

/**
* Ошибки сервера.
* Для хранения ошибок сервера и связанных с ним.
*/
public final class ServerError {

    /** Сервер недоступен */
	public static ServerError CONNECTION_FAILED = new ServerError(600, "Server connection failed.");

    /** Задача не известна серверу */
    private static ServerError TASK_UNDEFINED = new ServerError(601, "Task is undefined.");

    /** Данные не отвечают требованиям */
    private static ServerError WRONG_POST_DATA = new ServerError(602, "Post data is wrong.");

    /** Внутренняя ошибка сервера */
    private static ServerError INTERNAL_ERROR = new ServerError(603, "An error has occurred, please try again later.");

    /** Сервер чем-то занят */
    private static ServerError SERVER_BUSY = new ServerError(604, "Server is too busy, please try again later.");

    /** Неверный ID пользователя */
    private static ServerError INCORRECT_USER_ID = new ServerError(605, "Incorrect user ID.");

    /** Данные не найдены */
    private static ServerError NOT_FOUND = new ServerError(606, "Not found.");

    /** Неверный пароль */
    private static ServerError INCORRECT_PASSWORD = new ServerError(610, "Incorrect password.");

    /** Заявленное имя не отвечает требованиям */
    private static ServerError INCORRECT_NAME = new ServerError(620, "Name is incorrect. Name can contain only letters and/or digits and/or underscore symbol.");

    /** Длина имени должна быть больше определенного */
    private static ServerError NAME_TOO_SHORT = new ServerError(621, "Name should be more than 3 symbols long.");

    /** Длина имени должна быть меньше определенного */
    private static ServerError NAME_TOO_LONG = new ServerError(622, "Name should be less than 15 symbols long");

    /** Данное имя уже занято */
    private static ServerError NAME_EXISTS = new ServerError(623, "Name already exists.");

    /** Имя не прошло проверку на мат */
    private static ServerError NAME_SWEAR_WORDS = new ServerError(624, "Name consists of swear words.");

    /**
     * Returned for code 625.
     */
    private static ServerError NAME_NOT_EXISTS = new ServerError(625, "This name does not exist..");

    /** Неверный уровень игрока */
    private static ServerError INCORRECT_LEVEL = new ServerError(630, "Level is incorrect.");

    /** Неверная дистанция */
    private static ServerError INCORRECT_DISTANCE = new ServerError(631, "Distance is incorrect.");

    /** Время прохождения трассы не укладывается в приемлимый диапазон */
    private static ServerError INCORRECT_TIME = new ServerError(632, "Time is incorrect.");

    /** Ставка не укладывается в диапазон */
    private static ServerError INCORRECT_BET = new ServerError(633, "Bet is incorrect.");

    // Присланный день месяца не отвечает требованиям
    private static ServerError INCORRECT_DAY_OF_MONTH = new ServerError(634, "Day of month is incorrect.");

    private static ServerError INCORRECT_VEHICLE = new ServerError(635, "Vehicle is incorrect.");

    private static ServerError RACE_CLOSED = new ServerError(636, "This race is already closed.");

    private static ServerError RETRYING = new ServerError(637, "Retrying, please wait...");

    private static ServerError TOURNAMENT_CLOSED = new ServerError(638, "This tournament is already closed.");

    private static ServerError INCORRECT_EMAIL = new ServerError(640, "Email is incorrect.");

    private static ServerError EMAIL_EXISTS = new ServerError(641, "Email already exists.");

    private static ServerError INCORRECT_RECOVERY_PASSWORD = new ServerError(642, "Incorrect recovery Password");

    private static ServerError RECOVERY_PASSWORD_TOO_SHORT = new ServerError(643, "Recovery password should be more than 3 symbols long.");

    private static ServerError RECOVERY_PASSWORD_TOO_LONG = new ServerError(644, "Recovery password should be less than 60 symbols long.");

    private static ServerError FACEBOOK_ACCOUNT_CORRUPTED = new ServerError(645, "Facebook account is corrupted.");

    /** OS код не распознан */
    private static ServerError INCORRECT_OS_CODE = new ServerError(651, "OS code is incorrect.");

    /** Код страны не распознан */
    private static ServerError INCORRECT_COUNTRY_CODE = new ServerError(652, "Country code is incorrect.");

    /**
     * Returned for code 653; the message text is just the name.
     */
    private static ServerError LIMIT = new ServerError(653, "LIMIT");

    /**
     * Code 920 lies outside the 6xx range used by the other errors.
     */
    private static ServerError DISQUALIFIED = new ServerError(920, "You are disqualified from race.");

    /** Код ошибки, понятный серверу */
    private final int code;

    /** Текст ошибки, понятный человеку */
    private final String message;

    /** Массив возможных ошибок */
    private static ServerError[] values = new ServerError[] {
		CONNECTION_FAILED,
		TASK_UNDEFINED,
		WRONG_POST_DATA,
		INTERNAL_ERROR,
		SERVER_BUSY,
		INCORRECT_USER_ID,
		NOT_FOUND,
		INCORRECT_PASSWORD,
		INCORRECT_NAME,
		NAME_TOO_SHORT,
		NAME_TOO_LONG,
		NAME_EXISTS,
		NAME_SWEAR_WORDS,
		NAME_NOT_EXISTS,
		INCORRECT_LEVEL,
		INCORRECT_DISTANCE,
		INCORRECT_TIME,
		INCORRECT_BET,
		INCORRECT_DAY_OF_MONTH,
		INCORRECT_VEHICLE,
		RACE_CLOSED,
		RETRYING,
		TOURNAMENT_CLOSED,
		INCORRECT_EMAIL,
		EMAIL_EXISTS,
		INCORRECT_RECOVERY_PASSWORD,
		RECOVERY_PASSWORD_TOO_SHORT,
		RECOVERY_PASSWORD_TOO_LONG,
		FACEBOOK_ACCOUNT_CORRUPTED,
		INCORRECT_OS_CODE,
		INCORRECT_COUNTRY_CODE,
		LIMIT,
		DISQUALIFIED
	};
	
	/**
	 * Private, so the only instances are the constants declared in this class.
	 */
	private ServerError(final int code, final String message) {
		this.code = code;
		this.message = message;
	}

	public final String getMessage() {
		return message;
	}

    /**
    * Получить соответствующий тип ошибки по коду.
    * Если код не найден, возвращается ошибка соединения с сервером.
    */
    public static ServerError fromCode(final int code) {
    	// This is a linear search; the first entry whose code matches wins, so codes must stay
    	// unique.
    	for (int i = 0; i < values.length; i++) {
    		final ServerError error = values[i];
    		if (error.code == code) {
    			return values[i];
			}
		}
		// An unknown code cannot be told apart from a real connection failure.
		return CONNECTION_FAILED;
	}
}
