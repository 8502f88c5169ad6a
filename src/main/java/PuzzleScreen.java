/*
 * Runs a two-attempt distance event: wind drifts until the fire key starts a timed run-up, a
 * second press starts raising a launch angle, a third launches a parabolic flight, and the landing
 * distance past a foul line becomes the score. setup fixes who plays and, outside mode 0, fills in
 * rival scores. setPhase(1) then loads images and shows the intro menu, and setPhase(2) builds the
 * scrolling ground, which paint needs. Each frame, update advances the step held in state through
 * wind, run, aim, flight and result, keyPressed moves between those steps, and paint draws from
 * the same shared fields. When the last player leaves the result menu, isFinished turns true and
 * getScores returns the totals.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PuzzleScreen 
{
   /**
    * Set by beginRound and cleared only when the last player leaves the result menu.
    */
   private boolean active;
   /**
    * 0 means every entry is a local player taking turns; any other value means one player among
    * five entries, with generated rivals.
    */
   private int gameMode;
   /**
    * Collects elapsed milliseconds until it passes 50, then feeds one capped step to the current
    * state.
    */
   private int frameAccumulator = 0;
   /**
    * Both images are static, so every instance shares them; they load once and are nulled by
    * releaseResources.
    */
   private static Image tilesetImage;
   private static Image windImage;
   private Image[] cardImages;
   private ScrollLayer scrollLayer;
   private SurvivorScreen screen;
   private GameMIDlet midlet;
   private int totalTimeElapsed;
   private int player = 0;
   private int playerCount = 0;
   /**
    * -1 intro menu, 0 wind, 1 run-up, 2 aiming, 3 flight, 4 result shown, 5 result menu.
    */
   private int state;
   private int barX = 12;
   private int height;
   private int scrollX;
   private int maxAngle;
   private int angleTime;
   private int resultTimer;
   private int barEndX;
   private int barEndY;
   private int barStartX;
   private int barStartY;
   private int wind;
   private int jumpSpeed;
   private int verticalPos;
   private int jumpTimer;
   private int runTime;
   private int speedX;
   private int speedY;
   private int flightTicks;
   private int lastScrollX;
   private int lastHeight;
   private int runFrame;
   /**
    * Selects the upper sprite frame and rises by one at the start of aiming and again at launch.
    */
   private int numberOfShot;
   private int animTimer;
   private int angle;
   private int playerX;
   private int jumpStartScrollX;
   /**
    * Height of the score label above the bar end; it grows from 15 to 25 while the result is
    * shown.
    */
   private int markerOffSet;
   private boolean validJump;
   private int[][] scores;
   private int attempt;
   /**
    * Sum of each entry's two scores, with -1 marking an entry that takes no part.
    */
   private int[] totals;
   /**
    * Copy of validJump that paint reads; it is refreshed only at launch or on overrun, so the foul
    * text appears then rather than the moment the limit is crossed.
    */
   private boolean shownValid;
   
   /**
    * Outside mode 0, entries may hold at most five values, because the arrays are sized 5.
    */
   public void setup(int gameMode, int[] entries, SurvivorScreen screen, GameMIDlet midlet) 
   {
      this.midlet = midlet;
      this.screen = screen;
      this.gameMode = gameMode;
      if (this.gameMode != 0) 
      {
         this.cardImages = new Image[5];
         this.scores = new int[5][2];
         this.totals = new int[5];
         for (int i = 0; i < entries.length; i++) 
         {
            // A 1 marks the player, a 0 a rival with random scores, and any other value a
            // total of -1.
            if (entries[i] == 1)
               this.player = i;
            else if (entries[i] == 0) 
            {
               for (int j = 0; j < 2; j++) 
               {
                  // A draw of 0 leaves that attempt at 0; a draw of 3, for example, gives 3200 +
                  // 40000 plus randomInt(1600).
                  int draw = SurvivorScreen.randomInt(10);
                  if (draw != 0) 
                  {
                     this.scores[i][j] = ((draw - 1) * 1600 + SurvivorScreen.randomInt(1600) + 40000);
                     this.totals[i] += this.scores[i][j];
                  }
               }
            } 
            else
               this.totals[i] = -1;
         }
      }
      else 
      {
         // Players throw in order from the first.
         this.playerCount = entries.length;
         this.player = 0;
         this.cardImages = new Image[this.playerCount];
         this.scores = new int[this.playerCount][2];
         this.totals = new int[this.playerCount];
      }
   }
   
   /**
    * Restores the per-attempt values: the player at x 8, no scroll, wind 40, and a flat 24-pixel
    * bar centred on barX at y 82.
    */
   private void resetJump() 
   {
      this.runFrame = 0;
      this.numberOfShot = 0;
      this.playerX = 8;
      this.scrollX = 0;
      this.angle = 0;
      this.barX = 12;
      this.height = 0;
      this.runTime = 0;
      this.jumpTimer = 0;
      this.markerOffSet = 15;
      this.barEndX = this.barX + 12;
      this.barEndY = 82;
      this.barStartX = this.barX - 12;
      this.barStartY = 82;
      this.angleTime = 0;
      this.wind = 40;
      this.flightTicks = 0;
      this.validJump = true;
      this.shownValid = this.validJump;
   }
   
   public int[] getScores() 
   {
      return this.totals;
   }
   
   /**
    * Starts a player's turn at attempt 0 in state -1, so paint overlays the menu; in mode 0 the
    * menu shows the one-based player number.
    */
   public void showMenu() 
   {
      this.attempt = 0;
      this.state = -1;
      this.screen.menuPanel.clear();
      if (this.gameMode == 0) 
      {
         this.screen.menuPanel.setText(GameMIDlet.getText(10), new String[] { "" + (this.player + 1), GameMIDlet.getText(79), GameMIDlet.getText(83) }, 0);
      }
      else
         this.screen.menuPanel.setText(GameMIDlet.getText(11), new String[] { GameMIDlet.getText(79), GameMIDlet.getText(83), GameMIDlet.getText(83) }, 0);
      resetJump();
   }
   
   public void beginRound()
   {
      this.active = true;
   }
   
   public boolean isFinished() 
   {
      return !this.active;
   }
   
   public void paint(Graphics graphics) 
   {
      this.scrollLayer.draw(graphics, 0, 12, 132, 164, this.scrollX, 43);
      graphics.setColor(223, 168, 96);
      // Ground shadow of the bar: both ends move left by a fifth of the bar end's height above y
      // 106 and sit below 106 by a third of their distance from it.
      graphics.drawLine(this.barStartX - (106 - this.barEndY) / 5, 106 + Math.abs(106 - this.barStartY) / 3, this.barEndX - (106 - this.barEndY) / 5, 106 + Math.abs(106 - this.barEndY) / 3);
      // The ellipses under the player widen by two pixels per run frame.
      graphics.fillArc(this.playerX - 3 - this.runFrame, 107, 15 + this.runFrame * 2, 5, 0, 360);
      graphics.fillArc(this.playerX - this.runFrame + 2, 105, 12 + this.runFrame * 2, 4, 0, 360);
      int i = 17;
      int clipX = this.playerX;
      // When the 17-pixel sprite is partly off the left edge, the clip starts at 0 and narrows; at
      // playerX -5 it is 12 wide.
      if (this.playerX < 0 && this.playerX >= - 17) 
      {
         clipX = 0;
         i = 17 + this.playerX;
      }
      if (this.playerX >= -17 && i > 0) 
      {
         graphics.setClip(clipX, 83, i, 13);
         // Frames are 17 pixels apart in the card image, and anchor 36 is BOTTOM | LEFT. Odd
         // players start 51 pixels, three frames, further in.
         graphics.drawImage(this.cardImages[this.player], this.playerX - (this.numberOfShot + 4) * 17 - this.player % 2 * 51, 95, 36);
         graphics.setClip(clipX, 95, i, 13);
         // The lower half takes its frame from runFrame, which walks the legs during the run.
         graphics.drawImage(this.cardImages[this.player], this.playerX - this.runFrame * 17, 108, 36);
         graphics.setClip(0, 12, 132, 164);
      }
      graphics.setColor(255, 255, 255);
      graphics.drawLine(this.barStartX, this.barStartY, this.barEndX, this.barEndY);
      graphics.setColor(142, 200, 238);
      graphics.drawImage(windImage, 6 - this.scrollX, 170, 36);
      // The arrow follows wind. At 40 the shaft is 19 wide and the tip is at 45 - scrollX.
      graphics.fillRect(27 - this.scrollX, 159, 9 + this.wind / 4, 3);
      i = 35 + this.wind / 4 - this.scrollX;
      graphics.drawLine(i + 1, 160, i - 2, 163);
      graphics.drawLine(i + 1, 160, i - 2, 157);
      graphics.drawLine(i - 2, 163, i - 2, 157);
      if (!this.shownValid) 
      {
         graphics.setColor(255, 0, 0);
         graphics.drawString(GameMIDlet.getText(69), this.playerX + 17, 121, 36);
      }
      graphics.setClip(0, 0, 132, 176);
      SurvivorScreen.drawHeader(graphics);
      SurvivorScreen.drawText(graphics, (this.attempt + 1) + "/" + 2, 57, 2);
      if (this.state == 4) 
         SurvivorScreen.drawText(graphics, this.screen.formatTime(this.scores[this.player][this.attempt]), this.barEndX, this.barEndY - this.markerOffSet);
      // States -1 and 5 draw the menu over the whole scene.
      if (this.state == -1 || this.state == 5) 
      {
         graphics.setClip(0, 0, 132, 176);
         SurvivorScreen.drawBackground(graphics);
         this.screen.drawFrame(graphics);
         this.screen.menuPanel.paint(graphics, true);
      }
   }
   
   /**
    * Steps run only once more than 50 ms have gathered, and a step is capped at 125 ms, so a 300
    * ms stall moves the state as if 125 ms had passed; states -1 and 5 do nothing here.
    */
   public void update(int frameInterval, int unused) 
   {
      this.frameAccumulator += frameInterval;
      if (this.state > -1) 
         this.totalTimeElapsed += frameInterval;
      if (this.frameAccumulator > 50) 
      {
         if (this.frameAccumulator > 125)
            this.frameAccumulator = 125;
         switch (this.state) 
         {
            case 0:
               updateWind(this.frameAccumulator);
               break;

            case 1:
               updateJump(this.frameAccumulator);
               updateRunAnimation(this.frameAccumulator);
               break;

            case 2:
               updateJump(this.frameAccumulator);
               updateRunAnimation(this.frameAccumulator);
               break;

            case 3:
               updateJump(this.frameAccumulator);
               break;

            case 4:
               if (this.markerOffSet < 25)
                  this.markerOffSet += 1;
               this.resultTimer += this.frameAccumulator;
               // After 2000 ms the result closes by itself, the same as pressing fire.
               if (this.resultTimer >= 2000) 
               {
                  finishAttempt();
                  this.resultTimer = 0;
               }
               break;
         }
         this.frameAccumulator = 0;
      }
   }
   
   /**
    * Near the bounds, wind is pushed back inside: with a 60 ms step, wind below 12 can only rise
    * and wind above 68 can only fall; otherwise the direction is chosen at random, with a random
    * size below millisecond / 5.
    */
   private void updateWind(int millisecond) 
   {
      int i = 0;
      if (this.wind < millisecond / 5)
         i = 1;
      else if (this.wind > 80 - millisecond / 5)
         i = -1;
      else
         i = SurvivorScreen.randomInt(3) - 1;
      this.wind += i * SurvivorScreen.randomInt(millisecond / 5);
   }
   
   private void updateJump(int i) 
   {
      int barOffset = 0;
      switch (this.state) 
      {
         case 2:
            // The angle gains one unit per 32 ms and stops at 100, so 1600 ms of aiming gives 50;
            // height 4 and barOffset 4 drop the bar and shift it left while aiming.
            this.angleTime += i;
            this.angle = this.angleTime >> 5;
            if (this.angle >= 100)
               this.angle = 100;
            this.height = 4;
            barOffset = 4;
            this.jumpStartScrollX = this.scrollX;
            // the angle phase keeps the run-up movement going
         case 1:
            this.runTime += i;
            this.jumpSpeed = 5632 * this.runTime;
            // Run distance is 5632 * runTime >> 17 pixels; after 1000 ms that is 42, so playerX
            // would be 50 and scrollX 1, which pins the player at 49 and scrolls the ground
            // instead.
            this.playerX = 8 + 12 * (this.jumpSpeed >> 17) / 12;
            this.scrollX = this.playerX - 66 + 17;
            if (this.scrollX < 0)
               this.scrollX = 0;
            else
               this.playerX = 49;
            this.barX = this.playerX + 4 - barOffset;
            this.jumpStartScrollX = this.scrollX;
            // The foul line is at 216 pixels of run, about 5027 ms; past it the jump can no longer
            // score.
            if (28311552 < 5632 * this.runTime)
               this.validJump = false;
            // At 240 pixels, about 5585 ms, the run ends without a flight, and since the foul line
            // is already passed, finishAttempt will record 0.
            if (31457280 < 5632 * this.runTime) 
            {
               this.state = 4;
               this.shownValid = this.validJump;
               this.runFrame = 0;
            }
            break;

         case 3:
            this.flightTicks++;
            // Every sixth tick the bar tilts to the path's slope since the last sample, never
            // above the launch angle; equal heights give 0.
            if (this.flightTicks % 6 == 0) 
            {
               if (this.height == this.lastHeight)
                  this.angle = 0;
               else
                  this.angle = 512 * approxAngle(this.lastHeight - this.height, this.scrollX - this.lastScrollX) / 65536;
               if (this.angle > this.maxAngle)
                  this.angle = this.maxAngle;
               this.lastScrollX = this.scrollX;
               this.lastHeight = this.height;
            }
            this.jumpTimer += i;
            this.jumpSpeed = 12 * (3 * this.speedX * this.jumpTimer >> 10) / 12;
            // The player stays where they launched, so the sprite slides left by the same amount
            // the ground scrolls right.
            this.playerX = 49 - (this.jumpSpeed >> 7);
            this.barX = 53;
            this.scrollX = this.jumpStartScrollX + (this.jumpSpeed >> 7);
            // Height follows a parabola in ms: an upward term from speedY minus 4 * t * t >> 12.
            // The bar height negates it, so rising is negative and moves the bar up the screen.
            this.verticalPos = 12 * ((this.speedY >> 10) * this.jumpTimer - (4 * this.jumpTimer * this.jumpTimer >> 12)) / 12;
            this.height = -this.verticalPos >> 7;
            break;
      }
      // The half-length is 12, so a cosValue of 1024 puts barEndX 12 right of barX and barStartX 12
      // left of it.
      this.barEndX = this.barX + 12 * (SurvivorScreen.cosValue(this.angle) * 24 / 2 >> 10) / 12;
      this.barEndY = 82 + this.height - (SurvivorScreen.sinValue(this.angle) * 24 / 2 >> 10);
      this.barStartX = this.barX - 12 * (SurvivorScreen.cosValue(this.angle) * 24 / 2 >> 10) / 12;
      this.barStartY = 82 + this.height + (SurvivorScreen.sinValue(this.angle) * 24 / 2 >> 10);
      this.barStartY = this.barEndY + 12 * (this.barStartY - this.barEndY) / 12;
      // While aiming, both ends shift so their midpoint sits on 82 + height despite
      // rounding of the two sine terms.
      if (this.state == 2) 
      {
         int shift = 82 + this.height - (this.barStartY + this.barEndY) / 2;
         this.barEndY += shift;
         this.barStartY += shift;
      }
      // Only a flight reaches this: height must be at least 24 plus the bar's half rise, and
      // running or aiming keeps it at 0 or 4.
      if (82 + this.height - (SurvivorScreen.sinValue(this.angle) * 12 >> 10) >= 106) 
      {
         if (this.state == 3) 
         {
            this.barEndY = 106;
            // Flight distance and the run's shortfall from the foul line are both in the run's
            // 1/131072-pixel units, so the score counts the distance past that line; wind 40,
            // angle 0, 1000 ms of flight after a 4000 ms run gives 10776, then 11853 after the
            // 11/10 scaling.
            int score = (3 * this.speedX * this.jumpTimer - (28311552 - 5632 * this.runTime)) / 1000;
            if (score < 0)
               score = 0;
            this.scores[this.player][this.attempt] = 11 * score / 10;
            this.state++;
         }
      }
   }
   
   /**
    * Every 250 ms the frame goes 1, 2, 3 and back to 1; from 0 it starts at 1.
    */
   private void updateRunAnimation(int i) 
   {
      this.animTimer += i;
      if (this.animTimer >= 250) 
      {
         this.runFrame = this.runFrame % 3 + 1;
         this.animTimer = 0;
      }
   }
   
   /**
    * Phase 1 must come first, since phase 2 builds the layer from the tileset that phase 1 loads;
    * load failures are ignored in both.
    */
   public void setPhase(int newState) 
   {
      switch (newState) 
      {
         case 2:
            try 
            {
               SurvivorScreen.loadLevelData(3);
            } 
            catch (IOException ioexception) 
            {
            }
            this.scrollLayer = new ScrollLayer();
            this.scrollLayer.setup(tilesetImage, 12, 12, 12, 15);
            try 
            {
               this.scrollLayer.setTiles(SurvivorScreen.levelData, SurvivorScreen.levelWidth, SurvivorScreen.levelHeight, 8);
            } 
            catch (Exception exception) 
            {
            }
            break;

         case 1:
            this.showMenu();
            try 
            {
               if (tilesetImage == null)
                  tilesetImage = Image.createImage("/tileset.png");
               if (windImage == null)
                  windImage = Image.createImage("/wind.png");
               if (this.gameMode == 0) 
               {
                  for (int i = 0; i < this.playerCount; i++) 
                  {
                     if (this.cardImages[i] == null)
                        this.cardImages[i] = SurvivorScreen.loadCardImage(i, 4);
                  }
               }
               else if (this.cardImages[this.player] == null)
                  this.cardImages[this.player] = SurvivorScreen.loadCardImage(this.player, 4);
            } 
            catch (Exception exception) 
            {
            }
            break;
      }
   }
   
   private void finishAttempt() 
   {
      // A foul or an overrun always records 0 for that attempt.
      if (!this.validJump)
         this.scores[this.player][this.attempt] = 0;
      // Each player has two attempts. The second builds the result menu, and the first resets for
      // another run from the wind state.
      if (this.attempt == 1) 
      {
         this.totals[this.player] = this.scores[this.player][0] + this.scores[this.player][1];
         this.screen.menuPanel.clear();
         if (this.gameMode == 1) 
         {
            // Any rival whose total matches the player's in whole hundreds drops by 100, so 45290
            // against a player's 45230 becomes 45190; entries at -1 never match a nonzero player
            // total.
            for (int i = 0; i < 5; i++) 
            {
               if (this.totals[i] / 100 == this.totals[this.player] / 100 && i != this.player && this.totals[this.player] / 100 != 0)
                  this.totals[i] -= 100;
            }
         }
         this.screen.menuPanel.setText(GameMIDlet.getText(13), null, 0);
         this.screen.menuPanel.setText(GameMIDlet.getText(12), new String[] { "1", this.screen.formatTime(this.scores[this.player][0]) }, 0);
         this.screen.menuPanel.setText(GameMIDlet.getText(12), new String[] { "2", this.screen.formatTime(this.scores[this.player][1]) }, 0);
         this.screen.menuPanel.setText(GameMIDlet.getText(20), new String[] { "" + this.totals[this.player] }, 0);
         // Moves from the result step to the result menu.
         this.state++;
      }
      else 
      {
         this.attempt++;
         this.resetJump();
         this.state = 0;
      }
   }
   
   public void keyPressed(int keyCode, int gameAction) 
   {
      // The intro menu starts the run-up loop and music once navigation accepts the key.
      if (this.state == -1 && this.screen.handleNavigationFlag(keyCode, gameAction)) 
      {
         this.state++;
         MusicPlayer.playTrackLooped(1, -1);
      }
      else if (this.state == 5 && this.screen.handleNavigationFlag(keyCode, gameAction)) 
      {
         // In mode 0 the next player gets a fresh menu; otherwise the event ends.
         if (this.player < this.playerCount - 1 && this.gameMode == 0) 
         {
            this.player++;
            this.showMenu();
         }
         else
            this.active = false;
         MusicPlayer.stopPlayer(true);
      }
      else if (keyCode == 53 || gameAction == 8)
         switch (this.state) 
         {
            case 0:
               this.state++;
               this.runFrame++;
               break;

            case 1:
               this.numberOfShot++;
               this.state++;
               break;

            case 2:
               // Horizontal speed mixes wind with the launch cosine and vertical speed takes only
               // the sine, so at wind 40 and angle 0 speedX is 5520.
               this.speedX = 10 * this.wind + SurvivorScreen.cosValue(this.angle) * 5;
               this.speedY = SurvivorScreen.sinValue(this.angle) * 5;
               this.lastScrollX = this.scrollX;
               this.lastHeight = this.height;
               this.numberOfShot++;
               this.runFrame = 3;
               this.state++;
               // Fixes the launch angle as the ceiling for the tilt during flight.
               this.maxAngle = this.angle;
               this.shownValid = this.validJump;
               break;

            case 4:
               finishAttempt();
               this.resultTimer = 0;
               break;
         }
   }
   
   // Fixed-point approximation of the angle of the vector (x, y).
   private static int approxAngle(int y, int x) 
   {
      long l = 536870912L;
      long absY = Math.abs(y);
      long l2 = 0L;
      // With y 0 the ratio is 2^32 and the result is 0; with x equal to |y| the ratio is 0 and the
      // result is 8192, which the caller turns into 64.
      long result = (l - (l * ((x - absY << 32) / (x + absY)) >> 32) >> 16) + 65536L & 65535L;
      // A falling path mirrors the result: y -1 and x 1 give 360 - 8192 = -7832, which the caller
      // turns into -61.
      if (y < 0)
         return (int) (360L - result);
      return (int)result;
   }
   
   /**
    * Expects setPhase(2) to have built the scroll layer; clearing the static images makes the next
    * setPhase(1) load them again.
    */
   public void releaseResources() 
   {
      windImage = null;
      this.cardImages = null;
      tilesetImage = null;
      this.scrollLayer.release();
   }
}
