/*
 * Starts the game, serves its texts by number and switches between the two screens. startApp
 * builds the high-score table and both screens once and then shows the title. Each screen's loop
 * thread reports back through screenFinished. When the title finishes, control passes to the game
 * screen; when the game finishes, the title comes back and asks for a name if the run beats the
 * stored row. The newGame flag, set by the title before it finishes, decides whether the game
 * screen's onHide runs before it is entered. Any exception during a switch ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone launches. It holds the game and menu texts, the high-score table and the
 * two screens, and moves between the title (MainScreen) and the game (SurvivorScreen) as their
 * isFinished() say.
 */
public class GameMIDlet extends MIDlet {

	// Game texts, looked up by number; %U takes one value, %0U, %1U and %2U several.
	private static final String[] texts = {
		"Immunity challenge",
		"Reward challenge",
		"Survivor",
		"Results",
		"At the camp",
		"Choose your player",
		"Tribal council",
		"Your tribe",
		"Voted out",
		"Vote out?",
		// 10
		"Player %0U, get ready! Press %1U or %2U to start.",
		"Get ready! Press %0U or %1U to start.",
		"Throw %0U: %1U m",
		"Spear throw",
		"You reached level %U.",
		"Tom",
		"Mia",
		"Sam",
		"Lisa",
		"Jack",
		// 20
		"Score: %U",
		"%U wins immunity.",
		"You win the final immunity!",
		"You win immunity!",
		"Time is up!",
		"Paddle your log up the river: press %U while the arrow is in the middle of the bar. "
				+ "The nearer the middle, the faster you go. Off the middle you stall or fall in.",
		"Immune",
		"The votes",
		"Well done! %U s left.",
		"Press %0U to cast as the rod swings and %1U again to drop the lure: the longer you "
				+ "wait, the further it flies. The nearest fish in reach bites. Press %2U to cast again.",
		// 30
		"Race the canoe down the river. Hold 2 or 8 to steer. Rapids speed you up, rocks and "
				+ "banks push you back.",
		"Watch the torches light up, then light them in the same order with keys 1, 7, 3 and 9 "
				+ "within 10 seconds. A wrong key ends the game.",
		"Press %0U to start your run, %1U to set the angle and %2U to throw. Mind the wind. "
				+ "You have two throws.",
		"Hold 2 or 8 to move the net and catch the passing fish. Faster fish are worth more.",
		"Player %U: ",
		"A small catch. The tribe goes hungry tonight.",
		"A good catch. The tribe eats well.",
		"A great catch! The tribe feasts.",
		"The fire burns all night long.",
		"%0U and %1U build a new shelter together.",
		// 40
		"%U finds fresh water.",
		"%U eats the rice store in the night.",
		"The catch is shared fairly around the fire.",
		"The tribe finds coconuts.",
		"Rain puts the fire out.",
		"The tribe mends the roof before the storm.",
		"A storm wrecks the camp.",
		"Outlast four rivals in seven challenges. Win immunity to stay safe at the council. "
				+ "Press %0U or %1U to go on.",
		"Catch: %U kg",
		"Game mode",
		// 50
		"Free game",
		"Survivor",
		"Players",
		"1 player",
		"2 players",
		"3 players",
		"4 players",
		"5 players",
		"Challenge",
		"Log run",
		// 60
		"Lure fishing",
		"River race",
		"Torch memory",
		"Spear throw",
		"Net fishing",
		"Game over",
		"You have been voted out.",
		"You lost the final challenge.",
		"You are the sole survivor!",
		"Foul!",
		// 70
		"Loading...",
		"Counting...",
		"Who do you vote for? The winner of the challenge is immune.",
		"%U wins the last immunity.",
		"Final immunity",
		"",
		"",
		"Player %U",
		"Your name",
		"5",
		// 80
		"Press %0U to play again or %1U to go on.",
		"0",
		"",
		"Fire"
	};

	// Menu texts: the title's commands and forms; 20 on are the high-score sections.
	private static final String[] strings = {
		"New game",
		"Instructions",
		"High scores",
		"Resume",
		"Exit",
		"Back",
		"Sound off",
		"New high score",
		"Name",
		"Sound on",
		// 10
		"OK",
		"About",
		"Survive seven challenges against four rivals, or play any challenge on its own with up "
				+ "to five players.\n\nKeys: 5 or Fire confirms, 2 and 8 steer, 4 and 6 choose a "
				+ "player, 1, 7, 3 and 9 light the torches, 0 plays a challenge again.",
		"", "", "", "", "", "", "",
		// 20
		"Survivor",
		"Log run",
		"Lure fishing",
		"River race",
		"Torch memory",
		"Spear throw",
		"Net fishing"
	};

	/**
	 * Package-visible because BaseScreen.addCommands reads midlet.game.isSaved() to decide on
	 * Resume.
	 */
	SurvivorScreen game;
	private MainScreen title;
	private ScoreTable roster;
	/**
	 * Read only when the title finishes; true makes screenFinished call game.onHide before
	 * entering the game.
	 */
	private boolean newGame;

	/**
	 * Static, unlike getString, so code without the MIDlet object can reach the game texts; valid
	 * ids run from 0 to 83, and others throw ArrayIndexOutOfBoundsException.
	 */
	public static String getText(int id) {
		return texts[id];
	}

	public String getString(int id) {
		return strings[id];
	}

	/**
	 * The platform may call startApp again after a pause; the title check stops that from building
	 * a second set of screens and tables.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (title != null)
			return;
		try {
			MusicPlayer.init(this);
			LightControl.turnOn();
			// Record store "Scores" with "-" as the empty name, 7 rows (one per high-score
			// section, strings 20 to 26), 5 entries a row, best first.
			roster = new ScoreTable("Scores", "-", 0, 7, 5, true);
			game = new SurvivorScreen();
			// The game is set up before the title, because the title takes it as its info screen.
			game.setup(this);
			title = new MainScreen();
			title.setup(this);
			title.setRoster(roster);
			title.setInfoScreen(game);
			title.setInfoText(strings[12]);
			showTitle();
		} catch (Exception e) {
			// Wraps the failure so startApp can report it through its declared exception.
			throw new MIDletStateChangeException(e.toString());
		}
	}

	// onShow reads whether a survivor run is saved, which decides if Resume is offered.
	private void showTitle() throws Exception {
		game.onShow(this);
		title.onEnter();
		title.rewind();
		Display.getDisplay(this).setCurrent(title);
	}

	// Called by the title: true for a new game, false to resume the saved run.
	public void setNewGame(boolean newGame) {
		this.newGame = newGame;
	}

	void screenFinished(BaseScreen screen) {
		try {
			// The title finished: its commands go, and the game screen starts its loop and is
			// shown.
			if (screen == title) {
				title.onHide();
				if (newGame)
					game.onHide();
				game.onEnter();
				game.show();
			} else {
				// Row and score are read from the game before the title is shown again.
				int row = game.getChallengeIndex();
				int score = game.getBestScore();
				showTitle();
				// A name is asked for only when the score beats the row; in the tests a score
				// equal to the weakest kept entry, such as 0 against a row of 0s, asks nothing.
				if (roster.isBetter(row, score)) {
					title.buildNameForm(game.getRoundText());
					title.showNameForm(row, score);
				}
			}
		} catch (Exception e) {
			// Called on a screen's loop thread, so a failed switch cannot be thrown back to the
			// user; the MIDlet ends instead.
			exit();
		}
	}

	public void exit() {
		// A MIDlet that ends itself must call notifyDestroyed; destroyApp runs first so the music
		// stops.
		destroyApp(true);
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		MusicPlayer.stopMusic();
	}
}
