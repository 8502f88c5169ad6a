/*
 * Runs the title screen: a splash image for the first 4000 ms of accumulated update time, then the
 * centred title image, with a key press or the 5000 ms mark calling proceed. Commands open info,
 * about and high-score forms, each remembering the displayable to restore on Back, and start or
 * resume sets finished so the owner can leave the title. The shared timer drives the splash phases
 * and the auto-proceed check, and it is reset or pushed to 100000 by other methods to restart or
 * suppress them. The name form collects a name for a score row, and submitting it inserts and
 * saves that row and then shows the scores.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MainScreen extends BaseScreen {
	
	/**
	 * paint only clears and draws the title when this is set; update sets it every frame while a
	 * splash exists, and onEnter and showNotify set it too.
	 */
	private boolean redraw;
	private Image image;
	private Form infoForm;
	private TextField name;
	private Form nameForm;
	private boolean notified;
	private int frameTime;
	private boolean first;
	private boolean finished;
	private int state;
	private int tick;
	private Image splash;
	/**
	 * Milliseconds summed in update; 100000 puts it past every splash and 5000 ms threshold at
	 * once.
	 */
	private int timer;
	private ScoreTable table;
	private int row, score;
	private InfoScreen infoScreen;
	private String infoText;
	/**
	 * Displayable that Back on infoForm returns to; it is cleared after use.
	 */
	private Displayable infoFormReturn;

	public MainScreen() {
		timer = 0;
		redraw = true;
		notified = false;
		first = true;
	}

	public void setInfoText(String s) {
		infoText = s;
	}
	
	public void setInfoScreen(InfoScreen infoScreen) {
		this.infoScreen = infoScreen;
	}
	
	/**
	 * Callers must set state first: 1 tells the midlet a new game is wanted, and 2 means resume;
	 * state goes back to 0 afterwards.
	 */
	private void leaveTitle() {
		midlet.setNewGame(state == 1);
		finished = true;
		state = 0;
	}
	
	public void resetTimer() {
		timer = 0;
	}
	
	public synchronized void commandAction(Command c, Displayable d) {
		super.commandAction(c,d);
		
		if(c == exitCommand) {
			midlet.exit();
		} else if(d == infoForm && c == backCommand) {
			Display dis = Display.getDisplay(midlet);
			// Returning to the title restarts the timer so the 5000 ms auto-proceed counts from
			// zero again.
			if(infoFormReturn==this) {
				timer = 0;
			}
			dis.setCurrent(infoFormReturn);
			infoFormReturn = null;
			infoForm = null;
		} else if(c == startCommand) {
			state = 1;
			leaveTitle();
		} else if(c == resumeCommand) { 
			state = 2;
			leaveTitle();
		} else if(c == infoCommand) {
			infoForm = new Form("");
			infoForm.addCommand(backCommand);
			infoForm.setCommandListener(this);
			infoForm.setTitle(midlet.getString(1));
			infoForm.append(infoText);
			Display dis = Display.getDisplay(midlet);
			// Captured before replacement so Back returns to whatever was showing.
			infoFormReturn = dis.getCurrent();
			dis.setCurrent(infoForm);
		} else if(c == menuCommand) {
			showForm(Display.getDisplay(midlet).getCurrent());
		} else if(c == aboutCommand) {
			infoForm = new Form("");
			infoForm.addCommand(backCommand);
			infoForm.setCommandListener(this);
			infoForm.setTitle(midlet.getString(11));
			infoForm.append("Survivor v1.1.0\n" +
					"(c) 2004 Northwind Media Group\n" +
					"Survivor is a registered trademark of Northwind Media.\n" +
					"Game (c) 2004 Bluefin Games Group. Bluefin and the Bluefin logo are trademarks of Bluefin Games Group.");
			Display d2 = Display.getDisplay(midlet);
			infoFormReturn = d2.getCurrent();
			d2.setCurrent(infoForm);
		} else if(c == toggleSoundCommand || c == toggleModeCommand) {
			// Flips between 0 and 1; commands are removed before the mode change is reported and
			// re-added after it, and music is enabled only at 1.
			modeFlags[1]++;
			modeFlags[1]%=2;
			removeCommands();
			infoScreen.onModeChanged();
			MusicPlayer.setEnabled(modeFlags[1]==1);
			addCommands();
		} else if(c == submitCommand) {
			// Without a table submit only opens the scores form; an exception from save is
			// swallowed so the form still opens.
			if(table != null) {
				table.insertEntry(row,name.getString(),score);
				try {
					table.save();
				} catch(Exception e) {}
			}
			showForm(this);
		} 
	}
	
	/**
	 * Builds one block per table row: a heading from string 20+i, then lines "j+1. name - value".
	 * For example, two columns give "1. …", "2. …" and a blank line.
	 */
	private void showForm(Displayable revert) {
		infoForm = new Form("");
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);
		infoForm.setTitle(midlet.getString(2));
		String s = "";
		if(table != null) {
			for(int i = 0;i<table.getRowCount();i++) {
				s += midlet.getString(20+i);
				s += "\n";
				for(int j = 0;j<table.getColumnCount();j++) {
					s += "" + (j+1) + ". ";
					s += table.getName(i,j);
					s += " - ";
					s += infoScreen.formatValue(table.getValue(i,j));
					s += "\n";
				}
				s += "\n";
			}
		}
		infoForm.append(s);
		infoFormReturn = revert;
		Display.getDisplay(midlet).setCurrent(infoForm);
	}
	
	/**
	 * A failed splash load leaves splash null, so update skips the splash phase entirely.
	 */
	public void setup(Object arg) throws Exception {
		super.setup(arg);
		try {
			splash = Image.createImage("/splash.png");
		} catch(Exception e) { splash = null; }
		name = new TextField(midlet.getString(8),"",8,TextField.ANY);
		name.setMaxSize(8);
		nameForm = new Form(midlet.getString(7));
		nameForm.addCommand(submitCommand);
		nameForm.setCommandListener(this);
		nameForm.append(name);
	}
	
	public void setRoster(ScoreTable t) {
		table = t;
	}
	
	public void onEnter() {
		try {
			image = Image.createImage("/title.png");
		} catch(Exception e) {}		
		state = 0;
		finished = false;
		redraw = true;
		super.onEnter();
	}
	
	public void rewind() {
		timer = 0;
	}
	
	public void update(int tDelta, int tPostKeyUpdateDelta) {
		try {
			// tick advances once per frameTime span above 20 ms.
			frameTime+=tDelta;
			if(frameTime>20) {
				frameTime = 0;
				tick++;
			}
			timer+=tDelta;
			if(splash != null) {
				redraw = true;
				// Returns early until 4000 ms, then drops the splash and zeroes timer so the 5000
				// ms check counts from the end of the splash.
				if(timer < 4000)
					return;
				splash = null;
				timer = 0;
			}
			// Fires only in the update where timer crosses 5000, e.g. from 4990 to 5010 with delta
			// 20; proceed is not guarded against repeat once notified stays false.
			if(timer >= 5000 && timer - tDelta < 5000 && !notified) {
				proceed();
			}
			// Title music starts once per instance, on the first update past the splash.
			if(first) {
				first = false;
				MusicPlayer.playTitle();
			}
			// start (1) and resume (2) skip the idle delay
			switch(state) {
				case 1:
					break;
				case 2:
					break;
				default:
					Thread.sleep(10);
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Background is black on colour displays and white otherwise.
	 */
	public void paint(Graphics g) {
		if(redraw) {
			if(Display.getDisplay(midlet).isColor())
				g.setColor(0,0,0);
			else
				g.setColor(255,255,255);
			g.fillRect(0,0,getWidth(),getHeight());
		}
		if(redraw) {
			redraw = false;
			drawTitle(g);
		}
	}
	
	/**
	 * Centres a 132 by 176 area on the canvas, e.g. a 176 by 208 canvas gives x 22 and y 16; while
	 * the splash exists, the screen is blank before 1000 ms, shows the splash until 3000 ms and is
	 * cleared after.
	 */
	private void drawTitle(Graphics g) {
		// A missing title image also suppresses the splash drawing.
		if(image == null) return;
		int x = (getWidth()-132)/2;
		int y = (getHeight()-176)/2;
		
		if(splash != null) {
			if(timer >= 3000) {
				if(Display.getDisplay(midlet).isColor())
					g.setColor(0,0,0);
				else
					g.setColor(255,255,255);
				g.fillRect(0,0,getWidth(),getHeight());
			} else if(timer >= 1000) {
				int sx,sy;
				sx = (132-splash.getWidth())/2;
				sy = (176-splash.getHeight())/2;
				g.drawImage(splash,x+sx,y+sy,Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		
		int cx,cy;
					
		cx = x + (132-image.getWidth())/2;
		cy = y + (176-image.getHeight())/2;
		
		g.drawImage(image,cx,cy,Graphics.TOP | Graphics.LEFT);
	}
	
	public void onKeyPressed(int keyCode, int gameAction) {
		proceed();
	}
	
	public void showNotify() {
		super.showNotify();
		
		redraw = true;
	}
	
	public void onHide() {
		super.onHide();
		
		MusicPlayer.stopMusic();
		// Puts timer far past the 5000 ms crossing so no auto-proceed fires until it is reset.
		timer = 100000;
		image = null;
		splash = null;
	}
	
	/**
	 * row and score are kept for the submit command.
	 */
	public void showNameForm(int row, int score) {
		this.score = score;
		this.row = row;
		Display.getDisplay(midlet).setCurrent(nameForm);
		timer = 100000;
	}
	
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Replaces the name field, so any previously typed text is dropped.
	 */
	public void buildNameForm(String title) {
		name = new TextField(title,"",8,TextField.ANY);
		name.setMaxSize(8);
		nameForm = new Form(midlet.getString(7));
		nameForm.addCommand(submitCommand);
		nameForm.setCommandListener(this);
		nameForm.append(name);
	}

	
}
