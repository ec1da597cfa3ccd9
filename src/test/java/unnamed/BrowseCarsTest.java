package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the car lot's arrows and the car lists (ShopMenu) of the tutorial lot, a dealer's lot and the garage. */
public class BrowseCarsTest extends GameRun.Case {
	@Test
	public void browseTheCarLotAndTheCarLists() throws Exception {
		GameRun run = start("browse").closeHint();
		// all 12 cars by price: 9, 1, 2, 3, 4, 7, 5, ...
		run.waitLotCar(9);
		run.keys(new int[] {GameRun.UP, GameRun.FIRE});
		run.waitLotCar(1);
		run.keys(new int[] {GameRun.RIGHT, GameRun.FIRE});
		run.waitLotCar(9);
		run.go("ShopMenu", GameRun.DOWN, GameRun.LEFT, GameRun.FIRE);
		run.keys(new int[] {GameRun.RIGHT, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE});
		run.waitLotCar(5);
		run.waitDialog("TXT_BUY_FIRST_CAR");
		run.key(GameRun.FIRE);
		// seven cars for the garage's list: model 1, the dearest, last (page 2); a model 9 current
		run.buy(1);
		// With the first car, these six make seven cars, so the list runs to a second page.
		for (int i = 0; i < 6; i++)
			run.buy(9);
		run.go("CarSelectMenu", GameRun.BACK);
		run.openLot(4, 1);
		run.go("ShopMenu", GameRun.LEFT, GameRun.FIRE);
		run.keys(new int[] {GameRun.DOWN, GameRun.DOWN, GameRun.FIRE});
		run.waitLotCar(1);
		// The list opened from the dealer's lot carries that dealer's filter.
		assertEquals("Honda", run.call(GameRun.Game.class, "filter"));
		run.go("GarageView", GameRun.UP, GameRun.FIRE);
		// Only the prefix is checked, because the model string continues after the id.
		assertTrue(((String) run.call(GameRun.Game.class, "model")).startsWith("9 "));
		run.go("ShopMenu", GameRun.FIRE);
		run.go("GarageView", GameRun.RIGHT, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
		assertEquals("1  Zip", run.call(GameRun.Game.class, "model"));
		// the bottom row focused, a swipe to page 2 (one car, top row): left and fire there do nothing; back on page 1 fire picks that row's car
		run.go("ShopMenu", GameRun.FIRE);
		run.key(GameRun.UP);
		// Dragging from right to left turns to page 2.
		swipe(run, 120, 40);
		run.keys(new int[] {GameRun.LEFT, GameRun.FIRE});
		swipe(run, 40, 120);
		run.go("GarageView", GameRun.FIRE);
		assertTrue(((String) run.call(GameRun.Game.class, "model")).startsWith("9 "));
	}

	/** A touch dragged sideways across the screen, from x to x. */
	private static void swipe(GameRun run, int from, int to) throws Exception {
		// The pauses give the game time to handle the press, the release and the page turn before
		// the next key.
		run.display().pointerPressed(from, 60);
		Thread.sleep(100);
		run.display().pointerReleased(to, 60);
		Thread.sleep(300);
	}
}
