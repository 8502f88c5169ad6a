import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.boot();
	}

	@Test
	public void keyShowsMenuAndNewGameOpensModeList() throws Exception {
		Game.waitFor("title", () -> Game.current() == Game.title());
		Game.press(53);
		assertTrue(Game.commands(Game.current()).contains(Game.get(Game.title(), "startCommand")));
		Game.command("startCommand");
		Game.waitFor("mode list", () -> Game.current() instanceof javax.microedition.lcdui.List);
		assertEquals("Game mode", Game.current().getTitle());
	}
}
