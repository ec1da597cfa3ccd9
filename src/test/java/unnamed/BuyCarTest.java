package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the first car is bought at once; a second one at the dealer is confirmed and named, after too little money offered Add RP. */
public class BuyCarTest extends GameRun.Case {
	@Test
	public void buyTheFirstCarThenAnotherAtTheDealer() throws Exception {
		GameRun run = start("buy-car").closeHint();
		run.key(GameRun.FIRE);
		run.waitDialog("TXT_TAKE_TO_TRACK");
		assertEquals(20000 - 12000, run.number("money"));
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
		run.call(GameRun.Game.class, "credit", 20000);
		run.key(GameRun.FIRE);
		run.waitDialog("TXT_BUY_CAR");
		run.key(GameRun.FIRE);
		run.answer("Zoomer", true);
		run.waitScreen("GarageView");
		assertEquals(28000 - 23000, run.number("money"));
		assertEquals(2, run.number("cars"));
		assertEquals("1 Zoomer", run.call(GameRun.Game.class, "model"));
	}
}
