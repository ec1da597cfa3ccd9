package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 11: the career's stage screen, a locked stage skipped for RP, the boss raced once the stage's races are won, the prize car. */
public class CareerTest {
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
	public void skipAStageThenBeatTheBossForThePrizeCar() throws Exception {
		GameRun run = QuickRaceTest.modes(server, "career");
		run.keys(new int[] {GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE});
		run.waitScreen("CareerStageScreen");
		assertEquals("stages 1222222222, races 00000, prize 2", run.call(Probe.class, "career"));
		// Stage 2 is locked: its dialog's second button skips it for 20 RP.
		run.keys(new int[] {GameRun.UP, GameRun.RIGHT, GameRun.DOWN, GameRun.FIRE, GameRun.RIGHT, GameRun.FIRE});
		run.waitScreen("CareerStageScreen");
		assertEquals(25 - 20, run.number("rp"));
		run.key(GameRun.FIRE);
		run.waitScreen("CareerScreen");
		// The boss cannot be chosen before the stage's four races are won.
		run.keys(new int[] {GameRun.UP, GameRun.FIRE});
		assertEquals(new Integer(0), run.call(Probe.class, "selected"));
		run.call(Probe.class, "winRaces");
		run.key(GameRun.BACK);
		run.waitScreen("CareerStageScreen");
		run.key(GameRun.FIRE);
		run.waitScreen("CareerScreen");
		run.keys(new int[] {GameRun.UP, GameRun.FIRE, GameRun.DOWN, GameRun.FIRE});
		QuickRaceTest.race(run);
		// The boss beaten: the prize car's dialog, its OK leads to the garage with that car.
		run.key(GameRun.FIRE);
		run.waitScreen("GarageView");
		assertEquals("stages 0122222222, races 11111, prize 2", run.call(Probe.class, "career"));
		assertEquals(2, run.number("cars"));
		assertEquals("2 Stage 1 prize", run.call(Probe.class, "car"));
	}

	static final class Probe {
		/** Each stage's state (0 done, 1 open, 2 locked), stage 1's races won and its prize car model. */
		static String career() {
			CareerProgress career = RacingView.carStore;
			StringBuffer s = new StringBuffer("stages ");
			for (int i = 0; i < 10; i++)
				s.append(career.getStageStatus(RacingView.instance, i));
			s.append(", races ");
			for (int i = 0; i < 5; i++)
				s.append(career.stageCompleted[0][i] ? 1 : 0);
			return s.append(", prize ").append(career.getStageId(0)).toString();
		}

		/** The current car's model and name. */
		static String car() {
			Car car = RacingView.instance.getCurrentSprite();
			return car.tier + " " + car.name;
		}

		static Integer selected() {
			return new Integer(GameState.getIntOr("selectedCareer", 0));
		}

		/** Stage 1's four races won, as a won career race marks them. */
		static void winRaces() {
			for (int i = 0; i < 4; i++)
				RacingView.carStore.markCompleted(0, i);
		}
	}
}
