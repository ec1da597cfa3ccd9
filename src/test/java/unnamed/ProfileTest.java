package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.BACK;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.RIGHT;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** Job 13: the profile's general stats, car stats and achievements. */
public class ProfileTest extends GameRun.Case {
	@Test
	public void profileShowsTheRacesTheCarsAndTheTrophies() throws Exception {
		GameRun run = start("profile").closeHint();
		run.call(Probe.class, "setup");
		run.go("MainScreen", BACK);
		run.go("ProfileScreen", RIGHT, RIGHT, RIGHT, FIRE);
		// From setup: 1 win in 4 races, RP 3 (3+0+0+0), cash 633 (433+200+0+0), perfect shifts 6
		// (4+2+0+0).
		assertEquals("Wins/races|1/4|Best 1/4 mile|15.426 s|Best 1/2 mile|25.031 s|Upgrades|0|RP earned|3|Cash earned|633|"
				+ "Distance|2.0 mi|Perfect shifts|6|Career stages|0", run.call(Probe.class, "page"));
		run.keys(new int[] {RIGHT, FIRE});
		// The best times and the 107 come from the x, y and z set on the car's upgrades vector in
		// setup.
		assertEquals(" Mite|L1|107.0 hp|1/4 mile: 15.426 s|1/2 mile: 25.031 s|Top speed: 107.0 mph", run.call(Probe.class, "page"));
		run.keys(new int[] {RIGHT, FIRE});
		String trophies = (String) run.call(Probe.class, "page");
		// The one unlocked trophy is ROAD TRIP, from the 10.5 miles added to achievement 9.
		assertTrue(trophies, trophies.startsWith("Unlocked: 1/26|STARTER|+1 RP|Finish 10 races (0/10)|"));
		assertTrue(trophies, trophies.indexOf("|ROAD TRIP|+2 RP|Race 10 miles (10.50/10.00)|TRAVELLER|") > 0);
		run.go("MainScreen", BACK);
		// in metric units a speed target is shown in km/h, also with no progress yet (140 mph: 225 km/h)
		run.call(Probe.class, "metric");
		run.go("ProfileScreen", RIGHT, RIGHT, RIGHT, FIRE);
		// Two page steps, from the general stats past the car stats to the trophies.
		run.keys(new int[] {RIGHT, FIRE, RIGHT, FIRE});
		trophies = (String) run.call(Probe.class, "page");
		// Three separate checks, so the text between the number and the unit is not pinned.
		assertTrue(trophies, trophies.indexOf("|SPEEDY|+2 RP|Reach 225 ") > 0 && trophies.indexOf(" KM/H (") > 0 && trophies.indexOf("/225)|SMOOTH|") > 0);
		run.go("MainScreen", BACK);
	}

	static final class Probe {
		/** The first car, four races credited as a race credits them (a 1/4 mile win, three 1/2 mile losses: 1.75 miles), 10.5 miles raced. */
		static String setup() {
			GameRun.Game.buy(new Integer(9));
			RacingView.instance.addRaceResult(true, 433, 3, RaceDistance.QUARTER_MILE, 4, 15426F);
			RacingView.instance.addRaceResult(false, 200, 0, RaceDistance.HALF_MILE, 2, 25031F);
			for (int i = 0; i < 2; i++)
				RacingView.instance.addRaceResult(false, 0, 0, RaceDistance.HALF_MILE, 0, 26000F);
			Vector3 best = RacingView.instance.getSelectedCar().getUpgrades();
			best.xComponent = 15426F;
			best.yComponent = 25031F;
			best.zComponent = 107F;
			Achievement.addValue(9, 10.5F);
			return null;
		}

		/** Both unit settings switched to metric. */
		static void metric() {
			GameState.setMetricWeight(true);
			GameState.setMetricUnits(true);
		}

		/** The texts of the page shown, in order. */
		static String page() throws Exception {
			Field f = ProfileScreen.class.getDeclaredField("currentPage");
			f.setAccessible(true);
			// Drops the separator in front of the first text.
			return texts((SceneNode) f.get(RacingView.instance.getScreen())).substring(1);
		}

		private static String texts(SceneNode node) {
			// Depth first, each node's own text before its children's, each prefixed with "|".
			String s = node instanceof AnimatedText ? "|" + ((AnimatedText) node).getText() : "";
			Vector children = node.getChildren();
			// A node without a child vector counts as a leaf.
			for (int i = 0; children != null && i < children.size(); i++)
				s += texts((SceneNode) children.elementAt(i));
			return s;
		}
	}
}
