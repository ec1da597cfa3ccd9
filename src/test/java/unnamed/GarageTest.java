package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: the garage switches the current car, renames it (dialog 105) and sells it (not the last one). */
public class GarageTest extends GameRun.Case {
	private static final int UP = GameRun.UP, RIGHT = GameRun.RIGHT, FIRE = GameRun.FIRE;

	@Test
	public void switchesRenamesAndSellsCars() throws Exception {
		// The first car is id 0, and prize model 1 becomes id 1.
		GameRun run = garage("garage", 1);
		assertEquals("0 Mite", run.call(GameRun.Game.class, "car"));
		run.keys(new int[] {UP, FIRE});
		run.waitCar("1 Zip");
		run.keys(new int[] {UP, RIGHT, FIRE});
		run.answer("A", true);
		// The form stays open with a second item, the warning, after the refused name.
		assertEquals("a one-letter name is refused with a warning", 2, run.form().size());
		run.answer("Red Devil", true);
		run.waitScreen("GarageView");
		assertEquals("1 Red Devil", run.call(GameRun.Game.class, "car"));
		run.keys(new int[] {UP, UP, RIGHT, RIGHT, FIRE, FIRE});
		run.waitCar("0 Mite");
		assertEquals(1, run.number("cars"));
		// A sale pays back three quarters of the price: 8000 + 23000 * 3 / 4 = 25250.
		assertEquals(8000 + 23000 * 3 / 4, run.number("money"));
		run.key(FIRE);
		// the dialog: the last car cannot be sold
		run.waitDialog(true);
		run.key(FIRE);
		assertEquals(1, run.number("cars"));
		// The refused sale leaves both the cars and the cash unchanged.
		assertEquals(8000 + 23000 * 3 / 4, run.number("money"));
	}
}
