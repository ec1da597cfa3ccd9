package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 8: body and rims painted in the garage and applied for RP. */
public class PaintTest extends GameRun.Case {
	private static final int UP = GameRun.UP, DOWN = GameRun.DOWN, LEFT = GameRun.LEFT, RIGHT = GameRun.RIGHT,
			FIRE = GameRun.FIRE;

	@Test
	public void paintsBodyAndRimsForRp() throws Exception {
		GameRun run = garage("paint", -1);
		String stock = (String) run.call(Probe.class, "paint");
		// Paint; the hue slider for the body, then Body/Rims and one saturation step for the rims
		run.keys(new int[] {RIGHT, RIGHT, FIRE, UP, UP, FIRE, RIGHT, FIRE, DOWN, DOWN, RIGHT, FIRE});
		run.keys(new int[] {UP, FIRE, RIGHT, FIRE, DOWN, LEFT, LEFT, FIRE, FIRE});
		run.waitFor("paint paid", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.number("rp") == 25 - 2;
			}
		});
		String[] before = stock.split(" "), after = ((String) run.call(Probe.class, "paint")).split(" ");
		assertFalse("body " + after[0], before[0].equals(after[0]));
		assertFalse("rims " + after[1], before[1].equals(after[1]));
	}

	static final class Probe {
		/** The current car's body and rim colours as the garage shows them (the model's when unset). */
		static String paint() {
			Car car = RacingView.instance.getCurrentSprite();
			Car2 model = RacingView.instance.getTile(car.tier);
			return (car.hasAccel() ? car.accel + "," + car.topSpeed + "," + car.handling
					: model.getBodyScaleX() + "," + model.getBodyScaleY() + "," + model.getBodyScaleZ()) + " "
					+ (car.hasWeight() ? car.weight + "," + car.grip + "," + car.braking
							: model.getDiskScaleX() + "," + model.getDiskScaleY() + "," + model.getDiskScaleZ());
		}
	}
}
