/*
 * Plays one whole survivor run and checks the rules at each stage: the player choice, the
 * challenge order, solo rounds that change the camp budget, immunity for a round's top scorer, the
 * council vote and the final score. Helpers read game fields as copies and drive one challenge to
 * its result. The main loop repeats until the player is voted out or the last round ends.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SurvivorTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.boot();
	}

	/**
	 * Clones the array so a snapshot can still be compared with later reads if the game changes
	 * the array in place.
	 */
	static int[] ints(String field) throws Exception {
		return ((int[]) Game.get(Game.game(), field)).clone();
	}

	static int i(String field) throws Exception {
		return (Integer) Game.get(Game.game(), field);
	}

	// Plays a challenge through to its result as the survivor round it is.
	static void playRound(int challenge) throws Exception {
		Game.confirm();
		// Challenge 4 gets three timed presses, twice over, before the long wait, while other
		// challenges play out during the wait alone.
		if (challenge == 4)
			for (int t = 0; t < 2; t++) {
				Game.press(53);
				Game.play(500);
				Game.press(53);
				Game.play(1000);
				Game.press(53);
				Game.play(12000);
			}
		Game.play(130000);
		Game.confirm();
	}

	@Test
	public void runGoesFromPlayerChoiceThroughRoundsCampAndCouncilToTheEnd() throws Exception {
		Game.newGame();
		Game.select(1);
		Game.waitState(15);
		assertTrue(Game.panel().startsWith("Outlast four rivals"));
		Game.confirm();
		Game.waitState(9);
		// Two presses of one key, then one of another, move the name choice to index 1, which the
		// next assertion checks.
		Game.press(54);
		Game.press(54);
		Game.press(52);
		assertEquals(1, i("nameIndex"));
		Game.confirm();
		Game.waitState(16);
		assertArrayEquals(new int[] { 0, 1, 0, 0, 0 }, ints("results"));
		int total = 0;
		boolean out = false;
		while (!out) {
			Game.confirm();
			Game.waitState(10);
			int round = i("round"), challenge = i("challenge");
			// Each round's challenge must be the shuffled slot at the round's index.
			assertEquals(ints("shuffledSlots")[round], challenge);
			Game.confirm();
			Game.waitState(challenge);
			playRound(challenge);
			Game.waitFor("result", () -> Game.state() == 17 || Game.state() == 8);
			assertEquals(round + 1, i("round"));
			int[] scores = ints("scores");
			// Challenges 1 and 5 end in state 17 with a single score, so no immunity or vote
			// follows them.
			if (challenge == 1 || challenge == 5) {
				assertEquals(17, Game.state());
				assertEquals(1, scores.length);
				total += scores[0];
				String event = Game.panel().replace('\n', ' ').trim();
				int budget = i("campScore"), s = scores[0];
				// Each entry is one possible camp budget after a solo score s, paired by position
				// with text 38 plus that index. For s = 30000, entry 0 gives 35000 and entry 4
				// gives 40000, which is s + s / 3.
				int[] change = { s + 5000, s + 20000, s + 10000, s - 15000, s + s / 3, s + 5000, s - 5000, s + 10000, s - 10000 };
				boolean known = false;
				for (int e = 0; e < change.length; e++) {
					String t = Game.text(38 + e);
					// An entry matches when the budget equals its value and the panel ends with
					// the part of that text after its last 'U'.
					known |= budget == change[e] && event.endsWith(t.substring(t.lastIndexOf('U') + 1));
				}
				assertTrue(event + " " + budget, known);
				continue;
			}
			int[] results = ints("results");
			int winner = 0;
			for (int p = 0; p < 5; p++) {
				// A score of -1 must line up with a result of -1. Because the comparison is
				// strict, ties for the top score go to the lower index.
				assertEquals(results[p] == -1, scores[p] == -1);
				if (scores[p] > scores[winner])
					winner = p;
			}
			// Only score 1 counts toward the total that the end screen must show.
			total += scores[1];
			assertEquals(winner, i("immuneIndex"));
			// Round index 6 is the seventh round, and no council follows it.
			if (round == 6)
				break;
			Game.confirm();
			Game.waitState(18);
			Game.confirm();
			// Moves the cursor off the immune winner before the vote is cast.
			while (i("cursor") == winner)
				Game.press(54);
			int picked = i("cursor");
			Game.confirm();
			Game.waitState(19);
			Game.waitFor("reveal", () -> (Boolean) Game.get(Game.game(), "ended"));
			int[] after = ints("results");
			out = (Boolean) Game.get(Game.game(), "votedOut");
			// The player goes out exactly when not immune and the camp budget is at most 50000.
			assertEquals(out, winner != 1 && i("campScore") <= 50000);
			if (out) {
				// On a loss the results stay unchanged, and the order must end with index 1 and
				// place the picked player first or second to last.
				assertArrayEquals(results, after);
				int[] order = ints("order");
				assertEquals(1, order[order.length - 1]);
				assertTrue(Arrays.toString(order), order[0] == picked || order[order.length - 2] == picked);
			} else {
				// Otherwise exactly one player other than the winner must change, and that
				// player's result must become -1.
				int voted = 0;
				for (int p = 0; p < 5; p++)
					if (after[p] != results[p]) {
						assertEquals(-1, after[p]);
						assertNotEquals(winner, p);
						voted++;
					}
				assertEquals(1, voted);
				Game.confirm();
				Game.waitState(16);
			}
		}
		Game.confirm();
		Game.waitState(20);
		Thread.sleep(1600);
		assertTrue(Game.panel().replace('\n', ' ').endsWith("Score: " + total + " "));
		Game.confirm();
		final int score = total;
		// A positive total must lead to a name-entry form, while a zero total may return straight
		// to the title.
		Game.waitFor("title", () -> Game.current() instanceof Form || score == 0 && Game.current() == Game.title());
		if (score > 0)
			assertEquals("Your name", ((TextField) ((Form) Game.current()).get(0)).getLabel());
	}
}
