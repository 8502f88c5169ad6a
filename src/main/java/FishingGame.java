/*
 * Runs a timed fishing minigame where a player swings a rod, times a cast, hooks the nearest fish
 * and collects score bonuses until sixty seconds of play have passed. The host calls setup, then
 * loadPhase(1) and loadPhase(2), then beginRound, and drives update, keyPressed and render until
 * isFinished turns true. The integer field state carries control between parts: -1 intro menu, 0
 * swinging, 1 casting, 2 hook check, 3 ripple and result display, 4 end menu. Five fish rows in
 * the shared array appear, blink and respawn on their own timers, independent of the cast.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FishingGame {
    private boolean active;

    /**
     * 0 plays every entry of the flags array in turn; any other value plays a single flagged
     * entry.
     */
    private int mode;

    /**
     * Time carried over between updates; game logic runs only once more than 50 ms have built up.
     */
    private int pendingTime = 0;

    /**
     * Divisor that turns remaining milliseconds into the seconds shown in the header.
     */
    private int timeScale = 1000;

    private Image tileset;

    private Image fishImage;

    private Image[] fishImages;

    private int pose;

    /**
     * Column starts in the fish sprite sheet, one per tier; tier t spans tierOffsets[t] to
     * tierOffsets[t+1], giving widths 10, 12 and 22.
     */
    private static final int[] tierOffsets = { 0, 10, 22, 44 };

    /**
     * Half-widths of each tier's sprite, 5, 6 and 11, used to aim tryCatch at the middle of a
     * fish.
     */
    private static final int[] tierCenters = { (tierOffsets[1] - tierOffsets[0]) / 2, (tierOffsets[2] - tierOffsets[1]) / 2, (tierOffsets[3] - tierOffsets[2]) / 2 };

    private ScrollLayer scrollLayer;

    private int elapsedMillis;

    private int current = 0;

    private int count = 0;

    private SurvivorScreen owner;

    private GameMIDlet midlet;

    /**
     * Phase of play, as listed above; the hook check in state 2 lasts a single step before moving
     * to 3.
     */
    private int state;

    /**
     * True while the line is travelling back toward the rod after a cast, in state 1.
     */
    private boolean reeling = false;

    /**
     * Rod angle at rest; targetY moves swingRange above or below it with the swing pose.
     */
    private int centerY = 80;

    private int swingRange = 20;

    private int lineY = centerY;

    private int targetY = centerY;

    private int lineDy;

    private int lineDx;

    private int extra = 0;

    private int power;

    private int lineVelocity;

    private int swing;

    private int swingSpeed;

    private int swingLimit = 80;

    private int poseThreshold = 34;

    private int maxDrop = 200;

    private int startX;

    private int startY;

    private int endX;

    private int endY;

    private int[] ripples = { 0, -3, -6 };

    /**
     * One row per fish: [0] countdown timer, [1] x, [2] y, [3] 0 when visible and catchable, [4]
     * tier 0 to 2, [5] sprite row 0 or 1.
     */
    private int[][] fish;

    /**
     * Row of the fish hooked by the current cast, or -1; updateFish never respawns this row.
     */
    private int catchIndex = -1;

    private int bonus = 0;

    private int[] scores;

    private int baseBonus = 2000;

    private int randomBonus = 1000;

    private int distancePenalty = 50;

    private int dropDy;

    private int dropDx;

    /**
     * How far the line recoils past swing before the cast ends; a weaker cast leaves more slack.
     */
    private int slackLength;

    private int tipDy;

    private int tipDx;

    public void setup(int mode, int[] flags, SurvivorScreen owner, GameMIDlet midlet) {
        this.owner = owner;
        this.mode = mode;
        // Mode 0 keeps one score per entry; otherwise scores has five slots and current is the
        // last index whose flag equals 1.
        this.scores = new int[flags.length];
        if (this.mode != 0) {
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] == 1) {
                    this.current = i;
                    this.scores = new int[5];
                    this.fishImages = new Image[5];
                }
            }
        } else {
            this.count = flags.length;
            this.current = 0;
            this.scores = new int[this.count];
            this.fishImages = new Image[this.count];
        }
    }

    /**
     * In mode 1 the single played slot is wrapped in a one-element array so callers see just that
     * player's score.
     */
    public int[] getScores() {
        if (this.mode == 1) {
            return new int[] { this.scores[this.current] };
        }
        return this.scores;
    }

    public void startRound() {
        this.elapsedMillis = 0;
        this.ripples = new int[] { 0, -3, -6 };
        // Every round builds fresh fish rows; the random hidden flag means some fish start out of
        // sight.
        this.fish = new int[5][6];
        for (int fishIndex = 0; fishIndex < 5; fishIndex++) {
            this.fish[fishIndex][3] = SurvivorScreen.randomInt(2);
            respawnFish(fishIndex);
        }
        this.pose = 1;
        // Starts at the intro menu; elapsedMillis does not advance until a navigation key moves
        // state to 0.
        this.state = -1;
        this.catchIndex = -1;
        this.swing = 0;
        this.swingSpeed = 10;
        this.scores[this.current] = 0;
        this.owner.menuPanel.clear();
        if (this.mode == 0) {
            String posLabel = "" + (this.current + 1);
            String noLabel = GameMIDlet.getText(79);
            String okLabel = GameMIDlet.getText(83);
            String[] options = { posLabel, noLabel, okLabel };
            this.owner.menuPanel.setText(GameMIDlet.getText(10), options, 0);
        } else {
            this.owner.menuPanel.setText(GameMIDlet.getText(11), new String[] { GameMIDlet.getText(79), GameMIDlet.getText(83) }, 0);
        }
        resetLine();
    }

    private void resetLine() {
        lineY = targetY;
        lineVelocity = 10;
        lineDy = verticalOffset(lineY, 26);
        lineDx = horizontalOffset(lineY, 26);
    }

    /**
     * Scans visible fish for the one whose centre, its x plus tier half-width and its y plus 4, is
     * nearest the hook by approxDistance and strictly under 16. The bonus rises with tier and
     * falls with distance and a random term: tier 2 at distance 4 gives 2000 + 4000 - 3*50*4 =
     * 5400, less randomInt(1000).
     */
    private void tryCatch(int hookX, int hookY) {
        int bestDistance = 16;
        catchIndex = -1;
        for (int index = 0; index < 5; index++) {
            if (fish[index][3] == 0) {
                int distance = approxDistance(hookX - (fish[index][1] + tierCenters[fish[index][4]]), hookY - (fish[index][2] + 4));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    catchIndex = index;
                }
            }
        }
        if (catchIndex >= 0) {
            bonus = baseBonus + fish[catchIndex][4] * baseBonus
                    - SurvivorScreen.randomInt(randomBonus)
                    - (1 + fish[catchIndex][4]) * distancePenalty
                    * bestDistance;
            scores[current] += bonus;
        }
    }

    /**
     * Visible fish get a new position, retried until no other visible fish lies within
     * approxDistance 12, then a new timer, a tier and sprite row 0. Hidden fish only get a shorter
     * timer before they reappear.
     */
    private void respawnFish(int index) {
        boolean valid;
        int tier;
        int other;
        int fishIndex = index;
        if (fish[fishIndex][3] == 0) {
            do {
                valid = true;
                fish[fishIndex][1] = 42 + SurvivorScreen.randomInt(60);
                fish[fishIndex][2] = 57 + SurvivorScreen.randomInt(75);
                for (other = 0; other < 5; other++) {
                    if (approxDistance(fish[fishIndex][1] - fish[other][1], fish[fishIndex][2] - fish[other][2]) <= 12 && fishIndex != other && fish[other][3] == 0) {
                        valid = false;
                    }
                }
            } while (!valid);
            fish[fishIndex][0] = 350 + SurvivorScreen.randomInt(500);
            tier = 0;
            // Each of two random thresholds the x value exceeds raises the tier by one, so fish
            // further right tend to be larger.
            if (fish[fishIndex][1] - SurvivorScreen.randomInt(114) > 0) {
                tier++;
            }
            if (fish[fishIndex][1] - SurvivorScreen.randomInt(138) > 0) {
                tier++;
            }
            fish[fishIndex][4] = tier;
            fish[fishIndex][5] = 0;
        } else {
            fish[fishIndex][0] = 100 + SurvivorScreen.randomInt(500);
        }
    }

    public void beginRound() {
        active = true;
    }

    public boolean isFinished() {
        return !active;
    }

    public void render(Graphics graphics) {
        // Needs scrollLayer from loadPhase(2) and fish from startRound before the first frame.
        scrollLayer.draw(graphics, 0, 12, 132, 164, 42, 56);
        for (int fishIndex = 0; fishIndex < 5; fishIndex++) {
            if (fish[fishIndex][3] == 0) {
                // The clip box is the tier's sprite width and one 9-pixel row, so drawImage below
                // shows a single frame of the shared sheet.
                graphics.setClip(fish[fishIndex][1], fish[fishIndex][2], tierOffsets[fish[fishIndex][4] + 1] - tierOffsets[fish[fishIndex][4]], 9);
                // Anchor 20 is TOP|LEFT; shifting left by the tier offset and up by row*9 selects
                // the tier column and sprite row.
                graphics.drawImage(fishImage, fish[fishIndex][1] - tierOffsets[fish[fishIndex][4]], fish[fishIndex][2] - fish[fishIndex][5] * 9, 20);
            }
        }
        graphics.setClip(0, 0, 132, 176);
        if (state == 3) {
            for (int rippleIndex = 0; rippleIndex < ripples.length; rippleIndex++) {
                // Ripple values of zero or below are still waiting to start or are finished, so
                // only positive radii are drawn.
                if (ripples[rippleIndex] > 0) {
                    graphics.setColor(0, 0, 255);
                    graphics.drawArc(16 + dropDx + tipDx - ripples[rippleIndex], 94 - dropDy - tipDy - ripples[rippleIndex] + 3, ripples[rippleIndex] * 2, ripples[rippleIndex] * 2 - 6, 0, 360);
                }
            }
        }
        if (state == 2 || state == 3) {
            graphics.setColor(255, 255, 255);
            graphics.setStrokeStyle(1);
            // The cast line runs from the rod tip to the hook point, the same point startCatch
            // passed to tryCatch.
            graphics.drawLine(15 + lineDx, 80 - lineDy, 16 + dropDx + tipDx, 94 + -dropDy - tipDy);
        }
        if (state == 0 || (state == 1 && !reeling)) {
            graphics.setColor(255, 255, 255);
            graphics.setStrokeStyle(0);
            graphics.drawLine(16 + startX, 94 - startY, 16 + endX, 94 - endY);
        }
        graphics.setColor(140, 100, 20);
        graphics.setStrokeStyle(0);
        graphics.drawLine(15, 80, 15 + lineDx, 80 - lineDy);
        if (catchIndex >= 0) {
            SurvivorScreen.drawText(graphics, "" + bonus, fish[catchIndex][1], fish[catchIndex][2] - 10);
        }
        if (state == 1 && !reeling) {
            graphics.setColor(0, 255, 0);
            // Maps a value on a 512 scale to degrees in 10-bit fixed point: targetY 80 gives
            // (81920/512)*360 >> 10 = 56 degrees.
            int startAngle = (((targetY << 10) / 512 * 360) >> 10);
            // The arc sweep grows with how far lineY has run past targetY, showing the cast power;
            // a 40 difference sweeps 28 degrees.
            int sweep = (((lineY - targetY << 10) / 512 * 360) >> 10);
            if (sweep > 3) {
                graphics.fillArc(-5, 60, 40, 40, startAngle, sweep);
            }
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(219, 159, 85);
        graphics.fillArc(1, 92, 15, 5, 0, 360);
        graphics.fillArc(5, 90, 10, 5, 0, 360);
        graphics.setClip(6, 68, 10, 26);
        // A 10 by 26 clip with pose selecting the column shows the player leaning back, upright or
        // forward.
        graphics.drawImage(fishImages[current], 6 - pose * 10, 68, 20);
        SurvivorScreen.drawHeader(graphics);
        // Shows whole seconds remaining; elapsedMillis is clamped at 60000 so this ends at zero.
        SurvivorScreen.drawText(graphics, "" + (60000 - elapsedMillis) / timeScale, 60, 2);
        if ((state == -1) || (state == 4)) {
            graphics.setClip(0, 0, 132, 176);
            SurvivorScreen.drawBackground(graphics);
            owner.drawFrame(graphics);
            owner.menuPanel.paint(graphics, true);
        }
    }

    public void update(int delta, int extra) {
        pendingTime += delta;
        // The clock pauses while a menu is up in states -1 and 4.
        if ((state != -1) && (state != 4)) {
            elapsedMillis += delta;
        }
        // Once the minute is over, the result menu is built a single time and state 4 stops this
        // block from running again.
        if ((elapsedMillis > 60000) && (state != 4)) {
            owner.menuPanel.clear();
            owner.menuPanel.setText(GameMIDlet.getText(48), new String[] { owner.formatTime(scores[current]) }, 0);
            owner.menuPanel.setText(GameMIDlet.getText(20), new String[] { "" + scores[current] }, 0);
            elapsedMillis = 60000;
            catchIndex = -1;
            owner.menuPanel.addLine("", 0);
            // In mode 1 the score picks one of three rating texts, at 60000 and 40000 and below.
            if (mode == 1) {
                if (scores[current] >= 60000) {
                    owner.menuPanel.setText(GameMIDlet.getText(37), null, 0);
                } else if (scores[current] >= 40000) {
                    owner.menuPanel.setText(GameMIDlet.getText(36), null, 0);
                } else {
                    owner.menuPanel.setText(GameMIDlet.getText(35), null, 0);
                }
            }
            state = 4;
        }
        if (pendingTime > 50) {
            // Caps the step at 125 ms so a long stall cannot jump the swing or the line far past
            // their limits.
            if (pendingTime > 125) {
                pendingTime = 125;
            }
            switch (state) {
                case 0 : {
                    updateSwing(pendingTime);
                    break;
                }
                case 1 : {
                    updateDrop(pendingTime);
                    break;
                }
                case 2 : {
                    startCatch(pendingTime);
                    break;
                }
                case 3 : {
                    updateRipples(pendingTime);
                    break;
                }
            }
            updateFish(pendingTime);
            pendingTime = 0;
        }
    }

    /**
     * swing moves by swingSpeed*dt/140, 5 for a 70 ms step, and past 34 either way switches pose
     * and the target rod angle.
     */
    private void updateSwing(int dt) {
        swing += (swingSpeed * dt) / 140;
        if (swing >= poseThreshold) {
            pose = 0;
            targetY = centerY + swingRange;
        } else if (swing <= -poseThreshold) {
            pose = 2;
            targetY = centerY - swingRange;
        } else {
            pose = 1;
            targetY = centerY;
        }
        if ((swing >= swingLimit) || (swing <= -swingLimit)) {
            // swing/Math.abs(swing) is the sign, so swing is clamped to +80 or -80 and the
            // direction flips.
            swing = swingLimit * (swing / Math.abs(swing));
            swingSpeed *= -1;
        }
        lineY = targetY;
        lineDy = verticalOffset(lineY, 26);
        lineDx = horizontalOffset(lineY, 26);
        startX = horizontalOffset(swing, 6);
        startY = verticalOffset(swing, 6);
        endX = horizontalOffset(swing, 20);
        endY = verticalOffset(swing, 20);
    }

    /**
     * Before reeling the line runs out at lineVelocity; if the player waits until it passes
     * targetY+200, the cast fires by itself at power near 100 with 10 of slack.
     */
    private void updateDrop(int dt) {
        lineY += (lineVelocity * dt) / 140;
        if (lineY > (targetY + maxDrop)) {
            power = Math.abs(lineY - targetY) >> 1;
            tipDy = verticalOffset(swing, 25);
            tipDx = horizontalOffset(swing, 25);
            dropDy = verticalOffset(swing, power);
            dropDx = horizontalOffset(swing, power);
            lineVelocity = -80;
            slackLength = 10;
            reeling = true;
        } else if ((lineY < (swing + slackLength)) && reeling) {
            lineY = swing + slackLength;
            state++;
            reeling = false;
        }
        lineDy = verticalOffset(lineY, 26);
        lineDx = horizontalOffset(lineY, 26);
    }

    private void startCatch(int dt) {
        // The hook sits at the rod base (16, 94) plus the rod tip offset and the drop offset;
        // screen y grows downward, so the upward offsets are subtracted.
        tryCatch((16 + tipDx) + dropDx, (94 - tipDy) - dropDy);
        state++;
    }

    private void updateRipples(int dt) {
        // Ripples start staggered at 0, -3 and -6 and each grows by 2 per step; reaching 12 parks
        // it at -20, which halts it.
        for (int index = 0; index < ripples.length; index++) {
            if (ripples[index] != -20) {
                ripples[index] += 2;
            }
            if (ripples[index] >= 12) {
                ripples[index] = -20;
            }
        }
    }

    private void updateFish(int dt) {
        for (int fishIndex = 0; fishIndex < 5; fishIndex++) {
            // Timers tick down one unit per 10 ms; under 200 the fish shows its second sprite row
            // as a warning.
            fish[fishIndex][0] -= dt / 10;
            if ((fish[fishIndex][5] == 0) & (fish[fishIndex][0] < 200)) {
                fish[fishIndex][5] = 1;
            }
            if ((fish[fishIndex][0] < 0) && (fishIndex != catchIndex)) {
                // The flag is toggled before respawning, so a visible fish goes into hiding and a
                // hidden one gets a new position.
                fish[fishIndex][3] = (fish[fishIndex][3] + 1) & 1;
                respawnFish(fishIndex);
            }
        }
    }

    /**
     * Phase 1 must run before phase 2, because the scroll layer is built from the tileset loaded
     * in phase 1.
     */
    public void loadPhase(int phase) {
        switch (phase) {
            case 1 : {
                startRound();
                try {
                    if (tileset == null) {
                        tileset = Image.createImage("/tileset.png");
                    }
                    if (fishImage == null) {
                        fishImage = Image.createImage("/fish.png");
                    }
                    if (mode == 0) {
                        for (int index = 0; index < count; index++) {
                            if (fishImages[index] == null) {
                                fishImages[index] = SurvivorScreen.loadCardImage(index, 1);
                            }
                        }
                        break;
                    }
                    if (fishImages[current] == null) {
                        fishImages[current] = SurvivorScreen.loadCardImage(current, 1);
                    }
                    break;
                } catch (Exception e) {
                }
                break;
            }
            case 2 : {
                try {
                    SurvivorScreen.loadLevelData(2);
                } catch (IOException e) {
                }
                scrollLayer = new ScrollLayer();
                scrollLayer.setup(tileset, 12, 12, 12, 15);
                try {
                    scrollLayer.setTiles(SurvivorScreen.levelData, SurvivorScreen.levelWidth, SurvivorScreen.levelHeight, 8);
                } catch (Exception e) {
                }
                break;
            }
        }
    }

    /**
     * Cheap distance estimate: the larger component plus half the smaller, so (6, -8) gives 8 + 3
     * = 11.
     */
    public static int approxDistance(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        return Math.max(absX, absY) + (Math.min(absX, absY) >> 1);
    }

    public void keyPressed(int keyCode, int gameAction) {
        // Key code 53 is the 5 key and game action 8 is FIRE in MIDP.
        if ((keyCode == 53) || (gameAction == 8)) {
            switch (state) {
                case 0 : {
                    // Starts the power run; updateDrop moves lineY at 20 until the second press.
                    lineVelocity = 20;
                    state++;
                    break;
                }
                case 1 : {
                    // Power is half of how far the line has run past targetY; a weaker cast leaves
                    // more slack, (50 - power)*2 and at least 10, capped so swing plus slack stays
                    // within targetY.
                    power = ((12 * (Math.abs(lineY - targetY) >> 1)) / 12);
                    slackLength = (50 - power) << 1;
                    if (slackLength < 10) {
                        slackLength = 10;
                    }
                    if ((swing + slackLength) > targetY) {
                        slackLength = targetY - swing;
                    }
                    // The rod tip sits at length 25 and the drop at length power, both along the
                    // swing angle, fixing where startCatch looks for fish.
                    tipDy = verticalOffset(swing, 25);
                    tipDx = horizontalOffset(swing, 25);
                    dropDy = verticalOffset(swing, power);
                    dropDx = horizontalOffset(swing, power);
                    lineVelocity = -80;
                    reeling = true;
                    break;
                }
                case 3 : {
                    state = 0;
                    resetLine();
                    if (catchIndex != -1) {
                        // Hides the caught fish and gives it a hidden-phase timer, so it returns
                        // elsewhere later.
                        fish[catchIndex][3]++;
                        fish[catchIndex][0] = 100 + SurvivorScreen.randomInt(500);
                        catchIndex = -1;
                        bonus = 0;
                    }
                    ripples = new int[] { 0, -3, -6 };
                    break;
                }
            }
        }
        if ((state == -1) && owner.handleNavigationFlag(keyCode, gameAction)) {
            state++;
            MusicPlayer.playTrackLooped(4, -1);
        }
        if ((state == 4) && owner.handleNavigationFlag(keyCode, gameAction)) {
            MusicPlayer.stopPlayer(true);
            // Mode 0 moves on to the next entry and starts a fresh round; otherwise the game ends.
            if ((current < (count - 1)) && (mode == 0)) {
                current++;
                startRound();
            } else {
                active = false;
            }
        }
    }

    public void releaseResources() {
        scores = null;
        fishImage = null;
        fishImages = null;
        tileset = null;
        // Relies on scrollLayer created in loadPhase(2).
        scrollLayer.release();
    }

    /**
     * Scales the sine of angle by length and shifts 10 bits off, so the result is
     * sinValue*length/1024.
     */
    private int verticalOffset(int angle, int length) {
        return (SurvivorScreen.sinValue(angle) * length) >> 10;
    }

    private int horizontalOffset(int angle, int length) {
        return (SurvivorScreen.cosValue(angle) * length) >> 10;
    }
}
