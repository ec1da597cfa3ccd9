package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: parts installed and removed in the garage for cash and RP change the car's power and weight. */
public class UpgradeTest extends GameRun.Case {
	private static final int UP = GameRun.UP, DOWN = GameRun.DOWN, LEFT = GameRun.LEFT, RIGHT = GameRun.RIGHT,
			FIRE = GameRun.FIRE;

	@Test
	public void upgradesChangePowerAndWeight() throws Exception {
		GameRun run = garage("upgrades", -1);
		float[] stock = (float[]) run.call(Probe.class, "figures");
		run.keys(new int[] {RIGHT, FIRE, FIRE, FIRE});
		// The car string is id, name, then one level digit per part. The first part goes from
		// level 1 to 3.
		run.waitCar("0 Mite 311111");
		// Two stages of the first part: 1200 and then 2400 cash, plus 1 RP.
		assertEquals(8000 - 1200 - 2400, run.number("money"));
		assertEquals(25 - 1, run.number("rp"));
		float[] tuned = (float[]) run.call(Probe.class, "figures");
		assertTrue(tuned[0] > stock[0]);
		run.keys(new int[] {RIGHT, FIRE});
		run.waitCar("0 Mite 211111");
		assertEquals("removing refunds nothing", 8000 - 1200 - 2400, run.number("money"));
		assertTrue(((float[]) run.call(Probe.class, "figures"))[0] < tuned[0]);
		// the car arrows step through the parts: four steps to the weight part
		run.keys(new int[] {UP, FIRE, FIRE, FIRE, FIRE, DOWN, LEFT, FIRE});
		run.waitCar("0 Mite 211121");
		// The weight part lowers the weight below stock.
		assertTrue(((float[]) run.call(Probe.class, "figures"))[1] < stock[1]);
	}

	static final class Probe {
		/** Peak power and weight of the current car with its parts. */
		static float[] figures() {
			CarModel car = RacingView.instance.getOwnedCarModel(null, RacingView.instance.getSelectedCar().carId, null);
			// Index 0 is peak power and index 1 is weight.
			return new float[] {car.getPeakForce(), car.getWeight()};
		}
	}
}
