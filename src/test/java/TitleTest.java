/*
 * Walks the title screen in sequence: the splash and title music, the menu after idle time, the
 * info, about and high-score forms with their back actions, the sound toggle, and the mode list
 * opened by a new game. Each test starts where the previous one left the title, so the
 * name-ascending order matters.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.boot();
	}

	@Test
	public void a_splashThenTitleMusicAndMenuAfterFiveSecondsIdle() throws Exception {
		Object title = Game.title();
		assertNotNull(Game.get(title, "splash"));
		Game.waitFor("splash", () -> Game.get(title, "splash") == null);
		// Track 0 is expected to be the title music once the splash clears.
		Game.waitFor("title music", () -> (Integer) Game.get(Game.type("MusicPlayer"), "mTrack") == 0);
		assertTrue(Game.commands(title).isEmpty());
		// Setting the timer to 4900 leaves only a short wait before the menu commands should
		// appear.
		Game.set(title, "timer", 4900);
		Game.waitFor("menu", () -> Game.commands(title).contains(Game.get(title, "exitCommand")));
		Vector c = Game.commands(title);
		// With no saved run, six commands are expected and resume is not among them.
		assertEquals(6, c.size());
		assertFalse("no run is saved", c.contains(Game.get(title, "resumeCommand")));
	}

	/**
	 * Runs the command and joins the resulting form's title and first text item. The casts fail if
	 * the new screen is not a form or its first item is not a StringItem.
	 */
	static String form(String command) throws Exception {
		Game.command(command);
		Form f = (Form) Game.current();
		return f.getTitle() + "\n" + ((StringItem) f.get(0)).getText();
	}

	@Test
	public void b_instructionsAndAboutGoBackToTheTitle() throws Exception {
		assertTrue(form("infoCommand").startsWith("Instructions\nSurvive seven challenges"));
		Game.back(Game.title());
		assertSame(Game.title(), Game.current());
		assertTrue(form("aboutCommand").startsWith("About\nSurvivor v1.1.0"));
		Game.back(Game.title());
		assertSame(Game.title(), Game.current());
	}

	@Test
	public void c_highScoresHaveSevenSectionsInListOrder() throws Exception {
		// Sections are split at blank lines, and the first section carries the form title before
		// its first newline.
		String[] sections = form("menuCommand").split("\n\n");
		assertEquals("High scores", sections[0].substring(0, sections[0].indexOf('\n')));
		String[] heads = { "Survivor", "Log run", "Lure fishing", "River race", "Torch memory", "Spear throw", "Net fishing" };
		assertEquals(heads.length, sections.length);
		// Each section must end with its heading and five rows of "- - 0", in the listed order.
		for (int i = 0; i < heads.length; i++)
			assertTrue(sections[i], sections[i].endsWith(heads[i] + "\n1. - - 0\n2. - - 0\n3. - - 0\n4. - - 0\n5. - - 0"));
		Game.back(Game.title());
		assertSame(Game.title(), Game.current());
	}

	@Test
	public void d_soundCommandFollowsTheState() throws Exception {
		Object title = Game.title();
		// Turning sound off replaces the sound toggle with the mode command, and that command
		// turns sound back on.
		Game.command("toggleSoundCommand");
		assertFalse((Boolean) Game.get(Game.type("MusicPlayer"), "soundEnabled"));
		assertTrue(Game.commands(title).contains(Game.get(title, "toggleModeCommand")));
		assertFalse(Game.commands(title).contains(Game.get(title, "toggleSoundCommand")));
		Game.command("toggleModeCommand");
		assertTrue((Boolean) Game.get(Game.type("MusicPlayer"), "soundEnabled"));
		assertTrue(Game.commands(title).contains(Game.get(title, "toggleSoundCommand")));
	}

	@Test
	public void e_newGameOpensModeListWhoseBackReturnsToTheTitle() throws Exception {
		Game.newGame();
		List modes = (List) Game.current();
		assertEquals("Game mode", modes.getTitle());
		assertEquals("Free game", modes.getString(0));
		assertEquals("Survivor", modes.getString(1));
		// Back on the mode list is sent to the game screen, and control must then return to the
		// title.
		Game.back(Game.game());
		Game.waitFor("title", () -> Game.current() == Game.title());
		// After returning, the menu stays hidden until a key is pressed.
		assertTrue("menu waits for a key", Game.commands(Game.title()).isEmpty());
		Game.press(49);
		assertFalse(Game.commands(Game.title()).isEmpty());
	}
}
