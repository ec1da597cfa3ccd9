package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: a test drive of a dealer's car, back to that car lot, the car not bought. */
public class TestDriveTest extends GameRun.Case {
	@Test
	public void testDriveFromTheCarLot() throws Exception {
		GameRun run = firstCar("test-drive");
		run.call(GameRun.Game.class, "credit", 20000);
		run.go("CarSelectMenu", GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE);
		run.openLot(4, 1);
		run.go("RaceSession", GameRun.RIGHT, GameRun.FIRE);
		// The race uses the dealer's car, id 1, not the owned one.
		assertEquals(new Integer(1), run.call(Probe.class, "raceCar"));
		run.race();
		// Back from the results (Next would open the garage's welcome, as the setup's car skipped the tutorial race)
		run.key(GameRun.BACK);
		run.waitLotCar(1);
		// The lot the test drive began from, with its brand filter, comes back.
		assertEquals("Honda", run.call(GameRun.Game.class, "filter"));
		// Still one car owned, so the test drive bought nothing.
		assertEquals(1, run.number("cars"));
	}

	static final class Probe {
		static Integer raceCar() throws Exception {
			return new Integer(((CarModel) GameRun.Game.field(RacingView.instance.getScreen(), "playerCar")).getCarId());
		}
	}
}
