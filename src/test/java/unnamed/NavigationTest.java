package unnamed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 19: the info dialog, Back on each screen (D2-screens.md section 7), the quit dialog. */
public class NavigationTest {
	private static final int D = GameRun.DOWN, L = GameRun.LEFT, R = GameRun.RIGHT, F = GameRun.FIRE,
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
	public void backLeadsWhereTheMapSays() throws Exception {
		GameRun run = GameRun.start(GameRun.home("navigation"), server);
		run.waitScreen("SplashScreen");
		go(run, "CarLotView", B);
		LoginGrantTest.toMainMenu(run);
		run.call(GameRun.Game.class, "buy", new Object[] {new Integer(9)});
		// Info, the last button of the main menu: a dialog that OK closes.
		dialog(run, true, L, F);
		dialog(run, false, F);

		go(run, "ModeSelectionScreen", R, F);
		// Focus starts on Quick race; Down leads to the row Garage, World's records, Car dealer.
		run.keys(new int[] {F, B}); // Quick race's panel opens; Back closes it
		Thread.sleep(1000);
		go(run, "GarageView", D, F, F);
		go(run, "ModeSelectionScreen", B);
		go(run, "RecordsMenu", D, R, F, F);
		go(run, "ModeSelectionScreen", B);
		go(run, "CarSelectMenu", D, L, F, F);
		go(run, "ModeSelectionScreen", B);
		go(run, "CareerStageScreen", R, F, F);
		go(run, "CareerScreen", F); // Next
		go(run, "CareerStageScreen", B);
		go(run, "ModeSelectionScreen", B);
		go(run, "MainScreen", B);

		go(run, "GarageView", R, F);
		go(run, "ShopMenu", F); // Car list
		go(run, "GarageView", B);
		run.keys(new int[] {R, F, B}); // Upgrade; Back closes the upgrade row
		Thread.sleep(1000);
		go(run, "TuningScreen", F, L, L, F); // Upgrade again, Tune car
		dialog(run, true, B); // buy the tuning package or discard it
		go(run, "GarageView", R, F); // Discard
		go(run, "MainScreen", B);
		go(run, "CarSelectMenu", R, R, F);
		go(run, "CarLotView", F);
		go(run, "CarSelectMenu", B);
		go(run, "MainScreen", B);
		go(run, "ProfileScreen", R, R, R, F);
		go(run, "MainScreen", B);
		dialog(run, true, B); // the quit dialog, which Back closes and OK quits
		dialog(run, false, B);
		LoginGrantTest.quit(run);
	}

	private static void go(GameRun run, String screen, int... keys) throws Exception {
		run.keys(keys);
		run.waitScreen(screen);
	}

	private static void dialog(GameRun run, final boolean open, int... keys) throws Exception {
		run.keys(keys);
		run.waitFor(open ? "a dialog" : "no dialog", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(LoginGrantTest.Probe.class, "dialog").equals(Boolean.valueOf(open));
			}
		});
	}
}
