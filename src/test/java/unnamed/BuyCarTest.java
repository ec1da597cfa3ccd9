package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the first car is bought at once; a second one at the dealer is confirmed and named, after too little money offered Add RP; a purchase that wins a trophy credits its reward once. */
public class BuyCarTest extends GameRun.Case {
	@Test
	public void buyTheFirstCarThenAnotherAtTheDealer() throws Exception {
		GameRun run = start("buy-car").closeHint();
		int rp = run.number("rp");
		// The event is recorded before the purchase, so buying awards the trophy.
		run.call(Probe.class, "rarePair");
		run.key(GameRun.FIRE);
		run.waitDialog("TXT_TAKE_TO_TRACK");
		// Starting money of 20000 minus 12000 for model 9.
		assertEquals(20000 - 12000, run.number("money"));
		assertTrue("the purchase pays the Rare Pair trophy's RP", run.number("rp") > rp);
		assertEquals("9  Mite", run.call(GameRun.Game.class, "model"));
		run.key(GameRun.FIRE);
		run.waitScreen("RaceSession");
		run.key(GameRun.BACK);
		run.waitDialog("TXT_YOU_SURE_QUESTION");
		run.go("ModeSelectionScreen", GameRun.FIRE);
		run.go("MainScreen", GameRun.BACK);
		run.go("CarSelectMenu", GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE);
		run.openLot(4, 1);
		run.key(GameRun.FIRE);
		run.waitDialog("TXT_NOT_ENOUGH_CREDITS");
		run.go("PaymentScreen", GameRun.FIRE);
		run.key(GameRun.BACK);
		run.waitLotCar(1);
		// 8000 left plus 20000 gives 28000.
		run.call(GameRun.Game.class, "credit", 20000);
		run.key(GameRun.FIRE);
		run.waitDialog("TXT_BUY_CAR");
		run.key(GameRun.FIRE);
		run.answer("Zoomer", true);
		run.waitScreen("GarageView");
		// 28000 minus 23000 for model 1 leaves 5000.
		assertEquals(28000 - 23000, run.number("money"));
		assertEquals(2, run.number("cars"));
		// A named car shows one space after the id; the first car showed two.
		assertEquals("1 Zoomer", run.call(GameRun.Game.class, "model"));
	}

	@Test
	public void aPurchaseThatWinsATrophyCreditsItsRewardOnce() throws Exception {
		GameRun run = firstCar("buy-car-trophy");
		for (int model = 1; model <= 3; model++)
			run.buy(model);
		int rp = run.number("rp");
		// The fifth kind of car owned wins the first collector trophy, 5 RP.
		run.buy(4);
		run.waitMessage("+5 RP");
		// The RP price of model 4 is spent and the 5 RP reward is added exactly once.
		assertEquals(rp - ((Integer) run.call(Probe.class, "rpPrice", 4)).intValue() + 5, run.number("rp"));
	}

	static final class Probe {
		static Integer rpPrice(Integer model) {
			// The tile's rank index serves as the car's RP price.
			return new Integer(RacingView.instance.getTile(model.intValue()).getRankIndex());
		}

		/** The Rare Pair trophy's event, as owning models 35 and 42 records it (the catalogue stops before those models). */
		static void rarePair() {
			Achievement.recordFirstEvent();
		}
	}
}
