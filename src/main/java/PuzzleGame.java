/*
 * Plays a memory round with four torches in a 2 by 2 grid: each round lights level+2 random
 * torches one every 1750 ms, then the player repeats them with keys 1, 7, 3 and 9 inside a 10000
 * ms countdown. State values mean -1 start menu, 0 showing, 1 input, 2 sequence done, 4 waiting, 3
 * next round and 5 results. Most state changes are queued in nextState and applied by updateSlots
 * only when a torch animation wraps to frame 0. Mode 0 plays each player in turn; other modes give
 * one player generated opponent scores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PuzzleGame {

	private static Image image;
	/**
	 * Animation steps per slot; slot value 0 means unlit and is not drawn, and endGame starts
	 * torches at step 7.
	 */
	private static final int[] frames = { 3, 2, 1, 2, 1, 2, 3, 4, 5, 4 };
	/**
	 * First two entries are column x values, last two row y values; slot c goes down each column,
	 * so c 0 to 3 match keyText 1, 7, 3, 9.
	 */
	private static final int[] pos = {24, 71, 51, 100};
	private static final String[] keyText = {"1","7","3","9"};
	private int scoreTimer;
	private int pressStep;
	/**
	 * Per slot, [0] is milliseconds since the last frame change and [1] the current frames index.
	 */
	private int[][] slot;
	private int state;
	private int player;
	private int roundScore;
	private int level;
	private int playerCount;
	private boolean finished;
	private SurvivorScreen screen;
	private int[] lit;
	private int millisPerSecond;
	private int[] scores;
	private int runTime;
	private int mode;
	private GameMIDlet midlet;

	public PuzzleGame() {
		slot = new int[4][2];
		level = 0;
		finished = true;
		millisPerSecond = 1000;
		nextState = -1;
		keysEnabled = true;
	}
	
	public void setup(int mode, int[] entries, SurvivorScreen screen, GameMIDlet midlet) {
		this.screen = screen;
		this.midlet = midlet;
		this.mode = mode;
		// Mode 0 gives one score per player in entries; otherwise player holds the index where
		// entries is 1, others with 0 get a random score of 13000 to 24999, and the rest get -1.
		if(mode == 0) {
			playerCount = entries.length;
			player = 0;
			scores = new int[playerCount];
		} else {
			scores = new int[5];
			for(int i = 0;i<entries.length;i++) {
				if(entries[i]==1) { player = i; }
				else if(entries[i]==0) {
					scores[i] = 13000 + SurvivorScreen.randomInt(12000);
				} else scores[i] = -1;
			}
		}
	}
	
	private void runSequence() {
		roundScore = 0;
		runTime = 0;
		level++;
		// Level 1 gives 3 steps; indices come from 0 to 3 and may repeat.
		lit = new int[level+2];
		for(int i = 0;i<level+2;i++) {
			lit[i] = SurvivorScreen.randomInt(4);
		}
		pressStep = 0;
		state = 0;
	}

	public int[] getScores() {
		return scores;
	}
	
	public void restart() {
		level = 0;
		roundScore = 0;
		runTime = 0;
		pressStep = 0;
		keysEnabled = true;
		state = -1;
		screen.menuPanel.clear();
		if(mode == 0) {
			screen.menuPanel.setText(GameMIDlet.getText(10),new String[] { player+1+"", 
					GameMIDlet.getText(79),GameMIDlet.getText(83)},0);
		} else {
			screen.menuPanel.setText(GameMIDlet.getText(11),
					new String[] {GameMIDlet.getText(79),GameMIDlet.getText(83)},0);
		}
	}
	
	public void beginRound() {
		finished = false;
	}
	
	public boolean isFinished() {
		return finished;
	}

	public void render(Graphics g) {
		g.setClip(0,0,132,176);
		g.setColor(10, 68, 19);
		g.fillRect(0, 12, 132, 164);

		SurvivorScreen.drawHeader(g);
		// Shows seconds left, e.g. runTime 3500 gives 6500/1000 = 6.
		SurvivorScreen.drawText(g,""+(10000-runTime)/millisPerSecond,60,2);
		g.setClip(0,12,132,164);
		
		int c = 0;
		for (int x = 0; x < 2; x++) {
			for (int y = 0; y < 2; y++) {

				g.setClip(0, 12, 132, 164);
				g.setColor(0xF0, 0xC4, 0x79);
				g.fillRect(pos[x], pos[y+2], 37, 37);
				g.setColor(0x89, 0x55, 0x17);
				g.fillRect(pos[x], pos[y+2]+2, 35, 35);
				g.setColor(0x00, 0x00, 0x00);
				g.fillRect(pos[x]+2, pos[y+2]+2, 33, 33);
				
				g.setClip(0, 0, 132, 176);
				switch(state) {
				case 1:
				case 2:
				case 4:
					g.setColor(134, 183, 43);
					// c&2 picks the column, so slots 0 and 1 get a badge at x 7 and slots 2 and 3
					// at x 111.
					int xb = pos[x]-17+((c&2)>>1)*57;
					g.fillRoundRect(xb, pos[y+2]+18-6, 14, 12, 3, 3);
					g.setColor(81, 147, 6);
					g.drawRoundRect(xb, pos[y+2]+18-6, 14, 12, 3, 3);
					SurvivorScreen.drawText(g,keyText[c],xb+7-3,pos[y+2]+18-4);
					break;
				}

				int k = slot[c][1];
				// The clip shows one 26-pixel band of the torch strip, chosen by frames[k]; the
				// next draw always shows the strip's top 8 pixels as the base.
				g.setClip(pos[x]+18-9, pos[y+2]+37-2-26-8, 18, 26);
				if (k != 0)
					g.drawImage(image, pos[x]+18-9, pos[y+2]+37-2-16-frames[k]*26,
							Graphics.TOP | Graphics.LEFT);
				g.setClip(pos[x]+18-9, pos[y+2]+37-2-8, 18, 8);
				g.drawImage(image, pos[x]+18-9, pos[y+2]+37-2-8, Graphics.TOP
						| Graphics.LEFT);
				c++;
				
			}
		}

		// Start menu and results overlay the board.
		switch(state) {
		case -1:
		case 5:
		g.setClip(0,0,132,176);	
		SurvivorScreen.drawBackground(g);
		screen.drawFrame(g);
		screen.menuPanel.paint(g,true);
		}
	}

	private int diff;
	private int nextState;
	private boolean keysEnabled;

	public void update(int tDelta, int unused) {
		diff+=tDelta;
		// The countdown stops once the sequence is completed (nextState 2) or a wrong key has ended
		// the game, so neither triggers endGame again.
		if(state == 1 && runTime < 10000 && nextState != 2 && keysEnabled) {
			runTime+=tDelta;
			if(runTime >= 10000) {
				endGame();
			}
		}
		
		// Logic runs at most every 50 ms, and diff is capped at 125 so a long stall advances
		// animations by at most 125 ms.
		if(diff > 50) {

			if(diff>125) diff = 125;
			
			switch (state) {
			case 2:
				for(int i = 0;i<4;i++) slot[i][1] = 1;
				nextState = 3;
				state = 4;
				break;
			case 3: // start the next round
				runSequence();
				break;
			case 0:
				updateLights(diff);
				break;
			case 1:
				break;
			default:			
			}

			updateSlots(diff);
			diff = 0;
		}
	}

	private void updateSlots(int delta) {
		for (int k = 0; k < 4; k++) {
			if (slot[k][1] != 0) {
				slot[k][0] += delta;
				if (slot[k][0] >= 80) {
					slot[k][1] = (slot[k][1]+1)%frames.length;
					// A pending state in nextState is applied only when a torch animation wraps to
					// frame 0, so state changes wait for the flame to finish.
					if(slot[k][1] == 0 && nextState != -1) {
						state = nextState;
						nextState = -1;
					}
					slot[k][0] = 0;
				}
			}
		}
	}

	private void updateLights(int delta) {
		scoreTimer += delta;
		if (scoreTimer >= 1750) {
			slot[lit[pressStep]][1] = 1;
			pressStep++;
			scoreTimer = 0;
		}

		// Input starts only after the last shown flame finishes its animation.
		if (pressStep >= level+2) {
			pressStep = 0;
			nextState = 1;
		}
	}
	
	private void pressSlot(int k) {
		// Extra presses after the sequence is complete are ignored.
		if(pressStep >= level+2) return;
		if(lit[pressStep] == k) {
			slot[k][1] = 1;
			// Faster presses give more points; roundScore is later halved per step, e.g. level 1
			// with 3 steps adds roundScore/6.
			roundScore+=(10000-runTime);
			pressStep++;
			if(pressStep >= level+2) {
				nextState = 2;
				scores[player]+=roundScore/(2*(level+2));
			}
		} else {
			endGame();
		}
	}
	
	/**
	 * All torches run from step 7 to the end of frames, and then nextState 5 shows the results.
	 */
	private void endGame() {
		// Input stays disabled until restart, whether time ran out or a key was wrong.
		keysEnabled = false;
		for(int i = 0;i<4;i++) slot[i][1] = 7;
		nextState = 5;
		// Partial rounds still score, e.g. level 2 with one correct press at runTime 2000 adds
		// 8000/8 = 1000.
		scores[player]+=roundScore/(2*(level+2));
		screen.menuPanel.clear();
		// Opponents sharing the player's hundreds value drop by 100, e.g. player 15320 and
		// opponent 15399 make the opponent 15299; this is skipped when the player's hundreds value
		// is 0.
		if(mode == 1) {
			for(int i = 0;i<5;i++) {
				if((scores[i]/100==scores[player]/100)&&(i!=player)&&(scores[player]/100!=0))
					scores[i]-=100;
			}
		}
		screen.menuPanel.setText(GameMIDlet.getText(14),new String[] {level+""},0);
		screen.menuPanel.setText(GameMIDlet.getText(20),new String[] { scores[player] +""},0);
	}

	/**
	 * The torch image is static and loaded once for all instances, until releaseImages clears it.
	 */
	public void onStateChange(int state) {
		switch(state) {
		case 1:
			restart();
			try {
				if(image == null)
					image = Image.createImage("/torch.png");
			} catch(Exception e) {}
		}
	}
	
	public void onKey(int key, int tick) {
		switch(state) {
		case -1:
			// Confirming the menu starts the first sequence and loops track 5.
			if (screen.handleNavigationFlag(key,tick)) {
				runSequence();
				MusicPlayer.playTrackLooped(5,-1);
			}
			break;
		case 1:
			if(keysEnabled) {
				switch(key) {
				case Canvas.KEY_NUM1:
					pressSlot(0);
					break;
				case Canvas.KEY_NUM3:
					pressSlot(2);
					break;
				case Canvas.KEY_NUM7:
					pressSlot(1);
					break;
				case Canvas.KEY_NUM9:
					pressSlot(3);
					break;
				}
			}
			break;
		case 5:
			if(screen.handleNavigationFlag(key,tick)) {
				// In mode 0 play passes to the next player until all players have played.
				if(player < playerCount-1&&mode==0) {
					player++;
					restart();
				} else finished = true;
				MusicPlayer.stopPlayer(true);
			}
		}
	}

	public void releaseImages() {
		image = null;
	}

}
