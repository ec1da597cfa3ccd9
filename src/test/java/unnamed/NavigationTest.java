package unnamed;

import org.junit.Test;

/** Job 19: the info dialog, Back on each screen (D2-screens.md section 7), the quit dialog. */
public class NavigationTest extends GameRun.Case {
	/**
	 * Short names keep each line of key presses readable.
	 */
	private static final int D = GameRun.DOWN, L = GameRun.LEFT, R = GameRun.RIGHT, F = GameRun.FIRE,
			B = GameRun.BACK;

	@Test
	public void backLeadsWhereTheMapSays() throws Exception {
		GameRun run = start("navigation");
		run.waitScreen("SplashScreen");
		// Back on the splash still leads on to the car lot.
		run.go("CarLotView", B);
		run.toMainMenu();
		// Setup buys the first car the same way firstCar() does.
		run.buy(9);
		// Info, the last button of the main menu: a dialog that OK closes.
		dialog(run, true, L, F);
		dialog(run, false, F);

		run.go("ModeSelectionScreen", R, F);
		// Focus starts on Quick race; Down leads to the row Garage, World's records, Car dealer.
		run.keys(new int[] {F, B}); // Quick race's panel opens; Back closes it
		// A second passes for the closed panel to settle before the next keys.
		Thread.sleep(1000);
		// Down moves to the row, and each button then takes FIRE twice.
		run.go("GarageView", D, F, F);
		run.go("ModeSelectionScreen", B);
		run.go("RecordsMenu", D, R, F, F);
		run.go("ModeSelectionScreen", B);
		run.go("CarSelectMenu", D, L, F, F);
		run.go("ModeSelectionScreen", B);
		run.go("CareerStageScreen", R, F, F);
		run.go("CareerScreen", F); // Next
		run.go("CareerStageScreen", B);
		run.go("ModeSelectionScreen", B);
		run.go("MainScreen", B);

		run.go("GarageView", R, F);
		run.go("ShopMenu", F); // Car list
		run.go("GarageView", B);
		run.keys(new int[] {R, F, B}); // Upgrade; Back closes the upgrade row
		Thread.sleep(1000);
		run.go("TuningScreen", F, L, L, F); // Upgrade again, Tune car
		dialog(run, true, B); // buy the tuning package or discard it
		run.go("GarageView", R, F); // Discard
		run.go("MainScreen", B);
		run.go("CarSelectMenu", R, R, F);
		run.go("CarLotView", F);
		run.go("CarSelectMenu", B);
		run.go("MainScreen", B);
		run.go("ProfileScreen", R, R, R, F);
		run.go("MainScreen", B);
		dialog(run, true, B); // the quit dialog, which Back closes and OK quits
		dialog(run, false, B);
		// Leaves through the quit dialog's OK, which also ends the game.
		run.quit();
	}

	private static void dialog(GameRun run, boolean open, int... keys) throws Exception {
		run.keys(keys);
		// The keys come first and the wait second, so each call checks the dialog state those keys
		// led to.
		run.waitDialog(open);
	}
}
