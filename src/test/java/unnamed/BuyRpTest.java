package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 15: the RP shop opens from the Add RP buttons; the stand-in offers nothing and credits nothing. */
public class BuyRpTest {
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
	public void addRpOpensAnEmptyShopAndAnUnpaidPurchaseCreditsNothing() throws Exception {
		GameRun run = GameRun.start(GameRun.home("buy-rp"), server);
		run.waitScreen("CarLotView");
		closeHint(run);
		// The next car is dearer than the starting cash: Buy offers Add RP.
		run.keys(new int[] {GameRun.UP, GameRun.FIRE, GameRun.DOWN, GameRun.FIRE});
		run.key(GameRun.FIRE);
		shopIsEmptyAndBackLeadsTo(run, "CarLotView");
		closeHint(run);
		run.key(GameRun.BACK);
		run.waitScreen("CarSelectMenu");
		run.key(GameRun.BACK);
		run.waitScreen("MainScreen");
		// The main menu's cashbox: up past the name button to the bar, fire on Add RP.
		run.keys(new int[] {GameRun.UP, GameRun.UP, GameRun.FIRE});
		shopIsEmptyAndBackLeadsTo(run, "MainScreen");

		run.waitFor("payment set up", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "paymentReady").equals(Boolean.TRUE);
			}
		});
		run.call(Probe.class, "buy", new Object[] {new Integer(0)});
		run.keys(new int[] {GameRun.SOFT, GameRun.SOFT});
		assertEquals(25, run.number("rp"));
		run.call(Probe.class, "buy", new Object[] {new Integer(1)});
		run.keys(new int[] {GameRun.SOFT, GameRun.SOFT});
		run.waitFor("the paid purchase", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.number("rp") != 25;
			}
		});
		assertEquals(125, run.number("rp"));
	}

	/** The tutorial car lot's first-car hint. */
	private static void closeHint(GameRun run) throws Exception {
		run.waitFor("the hint", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "dialog").equals(Boolean.TRUE);
			}
		});
		run.key(GameRun.FIRE);
	}

	private static void shopIsEmptyAndBackLeadsTo(GameRun run, String screen) throws Exception {
		run.waitScreen("PaymentScreen");
		assertEquals(Boolean.TRUE, run.call(Probe.class, "dialog"));
		run.key(GameRun.FIRE);
		run.waitScreen(screen);
		assertEquals(25, run.number("rp"));
	}

	static final class Probe {
		/** Whether payment set-up (started on entering the main menu) has run. */
		static Boolean paymentReady() throws Exception {
			Field game = RacingView.class.getDeclaredField("game");
			game.setAccessible(true);
			return Boolean.valueOf(game.get(RacingView.instance) != null);
		}

		static Boolean dialog() {
			return Boolean.valueOf(((GameEngine) GameEngine.instance).getTheme() != null);
		}

		/** Starts buying 100 RP with the payment result the test sets (1 = paid). */
		static void buy(Integer result) {
			MenuController.setPurchaseResult(result.intValue());
			RacingView.instance.startPurchase(new RpOffer("100 RP", "0.99", "$", "100", ""));
		}
	}
}
