import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator with no window, as Headless does, and drives it through the
 * display as a player would. The game's classes live in the emulator's MIDlet class loader, so
 * their members are reached by name.
 */
public class Game {
	static MIDlet midlet;
	static DisplayAccess display;

	static synchronized void boot() throws Exception {
		// Only the first boot starts the emulator. Later test classes restart the MIDlet inside
		// it.
		if (midlet == null)
			Headless.main(new String[] { "GameMIDlet" });
		else
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		MIDlet old = midlet;
		// This waits up to 200 × 50 ms = 10 s for a new GameMIDlet instance to appear.
		for (int i = 0; i < 200 && (midlet == old || !midlet.getClass().getName().equals("GameMIDlet")); i++) {
			Thread.sleep(50);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		waitFor("title", () -> current() == title());
	}

	static Object get(Object o, String name) throws Exception {
		// A Class argument means a static field.
		return field(o instanceof Class ? (Class) o : o.getClass(), name).get(o instanceof Class ? null : o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o instanceof Class ? (Class) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
	}

	private static Field field(Class c, String name) throws Exception {
		// The search walks up the superclasses, so fields declared in BaseScreen are found through
		// a game screen.
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o instanceof Class ? null : o, args);
				}
		throw new NoSuchMethodException(name);
	}

	// A class of the game, as the emulator loaded it.
	static Class type(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	// A new object of a game class, by the constructor that takes that many arguments.
	static Object make(String name, Object... args) throws Exception {
		// Only public constructors are seen.
		for (Constructor c : type(name).getConstructors())
			if (c.getParameterTypes().length == args.length)
				return c.newInstance(args);
		throw new NoSuchMethodException(name);
	}

	static Displayable title() throws Exception {
		return (Displayable) get(midlet, "title");
	}

	static Displayable game() throws Exception {
		return (Displayable) get(midlet, "game");
	}

	static int state() throws Exception {
		return (Integer) get(game(), "state");
	}

	static Displayable current() {
		return display.getCurrent();
	}

	// Keys go through the display's event queue, so each waits a little for it.
	static void press(int keyCode) throws Exception {
		hold(keyCode);
		release(keyCode);
	}

	static void hold(int keyCode) throws Exception {
		display.keyPressed(keyCode);
		Thread.sleep(40);
	}

	static void release(int keyCode) throws Exception {
		display.keyReleased(keyCode);
		Thread.sleep(40);
	}

	// Runs a command of the title screen, named by its field, on what is shown.
	static void command(String name) throws Exception {
		// The title's Command is fired on whatever is shown, not only on the title.
		display.commandAction((Command) get(title(), name), current());
		Thread.sleep(30);
	}

	static Vector commands(Object d) throws Exception {
		return (Vector) call(d, "getCommands");
	}

	static void select(int index) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		// This plays the implicit select a List sends.
		display.commandAction(List.SELECT_COMMAND, list);
	}

	// Back on what is shown: the title's forms or the game's lists.
	static void back(Object screen) throws Exception {
		display.commandAction((Command) get(screen, "backCommand"), current());
		Thread.sleep(30);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		// 400 tries 25 ms apart give about 10 s before it fails.
		for (int i = 0; i < 400; i++) {
			if (check.holds())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static void waitState(final int s) throws Exception {
		waitFor("state " + s, () -> state() == s);
	}

	// Shows the title's menu and runs New game, up to the game mode list.
	static void newGame() throws Exception {
		waitFor("title", () -> current() == title());
		// 49 is key 1.
		press(49);
		command("startCommand");
		waitState(11);
	}

	// A free game of one challenge (in list order) for some players, up to its instructions.
	static void freeGame(int players, int challenge) throws Exception {
		newGame();
		select(0);
		waitState(12);
		select(players - 1);
		waitState(13);
		select(challenge);
		waitState(10);
	}

	// Confirms a challenge's result and the free game's results, and any name asked for.
	static void endFreeGame() throws Exception {
		confirm();
		waitState(8);
		confirm();
		// A form means a name is asked for. It is submitted with what it holds, then Back returns
		// to the title.
		waitFor("title", () -> current() == title() || current() instanceof Form);
		if (current() instanceof Form) {
			command("submitCommand");
			back(title());
		}
	}

	// The lines of the game's text panel, one a line.
	static String panel() throws Exception {
		String s = "";
		for (Object line : (Object[]) get(get(game(), "menuPanel"), "lines"))
			if (line != null)
				s += line + "\n";
		return s;
	}

	static String text(int id) throws Exception {
		return (String) call(type("GameMIDlet"), "getText", id);
	}

	// Presses 5 once the game accepts a confirm (its cursor has been shown for 500 ms).
	static void confirm() throws Exception {
		waitFor("confirm", () -> (Boolean) get(type("SurvivorScreen"), "canPress"));
		press(53);
	}

	// Moves the shown screen's clock on by ms, in steps of at most 125 ms.
	static void play(int ms) throws Exception {
		Object game = game();
		// update runs on the test thread, not on the screen's loop. For example, 300 ms goes in as
		// 125, 125 and 50.
		for (; ms > 0; ms -= 125)
			call(game, "update", Math.min(ms, 125), Math.min(ms, 125));
	}
}
