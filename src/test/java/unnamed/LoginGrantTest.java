/*
 * Runs the game twice on the same home. The first run waits until registration gives the player a
 * name, has the server grant 5000 money and 40 RP to that name, and quits. The restarted run must
 * credit both amounts and tell the player about them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 16: money and RP the server grants are credited at the next start and told to the player. */
public class LoginGrantTest extends GameRun.Case {
	@Test
	public void grantsAreCreditedAndToldAtTheNextStart() throws Exception {
		GameRun run = start("login-grant");
		run.waitScreen("CarLotView");
		// The grant is keyed by the player's name, so it can only be made once registration has
		// set one.
		run.waitFor("registration", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return ((String) r.call(GameRun.Game.class, "name")).length() > 0;
			}
		});
		server.grant((String) run.call(GameRun.Game.class, "name"), 5000, 40);
		run.toMainMenu();
		run.quit();

		run = restart("login-grant");
		run.waitFor("the grant", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				// The starting RP of 25 plus the granted 40 gives 65.
				return r.number("rp") == 25 + 40;
			}
		});
		run.waitFor("the messages", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				String told = (String) r.call(GameRun.Game.class, "messages");
				return told.indexOf("You received $5000") >= 0 && told.indexOf("You received 40 RP") >= 0;
			}
		});
		assertEquals(20000 + 5000, run.number("money"));
	}
}
