// Stand-in for the bundled payment SDK's session: it fetches nothing; its catalogue is two fixed RP packs, the answer the billing service would send.
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class GameSession implements Standings, Round {

	/**
	 * The goods, as Record objects, and their prices by key.
	 */
	private final Vector goods = new Vector();
	private final Hashtable prices = new Hashtable();

	GameSession() {
		offer("100 RP", "RP100", 100, "0.99");
		offer("500 RP", "RP500", 500, "3.99");
	}

	private void offer(final String name, final String key, final int rp, final String price) {
		goods.addElement(new Record(name, null, null, null, key, rp));
		prices.put(key, new Standing() {
			public String getValue() {
				return price;
			}
		});
	}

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

	Standings getStandings() {
		return this;
	}

	Round getRound() {
		return this;
	}

	public Standing find(final String key) {
		return (Standing) prices.get(key);
	}

	public Enumeration records() {
		return goods.elements();
	}

	public String getLabel() {
		return "$";
	}

	public String getInfo() {
		return "";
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
