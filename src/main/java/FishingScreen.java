/*
 * Runs a timed fishing minigame: a net moves up and down near the left edge while fish spawn off
 * the right side and swim left, and each fish the net touches adds its value to the score. init
 * fixes the mode and the stage list. setState(1) resets a stage and loads sprites, setState(2)
 * builds the scrolling background, and beginRound holds play behind a menu until a confirming key.
 * update advances the clock and the catch popup, and moves the fish and net in batches of more
 * than 50 ms. paint draws the scene, with the menu overlay before the start and after the minute
 * ends. In type 0 a key after game over moves to the next stage until all are played; then
 * isFinished turns true and getScores returns the per-stage scores.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FishingScreen
{
    /**
     * Type 0 plays one stage for each element of entries; other types play only the stage whose
     * entry is 1, which is the last such index if more than one.
     */
    public void init(int type, int entries[], SurvivorScreen screen, GameMIDlet midlet)
    {
        this.screen = screen;
        this.midlet = midlet;
        this.type = type;
        this.entries = entries;
        stageCount = 0;
        currentStage = 0;
        // The sprite array has five slots and is kept between calls, so stage indexes used with it
        // must stay below 5.
        if (fishImages == null)
            fishImages = new Image[5];
        // For example entries {0,1,0,1} gives selectedStage 3; if no entry is 1, selectedStage
        // keeps its previous value.
        if (type != 0)
        {
            for (int i = 0; i < entries.length; i++)
                if (entries[i] == 1)
                    selectedStage = i;

            scores = new int[1];
        } else
        {
            stageCount = entries.length;
            scores = new int[stageCount];
        }
    }

    public int[] getScores()
    {
        // Type 0 returns a copy of the per-stage array. Other types also drop the images and the
        // scroll layer first, so init (which reallocates the sprite array) and both setState calls
        // are needed before this screen is reused.
        if (type == 0)
        {
            int ai[] = new int[scores.length];
            for (int i = 0; i < scores.length; i++)
                ai[i] = scores[i];

            return ai;
        } else
        {
            releaseResources();
            return (new int[] {
                scores[0]
            });
        }
    }

    private void startStage()
    {
        // Resets the round state; scores and currentStage are not touched, so earlier stages keep
        // their results.
        gameOver = false;
        keyPressed = new boolean[2];
        keyPressed[0] = false;
        keyPressed[1] = false;
        // 45056 is 88 << 9, so the net starts at pixel row 88, inside the 64..124 range that
        // updateNet allows.
        shiftedY = 45056;
        netY = shiftedY >> 9;
        inGameTimer = 0;
        direction = 1;
        // Six slots bound how many fish can be on screen at once; updateFish reuses a slot once
        // its fish is caught or swims off.
        shiftedPosition = new int[6];
        fishPosition = new int[6];
        fishY = new int[6];
        fishFrame = new int[6];
        fishValue = new int[6];
        fishFrameTimer = new int[6];
        fishSpeed = new int[6];
        isFishActive = new boolean[6];
        fishspawnTimer = 0;
        // The first fish arrives after 500 ms; later gaps are chosen by updateFish.
        fishspawnInterval = 500;
        showCatch = false;
        // 1500 marks the catch popup as expired; a catch resets it to 0, and update shows the
        // value until the timer climbs back past 1500.
        showCatchTimer = 1500;
        currentScore = 0;
        for (int i = 0; i < isFishActive.length; i++)
            isFishActive[i] = false;

        // Builds the start prompt that paint shows while started is false; type 0 includes the
        // 1-based stage number.
        if (type == 0)
        {
            screen.menuPanel.clear();
            screen.menuPanel.setText(GameMIDlet.getText(10), new String[] {
                Integer.toString(currentStage + 1), GameMIDlet.getText(79), GameMIDlet.getText(83)
            }, 0);
        } else
        {
            screen.menuPanel.clear();
            screen.menuPanel.setText(GameMIDlet.getText(11), new String[] {
                GameMIDlet.getText(79), GameMIDlet.getText(83)
            }, 0);
        }
    }

    public void beginRound()
    {
        // started stays false until keyPressed sees a confirming key, so the clock and all
        // movement wait behind the menu overlay.
        active = true;
        started = false;
    }

    public boolean isFinished()
    {
        return !active;
    }

    public void paint(Graphics g)
    {
        // Drawing order sets the layering: background, fish, fisher and net, then the floating
        // catch value, then the menu overlay, with the header and countdown on top.
        scrollLayer.draw(g, 0, 12, 132, 164, 42, 38);
        paintFish(g);
        paintFisher(g);
        if (showCatch)
        {
            SurvivorScreen.drawText(g, Integer.toString(greatestCatch), 16, catchY);
        }
        if (!started || gameOver)
        {
            // Fish and fisher painting leave narrow clips, so the clip is widened to the full
            // 132x176 screen before the overlay is drawn.
            g.setClip(0, 0, 132, 176);
            SurvivorScreen.drawBackground(g);
            screen.drawFrame(g);
            screen.menuPanel.paint(g, true);
        }
        SurvivorScreen.drawHeader(g);
        long elapsed = inGameTimer;
        // inGameTimer is in ms; at 12500 ms seconds is 12 and the countdown shows 48, and it
        // reaches 0 at 60000 ms, just before update ends the round.
        int seconds = (int)(elapsed / 1000L);
        int countdown = GAMETIME - seconds;
        SurvivorScreen.drawText(g, "" + countdown, 60, 2);
    }

    private void paintFisher(Graphics g)
    {
        // The fisher sheet holds 10-pixel-wide frames side by side; shifting the image left by
        // direction*10 shows frame 0 (moving up), 1 (still) or 2 (moving down) through a 10x13
        // clip above the net row.
        g.setClip(11, netY - 13, 10, 13);
        if (type == 0)
            g.drawImage(fishImages[currentStage], 11 - direction * 10, netY - 13, 20);
        else
            g.drawImage(fishImages[selectedStage], 11 - direction * 10, netY - 13, 20);
        g.setClip(10, netY, 12, 8);
        // Same technique for the splash, with 12-pixel frames that update toggles every half
        // second.
        g.drawImage(splashImage, 10 - waterSplashFrame * 12, netY, 20);
        g.setClip(14, netY - 2, 8, 12);
        g.drawImage(netImage, 14, netY - 2, 20);
    }

    private void paintFish(Graphics g)
    {
        for (int i = 0; i < isFishActive.length; i++)
            if (isFishActive[i] && screen.isOnScreen(fishPosition[i], fishY[i] - 4, 10, 9))
            {
                // A fish partly past the left edge gets a clip that starts at x 0 and is narrowed
                // by its negative x, e.g. x -3 gives a 7-pixel-wide clip, so only its visible part
                // is drawn.
                if (fishPosition[i] < 0)
                    g.setClip(0, fishY[i] - 4, 10 + fishPosition[i], 9);
                else
                    g.setClip(fishPosition[i], fishY[i] - 4, 10, 9);
                // The fish sheet stacks its frames vertically, 9 pixels each; raising the image by
                // fishFrame*9 brings the chosen frame into the clip.
                g.drawImage(fishImage, fishPosition[i], (fishY[i] - 4) - fishFrame[i] * 9, 20);
            }

    }

    public void update(int timeDelta, int updatesSoFar)
    {
        // Nothing advances before the start key or after the round ends, so the game stays frozen
        // behind the overlay screens.
        if (started && !gameOver)
        {
            inGameTimer += timeDelta;
            // The stage ends after more than a minute of play; the score is stored before the
            // result panel is built, and the rest of this call still runs once.
            if (inGameTimer > 60000L)
            {
                if (type == 0)
                    scores[currentStage] = currentScore;
                else
                    scores[0] = currentScore;
                screen.menuPanel.clear();
                screen.menuPanel.setText(GameMIDlet.getText(48), new String[] {
                    screen.formatTime(currentScore)
                }, 0);
                screen.menuPanel.setText(GameMIDlet.getText(20), new String[] {
                    Integer.toString(currentScore)
                }, 0);
                // Only type 1 adds a rating line: one text under 40000, one over 60000, and the
                // middle text otherwise, e.g. for 50000.
                if (type == 1)
                {
                    screen.menuPanel.addLine("", 0);
                    if (currentScore < 40000)
                    {
                        screen.menuPanel.setText(GameMIDlet.getText(35), null, 0);
                    } else
                    if (currentScore > 60000)
                    {
                        screen.menuPanel.setText(GameMIDlet.getText(37), null, 0);
                    } else
                    {
                        screen.menuPanel.setText(GameMIDlet.getText(36), null, 0);
                    }
                }
                gameOver = true;
            }
            waterTimer += timeDelta;
            if (waterTimer > 500)
            {
                // Addition binds tighter than &, so this toggles between 0 and 1.
                waterSplashFrame = waterSplashFrame + 1 & 1;
                waterTimer = 0;
            }
            // The popup lasts 1.5 s after a catch and moves the value up one pixel each time more
            // than 100 ms have built up.
            if (showCatchTimer < 1500)
            {
                showCatchTimer += timeDelta;
                showCatch = true;
                splashSpeed += timeDelta;
                if (splashSpeed > 100)
                {
                    splashSpeed = 0;
                    catchY--;
                }
            } else
            {
                showCatch = false;
            }
            animationTimer += timeDelta;
            // Fish and net move in batches once more than 50 ms have built up, and the whole batch
            // is passed as the time step, so their speed does not depend on the frame rate.
            if (animationTimer > 50)
            {
                updateFish(animationTimer);
                updateNet(animationTimer);
                animationTimer = 0;
            }
        }
    }

    private void updateNet(int timeDelta)
    {
        // keyPressed refuses a key while the opposite one is held, so only one of these branches
        // sets the direction; the increment stays until keyReleased or clearKeys sets it to zero.
        if (keyPressed[0])
        {
            direction = 0;
            netYIncrement = -15000;
        }
        if (keyPressed[1])
        {
            direction = 2;
            netYIncrement = 15000;
        }
        // positions are fixed-point values with 9 fractional bits
        shiftedY += (timeDelta * netYIncrement) >> 10;
        // With 15000 and a 60 ms step, 60*15000 >> 10 is 878 fixed-point units, about 1.7 pixels,
        // so the net moves about 29 pixels per second.
        netY = shiftedY >> 9;
        // Clamping also resets the fixed-point value to the matching row: 0x8000 is 64 << 9 and
        // 0xf800 is 124 << 9, so movement resumes from the edge rather than from beyond it.
        if (netY < 64)
        {
            netY = 64;
            shiftedY = 0x8000;
        }
        if (netY > 124)
        {
            netY = 124;
            shiftedY = 0xf800;
        }
    }

    private void updateFish(int timeDelta)
    {
        fishspawnTimer += timeDelta;
        // At most one fish spawns per interval, into the first free slot; if all six slots are
        // busy, none spawns but the timer still restarts.
        if (fishspawnTimer > fishspawnInterval)
        {
            boolean fishSpawned = false;
            for (int i = 0; i < isFishActive.length; i++)
            {
                if (isFishActive[i] || fishSpawned)
                    continue;
                // 89088 is 174 << 9, so a new fish starts at x 174, beyond the 132-pixel-wide
                // screen, and swims in.
                shiftedPosition[i] = 89088;
                fishY[i] = 65 + SurvivorScreen.randomInt(58);
                fishSpeed[i] = 12000 + SurvivorScreen.randomInt(24000);
                // Value grows with speed: speed 12000 is worth 1000 points and speed 24000 is
                // worth 2000.
                fishValue[i] = fishSpeed[i] / 12;
                isFishActive[i] = true;
                fishSpawned = true;
            }

            fishspawnInterval = 1000 + SurvivorScreen.randomInt(1000);
            fishspawnTimer = 0;
        }
        for (int i = 0; i < isFishActive.length; i++)
        {
            if (!isFishActive[i])
                continue;
            shiftedPosition[i] -= (timeDelta * fishSpeed[i]) >> 10;
            fishPosition[i] = shiftedPosition[i] >> 9;
            // A fish is dropped only once its whole 10-pixel width is past the left edge.
            if (fishPosition[i] + 10 < 0)
                isFishActive[i] = false;
        }

        for (int i = 0; i < isFishActive.length; i++)
            if (isFishActive[i] && fishPosition[i] <= 22 && fishPosition[i] >= 14 && fishY[i] < netY + 10 && fishY[i] > netY - 4)
            {
                showCatchTimer = 0;
                isFishActive[i] = false;
                catchY = fishY[i];
                // greatestCatch holds the value of the latest catch, which paint shows at catchY
                // while the popup rises.
                greatestCatch = fishValue[i];
                currentScore += fishValue[i];
            }

        for (int i = 0; i < isFishActive.length; i++)
            if (isFishActive[i])
            {
                fishFrameTimer[i] += timeDelta;
                if (fishFrameTimer[i] > 500)
                {
                    fishFrame[i] = fishFrame[i] + 1 & 1;
                    fishFrameTimer[i] = 0;
                }
            }

    }

    public void setState(int state)
    {
        // State 1 resets the stage and loads sprites that are not already loaded. State 2 builds
        // the background from level data 4 and the tileset loaded in state 1, so state 1 has to
        // come first. Load failures are swallowed, which leaves an image null or the layer without
        // tiles.
        switch (state)
        {
        case 1:
            startStage();
            try
            {
                if (tileset == null)
                    tileset = Image.createImage("/tileset.png");
                if (splashImage == null)
                    splashImage = Image.createImage("/water_splash.png");
                if (fishImage == null)
                    fishImage = Image.createImage("/fish.png");
                if (netImage == null)
                    netImage = Image.createImage("/net.png");
                if (type == 0)
                {
                    // Type 0 needs a fisher sprite for every stage, because paintFisher picks it
                    // by currentStage; other types load only the selected one.
                    for (int i = 0; i < stageCount; i++)
                        if (fishImages[i] == null)
                            fishImages[i] = SurvivorScreen.loadCardImage(i, 2);

                } else
                if (fishImages[selectedStage] == null)
                    fishImages[selectedStage] = SurvivorScreen.loadCardImage(selectedStage, 2);
            }
            catch (Exception ex)
            {
            }
            break;

        case 2:
                    try
                    {
                        SurvivorScreen.loadLevelData(4);
                    }
                    catch (IOException e)
                    { }
                    scrollLayer = new ScrollLayer();
                    scrollLayer.setup(tileset, 12, 12, 12, 15);
                    try
                    {
                        scrollLayer.setTiles(SurvivorScreen.levelData, SurvivorScreen.levelWidth, SurvivorScreen.levelHeight, 8);
                    }
                    catch (Exception ex)
                    {
                    }
            break;
        default:
            break;
        }

    }

    public void keyPressed(int keyCode, int gameAction)
    {
        if (started && !gameOver)
        {
            // Key codes 50 and 56 are the number keys 2 and 8, and game actions 1 and 6 are Canvas
            // UP and DOWN; a key is ignored while the opposite one is held.
            if ((keyCode == 50 || gameAction == 1) && !keyPressed[1])
                keyPressed[0] = true;
            if ((keyCode == 56 || gameAction == 6) && !keyPressed[0])
                keyPressed[1] = true;
        } else
        if (!started)
        {
            // Before the start, a confirming key begins play and loops music track 3.
            if (screen.handleNavigationFlag(keyCode, gameAction))
            {
                started = true;
                MusicPlayer.playTrackLooped(3, -1);
            }
        } else
        if (screen.handleNavigationFlag(keyCode, gameAction))
        {
            // After the round ends, the next confirming key stops the music and then either moves
            // to the next type 0 stage or clears active, so isFinished reports true.
            MusicPlayer.stopPlayer(true);
            if (type == 0)
            {
                if (currentStage < stageCount - 1)
                {
                    // startStage runs before the increment, so its prompt shows the old stage
                    // number; the panel is rebuilt right after with the new one.
                    startStage();
                    currentStage++;
                    screen.menuPanel.clear();
                    screen.menuPanel.setText(GameMIDlet.getText(10), new String[] {
                        Integer.toString(currentStage + 1), GameMIDlet.getText(79), GameMIDlet.getText(83)
                    }, 0);
                    // beginRound sets active, so isFinished stays false between stages; only the
                    // last stage or a single-stage game clears active.
                    beginRound();
                } else
                {
                    active = false;
                }
            } else
            {
                active = false;
            }
        }
    }

    public void keyReleased(int keyCode, int gameAction)
    {
        // Releasing either key returns the sprite to its middle frame and stops the net.
        if (keyCode == 50 || gameAction == 1)
        {
            keyPressed[0] = false;
            direction = 1;
            netYIncrement = 0;
        }
        if (keyCode == 56 || gameAction == 6)
        {
            keyPressed[1] = false;
            direction = 1;
            netYIncrement = 0;
        }
    }

    public void clearKeys()
    {
        keyPressed[0] = false;
        keyPressed[1] = false;
        direction = 1;
        netYIncrement = 0;
    }

    public void releaseResources()
    {
        // Nulling the images makes setState(1) reload them; fishImages becomes null too, so init
        // must run again before the next setState(1).
        splashImage = null;
        fishImage = null;
        netImage = null;
        fishImages = null;
        tileset = null;
        scrollLayer.release();
    }

    /**
     * Countdown base in seconds for the header; the end of the round is checked separately against
     * 60000 ms.
     */
    private int GAMETIME = 60;
    private int catchY;
    private int showCatchTimer;
    private boolean showCatch;
    private int greatestCatch;
    private int currentScore;
    private int splashSpeed;
    private ScrollLayer scrollLayer;
    /**
     * Index 0 is up, index 1 is down.
     */
    private boolean keyPressed[];
    /**
     * Fisher frame index: 0 up, 1 still, 2 down.
     */
    private int direction;
    private int fishY[];
    private int fishPosition[];
    /**
     * Fixed-point counterparts of netY and fishPosition; the pixel values are recomputed from them
     * after each move.
     */
    private int shiftedY;
    private int shiftedPosition[];
    private int netY;
    /**
     * Change of the fixed-point net position per 1024 ms: -15000, 0 or 15000.
     */
    private int netYIncrement;
    private int inGameTimer;
    private int animationTimer;
    private int fishspawnTimer;
    private int fishspawnInterval;
    private int waterSplashFrame;
    private int waterTimer;
    private int fishFrame[];
    private int fishFrameTimer[];
    private int fishValue[];
    private int fishSpeed[];
    /**
     * One slot per stage for type 0, one slot otherwise.
     */
    private int scores[];
    private boolean isFishActive[];
    private Image tileset;
    private Image fishImages[];
    private int type;
    private Image fishImage;
    private int stageCount;
    private int currentStage;
    /**
     * Stage whose sprite is used outside type 0.
     */
    private int selectedStage;
    private int entries[];
    private boolean gameOver;
    private Image netImage;
    private Image splashImage;
    private SurvivorScreen screen;
    private GameMIDlet midlet;
    private boolean started;
    private boolean active;
}
