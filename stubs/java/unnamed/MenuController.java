// Stand-in for the bundled payment SDK's screen controller: no network, the session's fixed catalogue, and a confirmed purchase that answers unpaid unless a test sets the result.
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class MenuController implements CommandListener {

	/**
	 * The status every confirmed purchase reports to the listeners. Only tests change it; the
	 * default 0 is "unpaid".
	 */
	private static int purchaseResult = 0;

	/**
	 * The SDK's UI texts by index, English only; unused indices are empty.
	 */
	final String[] labels = new String[102];

	private final GameScreen screen;

	MenuController(final GameScreen screen) {
		this.screen = screen;
		for (int i = 0; i < labels.length; i++)
			labels[i] = "";
		labels[15] = "Register";
		labels[26] = "Password";
		labels[82] = "E-mail";
		labels[83] = "Log in";
		labels[84] = "Remember me";
		labels[97] = "Back";
		labels[101] = "Cancel";
		// The session from the start, so buildChoices finds its offers.
		GameScreen.setGame(screen, new GameSession());
	}

	/**
	 * Test hook: the status later confirmed purchases report (1 = paid).
	 */
	public static void setPurchaseResult(final int status) {
		purchaseResult = status;
	}

	/**
	 * State 1 closes the SDK screen. The account screens (state 2) have no service behind them and
	 * close at once. (3, 25) shows the chosen offer, (3, 26) is the confirmed purchase, which
	 * reports purchaseResult to the listeners and shows the result (27 failed, 28 paid).
	 */
	void showScreen(final int state, final int subState, final int arg, final boolean reset) {
		GameScreen.setState(screen, state);
		GameScreen.setSubState(screen, subState);
		if (state == 1) {
			GameScreen.getListener(screen).pause();
		} else if (state == 2) {
			showScreen(1, 20, 0, false);
		} else if (subState == 25) {
			GameScreen.setBoardView(screen, new BoardView(screen));
		} else if (subState == 26) {
			final Vector listeners = GameScreen.getListeners(screen);
			for (int i = 0; i < listeners.size(); i++)
				((ValueListener) listeners.elementAt(i)).onValue(purchaseResult);
			showScreen(3, purchaseResult == 1 ? 28 : 27, 0, false);
		}
	}

	/**
	 * Links open nothing here.
	 */
	void openItem(final String value) {
	}

	static boolean shouldContinue(final MenuController controller) {
		return false;
	}

	/**
	 * Either form command only puts the previous screen back; no account is created.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		Display.getDisplay(GameScreen.getMidlet(screen)).setCurrent(GameScreen.getPrevious(screen));
	}
}
