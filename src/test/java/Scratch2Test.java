import static org.junit.Assert.*;
import org.junit.Test;

public class Scratch2Test {
	static void key(int k) throws Exception { Game.press(k); }
	@Test
	public void survivor() throws Exception {
		Game.boot();
		Game.waitFor("title", () -> Game.current() == Game.title());
		Game.press(53);
		Game.command("startCommand");
		Game.waitState(11); Game.select(1);
		Object g = Game.game();
		int last = -1;
		long end = System.currentTimeMillis() + 240000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			int s = Game.state();
			if (s == 7) continue;
			if (s != last) System.err.println("state " + s + " round " + Game.get(g, "round") + " budget " + Game.get(g, "timeBudget") + " results " + java.util.Arrays.toString((int[]) Game.get(g, "results")) + " slots " + java.util.Arrays.toString((int[]) Game.get(g, "shuffledSlots")) + " lines " + java.util.Arrays.toString((Object[]) Game.get(Game.get(g, "menuPanel"), "lines")).replace("null, ", ""));
			last = s;
			if (s == 14 || Game.current() == Game.title()) break;
			if (s == 9) { key(54); key(54); Game.confirm(); continue; }
			if (s <= 5) {
				Game.confirm();
				if (s == 4) for (int t = 0; t < 2; t++) { Game.press(53); Game.play(500); Game.press(53); Game.play(1000); Game.press(53); Game.play(12000); }
				Game.play(130000);
				Game.confirm();
				continue;
			}
			if (s == 18) {
				Game.confirm();
				Thread.sleep(200);
				if ((Integer) Game.get(g, "cursor") == (Integer) Game.get(g, "correctIndex")) key(54);
				if ((Integer) Game.get(g, "cursor") == (Integer) Game.get(g, "correctIndex")) key(52);
				System.err.println("pick " + Game.get(g, "cursor") + " correct " + Game.get(g, "correctIndex"));
				Game.confirm();
				continue;
			}
			if (s == 19) { Game.waitFor("reveal", () -> (Boolean) Game.get(g, "ended")); System.err.println("order " + java.util.Arrays.toString((int[]) Game.get(g, "order")) + " results " + java.util.Arrays.toString((int[]) Game.get(g, "results"))); Game.confirm(); continue; }
			if (s == 20) { Thread.sleep(1600); Game.confirm(); continue; }
			Game.confirm();
		}
		System.err.println("end: current " + Game.current() + " best " + Game.call(g, "getBestScore") + " idx " + Game.call(g, "getDifficultyIndex"));
	}
}
