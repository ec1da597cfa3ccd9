package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 5: the garage switches the current car, renames it (dialog 105) and sells it (not the last one). */
public class GarageTest {
	private static final int UP = GameRun.UP, RIGHT = GameRun.RIGHT, FIRE = GameRun.FIRE;
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A new player in the garage with the first car (model 9, 12000) bought, and a prize car unless model is -1. */
	static GameRun garage(GameServer server, String home, int model) throws Exception {
		GameRun run = GameRun.start(GameRun.home(home), server);
		run.waitScreen("CarLotView");
		run.call(GameRun.Game.class, "buy", new Object[] {new Integer(9)});
		if (model >= 0)
			run.call(Probe.class, "prize", new Object[] {new Integer(model)});
		// Back closes the car lot's hint, then leaves the tutorial car lot for the main menu.
		for (int i = 0; i < 5 && !"MainScreen".equals(run.screen()); i++)
			run.key(GameRun.BACK);
		run.waitScreen("MainScreen");
		run.keys(new int[] {RIGHT, FIRE});
		run.waitScreen("GarageView");
		return run;
	}

	static void waitCar(GameRun run, final String car) throws Exception {
		run.waitFor("car " + car, new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return car.equals(r.call(Probe.class, "car"));
			}
		});
	}

	@Test
	public void switchesRenamesAndSellsCars() throws Exception {
		GameRun run = garage(server, "garage", 1);
		assertEquals("0 Mite", run.call(Probe.class, "car"));
		run.keys(new int[] {UP, FIRE});
		waitCar(run, "1 Zip");
		run.keys(new int[] {UP, RIGHT, FIRE});
		run.answer("A", true);
		assertEquals("a one-letter name is refused with a warning", 2, run.form().size());
		run.answer("Red Devil", true);
		run.waitScreen("GarageView");
		assertEquals("1 Red Devil", run.call(Probe.class, "car"));
		run.keys(new int[] {UP, UP, RIGHT, RIGHT, FIRE, FIRE});
		waitCar(run, "0 Mite");
		assertEquals(1, run.number("cars"));
		assertEquals(8000 + 23000 * 3 / 4, run.number("money"));
		run.key(FIRE);
		run.waitFor("the dialog: the last car cannot be sold", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "dialog") != null;
			}
		});
		run.key(FIRE);
		assertEquals(1, run.number("cars"));
		assertEquals(8000 + 23000 * 3 / 4, run.number("money"));
	}

	static final class Probe {
		/** Gives a car the way the career gives its prize car. */
		static Integer prize(Integer model) {
			return new Integer(RacingView.instance.findTile(RacingView.instance.getTile(model.intValue()), 0, 0).carId);
		}

		/** The current car: id, name and part levels. */
		static String car() {
			Car car = RacingView.instance.getCurrentSprite();
			String levels = "";
			for (int i = 0; i < car.statEntries.size(); i++)
				levels += ((Point) car.statEntries.elementAt(i)).y;
			return car.carId + " " + car.name.trim() + (levels.equals("111111") ? "" : " " + levels);
		}

		/** Peak power and weight of the current car with its parts. */
		static float[] figures() {
			Car2 car = RacingView.instance.findTileIn(null, RacingView.instance.getCurrentSprite().carId, null);
			return new float[] {car.getPeakForce(), car.getWeight()};
		}

		/** The current car's body and rim colours as the garage shows them (the model's when unset). */
		static String paint() {
			Car car = RacingView.instance.getCurrentSprite();
			Car2 model = RacingView.instance.getTile(car.tier);
			return (car.hasAccel() ? car.accel + "," + car.topSpeed + "," + car.handling
					: model.getBodyScaleX() + "," + model.getBodyScaleY() + "," + model.getBodyScaleZ()) + " "
					+ (car.hasWeight() ? car.weight + "," + car.grip + "," + car.braking
							: model.getDiskScaleX() + "," + model.getDiskScaleY() + "," + model.getDiskScaleZ());
		}

		static String dialog() {
			MessageDialog d = ((GameEngine) GameEngine.instance).getTheme();
			return d == null ? null : d.toString();
		}
	}
}
