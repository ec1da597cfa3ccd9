package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 3: the car lot's arrows and the car lists (ShopMenu) of the tutorial lot, a dealer's lot and the garage. */
public class BrowseCarsTest {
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
	public void browseTheCarLotAndTheCarLists() throws Exception {
		GameRun run = BuyCarTest.tutorialLot(server, "browse");
		// all 12 cars by price: 9, 1, 2, 3, 4, 7, 5, ...
		BuyCarTest.waitLotCar(run, 9);
		run.keys(new int[] {GameRun.UP, GameRun.FIRE});
		BuyCarTest.waitLotCar(run, 1);
		run.keys(new int[] {GameRun.RIGHT, GameRun.FIRE});
		BuyCarTest.waitLotCar(run, 9);
		run.keys(new int[] {GameRun.DOWN, GameRun.LEFT, GameRun.FIRE});
		run.waitScreen("ShopMenu");
		run.keys(new int[] {GameRun.RIGHT, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE});
		BuyCarTest.waitLotCar(run, 5);
		BuyCarTest.waitDialog(run, "TXT_BUY_FIRST_CAR");
		run.key(GameRun.FIRE);
		// seven cars for the garage's list: model 1, the dearest, last (page 2); a model 9 current
		run.call(GameRun.Game.class, "buy", new Object[] {new Integer(1)});
		for (int i = 0; i < 6; i++)
			run.call(GameRun.Game.class, "buy", new Object[] {new Integer(9)});
		run.key(GameRun.BACK);
		run.waitScreen("CarSelectMenu");
		BuyCarTest.openLot(run, 4, 1);
		run.keys(new int[] {GameRun.LEFT, GameRun.FIRE});
		run.waitScreen("ShopMenu");
		run.keys(new int[] {GameRun.DOWN, GameRun.DOWN, GameRun.FIRE});
		BuyCarTest.waitLotCar(run, 1);
		assertEquals("Honda", run.call(BuyCarTest.Probe.class, "filter"));
		run.keys(new int[] {GameRun.UP, GameRun.FIRE});
		run.waitScreen("GarageView");
		assertTrue(((String) run.call(BuyCarTest.Probe.class, "car")).startsWith("9 "));
		run.key(GameRun.FIRE);
		run.waitScreen("ShopMenu");
		run.keys(new int[] {GameRun.RIGHT, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE});
		run.waitScreen("GarageView");
		assertEquals("1  Zip", run.call(BuyCarTest.Probe.class, "car"));
	}
}
