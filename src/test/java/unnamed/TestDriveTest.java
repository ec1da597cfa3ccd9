package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 4: a test drive of a dealer's car, back to that car lot, the car not bought. */
public class TestDriveTest {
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
	public void testDriveFromTheCarLot() throws Exception {
		GameRun run = BuyCarTest.tutorialLot(server, "test-drive");
		run.call(GameRun.Game.class, "buy", new Object[] {new Integer(9)});
		run.call(BuyCarTest.Probe.class, "credit", new Object[] {new Integer(20000)});
		run.key(GameRun.BACK);
		run.waitScreen("MainScreen");
		run.keys(new int[] {GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE});
		run.waitScreen("CarSelectMenu");
		BuyCarTest.openLot(run, 4, 1);
		run.keys(new int[] {GameRun.RIGHT, GameRun.FIRE});
		run.waitScreen("RaceSession");
		assertEquals(new Integer(1), run.call(BuyCarTest.Probe.class, "raceCar"));
		run.waitFor("the race's end", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				int state = ((Integer) r.call(BuyCarTest.Probe.class, "raceState")).intValue();
				if (state == 0 || state == 1 && r.call(BuyCarTest.Probe.class, "shiftNow") == Boolean.TRUE)
					r.key(state == 0 ? GameRun.FIRE : GameRun.UP);
				return state == 3;
			}
		});
		// Back from the results (Next would open the garage's welcome, as the setup's car skipped the tutorial race)
		run.key(GameRun.BACK);
		BuyCarTest.waitLotCar(run, 1);
		assertEquals("Honda", run.call(BuyCarTest.Probe.class, "filter"));
		assertEquals(1, run.number("cars"));
	}
}
