/*
 * Checks a new player's first start: the splash shows first, the tutorial car lot follows with no
 * cars, and once a password is stored, the name starts with Racer and a user id exists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the first start shows the splash, then the tutorial car lot, and registers the player. */
public class FirstStartTest extends GameRun.Case {
	@Test
	public void firstStartOpensTheTutorialCarLotAndRegisters() throws Exception {
		GameRun run = start("first-start");
		// Read before any waiting, since start returns as soon as any screen exists.
		assertEquals("SplashScreen", run.screen());
		run.waitScreen("CarLotView");
		assertEquals(0, run.number("cars"));
		run.waitFor("registration", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "password") != null;
			}
		});
		String name = (String) run.call(GameRun.Game.class, "name");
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
	}
}
