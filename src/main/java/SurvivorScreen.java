/*
 * Runs a game screen as a state machine: states 0 to 5 are six mini-games, 7 is a loading state,
 * and the rest are menu, score, camp-event, voting, reveal and ending screens. update, draw,
 * onKeyPressed and commandAction each switch on the current state. Every transition goes through
 * changeState, which enters state 7 so that update can run up to five runStateAction steps for the
 * target, one per tick after the loading screen is painted, while leaveState frees what the old
 * state held. A free mode plays one chosen mini-game for one to five players. A survivor mode
 * plays a seven-round schedule, tracks players in the shared results array, and saves to and
 * resumes from a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends InfoScreen, whose midlet field and lifecycle methods are used through super. It also
 * receives commands from the three selection lists it builds.
 */
public class SurvivorScreen extends InfoScreen implements CommandListener {
   /**
    * Current state number; 7 means a transition is running and nextState holds its target.
    */
   private int state;
   /**
    * How many runStateAction steps of the pending transition have run, 0 up to 5; drawLoading also
    * sizes the progress bar from it.
    */
   private int stateTimer;

   // Set once six survivor rounds have been played: the seventh is the final immunity
   public static boolean finalRound;

   // Counts time since the cursor was reset; input is accepted once it reaches 500
   private static int idleTimer;

   /**
    * Whether a confirm press is accepted. Only drawCursor sets it, once idleTimer has reached 500,
    * and resetCursor clears it. So a screen can only be left after its cursor indicator has been
    * drawn for that long.
    */
   public static boolean canPress;
   /**
    * Set by resetCursor so that the next drawCursor call restarts idleTimer, making the delay
    * count from when the indicator first appears.
    */
   private static boolean firstFrame;

   /**
    * Shared generator behind randomInt, used for the survivor schedule, camp events, votes and the
    * reveal order.
    */
   public static Random random;

   private List challengeList;
   /**
    * Scrollable text inside the frame box; handleNavigation scrolls it and only lets a screen be
    * confirmed once it is at the bottom.
    */
   public TextBox menuPanel;

   static {
      random = new Random();
   }

   /**
    * Scores from the last mini-game, indexed like results; the state 8 screen sorts them, and in
    * survivor mode an entry of -1 is left out of the list.
    */
   private int[] scores;

   private Command backCommand;

   /**
    * Survivor round counter. It is 0 when a run starts and is raised after each challenge: in
    * update for states 1 and 5, and in the state 8 setup otherwise. At 7 the run ends.
    */
   private int round;
   /**
    * Index of the top scorer of the last immunity challenge; the vote cursor refuses to pick this
    * player.
    */
   private int immuneIndex;
   /**
    * Score of the last camp game (state 1 or 5), then changed by the random camp event; above
    * 50000 it grants the reprieve in the vote.
    */
   private int campScore;
   /**
    * Sum of the user's player's scores over the survivor run, copied to bestScore on the end
    * screen.
    */
   private int totalScore;
   /**
    * Face picked in the name choice, 0 to 4, indexing names and the faces strip.
    */
   private int nameIndex;

   private Font smallFont;

   /**
    * 512 fixed-point sine samples covering one full period, peaking near 1024; filled by
    * buildSinTable.
    */
   private static int[] sinTable;

   /**
    * Title font height plus 4; sets the title bar height and the top of the frame box and panels.
    */
   private static int lineHeight;

   /**
    * One-line title shown in the title bar; update scrolls it every 3000 time units on the text
    * screens.
    */
   private TextBox messagePanel;
   /**
    * Time since messagePanel last auto-scrolled.
    */
   private int panelTimer;
   private FishingGame lureFishing;
   private PuzzleScreen spearThrow;

   // Periodic timer for the torch animation
   private int phaseTimer;
   /**
    * Direction, +1 or -1, of the faceIndex ping-pong animation.
    */
   private int faceStep;
   private Image crossImage = null;
   private static Image digitsImage = null;
   private Image facesImage = null;
   private Image arrowsImage = null;
   private Image torchImage = null;
   private Image paperImage = null;
   private Image updownImage = null;
   /**
    * Eight 16 by 16 icons sliced from icons.png, shared by the three selection lists and dropped
    * when a list state is left.
    */
   private Image[] iconImages = null;

   /**
    * Frame of the confirm indicator: 0 while waiting, 1 once input is accepted; drawCursor shifts
    * the image 11 pixels per frame.
    */
   private static int pressState;

   /**
    * Corner decoration drawn by drawHeader; static, so it is loaded once and kept across
    * instances.
    */
   private static Image leavesImage = null;

   private FishingScene logRun;

   private FishingScreen netFishing;
   private PuzzleGame torchMemory;
   private List modeList;
   private List playersList;
   private Font menuFont;
   /**
    * Selected challenge, 0 to 5. It equals the state number of the matching mini-game, so
    * changeState(challenge) starts it.
    */
   private int challenge;

   private RapidsScreen riverRace;

   private Font titleFont;

   // ==== Levels data (all fields static — shared across instances) ====
   public static int levelWidth;
   /**
    * Map height in tiles, read by loadLevelData.
    */
   public static int levelHeight;
   /**
    * levelWidth times levelHeight tile bytes, in file order.
    */
   public static byte[] levelData;

   /**
    * 0 for a free game, 1 for a survivor run; set from the mode list or by loadGame.
    */
   private int gameMode;
   /**
    * Target state of the transition running in state 7.
    */
   private int nextState;
   /**
    * Time since animOffset last advanced; it steps once this passes 50.
    */
   private int animFrame;

   /**
    * Whether a survivor record exists; reported by isSaved.
    */
   private boolean hasSave;

   /**
    * Raised by the exit state 14 and reported by isFinished.
    */
   private boolean finished;
   /**
    * True once the last entry of order has been revealed. The reveal then waits for a confirm, and
    * the torch alternates frames 3 and 4.
    */
   private boolean ended;
   /**
    * Time within the current reveal entry: its paper hides after 1000 and the next entry appears
    * after 2000.
    */
   private int revealTimer;
   /**
    * Position in order of the entry being revealed.
    */
   private int revealIndex;
   /**
    * Whether the paper carrying the current name is drawn.
    */
   private boolean faceVisible;
   /**
    * Time on the end screen; the menu box appears once it reaches 1500.
    */
   private int endTimer;

   /**
    * Per-player status shared with the mini-games: 0 for another player still in, 1 for the user's
    * player, -1 for one voted out. In free mode all entries are 0, and its length is the number of
    * players.
    */
   private int[] results;

   /**
    * Seven-round survivor schedule of challenge indices, built in state 15 and read by round in
    * state 10.
    */
   private int[] shuffledSlots;

   /**
    * Player indices revealed one by one, one per vote, always ending on the player the outcome is
    * about.
    */
   private int[] order;
   /**
    * Whether the user's player holds immunity this round.
    */
   private boolean isImmune;

   /**
    * Set when campScore exceeds 50000; lets a non-immune user go through the vote as if immune.
    */
   private boolean hasReprieve;
   /**
    * Name shown on the paper by drawMessage; set only through setMessage so messageWidth stays
    * matched.
    */
   private String message;

   private int messageWidth;

   // Text colour of the name shown during the reveal
   private int highlightColor;

   /**
    * Lowest and highest index with results 0, bounding the vote cursor.
    */
   private int firstOpen;
   private int lastOpen;
   /**
    * Player index under the vote cursor; moving it only stops on entries with results 0.
    */
   private int cursor;

   /**
    * Five player names, texts 15 to 19, indexed like results and the faces strip.
    */
   private final String[] names;

   /**
    * Outward slide of the choice arrows, 0 to 5 pixels.
    */
   private int animOffset;

   /**
    * Torch animation frame. Frames 0 to 2 ping-pong in one animation, and 3 and 4 alternate in the
    * other. drawTorch shifts the torch image 26 pixels per frame.
    */
   private int faceIndex;
   /**
    * Set in the vote when the user is neither immune nor reprieved; the reveal then leads to the
    * end screen.
    */
   private boolean votedOut;

   /**
    * Player the user voted for.
    */
   private int pickedIndex;

   /**
    * Free mode with exactly one player; enables the replay key and record tracking.
    */
   private boolean singleRound;
   /**
    * Score reported by getBestScore: the winning free-mode score, or the survivor total.
    */
   private int bestScore;

   /**
    * Best single-player score since the challenge list was last opened.
    */
   private int recordScore;

   private boolean newGame;

   /**
    * False until the vote instructions are confirmed; after that the faces and arrows replace the
    * text box.
    */
   private boolean answered;

   // Set by the loading screen once it has been drawn
   public static boolean drawReady = false;

   // ==== Constructor ====
   public SurvivorScreen() {
      // Texts 15 to 19 are fetched once at construction and reused for every later label.
      names = new String[]{
         GameMIDlet.getText(15),
         GameMIDlet.getText(16),
         GameMIDlet.getText(17),
         GameMIDlet.getText(18),
         GameMIDlet.getText(19)
      };
      highlightColor = 0;
      bestScore = 0;
      newGame = true;
   }

   /**
    * Prepares fonts, panels and shared images and starts in state 6, which onTick turns into a
    * resumed or new flow on its first tick.
    */
   public void onShow(Object param) throws Exception {
      super.onShow(param);
      state = 6;
      // Back command shared by the three selection lists.
      backCommand = new Command(midlet.getString(5), Command.BACK, 2);
      buildSinTable();
      try {
         // Each shared image loads only while still null. A failed load is ignored and leaves that
         // image and the ones after it null.
         if (updownImage == null) updownImage = Image.createImage("/updown.png");
         if (digitsImage == null) digitsImage = Image.createImage("/numbers.png");
         if (crossImage == null) crossImage = Image.createImage("/x.png");
         if (leavesImage == null) leavesImage = Image.createImage("/leaves.png");
      } catch (Exception e) {}
      titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      // With a 15-pixel title font, lineHeight is 19, so the frame box starts at 16+19+4 = 39 and
      // the menu panel at 46.
      lineHeight = titleFont.getHeight() + 4;
      smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      int innerDist = 8;
      // The menu panel sits 7 pixels inside the box and stops 11 pixels above the box's bottom
      // margin, leaving room for the cursor at y 161. With lineHeight 19 its height is 176-46-4-11
      // = 115, so it ends at 161.
      int innerY = 16 + lineHeight + 4 + 7;
      int innerW = 115;
      int innerH = 176 - innerY - 0 - 4 - 11;
      menuPanel = new TextBox();
      menuPanel.setBounds(menuFont, innerDist, innerY, innerW, innerH);
      messagePanel = new TextBox();
      int panelHeight = titleFont.getHeight() + 4;
      // Centres the message panel in the title bar that starts at y 14. With lineHeight 19 and
      // panelHeight 19, it sits at 14+9-9 = 14.
      messagePanel.setBounds(titleFont, 0, 14 + lineHeight / 2 - panelHeight / 2, 132, panelHeight);
      finished = false;
      newGame = true;
      firstFrame = true;
      canPress = false;
      finalRound = false;
      idleTimer = 0;
      pressState = 0;
      // Opening with create set to false throws when the store is missing, which counts as no
      // save; an existing store with no records also gives false.
      try {
         RecordStore rs = RecordStore.openRecordStore("Survivor", false);
         if (rs.getNumRecords() > 0) {
            hasSave = true;
         } else {
            hasSave = false;
         }
         rs.closeRecordStore();
      } catch (RecordStoreException e) {
         hasSave = false;
      }
   }

   public int getBestScore() {
      return bestScore;
   }

   /**
    * Survivor runs map to 0 and free games to challenge + 1.
    */
   public int getChallengeIndex() {
      // Values outside 0 to 5 match no case and return 0.
      int challengeIndex = 0;
      if (gameMode == 1) {
         challengeIndex = 0;
      } else {
         switch (challenge) {
            case 0: challengeIndex = 1; break;
            case 1: challengeIndex = 2; break;
            case 2: challengeIndex = 3; break;
            case 3: challengeIndex = 4; break;
            case 4: challengeIndex = 5; break;
            case 5: challengeIndex = 6; break;
         }
      }
      return challengeIndex;
   }

   private String roundText;

   public String getRoundText() {
      return roundText;
   }

   /**
    * Builds the winner line from text 77 by replacing its first %U with a one-based player number:
    * param 2 gives 3.
    */
   public void buildRoundText(int param) {
      roundText = GameMIDlet.getText(77);
      roundText = replaceToken(roundText, "%U", new Integer(param + 1).toString());
   }

   // Replaces the first occurrence of token
   private static String replaceToken(String str, String token, String replacement) {
      // Example: str a%Ub with token %U and replacement 3 gives a3b; without the token, str is
      // returned unchanged.
      int token_index = str.indexOf(token);
      return (token_index >= 0) ? str.substring(0, token_index) + replacement + str.substring(token_index + token.length()) : str;
   }

   // ======== onKeyPressed — per-state dispatch ========
   public synchronized void onKeyPressed(int keyCode, int gameAction) {
      switch (state) {
         case 0:
            logRun.handleInput(keyCode, gameAction);
            break;
         case 1:
            lureFishing.keyPressed(keyCode, gameAction);
            break;
         case 2:
            riverRace.keyPressed(keyCode, gameAction);
            break;
         case 3:
            torchMemory.onKey(keyCode, gameAction);
            break;
         case 4:
            spearThrow.keyPressed(keyCode, gameAction);
            break;
         case 5:
            netFishing.keyPressed(keyCode, gameAction);
            break;
         case 8:
            // Free mode leaves for the exit state 14. With one player, key 0 replays the same
            // challenge, since the challenge index is its mini-game state.
            if (gameMode == 0) {
               handleNavigation(keyCode, gameAction, 14);
               if (singleRound && canPress && keyCode == 48) {
                  changeState(challenge);
                  resetCursor();
               }
            } else if (round == 7) {
               handleNavigation(keyCode, gameAction, 20);
            } else {
               handleNavigation(keyCode, gameAction, 18);
            }
            break;
         case 9:
            // Name choice: 6 or RIGHT and 4 or LEFT move nameIndex within 0 to 4 and update the
            // label.
            if ((keyCode == 54) || (gameAction == 5)) {
               if (nameIndex < 4) {
                  nameIndex++;
                  setMessage(names[nameIndex]);
               }
            }
            if ((keyCode == 52) || (gameAction == 2)) {
               if (nameIndex > 0) {
                  nameIndex--;
                  setMessage(names[nameIndex]);
               }
            }
            // Confirm marks the chosen face as the user's player (results 1), stops the music and
            // shows the tribe screen.
            if (keyCode == 53 || gameAction == 8 || keyCode == 56 || gameAction == 6) {
               if (canPress) {
                  MusicPlayer.stopPlayer(true);
                  results[nameIndex] = 1;
                  changeState(16);
                  resetCursor();
               }
            }
            break;
         case 10:
            // Challenge intro: once the text is read, confirm starts the mini-game whose state
            // number is the challenge index.
            handleNavigation(keyCode, gameAction, challenge);
            break;
         case 15:
            handleNavigation(keyCode, gameAction, 9);
            break;
         case 16:
            // The tribe screen has no scrolling text, so confirm only needs canPress and leads to
            // the next challenge intro.
            if (canPress && (keyCode == 53 || gameAction == 8 || keyCode == 56 || gameAction == 6)) {
               changeState(10);
               resetCursor();
            }
            break;
         case 17:
            handleNavigation(keyCode, gameAction, 10);
            break;
         case 18:
            // First phase: the instructions scroll, and the confirm that handleNavigationFlag
            // accepts switches to picking a face, starting at cursor firstOpen.
            if (!answered) {
               if (handleNavigationFlag(keyCode, gameAction)) {
                  answered = true;
                  messagePanel.clear();
                  if (cursor == immuneIndex) {
                     messagePanel.setText(GameMIDlet.getText(26), null, 0);
                  } else {
                     messagePanel.setText(GameMIDlet.getText(9), null, 0);
                  }
                  setMessage(names[cursor]);
               }
            } else {
               // Moving right skips players whose results are not 0; lastOpen has results 0, so
               // the loop stops there at the latest.
               if ((keyCode == 54) || (gameAction == 5)) {
                  if (cursor < lastOpen) {
                     boolean move = false;
                     while (!move) {
                        cursor++;
                        if (results[cursor] == 0) {
                           move = true;
                        }
                     }
                     messagePanel.clear();
                     if (cursor == immuneIndex) {
                        messagePanel.setText(GameMIDlet.getText(26), null, 0);
                     } else {
                        messagePanel.setText(GameMIDlet.getText(9), null, 0);
                     }
                     setMessage(names[cursor]);
                  }
               }
               if ((keyCode == 52) || (gameAction == 2)) {
                  // Leftward counterpart, bounded the same way by firstOpen.
                  if (cursor > firstOpen) {
                     boolean move = false;
                     while (!move) {
                        cursor--;
                        if (results[cursor] == 0) {
                           move = true;
                        }
                     }
                     messagePanel.clear();
                     if (cursor == immuneIndex) {
                        messagePanel.setText(GameMIDlet.getText(26), null, 0);
                     } else {
                        messagePanel.setText(GameMIDlet.getText(9), null, 0);
                     }
                     setMessage(names[cursor]);
                  }
               }
               if (keyCode == 53 || gameAction == 8 || keyCode == 56 || gameAction == 6) {
                  // The immune player cannot be picked for elimination; only another open player
                  // leads on to the reveal.
                  if (cursor >= firstOpen && cursor <= lastOpen) {
                     if (cursor != immuneIndex && canPress) {
                        pickedIndex = cursor;
                        resetCursor();
                        changeState(19);
                     }
                  }
               }
            }
            break;
         case 19:
            if (canPress) {
               if (keyCode == 53 || gameAction == 8 || keyCode == 56 || gameAction == 6) {
                  // After the reveal, a voted-out user goes to the end screen; otherwise the tribe
                  // screen shows who is left.
                  if (votedOut) {
                     changeState(20);
                  } else {
                     changeState(16);
                  }
                  resetCursor();
               }
            }
            break;
         case 20:
            handleNavigation(keyCode, gameAction, 14);
            break;
      }
   }

   public synchronized void onKeyRepeated(int keyCode, int gameAction) {
      // Repeat events reach the games in states 2 and 5 as keyReleased calls; onTick calls their
      // clearKeys every tick.
      if (state == 2) riverRace.keyReleased(keyCode, gameAction);
      if (state == 5) netFishing.keyReleased(keyCode, gameAction);
   }

   // Scrolls the menu panel; once at the bottom, confirming moves to the given state
   private void handleNavigation(int keyCode, int gameAction, int state) {
      if (keyCode == 53 || gameAction == 8 || keyCode == 56 || gameAction == 6) {
         if (!menuPanel.isAtBottom()) {
            menuPanel.scrollDown();
         } else {
            // canPress stops a confirm from leaving the screen until the cursor indicator has
            // waited out its delay.
            if (canPress) {
               resetCursor();
               changeState(state);
            }
         }
      }
      if (keyCode == 50 || gameAction == 1) {
         if (!menuPanel.isAtTop()) {
            menuPanel.scrollUp();
         }
      }
   }

   /**
    * Same scrolling as handleNavigation, but reports an accepted confirm to the caller instead of
    * changing state. The cursor is already reset when it returns true.
    */
   public boolean handleNavigationFlag(int keyCode, int gameAction) {
      if (keyCode == 53 || gameAction == 8 || keyCode == 56 || gameAction == 6) {
         if (!menuPanel.isAtBottom()) {
            menuPanel.scrollDown();
         } else {
            if (canPress) {
               resetCursor();
               return true;
            }
         }
      }
      if (keyCode == 50 || gameAction == 1) {
         if (!menuPanel.isAtTop()) {
            menuPanel.scrollUp();
         }
      }
      return false;
   }

   /**
    * Frees what the departing state held. Each mini-game is released and nulled, so a fresh
    * instance is built on its next visit. Each list state drops its icons and list and makes this
    * canvas current again.
    */
   private void leaveState(int state) {
      switch (state) {
         case 0:
            logRun.release();
            logRun = null;
            break;
         case 1:
            lureFishing.releaseResources();
            lureFishing = null;
            break;
         case 2:
            riverRace.release();
            riverRace = null;
            break;
         case 3:
            torchMemory.releaseImages();
            torchMemory = null;
            break;
         case 4:
            spearThrow.releaseResources();
            spearThrow = null;
            break;
         case 5:
            netFishing.releaseResources();
            netFishing = null;
            break;
         case 11:
            iconImages = null;
            modeList = null;
            show();
            break;
         case 12:
            iconImages = null;
            playersList = null;
            show();
            break;
         case 13:
            iconImages = null;
            challengeList = null;
            show();
            break;
         case 16:
            facesImage = null;
            break;
         case 18:
            arrowsImage = null;
            facesImage = null;
            paperImage = null;
            torchImage = null;
         case 19:
            arrowsImage = null;
            facesImage = null;
            paperImage = null;
            torchImage = null;
            order = null;
            break;
         // Leaving the end screen drops the run's schedule and results; a new run rebuilds them in
         // states 15 and 9.
         case 20:
            torchImage = null;
            shuffledSlots = null;
            results = null;
            break;
         case 9:
            arrowsImage = null;
            facesImage = null;
            paperImage = null;
            break;
         default:
            break;
      }
   }

   // Enters the loading state (7), which then steps through the target state's actions
   private void changeState(int to_state) {
      int prev_state = state;
      state = 7;
      // Clearing drawReady holds back every setup step until drawLoading has painted the loading
      // screen.
      drawReady = false;
      stateTimer = 0;
      nextState = to_state;
      // The start state 6 holds nothing, so leaving it needs no cleanup.
      if (prev_state != 6) {
         leaveState(prev_state);
      }
   }

   /**
    * Runs setup step index, 0 to 4, of the state being entered. Spreading the work over steps lets
    * a loading frame be painted between them. No state acts on step 0.
    */
   private void runStateAction(int state, int index) {
      if (state == 11) {
         switch (index) {
            case 1:
               // Cuts icons.png into eight 16 by 16 tiles stacked vertically. Tile j is drawn at y
               // -16j onto a mutable image and then copied to an immutable one for the list. Any
               // failure is ignored.
               if (iconImages == null) {
                  try {
                     iconImages = new Image[8];
                     Image[] allIcons = new Image[8];
                     Image combined = Image.createImage("/icons.png");
                     for (int j = 0; j < iconImages.length; j++) {
                        allIcons[j] = Image.createImage(16, 16);
                        allIcons[j].getGraphics().drawImage(combined, 0, -j * 16, Graphics.TOP | Graphics.LEFT);
                        iconImages[j] = Image.createImage(allIcons[j]);
                     }
                     allIcons = null;
                     combined = null;
                  } catch (Exception e) {}
               }
               break;
            case 2:
               modeList = new List(GameMIDlet.getText(49), List.IMPLICIT);
               for (int j = 0; j < 2; j++) {
                  // Two mode entries, texts 50 and 51 with icons 0 and 1; their indices become
                  // gameMode 0 and 1 in commandAction.
                  modeList.append(GameMIDlet.getText(50 + j), iconImages[j]);
               }
               modeList.addCommand(backCommand);
               modeList.setCommandListener(this);
               break;
            case 4:
               Display.getDisplay(midlet).setCurrent(modeList);
               // Music track 12 starts looping when the mode list is shown.
               MusicPlayer.playTrackLooped(12, -1);
               break;
         }
      }
      if (state == 12) {
         switch (index) {
            case 1:
               try {
                  if (iconImages == null) {
                     iconImages = new Image[8];
                     Image[] allIcons = new Image[8];
                     Image combined = Image.createImage("/icons.png");
                     for (int j = 0; j < iconImages.length; j++) {
                        allIcons[j] = Image.createImage(16, 16);
                        allIcons[j].getGraphics().drawImage(combined, 0, -j * 16, Graphics.TOP | Graphics.LEFT);
                        iconImages[j] = Image.createImage(allIcons[j]);
                     }
                     allIcons = null;
                     combined = null;
                  }
               } catch (Exception e) {}
               break;
            case 2:
               playersList = new List(GameMIDlet.getText(52), List.IMPLICIT);
               for (int j = 0; j < 5; j++) {
                  // Five entries for one to five players, all with icon 0; commandAction sizes
                  // results as the selected index plus one.
                  playersList.append(GameMIDlet.getText(53 + j), iconImages[0]);
               }
               playersList.addCommand(backCommand);
               playersList.setCommandListener(this);
               break;
            case 4:
               Display.getDisplay(midlet).setCurrent(playersList);
               break;
         }
      }
      if (state == 13) {
         switch (index) {
            case 1:
               try {
                  if (iconImages == null) {
                     iconImages = new Image[8];
                     Image[] allIcons = new Image[8];
                     Image combined = Image.createImage("/icons.png");
                     for (int j = 0; j < iconImages.length; j++) {
                        allIcons[j] = Image.createImage(16, 16);
                        allIcons[j].getGraphics().drawImage(combined, 0, -j * 16, Graphics.TOP | Graphics.LEFT);
                        iconImages[j] = Image.createImage(allIcons[j]);
                     }
                     allIcons = null;
                     combined = null;
                  }
               } catch (Exception e) {}
               break;
            case 2:
               challengeList = new List(GameMIDlet.getText(58), List.IMPLICIT);
               for (int j = 0; j < 6; j++) {
                  // Six challenge entries, texts 59 to 64 with icons 2 to 7; the selected index
                  // becomes challenge.
                  challengeList.append(GameMIDlet.getText(59 + j), iconImages[j + 2]);
               }
               challengeList.addCommand(backCommand);
               challengeList.setCommandListener(this);
               break;
            case 3:
               // A new challenge selection restarts the single-player record.
               recordScore = 0;
               break;
            case 4:
               Display.getDisplay(midlet).setCurrent(challengeList);
               break;
         }
      }
      if (state == 0) {
         switch (index) {
            case 1:
               // Each mini-game is set up the same way. Steps: garbage collect; construct the game
               // and pass it the mode, the shared results array, this screen and the midlet; let
               // it load over steps 1 to 3; begin its round on step 4.
               System.gc();
               logRun = new FishingScene();
               logRun.setup(gameMode, results, this, midlet);
               logRun.setPhase(index);
               break;
            case 2:
               logRun.setPhase(index);
               break;
            case 3:
               logRun.setPhase(index);
               break;
            case 4:
               logRun.beginRound();
               break;
         }
      }
      if (state == 4) {
         switch (index) {
            case 1:
               System.gc();
               spearThrow = new PuzzleScreen();
               spearThrow.setup(gameMode, results, this, midlet);
               spearThrow.setPhase(index);
               break;
            case 2:
               spearThrow.setPhase(index);
               break;
            case 3:
               spearThrow.setPhase(index);
               break;
            case 4:
               spearThrow.beginRound();
               break;
         }
      }
      if (state == 1) {
         switch (index) {
            case 1:
               System.gc();
               lureFishing = new FishingGame();
               lureFishing.setup(gameMode, results, this, midlet);
               lureFishing.loadPhase(index);
               break;
            case 2:
               lureFishing.loadPhase(index);
               break;
            case 3:
               lureFishing.loadPhase(index);
               break;
            case 4:
               lureFishing.beginRound();
               break;
         }
      }
      if (state == 5) {
         switch (index) {
            case 1:
               System.gc();
               netFishing = new FishingScreen();
               netFishing.init(gameMode, results, this, midlet);
               netFishing.setState(index);
               break;
            case 2:
               netFishing.setState(index);
               break;
            case 3:
               netFishing.setState(index);
               break;
            case 4:
               netFishing.beginRound();
               break;
         }
      }
      if (state == 3) {
         switch (index) {
            case 1:
               System.gc();
               torchMemory = new PuzzleGame();
               torchMemory.setup(gameMode, results, this, midlet);
               torchMemory.onStateChange(index);
               break;
            case 2:
               torchMemory.onStateChange(index);
               break;
            case 3:
               torchMemory.onStateChange(index);
               break;
            case 4:
               torchMemory.beginRound();
               break;
         }
      }
      if (state == 2) {
         switch (index) {
            case 1:
               System.gc();
               riverRace = new RapidsScreen();
               riverRace.setup(gameMode, results, this, midlet);
               riverRace.setPhase(index);
               break;
            case 2:
               riverRace.setPhase(index);
               break;
            case 3:
               riverRace.setPhase(index);
               break;
            case 4:
               riverRace.beginRound();
               break;
         }
      }
      if (state == 15) {
         switch (index) {
            case 1:
               // A new survivor run clears the immunity, reprieve and voted-out flags.
               isImmune = false;
               hasReprieve = false;
               votedOut = false;
               menuPanel.clear();
               menuPanel.setText(GameMIDlet.getText(47), new String[]{GameMIDlet.getText(79), GameMIDlet.getText(83)}, 0);
               messagePanel.clear();
               messagePanel.setText(GameMIDlet.getText(2), null, 0);
               break;
            case 2:
               // Builds the seven-round schedule. Slots 0, 2 and 4 alternate the camp games 1 and
               // 5 in random order, and slot 5 or slot 6 gets challenge 0. Challenges 2, 3 and 4
               // then fill the three free slots front to back.
               shuffledSlots = new int[7];
               round = 0;
               for (int j = 0; j < shuffledSlots.length; j++) {
                  shuffledSlots[j] = -1;
               }
               if (randomInt(2) == 0) {
                  shuffledSlots[0] = 5;
                  shuffledSlots[2] = 1;
                  shuffledSlots[4] = 5;
               } else {
                  shuffledSlots[0] = 1;
                  shuffledSlots[2] = 5;
                  shuffledSlots[4] = 1;
               }
               if (randomInt(2) == 0) {
                  shuffledSlots[5] = 0;
               } else {
                  shuffledSlots[6] = 0;
               }
               int[] remainingSlots = new int[]{2, 3, 4};
               for (int j = 0; j < remainingSlots.length; j++) {
                  boolean placed = false;
                  // Each pass walks the remaining values circularly, counting steps in gapCount.
                  // It takes the first unused value found once the count exceeds gap (0 to 5).
                  // Example: with none used and gap 4, the walk reaches index 2 at count 5, so
                  // value 4 goes to the first free slot, slot 1.
                  int gap = randomInt(6);
                  int gapCount = 0;
                  int i = 0;
                  while (!placed) {
                     if (gapCount > gap && remainingSlots[i] != -1) {
                        boolean assigned = false;
                        int slot = 0;
                        while (!assigned) {
                           if (shuffledSlots[slot] == -1) {
                              shuffledSlots[slot] = remainingSlots[i];
                              remainingSlots[i] = -1;
                              assigned = true;
                              placed = true;
                           }
                           slot++;
                        }
                     }
                     gapCount++;
                     i++;
                     if (i >= remainingSlots.length) i = 0;
                  }
               }
               break;
            case 4:
               // Starting a new run removes any older save.
               deleteSave();
               break;
         }
      }
      if (state == 10) {
         switch (index) {
            case 1:
               messagePanel.clear();
               // Survivor takes the challenge from the schedule; free mode keeps the one chosen in
               // the list.
               if (gameMode == 1) {
                  challenge = shuffledSlots[round];
               }
               if (gameMode == 1) {
                  // Header text: 1 for the camp games, 74 for the final immunity, 0 for other
                  // survivor challenges, and 2 in free mode.
                  if (challenge == 1 || challenge == 5) {
                     messagePanel.setText(GameMIDlet.getText(1), null, 0);
                  } else if (finalRound) {
                     messagePanel.setText(GameMIDlet.getText(74), null, 0);
                  } else {
                     messagePanel.setText(GameMIDlet.getText(0), null, 0);
                  }
               } else {
                  messagePanel.setText(GameMIDlet.getText(2), null, 0);
               }
               menuPanel.clear();
               // Challenge-specific instructions. Challenges 1 and 4 fill three placeholders with
               // text 79, and challenge 0 fills one.
               if (challenge == 0) {
                  menuPanel.setText(GameMIDlet.getText(25), new String[]{GameMIDlet.getText(79)}, 0);
               } else if (challenge == 1) {
                  menuPanel.setText(GameMIDlet.getText(29), new String[]{GameMIDlet.getText(79), GameMIDlet.getText(79), GameMIDlet.getText(79)}, 0);
               } else if (challenge == 2) {
                  menuPanel.setText(GameMIDlet.getText(30), null, 0);
               } else if (challenge == 3) {
                  menuPanel.setText(GameMIDlet.getText(31), null, 0);
               } else if (challenge == 4) {
                  menuPanel.setText(GameMIDlet.getText(32), new String[]{GameMIDlet.getText(79), GameMIDlet.getText(79), GameMIDlet.getText(79)}, 0);
               } else {
                  menuPanel.setText(GameMIDlet.getText(33), null, 0);
               }
               break;
         }
      }
      if (state == 8) {
         switch (index) {
            case 1:
               messagePanel.clear();
               messagePanel.setText(GameMIDlet.getText(3), null, 0);
               menuPanel.clear();
               // Pairs each score with its player index and bubble-sorts the pairs, highest score
               // first. A swap needs a strictly higher score, so ties keep index order and the
               // lower index wins.
               int[][] sortedScores = new int[scores.length][2];
               int roundIdx = 0;
               for (int j = 0; j < scores.length; j++) {
                  sortedScores[j][0] = scores[j];
                  sortedScores[j][1] = j;
                  // Survivor: the user's player's score adds to totalScore, and its index is kept
                  // to draw that row in colour 2.
                  if (gameMode == 1 && results[j] == 1) {
                     totalScore += scores[j];
                     roundIdx = j;
                  }
               }
               for (int i = 0; i < scores.length; i++) {
                  for (int j = 0; j < scores.length - 1; j++) {
                     if (sortedScores[j + 1][0] > sortedScores[j][0]) {
                        int tmp = sortedScores[j][0];
                        int tmp2 = sortedScores[j][1];
                        sortedScores[j][0] = sortedScores[j + 1][0];
                        sortedScores[j][1] = sortedScores[j + 1][1];
                        sortedScores[j + 1][0] = tmp;
                        sortedScores[j + 1][1] = tmp2;
                     }
                  }
               }
               if (gameMode == 0) {
                  // Free mode: the top score becomes bestScore, the winner text names its player,
                  // and every score is listed with its one-based player number.
                  bestScore = sortedScores[0][0];
                  buildRoundText(sortedScores[0][1]);
                  for (int j = 0; j < scores.length; j++) {
                     menuPanel.setText(GameMIDlet.getText(34) + Integer.toString(sortedScores[j][0]), new String[]{Integer.toString(sortedScores[j][1] + 1)}, 0);
                  }
                  singleRound = false;
                  // With one player, recordScore and bestScore both end at the higher of the new
                  // score and the record, and an extra line mentions the replay option.
                  if (scores.length == 1) {
                     singleRound = true;
                     if (bestScore < recordScore) {
                        bestScore = recordScore;
                     } else {
                        recordScore = bestScore;
                     }
                     menuPanel.addLine("", 0);
                     menuPanel.setText(GameMIDlet.getText(80), new String[]{GameMIDlet.getText(81), GameMIDlet.getText(79)}, 0);
                  }
               } else {
                  // In survivor mode the top scorer wins immunity; isImmune is set when that is the
                  // user's own player.
                  immuneIndex = sortedScores[0][1];
                  if (results[immuneIndex] == 1) {
                     isImmune = true;
                  } else {
                     isImmune = false;
                  }
                  for (int j = 0; j < scores.length; j++) {
                     int color = 0;
                     if (sortedScores[j][1] == roundIdx) color = 2;
                     // Scores of -1 are skipped. Challenges 0 and 2 get an s suffix, challenge 4
                     // an m suffix, and the others none; all pass through formatTime.
                     if (sortedScores[j][0] != -1) {
                        if (challenge == 0 || challenge == 2) {
                           menuPanel.setText(names[sortedScores[j][1]] + " :" + formatTime(sortedScores[j][0]) + "s", null, color);
                        } else if (challenge == 4) {
                           menuPanel.setText(names[sortedScores[j][1]] + " :" + formatTime(sortedScores[j][0]) + "m", null, color);
                        } else {
                           menuPanel.setText(names[sortedScores[j][1]] + " :" + formatTime(sortedScores[j][0]), null, color);
                        }
                     }
                  }
                  menuPanel.addLine("", 0);
                  // Closing line: another player's immunity uses text 21, or 73 in the final. The
                  // user's own immunity uses text 23, or 22 in the final.
                  if (!isImmune) {
                     if (!finalRound) {
                        menuPanel.setText(GameMIDlet.getText(21), new String[]{names[immuneIndex]}, 2);
                     } else {
                        menuPanel.setText(GameMIDlet.getText(73), new String[]{names[immuneIndex]}, 2);
                     }
                  } else {
                     if (!finalRound) {
                        menuPanel.setText(GameMIDlet.getText(23), null, 2);
                     } else {
                        menuPanel.setText(GameMIDlet.getText(22), null, 2);
                     }
                  }
                  round += 1;
                  // From the sixth round on, the messages speak of the final immunity.
                  if (round >= 6) {
                     finalRound = true;
                  } else {
                     finalRound = false;
                  }
               }
               break;
            case 3:
               // Survivor saves stage 1 so a resumed run opens at the vote; once seven rounds are
               // done, the save is removed instead.
               if (gameMode == 1) {
                  if (round < 7) {
                     saveGame(1);
                  } else {
                     deleteSave();
                  }
               }
               break;
         }
      }
      if (state == 17) {
         switch (index) {
            case 1:
               messagePanel.clear();
               messagePanel.setText(GameMIDlet.getText(4), null, 0);
               menuPanel.clear();
               // Random event that changes the camp score, which is later checked against 50000
               // in the reveal.
               switch (randomInt(9)) {
                  case 0:
                     menuPanel.setText(GameMIDlet.getText(38), null, 0);
                     campScore += 5000;
                     break;
                  case 1:
                     // pickNames fills the text's placeholders with names of other players still
                     // in.
                     menuPanel.setText(GameMIDlet.getText(39), pickNames(2), 0);
                     campScore += 20000;
                     break;
                  case 2:
                     menuPanel.setText(GameMIDlet.getText(40), pickNames(1), 0);
                     campScore += 10000;
                     break;
                  case 3:
                     menuPanel.setText(GameMIDlet.getText(41), pickNames(1), 0);
                     campScore -= 15000;
                     break;
                  case 4:
                     menuPanel.setText(GameMIDlet.getText(42), null, 0);
                     // Adds a third of the current score, rounded toward zero: 30000 becomes
                     // 40000.
                     campScore += (campScore / 3);
                     break;
                  case 5:
                     menuPanel.setText(GameMIDlet.getText(43), null, 0);
                     campScore += 5000;
                     break;
                  case 6:
                     menuPanel.setText(GameMIDlet.getText(44), null, 0);
                     campScore -= 5000;
                     break;
                  case 7:
                     menuPanel.setText(GameMIDlet.getText(45), null, 0);
                     campScore += 10000;
                     break;
                  case 8:
                     menuPanel.setText(GameMIDlet.getText(46), null, 0);
                     campScore -= 10000;
                     break;
               }
               break;
            case 3:
               // Saves stage 0 so a resumed run opens at the next challenge intro.
               saveGame(0);
               break;
         }
      }
      if (state == 9) {
         switch (index) {
            case 1:
               messagePanel.clear();
               messagePanel.setText(GameMIDlet.getText(5), null, 0);
               try {
                  if (arrowsImage == null) {
                     arrowsImage = Image.createImage("/arrows.png");
                  }
                  if (facesImage == null) {
                     facesImage = Image.createImage("/faces.png");
                  }
                  if (paperImage == null) {
                     paperImage = Image.createImage("/paper.png");
                  }
               } catch (Exception e) {}
               break;
            case 2:
               nameIndex = 0;
               setMessage(names[nameIndex]);
               break;
            case 3:
               // A fresh five-player results array, all 0; the name choice then marks one entry 1.
               results = new int[5];
               for (int j = 0; j < results.length; j++) {
                  results[j] = 0;
               }
               break;
            case 4:
               animFrame = 0;
               animOffset = 0;
               break;
         }
      }
      if (state == 16) {
         switch (index) {
            case 1:
               messagePanel.clear();
               messagePanel.setText(GameMIDlet.getText(7), null, 0);
               break;
            case 2:
               try {
                  if (facesImage == null) {
                     facesImage = Image.createImage("/faces.png");
                  }
               } catch (Exception e) {}
               break;
         }
      }
      if (state == 18) {
         switch (index) {
            case 1:
               menuPanel.clear();
               menuPanel.setText(GameMIDlet.getText(72), null, 0);
               messagePanel.clear();
               messagePanel.setText(GameMIDlet.getText(6), null, 0);
               try {
                  if (arrowsImage == null) {
                     arrowsImage = Image.createImage("/arrows.png");
                  }
                  if (facesImage == null) {
                     facesImage = Image.createImage("/faces.png");
                  }
                  if (paperImage == null) {
                     paperImage = Image.createImage("/paper.png");
                  }
                  if (torchImage == null) {
                     torchImage = Image.createImage("/torch.png");
                  }
               } catch (Exception e) {}
               break;
            case 2:
               // Finds the lowest and highest index of another player still in; with none, both
               // stay 0.
               firstOpen = 0;
               lastOpen = 0;
               boolean firstFound = false;
               for (int j = 0; j < results.length; j++) {
                  if (results[j] == 0) {
                     lastOpen = j;
                     if (!firstFound) {
                        firstFound = true;
                        firstOpen = j;
                     }
                  }
               }
               cursor = firstOpen;
               break;
            case 4:
               animFrame = 0;
               animOffset = 0;
               faceIndex = 0;
               phaseTimer = 0;
               faceStep = 1;
               // The vote opens on its instruction text, with the torch animation starting at
               // frame 0 and rising.
               answered = false;
               break;
         }
      }
      if (state == 19) {
         switch (index) {
            case 1:
               messagePanel.clear();
               messagePanel.setText(GameMIDlet.getText(27), null, 0);
               try {
                  if (arrowsImage == null) {
                     arrowsImage = Image.createImage("/arrows.png");
                  }
                  if (facesImage == null) {
                     facesImage = Image.createImage("/faces.png");
                  }
                  if (paperImage == null) {
                     paperImage = Image.createImage("/paper.png");
                  }
                  if (torchImage == null) {
                     torchImage = Image.createImage("/torch.png");
                  }
               } catch (Exception e) {}
               break;
            case 2:
               hasReprieve = false;
               // A camp score over 50000 lets a user who lost immunity go on as if immune.
               if (campScore > 50000) hasReprieve = true;
               votedOut = false;
               // remainingCount counts every player still in, the user included; lastOne ends as
               // the index of the user's player.
               int remainingCount = 0;
               int lastOne = 0;
               for (int j = 0; j < results.length; j++) {
                  if (results[j] == 0) {
                     remainingCount++;
                  } else if (results[j] == 1) {
                     lastOne = j;
                     remainingCount++;
                  }
               }
               // Immunity is recomputed from immuneIndex, so it also holds after resuming from a
               // save.
               if (results[immuneIndex] == 1) {
                  isImmune = true;
               } else {
                  isImmune = false;
               }
               if (isImmune || hasReprieve) {
                  int[] openFaces;
                  if (isImmune) {
                     // The open players vote, except the immune one; if the user is not immune,
                     // the user's own player also does not vote.
                     openFaces = new int[remainingCount - 1];
                  } else {
                     openFaces = new int[remainingCount - 2];
                  }
                  // Collects the other players still in, leaving out the immune one.
                  int openCount = 0;
                  int[] weightsRaw = new int[results.length];
                  // The user's own vote counts first, on pickedIndex; weightsRaw holds the votes
                  // per player index.
                  weightsRaw[pickedIndex]++;
                  for (int j = 0; j < results.length; j++) {
                     if (results[j] == 0 && j != immuneIndex) {
                        openFaces[openCount] = j;
                        openCount++;
                     }
                  }
                  // Casts remainingCount - 1 more votes, each drawing key from 0 to
                  // openFaces.length - 2. A key equal to the loop counter moves to 0 if above 1,
                  // else to the last entry. With a single open face, such a vote goes to the
                  // user's player instead. Example: three open faces, counter 1 and key 1 give key
                  // 2.
                  for (int j = 0; j < remainingCount - 1; j++) {
                     boolean apply = true;
                     int key = randomInt(openFaces.length - 1);
                     if (key == j) {
                        if (openFaces.length > 1) {
                           if (key > 1) {
                              key = 0;
                           } else {
                              key = openFaces.length - 1;
                           }
                        } else {
                           apply = false;
                           weightsRaw[lastOne]++;
                        }
                     }
                     if (apply) {
                        weightsRaw[openFaces[key]]++;
                     }
                  }
                  // Sorts player indices by vote count, highest first, with ties left in index
                  // order.
                  int[][] weights = new int[results.length][2];
                  for (int j = 0; j < results.length; j++) {
                     weights[j][0] = j;
                     weights[j][1] = weightsRaw[j];
                  }
                  for (int j = 0; j < results.length; j++) {
                     for (int jj = 0; jj < results.length - 1; jj++) {
                        if (weights[jj + 1][1] > weights[jj][1]) {
                           int tmp = weights[jj][0];
                           int tmp2 = weights[jj][1];
                           weights[jj][0] = weights[jj + 1][0];
                           weights[jj][1] = weights[jj + 1][1];
                           weights[jj + 1][0] = tmp;
                           weights[jj + 1][1] = tmp2;
                        }
                     }
                  }
                  // Breaks a tie at the top. In round 4 the runner-up loses a vote, and the first
                  // later entry that is another player still in and not immune gains one. If there
                  // is none, the user's player gains one. In other rounds the leader gains a vote
                  // and the runner-up loses one.
                  if (weights[0][1] == weights[1][1]) {
                     if (round == 4) {
                        weights[1][1] -= 1;
                        boolean boosted = false;
                        for (int j = 2; j < results.length; j++) {
                           if (!boosted && results[weights[j][0]] == 0 && weights[j][0] != immuneIndex) {
                              boosted = true;
                              weights[j][1] += 1;
                           }
                        }
                        if (!boosted) {
                           for (int j = 0; j < results.length; j++) {
                              if (results[weights[j][0]] == 1) {
                                 weights[j][1] += 1;
                              }
                           }
                        }
                     } else {
                        weights[0][1] += 1;
                        weights[1][1] -= 1;
                     }
                  }
                  // The first entry after sorting and tie-breaking is voted out.
                  results[weights[0][0]] = -1;
                  // With all five players in, order has 4 entries when the leader holds 4 votes,
                  // otherwise 5; with fewer players in, it has remainingCount.
                  if (remainingCount == 5) {
                     if (weights[0][1] == 4) {
                        order = new int[4];
                     } else {
                        order = new int[5];
                     }
                  } else {
                     order = new int[remainingCount];
                  }
                  // Fills order from the least-voted end upward, one entry per vote, stopping when
                  // full, so the reveal ends on the eliminated player. Example: 3 votes for player
                  // 2, 1 for player 3 and length 4 give 3, 2, 2, 2.
                  int orderCount = 0;
                  for (int j = results.length - 1; j > -1; j--) {
                     if (weights[j][1] != 0) {
                        for (int jj = 0; jj < weights[j][1]; jj++) {
                           if (orderCount < order.length) {
                              order[orderCount] = weights[j][0];
                              orderCount++;
                           }
                        }
                     }
                  }
               } else {
                  // A user who is not immune and has no reprieve sees the user's pick once,
                  // followed by the user's own player.
                  votedOut = true;
                  // Voted-out order: the user's pick first, then the user's player in every other
                  // entry. It has 4 entries with more than 3 players in, otherwise 3.
                  if (remainingCount > 3) {
                     order = new int[4];
                  } else {
                     order = new int[3];
                  }
                  order[0] = pickedIndex;
                  for (int j = 1; j < order.length; j++) {
                     order[j] = lastOne;
                  }
               }
               // Half the time swaps the first and second-to-last entries, which leaves the last
               // entry, the outcome, in place: 3, 2, 2, 2 becomes 2, 2, 3, 2.
               if (randomInt(2) == 0) {
                  int tmp = order.length - 2;
                  int flip = order[0];
                  order[0] = order[tmp];
                  order[tmp] = flip;
               }
               break;
            case 3:
               // The reveal starts at entry 0 with the paper shown. The user's player's name gets
               // the highlight colour, and others colour 0.
               ended = false;
               revealTimer = 0;
               revealIndex = 0;
               faceStep = 1;
               setMessage(names[order[revealIndex]]);
               if (results[order[revealIndex]] == 1) {
                  highlightColor = 0xFFFF00;
               } else {
                  highlightColor = 0;
               }
               faceVisible = true;
               break;
            case 4:
               // Saves at stage 2 while the run goes on; being voted out ends it and drops the save.
               if (!votedOut) {
                  saveGame(2);
               } else {
                  deleteSave();
               }
               break;
         }
      }
      if (state == 20) {
         switch (index) {
            case 1:
               phaseTimer = 0;
               messagePanel.clear();
               messagePanel.setText(GameMIDlet.getText(65), null, 0);
               menuPanel.clear();
               // round above 6 means all seven rounds were played. An immune user then sees text
               // 68 with the ping-pong torch, and a non-immune one text 67. Ending earlier, by
               // being voted out, shows text 66. Frame 3 starts the alternating animation.
               if (round > shuffledSlots.length - 1) {
                  if (isImmune) {
                     menuPanel.setText(GameMIDlet.getText(68), null, 0);
                     faceStep = 1;
                     faceIndex = 0;
                  } else {
                     menuPanel.setText(GameMIDlet.getText(67), null, 0);
                     faceIndex = 3;
                  }
               } else {
                  menuPanel.setText(GameMIDlet.getText(66), null, 0);
                  faceIndex = 3;
               }
               // The run total becomes bestScore, and the round line switches to text 78 for
               // getRoundText.
               int total = totalScore;
               bestScore = total;
               roundText = GameMIDlet.getText(78);
               menuPanel.setText(GameMIDlet.getText(20), new String[]{Integer.toString(total)}, 0);
               break;
            case 2:
               try {
                  if (torchImage == null) {
                     torchImage = Image.createImage("/torch.png");
                  }
               } catch (Exception e) {}
               break;
            case 3:
               endTimer = 0;
               break;
         }
      }
      if (state == 14) {
         switch (index) {
            case 4:
               // Exit state: clears hasSave and raises finished for isFinished.
               hasSave = false;
               finished = true;
               break;
         }
      }
   }


   /**
    * Resets the run flags and totals and queues the mode list, state 11, with changeState freeing
    * the current state's resources. hasSave is set to true here.
    */
   public void onHide() {
      finished = false;
      hasSave = true;
      finalRound = false;
      firstFrame = true;
      canPress = false;
      newGame = true;
      bestScore = 0;
      idleTimer = 0;
      pressState = 0;
      totalScore = 0;
      changeState(11);
      super.onHide();
   }

   public void onPause() {
      MusicPlayer.stopPlayer(false);
      super.onPause();
   }

   public void onResume() {
      MusicPlayer.stopPlayer(true);
      super.onResume();
   }

   public void onLoad() {
   }

   public void onTick() {
      try {
         // While MusicPlayer reports a track other than -2 with loop count -1, that track is
         // requested again as a looped play on every tick; exceptions are ignored.
         if (MusicPlayer.mTrack != -2 && MusicPlayer.mLoopCount == -1) {
            MusicPlayer.playTrackLooped(MusicPlayer.mTrack, -1);
         }
      } catch (Exception e) {}
      if (state == 6) {
         // Start state: stage 0, also returned when there is no save, opens the challenge intro; 1
         // opens the vote, and anything else the tribe screen.
         int gameState = loadGame();
         if (gameState == 0) {
            changeState(10);
         } else if (gameState == 1) {
            changeState(18);
         } else {
            changeState(16);
         }
      }
      if (state == 2) {
         riverRace.clearKeys();
      }
      if (state == 5) {
         netFishing.clearKeys();
      }
      super.onTick();
   }

   // ======== update — per-state main tick ========
   public synchronized void update(int t, int dt) {
      // idleTimer accumulates the elapsed time t until it reaches 500, the delay drawCursor waits
      // for before accepting input.
      if (idleTimer < 500) {
         idleTimer += t;
      }
      switch (state) {
         case 0:
            // Each mini-game state polls isFinished every tick. It either copies the game's scores
            // and moves on, or lets the game update.
            if (logRun.isFinished()) {
               scores = logRun.getScore();
               changeState(8);
            } else logRun.update(t, dt);
            break;
         case 1:
            // Once the game is finished its scores are read and the next state begins.
            if (lureFishing.isFinished()) {
               scores = lureFishing.getScores();
               // The camp games in survivor mode count their round here and go to the camp event,
               // state 17, instead of the score screen.
               if (gameMode == 0) {
                  changeState(8);
               } else {
                  round += 1;
                  // In survivor mode this game's score becomes the camp score for the event that
                  // follows.
                  campScore = scores[0];
                  totalScore += scores[0];
                  changeState(17);
               }
            } else lureFishing.update(t, dt);
            break;
         case 2:
            if (riverRace.isFinished()) {
               scores = riverRace.getResults();
               changeState(8);
            } else riverRace.update(t, dt);
            break;
         case 3:
            if (torchMemory.isFinished()) {
               scores = torchMemory.getScores();
               changeState(8);
            } else torchMemory.update(t, dt);
            break;
         case 4:
            if (spearThrow.isFinished()) {
               scores = spearThrow.getScores();
               changeState(8);
            } else spearThrow.update(t, dt);
            break;
         case 5:
            if (netFishing.isFinished()) {
               scores = netFishing.getScores();
               if (gameMode == 0) {
                  changeState(8);
               } else {
                  round += 1;
                  campScore = scores[0];
                  totalScore += scores[0];
                  changeState(17);
               }
            } else netFishing.update(t, dt);
            break;
         case 7:
            // Loading: once drawLoading has painted, one setup step of nextState runs per tick for
            // steps 0 to 4, and the tick after step 4 switches to nextState.
            if (stateTimer < 5) {
               if (drawReady) {
                  runStateAction(nextState, stateTimer);
                  stateTimer++;
               }
            } else {
               state = nextState;
            }
            break;
         case 9:
            // Arrow slide: animOffset counts 0 to 5 and wraps, one step each time animFrame passes
            // 50.
            animFrame += t;
            if (animFrame > 50) {
               animFrame = 0;
               if (animOffset < 5) {
                  animOffset++;
               } else {
                  animOffset = 0;
               }
            }
            break;
         case 18:
            animFrame += t;
            if (animFrame > 50) {
               animFrame = 0;
               if (animOffset < 5) {
                  animOffset++;
               } else {
                  animOffset = 0;
               }
            }
            // Torch ping-pong every 150 time units. Starting at 0 with step +1, it runs 0, 1, 2,
            // 1, 0, 1, 2, since stepping past either end restarts at 1 in the other direction.
            phaseTimer += t;
            if (phaseTimer > 150) {
               phaseTimer = 0;
               faceIndex += faceStep;
               if (faceIndex > 2) {
                  faceIndex = 1;
                  faceStep = -1;
               } else if (faceIndex < 0) {
                  faceIndex = 1;
                  faceStep = 1;
               }
            }
            break;
         case 19:
            if (!ended) {
               // Each entry shows for 1000 time units and stays hidden until 2000, when the next
               // appears. The last entry is never hidden, and finishing it sets ended and shows
               // text 8.
               revealTimer += t;
               if (revealTimer > 1000) {
                  if (faceVisible) {
                     if (revealIndex < order.length - 1) {
                        faceVisible = false;
                     }
                  }
               }
               if (revealTimer > 2000) {
                  revealTimer = 0;
                  if (revealIndex < order.length - 1) {
                     revealIndex++;
                     faceVisible = true;
                     if (results[order[revealIndex]] == 1) {
                        highlightColor = 0xFFFF00;
                     } else {
                        highlightColor = 0;
                     }
                     setMessage(names[order[revealIndex]]);
                  } else {
                     ended = true;
                     messagePanel.clear();
                     messagePanel.setText(GameMIDlet.getText(8), null, 0);
                  }
               }
            }
            phaseTimer += t;
            if (phaseTimer > 150) {
               phaseTimer = 0;
               if (!ended) {
                  faceIndex += faceStep;
                  if (faceIndex > 2) {
                     faceIndex = 1;
                     faceStep = -1;
                  } else if (faceIndex < 0) {
                     faceIndex = 1;
                     faceStep = 1;
                  }
               } else {
                  // After the reveal, the torch alternates frames 3 and 4.
                  if (faceIndex != 3) {
                     faceIndex = 3;
                  } else {
                     faceIndex = 4;
                  }
               }
            }
            break;
         case 20:
            // End screen: an immune user gets the ping-pong frames and others the 3 and 4
            // alternation; endTimer stops counting once past 1500.
            phaseTimer += t;
            if (phaseTimer > 150) {
               phaseTimer = 0;
               if (isImmune) {
                  faceIndex += faceStep;
                  if (faceIndex > 2) {
                     faceIndex = 1;
                     faceStep = -1;
                  } else if (faceIndex < 0) {
                     faceIndex = 1;
                     faceStep = 1;
                  }
               } else {
                  if (faceIndex != 3) {
                     faceIndex = 3;
                  } else {
                     faceIndex = 4;
                  }
               }
            }
            if (endTimer <= 1500) {
               endTimer += t;
            }
            break;
      }
      // On the text screens, messagePanel scrolls one step every 3000 time units and returns to
      // the top after reaching the bottom.
      if (state == 15 || state == 9 || state == 16 || state == 10 || state == 17 || state == 8 || state == 18 || state == 19 || state == 19 || state == 20) {
         panelTimer += t;
         if (panelTimer > 3000) {
            panelTimer = 0;
            if (!messagePanel.isAtBottom()) {
               messagePanel.scrollDown();
            } else {
               messagePanel.resetScroll();
            }
         }
      }
   }

   // ======== draw — per-state render dispatch ========
   public synchronized void draw(Graphics graphics) {
      // Dispatches painting by state; the mini-games paint themselves, and state 7 paints the
      // loading screen that releases the next setup step.
      switch (state) {
         case 0:
            logRun.paint(graphics);
            break;
         case 1:
            lureFishing.render(graphics);
            break;
         case 2:
            riverRace.paint(graphics);
            break;
         case 3:
            torchMemory.render(graphics);
            break;
         case 4:
            spearThrow.paint(graphics);
            break;
         case 5:
            netFishing.paint(graphics);
            break;
         case 7:
            drawLoading(graphics, stateTimer);
            break;
         case 8:
            drawScoreScreen(graphics);
         case 17:
            drawResultScreen(graphics);
            break;
         case 9:
            drawChoiceScreen(graphics);
            break;
         case 10:
            drawMenuScreen(graphics);
            break;
         case 15:
            drawOverlayScreen(graphics);
            break;
         case 16:
            drawTribeScreen(graphics);
            break;
         case 18:
            drawCouncilScreen(graphics);
            break;
         case 19:
            drawRevealScreen(graphics);
            break;
         case 20:
            drawEndScreen(graphics);
            break;
      }
   }

   // ==== Drawing ====
   public static void drawHeader(Graphics graphics) {
      // Paints the top strip and its two dividing lines, then two corners of leavesImage. The left
      // corner shows its first 21 columns. The right one, drawn from x 82 into a clip at x 103,
      // shows columns 21 to 49.
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(2713625);
      graphics.fillRect(0, 0, 132, 11);
      graphics.setColor(8042285);
      graphics.drawLine(0, 11, 132, 11);
      graphics.setColor(0, 0, 0);
      graphics.drawLine(0, 12, 132, 12);
      graphics.setClip(0, 0, 21, 15);
      graphics.drawImage(leavesImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(103, 0, 29, 13);
      graphics.drawImage(leavesImage, 82, 0, Graphics.TOP | Graphics.LEFT);
   }

   private void drawMenuScreen(Graphics graphics) {
      // Layer order: fill, frame background and outline with cursor or markers, menu text, then
      // the title bar and the title over it.
      graphics.setColor(6462211);
      graphics.fillRect(0, 0, 132, 176);
      graphics.setClip(0, 0, 132, 176);
      drawBackground(graphics);
      drawFrame(graphics);
      menuPanel.paint(graphics, true);
      drawTitleBar(graphics);
      messagePanel.paint(graphics, true);
   }

   /**
    * Same layers as drawMenuScreen, except that the title bar is painted before the frame.
    */
   private void drawOverlayScreen(Graphics graphics) {
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(6462211);
      graphics.fillRect(0, 0, 132, 176);
      drawTitleBar(graphics);
      graphics.setClip(0, 0, 132, 176);
      drawBackground(graphics);
      drawFrame(graphics);
      menuPanel.paint(graphics, true);
      messagePanel.paint(graphics, true);
   }

   private void drawResultScreen(Graphics graphics) {
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(6462211);
      graphics.fillRect(0, 0, 132, 176);
      drawTitleBar(graphics);
      graphics.setClip(0, 0, 132, 176);
      drawBackground(graphics);
      drawFrame(graphics);
      menuPanel.paint(graphics, true);
      messagePanel.paint(graphics, true);
   }

   /**
    * Outlines the menu box. It shows the confirm cursor when the text is at the bottom, otherwise
    * the down marker, and adds the up marker while the text is not at the top. Both markers come
    * from updownImage: the down marker is its first 11 columns, bottom-aligned, and the up marker
    * its columns 11 to 21, drawn from x 50 into a clip at x 61.
    */
   public void drawFrame(Graphics graphics) {
      graphics.setColor(4350725);
      graphics.setClip(0, 0, 132, 176);
      int x = 8;
      int y = 16 + lineHeight + 4;
      int width = 115;
      int height = 176 - y - 0 - 4;
      graphics.drawRect(x, y, width, height);
      if (menuPanel.isAtBottom()) {
         drawCursor(graphics);
      } else {
         graphics.setClip(61, y + height - 7, 11, 7);
         graphics.drawImage(updownImage, 61, y + height, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (!menuPanel.isAtTop()) {
         graphics.setClip(61, y, 11, 7);
         graphics.drawImage(updownImage, 50, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   private void drawTitleBar(Graphics graphics) {
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(4350725);
      // The bar starts at y 14 and is lineHeight tall, matching messagePanel's bounds.
      graphics.fillRect(0, 14, 132, lineHeight);
   }

   private void drawChoiceScreen(Graphics graphics) {
      graphics.setColor(6462211);
      graphics.fillRect(0, 0, 132, 176);
      drawTitleBar(graphics);
      // Arrows show only in the directions nameIndex can still move; the face, the paper at (34,
      // 107) with the name, and the cursor follow.
      if (nameIndex > 0) drawLeftArrow(graphics);
      if (nameIndex < 4) drawRightArrow(graphics);
      drawFace(graphics, nameIndex);
      graphics.setClip(0, 0, 132, 176);
      graphics.drawImage(paperImage, 34, 107, Graphics.TOP | Graphics.LEFT);
      messagePanel.paint(graphics, true);
      drawMessage(graphics);
      drawCursor(graphics);
   }

   private void drawCouncilScreen(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 132, 176);
      drawTitleBar(graphics);
      // Before the instructions are confirmed, the torch and the text box are shown. Afterwards,
      // the candidate's face, paper and name appear within firstOpen to lastOpen, with arrows
      // toward any further candidates.
      if (!answered) {
         drawTorch(graphics);
         graphics.setClip(0, 0, 132, 176);
         drawBackground(graphics);
         drawFrame(graphics);
         menuPanel.paint(graphics, true);
      } else {
         if (cursor > firstOpen) drawLeftArrow(graphics);
         if (cursor < lastOpen) drawRightArrow(graphics);
         if (cursor >= firstOpen && cursor <= lastOpen) {
            graphics.setClip(0, 0, 132, 176);
            graphics.drawImage(paperImage, 34, 107, Graphics.TOP | Graphics.LEFT);
            drawMessage(graphics);
            drawFace(graphics, cursor);
         }
         drawCursor(graphics);
      }
      messagePanel.paint(graphics, true);
   }

   private void drawRevealScreen(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 132, 176);
      drawTitleBar(graphics);
      drawTorch(graphics);
      graphics.setClip(0, 0, 132, 176);
      messagePanel.paint(graphics, true);
      if (faceVisible) {
         graphics.drawImage(paperImage, 34, 107, Graphics.TOP | Graphics.LEFT);
         drawMessage(graphics);
      }
      if (ended) drawCursor(graphics);
   }

   private void drawEndScreen(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 132, 176);
      drawHeader(graphics);
      drawTorch(graphics);
      // The box and its text appear only once endTimer reaches 1500.
      if (endTimer >= 1500) {
         graphics.setClip(0, 0, 132, 176);
         drawBackground(graphics);
         drawFrame(graphics);
         menuPanel.paint(graphics, true);
      }
   }

   private void drawLeftArrow(Graphics graphics) {
      // Both arrows come from arrowsImage: the left arrow is its first 8 columns. The right arrow,
      // drawn 8 pixels left of its clip, is columns 8 to 15. animOffset slides them apart.
      graphics.setClip(25 - animOffset, 81, 8, 14);
      graphics.drawImage(arrowsImage, 25 - animOffset, 81, Graphics.TOP | Graphics.LEFT);
   }

   private void drawRightArrow(Graphics graphics) {
      graphics.setClip(99 + animOffset, 81, 8, 14);
      graphics.drawImage(arrowsImage, 91 + animOffset, 81, Graphics.TOP | Graphics.LEFT);
   }

   private void drawFace(Graphics graphics, int index) {
      // facesImage is a horizontal strip of 34-pixel faces. Shifting it left by index*34 puts that
      // face in the window at (49, 71), and a black border is then drawn around it.
      graphics.setClip(49, 71, 34, 34);
      graphics.drawImage(facesImage, 49 - index * 34, 71, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(0, 0, 0);
      graphics.setClip(0, 0, 132, 176);
      graphics.drawRect(48, 70, 35, 35);
   }

   /**
    * Blanks the face window and draws the torch base from the image's top 8 rows at y 97. Above it
    * goes a 26-row flame frame, with the image drawn at 63 - faceIndex*26: frame 0 shows rows 8 to
    * 33, and frame 3 shows rows 86 to 111.
    */
   private void drawTorch(Graphics graphics) {
      graphics.setClip(49, 71, 34, 34);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(49, 71, 34, 34);
      graphics.setClip(57, 97, 18, 8);
      graphics.drawImage(torchImage, 57, 97, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(57, 71, 18, 26);
      graphics.drawImage(torchImage, 57, 63 - faceIndex * 26, Graphics.TOP | Graphics.LEFT);
   }

   private void drawTribeScreen(Graphics graphics) {
      graphics.setColor(6462211);
      graphics.fillRect(0, 0, 132, 176);
      drawTitleBar(graphics);
      // Row 2 sits 4 pixels below the 34-pixel faces of row 1.
      int row1 = 14 + lineHeight + 4;
      int row2 = 14 + lineHeight + 8 + 34;
      // Three faces go on the first row at x 11, 49 and 87, and the rest on the second at x 30 and
      // 68. Eliminated players are crossed out. The user's player gets a double white outline,
      // others a single black one.
      for (int i = 0; i < results.length; i++) {
         int face_x;
         int face_y;
         if (i < 3) {
            face_x = 11 + i * 38;
            face_y = row1;
         } else {
            face_x = 30 + (i - 3) * 38;
            face_y = row2;
         }
         graphics.setClip(face_x, face_y, 34, 34);
         graphics.drawImage(facesImage, face_x - i * 34, face_y, Graphics.TOP | Graphics.LEFT);
         if (results[i] == -1) drawCross(graphics, face_x, face_y);
         if (results[i] == 1) {
            graphics.setColor(255, 255, 255);
            graphics.setClip(0, 0, 132, 176);
            graphics.drawRect(face_x - 1, face_y - 1, 34 + 1, 34 + 1);
            graphics.drawRect(face_x - 2, face_y - 2, 34 + 3, 34 + 3);
         } else {
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, 132, 176);
            graphics.drawRect(face_x - 1, face_y - 1, 34 + 1, 34 + 1);
         }
      }
      graphics.setClip(0, 0, 132, 176);
      messagePanel.paint(graphics, true);
      drawCursor(graphics);
   }

   /**
    * Draws both diagonals of the 34-pixel square three lines thick: black outer lines around a
    * middle line in the frame colour.
    */
   private void drawCross(Graphics graphics, int x, int y) {
      for (int i = -1; i < 2; i++) {
         if (i != 0) {
            graphics.setColor(0, 0, 0);
         } else {
            graphics.setColor(4350725);
         }
         graphics.drawLine(x + i, y, x + i + 34, y + 34);
         graphics.drawLine(x + i, y + 34, x + i + 34, y);
      }
   }

   private void drawScoreScreen(Graphics graphics) {
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(6462211);
      graphics.fillRect(0, 0, 132, 176);
      drawTitleBar(graphics);
      graphics.setClip(0, 0, 132, 176);
      drawBackground(graphics);
      drawFrame(graphics);
      graphics.setClip(0, 0, 132, 176);
      menuPanel.paint(graphics, true);
      messagePanel.paint(graphics, true);
   }

   private void setMessage(String msg) {
      // Caching the width lets drawMessage centre the text without measuring it every frame.
      message = msg;
      messageWidth = smallFont.stringWidth(message);
   }

   private void drawMessage(Graphics graphics) {
      graphics.setFont(smallFont);
      if (state == 19) {
         graphics.setColor(highlightColor);
      } else {
         graphics.setColor(0, 0, 0);
      }
      // Centres the text on the point (66, 117); only the reveal uses highlightColor, other
      // screens draw in black.
      int xPos = 66 - (messageWidth >> 1);
      int yPos = 117 - (smallFont.getHeight() >> 1);
      graphics.drawString(message, xPos, yPos, Graphics.TOP | Graphics.LEFT);
   }

   // ==== Helpers ====
   public boolean isOnScreen(int x, int y, int w, int h) {
      // True when the rectangle overlaps the 132 by 176 screen; a rectangle that only touches an
      // edge counts as off screen.
      return x + w > 0 && x < 132 && y + h > 0 && y < 176;
   }

   private void drawLoading(Graphics graphics, int timer) {
      // Text 71 replaces 70 while a survivor run heads to the reveal, score screen or camp event.
      String msg = GameMIDlet.getText(70);
      if (gameMode == 1 && (nextState == 19 || nextState == 8 || nextState == 17)) {
         msg = GameMIDlet.getText(71);
      }
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 132, 176);
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      graphics.setColor(0, 255, 0);
      graphics.drawString(msg, (132 - graphics.getFont().stringWidth(msg)) / 2, (176 - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      drawProgress(graphics, timer);
      // Raising drawReady after painting lets update run the next setup step, so each step follows
      // a painted loading frame.
      drawReady = true;
   }

   private void drawProgress(Graphics graphics, int timer) {
      // A 66 by 6 bar centred horizontally at y 126 and filled in fifths: timer 3 fills 3*66/5 =
      // 39 pixels.
      int barWidth = 132 / 2;
      int barHeight = barWidth / 10;
      int barX = (132 - barWidth) / 2;
      int barY = 132 - barHeight;
      int fillWidth = timer * barWidth / 5;
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(barX, barY, fillWidth, barHeight);
      graphics.drawRect(barX, barY, barWidth, barHeight);
   }

   // ==== Getters ====
   public boolean isSaved() {
      return this.hasSave;
   }

   public boolean isFinished() {
      return finished;
   }

   public void show() {
      // Returns the display to this canvas after a selection list was current.
      Display.getDisplay(midlet).setCurrent(this);
   }

   public void hideNotify() {
      // Pauses, stopping the music, and passes hideNotify on in the game and text states, and in
      // state 20 only while isRunning is false. The start, loading, list and exit states do
      // neither.
      if (this.state == 0
         || this.state == 1
         || this.state == 2
         || this.state == 3
         || this.state == 4
         || this.state == 5
         || this.state == 8
         || this.state == 9
         || this.state == 10
         || this.state == 15
         || this.state == 16
         || this.state == 17
         || this.state == 18
         || this.state == 19
         || this.state == 20 && !isRunning()) {
         onPause();
         super.hideNotify();
      }
   }

   // ======== commandAction — route soft-key selection ========
   public void commandAction(Command command, Displayable screen) {
      // Only the three list states act here. Back goes one list up, or from the mode list to the
      // exit state. A selection sets gameMode, the player count or challenge and moves on. Every
      // command is then passed to InfoScreen as well.
      switch (this.state) {
         case 11:
            if (command.equals(backCommand)) {
               MusicPlayer.stopPlayer(true);
               changeState(14);
            } else {
               // Index 0, free mode, continues to the player count; index 1, survivor, continues
               // to the run intro.
               gameMode = modeList.getSelectedIndex();
               if (gameMode == 0) changeState(12);
               else changeState(15);
            }
            break;
         case 12:
            if (command.equals(backCommand)) {
               changeState(11);
            } else {
               // One to five players: the selected index plus one gives results.length, all 0.
               this.results = new int[playersList.getSelectedIndex() + 1];
               changeState(13);
            }
            break;
         case 13:
            if (command.equals(backCommand)) {
               changeState(12);
            } else {
               challenge = challengeList.getSelectedIndex();
               MusicPlayer.stopPlayer(true);
               changeState(10);
            }
            break;
      }
      super.commandAction(command, screen);
   }

   // ==== Levels ====
   // File layout: one header byte, a table of 4-byte offsets, then per level:
   // width, height, tiles, and a count of dialog entries (size, id, ...)
   public static void loadLevelData(int levelIndex) throws IOException {
      InputStream fileData = new Object().getClass().getResourceAsStream("/l.bin");
      DataInputStream f = new DataInputStream(fileData);
      f.readByte();
      // The offset read next is skipped from the position just after it. Example: levelIndex 2
      // skips 8 bytes after the header byte, reads the third offset, then skips that many bytes
      // from there.
      f.skip(levelIndex * 4);
      f.skip(f.readInt());
      levelWidth = f.readShort();
      levelHeight = f.readShort();
      // One byte per tile, levelWidth times levelHeight bytes in file order.
      levelData = new byte[levelWidth * levelHeight];
      for (int i = 0; i < levelWidth * levelHeight; i++) {
         levelData[i] = f.readByte();
      }
      short dialogC = f.readShort();
      int[][] dialogs = new int[dialogC][];
      for (int d = 0; d < dialogC; d++) {
         // Each dialog entry's int array is sized by its stored short, and its id byte goes in the
         // first slot.
         dialogs[d] = new int[f.readShort()];
         int ind = 0;
         byte curId = f.readByte();
         dialogs[d][ind++] = curId;
         switch (curId) {
            default:
               break;
         }
      }
      f.close();
      f = null;
      fileData = null;
   }

   // ==== Utility helpers ====
   public static void drawText(Graphics graphics, String str, int x, int y) {
      // Draws each character from the 6 by 8 glyph strip digitsImage, with glyph index equal to
      // the character minus '.'. Example: '0' is glyph 2, so at position 0 the strip is drawn 12
      // pixels left and its third glyph lands in the cell.
      char[] letters = str.toCharArray();
      for (int i = 0; i < letters.length; i++) {
         graphics.setClip(x + i * 6, y, 6, 8);
         graphics.drawImage(digitsImage, x - (letters[i] - '.' - i) * 6, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public static void drawBackground(Graphics graphics) {
      // Fills the same box drawFrame outlines: 115 wide from x 8, from y 16 + lineHeight + 4 down
      // to 4 pixels above the screen bottom.
      int x = 8;
      int y = 16 + lineHeight + 4;
      int w = 115;
      int h = 176 - y - 0 - 4;
      graphics.setColor(2327590);
      graphics.setClip(0, 0, 132, 176);
      graphics.fillRect(x, y, w, h);
   }

   // Draws the confirm indicator; switches to its active frame once the idle delay has passed
   public void drawCursor(Graphics graphics) {
      // The first draw after resetCursor restarts the idle delay, so the 500 time units count from
      // when this indicator first appears.
      if (firstFrame) {
         firstFrame = false;
         idleTimer = 0;
      }
      if (idleTimer >= 500) {
         canPress = true;
         pressState = 1;
      }
      // Frame 0 draws the image at x 61 and frame 1 at x 50, putting its second 11-pixel frame
      // inside the clip.
      int cur_x = 61 - pressState * 11;
      int cur_y = 161;
      graphics.setClip(61, cur_y, 11, 11);
      graphics.drawImage(crossImage, cur_x, cur_y, Graphics.TOP | Graphics.LEFT);
   }

   public static void resetCursor() {
      // Called when a confirmable screen is left: blocks input and makes the next indicator wait
      // out the delay again.
      canPress = false;
      firstFrame = true;
      pressState = 0;
   }

   public static int randomInt(int bound) {
      // Returns 0 to bound - 1, or 0 for a bound of 0 or less; Math.abs turns the negative
      // remainders of negative ints positive.
      if (bound <= 0) return 0;
      return Math.abs(random.nextInt() % bound);
   }

   // ==== Image loader: loads a PNG and swaps its palette colours from /c.bin ====
   public static Image loadCardImage(int input, int gesture) {
      // Recolours a bundled PNG for one of five colour sets. Palette entries matching any of ten
      // source colours are replaced from /c.bin, whose 150 bytes hold 30 per set, ten RGB triples.
      // The palette chunk's CRC is then rewritten to match.
      int imgDataLen = 0;
      byte[] imgData = null;
      byte[] colmask = new byte[150];
      try {
         Object objt = new Object();
         DataInputStream file = new DataInputStream(objt.getClass().getResourceAsStream("/c.bin"));
         file.readFully(colmask);
         file.close();
         file = null;
         DataInputStream file2 = null;
         // gesture 0, and any gesture other than 4, chooses between two images by input (0, 2 and
         // 4 versus the rest); gesture 4 uses s.png. imgDataLen must equal each file's byte count,
         // since readFully reads exactly that many.
         if (gesture == 0) {
            if (input == 0 || input == 2 || input == 4) {
               file2 = new DataInputStream(objt.getClass().getResourceAsStream("/m.png"));
               imgDataLen = 670;
            } else {
               file2 = new DataInputStream(objt.getClass().getResourceAsStream("/f.png"));
               imgDataLen = 599;
            }
         } else if (gesture == 4) {
            file2 = new DataInputStream(objt.getClass().getResourceAsStream("/s.png"));
            imgDataLen = 737;
         } else {
            if (input == 0 || input == 2 || input == 4) {
               file2 = new DataInputStream(objt.getClass().getResourceAsStream("/fm.png"));
               imgDataLen = 434;
            } else {
               file2 = new DataInputStream(objt.getClass().getResourceAsStream("/ff.png"));
               imgDataLen = 415;
            }
         }
         imgData = new byte[imgDataLen];
         file2.readFully(imgData);
         file2.close();
         file2 = null;
      } catch (Exception e) {
      }
      // Edits go into the copy arr, while the palette is read from the untouched imgData.
      byte[] arr = new byte[imgDataLen];
      for (int i = 0; i < imgDataLen; i++)
         arr[i] = imgData[i];
      // In PNG, the 8-byte signature and 25-byte IHDR chunk put the next chunk's length at offset
      // 33, its type at 37 and its data at 41. The code treats that chunk as the palette, three
      // bytes per colour.
      int newpos = 41;
      int colsLen = (arr[33] & 0xFF) << 24 | (arr[34] & 0xFF) << 16 | (arr[35] & 0xFF) << 8 | arr[36] & 0xFF;
      int numCols = colsLen / 3;
      int pos = 41;
      for (int i = 0; i < numCols; i++) {
         int r = imgData[pos++] & 0xFF;
         int g = imgData[pos++] & 0xFF;
         int b = imgData[pos++] & 0xFF;
         boolean cop = false;
         for (int j = 0; j < 10; j++) {
            if (r == palette[j][0] && g == palette[j][1] && b == palette[j][2] && !cop) {
               cop = true;
               // For set input and colour j, colmask bytes input*30 + j*3 onward are used: input 2
               // and colour 1 use bytes 63 to 65. Only the first matching source colour is
               // applied.
               arr[newpos++] = colmask[input * 30 + j * 3];
               arr[newpos++] = colmask[input * 30 + j * 3 + 1];
               arr[newpos++] = colmask[input * 30 + j * 3 + 2];
            }
         }
         if (!cop) {
            newpos += 3;
         }
      }
      // newpos ends at 41 + 3n, so datalength is 37, the chunk type offset. The CRC covers type
      // and data, 3n + 4 bytes, and is written right after the data. With 16 colours it covers
      // bytes 37 to 88 and is stored at 89.
      int datalength = newpos - (numCols * 3 + 4);
      int cksm = crc32(arr, datalength, numCols * 3 + 4);
      writeCrc(arr, datalength + numCols * 3 + 4, cksm);
      return Image.createImage(arr, 0, imgDataLen);
   }

   // Writes the chunk CRC big-endian
   private static void writeCrc(byte[] bytes, int index, int crc) {
      // Stores the CRC big-endian: 0x12345678 becomes bytes 12 34 56 78 at index to index + 3.
      bytes[index + 3] = (byte) (crc & 255);
      crc = crc >>> 8;
      bytes[index + 2] = (byte) (crc & 255);
      crc = crc >>> 8;
      bytes[index + 1] = (byte) (crc & 255);
      bytes[index] = (byte) (crc >>> 8);
   }

   /**
    * Standard CRC-32 lookup table, as PNG chunk checksums use.
    */
   private static final int[] crcTable = makeCrcTable();
   // Source colours replaced by loadCardImage
   private static final int[][] palette = new int[][] {
      {181, 217, 67},
      {82, 127, 4},
      {59, 87, 11},
      {237, 208, 168},
      {214, 147, 101},
      {193, 116, 69},
      {84, 53, 50},
      {158, 184, 243},
      {74, 117, 215},
      {0, 78, 255}
   };

   private static int[] makeCrcTable() {
      int c;
      int[] crcTable = new int[256];
      // Each entry is the byte value passed through eight shift rounds with the reflected
      // polynomial 0xedb88320.
      for (int n = 0; n < 256; n++) {
         c = n;
         for (int k = 0; k < 8; k++) {
            if ((c & 1) == 1) {
               c = 0xedb88320 ^ (c >>> 1);
            } else {
               c = c >>> 1;
            }
         }
         crcTable[n] = c;
      }
      return crcTable;
   }

   private static int crc32(byte[] bytes, int off, int len) {
      // Table-driven CRC-32 over len bytes from off: starts at all ones and returns the
      // complement.
      int crc = -1;
      while (len-- > 0)
         crc = crcTable[(crc ^ (bytes[off++] & 255)) & 255] ^ (crc >>> 8);
      return ~crc;
   }

   private static void buildSinTable() {
      // Generates one sine period by rotating the vector (x, y) = (0, 32768) in 512 small steps.
      // st = 402 is about 2π/512 scaled by 32768. Each sample stores x shifted right by 5, so the
      // peak is near 32768 >> 5 = 1024.
      sinTable = new int[512];
      int x = 0, y = 32768, st = 402;
      for (int i = 0; i < 512; i++) {
         sinTable[i] = x >> 5;
         y -= (x * st) >> 15;
         x += (y * st) >> 15;
      }
   }

   public static int sinValue(int a) {
      // Angles are in 512ths of a turn and wrap by masking: sinValue(640) reads entry (640 + 512)
      // & 511 = 128, the peak.
      return sinTable[(a + 512) & 511];
   }

   public static int cosValue(int a) {
      // Adding 128, a quarter turn, turns the sine lookup into cosine: cosValue(0) reads entry
      // 128.
      return sinTable[(a + 128 + 512) & 511];
   }

   public String formatTime(int time) {
      int divisor;
      // One decimal place. With divisor 1000, 12345 gives 12.3. While the state field is 1 or 5
      // the divisor is 10000, so 12345 gives 1.2.
      if (state == 5 || state == 1) {
         divisor = 10000;
      } else {
         divisor = 1000;
      }
      return "" + time / divisor + "." + (time % divisor) / (divisor / 10);
   }

   private String[] pickNames(int count) {
      // Picks count names of other players still in (results 0). Each pick walks circularly from
      // index 0 and takes the (rnd + 1)-th open player, rnd 0 to 2, passing over a name equal to
      // the previous pick. Example: results 1, 0, -1, 0, 0 with rnd 1 gives names[3]. It loops
      // until it finds one.
      String[] tmpNames = new String[count];
      for (int i = 0; i < count; i++) {
         int rnd = randomInt(3);
         boolean cop = false;
         int slot = 0;
         int seen = 0;
         while (!cop) {
            if (results[slot] == 0) {
               seen++;
               if (seen > rnd) {
                  if (i > 0) {
                     if (!tmpNames[i - 1].equals(names[slot])) {
                        cop = true;
                        tmpNames[i] = names[slot];
                     }
                  } else {
                     cop = true;
                     tmpNames[i] = names[slot];
                  }
               }
            }
            if (++slot > results.length - 1) slot = 0;
         }
      }
      return tmpNames;
   }

   /**
    * Stores one record: stage, round, immuneIndex, totalScore, campScore, finalRound, then five
    * results and seven slots. loadGame reads back in the same order, so both must change together.
    */
   private void saveGame(int value) {
      try {
         // The stage value comes first in the record, which is 69 bytes: five ints, a boolean,
         // five result ints and seven slot ints. The record is added when the store is empty,
         // otherwise it overwrites the first one enumerated. Any failure is silently dropped.
         RecordStore rs = RecordStore.openRecordStore("Survivor", true);
         byte[] record = null;
         ByteArrayOutputStream byteOut = null;
         try {
            byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(value);
            dataOut.writeInt(round);
            dataOut.writeInt(immuneIndex);
            dataOut.writeInt(totalScore);
            dataOut.writeInt(campScore);
            dataOut.writeBoolean(finalRound);
            for (int i = 0; i < results.length; i++)
               dataOut.writeInt(results[i]);
            for (int i = 0; i < shuffledSlots.length; i++)
               dataOut.writeInt(shuffledSlots[i]);
            record = byteOut.toByteArray();
         } catch (Exception ex) {
         } finally {
            if (byteOut != null) {
               byteOut.close();
            }
            byteOut = null;
         }
         try {
            if (rs.getNumRecords() == 0) {
               rs.addRecord(record, 0, record.length);
            } else {
               rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), record, 0, record.length);
            }
         } finally {
            rs.closeRecordStore();
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Returns the saved stage: 0 leads to the round intro, 1 to the question, anything else to the
    * result screen. With no record it returns 0 and leaves gameMode unchanged.
    */
   private int loadGame() {
      int stage = 0;
      try {
         RecordStore rs = RecordStore.openRecordStore("Survivor", false);
         if (rs.getNumRecords() > 0) {
            byte[] record = rs.enumerateRecords(null, null, false).nextRecord();
            DataInputStream dataIn = null;
            try {
               dataIn = new DataInputStream(new ByteArrayInputStream(record));
               // Fields are read in saveGame's order. A failure partway leaves the fields read so
               // far changed and gameMode as it was.
               stage = dataIn.readInt();
               round = dataIn.readInt();
               immuneIndex = dataIn.readInt();
               this.totalScore = dataIn.readInt();
               this.campScore = dataIn.readInt();
               finalRound = dataIn.readBoolean();
               results = new int[5];
               for (int i = 0; i < results.length; i++)
                  results[i] = dataIn.readInt();
               shuffledSlots = new int[7];
               for (int i = 0; i < shuffledSlots.length; i++)
                  shuffledSlots[i] = dataIn.readInt();
               // Marks the session as a survivor run (gameMode 1).
               gameMode = 1;
            } catch (Exception e) {
            } finally {
               if (dataIn != null) {
                  dataIn.close();
               }
               dataIn = null;
            }
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
      return stage;
   }

   private void deleteSave() {
      try {
         // Removes the whole store; a missing store throws RecordStoreException, which is ignored.
         RecordStore.deleteRecordStore("Survivor");
      } catch (RecordStoreException ex) {
         // Nothing to delete — ignore
      }
   }

}
