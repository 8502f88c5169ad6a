import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeGameTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.boot();
	}

	@Test
	public void a_eachListsBackGoesOneListUp() throws Exception {
		Game.newGame();
		Game.select(0);
		// States 11, 12 and 13 are the game mode, player and challenge lists; back walks them in
		// reverse and then returns to the title.
		Game.waitState(12);
		assertEquals("Players", Game.current().getTitle());
		assertEquals(5, ((List) Game.current()).size());
		Game.select(0);
		Game.waitState(13);
		List challenges = (List) Game.current();
		assertEquals("Challenge", challenges.getTitle());
		assertEquals("Log run", challenges.getString(0));
		assertEquals("Net fishing", challenges.getString(5));
		Game.back(Game.game());
		Game.waitState(12);
		Game.back(Game.game());
		Game.waitState(11);
		Game.back(Game.game());
		Game.waitFor("title", () -> Game.current() == Game.title());
	}

	@Test
	public void b_eachPlayerPlaysInTurnThenResultsBestFirstAndANameForTheBest() throws Exception {
		Game.freeGame(2, 2);
		assertTrue(Game.panel().startsWith("Race the canoe"));
		Game.confirm();
		Game.waitState(2);
		for (int player = 1; player <= 2; player++) {
			assertTrue(Game.panel().startsWith("Player " + player + ", get ready!"));
			Game.confirm();
			Game.play(91000);
			Game.confirm();
		}
		Game.waitState(8);
		String[] rows = Game.panel().split("\n");
		assertEquals(2, rows.length);
		// substring(10) skips "Player N: " and charAt(7) below is that N; the rows must come best
		// first and the best must be above 0.
		int first = Integer.parseInt(rows[0].substring(10)), second = Integer.parseInt(rows[1].substring(10));
		assertTrue(rows[0] + " before " + rows[1], first >= second && first > 0);
		Game.confirm();
		Game.waitFor("name form", () -> Game.current() instanceof Form);
		TextField name = (TextField) ((Form) Game.current()).get(0);
		assertEquals("Player " + rows[0].charAt(7), name.getLabel());
		// The name field holds at most 8 characters.
		assertEquals(8, name.getMaxSize());
		Game.command("submitCommand");
		String scores = ((StringItem) ((Form) Game.current()).get(0)).getText();
		// The best score must head the River race section, and the second entry must keep its
		// default of 0.
		assertTrue(scores, scores.contains("River race\n1.   - " + first + "\n2. - - 0"));
		Game.back(Game.title());
		assertSame(Game.title(), Game.current());
	}

	@Test
	public void c_keyZeroReplaysAOnePlayerChallengeAndNoBetterScoreAsksNoName() throws Exception {
		Game.freeGame(1, 0);
		Game.confirm();
		Game.waitState(0);
		for (int round = 0; round < 2; round++) {
			Game.confirm();
			Game.play(91000);
			assertTrue(Game.panel().startsWith(Game.text(24)));
			Game.confirm();
			Game.waitState(8);
			// A time-up log run scores 0, and the one-player results offer key 0 to replay.
			assertEquals("Player 1: 0\n\nPress 0 to play again\nor 5 to go on.\n", Game.panel());
			if (round == 0) {
				Game.waitFor("cursor", () -> (Boolean) Game.get(Game.type("SurvivorScreen"), "canPress"));
				// 48 is key 0, which must restart the same challenge (state 0).
				Game.press(48);
				Game.waitState(0);
			}
		}
		Game.confirm();
		Game.waitFor("title", () -> Game.current() == Game.title());
		// The extra 300 ms shows that no name form follows, since a 0 score does not beat a row of
		// 0s.
		Thread.sleep(300);
		assertSame(Game.title(), Game.current());
	}
}
