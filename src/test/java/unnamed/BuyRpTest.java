package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: the RP shop opens from the Add RP buttons (cashbox, car lot, tuning, career) and lists the offers; a purchase picked by keys and confirmed in the payment screen credits nothing unpaid, the offer's RP once paid. */
public class BuyRpTest extends GameRun.Case {
	private static final int U = GameRun.UP, D = GameRun.DOWN, L = GameRun.LEFT, R = GameRun.RIGHT, F = GameRun.FIRE,
			B = GameRun.BACK, S = GameRun.SOFT;

	@Test
	public void addRpListsTheOffersAndOnlyAPaidPurchaseCredits() throws Exception {
		GameRun run = start("buy-rp").toMainMenu();
		// The shop is opened only after payment set-up has run.
		run.waitFor("payment set up", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "paymentReady").equals(Boolean.TRUE);
			}
		});
		// The main menu's cashbox: up past the name button to the bar, fire on Add RP; fire picks the first offer.
		run.keys(new int[] {U, U, F});
		shopListsTheOffers(run);
		run.key(F);
		assertEquals("3/25 100 RP", run.call(Probe.class, "payment"));
		run.key(S); // Buy
		// An unpaid purchase ends in the failed substate.
		assertEquals("3/27 100 RP", run.call(Probe.class, "payment"));
		run.key(S); // OK
		assertEquals("1/20 100 RP", run.call(Probe.class, "payment"));
		run.waitScreen("MainScreen");
		// The starting 25 RP are unchanged, so nothing was credited.
		assertEquals(25, run.number("rp"));
		// Paid: down to the second offer.
		run.call(Probe.class, "paid");
		run.keys(new int[] {U, U, F});
		shopListsTheOffers(run);
		// D moves to the second offer, F picks it and S buys.
		run.keys(new int[] {D, F, S});
		assertEquals("3/28 500 RP", run.call(Probe.class, "payment"));
		run.key(S);
		run.waitScreen("MainScreen");
		// 25 plus the offer's 500, credited once.
		assertEquals(525, run.number("rp"));

		// With a car and no RP: a dealer's car dearer than the cash, buying the tuning package, skipping a career stage.
		run.call(Probe.class, "buyCarAndSpendRp");
		run.go("CarSelectMenu", R, R, F);
		run.openLot(4, 1);
		run.keys(new int[] {F, F}); // Buy, Add RP
		shopListsTheOffersAndBackLeadsTo(run, "CarLotView");
		run.go("CarSelectMenu", B);
		run.go("MainScreen", B);
		run.go("TuningScreen", R, F, R, F, L, L, F); // Garage, Upgrade, Tune car
		run.keys(new int[] {B, R, F}); // Back offers Discard and Add RP
		shopListsTheOffersAndBackLeadsTo(run, "TuningScreen");
		run.go("GarageView", B, F); // Discard
		run.go("MainScreen", B);
		run.go("CareerStageScreen", F, R, F, F); // Race, Career
		run.keys(new int[] {U, R, D, F, R, F, F}); // stage 2, Next (locked), Skip (not enough RP), Add RP
		shopListsTheOffersAndBackLeadsTo(run, "CareerStageScreen");
		// Opening the shop from these routes credits nothing.
		assertEquals(0, run.number("rp"));
	}

	/** The shop opened with the payment service's offers, smallest first: their RP and prices. */
	private static void shopListsTheOffers(GameRun run) throws Exception {
		run.waitScreen("PaymentScreen");
		// No dialog stays open over the shop.
		assertEquals(Boolean.FALSE, run.call(GameRun.Game.class, "dialog"));
		// Price and currency are joined with no space between them.
		assertEquals("100RP 0.99$, 500RP 3.99$", run.call(Probe.class, "offers"));
	}

	private static void shopListsTheOffersAndBackLeadsTo(GameRun run, String screen) throws Exception {
		shopListsTheOffers(run);
		run.go(screen, B);
	}

	static final class Probe {
		/** Whether payment set-up (started on entering the main menu) has run. */
		static Boolean paymentReady() throws Exception {
			return Boolean.valueOf(GameRun.Game.field(RacingView.instance, "game") != null);
		}

		static void buyCarAndSpendRp() {
			GameRun.Game.buy(new Integer(9));
			// Spending all RP makes each RP-priced action fall through to Add RP.
			RacingView.instance.spendRp(RacingView.instance.getRp());
		}

		/** The shop's offers as it shows them: RP, then price and currency. */
		static String offers() throws Exception {
			RpOffer[] items = (RpOffer[]) GameRun.Game.field(RacingView.instance.getScreen(), "items");
			String all = "";
			for (int i = 0; i < items.length; i++)
				all += (i > 0 ? ", " : "") + items[i].getAmount() + "RP " + items[i].getPrice() + items[i].getCost();
			return all;
		}

		/** The payment screen's state/substate (3/25 confirm, 3/27 failed, 3/28 paid, 1 closed) and the chosen offer. */
		static String payment() throws Exception {
			GameScreen game = (GameScreen) GameRun.Game.field(RacingView.instance, "game");
			return GameScreen.getState(game) + "/" + GameScreen.getSubState(game) + " " + GameScreen.getSelected(game).getName();
		}

		/** The test's own call: later purchases answer paid. */
		static void paid() {
			// Result code 1 makes later purchases come back paid.
			MenuController.setPurchaseResult(1);
		}
	}
}
