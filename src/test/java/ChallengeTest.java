/*
 * Plays each of the six challenges once as a one-player free game inside the emulator. Keys go
 * through the display, and the challenge clock is moved by calling update directly through
 * Game.play. Where an outcome rests on chance, a test writes fish, timers or flags into the
 * challenge object by field name, sometimes while holding the screen's lock, and then checks
 * scores, states and the result panel. Each test ends with Game.endFreeGame, so the next one
 * starts from the title.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

// Each challenge played once as a one-player free game.
public class ChallengeTest {
	/**
	 * Boots or restarts the emulator once for the whole class.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Game.boot();
	}

	// Starts challenge n and returns its object, running.
	static Object challenge(int n, String field) throws Exception {
		// freeGame stops on the instructions (state 10). The first confirm leaves them, and
		// waitState(n) works because challenge n's state number equals its list index. The second
		// confirm starts play.
		Game.freeGame(1, n);
		Game.confirm();
		Game.waitState(n);
		Game.confirm();
		return Game.get(Game.game(), field);
	}

	static int i(Object o, String field) throws Exception {
		return (Integer) Game.get(o, field);
	}

	@Test
	public void logRunPressInTheBarsMiddleSpeedsTheLaneUntilItLeavesTheTop() throws Exception {
		Object run = challenge(0, "logRun");
		boolean first = true;
		while (!(Boolean) Game.get(run, "dead")) {
			int arrow = i(run, "prevIndB");
			// Only arrow positions 63 to 69 count as the bar's middle here; 53 is the key code of
			// key 5.
			if ((Boolean) Game.get(run, "canPress") && arrow > 62 && arrow < 70) {
				Game.press(53);
				if (first)
					assertTrue(((int[]) Game.get(run, "jumpSpeed"))[1] >= 360 - 4 * 12);
				first = false;
			}
			Game.play(50);
		}
		int time = ((int[]) Game.get(run, "base"))[0];
		assertTrue(time > 0 && time < 90000);
		assertTrue(Game.panel().startsWith("Well done!"));
		// The score is what is left of 90 s, e.g. a finish at 40000 ms must show "Score: 50000".
		assertTrue(Game.panel().endsWith("Score: " + (90000 - time) + "\n"));
		Game.endFreeGame();
	}

	@Test
	public void lureFishingCastsAndTheNearestFishInReachScores() throws Exception {
		Object lure = challenge(1, "lureFishing");
		Game.press(53);
		Game.play(300);
		Game.press(53);
		// The lure's landing point, measured from the rod base at (16, 94) by the tip and drop
		// offsets.
		int x = 16 + i(lure, "tipDx") + i(lure, "dropDx"), y = 94 - i(lure, "tipDy") - i(lure, "dropDy");
		int[][] fish = (int[][]) Game.get(lure, "fish");
		for (int[] f : fish)
			f[3] = 1;
		// Both fish are worth 5000 and sit by the landing point, fish 1 three pixels further
		// right, so fish 0 is nearest and catchIndex must be 0.
		fish[1] = new int[] { 5000, x - 5 + 3, y - 4, 0, 0, 0 };
		fish[0] = new int[] { 5000, x - 5, y - 4, 0, 0, 0 };
		Game.waitFor("cast", () -> i(lure, "state") == 3);
		assertEquals(0, i(lure, "catchIndex"));
		int bonus = i(lure, "bonus");
		assertTrue(bonus > 1000 && bonus <= 2000);
		assertEquals(bonus, ((int[]) Game.get(lure, "scores"))[0]);
		// Playing 61 s runs out the challenge clock, so the result panel appears.
		Game.play(61000);
		assertTrue(Game.panel().contains("Score: " + bonus + "\n"));
		Game.endFreeGame();
	}

	@Test
	public void lureFishingForcedCastCatchesFromTheRodTip() throws Exception {
		Object lure = challenge(1, "lureFishing");
		Game.press(53);
		// No second press: the test waits until the challenge reels in on its own.
		Game.waitFor("forced cast", () -> (Boolean) Game.get(lure, "reeling"));
		// Holding the screen's lock while reading the swing and placing the fish keeps code that
		// locks the same screen from moving in between.
		synchronized (Game.game()) {
			int swing = i(lure, "swing");
			// The landing point is recomputed from the current swing with 25 as the second
			// argument, the point the forced cast is expected to use.
			int x = 16 + (Integer) Game.call(lure, "horizontalOffset", swing, 25) + i(lure, "dropDx");
			int y = 94 - (Integer) Game.call(lure, "verticalOffset", swing, 25) - i(lure, "dropDy");
			int[][] fish = (int[][]) Game.get(lure, "fish");
			for (int[] f : fish)
				f[3] = 1;
			fish[0] = new int[] { 5000, x - 5, y - 4, 0, 0, 0 };
		}
		Game.waitFor("cast", () -> i(lure, "state") == 3);
		assertEquals(0, i(lure, "catchIndex"));
		Game.play(61000);
		Game.endFreeGame();
	}

	@Test
	public void riverRaceSteersWhileAKeyIsHeld() throws Exception {
		Object race = challenge(2, "riverRace");
		int y = i(race, "canoeYRaw");
		// 50 is key 2; holding it for 400 ms must lower canoeYRaw.
		Game.hold(50);
		Game.play(400);
		assertTrue(i(race, "canoeYRaw") < y);
		Game.release(50);
		// Releasing the key must clear the steering flag.
		assertFalse(((boolean[]) Game.get(race, "steer"))[0]);
		Game.play(91000);
		assertTrue((Boolean) Game.get(race, "ended"));
		int time = ((int[]) Game.get(race, "times"))[0];
		// A time of 0 means the canoe did not finish, which shows "Time is up!".
		assertTrue(Game.panel().startsWith(time == 0 ? "Time is up!" : "Well done!"));
		Game.endFreeGame();
	}

	/**
	 * Key codes of keys 1, 7, 3 and 9, in torch index order 0 to 3.
	 */
	static final int[] TORCH_KEYS = { 49, 55, 51, 57 };

	@Test
	public void torchMemoryRepeatedScoresAndAWrongKeyEnds() throws Exception {
		Object memory = challenge(3, "torchMemory");
		Game.waitFor("input", () -> i(memory, "state") == 1);
		for (int torch : (int[]) Game.get(memory, "lit"))
			Game.press(TORCH_KEYS[torch]);
		assertTrue(((int[]) Game.get(memory, "scores"))[0] > 0);
		Game.waitFor("second round", () -> i(memory, "state") == 1 && i(memory, "level") == 2);
		// (lit[0] + 1) % 4 is never the first lit torch, so the key is wrong; for example lit[0] =
		// 3 gives torch 0 and key 1.
		Game.press(TORCH_KEYS[(((int[]) Game.get(memory, "lit"))[0] + 1) % 4]);
		Game.waitFor("end", () -> i(memory, "state") == 5);
		assertTrue(Game.panel().startsWith("You reached level 2."));
		Game.endFreeGame();
	}

	@Test
	public void torchMemoryTakesNoKeyOnceTimeIsUp() throws Exception {
		Object memory = challenge(3, "torchMemory");
		Game.waitFor("input", () -> i(memory, "state") == 1);
		Object game = Game.game();
		synchronized (game) {
			// 9990 + 20 ms = 10010, past the 10 s limit, before any key arrives.
			Game.set(memory, "runTime", 9990);
			Game.play(20);
			for (int torch : (int[]) Game.get(memory, "lit"))
				Game.call(game, "onKeyPressed", TORCH_KEYS[torch], 0);
			assertEquals(0, ((int[]) Game.get(memory, "scores"))[0]);
		}
		Game.waitFor("end", () -> i(memory, "state") == 5);
		assertTrue(Game.panel().startsWith("You reached level 1."));
		Game.endFreeGame();
	}

	@Test
	public void spearThrowTwoThrowsAddUpAndAnOverlongRunIsFoul() throws Exception {
		Object spear = challenge(4, "spearThrow");
		Game.press(53);
		Game.play(1500);
		Game.press(53);
		Game.play(1000);
		Game.press(53);
		// The flight (state 3) is allowed at most 200 steps of 125 ms, 25 s.
		for (int i = 0; i < 200 && i(spear, "state") == 3; i++)
			Game.play(125);
		assertEquals(4, i(spear, "state"));
		int first = ((int[][]) Game.get(spear, "scores"))[0][0];
		assertTrue(first > 0);
		Game.press(53);
		assertEquals(0, i(spear, "state"));
		Game.press(53);
		// A 6 s run-up is too long, so the throw must be a foul with validJump false.
		Game.play(6000);
		assertFalse((Boolean) Game.get(spear, "validJump"));
		Game.press(53);
		assertEquals(5, i(spear, "state"));
		// The foul adds nothing, so the total equals the first throw.
		assertEquals(first, ((int[]) Game.get(spear, "totals"))[0]);
		assertTrue(Game.panel().startsWith("Spear throw\nThrow 1: "));
		Game.endFreeGame();
	}

	@Test
	public void netFishingMovesTheNetWhileHeldAndCatchesFish() throws Exception {
		Object net = challenge(5, "netFishing");
		Game.hold(56);
		Game.play(400);
		int y = i(net, "netY");
		assertTrue(y > 88);
		Game.release(56);
		Game.play(400);
		assertEquals(y, i(net, "netY"));
		synchronized (Game.game()) {
			((boolean[]) Game.get(net, "isFishActive"))[0] = true;
			((int[]) Game.get(net, "shiftedPosition"))[0] = 18 << 9;
			((int[]) Game.get(net, "fishY"))[0] = y;
			((int[]) Game.get(net, "fishSpeed"))[0] = 0;
			((int[]) Game.get(net, "fishValue"))[0] = 1234;
		}
		Game.play(200);
		assertTrue(i(net, "currentScore") >= 1234);
		Game.play(61000);
		assertTrue(Game.panel().endsWith("Score: " + ((int[]) Game.get(net, "scores"))[0] + "\n"));
		Game.endFreeGame();
	}

	@Test
	public void aChallengeHiddenByACallPausesAndGoesOnWithNoKeyHeld() throws Exception {
		Object race = challenge(2, "riverRace");
		Game.hold(50);
		Game.display.setCurrent(new Form("Call"));
		Game.waitFor("pause", () -> (Boolean) Game.call(Game.game(), "isPaused"));
		int elapsed = i(race, "elapsed");
		Thread.sleep(300);
		assertEquals(elapsed, i(race, "elapsed"));
		Game.display.setCurrent(Game.game());
		Game.waitFor("resume", () -> i(race, "elapsed") > elapsed);
		// Key 2 was never released, yet steering must be off after the resume.
		assertFalse(((boolean[]) Game.get(race, "steer"))[0]);
		Game.release(50);
		Game.play(91000);
		Game.endFreeGame();
	}
}
