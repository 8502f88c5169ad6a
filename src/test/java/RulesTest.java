/*
 * Checks rules of the game's own classes one by one, on objects made or reached by reflection
 * through the emulator's class loader. The rules covered are score-table order and storage, text
 * filling, wrapping and paging, card colours and the checksum, level sizes, the placing of
 * challenges in survivor rounds, council votes, saving a run, and how each challenge scores rivals
 * and players already out. game is the single SurvivorScreen the booted MIDlet holds, so the tests
 * that set its fields share it.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, run on the game's own classes inside the emulator.
public class RulesTest {
	static Object game;

	@BeforeClass
	public static void start() throws Exception {
		Game.boot();
		game = Game.game();
	}

	/**
	 * A ScoreTable on record store store with name as the empty name, rows rows of columns
	 * entries, best first when descending is true.
	 */
	static Object table(String store, String name, int rows, int columns, boolean descending) throws Exception {
		return Game.make("ScoreTable", store, name, 0, rows, columns, descending);
	}

	/**
	 * Formats one row as name=value| for each entry, e.g. "ann=42|-=0|".
	 */
	static String row(Object table, int row) throws Exception {
		String s = "";
		for (int j = 0; j < (Integer) Game.call(table, "getColumnCount"); j++)
			s += Game.call(table, "getName", row, j) + "=" + Game.call(table, "getValue", row, j) + "|";
		return s;
	}

	@Test
	public void scoreTableKeepsRowsBestFirstWithTiesAfterAndEmptyNamesAsASpace() throws Exception {
		Object high = table("RulesHigh", "-", 2, 3, true);
		Game.call(high, "insertEntry", 1, "a", 5);
		Game.call(high, "insertEntry", 1, "b", 5);
		Game.call(high, "insertEntry", 1, "", 7);
		// Each new 5 goes after the equal one already kept, 7 goes first, and the empty name is
		// stored as a single space; row 0 is untouched.
		assertEquals(" =7|a=5|b=5|", row(high, 1));
		assertEquals("-=0|-=0|-=0|", row(high, 0));
		// The weakest kept entry is 5, so only a strictly higher score such as 6 counts as better.
		assertFalse((Boolean) Game.call(high, "isBetter", 1, 5));
		assertTrue((Boolean) Game.call(high, "isBetter", 1, 6));
		// A 1 is below every entry of the full 3-entry row and is dropped.
		Game.call(high, "insertEntry", 1, "c", 1);
		assertEquals(" =7|a=5|b=5|", row(high, 1));

		Object low = table("RulesLow", "-", 1, 2, false);
		Game.call(low, "insertEntry", 0, "a", -3);
		Game.call(low, "insertEntry", 0, "b", -5);
		// Ascending: -5 goes before -3, and -4 beats the weakest, -3.
		assertEquals("b=-5|a=-3|", row(low, 0));
		assertTrue((Boolean) Game.call(low, "isBetter", 0, -4));
	}

	@Test
	public void scoreTableReadsBackWhatItSavedAndResetsWhenTheShapeDiffers() throws Exception {
		Object t = table("RulesSaved", "-", 2, 2, true);
		Game.call(t, "insertEntry", 0, "ann", 42);
		Game.call(t, "save");
		// The same shape reads back the saved row, whatever empty name the new table is given.
		assertEquals("ann=42|-=0|", row(table("RulesSaved", "?", 2, 2, true), 0));
		// A different row count discards the saved data and fills with the new empty name.
		assertEquals("?=0|?=0|", row(table("RulesSaved", "?", 3, 2, true), 0));
		assertEquals("x=0|x=0|", row(table("RulesSaved", "x", 3, 2, false), 0));
	}

	@Test
	public void textBoxFillsPlaceholdersWrapsWithinTheBoxAndPages() throws Exception {
		Object box = Game.make("TextBox");
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// A box 64 px wide with room for two lines of the font plus 4 px.
		Game.call(box, "setBounds", font, 0, 0, 64, 4 + 2 * font.getHeight());
		Game.call(box, "setText", "%U is here", new String[] { "Tom" }, 0);
		// Each setText adds lines after the ones already there; %1U takes element 1 and %0U
		// element 0, and \n starts a new line.
		Game.call(box, "setText", "%1U before %0U\nend", new String[] { "a", "b" }, 0);
		Game.call(box, "setText", "Supercalifragilistic words wrap", null, 0);
		String[] lines = (String[]) Game.get(box, "lines");
		assertEquals("Tom is here", lines[0]);
		assertEquals("b before a", lines[1]);
		assertEquals("end", lines[2]);
		int count = (Integer) Game.get(box, "lineCount");
		String joined = "";
		for (int i = 3; i < count; i++) {
			// Wrapped lines must fit in 60 px of the 64 px box.
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
			joined += lines[i];
		}
		assertTrue(count > 5);
		assertEquals("Supercalifragilisticwordswrap", joined.replace(" ", ""));
		assertTrue((Boolean) Game.call(box, "isAtTop"));
		for (int page = 0; page < count / 2; page++)
			Game.call(box, "scrollDown");
		assertTrue((Boolean) Game.call(box, "isAtBottom"));
		assertEquals(0, (Integer) Game.get(box, "scrollOffset") % 2);
		Game.call(box, "scrollUp");
		assertFalse((Boolean) Game.call(box, "isAtBottom"));
		Game.call(box, "clear");
		String many = "";
		for (int i = 0; i < 70; i++)
			many += i + "\n";
		Game.call(box, "setText", many, null, 0);
		assertEquals(60, Game.get(box, "lineCount"));
		assertEquals("59", lines[59]);
	}

	@Test
	public void cardImagesTakeEachPlayersColoursWithAValidChecksum() throws Exception {
		Class screen = Game.type("SurvivorScreen");
		byte[] bytes = new byte[256];
		new java.util.Random(3).nextBytes(bytes);
		CRC32 crc = new CRC32();
		crc.update(bytes, 7, 200);
		// The game's crc32 must match java.util.zip.CRC32 over the same 200 bytes starting at
		// offset 7.
		assertEquals((int) crc.getValue(), Game.call(screen, "crc32", bytes, 7, 200));
		InputStream in = Game.midlet.getClass().getResourceAsStream("/c.bin");
		byte[] colours = new byte[150];
		// Five blocks of 30 bytes, one per player; the first three bytes of a block give the
		// expected RGB of that player's cards.
		assertEquals(150, in.read(colours));
		int[] sizes = { 75, 30, 170, 30 };
		// The expected widths, in the same order as these gestures: gesture 0 is 75 px, 1 is 30, 4
		// is 170 and 2 is 30.
		int[] gestures = { 0, 1, 4, 2 };
		for (int player = 0; player < 5; player++)
			for (int g = 0; g < gestures.length; g++) {
				Image card = (Image) Game.call(screen, "loadCardImage", player, gestures[g]);
				assertEquals(sizes[g], card.getWidth());
				int[] rgb = new int[1];
				card.getRGB(rgb, 0, 1, 0, 0, 1, 1);
				int c = player * 30;
				// Each card's top-left pixel must carry its player's colour.
				assertEquals(((colours[c] & 255) << 16) | ((colours[c + 1] & 255) << 8) | (colours[c + 2] & 255), rgb[0] & 0xffffff);
			}
	}

	@Test
	public void levelDataIsFoundByItsOffsetFromTheTable() throws Exception {
		Class screen = Game.type("SurvivorScreen");
		int[][] sizes = { { 15, 40 }, { 210, 19 }, { 15, 20 }, { 120, 18 }, { 15, 18 } };
		int[] corner = { 1, 1, 3, 3, 3 };
		for (int level = 0; level < sizes.length; level++) {
			Game.call(screen, "loadLevelData", level);
			assertEquals(sizes[level][0], Game.get(screen, "levelWidth"));
			assertEquals(sizes[level][1], Game.get(screen, "levelHeight"));
			assertEquals(corner[level], ((byte[]) Game.get(screen, "levelData"))[0]);
		}
	}

	@Test
	public void survivorRoundsPutEachChallengeInTheSlotsTheCodeGivesIt() throws Exception {
		for (int run = 0; run < 50; run++) {
			// Repeated 50 times because the placing is random.
			Game.call(game, "runStateAction", 15, 2);
			int[] slots = (int[]) Game.get(game, "shuffledSlots");
			// Slots 0 and 4 hold the same challenge, and slots 0 and 2 hold 1 and 5 in either
			// order (sum 6, product 5).
			assertTrue(Arrays.toString(slots), slots[0] == slots[4] && slots[0] + slots[2] == 6 && slots[0] * slots[2] == 5);
			// Exactly one of slots 5 and 6 is 0.
			assertTrue(Arrays.toString(slots), (slots[5] == 0) != (slots[6] == 0));
			int[] rest = { slots[1], slots[3], slots[5] + slots[6] };
			Arrays.sort(rest);
			// Slots 1 and 3 and whichever of slots 5 and 6 is filled hold 2, 3 and 4 in some
			// order.
			assertArrayEquals(Arrays.toString(slots), new int[] { 2, 3, 4 }, rest);
		}
	}

	// Sets up a council: player 0 is the user's, and the round's winner is immune.
	static int[] vote(int winner, int budget) throws Exception {
		int[] results = { 1, 0, 0, 0, 0 };
		Game.set(game, "results", results);
		Game.set(game, "immuneIndex", winner);
		// The picked player is 2, or 3 when 2 is the winner, so it never equals the winner.
		Game.set(game, "pickedIndex", winner == 2 ? 3 : 2);
		Game.set(game, "campScore", budget);
		Game.set(game, "round", 2);
		Game.call(game, "runStateAction", 19, 2);
		return results;
	}

	@Test
	public void theCouncilVotesOutOneOpenPlayerOrTheUsersWhenItLostWithinBudget() throws Exception {
		for (int run = 0; run < 40; run++) {
			// Every third run player 0 wins; otherwise a rival from 1 to 4 wins.
			int winner = run % 3 == 0 ? 0 : 1 + run % 4;
			// Runs 2, 5, 8 and so on use the 40000 budget and a rival winner; the rest use 60000.
			int[] results = vote(winner, run % 3 == 2 ? 40000 : 60000);
			int[] order = (int[]) Game.get(game, "order");
			if (run % 3 == 2) {
				assertTrue((Boolean) Game.get(game, "votedOut"));
				assertArrayEquals(new int[] { 1, 0, 0, 0, 0 }, results);
				// With the lower budget, player 0 is voted out and results stay as they were.
				assertEquals(0, order[order.length - 1]);
				continue;
			}
			assertFalse((Boolean) Game.get(game, "votedOut"));
			int out = order[order.length - 1];
			assertTrue(out != winner && out != 0);
			// The one changed entry belongs to the player put last in order, who is neither the
			// winner nor player 0; resetting it must restore the start values.
			results[out] = 0;
			assertArrayEquals("one out", new int[] { 1, 0, 0, 0, 0 }, results);
		}
	}

	@Test
	public void aSavedRunLoadsBackItsStageAndState() throws Exception {
		Game.set(game, "round", 3);
		Game.set(game, "immuneIndex", 2);
		Game.set(game, "totalScore", 1234);
		Game.set(game, "campScore", 5678);
		Game.set(game, "results", new int[] { 1, -1, 0, 0, 0 });
		Game.set(game, "shuffledSlots", new int[] { 5, 2, 1, 3, 5, 0, 4 });
		Game.call(game, "saveGame", 2);
		Game.set(game, "round", 0);
		Game.set(game, "totalScore", 0);
		Game.set(game, "results", null);
		Game.set(game, "gameMode", 0);
		// loadGame returns the stage saveGame stored and restores the fields, with gameMode coming
		// back as 1.
		assertEquals(2, Game.call(game, "loadGame"));
		assertEquals(3, Game.get(game, "round"));
		assertEquals(1234, Game.get(game, "totalScore"));
		assertEquals(5678, Game.get(game, "campScore"));
		assertArrayEquals(new int[] { 1, -1, 0, 0, 0 }, (int[]) Game.get(game, "results"));
		assertArrayEquals(new int[] { 5, 2, 1, 3, 5, 0, 4 }, (int[]) Game.get(game, "shuffledSlots"));
		assertEquals(1, Game.get(game, "gameMode"));
		Game.call(game, "deleteSave");
		// After deleteSave, loadGame reports 0.
		assertEquals(0, Game.call(game, "loadGame"));
	}

	/**
	 * Player 2 is out of the game here (marked -1).
	 */
	static final int[] COUNCIL = { 0, 1, -1, 0, 0 };

	@Test
	public void inASurvivorRoundRivalsGetScoresAndThoseOutGetNone() throws Exception {
		Object race = Game.make("RapidsScreen");
		Game.call(race, "setup", 1, COUNCIL, game, Game.midlet);
		Game.call(race, "setPhase", 2);
		int[] times = (int[]) Game.get(race, "times");
		// Rivals' times fall in 33000 to 48000 ms.
		for (int p : new int[] { 0, 3, 4 })
			assertTrue(times[p] > 33000 && times[p] <= 48000);
		// Puts player 1 in the same 100 ms step as player 3, e.g. times[3] = 41234 gives times[1]
		// = 41234 + 50 - 34 = 41250.
		times[1] = times[3] + 50 - times[3] % 100;
		Game.call(race, "fixTies");
		int[] race5 = (int[]) Game.call(race, "getResults");
		assertEquals(-1, race5[2]);
		// After fixTies, player 3 must land in an earlier 100 ms step than player 1, so no two
		// share a step.
		assertTrue(race5[3] / 100 < race5[1] / 100);

		Object torches = Game.make("PuzzleGame");
		Game.call(torches, "setup", 1, COUNCIL, game, Game.midlet);
		int[] scores = (int[]) Game.get(torches, "scores");
		assertTrue(scores[0] >= 13000 && scores[0] < 25000);
		assertEquals(-1, scores[2]);
		scores[1] = 15050;
		scores[3] = 15099;
		scores[4] = 15100;
		Game.call(torches, "endGame");
		// 15050 and 15099 share the step 150, so the later one drops by 100 to 14999; 15100 is in
		// step 151 and keeps its value.
		assertArrayEquals(new int[] { scores[0], 15050, -1, 14999, 15100 }, (int[]) Game.call(torches, "getScores"));

		Object log = Game.make("FishingScene");
		Game.call(log, "setup", 1, COUNCIL, game, Game.midlet);
		Game.call(log, "setPhase", 2);
		int[] base = (int[]) Game.get(log, "base");
		base[0] = 20000;
		base[1] = 30000;
		int[] lanes = (int[]) Game.call(log, "getScore");
		// A lane's score is 90000 minus its base, e.g. 20000 gives 70000.
		assertEquals(70000, lanes[0]);
		assertEquals(60000, lanes[1]);
		assertEquals(-1, lanes[2]);
		// Rival lane 4 scores 56000 to 58000, so its base lies between 32000 and 34000.
		assertTrue(lanes[4] > 56000 && lanes[4] <= 58000);

		Object spear = Game.make("PuzzleScreen");
		Game.call(spear, "setup", 1, COUNCIL, game, Game.midlet);
		int[] totals = (int[]) Game.call(spear, "getScores");
		assertEquals(-1, totals[2]);
		assertEquals(0, totals[1]);
		// Player 0's total is 0 or from 40000 up to, but not including, 108800.
		assertTrue(totals[0] == 0 || totals[0] >= 40000 && totals[0] < 2 * 54400);
	}
}
