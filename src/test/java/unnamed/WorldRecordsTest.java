package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameRun.Game.field;

import org.junit.Test;

/** Job 12: a first race sets a world record, the server's table shows it under its brand, and its replay is raced. */
public class WorldRecordsTest extends GameRun.Case {
	@Test
	public void aRecordIsSetShownFilteredAndRaced() throws Exception {
		GameRun run = modes("world-records");
		run.go("RecordsMenu", GameRun.DOWN, GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE);
		run.keys(new int[] {GameRun.LEFT, GameRun.FIRE});
		// Before any race there is no record at this level and distance.
		run.waitMessage("No record here yet");
		// An offline race of the first car: the first record of its level, distance and car.
		run.keys(new int[] {GameRun.BACK, GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE});
		run.race();
		String raced = (String) run.call(GameRun.Game.class, "player");
		// The player string is "name time", so the time follows the first space.
		int time = Integer.parseInt(raced.substring(raced.indexOf(' ') + 1));
		run.go("ModeSelectionScreen", GameRun.BACK);
		run.go("RecordsMenu", GameRun.DOWN, GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE);
		// Filtered by the car's brand, the table lists that car and its record.
		run.go("CarSelectMenu", GameRun.FIRE);
		// Steps RIGHT from the chooser's first brand to the brand's index.
		for (int i = ((Integer) run.call(Probe.class, "brand", "VW")).intValue(); i > 0; i--)
			run.key(GameRun.RIGHT);
		run.go("RecordsMenu", GameRun.FIRE);
		String shown = (String) run.call(Probe.class, "records");
		// Every field except the last, the time, must match exactly.
		assertEquals("VW: L1 1/4 " + raced.substring(0, raced.indexOf(' ')), shown.substring(0, shown.lastIndexOf(' ')));
		// (The record takes the time before the race's result rounds it down to a whole ms.)
		assertEquals(time, Integer.parseInt(shown.substring(shown.lastIndexOf(' ') + 1)), 1);
		run.go("RaceSession", GameRun.LEFT, GameRun.FIRE);
		run.race();
		// The record's replay drove as the record was set.
		assertEquals(raced, run.call(GameRun.Game.class, "opponent"));
		run.go("RecordsMenu", GameRun.BACK);
	}

	static final class Probe {
		/** The records menu's brand filter and the records it shows as their labels read, for the selected car. */
		static String records() throws Exception {
			Object menu = RacingView.instance.getScreen();
			WorldRecord[] records = (WorldRecord[]) field(menu, "records");
			// An empty string when the menu holds no records.
			if (records == null)
				return "";
			AnimatedText[] labels = (AnimatedText[]) field(menu, "trackLabels");
			StringBuffer s = new StringBuffer(field(menu, "brandFilter") + ":");
			for (int i = 0; i < records.length; i++)
				s.append(' ').append(labels[4 * i].getText()).append(' ').append(labels[4 * i + 1].getText()).append(' ')
						.append(records[i].getName()).append(' ').append(records[i].getTimeMs());
			return s.toString();
		}

		/** A brand's place on the brand chooser. */
		static Integer brand(String name) throws Exception {
			Object[] brands = (Object[]) field(RacingView.instance.getScreen(), "brands");
			for (int i = 0;; i++)
				if (((NameSortKey) brands[i]).name.equals(name))
					return new Integer(i);
		}
	}
}
