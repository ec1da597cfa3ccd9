package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 1: the first start shows the splash, then the tutorial car lot, and registers the player. */
public class FirstStartTest {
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
	public void firstStartOpensTheTutorialCarLotAndRegisters() throws Exception {
		GameRun run = GameRun.start(GameRun.home("first-start"), server);
		assertEquals("SplashScreen", run.screen());
		run.waitScreen("CarLotView");
		assertEquals(0, run.number("cars"));
		run.waitFor("registration", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "password") != null;
			}
		});
		String name = (String) run.call(Probe.class, "name");
		assertTrue(name, name.startsWith("Racer"));
		assertNotNull(run.call(Probe.class, "userId"));
	}

	static final class Probe {
		static String password() {
			return GameState.getString("password");
		}

		static String userId() {
			return GameState.getString("userID");
		}

		static String name() {
			return RacingView.instance.getTitle();
		}
	}
}
