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
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, BACK = -7;

	final MIDlet midlet;

	private GameRun(MIDlet midlet) {
		this.midlet = midlet;
	}

	static File home(String name) {
		File home = new File("target/homes/" + name);
		delete(home);
		return home;
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	/** Starts the game with its saved state under home, reaching the server through the proxy settings. */
	static GameRun start(File home, GameServer server) throws Exception {
		System.setProperty("user.home", home.getAbsolutePath());
		// MicroEmulator keeps the home folder it first read; a later start in the same JVM reads it again.
		Field meHome = Config.class.getDeclaredField("meHome");
		meHome.setAccessible(true);
		meHome.set(null, null);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Thread t = new Thread() {
			public void run() {
				Headless.main(new String[] {"--rms", "file", "--resizableDevice", "160", "128",
						"com.telrilin.DragRacing.menus.MainMenu"});
			}
		};
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 300; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != before && m.getClass().getName().endsWith("MainMenu")) {
				GameRun run = new GameRun(m);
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
	Object call(Class probe, String name, Object[] args) throws Exception {
		Class c = midlet.getClass().getClassLoader().loadClass(probe.getName());
		Method[] ms = c.getDeclaredMethods();
		for (int i = 0; i < ms.length; i++)
			if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
				ms[i].setAccessible(true);
				return ms[i].invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	Object call(Class probe, String name) throws Exception {
		return call(probe, name, new Object[0]);
	}

	int number(String name) throws Exception {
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
		for (int i = 0; i < 600; i++) {
			if (check.ok(this))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	void waitScreen(final String name) throws Exception {
		waitFor("screen " + name + " (now " + screen() + ")", new Check() {
			boolean ok(GameRun r) throws Exception {
				return name.equals(r.screen()) && !((Boolean) r.call(Game.class, "loading")).booleanValue();
			}
		});
		Thread.sleep(300);
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases each key in turn. */
	void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			display().keyPressed(codes[i]);
			Thread.sleep(60);
			display().keyReleased(codes[i]);
			Thread.sleep(140);
		}
	}

	void key(int code) throws Exception {
		keys(new int[] {code});
	}

	/** The open text dialog (name or value form), waiting for it to appear. */
	Form form() throws Exception {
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
		Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(form, new Object[0]);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if ((c.getCommandType() == Command.OK) == ok) {
				((CommandListener) midlet).commandAction(c, form);
				Thread.sleep(300);
				return;
			}
		}
		throw new AssertionError("no such command");
	}

	/** Game state as the running game sees it; loaded by the game's class loader. */
	static final class Game {
		static String screen() {
			ScreenListener s = RacingView.instance == null ? null : RacingView.instance.getScreen();
			return s == null ? null : s.getClass().getName().substring("unnamed.".length());
		}

		static Boolean loading() {
			return Boolean.valueOf(((GameEngine) GameEngine.instance).isLoading());
		}

		static Integer money() {
			return new Integer(RacingView.instance.getCount());
		}

		static Integer rp() {
			return new Integer(RacingView.instance.getScore());
		}

		static Integer cars() {
			return new Integer(RacingView.instance.getList().size());
		}

		/** Setup for tests that need a car: buys a model the way the car lot does and selects it. */
		static Integer buy(Integer model) {
			Car2 car = RacingView.instance.getTile(model.intValue());
			int id = RacingView.instance.findTile(car, car.getPrice() - car.getRankScore(), car.getRankIndex()).carId;
			RacingView.instance.setDepth(id);
			return new Integer(id);
		}
	}
}
