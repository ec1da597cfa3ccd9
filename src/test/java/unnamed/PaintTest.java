package unnamed;

import static org.junit.Assert.assertEquals;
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
				// Each run starts with 25 RP, so the wait ends once painting has cost 2 RP in all.
				return r.number("rp") == 25 - 2;
			}
		});
		// Each probe string is "r,g,b r,g,b". Splitting on the space gives the body at [0] and the
		// rims at [1].
		String[] before = stock.split(" "), after = ((String) run.call(Probe.class, "paint")).split(" ");
		assertFalse("body " + after[0], before[0].equals(after[0]));
		assertFalse("rims " + after[1], before[1].equals(after[1]));
	}

	@Test
	public void tapPastTheHueBarsEndTakesItsEnd() throws Exception {
		GameRun run = garage("paint-tap", -1);
		run.keys(new int[] {RIGHT, RIGHT, FIRE});
		run.waitFor("the hue bar in place", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				// Index 3 is the in-place flag. A tap made while the slider is still sliding would
				// land on a moving bar.
				return ((int[]) r.call(Probe.class, "hueBar"))[3] == 1;
			}
		});
		int[] bar = (int[]) run.call(Probe.class, "hueBar");
		// within the bar's 20-pixel margin, 10 pixels right of its end
		run.display().pointerPressed(bar[0] + bar[2] + 10, bar[1] + 1);
		run.display().pointerReleased(bar[0] + bar[2] + 10, bar[1] + 1);
		// Gives the game time to handle the tap before the hue is read.
		Thread.sleep(300);
		// A tap past the bar's end takes the end of the hue range, 360.
		assertEquals(360f, ((Float) run.call(Probe.class, "hue")).floatValue(), 0.01f);
	}

	static final class Probe {
		/** The hue slider's bar: x, y, length, and 1 once it has slid into place. */
		static int[] hueBar() throws Exception {
			HueSlider slider = (HueSlider) GameRun.Game.field(RacingView.instance.getScreen(), "valueSlider");
			AnimatedItem bar = (AnimatedItem) GameRun.Game.field(slider, "hueBar");
			// The height is returned as the bar's length, and the tap adds it to x.
			return new int[] {bar.getX(), bar.getY(), bar.getHeight(), slider.isShown() && slider.posY == slider.targetY ? 1 : 0};
		}

		static Float hue() throws Exception {
			return new Float(((HueSlider) GameRun.Game.field(RacingView.instance.getScreen(), "valueSlider")).getAngle());
		}

		/** The current car's body and rim colours as the garage shows them (the model's when unset). */
		static String paint() {
			Car car = RacingView.instance.getSelectedCar();
			CarModel model = RacingView.instance.getTile(car.tier);
			// With no colour set, the model's body or disk scale stands in. So "before" may hold
			// the model's defaults.
			return (car.hasBodyColor() ? car.bodyRed + "," + car.bodyGreen + "," + car.bodyBlue
					: model.getBodyScaleX() + "," + model.getBodyScaleY() + "," + model.getBodyScaleZ()) + " "
					+ (car.hasDiskColor() ? car.diskRed + "," + car.diskGreen + "," + car.diskBlue
							: model.getDiskScaleX() + "," + model.getDiskScaleY() + "," + model.getDiskScaleZ());
		}
	}
}
