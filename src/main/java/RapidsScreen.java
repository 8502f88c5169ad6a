/*
 * Runs a side-scrolling canoe race through rapids. setup fixes the slot layout and opponent
 * scores, setPhase(1) rebuilds the course and loads images, and setPhase(2) builds the tile
 * scroller; all three must run before paint. The first confirm key starts the run. update then
 * counts toward a 90 second limit and feeds pooled frame time to advance, which moves the canoe
 * with fixed-point physics and tests it against rapids patches (rockX/rockY), rocks
 * (obstacleX/obstacleY) and the start line. The finish or the time limit records a score in times,
 * and a further confirm starts the next slot or clears active for isFinished and getResults.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RapidsScreen {
	/**
	 * 0 gives each slot a run of its own in turn; any other value races one player slot against
	 * generated scores.
	 */
	private int mode;
	private int[] slots;
	private int slotCount;
	
	private GameMIDlet midlet;
	private SurvivorScreen canvas;

	private boolean active;
	private boolean started;
	private boolean ended;
	/**
	 * Milliseconds since the start key; the run ends once this passes 90000.
	 */
	private int elapsed;
	/**
	 * Frame time not yet handed to advance; physics steps only after more than 50 ms have been
	 * pooled.
	 */
	private int pendingTime = 0;
	private int currentSlot;
	private int playerSlot;
	/**
	 * Score per slot as milliseconds left on the 90 second clock at the finish, or 0 after a
	 * timeout, so a larger value is a faster run.
	 */
	private int[] times;
	/**
	 * steer[0] is the up key and steer[1] the down key; keyPressed never sets both at once.
	 */
	private boolean[] steer;
	
	private Image tilesetImage;
	private Image canoeImage;
	private Image[] canoeFrames;
	private Image rapidsImage;
	private int wave;
	private int waveTimer;
	private Image paddleImage;
	private Image rockImage;
	
	private ScrollLayer scroller;
	private int canoeX;
	private int canoeY;
	// Raw positions and speeds are fixed-point values with 9 fractional bits
	private int canoeYRaw;
	/**
	 * Vertical drift with 10 more fractional bits than canoeYRaw; steering adds to it and only
	 * collisions, bank bounces and resetLevel zero it, so drift continues after a key is released.
	 */
	private int canoeSpeed;
	private int paddleFrame;
	private int scrollX;
	private int scrollRaw;
	/**
	 * Vertical view shift within -19..19, used when the canoe is pushed past its screen band of
	 * 70..118.
	 */
	private int yOffset;
	/**
	 * At 6000 a 60 ms step moves the scroll by (60 * 6000) >> 18, about 1.4 pixels.
	 */
	private int speed;
	private int stopPoint;
	private int maxScroll;

	/**
	 * BACK brakes hard down to 2400; STOP accelerates hard up to stopPoint.
	 */
	private int state;
	private static final int NOTHING = 0;
	private static final int BACK = 1;
	private static final int STOP = 2;	
	private int[] rockX;
	private int[] rockY;
	/**
	 * Next rapids patch not yet passed; patches are laid out left to right, so only this one needs
	 * a collision test.
	 */
	private int rockIndex;
	private int[] obstacleX;
	private int[] obstacleY;
	private int obstacleIndex;
	private boolean startCrossed;

	public void setup(int playMode, int[] race, SurvivorScreen c, GameMIDlet mid) {
		canvas = c;
		midlet = mid;
		mode = playMode;
		slots = race;
		slotCount = 0;
		currentSlot = 0;

		if (canoeFrames == null) {
			canoeFrames = new Image[5];	
		}
				
		// Five entries are used whatever slots.length is, and getResults reads slots with the same
		// bound.
		if (mode != 0) {
			times = new int[5];
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != -1) {
					if (slots[i] == 1) {
						playerSlot = i;
					}
					else {
						// Opponents get a fixed score here, 48000 less a random amount; the
						// player's entry is filled on finishing.
						times[i] = 48000 - SurvivorScreen.randomInt(15000);
					}
					slotCount++;
				}
			}
		}
		else {
			slotCount = slots.length;
			times = new int[slotCount];
		}
	}

	public int[] getResults()
	{
		if (mode != 0)
		{
			int[] output = new int[5];
			for (int i = 0; i < output.length; i++)
			{
				if (slots[i] != -1)
				{
					if (i == playerSlot) {
						output[i] = times[playerSlot];
					}
					else {
						output[i]	= times[i];
					}
				}
				else {
					output[i] = -1;
				}
			}
			
			// Releasing the images means setup and setPhase must run again before this screen is
			// painted.
			release();
			
			return output;
		}
		
		int[] output = new int[times.length];
		for (int i = 0; i < times.length; i++) {
			output[i] = times[i];
		}	
		
		return output;
	}

	
	private void resetLevel() {
		ended = false;
		steer = new boolean[2];
		steer[0] = false;
		steer[1] = false;
		// 45056 >> 9 = 88, the middle of the 70..118 band; the scroll starts at 49152 >> 9 = 96.
		canoeYRaw = 45056;
		canoeY = canoeYRaw >> 9;
		scrollRaw = 49152;
		scrollX = scrollRaw >> 9;
		yOffset = 0;
		speed = 0;
		stopPoint = 0;
		canoeSpeed = 0;
		wave = 0;
		waveTimer = 0;
		elapsed = 0;
		startCrossed = false;
		paddleFrame = 1;
		canoeX = 22;
		state = NOTHING;
		rockIndex = 0;
		rockX = new int[22];
		rockY = new int[rockX.length];
		obstacleIndex = 0;
		obstacleX = new int[rockX.length];
		obstacleY = new int[rockX.length];
		
		int random;
		for (int i = 0; i < rockX.length; i++)
		{
			random = SurvivorScreen.randomInt(3) - 1;
			// Patches sit 96 pixels apart from world x 216, nudged by a multiple of 12.
			rockX[i] = 216 + i * 96 + random * 12;
			random = SurvivorScreen.randomInt(76);
			rockY[i] = 56 + random;
			// A patch with an offset above 43 (y above 99) gets its rock in the upper band from y
			// 52, otherwise in the lower band from y 112, so the two lie on opposite sides.
			if (random > 43) {
				obstacleY[i] = 52 + SurvivorScreen.randomInt(4) * 12; 
			}
			else {
				obstacleY[i] = 112 + SurvivorScreen.randomInt(3) * 12; 
			}
			obstacleX[i] = rockX[i] - 24 + SurvivorScreen.randomInt(4) * 12; 
		}
		

		canvas.menuPanel.clear();

		if (mode == 0) {
			canvas.menuPanel.setText(midlet.getText(10), new String[] { Integer.toString(currentSlot + 1), midlet.getText(79), midlet.getText(83) }, 0);
		}
		else {
			canvas.menuPanel.setText(midlet.getText(11), new String[] { midlet.getText(79), midlet.getText(83) }, 0);
		}
	}

	public void beginRound() {
		active = true;
		started = false;
	}

	public boolean isFinished() {
		return !active;
	}

	public void paint(Graphics g) {
		// The map fills a 132x164 view below the 12-pixel header, and its vertical offset follows
		// yOffset so the river moves when the canoe is pinned.
		scroller.draw(g, 0, 12, 132, 164, scrollX, 38 + yOffset);
		
		drawRocks(g);	
		drawCanoe(g);
		
		if (!started || ended) {
			g.setClip(0, 0, 132, 176);

			SurvivorScreen.drawBackground(g);
			canvas.drawFrame(g);
			canvas.menuPanel.paint(g, true);
		}
		
		SurvivorScreen.drawHeader(g);
		// Whole seconds left, changing 100 ms early: elapsed 900 shows 90 - 1000 / 1000 = 89.
		SurvivorScreen.drawText(g, (90 - (elapsed + 100) / 1000) + "", 60, 2);
	}
	
	private void drawCanoe(Graphics g)
	{
		g.setClip(canoeX - 12, canoeY - 4, 24, 9);
		g.drawImage(canoeImage, canoeX - 12, canoeY - 4, Graphics.LEFT + Graphics.TOP);
		
		int boat;
		// Each slot has its own rower strip; in mode 0 it follows the slot now running.
		if (mode == 0) {
			boat = currentSlot;
		}
		else {
			boat = playerSlot;
		}
		
		g.setClip(canoeX - 12 + 4, canoeY - 13 - 1, 10, 13);
		// Shifting the strip left by paddleFrame * 10 puts its 10-pixel frame inside the clip.
		g.drawImage(canoeFrames[boat], canoeX - 12 + 4 - paddleFrame * 10, canoeY - 13 - 1, Graphics.LEFT + Graphics.TOP);
		
		g.setClip(canoeX - 12 - 4, canoeY - 10 - 2, 24, 21);
		g.drawImage(paddleImage, canoeX - 12 - 4 - paddleFrame * 24, canoeY - 10 - 2, Graphics.LEFT + Graphics.TOP);
	}
	

	private void drawRocks(Graphics g)
	{
		int start = rockIndex - 1;
		if (start < 0) {
			start = 0;
		}
		int end = rockIndex + 2;
		if (end > rockX.length) {
			end = rockX.length;
		}
		
		for (int i = start; i < end; i++)
		{
			int rockScreenX = rockX[i] - scrollX;
			int rockScreenY = rockY[i] - yOffset;

			if (canvas.isOnScreen(rockScreenX, rockScreenY - 10, 10, 20))
			{
				// A patch partly past the left edge gets a clip narrowed to its visible width.
				if (rockScreenX < 0) {
					g.setClip(0, rockScreenY - 10, 10 + rockScreenX, 20);			
				}
				else {
					g.setClip(rockScreenX, rockScreenY - 10, 10, 20);
				}

				g.drawImage(rapidsImage, rockScreenX, rockScreenY - 10, Graphics.LEFT + Graphics.TOP);
			}
			
			if (canvas.isOnScreen(rockScreenX + 10, rockScreenY - 10, 23, 20))
			{
				if (rockScreenX + 10 < 0) {
					g.setClip(0, rockScreenY - 10, 23 + (rockScreenX + 10), 20);			
				}
				else {
					g.setClip(rockScreenX + 10, rockScreenY - 10, 23, 20);
				}
				
				// The next 23 pixels come from the strip at 10 + wave * 23 in the image, so
				// toggling wave animates the water.
				g.drawImage(rapidsImage, rockScreenX - wave * 23, rockScreenY - 10, Graphics.LEFT + Graphics.TOP);
			}
		}
			
		start = obstacleIndex - 2;			
		if (start < 0) {
			start = 0;
		}
		end = obstacleIndex + 2;
		if (end > obstacleX.length) {
			end = obstacleX.length;
		}		
		for (int i = start; i < end; i++)
		{
			int rockScreenX = obstacleX[i] - scrollX;
			int rockScreenY = obstacleY[i] - yOffset;

			if (canvas.isOnScreen(rockScreenX, rockScreenY - 6, 12, 12))
			{
				if (rockScreenX < 0) {
					g.setClip(0, rockScreenY - 6, 12 + rockScreenX, 12);
				}
				else {
					g.setClip(rockScreenX, rockScreenY - 6, 12, 12);
				}

				g.drawImage(rockImage, rockScreenX, rockScreenY - 6, Graphics.LEFT + Graphics.TOP);
			}			
		}
		
		// The start line is a column of four patches at world x 144, 20 pixels apart from y 54.
		if (scrollX < 177) {
			int startX = 144 - scrollX;
			int startY = 54 - yOffset;

			for (int i = 0; i < 4; i++) {
			
				if (startX < 0) {
					g.setClip(0, startY + i * 20, 10 + startX, 20);			
				}
				else {
					g.setClip(startX, startY + i * 20, 10, 20);
				}
				
				g.drawImage(rapidsImage, startX, startY + i * 20, Graphics.LEFT + Graphics.TOP);
		
				if (startX + 10 < 0) {
					g.setClip(0, startY + i * 20, 23 + (startX + 10), 20);			
				}
				else {
					g.setClip(startX + 10, startY + i * 20, 23, 20);
				}
				
				g.drawImage(rapidsImage, startX - wave * 23, startY + i * 20, Graphics.LEFT + Graphics.TOP);
			}	
		}
	}
	
	public void update(int delta, int b) {
		if (started && !ended) {

			elapsed += delta;
			// Running out the clock scores 0 for the active slot.
			if (elapsed > 90000) {				
				if (mode == 0) {
					times[currentSlot] = 0;	
				}
				else {
					times[playerSlot] = 0;
				}
				canvas.menuPanel.clear();
				canvas.menuPanel.setText(midlet.getText(24), null, 0);			
				canvas.menuPanel.setText(midlet.getText(20), new String[] { Integer.toString(0) }, 0);

				ended = true;
			}
			
			// scrollX + canoeX keeps growing after the camera halts at maxScroll, because canoeX
			// then takes up the overshoot.
			if (scrollX + canoeX >= 2340) {
				canvas.menuPanel.clear();
				if (mode == 0) {
					// Finishing at elapsed 52340 stores 37660.
					times[currentSlot] = 90000 - elapsed;
					canvas.menuPanel.setText(midlet.getText(28), new String[] {canvas.formatTime((90000 - elapsed)) }, 0);
					canvas.menuPanel.setText(midlet.getText(20), new String[] { Integer.toString(90000 - elapsed) }, 0);					
				}
				else {
					times[playerSlot] = 90000 - elapsed;
					fixTies();
					canvas.menuPanel.setText(midlet.getText(28), new String[] {canvas.formatTime((90000 - elapsed)) }, 0);
					canvas.menuPanel.setText(midlet.getText(20), new String[] { Integer.toString(90000 - elapsed) }, 0);										
				}
				ended = true;
			}
		
			pendingTime += delta;
			// Two 30 ms frames are pooled into one 60 ms step.
			if (pendingTime > 50)
			{
				waveTimer += pendingTime;
				if (waveTimer > 500)
				{
					wave++;
					wave = wave & 1;
					waveTimer = 0;
				}
			
				advance(pendingTime);
				pendingTime = 0;
			}
		}
	}
	
	private void advance(int delta)
	{
		// Normal acceleration is delta * 12 / 6, 2 per ms, until 6000; a 60 ms step adds 120.
		if (speed < 6000 && state != BACK)
		{
			speed += (delta * 12) / 6;
		}
		
		if (state == BACK)
		{
			speed -= ((delta * 12) / 1) * 2;
			if (speed < 2400)
			{
				speed = 2400;
				state = NOTHING;
			}
		}
		
		if (state == STOP)
		{
			speed += ((delta * 12) / 1) * 2;
			if (speed > stopPoint)
			{
				state = NOTHING;
				speed = stopPoint;
			}			
		}
		
		// Outside a boost, speed above 6000 decays by 1.2 per ms, so a boost fades gradually.
		if (state != STOP && speed > 6000)
		{
			speed -= (delta * 12) / 10;
		}
		
		scrollRaw += (delta * speed) >> 9;
		scrollX = scrollRaw >> 9;
		// Past the map's end the camera stays put: scrollX 10 beyond maxScroll gives canoeX 32.
		if (scrollX > maxScroll)
		{
			canoeX = 22 + scrollX - maxScroll;
			scrollX = maxScroll;
		}

		if (steer[0])
		{
			paddleFrame = 0;
			canoeSpeed -= ((delta * 12) / 1) * 2;
			// The clamp tests the magnitude but sets the sign of the key held, limiting drift to
			// 15 << 10 = 15360.
			if (Math.abs(canoeSpeed) > (15 << 10))
			{
				canoeSpeed = -(15 << 10);
			}
		}
		if (steer[1])
		{
			paddleFrame = 2;
			canoeSpeed += ((delta * 12) / 1) * 2;
			if (Math.abs(canoeSpeed) > (15 << 10))
			{
				canoeSpeed = (15 << 10);
			}
		}
		
		// The extra >> 10 removes canoeSpeed's additional fractional bits.
		canoeYRaw += (delta * canoeSpeed) >> 10;
		canoeY = canoeYRaw >> 9;
		// Above screen y 70 the canoe is pinned and the view shifts instead: canoeY 60 gives
		// yOffset -10.
		if (canoeY < 70)
		{
			yOffset = -(70 - canoeY);
			canoeY = 70;
			// Beyond 19 pixels the canoe bounces off the bank: braking starts, drift stops and
			// canoeYRaw becomes 51 = 70 - 19, so the next step lands on the limit; the lower edge
			// mirrors this with 137 = 118 + 19.
			if (Math.abs(yOffset) > 19) {
				state = BACK;
				yOffset = -19;
				canoeSpeed = 0;
				canoeYRaw = 51 << 9;
			}
		}
		else if (canoeY > 118)
		{
			yOffset = -(118 - canoeY);
			canoeY = 118;
			if (Math.abs(yOffset) > 19) {
				state = BACK;
				yOffset = 19;
				canoeSpeed = 0;
				canoeYRaw = 137 << 9;
			}
		}
		else
		{
			yOffset = 0;
		}

		if (rockIndex < rockX.length)
		{
			if (scrollX + 10 + canoeX >= rockX[rockIndex]) {
				// Overlap of the canoe's ±4 with the patch's ±10, both in screen terms.
				if (canoeY + 4 > rockY[rockIndex] - yOffset - 10 && canoeY - 4 < rockY[rockIndex] - yOffset + 10) {
					canoeSpeed = 0;
					state = STOP;
					// The boost target falls with the distance off centre: 0 gives 18000, 12 gives
					// 13000.
					stopPoint = 18000 - 5000 * Math.abs(rockY[rockIndex] - yOffset - canoeY) / 12;
					rockIndex++;
				}
				else {
					// A missed patch counts as passed only once the canoe's rear, 10 pixels behind
					// canoeX, is past it.
					if (scrollX - 10 + canoeX >= rockX[rockIndex]) {
						rockIndex++;
					}
				}
			}
		}

		if (obstacleIndex < obstacleX.length)
		{
			if (scrollX + 10 + canoeX >= obstacleX[obstacleIndex]) {
				// Each rock can be hit at most once, since the index moves on.
				if (canoeY + 5 > obstacleY[obstacleIndex]- yOffset - 6 && canoeY - 0 < obstacleY[obstacleIndex]- yOffset + 6) {
					state = BACK;
					canoeSpeed = 0;
					obstacleIndex++;
				}
				else {
					// A missed rock is passed once scrollX + canoeX is 22 beyond it.
					if (scrollX - 12 + canoeX - 10 >= obstacleX[obstacleIndex]) {
						obstacleIndex++;
					}
				}
			}
		}
		
		if (!startCrossed) {
			if (scrollX + 10 + canoeX >= 144) {
				canoeSpeed = 0;
				state = STOP;
				stopPoint = 18000;
				startCrossed = true;
			}
		}
	}

	public void setPhase(int phase) {
		switch (phase) {
		
		// Images load only where none is held, so later rounds reuse them.
		case 1:
			resetLevel();
			
			try {
				
				if (tilesetImage == null) {
					tilesetImage = Image.createImage("/tileset.png");
				}
				
				if (canoeImage == null) {
					canoeImage = Image.createImage("/canoe.png");
				}

				if (rapidsImage == null) {			
					rapidsImage = Image.createImage("/rapids.png");	
				}
					
				if (mode == 0)
				{
					for (int i = 0; i < slotCount; i++)
					{
						if (canoeFrames[i] == null) {
							canoeFrames[i] = SurvivorScreen.loadCardImage(i, 2);
						}
					}
				}
				else {
					if (canoeFrames[playerSlot] == null) {
						canoeFrames[playerSlot] = SurvivorScreen.loadCardImage(playerSlot, 2);					
					}
				}

				if (paddleImage == null) {
					paddleImage = Image.createImage("/paddle.png");
				}
				
				if (rockImage == null) {
					
					// The rock sprite is copied from the 12x12 tile at (60, 12) of the tileset
					// into an immutable image.
					Image temp = Image.createImage(12, 12);
					Graphics g = temp.getGraphics();
					g.drawImage(tilesetImage, -60, -12, Graphics.LEFT + Graphics.TOP);

					rockImage = Image.createImage(temp);
				}
			} catch (Exception e) {}
			break;
		
		// Needs tilesetImage from phase 1.
		case 2: 
			try {
				SurvivorScreen.loadLevelData(1);
			}
			catch (IOException e) {}
			
			maxScroll = (SurvivorScreen.levelWidth * 12) - 132 - 1;
			scroller = new ScrollLayer();
			// The 144x180 buffer is larger than the 132x164 view, leaving room for partly visible
			// edge tiles.
			scroller.setup(tilesetImage, 12, 12, 12, 15);
			try {
				scroller.setTiles(SurvivorScreen.levelData, SurvivorScreen.levelWidth, SurvivorScreen.levelHeight, 8);
			}
			catch (Exception e) {}
			break;
		}
	}


	// Moves opponents that share the player's time to the tenth of a second ahead
	private void fixTies()
	{
		for (int i = 0; i < times.length; i++)
		{
			// Player 41230 and opponent 41270 both give 412, so the opponent drops to 41170 and
			// ranks below the player.
			if (times[i] / 100 == times[playerSlot] / 100 && i != playerSlot)
			{
				times[i] = times[i] - 100;
			}
		}
	}

	public void keyPressed(int keyCode, int gameAction) {
		if (started && !ended) {
			if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
				// A direction is ignored while the opposite key is held.
				if (!steer[1]) {
					steer[0] = true;
				}
			}
			if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
				if (!steer[0]) {
					steer[1] = true;
				}
			}
		} else if (!started) {
			if (canvas.handleNavigationFlag(keyCode, gameAction)) {
				started = true;
				MusicPlayer.playTrackLooped(2, -1);
			}
		} else {
			if (canvas.handleNavigationFlag(keyCode, gameAction)) {
				if (mode == 0) {
					if (currentSlot < slotCount - 1) {
						// resetLevel runs before currentSlot advances, so its intro text names the
						// old slot and is rebuilt below.
						resetLevel();
						
						currentSlot++;
						canvas.menuPanel.clear();
						canvas.menuPanel.setText(midlet.getText(10), new String[] { Integer.toString(currentSlot + 1), midlet.getText(79), midlet.getText(83) }, 0);
						beginRound();					
					}
					else {
						// Clearing active makes isFinished true.
						active = false;	
					}
				}
				else {
					active = false;
				}
				
				MusicPlayer.stopPlayer(true);
			}
		}
	}
	
	public void keyReleased(int keyCode, int gameAction)
	{
		// The paddle returns to its rest frame; drift already gained stays.
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			steer[0] = false;
			paddleFrame = 1;
		}
		if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			steer[1] = false;
			paddleFrame = 1;
		}
	}
	
	public void clearKeys() {
		steer[0] = false;
		steer[1] = false;
		paddleFrame = 1;
	}

	/**
	 * Needs the scroller from setPhase(2); setup recreates the cleared canoeFrames array.
	 */
	public void release() {
		canoeImage = null;
		rapidsImage = null;
		paddleImage = null;
		rockImage = null;
		canoeFrames = null;
		tilesetImage = null;
		scroller.release();
	}
}
