package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;

/** Job 12: a first race sets a world record, the server's table shows it under its brand, and its replay is raced. */
public class WorldRecordsTest {
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aRecordIsSetShownFilteredAndRaced() throws Exception {
		GameRun run = QuickRaceTest.modes(server, "world-records");
		run.keys(new int[] {GameRun.DOWN, GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE});
		run.waitScreen("RecordsMenu");
		run.keys(new int[] {GameRun.LEFT, GameRun.FIRE});
		QuickRaceTest.waitMessage(run, "No record here yet");
		// An offline race of the first car: the first record of its level, distance and car.
		run.keys(new int[] {GameRun.BACK, GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE});
		QuickRaceTest.race(run);
		String raced = (String) run.call(QuickRaceTest.Probe.class, "player");
		int time = Integer.parseInt(raced.substring(raced.indexOf(' ') + 1));
		run.key(GameRun.BACK);
		run.waitScreen("ModeSelectionScreen");
		run.keys(new int[] {GameRun.DOWN, GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE});
		run.waitScreen("RecordsMenu");
		// Filtered by the car's brand, the table lists that car and its record.
		run.key(GameRun.FIRE);
		run.waitScreen("CarSelectMenu");
		for (int i = ((Integer) run.call(Probe.class, "brand", new Object[] {"VW"})).intValue(); i > 0; i--)
			run.key(GameRun.RIGHT);
		run.key(GameRun.FIRE);
		run.waitScreen("RecordsMenu");
		String shown = (String) run.call(Probe.class, "records");
		assertEquals("VW: L1 1/4 " + raced.substring(0, raced.indexOf(' ')), shown.substring(0, shown.lastIndexOf(' ')));
		// (The record takes the time before the race's result rounds it down to a whole ms.)
		assertEquals(time, Integer.parseInt(shown.substring(shown.lastIndexOf(' ') + 1)), 1);
		run.keys(new int[] {GameRun.LEFT, GameRun.FIRE});
		run.waitScreen("RaceSession");
		QuickRaceTest.race(run);
		// The record's replay drove as the record was set.
		assertEquals(raced, run.call(QuickRaceTest.Probe.class, "opponent"));
		run.key(GameRun.BACK);
		run.waitScreen("RecordsMenu");
	}

	static final class Probe {
		static Object field(Object o, String name) throws Exception {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}

		/** The records menu's brand filter and the records it shows as their labels read, for the selected car. */
		static String records() throws Exception {
			Object menu = RacingView.instance.getScreen();
			SpriteFrame[] records = (SpriteFrame[]) field(menu, "records");
			if (records == null)
				return "";
			AnimatedText[] labels = (AnimatedText[]) field(menu, "trackLabels");
			StringBuffer s = new StringBuffer(field(menu, "brandFilter") + ":");
			for (int i = 0; i < records.length; i++)
				s.append(' ').append(labels[4 * i].getText()).append(' ').append(labels[4 * i + 1].getText()).append(' ')
						.append(records[i].getName()).append(' ').append(records[i].getHeight());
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
