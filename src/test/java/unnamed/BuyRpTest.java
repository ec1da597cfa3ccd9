package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 15: the RP shop opens from the Add RP buttons (car lot, cashbox, tuning, career); the stand-in offers nothing, an unpaid purchase credits nothing. */
public class BuyRpTest {
	private static final int U = GameRun.UP, D = GameRun.DOWN, L = GameRun.LEFT, R = GameRun.RIGHT, F = GameRun.FIRE,
			B = GameRun.BACK;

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
		run.keys(new int[] {U, F, D, F, F}); // next car, Buy, Add RP
		shopIsEmptyAndBackLeadsTo(run, "CarLotView", 25);
		closeHint(run);
		go(run, "CarSelectMenu", B);
		go(run, "MainScreen", B);
		// The main menu's cashbox: up past the name button to the bar, fire on Add RP.
		run.keys(new int[] {U, U, F});
		shopIsEmptyAndBackLeadsTo(run, "MainScreen", 25);

		// With a car and no RP: buying the tuning package, and skipping a career stage.
		run.call(Probe.class, "buyCarAndSpendRp");
		go(run, "TuningScreen", R, F, R, F, L, L, F); // Garage, Upgrade, Tune car
		run.keys(new int[] {B, R, F}); // Back offers Discard and Add RP
		shopIsEmptyAndBackLeadsTo(run, "TuningScreen", 0);
		go(run, "GarageView", B, F); // Discard
		go(run, "MainScreen", B);
		go(run, "CareerStageScreen", F, R, F, F); // Race, Career
		run.keys(new int[] {U, R, D, F, R, F, F}); // stage 2, Next (locked), Skip (not enough RP), Add RP
		shopIsEmptyAndBackLeadsTo(run, "CareerStageScreen", 0);

		run.waitFor("payment set up", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "paymentReady").equals(Boolean.TRUE);
			}
		});
		run.call(Probe.class, "buy", new Object[] {new Integer(0)});
		run.keys(new int[] {GameRun.SOFT, GameRun.SOFT});
		assertEquals(0, run.number("rp"));
		run.call(Probe.class, "buy", new Object[] {new Integer(1)});
		run.keys(new int[] {GameRun.SOFT, GameRun.SOFT});
		run.waitFor("the paid purchase", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.number("rp") != 0;
			}
		});
		assertEquals(100, run.number("rp"));
	}

	/** The tutorial car lot's first-car hint. */
	private static void closeHint(GameRun run) throws Exception {
		run.waitFor("the hint", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(LoginGrantTest.Probe.class, "dialog").equals(Boolean.TRUE);
			}
		});
		run.key(F);
	}

	private static void go(GameRun run, String screen, int... keys) throws Exception {
		run.keys(keys);
		run.waitScreen(screen);
	}

	/** The shop opened: its dialog says there are no offers, and its OK leads back. */
	private static void shopIsEmptyAndBackLeadsTo(GameRun run, String screen, int rp) throws Exception {
		run.waitScreen("PaymentScreen");
		assertEquals(Boolean.TRUE, run.call(LoginGrantTest.Probe.class, "dialog"));
		go(run, screen, F);
		assertEquals(rp, run.number("rp"));
	}

	static final class Probe {
		/** Whether payment set-up (started on entering the main menu) has run. */
		static Boolean paymentReady() throws Exception {
			Field game = RacingView.class.getDeclaredField("game");
			game.setAccessible(true);
			return Boolean.valueOf(game.get(RacingView.instance) != null);
		}

		static void buyCarAndSpendRp() {
			GameRun.Game.buy(new Integer(9));
			RacingView.instance.showLevel(RacingView.instance.getScore());
		}

		/** Starts buying 100 RP with the payment result the test sets (1 = paid). */
		static void buy(Integer result) {
			MenuController.setPurchaseResult(result.intValue());
			RacingView.instance.startPurchase(new RpOffer("100 RP", "0.99", "$", "100", ""));
		}
	}
}
