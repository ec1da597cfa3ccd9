package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 6: parts installed and removed in the garage for cash and RP change the car's power and weight. */
public class UpgradeTest {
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
	public void upgradesChangePowerAndWeight() throws Exception {
		GameRun run = GarageTest.garage(server, "upgrades", -1);
		float[] stock = (float[]) run.call(GarageTest.Probe.class, "figures");
		run.keys(new int[] {RIGHT, FIRE, FIRE, FIRE});
		GarageTest.waitCar(run, "0 Mite 311111");
		assertEquals(8000 - 1200 - 2400, run.number("money"));
		assertEquals(25 - 1, run.number("rp"));
		float[] tuned = (float[]) run.call(GarageTest.Probe.class, "figures");
		assertTrue(tuned[0] > stock[0]);
		run.keys(new int[] {RIGHT, FIRE});
		GarageTest.waitCar(run, "0 Mite 211111");
		assertEquals("removing refunds nothing", 8000 - 1200 - 2400, run.number("money"));
		assertTrue(((float[]) run.call(GarageTest.Probe.class, "figures"))[0] < tuned[0]);
		// the car arrows step through the parts: four steps to the weight part
		run.keys(new int[] {UP, FIRE, FIRE, FIRE, FIRE, DOWN, LEFT, FIRE});
		GarageTest.waitCar(run, "0 Mite 211121");
		assertTrue(((float[]) run.call(GarageTest.Probe.class, "figures"))[1] < stock[1]);
	}
}
