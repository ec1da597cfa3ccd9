package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.GameServer;

/** Job 16: money and RP the server grants are credited at the next start and told to the player. */
public class LoginGrantTest {
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void grantsAreCreditedAndToldAtTheNextStart() throws Exception {
		GameRun run = GameRun.start(GameRun.home("login-grant"), server);
		run.waitScreen("CarLotView");
		run.waitFor("registration", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return ((String) r.call(Probe.class, "name")).length() > 0;
			}
		});
		server.grant((String) run.call(Probe.class, "name"), 5000, 40);
		toMainMenu(run);
		quit(run);

		run = GameRun.start(new File("target/homes/login-grant"), server);
		run.waitFor("the grant", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.number("rp") == 25 + 40;
			}
		});
		run.waitFor("the messages", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				String told = (String) r.call(Probe.class, "messages");
				return told.indexOf("You received $5000") >= 0 && told.indexOf("You received 40 RP") >= 0;
			}
		});
		assertEquals(20000 + 5000, run.number("money"));
	}

	/** From the tutorial car lot of a first start: closes its first-car hint and goes Back to the main menu. */
	static void toMainMenu(GameRun run) throws Exception {
		run.waitScreen("CarLotView");
		run.waitFor("the first-car hint", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "dialog").equals(Boolean.TRUE);
			}
		});
		run.keys(new int[] {GameRun.FIRE, GameRun.BACK});
		run.waitScreen("MainScreen");
	}

	/** Quits through the main menu's quit dialog (its OK saves the game) and waits for the end. */
	static void quit(GameRun run) throws Exception {
		run.key(GameRun.BACK);
		Thread.sleep(500);
		MIDletBridge.getMIDletAccess(run.midlet).getDisplayAccess().keyPressed(GameRun.FIRE);
		for (int i = 0; MIDletBridge.getMIDletContext(run.midlet) != null; i++) {
			assertTrue("the game did not quit", i < 100);
			Thread.sleep(100);
		}
	}

	static final class Probe {
		static String name() {
			return RacingView.instance.getTitle();
		}

		static Boolean dialog() {
			return Boolean.valueOf(((GameEngine) GameEngine.instance).getTheme() != null);
		}

		/** The texts of the messages waiting or on show. */
		static String messages() throws Exception {
			Field queue = GameEngine.class.getDeclaredField("messages"), lines = MessagePopup.class.getDeclaredField("lines");
			queue.setAccessible(true);
			lines.setAccessible(true);
			StringBuffer all = new StringBuffer();
			Vector popups = (Vector) queue.get(GameEngine.instance);
			for (int i = 0; i < popups.size(); i++) {
				Vector text = (Vector) lines.get(popups.elementAt(i));
				for (int j = 0; j < text.size(); j++)
					all.append(text.elementAt(j));
				all.append('\n');
			}
			return all.toString();
		}
	}
}
