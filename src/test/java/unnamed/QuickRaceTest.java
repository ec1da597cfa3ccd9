package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 10: online quick races against the race another player left on the stand-in server; none before there is one. */
public class QuickRaceTest {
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
	public void quickRacesAgainstAnotherPlayersRace() throws Exception {
		// Player A finds no opponent, then leaves an offline race of the first car on the server.
		GameRun run = modes(server, "quick-race-a");
		// Quick race (the map's focused mode): its panel, then Race (face to face, 1/4 mile).
		run.keys(new int[] {GameRun.FIRE, GameRun.FIRE});
		waitMessage(run, "No opponent found");
		// Race offline: 1/4 mile, easy.
		run.keys(new int[] {GameRun.BACK, GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE});
		race(run);
		String a = (String) run.call(Probe.class, "player");
		run.key(GameRun.BACK);
		run.waitScreen("ModeSelectionScreen");
		run.key(GameRun.BACK);
		run.waitScreen("MainScreen");
		LoginGrantTest.quit(run);

		// Player B, with the same car: a drivers' battle against it (left at once), then a bet and race.
		run = modes(server, "quick-race-b");
		run.keys(new int[] {GameRun.FIRE, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE});
		run.waitScreen("RaceSession");
		assertEquals("drivers battle " + a.substring(0, a.indexOf(' ')) + " 0", run.call(Probe.class, "opponent"));
		run.keys(new int[] {GameRun.BACK, GameRun.FIRE});
		run.waitScreen("ModeSelectionScreen");
		run.keys(new int[] {GameRun.FIRE, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE, GameRun.DOWN, GameRun.FIRE});
		// The bet dialog: the smallest bet, 1 RP at level 1.
		run.key(GameRun.FIRE);
		run.waitScreen("RaceSession");
		assertEquals(25 - 1, run.number("rp"));
		race(run);
		// The stored race replays as A drove it.
		assertEquals(a, run.call(Probe.class, "opponent"));
	}

	/** A fresh player with the first car, on the mode selection screen. */
	static GameRun modes(GameServer server, String home) throws Exception {
		GameRun run = GameRun.start(GameRun.home(home), server);
		LoginGrantTest.toMainMenu(run);
		run.call(GameRun.Game.class, "buy", new Object[] {new Integer(9)});
		run.key(GameRun.FIRE);
		run.waitScreen("ModeSelectionScreen");
		return run;
	}

	static void waitMessage(GameRun run, final String text) throws Exception {
		run.waitFor("the message " + text, new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return ((String) r.call(LoginGrantTest.Probe.class, "messages")).indexOf(text) >= 0;
			}
		});
	}

	/** Drives the race on screen to its results: gas at the start and past the tutorial's pauses, each shift up at its green mark. */
	static void race(GameRun run) throws Exception {
		run.waitScreen("RaceSession");
		run.waitFor("the race's end", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				int key = ((Integer) r.call(Probe.class, "driver")).intValue();
				if (key < 0)
					r.key(key);
				return key == 1;
			}
		});
	}

	static final class Probe {
		static Object field(Object o, String name) throws Exception {
			Field f = RaceSession.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}

		/** The key the driver presses now (0 none), or 1 once the results show. */
		static Integer driver() throws Exception {
			Object race = RacingView.instance.getScreen();
			int state = ((Integer) field(race, "state")).intValue();
			Car2 car = (Car2) field(race, "playerCar");
			int[] green = (int[]) field(race, "greenRpms");
			if (state == 3)
				return new Integer(1);
			if (field(race, "tutorialActive") == Boolean.TRUE)
				return new Integer(((Integer) field(race, "tutorialTimer")).intValue() > 0 ? 0 : state == 0 ? GameRun.FIRE : GameRun.UP);
			if (state == 0 && field(race, "launchPhase").equals(new Integer(0)))
				return new Integer(GameRun.FIRE);
			return new Integer(state == 1 && car.hasNextGear() && !car.shifting && car.getRpm() >= green[car.getGearIndex()] - 100 ? GameRun.UP : 0);
		}

		/** The player's name and race time. */
		static String player() throws Exception {
			return RacingView.instance.getTitle() + " " + ((Car2) field(RacingView.instance.getScreen(), "playerCar")).getDistanceInt();
		}

		/** An online race's opponent: the mode if a drivers' battle, the name and race time. */
		static String opponent() throws Exception {
			Object race = RacingView.instance.getScreen();
			return (field(race, "replayRace") == Boolean.TRUE ? "drivers battle " : "") + field(race, "trackName") + " "
					+ ((Car2) field(race, "opponentCar")).getDistanceInt();
		}
	}
}
