// Stand-in for the bundled payment SDK's launcher, which holds a session.
package unnamed;

final class GameLauncher {

	private final GameSession session = new GameSession();

	static GameSession getSession(final GameLauncher launcher) {
		return launcher.session;
	}
}
