package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6, the top of the level scale: a level 9 car upgraded past the last level limit stays level 9. */
public class TopCarUpgradeTest extends GameRun.Case {
	private static final int UP = GameRun.UP, DOWN = GameRun.DOWN, LEFT = GameRun.LEFT, RIGHT = GameRun.RIGHT,
			FIRE = GameRun.FIRE;

	@Test
	public void topCarUpgradedPastTheLastLimitKeepsTheGarageRunning() throws Exception {
		GameRun run = garage("top-car", 11);
		run.call(Probe.class, "winnings");
		run.keys(new int[] {UP, FIRE});
		run.waitCar("1 Ryne");
		// Upgrade: the engine's five stages, then the turbo's; its second stage passes 9,999,999
		run.keys(new int[] {DOWN, RIGHT, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, UP, FIRE, DOWN, LEFT, FIRE, FIRE, FIRE});
		// The car string is id, name, then one level digit per part.
		run.waitCar("1 Ryne 641111");
		// Power is now past the last level limit, yet the level stays at the top, 9.
		assertEquals(new Integer(9), run.call(Probe.class, "level"));
	}

	static final class Probe {
		/** Credits winnings the way a race does. */
		static void winnings() {
			// 10,000,000 cash and 10,000 RP pay for every stage that follows.
			RacingView.instance.addRaceResult(true, 10000000, 10000, 0, 0, Float.NaN);
		}

		static Integer level() {
			return new Integer(RacingView.instance.getOwnedCarModel(null, 1, null).getTierFromPower());
		}
	}
}
