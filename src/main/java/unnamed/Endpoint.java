package unnamed;

/**
 * Server tasks: the value HttpClient sends after "?task=".
 */
public final class Endpoint {
	public static final Endpoint REGISTER = new Endpoint("register");
	public static final Endpoint FETCH_USER = new Endpoint("get_user");
	public static final Endpoint UPDATE_USER = new Endpoint("update_user");
	public static final Endpoint SAVE_PASSWORD = new Endpoint("save_races");
	public static final Endpoint LOGIN = new Endpoint("login");

	private final String task;

	private Endpoint(String task) {
		this.task = task;
	}

	public final String getUrl() {
		return task;
	}
}
