package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 8: body and rims painted in the garage and applied for RP. */
public class PaintTest {
	private static final int UP = GameRun.UP, DOWN = GameRun.DOWN, LEFT = GameRun.LEFT, RIGHT = GameRun.RIGHT,
			FIRE = GameRun.FIRE;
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
	public void paintsBodyAndRimsForRp() throws Exception {
		GameRun run = GarageTest.garage(server, "paint", -1);
		String stock = (String) run.call(GarageTest.Probe.class, "paint");
		// Paint; the hue slider for the body, then Body/Rims and one saturation step for the rims
		run.keys(new int[] {RIGHT, RIGHT, FIRE, UP, UP, FIRE, RIGHT, FIRE, DOWN, DOWN, RIGHT, FIRE});
		run.keys(new int[] {UP, FIRE, RIGHT, FIRE, DOWN, LEFT, LEFT, FIRE, FIRE});
		run.waitFor("paint paid", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.number("rp") == 25 - 2;
			}
		});
		String[] before = stock.split(" "), after = ((String) run.call(GarageTest.Probe.class, "paint")).split(" ");
		assertFalse("body " + after[0], before[0].equals(after[0]));
		assertFalse("rims " + after[1], before[1].equals(after[1]));
	}
}
