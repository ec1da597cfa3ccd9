/*
 * Eleven shared constants, one per server task string; the private constructor keeps any other
 * instance from being made, so these are the only Endpoint values, and each returns its string
 * unchanged from getTask.
 */
package unnamed;

/**
 * Server tasks: the value HttpClient sends after "?task=".
 */
public final class Endpoint {
	public static final Endpoint REGISTER = new Endpoint("register");
	public static final Endpoint FETCH_USER = new Endpoint("get_user");
	public static final Endpoint UPDATE_USER = new Endpoint("update_user");
	public static final Endpoint SAVE_RACES = new Endpoint("save_races");
	public static final Endpoint LOGIN = new Endpoint("login");
	public static final Endpoint FETCH_BATTLE = new Endpoint("get_battle");
	public static final Endpoint SUBMIT_BATTLE = new Endpoint("add_battle");
	public static final Endpoint FETCH_RECORD = new Endpoint("get_record");
	public static final Endpoint SUBMIT_RECORD = new Endpoint("add_record");
	public static final Endpoint PRO_LEAGUE = new Endpoint("pro_league");
	public static final Endpoint RECORDS = new Endpoint("records");

	private final String task;

	/**
	 * Only the constants above call this, and the task string is stored as given, with no
	 * checking.
	 */
	private Endpoint(String task) {
		this.task = task;
	}

	public final String getTask() {
		return task;
	}
}
