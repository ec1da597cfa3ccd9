package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 14: the player creates and changes the name through dialog 100 (Profile tab, main menu name button). */
public class PlayerNameTest {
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
	public void profileIsCreatedThenRenamedThroughDialog100() throws Exception {
		// Offline at the first start: no name. Online again: the profile is created from the
		// Profile screen, then renamed from the main menu's name button.
		int port = server.getPort();
		server.stop();
		GameRun run = GameRun.start(GameRun.home("player-name"), server);
		LoginGrantTest.toMainMenu(run);
		assertEquals("", run.call(Probe.class, "name"));
		server = new GameServer(port);
		run.call(Probe.class, "registerOther", new Object[] {"Taken_1"});
		run.keys(new int[] {GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE});
		run.waitScreen("ProfileScreen");
		run.keys(new int[] {GameRun.LEFT, GameRun.FIRE});
		run.answer("abc", true);
		assertEquals("too short: the dialog stays with its warning", 2, run.form().size());
		run.answer("Newbie", true);
		waitMessage(run, "Your name is now Newbie");
		assertEquals("Newbie", run.call(Probe.class, "name"));

		run.key(GameRun.BACK);
		run.waitScreen("MainScreen");
		run.keys(new int[] {GameRun.UP, GameRun.FIRE});
		run.answer("taken_1", true);
		waitMessage(run, "This user already exists");
		assertEquals("Newbie", run.call(Probe.class, "name"));
		run.answer("Speedy", true);
		waitMessage(run, "Your name is now Speedy");
		assertEquals("Speedy", run.call(Probe.class, "name"));
	}

	private static void waitMessage(GameRun run, final String text) throws Exception {
		run.waitFor("message " + text, new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return ((String) r.call(LoginGrantTest.Probe.class, "messages")).indexOf(text) >= 0;
			}
		});
	}

	static final class Probe {
		static void registerOther(String name) throws Exception {
			Sprite2.register(name, CarCategory.FOUR, "EE", "xxx");
		}

		static String name() {
			return RacingView.instance.getTitle();
		}
	}
}
