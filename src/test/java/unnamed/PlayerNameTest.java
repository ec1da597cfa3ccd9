package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.GameServer;

/** Job 14: the player creates and changes the name through dialog 100 (Profile tab, main menu name button). */
public class PlayerNameTest extends GameRun.Case {
	@Test
	public void profileIsCreatedThenRenamedThroughDialog100() throws Exception {
		// Offline at the first start: no name. Online again: the profile is created from the
		// Profile screen, then renamed from the main menu's name button.
		int port = server.getPort();
		// The port is kept so the later server listens where the game expects one. With it
		// stopped, the first start gets no name.
		server.stop();
		GameRun run = start("player-name").toMainMenu();
		assertEquals("", run.call(GameRun.Game.class, "name"));
		server = new GameServer(port);
		// The server compares names without case, so the later answer "taken_1" hits this name.
		run.call(Probe.class, "registerOther", "Taken_1");
		run.go("ProfileScreen", GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE);
		run.keys(new int[] {GameRun.LEFT, GameRun.FIRE});
		run.answer("abc", true);
		// The name field plus its warning line.
		assertEquals("too short: the dialog stays with its warning", 2, run.form().size());
		run.answer("Newbie", true);
		run.waitMessage("Your name is now Newbie");
		assertEquals("Newbie", run.call(GameRun.Game.class, "name"));

		run.go("MainScreen", GameRun.BACK);
		run.keys(new int[] {GameRun.UP, GameRun.FIRE});
		run.answer("taken_1", true);
		run.waitMessage("This user already exists");
		// A rejected name leaves the current one in place.
		assertEquals("Newbie", run.call(GameRun.Game.class, "name"));
		run.answer("Speedy", true);
		run.waitMessage("Your name is now Speedy");
		assertEquals("Speedy", run.call(GameRun.Game.class, "name"));
	}

	static final class Probe {
		static void registerOther(String name) throws Exception {
			Sprite2.register(name, Platform.FOUR, "EE", "xxx");
		}
	}
}
