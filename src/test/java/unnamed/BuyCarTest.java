package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 2: the first car is bought at once; a second one at the dealer is confirmed and named, after too little money offered Add RP. */
public class BuyCarTest {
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
	public void buyTheFirstCarThenAnotherAtTheDealer() throws Exception {
		GameRun run = tutorialLot(server, "buy-car");
		run.key(GameRun.FIRE);
		waitDialog(run, "TXT_TAKE_TO_TRACK");
		assertEquals(20000 - 12000, run.number("money"));
		assertEquals("9  Mite", run.call(Probe.class, "car"));
		run.key(GameRun.FIRE);
		run.waitScreen("RaceSession");
		run.key(GameRun.BACK);
		waitDialog(run, "TXT_YOU_SURE_QUESTION");
		run.key(GameRun.FIRE);
		run.waitScreen("ModeSelectionScreen");
		run.key(GameRun.BACK);
		run.waitScreen("MainScreen");
		run.keys(new int[] {GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE});
		run.waitScreen("CarSelectMenu");
		openLot(run, 4, 1);
		run.key(GameRun.FIRE);
		waitDialog(run, "TXT_NOT_ENOUGH_CREDITS");
		run.key(GameRun.FIRE);
		run.waitScreen("PaymentScreen");
		run.key(GameRun.FIRE);
		waitLotCar(run, 1);
		run.call(Probe.class, "credit", new Object[] {new Integer(20000)});
		run.key(GameRun.FIRE);
		waitDialog(run, "TXT_BUY_CAR");
		run.key(GameRun.FIRE);
		run.answer("Zoomer", true);
		run.waitScreen("GarageView");
		assertEquals(28000 - 23000, run.number("money"));
		assertEquals(2, run.number("cars"));
		assertEquals("1 Zoomer", run.call(Probe.class, "car"));
	}

	/** A fresh player on the tutorial car lot, its first-car hint closed. */
	static GameRun tutorialLot(GameServer server, String name) throws Exception {
		GameRun run = GameRun.start(GameRun.home(name), server);
		run.waitScreen("CarLotView");
		waitDialog(run, "TXT_BUY_FIRST_CAR");
		run.key(GameRun.FIRE);
		return run;
	}

	static void waitDialog(GameRun run, final String title) throws Exception {
		run.waitFor("dialog " + title, new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "dialog", new Object[] {title}) == Boolean.TRUE;
			}
		});
	}

	static void waitLotCar(GameRun run, final int model) throws Exception {
		run.waitFor("car " + model + " on the lot", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "lotCar").equals(new Integer(model));
			}
		});
	}

	/** On the dealer's brand menu: the brand that many logos right of the first ("9ff"), its lot showing model. */
	static void openLot(GameRun run, int brand, int model) throws Exception {
		for (int i = 0; i < brand; i++)
			run.key(GameRun.RIGHT);
		run.key(GameRun.FIRE);
		waitLotCar(run, model);
	}

	static final class Probe {
		static Object field(Object o, String name) throws Exception {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}

		static Boolean dialog(String key) throws Exception {
			MessageDialog d = GameEngine.instance.getTheme();
			return Boolean.valueOf(d != null && ((AnimatedText) field(d, "titleLabel")).getText().equals(ResourceUtil.getString(key).toUpperCase()));
		}

		/** Credits cash the way a sale does (for a car id nobody owns). */
		static void credit(Integer cash) {
			RacingView.instance.setCursor(-1, cash.intValue());
		}

		static Integer lotCar() throws Exception {
			ScreenListener lot = RacingView.instance.getScreen();
			Car2 car = lot instanceof CarLotView ? (Car2) field(lot, "selectedCar") : null;
			return new Integer(car == null ? -1 : car.getCarId());
		}

		static String filter() {
			return CarLotView.filter;
		}

		static Integer raceCar() throws Exception {
			return new Integer(((Car2) field(RacingView.instance.getScreen(), "playerCar")).getCarId());
		}

		static Integer raceState() throws Exception {
			return (Integer) field(RacingView.instance.getScreen(), "state");
		}

		/** The player's car would rate a shift up now good or perfect. */
		static Boolean shiftNow() throws Exception {
			return Boolean.valueOf(((Car2) field(RacingView.instance.getScreen(), "playerCar")).getNitroState(0L) > 0);
		}

		/** The current car's model and name. */
		static String car() {
			Car car = RacingView.instance.getCurrentSprite();
			return car.tier + " " + car.name;
		}
	}
}
