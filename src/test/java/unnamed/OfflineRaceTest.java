package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.BACK;
import static unnamed.GameRun.DOWN;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.LEFT;
import static unnamed.GameRun.RIGHT;
import static unnamed.GameRun.SOFT;
import static unnamed.GameRun.UP;
import static unnamed.GameRun.Game.field;

import java.util.Vector;

import org.junit.Test;

/** Job 9: offline races from the mode map, at each distance and difficulty. */
public class OfflineRaceTest extends GameRun.Case {
	@Test
	public void quarterMileRacePaysAndRecordsBestsAndTrophies() throws Exception {
		GameRun run = toModeMap("offline-race");
		String before = (String) run.call(Probe.class, "account");
		// Race offline, 1/4 mile, Easy (the first race: tutorial hints, the opponent held back)
		run.go("RaceSession", RIGHT, RIGHT, FIRE, FIRE);
		// gas records whether FIRE is held, so a press or release is sent only when next() moves
		// into or out of "gas".
		boolean gas = false;
		long firstGas = 0, green = 0;
		// next() is polled every 15 ms until it reports finished.
		for (String a; !(a = (String) run.call(Probe.class, "next")).equals("finished"); Thread.sleep(15)) {
			if (a.equals("gas") != gas) {
				// The assignment flips gas: FIRE is pressed when it turns true and released when
				// it turns false.
				if (gas = !gas)
					run.press(FIRE);
				else
					run.release(FIRE);
			}
			// The time FIRE was first held; once set, it is kept.
			firstGas = firstGas == 0 && gas ? System.currentTimeMillis() : firstGas;
			// indexOf matches any part of this string, so "racing", "shift" and "nitro" count but
			// "wait", "gas" and "nogas" do not; the first match is taken as green.
			green = green == 0 && "racing shift nitro".indexOf(a) >= 0 ? System.currentTimeMillis() : green;
			if (a.equals("shift"))
				run.key(UP);
			else if (a.equals("nitro"))
				run.key(SOFT);
		}
		assertTrue("the lights turn green 4 s after the first gas", green - firstGas >= 4000);
		run.waitFor("the result screen", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "results") != null;
			}
		});
		// Fields: won or lost, launch bonus, shifts, nitro time, payout and the expected records.
		String[] r = ((String) run.call(Probe.class, "results")).split(" ");
		assertEquals("won", r[0]);
		assertTrue("launch bonus", Integer.parseInt(r[1]) > 0);
		assertTrue("good or perfect shifts", Integer.parseInt(r[2]) >= 3);
		assertTrue("nitro fired", Integer.parseInt(r[3]) > 0);
		String[] b = ((String) before).split(" "), a = ((String) run.call(Probe.class, "account")).split(" ");
		// The money after the race is the money before plus the payout shown.
		assertEquals("winnings", Integer.parseInt(b[0]) + Integer.parseInt(r[4]), Integer.parseInt(a[0]));
		assertTrue("the Road Trip trophy", Integer.parseInt(a[2]) >= Integer.parseInt(b[2]) + 2);
		// All the RP gained came from trophies, since the race itself pays no RP.
		assertEquals("trophies pay their RP", Integer.parseInt(a[1]) - Integer.parseInt(b[1]), Integer.parseInt(a[2]) - Integer.parseInt(b[2]));
		// r[5] is "1/1," followed by the race time in ms twice and then in seconds.
		assertEquals("1/1 races, the car's 1/4 best, the profile's 1/4 best, the 1/4 trophy time", r[5], run.call(Probe.class, "records"));
		assertEquals(Boolean.TRUE, run.call(Probe.class, "tutorialDone"));
		run.go("GarageView", LEFT, FIRE);
	}

	@Test
	public void eachDistanceAndDifficultyHasItsPrizeAndOpponent() throws Exception {
		GameRun run = toModeMap("offline-rules");
		// the panel's keys that pick each distance and difficulty, then return to the Race button
		int[][] picks = {{DOWN, FIRE, LEFT, FIRE, UP}, {DOWN, DOWN, FIRE, UP, UP}, {UP, FIRE, UP, UP, UP},
				{LEFT, FIRE, UP, UP}, {DOWN, DOWN, FIRE, UP, UP}, {DOWN, FIRE, UP}};
		// Distance in m (402 and 805 are the 1/4 and 1/2 mile), prize, and target time in s, one
		// entry for each pick in order.
		String[] expected = {"402 240 16.0", "402 420 15.5", "402 600 14.0", "805 600 21.5", "805 420 22.5", "805 240 23.0"};
		for (int i = 0; i < picks.length; i++) {
			// RIGHT, RIGHT, FIRE opens the race panel from the mode map on every round.
			run.keys(new int[] {RIGHT, RIGHT, FIRE});
			run.keys(picks[i]);
			run.go("RaceSession", FIRE);
			String[] s = ((String) run.call(Probe.class, "opponent")).split(" ");
			assertEquals(expected[i], s[0] + " " + s[1] + " " + s[2]);
			assertEquals("a level 0 model", "0", s[3]);
			assertTrue("slower than the target as it comes", Float.parseFloat(s[4]) >= Float.parseFloat(s[2]));
			assertTrue("faster with every part", Float.parseFloat(s[5]) <= Float.parseFloat(s[2]));
			// faster than the target at the first estimate's level on every part, it only loses parts; slower, it only gains them
			boolean faster = Float.parseFloat(s[6]) < Float.parseFloat(s[2]);
			for (int k = 0; k < 6; k++)
				assertTrue("level " + s[7] + (faster ? " faster" : " slower") + " than the target, parts " + s[8],
						faster ? s[8].charAt(k) <= s[7].charAt(0) : s[8].charAt(k) >= s[7].charAt(0));
			run.go("ModeSelectionScreen", BACK, FIRE);
		}
		// from level 1 on, the opponent is bought and upgraded within the level's budget
		run.buy(2);
		run.go("RaceSession", RIGHT, RIGHT, FIRE, FIRE);
		// At 805 m with a 666 prize, the budget is 25000, and both the opponent's price and its
		// total cost must stay within it.
		assertEquals("805 666 25000 within", run.call(Probe.class, "budget"));
	}

	/** A new player with the first car, upgraded as far as level 0 goes, opens Race. */
	private GameRun toModeMap(String home) throws Exception {
		GameRun run = start(home).closeHint();
		run.call(Probe.class, "setup");
		run.go("MainScreen", BACK);
		run.go("ModeSelectionScreen", FIRE);
		return run;
	}

	static final class Probe {
		/** Parts bought free of charge; 9.8 miles raced before, so a 1/4 mile race reaches the Road Trip trophy. */
		static String setup() {
			int id = GameRun.Game.buy(new Integer(9)).intValue();
			// The number of free upgrades for each part index, 0 to 5.
			int[] parts = {0, 1, 1, 2, 5, 3};
			for (int k = 0; k < parts.length; k++)
				for (int n = 0; n < parts[k]; n++)
					RacingView.instance.upgradeStat(id, k, 0, 0);
			// Trophy variable 9 counts miles raced: 9.8 + 0.25 for a 1/4 mile passes the 10 that
			// results() waits for.
			Achievement.addValue(9, 9.8F);
			Achievement.resetProgress();
			return null;
		}

		/** Money, RP and the RP of all trophies won. */
		static String account() {
			Vector all = Achievement.getAllAchievements();
			int trophies = 0;
			for (int i = 0; i < all.size(); i++)
				trophies += ((Achievement) all.elementAt(i)).isCompleted() ? ((Achievement) all.elementAt(i)).reward : 0;
			return RacingView.instance.getMoney() + " " + RacingView.instance.getRp() + " " + trophies;
		}

		/** What the driver does now: wait, gas (held below the best launch rpm), racing, shift, nitro, finished. */
		static String next() throws Exception {
			RaceSession s = (RaceSession) RacingView.instance.getScreen();
			CarModel car = (CarModel) field(s, "playerCar");
			int state = ((Integer) field(s, "state")).intValue();
			// Before the start, wait through the first two tutorial steps and any pause, then hold
			// gas only while rpm is below getBestGear().
			if (state == 0)
				return ((Integer) field(s, "tutorialStep")).intValue() < 2 || ((Integer) field(s, "tutorialTimer")).intValue() > 0 ? "wait"
						: car.getRpm() < car.getBestGear() ? "gas" : "nogas";
			// Any state above 1 means the race is over.
			if (state > 1)
				return "finished";
			if (!car.shifting && car.getNitroState(0) == 2)
				return "shift";
			// Nitro is fired once past first gear while nitroTime is still negative; a fired nitro
			// reads positive in results().
			return car.getGearIndex() > 0 && field(s, "raceStats") != null && ((RaceStats) field(s, "raceStats")).nitroTime < 0 ? "nitro" : "racing";
		}

		/** Won or lost, launch bonus, good and perfect shifts, nitro time, payout, expected records; null before the results. */
		static String results() throws Exception {
			RaceSession s = (RaceSession) RacingView.instance.getScreen();
			// after the payout and the trophy task (the miles raced pass 10, the unlocked trophies are paid and cleared)
			if (!((Boolean) field(s, "resultsSaved")).booleanValue() || !(Achievement.getValue(9) > 10)
					|| GameState.getLong("NONPROCESSED_COMPLETE_ACHIVEMENTS", 0) != 0)
				return null;
			CarModel car = (CarModel) field(s, "playerCar");
			int shifts = ((Integer) field(s, "goodShifts")).intValue() + ((Integer) field(s, "perfectShifts")).intValue();
			// Missing fields make the caller's split and parse fail, so the order here is the one
			// the test indexes.
			return (((Boolean) field(s, "playerWon")).booleanValue() ? "won " : "lost ") + field(s, "launchBonus") + " " + shifts + " "
					+ ((RaceStats) field(s, "raceStats")).nitroTime + " " + field(s, "totalPayout") + " "
					+ "1/1," + car.getRaceTime() + "," + car.getRaceTime() + "," + car.getRaceTime() / 1000F;
		}

		/** Races won/run, the car's 1/4 best, the profile's 1/4 best, the trophy variable of 1/4 times. */
		static String records() {
			CarStats g = RacingView.instance.getPlayerStats();
			return g.wins + "/" + g.races + "," + (int) RacingView.instance.getSelectedCar().getUpgrades().xComponent + ","
					+ (int) g.bestTimeFirst + "," + Achievement.getValue(4);
		}

		static Boolean tutorialDone() {
			return Boolean.valueOf(GameState.getBoolean("tutorialDone"));
		}

		/**
		 * Distance, prize, target time, the opponent model's level, its times with no parts and with every part, its time with the
		 * level that the first estimate gives every part (the target's share of the way from no part to every part), that level, and
		 * the levels of the parts it races with.
		 */
		static String opponent() throws Exception {
			RaceSession s = (RaceSession) RacingView.instance.getScreen();
			CarModel opponent = (CarModel) field(s, "opponentCar");
			// initialOffset is the target in seconds, and times here are in ms, e.g. 16.0 becomes
			// 16000.
			int model = opponent.getCarId(), distance = s.getRaceDistance(), target = (int) (s.initialOffset * 1000F);
			float slow = ms(model, new int[6], distance), fast = ms(model, new int[] {6, 6, 6, 6, 6, 6}, distance);
			// The target's place between no parts and every part, scaled to levels 0..6 and
			// clamped; e.g. slow 18000, fast 14000, target 16000 gives 2000 / 4000 * 6 = 3.
			int level = Math.max(0, Math.min(6, (int) ((slow - target) / (slow - fast) * 6F)));
			String parts = "";
			for (int k = 0; k < 6; k++)
				parts += opponent.getCurrentLevels()[k];
			return distance + " " + s.prizeMoney + " " + s.initialOffset + " " + RacingView.instance.getTile(model).getTierFromPower()
					+ " " + slow / 1000F + " " + fast / 1000F + " " + time(model, level, distance) + " " + level + " " + parts;
		}

		/** Distance, prize, budget, and whether the opponent's price and cost with its parts stay within it. */
		static String budget() throws Exception {
			RaceSession s = (RaceSession) RacingView.instance.getScreen();
			CarModel opponent = (CarModel) field(s, "opponentCar");
			return s.getRaceDistance() + " " + s.prizeMoney + " " + s.targetBudget
					+ (opponent.getPrice() <= s.targetBudget && opponent.getTotalCost() <= s.targetBudget ? " within" : " over");
		}

		private static float time(int model, int level, int distance) {
			return ms(model, new int[] {level, level, level, level, level, level}, distance) / 1000F;
		}

		private static int ms(int model, int[] levels, int distance) {
			CarModel car = RacingView.instance.getTile(model);
			// The model's run is reset and given the levels, so each measurement starts from
			// standstill.
			car.finish();
			car.setLevels(levels);
			// update() is stepped with 10F until the distance is reached; the race time after the
			// last step is the result.
			while (car.getDistance() < distance)
				car.update((UiBuilder) GameEngine.instance, 10F, distance);
			return car.getRaceTime();
		}
	}
}
