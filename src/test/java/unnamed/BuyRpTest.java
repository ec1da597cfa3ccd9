package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 15: the RP shop opens from the Add RP buttons (car lot, cashbox, tuning, career); the stand-in offers nothing, an unpaid purchase credits nothing. */
public class BuyRpTest extends GameRun.Case {
	private static final int U = GameRun.UP, D = GameRun.DOWN, L = GameRun.LEFT, R = GameRun.RIGHT, F = GameRun.FIRE,
			B = GameRun.BACK;

	@Test
	public void addRpOpensAnEmptyShopAndAnUnpaidPurchaseCreditsNothing() throws Exception {
		GameRun run = start("buy-rp").closeHint();
		// The next car is dearer than the starting cash: Buy offers Add RP.
		run.keys(new int[] {U, F, D, F, F}); // next car, Buy, Add RP
		shopIsEmptyAndBackLeadsTo(run, "CarLotView", 25);
		run.closeHint();
		run.go("CarSelectMenu", B);
		run.go("MainScreen", B);
		// The main menu's cashbox: up past the name button to the bar, fire on Add RP.
		run.keys(new int[] {U, U, F});
		shopIsEmptyAndBackLeadsTo(run, "MainScreen", 25);

		// With a car and no RP: buying the tuning package, and skipping a career stage.
		run.call(Probe.class, "buyCarAndSpendRp");
		run.go("TuningScreen", R, F, R, F, L, L, F); // Garage, Upgrade, Tune car
		run.keys(new int[] {B, R, F}); // Back offers Discard and Add RP
		shopIsEmptyAndBackLeadsTo(run, "TuningScreen", 0);
		run.go("GarageView", B, F); // Discard
		run.go("MainScreen", B);
		run.go("CareerStageScreen", F, R, F, F); // Race, Career
		run.keys(new int[] {U, R, D, F, R, F, F}); // stage 2, Next (locked), Skip (not enough RP), Add RP
		shopIsEmptyAndBackLeadsTo(run, "CareerStageScreen", 0);

		run.waitFor("payment set up", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "paymentReady").equals(Boolean.TRUE);
			}
		});
		run.call(Probe.class, "buy", 0);
		run.keys(new int[] {GameRun.SOFT, GameRun.SOFT});
		assertEquals(0, run.number("rp"));
		run.call(Probe.class, "buy", 1);
		run.keys(new int[] {GameRun.SOFT, GameRun.SOFT});
		run.waitFor("the paid purchase", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.number("rp") != 0;
			}
		});
		assertEquals(100, run.number("rp"));
	}

	/** The shop opened: its dialog says there are no offers, and its OK leads back. */
	private static void shopIsEmptyAndBackLeadsTo(GameRun run, String screen, int rp) throws Exception {
		run.waitScreen("PaymentScreen");
		assertEquals(Boolean.TRUE, run.call(GameRun.Game.class, "dialog"));
		run.go(screen, F);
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
