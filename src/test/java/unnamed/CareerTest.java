package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: the career's stage screen, a locked stage skipped for RP, the boss raced once the stage's races are won, the prize car. */
public class CareerTest extends GameRun.Case {
	@Test
	public void skipAStageThenBeatTheBossForThePrizeCar() throws Exception {
		GameRun run = modes("career");
		run.go("CareerStageScreen", GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE);
		// Each digit is one stage's state or one race's win, as Probe.career builds them; at the
		// start only stage 1 is open and no race is won.
		assertEquals("stages 1222222222, races 00000, prize 2", run.call(Probe.class, "career"));
		// Stage 2 is locked: its dialog's second button skips it for 20 RP.
		run.go("CareerStageScreen", GameRun.UP, GameRun.RIGHT, GameRun.DOWN, GameRun.FIRE, GameRun.RIGHT, GameRun.FIRE);
		// A new player's 25 RP, less the 20 that skipping the stage costs.
		assertEquals(25 - 20, run.number("rp"));
		run.go("CareerScreen", GameRun.FIRE);
		// The boss cannot be chosen before the stage's four races are won.
		run.keys(new int[] {GameRun.UP, GameRun.FIRE});
		// selectedCareer keeps its default 0, so FIRE on the boss chose nothing.
		assertEquals(new Integer(0), run.call(Probe.class, "selected"));
		// Marks stage 1's four races as a won career race would, so the boss becomes open without
		// racing them.
		run.call(Probe.class, "winRaces");
		run.go("CareerStageScreen", GameRun.BACK);
		run.go("CareerScreen", GameRun.FIRE);
		run.keys(new int[] {GameRun.UP, GameRun.FIRE, GameRun.DOWN, GameRun.FIRE});
		run.race();
		// The boss beaten: the prize car's dialog, its OK leads to the garage with that car.
		run.go("GarageView", GameRun.FIRE);
		// Stage 1 is done, stage 2 is now open, and all five races are marked, the boss's
		// included.
		assertEquals("stages 0122222222, races 11111, prize 2", run.call(Probe.class, "career"));
		// The first car plus the prize car.
		assertEquals(2, run.number("cars"));
		assertEquals("2 Stage 1 prize", run.call(GameRun.Game.class, "model"));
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
