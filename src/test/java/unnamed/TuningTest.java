package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameRun.BACK;
import static unnamed.GameRun.DOWN;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.LEFT;
import static unnamed.GameRun.RIGHT;
import static unnamed.GameRun.UP;
import static unnamed.GameRun.Game.field;

import java.util.Vector;

import org.junit.Test;

/** Job 7: tuning gears, final drive and nitro, typed values, presets, test races, buy or discard. */
public class TuningTest extends GameRun.Case {
	@Test
	public void tuningEditsSavesTestsAndBuysThePackage() throws Exception {
		// a new player with the first car and a nitro part opens Garage, Upgrade, Tune car
		GameRun run = start("tuning").closeHint();
		run.call(Probe.class, "setup");
		run.go("MainScreen", BACK);
		run.go("GarageView", RIGHT, FIRE);
		run.go("TuningScreen", RIGHT, FIRE, RIGHT, FIRE);
		// nitro, final drive and first gear by the arrow keys (values in hundredths)
		run.keys(new int[] {UP, FIRE, LEFT, DOWN, RIGHT, DOWN, LEFT, FIRE});
		// The order is nitro seconds, final drive, first gear, second gear. From stock 300 487 345
		// 194, the arrows moved nitro −1, final drive +1 and first gear −1.
		assertEquals("299 488 344 194", run.call(Probe.class, "values"));
		run.keys(new int[] {UP, FIRE});
		run.answer("1.5", true);
		// Second gear may not exceed first, so typing 1.5 for first pulls second down to 150 as
		// well.
		assertEquals("second gear follows the first down", "299 488 150 150", run.call(Probe.class, "values"));
		run.key(FIRE);
		run.answer("9", true);
		// A rejected entry only queues a toast and changes no value.
		assertEquals("Value out of range", run.call(Probe.class, "toast"));
		run.key(FIRE);
		run.answer("-", true);
		assertEquals("That is not a number", run.call(Probe.class, "toast"));
		assertEquals("299 488 150 150", run.call(Probe.class, "values"));
		// save into slot 2
		run.keys(new int[] {UP, RIGHT, FIRE, DOWN, RIGHT, FIRE, UP, LEFT, FIRE, FIRE, BACK});
		// Slot 2 is the preset stored with stage 1.
		assertEquals("299 488 150 150", run.call(Probe.class, "preset"));
		// test races give the edited setup to the player; quitting returns to the editor
		testRace(run, new int[] {RIGHT, FIRE}, "402: 299 488 150 150");
		testRace(run, new int[] {RIGHT, RIGHT, RIGHT, FIRE}, "805: 299 488 150 150");
		assertEquals("299 488 150 150", run.call(Probe.class, "values"));
		// discard keeps the car as it was
		run.key(BACK);
		assertEquals("[Buy, Discard, CANCEL]", run.call(Probe.class, "buttons"));
		run.go("GarageView", RIGHT, FIRE);
		// Discarding returns the car to stock and takes no RP.
		assertEquals("300 487 345 194 not bought, 25 RP", run.call(Probe.class, "car"));
		// a new visit starts from the car; load slot 2 and buy
		run.go("TuningScreen", RIGHT, FIRE, RIGHT, FIRE);
		assertEquals("300 487 345 194", run.call(Probe.class, "values"));
		run.keys(new int[] {RIGHT, FIRE, DOWN, RIGHT, FIRE, UP, FIRE, FIRE});
		assertEquals("299 488 150 150", run.call(Probe.class, "values"));
		run.go("GarageView", BACK, FIRE);
		// Buying the package costs 1 RP: 25 → 24.
		assertEquals("299 488 150 150 bought, 24 RP", run.call(Probe.class, "car"));
	}

	private static void testRace(GameRun run, int[] keys, String setup) throws Exception {
		run.go("RaceSession", keys);
		assertEquals(setup, run.call(Probe.class, "race"));
		// BACK leaves the race, and FIRE confirms the return to the tuning editor.
		run.go("TuningScreen", BACK, FIRE);
	}

	static final class Probe {
		static String setup() {
			// Stat 3 at no cash and no RP cost, so the player keeps 25 RP.
			RacingView.instance.upgradeStat(GameRun.Game.buy(new Integer(9)).intValue(), 3, 0, 0);
			return null;
		}

		static String values() throws Exception {
			float[] v = (float[]) field(RacingView.instance.getScreen(), "values");
			// Only the first four editor values are compared.
			return hundredths(new float[] {v[0], v[1], v[2], v[3]});
		}

		static String preset() {
			Vector presets = RacingView.instance.getPresets();
			for (int i = 0; i < presets.size(); i++) {
				CarTuning t = (CarTuning) presets.elementAt(i);
				// A preset belongs to the selected car and slot 2, that is stage 1.
				if (t.carId == RacingView.instance.getSelectedCar().carId && t.stage == 1)
					return hundredths(new float[] {t.nitroDuration / 1000F, t.finalDrive, t.gearRatios[0], t.gearRatios[1]});
			}
			// Null when the car has no preset in slot 2.
			return null;
		}

		static String race() throws Exception {
			ScreenListener s = RacingView.instance.getScreen();
			CarModel car = (CarModel) field(s, "playerCar");
			return ((RaceSession) s).getRaceDistance() + ": " + hundredths(new float[] {car.getNitroDuration() / 1000F,
					car.getFinalDrive(), car.getGearRatios()[0], car.getGearRatios()[1]});
		}

		static String car() {
			Car c = RacingView.instance.getSelectedCar();
			return hundredths(new float[] {c.nitroDuration / 1000F, c.finalDrive, c.gearRatios[0], c.gearRatios[1]}) + (c.selected ? " bought, " : " not bought, ")
					+ RacingView.instance.getRp() + " RP";
		}

		/** The open dialog's button captions, or null when no dialog is open. */
		static String buttons() throws Exception {
			MessageDialog d = (MessageDialog) ((GameEngine) GameEngine.instance).getDialog();
			if (d == null)
				return null;
			MenuButton[] b = (MenuButton[]) field(d, "buttons");
			Vector captions = new Vector();
			for (int i = 0; i < b.length; i++)
				captions.addElement(b[i].getLabel().getText());
			return captions.toString();
		}

		/** The latest toast still queued. */
		static String toast() throws Exception {
			Vector m = (Vector) field(GameEngine.instance, "messages");
			// Takes the first line of the last queued message.
			return (String) ((Vector) field(m.lastElement(), "lines")).elementAt(0);
		}

		private static String hundredths(float[] v) {
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < v.length; i++)
				s.append(i == 0 ? "" : " ").append(Math.round(v[i] * 100));
			return s.toString();
		}
	}
}
