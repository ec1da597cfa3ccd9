package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

import standin.GameServer;

/**
 * Test helper: runs the game the way MicroEmulator starts it (its Headless launcher, the MIDlet
 * class loader, record stores on disk under the given home folder, the stand-in server as the HTTP
 * proxy) and drives it with key events. Game state is read through probe classes, which this helper
 * loads through the MIDlet class loader so that they see the running game's own classes.
 */
final class GameRun {
	/**
	 * Key codes go straight to the emulator display's keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, BACK = -7;

	/** Base of the game tests: a stand-in server for each test, and the usual ways in for a new player. */
	public abstract static class Case {
		GameServer server;

		@Before
		public void startServer() throws Exception {
			server = new GameServer(0);
		}

		@After
		public void stopServer() {
			server.stop();
		}

		/** A new player's first start. */
		GameRun start(String home) throws Exception {
			// home() empties the folder first, so no saved state carries over from an earlier run.
			return GameRun.start(GameRun.home(home), server);
		}

		/** The next start of the player saved under home. */
		GameRun restart(String home) throws Exception {
			// This is the same folder as home() uses but it is not emptied, so the saved record
			// stores are read again.
			return GameRun.start(new File("target/homes/" + home), server);
		}

		/** A new player with the first car (model 9) bought, on the main menu. */
		GameRun firstCar(String home) throws Exception {
			GameRun run = start(home).toMainMenu();
			run.buy(9);
			return run;
		}

		/** A new player with the first car, on the mode selection screen. */
		GameRun modes(String home) throws Exception {
			GameRun run = firstCar(home);
			run.go("ModeSelectionScreen", FIRE);
			return run;
		}

		/** A new player with the first car (id 0, 8000 cash left) and a prize car unless model is -1, in the garage. */
		GameRun garage(String home, int model) throws Exception {
			GameRun run = firstCar(home);
			// A model of -1 skips the prize and leaves only the first car.
			if (model >= 0)
				run.call(Game.class, "prize", model);
			run.go("GarageView", RIGHT, FIRE);
			return run;
		}
	}

	final MIDlet midlet;

	private GameRun(MIDlet midlet) {
		this.midlet = midlet;
	}

	static File home(String name) {
		File home = new File("target/homes/" + name);
		// Deletion is depth first, because File.delete removes a folder only once it is empty.
		delete(home);
		return home;
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		// listFiles gives null for a plain file or a missing folder, which ends the recursion.
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	/** Starts the game with its saved state under home, reaching the server through the proxy settings. */
	static GameRun start(File home, GameServer server) throws Exception {
		// This is set before the launch so the record stores land under this home.
		System.setProperty("user.home", home.getAbsolutePath());
		// MicroEmulator keeps the home folder it first read; a later start in the same JVM reads it again.
		Field meHome = Config.class.getDeclaredField("meHome");
		meHome.setAccessible(true);
		meHome.set(null, null);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// A MIDlet left over from an earlier start in this JVM must not be taken for the new one.
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Thread t = new Thread() {
			public void run() {
				// --rms file keeps records on disk under the home, which restart() relies on; the
				// screen is 160 by 128.
				Headless.main(new String[] {"--rms", "file", "--resizableDevice", "160", "128",
						"com.telrilin.DragRacing.menus.MainMenu"});
			}
		};
		// It runs as a daemon, so a game that is still running does not keep the JVM alive after
		// the tests.
		t.setDaemon(true);
		t.start();
		// 300 polls 50 ms apart allow up to 15 s for the MIDlet to appear.
		for (int i = 0; i < 300; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != before && m.getClass().getName().endsWith("MainMenu")) {
				GameRun run = new GameRun(m);
				// screen() stays null until the view and its first screen exist.
				run.waitFor("not loading", new Check() {
					boolean ok(GameRun r) throws Exception {
						return r.screen() != null;
					}
				});
				return run;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Calls a static method of a probe class as loaded by the game's own class loader. */
	Object call(Class probe, String name, Object... args) throws Exception {
		Class c = midlet.getClass().getClassLoader().loadClass(probe.getName());
		Method[] ms = c.getDeclaredMethods();
		for (int i = 0; i < ms.length; i++)
			if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
				ms[i].setAccessible(true);
				// Only static methods work here, since the target is null; exceptions thrown
				// inside come wrapped in InvocationTargetException.
				return ms[i].invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	int number(String name) throws Exception {
		// The probe method must return an Integer, or the cast fails.
		return ((Integer) call(Game.class, name)).intValue();
	}

	/** The simple class name of the current screen. */
	String screen() throws Exception {
		return (String) call(Game.class, "screen");
	}

	abstract static class Check {
		abstract boolean ok(GameRun r) throws Exception;
	}

	void waitFor(String what, Check check) throws Exception {
		// 1800 polls 100 ms apart allow up to 3 minutes.
		for (int i = 0; i < 1800; i++) {
			// The check runs before the first sleep, so a state that is already reached returns at
			// once.
			if (check.ok(this))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	void waitScreen(final String name) throws Exception {
		// The message names the screen as it was when the wait began.
		waitFor("screen " + name + " (now " + screen() + ")", new Check() {
			boolean ok(GameRun r) throws Exception {
				// A matching name is not enough, because the screen may still be loading.
				return name.equals(r.screen()) && !((Boolean) r.call(Game.class, "loading")).booleanValue();
			}
		});
		// A further 300 ms pass after loading before the caller goes on.
		Thread.sleep(300);
	}

	/** The emulator's display, for pointer input. */
	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases each key in turn. */
	void keys(int... codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			press(codes[i]);
			// Each key is held for 60 ms, then 140 ms pass before the next, which makes 200 ms per
			// key.
			Thread.sleep(60);
			release(codes[i]);
			Thread.sleep(140);
		}
	}

	void key(int code) throws Exception {
		keys(code);
	}

	/** Holds a key down until release(code). */
	void press(int code) {
		display().keyPressed(code);
	}

	void release(int code) {
		display().keyReleased(code);
	}

	/** Presses the keys, then waits for the screen. */
	void go(String screen, int... keys) throws Exception {
		keys(keys);
		waitScreen(screen);
	}

	/** The open text dialog (name or value form), waiting for it to appear. */
	Form form() throws Exception {
		// This allows up to 10 s for a Form to become the current displayable.
		for (int i = 0; i < 100; i++) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (d instanceof Form)
				return (Form) d;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog opened");
	}

	/** Types text into the open dialog and confirms it with its OK command (or cancels it). */
	void answer(String text, boolean ok) throws Exception {
		Form form = form();
		((TextField) form.get(0)).setString(text);
		// getCommands is not public, so it is reached through reflection on Displayable.
		Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(form, new Object[0]);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			// With ok true, the first OK command is used; with ok false, the first command of any
			// other type is used.
			if ((c.getCommandType() == Command.OK) == ok) {
				((CommandListener) midlet).commandAction(c, form);
				Thread.sleep(300);
				return;
			}
		}
		throw new AssertionError("no such command");
	}

	/** Waits until a game dialog is open, or until none is. */
	void waitDialog(final boolean open) throws Exception {
		waitFor(open ? "a dialog" : "no dialog", new Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Game.class, "dialog").equals(Boolean.valueOf(open));
			}
		});
	}

	/** Waits for the game dialog whose title is the text of that key. */
	void waitDialog(final String title) throws Exception {
		waitFor("dialog " + title, new Check() {
			boolean ok(GameRun r) throws Exception {
				// The identity compare holds because Boolean.valueOf returns the shared TRUE
				// instance.
				return r.call(Game.class, "dialog", title) == Boolean.TRUE;
			}
		});
	}

	/** Waits for a message (waiting or on show) that contains text. */
	void waitMessage(final String text) throws Exception {
		waitFor("the message " + text, new Check() {
			boolean ok(GameRun r) throws Exception {
				// A message matches if its joined lines contain the text, whether it is on show or
				// still queued.
				return ((String) r.call(Game.class, "messages")).indexOf(text) >= 0;
			}
		});
	}

	/** From a new player's start: waits for the tutorial car lot's first-car hint and closes it. */
	GameRun closeHint() throws Exception {
		waitScreen("CarLotView");
		waitDialog("TXT_BUY_FIRST_CAR");
		// FIRE closes the hint.
		key(FIRE);
		return this;
	}

	/** From a new player's start: closes the first-car hint and goes Back from the tutorial car lot to the main menu. */
	GameRun toMainMenu() throws Exception {
		closeHint();
		go("MainScreen", BACK);
		return this;
	}

	/** Quits through the main menu's quit dialog (its OK saves the game) and waits for the end. */
	void quit() throws Exception {
		// On the main menu, Back opens the quit dialog and FIRE then confirms it.
		key(BACK);
		Thread.sleep(500);
		press(FIRE);
		// The game has ended once the bridge has no context for the MIDlet; 100 polls allow 10 s.
		for (int i = 0; MIDletBridge.getMIDletContext(midlet) != null; i++) {
			if (i >= 100)
				throw new AssertionError("the game did not quit");
			Thread.sleep(100);
		}
	}

	/** Setup: buys a model the way the car lot does and selects it. */
	void buy(int model) throws Exception {
		call(Game.class, "buy", model);
	}

	/** Drives the race on screen to its results: gas at the start and past the tutorial's pauses, each shift up at its green mark. */
	void race() throws Exception {
		waitScreen("RaceSession");
		waitFor("the race's end", new Check() {
			boolean ok(GameRun r) throws Exception {
				int key = ((Integer) r.call(Game.class, "driver")).intValue();
				// Negative values are key codes and get pressed, 0 means wait, and 1 ends the
				// wait.
				if (key < 0)
					r.key(key);
				return key == 1;
			}
		});
	}

	/** Waits for the current car, as Game.car() gives it. */
	void waitCar(final String car) throws Exception {
		waitFor("car " + car, new Check() {
			boolean ok(GameRun r) throws Exception {
				return car.equals(r.call(Game.class, "car"));
			}
		});
	}

	void waitLotCar(final int model) throws Exception {
		waitFor("car " + model + " on the lot", new Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Game.class, "lotCar").equals(new Integer(model));
			}
		});
	}

	/** On the dealer's brand menu: the brand that many logos right of the first ("9ff"), its lot showing model. */
	void openLot(int brand, int model) throws Exception {
		// Each RIGHT moves one logo further along.
		for (int i = 0; i < brand; i++)
			key(RIGHT);
		key(FIRE);
		waitLotCar(model);
	}

	/** Game state as the running game sees it; loaded by the game's class loader. */
	static final class Game {
		static String screen() {
			// This is null until the view exists, which start() waits past.
			ScreenListener s = RacingView.instance == null ? null : RacingView.instance.getScreen();
			// The package prefix is dropped, so "unnamed.GarageView" reads as "GarageView".
			return s == null ? null : s.getClass().getName().substring("unnamed.".length());
		}

		static Boolean loading() {
			return Boolean.valueOf(((GameEngine) GameEngine.instance).isLoading());
		}

		static Integer money() {
			return new Integer(RacingView.instance.getMoney());
		}

		static Integer rp() {
			return new Integer(RacingView.instance.getRp());
		}

		static Integer cars() {
			return new Integer(RacingView.instance.getList().size());
		}

		/** Setup for tests that need a car: buys a model the way the car lot does and selects it. */
		static Integer buy(Integer model) {
			CarModel car = RacingView.instance.getTile(model.intValue());
			int id = RacingView.instance.buyCar(car, car.getPrice() - car.getRankScore(), car.getRankIndex()).carId;
			RacingView.instance.setSelectedCar(id);
			return new Integer(id);
		}

		/** Gives a car the way the career gives its prize car. */
		static Integer prize(Integer model) {
			// A price of 0 and a third argument of 0: the prize car costs nothing.
			return new Integer(RacingView.instance.buyCar(RacingView.instance.getTile(model.intValue()), 0, 0).carId);
		}

		/** Credits cash the way a sale does (for a car id nobody owns). */
		static void credit(Integer cash) {
			RacingView.instance.sellCar(-1, cash.intValue());
		}

		/** The player's name. */
		static String name() {
			return RacingView.instance.getUserName();
		}

		/** The current car's model and name. */
		static String model() {
			Car car = RacingView.instance.getSelectedCar();
			return car.tier + " " + car.name;
		}

		/** The current car: id, name and part levels. */
		static String car() {
			Car car = RacingView.instance.getSelectedCar();
			String levels = "";
			for (int i = 0; i < car.statEntries.size(); i++)
				levels += ((Point) car.statEntries.elementAt(i)).y;
			// Part levels are left out while all six are 1, so a stock car reads as just its id
			// and name, e.g. "0 Mite".
			return car.carId + " " + car.name.trim() + (levels.equals("111111") ? "" : " " + levels);
		}

		/** The model on show on a car lot, or -1. */
		static Integer lotCar() throws Exception {
			ScreenListener lot = RacingView.instance.getScreen();
			// Any screen other than a car lot reads as -1.
			CarModel car = lot instanceof CarLotView ? (CarModel) field(lot, "selectedCar") : null;
			return new Integer(car == null ? -1 : car.getCarId());
		}

		/** The car lot's brand filter. */
		static String filter() {
			return CarLotView.filter;
		}

		/** Whether a game dialog is open. */
		static Boolean dialog() {
			return Boolean.valueOf(((GameEngine) GameEngine.instance).getDialog() != null);
		}

		/** Whether the open game dialog's title is the text of that key. */
		static Boolean dialog(String key) throws Exception {
			MessageDialog d = GameEngine.instance.getDialog();
			// Titles show in upper case, so the key's text is upper-cased before the compare.
			return Boolean.valueOf(d != null && ((AnimatedText) field(d, "titleLabel")).getText().equals(ResourceUtil.getString(key).toUpperCase()));
		}

		/** The texts of the messages waiting or on show. */
		static String messages() throws Exception {
			StringBuffer all = new StringBuffer();
			Vector popups = (Vector) field(GameEngine.instance, "messages");
			for (int i = 0; i < popups.size(); i++) {
				Vector text = (Vector) field(popups.elementAt(i), "lines");
				for (int j = 0; j < text.size(); j++)
					all.append(text.elementAt(j));
				all.append('\n');
			}
			return all.toString();
		}

		/** The key the race driver presses now (0 none), or 1 once the results show. */
		static Integer driver() throws Exception {
			Object race = RacingView.instance.getScreen();
			int state = ((Integer) field(race, "state")).intValue();
			CarModel car = (CarModel) field(race, "playerCar");
			int[] green = (int[]) field(race, "greenRpms");
			// State 3 means the results are on show.
			if (state == 3)
				return new Integer(1);
			if (field(race, "tutorialActive") == Boolean.TRUE)
				return new Integer(((Integer) field(race, "tutorialTimer")).intValue() > 0 ? 0 : state == 0 ? FIRE : UP);
			if (state == 0 && field(race, "launchPhase").equals(new Integer(0)))
				return new Integer(FIRE);
			// Shift up from 100 rpm below the current gear's green mark, e.g. from 5900 for a mark
			// of 6000, but not during a shift or in the top gear.
			return new Integer(state == 1 && car.hasNextGear() && !car.shifting && car.getRpm() >= green[car.getGearIndex()] - 100 ? UP : 0);
		}

		/** The player's name and race time. */
		static String player() throws Exception {
			return RacingView.instance.getUserName() + " " + ((CarModel) field(RacingView.instance.getScreen(), "playerCar")).getRaceTime();
		}

		/** An online race's opponent: the mode if a drivers' battle, the name and race time. */
		static String opponent() throws Exception {
			Object race = RacingView.instance.getScreen();
			return (field(race, "replayRace") == Boolean.TRUE ? "drivers battle " : "") + field(race, "trackName") + " "
					+ ((CarModel) field(race, "opponentCar")).getRaceTime();
		}

		/** A field of the object's class, whatever its access. */
		static Object field(Object o, String name) throws Exception {
			// This reads only fields declared on the object's own class; an inherited field throws
			// NoSuchFieldException.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
	}
}
