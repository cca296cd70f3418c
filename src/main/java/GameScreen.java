/*
 * Runs a full-screen game on the MIDP GameCanvas. One thread loops through a state machine, draws
 * each frame into the canvas buffer and flushes it about every 46 ms. All shared state lives in
 * static fields that the key callbacks, per-state code and static helpers read and write directly:
 * screen size, input flags, the 32x32 tile map, player physics, score digits, and the sprite and
 * particle pools. initCanvas must run first; the splash state then calls loadAssets to build the
 * images, arrays and pools the later states use. Gameplay goes through renderGameplay, other
 * screens through updateStates, and play ends in a name form whose OK command uploads the high
 * score.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * created in loadAssets; playMusic loads and plays tracks through it, and it is stopped when
     * sound is switched off, the menu is entered or the game stops
     */
    public static SoundPlayer soundPlayer; //player instance

    /**
     * playMusic skips reloading when a request matches this value; -1 matches none of the track
     * numbers used, so the first request that passes the idle check loads its file
     */
    public static int currentMusic = -1; //current music in the player

    /**
     * loadAssets fills slots 1 to 19 from the /loc resource and slot 0 from a built-in string; the
     * text helpers, the pause box and the state screens pick their text by index here
     */
    public static final StringBuffer[] textLines = new StringBuffer[22]; // store text lines 0 to N (0 stores the demo notice)
    /**
     * only drawScrollingText uses it, to measure words for wrapping and to get the line height;
     * all other text is drawn from bitmap glyphs in hudImage
     */
    public static Font font; //font instance

    /**
     * in practice both hold a character index where drawScrollingText resumes its text, or -1 once
     * the text is finished; which one carries the resume point depends on the state, and state 99
     * uses selectedOption as the text line number
     */
    public static int selectedOption; //-1 for nothing, else the selected
    public static int menuSelection; //sets the current menu option
    /**
     * a new form is built for each name entry with this canvas as listener, and commandAction
     * drops the reference after OK
     */
    private static RegistrationForm nameForm;
    /**
     * created once in initCanvas; state 11 polls its finished flag to leave the upload screen
     */
    private static ScoreSubmitter scoreClient;   //Network handler & interface for registration, uploading scores etc.
    static String playerName; //Player's chosen name
    /**
     * must be assigned before initCanvas runs, because the server address is read from its
     * application properties; later used to switch the display and to exit
     */
    static Startup startup; //link to Startup class instance

    /**
     * null until run() fetches it, so the drawing helpers work only from the game thread once the
     * loop has started
     */
    static Graphics graphics = null; //game graphics instance
    /**
     * loadAssets sets loadingSteps to 6; state 2 loads one batch per frame while loadingStep
     * counts up, and the bar width is derived from the two
     */
    static int loadingStep = 0; //used for the loading bar
    static int loadingSteps = 0; //used for the loading bar
    /**
     * startGameThread creates a thread only while this is null
     */
    private static Thread gameThread; //thread for the game
    /**
     * run() tests this once per frame, so after stopGame clears it the thread finishes the current
     * frame and returns
     */
    public static boolean running = false; //is the game running?

    public static ImageBank imageBank;

    public static int screenWidth; //Screen's width
    public static int screenHeight; //Screen's height

    /**
     * set when a state is entered or its content changes; screens that repaint only on change test
     * it and clear it after a full repaint, so unchanged screens are not redrawn every frame
     */
    public static boolean needsRedraw;

    /**
     * the key callbacks set these flags on press and clear them on release, so they stay true
     * while a key is held; actions that should happen once per press pair them with a handled or
     * consumed flag
     */
    public static boolean firePressed = false; //is the fire button pressed?
    public static boolean leftSoftPressed = false; //is the left soft key pressed?
    public static boolean rightSoftPressed = false; //is the right soft key pressed?
    /**
     * menuRequested and rightSoftConsumed mark a held soft key as already used; renderGameplay
     * opens the menu only while the matching flag is false, and keyReleased clears both
     */
    public static boolean menuRequested = false; //has the menu been requested?
    public static boolean rightSoftConsumed = false; //is the right soft key consumed?

    public static boolean[] digitKeysDown; // using digitKeysDown[0] to digitKeysDown[9] to keep track of the digit keys being pressed
    /**
     * a handler sets the entry when it acts on a digit key, so holding the key triggers the action
     * once; keyReleased clears both arrays' entries for that key
     */
    public static boolean[] digitKeysHandled;

    /**
     * code that acts on fire tests firePressed && !fireHandled and then sets this, so one press
     * pages text once; releasing fire or key 5 clears it
     */
    public static boolean fireHandled = false; //is the fire button handled?

    /**
     * millisecond stamps taken around each frame in run(); their difference sets the sleep, and
     * the splash state reads frameEnd to time its two seconds
     */
    public static long frameStart;
    public static long frameEnd;

    /**
     * set in the constructor; it seeds random and marks the start of the two-second splash
     */
    public static long startTime;
    /**
     * frameCount counts frames since fpsWindowStart and is reset once more than 1000 ms have
     * passed, so it holds the frames drawn in the current one-second window
     */
    public static long fpsWindowStart;
    public static int frameCount;

    public static byte state; //Main state machine variable

    /**
     * stage setup sets it and end of play clears it; the main menu's key 1 resumes gameplay while
     * it is set and starts a new game while it is not, and showMainMenu picks the music track from
     * it
     */
    public static boolean levelActive; //level active (opposed to main menu or options)

    static Random random; //random generator
    public static byte musicTrack; //music track
    /**
     * hurtPlayer sets it to 80 when the last life is lost; renderGameplay counts it down one per
     * frame, slides the game-over image and opens name entry when it reaches 0
     */
    public static int respawnTimer; //time before respawn
    public static boolean paused; //paused game?
    /**
     * index of the textLines entry that the pause box scrolls through; set by showPauseMenu
     */
    public static int pauseReason;
    public static boolean hasShield; //player has shield?
    /**
     * set by the type-11 pickup and cleared at stage setup; it caps jetpack climb at 4 and fall
     * speed at 4 per frame and adds the side pieces drawn beside the player
     */
    public static boolean crouching; //player crouching?

    public static int highScore; //high score
    /**
     * six decimal digits of highScore, most significant first, built by setHighScoreDigits for the
     * bitmap display
     */
    public static int[] highScoreDigits; //high score digit equivalent

    static Image titleImage; //title image
    /**
     * frames a timed screen stays up; stage clear sets 100 and a fire press zeroes it to skip, and
     * during gameplay a positive value switches to the stage-info screen
     */
    public static int messageTimer; //time to show message
    static byte animFrame; //animation frame
    /**
     * during gameplay it counts 0 to 100 and drives the 50-frame phases of tiles 29 and 30 and the
     * conveyor scroll; menu screens count it down from 400 instead
     */
    static int animTick; //animation tick to counting length
    /**
     * offset of the current frame inside the player image; drawing shifts the image by these so a
     * 24x24 clip shows one frame, and the main menu reuses spriteOffsetX for its key glyphs
     */
    public static int spriteOffsetX;
    public static int spriteOffsetY;

    public static int playerX; //player's X
    public static int playerY; //player's Y

    /**
     * scratch values for the map drawing loop in renderGameplay: the tile column and row being
     * drawn and the tile value read there
     */
    public static int tileX, tileY;
    public static int tileValue;
    /**
     * map tile shown at the top-left of the screen, derived each frame from the player position
     * and clamped to the map edges
     */
    public static int cameraTileY;
    public static int cameraTileX;

    /**
     * pixel offset of the tile grid, from 0 down to -15, so the map scrolls smoothly between
     * whole-tile camera steps
     */
    static int scrollX; //scrolling value X
    static int scrollSubX; //scrolling value sub X
    static int scrollY; //scrolling value Y

    /**
     * tiles needed to cover the screen plus a spare for partly visible tiles, set at stage setup;
     * a 176-pixel width gives (192 >> 4) + 1 = 13
     */
    public static int viewTilesX;
    public static int viewTilesY;

    public static int cameraX, cameraY; //camera position based on the player
    /**
     * set at stage setup from the 512-pixel map size and the screen size; see the worked numbers
     * there
     */
    public static int cameraMaxX, cameraMaxY;

    /**
     * 3 at a new game; pickups and the bomb bonus stop at 9, and the HUD shows it as one glyph
     */
    public static int extraLives;

    /**
     * the live score as six decimal digits, most significant first; addScore changes it and
     * updateScoreString turns it into currentScore and scoreString
     */
    public static int[] scoreDigits; //score digits

    /**
     * the stored score: loaded and saved with the record, and copied into scoreDigits when a new
     * game starts
     */
    public static int score;
    public static int currentScore;
    public static String scoreString; //score of the player as digit string

    /**
     * scratch colour channels shared by the backdrop and gradient code; showMainMenu sets all
     * three to 182
     */
    public static int colorR, colorG, colorB; //variables to be used in all color setting

    /**
     * pixels moved per frame, negative meaning up or left; vertical speed runs from -8 under the
     * jetpack to 13 when falling, and conveyor pushes keep horizontal speed within 4 either way
     */
    public static int horizontalSpeed; //player's horizontal speed
    public static int verticalSpeed; //player's vertical speed
    /**
     * counts 6 down to 0 and wraps once per gameplay frame; gravity and friction act only on even
     * values, so on 4 of every 7 frames
     */
    public static int flickerCounter; //movement tick counter
    public static boolean onGround; //player on the ground?
    /**
     * set to 80 by a hit that costs a life but not the last; when it counts down to 0 the stage is
     * set up again
     */
    public static int hurtTimer; //timer for hurting the player
    /**
     * while set, updatePlayer skips all tile collision and tile effects, so the player falls
     * through the map; hits and stage completion set it and stage setup clears it
     */
    public static boolean airborne; //player in the air (thrown)
    /**
     * set to 24 when the shield absorbs a hit; hurtPlayer ignores hits while it is positive, and
     * the player is drawn only on frames where it is a multiple of 4
     */
    public static int invulnerableTimer; //damage immunity timer

    /**
     * slots 0 and 1 hold the current world's tiles, 2 and 3 tiles shared by all worlds, and 4 the
     * world's backdrop; tile index i is drawn from image i >> 3 at column i & 7, 16 pixels per
     * column
     */
    static Image[] tileImages; //tile images
    /**
     * 20 slots filled during loading; slot 0 is drawn for the player, 13 is the effects sheet used
     * for particles, HUD icons and overlays, 14 holds menu icons and 15 the floor strip
     */
    static Image[] spriteImages; //sprite images

    static Image hudImage; // Game HUD image
    static Image digitImage; // Game digit image

    /**
     * drawSprites and drawParticles walk these from the last index down, updating, drawing and
     * removing finished entries; clearSprites empties both
     */
    static ObjectPool sprites; //sprite pool
    static ObjectPool particles; //particle pool

    /**
     * stage selects a 32-column band in the world's map file and counts up from 0; savedStage and
     * savedWorld are the values the record stores
     */
    static int stage; //current level stage
    static int world; //game world
    static int savedStage; //saved level stage
    static int savedWorld; //saved game world
    static boolean levelComplete; //is level complete?
    /**
     * counted once per defeated enemy and capped at 9 when the stage-clear screen opens
     */
    static int kills; //enemies killed in the stage

    /**
     * two-digit bomb counter, tens first then ones, kept as digits for the HUD; addBombs converts
     * each 25 into a life
     */
    public static int[] bombDigits; //number of bombs digits
    public static int[] boxRect; //text box rectangle
    /**
     * per-frame change of the box's left and top edges; width and height change by twice that the
     * other way, so the box stays centred while it grows and bounces
     */
    public static int boxVelX, boxVelY; //text box velocity (as in speed)
    /**
     * animateBox sets this once both velocities reach zero; screens wait for it before drawing
     * text in the box or taking input
     */
    public static boolean boxSettled; //small text animation over

    /**
     * RGB triples at indices 3a to 3a+2 for a from 1 to 100, darkening by 3 per channel as a
     * falls; backdrops read entries from 99 downward
     */
    public static int[] gradientColors; //gradient colors array
    /**
     * 32x32 tiles, row-major: column c of row r is at c + (r << 5); 255 is empty, values 1 to 32
     * are drawn, and values up to 20 block movement
     */
    public static int[] mapTiles; //Array for the map data

    /**
     * set by the main menu for a fresh game; stage setup then resets lives, bombs, shield and
     * score digits and clears it again
     */
    static boolean newLevel; //is it a new level?
    /**
     * cleared for a fresh load of a stage and set after each load, so rebuilding the stage after a
     * death keeps the bombs already picked up
     */
    static boolean skipBombTiles; //skip pickup tiles when reloading the map
    static boolean soundOn = true; //sound enabled yes/no

    /**
     * 0 means no code was detected, in which case keyPressed also ignores the star and pound keys
     * as soft keys
     */
    public static int softKey1Code, softKey2Code; //key codes for the soft keys

    /**
     * only resets state; passing false to GameCanvas keeps keyPressed and keyReleased active, and
     * images, pools and the thread are set up later by initCanvas and loadAssets
     */
    public GameScreen() throws IOException {
        super(false);
        levelActive = false;
        state = 0;
        needsRedraw = true; //needs a full screen redraw
        startTime = System.currentTimeMillis(); //Starting time of the game
        random = new Random(startTime);
        graphics = null;
        gameThread = null;
    }

    /**
     * must run after startup is assigned: sets full-screen mode and size, creates the image
     * loader, configures the score uploader once, loads saved progress and then starts the loop
     */
    final synchronized void initCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        imageBank = new ImageBank("/pal");
        //start the network support
        if (scoreClient == null) {
            // the settings are static and applied only on the first call, with the server address
            // taken from the application property
            scoreClient = new ScoreSubmitter(); //score class instance
            ScoreSubmitter.setUserId(0);
            ScoreSubmitter.setPassword("PASSWORD");
            ScoreSubmitter.setGameId(0);
            ScoreSubmitter.setBaseUrl(startup.getAppProperty("Score-Server-URL"));
        }
        // progress must be loaded before the loop starts, because loading builds highScoreDigits
        // from highScore
        loadSave();

        startGameThread(); //start the game
    }

    /**
     * Start a new thread
     */
    public final void startGameThread() {
        // while a thread already exists this does nothing, so repeated calls cannot start a second
        // loop
        if (gameThread == null) //if no thread is active
        {
            gameThread = new Thread(this); //create a new thread
            running = true; //enable it
            needsRedraw = true; //the main state machine needs to refresh on startup
            gameThread.start(); //start the thread
        }
    }

    /**
     * Main running method
     */
    public final void run() {
        // getGraphics on a GameCanvas returns its off-screen buffer; each frame is drawn into it
        // and shown by flushGraphics
        graphics = getGraphics(); //gets the GameCanvas graphics
        fpsWindowStart = System.currentTimeMillis(); //starting time of the fps measure

        // one iteration per frame: draw the current state, flush, update the frame counter, then
        // sleep
        while (running) {
            frameStart = System.currentTimeMillis(); //starting time of the current frame
            // gameplay has its own renderer; every other state is handled by updateStates
            if (state == 5) //if game level is active
            {
                renderGameplay(); //render game frame
            } else {
                updateStates();
            }

            flushGraphics(); //refreshes the screen

            frameEnd = System.currentTimeMillis(); //ending time of the current frame

            // once more than a second has passed since the window began, the count restarts from 0
            if (frameEnd - fpsWindowStart > 1000) //if more than 1 second past since last measure
            {
                fpsWindowStart = System.currentTimeMillis(); //reset starting point of fps measure
                frameCount = 0; //reset counted frames
            } else {
                frameCount++; //otherwise count the frame
            }

            // caps the frame rate: a frame taking 10 ms sleeps 46 - 10 = 36 ms, so each frame
            // lasts about 46 ms (roughly 21 per second); frames of 44 ms or more still sleep 2 ms
            int t;
            if (frameEnd - frameStart < 44L) {
                t = 46 - (int) (frameEnd - frameStart);//determine sleep time to cap the frame rate
            } else {
                t = 2;
            }

            try {
                // an interrupt only shortens this frame's sleep
                Thread.sleep(t);
            } catch (InterruptedException ex) { //just in case thread is interrupted
            }
        }
    }

    public final void updateStates() {
        // draws and advances every non-gameplay screen; each case repaints fully or only on
        // needsRedraw, reads the input flags and picks the next state
        switch (state) {
            // the image is created again on each frame and drawn centred, offset by half of a
            // 72x44 area
            case 0: //game splash image
                screenWidth = getWidth();
                screenHeight = getHeight();
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x000000);
                try {
                    graphics.drawImage(Image.createImage("/lg"), (screenWidth >> 1) - 36, (screenHeight >> 1) - 22, 0);
                } catch (IOException ex) {
                }

                // frameEnd comes from the previous frame; about two seconds after construction the
                // soft keys are detected, assets loaded and the sound question shown
                if (frameEnd - startTime > 2000) {
                    detectSoftKeys();
                    loadAssets();
                    state = 1;
                }

                break;

            // drawn once per needsRedraw, then waits for a soft key: left turns sound on, right
            // turns it off, and both go to loading
            case 1: //sound question
                if (needsRedraw) //if full screen needs a redraw
                {
                    drawBackdrop(); //draw the background
                    drawText(textLines[12].toString(), -1, (screenHeight >> 1) + 20); //draw the message
                    // each soft key label is a slice of hudImage shown through a small clip at the
                    // bottom corner
                    graphics.setClip(5, screenHeight - 13, 16, 8); //draw left soft key
                    graphics.drawImage(hudImage, -19, screenHeight - 13, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(screenWidth - 19, screenHeight - 13, 13, 8); //draw right soft key
                    graphics.drawImage(hudImage, screenWidth - 19 - 40, screenHeight - 13, Graphics.TOP | Graphics.LEFT);
                    needsRedraw = false; //redraw completed
                }
                if (leftSoftPressed) {
                    soundOn = true;
                    state = 2;
                }
                if (rightSoftPressed) {
                    soundOn = false;
                    state = 2;
                }
                break;
            // one batch of images is loaded per frame so the bar can update between loads
            case 2: //creates the level images
                drawBackdrop();
                drawText(textLines[13].toString(), (screenWidth >> 1) - 64, 64);
                int barX = (screenWidth >> 1) - 32;
                int barY = screenHeight - 18;
                int barWidth = 0;
                try {
                    // Integer percentage first, then the bar width. With loadingStep 3 and
                    // loadingSteps 6: 3000 / 60 = 50, 100 / 50 = 2, 64 / 2 = 32 px. At loadingStep 0
                    // the inner division is by zero; the catch leaves barWidth at 0. Values of 4
                    // and 5 round up to the full 64 px.
                    barWidth = 64 / (100 / (loadingStep * 1000 / (loadingSteps * 10)));
                } catch (Exception e) {
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xff8000);
                graphics.fillRect(barX, barY + 1, barWidth, 3);
                graphics.setColor(0xd74e00);
                graphics.fillRect(barX, barY + 3, barWidth, 3);
                graphics.setColor(0x000000);
                graphics.drawRect(barX, barY, 64, 6);
                // steps 1, 5 and 6 load nothing and only advance the bar
                switch (loadingStep) {
                    case 0:
                        spriteImages[0] = imageBank.loadImage("/rocket");
                        spriteImages[1] = imageBank.loadImage("/a10");
                        tileImages[2] = imageBank.loadImage("/t13");
                        tileImages[3] = imageBank.loadImage("/t0");
                        break;
                    case 2:
                        spriteImages[7] = imageBank.loadImage("/a4");
                        spriteImages[8] = imageBank.loadImage("/a5");
                        break;
                    case 3:
                        spriteImages[9] = imageBank.loadImage("/a6");
                        spriteImages[10] = imageBank.loadImage("/a7");
                        break;
                    case 4:
                        spriteImages[12] = imageBank.loadImage("/wrd");
                        spriteImages[13] = imageBank.loadImage("/fx");
                        break;
                }
                loadingStep++; //next loading step
                // after step 6 loadingStep becomes 7 and the loading ends, so it takes seven
                // frames before the notice text is shown
                if (loadingStep > loadingSteps) //if everything is loaded
                {
                    selectedOption = 0;
                    needsRedraw = true;
                    state = 98;
                }
                break;
            // the high score is drawn only on a full repaint, while the four menu rows are drawn
            // every frame and keys 1 to 4 are polled
            case 3: //main menu
                int digitX = 0;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (needsRedraw) //if screen needs redraw
                {
                    drawBackdrop();
                    digitX = (screenWidth >> 1) + 16;
                    int digitY = screenHeight - 16;
                    // six digits right to left: index 5 at screenWidth/2 + 16, each earlier digit
                    // 8 pixels further left; digit d shows by shifting the digit image d * 8
                    // pixels left under an 8x10 clip
                    for (int i = 6; --i >= 0;) //write high score value
                    {
                        graphics.setClip(digitX, digitY, 8, 10);
                        graphics.drawImage(digitImage, digitX - (highScoreDigits[i] << 3), digitY, Graphics.TOP | Graphics.LEFT);
                        digitX -= 8;
                    }
                    needsRedraw = false; //redraw done
                }

                if (animTick > 0) //if text needs refresh
                {
                    animTick--;
                } else {
                    animTick = 400;
                }
                digitX = (screenWidth >> 1) - 48;
                int digitY = (screenHeight >> 1) - 48;
                // keeps the first row at y 67 or below, under the 48-pixel title image, on short
                // screens
                if (digitY < 67) {
                    digitY = 67;
                }
                // each row's icon is the glyph at column 1, 2, 3 and then 4 of the digit image's
                // second 10-pixel row, matching keys 1 to 4 polled below
                spriteOffsetX = 8;

                graphics.setClip(digitX, digitY, 8, 8);
                graphics.drawImage(digitImage, digitX - spriteOffsetX, digitY - 10, Graphics.TOP | Graphics.LEFT);
                drawText(textLines[1].toString(), digitX + 8, digitY);
                spriteOffsetX += 8;
                digitY += 12;
                graphics.setClip(digitX, digitY, 8, 8);
                graphics.drawImage(digitImage, digitX - spriteOffsetX, digitY - 10, Graphics.TOP | Graphics.LEFT);
                drawText(textLines[2].toString(), digitX + 8, digitY);

                spriteOffsetX += 8;
                digitY += 12;
                graphics.setClip(digitX, digitY, 8, 8);
                graphics.drawImage(digitImage, digitX - spriteOffsetX, digitY - 10, Graphics.TOP | Graphics.LEFT);
                if (soundOn) {
                    drawText(textLines[4].toString(), digitX + 8, digitY);
                } else {
                    drawText(textLines[5].toString(), digitX + 8, digitY);
                }

                spriteOffsetX += 8;
                digitY += 12;
                graphics.setClip(digitX, digitY, 8, 8);
                graphics.drawImage(digitImage, digitX - spriteOffsetX, digitY - 10, Graphics.TOP | Graphics.LEFT);
                drawText(textLines[3].toString(), digitX + 8, digitY);
                spriteOffsetX += 8;

                // key 1 starts a fresh game at world 1 stage 0 through stage setup, or goes
                // straight back to gameplay when a level is already active
                if (digitKeysDown[1] && !digitKeysHandled[1]) {
                    digitKeysHandled[1] = true;
                    if (!levelActive) {
                        stage = 0;
                        world = 1;
                        newLevel = true;
                        state = 4;
                    } else {
                        spriteOffsetX = 0;
                        state = 5;
                    }
                    needsRedraw = true;
                }

                if (digitKeysDown[2] && !digitKeysHandled[2]) {
                    digitKeysHandled[2] = true;
                    openTextBox(8, (screenHeight >> 1) - 60, screenWidth - 16, 112);
                    menuSelection = 0;
                    state = 6;
                    needsRedraw = true;
                    animTick = 0;
                }

                // key 3 toggles sound, stops the player when turning it off and saves the setting
                // at once
                if (digitKeysDown[3] && !digitKeysHandled[3]) {
                    digitKeysHandled[3] = true;
                    soundOn = !soundOn;
                    if (!soundOn) {
                        soundPlayer.stop();
                    }
                    needsRedraw = true;
                    saveProgress();
                }

                // key 4 saves, stops the music and shows the exit text; fireHandled is set so a
                // fire press already held does not page that text
                if (digitKeysDown[4] && !digitKeysHandled[4]) {
                    digitKeysHandled[4] = true;
                    saveProgress();
                    if (soundOn) {
                        soundPlayer.stop();
                    }
                    fireHandled = true;
                    selectedOption = 0;
                    state = 99;
                    needsRedraw = true;
                }
                break;
            // rebuilds the current stage from scratch; reached on a new game, after a death, and
            // after each stage clear
            case 4: //prepare the stage
                // the pools are emptied first because loadLevel adds the stage's sprites again
                clearSprites();

                System.gc();
                animFrame = 0;
                levelActive = true;
                // world 4 skips the map and goes to the ending scene, with the player placed near
                // the screen bottom
                if (world == 4) {
                    selectedOption = -1;
                    menuSelection = 0;
                    openTextBox(0, 2, screenWidth, 32);
                    playerX = (screenWidth >> 1) - 12;
                    playerY = screenHeight - 56;
                    spriteOffsetX = 24;
                    spriteOffsetY = 0;
                    state = 13;
                } else {
                    state = 5;
                }
                paused = false;
                pauseReason = 0;
                crouching = false;

                // only a fresh game resets lives, bombs, shield and the score digits; later stages
                // and restarts keep them
                if (newLevel) {
                    setScoreDigits();
                    extraLives = 3;
                    respawnTimer = 0;
                    skipBombTiles = false;
                    hasShield = false;
                    bombDigits[1] = bombDigits[0] = 0;
                }

                // each world swaps in its own two tile images and backdrop, so tile values 1 to 16
                // and the backdrop depend on the world
                if (world != 4) //if it's a normal level
                {
                    tileImages[0] = imageBank.loadImage("/t" + world + "1");
                    tileImages[1] = imageBank.loadImage("/t" + world + "2");
                    tileImages[4] = imageBank.loadImage("/p" + world);
                }

                if (world != 4) {
                    loadLevel(); //load the new level
                }
                // after the first load, reloading this stage keeps the bombs already collected;
                // stage clear clears the flag again before the next stage
                skipBombTiles = true;
                newLevel = false;
                invulnerableTimer = 0;
                cameraTileX = 0;
                cameraTileY = 0;
                // tiles across and down, plus one spare for a partly visible tile
                viewTilesX = (screenWidth + 16 >> 4) + 1;
                viewTilesY = (screenHeight + 16 >> 4) + 1;
                // largest camera x: half the 512-pixel map width less twice the leftover pixels; a
                // 176-pixel width has no leftover, giving 512 - 88 = 424, minus 424 & 15 = 8, so
                // 416, while a 180-pixel width gives 512 - 90 - 8 = 414
                cameraMaxX = 512 - (screenWidth >> 1) - ((screenWidth - (screenWidth >> 4 << 4)) << 1);
                if ((screenWidth & 0xf) == 0) {
                    cameraMaxX -= (512 - (screenWidth >> 1)) & 0xf;
                }
                cameraMaxY = 512 - (screenHeight >> 1) - ((screenHeight - (screenHeight >> 4 << 4)) << 1);
                if ((screenHeight & 0xf) == 0) {
                    cameraMaxY -= (512 - (screenHeight >> 1)) & 0xf;
                }
                spriteOffsetX = 0;
                spriteOffsetY = 0;
                scrollX = 0;
                horizontalSpeed = 0;
                verticalSpeed = 0;
                flickerCounter = 0;
                onGround = true;
                hurtTimer = 0;
                airborne = false;
                levelComplete = false;
                kills = 0;
                messageTimer = 0;
                needsRedraw = true;

                // starts the stage music; every physics and timer value above is reset so no state
                // carries over from a death
                playMusic(7);
                break;

            case 6:
                //Draw the options menu
                if (!boxSettled || needsRedraw) {
                    drawBackdrop();
                    animateBox(true);
                    if (boxSettled) {
                        // returns where the next page starts, or -1 when the text is finished
                        menuSelection = drawScrollingText(37, (screenHeight >> 1) - 56, 10, screenWidth - 38, 96, menuSelection);
                    }
                    needsRedraw = false;
                }

                // a non-negative index means more text, so the next page is drawn; -1 resets the
                // index and goes back to the menu
                if (boxSettled && (firePressed && !fireHandled)) {
                    fireHandled = true;
                    if (menuSelection >= 0) {
                        needsRedraw = true;
                    } else {
                        menuSelection = 0;
                        showMainMenu();
                    }
                }
                break;

            case 7: //stage info idle screen
                if (!boxSettled || needsRedraw) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    boxSettled = true;
                    needsRedraw = false;
                }

                if (boxSettled) {
                    int screenX = playerX + cameraTileX;
                    int screenY = playerY + cameraTileY;
                    if (screenY <= screenHeight) //draw the player
                    {
                        graphics.setClip(screenX, screenY, 24, 24);
                        graphics.drawImage(spriteImages[0], screenX - spriteOffsetX, screenY - spriteOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                    digitX = (screenWidth >> 1) - 28;
                    digitY = (screenHeight >> 1) - 12;
                    graphics.setClip(digitX, digitY, 40, 8);
                    graphics.drawImage(spriteImages[13], digitX - 48, digitY - 32, Graphics.TOP | Graphics.LEFT); // stage: text
                    digitX += 44;
                    digitY -= 2;
                    graphics.setClip(digitX, digitY, 8, 10);
                    graphics.drawImage(digitImage, digitX - world, digitY, Graphics.TOP | Graphics.LEFT); //world
                    digitX += 8;
                    graphics.setClip(digitX, digitY, 8, 10);
                    graphics.drawImage(digitImage, digitX - stage, digitY, Graphics.TOP | Graphics.LEFT); //stage
                    digitY += 12;

                    drawLocalizedText(-1, digitY + 4, 6);
                    // fire zeroes the timer, so this same frame falls through to gameplay
                    if (firePressed && !fireHandled) {
                        messageTimer = 0;
                    }
                    if (messageTimer > 0) {
                        messageTimer--;
                    } else {
                        needsRedraw = true;
                        state = 5;
                    }
                }
                break;

            case 8: //stage clear screen
                if (!boxSettled || needsRedraw) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xdbdede);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    digitX = (screenWidth >> 1);
                    graphics.setClip(digitX - 64, 0, 128, 48);
                    graphics.drawImage(titleImage, digitX - 64, 0, Graphics.TOP | Graphics.LEFT);
                    animateBox(true);
                    if (boxSettled) {
                        digitX = (screenWidth >> 1) - 48;
                        digitY = (screenHeight >> 1) - 48;
                        drawLocalizedText(digitX, digitY, 7);
                        digitX += 8;
                        digitY += 12;
                        graphics.setClip(digitX, digitY, 16, 16);
                        graphics.drawImage(spriteImages[13], digitX - 16, digitY - 16, Graphics.TOP | Graphics.LEFT); //player bomb icon
                        digitX += 24;
                        digitY += 2;

                        graphics.setClip(digitX, digitY, 8, 10);
                        // the bomb count is drawn as two glyphs, tens then ones
                        graphics.drawImage(digitImage, digitX - (bombDigits[0] << 3), digitY, Graphics.TOP | Graphics.LEFT);
                        digitX += 8;
                        graphics.setClip(digitX, digitY, 8, 10);
                        graphics.drawImage(digitImage, digitX - (bombDigits[1] << 3), digitY, Graphics.TOP | Graphics.LEFT);
                        digitX += 12;

                        graphics.setClip(digitX, digitY + 2, 8, 8);
                        graphics.drawImage(hudImage, digitX - 88, digitY + 2, Graphics.TOP | Graphics.LEFT); // 'x' text
                        digitX += 20;

                        // fixed glyphs 1 and 0 after the x glyph
                        graphics.setClip(digitX, digitY, 8, 10);
                        graphics.drawImage(digitImage, digitX - 8, digitY, Graphics.TOP | Graphics.LEFT);
                        digitX += 8;
                        graphics.setClip(digitX, digitY, 8, 10);
                        graphics.drawImage(digitImage, digitX, digitY, Graphics.TOP | Graphics.LEFT);
                        digitX = (screenWidth >> 1) - 40;
                        digitY += 18;

                        graphics.setClip(digitX, digitY, 16, 16);
                        graphics.drawImage(spriteImages[13], digitX - 32, digitY - 32, Graphics.TOP | Graphics.LEFT); //enemy killed icon
                        digitX += 32;
                        digitY += 2;

                        graphics.setClip(digitX, digitY, 8, 10);
                        // kills uses a single glyph, which is why it is capped at 9 when the
                        // screen opens
                        graphics.drawImage(digitImage, digitX - (kills << 3), digitY, Graphics.TOP | Graphics.LEFT);
                        digitX += 12;

                        graphics.setClip(digitX, digitY + 2, 8, 8);
                        graphics.drawImage(hudImage, digitX - 88, digitY + 2, Graphics.TOP | Graphics.LEFT); // 'x' text
                        digitX += 12;

                        // fixed glyphs 1, 0 and 0 after the x glyph
                        graphics.setClip(digitX, digitY, 8, 10);
                        graphics.drawImage(digitImage, digitX - 8, digitY, Graphics.TOP | Graphics.LEFT);
                        digitX += 8;
                        graphics.setClip(digitX, digitY, 8, 10);
                        graphics.drawImage(digitImage, digitX, digitY, Graphics.TOP | Graphics.LEFT);
                        digitX += 8;
                        graphics.setClip(digitX, digitY, 8, 10);
                        graphics.drawImage(digitImage, digitX, digitY, Graphics.TOP | Graphics.LEFT);

                        digitX = (screenWidth >> 1) + 16;
                        // the score row sits 24 pixels above the bottom of the current box
                        digitY = boxRect[5] + boxRect[7] - 24;
                        for (int a = 6; --a >= 0;) //write score
                        {
                            graphics.setClip(digitX, digitY, 8, 10);
                            graphics.drawImage(digitImage, digitX - (scoreDigits[a] << 3), digitY, Graphics.TOP | Graphics.LEFT);
                            digitX -= 8;
                        }
                    }
                    needsRedraw = false;
                }
                if (boxSettled) {
                    // when the timer ends, stage setup loads the next stage, since stage was
                    // already advanced
                    if (firePressed && !fireHandled) {
                        messageTimer = 0;
                    }
                    if (messageTimer > 0) {
                        messageTimer--;
                    } else {
                        needsRedraw = true;
                        state = 4;
                    }
                }
                break;

            // game-over dialog: the left soft key opens name entry and the right returns to the
            // menu
            case 10: //wait for a soft key to be pressed (game over dialog)
                if (!boxSettled || needsRedraw) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xdbdede);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    digitX = screenWidth >> 1;
                    graphics.setClip(digitX - 64, 0, 128, 48);
                    graphics.drawImage(titleImage, digitX - 64, 0, Graphics.TOP | Graphics.LEFT);

                    animateBox(false);

                    if (boxSettled) {
                        digitY = screenHeight - 16 - 14;
                        graphics.setClip(8, digitY, 16, 8);
                        graphics.drawImage(hudImage, -16, digitY, Graphics.TOP | Graphics.LEFT); //left soft key
                        graphics.setClip(8 + screenWidth - 32, digitY, 13, 8);
                        graphics.drawImage(hudImage, 8 + screenWidth - 32 - 40, digitY, Graphics.TOP | Graphics.LEFT); //right soft key
                        drawLocalizedText(5, screenHeight - 58, 9); //info text
                    }
                }
                // menuRequested marks the held left key as used so gameplay does not read it as a
                // menu request later; the display switches to the name form
                if (leftSoftPressed) {
                    menuRequested = true;
                    nameForm = new RegistrationForm(playerName);
                    nameForm.setCommandListener(this);
                    startup.display.setCurrent(nameForm);
                    state = 11;
                }
                // rightSoftConsumed likewise marks the held right key as used before going to the
                // menu
                if (rightSoftPressed) {
                    rightSoftConsumed = true;
                    showMainMenu();
                }
                break;

            // waits here until the uploader reports finished, then saves and returns to the menu;
            // the name form's OK command starts the upload
            case 11: //waiting state for high score
                if (scoreClient.finished) {
                    saveProgress();
                    showMainMenu(); //go back to main menu
                    return;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);

                if (animTick > 0) {
                    animTick--;
                } else {
                    animTick = 400;
                }

                drawParticles();
                drawText("UPLOADING", -1, 72);
                break;

            case 12: //game over scrolling menu selector
                if (!boxSettled || needsRedraw) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xdbdede);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    digitX = screenWidth >> 1;
                    graphics.setClip(digitX - 64, 0, 128, 48);
                    graphics.drawImage(titleImage, digitX - 64, 0, Graphics.TOP | Graphics.LEFT);
                    animateBox(false);
                    if (boxSettled) {
                        selectedOption = drawScrollingText(boxRect[4] + 2, boxRect[5] + 2, 11, boxRect[4] + boxRect[6] - 4, boxRect[5] + boxRect[7] - 4, selectedOption);
                    }
                    digitX = boxRect[4] + 4;
                    digitY = boxRect[5] + boxRect[7] - 10;
                    graphics.setClip(digitX, digitY, 16, 8);
                    graphics.drawImage(hudImage, digitX - 24, digitY, Graphics.TOP | Graphics.LEFT); //left soft key
                    graphics.setClip(digitX + screenWidth - 20, digitY, 13, 8);
                    graphics.drawImage(hudImage, digitX + screenWidth - 20 - 40, digitY, Graphics.TOP | Graphics.LEFT);
                    needsRedraw = false;
                }
                // a saved world above 3 restarts from world 1 stage 0; menuRequested keeps the
                // held left key from opening the menu once gameplay resumes
                if (boxSettled && leftSoftPressed) {
                    stage = savedStage;
                    world = savedWorld;
                    if (world > 3) {
                        world = 1;
                        stage = 0;
                    }
                    state = 4;
                    menuRequested = true;
                }
                if (boxSettled && rightSoftPressed) {
                    state = 4;
                    rightSoftConsumed = true;
                }
                break;

            case 13: // game completed
                digitX = 99;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // one 8-pixel band per row from the bottom up, reading the gradient from entry 99
                // downward in steps of 2 and stopping at 0
                for (int a = (screenHeight >> 3) + 1; --a >= 0;) //draw backdrop
                {
                    colorR = gradientColors[digitX * 3];
                    colorG = gradientColors[(digitX * 3) + 1];
                    colorB = gradientColors[(digitX * 3) + 2];
                    graphics.setColor(colorR, colorB >> 1, colorB);
                    graphics.fillRect(0, a << 3, screenWidth, 8);
                    graphics.drawLine(0, (a << 3) + 18, screenWidth, (a << 3) + 18);
                    digitX -= 2;
                    if (digitX < 0) {
                        digitX = 0;
                    }
                }

                digitY = screenHeight - 64;
                for (int a = (screenWidth >> 5) + 1; --a >= 0;) //draw floor
                {
                    graphics.setClip(a << 5, digitY, 32, 64);
                    graphics.drawImage(spriteImages[15], a << 5, digitY, Graphics.TOP | Graphics.LEFT);
                }

                // figures are drawn from the second-row cells of image 1 while the text is still
                // paging
                if (menuSelection >= 0) {
                    digitY = screenHeight - 48;
                    digitX = (screenWidth >> 1) - 48;

                    graphics.setClip(digitX, digitY, 16, 14);
                    graphics.drawImage(spriteImages[1], digitX - 16, digitY - 24, Graphics.TOP | Graphics.LEFT);
                    digitX += 18;
                    digitY++;
                    graphics.setClip(digitX, digitY, 16, 14);
                    graphics.drawImage(spriteImages[1], digitX - 16 * 2, digitY - 24, Graphics.TOP | Graphics.LEFT);
                    digitY--;
                    digitX += 24;
                    graphics.setClip(digitX, digitY, 16, 14);
                    graphics.drawImage(spriteImages[1], digitX - 16 * 3, digitY - 24, Graphics.TOP | Graphics.LEFT);
                    digitX += 24;
                    graphics.setClip(digitX, digitY, 16, 14);
                    graphics.drawImage(spriteImages[1], digitX - 16 * 3, digitY - 24, Graphics.TOP | Graphics.LEFT);
                    digitX -= 12;
                    digitY += 2;
                    graphics.setClip(digitX, digitY, 16, 14);
                    graphics.drawImage(spriteImages[1], digitX - 16 * 4, digitY - 24, Graphics.TOP | Graphics.LEFT);
                }

                // after the text ends the same spots switch to cells of the effects image, and the
                // message image is drawn under mid-screen
                if (menuSelection < 0) {
                    digitY = screenHeight - 48;
                    digitX = (screenWidth >> 1) - 48;

                    graphics.setClip(digitX, digitY, 16, 14);
                    if (playerY < -128) {
                        graphics.drawImage(spriteImages[0], digitX - 71, digitY - 24, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(spriteImages[13], digitX - 16 - 48, digitY - 50, Graphics.TOP | Graphics.LEFT);
                    }
                    digitX += 18;
                    digitY++;
                    graphics.setClip(digitX, digitY, 16, 14);
                    graphics.drawImage(spriteImages[13], digitX - 16 * 4, digitY - 50, Graphics.TOP | Graphics.LEFT);
                    digitY--;
                    digitX += 24;
                    graphics.setClip(digitX, digitY, 16, 14);
                    graphics.drawImage(spriteImages[13], digitX - 16 * 4, digitY - 50, Graphics.TOP | Graphics.LEFT);
                    digitX += 24;
                    graphics.setClip(digitX, digitY, 16, 14);
                    graphics.drawImage(spriteImages[13], digitX - 16 * 4, digitY - 50, Graphics.TOP | Graphics.LEFT);
                    digitX -= 12;
                    digitY += 2;
                    graphics.setClip(digitX, digitY, 16, 14);
                    graphics.drawImage(spriteImages[13], digitX - 16 * 4, digitY - 50, Graphics.TOP | Graphics.LEFT);

                    digitX = (screenWidth >> 1) - 29;
                    digitY = (screenHeight >> 1) + 16;

                    graphics.setClip(digitX, digitY, 57, 16);
                    graphics.drawImage(spriteImages[12], digitX, digitY - 32, Graphics.TOP | Graphics.LEFT);
                    // climbs faster each frame until -6 pixels per frame; starting from 0 at setup
                    // it covers 1+2+...+6 = 21 pixels in the first six frames
                    if (verticalSpeed > -6) {
                        verticalSpeed--;
                    }

                    playerY += verticalSpeed;
                    // once 248 pixels above the top, progress is reset to world 1 stage 0, 1000 is
                    // added to the stored score and the record is saved; showNameEntry has already
                    // switched state to 11
                    if (playerY < -248) {
                        levelActive = false;
                        showNameEntry();
                        stage = 0;
                        world = 1;
                        savedStage = 0;
                        savedWorld = 1;
                        score += 1000;
                        saveProgress();
                    }

                    // shifting left then unsigned right clears the sign bit of the random value,
                    // so % 8 gives an offset of 0 to 7 pixels
                    particles.add(new SpriteMotion(playerX + (random.nextInt() << 1 >>> 1) % 8, playerY + 24, SpriteMotion.MOTION_TYPE_INERTION_NORMAL_SLOW));
                }

                graphics.setClip(playerX, playerY, 24, 24);
                graphics.drawImage(spriteImages[0], playerX - spriteOffsetX, playerY - spriteOffsetY, Graphics.TOP | Graphics.LEFT);

                drawParticles(); //draw the particles
                // -4 marks that the text has ended; the box is no longer drawn after that
                if (menuSelection != -4) //if the end message is still shown
                {
                    animateBox(true); //animate the scrolling box
                }
                if (boxSettled) //if scrolling box ended
                {
                    if (menuSelection != -4) //if the end message is still shown
                    {
                        selectedOption = drawScrollingText(boxRect[0] + 2, boxRect[1] + 2, 14, boxRect[2] - 4, boxRect[3] - 8, menuSelection); //keep drawing it and scrolling
                    }
                    // a non-negative return means another page; -1 sets -4 and throws five
                    // particles from the figure positions
                    if (firePressed && !fireHandled) //if fire is pressed
                    {
                        fireHandled = true;
                        if (selectedOption >= 0) //and the text has a break
                        {
                            menuSelection = selectedOption; //continue with the next page
                        } else {
                            menuSelection = -4; //end message finished
                            digitX = (screenWidth >> 1) - 48;
                            digitY = screenHeight - 64;
                            particles.add(new SpriteMotion(digitX, digitY, SpriteMotion.MOTION_TYPE_INERTION_NORMAL_SLOW));
                            digitX += 18;
                            particles.add(new SpriteMotion(digitX, digitY, SpriteMotion.MOTION_TYPE_INERTION_NORMAL_SLOW));
                            digitX += 24;
                            particles.add(new SpriteMotion(digitX, digitY, SpriteMotion.MOTION_TYPE_INERTION_NORMAL_SLOW));
                            digitX += 24;
                            particles.add(new SpriteMotion(digitX, digitY, SpriteMotion.MOTION_TYPE_INERTION_NORMAL_SLOW));
                            digitX -= 12;
                            particles.add(new SpriteMotion(digitX, digitY, SpriteMotion.MOTION_TYPE_INERTION_NORMAL_SLOW));
                        }
                    }
                }
                break;

            case 98: //demo notice
                if (needsRedraw) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xdbdede);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    digitX = (screenWidth >> 1);
                    graphics.setClip(digitX - 64, 0, 128, 48);
                    graphics.drawImage(titleImage, digitX - 64, 0, Graphics.TOP | Graphics.LEFT);

                    digitY = (screenHeight >> 1) - 60;
                    drawRoundBox(4, digitY - 4, screenWidth - 8, 128, true);

                    menuSelection = drawScrollingText(8 + 28, digitY, 0, screenWidth - 8 - 36, 112, menuSelection);
                    needsRedraw = false;
                }
                if (firePressed && !fireHandled) {
                    fireHandled = true;
                    if (menuSelection >= 0) {
                        needsRedraw = true;
                    } else {
                        menuSelection = 0;
                        selectedOption = 0;
                        showMainMenu();
                    }
                }

                break;

            // exit text: selectedOption picks the text line (0 as set by the menu), and the last
            // fire press exits the application
            case 99: //end menu
                if (needsRedraw) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xdbdede);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    digitX = (screenWidth >> 1);
                    graphics.setClip(digitX - 64, 0, 128, 48);
                    graphics.drawImage(titleImage, digitX - 64, 0, Graphics.TOP | Graphics.LEFT);

                    digitY = (screenHeight >> 1) - 60;
                    drawRoundBox(4, digitY - 4, screenWidth - 8, 128, true);

                    menuSelection = drawScrollingText(8 + 28, digitY, selectedOption, screenWidth - 8 - 36, 112, menuSelection);
                    needsRedraw = false;
                }
                if (firePressed && !fireHandled) {
                    fireHandled = true;
                    if (menuSelection >= 0) {
                        needsRedraw = true;
                    } else {
                        startup.exit(); //exit the game
                    }
                }

                break;
        }
    }

    /**
     * draws and advances one gameplay frame in order: backdrop, physics from input, camera, map
     * tiles, sprites, player, particles, hurt and stage-end handling, movement, then HUD or
     * overlays
     */
    public final void renderGameplay() {
        int digitX;
        int digitY;

        // each world draws its own backdrop from tileImages[4]; world 1 tiles it in 64x32 blocks
        // across the whole screen
        switch (world) {
            case 1: //world1
                graphics.setClip(0, 0, screenWidth, screenHeight);

                for (int a = (screenWidth >> 6) + 1; --a >= 0;) //draw backdrop
                {
                    for (int b = (screenHeight >> 5) + 1; --b >= 0;) {
                        graphics.drawImage(tileImages[4], a << 6, b << 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 2: //world2

                graphics.setClip(0, 0, screenWidth, screenHeight);
                digitX = 99;
                // starts at (screenHeight >> 3) - 4 and stops above 2, so a 208-pixel height fills
                // bands from row 22 down to row 3
                for (int a = (screenHeight >> 3) - 3; --a > 2;) //draw blue backdrop
                {
                    colorR = gradientColors[digitX * 3];
                    colorG = gradientColors[(digitX * 3) + 1];
                    colorB = gradientColors[(digitX * 3) + 2];
                    graphics.setColor(colorR, colorG, colorB);
                    graphics.fillRect(0, a << 3, screenWidth, 8);
                    graphics.drawLine(0, (a << 3) + 18, screenWidth, (a << 3) + 18);
                    digitX -= 2;
                    if (digitX < 0) {
                        digitX = 0;
                    }
                }
                // green strips at the top and below the hill line frame the gradient
                graphics.setColor(0xaff15c);
                graphics.fillRect(0, 0, screenWidth, 16);
                digitY = (screenHeight >> 1) + 48;
                graphics.fillRect(0, digitY + 16, screenWidth, screenHeight - (digitY + 16));

                for (int a = (screenWidth >> 5) + 1; --a >= 0;) //draw hills
                {
                    graphics.setClip(a << 5, 16, 32, 22);
                    graphics.drawImage(tileImages[4], (a << 5) - 32, 6, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(a << 5, digitY, 32, 16);
                    graphics.drawImage(tileImages[4], (a << 5) - 32, digitY - 32, Graphics.TOP | Graphics.LEFT);

                }
                digitX = (screenWidth >> 1) - 64;
                graphics.setClip(digitX, digitY, 32, 32);
                graphics.drawImage(tileImages[4], digitX, digitY, Graphics.TOP | Graphics.LEFT);
                digitX += 16;
                graphics.setClip(digitX, digitY, 32, 32);
                graphics.drawImage(tileImages[4], digitX, digitY, Graphics.TOP | Graphics.LEFT);
                digitX += 32;
                graphics.setClip(digitX, digitY, 32, 32);
                graphics.drawImage(tileImages[4], digitX, digitY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(digitX, digitY - 16, 32, 32);
                graphics.drawImage(tileImages[4], digitX, digitY - 16, Graphics.TOP | Graphics.LEFT);
                digitX += 24;
                graphics.setClip(digitX, digitY, 32, 32);
                graphics.drawImage(tileImages[4], digitX, digitY, Graphics.TOP | Graphics.LEFT);
                digitX = (screenWidth >> 1) + 16;
                digitY -= 24;
                graphics.setClip(digitX, digitY, 32, 10);
                graphics.drawImage(tileImages[4], digitX - 32, digitY, Graphics.TOP | Graphics.LEFT);

                break;
            case 3:
                graphics.setClip(0, 0, screenWidth, screenHeight);

                for (int a = (screenWidth >> 6) + 1; --a >= 0;) //draw backdrop
                {
                    for (int b = (screenHeight >> 5) + 1; --b >= 0;) {
                        graphics.setClip(a << 6, b << 5, 64, 32);
                        graphics.drawImage(tileImages[4], a << 6, b << 5, Graphics.TOP | Graphics.LEFT);
                    }
                }

                digitX = (screenWidth >> 1) - 64;
                digitY = (screenHeight >> 4) + 1;
                while (--digitY >= 1) {
                    graphics.setClip(digitX, digitY << 4, 32, 16);
                    graphics.drawImage(tileImages[4], digitX, (digitY << 4) - 32, Graphics.TOP | Graphics.LEFT);
                    digitX += 72;
                    graphics.setClip(digitX, digitY << 4, 32, 16);
                    graphics.drawImage(tileImages[4], digitX, (digitY << 4) - 32, Graphics.TOP | Graphics.LEFT);
                    digitX -= 72;
                }

                graphics.setClip(digitX, 0, 32, 16);
                graphics.drawImage(tileImages[4], digitX - 32, 0 - 32, Graphics.TOP | Graphics.LEFT);
                digitX += 72;
                graphics.setClip(digitX, 0, 32, 16);
                graphics.drawImage(tileImages[4], digitX - 32, 0 - 32, Graphics.TOP | Graphics.LEFT);
                break;
        }

        // animFrame cycles 3, 2, 1, 0; the player frame is picked only when it is 1, so the
        // animation changes every fourth frame
        if (animFrame > 0) //tick the animation frame
        {
            animFrame--;
        } else {
            animFrame = 3;
        }

        // gameplay counts animTick 0 to 100, so each half of the tile 29 and 30 cycle lasts about
        // 50 frames
        animTick++;
        if (animTick > 100) {
            animTick = 0;
        }

        if (!paused) //if game not paused
        {
            // while thrown, gravity adds 1 every frame up to 13 and input is ignored
            if (airborne) //if thrown up
            {
                if (verticalSpeed < 13) //fall faster and faster
                {
                    verticalSpeed++;
                }
            } else if (firePressed) //if pressing the jetpack button
            {
                // holding fire in gameplay marks it handled, so releasing fire is needed before it
                // can page a box
                fireHandled = true;
                // the jetpack subtracts 1 per frame down to -8, or only to -4 while crouching
                if (crouching) {
                    if (verticalSpeed > -4) //lift off slower
                    {
                        verticalSpeed--;
                    }
                } else if (verticalSpeed > -8) {
                    verticalSpeed--;
                }

                onGround = false;
                particles.add(new SpriteMotion(playerX + (random.nextInt() << 1 >>> 1) % 8, playerY + 24, SpriteMotion.MOTION_TYPE_INERTION_NORMAL_SLOW));
            } else {
                // without thrust, gravity adds 1 on even flickerCounter frames while off the
                // ground, up to 13 or 4 while crouching
                if (crouching) {
                    if (flickerCounter % 2 == 0 && verticalSpeed < 4 && !onGround) //go down slower
                    {
                        verticalSpeed++;
                    }
                } else if (flickerCounter % 2 == 0 && verticalSpeed < 13 && !onGround) //go faster down
                {
                    verticalSpeed++;
                }
            }

            // a held soft key opens the menu unless a dialog already marked that press as used
            if (leftSoftPressed && !menuRequested) //if main menu requested
            {
                showMainMenu();
            }
            if (rightSoftPressed && !rightSoftConsumed) //if main menu requested
            {
                showMainMenu();
            }
        }

        // centres the view on the player; with 13 visible columns, playerX 200 gives 12 - 6 + 2 =
        // 8 as the left tile
        cameraTileX = (playerX >> 4) - (viewTilesX >> 1) + 2; //offset
        cameraTileY = (playerY >> 4) - (viewTilesY >> 1) + 1; //offset

        if (cameraTileX < 0) {
            cameraTileX = 0;
        } else if (32 - cameraTileX < viewTilesX) {
            cameraTileX = 32 - viewTilesX;
            scrollX = -16 + (screenWidth - (screenWidth >> 4 << 4));
        } else {
            // otherwise the sub-tile remainder of the player position scrolls the grid; playerX
            // 200 gives -(200 & 15) = -8
            scrollX = -(playerX & 0xf);
            scrollSubX = -(playerX & 0x7f);
        }

        if (cameraTileY < 0) {
            cameraTileY = 0;
        } else if (33 - cameraTileY < viewTilesY) {
            cameraTileY = 33 - viewTilesY;
            scrollY = -16 + (screenHeight - (screenHeight >> 4 << 4));
        } else {
            scrollY = -(playerY & 0xf);
        }

        // an exception anywhere in map, sprite or particle drawing ends that drawing for the frame
        // without stopping the loop
        try {
            int y, c, d, q;
            // rows are drawn bottom to top and columns right to left, with d and c stepping back
            // 16 pixels from the far edge plus the scroll offset
            for (d = scrollY + (viewTilesY << 4), q = viewTilesY; --q >= 0;) {
                cameraX = (cameraTileX << 4) - scrollX;
                cameraY = (cameraTileY << 4) - scrollY;
                tileY = q + cameraTileY;
                d -= 16;
                c = scrollX + (viewTilesX << 4);
                y = viewTilesX;
                while (--y >= 0) {
                    c -= 16;
                    tileX = cameraTileX + y;
                    if (tileX < 32 && tileY < 32 && tileX >= 0 && tileY >= 0) {
                        tileValue = mapTiles[tileX + (tileY << 5)];
                        // tiles 29 and 30 take turns: 29 is hidden while animTick is below 50 and
                        // 30 is hidden from 50 on, matching the phases when handleTile hurts the
                        // player
                        if (tileValue == 29 && animTick < 50) {
                            tileValue = 255;
                        }
                        if (tileValue == 30 && animTick >= 50) {
                            // an inactive 30 takes the look of a neighbouring conveyor tile 27 or
                            // 28, or becomes empty if it has none
                            if (mapTiles[tileX + 1 + (tileY << 5)] == 27 || mapTiles[tileX - 1 + (tileY << 5)] == 27) {
                                tileValue = 27;
                            } else if (mapTiles[tileX + 1 + (tileY << 5)] == 28 || mapTiles[tileX - 1 + (tileY << 5)] == 28) {
                                tileValue = 28;
                            } else {
                                tileValue = 255;
                            }
                        }

                        // values 1 to 32 are drawn; 0, empty 255 and sprite markers above 32 are
                        // skipped
                        if (tileValue != 0 && tileValue < 33) {
                            if (tileValue > 100) {
                                tileValue -= 100;
                            }
                            // drops to a 0-based index: tile 17 becomes 16, drawn from
                            // tileImages[2] at column 0
                            tileValue--;
                            // the two conveyor tiles are shifted by animTick % 16 pixels, one
                            // right and one left, then moved back after drawing
                            if (tileValue == 26) {
                                c += animTick % 16;
                            } else if (tileValue == 27) {
                                c -= animTick % 16;
                            }
                            graphics.setClip(c, d, 16, 16);
                            graphics.drawImage(tileImages[tileValue >> 3], c - ((tileValue & 7) << 4), d, Graphics.TOP | Graphics.LEFT);
                            // index 24 gets two 2-pixel strips and an 8x8 cell from the effects
                            // image stacked above it
                            if (tileValue == 24) {
                                graphics.setClip(c + 7, d - 16, 2, 16);
                                graphics.drawImage(spriteImages[13], c - 25, d - 32, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(c + 7, d - 32, 2, 16);
                                graphics.drawImage(spriteImages[13], c - 25, d - 48, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(c + 4, d - 40, 8, 8);
                                graphics.drawImage(spriteImages[13], c - 20, d - 72, Graphics.TOP | Graphics.LEFT);
                            }
                            if (tileValue == 26) {
                                c -= animTick % 16;
                            } else if (tileValue == 27) {
                                c += animTick % 16;
                            }

                        }
                    }
                }
            }

            // sprites are drawn after the map and the player after the sprites, so the player
            // appears on top
            drawSprites(); //draw all the sprites

            q = playerX - cameraX;
            d = playerY - cameraY;
            if (d <= screenHeight) //draw the player
            {
                // while invulnerable the player is drawn only on frames where the timer is a
                // multiple of 4, so it flashes
                if (invulnerableTimer % 4 == 0) {
                    graphics.setClip(q, d, 24, 24);
                    graphics.drawImage(spriteImages[0], q - spriteOffsetX, d - spriteOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                // the shield overlay sits 8 pixels right and 10 down from the player corner
                if (hasShield) //if wearing shield
                {
                    q += 8;
                    d += 10;
                    graphics.setClip(q, d, 16, 16);
                    graphics.drawImage(spriteImages[13], q - 64, d - 16, Graphics.TOP | Graphics.LEFT);
                    q -= 8;
                    d -= 10;
                }

                // crouching adds two 8x16 pieces, one 4 pixels left of the player and one 20
                // pixels right
                if (crouching) //if crouching
                {
                    q -= 4;
                    d += 10;
                    graphics.setClip(q, d, 8, 16);
                    graphics.drawImage(spriteImages[13], q - 80, d - 16, Graphics.TOP | Graphics.LEFT);
                    q += 24;
                    graphics.setClip(q, d, 8, 16);
                    graphics.drawImage(spriteImages[13], q - 88, d - 16, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // flickerCounter cycles 6 down to 0; its parity gates gravity and friction
            if (flickerCounter > 0) {
                flickerCounter--;
            } else {
                flickerCounter = 6;
            }
            drawParticles(); //draw the particles
        } catch (Exception ex) {
        }

        // while hurt the hurt frame is shown, and when the timer reaches 0 stage setup rebuilds
        // the stage; the timer is frozen while paused
        if (hurtTimer > 0) //if player is hurt
        {
            if (!paused) {
                hurtTimer--;
            }
            if (hurtTimer == 0) {
                state = 4;
            }
            spriteOffsetX = 0;
            spriteOffsetY = 24;
        } else if (respawnTimer > 0) //if player killed
        {
            spriteOffsetX = 0;
            spriteOffsetY = 24;
        } //normal animation
        else if (animFrame == 1) {
            spriteOffsetY = 0;
            if (verticalSpeed > 0 && !firePressed) {
                if (playerY % 5 == 0) {
                    spriteOffsetX = 48;
                } else {
                    spriteOffsetX = 72;
                }
            } else if (verticalSpeed > 0) {
                spriteOffsetX = 0;
            } else {
                spriteOffsetX = 24;
            }
            if (onGround) {
                spriteOffsetX = 0;
                spriteOffsetY = 0;
            }
        }

        if (invulnerableTimer > 0) //damage immunity timer
        {
            invulnerableTimer--;
        }
        // levelComplete is left set here and cleared at stage setup; the player is thrown so
        // collision stops
        if (levelComplete) //if level completed
        {
            airborne = true;
            stage++;
            // after stage 5 the run ends with name entry; fireHandled is set so a held fire does
            // not act on the next screen
            if (stage > 5) {
                if (firePressed) {
                    fireHandled = true;
                }
                needsRedraw = true;
                levelActive = false;
                showNameEntry();
            } else {
                // the next stage loads all its bombs, and the stage-clear screen stays for 100
                // frames
                skipBombTiles = false;
                messageTimer = 100;
                needsRedraw = true;
                openTextBox((screenWidth >> 1) - 56, (screenHeight >> 1) - 56, 112, 88);
                // The stage-clear screen shows kills as a single digit glyph, so it is capped at
                // 9.
                if (kills > 9) {
                    kills = 9;
                }

                int x = bombDigits[0]; //award score for the collected bombs, then restore the counter
                int y = bombDigits[1];
                // each collected bomb adds 10 points; with 1 ten and 3 ones the inner loop runs 3
                // times, then 10 times once the tens digit is used, so 13 awards, and the counter
                // is then restored
                while (bombDigits[0] >= 0) {
                    while (bombDigits[1] > 0) {
                        addScore(0, 0, 0, 0, 1, 0);
                        bombDigits[1]--;
                    }
                    bombDigits[1] = 10;
                    bombDigits[0]--;
                }
                bombDigits[1] = y;
                bombDigits[0] = x;

                // stage clear runs next, then stage setup loads the new stage
                state = 8;
            }
        }

        if (!paused) {
            // tile collision and movement run after drawing, so the next frame shows the new
            // position
            updatePlayer(); //update player physics
            // friction moves horizontal speed 1 toward zero on even flickerCounter frames
            if (flickerCounter % 2 == 0) {
                if (horizontalSpeed > 0) {
                    horizontalSpeed--;
                } else if (horizontalSpeed < 0) {
                    horizontalSpeed++;
                }
            }
            // the player cannot leave the top of the map; reaching it stops upward speed
            if (playerY < 0) {
                playerY = 0;
                verticalSpeed = 0;
            }
        }
        // a pending message switches to the stage-info screen instead of drawing the HUD this
        // frame
        if (messageTimer > 0 && state == 5) //if a message needs to be shown
        {
            state = 7;
            openTextBox(0, screenHeight - 48, screenWidth, 32);
            needsRedraw = true;
        } else {
            // HUD along the top: a life icon and lives digit on the left, icons and six score
            // digits in the middle, and the bomb icon and two bomb digits on the right
            digitX = (screenWidth >> 1) - 64;
            digitX += 12;
            for (int a = 1; --a >= 0;) {
                graphics.setClip(digitX + (a << 4), 12, 16, 8);
                graphics.drawImage(spriteImages[13], digitX + (a << 4), 12 - 40, Graphics.TOP | Graphics.LEFT);
            }

            digitX -= 12;
            graphics.setClip(digitX, 12, 16, 8);
            graphics.drawImage(hudImage, digitX - 80, -12, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(digitX, 4, 16, 8);

            // the icon uses one cell for the first 5 ticks of each 25 and another for the rest
            if (animTick % 25 < 5) {
                graphics.drawImage(hudImage, digitX - 112, -20, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(hudImage, digitX - 96, -20, Graphics.TOP | Graphics.LEFT);
            }

            int x = digitX + 15;
            int y = 6;
            graphics.setClip(x, y, 8, 10);
            // extraLives is drawn as one glyph, which is why pickups stop at 9
            graphics.drawImage(digitImage, x - (extraLives << 3), y, Graphics.TOP | Graphics.LEFT);

            x = (screenWidth >> 1) - 24;
            y = 12;

            for (int a = 3; --a >= 0;) {
                graphics.setClip(x + (a << 4), y, 16, 8);
                graphics.drawImage(spriteImages[13], x + (a << 4) - 80, y - 48, Graphics.TOP | Graphics.LEFT);
            }

            digitX = (screenWidth >> 1) + 16;
            digitY = 6;
            for (int a = 6; --a >= 0;) //write score
            {
                graphics.setClip(digitX, digitY, 8, 10);
                graphics.drawImage(digitImage, digitX - (scoreDigits[a] << 3), digitY, Graphics.TOP | Graphics.LEFT);
                digitX -= 8;
            }

            digitX = (screenWidth >> 1) + 32;
            digitY = 12;
            digitX += 5;
            for (int a = 2; --a >= 0;) {
                graphics.setClip(digitX + (a << 4), digitY, 16, 8);
                graphics.drawImage(spriteImages[13], digitX + (a << 4) - 16, digitY - 40, Graphics.TOP | Graphics.LEFT);
            }
            digitX -= 5;
            graphics.setClip(digitX, digitY - 8, 16, 16);
            graphics.drawImage(spriteImages[13], digitX - 16, digitY - 24, Graphics.TOP | Graphics.LEFT);
            digitX += 12;

            digitY = 6;
            graphics.setClip(digitX, digitY, 8, 10);
            graphics.drawImage(digitImage, digitX - (bombDigits[0] << 3), digitY, Graphics.TOP | Graphics.LEFT);
            digitX += 8;
            graphics.setClip(digitX, digitY, 8, 10);
            graphics.drawImage(digitImage, digitX - (bombDigits[1] << 3), digitY, Graphics.TOP | Graphics.LEFT);
        }

        // game-over sequence: vertical speed rises by 2 up to 6 while the message image slides
        // from respawnTimer pixels above the centre down to it
        if (respawnTimer > 0) //game over animation idle timer
        {
            if (verticalSpeed < 6) {
                verticalSpeed += 2;
            }
            digitX = (screenWidth >> 1) - 36;
            digitY = (screenHeight >> 1) - respawnTimer;
            graphics.setClip(digitX, digitY, 73, 16);
            graphics.drawImage(spriteImages[12], digitX, digitY - 16, Graphics.TOP | Graphics.LEFT);
            respawnTimer--;
            // at 0 play ends and name entry opens
            if (respawnTimer == 0) {
                needsRedraw = true;
                levelActive = false;
                showNameEntry();
            }
        }

        // the pause box pages text line pauseReason; the last fire press unpauses and plays track
        // 6
        if (paused) {
            animateBox(true);
            if (boxSettled) {
                selectedOption = drawScrollingText(boxRect[0] + 2, boxRect[1] + 2, pauseReason, boxRect[2] - 4, boxRect[3] - 8, menuSelection);
            }
            if (boxSettled && firePressed && !fireHandled) {
                fireHandled = true;
                if (selectedOption >= 0) {
                    menuSelection = selectedOption;
                } else {
                    paused = false;
                    playMusic(6); //resume the music
                }
            }
        }
    }

    /**
     * stops sound, empties the pools and clears running, so the loop ends after the current frame
     */
    public final void stopGame() //when the user decides to stop the game e.g. goes menu or keypad lock
    {
        if (soundOn) {
            soundPlayer.stop(); //ensure the player has stopped
        }
        clearSprites();
        System.gc(); //tell GC to do its stuff
        running = false; //tell main game loop to stop
    }

    /**
     * sets input flags only; the game thread reads them on its next frame
     */
    protected final void keyPressed(int keyCode) { //when a key is pressed
        // the star and pound keys act as the left and right soft keys, but only once both codes
        // were detected as non-zero
        if (softKey1Code != 0 && (keyCode == softKey1Code || keyCode == KEY_STAR)) {
            leftSoftPressed = true;
        }
        if (softKey2Code != 0 && (keyCode == softKey2Code || keyCode == KEY_POUND)) {
            rightSoftPressed = true;
        }
        // the fire game action and key 5 both set firePressed
        switch (getGameAction(keyCode)) {
            case FIRE:
                firePressed = true;
                break;
        }

        if (keyCode == KEY_NUM0) {
            digitKeysDown[0] = true;
        }
        if (keyCode == KEY_NUM1) //make digit 1 down =true
        {
            digitKeysDown[1] = true;
        }
        if (keyCode == KEY_NUM2) //make digit 2 down =true
        {
            digitKeysDown[2] = true;
        }
        if (keyCode == KEY_NUM3) //make digit 3 down =true
        {
            digitKeysDown[3] = true;
        }
        if (keyCode == KEY_NUM4) //make digit 4 down =true
        {
            digitKeysDown[4] = true;
        }
        if (keyCode == KEY_NUM5) {
            firePressed = true;
            digitKeysDown[5] = true;
        }
        if (keyCode == KEY_NUM6) {
            digitKeysDown[6] = true;
        }
        if (keyCode == KEY_NUM7) {
            digitKeysDown[7] = true;
        }
        if (keyCode == KEY_NUM8) {
            digitKeysDown[8] = true;
        }
        if (keyCode == KEY_NUM9) {
            digitKeysDown[9] = true;
        }
    }

    /**
     * clears the flags set by keyPressed; releasing any key clears all soft-key flags, not only
     * the released key's
     */
    protected final void keyReleased(int keyCode) { //when a key is no longer pressed
        // releasing star during gameplay opens the main menu
        if (keyCode == KEY_STAR) {
            if (state == 5) {
                showMainMenu();
            }
        }
        leftSoftPressed = false;
        menuRequested = false;
        rightSoftPressed = false;
        rightSoftConsumed = false;

        switch (getGameAction(keyCode)) {

            case FIRE:
                // releasing fire clears both flags, so the next press counts as new
                firePressed = false;
                fireHandled = false;
                break;
        }
        //Reset key pressed tags
        if (keyCode == KEY_NUM0) {
            digitKeysHandled[0] = false;
            digitKeysDown[0] = false;
        }
        if (keyCode == KEY_NUM1) {
            digitKeysHandled[1] = false;
            digitKeysDown[1] = false;
        }
        if (keyCode == KEY_NUM2) {
            digitKeysHandled[2] = false;
            digitKeysDown[2] = false;
        }
        if (keyCode == KEY_NUM3) {
            digitKeysHandled[3] = false;
            digitKeysDown[3] = false;
        }
        if (keyCode == KEY_NUM4) {
            digitKeysHandled[4] = false;
            digitKeysDown[4] = false;
        }
        if (keyCode == KEY_NUM5) {
            firePressed = false;
            fireHandled = false;
            digitKeysHandled[5] = false;
            digitKeysDown[5] = false;
        }
        if (keyCode == KEY_NUM6) {
            digitKeysHandled[6] = false;
            digitKeysDown[6] = false;
        }
        if (keyCode == KEY_NUM7) {
            digitKeysHandled[7] = false;
            digitKeysDown[7] = false;
        }
        if (keyCode == KEY_NUM8) {
            digitKeysHandled[8] = false;
            digitKeysDown[8] = false;
        }
        if (keyCode == KEY_NUM9) {
            digitKeysHandled[9] = false;
            digitKeysDown[9] = false;
        }
    }

    /**
     * the canvas notification callbacks do nothing
     */
    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    /**
     * only acts during gameplay: stops sound and opens the main menu, and marks a held fire as
     * handled so it does not act in the menu
     */
    public final void pauseGame() //when the user decides to pause the game e.g. goes menu or keypad lock
    {
        needsRedraw = true;
        if (state == 5) {
            if (soundOn) {
                soundPlayer.stop();
            }
            showMainMenu();
            if (firePressed) {
                fireHandled = true;
            }
        }
    }

    /**
     * both pools are emptied before a stage is rebuilt or the game stops, so no sprite outlives
     * its stage
     */
    public static final void clearSprites() //removes all sprites and particles and tries to force a GC into play
    {
        particles.clear();
        sprites.clear();
        System.gc(); //ask garbage collector to have a run
    }

    /**
     * draws text from the last character backwards in 8-pixel steps; with an explicit x the first
     * glyph lands at x + 8
     */
    public static final void drawText(String txt, int x, int y) //writes out a text string
    {
        char q;
        int z = txt.length();

        if (x == -1) {
            // centring: "UPLOADING" (9 characters) on a 176-pixel screen starts at 88 + 32 - 4 =
            // 116 for its last glyph, so the text spans 52 to 124
            x = (screenWidth >> 1); //center
            x += ((z - 1) << 2) - 4; //center it due to the different character size
        } else {
            x += z << 3; //we need to add this because the string is drawn from the end
        }
        for (int a = z; --a >= 0;) {
            q = txt.charAt(a);
            if (q != '\n' && q != ' ') { //ignore space and line breaks
                // maps a character to a glyph index: 'A' (65) becomes 32, row 2 column 0, and '0'
                // (48) becomes 16, row 1 column 0
                if (q > 64) {
                    q = (char) (q - 33); //letters sit one position closer in the font image
                } else {
                    q = (char) (q - 32); //subtract 32 to match the position of the digits in the font image
                }

                graphics.setClip(x, y, 8, 8);
                // the font image is a 16-column grid of 8x8 cells: column q & 15, row q >> 4
                graphics.drawImage(hudImage, x - ((q & 0xf) << 3), y - ((q >> 4) << 3), Graphics.TOP | Graphics.LEFT);
            }
            x -= 8;
        }
    }

    /**
     * loads progress from the record store, or on first run writes defaults; the read order must
     * match saveProgress's write order field for field
     */
    public static final void loadSave() {
        RecordStoreWriter s = new RecordStoreWriter("RBoy3"); //open record file
        try {
            // field order: score, high score, name, saved stage, sound flag, saved world
            if (s.load()) { //if the save was successfully loaded
                score = s.in.readInt(); //load player score
                highScore = s.in.readInt(); //load player high score
                playerName = s.in.readUTF(); //load player name
                savedStage = s.in.readInt(); //load saved stage
                soundOn = s.in.readBoolean(); //load sound preference
                savedWorld = s.in.readInt(); //load saved world
            } else { //if it's the first time accessing
                highScore = 0; //reset the high score
                playerName = ""; //no name
                savedStage = 0; //levels unlocked
                savedWorld = 1; //world unlocked
                score = 0; //no current score
                s.out.writeInt(score); //create the score value
                s.out.writeInt(highScore); //create the high score value
                s.out.writeUTF(playerName); //create the player name value
                s.out.writeInt(savedStage); //create the level unlocked value
                s.out.writeBoolean(soundOn); //create the sound preference value
                s.out.writeInt(savedWorld); //create the world unlocked value
                s.save(); //save everything
            }
        } catch (Exception ex) {
        } //catch any I/O errors
    }

    /**
     * Saves all player progress
     */
    public static final void saveProgress() {
        // rewrites all six fields in the same order loadSave reads them; any error is ignored and
        // nothing is retried
        RecordStoreWriter s = new RecordStoreWriter("RBoy3"); //open record file
        try {
            s.out.writeInt(score); //save player score
            s.out.writeInt(highScore); //save the high score value
            s.out.writeUTF(playerName); //save the player name value
            s.out.writeInt(savedStage); //save the level unlocked value
            s.out.writeBoolean(soundOn); //save the sound preference value
            s.out.writeInt(savedWorld); //save the world unlocked value
            s.save(); //save everything
        } catch (Exception ex) {
        } //catch any I/O errors
    }

    /**
     * ends a run: computes the score from its digits, stores a new high score if beaten, then
     * shows the name form and waits in state 11
     */
    public final void showNameEntry() {
        levelActive = false;
        updateScoreString();
        if (currentScore > highScore) //got a high score
        {
            highScore = currentScore;
            setHighScoreDigits();
            saveProgress();
        }
        needsRedraw = true;
        openTextBox(0, screenHeight - 64, screenWidth, 48);
        nameForm = new RegistrationForm(playerName);
        nameForm.setCommandListener(this);
        startup.display.setCurrent(nameForm);
        state = 11;
    }

    /**
     * loads the fixed images and allocates every array, pool and table the states use; called once
     * from the splash state
     */
    public final void loadAssets() {
        loadingStep = 0;
        loadingSteps = 6; //number of loading steps

        tileImages = new Image[5];
        spriteImages = new Image[20];

        titleImage = imageBank.loadImage("/tit");
        spriteImages[14] = imageBank.loadImage("/mnu");
        spriteImages[15] = imageBank.loadImage("/f01");
        digitImage = imageBank.loadImage("/nrs");
        hudImage = imageBank.loadImage("/ft");

        // 1024 map tiles for 32x32, 8 box values, 2 bomb digits, and gradient room for indices up
        // to 302
        mapTiles = new int[1024];
        boxRect = new int[8];
        bombDigits = new int[2];
        gradientColors = new int[364];

        colorR = 100;
        colorG = 220;
        colorB = 255;
        // walks a from 100 down to 1, storing the colour then darkening each channel by 3 and
        // stopping at 0; entry 100 is (100, 220, 255) and entry 99 is (97, 217, 252)
        for (int a = 100; a > 0; a--) //create blueish backdrop gradient
        {
            gradientColors[a * 3] = colorR;
            gradientColors[(a * 3) + 1] = colorG;
            gradientColors[(a * 3) + 2] = colorB;
            if (colorB > 3) {
                colorB -= 3;
            } else {
                colorB = 0;
            }
            if (colorG > 3) {
                colorG -= 3;
            } else {
                colorG = 0;
            }
            if (colorR > 3) {
                colorR -= 3;
            } else {
                colorR = 0;
            }
        }

        digitKeysDown = new boolean[10];
        digitKeysHandled = new boolean[10];
        for (int a = 9; a >= 0; a--) //make all key press true/false flag =false
        {
            digitKeysDown[a] = false;
            digitKeysHandled[a] = false;
        }

        highScoreDigits = new int[6];
        scoreDigits = new int[6];

        soundPlayer = new SoundPlayer();
        sprites = new ObjectPool(); //init sprites array
        particles = new ObjectPool();

        font = Font.getDefaultFont();

        for (int a = 1; a < 20; a++) //load all the text lines
        {
            textLines[a] = new StringBuffer(readTextLine("/loc", a));
        }

        //converts score into possible digits and then stores them accordingly
        setHighScoreDigits();
        // built-in text for slot 0 in drawScrollingText's format: the leading #0 token draws menu
        // icon 0, and each ; starts a new line
        textLines[0] = new StringBuffer("#0 This is a playable demo of Rocketboy 3, you can only play the first 5 levels of the full game's 24 challenging levels; ;You can get more information for the full version at www.studio.example");
    }

    /**
     * switches to the main menu; the track number depends on whether a level is active, and
     * needsRedraw forces the menu's full repaint
     */
    public static final void showMainMenu() {
        System.gc();
        animTick = 300;
        if (levelActive) {
            musicTrack = 0;
        } else {
            musicTrack = 1;
        }
        state = 3;
        System.gc();
        needsRedraw = true;

        colorR = 182;
        colorG = 182;
        colorB = 182;
    }

    /**
     * updates sprites unless paused, resolves dead ones by type, removes them and draws the rest
     * relative to the camera
     */
    public static final void drawSprites() //updates, handles and draws all the sprites
    {
        int index = sprites.size;
        // walking from the end lets remove(index) run without skipping an entry still to be
        // visited
        while (--index >= 0) {
            GameSprite sprite;
            if ((sprite = (GameSprite) sprites.get(index)) != null) {
                if (!paused) {
                    sprite.update();
                }
                int x = sprite.x - cameraX;
                int y = sprite.y - cameraY;
                if (sprite.dead) {
                    // type 7 releases the item matching its code; 45 and 46 build the same sprites
                    // that loadLevel builds for map codes 45 and 46
                    if (sprite.type == 7) {
                        switch (sprite.health) {
                            case 33:
                                sprites.add(new GameSprite(sprite.x, sprite.y, -1, 0, (byte) 1, 109));
                                break;
                            case 34:
                                sprites.add(new GameSprite(sprite.x, sprite.y, -1, 0, (byte) 0, 108));
                                break;
                            case 35:
                                sprites.add(new GameSprite(sprite.x, sprite.y, -1, 0, (byte) 2, 10));
                                break;
                            case 45:
                                sprites.add(new GameSprite(sprite.x, sprite.y, -1, 0, (byte) 9, 1));
                                break;
                            case 46:
                                sprites.add(new GameSprite(sprite.x, sprite.y, -1, 0, (byte) 8, 1));
                                break;
                        }
                        particles.add(new SpriteMotion(sprite.x, sprite.y, SpriteMotion.MOTION_TYPE_NORMAL_FAST));
                    } else if (sprite.type == 5) {
                        addScore(0, 0, 0, 0, 1, 0);
                        particles.add(new SpriteMotion(sprite.x - 3, sprite.y, SpriteMotion.MOTION_TYPE_PROJLANCE));
                    } else if (sprite.type == 8) {
                        hasShield = true;
                        particles.add(new SpriteMotion(sprite.x, sprite.y, SpriteMotion.MOTION_TYPE_NORMAL_FAST));
                    } else if (sprite.type == 9) {
                        if (extraLives < 9) {
                            extraLives++;
                        }
                        particles.add(new SpriteMotion(sprite.x - 3, sprite.y, SpriteMotion.MOTION_TYPE_INERTION_MOVEUP_SHORTHERIGHT));
                        particles.add(new SpriteMotion(sprite.x, sprite.y, SpriteMotion.MOTION_TYPE_NORMAL_FAST));
                    } else if (sprite.type == 10) {
                        addScore(0, 0, 0, 1, 0, 0);
                        addBombs(0, 5);
                        particles.add(new SpriteMotion(sprite.x, sprite.y, SpriteMotion.MOTION_TYPE_NORMAL_FAST));
                        particles.add(new SpriteMotion(sprite.x - 3, sprite.y, SpriteMotion.MOTION_TYPE_INERTION_MOVEUP));
                    } else if (sprite.type == 11) {
                        crouching = true;
                        particles.add(new SpriteMotion(sprite.x, sprite.y, SpriteMotion.MOTION_TYPE_NORMAL_FAST));
                    } else if (sprite.type == 12) {
                        particles.add(new SpriteMotion(sprite.x, sprite.y, SpriteMotion.MOTION_TYPE_NORMAL_FAST));
                        for (int a = 32; --a >= 0;) //swap the direction of the 27/28 tiles
                        {
                            for (int b = 32; --b >= 0;) {
                                if (mapTiles[a + (b << 5)] == 27) {
                                    mapTiles[a + (b << 5)] = 28;
                                    continue;
                                }
                                if (mapTiles[a + (b << 5)] == 28) {
                                    mapTiles[a + (b << 5)] = 27;
                                }
                            }
                        }
                    } else if (sprite.type == 6) {
                        for (int a = 32; --a >= 0;) //remove all the tiles of type 18
                        {
                            for (int b = 32; --b >= 0;) {
                                if (mapTiles[a + (b << 5)] == 18) {
                                    mapTiles[a + (b << 5)] = 255;
                                    if (mapTiles[a + 1 + (b << 5)] != 27 && mapTiles[a - 1 + (b << 5)] != 27) {
                                        if (mapTiles[a + 1 + (b << 5)] == 28 || mapTiles[a - 1 + (b << 5)] == 28) {
                                            mapTiles[a + (b << 5)] = 28;
                                        }
                                    } else {
                                        mapTiles[a + (b << 5)] = 27;
                                    }
                                    particles.add(new SpriteMotion(a << 4, b << 4, SpriteMotion.MOTION_TYPE_DAMAGE_MOVEUP));
                                }
                            }
                        }
                        playMusic(9);
                    } else {
                        addScore(0, 0, 0, 1, 0, 0);
                        particles.add(new SpriteMotion(sprite.x, sprite.y, SpriteMotion.MOTION_TYPE_INERTION_MOVEUP));
                        kills++;
                        playMusic(10);
                    }
                    sprites.remove(index);
                    continue;
                }
                // only sprites within 24 pixels above the screen and not below it are drawn, and
                // only with a positive imageIndex
                if (y >= -24 && y < screenHeight && sprite.imageIndex > 0) {
                    graphics.setClip(x, y, sprite.width, sprite.height);
                    graphics.drawImage(spriteImages[sprite.imageIndex], x - sprite.frameX, y - sprite.frameY, Graphics.TOP | Graphics.LEFT);
                    // Pickup types 8..12 draw an inner icon 4 px in, at the image column that the
                    // pickup keeps in health (0 to 64).
                    if (sprite.type >= 8 && sprite.type <= 12) {
                        x += 4;
                        y += 4;
                        graphics.setClip(x, y, 16, 14);
                        graphics.drawImage(spriteImages[sprite.imageIndex], x - sprite.health, y - 24, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * advances particles unless paused, removes finished ones, and draws the rest from the effects
     * image relative to the camera
     */
    public static final void drawParticles() //updates and draws all the particles
    {
        int index = particles.size;
        while (--index >= 0) {
            SpriteMotion particle;
            if ((particle = (SpriteMotion) particles.get(index)) != null) {
                if (!paused) {
                    particle.advance();
                }
                if (particle.done) {
                    particles.remove(index);
                    continue;
                }
                int x = particle.x - cameraX;
                int y;
                if ((y = particle.y - cameraY) >= -24 && y < screenHeight) {
                    graphics.setClip(x, y, particle.extentX, particle.extentY);
                    graphics.drawImage(spriteImages[13], x - particle.frameX, y - particle.frameY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * digits 0,0,1,2,5,0 give currentScore 1250 and scoreString "001250", keeping the leading
     * zeros
     */
    public static final void updateScoreString() {
        currentScore = scoreDigits[5] + (scoreDigits[4] * 10) + (scoreDigits[3] * 100) + (scoreDigits[2] * 1000) + (scoreDigits[1] * 10000) + (scoreDigits[0] * 100000);
        scoreString = Integer.toString(scoreDigits[0]) + Integer.toString(scoreDigits[1]) + Integer.toString(scoreDigits[2]) + Integer.toString(scoreDigits[3]) + Integer.toString(scoreDigits[4]) + Integer.toString(scoreDigits[5]);
    }

    /**
     * adds to each decimal place, then carries from the ones place upward; digits ending 9,5 plus
     * one ten become 1,0,5, so 95 becomes 105
     */
    public static final void addScore(int x100000, int x10000, int x1000, int x100, int x10, int x1) {
        scoreDigits[5] += x1;
        scoreDigits[4] += x10;
        scoreDigits[3] += x100;
        scoreDigits[2] += x1000;
        scoreDigits[1] += x10000;
        scoreDigits[0] += x100000;

        for (int a = 6; --a >= 0;) {
            while (scoreDigits[a] > 9) {
                scoreDigits[a] -= 10;
                scoreDigits[a - 1]++;
            }
        }
    }

    /**
     * adds to the two-digit counter with carry; once it reaches 25 a life is added (up to 9) and 2
     * and 5 are subtracted digitwise, so 28 leaves 03
     */
    public static final void addBombs(int tens, int ones) {
        bombDigits[1] += ones;
        bombDigits[0] += tens;
        while (bombDigits[1] > 9) {
            bombDigits[1] -= 10;
            bombDigits[0]++;
        }
        if ((bombDigits[0] == 2 && bombDigits[1] >= 5) || bombDigits[0] > 2) //every 25 bombs give an extra life
        {
            if (extraLives < 9) //if not under max
            {
                extraLives++; //add life
            }
            particles.add(new SpriteMotion(playerX - 3, playerY, SpriteMotion.MOTION_TYPE_INERTION_MOVEUP_SHORTHERIGHT));
            bombDigits[0] -= 2;
            bombDigits[1] -= 5;
            if (bombDigits[1] < 0) {
                bombDigits[1] = 0;
            }
            if (bombDigits[0] < 0) {
                bombDigits[0] = 0;
            }
        }
    }

    /**
     * a hit counts only when no hurt, game-over or invulnerability timer is running; the shield
     * absorbs one hit, otherwise a life is lost and the player is thrown
     */
    public static final void hurtPlayer() {
        if (respawnTimer == 0 && hurtTimer == 0 && invulnerableTimer == 0) //if not already killed
        {
            if (hasShield) //if player has shield
            {
                hasShield = false;
                invulnerableTimer = 24;
                playMusic(8);
            } else {
                extraLives--;
                // losing the last life starts the 80-frame game-over sequence with an upward kick
                // of 8; any other life lost starts the 80-frame hurt timer that restarts the stage
                if (extraLives == 0) {
                    extraLives = 0;
                    respawnTimer = 80;
                    verticalSpeed = -8;
                } else {
                    hurtTimer = 80;
                }
                airborne = true;
                playMusic(2);
            }
            // two sparks within 0 to 7 pixels right of playerX - 4, using the same sign-clearing
            // random trick as elsewhere
            particles.add(new SpriteMotion(playerX - 4 + (random.nextInt() << 1 >>> 1) % 8, playerY - 8, SpriteMotion.MOTION_TYPE_ELECTRIC));
            particles.add(new SpriteMotion(playerX - 4 + (random.nextInt() << 1 >>> 1) % 8, playerY - 9, SpriteMotion.MOTION_TYPE_ELECTRIC));
        }
    }

    /**
     * handles only the name form's OK command: returns to the canvas, stores the name, sends the
     * high score with a sound flag and screen size, and waits in state 11
     */
    public final void commandAction(Command c, Displayable d) { //menu callback
        //this is our high score form
        if (c == RegistrationForm.okCommand) {
            startup.display.setCurrent(this);
            playerName = RegistrationForm.nickname.getString();
            nameForm = null; //help the GC along

            if (soundOn) {
                ScoreSubmitter.setDump("A:1|W:" + screenWidth + "|H:" + screenHeight);
            } else {
                ScoreSubmitter.setDump("A:0|W:" + screenWidth + "|H:" + screenHeight);
            }
            ScoreSubmitter.prepareScore(playerName, highScore, scoreString);
            scoreClient.send();
            state = 11;
            return; //done dealing with the form

        }
    }

    /**
     * draws a text line left to right with word wrap at 8 pixels per glyph; x of -1 centres it, so
     * 10 characters on a 176-pixel screen start at 88 - 40 = 48
     */
    public static final void drawLocalizedText(int x, int y, int txt) {
        char q;
        int l;
        int a = x;
        int z = textLines[txt].length();

        if (a == -1) {
            a = (screenWidth >> 1) - (z << 2);
        }
        for (int c = 0; c < z; c++) {
            q = textLines[txt].charAt(c);
            if (q != '\n' && q != ' ') //ignore space and line breaks
            {
                if (q > 64) {
                    q = (char) (q - 33); //letters sit one position closer in the font image
                } else {
                    q = (char) (q - 32); //subtract 32 to match the position of the digits in the font image
                }

                graphics.setClip(a, y, 8, 8);
                graphics.drawImage(hudImage, a - ((q & 0xf) << 3), y - ((q >> 4) << 3), Graphics.TOP | Graphics.LEFT);
            } else {
                // at a space or line break past screenWidth - 24, or when the next word plus its
                // space will not fit before screenWidth - 4, a is pushed to the edge so the step
                // below wraps
                if (a > screenWidth - 24) {
                    a = screenWidth;
                }
                if (q == ' ') {
                    // q counts the space plus the next word: at a = 130 on a 176-pixel screen a
                    // 5-letter word needs 48 pixels, and 178 > 172 forces a wrap
                    q = 1; //length of the next word
                    l = c + 1;
                    while (l < z && textLines[txt].charAt(l) != ' ') {
                        l++;
                        q++;
                    }
                    if (a + (q * 8) > screenWidth - 4) {
                        a = screenWidth;
                    }
                }
            }
            a += 8;
            // wrapping moves down 8 pixels; rows below y 48 restart at x 8 and rows above restart
            // at x
            if (a > screenWidth - 12) {
                y += 8;
                if (y > 48) {
                    a = 8;
                } else {
                    a = x;
                }
            }
        }
    }

    /**
     * Draws a text line word by word inside a box, starting at character index start.
     *
     * @return the position to continue from, or -1 when the whole text was drawn
     */
    public static final int drawScrollingText(int x, int y, int txt, int boxW, int boxH, int start) {
        graphics.setColor(0x000000);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int boxY = y + 4;
        int lineX = x;
        // text is split into words ending at a space or ;, and each word is copied into a
        // 32-character buffer before drawing
        int lastIndex = textLines[txt].length() - 1;
        char[] chars = new char[32];
        int wordEnd = start; //rolling through the current end position
        int wordStart = start; //rolling through the current beginning position
        boolean done = false; //force while continuation
        while (!done) //continue loop
        {
            // wordEnd stops at the next space or ;, or at the last index
            while (wordEnd < lastIndex && textLines[txt].charAt(wordEnd) != ' ' && textLines[txt].charAt(wordEnd) != ';') {
                wordEnd++;
            }
            if (textLines[txt].charAt(wordEnd) != ';' && wordEnd <= lastIndex) {
                wordEnd++; //include the trailing space
            }
            while (textLines[txt].charAt(wordStart) == ' ' && wordStart < wordEnd) {
                wordStart++;
            }
            textLines[txt].getChars(wordStart, wordEnd, chars, 0);
            // a word starting with # draws a 24x24 icon from the menu image, 28 pixels left of the
            // text, picked by the digit after it
            if (chars[0] == '#') { //draw an icon from the menu image
                int icon = chars[1] - '0';
                graphics.setClip(lineX - 28, y, 24, 24);
                graphics.drawImage(spriteImages[14], lineX - (28 + (icon * 24)), y, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                // a word that would pass the right edge starts a new line
                if (lineX + font.charsWidth(chars, 0, wordEnd - wordStart) > x + boxW) {
                    y += font.getHeight();
                    lineX = x;
                }
                // when the next line would pass the box bottom, the page ends and wordEnd is set
                // one before this word, usually its leading space, so the next call resumes with
                // this word
                if (y + font.getHeight() <= boxY + boxH) {
                    graphics.drawChars(chars, 0, wordEnd - wordStart, lineX, y, Graphics.TOP | Graphics.LEFT);
                    lineX += font.charsWidth(chars, 0, wordEnd - wordStart);
                } else {
                    wordEnd = wordStart - 1;
                    done = true;
                }
            }

            // ; ends the line at once and is stepped over
            if (wordEnd < lastIndex && textLines[txt].charAt(wordEnd) == ';') { //line break
                lineX = x;
                y += font.getHeight();
                if (wordEnd < lastIndex) {
                    wordEnd++;
                }
            }
            if (y + font.getHeight() > boxY + boxH || wordEnd >= lastIndex) {
                done = true;
            }
            wordStart = wordEnd;
        }
        // -1 tells the caller the text is finished; any other value is where the next page starts
        if (wordEnd >= lastIndex) {
            return -1;
        } else {
            return wordEnd;
        }
    }

    /**
     * stores the final rectangle in boxRect[0..3] and starts the drawn box at zero size at its
     * centre, opening at 12 pixels per frame per side
     */
    public static final void openTextBox(int x, int y, int w, int h) {
        boxSettled = false;
        boxRect[0] = x; //final position of the text box
        boxRect[1] = y; //final position of the text box
        boxRect[2] = w; //final size of the text box
        boxRect[3] = h; //final size of the text box
        boxRect[4] = x + (w >> 1); //current position of the text box (starts from the center)
        boxRect[5] = y + (h >> 1); //current position of the text box (starts from the center)
        boxRect[6] = 0; //current size of the text box
        boxRect[7] = 0; //current size of the text box
        boxVelX = -12; //velocity
        boxVelY = -12; //velocity
    }

    /**
     * white rounded box; the optional continue icon is hudImage's top-left 8x8 cell, which
     * drawText never draws because spaces are skipped
     */
    public static final void drawRoundBox(int x, int y, int w, int h, boolean curs) //draws a rounded box and optionally the continue icon
    {
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRoundRect(x, y, w, h, 16, 16);

        if (curs) {
            x += (w >> 1) - 4;
            y += h - 10;
            graphics.setClip(x, y, 8, 8);
            graphics.drawImage(hudImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * moves the drawn box toward its target with shrinking bounces, then draws it; for target x 8
     * and width 160 the left edge goes 88, 76, ... 4, overshoots, turns with speed 7, then settles
     * in smaller swings
     */
    public static final void animateBox(boolean curs) //animates text boxes
    {
        if (!boxSettled) {
            boxRect[4] += boxVelX; //add velocity
            boxRect[6] -= boxVelX << 1; //add velocity
            if (boxRect[4] > boxRect[0] && boxVelX > 0) //if passed goal
            {
                boxVelX = -boxVelX; //bounce
                if (boxVelX < -1) {
                    boxVelX >>= 1;
                }
            } else if (boxRect[4] < boxRect[0] && boxVelX < 0) {
                // passing the goal moving left reverses with 2 added and halves: -12 becomes 14,
                // then 7
                boxVelX = -(boxVelX - 2); //correct position
                if (boxVelX > 1) {
                    boxVelX >>= 1; //bounce off less and less
                }
            } else if (boxRect[4] == boxRect[0] && boxVelX < 2 && boxVelX > -2) //on the location
            {
                boxVelX = 0; //reached goal
            }

            boxRect[5] += boxVelY; //add velocity
            boxRect[7] -= boxVelY << 1; //add velocity
            if (boxRect[5] > boxRect[1] && boxVelY > 0) //if passed goal
            {
                // vertically an overshoot reverses at half speed: -12 becomes 6, then 3; with a
                // 112 height the top edge goes 56 above target down past it to 4 beyond, then back
                // to exact
                boxVelY = -(boxVelY >> 1); //bounce
                if (boxVelY < -1) {
                    boxVelY >>= 1;
                }
            } else if (boxRect[5] < boxRect[1] && boxVelY < 0) {
                boxVelY = -(boxVelY >> 1); //bounce
                if (boxVelY > 1) {
                    boxVelY >>= 1; //bounce off less and less
                }
            } else if (boxRect[5] == boxRect[1] && boxVelY < 2 && boxVelY > -2) {
                boxVelY = 0; //reached goal
            }

            // only when both edges sit on target with zero speed does the box count as settled;
            // until then the calling screen keeps redrawing
            if (boxVelX == 0 && boxVelY == 0) {
                boxSettled = true; //we've finished moving
            }
        }

        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRoundRect(boxRect[4], boxRect[5], boxRect[6], boxRect[7], 16, 16);

        if (curs) {
            int cursX = boxRect[4] + (boxRect[6] >> 1) - 4;
            int cursY = boxRect[5] + boxRect[7] - 10; //set the position
            graphics.setClip(cursX, cursY, 8, 8);
            graphics.drawImage(hudImage, cursX, cursY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * menu background: gradient bands from entry 99 downward, the floor strip along the bottom 64
     * pixels, and the title centred at the top
     */
    public static final void drawBackdrop() {
        //draw backdrop
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int q = 99;
        for (int a = (screenHeight >> 3) + 1; --a >= 0;) //draw backdrop
        {
            colorR = gradientColors[q * 3];
            colorG = gradientColors[(q * 3) + 1];
            colorB = gradientColors[(q * 3) + 2];
            // channels are remixed for a bluish tone: entry 99 (97, 217, 252) gives (54, 252, 202)
            graphics.setColor(colorG >> 2, colorB, 250 - (colorR >> 1));
            graphics.fillRect(0, a << 3, screenWidth, 8);
            graphics.drawLine(0, (a << 3) + 10, screenWidth, (a << 3) + 10);
            q -= 2;
            if (q < 0) {
                q = 0;
            }
        }

        q = screenHeight - 64;

        for (int a = (screenWidth >> 5) + 1; --a >= 0;) //draw floor
        {
            graphics.setClip(a << 5, q, 32, 64);
            graphics.drawImage(spriteImages[15], a << 5, q, Graphics.TOP | Graphics.LEFT);
        }

        q = (screenWidth >> 1);
        graphics.setClip(q - 64, 0, 128, 48);
        graphics.drawImage(titleImage, q - 64, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * splits score into six decimal digits, most significant first; 4321 gives 0,0,4,3,2,1, and
     * only the lowest six digits are kept
     */
    public static final void setScoreDigits() {
        int c = score;
        for (int a = 6; --a >= 0;) {
            scoreDigits[a] = 0;
        }
        scoreDigits[5] = c % 10;
        if ((c = c / 10) != 0) {
            scoreDigits[4] = c % 10;
        }
        if ((c = c / 10) != 0) {
            scoreDigits[3] = c % 10;
        }
        if ((c = c / 10) != 0) {
            scoreDigits[2] = c % 10;
        }
        if ((c = c / 10) != 0) {
            scoreDigits[1] = c % 10;
        }
        if ((c = c / 10) != 0) {
            scoreDigits[0] = c % 10;
        }
    }

    /**
     * same split for highScore into highScoreDigits, used by the menu
     */
    public static final void setHighScoreDigits() {
        int c = highScore;
        for (int a = 6; --a >= 0;) {
            highScoreDigits[a] = 0;
        }
        highScoreDigits[5] = c % 10;
        if ((c = c / 10) != 0) {
            highScoreDigits[4] = c % 10;
        }
        if ((c = c / 10) != 0) {
            highScoreDigits[3] = c % 10;
        }
        if ((c = c / 10) != 0) {
            highScoreDigits[2] = c % 10;
        }
        if ((c = c / 10) != 0) {
            highScoreDigits[1] = c % 10;
        }
        if ((c = c / 10) != 0) {
            highScoreDigits[0] = c % 10;
        }
    }

    /**
     * reads the stage map, then walks every tile to add the enemies and items its codes mark and
     * to place the player
     */
    public static final void loadLevel() {
        readMapFile();
        int a;
        int b;
        for (b = 32; --b >= 0;) //for each tile on the map
        {
            for (a = 32; --a >= 0;) {
                //add all the monsters and items to the sprite pool
                //also place the player
                int c = mapTiles[a + (b << 5)];
                // code 40 sets the player's start 8 pixels above its tile and clears the tile
                if (c == 40) //player start
                {
                    playerX = a << 4;
                    playerY = (b << 4) - 8; //starting position
                    mapTiles[a + (b << 5)] = 255; //remove the start tile
                }
                if (c == 25) {
                    sprites.add(new GameSprite(a << 4, b << 4, 0, 0, (byte) 14, 13));
                }

                // conveyor tiles 27 and 28 get a shooter when the tile on the side they face has a
                // value below 18
                if (c == 27 && mapTiles[(b * 32) + (a - 1)] < 18) //wall shooter
                {
                    sprites.add(new GameSprite((a << 4) - 6, (b << 4) - 8, 0, 0, (byte) 13, 7));
                }
                if (c == 28 && mapTiles[(b * 32) + (a + 1)] < 18) //wall shooter
                {
                    sprites.add(new GameSprite((a << 4) + 12, (b << 4) - 8, 0, 0, (byte) 13, 7));
                }

                // tile 29 gets a turret on each side whose neighbour is below 25, and tile 30
                // above and below
                if (c == 29 && mapTiles[(b * 32) + (a - 1)] < 25) //left wall turret
                {
                    sprites.add(new GameSprite((a << 4) - 6, (b << 4), 1, 0, (byte) 15, 7));
                }
                if (c == 29 && mapTiles[(b * 32) + (a + 1)] < 25) //right wall turret
                {
                    sprites.add(new GameSprite((a << 4) + 12, (b << 4), -1, 0, (byte) 15, 7));
                }
                if (c == 30 && mapTiles[((b - 1) * 32) + a] < 25) //top wall turret
                {
                    sprites.add(new GameSprite((a << 4) + 1, (b << 4), 0, 1, (byte) 16, 7));
                }
                if (c == 30 && mapTiles[((b + 1) * 32) + a] < 25) //bottom wall turret
                {
                    sprites.add(new GameSprite((a << 4) + 1, (b << 4) + 8, 0, -1, (byte) 16, 7));
                }

                if (c == 39) {
                    sprites.add(new GameSprite(a << 4, b << 4, 0, -1, (byte) 6, 13));
                }

                if (c == 33) {
                    sprites.add(new GameSprite(a << 4, b << 4, -1, 0, (byte) 1, 9));
                }

                if (c == 34) {
                    sprites.add(new GameSprite(a << 4, b << 4, -1, 0, (byte) 0, 8));
                }

                if (c == 35) {
                    sprites.add(new GameSprite(a << 4, b << 4, -1, 0, (byte) 2, 10));
                }

                if (c == 44) //pickup
                {
                    sprites.add(new GameSprite(a << 4, b << 4, -1, 0, (byte) 12, 1));
                }
                if (c == 45) //pickup
                {
                    sprites.add(new GameSprite(a << 4, b << 4, -1, 0, (byte) 9, 1));
                }
                if (c == 46) //pickup
                {
                    sprites.add(new GameSprite(a << 4, b << 4, -1, 0, (byte) 8, 1));
                }
                if (c == 47) //pickup
                {
                    sprites.add(new GameSprite(a << 4, b << 4, -1, 0, (byte) 10, 1));
                }
                if (c == 48) //pickup
                {
                    sprites.add(new GameSprite(a << 4, b << 4, -1, 0, (byte) 11, 1));
                }

                // codes 49 to 64 add sprites whose code arguments, c - 16, run 33 to 48, the codes
                // drawSprites checks when a type-7 sprite is destroyed
                if (c > 48 && c < 65) {
                    sprites.add(new GameSprite(a << 4, b << 4, c - 16, 0, (byte) 7, 0));
                }
                // markers 33 to 40 are cleared; other codes above 32 stay in the map but are never
                // drawn and do not block
                if (mapTiles[(b * 32) + a] > 32 && mapTiles[(b * 32) + a] < 41) //if the current tile was a sprite marker
                {
                    mapTiles[(b * 32) + a] = 255; //clear the marker
                }
            }
        }
        // restarts the tile flash cycle at the start of the stage
        animTick = 0; //reset the flash tick
    }

    /**
     * reads /m<world>.map, whose 256-byte rows hold the stages side by side; stage s takes bytes
     * s*32 to s*32+31 of each row, so stage 2 uses bytes 64 to 95
     */
    public static final void readMapFile() //load the map of the current stage into the map array
    {
        int tile = 0, a = 0, y = 0, b = stage << 5, q;
        q = 0;
        try {

            InputStream dis = GameScreen.class.getResourceAsStream("/m" + world + ".map");

            //read the byte array
            while ((tile = dis.read()) >= 0) {
                // a is the byte position within the current 256-byte row, and b the first byte of
                // this stage's band
                if (a >= b && a < b + 32) //we are in the correct stage
                {
                    // After the first load of a stage, skipBombTiles is set, so value 26 (the bomb
                    // pickup tile) is not rewritten. Bombs already collected stay gone when the
                    // stage is rebuilt after a death, and uncollected ones keep their 26.
                    if (skipBombTiles) {
                        if (tile != 26) {
                            mapTiles[q + (y << 5)] = tile;
                        }
                    } else {
                        mapTiles[q + (y << 5)] = tile;
                    }
                    // 0 in the file becomes the empty value 255
                    if (mapTiles[q + (y << 5)] == 0) {
                        mapTiles[q + (y << 5)] = 255; //empty tile
                    }
                    q++;
                    if (q == 32) {
                        q = 0;
                    }

                }
                a++;

                // every 256 bytes starts the next map row
                if (a == 256) //end of a map row
                {
                    a = 0;
                    y++;
                }
            }
            dis.close();
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * checks collisions around the player's next position and applies touched tile effects, then
     * moves by the current speeds; skipped entirely while thrown
     */
    public final void updatePlayer() //updates player controls and new position
    {
        int x = playerX >> 4;
        // y is the row at the player's next position plus 8 pixels; x is the column under its left
        // edge
        int y = ((playerY + verticalSpeed + 8) >> 4);
        int a;
        int b;
        if (x < 0) {
            x = 0;
        }
        b = y;
        if (y < 0) {
            y = 0;
        }
        a = x;
        // a is the next column when the player overlaps it by more than 3 pixels, and b the next
        // row likewise
        if (playerX % 16 > 3) {
            a++;
        }
        if (playerY % 16 > 3 && playerY < 360) {
            b++;
        }
        if (!airborne) {
            if (verticalSpeed < 0) //if moving up
            {
                // moving up stops at a solid tile (value 20 or below) in either covered column
                if (mapTiles[x + (y << 5)] <= 20 || mapTiles[a + (y << 5)] <= 20) {
                    verticalSpeed = 0;
                } else {
                    onGround = false;
                }
            } else if (y >= 32) {
                hurtPlayer();
            } else if (mapTiles[x + ((y + 1) << 5)] <= 20 || mapTiles[a + ((y + 1) << 5)] <= 20) //blocked below
            {
                onGround = true;
                verticalSpeed = 0;
                // landing snaps the 24-pixel-tall player so its feet sit on the blocking row: row
                // y 10 gives 176 - 24 = 152
                playerY = ((y + 1) << 4) - 24;
            } else {
                onGround = false;
            }
            // up to five touched cells get their effects; when a equals x or b equals y the same
            // cell is handled more than once, so a conveyor push can repeat until its cap
            handleTile(mapTiles[x + (y << 5)], x, y);
            handleTile(mapTiles[x + (b << 5)], x, b);
            handleTile(mapTiles[a + (y << 5)], a, y);
            handleTile(mapTiles[a + (b << 5)], a, b);
            handleTile(mapTiles[x + ((y + 1) << 5)], x, y + 1);
        }
        if (horizontalSpeed < 0) {
            if (playerX > 16 && y >= 0) {
                // a solid tile to the left stops the player and snaps it 4 pixels into its column;
                // while airborne the lower row is checked too
                if (mapTiles[x - 1 + (y << 5)] <= 20) { //block to left
                    horizontalSpeed = 0;
                    playerX = (x << 4) + 4;
                }
                if (!onGround && mapTiles[x - 1 + (b << 5)] <= 20) {
                    horizontalSpeed = 0;
                    playerX = (x << 4) + 4;
                }
            }
        } else if (horizontalSpeed > 0) {
            if (y >= 0) //block to right
            {
                // a solid tile to the right snaps the player 8 pixels left of the next column
                if (mapTiles[a + 1 + (y << 5)] <= 20) {
                    horizontalSpeed = 0;
                    playerX = (a << 4) - 8;
                }
            }
            if (b >= 0) {
                if (!onGround && mapTiles[a + 1 + (b << 5)] <= 20) //block to right
                {
                    horizontalSpeed = 0;
                    playerX = (a << 4) - 8;
                }
            }
        }

        playerX += horizontalSpeed; //update player's position
        playerY += verticalSpeed;
    }

    /**
     * applies one tile's effect; the phased tiles 29 and 30 hurt only in their visible phase and
     * otherwise act as empty or as a neighbouring conveyor
     */
    public final void handleTile(int tile, int x, int y) { //applies the effect of a touched tile
        if (tile == 17) //spikes
        {
            hurtPlayer();
        }

        if (tile == 29) {
            if (animTick < 50) {
                tile = 255;
            } else {
                hurtPlayer();
            }
        }
        if (tile == 30) {
            if (animTick >= 50) {
                tile = 255;
                if (mapTiles[x + 1 + (y << 5)] == 27 || mapTiles[x - 1 + (y << 5)] == 27) {
                    tile = 27;
                } else if (mapTiles[x + 1 + (y << 5)] == 28 || mapTiles[x - 1 + (y << 5)] == 28) {
                    tile = 28;
                } else {
                    tile = 255;
                }
            } else {
                hurtPlayer();
            }
        }

        // conveyors add 2 per touch toward a speed of 4 right for 27 or 4 left for 28
        if (tile == 27 && horizontalSpeed < 4) //push right
        {
            horizontalSpeed += 2;
        }
        if (tile == 28 && horizontalSpeed > -4) //push left
        {
            horizontalSpeed -= 2;
        }

        // a bomb tile is cleared from the map, adds 1 point and 1 bomb, and throws a particle
        if (tile == 26) //bomb pickup
        {
            mapTiles[x + (y << 5)] = 255;
            addScore(0, 0, 0, 0, 0, 1);
            addBombs(0, 1);
            particles.add(new SpriteMotion((x << 4) - 3, y << 4, SpriteMotion.MOTION_TYPE_PROJLANCE));
        }
    }

    /**
     * freezes updates and opens a box near the bottom that pages textLines[reason] from its start
     */
    public static final void showPauseMenu(int reason) { //pause the game
        paused = true; //tell main loop game is paused
        pauseReason = reason; //set the reason for pause
        selectedOption = -1; //text hasn't a break
        menuSelection = 0;
        openTextBox(0, screenHeight - 56, screenWidth, 32);
        playMusic(5);
    }

    /**
     * Load and play a music track
     *
     * @param track music track to load
     */
    public static final void playMusic(int track) //play song
    {
        // requests made while sound is off or the player is busy are dropped; a new track is
        // loaded and the thread spins until the player reports idle again, then the track plays
        if (soundOn && soundPlayer.isIdle()) {
            if (track != currentMusic) //if not playing the same track
            {
                switch (track) {
                    case 0:
                        soundPlayer.load("/in", (byte) 0);
                        break;
                    case 1:
                        soundPlayer.load("/oops", (byte) 0);
                        break;
                    case 2:
                        soundPlayer.load("/go", (byte) 0);
                        break;
                    case 3:
                        soundPlayer.load("/wd", (byte) 0);
                        break;
                    case 4:
                        soundPlayer.load("/el", (byte) 0);
                        break;
                    case 5:
                        soundPlayer.load("/pu", (byte) 0);
                        break;
                    case 6:
                        soundPlayer.load("/rpg", (byte) 0);
                        break;
                    case 7:
                        soundPlayer.load("/st", (byte) 0);
                        break;
                    case 8:
                        soundPlayer.load("/shield", (byte) 0);
                        break;
                    case 9:
                        soundPlayer.load("/star", (byte) 0);
                        break;
                    case 10:
                        soundPlayer.load("/mnstr", (byte) 0);
                        break;
                }

                while (!soundPlayer.isIdle()); //halt application till finished loading
            }
            currentMusic = track;
            soundPlayer.play(1); //play
        }
    }

    /**
     * Finds the soft keys' code.
     *
     */
    protected final void detectSoftKeys() {
        // tries device-specific API classes first, then known key codes whose names contain SOFT,
        // then scans every code from -127 to 126; 0 means nothing was found
        softKey1Code = 0;
        softKey2Code = 0;

        // Siemens
        try {
            // finding a device-specific API class fixes both codes and ends the search
            Class.forName("com.siemens.mp.game.Light");
            softKey1Code = -1;
            softKey2Code = -4;
            return;
        } catch (ClassNotFoundException ex) {
            /* Try the next one */
        }
        // Motorola
        try {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            softKey1Code = -21;
            softKey2Code = -22;
            return;
        } catch (ClassNotFoundException ex) {
            /* Try the next one */
        }
        // Nokia
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            softKey1Code = -6;
            softKey2Code = -7;
            return;
        } catch (ClassNotFoundException ex) {
            /* Try the next one */
        }
        // Some other device
        // Phones report key names differently, some as "Left Softkey" and some
        // as "SoftKey47", so look for the value "SOFT".
        try {
            if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                softKey1Code = 21;
                softKey2Code = 22;
            }
            if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                softKey1Code = -6;
                softKey2Code = -7;
            }
        } catch (Exception e) {/* continue */
        }
        // the scan can override earlier picks: a name containing SOFT and 1 sets the left key, and
        // SOFT and 2 the right
        for (int k = -127; k < 127; k++) {
            try {
                //test if key is a softkey
                if (getKeyName(k).toUpperCase().indexOf("SOFT") >= 0) {
                    if (getKeyName(k).indexOf("1") >= 0) {
                        softKey1Code = k;
                    }
                    if (getKeyName(k).indexOf("2") >= 0) {
                        softKey2Code = k;
                    }
                }
            } catch (Exception e) {
                // getKeyName throws for codes that are not valid keys; such a code resets both to
                // -6 and -7, and later matches can still override them
                softKey1Code = -6;
                softKey2Code = -7;
            }
        }
    }

    /**
     * Read a single line from any text file
     *
     * @param fileName file name to load
     * @param lineNumber line number to load
     * @return the text string
     */
    public final String readTextLine(String fileName, int lineNumber) {
        // returns line lineNumber (counting from 1) of a resource, with newline or | as separators
        // and carriage returns and zero characters dropped
        StringBuffer fileData = null;
        InputStreamReader reader;
        boolean readingText = false;//reading text?
        boolean lineEnded = false;//end of reading text for the current line
        int count = 1;//number of lines found
        int charsRead;//characters read
        char q;//individual character read
        try {
            InputStream input = this.getClass().getResourceAsStream(fileName);
            if (input != null) {
                try {
                    // tries several spellings of the UTF-8 encoding name, falling back to the
                    // platform default encoding when none is accepted
                    reader = new InputStreamReader(input, "UTF8"); //get a stream reader
                } catch (Exception ex) {
                    try {
                        reader = new InputStreamReader(input, "UTF-8"); //get a stream reader
                    } catch (Exception ex2) {
                        try {
                            reader = new InputStreamReader(input, "utf-8"); //get a stream reader
                        } catch (Exception ex3) {
                            try {
                                reader = new InputStreamReader(input, "utf8"); //get a stream reader
                            } catch (Exception ex4) {
                                reader = new InputStreamReader(input); //get a stream reader
                            }
                        }
                    }
                }
            } else {
                throw new Exception("File Does Not Exist");
            }
            fileData = new StringBuffer();
            // Asking for line 1 starts capturing at once. For other lines, capture starts after
            // the (lineNumber - 1)-th separator.
            if (--lineNumber == 0) {
                readingText = true;
            }
            while ((charsRead = reader.read()) > -1 && !lineEnded) { //while not reached end of file and still reading the same line
                // Read the characters
                q = (char) charsRead;
                // a separator either ends the line being read or, when it is the one before the
                // wanted line, starts capture at the next character
                if (q == '\n' || charsRead == '|') {
                    if (readingText) //if reading text
                    {
                        lineEnded = true; //we've reached the end of the wanted line
                    } else if (count == lineNumber) { //if the line number matches
                        readingText = true; //start reading at next token
                    }
                    count++; //increment number of lines read
                } else {
                    //now add to the string!
                    if (readingText) {
                        if (q != '\n' && charsRead != '|' && charsRead != 10 && charsRead != 13) {

                            if (charsRead != 0) {
                                fileData.append(q);
                            }

                        }
                    }
                }
            }
            reader.close(); //close the stream
            reader = null;
            input = null;//set it to null
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return fileData.toString();
    }

}
