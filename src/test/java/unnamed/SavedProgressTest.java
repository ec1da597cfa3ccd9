/*
 * Runs the game from the "saved-progress" setup to the main menu, then calls Probe inside it by
 * name: play makes progress and state reads it back as one line. The test checks that line, quits,
 * restarts the same setup and expects the same line once the main screen is back, so play must run
 * before the first state call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 18: money, RP, cars, tuning, career and records survive a restart. */
public class SavedProgressTest extends GameRun.Case {
	@Test
	public void progressSurvivesARestart() throws Exception {
		GameRun run = start("saved-progress").toMainMenu();
		run.call(Probe.class, "play");
		String saved = (String) run.call(Probe.class, "state");
		// The saved line is also the failure message, so a wrong prefix shows the whole state.
		assertTrue(saved, saved.startsWith("money 7800, RP 24, cars 1,"));
		run.quit();

		run = restart("saved-progress");
		run.waitScreen("MainScreen");
		// The whole line is compared, so any field lost or changed on reload fails here.
		assertEquals(saved, run.call(Probe.class, "state"));
	}

	static final class Probe {
		/** Progress made through the game's own calls: a car bought, upgraded and tuned, a preset, a career race and a won race. */
		static void play() throws Exception {
			RacingView view = RacingView.instance;
			int id = GameRun.Game.buy(new Integer(9)).intValue();
			Car car = view.getCar(id);
			// The first stat entry's x names the stat to upgrade; state later reads each entry's y
			// as its level.
			view.upgradeStat(id, ((Point) car.statEntries.elementAt(0)).x, 1000, 5);
			car.finalDrive = 4.25f;
			car.gearRatios[0] = 3.75f;
			car.nitroDuration = 2500;
			view.updateCar(car);
			CarTuning preset = car.copy();
			preset.stage = 1;
			view.getPresets().addElement(preset);
			RacingView.carStore.markCompleted(0, 0);
			// 14250 is also the time given to addRaceResult and saveBestRace, so the car's best
			// and the player's best time match.
			car.getUpgrades().xComponent = 14250f;
			view.addRaceResult(true, 800, 4, RaceDistance.QUARTER_MILE, 3, 14250f);
			view.saveBestRace(car.tier, RaceDistance.QUARTER_MILE, 14250, new byte[] {1, 2, 3});
			// Polls at most 50 times, 100 ms apart (about 5 s), because state reads the record's
			// length and would throw on null.
			for (int i = 0; i < 50 && ResourceUtil.loadRecord("races.dat") == null; i++)
				Thread.sleep(100);
		}

		static String state() {
			RacingView view = RacingView.instance;
			Car car = view.getSelectedCar();
			StringBuffer levels = new StringBuffer();
			for (int i = 0; i < car.statEntries.size(); i++)
				levels.append(((Point) car.statEntries.elementAt(i)).y);
			CarStats stats = view.getPlayerStats();
			return "money " + view.getMoney() + ", RP " + view.getRp() + ", cars " + view.getList().size() + ", "
					+ car.name + " (model " + car.tier + ") levels " + levels + " final drive " + car.finalDrive + " first gear "
					+ car.gearRatios[0] + " nitro " + car.nitroDuration + ", presets " + view.getPresets().size() + ", career race 0:0 "
					+ RacingView.carStore.stageCompleted[0][0] + ", races " + stats.races + " won " + stats.wins
					+ " best " + stats.bestTimeFirst + " car best " + car.getUpgrades().xComponent + ", replays "
					+ ResourceUtil.loadRecord("races.dat").length + ", player " + view.getUserName();
		}
	}
}
