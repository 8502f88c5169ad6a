/*
 * Runs a timing minigame in which up to three lane sprites climb a vertically scrolling tile map.
 * Each lane's position is held in fixed point with 9 fraction bits, so value << 9 is one pixel.
 * setup fills the lane roster, and setPhase 1, 2 and 3 must then run in that order to reset state
 * and load images, build the map from the loaded tileset, and place the lanes. After that, update
 * drives lane motion, rival choices, the sweeping timing arrow and the 90-second clock, while
 * handleInput turns a press on the arrow into a push, a bounce or a fall for the player lane.
 * Finish times land in base, and getScore turns them into milliseconds left.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FishingScene {
    //Vertical offset of the timing bar
    private static final int BAR_OFFSET = 20;

    /**
     * In mode 0 each entry gets its own solo round on the middle lane, and player is the round
     * index; any other mode races the player lane against one or two rival lanes in a single
     * round.
     */
    private int mode, playerCount, player;
    /**
     * running is false while the start or result panel is shown. dead marks the round as over,
     * either by reaching the top or by hitting the 90000 ms limit. canPress allows one press per
     * arrow sweep and is rearmed when the arrow hits either end.
     */
    private boolean active, running, canPress = true, dead, rivalOut;
    /**
     * During a fall these decide whether the player lane's drawn y also gets offsetX added; they
     * go back to true and false when that lane's fall ends.
     */
    private boolean atStart, scroll;
    /**
     * animationCurrent gathers frame time until a 50 ms step, animationTimer paces sprite frames
     * every 250 ms, timer is elapsed round time in ms, and decisionTimer paces rival choices every
     * 200 ms.
     */
    private int animationCurrent = 0, animationTimer, timer, decisionTimer;
    /**
     * offsetX is how far the map has scrolled in pixels, capped at totalWidth, which setPhase 2
     * works out from the level size.
     */
    private int offsetX, totalWidth, splashFrame;
    /**
     * Per lane: -1 is inactive and never moved or drawn, 1 is the lane whose depth ends the round,
     * and 0 is a rival lane driven by decideLanes.
     */
    private int[] laneActive;

    private Image tilesetImage, barBackground, barArrow, barSoftkey, splashImage;
    /**
     * Card sprite sheets indexed by entry or round; setup only allocates the array when it is
     * null, so sheets already loaded are reused by setPhase 1.
     */
    private Image[] images;
    private ScrollLayer map;

    /**
     * Per-lane state for lanes 0..2. yf, xf, jumpHeight and jumpStartX are fixed point; laneDepth,
     * drawX and drawY are pixels. jumpSpeed is the target speed and laneSpeed the current one,
     * while jumpSub, jumpTimer and splashY drive a fall.
     */
    private int[] laneDepth, yf, drawY, laneSpeed, jumpSpeed, drawX, xf, jumpHeight, jumpStartX, jumpSub, splashY, jumpTimer, frame, laneOffset, direction;
    /**
     * sending stays true until a fall saves its start point, catchable lets a lane take a press,
     * jumping marks a fall in progress, bounce runs the bobbing frames, and fallen is set once the
     * fall reaches its 13 px depth.
     */
    private boolean[] sending, catchable, jumping, bounce, fallen;

    private boolean movRight = true;
    /**
     * indC is the arrow's fixed-point x and indB its pixel x, clamped to 35..96. prevIndB is the
     * pixel x before the latest arrow step, which handleInput grades, and indMax is where the last
     * press landed.
     */
    private int prevIndB = 33, indB = 33, indC, indMax, indSpeed;
    //Player local lane
    private int playerLane;

    /**
     * Finish time in ms, per lane in the racing mode and per round in mode 0; 0 means not yet
     * finished and 90000 means timed out.
     */
    private int[] base;
    /**
     * Maps a lane, or a round in mode 0, to its index in the results array and in images.
     */
    private int[] current;
    /**
     * Copy of results, so getScore can report scores in the same order.
     */
    private int[] entries;
    private SurvivorScreen app;
    private GameMIDlet midlet;

    //Sets up the Scene, must run this before the start of every new game
    public void setup(int mode, int[] results, SurvivorScreen app, GameMIDlet midlet) {
        this.app = app;
        this.midlet = midlet;
        // The player races in lane 1, and update, handleInput and getScore reach it through
        // playerLane.
        playerLane = 1;
        this.mode = mode;
        playerCount = 0;
        player = 0;
        if (images == null) {
            images = new Image[5];
        }

        //Single lane mode: only the middle lane is active
        if (this.mode == 0) {
            laneActive = new int[3];
            laneActive[0] = -1;
            laneActive[1] = 1;
            laneActive[2] = -1;

            // In mode 0 each player plays a round, and current maps each round to its image index,
            // identity here.
            playerCount = results.length;
            current = new int[playerCount];
            base = new int[playerCount];
            for (int i = 0; i < current.length; i++) {
                current[i] = i;
            }
        } else {
            //Setup array for bonuses
            entries = new int[results.length];
            current = new int[3];

            int bonusIndex = 0;

            // Lane 0 races a rival, and lane 2 stays off unless a second 0 entry turns up; results
            // values other than 0 and 1 get no lane.
            laneActive = new int[3];
            laneActive[0] = 0;
            laneActive[1] = 1;
            laneActive[2] = -1;
            for (int i = 0; i < results.length; i++) {
                entries[i] = results[i];
                // An entry of 1 is the player and always goes to lane 1. A later entry of 1
                // overwrites the earlier one but still increases playerCount.
                if (results[i] == 1) {
                    current[1] = i;
                    playerCount++;
                } else if (results[i] == 0) {
                    // The first 0 entry takes lane 0. From the second one on, bonusIndex is 2, so
                    // lane 2 is switched on and each further 0 entry overwrites current[2].
                    if (bonusIndex == 2) {
                        laneActive[2] = 0;
                    }
                    current[bonusIndex] = i;
                    bonusIndex = 2;
                    playerCount++;
                }
            }

            // In this mode base is indexed by lane, unlike mode 0, where it is indexed by round.
            base = new int[playerCount];
        }
    }

    //Returns the score
    public int[] getScore() {
        // The score is the time left: a finish at 45000 ms gives 90000 - 45000 = 45000, while an
        // unset base of 0 and a timeout of 90000 both come out as 0.
        if (this.mode == 0) {
            int[] scoreDone = new int[base.length];
            for (int i = 0; i < base.length; i++) {
                scoreDone[i] = 90000 - base[i];
                if (scoreDone[i] == 90000) {
                    scoreDone[i] = 0;
                }
            }
            return scoreDone;
        } else {
            int[] scoreDone = new int[entries.length];
            int bonusIndex = 0;
            // Results are reported in entry order, with -1 for entries that took no part.
            for (int i = 0; i < scoreDone.length; i++) {
                if (entries[i] == 1) {
                    scoreDone[i] = 90000 - base[playerLane];
                    if (scoreDone[i] == 90000) {
                        scoreDone[i] = 0;
                    }
                } else if (entries[i] == 0) {
                    // bonusIndex replays setup's lane choice, so the first 0 entry reads lane 0
                    // and later ones read lane 2.
                    scoreDone[i] = 90000 - base[bonusIndex];
                    if (scoreDone[i] == 90000) {
                        // A rival that never finished (base still 0) is placed 2000 ms plus a
                        // random extra from randomInt(2000) behind the player's score, floored at
                        // 0. For example, a player score of 30000 with an extra of 500 gives
                        // 27500.
                        scoreDone[i] = 90000 - base[playerLane] - 2000 - SurvivorScreen.randomInt(2000);
                        if (scoreDone[i] < 0) {
                            scoreDone[i] = 0;
                        }
                    }
                    bonusIndex = 2;
                } else {
                    scoreDone[i] = -1;
                }
            }
            // Only the racing mode frees the images and map here, right after scoring.
            release();
            return scoreDone;
        }
    }

    //Resets variables in this class, must call this at the start of every minigame
    private void resetState() {
        // Fresh arrays each round zero all per-lane motion, so laneSpeed, jumpSpeed, jumpSub,
        // jumpTimer and splashY start at 0.
        laneDepth = new int[3];
        yf = new int[3];
        drawY = new int[3];
        laneSpeed = new int[3];
        jumpSpeed = new int[3];
        drawX = new int[3];
        xf = new int[3];
        jumpHeight = new int[3];
        jumpStartX = new int[3];
        jumpSub = new int[3];
        splashY = new int[3];
        jumpTimer = new int[3];
        frame = new int[3];
        laneOffset = new int[3];
        direction = new int[3];
        sending = new boolean[3];
        catchable = new boolean[3];
        jumping = new boolean[3];
        bounce = new boolean[3];
        fallen = new boolean[3];

        atStart = true;

        //Start without scrolling
        scroll = false;

        dead = false;
        rivalOut = false;

        //Screen location
        offsetX = 0;
        timer = 0;
        splashFrame = 0;
        decisionTimer = 0;

        for (int i = 0; i < 3; i++) {
            direction[i] = 1;
            sending[i] = true;
            catchable[i] = false;
            jumping[i] = false;
            bounce[i] = false;
            fallen[i] = false;
            // Every lane starts 108 px down, stored in fixed point.
            yf[i] = 108 << 9;
            laneOffset[i] = 0;
        }

        //X location
        xf[0] = 23 << 9;
        xf[1] = 59 << 9;
        xf[2] = 95 << 9;

        //Arrow
        indC = 66 << 9;
        // 66 is the middle of the bar: its background is 72 px wide and drawn at x 30, so 30 + 36
        // = 66, the point where a press gives the best push.
        indB = indC >> 9;

        movRight = true;

        //Marker for where the player pressed
        indMax = -200;

        // In mode 0 the start panel also shows the round number, player + 1.
        if (this.mode == 0) {
            app.menuPanel.clear();
            app.menuPanel.setText(GameMIDlet.getText(10), new String[]{Integer.toString(player + 1), GameMIDlet.getText(79), GameMIDlet.getText(83)}, 0);
        } else {
            app.menuPanel.clear();
            app.menuPanel.setText(GameMIDlet.getText(11), new String[]{GameMIDlet.getText(79), GameMIDlet.getText(83)}, 0);
        }
    }

    /**
     * Leaves running false, so paint shows the panel and the next key accepted in handleInput
     * starts play.
     */
    public void beginRound() {
        active = true;
        running = false;
    }

    /**
     * active is cleared only in handleInput, when a result panel is dismissed with no round left
     * to play.
     */
    public boolean isFinished() {
        return !active;
    }

    public void paint(Graphics g) {
        // The map is given totalWidth - offsetX, so its view shifts as offsetX grows while lane 1
        // climbs.
        map.draw(g, 0, 12, 132, 164, 48, totalWidth - offsetX);
        paintLanes(g);

        SurvivorScreen.drawHeader(g);
        paintBar(g);

        // The countdown drawn next shows 90 - (timer + 100) / 1000 seconds: 90 at timer 0, and 89
        // from timer 900 on.
        g.setClip(0, 0, 132, 176);

        //Paint the time in the top position
        SurvivorScreen.drawText(g, "" + (90 - (timer + 100) / 1000), 60, 2);

        //Draw panel background
        if (!running || dead) {
            // The panel
            g.setClip(0, 0, 132, 176);

            SurvivorScreen.drawBackground(g);
            //Draws a border frame around the panel
            app.drawFrame(g);

            app.menuPanel.paint(g, true);
        }
    }

    private void paintLanes(Graphics g) {
        for (int i = 0; i < 3; i++) {
            if (laneActive[i] != -1) {
                // Sprites are 26 px tall, so a lane wholly above the header line at y 12 or below
                // the 176 px screen is skipped.
                if (drawY[i] + 26 <= 12 || drawY[i] >= 176) {
                    continue;
                }

                // Above the top edge, the clip starts at y 0 and shrinks by the part already off
                // screen and by the sunk depth splashY, never below 1 px high.
                if (drawY[i] < 0) {
                    int intH = 26 + drawY[i] - splashY[i];
                    if (intH < 1) {
                        intH = 1;
                    }
                    g.setClip(drawX[i], 0, 15, intH);
                } else {
                    // Cutting splashY rows off the bottom makes the sprite look sunk during a
                    // fall.
                    g.setClip(drawX[i], drawY[i], 15, 26 - splashY[i]);
                }
                if (this.mode == 0) {
                    // Each frame is 15 px wide, so shifting the sheet left by frame * 15 brings
                    // that frame into the clip.
                    g.drawImage(images[player], drawX[i] - frame[i] * 15, drawY[i], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(images[current[i]], drawX[i] - frame[i] * 15, drawY[i], Graphics.TOP | Graphics.LEFT);
                }
                // The splash, two 12 px frames, shows only once a fall has sunk and drifted more
                // than 11 px to the right.
                if (splashY[i] > 0 && (xf[i] - jumpStartX[i]) > (11 << 9)) {
                    g.setClip(drawX[i] + 7 - 6, drawY[i] + 26 - splashY[i], 12, 8);
                    g.drawImage(splashImage, drawX[i] + 7 - 6 - splashFrame * 12, drawY[i] + 26 - splashY[i], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void updateAnimations(int delta) {
        animationTimer += delta;
        // Frames advance only after more than 250 ms have gathered, and splashFrame toggles at the
        // same pace.
        if (animationTimer > 250) {
            for (int i = 0; i < 3; i++) {
                if (laneActive[i] == -1) {
                    continue;
                }
                if (jumping[i]) {
                    // Frame 4 shows the fall, and frame 3 the sunk pose once fallen.
                    if (frame[i] != 4 && !fallen[i]) {
                        frame[i] = 4;
                    }
                    if (fallen[i]) {
                        frame[i] = 3;
                    }
                } else {
                    if (!bounce[i]) {
                        if (laneSpeed[i] > 0) {
                            // While not bouncing, frames 0 and 1 alternate only while the lane is
                            // moving.
                            frame[i] = (frame[i] + 1) & 1;
                        }
                    } else {
                        // A bounce enters at frame 3 and then swings 3, 4, 3, 2, 3 and so on,
                        // turning at 4 and at 2.
                        if (frame[i] == 0 || frame[i] == 1) {
                            frame[i] = 3;
                        } else {
                            frame[i] = (frame[i] + direction[i]);
                            if (frame[i] == 4) {
                                direction[i] = -1;
                            }
                            if (frame[i] == 2) {
                                direction[i] = 1;
                            }
                        }
                    }
                }
            }
            splashFrame = (splashFrame + 1) & 1;
            animationTimer = 0;
        }
    }

    private void paintBar(Graphics g) {
        //Draw the barBackground
        g.setClip(0, 0, 132, 176);
        // The bar spans x 30 to 101; the arrow and press marker are drawn 4 px left of their x.
        g.drawImage(barBackground, 30, 118 + BAR_OFFSET, Graphics.TOP | Graphics.LEFT);

        //Draw the marker where the player pressed
        paintStopMarker(g);

        //Draw the marker above the bar
        g.drawImage(barArrow, indB - 4, 119 + BAR_OFFSET, Graphics.TOP | Graphics.LEFT);
    }

    private void paintStopMarker(Graphics g) {
        g.drawImage(barSoftkey, indMax - 4, 119 + BAR_OFFSET, Graphics.TOP | Graphics.LEFT);
    }

    public void update(int delta, int scroll) {
        animationCurrent += delta;

        //Only count time while the round is in play
        if (running && !dead) {
            timer += delta;
            // Past 90 s the player gets base 90000, which getScore turns into 0.
            if (timer > 90000) {
                //Set the matching time to the max time of 90 seconds
                if (this.mode == 0) {
                    base[player] = 90000;
                } else {
                    base[playerLane] = 90000;
                }
                app.menuPanel.clear();
                app.menuPanel.setText(GameMIDlet.getText(24), null, 0);
                app.menuPanel.setText(GameMIDlet.getText(20), new String[]{Integer.toString(0)}, 0);
                dead = true;
            }

            //Player lane has left the top of the screen
            if (laneDepth[playerLane] < -26 * 6) {
                app.menuPanel.clear();
                //Set the current time
                if (this.mode == 0) {
                    base[player] = timer;
                } else {
                    base[playerLane] = timer;
                }
                app.menuPanel.setText(GameMIDlet.getText(28), new String[]{app.formatTime(90000 - timer)}, 0);
                app.menuPanel.setText(GameMIDlet.getText(20), new String[]{Integer.toString(90000 - timer)}, 0);
                dead = true;
            }
        }

        //Step every 50 ms, capping long gaps at 125 ms
        if (animationCurrent > 50) {
            if (animationCurrent > 125) {
                animationCurrent = 125;
            }
            if (running) {
                // Lane 1 moves first, so it sets this step's offsetX before lanes 0 and 2 add it
                // to their drawn y.
                moveLane(animationCurrent, 1);
                if (laneActive[0] != -1) {
                    moveLane(animationCurrent, 0);
                }
                if (laneActive[2] != -1) {
                    moveLane(animationCurrent, 2);
                }
                updateAnimations(animationCurrent);

                moveArrow(animationCurrent);

                decideLanes(animationCurrent);
            }
            animationCurrent = 0;
        }
    }

    //Randomly decides lanes
    private void decideLanes(int delta) {
        decisionTimer += delta;
        if (decisionTimer > 200 && !dead) {
            // This local current shadows the field. A laneCurrent of 0 acts on lane 0 if it is
            // active; any other value, or an inactive lane 0, acts on lane 2 if it is active.
            int laneCurrent = SurvivorScreen.randomInt(2);
            int current = SurvivorScreen.randomInt(15);
            if (laneCurrent == 0 && laneActive[0] != -1) {
                if (laneDepth[0] > -26 * 6) {
                    // A roll of 0 makes the rival fall and 1 makes it bounce in place. Any other
                    // roll sets a new target speed of (20 + randomInt(10)) * 12, for example 25 *
                    // 12 = 300.
                    if (current == 0) {
                        jumping[0] = true;
                        jumpSpeed[0] = 0;
                        catchable[0] = false;
                        bounce[0] = false;
                    } else if (current == 1) {
                        jumpSpeed[0] = 0;
                        bounce[0] = true;
                    } else {
                        jumpSpeed[0] = (20 + SurvivorScreen.randomInt(10)) * 12;
                        bounce[0] = false;
                    }
                } else {
                    // A rival past -156 px gets its finish time once, while its base is still 0.
                    if (base[0] == 0) {
                        rivalOut = true;
                        base[0] = timer;
                    }
                }
            } else if (laneActive[2] != -1) {
                if (laneDepth[2] > -26 * 6) {
                    if (current == 0) {
                        jumping[2] = true;
                        jumpSpeed[2] = 0;
                        catchable[2] = false;
                        bounce[2] = false;
                    } else if (current == 1) {
                        jumpSpeed[2] = 0;
                        bounce[2] = true;
                    } else {
                        jumpSpeed[2] = (20 + SurvivorScreen.randomInt(10)) * 12;
                        bounce[2] = false;
                    }
                } else {
                    if (base[2] == 0) {
                        rivalOut = true;
                        base[2] = timer;
                    }
                }
            }
            decisionTimer = 0;
        }
    }

    private void moveLane(int delta, int l) {
        if (laneActive[l] != -1 && !jumping[l]) {
            int ff = 12;
            // With delta 50 the target speed decays by 50 * 2 * 12 >> 7 = 9 per step, floored at
            // 0.
            jumpSpeed[l] -= (delta * 2) * ff >> 7;
            if (jumpSpeed[l] < 0) {
                jumpSpeed[l] = 0;
            }
            // The current speed rises toward the target by 14 per 50 ms step, but drops to it at
            // once when the target is lower.
            if (laneSpeed[l] < jumpSpeed[l]) {
                laneSpeed[l] += (delta * 3) * ff >> 7;
            } else {
                laneSpeed[l] = jumpSpeed[l];
            }
            // Moving up lowers yf: at speed 360 and delta 50 it drops by 18000 >> 5 = 562 units,
            // about 1.1 px.
            yf[l] -= (delta * laneSpeed[l] >> 5);

            //Set the vertical
            laneDepth[l] = yf[l] >> 9;
            drawY[l] = laneDepth[l];
            // Lanes other than the player lane are shifted down by the scroll, so they keep their
            // place on the map.
            if (l != playerLane) {
                drawY[l] = drawY[l] + offsetX;
            }
            //Scroll the screen to keep the main lane in view
            if (laneActive[l] == 1 && drawY[l] < 88) {
                offsetX = 88 - drawY[l];
                drawY[l] = 88;
                // Before play starts, all lanes copy lane 1's drawn y.
                if (!running) {
                    drawY[0] = drawY[l];
                    drawY[2] = drawY[l];
                }
                if (offsetX > totalWidth) {
                    drawY[l] -= offsetX - totalWidth;
                    offsetX = totalWidth;
                }
            }
            //Set the horizontal
            drawX[l] = xf[l] >> 9;
        }

        if (jumping[l]) {
            if (sending[l]) {
                //Save the lane position at the start of the fall
                jumpHeight[l] = yf[l];
                jumpStartX[l] = xf[l];
                sending[l] = false;
            }
            // jumpSub grows by delta * 12 / 5, which is 120 per 50 ms step, so the fall speeds up.
            jumpSub[l] += (delta * 12) / 5;
            // The fall sinks the sprite up to 13 px below where it began, while drifting right by
            // delta * 720 >> 5, which is 1125 units or about 2.2 px per 50 ms step.
            if (yf[l] - jumpHeight[l] < (13 << 9)) {
                fallen[l] = false;
                yf[l] += (delta * jumpSub[l]) >> 5;
                if (yf[l] > jumpHeight[l] + (13 << 9)) {
                    yf[l] = jumpHeight[l] + (13 << 9);
                }

                // splashY is the sunk depth in pixels, which paintLanes uses to cut off the bottom
                // of the sprite.
                int beginSplash = (yf[l] - jumpHeight[l]) >> 9;
                if (beginSplash > 0) {
                    splashY[l] = beginSplash;
                }

                xf[l] += (delta * 720) >> 5;
            } else {
                fallen[l] = true;

                yf[l] = jumpHeight[l] + (13 << 9);
            }
            //Set the vertical
            laneDepth[l] = yf[l] >> 9;
            drawY[l] = laneDepth[l];
            // During a fall, the player lane takes offsetX only after it has been drawn above y 88
            // once, through atStart and scroll.
            if (laneActive[l] == 1 && atStart && drawY[l] < 88) {
                atStart = false;
                scroll = true;
            }
            if (laneActive[l] == 1 && scroll) {
                drawY[l] = drawY[l] + offsetX;
            }
            if (l != 1) {
                drawY[l] = drawY[l] + offsetX;
            }
            drawX[l] = xf[l] >> 9;

            //Reset the lane once the fall has finished
            if (jumpTimer[l] > 2500) {
                jumpTimer[l] = 0;
                jumpSub[l] = 0;
                splashY[l] = 0;
                frame[l] = 0;

                jumping[l] = false;
                catchable[l] = true;
                sending[l] = true;
                fallen[l] = false;
                yf[l] = jumpHeight[l];
                xf[l] = jumpStartX[l];

                // jumping is now false, so this call takes the normal path and redoes drawX and
                // drawY from the restored start point.
                moveLane(delta, l);

                if (l == playerLane) {
                    scroll = false;
                    atStart = true;
                }
            }
            jumpTimer[l] += delta;
        }
    }

    /**
     * Phase 1 resets state and loads images, phase 2 loads level 0 and builds the map from
     * tilesetImage, and phase 3 places the lanes; load errors are swallowed, leaving the missing
     * image null.
     */
    public void setPhase(int sub) {
        switch (sub) {
            case 1:
                resetState();

                try {
                    if (tilesetImage == null) {
                        tilesetImage = Image.createImage("/tileset.png");
                    }
                    if (barArrow == null) {
                        barArrow = Image.createImage("/bar_arrow.png");
                    }
                    if (barSoftkey == null) {
                        barSoftkey = Image.createImage("/softkey.png");
                    }
                    if (splashImage == null) {
                        splashImage = Image.createImage("/water_splash.png");
                    }
                    // Mode 0 loads one sheet per round; other modes load lanes 1 and 0, and lane 2
                    // only when more than two entries race.
                    if (this.mode == 0) {
                        for (int i = 0; i < playerCount; i++) {
                            if (images[i] == null) {
                                images[i] = SurvivorScreen.loadCardImage(i, 0);
                            }
                        }
                    } else {
                        if (images[current[1]] == null) {
                            images[current[1]] = SurvivorScreen.loadCardImage(current[1], 0);
                        }
                        if (images[current[0]] == null) {
                            images[current[0]] = SurvivorScreen.loadCardImage(current[0], 0);
                        }
                        if (playerCount > 2 && images[current[2]] == null) {
                            images[current[2]] = SurvivorScreen.loadCardImage(current[2], 0);
                        }
                    }
                    if (barBackground == null) {
                        // The bar background is drawn once at runtime: a 72 x 15 filled box with
                        // the log image along its bottom and a 1 px black outline.
                        barBackground = Image.createImage(72, 15);
                        Graphics g = barBackground.getGraphics();
                        g.setColor(113, 192, 233);
                        g.fillRect(0, 0, 72, 15);
                        g.drawImage(Image.createImage("/bar_log.png"), 14, 15, Graphics.BOTTOM | Graphics.LEFT);
                        g.setColor(0, 0, 0);
                        g.drawRect(0, 0, 71, 14);
                    }
                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    SurvivorScreen.loadLevelData(0);
                } catch (IOException e) {
                }
                // totalWidth is the map's pixel height (12 px tiles) less the 176 px screen, plus
                // the 12 px header, minus 1. For example, 40 rows give 480 - 176 + 12 - 1 = 315.
                totalWidth = SurvivorScreen.levelHeight * 12 - 176 + 12 - 1;
                map = new ScrollLayer();
                map.setup(tilesetImage, 12, 12, 12, 15);
                try {
                    map.setTiles(SurvivorScreen.levelData, SurvivorScreen.levelWidth, SurvivorScreen.levelHeight, 8);
                } catch (Exception e) {}
                break;
            case 3:
                for (int i = 0; i < 3; i++) {
                    // A delta of 0 moves nothing but still computes drawX and drawY for each lane.
                    moveLane(0, i);
                }
                break;
            default:
                break;
        }
    }

    public void handleInput(int keyCode, int gameAction) {
        if (!running) {
            // Before play, any key that handleNavigationFlag accepts starts the round, loops track
            // 6 with a count of -1 and makes every lane catchable.
            if (app.handleNavigationFlag(keyCode, gameAction)) {
                running = true;
                MusicPlayer.playTrackLooped(6, -1);
                for (int i = 0; i < 3; i++) {
                    catchable[i] = true;
                }
            }
        } else if (dead) {
            if (app.handleNavigationFlag(keyCode, gameAction)) {
                // In mode 0 the result panel leads to the next round until every entry has played;
                // in other modes it ends the scene.
                if (this.mode == 0) {
                    if (player < playerCount - 1) {
                        resetState();
                        //Move the lanes to center their coordinates once
                        for (int i = 0; i < 3; i++) {
                            moveLane(0, i);
                        }
                        player++;

                        // resetState wrote the panel text for the previous player, so it is
                        // written again after player++.
                        app.menuPanel.clear();
                        app.menuPanel.setText(GameMIDlet.getText(10), new String[]{Integer.toString(player + 1), GameMIDlet.getText(79), GameMIDlet.getText(83)}, 0);
                        beginRound();
                    } else {
                        active = false;
                    }
                } else {
                    active = false;
                }
                MusicPlayer.stopPlayer(true);
            }
        } else if (catchable[playerLane] && (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && canPress && !dead) {
            canPress = false;
            indMax = prevIndB;
            // An x of 52..80 pushes with 360 - |x - 66| * 12, so x 60 gives 288. An x of 44..51 or
            // 81..88 only bounces, and anything else makes the lane fall.
            if (prevIndB > 51 && prevIndB < 81) {
                jumpSpeed[playerLane] = (360 - Math.abs(prevIndB - 66) * 12);
                bounce[playerLane] = false;
            } else if (prevIndB >= 44 && prevIndB <= 88) {
                jumpSpeed[playerLane] = 0;
                bounce[playerLane] = true;
            } else {
                jumping[playerLane] = true;
                catchable[playerLane] = false;
                bounce[playerLane] = false;
                jumpSpeed[playerLane] = 0;
            }
        }
    }

    private void moveArrow(int delta) {
        prevIndB = indB;

        // The arrow sweeps faster as the player lane speeds up: laneSpeed 100 gives 1320, so a 50
        // ms step moves 66000 >> 5 = 2062 units, about 4 px.
        indSpeed = 720 + laneSpeed[playerLane] * 6;
        if (movRight) {
            indC += delta * indSpeed >> 5;
        } else {
            indC -= (delta * indSpeed) >> 5;
        }
        indB = indC >> 9;
        // Hitting either end reverses the sweep and allows a new press.
        if (indB > 96) {
            indB = 96;
            movRight = false;
            canPress = true;
        }
        if (indB < 35) {
            indB = 35;
            movRight = true;
            canPress = true;
        }
    }

    /**
     * Frees the images and the map, so setup and setPhase 1 and 2 must run again before the scene
     * is used.
     */
    public void release() {
        barArrow = null;
        barSoftkey = null;
        splashImage = null;
        barBackground = null;
        images = null;
        tilesetImage = null;
        map.release();
    }
}
