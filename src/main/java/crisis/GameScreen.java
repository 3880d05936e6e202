/*
 * Runs a top-down action game on a MIDP Canvas: a worker thread started by startThread calls tick,
 * advances the shared gameTime clock, asks for a repaint and then blocks in wait until paint ends
 * with notify, so game logic and drawing alternate one frame at a time. The byte screenState picks
 * what tick updates, what paint draws and how keyPressed reacts, and setState moves between
 * screens. World positions are fixed point with 8 fractional bits, and enemies, tracers, popups
 * and pickups live in flat int arrays of fixed-size slots that are turned into screen pixels every
 * frame. Hit boxes written by drawObjects, drawPickups and drawPlayer during paint are read back
 * by firing, pickup and collision code, so those tests use the last drawn frame. loadAssets must
 * run before the first paint, because it creates the image cache, the sprite tables and the slot
 * arrays.
 */
package crisis;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameScreen extends Canvas implements Runnable, CommandListener {

    static int MAX_SPEED = 500;
    static int MENU_PADDING = 5;
    /**
     * Text rows are spaced LINE_HEIGHT + 1 pixels apart in every panel below, so with 7 each row
     * takes 8 pixels.
     */
    static int LINE_HEIGHT = 7;
    Rect[] gameSprites;
    Image spriteSheet = null;
    Rect[] uiSprites;
    Image uiSheet = null;
    int helpScroll;
    int messageScroll;
    public volatile Thread gameThread = null;
    public boolean running;
    /**
     * Game clock in milliseconds, moved forward only by updateClock; it is static, like startTime
     * and timeOffset, and is cast to int wherever a timestamp is stored in objectData, tracerData
     * or effectData.
     */
    public static long gameTime = 0L;
    public static long startTime;
    /**
     * Screen selector read by tick, paint and keyPressed: 0 play, 1 mission-failed menu, 2 main
     * menu, 3 about, 6 loading, 7 help, 13 pause, 15 radioMessages before a level, 17
     * missionMessages after it, 18 logo splash.
     */
    private byte screenState;
    /**
     * Stamped with gameTime by setState; keyPressed blocks the pause key for 2000 ms after a
     * change, and the logo screen treats -1 as not stamped yet.
     */
    private long stateChangeTime = -1L;
    /**
     * Cover menu label box: the selected label is centred inside a box textBoxW pixels wide
     * starting at textX, with its baseline row at textY.
     */
    private int textX = 31;
    private int textY = 190;
    private int textBoxW = 117;
    private int helpRows = 6;
    private int panelPad = 6;
    private int messageRows = 8;
    private int alarmX = 155;
    private int alarmY = 181;
    private int ammoX = 27;
    private int ammoY = 182;
    private int ammoStep = 7;
    private int healthX = 27;
    private int healthY = 198;
    private int healthStep = 7;
    private int minutesX = 12;
    private int secondsX = 24;
    private int countdownY = 11;
    /**
     * Base dash length in pixels for drawTracers; each frame it is stretched by a random 0 to 90
     * percent.
     */
    private int tracerDashLength = 14;
    /**
     * Muzzle offsets in pixels from a sprite's foot point: shotDxW and shotDxE when facing left or
     * right, shotDyS when facing down, and muzzleY lifts every shot above the feet.
     */
    private int shotDxW = -3;
    private int shotDxE = 5;
    private int shotDyS = 2;
    private int muzzleY = -12;
    /**
     * Offsets of a sniper's muzzle from the top-left of its last drawn sprite rect, chosen per
     * facing in sniperFires.
     */
    private int sniperGunX3 = 4;
    private int sniperGunX4 = 47;
    private int sniperGunX12 = 11;
    private int sniperGunY34 = 18;
    private int sniperGunY1 = 7;
    private int sniperGunY2 = 32;
    /**
     * Length in pixels of a player shot that finds no target, used by fire for the tracer end
     * point.
     */
    private int shotRange = 60;
    /**
     * Map pixel position of the level 0 objective, drawn as a pulsing ring and checked by
     * checkTriggers through shootAt.
     */
    private int generatorX = 369;
    private int generatorY = 12;
    /**
     * Bunker officer placement in map pixels; the Mark offsets place the blinking overlay and the
     * Hit offsets give the point shootAt aims at.
     */
    private int bunkerOfficerX = 587;
    private int bunkerOfficerY = 490;
    private int bunkerOfficerMarkX = 3;
    private int bunkerOfficerMarkY = 1;
    private int bunkerOfficerHitX = 6;
    private int bunkerOfficerHitY = 12;
    boolean bunkerOfficerAlive = true;
    boolean bunkerKeyTaken = false;
    /**
     * -1 means no bunker countdown; otherwise the gameTime at which the 10 second count began.
     */
    long bunkerTimer = -1L;
    Rect bunkerRect = new Rect(608, 407, 30, 30);
    private int pulseSize = 16;
    /**
     * Level 3 drop zone in map pixels; planting the bomb here starts targetTimer, and targetRadius
     * is the diameter of the warning ring drawn while it runs.
     */
    Rect targetRect = new Rect(47, 35, 45, 30);
    boolean hasBomb = false;
    long targetTimer = -1L;
    /**
     * Half of targetRadius minus 8 is the blast radius checked in drawMarkers; with 50 that is 17
     * pixels.
     */
    private int targetRadius = 100;
    private int targetDuration = 6000;
    private int targetPulse = 24;
    boolean hangarOfficerAlive = true;
    boolean hangarKeyTaken = false;
    long hangarTimer = -1L;
    private int hangarOfficerX = 27;
    private int hangarOfficerY = 130;
    private int hangarOfficerMarkX = 3;
    private int hangarOfficerMarkY = 1;
    private int hangarOfficerHitX = 6;
    private int hangarOfficerHitY = 12;
    /**
     * Map pixel position the player is moved to when level 4 finishes, just before being put into
     * the tank.
     */
    private int respawnX = 41;
    private int respawnY = 260;
    Rect hangarRect = new Rect(42, 225, 30, 30);
    /**
     * Map pixel position of the tank placed at the start of level 5.
     */
    private int tankStartX = 102;
    private int tankStartY = 580;
    /**
     * Level 5 goal area in map pixels; reaching the centre of it ends the level.
     */
    Rect borderZone = new Rect(542, 134, 40, 40);
    // Patrol routes: x/y offset pairs relative to an enemy's origin
    private int[] path1 = {0, 0, 30, 0, 30, 30, 30, 60, 0, 60, 0, 30, 0, 0};
    private int[] path2 = {0, 0, 30, 0, 30, 30, 0, 30, 0, 0};
    private int[] path3 = {0, 0, 0, 30, 0, 60, 0, 30, 0, 0};
    private int[] path4 = {0, 0, 0, 30, 0, 0};
    private int[] path5 = {0, 0, 30, 0, 0, 0};
    private int[] path6 = {0, 0, 30, 0, 30, 30, 30, 60, 30, 75, 0, 75, 0, 60, 0, 30, 0, 0};
    private int[] path7 = {0, 0, 30, 0, 60, 0, 75, 0, 60, 0, 30, 0, 0, 0};
    private int[] path8 = {0, 0, 0, 30, 0, 60, 0, 75, 0, 60, 0, 30, 0, 0};
    private int[] path9 = {0, 0, 30, 0, 60, 0, 30, 0, 0, 0};
    private int[] path10 = {0, 0, 0, -30, 0, -60, 0, -75, -30, -75, 0, 0};
    /**
     * Screen box in which the current weapon or mode icon is centred on the HUD.
     */
    private Rect weaponIconBox = new Rect(96, 185, 37, 16);
    /**
     * Camera follow tuning: baseSpeed is the acceleration used while catching up, maxAccel the
     * opposite acceleration used to brake, and velocityLimit caps the speed in both axes.
     */
    public int baseSpeed;
    public int maxAccel;
    public int velocityLimit;
    /**
     * Map size in fixed point (pixels shifted left by 8); it limits the camera and the player
     * position and is recomputed by loadLevel from the collision map.
     */
    public int mapWidthPx;
    public int mapHeightPx;
    /**
     * Player speed in fixed-point units per millisecond; 4 is 1/64 pixel per ms, about 15.6 pixels
     * per second.
     */
    public int moveSpeed;
    private int smokeTime;
    private int walkCycle;
    private int enemyWalkCycle;
    private int dyingTime;
    private int dustTime;
    /**
     * Ranges ending in Sq are squared pixel distances, so comparisons need no square root; 4096
     * after applyLowResSettings is 64 pixels.
     */
    private int chaseRangeSq;
    private int fireRangeSq;
    private int enemySpeed;
    private int stepTime;
    private int flashTime;
    private int detectRangeSq;
    private int alertRangeSq;
    /**
     * Delay in ms before an alerted enemy fires; after more than one shot updateObjects adds four
     * more delays, giving five in all.
     */
    private int alertDelay;
    private int sniperInterval;
    private int callRangeSq;
    private int visionTime;
    /**
     * Minimum ms between shots for player mode 0 and mode 1, checked in fire against lastShotTime.
     */
    private long pistolCooldown;
    private long machineGunCooldown;
    private Level level;
    /**
     * Wall-clock milliseconds since startTime that gameTime has already absorbed; updateClock
     * advances gameTime by the gap to the current wall clock.
     */
    public static long timeOffset;
    private boolean paused;
    public Hashtable imageCache;
    public Random random;
    private int score;
    private int health;
    /**
     * Codes for the cover menu: 0 new game, 1 help, 3 about, 4 exit and, when chooseMenuItems adds
     * it, 11 continue.
     */
    private byte[] menuOptions;
    private int menuIndex;
    private int failedSel;
    int pauseSel;
    /**
     * Screen size in pixels; applyLowResSettings changes these static values to 128 by 128 before
     * play.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int fullHeight = 208;
    /**
     * Height of the play area above the HUD strip; paint and several draw methods swap
     * screenHeight between this and fullHeight, so screenHeight depends on which step last set it.
     */
    public static int hudHeight = 172;
    /**
     * Viewport size copies used by drawing code; set together with screenHeight.
     */
    public int clipHeight;
    public int clipWidth;
    /**
     * Index into the per-level tables and file names, 0 to 5; index 2 is skipped when levels
     * advance and its object list is empty.
     */
    int levelIndex;
    private boolean needsRedraw;
    /**
     * gameTime of the last forced HUD redraw; drawHud forces one at least every second.
     */
    private long lastRedraw;
    private int levelStart;
    /**
     * Camera follow state per axis: a direction code (1 to 4) while accelerating after the player,
     * 14 while braking or at rest.
     */
    private byte dirY;
    private byte dirX;
    /**
     * Camera acceleration and velocity in fixed-point units; updateCamera integrates them each
     * tick.
     */
    private int accelX;
    private int accelY;
    private int velocityX;
    private int velocityY;
    /**
     * int copy of gameTime at the previous updateCamera call, used to compute the elapsed time.
     */
    private int lastTick;
    private long failTime;
    private long missionDoneTime;
    private int cameraX;
    private int cameraY;
    /**
     * Player foot position in fixed-point world units; 7680 is 30 pixels.
     */
    private int playerX;
    private int playerY;
    /**
     * Player foot position in screen pixels, written only by drawPlayer and read by enemy, firing
     * and trigger code.
     */
    private int playerScreenX;
    private int playerScreenY;
    /**
     * Top-left of the tank in fixed-point world units, -1 in both when the level has no tank.
     */
    private int tankX;
    private int tankY;
    /**
     * Last moveDirection applied to the tank, which selects its sprite in getTankSprite.
     */
    private int tankDir;
    private Rect playerRect;
    /**
     * Facing and motion code: 1 up, 2 down, 3 left, 4 right while a key is held; keyReleased turns
     * these into 13, 14, 11 and 12, the matching standing poses.
     */
    private int moveDirection;
    private int lastMoveTime;
    /**
     * Passability grid loaded per level; canMoveTo reads one pixel per tile and callers treat 1 as
     * walkable.
     */
    PixelBuffer collisionMap;
    /**
     * Current mode: 0 and 1 can fire (1 spends ammo), 2 is set when a key is taken, 4 while the
     * bomb is held; cycleMode steps through them.
     */
    private int playerMode;
    private boolean carryingBody;
    private boolean inTank;
    /**
     * gameTime of the last runOverEnemies check, which runs at most once per second.
     */
    private long lastRunOverCheck;
    private boolean blinkOn;
    /**
     * Shots left for mode 1, kept between 0 and 10; the HUD bar shows it scaled to ammoStep
     * segments.
     */
    private int ammo;
    private long lastShotTime;
    private long deathTime;
    /**
     * Counts updateMovement calls so collectItems runs on every fifth one.
     */
    private int frameCount;
    private boolean playerVisible;
    /**
     * Text shown in a centred panel for 2000 ms after messageTime.
     */
    private String messageText;
    private long messageTime;
    private String continueText;
    private String newGameText;
    private String helpText;
    private String aboutText;
    private String exitText;
    private String levelLabel;
    private String exitMenuText;
    private String backText;
    private String restartText;
    private String missionFailedText;
    private String keyFoundText;
    private String keyNeededText;
    private String nameLabel;
    private String loadingText;
    private String[] creditLines;
    private String[] helpLines;
    /**
     * Per-level line arrays taken from GameRenderer in loadAssets; drawMessages shows
     * radioMessages[levelIndex] in state 15 and missionMessages[levelIndex] in state 17.
     */
    private static String[][] radioMessages;
    private static String[][] missionMessages;
    // 25 slots of 22 ints each
    private int[] objectData;
    // 5 slots of 6 ints each
    private int[] tracerData;
    // 14 slots of 7 ints each
    private int[] pickupData;
    // 12 slots of 4 ints each; kind 10 marks a free slot
    private int[] effectData;
    /**
     * Frame numbers into gameSprites for popup kinds 11 to 15; a -1 entry in blastFrames draws
     * nothing, so the blast flickers.
     */
    private int[] smokeFrames;
    private int[] flashFrames;
    private int[] sparkFrames;
    private int[] blastFrames;
    private int[] dustFrames;
    /**
     * Per-level start: the first two values are the player start in map pixels, shifted to fixed
     * point by startLevel.
     */
    private int[][] levelStarts;
    /**
     * Per-level pickups as triples of kind, x and y in map pixels; kind 1 restores health and kind
     * 3 adds ammo in collectItems.
     */
    private int[][] levelObjects;
    /**
     * Player walk frames per direction; frame 1 of each list doubles as the standing pose.
     */
    private int[] walkUpFrames;
    private int[] walkRightFrames;
    private int[] walkDownFrames;
    private int[] walkLeftFrames;
    private int[] deathFrames;
    private int[] carryUpFrames;
    private int[] carryRightFrames;
    private int[] carryDownFrames;
    private int[] carryLeftFrames;
    /**
     * Enemy walk frames per facing, chosen by getSpriteFrame from the slot's path time.
     */
    private int[] enemyUpFrames;
    private int[] enemyDownFrames;
    private int[] enemyRightFrames;
    private int[] enemyLeftFrames;
    private int[] enemyDeathFrames;
    public Hashtable spriteRegions;
    GameRenderer renderer;
    /**
     * Shared OK command added to the name TextBox; commandAction compares against this instance.
     */
    private static final Command enterCommand = new Command("Enter", Command.OK, 0);

    /**
     * Defaults set here are overwritten by applyLowResSettings, which loadAssets always calls, so
     * the values that matter during play are the ones set there.
     */
    public GameScreen() {
        baseSpeed = 120;
        maxAccel = 180;
        velocityLimit = 20000;
        mapWidthPx = 102400;
        mapHeightPx = 96256;
        moveSpeed = 6;
        smokeTime = 300;
        walkCycle = 600;
        enemyWalkCycle = 900;
        dyingTime = 100;
        dustTime = 200;
        chaseRangeSq = 6400;
        fireRangeSq = 6400;
        enemySpeed = 90;
        stepTime = 6000;
        flashTime = 200;
        detectRangeSq = 12100;
        alertRangeSq = 4900;
        alertDelay = 2000;
        sniperInterval = 700;
        callRangeSq = 2500;
        visionTime = 2000;
        pistolCooldown = 500L;
        machineGunCooldown = 200L;
        level = new Level();
        paused = false;
        // The fixed seed makes every run draw the same sequence of random numbers for misses,
        // jitter and debris.
        random = new Random(100L);
        score = 0;
        health = 100;
        menuOptions = new byte[]{0, 1, 3, 4};
        menuIndex = 0;
        failedSel = 0;
        pauseSel = 0;
        clipHeight = screenHeight;
        clipWidth = screenWidth;
        levelIndex = 0;
        needsRedraw = false;
        lastRedraw = 0L;
        levelStart = 0;
        dirY = 3;
        dirX = 3;
        accelX = 0;
        accelY = 0;
        velocityX = 0;
        velocityY = 0;
        lastTick = 0;
        failTime = -1L;
        missionDoneTime = -1L;
        cameraX = 0;
        cameraY = 0;
        playerX = 7680;
        playerY = 7680;
        playerScreenX = 7680;
        playerScreenY = 7680;
        tankX = -1;
        tankY = -1;
        tankDir = 4;
        playerRect = new Rect();
        moveDirection = 12;
        lastMoveTime = 0;
        collisionMap = null;
        playerMode = 0;
        carryingBody = false;
        inTank = false;
        lastRunOverCheck = 0L;
        blinkOn = true;
        ammo = 10;
        lastShotTime = 0L;
        deathTime = -1L;
        frameCount = -1;
        playerVisible = true;
        messageText = "";
        messageTime = 0L;
        continueText = "";
        newGameText = "";
        helpText = "";
        aboutText = "";
        exitText = "";
        levelLabel = "";
        exitMenuText = "";
        backText = "";
        restartText = "";
        missionFailedText = "";
        keyFoundText = "";
        keyNeededText = "";
        nameLabel = "Ваше имя?";
        loadingText = "";
        smokeFrames = new int[]{61, 62, 63, 64};
        flashFrames = new int[]{59, 60, 59, 60, 59, 60};
        sparkFrames = new int[]{56, 57, 58};
        blastFrames = new int[]{71, -1, 71, -1};
        dustFrames = new int[]{53, 54, 55};
        levelStarts = new int[][]{{11, 36, 10}, {47, 27, 10}, {0, 0, 10}, {220, 365, 10}, {285, 425, 10}, {372, 366, 10}};
        levelObjects = new int[][]{{1, 5, 31, 1, 70, 127, 1, 29, 290, 1, 301, 155, 3, 192, 87, 3, 273, 273, 3, 14, 290, 3, 108, 124}, {1, 170, 100, 1, 37, 356, 1, 265, 208, 1, 389, 111, 3, 164, 111, 3, 147, 219, 3, 46, 356, 3, 220, 327, 3, 432, 125, 3, 396, 20}, new int[0], {1, 300, 248, 1, 190, 343, 1, 130, 174, 1, 266, 77, 3, 301, 182, 3, 206, 162, 3, 254, 77, 3, 115, 174, 3, 104, 271}, {1, 246, 337, 1, 281, 261, 1, 222, 109, 3, 166, 435, 3, 234, 337, 3, 55, 335, 3, 294, 251, 3, 234, 109}, {1, 181, 282, 1, 109, 311, 3, 363, 316, 3, 300, 248, 3, 196, 282}};
        walkUpFrames = new int[]{38, 39, 40, 41};
        walkRightFrames = new int[]{33, 34, 35, 36};
        walkDownFrames = new int[]{44, 45, 46, 47};
        walkLeftFrames = new int[]{29, 30, 31, 32};
        deathFrames = new int[]{51, 52};
        carryUpFrames = new int[]{134, 135, 136, 137};
        carryRightFrames = new int[]{126, 127, 128, 129};
        carryDownFrames = new int[]{130, 131, 132, 133};
        carryLeftFrames = new int[]{122, 123, 124, 125};
        enemyUpFrames = new int[]{18, 19, 20, 21};
        enemyDownFrames = new int[]{23, 24, 25, 26};
        enemyRightFrames = new int[]{13, 14, 15, 16};
        enemyLeftFrames = new int[]{9, 10, 11, 12};
        enemyDeathFrames = new int[]{49, 50};
        renderer = new GameRenderer();
    }

    /**
     * Prepares everything paint and tick need, in dependency order: static message tables and the
     * renderer back-reference, the image and region caches, sprite regions, slot arrays, strings,
     * screen settings and the menu list, ending on the logo screen.
     */
    public final void loadAssets() {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        radioMessages = GameRenderer.radioMessages;
        missionMessages = GameRenderer.missionMessages;
        // The renderer gets a reference to this screen before any region or map loading runs
        // through it.
        GameRenderer.screen = this;
        imageCache = new Hashtable();
        spriteRegions = new Hashtable();
        loadSpriteSheet("/gfx.obj");
        // Frame numbers used in this class index this array directly, so it must have at least as
        // many entries as the highest frame number used.
        gameSprites = new Rect[143];
        renderer.loadRegions("/ingame.png", gameSprites);
        uiSprites = new Rect[30];
        renderer.loadRegions("/interface.png", uiSprites);
        spriteSheet = getImage("/ingame.png");
        // Slot arrays sized as slots times ints per slot: 25 times 22 objects, 12 times 4 popups,
        // 5 times 6 tracers, 14 times 7 pickups.
        objectData = new int[550];
        effectData = new int[48];
        tracerData = new int[30];
        pickupData = new int[98];
        // Must follow the allocations, since it writes the free marker into each slot.
        resetTables();
        loadStrings();
        // Switches to the 128 by 128 layout and its timings, replacing the constructor defaults.
        applyLowResSettings();
        // Needs SettingsStore to decide whether the continue option is offered.
        chooseMenuItems();
        getImage("/logo.png");
        updateClock();
        updateClock();
        // Set directly rather than through setState, so stateChangeTime stays -1 and paint stamps
        // it on the first logo frame.
        screenState = 18;
    }

    /**
     * Frees every slot by writing only its kind field (0, or 10 for popups); the other fields keep
     * stale values until a slot is reused and overwritten.
     */
    public final void resetTables() {
        for (int i = 0; i != 25; i++) {
            objectData[i * 22] = 0;
        }
        for (int i = 0; i != 12; i++) {
            effectData[i * 4] = 10;
        }
        for (int i = 0; i != 5; i++) {
            tracerData[i * 6] = 0;
        }
        for (int i = 0; i != 14; i++) {
            pickupData[i * 7] = 0;
        }
    }

    /**
     * Advances gameTime by the wall-clock gap since the last call, skipping long gaps: a gap under
     * 500 ms is added, a gap over 2000 ms resyncs timeOffset without adding, and a gap in between
     * is left pending; while paused nothing changes.
     */
    private final void updateClock() {
        if (timeOffset != System.currentTimeMillis() - startTime && !paused) {
            long delta = System.currentTimeMillis() - startTime - timeOffset;
            // Example: timeOffset 1000 and wall clock 1040 after startTime gives delta 40, so
            // gameTime grows by 40 and timeOffset becomes 1040.
            if (Math.abs(delta) < 500) {
                gameTime += delta;
                timeOffset = System.currentTimeMillis() - startTime;
            }
            // A gap between 500 and 2000 ms stays pending until it grows past 2000 and is dropped
            // here, so gameTime freezes for that time instead of jumping.
            if (Math.abs(delta) > 2000) {
                timeOffset = System.currentTimeMillis() - startTime;
            }
        }
    }

    /**
     * Game loop for the worker thread; it stops when running is cleared and the thread wakes.
     */
    public final void run() {
        while (running) {
            tick();
            updateClock();
            synchronized (this) {
                repaint();
                try {
                    // Waits inside the lock, which releases it so paint and keyPressed can run;
                    // paint calls notify at its end, pacing one tick per painted frame.
                    wait();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Synchronized with paint and keyPressed so logic never runs in the middle of a frame or key
     * handler.
     */
    public final synchronized void tick() {
        if (screenState == 0) {
            updateCamera();
            updateMovement();
            updateObjects();
            checkDeath();
            // If the player's last drawn screen position left the view, the camera snaps back onto
            // the player.
            if (playerScreenX < 0 || playerScreenY < 0 || playerScreenX > screenWidth || playerScreenY > screenHeight) {
                centerCamera();
            }
            // failTime is set by checkDeath; 500 ms later play switches to the mission-failed
            // menu.
            if (failTime != -1L && gameTime - failTime > 500L) {
                failTime = -1L;
                setState((byte) 1);
            }
            // A non -1 missionDoneTime means the level goal was reached; updateMissionDone plays
            // the per-level ending.
            if (missionDoneTime != -1L) {
                updateMissionDone();
            }
        }
        // The failed menu and end-of-level text keep enemies and effects moving behind the panel.
        if (screenState == 1) {
            updateObjects();
        }
        if (screenState == 17) {
            updateObjects();
        }
    }

    /**
     * Per-level ending driven by elapsed time since missionDoneTime; each branch ends by clearing
     * missionDoneTime and entering state 17, and levels without a branch never end here.
     */
    final void updateMissionDone() {
        if (levelIndex == 0) {
            if (gameTime - missionDoneTime > 2500L) {
                missionDoneTime = -1L;
                setState((byte) 17);
            } else if (gameTime % 600L < 100L) {
                int targetX = generatorX - (cameraX >> 8);
                int targetY = generatorY - (cameraY >> 8);
                // nextInt() % 10 can be negative, so the popup lands up to 9 pixels either side of
                // the objective.
                int popupX = targetX + random.nextInt() % 10;
                int popupY = targetY + random.nextInt() % 10;
                addPopup(popupX, popupY, 14, 150);
            }
        }

        // Level 1 hides the player for 4 seconds, shows them again, then ends after 5 seconds.
        if (levelIndex == 1) {
            if (gameTime - missionDoneTime < 4000L) {
                playerVisible = false;
            }
            if (gameTime - missionDoneTime > 4000L) {
                playerVisible = true;
            }
            if (gameTime - missionDoneTime > 5000L) {
                missionDoneTime = -1L;
                setState((byte) 17);
            }
        }

        // Level 3 ends on the first tick after the goal is reached.
        if (levelIndex == 3 && missionDoneTime != -1L) {
            missionDoneTime = -1L;
            setState((byte) 17);
        }

        // Level 4 hides the player for 4 seconds, then puts them at the respawn point inside the
        // tank and ends after 7 seconds.
        if (levelIndex == 4) {
            if (gameTime - missionDoneTime < 4000L) {
                playerVisible = false;
            }
            if (gameTime - missionDoneTime > 4000L) {
                // Only true on the first tick past 4 seconds, so the player is teleported once and
                // can then move.
                if (!playerVisible) {
                    playerX = respawnX << 8;
                    playerY = respawnY << 8;
                    moveDirection = 11;
                }
                inTank = true;
                playerVisible = true;
            }
            if (gameTime - missionDoneTime > 7000L) {
                missionDoneTime = -1L;
                setState((byte) 17);
            }
        }

        // Level 5 walks the player right for 2.5 seconds, hides them and ends after 3.5 seconds.
        if (levelIndex == 5) {
            if (gameTime - missionDoneTime < 2500L) {
                moveDirection = 4;
            }
            if (gameTime - missionDoneTime > 2500L) {
                playerVisible = false;
            }
            if (gameTime - missionDoneTime > 3500L) {
                missionDoneTime = -1L;
                setState((byte) 17);
            }
        }
    }

    public final void setPaused(boolean flag) {
        paused = flag;
    }

    /**
     * Draws the screen selected by screenState; screenHeight is reset to fullHeight first and
     * lowered to hudHeight by the play screens, which changes the viewport every draw method below
     * uses.
     */
    public final synchronized void paint(Graphics g) {
        screenHeight = fullHeight;
        g.setClip(0, 0, screenWidth, screenHeight);

        // Logo splash: the first frame stamps stateChangeTime, and after 6.5 s the logo is dropped
        // from the cache and the main menu opens.
        if (screenState == 18) {
            if (stateChangeTime == -1L) {
                updateClock();
                stateChangeTime = gameTime;
            }
            Image logo = getImage("/logo.png");
            // Subtraction binds tighter than the shift, so this centres: a 100 pixel logo on 128
            // gives 14.
            int logoX = screenWidth - logo.getWidth() >> 1;
            int logoY = screenHeight - logo.getHeight() >> 1;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logo, logoX, logoY, 0);
            if (Math.abs(gameTime - stateChangeTime) > 6500L) {
                imageCache.remove("/logo.png");
                setState((byte) 2);
            }
        }

        // The failed menu is drawn over a frozen map without the HUD or markers.
        if (screenState == 1) {
            screenHeight = hudHeight;
            drawMap(g);
            drawPlayer(g);
            drawObjects(g);
            drawPopups(g);
            drawFailedMenu(g);
        }

        if (screenState == 14) {
            screenHeight = hudHeight;
        }

        if (screenState == 13) {
            screenHeight = hudHeight;
            drawPauseMenu(g);
        }

        // Cover-based screens share the cover image; drawCover draws the menu label only in state
        // 2, and about or help panels are drawn over it further down.
        if (screenState == 2 || screenState == 5 || screenState == 3 || screenState == 7) {
            clipHeight = screenHeight;
            drawCover(g);
        }

        // Drawing order sets layering: map, tracers, pickups, enemies, markers, player, popups,
        // then HUD. drawObjects, drawPickups and drawPlayer also refresh the hit rects read by
        // game logic.
        if (screenState == 0 || screenState == 15 || screenState == 17) {
            screenHeight = hudHeight;
            drawMap(g);
            drawTracers(g);
            drawPickups(g);
            drawObjects(g);
            drawMarkers(g);
            drawPlayer(g);
            drawPopups(g);
            drawHud(g);
        }

        // The briefing and end-of-level text is drawn over the running scene.
        if (screenState == 15 || screenState == 17) {
            clipHeight = screenHeight;
            drawMessages(g);
        }

        if (screenState == 6) {
            drawLoading(g);
        }

        if (screenState == 3) {
            drawAbout(g);
        }

        if (screenState == 7) {
            drawHelp(g);
        }

        // Wakes the game thread waiting in run so the next tick can start.
        notify();
    }

    /**
     * Starts the game thread and zeroes the clock; running must be true before start so the loop
     * does not exit at once.
     */
    final synchronized void startThread() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
        // Set after the thread starts, so the first tick may see the previous startTime;
        // updateClock's 2000 ms rule drops such a jump.
        startTime = System.currentTimeMillis();
        gameTime = 0L;
        timeOffset = 0L;
    }

    /**
     * Returns the cached image for a resource path, loading and caching it on first use; a failed
     * load is logged and the null result is cached and returned.
     */
    public final Image getImage(String name) {
        Image img = (Image) imageCache.get(name);
        if (img == null) {
            try {
                img = Image.createImage(name);
            } catch (IOException e) {
                System.err.println("GetImageFromMgr( name:" + name + ") " + e.toString());
            }
            // Stored even when loading failed, so later calls for that name return the same null
            // without retrying.
            imageCache.put(name, img);
            return img;
        }
        return img;
    }

    /**
     * Reads the sprite region index: a header string, a sheet count, then per sheet a name and a
     * count of regions, each region as id, x, y, width and height. Regions are stored per sheet
     * under a .png path key.
     */
    public final void loadSpriteSheet(String path) {
        InputStream in = null;
        try {
            spriteRegions.clear();
            in = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(in);
            // The header string is read only to move past it.
            renderer.readString(dis);
            int sheetCount = renderer.readInt(dis);
            for (int k = 0; k != sheetCount; k++) {
                Hashtable regions = new Hashtable();
                String sheetName = renderer.readString(dis);
                int regionCount = renderer.readInt(dis);
                for (int r = 0; r != regionCount; r++) {
                    int id = renderer.readInt(dis);
                    int rx = renderer.readInt(dis);
                    int ry = renderer.readInt(dis);
                    int rw = renderer.readInt(dis);
                    int rh = renderer.readInt(dis);
                    regions.put(new Integer(id), new Rect(rx, ry, rw, rh));
                }
                // Replaces the last four characters of the sheet name with .png and adds a leading
                // slash, so tiles.bmp becomes /tiles.png, matching getImage keys.
                String key = "/" + sheetName.substring(0, sheetName.length() - 4) + ".png";
                spriteRegions.put(key, regions);
            }
            return;
        } catch (IOException e) {
            System.err.println(e.toString());
            return;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps a time value onto an animation frame: value modulo range, scaled to the array length
     * and limited to the valid indices.
     */
    public final int pickFromArray(int[] arr, int range, int value) {
        // Example: 4 walk frames, range 720 and value 1000 give 280 * 4 / 720 = 1, the second
        // frame; a negative value gives a negative index that the limit turns into 0.
        int idx = value % range * arr.length / range;
        return arr[renderer.clamp(idx, 0, arr.length - 1)];
    }

    /**
     * Raw key codes 10 and 9, the FIRE game action or key 5 all count as confirm on menu screens.
     */
    final boolean isConfirmKey(int code, int gameAction) {
        return code == 10 || code == 9 || gameAction == FIRE || code == KEY_NUM5;
    }

    /**
     * Handles every key press for the current screen; it is synchronized with tick and paint, so
     * state changes here never interleave with a frame.
     */
    protected final synchronized void keyPressed(int code) {
        // Time spent in the current screen, used to ignore the pause key right after a screen
        // change.
        int timeDelta = (int) Math.abs(gameTime - stateChangeTime);
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            System.err.println(e.toString());
        }

        if (screenState == 0 || screenState == 14) {
            // Input is ignored while the player is hidden during level endings.
            if (!playerVisible) {
                return;
            }
            switch (action) {
                case UP:
                    moveDirection = 1;
                    break;
                case LEFT:
                    moveDirection = 3;
                    break;
                case RIGHT:
                    moveDirection = 4;
                    break;
                case DOWN:
                    moveDirection = 2;
                    break;
                default:
                    break;
            }
            // Pause is refused in the first 2000 ms after a state change; entering it sets
            // screenState directly, so stateChangeTime is not updated.
            if (code == KEY_NUM7 && timeDelta > 2000) {
                screenState = 13;
                setPaused(true);
                return;
            }
            // Key 5 goes through tryAction first; it fires only when no trigger, tank or body
            // action consumed the press.
            if (code == KEY_NUM5 && !carryingBody && tryAction(true)) {
                fire();
            }
            // The pound key performs the context action with firing false, which also allows
            // picking up and dropping bodies.
            if (code == KEY_POUND) {
                tryAction(false);
                return;
            }
            if (code == KEY_STAR) {
                cycleMode();
                return;
            }
        }

        // Any confirm key leaves the about screen for the main menu.
        if (screenState == 3 && isConfirmKey(code, action)) {
            setState((byte) 2);
            return;
        }

        // Scroll changes here are unbounded; drawMessages limits messageScroll to the valid range
        // when it draws.
        if (screenState == 15 || screenState == 17) {
            if (action == UP) {
                --messageScroll;
            }
            if (action == DOWN) {
                ++messageScroll;
            }
            if ((isConfirmKey(code, action) || code == KEY_NUM5) && screenState == 15) {
                setState((byte) 0);
                startLevel();
                return;
            }
            // Confirming the end-of-level text moves to the next level, reloading images and map
            // before showing the next briefing.
            if ((isConfirmKey(code, action) || code == KEY_NUM5) && screenState == 17) {
                ++levelIndex;
                // Index 2 has no objects and no spawn list, so it is never played.
                if (levelIndex == 2) {
                    ++levelIndex;
                }
                // Past the last level the saved progress resets to 0 and the score check returns
                // to the main menu.
                if (levelIndex >= levelStarts.length) {
                    clearImageCache();
                    SettingsStore.saveLevelIndex((byte) 0);
                    checkHighScore();
                    return;
                }
                clearImageCache();
                loadLevel();
                startLevel();
                setState((byte) 15);
                return;
            }
        }

        // Pause menu: entry 0 resumes play, entry 1 leaves to the main menu through the high score
        // check.
        if (screenState == 13) {
            if (isConfirmKey(code, action)) {
                if (pauseSel == 0) {
                    screenState = 0;
                    setPaused(false);
                    return;
                }
                // Leaving resets both menu selections so the next visit starts at the top.
                menuIndex = 0;
                pauseSel = 0;
                setPaused(false);
                clearImageCache();
                checkHighScore();
                return;
            }
            switch (action) {
                case UP:
                    --pauseSel;
                    break;
                case DOWN:
                    ++pauseSel;
                    break;
                default:
                    break;
            }
            pauseSel = renderer.clamp(pauseSel, 0, 1);
        }

        // Failed menu: entry 0 restarts the same level from full health and zero score, entry 1
        // exits through the score check.
        if (screenState == 1) {
            if (isConfirmKey(code, action)) {
                if (failedSel == 0) {
                    score = 0;
                    health = 100;
                    startLevel();
                    setState((byte) 15);
                    return;
                }
                failedSel = 0;
                setPaused(false);
                clearImageCache();
                checkHighScore();
                return;
            }
            switch (action) {
                case UP:
                    --failedSel;
                    break;
                case DOWN:
                    ++failedSel;
                    break;
                default:
                    break;
            }
            failedSel = renderer.clamp(failedSel, 0, 1);
        }

        // Help screen: confirm returns to the menu, up and down scroll.
        if (screenState == 7) {
            if (isConfirmKey(code, action)) {
                setState((byte) 2);
                return;
            }
            if (action == UP) {
                --helpScroll;
            }
            if (action == DOWN) {
                ++helpScroll;
            }
            // With 7 help lines and 6 rows the scroll runs 0 to 2, so at 2 the last row shows
            // blank.
            helpScroll = renderer.clamp(helpScroll, 0, helpLines.length - helpRows + 1);
        }

        // Left and right cycle through menuOptions with wrap-around at both ends.
        if (screenState == 2) {
            switch (action) {
                case LEFT:
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = menuOptions.length - 1;
                    }
                    break;
                case RIGHT:
                    ++menuIndex;
                    if (menuIndex >= menuOptions.length) {
                        menuIndex = 0;
                    }
                    break;
                default:
                    break;
            }

            // Acts on the code of the selected option, not on its position in the list.
            if (isConfirmKey(code, action)) {
                byte opt = menuOptions[menuIndex];
                // New game clears saved progress and the score, loads level 0 and shows its
                // briefing.
                if (opt == 0) {
                    SettingsStore.saveLevelIndex((byte) 0);
                    score = 0;
                    levelIndex = 0;
                    clearImageCache();
                    loadLevel();
                    needsRedraw = true;
                    startLevel();
                    screenState = 15;
                    messageScroll = 0;
                    return;
                }
                // Continue restarts from the saved level index with fresh score and health.
                if (opt == 11) {
                    score = 0;
                    health = 100;
                    levelIndex = SettingsStore.loadLevelIndex();
                    clearImageCache();
                    loadLevel();
                    startLevel();
                    needsRedraw = true;
                    screenState = 15;
                    messageScroll = 0;
                    return;
                }
                if (opt == 3) {
                    setState((byte) 3);
                    return;
                }
                if (opt == 1) {
                    setState((byte) 7);
                    return;
                }
                // Exit ends the application through the MIDlet instance; a refused state change is
                // ignored.
                if (opt == 4) {
                    try {
                        Crisis.getInstance().destroyApp(true);
                        Crisis.getInstance().notifyDestroyed();
                        return;
                    } catch (MIDletStateChangeException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Turns a released direction into the standing pose for that direction and, in play, cancels a
     * running bunker or hangar countdown.
     */
    protected final void keyReleased(int code) {
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            System.err.println(e.toString());
        }

        // Any direction key or keys 1, 3, 7, 9 stop the walk: 1 becomes 13, 2 becomes 14, 3
        // becomes 11 and 4 becomes 12.
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT || code == KEY_NUM1 || code == KEY_NUM7 || code == KEY_NUM3 || code == KEY_NUM9) {
            if (moveDirection == 1) {
                moveDirection = 13;
            }
            if (moveDirection == 2) {
                moveDirection = 14;
            }
            if (moveDirection == 3) {
                moveDirection = 11;
            }
            if (moveDirection == 4) {
                moveDirection = 12;
            }
        }

        // Releasing any key during play resets both countdown timers, so the key that started a
        // countdown must be held until it reaches 0.
        if (screenState == 0) {
            bunkerTimer = -1L;
            hangarTimer = -1L;
        }
    }

    /**
     * Draws the countdown background from uiSprites[1] at the top-left corner, then two two-digit
     * numbers.
     */
    final void drawCountdown(Graphics g, int seconds) {
        Rect r = uiSprites[1];
        renderer.drawRegion(g, uiSheet, 0, 0, r.x, r.y, r.width, r.height);
        // The minutes field always shows 00; every countdown here is under a minute.
        drawNumber(g, 0, minutesX, countdownY, 2);
        drawNumber(g, seconds, secondsX, countdownY, 2);
    }

    /**
     * Draws a number with digit glyphs from uiSheet, left-padded with zero glyphs to width digits,
     * one pixel apart.
     */
    private final void drawNumber(Graphics graphics, int number, int x, int y, int width) {
        int cursorX = x;
        byte[] vals = Integer.toString(number).getBytes();
        // Example: number 7 and width 2 give one byte, so padding is 1: a zero glyph is drawn,
        // then the 7.
        int padding = width - vals.length;
        Rect useRect = new Rect();

        if (padding > 0) {
            useRect = uiSprites[19];
            for (int i = 0; i != padding; i++) {
                graphics.setClip(cursorX, y, useRect.width, useRect.height);
                graphics.drawImage(uiSheet, cursorX - useRect.x, y - useRect.y, Graphics.TOP | Graphics.LEFT);
                cursorX += useRect.width + 1;
            }
        }

        for (int i = 0; i != vals.length; i++) {
            // Integer.toString produces ASCII bytes, so 48 to 57 are the characters 0 to 9; 0 uses
            // uiSprites[19] and 1 to 9 use uiSprites[10] to [18].
            switch (vals[i]) {
                case 48:
                    useRect = uiSprites[19];
                    break;
                case 49:
                    useRect = uiSprites[10];
                    break;
                case 50:
                    useRect = uiSprites[11];
                    break;
                case 51:
                    useRect = uiSprites[12];
                    break;
                case 52:
                    useRect = uiSprites[13];
                    break;
                case 53:
                    useRect = uiSprites[14];
                    break;
                case 54:
                    useRect = uiSprites[15];
                    break;
                case 55:
                    useRect = uiSprites[16];
                    break;
                case 56:
                    useRect = uiSprites[17];
                    break;
                case 57:
                    useRect = uiSprites[18];
                    break;
                default:
                    break;
            }
            // Each glyph is drawn by clipping to a glyph-sized box and drawing the whole sheet
            // shifted so the glyph lands in that box.
            graphics.setClip(cursorX, y, useRect.width, useRect.height);
            graphics.drawImage(uiSheet, cursorX - useRect.x, y - useRect.y, Graphics.TOP | Graphics.LEFT);
            cursorX += useRect.width + 1;
        }
    }

    /**
     * Rebuilds the cover menu list from saved progress, adding continue first when a level other
     * than 0 or 6 is saved.
     */
    final void chooseMenuItems() {
        // SettingsStore.loadLevelIndex is called twice, once per comparison.
        if (SettingsStore.loadLevelIndex() != 0 && SettingsStore.loadLevelIndex() != 6) {
            menuOptions = new byte[]{11, 0, 1, 3, 4};
        } else {
            menuOptions = new byte[]{0, 1, 3, 4};
        }
        // Keeps the selection inside the list, since it can shrink from five to four entries.
        menuIndex = renderer.clamp(menuIndex, 0, menuOptions.length - 1);
    }

    /**
     * Changes screen and stamps stateChangeTime; it also sets the pause flag that stops
     * updateClock and resets per-screen scroll and menu state.
     */
    final synchronized void setState(byte state) {
        stateChangeTime = gameTime;

        // Failed menu, pause and the end-of-level text freeze the clock; every other screen runs
        // it.
        if (state != 1 && state != 13) {
            if (state != 17) {
                setPaused(false);
            } else {
                setPaused(true);
            }
        } else {
            setPaused(true);
        }

        // Both text screens start scrolled to the top.
        if (state != 15) {
            if (state == 17) {
                messageScroll = 0;
            }
        } else {
            messageScroll = 0;
        }

        // Entering the main menu refreshes the option list, since saved progress may have changed.
        if (state == 2) {
            chooseMenuItems();
        }

        if (screenState == 2) {
            screenState = state;
            return;
        }
        screenState = state;
    }

    /**
     * Draws the cover image and, in state 2, the label of the selected menu option centred in the
     * label box.
     */
    final void drawCover(Graphics g) {
        if (screenState == 2) {
            clipHeight = screenHeight;
            g.drawImage(getImage("/cover.png"), 0, 0, 0);

            String text = "";
            byte opt = menuOptions[menuIndex];
            if (opt == 11) {
                text = continueText;
            }
            if (opt == 0) {
                text = newGameText;
            }
            if (opt == 1) {
                text = helpText;
            }
            if (opt == 3) {
                text = aboutText;
            }
            if (opt == 4) {
                text = exitText;
            }

            // Example: a 30 pixel label in a 50 pixel box at x 40 starts at 40 + 10 = 50.
            int w = renderer.textWidth(text);
            int leftX = textX + (textBoxW - w >> 1);
            renderer.drawText(g, spriteSheet, leftX, textY, gameSprites, text);
        }
    }

    /**
     * Drops the large cached images and the level's drawing buffers so the next screen or level
     * can reload them; synchronized so it does not run during a paint.
     */
    private final synchronized void clearImageCache() {
        if (imageCache.containsKey("/cover.png")) {
            imageCache.remove("/cover.png");
        }
        if (imageCache.containsKey("/set1.png")) {
            imageCache.remove("/set1.png");
        }
        if (imageCache.containsKey("/set2.png")) {
            imageCache.remove("/set2.png");
        }
        if (imageCache.containsKey("/ingame.png")) {
            imageCache.remove("/ingame.png");
        }
        if (imageCache.containsKey("/interface.png")) {
            imageCache.remove("/interface.png");
        }
        if (imageCache.containsKey("/logo.png")) {
            imageCache.remove("/logo.png");
        }
        // uiSheet is nulled here and reloaded by loadLevel; the spriteSheet field is not touched,
        // so it keeps the image it already holds.
        uiSheet = null;
        level.graphics = null;
        level.buffer = null;
        level.tileSet = null;
    }

    /**
     * Loads the map and collision grid for levelIndex while a loading screen shows, then restores
     * the previous screen and returns the display to this canvas.
     */
    private final void loadLevel() {
        byte previous = screenState;
        // Switching to state 6 and forcing a synchronous repaint puts the loading panel on screen
        // before the slow work starts.
        screenState = 6;
        repaint();
        serviceRepaints();
        try {
            // Holds the loading screen for at least one second.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        clearImageCache();
        // The renderer fills level from the .map file; the collision grid comes from the matching
        // .psm file.
        renderer.loadMap(getMapFile(levelIndex), level);
        uiSheet = getImage("/interface.png");
        collisionMap = PixelBuffer.load(getClass().getResourceAsStream(getCollisionFile(levelIndex)));
        // Map size in fixed point is tiles times tileSize times 256; for example 50 tiles of 8
        // pixels give 400 pixels, 102400 units.
        mapWidthPx = collisionMap.width * collisionMap.tileSize << 8;
        mapHeightPx = collisionMap.height * collisionMap.tileSize << 8;
        updateClock();
        // Restores whatever screen was active before loading.
        screenState = previous;
        Display.getDisplay(Crisis.getInstance()).setCurrent(this);
    }

    /**
     * Map file per level index; unknown indices fall back to the first map.
     */
    private final String getMapFile(final int idx) {
        if (idx == 0) {
            return "/map1.map";
        } else if (idx == 1) {
            return "/map2.map";
        } else if (idx == 2) {
            return "/map3.map";
        } else if (idx == 3) {
            return "/map4.map";
        } else if (idx == 4) {
            return "/map5.map";
        } else if (idx == 5) {
            return "/map6.map";
        }
        return "/map1.map";
    }

    /**
     * Collision file per level index, with the same fallback to the first one.
     */
    private final String getCollisionFile(final int idx) {
        if (idx == 0) {
            return "/1.psm";
        } else if (idx == 1) {
            return "/2.psm";
        } else if (idx == 2) {
            return "/3.psm";
        } else if (idx == 3) {
            return "/4.psm";
        } else if (idx == 4) {
            return "/5.psm";
        } else if (idx == 5) {
            return "/6.psm";
        }
        return "/1.psm";
    }

    /**
     * Resets player, objectives and all slot tables for levelIndex, records progress, spawns
     * pickups and enemies and centres the camera. Needs loadLevel to have run for the same index,
     * since enemies are placed against its collision map.
     */
    final void startLevel() {
        needsRedraw = true;
        deathTime = -1L;
        resetTables();

        // Progress is saved only when this level is further than the saved one, or when the saved
        // index is 5; replaying level 1 with 3 saved keeps 3.
        if (levelIndex > SettingsStore.loadLevelIndex() || SettingsStore.loadLevelIndex() == 5) {
            SettingsStore.saveLevelIndex((byte) levelIndex);
        }

        updateClock();
        // Start time used by drawHud to show the level banner for 2 seconds.
        levelStart = (int) gameTime;
        inTank = false;
        carryingBody = false;
        hasBomb = false;
        bunkerKeyTaken = false;
        hangarKeyTaken = false;
        playerVisible = true;
        playerMode = 0;
        ammo = 10;

        if (levelIndex >= 0 && levelIndex < levelObjects.length) {
            int[] objectsArray = levelObjects[levelIndex];
            // Each triple is kind, x, y in map pixels, shifted to fixed point for the pickup slot.
            for (int i = 0; i != objectsArray.length / 3; i++) {
                spawnPickup(objectsArray[i * 3 + 1] << 8, objectsArray[i * 3 + 2] << 8, objectsArray[i * 3]);
            }
        }

        health = 100;
        deathTime = -1L;

        // The player starts at the level's first two start values, converted to fixed point.
        if (levelIndex >= 0 && levelIndex < levelStarts.length) {
            playerX = levelStarts[levelIndex][0] << 8;
            playerY = levelStarts[levelIndex][1] << 8;
            screenHeight = fullHeight;
            centerCamera();
        }

        failTime = -1L;
        missionDoneTime = -1L;
        hasBomb = false;
        tankX = -1;
        tankY = -1;

        // spawnEnemy arguments: type, patrol path, starting path time in ms, route origin in map
        // pixels, initial state and an initial fixed-point position that patrolling overwrites at
        // once.
        if (levelIndex == 0) {
            spawnEnemy(1, 1, 0, 67, 198, 0, 0, 0);
            spawnEnemy(1, 2, 0, 210, 55, 0, 0, 0);
            // Same route and origin as the previous enemy but 6000 ms further along it, so the two
            // walk the loop apart.
            spawnEnemy(1, 2, 6000, 210, 55, 0, 0, 0);
            spawnEnemy(1, 3, 0, 242, 211, 0, 0, 0);
            spawnEnemy(1, 4, 0, 232, 30, 0, 0, 0);
            spawnEnemy(1, 5, 0, 86, 228, 0, 0, 0);
            spawnEnemy(1, 6, 0, 223, 118, 0, 0, 0);
            spawnEnemy(1, 6, 6000, 223, 118, 0, 0, 0);
            spawnEnemy(1, 8, 0, 76, 124, 0, 0, 0);
            spawnEnemy(1, 8, 12000, 87, 124, 0, 0, 0);
            spawnEnemy(1, 9, 0, 200, 241, 0, 0, 0);
            spawnEnemy(1, 9, 12000, 200, 258, 0, 0, 0);
            // Type 2 starts in the alert state 3 handled by updateObjects: it shoots with
            // sniperFires and kills on contact, and it is never targeted by fire or called by
            // other enemies.
            spawnEnemy(2, 7, 2000, 65, 67, 0, 0, 0);
            spawnEnemy(1, 7, 2000, 65, 80, 0, 0, 0);
            spawnEnemy(1, 7, 2000, 65, 90, 0, 0, 0);
        }

        if (levelIndex == 1) {
            bunkerOfficerAlive = true;
            bunkerKeyTaken = false;
            bunkerTimer = -1L;
            spawnEnemy(1, 6, 0, 298, 70, 0, 0, 0);
            spawnEnemy(1, 6, 0, 298, 706, 0, 0, 0);
            spawnEnemy(1, 1, 0, 216, 299, 0, 0, 0);
            spawnEnemy(1, 1, 12000, 216, 299, 0, 0, 0);
            spawnEnemy(1, 1, 0, 81, 285, 0, 0, 0);
            spawnEnemy(1, 1, 6000, 81, 285, 0, 0, 0);
            spawnEnemy(1, 2, 0, 96, 158, 0, 0, 0);
            spawnEnemy(1, 2, 0, 150, 60, 0, 0, 0);
            spawnEnemy(1, 2, 0, 150, 606, 0, 0, 0);
            spawnEnemy(1, 8, 0, 287, 182, 0, 0, 0);
            spawnEnemy(1, 8, 12000, 274, 182, 0, 0, 0);
            spawnEnemy(1, 3, 0, 424, 219, 0, 0, 0);
            spawnEnemy(1, 3, 12000, 405, 219, 0, 0, 0);
            spawnEnemy(1, 4, 0, 145, 108, 0, 0, 0);
            spawnEnemy(1, 4, 0, 125, 108, 0, 0, 0);
            spawnEnemy(1, 4, 0, 307, 49, 0, 0, 0);
            spawnEnemy(1, 4, 0, 320, 496, 0, 0, 0);
            spawnEnemy(1, 7, 0, 137, 362, 0, 0, 0);
            spawnEnemy(1, 7, 6000, 137, 348, 0, 0, 0);
            spawnEnemy(1, 5, 0, 441, 219, 0, 0, 0);
            spawnEnemy(1, 5, 0, 441, 238, 0, 0, 0);
            spawnEnemy(1, 5, 0, 255, 71, 0, 0, 0);
            spawnEnemy(1, 9, 0, 310, 133, 0, 0, 0);
        }

        // Level 3 starts with the bomb, which cycleMode can select as mode 4.
        if (levelIndex == 3) {
            hasBomb = true;
            targetTimer = -1L;
            spawnEnemy(2, 10, 0, 27, 375, 0, 0, 0);
            spawnEnemy(1, 1, 0, 233, 166, 0, 0, 0);
            spawnEnemy(1, 1, 12000, 233, 166, 0, 0, 0);
            spawnEnemy(1, 2, 0, 2, 180, 0, 0, 0);
            spawnEnemy(1, 2, 0, 167, 79, 0, 0, 0);
            spawnEnemy(1, 3, 0, 179, 32, 0, 0, 0);
            spawnEnemy(1, 4, 0, 137, 52, 0, 0, 0);
            spawnEnemy(1, 4, 0, 250, 153, 0, 0, 0);
            spawnEnemy(1, 5, 0, 34, 144, 0, 0, 0);
            spawnEnemy(1, 5, 0, 42, 132, 0, 0, 0);
            spawnEnemy(1, 5, 0, 49, 119, 0, 0, 0);
            spawnEnemy(1, 5, 0, 62, 97, 0, 0, 0);
            spawnEnemy(1, 5, 0, 61, 85, 0, 0, 0);
            spawnEnemy(1, 6, 0, 54, 264, 0, 0, 0);
            spawnEnemy(1, 6, 0, 54, 264, 0, 0, 0);
            spawnEnemy(1, 7, 0, 62, 280, 0, 0, 0);
            spawnEnemy(1, 8, 0, 278, 157, 0, 0, 0);
            spawnEnemy(1, 8, 0, 290, 157, 0, 0, 0);
            spawnEnemy(1, 9, 0, 67, 363, 0, 0, 0);
            spawnEnemy(1, 9, 0, 188, 233, 0, 0, 0);
            spawnEnemy(1, 9, 0, 185, 91, 0, 0, 0);
        }

        if (levelIndex == 4) {
            hangarOfficerAlive = true;
            hangarKeyTaken = false;
            hangarTimer = -1L;
            spawnEnemy(1, 1, 0, 160, 343, 0, 0, 0);
            spawnEnemy(1, 1, 12000, 160, 343, 0, 0, 0);
            spawnEnemy(1, 2, 0, 7, 234, 0, 0, 0);
            spawnEnemy(1, 2, 0, 176, 89, 0, 0, 0);
            spawnEnemy(1, 3, 0, 34, 308, 0, 0, 0);
            spawnEnemy(1, 3, 0, 87, 84, 0, 0, 0);
            spawnEnemy(1, 4, 0, 127, 150, 0, 0, 0);
            spawnEnemy(1, 4, 0, 138, 150, 0, 0, 0);
            spawnEnemy(1, 5, 0, 84, 210, 0, 0, 0);
            spawnEnemy(1, 5, 0, 97, 126, 0, 0, 0);
            spawnEnemy(1, 6, 0, 226, 222, 0, 0, 0);
            spawnEnemy(1, 7, 0, 107, 368, 0, 0, 0);
            spawnEnemy(1, 7, 0, 107, 355, 0, 0, 0);
            spawnEnemy(1, 7, 0, 182, 266, 0, 0, 0);
            spawnEnemy(1, 7, 0, 186, 111, 0, 0, 0);
            spawnEnemy(1, 7, 0, 186, 100, 0, 0, 0);
            spawnEnemy(1, 8, 0, 201, 226, 0, 0, 0);
            spawnEnemy(2, 7, 0, 2, 402, 0, 0, 0);
        }

        // Level 5 places the tank; canMoveTo then blocks its footprint until the player boards it.
        if (levelIndex == 5) {
            tankX = tankStartX << 8;
            tankY = tankStartY << 8;
            spawnEnemy(1, 1, 0, 58, 27, 0, 0, 0);
            spawnEnemy(1, 1, 6000, 58, 27, 0, 0, 0);
            spawnEnemy(1, 2, 0, 145, 220, 0, 0, 0);
            spawnEnemy(1, 2, 0, 116, 168, 0, 0, 0);
            spawnEnemy(1, 2, 0, 76, 6, 0, 0, 0);
            spawnEnemy(1, 2, 0, 283, 105, 0, 0, 0);
            spawnEnemy(1, 3, 0, 127, 153, 0, 0, 0);
            spawnEnemy(1, 3, 0, 142, 153, 0, 0, 0);
            spawnEnemy(1, 5, 0, 7, 59, 0, 0, 0);
            spawnEnemy(1, 5, 0, 7, 39, 0, 0, 0);
            spawnEnemy(1, 5, 0, 112, 50, 0, 0, 0);
            spawnEnemy(1, 5, 0, 186, 6, 0, 0, 0);
            spawnEnemy(1, 5, 0, 338, 109, 0, 0, 0);
            spawnEnemy(1, 5, 0, 333, 137, 0, 0, 0);
            spawnEnemy(1, 6, 0, 88, 263, 0, 0, 0);
            spawnEnemy(1, 6, 6000, 88, 263, 0, 0, 0);
            spawnEnemy(1, 6, 0, 287, 263, 0, 0, 0);
            spawnEnemy(1, 6, 12000, 287, 263, 0, 0, 0);
            spawnEnemy(1, 7, 0, 153, 250, 0, 0, 0);
            spawnEnemy(1, 7, 0, 99, 19, 0, 0, 0);
            spawnEnemy(1, 7, 0, 297, 119, 0, 0, 0);
            spawnEnemy(1, 9, 0, 3, 371, 0, 0, 0);
            spawnEnemy(1, 9, 0, 60, 134, 0, 0, 0);
            spawnEnemy(1, 9, 0, 60, 118, 0, 0, 0);
            spawnEnemy(1, 9, 0, 10, 76, 0, 0, 0);
            spawnEnemy(1, 9, 0, 170, 41, 0, 0, 0);
            spawnEnemy(1, 9, 0, 248, 78, 0, 0, 0);
            spawnEnemy(1, 9, 0, 248, 94, 0, 0, 0);
        }

        // Centring again after spawning brings every enemy's screen position up to date for the
        // first frame.
        centerCamera();
    }

    /**
     * Shows the current level's radio or mission lines in a scrolling panel sized to the widest
     * line and messageRows rows, centred on the current screenHeight.
     */
    private final void drawMessages(Graphics graphics) {
        String[][] arr = radioMessages;
        if (screenState == 17) {
            arr = missionMessages;
        }

        if (levelIndex >= 0 && levelIndex < arr.length) {
            String[] messages = arr[levelIndex];
            // Limits the scroll so the last window of messageRows lines is the furthest; 10 lines
            // with 8 rows allow 0 to 2.
            messageScroll = renderer.clamp(messageScroll, 0, arr[levelIndex].length - messageRows);

            int maxLen = 0;
            for (int i = 0; i != messages.length; i++) {
                int len = renderer.textWidth(messages[i]);
                if (len > maxLen) {
                    maxLen = len;
                }
            }

            // Centres the panel: with 8 rows of 8 pixels and padding 6 the panel is 76 pixels
            // tall, so on a 97 pixel view the top is at 10.
            int panelLeft = (screenWidth - maxLen - 2 * panelPad) / 2;
            int panelTop = (screenHeight - messageRows * (LINE_HEIGHT + 1) - 2 * panelPad) / 2;
            drawPanel(graphics, panelLeft, panelTop, maxLen + 2 * panelPad, messageRows * (LINE_HEIGHT + 1) + 2 * panelPad, true);

            for (int i = 0; i != messageRows; i++) {
                String s = "";
                // Rows past the end of the list are drawn as empty strings.
                if (i + messageScroll >= 0 && i + messageScroll < messages.length) {
                    s = messages[i + messageScroll];
                }
                renderer.drawText(graphics, spriteSheet, panelLeft + panelPad, panelTop + panelPad + (LINE_HEIGHT + 1) * i, gameSprites, s);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    /**
     * Centres the loading label in a rounded box 7 pixels wider than the text on each side, on a
     * black screen.
     */
    private final void drawLoading(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int w = renderer.textWidth(loadingText);
        // Subtraction binds before the shift, so this is half the free width minus the 7 pixel
        // margin.
        int boxX = (screenWidth - w >> 1) - 7;
        int boxY = (screenHeight >> 1) - 7;
        g.setColor(100, 141, 90);
        g.fillRoundRect(boxX, boxY, w + 14, LINE_HEIGHT + 14, 4, 4);
        g.setColor(0, 0, 0);
        g.drawRoundRect(boxX + 2, boxY + 2, w + 14 - 4, LINE_HEIGHT + 14 - 4, 4, 4);
        renderer.drawText(g, spriteSheet, boxX + 7, boxY + 7 + 2, gameSprites, loadingText);
    }

    /**
     * Credits panel sized to the widest credit line, with MENU_PADDING at the sides and one
     * LINE_HEIGHT above and below the text.
     */
    private final void drawAbout(Graphics g) {
        int maxLen = 0;
        for (int idx = 0; idx != creditLines.length; idx++) {
            int len = renderer.textWidth(creditLines[idx]);
            if (len > maxLen) {
                maxLen = len;
            }
        }
        int panelLeft = (screenWidth - maxLen - 2 * MENU_PADDING) / 2;
        int panelTop = (screenHeight - creditLines.length * (LINE_HEIGHT + 1) - 2 * LINE_HEIGHT) / 2;
        drawPanel(g, panelLeft, panelTop, maxLen + 2 * MENU_PADDING, creditLines.length * (LINE_HEIGHT + 1) + 2 * LINE_HEIGHT, false);
        for (int i = 0; i != creditLines.length; i++) {
            renderer.drawText(g, spriteSheet, panelLeft + MENU_PADDING, panelTop + LINE_HEIGHT + (LINE_HEIGHT + 1) * i, gameSprites, creditLines[i]);
        }
    }

    /**
     * Panel background: a green rounded rectangle with two black outlines 2 pixels apart;
     * withArrows adds the scroll marks used by the scrolling panels.
     */
    private final void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean withArrows) {
        graphics.setColor(100, 141, 90);
        graphics.fillRoundRect(x, y, w, h, 8, 8);
        graphics.setColor(0, 0, 0);
        graphics.drawRoundRect(x, y, w, h, 8, 8);
        graphics.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);

        if (withArrows) {
            // scroll arrows in the bottom-right corner
            int startX = x + w - 16;
            int startY = y + h - 7;
            // Three rows widening from 1 to 5 pixels form an upward triangle; the next three rows,
            // 6 pixels to the right, narrow from 5 to 1 for a downward one.
            graphics.drawLine(startX + 2, startY, startX + 2, startY);
            graphics.drawLine(startX + 1, startY + 1, startX + 3, startY + 1);
            graphics.drawLine(startX, startY + 2, startX + 4, startY + 2);
            graphics.drawLine(startX + 6, startY, startX + 6 + 4, startY);
            graphics.drawLine(startX + 6 + 1, startY + 1, startX + 6 + 3, startY + 1);
            graphics.drawLine(startX + 6 + 2, startY + 2, startX + 6 + 2, startY + 2);
        }
    }

    /**
     * Same layout as drawMessages but for the help lines, scrolled by helpScroll and limited to
     * helpRows rows.
     */
    private final void drawHelp(Graphics g) {
        int maxWidth = 0;
        for (int i = 0; i != helpLines.length; i++) {
            int w = renderer.textWidth(helpLines[i]);
            if (w > maxWidth) {
                maxWidth = w;
            }
        }

        int panelLeft = (screenWidth - maxWidth - 2 * panelPad) / 2;
        int panelTop = (screenHeight - helpRows * (LINE_HEIGHT + 1) - 2 * panelPad) / 2;
        drawPanel(g, panelLeft, panelTop, maxWidth + 2 * panelPad, helpRows * (LINE_HEIGHT + 1) + 2 * panelPad, true);

        for (int i = 0; i != helpRows; i++) {
            String text = "";
            if (i + helpScroll >= 0 && i + helpScroll < helpLines.length) {
                text = helpLines[i + helpScroll];
            }
            renderer.drawText(g, spriteSheet, panelLeft + panelPad, panelTop + panelPad + (LINE_HEIGHT + 1) * i, gameSprites, text);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Two seconds after the player died, failTime is set; tick then opens the failed menu 500 ms
     * later, 2.5 s after death in all.
     */
    private final void checkDeath() {
        if (failTime == -1L && deathTime != -1L && gameTime - deathTime > 2000L) {
            failTime = gameTime;
            return;
        }
    }

    /**
     * Compares the score with the stored records, alternating name and score entries; if any
     * stored score is lower, a name TextBox is shown. Either way the main menu is selected behind
     * it.
     */
    private final void checkHighScore() {
        Vector records = SettingsStore.loadRecords();
        for (int i = 0; i != records.size() / 2; i++) {
            Integer recordScore = (Integer) records.elementAt(i * 2 + 1);
            if (recordScore.intValue() < score) {
                // The name can be at most 8 characters; commandAction receives the OK command.
                TextBox nameBox = new TextBox(nameLabel, "", 8, TextField.ANY);
                nameBox.addCommand(enterCommand);
                nameBox.setCommandListener(this);
                Display.getDisplay(Crisis.getInstance()).setCurrent(nameBox);
                // The menu state is set while the TextBox is on screen, so the canvas shows the
                // menu when commandAction switches back.
                setState((byte) 2);
                return;
            }
        }
        setState((byte) 2);
    }

    /**
     * Stores the entered name and current score in the records before the first lower score and
     * saves them.
     */
    public final synchronized void commandAction(Command cmd, Displayable dis) {
        if (cmd == enterCommand) {
            String name = ((TextBox) dis).getString();
            // An empty name is stored as noname.
            if (name.length() == 0) {
                name = "noname";
            }
            Display.getDisplay(Crisis.getInstance()).setCurrent(this);
            Vector records = SettingsStore.loadRecords();
            // Scores sit at odd positions, names at the even position before them.
            for (int i = 0; i != records.size() / 2; i++) {
                Integer recordScore = (Integer) records.elementAt(i * 2 + 1);
                if (recordScore.intValue() < score) {
                    // Inserting the score and then the name at the same index leaves name before
                    // score, keeping the name, score pairing.
                    records.insertElementAt(new Integer(score), i * 2);
                    records.insertElementAt(name, i * 2);
                    break;
                }
            }
            SettingsStore.saveRecords(records);
            return;
        }
    }

    /**
     * Two-entry pause panel sized to the wider label; a rounded frame marks the entry chosen by
     * pauseSel.
     */
    private final void drawPauseMenu(Graphics g) {
        int exitLen = renderer.textWidth(exitMenuText);
        int backLen = renderer.textWidth(backText);
        int maxLen = exitLen;
        if (exitLen < backLen) {
            maxLen = backLen;
        }

        int boxLeft = (screenWidth - maxLen >> 1) - 6;
        int boxTop = (screenHeight - (LINE_HEIGHT * 2 + 3) >> 1) - 6;
        drawPanel(g, boxLeft, boxTop, maxLen + 12, LINE_HEIGHT * 2 + 3 + 12, false);
        renderer.drawText(g, spriteSheet, boxLeft + 6 + 1, boxTop + 6 + 1, gameSprites, backText);
        renderer.drawText(g, spriteSheet, boxLeft + 6 + 1, boxTop + 6 + LINE_HEIGHT + 4, gameSprites, exitMenuText);

        g.setColor(0, 0, 0);
        // Each entry is LINE_HEIGHT + 3 pixels below the previous one, so pauseSel moves the frame
        // by that step.
        g.drawRoundRect(boxLeft + 6 - 1, boxTop + 6 + pauseSel * (LINE_HEIGHT + 3) - 1, maxLen + 2, LINE_HEIGHT + 2, 2, 2);
    }

    /**
     * Three-line failed panel sized to its title, with the restart and exit labels centred beneath
     * it.
     */
    private final void drawFailedMenu(Graphics g) {
        int s1 = renderer.textWidth(restartText);
        int s2 = renderer.textWidth(exitMenuText);
        int s3 = renderer.textWidth(missionFailedText);
        int boxLeft = (screenWidth - s3 >> 1) - 6;
        int boxTop = (screenHeight - (LINE_HEIGHT * 3 + 6) >> 1) - 6;
        drawPanel(g, boxLeft, boxTop, s3 + 12, LINE_HEIGHT * 3 + 6 + 12, false);

        // Offsets that centre each shorter label under the title; half the width difference.
        int middleX1 = s3 - s1 >> 1;
        int middleX2 = s3 - s2 >> 1;

        renderer.drawText(g, spriteSheet, boxLeft + 6, boxTop + 6, gameSprites, missionFailedText);
        renderer.drawText(g, spriteSheet, boxLeft + 6 + middleX1, boxTop + 6 + LINE_HEIGHT + 3, gameSprites, restartText);
        renderer.drawText(g, spriteSheet, boxLeft + 6 + middleX2, boxTop + 6 + 2 * LINE_HEIGHT + 6, gameSprites, exitMenuText);

        // The frame starts one row below the title, so failedSel 0 marks restart and 1 marks exit.
        g.drawRoundRect(boxLeft + 6 - 1, boxTop + 6 + (failedSel * (LINE_HEIGHT + 3) + (LINE_HEIGHT + 3)) - 2, s3 + 2, LINE_HEIGHT + 2, 2, 2);
    }

    /**
     * Replaces every size, position and timing with the values for a 128 by 128 screen with a 97
     * pixel play area; loadAssets calls it on every start.
     */
    final void applyLowResSettings() {
        baseSpeed = 120;
        maxAccel = 180;
        velocityLimit = 20000;
        mapWidthPx = 102400;
        mapHeightPx = 96256;
        moveSpeed = 4;
        smokeTime = 360;
        walkCycle = 720;
        enemyWalkCycle = 1080;
        dyingTime = 120;
        dustTime = 240;
        chaseRangeSq = 4096;
        fireRangeSq = 4096;
        enemySpeed = 72;
        stepTime = 7200;
        flashTime = 240;
        detectRangeSq = 7744;
        alertRangeSq = 3136;
        alertDelay = 2400;
        sniperInterval = 840;
        callRangeSq = 1600;
        visionTime = 2400;
        pistolCooldown = 600;
        machineGunCooldown = 240;
        weaponIconBox = new Rect(71, 107, 38, 17);
        // Static screen sizes are changed here, which affects every later draw and camera limit.
        screenWidth = 128;
        screenHeight = 128;
        fullHeight = 128;
        hudHeight = 97;
        clipHeight = screenHeight;
        clipWidth = screenWidth;
        textX = 40;
        textY = 118;
        textBoxW = 50;
        helpRows = 6;
        panelPad = 6;
        messageRows = 8;
        alarmX = 117;
        alarmY = 103;
        ammoX = 22;
        ammoY = 105;
        ammoStep = 7;
        healthX = 22;
        healthY = 119;
        healthStep = 7;
        minutesX = 10;
        secondsX = 22;
        countdownY = 7;
        tracerDashLength = 9;
        shotDxW = -2;
        shotDxE = 4;
        shotDyS = 1;
        muzzleY = -9;
        sniperGunX3 = 4;
        sniperGunX4 = 33;
        sniperGunX12 = 14;
        sniperGunY34 = 13;
        sniperGunY1 = 6;
        sniperGunY2 = 23;
        shotRange = 48;
        generatorX = 269;
        generatorY = 17;
        bunkerOfficerX = 423;
        bunkerOfficerY = 360;
        bunkerOfficerMarkX = 2;
        bunkerOfficerMarkY = 1;
        bunkerOfficerHitX = 6;
        bunkerOfficerHitY = 12;
        bunkerOfficerAlive = true;
        bunkerKeyTaken = false;
        bunkerTimer = -1L;
        bunkerRect = new Rect(441, 300, 23, 23);
        pulseSize = 12;
        targetRect = new Rect(54, 52, 37, 24);
        hasBomb = false;
        targetTimer = -1L;
        targetRadius = 50;
        targetDuration = 6000;
        targetPulse = 16;
        hangarOfficerAlive = true;
        hangarKeyTaken = false;
        hangarTimer = -1L;
        hangarOfficerX = 28;
        hangarOfficerY = 140;
        hangarOfficerMarkX = 2;
        hangarOfficerMarkY = 1;
        hangarOfficerHitX = 6;
        hangarOfficerHitY = 12;
        respawnX = 30;
        respawnY = 234;
        hangarRect = new Rect(30, 213, 20, 20);
        tankStartX = 72;
        tankStartY = 345;
        borderZone = new Rect(364, 89, 24, 24);
    }

    /**
     * Fills the menu, message and panel texts used by the draw methods.
     */
    final void loadStrings() {
        continueText = "Продолжить";
        newGameText = "Новая игра";
        helpText = "Помощь";
        aboutText = "Об игре";
        exitText = "Выход";
        levelLabel = "Уровень ";
        loadingText = "Загрузка";
        backText = "Назад в игру";
        exitMenuText = "Выйти в меню";
        restartText = "Начать заново";
        missionFailedText = "Миссия провалена";
        keyFoundText = "Вы нашли ключ";
        keyNeededText = "Нужен ключ";
        // Seven help lines; with helpRows 6 the help screen scrolls by up to two rows.
        helpLines = new String[]{"         Помощь",
                "6,4-Вправо, влево.",
                "2,8-Вверх,вниз.",
                "5-стрельба.",
                "*-смена оружия.",
                "#-выполнить",
                "действие."};
        creditLines = new String[]{"  КАРИБСКИЙ КРИЗИС",
                "@ 2005 СТУДИЯ-ПРИМЕР",
                "@ 2005 ИЗДАТЕЛЬ-ПРИМЕР",
                "@ 2005 РАЗРАБОТЧИК-ПРИМЕР"};
    }

    /**
     * Draws the map from the camera's pixel position over the current screenWidth by screenHeight,
     * so the rows drawn depend on which height paint set last.
     */
    final void drawMap(Graphics graphics) {
        renderer.drawLevel(level, cameraX >> 8, cameraY >> 8, 0, 0, screenWidth, screenHeight, graphics);
    }

    /**
     * Moves the camera to follow the player with acceleration and braking in fixed point: it
     * starts accelerating when the player walks past 60 percent of the view, brakes when the
     * player falls back below 30 percent, and stops once velocity changes sign.
     */
    private final void updateCamera() {
        int px = playerX >> 8;
        int py = playerY >> 8;
        int camX = cameraX >> 8;
        int camY = cameraY >> 8;
        int dx = px - camX;
        int dy = py - camY;
        // Elapsed ms since the previous call; centerCamera sets lastTick to 0, but with zero
        // velocity and acceleration that large gap moves nothing.
        int elapsed = (int) gameTime - lastTick;
        lastTick = (int) gameTime;

        // With a 128 pixel view the camera starts following right once the player is more than 76
        // pixels from its left edge while walking right; left following starts below 38.
        if (dx > screenWidth * 6 / 10 && moveDirection == 4) {
            dirX = 4;
            accelX = baseSpeed;
        }
        if (dx < screenWidth * 3 / 10 && moveDirection == 3) {
            dirX = 3;
            accelX = -baseSpeed;
        }
        if (dy > screenHeight * 6 / 10 && moveDirection == 2) {
            dirY = 2;
            accelY = baseSpeed;
        }
        if (dy < screenHeight * 3 / 10 && moveDirection == 1) {
            dirY = 1;
            accelY = -baseSpeed;
        }

        // Braking starts when a follow overshoots: the opposite maxAccel is applied and the axis
        // state becomes 14.
        if (dirX == 4 && dx < screenWidth * 3 / 10) {
            accelX = -maxAccel;
            dirX = 14;
        }
        if (dirX == 3 && dx > screenWidth * 8 / 10) {
            accelX = maxAccel;
            dirX = 14;
        }
        if (dirY == 1 && dy > hudHeight * 8 / 10) {
            accelY = maxAccel;
            dirY = 14;
        }
        if (dirY == 2 && dy < hudHeight * 3 / 10) {
            accelY = -maxAccel;
            dirY = 14;
        }

        // afterX and afterY hold the velocity before this tick's acceleration; they feed the
        // displacement formula below.
        int afterX = velocityX;
        velocityX += accelX * elapsed;
        int afterY = velocityY;
        velocityY += accelY * elapsed;

        // While braking, a velocity that crossed or reached zero ends the movement on that axis.
        if (dirX == 14 && (velocityX * afterX <= 0 || dx == 0 || dx == mapWidthPx)) {
            velocityX = 0;
            accelX = 0;
            afterX = 0;
        }
        if (dirY == 14 && (velocityY * afterY <= 0 || dy == 0 || dy == mapHeightPx)) {
            velocityY = 0;
            accelY = 0;
            afterY = 0;
        }

        // Velocity is limited to plus or minus velocityLimit in both axes.
        velocityX = renderer.clamp(velocityX, -velocityLimit, velocityLimit);
        velocityY = renderer.clamp(velocityY, -velocityLimit, velocityLimit);

        // Displacement is v*t + a*t*t/2 scaled down by 800; from rest with acceleration 120 over
        // 50 ms that is 150000 / 800 = 187 units, under one pixel.
        int displacement = (afterX * elapsed + accelX * elapsed * elapsed / 2) / 800;
        cameraX += displacement;
        cameraX = renderer.clamp(cameraX, 0, mapWidthPx - (screenWidth << 8));

        displacement = (afterY * elapsed + accelY * elapsed * elapsed / 2) / 800;
        cameraY += displacement;
        cameraY = renderer.clamp(cameraY, 0, mapHeightPx - (screenHeight << 8));
    }

    /**
     * Draws the timed level banner and message panels over the view, then repaints the HUD strip
     * below the play area only when needsRedraw is set or a second has passed.
     */
    final void drawHud(Graphics graphics) {
        int elapsed = (int) (gameTime - levelStart);
        if (elapsed < 2000) {
            // The skipped index 2 is hidden from the player: index 3 shows as level 3 and index 5
            // as level 5.
            int displayLevel = levelIndex + 1;
            if (displayLevel >= 3) {
                displayLevel--;
            }
            String levelStr = levelLabel + displayLevel;
            int w = renderer.textWidth(levelStr);
            int panelX = (screenWidth - w >> 1) - 6;
            int panelY = (screenHeight - LINE_HEIGHT >> 1) - 6;
            drawPanel(graphics, panelX, panelY, w + 12, LINE_HEIGHT + 12, false);
            renderer.drawText(graphics, spriteSheet, panelX + 6, panelY + 6, gameSprites, levelStr);
        }

        // A message set by checkTriggers stays for 2000 ms after messageTime.
        int msgElapsed = (int) (gameTime - messageTime);
        if (msgElapsed < 2000) {
            String text = messageText;
            int textW = renderer.textWidth(text);
            int panelX = (screenWidth - textW >> 1) - 6;
            int panelY = (screenHeight - LINE_HEIGHT >> 1) - 6;
            drawPanel(graphics, panelX, panelY, textW + 12, LINE_HEIGHT + 12, false);
            renderer.drawText(graphics, spriteSheet, panelX + 6, panelY + 6, gameSprites, text);
        }

        // Forces at least one HUD redraw per second so the alarm icon keeps blinking.
        if (gameTime - lastRedraw > 1000L) {
            lastRedraw = gameTime;
            needsRedraw = true;
        }

        if (!needsRedraw) {
            return;
        }

        needsRedraw = false;
        // The strip lies below hudHeight, so the full height is used while it is drawn.
        screenHeight = fullHeight;
        clipHeight = screenHeight;

        Rect bg = uiSprites[0];
        renderer.drawRegion(graphics, uiSheet, 0, screenHeight - bg.height, bg.x, bg.y, bg.width, bg.height);

        // Icon priority: carrying a body, then being in the tank, then the mode.
        Rect modeIcon = null;
        if (carryingBody) {
            modeIcon = uiSprites[8];
        } else if (inTank) {
            modeIcon = uiSprites[20];
        } else if (playerMode == 1) {
            modeIcon = uiSprites[4];
        } else if (playerMode == 0) {
            modeIcon = uiSprites[5];
        } else if (playerMode == 3) {
            modeIcon = uiSprites[7];
        } else if (playerMode == 2) {
            modeIcon = uiSprites[9];
        } else if (playerMode == 4) {
            modeIcon = uiSprites[6];
        }

        // Centres the icon in weaponIconBox.
        int iconX = weaponIconBox.x + (weaponIconBox.width - modeIcon.width) / 2;
        int iconY = weaponIconBox.y + (weaponIconBox.height - modeIcon.height) / 2;
        if (modeIcon != null) {
            renderer.drawRegion(graphics, uiSheet, iconX, iconY, modeIcon.x, modeIcon.y, modeIcon.width, modeIcon.height);
        }

        // blink the alarm icon while any enemy is alerted
        boolean alarmActive = false;
        for (int i = 0; i != 25; i++) {
            int idx = 22 * i;
            if (objectData[idx] != 0 && isAlive(idx) && objectData[idx + 2] == 1) {
                alarmActive = true;
                break;
            }
        }

        // The alarm toggles once per HUD redraw while any live enemy is alerted, so it blinks at
        // the redraw rate.
        if (alarmActive) {
            blinkOn = !blinkOn;
            if (blinkOn) {
                Rect alarmRect = uiSprites[2];
                renderer.drawRegion(graphics, uiSheet, alarmX, alarmY, alarmRect.x, alarmRect.y, alarmRect.width, alarmRect.height);
            }
        }

        // Mode 0 always shows a full bar; mode 1 shows ammo; other modes show none.
        int ammoValue = 0;
        if (playerMode == 0) {
            ammoValue = 10;
        }
        if (playerMode == 1) {
            ammoValue = ammo;
        }

        // Bars are scaled to ammoStep segments: ammo 5 with 7 segments gives 35 / 10 = 3.
        int segCount = ammoValue * ammoStep / 10;
        Rect segmentSrc = uiSprites[3];
        if (segCount > 0) {
            for (int j = 0; j != segCount; j++) {
                renderer.drawRegion(graphics, uiSheet, ammoX + j * segmentSrc.width, ammoY, segmentSrc.x, segmentSrc.y, segmentSrc.width, segmentSrc.height);
            }
        }

        // Health uses the same scaling: 55 health with 7 segments gives 3 segments.
        int progress = health * healthStep / 100;
        if (progress > 0) {
            for (int idx = 0; idx != progress; idx++) {
                renderer.drawRegion(graphics, uiSheet, healthX + idx * segmentSrc.width, healthY, segmentSrc.x, segmentSrc.y, segmentSrc.width, segmentSrc.height);
            }
        }

        // Both paths restore the play-area height and reset the clip for the rest of the frame.
        if (screenState != 15 && screenState != 17) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            screenHeight = hudHeight;
            clipHeight = screenHeight;
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        screenHeight = hudHeight;
        clipHeight = screenHeight;
    }

    /**
     * Fills the first free object slot. Slot fields: 0 type, 1 state, 2 alert, 3 last update time,
     * 4 path, 5 path time, 6 facing, 7 and 8 origin, 9 and 10 world position, 11 and 12 screen
     * position, 13 to 16 drawn rect, 17 health, 18 death time, 19 alert time, 20 shot count, 21
     * last vision time. With all 25 slots used, nothing is added.
     */
    final void spawnEnemy(int type, int pathId, int pathTime, int originX, int originY, int state, int posX, int posY) {
        int i = 0;
        while (i != 25) {
            int idx = i * 22;
            if (objectData[idx] != 0) {
                i++;
                continue;
            }
            objectData[idx] = type;
            objectData[idx + 1] = state;
            objectData[idx + 2] = 0;
            // Type 2 gets alert value 3, which selects its own branch in updateObjects.
            if (type == 2) {
                objectData[idx + 2] = 3;
            }
            objectData[idx + 3] = (int) gameTime;
            objectData[idx + 4] = pathId;
            objectData[idx + 5] = pathTime;
            // Facing starts as 3, left, until the first update sets it.
            objectData[idx + 6] = 3;
            objectData[idx + 7] = originX;
            objectData[idx + 8] = originY;
            objectData[idx + 9] = posX;
            objectData[idx + 10] = posY;
            // Starting health; death is checked as health below 0, not at 0.
            objectData[idx + 17] = 100;
            objectData[idx + 21] = 0;
            break;
        }
        // Updates every object at once so the new one has positions before it is drawn.
        updateObjects();
    }

    /**
     * Calls other enemies that stand in the direction the given enemy faces and within callRangeSq
     * of it, switching them to chase; it is run from updateObjects every visionTime ms for calm
     * enemies.
     */
    final void alertEnemies(int index) {
        if (health <= 0) {
            return;
        }

        int originX = objectData[index + 11];
        int originY = objectData[index + 12];
        int facing = objectData[index + 6];
        Rect viewport = new Rect(0, 0, screenWidth, screenHeight);

        for (int local = 0; local != 25; local++) {
            int idx = 22 * local;
            int t = objectData[idx];
            // Only live, visible, non-type-2 enemies other than the caller can be called.
            if (t != 0 && idx != index && isAlive(idx) && t != 2) {
                int tx = objectData[idx + 11];
                int ty = objectData[idx + 12];
                if (viewport.contains(tx, ty)) {
                    int dx = originX - tx;
                    int dy = originY - ty;
                    boolean qualifies = false;
                    // dx is caller minus other, so facing left (3) with dx at least 0 means the
                    // other stands to the left of the caller, mostly horizontally.
                    if (dx >= 0 && Math.abs(dx) > Math.abs(dy) && facing == 3) {
                        qualifies = true;
                    }
                    if (dx < 0 && Math.abs(dx) > Math.abs(dy) && facing == 4) {
                        qualifies = true;
                    }
                    if (dy < 0 && Math.abs(dx) < Math.abs(dy) && facing == 2) {
                        qualifies = true;
                    }
                    if (dy >= 0 && Math.abs(dx) < Math.abs(dy) && facing == 1) {
                        qualifies = true;
                    }
                    // callRangeSq 1600 after applyLowResSettings means within 40 pixels.
                    if (qualifies && (originX - tx) * (originX - tx) + (originY - ty) * (originY - ty) < callRangeSq) {
                        objectData[idx + 1] = 1;
                        objectData[idx + 19] = (int) gameTime;
                        objectData[idx + 20] = 0;
                        objectData[idx + 2] = 1;
                    }
                }
            }
        }
    }

    /**
     * Patrol route by id; unknown ids use the first route.
     */
    final int[] getPathPoints(int pathId) {
        if (pathId == 1) return path1;
        if (pathId == 2) return path2;
        if (pathId == 3) return path3;
        if (pathId == 4) return path4;
        if (pathId == 5) return path5;
        if (pathId == 6) return path6;
        if (pathId == 7) return path7;
        if (pathId == 8) return path8;
        if (pathId == 9) return path9;
        if (pathId == 10) return path10;
        return path1;
    }

    /**
     * Updates every enemy slot for the time passed since its last update: patrol, chase or return
     * movement, dying, screen position, and detection and firing.
     */
    final void updateObjects() {
        for (int i = 0; i != 25; i++) {
            int base = 22 * i;
            if (objectData[base] == 0) {
                continue;
            }

            // Per-slot delta, so objects spawned at different times still move by their own
            // elapsed time.
            int deltaTime = (int) gameTime - objectData[base + 3];
            objectData[base + 3] = (int) gameTime;

            // state 0: walking the patrol route
            if (objectData[base + 1] == 0 && isAlive(base)) {
                int[] pathArray = getPathPoints(objectData[base + 4]);
                int stepIndex = objectData[base + 5];
                objectData[base + 5] += deltaTime;
                // A route of n points has n - 1 legs of stepTime ms each; path2 has 5 points, so
                // with stepTime 7200 the loop lasts 28800 ms.
                int loopN = stepTime * (pathArray.length / 2) - stepTime;
                if (stepIndex >= loopN) {
                    stepIndex %= loopN;
                }
                // Picks the leg and the time into it: with stepIndex 10000 on path2 the leg is 1
                // and 2800 ms in, heading from (30,0) to (30,30).
                int segLen = renderer.clamp(stepIndex / stepTime, 0, pathArray.length / 2 - 2);
                int remainder = stepIndex - segLen * stepTime;
                int startX = pathArray[segLen * 2];
                int startY = pathArray[segLen * 2 + 1];
                int deltaX = (pathArray[segLen * 2 + 2] - startX) * remainder / stepTime;
                int deltaY = (pathArray[segLen * 2 + 3] - startY) * remainder / stepTime;
                // Facing follows the leg direction; the vertical checks come last, so they win on
                // diagonal legs.
                if (deltaX > 0) {
                    objectData[base + 6] = 4;
                }
                if (deltaX < 0) {
                    objectData[base + 6] = 3;
                }
                if (deltaY < 0) {
                    objectData[base + 6] = 1;
                }
                if (deltaY > 0) {
                    objectData[base + 6] = 2;
                }
                // Addition binds before the shift, so route point, progress and origin are summed
                // in pixels and then converted: in the example above y gets 30 * 2800 / 7200 = 11
                // plus the origin.
                objectData[base + 9] = startX + deltaX + objectData[base + 7] << 8;
                objectData[base + 10] = startY + deltaY + objectData[base + 8] << 8;
            }

            // state 1: chasing the player
            if (objectData[base + 1] == 1 && isAlive(base)) {
                // Pixel offset from the player to the enemy; the step below is subtracted, so the
                // enemy moves toward the player.
                int nextX = objectData[base + 9] - playerX >> 8;
                int nextY = objectData[base + 10] - playerY >> 8;
                int mag = nextX * nextX + nextY * nextY + 1;
                // Within about 26 pixels (squared distance under 700) the enemy stops moving.
                if (mag < 700) {
                    nextY = 0;
                    nextX = 0;
                }
                // The step is divided by the squared distance: 40 pixels away, 50 ms and
                // enemySpeed 72 give 50 * 40 * 72 / 1601 = 89 units, about a third of a pixel.
                int dxStep = deltaTime * nextX * enemySpeed / mag;
                int dyStep = deltaTime * nextY * enemySpeed / mag;
                if (dxStep > 0) {
                    objectData[base + 6] = 3;
                }
                if (dxStep < 0) {
                    objectData[base + 6] = 4;
                }
                if (dyStep < 0) {
                    objectData[base + 6] = 2;
                }
                if (dyStep > 0) {
                    objectData[base + 6] = 1;
                }
                int movedX = objectData[base + 9] - dxStep;
                int movedY = objectData[base + 10] - dyStep;
                // A blocked step ends the chase; the enemy turns to returning to its route start
                // and loses its alert.
                if (canMoveTo(movedX, movedY) != 1) {
                    objectData[base + 1] = 2;
                    objectData[base + 5] = (int) gameTime;
                    objectData[base + 2] = 0;
                    continue;
                }
                // Path time grows only while the enemy really moves, and getSpriteFrame uses it to
                // animate the walk.
                if (objectData[base + 9] != movedX || objectData[base + 10] != movedY) {
                    objectData[base + 5] += deltaTime;
                }
                objectData[base + 9] = movedX;
                objectData[base + 10] = movedY;
            }

            // state 2: returning to the route start
            if (objectData[base + 1] == 2 && isAlive(base)) {
                int[] pathArray = getPathPoints(objectData[base + 4]);
                // The route start plus the origin, in fixed point, is where a returning enemy
                // heads.
                int homeX = pathArray[0] + objectData[base + 7] << 8;
                int homeY = pathArray[1] + objectData[base + 8] << 8;
                int nextX = objectData[base + 9] - homeX >> 8;
                int nextY = objectData[base + 10] - homeY >> 8;
                int distSq = nextX * nextX + nextY * nextY + 1;
                // Within about 4 pixels of the route start patrol resumes from the beginning of
                // the route.
                if (distSq < 16) {
                    objectData[base + 1] = 0;
                    objectData[base + 5] = 0;
                    continue;
                }
                int dxStep = deltaTime * nextX * enemySpeed / distSq;
                int dyStep = deltaTime * nextY * enemySpeed / distSq;
                if (dxStep > 0) {
                    objectData[base + 6] = 3;
                }
                if (dxStep < 0) {
                    objectData[base + 6] = 4;
                }
                if (dyStep < 0) {
                    objectData[base + 6] = 2;
                }
                if (dyStep > 0) {
                    objectData[base + 6] = 1;
                }
                objectData[base + 9] = objectData[base + 9] - dxStep;
                objectData[base + 10] = objectData[base + 10] - dyStep;
                objectData[base + 5] += deltaTime;
            }

            // Health below 0 starts dying once; smoke puffs are placed inside the rect from the
            // last drawn frame.
            if (isAlive(base) && objectData[base + 17] < 0) {
                objectData[base + 18] = (int) gameTime;
                objectData[base + 1] = 3;
                // Smoke uses half the drawn width and kind 11 popups, three of them staggered over
                // time by addDebris.
                addDebris(objectData[base + 13], objectData[base + 14], objectData[base + 15] / 2, objectData[base + 16], 3, 11);
            }

            // After dyingTime ms the dying state becomes 4, the lying body that tryAction can pick
            // up.
            if (objectData[base + 1] == 3 && (int) gameTime - objectData[base + 18] > dyingTime) {
                objectData[base + 18] = (int) gameTime;
                objectData[base + 1] = 4;
            }

            // Screen position in pixels from the world position and camera; drawing and hit tests
            // use it.
            objectData[base + 11] = objectData[base + 9] - cameraX >> 8;
            objectData[base + 12] = objectData[base + 10] - cameraY >> 8;

            // Type 2 branch: it shoots every sniperInterval ms while the player is ahead and
            // within fireRangeSq; otherwise the player standing inside its drawn rect sets health
            // to 0.
            if (objectData[base + 2] == 3) {
                int nextX = objectData[base + 9] - playerX >> 8;
                int nextY = objectData[base + 10] - playerY >> 8;
                int magComp = nextX * nextX + nextY * nextY;
                int facing = objectData[base + 6];
                boolean canSnipe = false;
                if (nextX >= 0 && Math.abs(nextX) > Math.abs(nextY) && facing == 3) {
                    canSnipe = true;
                }
                if (nextX < 0 && Math.abs(nextX) > Math.abs(nextY) && facing == 4) {
                    canSnipe = true;
                }
                if (nextY < 0 && Math.abs(nextX) < Math.abs(nextY) && facing == 2) {
                    canSnipe = true;
                }
                if (nextY >= 0 && Math.abs(nextX) < Math.abs(nextY) && facing == 1) {
                    canSnipe = true;
                }
                // Facing quadrant rules are the same as for soldiers; nextX is enemy minus player,
                // so facing left needs the player on the left.
                if (canSnipe && magComp < fireRangeSq && health > 0) {
                    if ((int) gameTime - objectData[base + 19] > sniperInterval) {
                        objectData[base + 19] = (int) gameTime;
                        sniperFires(base);
                    }
                } else {
                    // Uses the rect stored by drawObjects from the last frame.
                    Rect rect = new Rect();
                    rect.x = objectData[base + 13];
                    rect.y = objectData[base + 14];
                    rect.width = objectData[base + 15];
                    rect.height = objectData[base + 16];
                    if (rect.contains(playerScreenX, playerScreenY)) {
                        health = 0;
                    }
                }
            } else {
                // A calm enemy that is not chasing checks for the player ahead within chaseRangeSq
                // and also calls enemies in front of it every visionTime ms.
                if (objectData[base + 2] == 0 && isAlive(base) && objectData[base + 1] != 1) {
                    int nextX = objectData[base + 9] - playerX >> 8;
                    int nextY = objectData[base + 10] - playerY >> 8;
                    int magComp2 = nextX * nextX + nextY * nextY;
                    int facing2 = objectData[base + 6];
                    boolean canSnipe2 = false;
                    if (nextX >= 0 && Math.abs(nextX) > Math.abs(nextY) && facing2 == 3) {
                        canSnipe2 = true;
                    }
                    if (nextX < 0 && Math.abs(nextX) > Math.abs(nextY) && facing2 == 4) {
                        canSnipe2 = true;
                    }
                    if (nextY < 0 && Math.abs(nextX) < Math.abs(nextY) && facing2 == 2) {
                        canSnipe2 = true;
                    }
                    if (nextY >= 0 && Math.abs(nextX) < Math.abs(nextY) && facing2 == 1) {
                        canSnipe2 = true;
                    }
                    // Example: facing left with the player 50 pixels left and 10 up gives 2600,
                    // under 4096, so it starts chasing and calls nearby enemies.
                    if (canSnipe2 && magComp2 < chaseRangeSq && health > 0) {
                        objectData[base + 1] = 1;
                        objectData[base + 19] = (int) gameTime;
                        objectData[base + 20] = 0;
                        objectData[base + 2] = 1;
                        alertNearby(base);
                    }
                    // Absolute value, so a timestamp from before a clock reset still triggers a
                    // check.
                    int threat = (int) gameTime - objectData[base + 21];
                    if (Math.abs(threat) > visionTime) {
                        objectData[base + 21] = (int) gameTime;
                        alertEnemies(base);
                    }
                }

                // An alerted enemy fires once alertDelay has passed and the player is within
                // alertRangeSq on screen; firing shows the firing pose for flashTime * 3 ms.
                if (objectData[base + 2] == 1 && isAlive(base)) {
                    int alertElapsed = (int) gameTime - objectData[base + 19];
                    int offsetDelay = 0;
                    // From the third shot on the wait becomes five times alertDelay, 12000 ms with
                    // the low-resolution timings.
                    if (objectData[base + 20] > 1) {
                        offsetDelay = alertDelay * 4;
                    }
                    if (alertElapsed > alertDelay + offsetDelay && (objectData[base + 11] - playerScreenX) * (objectData[base + 11] - playerScreenX)
                            + (objectData[base + 12] - playerScreenY) * (objectData[base + 12] - playerScreenY) < alertRangeSq) {
                        objectData[base + 20] = objectData[base + 20] + 1;
                        objectData[base + 2] = 2;
                        objectData[base + 1] = 5;
                        objectData[base + 19] = (int) gameTime;
                        soldierFires(base);
                    }
                    // Three seconds after the player's death alerted enemies go back to their
                    // routes.
                    if (deathTime != -1L && gameTime - deathTime > 3000L) {
                        objectData[base + 1] = 2;
                        objectData[base + 5] = (int) gameTime;
                        objectData[base + 2] = 0;
                        continue;
                    }
                }

                // After the firing pose ends the enemy resumes chasing, alerted.
                if (objectData[base + 2] == 2 && (int) gameTime - objectData[base + 19] > flashTime * 3) {
                    objectData[base + 2] = 1;
                    objectData[base + 1] = 1;
                }
            }
        }
    }

    /**
     * Enemy soldier shot at the player: a tracer from the enemy's muzzle, an impact or miss popup
     * near the player, and 20 damage unless the player is in the tank.
     */
    final void soldierFires(int index) {
        int facing = objectData[index + 6];
        int lenX = 0;
        // Facing up hides the muzzle flash, since the muzzle is behind the sprite.
        int flash = 1;
        if (facing == 1) {
            flash = 0;
        }
        if (facing == 4) {
            lenX = shotDxE;
        }
        if (facing == 3) {
            lenX = shotDxW;
        }

        int jitterX = 0;
        int jitterY = 0;
        int missed = 0;
        // Values 4 to 9 of ten set missed, which only moves the tracer end and swaps the impact
        // popup; the damage below does not depend on it.
        if (Math.abs(random.nextInt()) % 10 > 3) {
            missed = 1;
            jitterX = random.nextInt() % 15;
            jitterY = random.nextInt() % 15;
        }

        addTracer(2, playerScreenX + jitterX, playerScreenY + muzzleY + jitterY, objectData[index + 11] + lenX, objectData[index + 12] + muzzleY);

        if (missed == 0) {
            addPopup(playerScreenX, playerScreenY + muzzleY, 11, 150);
        } else {
            addPopup(playerScreenX + jitterX, playerScreenY + muzzleY + jitterY, 13, 150);
        }

        if (flash != 0) {
            addPopup(objectData[index + 11] + lenX, objectData[index + 12] + muzzleY, 12, 0);
        }

        // The tank absorbs soldier shots completely.
        if (!inTank) {
            health -= 20;
        }

        needsRedraw = true;
        if (health < 0) {
            health = 0;
        }
    }

    /**
     * Type 2 shot: like soldierFires, but the muzzle is placed from the drawn rect per facing, the
     * miss roll uses 5 to 9 of ten, and 30 damage is taken even in the tank.
     */
    final void sniperFires(int index) {
        int facing = objectData[index + 6];
        int sx = 0;
        int sy = 0;
        int flash = 1;
        if (facing == 1) {
            flash = 0;
            sx = sniperGunX12;
            sy = sniperGunY1;
        }
        if (facing == 4) {
            sx = sniperGunX4;
            sy = sniperGunY34;
        }
        if (facing == 2) {
            sx = sniperGunX12;
            sy = sniperGunY2;
        }
        if (facing == 3) {
            sx = sniperGunX3;
            sy = sniperGunY34;
        }

        int ox = 0;
        int oy = 0;
        int missed = 0;
        // nextInt() % 15 can be negative, so a miss lands up to 14 pixels either side.
        if (Math.abs(random.nextInt()) % 10 > 4) {
            missed = 1;
            ox = random.nextInt() % 15;
            oy = random.nextInt() % 15;
        }

        addTracer(2, playerScreenX + ox, playerScreenY + muzzleY + oy, objectData[index + 13] + sx, objectData[index + 14] + sy);

        if (missed == 0) {
            addPopup(playerScreenX, playerScreenY + muzzleY, 11, 150);
        } else {
            addPopup(playerScreenX + ox, playerScreenY + muzzleY + oy, 13, 150);
        }

        if (flash != 0) {
            addPopup(objectData[index + 13] + sx, objectData[index + 14] + sy, 12, 0);
        }

        // Health is floored at 0 so the HUD bar and death checks see 0.
        health -= 30;
        needsRedraw = true;
        if (health < 0) {
            health = 0;
        }
    }

    /**
     * Sprite frame for an object slot: type 2 uses one fixed frame per facing, others use dying,
     * dead, firing or walking frames by state and facing; -1 means nothing to draw.
     */
    final int getSpriteFrame(int type, int dir, int elapsed, int state) {
        // Type 2 uses gameSprites entries 0, 1, 6 and 7, the same ones getTankSprite returns.
        if (type == 2) {
            if (dir == 1) return 7;
            if (dir == 4) return 1;
            if (dir == 2) return 6;
            if (dir == 3) return 0;
        }
        // elapsed is whatever drawObjects passes, the slot's path time field.
        if (state == 3) return pickFromArray(enemyDeathFrames, dyingTime, elapsed);
        if (state == 4) return 50;
        if (state == 5) {
            if (dir == 1) return 22;
            if (dir == 4) return 17;
            if (dir == 2) return 27;
            if (dir == 3) return 8;
        }
        if (dir == 1) return pickFromArray(enemyUpFrames, enemyWalkCycle, elapsed);
        if (dir == 3) return pickFromArray(enemyLeftFrames, enemyWalkCycle, elapsed);
        if (dir == 4) return pickFromArray(enemyRightFrames, enemyWalkCycle, elapsed);
        if (dir == 2) return pickFromArray(enemyDownFrames, enemyWalkCycle, elapsed);
        return -1;
    }

    /**
     * Tank sprite per direction, with moving and standing codes sharing a sprite: up 7, right 1,
     * down 6, and left or anything else 0.
     */
    final Rect getTankSprite(int dir) {
        if (dir != 1 && dir != 13) {
            if (dir == 4 || dir == 12) {
                return gameSprites[1];
            }
            if (dir == 2 || dir == 14) {
                return gameSprites[6];
            }
            if (dir == 3 || dir == 11) {
                return gameSprites[0];
            }
            return gameSprites[0];
        }
        return gameSprites[7];
    }

    /**
     * Draws per-level objective markers and also advances objective logic inside paint: countdown
     * expiry, the level 3 blast and reaching the level 5 zone all set missionDoneTime here.
     */
    final void drawMarkers(Graphics g) {
        // The generator ring blinks, shown in the second half of every 600 ms cycle, only before
        // the goal is reached during play.
        if (levelIndex == 0 && missionDoneTime == -1L && screenState == 0) {
            int markX = generatorX - (cameraX >> 8);
            int markY = generatorY - (cameraY >> 8);
            if (gameTime % 600L > 300L) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 255, 0);
                g.drawArc(markX - pulseSize / 2, markY - pulseSize / 2, pulseSize, pulseSize, 0, 360);
            }
        }

        if (levelIndex == 1) {
            if (bunkerTimer != -1L) {
                // Seconds left use integer division: 9001 ms elapsed gives 999 / 1000 = 0, so the
                // mission ends just over 9 seconds after the start.
                long secondsLeft = (10000L - (gameTime - bunkerTimer)) / 1000L;
                if (secondsLeft < 0L) {
                    secondsLeft = 0L;
                }
                drawCountdown(g, (int) secondsLeft);
                if (secondsLeft == 0L && missionDoneTime == -1L) {
                    bunkerTimer = -1L;
                    missionDoneTime = gameTime;
                }
            }

            if (missionDoneTime == -1L) {
                int screenCx = bunkerRect.x - (cameraX >> 8) + bunkerRect.width / 2;
                int screenCy = bunkerRect.y - (cameraY >> 8) + bunkerRect.height / 2;
                if (gameTime % 600L > 300L) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 0, 0);
                    g.drawArc(screenCx - pulseSize / 2, screenCy - pulseSize / 2, pulseSize, pulseSize, 0, 360);
                }
            }

            // The living officer is drawn with an overlay that swaps between two frames every 750
            // ms.
            if (bunkerOfficerAlive) {
                int tx = bunkerOfficerX - (cameraX >> 8);
                int ty = bunkerOfficerY - (cameraY >> 8);
                Rect officer = gameSprites[70];
                renderer.drawRegion(g, spriteSheet, tx, ty, officer.x, officer.y, officer.width, officer.height);
                Rect chosen;
                if (gameTime % 1500L < 750L) {
                    chosen = gameSprites[2];
                } else {
                    chosen = gameSprites[3];
                }
                renderer.drawRegion(g, spriteSheet, tx + bunkerOfficerMarkX, ty + bunkerOfficerMarkY, chosen.x, chosen.y, chosen.width, chosen.height);
            }

            if (!bunkerOfficerAlive) {
                int tx = bunkerOfficerX - (cameraX >> 8);
                int ty = bunkerOfficerY - (cameraY >> 8);
                Rect body = gameSprites[50];
                renderer.drawRegion(g, spriteSheet, tx, ty, body.x, body.y, body.width, body.height);
                // A blinking mark over the body shows the key has not been taken.
                if (gameTime % 900L < 450L && !bunkerKeyTaken) {
                    renderer.drawText(g, spriteSheet, tx + body.width / 2, ty - LINE_HEIGHT / 2 - 1, gameSprites, "!");
                }
            }
        }

        if (levelIndex == 3) {
            if (targetTimer == -1L) {
                int screenCx = targetRect.x - (cameraX >> 8) + targetRect.width / 2;
                int screenCy = targetRect.y - (cameraY >> 8) + targetRect.height / 2;
                if (gameTime % 600L > 300L) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0, 255, 0);
                    g.drawArc(screenCx - targetPulse / 2, screenCy - targetPulse / 2, targetPulse, targetPulse, 0, 360);
                }
            }

            // Once the bomb is planted: countdown and red ring until targetDuration, then smoke,
            // then after 2 more seconds the blast is resolved once.
            if (targetTimer != -1L) {
                if (gameTime - targetTimer < targetDuration) {
                    long secondsLeft = (targetDuration - (gameTime - targetTimer)) / 1000L;
                    if (secondsLeft < 0L) {
                        secondsLeft = 0L;
                    }
                    drawCountdown(g, (int) secondsLeft);
                    int screenCx = targetRect.x - (cameraX >> 8) + targetRect.width / 2;
                    int screenCy = targetRect.y - (cameraY >> 8) + targetRect.height / 2;
                    if (gameTime % 600L > 300L) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(255, 0, 0);
                        g.drawArc(screenCx - targetRadius / 2, screenCy - targetRadius / 2, targetRadius, targetRadius, 0, 360);
                    }
                }

                // Smoke puffs appear in the first 100 ms of each 600 ms window with a random start
                // delay.
                if (gameTime - targetTimer > targetDuration && gameTime % 600L < 100L) {
                    int smokeX = targetRect.x - (cameraX >> 8) + targetRect.width / 2;
                    int smokeY = targetRect.y - (cameraY >> 8);
                    int popupX = smokeX + random.nextInt() % 20;
                    int popupY = smokeY + random.nextInt() % 15;
                    addPopup(popupX, popupY, 15, random.nextInt() % 600);
                }

                // Blast check 2 seconds after the fuse ends: a player within the blast radius
                // dies, otherwise the level is done; both clear targetTimer so it runs once.
                if (gameTime - targetTimer > targetDuration + 2000) {
                    int screenCx = targetRect.x - (cameraX >> 8) + targetRect.width / 2;
                    int screenCy = targetRect.y - (cameraY >> 8) + targetRect.height / 2;
                    // With targetRadius 50 the radius is 17 pixels; a player 10 pixels from the
                    // centre gives 100 < 289 and dies.
                    int blastRadius = targetRadius / 2 - 8;
                    if ((screenCx - playerScreenX) * (screenCx - playerScreenX) + (screenCy - playerScreenY) * (screenCy - playerScreenY) < blastRadius * blastRadius) {
                        health = 0;
                        targetTimer = -1L;
                    } else if (missionDoneTime == -1L) {
                        targetTimer = -1L;
                        missionDoneTime = gameTime;
                    }
                }
            }
        }

        // Level 4 repeats the bunker logic with the hangar officer, key and rect.
        if (levelIndex == 4) {
            if (hangarTimer == -1L && missionDoneTime == -1L) {
                int screenCx = hangarRect.x - (cameraX >> 8) + hangarRect.width / 2;
                int screenCy = hangarRect.y - (cameraY >> 8) + hangarRect.height / 2;
                if (gameTime % 600L > 300L) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0, 255, 0);
                    g.drawArc(screenCx - targetPulse / 2, screenCy - targetPulse / 2, targetPulse, targetPulse, 0, 360);
                }
            }

            if (hangarOfficerAlive) {
                int tx = hangarOfficerX - (cameraX >> 8);
                int ty = hangarOfficerY - (cameraY >> 8);
                Rect officer = gameSprites[70];
                renderer.drawRegion(g, spriteSheet, tx, ty, officer.x, officer.y, officer.width, officer.height);
                Rect chosen;
                if (gameTime % 1500L < 750L) {
                    chosen = gameSprites[2];
                } else {
                    chosen = gameSprites[3];
                }
                renderer.drawRegion(g, spriteSheet, tx + hangarOfficerMarkX, ty + hangarOfficerMarkY, chosen.x, chosen.y, chosen.width, chosen.height);
            }

            if (!hangarOfficerAlive) {
                int tx = hangarOfficerX - (cameraX >> 8);
                int ty = hangarOfficerY - (cameraY >> 8);
                Rect body = gameSprites[50];
                renderer.drawRegion(g, spriteSheet, tx, ty, body.x, body.y, body.width, body.height);
                if (gameTime % 600L < 300L && !hangarKeyTaken) {
                    renderer.drawText(g, spriteSheet, tx + body.width / 2, ty - LINE_HEIGHT / 2 - 1, gameSprites, "!");
                }
            }

            // Same 10 second countdown as the bunker, ending the level when it reaches 0.
            if (hangarTimer != -1L) {
                long secondsLeft = (10000L - (gameTime - hangarTimer)) / 1000L;
                if (secondsLeft < 0L) {
                    secondsLeft = 0L;
                }
                drawCountdown(g, (int) secondsLeft);
                if (secondsLeft == 0L && missionDoneTime == -1L) {
                    hangarTimer = -1L;
                    missionDoneTime = gameTime;
                }
            }
        }

        // Level 5 ends when the player's feet come within half the ring diameter of the zone
        // centre.
        if (levelIndex == 5) {
            int zoneX = borderZone.x + borderZone.width / 2 - (cameraX >> 8);
            int zoneY = borderZone.y + borderZone.height / 2 - (cameraY >> 8);
            // With a 24 pixel zone the ring is 36 wide and the player must be within 18 pixels:
            // squared distance under 1296 / 4 = 324.
            int distance = borderZone.height * 3 / 2;
            if (gameTime % 2600L > 1300L) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 255, 0);
                g.drawArc(zoneX - distance / 2, zoneY - distance / 2, distance, distance, 0, 360);
            }
            int dx = zoneX - playerScreenX;
            int dy = zoneY - playerScreenY;
            // Set once; updateMissionDone then walks the player off.
            if (dx * dx + dy * dy < distance * distance / 4 && missionDoneTime == -1L) {
                missionDoneTime = gameTime;
            }
        }
    }

    /**
     * Draws each object with its sprite bottom-centred on its screen position and stores that
     * sprite rect in the slot for later hit tests.
     */
    final void drawObjects(Graphics g) {
        Rect objRect = new Rect(0, 0, 0, 0);
        Rect viewRect = new Rect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i != 25; i++) {
            int base = 22 * i;
            int t = objectData[base];
            if (t != 0) {
                int drawX = objectData[base + 11];
                int drawY = objectData[base + 12];
                // The slot's path time drives walking and dying animations.
                int frame = getSpriteFrame(t, objectData[base + 6], objectData[base + 5], objectData[base + 1]);
                Rect spriteRect;
                if (frame != -1 && (spriteRect = gameSprites[frame]) != null) {
                    // The rect is stored even when off screen, so hit tests see the off-screen
                    // rect too.
                    objRect.set(drawX - spriteRect.width / 2, drawY - spriteRect.height, spriteRect.width, spriteRect.height);
                    objectData[base + 13] = objRect.x;
                    objectData[base + 14] = objRect.y;
                    objectData[base + 15] = objRect.width;
                    objectData[base + 16] = objRect.height;
                    // Only sprites overlapping the view are drawn.
                    if (viewRect.intersects(objRect)) {
                        renderer.drawRegion(g, spriteSheet, drawX - spriteRect.width / 2, drawY - spriteRect.height, spriteRect.x, spriteRect.y, spriteRect.width, spriteRect.height);
                    }
                }
            }
        }
    }

    /**
     * Spawns count popups of kind at random points inside the given box, started 200 / count ms
     * apart: 3 puffs start at 0, 66 and 132 ms.
     */
    final void addDebris(int x, int y, int width, int height, int count, int kind) {
        int increment = 200 / count;
        for (int i = 0; i != count; i++) {
            addPopup(x + Math.abs(random.nextInt()) % width, y + Math.abs(random.nextInt()) % height, kind, i * increment);
        }
    }

    /**
     * Adds a tracer in the highest free of 5 slots of kind, start time, and from and to points;
     * with all in use it is dropped.
     */
    private final void addTracer(int kind, int fromX, int fromY, int toX, int toY) {
        for (int idx = 4; idx >= 0; idx--) {
            int base = idx * 6;
            if (tracerData[base] == 0) {
                tracerData[base] = kind;
                tracerData[base + 1] = (int) gameTime;
                // Screen points become fixed-point world points, so the line stays fixed to the
                // map while the camera moves.
                tracerData[base + 2] = (fromX << 8) + cameraX;
                tracerData[base + 3] = (fromY << 8) + cameraY;
                tracerData[base + 4] = (toX << 8) + cameraX;
                tracerData[base + 5] = (toY << 8) + cameraY;
                return;
            }
        }
    }

    /**
     * Draws each tracer as broken dashes along its line with random lengths and tint, freeing it
     * after flashTime ms.
     */
    private final void drawTracers(Graphics g) {
        g.setColor(255, 245, 255);
        // Dash spacing for this frame: base length plus up to 90 percent more.
        int dist = tracerDashLength + tracerDashLength * (Math.abs(random.nextInt()) % 10) / 10;
        for (int slot = 4; slot >= 0; slot--) {
            int base = slot * 6;
            if (tracerData[base] != 0) {
                int randNear = Math.abs(random.nextInt()) % 100;
                // Kind 1, the player's shots, is near white with a varying blue; kind 2, enemy
                // shots, is orange-red.
                if (tracerData[base] == 1) {
                    g.setColor(255, 245, 255 - randNear);
                }
                if (tracerData[base] == 2) {
                    g.setColor(255, 90 + randNear / 3, 50 + randNear / 3);
                }
                int age = (int) gameTime - tracerData[base + 1];
                int dx = tracerData[base + 2] - cameraX >> 8;
                int dy = tracerData[base + 3] - cameraY >> 8;
                int px = tracerData[base + 4] - cameraX >> 8;
                int py = tracerData[base + 5] - cameraY >> 8;
                // Example: a 30 pixel horizontal line with spacing 9 gives 30 / 9 + 1 = 4 dashes
                // starting 7 pixels apart, each drawn up to 90 percent of that step.
                int jitters = (Math.abs(dx - px) + Math.abs(dy - py)) / dist;
                jitters++;
                int sx = (px - dx) / jitters;
                int sy = (py - dy) / jitters;
                for (int i = 0; i != jitters; i++) {
                    int subJ = Math.abs(random.nextInt()) % 10;
                    g.drawLine(dx + sx * i, dy + sy * i, dx + sx * i + sx * subJ / 10, dy + sy * i + sy * subJ / 10);
                }
                // Expiry is checked after drawing, so a tracer shows for at least one frame.
                if (age > flashTime) {
                    tracerData[base] = 0;
                }
            }
        }
    }

    /**
     * Adds a popup to the highest free of 12 slots, each holding kind, start time, x and y; kind
     * 10 means free, and delay pushes the start time into the future.
     */
    private final void addPopup(int worldX, int worldY, int kind, int delay) {
        for (int idx = 11; idx >= 0; idx--) {
            int base = idx * 4;
            if (effectData[base] == 10) {
                effectData[base] = kind;
                effectData[base + 1] = (int) gameTime + delay;
                effectData[base + 2] = (worldX << 8) + cameraX;
                effectData[base + 3] = (worldY << 8) + cameraY;
                return;
            }
        }
    }

    /**
     * Plays each popup's frame list over its duration after its start time and frees the slot once
     * the duration has passed.
     */
    private final void drawPopups(Graphics g) {
        for (int i = 11; i >= 0; i--) {
            int base = i * 4;
            int kind = effectData[base];
            if (kind != 10) {
                // Negative before the start time, so delayed popups stay hidden until then.
                int effectState = (int) gameTime - effectData[base + 1];
                int totalMs = 1;
                if (effectState > 0) {
                    int[] frames = null;
                    if (kind == 11) {
                        frames = smokeFrames;
                        totalMs = smokeTime;
                    }
                    if (kind == 12) {
                        frames = flashFrames;
                        totalMs = flashTime;
                    }
                    if (kind == 13) {
                        frames = sparkFrames;
                        totalMs = flashTime;
                    }
                    if (kind == 14) {
                        frames = blastFrames;
                        totalMs = flashTime;
                    }
                    if (kind == 15) {
                        frames = dustFrames;
                        totalMs = dustTime;
                    }
                    // Example: smoke lasts 360 ms with 4 frames, so 200 ms in gives 200 * 3 / 360
                    // = 1, the second frame.
                    int idx = effectState % totalMs * (frames.length - 1) / totalMs;
                    int picked = frames[renderer.clamp(idx, 0, frames.length - 1)];
                    // A -1 frame draws nothing, which makes blast popups flicker.
                    if (picked != -1) {
                        int sx = effectData[base + 2] - cameraX >> 8;
                        int sy = effectData[base + 3] - cameraY >> 8;
                        Rect spriteRect = gameSprites[picked];
                        renderer.drawRegion(g, spriteSheet, sx - (spriteRect.width >> 1), sy - (spriteRect.height >> 1), spriteRect.x, spriteRect.y, spriteRect.width, spriteRect.height);
                    }
                }
                // Popups of other kinds keep totalMs at 1, so they are freed as soon as their time
                // has started.
                if (effectState > totalMs) {
                    effectData[base] = 10;
                }
            }
        }
    }

    /**
     * Player frame: the death animation once health is 0, otherwise a walking or carrying frame by
     * moveDirection; standing codes 11 to 14 use frame 1 of the walk lists.
     */
    final int getPlayerFrame() {
        if (health <= 0) {
            long sinceDeath = gameTime - deathTime;
            // The death animation holds its last frame after dyingTime.
            if (sinceDeath >= dyingTime) {
                sinceDeath = dyingTime - 1;
            }
            return pickFromArray(deathFrames, dyingTime, (int) sinceDeath);
        }

        if (!carryingBody) {
            // Standing poses use a fixed frame; walking codes animate from the game clock.
            if (moveDirection == 13) {
                return walkUpFrames[1];
            }
            if (moveDirection == 12) {
                return walkRightFrames[1];
            }
            if (moveDirection == 14) {
                return walkDownFrames[1];
            }
            if (moveDirection == 11) {
                return walkLeftFrames[1];
            }
            // Walking frames cycle every walkCycle ms on gameTime, so they continue across steps.
            if (moveDirection == 1) {
                return pickFromArray(walkUpFrames, walkCycle, (int) gameTime);
            }
            if (moveDirection == 4) {
                return pickFromArray(walkRightFrames, walkCycle, (int) gameTime);
            }
            if (moveDirection == 2) {
                return pickFromArray(walkDownFrames, walkCycle, (int) gameTime);
            }
            if (moveDirection == 3) {
                return pickFromArray(walkLeftFrames, walkCycle, (int) gameTime);
            }
        } else {
            if (moveDirection == 13) {
                return carryUpFrames[1];
            }
            if (moveDirection == 12) {
                return carryRightFrames[1];
            }
            if (moveDirection == 14) {
                return carryDownFrames[1];
            }
            if (moveDirection == 11) {
                return carryLeftFrames[1];
            }
            if (moveDirection == 1) {
                return pickFromArray(carryUpFrames, walkCycle, (int) gameTime);
            }
            if (moveDirection == 4) {
                return pickFromArray(carryRightFrames, walkCycle, (int) gameTime);
            }
            if (moveDirection == 2) {
                return pickFromArray(carryDownFrames, walkCycle, (int) gameTime);
            }
            if (moveDirection == 3) {
                return pickFromArray(carryLeftFrames, walkCycle, (int) gameTime);
            }
        }
        return -1;
    }

    /**
     * Draws the tank and the player and records the player's screen position and rect for hit
     * tests.
     */
    private final void drawPlayer(Graphics g) {
        if (!playerVisible) {
            return;
        }
        int frame = getPlayerFrame();
        int x = playerX - cameraX >> 8;
        int y = playerY - cameraY >> 8;
        // This is the only place playerScreenX and playerScreenY are updated, so logic reads the
        // last painted position.
        playerScreenX = x;
        playerScreenY = y;

        // The tank is drawn whenever it exists, occupied or not.
        if (tankX != -1 && tankY != -1) {
            Rect icon = getTankSprite(tankDir);
            int gx = tankX - cameraX >> 8;
            int gy = tankY - cameraY >> 8;
            renderer.drawRegion(g, spriteSheet, gx, gy, icon.x, icon.y, icon.width, icon.height);
        }

        // Inside the tank the player sprite is hidden and playerRect is not updated.
        if (frame != -1 && !inTank) {
            Rect sprite = gameSprites[frame];
            playerRect.set(x - sprite.width / 2, y - sprite.height, sprite.width, sprite.height);
            renderer.drawRegion(g, spriteSheet, x - sprite.width / 2, y - sprite.height, sprite.x, sprite.y, sprite.width, sprite.height);
        }
    }

    /**
     * Moves the player by moveDirection for the time since the last call, handles death, keeps the
     * tank under the player and collects pickups every fifth call.
     */
    final void updateMovement() {
        if (!playerVisible) {
            return;
        }

        // Death is stamped once, with smoke at the last drawn screen position.
        if (health <= 0) {
            if (deathTime == -1L) {
                deathTime = gameTime;
                addDebris(playerScreenX - 4, playerScreenY - 4, 8, 8, 3, 11);
            }
            return;
        }

        // Movement uses elapsed ms: 50 ms at speed 4 is 200 units, about 0.8 pixels.
        int elapsed = (int) gameTime - lastMoveTime;
        if (elapsed != 0) {
            int moveX = 0;
            int moveY = 0;
            lastMoveTime = (int) gameTime;
            if (moveDirection == 1) {
                moveY = -elapsed * moveSpeed;
            }
            if (moveDirection == 4) {
                moveX = elapsed * moveSpeed;
            }
            if (moveDirection == 2) {
                moveY = elapsed * moveSpeed;
            }
            if (moveDirection == 3) {
                moveX = -elapsed * moveSpeed;
            }

            // Carrying a body or driving cuts the speed to 70 percent: 200 becomes 140.
            if (carryingBody || inTank) {
                moveX = moveX * 7 / 10;
                moveY = moveY * 7 / 10;
            }

            int nextX = playerX + moveX;
            int nextY = playerY + moveY;
            // A blocked step is dropped entirely; there is no sliding along walls.
            if (canMoveTo(nextX, nextY) == 1) {
                playerX = nextX;
                playerY = nextY;
            }

            // The lower limit 1560 keeps the player just over 6 pixels from the map's top and left
            // edges.
            playerX = renderer.clamp(playerX, 1560, mapWidthPx);
            playerY = renderer.clamp(playerY, 1560, mapHeightPx);

            // The tank is centred on the player and runs over enemies at most once per second.
            if (inTank) {
                Rect icon = getTankSprite(tankDir);
                int w = icon.width << 8;
                int h = icon.height << 8;
                tankX = playerX - w / 2;
                tankY = playerY - h / 2;
                tankDir = moveDirection;
                if (gameTime - lastRunOverCheck > 1000L) {
                    lastRunOverCheck = gameTime;
                    runOverEnemies();
                }
            }
        }

        // frameCount starts at -1, so collectItems runs on the 2nd, 7th, 12th call and so on.
        frameCount++;
        if (frameCount % 5 == 1) {
            collectItems();
        }
    }

    /**
     * Kills the first live enemy whose last drawn rect overlaps the tank's screen rect.
     */
    final void runOverEnemies() {
        Rect r = new Rect();
        r.copy(getTankSprite(tankDir));
        // Fixed-point tank position is converted to screen pixels to match the enemy rects.
        r.setPosition(tankX - cameraX >> 8, tankY - cameraY >> 8);
        Rect objects = new Rect(0, 0, 0, 0);
        for (int i = 0; i != 25; i++) {
            int base = 22 * i;
            if (objectData[base] != 0 && isAlive(base)) {
                objects.x = objectData[base + 13];
                objects.y = objectData[base + 14];
                objects.width = objectData[base + 15];
                objects.height = objectData[base + 16];
                if (r.intersects(objects)) {
                    // -10 is below 0, so the next updateObjects starts the death; only one enemy
                    // dies per check.
                    objectData[base + 17] = -10;
                    return;
                }
            }
        }
    }

    /**
     * Returns the passability of a fixed-point world point: 0 inside an empty tank's footprint,
     * otherwise the collision map pixel at that tile, or 1 with no map loaded.
     */
    final int canMoveTo(int worldX, int worldY) {
        // The footprint is the tank sprite plus 5 pixels below, blocking the player and enemies
        // until someone boards.
        if (!inTank && tankX != -1) {
            Rect icon = getTankSprite(tankDir);
            Rect target = new Rect(tankX, tankY, icon.width << 8, icon.height + 5 << 8);
            if (target.contains(worldX, worldY)) {
                return 0;
            }
        }
        if (collisionMap != null) {
            // Fixed point is shifted to pixels, then divided by tileSize to get the grid cell.
            return collisionMap.getPixel((worldX >> 8) / collisionMap.tileSize, (worldY >> 8) / collisionMap.tileSize);
        }
        return 1;
    }

    /**
     * Mode 0 does 30 damage and mode 1 does 60: from 100 health the first needs 4 hits (100, 70,
     * 40, 10, -20) and the second 2 (100, 40, -20).
     */
    final int getDamage() {
        if (playerMode == 0) {
            return 30;
        }
        if (playerMode == 1) {
            return 60;
        }
        return 0;
    }

    /**
     * Fires in the current direction: the nearest live enemy in the facing quadrant within
     * detectRangeSq takes damage; with none the shot flies shotRange pixels and may spark on
     * walkable ground. Returns true only on a hit.
     */
    final boolean fire() {
        if (playerMode != 0 && playerMode != 1) {
            return false;
        }
        if (playerMode == 0) {
            // Math.abs keeps the cooldown working if the clock is behind lastShotTime.
            if (Math.abs(gameTime - lastShotTime) <= pistolCooldown) {
                return false;
            }
            lastShotTime = gameTime;
        }
        if (playerMode == 1) {
            if (Math.abs(gameTime - lastShotTime) <= machineGunCooldown) {
                return false;
            }
            lastShotTime = gameTime;
            ammo--;
            needsRedraw = true;
            // With no ammo the counter drops to -1 and is put back to 0 without a shot.
            if (ammo < 0) {
                ammo = 0;
                return false;
            }
        }

        int hit = -1;
        Rect sample = new Rect(0, 0, 0, 0);
        Rect bounds = new Rect(0, 0, screenWidth, screenHeight);
        boolean muzzleFlash = true;
        int aimDirX = 0;
        int nearestDist = 1000000;

        for (int j = 0; j != 25; j++) {
            int base = 22 * j;
            int t = objectData[base];
            // Type 2 and dead enemies are never targets.
            if (t != 0 && t != 2 && isAlive(base)) {
                sample.x = objectData[base + 13];
                sample.y = objectData[base + 14];
                sample.width = objectData[base + 15];
                sample.height = objectData[base + 16];
                if (bounds.intersects(sample)) {
                    int aliveDx = objectData[base + 11] - playerScreenX;
                    int aliveDy = objectData[base + 12] - playerScreenY;
                    int dist = aliveDx * aliveDx + aliveDy * aliveDy;
                    // detectRangeSq 7744 after applyLowResSettings means within 88 pixels.
                    if (dist <= detectRangeSq) {
                        // Facing up hides the muzzle flash; the other facings move the muzzle
                        // sideways or down.
                        if ((moveDirection == 1 || moveDirection == 13) && aliveDy < 0 && Math.abs(aliveDx) < Math.abs(aliveDy)) {
                            muzzleFlash = false;
                            if (nearestDist > dist) {
                                hit = base;
                                nearestDist = dist;
                            }
                        }
                        if ((moveDirection == 4 || moveDirection == 12) && aliveDx > 0 && Math.abs(aliveDx) > Math.abs(aliveDy)) {
                            aimDirX = shotDxE;
                            if (nearestDist > dist) {
                                hit = base;
                                nearestDist = dist;
                            }
                        }
                        if ((moveDirection == 2 || moveDirection == 14) && aliveDy > 0 && Math.abs(aliveDx) < Math.abs(aliveDy)) {
                            aimDirX = shotDyS;
                            if (nearestDist > dist) {
                                hit = base;
                                nearestDist = dist;
                            }
                        }
                        if ((moveDirection == 3 || moveDirection == 11) && aliveDx < 0 && Math.abs(aliveDx) > Math.abs(aliveDy)) {
                            aimDirX = shotDxW;
                            if (nearestDist > dist) {
                                hit = base;
                                nearestDist = dist;
                            }
                        }
                    }
                }
            }
        }

        // A hit draws a tracer to the target and smoke on it; death happens on the next
        // updateObjects.
        if (hit != -1) {
            objectData[hit + 17] -= getDamage();
            addTracer(1, playerScreenX + aimDirX, playerScreenY + muzzleY, objectData[hit + 11] + aimDirX, objectData[hit + 12] + muzzleY);
            addPopup(objectData[hit + 11], objectData[hit + 12] + muzzleY, 11, 150);
            if (muzzleFlash) {
                addPopup(playerScreenX + aimDirX, playerScreenY + muzzleY, 12, 0);
            }
            return true;
        }

        // no target in sight: fire along the facing direction
        int aimDirXX = 0;
        int aimDirYY = 0;
        if (moveDirection == 1 || moveDirection == 13) {
            muzzleFlash = false;
            aimDirYY = -shotRange;
        }
        if (moveDirection == 4 || moveDirection == 12) {
            aimDirX = shotDxE;
            aimDirXX = shotRange;
        }
        if (moveDirection == 2 || moveDirection == 14) {
            aimDirX = shotDyS;
            aimDirYY = shotRange;
        }
        if (moveDirection == 3 || moveDirection == 11) {
            aimDirX = shotDxW;
            aimDirXX = -shotRange;
        }

        // nextInt() % 4 adds up to 3 pixels either way to the miss end point.
        int jitterX = aimDirXX + random.nextInt() % 4;
        int jitterY = aimDirYY + random.nextInt() % 4;
        addTracer(1, playerScreenX + aimDirX, playerScreenY + muzzleY, playerScreenX + jitterX, playerScreenY + jitterY + muzzleY);

        if (muzzleFlash) {
            addPopup(playerScreenX + aimDirX, playerScreenY + muzzleY, 12, 0);
        }

        // Misses spark once for mode 0 and three times for mode 1.
        int choice = 3;
        if (playerMode == 0) {
            choice = 1;
        }

        // The miss end point is turned back into fixed-point world coordinates to test the
        // collision map there.
        if (canMoveTo((playerScreenX + jitterX << 8) + cameraX, (playerScreenY + jitterY + muzzleY << 8) + cameraY) == 1) {
            addDebris(playerScreenX + jitterX - 4, playerScreenY + jitterY + muzzleY - 4, 8, 8, choice, 13);
        }

        return false;
    }

    /**
     * States 3 (dying) and 4 (dead) are not alive; every other state is.
     */
    final boolean isAlive(int index) {
        if (objectData[index + 1] != 3 && objectData[index + 1] != 4) {
            return true;
        }
        return false;
    }

    /**
     * Performs the first context action that applies: level triggers, boarding the tank, leaving
     * it, picking up a dead enemy or dropping one. Returns true only when none applied, which is
     * when key 5 goes on to fire.
     */
    final boolean tryAction(boolean firing) {
        if (health <= 0) {
            return false;
        }
        // A trigger that returns true, such as shooting an officer or taking a key, uses up the
        // key press.
        if (checkTriggers()) {
            return false;
        }

        // Boarding needs the player's last drawn rect to overlap the tank's screen rect; the
        // player is moved to the tank centre.
        if (!inTank && tankX != -1) {
            Rect iconRect = new Rect();
            iconRect.copy(getTankSprite(tankDir));
            iconRect.setPosition(tankX - cameraX >> 8, tankY - cameraY >> 8);
            if (playerRect.intersects(iconRect)) {
                inTank = true;
                Rect holdRect = getTankSprite(tankDir);
                int hw = holdRect.width << 8;
                int hh = holdRect.height << 8;
                playerX = tankX + hw / 2;
                playerY = tankY + hh / 2;
                return false;
            }
        }

        // Leaving puts the player at the tank's top-left, then below the tank if walkable, then
        // above it if walkable; the last fits wins.
        if (inTank) {
            inTank = false;
            playerX = tankX;
            playerY = tankY;
            Rect holdRect2 = getTankSprite(tankDir);
            int hw2 = holdRect2.width << 8;
            int hh2 = holdRect2.height << 8;
            if (canMoveTo(tankX + hw2 / 2, tankY + hh2 / 2 + 10) == 1) {
                playerX = tankX + hw2 / 2;
                playerY = tankY + hh2 / 2 + 10;
            }
            // The offset of 10 is in fixed-point units, a small fraction of a pixel.
            if (canMoveTo(tankX + hw2 / 2, tankY - 10) == 1) {
                playerX = tankX + hw2 / 2;
                playerY = tankY - 10;
            }
            return false;
        }

        // Picking up frees the dead enemy's slot; only the pound key does this, since firing is
        // false there.
        if (!carryingBody && !firing) {
            Rect objBox = new Rect();
            for (int i = 0; i != 25; i++) {
                int base = 22 * i;
                int t = objectData[base];
                if (t != 0 && t != 2 && !isAlive(base)) {
                    objBox.x = objectData[base + 13];
                    objBox.y = objectData[base + 14];
                    objBox.width = objectData[base + 15];
                    objBox.height = objectData[base + 16];
                    if (playerRect.intersects(objBox)) {
                        carryingBody = true;
                        objectData[base] = 0;
                        return false;
                    }
                }
            }
        }

        // Dropping respawns the body as a new type 1 slot in state 4 at the player's position; the
        // route arguments are not used while it stays dead.
        if (carryingBody && !firing) {
            carryingBody = false;
            // If all object slots are taken the body is not placed again.
            spawnEnemy(1, 1, 0, 160, 90, 4, playerX, playerY);
            return false;
        }

        // Nothing applied, so the caller may fire.
        return true;
    }

    /**
     * Calls every live, visible, non-type-2 enemy within callRangeSq of the given one, in any
     * direction, into the chase state.
     */
    final void alertNearby(int index) {
        int ownerX = objectData[index + 11];
        int ownerY = objectData[index + 12];
        Rect viewport = new Rect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i != 25; i++) {
            int base = 22 * i;
            int t = objectData[base];
            if (t != 0 && base != index && t != 2) {
                int axX = objectData[base + 11];
                int axY = objectData[base + 12];
                if (viewport.contains(axX, axY) && isAlive(base) && (ownerX - axX) * (ownerX - axX) + (ownerY - axY) * (ownerY - axY) < callRangeSq) {
                    objectData[base + 1] = 1;
                    objectData[base + 19] = (int) gameTime;
                    objectData[base + 20] = 0;
                    objectData[base + 2] = 1;
                }
            }
        }
    }

    /**
     * Cycles mode 0 to 1, then to 2 if a key is held or 4 if the bomb is held, else back to 0;
     * both 2 and 4 return to 0. Carrying a body or driving blocks it.
     */
    final void cycleMode() {
        if (!carryingBody && !inTank) {
            needsRedraw = true;
            if (playerMode == 0) {
                playerMode = 1;
                return;
            }
            // The bunker key is checked first, then the bomb, then the hangar key, so only one
            // extra mode is offered at a time.
            if (playerMode == 1) {
                if (bunkerKeyTaken) {
                    playerMode = 2;
                    return;
                }
                if (hasBomb) {
                    playerMode = 4;
                    return;
                }
                if (hangarKeyTaken) {
                    playerMode = 2;
                    return;
                }
                playerMode = 0;
                return;
            }
            if (playerMode == 2) {
                playerMode = 0;
                return;
            }
            if (playerMode == 4) {
                playerMode = 0;
                return;
            }
        }
    }

    /**
     * Stores a pickup in the highest free of 14 slots: kind, fixed-point x and y, then four rect
     * fields that drawPickups fills.
     */
    private final void spawnPickup(int worldX, int worldY, int kind) {
        for (int offset = 13; offset >= 0; offset--) {
            int base = offset * 7;
            if (pickupData[base] == 0) {
                pickupData[base] = kind;
                pickupData[base + 1] = worldX;
                pickupData[base + 2] = worldY;
                return;
            }
        }
    }

    /**
     * Draws each pickup centred on its position when near the view and stores its screen rect for
     * collectItems.
     */
    private final void drawPickups(Graphics g) {
        Rect sprite = null;
        for (int cnt = 13; cnt >= 0; cnt--) {
            int base = cnt * 7;
            int effectVal = pickupData[base];
            if (effectVal != 0) {
                if (effectVal == 1) {
                    sprite = gameSprites[72];
                }
                if (effectVal == 3) {
                    sprite = gameSprites[73];
                }
                int px = pickupData[base + 1] - cameraX >> 8;
                int py = pickupData[base + 2] - cameraY >> 8;
                // Pickups up to 30 pixels past the top or left edge are still drawn.
                if (px >= -30 && px <= screenWidth && py >= -30 && py <= screenHeight) {
                    renderer.drawRegion(g, spriteSheet, px - (sprite.width >> 1), py - (sprite.height >> 1), sprite.x, sprite.y, sprite.width, sprite.height);
                }
                // The rect is stored whether or not it was drawn.
                pickupData[base + 3] = px - (sprite.width >> 1);
                pickupData[base + 4] = py - (sprite.height >> 1);
                pickupData[base + 5] = sprite.width;
                pickupData[base + 6] = sprite.height;
            }
        }
    }

    /**
     * Puts the player in the middle of the play area, stops the camera follow on both axes and
     * runs one movement, camera and object update so positions agree at once.
     */
    final void centerCamera() {
        // Sets screenHeight to the play-area height as a side effect.
        screenHeight = hudHeight;
        cameraX = playerX - (screenWidth / 2 << 8);
        cameraY = playerY - (hudHeight / 2 << 8);
        dirY = 14;
        dirX = 14;
        accelX = 0;
        accelY = 0;
        velocityX = 0;
        velocityY = 0;
        lastTick = 0;
        // Order matters: the player moves, the camera follows, then enemy screen positions use the
        // new camera.
        updateMovement();
        updateCamera();
        updateObjects();
    }

    /**
     * Tests whether a screen point lies in the player's facing quadrant within detectRangeSq and,
     * if so, draws a shot tracer to it; objectives use this in place of fire.
     */
    final boolean shootAt(int x, int y) {
        boolean inSight = false;
        int dx = x - playerScreenX;
        int dy = y - playerScreenY;
        // Example: a point 90 pixels away gives 8100, over 7744, so it is out of range.
        if (dx * dx + dy * dy > detectRangeSq) {
            return false;
        }
        int offset = 0;
        if ((moveDirection == 1 || moveDirection == 13) && dy < 0 && Math.abs(dx) < Math.abs(dy)) {
            offset = shotDyS;
            inSight = true;
        }
        if ((moveDirection == 4 || moveDirection == 12) && dx > 0 && Math.abs(dx) > Math.abs(dy)) {
            offset = shotDxE;
            inSight = true;
        }
        if ((moveDirection == 2 || moveDirection == 14) && dy > 0 && Math.abs(dx) < Math.abs(dy)) {
            offset = shotDyS;
            inSight = true;
        }
        if ((moveDirection == 3 || moveDirection == 11) && dx < 0 && Math.abs(dx) > Math.abs(dy)) {
            offset = shotDxW;
            inSight = true;
        }
        if (inSight) {
            addTracer(1, playerScreenX + offset, playerScreenY + muzzleY, x, y);
        }
        return inSight;
    }

    /**
     * Runs the per-level objective actions at the player's position and returns true when one
     * consumed the key press.
     */
    final boolean checkTriggers() {
        if (levelIndex == 0 && !carryingBody) {
            // Shooting at the generator ends level 0.
            if (shootAt(generatorX - (cameraX >> 8), generatorY - (cameraY >> 8)) && missionDoneTime == -1L) {
                missionDoneTime = gameTime;
                return true;
            }
            return false;
        }

        if (levelIndex == 1) {
            // While the officer lives, a press either shoots them or does nothing else here; key
            // and bunker checks wait until they are dead.
            if (!carryingBody && bunkerOfficerAlive) {
                int hitX = bunkerOfficerX + bunkerOfficerHitX - (cameraX >> 8);
                int hitY = bunkerOfficerY + bunkerOfficerHitY - (cameraY >> 8);
                if (shootAt(hitX, hitY)) {
                    addDebris(hitX, hitY, 12, 12, 3, 11);
                    bunkerOfficerAlive = false;
                    return true;
                }
                return false;
            }
            // Standing on the body takes the key, switches to mode 2 and shows a message.
            if (!carryingBody && !bunkerOfficerAlive && !bunkerKeyTaken) {
                int tx = bunkerOfficerX - (cameraX >> 8);
                int ty = bunkerOfficerY - (cameraY >> 8);
                Rect body = gameSprites[50];
                if (new Rect(tx, ty, body.width, body.height).contains(playerScreenX, playerScreenY)) {
                    playerMode = 2;
                    needsRedraw = true;
                    bunkerKeyTaken = true;
                    messageText = keyFoundText;
                    messageTime = gameTime;
                    return true;
                }
            }
            // In mode 2 inside the bunker rect the 10 second countdown starts; it does not consume
            // the press.
            if (!carryingBody && bunkerKeyTaken) {
                if (playerMode == 2 && missionDoneTime == -1L && new Rect(bunkerRect.x - (cameraX >> 8), bunkerRect.y - (cameraY >> 8), bunkerRect.width, bunkerRect.height).contains(playerScreenX, playerScreenY)
                        && bunkerTimer == -1L) {
                    bunkerTimer = gameTime;
                }
            }
            // Inside the bunker without mode 2 a message asks for the key.
            if (!carryingBody) {
                if (playerMode != 2 && missionDoneTime == -1L && new Rect(bunkerRect.x - (cameraX >> 8), bunkerRect.y - (cameraY >> 8), bunkerRect.width, bunkerRect.height).contains(playerScreenX, playerScreenY)
                        && bunkerTimer == -1L) {
                    messageText = keyNeededText;
                    messageTime = gameTime;
                }
            }
        }

        // In mode 4 inside the drop zone the bomb is planted and mode goes back to 0; this does
        // not return true, so key 5 then fires a mode 0 shot.
        if (levelIndex == 3 && new Rect(targetRect.x - (cameraX >> 8), targetRect.y - (cameraY >> 8), targetRect.width, targetRect.height).contains(playerScreenX, playerScreenY) && targetTimer == -1L && hasBomb) {
            if (playerMode == 4) {
                targetTimer = gameTime;
                hasBomb = false;
                playerMode = 0;
                needsRedraw = true;
            }
        }

        // Level 4 repeats the level 1 sequence with the hangar officer and rect.
        if (levelIndex == 4) {
            if (!carryingBody && hangarOfficerAlive) {
                int hitX = hangarOfficerX + hangarOfficerHitX - (cameraX >> 8);
                int hitY = hangarOfficerY + hangarOfficerHitY - (cameraY >> 8);
                if (shootAt(hitX, hitY)) {
                    addDebris(hitX, hitY, 12, 12, 3, 11);
                    hangarOfficerAlive = false;
                    return true;
                }
                return false;
            }
            if (!carryingBody && !hangarOfficerAlive && !hangarKeyTaken) {
                int tx = hangarOfficerX - (cameraX >> 8);
                int ty = hangarOfficerY - (cameraY >> 8);
                Rect body = gameSprites[50];
                if (new Rect(tx, ty, body.width, body.height).contains(playerScreenX, playerScreenY)) {
                    playerMode = 2;
                    needsRedraw = true;
                    hangarKeyTaken = true;
                    messageText = keyFoundText;
                    messageTime = gameTime;
                    return true;
                }
            }
            if (!carryingBody && hangarKeyTaken) {
                if (playerMode == 2 && missionDoneTime == -1L && new Rect(hangarRect.x - (cameraX >> 8), hangarRect.y - (cameraY >> 8), hangarRect.width, hangarRect.height).contains(playerScreenX, playerScreenY)
                        && hangarTimer == -1L) {
                    hangarTimer = gameTime;
                }
            }
            if (!carryingBody) {
                if (playerMode != 2 && missionDoneTime == -1L && new Rect(hangarRect.x - (cameraX >> 8), hangarRect.y - (cameraY >> 8), hangarRect.width, hangarRect.height).contains(playerScreenX, playerScreenY)
                        && hangarTimer == -1L) {
                    messageText = keyNeededText;
                    messageTime = gameTime;
                }
            }
        }

        return false;
    }

    /**
     * Picks up any pickup near the view whose last drawn rect overlaps the player's last drawn
     * rect, applying it and freeing its slot.
     */
    final void collectItems() {
        Rect pick = new Rect();
        for (int slot = 13; slot >= 0; slot--) {
            int base = slot * 7;
            int val = pickupData[base];
            if (val != 0) {
                int sx = pickupData[base + 1] - cameraX >> 8;
                int sy = pickupData[base + 2] - cameraY >> 8;
                // Same view bounds as drawPickups, so only rects refreshed by drawing are tested.
                if (sx >= -30 && sx <= screenWidth && sy >= -30 && sy <= screenHeight) {
                    pick.set(pickupData[base + 3], pickupData[base + 4], pickupData[base + 5], pickupData[base + 6]);
                    if (pick.intersects(playerRect)) {
                        if (val == 1) {
                            // Health is capped at 100, so 85 becomes 100; ammo gains 5 and is
                            // capped at 10.
                            health += 30;
                            health = renderer.clamp(health, 0, 100);
                        }
                        if (val == 3) {
                            ammo += 5;
                            ammo = renderer.clamp(ammo, 0, 10);
                        }
                        pickupData[base] = 0;
                    }
                }
            }
        }
    }
}
