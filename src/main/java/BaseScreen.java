/*
 * Gives each canvas of the game a shared life cycle. setup builds the soft-key commands from the
 * MIDlet's menu texts. onEnter starts a frame loop on its own thread, and that loop measures the
 * time between frames, skips update and painting while paused, and reports a finished screen once
 * to GameMIDlet.screenFinished before stopping. pause freezes the loop, and showNotify undoes that
 * when the canvas is shown again. Subclasses fill in the empty hooks. addCommands needs setup to
 * have run first, since it reads the MIDlet's saved-game state through midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the game's canvases. While entered, a loop runs the screen's update each frame it is
 * not paused, repaints it while it is shown, and hands it back to the MIDlet once it is finished.
 * Key presses go to onKeyPressed and releases to onKeyRepeated.
 */
public abstract class BaseScreen extends Canvas implements CommandListener, Runnable {

	// Shared by all screens; [1] is 1 while sound is on.
	protected static int[] modeFlags = { 0, 1 };

	/**
	 * Set by setup and again by onShow; run and addCommands dereference it, so one of them must
	 * come first.
	 */
	protected GameMIDlet midlet;
	/**
	 * Keeps onEnter from starting a second loop thread; run clears it once the screen finishes, so
	 * a later onEnter starts a fresh thread.
	 */
	protected boolean running;
	/**
	 * Set only by pause and cleared only in showNotify, so a paused screen stays frozen until the
	 * platform shows it again.
	 */
	private boolean paused;

	protected Command exitCommand;
	protected Command backCommand;
	protected Command startCommand;
	protected Command resumeCommand;
	protected Command infoCommand;
	protected Command menuCommand;
	protected Command aboutCommand;
	protected Command toggleSoundCommand;
	protected Command toggleModeCommand;
	protected Command submitCommand;

	public void setup(Object arg) throws Exception {
		midlet = (GameMIDlet) arg;
		// The numbers index GameMIDlet.strings, e.g. 0 is "New game" and 3 "Resume"; the last
		// argument orders the soft-key menu. Both toggles share priority 5 because addCommands
		// adds only one of them.
		startCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
		resumeCommand = new Command(midlet.getString(3), Command.SCREEN, 2);
		menuCommand = new Command(midlet.getString(2), Command.SCREEN, 3);
		infoCommand = new Command(midlet.getString(1), Command.SCREEN, 4);
		toggleSoundCommand = new Command(midlet.getString(6), Command.SCREEN, 5);
		toggleModeCommand = new Command(midlet.getString(9), Command.SCREEN, 5);
		aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 6);
		exitCommand = new Command(midlet.getString(4), Command.EXIT, 7);
		backCommand = new Command(midlet.getString(5), Command.BACK, 1);
		submitCommand = new Command(midlet.getString(10), Command.OK, 1);
		setCommandListener(this);
	}

	public void onShow(Object arg) throws Exception {
		midlet = (GameMIDlet) arg;
	}

	public void onEnter() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public void onHide() {
		removeCommands();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			if (!paused) {
				// Both arguments get the same elapsed milliseconds; with the 20 ms sleep below, a
				// frame is normally a little over 20 ms.
				update((int) (now - last), (int) (now - last));
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
			}
			// Taken even while paused, so the first frame after a resume gets one frame's time
			// rather than the whole pause.
			last = now;
			// Checked whether or not the screen is paused; running is cleared before the callback,
			// so this thread ends after the current pass.
			if (isFinished()) {
				running = false;
				midlet.screenFinished(this);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {}
		}
	}

	public void pause() {
		paused = true;
		onPause();
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isRunning() {
		return running;
	}

	public void onPause() {}

	public void onResume() {}

	// Runs each time the canvas is shown again.
	public void onTick() {}

	public void onModeChanged() {}

	public void update(int tDelta, int tPostKeyUpdateDelta) {}

	public void draw(Graphics g) {}

	public void onKeyPressed(int keyCode, int gameAction) {}

	public void onKeyRepeated(int keyCode, int gameAction) {}

	public boolean isFinished() {
		return false;
	}

	// Shows the title's soft-key menu.
	public void proceed() {
		addCommands();
	}

	public void addCommands() {
		addCommand(startCommand);
		// Resume is offered only while a saved survivor run exists.
		if (midlet.game.isSaved())
			addCommand(resumeCommand);
		addCommand(menuCommand);
		addCommand(infoCommand);
		// With modeFlags[1] at 1 the toggle reads "Sound off" (string 6), otherwise "Sound on"
		// (string 9).
		addCommand(modeFlags[1] == 1 ? toggleSoundCommand : toggleModeCommand);
		addCommand(aboutCommand);
		addCommand(exitCommand);
	}

	public void removeCommands() {
		// Removes all eight title commands whether or not addCommands added them; back and submit
		// are left in place.
		removeCommand(startCommand);
		removeCommand(resumeCommand);
		removeCommand(menuCommand);
		removeCommand(infoCommand);
		removeCommand(toggleSoundCommand);
		removeCommand(toggleModeCommand);
		removeCommand(aboutCommand);
		removeCommand(exitCommand);
	}

	public void commandAction(Command c, Displayable d) {}

	public void paint(Graphics g) {
		draw(g);
	}

	protected void keyPressed(int keyCode) {
		onKeyPressed(keyCode, getGameAction(keyCode));
	}

	protected void keyReleased(int keyCode) {
		onKeyRepeated(keyCode, getGameAction(keyCode));
	}

	protected void showNotify() {
		// Only a screen stopped with pause gets onResume; a first showing skips it, while onTick
		// runs on every showing.
		if (paused) {
			paused = false;
			onResume();
		}
		onTick();
	}

	protected void hideNotify() {}
}
