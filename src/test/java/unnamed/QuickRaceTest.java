package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: online quick races against the race another player left on the stand-in server; none before there is one. */
public class QuickRaceTest extends GameRun.Case {
	@Test
	public void quickRacesAgainstAnotherPlayersRace() throws Exception {
		// Player A finds no opponent, then leaves an offline race of the first car on the server.
		GameRun run = modes("quick-race-a");
		// Quick race (the map's focused mode): its panel, then Race (face to face, 1/4 mile).
		run.keys(new int[] {GameRun.FIRE, GameRun.FIRE});
		run.waitMessage("No opponent found");
		// Race offline: 1/4 mile, easy.
		run.keys(new int[] {GameRun.BACK, GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE});
		run.race();
		// The player string is "name time". The part before the first space is the name B's
		// opponent line shows.
		String a = (String) run.call(GameRun.Game.class, "player");
		run.go("ModeSelectionScreen", GameRun.BACK);
		run.go("MainScreen", GameRun.BACK);
		// Quitting ends player A's game, so the next start is a separate player, B.
		run.quit();

		// Player B, with the same car: a drivers' battle against it (left at once), then a bet and race.
		run = modes("quick-race-b");
		run.go("RaceSession", GameRun.FIRE, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
		// The battle is left at once, so the opponent line ends in 0.
		assertEquals("drivers battle " + a.substring(0, a.indexOf(' ')) + " 0", run.call(GameRun.Game.class, "opponent"));
		run.go("ModeSelectionScreen", GameRun.BACK, GameRun.FIRE);
		run.keys(new int[] {GameRun.FIRE, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE, GameRun.DOWN, GameRun.FIRE});
		// The bet dialog: the smallest bet, 1 RP at level 1.
		run.go("RaceSession", GameRun.FIRE);
		// The 1 RP bet is taken when the race session opens, before the race.
		assertEquals(25 - 1, run.number("rp"));
		run.race();
		// The stored race replays as A drove it.
		assertEquals(a, run.call(GameRun.Game.class, "opponent"));
	}
}
