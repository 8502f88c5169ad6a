/*
 * Checks that a run closed after its first round resumes with the same state, and that the exit
 * command closes the MIDlet. The first test records the shuffled challenge slots and the total
 * score, shuts the MIDlet down and boots it again. It then resumes and compares the restored
 * fields with the recorded ones.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name-ascending order keeps the resume test ahead of the exit test, whose last step closes the
 * MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndExitTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.boot();
	}

	@Test
	public void a_aRunClosedAfterARoundResumesWhereItStopped() throws Exception {
		Game.newGame();
		Game.select(1);
		Game.waitState(15);
		Game.confirm();
		Game.waitState(9);
		Game.confirm();
		Game.waitState(16);
		Game.confirm();
		Game.waitState(10);
		// The round's challenge is read before confirming because the test then waits for the
		// state whose number equals it.
		int challenge = (Integer) Game.get(Game.game(), "challenge");
		Game.confirm();
		Game.waitState(challenge);
		Game.confirm();
		Game.play(61000);
		Game.confirm();
		Game.waitState(17);
		int[] slots = (int[]) Game.get(Game.game(), "shuffledSlots");
		int total = (Integer) Game.get(Game.game(), "totalScore");

		// The MIDlet is destroyed and notified before booting again, so the resume below can only
		// rely on what the game kept across the restart.
		MIDletBridge.getMIDletAccess(Game.midlet).destroyApp(true);
		Game.midlet.notifyDestroyed();
		Game.boot();
		Game.press(49);
		assertTrue(Game.commands(Game.title()).contains(Game.get(Game.title(), "resumeCommand")));
		Game.command("resumeCommand");
		Game.waitState(10);
		// The restored round, slots, results and total must match the values recorded before the
		// shutdown.
		assertEquals(1, Game.get(Game.game(), "round"));
		assertArrayEquals(slots, (int[]) Game.get(Game.game(), "shuffledSlots"));
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0 }, (int[]) Game.get(Game.game(), "results"));
		assertEquals(total, Game.get(Game.game(), "totalScore"));
		assertSame(Game.game(), Game.current());
	}

	@Test
	public void b_exitClosesTheGame() throws Exception {
		Game.boot();
		MIDlet game = Game.midlet;
		Game.press(49);
		Game.command("exitCommand");
		// Passes once the current MIDlet is no longer the one booted at the start of this test.
		Game.waitFor("closed", () -> MIDletBridge.getCurrentMIDlet() != game);
	}
}
