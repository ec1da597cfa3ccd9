// Stand-in for the bundled payment SDK's session: it fetches nothing, so the catalogue is empty and the shop lists no offers.
package unnamed;

import java.util.Vector;

final class GameSession {

	/**
	 * Entries waiting to be submitted; the stand-in collects none.
	 */
	static final class Circle {
		final Vector entries = new Vector();
	}

	/**
	 * Where entries are submitted; the stand-in has no address.
	 */
	static final class Config {
		String target;
	}

	/**
	 * No price list, so GameScreen.buildChoices builds no offers.
	 */
	Standings getStandings() {
		return null;
	}

	Round getRound() {
		return null;
	}

	static long getTimeout(final GameSession session) {
		return 0L;
	}

	static Circle peekCurrentCircle(final GameSession session) {
		return new Circle();
	}

	static Config peekConfig(final GameSession session) {
		return new Config();
	}

	static MessageListener2 peekResponseListener(final GameSession session) {
		return null;
	}
}
