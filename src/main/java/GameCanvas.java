import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all game state is static, so every GameCanvas instance reads and writes one shared set of
 * values.
 */
public final class GameCanvas extends Canvas implements Constants, Runnable {
    public static Sprite2 currentBattleZone;
    private static int previousState;
    public static int currentState;
    private static int queuedState;
    private static boolean stateChanging;
    private static boolean initialFrame;
    public static int frameCounter;
    private static int frameTicks;
    private static boolean needsRedraw;
    private static int loadType;
    private static int loadProgress;
    private static int loadStepCount;
    public static int loadingMode;
    public static int nextScreen;
    private static boolean loadDone;
    private static boolean showLoadingBar;
    private static String statusText;
    private static int[][] levelData;
    private static int currentMapId;
    private static int leftMenuItem;
    private static int rightMenuItem;
    private static boolean cursorVisible;
    private static int[] savedSelection;
    private static int[] savedScroll;
    private static int[] menuItems;
    private static int menuAnimSet;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleRows;
    private static int menuState;
    private static int scrollDelta;
    private static int offsetY;
    private static boolean atTop;
    private static boolean atBottom;
    /**
     * final fixes only the array reference; callers can still overwrite the entries of this public
     * array.
     */
    public static final int[] levelCodes;
    private static int[] titleTextIds;
    private static int[] levelTextTables;
    private static int[] descriptionTextIds;
    private static int[] validSaveTypes;
    private static boolean dialogOpen;
    private static boolean dialogAnswered;
    private static int dialogType;
    private static int dialogId;
    private static String dialogText;
    private static int dialogChoice;
    private static boolean dialogCancelable;
    private static int dialogInitialChoice;
    private static int[] menuArgs;
    public static int savingPointId;
    private static int effectCounter;
    private static int[] preloadedSounds;
    private static int[] blockedIds;
    private static int iCinematicsCount;
    private static short[] cinematicIds;
    private static byte[] cinematicTrackCounts;
    private static int trackCount;
    private static short[] sTrackOffsetBuff;
    private static byte[] scriptData;
    private static boolean[] trackRunning;
    private static int[] iTrackFrameCounter;
    private static byte[] trackTypes;
    private static byte[] trackFlags;
    private static int[] iResumePoint;
    private static int[] iByteCodeIP;
    private static int[] iByteCodeTop;
    private static int[] iTrackDeltaX;
    private static int[] iTrackDeltaY;
    private static Sprite2[] trackActors;
    private static Sprite2[] trackSprites;
    private static int iActiveTracksCount;
    private static int iActiveFirstTrackID;
    private static boolean cinematicSkippable;
    private static int cinematicIndex;
    private static Sprite2 followTarget;
    private static Sprite2 sprCinematicActor;
    static boolean viewUpdated;
    private static int cinematicStep;
    /**
     * Unlike most state in this class, this is an instance field, so it is not shared across
     * GameCanvas objects. The same holds for charMap, aboutPage and lastFrameTime.
     */
    private long saveTime;
    public static int repaintFlags;
    private static int cinematicStartCount;
    private static int lastMp;
    private static int savingFrames;
    private static int dialogTarget;
    static int lastFacing;
    static int smoothedX;
    static int cameraLagTimer;
    static int level;
    private static boolean cameraLagging;
    static boolean cameraEnabled;
    static int money;
    static int experience;
    private static int animationFrame;
    private static int[] unlockAllKeys;
    private static int[] invincibleKeys;
    private static int[] flyCheatKeys;
    private static int[] skipLevelKeys;
    private static int unlockAllPos;
    private static int invinciblePos;
    private static int flyCheatPos;
    private static int skipLevelPos;
    public static boolean invincible;
    public static boolean flyCheat;
    private static boolean unlockAllCheat;
    private static int[] animFrame;
    private static int[][] spriteFlagTable;
    private static int splashFrame;
    private short[] charMap;
    private static boolean soundAsked;
    private static boolean gameOver;
    private static int unlockedLevels;
    private static boolean fromPauseMenu;
    private static int linkItemY;
    private static boolean hasSave;
    private static boolean returnToMenu;
    private static boolean urlSupported;
    private int aboutPage;
    private static int overlayTimer;
    private static boolean newGame;
    private static boolean leavingAbout;
    private static boolean specialMode;
    private static boolean secondNotice;
    private static boolean unlockNotice;
    private static int halfViewWidth;
    private static int halfViewHeight;
    private static int deathCount;
    public static int[] stats;
    private static int elapsedTicks;
    private static String timeText;
    private static int totalScore;
    private static boolean showAboutOnStart;
    private static int selectedOption;
    private static boolean pauseTriggered;
    private static int pageIndex;
    private static int fadeStep;
    private static boolean loading;
    private static boolean menuOpen;
    private static byte gameMode;
    public static boolean gamePaused;
    public static int currentBattleZoneId;
    public static int cameraY;
    public static int cameraY2;
    public static int menuItemCount;
    public static boolean scrollUnlocked;
    public static int viewY;
    private static int endingTimer;
    private static Image[] bannerImages;
    public static Sprite[] uiSprites;
    private static Sprite tilesetSprite;
    private static byte[] tileFlags;
    private static Engine animator;
    private static Engine overlayAnim;
    public static Engine activeEntity;
    public static boolean isFlipped;
    public static boolean controlTaken;
    public static boolean webDrawEnabled;
    public static boolean refreshRequested;
    public static boolean inputDisabled;
    public static Sprite2 webDrawTarget;
    public static int ambientTimer;
    public static int score;
    public static Sprite2[] activeObjects;
    private static String messageText;
    public static int aboutLineHeight;
    public static int alphaLevel;
    private static int comboCount;
    public static int menuOffset;
    public static int savedScore;
    public static int gems;
    public static int keys;
    private static int bonusTimer;
    private static boolean selectHeld;
    public static Sprite2 selectedObject;
    public static Sprite2 dropSprite;
    static boolean dialogSkipped;
    private static boolean dropped;
    private static String[] levelPackFiles;
    private static String[] mmapPaths;
    private static int[] mmapCounts;
    private static int[] tilesetChunks;
    private static String[] tilesetPackFiles;
    public static int maxX;
    static short[][] shortTables;
    static boolean loaded;
    static int minX;
    static int tickAccumulator;
    public static int gameplayMode;
    public static int previousGameplayMode;
    public static int viewHeight;
    private static boolean restartMusic;
    public static boolean fullScreen;
    private static boolean needsLayout;
    public static int currentLevel;
    public static Sprite2 cameraObject;
    public static Sprite2 player;
    public static int screenWidth;
    public static int screenHeight;
    public static int buttonSize;
    public static byte[] saveData;
    private static boolean conditionFlag;
    private static boolean conditionMode;
    static int conditionValue1;
    private static int conditionValue2;
    // Script variables that are not saved (events 104/105 mode 5 and 119), indexed as the save
    // bytes are, so there are as many.
    private static int[] tempValues;
    public static Engine effectWidget;
    private static int dialogFirstLine;
    private static int pagedTextEnd;
    public static String pagedText;
    public static short[] dialogMetrics;
    public static short[] laidOutLines;
    private static int dialogLinesPerPage;
    static int scrollState;
    static int transitionDuration;
    static int pendingEffect;
    static short shortValue;
    static int sceneIndex;
    private static int spawnIndex;
    static boolean cursorVisible2;
    static Sprite2 spawnSprite;
    static int spawnCount;
    public static Engine gameWidget;
    static int[] pairParams;
    private static boolean bonusActive;
    private static boolean targetReleased;
    private static Engine loadingAnimator;
    private static int targetDelay;
    private static int[] platformIds;
    private static short[] queueTimes;
    static int fadeRateSetting;
    static int tickCount;
    private static int particleTimer;
    private static int particleColor;
    private static String scrollText;
    private static int scrollTextY;
    /**
     * Starts as null, as do backGraphics, bufferImage and bufferGraphics. Drawing through any of
     * them before it is assigned throws NullPointerException.
     */
    public static Graphics graphics = null;
    private static Graphics backGraphics = null;
    static boolean canvasHidden;
    private static int frameState;
    private static long lastTime;
    private static boolean forceRedraw;
    /**
     * The starting size is 128 by 160 pixels.
     */
    private static int canvasWidth = 128;
    private static int canvasHeight = 160;
    private static Display display;
    private static boolean notRunning;
    private static MIDlet midlet;
    private static int frameDelay = 83;
    private long lastFrameTime;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean useBuffer = true;
    static int frameDelta;
    private static long previousTime;
    private static int accumulatedTime;
    private static int frameCount;
    private static GameCanvas instance;
    private static int pressedThisFrame;
    private static int releasedThisFrame;
    private static int heldThisFrame;
    private static int heldKeys;
    private static int nextPressed;
    private static int nextReleased;
    private static int inputLockTimer = -9999;
    private static int cachedFont;
    private static Hashtable keyMap;
    private static Hashtable defaultKeyMap;
    /**
     * 1.0 in this fixed-point scale is 256, matching fixedUnit below.
     */
    private static int fixedScale = 256;
    private static Random random;
    private static int[] sineTable;
    private static int[] sqrtTable;
    private static int[] arcTable;
    private static int fixedUnit = 256;
    /**
     * These run during class initialisation in declaration order, so degreesToAngle only sees
     * fields declared above this line. fixedPi further down still holds 0 at this point.
     */
    private static int quarterTurn = degreesToAngle(90);
    private static int halfTurn = degreesToAngle(180);
    private static int threeQuarterTurn = degreesToAngle(270);
    private static int fullTurn = degreesToAngle(360);
    // pi in 8-bit fixed point
    private static int fixedPi = 804;
    /**
     * This is final but not a compile-time constant, because divideFixed runs at class load. Any
     * code reached before this line reads it as 0.
     */
    private static final int anglePerDegree = divideFixed(256, 360);
    private static String resourceName;
    private static InputStream resStream;
    private static int readCount;
    private static short totalBlocks;
    private static int[] block_offsets;
    private static short num_chunks;
    private static short[] chunk_starts;
    private static int current_chunk;
    static int chunkType;
    private static boolean blockCompressed;
    private static byte[] auxBuffer;
    private static byte[][] sections;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long rangeSize;
    private static long rcCode;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probabilityModel;
    private static int valueBytesRead = 0;
    private static int stringCount;
    private static String charsetName = "UTF-8";
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static RecordStore recordStore;
    private static int colorValue;
    private static int[] colorBuffer;
    private static boolean recordOpen = false;
    private static int tintColor = 0;
    private static int[][] tintCache = null;
    private static Image tintImage = null;
    private static Graphics tintGraphics = null;
    private static int tintX = 0;
    private static int tintY = 0;

    private static Engine menuEngine;
    static boolean showOverlay;
    private static boolean inPaint;
    static boolean flagR;
    private static int letterboxPhase;
    private static int letterboxStep;
    private static int lastHp;
    private static boolean redrawPending;
    private static int fadeCounter;
    static int lastTargetAnim;
    private static boolean linkItemSelected;
    private static int collectedCount;
    private static int bonusCount;
    private static boolean screenCached;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /** The action codes of isActionKey; each holds bits of its own. */
    private static final int[] CONTROL_CODES = {1028, 2304, 4112, 8256, 2, 8, 128, 512};

    static {
        currentBattleZone = null;
        needsRedraw = true;
        statusText = "";
        // Both rows hold eleven values, so a column index from 0 to 10 is valid in either row.
        levelData = new int[][]{{11, 0, 116, 247, 1, 0, 0, 663, 70, 176, 1265},
                {319, 350, 48, 550, 1168, 117, 0, 474, 26, 100, 222}};
        // -1 is not a valid array index, so these start distinct from entry 0.
        currentMapId = -1;
        leftMenuItem = -1;
        rightMenuItem = -1;
        cursorVisible = false;
        // These start zero-filled. Valid indexes are 0 to 12 here and in savedScroll, and 0 to 29
        // in menuItems.
        savedSelection = new int[13];
        savedScroll = new int[13];
        menuItems = new int[30];
        tempValues = new int[46];
        scrollDelta = 0;
        offsetY = 0;
        atTop = true;
        atBottom = true;
        // These four arrays are parallel, with seven entries each indexed by slot, so they must
        // stay the same length. Each entry is the slot index plus a fixed offset: slot 3 maps to
        // title text 42, text table 5 and description text 68.
        levelCodes = new int[]{0, 1, 2, 3, 4, 5, 6};
        titleTextIds = new int[]{39, 40, 41, 42, 43, 44, 45};
        levelTextTables = new int[]{2, 3, 4, 5, 6, 7, 8};
        descriptionTextIds = new int[]{65, 66, 67, 68, 69, 70, 71};
        validSaveTypes = new int[]{0};
        dialogOpen = false;
        dialogAnswered = false;
        String[] texts = TextTable.lines;
        savingPointId = -1;
        effectCounter = 0;
        preloadedSounds = new int[]{21, 22};
        blockedIds = new int[]{0};
        // Creating a Dialogue here, like reading TextTable.lines above, may initialise that class
        // in the middle of GameCanvas initialisation. If that code reads GameCanvas fields,
        // anything assigned after this point is still at its default.
        new Dialogue();
        cinematicSkippable = false;
        cinematicStep = 0;
        repaintFlags = 16;
        cinematicStartCount = 0;
        lastMp = 0;
        savingFrames = 0;
        dialogTarget = -1;
        lastFacing = 0;
        cameraLagging = false;
        cameraEnabled = false;
        animationFrame = 0;
        // The four layouts share their first six entries and differ only in the last one: 7, 9, 13
        // and 15.
        unlockAllKeys = new int[]{16, 17, 7, 9, 15, 13, 7};
        invincibleKeys = new int[]{16, 17, 7, 9, 15, 13, 9};
        flyCheatKeys = new int[]{16, 17, 7, 9, 15, 13, 13};
        skipLevelKeys = new int[]{16, 17, 7, 9, 15, 13, 15};
        invincible = false;
        flyCheat = false;
        unlockAllCheat = false;
        animFrame = new int[]{1, 1, 1};
        // There are twenty-nine rows of four values, sorted by first then second column with no
        // pair repeated. The third column is 0 in every row and the fourth is 0 or 1.
        spriteFlagTable = new int[][]{{0, 0, 0, 0}, {0, 1, 0, 1}, {0, 2, 0, 1}, {0, 3, 0, 1}, {0, 4, 0, 0}, {1, 0, 0, 1},
                {1, 1, 0, 1}, {1, 4, 0, 0}, {1, 8, 0, 0}, {1, 10, 0, 1}, {3, 0, 0, 0}, {4, 0, 0, 0}, {5, 0, 0, 0},
                {6, 0, 0, 0}, {7, 0, 0, 0}, {7, 1, 0, 0}, {7, 11, 0, 0}, {7, 14, 0, 1}, {7, 15, 0, 0}, {7, 16, 0, 0},
                {7, 18, 0, 0}, {7, 29, 0, 0}, {7, 32, 0, 0}, {7, 35, 0, 0}, {7, 43, 0, 1}, {7, 44, 0, 0}, {8, 0, 0, 0},
                {9, 1, 0, 0}, {11, 1, 0, 0}};
        splashFrame = 0;
        soundAsked = false;
        gameOver = false;
        unlockedLevels = -1;
        fromPauseMenu = false;
        linkItemY = -1;
        hasSave = false;
        returnToMenu = false;
        urlSupported = false;
        overlayTimer = 0;
        newGame = false;
        leavingAbout = false;
        specialMode = false;
        secondNotice = false;
        unlockNotice = false;
        halfViewWidth = 0;
        halfViewHeight = 0;
        deathCount = 0;
        stats = new int[6];
        elapsedTicks = 0;
        timeText = "";
        totalScore = 0;
        showAboutOnStart = false;
        selectedOption = 0;
        pauseTriggered = false;
        fadeStep = 0;
        menuOpen = false;
        gameMode = 0;
        cameraY2 = -1;
        tileFlags = null;
        ambientTimer = 50;
        score = 0;
        savedScore = 0;
        bonusTimer = 0;
        selectedObject = null;
        dialogSkipped = false;
        dropped = false;
        // There are seven levels: levelPackFiles, tilesetChunks and tilesetPackFiles are parallel by
        // level index and must stay the same length. Each name starts with '/', so it is an absolute
        // resource path.
        levelPackFiles = new String[]{"/17", "/18", "/19", "/20", "/21", "/22", "/23"};
        // This is parallel with mmapCounts, so "/15" pairs with 1 and "/16" pairs with 8.
        mmapPaths = new String[]{"/15", "/16"};
        mmapCounts = new int[]{1, 8};
        tilesetChunks = new int[]{0, 0, 0, 0, 0, 0, 0};
        // Tile files can be shared: levels 0 and 1 both use "/7", levels 3 and 5 use "/9", and
        // levels 4 and 6 use "/10".
        tilesetPackFiles = new String[]{"/7", "/7", "/8", "/9", "/10", "/9", "/10"};
        restartMusic = false;
        fullScreen = false;
        needsLayout = false;
        currentLevel = 0;
        pagedText = null;
        // Fixed capacity of 100 entries; nothing here grows the buffer.
        dialogMetrics = new short[100];
        laidOutLines = null;
        pendingEffect = -50000;
        sceneIndex = 10;
        spawnIndex = -1;
        spawnSprite = null;
        gameWidget = null;
        pairParams = new int[2];
        loadingAnimator = null;
        platformIds = null;
        fadeRateSetting = 0;
        tickCount = 0;
        particleTimer = 0;
        particleColor = 0;
        scrollText = "";
        scrollTextY = 0;
    }

    /**
     * Queues a switch to the given state: at the end of the frame the current state leaves and
     * this one becomes current. Nothing in this method clears stateChanging again.
     */
    public static void queueState(int state) {
        queuedState = state;
        stateChanging = true;
    }

    // Runs one phase of the current state: 0 enter, 1 update, 2 paint, 3 leave.
    private void updateState(int phase) {
        // Besides phases 0 to 3, state 28 also takes phase 4 to hide its menu and phase 5 to show
        // it again; other states ignore those two.
        switch (currentState) {
            case 1:
                {
                    if (phase == 0) {
                        uiSprites = new Sprite[16];
                        bannerImages = new Image[2];
                        // currentMapId stays at 0 only while the pack is open and goes back to -1
                        // after closeStream; every load block in this method keeps that pairing.
                        loadResource("/4");
                        currentMapId = 0;
                        uiSprites[0] = loadSprite(0, 1, true, true);
                        closeStream();
                        currentMapId = -1;
                        Sprite.setCacheMode(5);
                        loadRecords();
                    }
                    if (phase == 1) {
                        // State 1 only loads and does not wait, so it hands over to the splash on
                        // its first update.
                        queueState(2);
                    }
                    if (phase == 2) {
                        if (forceRedraw || needsRedraw) {
                            drawSplash();
                            needsRedraw = false;
                        }
                        // Sprites 4 and 7 load lazily on the first paint. The splash paints sprite
                        // 4 from frame 52 on and the loading bar uses sprite 7, so both must exist
                        // before state 1 is left.
                        if (uiSprites[4] == null) {
                            loadResource("/4");
                            currentMapId = 0;
                            uiSprites[4] = loadSprite(4, 1, true, true);
                            uiSprites[7] = loadSprite(3, 1, false, false);
                            uiSprites[7].setModuleMode(2);
                            closeStream();
                            currentMapId = -1;
                        }
                    }
                    return;
                }
            case 2:
                {
                    if (phase == 0) {
                        frameTicks = 0;
                        splashFrame = 0;
                        initSettings();
                    }
                    if (phase == 1) {
                        // splashFrame counts update calls, so the splash lasts at least 89
                        // updates; it moves on only once flushPendingCommand returns false.
                        if (++splashFrame > 88 && !flushPendingCommand()) {
                            queueState(3);
                        }
                        if (splashFrame == 1) {
                            loadText();
                        } else if (splashFrame == 53) {
                            loadResource("/2");
                            currentMapId = 11;
                            charMap = (short[]) readObject(0);
                            uiSprites[3] = loadSprite(1, 7, false, false);
                            uiSprites[3].setModuleMode(2);
                            // The char map is handed to the font and then cleared from this
                            // canvas, so the canvas keeps no reference to it.
                            uiSprites[3].setCharMap(charMap);
                            uiSprites[3].setCharSpacing(3);
                            uiSprites[3].setLineSpacing(2);
                            charMap = null;
                            closeStream();
                            currentMapId = -1;
                            loadResource("/5");
                            uiSprites[5] = loadSprite(1, 1, false, false);
                            uiSprites[5].setModuleMode(2);
                            // The transition player sits at the screen centre of a 128x160
                            // display; every later animator.setAnimation call needs this object, so
                            // no menu may be reached before frame 53.
                            animator = new Engine(uiSprites[5], 64, 80);
                            closeStream();
                            System.gc();
                        }
                    }
                    if (phase == 2) {
                        // Before frame 52 the splash paints only on a full redraw. From frame 52
                        // on, the screen becomes white and the logo frame is drawn at the centre.
                        if (splashFrame < 52) {
                            if (forceRedraw) {
                                drawSplash();
                            }
                        } else if (splashFrame >= 52 && (forceRedraw || needsRedraw)) {
                            graphics.setColor(16777215);
                            fillRect(0, 0, 128, 160);
                            uiSprites[4].paintFrame(graphics, 0, 64, 80, 0);
                            needsRedraw = false;
                        }
                    }
                    if (phase == 3) {
                        // The splash images and sprites 0 and 4 are not needed after the splash
                        // and are dropped to free heap.
                        bannerImages[0] = null;
                        bannerImages[1] = null;
                        uiSprites[4] = null;
                        uiSprites[0] = null;
                    }
                    return;
                }
            case 3:
                {
                    if (phase == 0) {
                        // On first run the sound question comes up before anything else; on later
                        // runs the answer is already known and music starts if enabled.
                        if (!soundAsked) {
                            setSoftKeys(-1, -1, false);
                            menuState = 2;
                            openDialog(10, 1, false);
                            dialogOpen = true;
                        } else if (isSoundEnabled()) {
                            playSound(0, 0, false);
                        }
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 10) {
                                // Answer 1 turns on both sound and vibration; any other answer
                                // leaves them as they were. Either way a type-0 loading screen
                                // runs and then returns to this state.
                                if (dialogChoice == 1) {
                                    setMusicEnabled(true);
                                    setSoundEnabled(true);
                                }
                                nextScreen = 3;
                                loadingMode = 0;
                                queueState(4);
                            }
                        }
                        int key;
                        // Keys 5 and 11 (confirm) leave the title for the main menu.
                        if ((key = highestReleased()) == 5 || key == 11) {
                            queueState(6);
                        }
                    }
                    // With no dialog open this state repaints every frame, because the prompt
                    // below blinks.
                    if (phase == 2 && (needsRedraw || forceRedraw || !dialogOpen)) {
                        graphics.setColor(0);
                        fillRect(0, 0, 128, 160);
                        drawMenuBackground();
                        // Blinking "press a key" prompt
                        if (!dialogOpen && frameCounter % 8 < 4 && soundAsked) {
                            int oldPalette = uiSprites[3].getPalette();
                            uiSprites[3].setPalette(1);
                            uiSprites[3].drawWrapped(graphics, getString(20), uiSprites[3].layoutLines(getString(20), 118), 64, 135, 0, 3, 3);
                            uiSprites[3].setPalette(oldPalette);
                        }
                        needsRedraw = false;
                    }
                    return;
                }
            case 4:
                {
                    if (phase == 0) {
                        Sprite2.current = null;
                        setSoftKeys(-1, -1, false);
                        int mode = loadingMode;
                        loadDone = false;
                        loadProgress = 0;
                        loadType = mode;
                        needsRedraw = true;
                        // loadStepCount is the denominator of the progress bar. Type 1 (chapter load)
                        // has 62 steps, type 0 has 10, type 2 has 5, and types 5 and 6 have 4.
                        // Other types keep the previous value.
                        switch (loadType) {
                            case 0:
                                loadStepCount = 10;
                                break;
                            case 1:
                                unloadMenuSprites();
                                uiSprites[13] = null;
                                loadStepCount = 62;
                                break;
                            case 2:
                                // Type 2 clears save byte 36 and writes the save before loading
                                // begins.
                                saveData[36] = 0;
                                writeSave();
                                loadStepCount = 5;
                                break;
                            case 5:
                                loadStepCount = 4;
                                break;
                            case 6:
                                loadStepCount = 4;
                                break;
                            default:
                                break;
                        }
                        showLoadingBar = true;
                        SoundManager.stopAll();
                        uiSprites[3].setPalette(0);
                        // Chapter loads show the chapter's description. It is wrapped to 118 px
                        // here so the paint phase can draw it every frame.
                        if (loadingMode == 1 || loadType == 1 || loadingMode == 3) {
                            dispatchEvent(121, 1, -1, -1, -1);
                            uiSprites[3].layoutLines(getString(descriptionTextIds[indexOfId(currentLevel)]), 118);
                        }
                        if (uiSprites[7] == null) {
                            loadResource("/4");
                            currentMapId = 0;
                            uiSprites[7] = loadSprite(3, 1, false, false);
                            uiSprites[7].setModuleMode(2);
                            closeStream();
                            currentMapId = -1;
                        }
                        if (uiSprites[3] != null) {
                            uiSprites[3].setLineSpacing(3);
                        }
                        needsRedraw = true;
                    }
                    if (phase == 3) {
                        // On leave the save is written again and loadingMode goes back to 4, so a
                        // later state does not think a chapter load is still running.
                        writeSave();
                        loadingMode = 4;
                        if (uiSprites[3] != null) {
                            uiSprites[3].setLineSpacing(3);
                        }
                    }
                    if (phase == 1) {
                        loadNextStep();
                        int key;
                        // For chapter loads nothing below runs until key 5 or 11 is pressed. The
                        // player confirms the "press a key" prompt before completion is handled.
                        if ((loadingMode == 1 || loadType == 1) && (key = highestReleased()) != 5 && key != 11) {
                            return;
                        }
                        // Once loading is done, bit 0x10 of repaintFlags is set; a full redraw in
                        // progress postpones this by a frame.
                        if (loadDone && !forceRedraw) {
                            flushPendingCommand();
                            repaintFlags |= 0x10;
                        }
                    }
                    if (phase == 2) {
                        int oldPalette = uiSprites[3].getPalette();
                        uiSprites[3].setPalette(3);
                        setClipRect(0, 0, 128, 160);
                        if (needsRedraw || forceRedraw) {
                            graphics.setColor(0);
                            fillRect(0, 0, 128, 160);
                        }
                        // Plain loads draw only a full-width bar; chapter loads (mode or type 1 or
                        // 3) draw the title card with the chapter name and description.
                        if (loadingMode != 1 && loadType != 1 && loadingMode != 3 && loadType != 3) {
                            if (showLoadingBar && loadingMode != 3) {
                                new StringBuffer().append(" loading_Type ").append(loadingMode);
                                setClipRect(0, 0, 128, 160);
                                uiSprites[7].paintFrame(graphics, 5, 64, 130, 0);
                                // The bar fill is clipped to its share of the 128 px width. For
                                // example, 4 of 10 steps gives 128*4/10 = 51 px.
                                setClipRect(0, 130, 128 * loadProgress / loadStepCount, 30);
                                uiSprites[7].paintFrame(graphics, 6, 64, 130, 0);
                                setClipRect(0, 130, 128, 30);
                                drawText(3, 0, idToString(0), 64, 139, 3);
                                setClipRect(0, 0, 128, 160);
                            }
                        } else {
                            uiSprites[3].setCharSpacing(3);
                            uiSprites[7].paintFrame(graphics, 3, 64, 80, 0);
                            uiSprites[15].paintFrame(graphics, 3, 64, 80, 0);
                            uiSprites[3].drawString(graphics, getString(titleTextIds[indexOfId(currentLevel)]), 64, 12, 3);
                            drawText(getString(descriptionTextIds[indexOfId(currentLevel)]), 64, 75, 115, 118, 3);
                            if (!loadDone) {
                                setClipRect(0, 0, 128, 160);
                                uiSprites[7].paintFrame(graphics, 5, 64, 130, 0);
                                int progress = loadProgress;
                                // Types 2 and 3 always show an empty bar on the title card.
                                if (loadType == 2 || loadType == 3) {
                                    progress = 0;
                                }
                                // The title-card bar is 114 px wide starting at x = 7. For
                                // example, 31 of 62 steps gives 31*114/62 = 57 px.
                                setClipRect(7, 130, progress * 114 / loadStepCount, 30);
                                uiSprites[7].paintFrame(graphics, 6, 64, 130, 0);
                                setClipRect(0, 130, 128, 30);
                            }
                            if (loadDone) {
                                int promptPalette = uiSprites[3].getPalette();
                                uiSprites[3].setPalette(0);
                                // When loading is done, the prompt alternates every 2 frames
                                // between the text and a light box that covers it.
                                if (frameCounter % 4 >= 2) {
                                    graphics.setColor(16119799);
                                    graphics.fillRect(7, 123, 114, 23);
                                } else {
                                    uiSprites[3].drawWrapped(graphics, getString(20), uiSprites[3].layoutLines(getString(20), 118), 64, 135, 0, 3, 3);
                                }
                                uiSprites[3].setPalette(promptPalette);
                            } else if (!loadDone) {
                                drawText(3, 0, idToString(0), 64, 139, 3);
                            }
                            setClipRect(0, 0, 128, 160);
                        }
                        uiSprites[3].setPalette(oldPalette);
                        needsRedraw = false;
                    }
                    return;
                }
            case 6:
                {
                    if (phase == 0) {
                        // The main menu uses slot 0, so its selection is saved in
                        // savedSelection[0] on leave.
                        setItemList(0, 7, Constants.mainMenuRows, 5);
                        // Item 37 (extra menu) and item 98 (its secondary entry) are set according
                        // to what ExtraMenu reports as available.
                        if (!ExtraMenu.isAvailable()) {
                            removeItem(37, true);
                            removeItem(98, true);
                        } else if (!ExtraMenu.hasSecondary()) {
                            removeItem(98, true);
                        }
                        // After a loading screen the menu keeps the position setItemList gave it
                        // (the saved selection, scrolled into view); in every other case the
                        // saved selection and scroll come back.
                        if (previousState != 4) {
                            selectedIndex = savedSelection[0];
                            scrollOffset = savedScroll[0];
                        }
                        setSoftKeys(-1, 1, false);
                        // restartMusic is set when the extra menu is left, because that menu runs
                        // without the title music.
                        if (restartMusic) {
                            playSound(0, 0, false);
                            restartMusic = false;
                        }
                        // 1073741861 is 0x40000025: id 37 with bit 30 set. The 0xfffffff mask used
                        // below still matches it as item 37.
                        replaceMenuItem(37, 1073741861);
                        if (ExtraMenu.isAvailable()) {
                            // Save byte 5 mirrors whether the extra menu is currently available.
                            saveData[5] = 1;
                        } else {
                            saveData[5] = 0;
                        }
                        unlockedLevels = saveData[7];
                    }
                    if (phase == 3) {
                        savedSelection[0] = selectedIndex;
                        savedScroll[0] = scrollOffset;
                    }
                    if (phase == 1) {
                        // The item with id 38 is turned off when there is no save (byte 35 is 0)
                        // or when no chapter is set to continue.
                        if (saveData[35] == 0 || unlockedLevels < 0) {
                            removeItem(38, false);
                        }
                        matchKeySequence();
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 21 && dialogChoice == 1) {
                                SoundManager.stopAll();
                                // break leaves updateState at once, so neither updateMenuAnimation
                                // nor painting runs after the exit call.
                                stopGame();
                                break;
                            }
                            if (dialogId == 21 && dialogChoice == 0) {
                                setSoftKeys(-1, 1, false);
                                needsRedraw = true;
                            } else if (dialogId == 55 && dialogChoice == 1) {
                                shortValue = 0;
                                unlockedLevels = 0;
                                resetGame();
                                // Overwriting a save wipes everything except byte 34, which
                                // survives the clear.
                                byte kept = saveData[34];
                                restoreSave();
                                saveData[34] = kept;
                                writeSave();
                                menuState = 5;
                                // The difficulty list starts on the stored difficulty in save byte
                                // 6; choosing from it (dialog 47) starts chapter 0.
                                openListDialog(47, saveData[6], true, Constants.difficultyTextIds);
                                savedScore = 0;
                                score = 0;
                                // The zero score is written big-endian into bytes 38 to 41, the
                                // offset state 15 reads the score back from.
                                saveData[38] = (byte) (savedScore >> 24);
                                saveData[39] = (byte) (savedScore >>> 16);
                                saveData[40] = (byte) (savedScore >>> 8);
                                saveData[41] = (byte) savedScore;
                                needsRedraw = true;
                            } else if (dialogId == 55 && dialogChoice == 0) {
                                needsRedraw = true;
                            } else if (dialogId == 46 && dialogChoice != -1) {
                                savedSelection[0] = selectedIndex;
                                savedScroll[0] = scrollOffset;
                                if (saveData[7] == 0) {
                                    currentLevel = 0;
                                    menuState = 5;
                                    startLevel();
                                } else {
                                    menuState = 5;
                                    openDialog(55, 0, false);
                                }
                            } else if (dialogId == 47 && dialogChoice != -1) {
                                saveData[6] = (byte) dialogChoice;
                                savedSelection[0] = selectedIndex;
                                savedScroll[0] = scrollOffset;
                                currentLevel = 0;
                                menuState = 5;
                                startLevel();
                                drawMenuBackground();
                                needsRedraw = false;
                            } else if (dialogId == 47 && dialogChoice == -1) {
                                setSoftKeys(-1, 1, false);
                                needsRedraw = true;
                            }
                        } else {
                            updateInput();
                            // selectHeld blocks a confirm key still held from the previous screen;
                            // it clears only once highestKeyDown reports -1, meaning no key is held.
                            if (highestKeyDown() == -1 && selectHeld) {
                                selectHeld = false;
                                resetKeyState();
                            }
                            int key;
                            if (((key = highestReleased()) == 18 || key == 5 || key == 11) && !selectHeld) {
                                playSelectSound();
                                if ((menuItems[selectedIndex] & 0xfffffff) == 28) {
                                    newGame = false;
                                    menuState = 5;
                                    // When save byte 37 is set there is existing progress, so
                                    // starting anew asks for confirmation (dialog 55) first.
                                    if (saveData[37] != 0) {
                                        playSelectSound();
                                        openDialog(55, 0, false);
                                    } else {
                                        menuState = 5;
                                        openListDialog(47, saveData[6], true, Constants.difficultyTextIds);
                                        needsRedraw = true;
                                    }
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 58) {
                                    // unlockedLevels is -1 after the options menu wipes the save;
                                    // it is read again from save byte 7 before continuing.
                                    if (unlockedLevels == -1) {
                                        unlockedLevels = saveData[7];
                                    }
                                    resetGame();
                                    // With save byte 37 clear this is a first play. Byte 36 is set
                                    // and byte 7 zeroed, and in state 15 that makes the opening
                                    // cinematic skip at its first step.
                                    if (saveData[37] == 0) {
                                        newGame = true;
                                        saveData[36] = 1;
                                        saveData[7] = 0;
                                    } else {
                                        newGame = false;
                                    }
                                    resetLevel();
                                    currentLevel = unlockedLevels;
                                    stopSound();
                                    // The random generator is seeded from the frame count, so each
                                    // run differs depending on how long the menus were open.
                                    seedRandom(frameCounter);
                                    nextScreen = 15;
                                    loadingMode = 1;
                                    queueState(4);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 37) {
                                    stopSound();
                                    gameMode = 1;
                                    writeSave();
                                    queueState(28);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 98) {
                                    stopSound();
                                    gameMode = 1;
                                    writeSave();
                                    ExtraMenu.openSecondary();
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 38) {
                                    // Level select (state 8) opens at the top of menu slot 7 each time.
                                    savedSelection[7] = 0;
                                    savedScroll[7] = 0;
                                    menuState = 4;
                                    nextScreen = 8;
                                    animator.setAnimation(10, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 62) {
                                    savedSelection[2] = 0;
                                    menuState = 4;
                                    nextScreen = 9;
                                    animator.setAnimation(10, 1);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 36) {
                                    menuState = 5;
                                    openDialog(21, 0, false);
                                }
                            }
                        }
                        updateMenuAnimation(true);
                    }
                    if (phase == 2 && (needsRedraw || forceRedraw)) {
                        // While the difficulty list (dialog 47) is open, it is painted in place of
                        // the menu.
                        if (!forceRedraw && !needsRedraw || !dialogOpen || dialogId != 47) {
                            drawMenu();
                        } else {
                            drawMenuBackground();
                        }
                        needsRedraw = false;
                    }
                    return;
                }
            case 8:
                levelSelect(phase);
                return;
            case 9:
                {
                    if (phase == 0) {
                        // Coming back from scores (25) or about (16) keeps the current options
                        // menu and its selection instead of rebuilding it.
                        if (previousState != 25 && previousState != 16) {
                            setItemList(2, 7, Constants.optionsMenuRows, 5);
                        }
                        // The delete-save item (52) is off when bytes 37 and 34 are both clear,
                        // since there is nothing to delete.
                        if (saveData[37] == 0 && saveData[34] == 0) {
                            removeItem(52, false);
                        }
                        setSoftKeys(3, 1, false);
                    }
                    if (phase == 3) {
                        savedSelection[2] = selectedIndex;
                        savedScroll[2] = scrollOffset;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 53 && dialogChoice == 1) {
                                shortValue = 0;
                                resetGame();
                                restoreSave();
                                writeSave();
                                // -1 makes the main menu reread save byte 7 before any continue.
                                unlockedLevels = -1;
                                removeItem(52, false);
                                selectedIndex++;
                                String text = idToString(54);
                                // The confirmation text is shown as a dialog with id -1, so
                                // answering it matches none of the dialog branches.
                                dialogType = 0;
                                dialogId = -1;
                                dialogText = text;
                                messageText = text;
                                switch (menuState) {
                                    case 2:
                                        animator.setAnimation(2, 1);
                                        break;
                                    case 5:
                                        animator.setAnimation(10, 1);
                                        menuState = 2;
                                        break;
                                    default:
                                        break;
                                }
                                dialogOpen = true;
                                saveData[36] = 0;
                                savedScroll[2] = 0;
                                savedSelection[2] = 0;
                                selectedIndex = 0;
                                scrollOffset = 0;
                            } else if (dialogId == 47 && dialogChoice != -1) {
                                saveData[6] = (byte) dialogChoice;
                                writeSave();
                            }
                            needsRedraw = true;
                        } else {
                            updateInput();
                            int key;
                            if ((key = highestReleased()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    menuState = 4;
                                    // previousState is 25 or 16 after returning from a sub-screen,
                                    // so the way back goes to the pause menu when opened from
                                    // there, or else to the main menu.
                                    if (previousState != 25 && previousState != 16) {
                                        writeSave();
                                        nextScreen = previousState;
                                    } else if (fromPauseMenu) {
                                        nextScreen = 11;
                                        writeSave();
                                    } else {
                                        nextScreen = 6;
                                    }
                                    animator.setAnimation(10, 1);
                                }
                            } else if (selectedIndex == 0) {
                                setSoundEnabled(!isSoundEnabled());
                                playSound(0, 0, false);
                                needsRedraw = true;
                            } else if (selectedIndex == 1) {
                                setMusicEnabled(!isMusicEnabled());
                                if (isMusicEnabled()) {
                                    // A short vibration confirms that vibration was just turned
                                    // on.
                                    vibrate();
                                }
                                playSelectSound();
                                needsRedraw = true;
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 52) {
                                menuState = 5;
                                openDialog(53, 0, false);
                                needsRedraw = true;
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 32) {
                                menuState = 4;
                                nextScreen = 25;
                                animator.setAnimation(10, 1);
                                playSelectSound();
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 34) {
                                menuState = 4;
                                nextScreen = 16;
                                animator.setAnimation(10, 1);
                                playSelectSound();
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 47) {
                                menuState = 5;
                                openListDialog(47, saveData[6], true, Constants.difficultyTextIds);
                                needsRedraw = true;
                            }
                        }
                        updateMenuAnimation(true);
                    }
                    if (phase == 2) {
                        drawOptions(43);
                    }
                    return;
                }
            case 11:
                {
                    if (phase == 0) {
                        String appProperty;
                        // URL-SUPPORT is an application property; the link entry is offered only
                        // when it is present, not "0" and not empty.
                        if ((appProperty = GloftTASM.instance.getAppProperty("URL-SUPPORT")) != null
                                && !appProperty.equals("0") && !appProperty.equals("")) {
                            setItemList(4, 7, Constants.pauseMenuRowsWithLink, 5);
                            urlSupported = true;
                            // Coming back from settings (12) restores the saved pause selection;
                            // otherwise the cursor starts on entry 1.
                            if (previousState != 12) {
                                selectedIndex = 1;
                            } else {
                                selectedIndex = savedSelection[4];
                            }
                        } else {
                            setItemList(4, 7, Constants.pauseMenuRows, 5);
                            urlSupported = false;
                        }
                        try {
                            // The 250 ms pause and resetKeyState keep the key that opened the pause
                            // from acting inside the pause menu.
                            Thread.sleep(250L);
                        } catch (Exception ignored) {}
                        resetKeyState();
                        animator.setAnimation(14, 1);
                        setSoftKeys(-1, 1, false);
                        stopSound();
                        stopSound();
                        playSelectSound();
                        gamePaused = true;
                        fromPauseMenu = true;
                    }
                    if (phase == 3) {
                        savedSelection[4] = selectedIndex;
                        repaintFlags |= 0x10;
                        // In gameplay mode 6 the top 26 px band is blanked on leaving, since the
                        // pause menu may have drawn over it.
                        if (gameplayMode == 6) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 26);
                        }
                    }
                    if (phase == 1) {
                        matchKeySequence();
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            needsRedraw = true;
                            // Quitting to the main menu goes through a type-2 loading screen,
                            // which clears save byte 36 and writes the save.
                            if (dialogId == 63 && dialogChoice == 1) {
                                loadingMode = 2;
                                nextScreen = 6;
                                queueState(4);
                                fromPauseMenu = false;
                                gameOver = false;
                                resetLevel();
                                break;
                            }
                            if (dialogId == 25 && dialogChoice == 1) {
                                cinematicStep = 0;
                                fromPauseMenu = false;
                                restartLevel();
                                returnToMenu = true;
                                break;
                            }
                            if (dialogId == 21 && dialogChoice == 1) {
                                vibrate();
                                // Save byte 36 is cleared and the save written before exiting the
                                // application.
                                saveData[36] = 0;
                                writeSave();
                                stopGame();
                                break;
                            }
                        } else {
                            updateInput();
                            int key;
                            if ((key = highestReleased()) == 18 || key == 5 || key == 11) {
                                if ((menuItems[selectedIndex] & 0xfffffff) == 87) {
                                    if (urlSupported) {
                                        String appProperty = GloftTASM.instance.getAppProperty("URL-SUPPORT");
                                        UrlLauncher.init(GloftTASM.instance, appProperty);
                                        // The URL is opened by a separate thread, not from within
                                        // this update call.
                                        new Thread(new UrlLauncher()).start();
                                    }
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 59) {
                                    menuState = 4;
                                    // Resuming returns to state 15. Because previousState will be
                                    // 11, cinematicStep is kept rather than reset.
                                    nextScreen = 15;
                                    animator.setAnimation(16, 1);
                                    fromPauseMenu = false;
                                    playSelectSound();
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 60) {
                                    menuState = 5;
                                    openDialog(25, 0, false);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 62) {
                                    menuState = 4;
                                    nextScreen = 12;
                                    animator.setAnimation(16, 1);
                                    playSelectSound();
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 26) {
                                    menuState = 5;
                                    openDialog(63, 0, false);
                                } else if ((menuItems[selectedIndex] & 0xfffffff) == 36) {
                                    menuState = 5;
                                    openDialog(21, 0, false);
                                }
                            }
                            updateMenuAnimation(true);
                        }
                    }
                    if (phase == 2) {
                        if (needsRedraw || forceRedraw) {
                            if (urlSupported) {
                                drawItemMenu(Constants.pauseMenuRowsWithLink);
                            } else {
                                drawItemMenu(Constants.pauseMenuRows);
                            }
                            setClipRect(0, 0, 128, 160);
                            needsRedraw = false;
                        }
                        // The link entry is drawn on top of the menu each frame, as long as it has
                        // a position and no dialog covers it.
                        if (linkItemY > 0 && !dialogOpen) {
                            if (linkItemSelected) {
                                uiSprites[3].setPalette(3);
                                uiSprites[15].paintFrame(graphics, 6, 64, linkItemY, 0);
                            } else {
                                uiSprites[3].setPalette(1);
                                uiSprites[15].paintFrame(graphics, 5, 64, linkItemY, 0);
                            }
                            drawScrollingText(3, idToString(87), 64, linkItemY, 122, 20, 3);
                        }
                    }
                    return;
                }
            case 12:
                {
                    if (phase == 0) {
                        setItemList(12, 7, Constants.settingsMenuRows, 3);
                        setSoftKeys(3, 1, false);
                    }
                    if (phase == 3) {
                        savedSelection[12] = selectedIndex;
                        savedSelection[12] = scrollOffset;
                    }
                    if (phase == 1) {
                        updateInput();
                        int key;
                        // Back (key 19) follows the same return rules as the options menu.
                        if ((key = highestReleased()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                menuState = 4;
                                if (previousState != 25 && previousState != 16) {
                                    nextScreen = previousState;
                                } else if (fromPauseMenu) {
                                    nextScreen = 11;
                                } else {
                                    nextScreen = 6;
                                }
                                animator.setAnimation(10, 1);
                            }
                        } else {
                            needsRedraw = true;
                            if (selectedIndex == 0) {
                                setSoundEnabled(!isSoundEnabled());
                                // Toggling sound here calls playRandomMusic, whereas the options
                                // menu restarts the title music instead.
                                playRandomMusic(false);
                                needsRedraw = true;
                            } else if (selectedIndex == 1) {
                                setMusicEnabled(!isMusicEnabled());
                                if (isMusicEnabled()) {
                                    vibrate();
                                }
                                playSelectSound();
                                needsRedraw = true;
                            } else if ((menuItems[selectedIndex] & 0xfffffff) == 32) {
                                menuState = 4;
                                nextScreen = 25;
                                animator.setAnimation(10, 1);
                                playSelectSound();
                            }
                        }
                        updateMenuAnimation(true);
                    }
                    if (phase == 2) {
                        drawOptions(60);
                    }
                    return;
                }
            case 15:
                {
                    if (phase == 0) {
                        Sprite2.active = false;
                        setSoftKeys(-2, -3, false);
                        loadingMode = 4;
                        if (gameplayMode != 2 && gameplayMode != 1) {
                            Sprite2.comboCount = 0;
                        }
                        endingTimer = 0;
                        alphaLevel = 0;
                        // A return from the pause menu keeps cinematic progress; any other entry
                        // starts cinematics from step 0.
                        if (previousState != 11) {
                            cinematicStep = 0;
                        }
                        pauseTriggered = false;
                        Sprite2.locked = false;
                        followTarget = player;
                        // The cinematic skip soft key is shown only for skippable cinematics, in
                        // mode 2 or mode 1 with sub-mode 2.
                        if (cinematicSkippable && (gameplayMode == 2 || gameplayMode == 1 && previousGameplayMode == 2)) {
                            setSoftKeys(-2, 6, false);
                        }
                        // Restore the player from the saved game
                        if (previousState == 4) {
                            if (saveData[8] == 1) {
                                if (saveData[8] == 1) {
                                    player.posX = readInt(saveData, 9);
                                    player.posY = readInt(saveData, 13);
                                    player.setDirection(0);
                                    scrollUnlocked = true;
                                    // The camera range is limited to 16384 units either side of
                                    // the restored player. For example, x = 100000 gives 83616 to
                                    // 116384.
                                    minX = player.posX - 16384;
                                    maxX = player.posX + 16384;
                                    dispatchEvent(129, readInt(saveData, 17), -1, -1, -1);
                                    setSpriteState(readInt(saveData, 21), 12, -1, -1);
                                    cameraObject.posX = readInt(saveData, 25);
                                    cameraObject.posY = readInt(saveData, 29);
                                    score = readInt(saveData, 38);
                                    player.mp = readInt(saveData, 42);
                                }
                                // The restore transition (event 121) starts after two updates.
                                // cinematicStep starts at 2, so the "skip at step 1" checks below
                                // cannot fire for a restored game.
                                fadeCounter = 2;
                                cinematicStep = 2;
                            }
                            Sprite2.frozen = false;
                            Sprite2.hidden = false;
                        }
                        needsRedraw = true;
                    }
                    if (phase == 1) {
                        if (fadeCounter > 0) {
                            new StringBuffer().append("------------FADE COUNTER------------- ").append(fadeCounter);
                            if (--fadeCounter == 0) {
                                dispatchEvent(121, 3, 10, -1, -1);
                            }
                        }
                        int released = 0;
                        if (bonusActive) {
                            int playerAnim = getPlayerAnim();
                            int targetAnimId;
                            // Target animations 1 and 3 are mapped to 10 and 12, so they compare
                            // against the player's animation ids.
                            if ((targetAnimId = gameWidget.getAnimation()) == 1) {
                                targetAnimId = 10;
                            } else if (targetAnimId == 3) {
                                targetAnimId = 12;
                            }
                            int matched = 0;
                            // The player matches with animation 10 or 3 when the target is on 10,
                            // and with 12 or 4 when it is on 12.
                            if (playerAnim != 10 && playerAnim != 3 || targetAnimId != 10) {
                                if ((playerAnim == 12 || playerAnim == 4) && targetAnimId == 12) {
                                    matched = 1;
                                }
                            } else {
                                matched = 1;
                            }
                            // Only a change of the target's animation counts, so targetDelay drops
                            // once per new matching move rather than once per frame. At zero the
                            // target is released and its 0x1000 flag cleared.
                            if (matched != 0 && lastTargetAnim != targetAnimId) {
                                if (--targetDelay <= 0) {
                                    released = 1;
                                    Sprite2.target.flags &= ~0x1000;
                                    Sprite2.target = null;
                                }
                                lastTargetAnim = targetAnimId;
                            }
                            if (released != 0) {
                                targetReleased = true;
                                bonusActive = false;
                                resetKeyState();
                            }
                        }
                        int tick = 0;
                        // The world steps at most once per 66 ms of frame time and keeps the
                        // remainder. For example, frames of 40 and 40 ms give one step and leave
                        // 14 ms. A 140 ms frame still gives one step and leaves 8 ms.
                        if ((tickAccumulator += frameDelta) >= 66) {
                            tickAccumulator %= 66;
                            tick = 1;
                        }
                        // The ambient timer runs only in level levelCodes[6] during modes 0 and
                        // 2, and reloads to a random 50 to 150.
                        if (currentLevel == levelCodes[6] && (gameplayMode == 0 || gameplayMode == 2)) {
                            if (ambientTimer > 0) {
                                ambientTimer--;
                            } else {
                                ambientTimer = randomRange(50, 150);
                            }
                        }
                        switch (gameplayMode) {
                            case 0:
                                if (tick != 0) {
                                    updateBackgroundTracks();
                                }
                                updateControls();
                                break;
                            case 1:
                                effectWidget.update(frameDelta);
                                switch (scrollState) {
                                    case 0:
                                        // The scrolling text ends on a skip key, or at once on its
                                        // first step for a game just started (byte 36 set or
                                        // newGame).
                                        if (previousGameplayMode == 2 && cinematicSkippable && wasPressed(19) || saveData[36] == 1 && cinematicStep == 1 || newGame && cinematicStep == 1) {
                                            dispatchEvent(121, 1, -1, -1, -1);
                                            setGameplayMode(previousGameplayMode);
                                            viewUpdated = true;
                                            endCinematic();
                                            resetView();
                                            startCinematic(cinematicIndex, false);
                                            SoundManager.stopAll();
                                            playSound(1, 22, false);
                                            needsRedraw = true;
                                            break;
                                        }
                                        if (wasPressed(11) || wasPressed(5)) {
                                            dialogFirstLine += dialogLinesPerPage;
                                            playSound(1, 21, false);
                                            needsRedraw = true;
                                        }
                                        // Going past the last page undoes the last step and
                                        // returns to the sub-mode the text was shown over.
                                        if (dialogFirstLine >= pagedTextEnd) {
                                            dialogFirstLine -= dialogLinesPerPage;
                                            scrollState = 2;
                                            setGameplayMode(previousGameplayMode);
                                            needsRedraw = true;
                                        }
                                        break;
                                    case 1:
                                        scrollState = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                if (tick != 0) {
                                    updateBackgroundTracks();
                                    viewUpdated = false;
                                    // cinematicStep is 1 on the first world step after a fresh
                                    // start. That is the point where new games skip the opening
                                    // cinematic.
                                    cinematicStep++;
                                    if (cinematicSkippable && wasPressed(19) || saveData[36] == 1 && cinematicStep == 1 || newGame && cinematicStep == 1) {
                                        dispatchEvent(121, 1, -1, -1, -1);
                                        viewUpdated = true;
                                        endCinematic();
                                        resetView();
                                        startCinematic(cinematicIndex, false);
                                        isFlipped = false;
                                        // A cinematic skipped automatically at step 1 for a new
                                        // game does not restart the in-game music; a skip by the
                                        // player does.
                                        if (saveData[36] != 1 || cinematicStep != 1) {
                                            SoundManager.stopAll();
                                            playSound(1, 22, false);
                                        }
                                        newGame = false;
                                        break;
                                    }
                                    if (updateActiveTracks()) {
                                        endCinematic();
                                    }
                                }
                                break;
                            case 3:
                                if (tick != 0) {
                                    new StringBuffer().append("Ending cinematic, ").append(endingTimer);
                                    // endingTimer counts world steps, not frames. At zero the
                                    // camera object is released (state 23) and control goes back
                                    // to normal play (mode 0).
                                    if (--endingTimer <= 0) {
                                        endingTimer = 0;
                                        cameraObject.setState(23, -1);
                                        Sprite2.updateAll();
                                        setSoftKeys(-2, -3, false);
                                        if (endingTimer <= 0) {
                                            player.busy = false;
                                            player.talking = false;
                                            player.waiting = false;
                                            setGameplayMode(0);
                                        } else {
                                            new StringBuffer().append("GPS = ").append(gameplayMode);
                                        }
                                        player.busy = false;
                                    }
                                }
                                break;
                            case 5:
                                if (tick != 0) {
                                    updateBackgroundTracks();
                                }
                                updateControls();
                                break;
                            case 6:
                                if (tick != 0) {
                                    updateBackgroundTracks();
                                }
                                break;
                            default:
                                break;
                        }
                        // Cinematic modes 2 and 3 leave Sprite2.cinematic alone and skip this
                        // general actor update.
                        if (gameplayMode != 2 && gameplayMode != 3) {
                            Sprite2.cinematic = false;
                            Sprite2.updateAll();
                        }
                        Sprite2.updateCamera(1);
                        if (dialogSkipped || overlayTimer > 0) {
                            overlayAnim.update(frameDelta);
                        }
                        elapsedTicks++;
                        // Open the pause menu
                        // A full redraw while playing also opens the pause menu. pauseTriggered
                        // allows that only once per entry to this state, and an open saving message
                        // or a pending state switch prevents it.
                        if ((highestReleased() == 18 && savingPointId == -1 || forceRedraw && savingPointId == -1 && !pauseTriggered) && !stateChanging) {
                            pauseTriggered = true;
                            SoundManager.stopAll();
                            SoundManager.stopAll();
                            resetKeyState();
                            // The pause menu always opens at the top of slot 4.
                            savedSelection[4] = 0;
                            savedScroll[4] = 0;
                            queueState(11);
                        }
                    }
                    if (phase == 2) {
                        drawFrame();
                    }
                    return;
                }
            case 16:
                {
                    if (phase == 0) {
                        currentMapId = 1;
                        currentMapId = -1;
                        aboutPage = 0;
                        String text = idToString(119);
                        messageText = text;
                        String appProperty = midlet.getAppProperty("MIDlet-Version");
                        // The about text is formatted with the MIDlet-Version property from the
                        // application descriptor.
                        messageText = formatString(text, new String[]{appProperty});
                        if (showAboutOnStart) {
                            setSoftKeys(-1, 6, false);
                        } else {
                            setSoftKeys(3, -1, false);
                        }
                        aboutLineHeight = uiSprites[3].getLineHeight() + 3;
                        uiSprites[3].setLineSpacing(3);
                        uiSprites[3].measure(messageText);
                        // dialogMetrics[0] holds the line count and pages hold 7 lines, rounded up.
                        // For example, 20 lines give (20 + 6) / 7 = 3 pages.
                        pagedTextEnd = ((dialogMetrics = wrapText(pagedText = messageText, 124))[0] + Constants.ABOUT_SCROLL_STEP - 1) / Constants.ABOUT_SCROLL_STEP;
                        loadProgress = 40960;
                        vibrate();
                        playSound(0, 0, false);
                    }
                    if (phase == 1) {
                        if (!SoundManager.isMusicPlaying()) {
                            playSound(0, 0, false);
                        }
                        int key = highestReleased();
                        // Keys 4 and 12 go to the next page and keys 3 and 10 to the previous one;
                        // both wrap around at the ends.
                        if (key != 4 && key != 12) {
                            if (key != 3 && key != 10) {
                                if (key == 19) {
                                    writeSave();
                                    // From the options menu, a confirm key still held sets
                                    // selectHeld so it does not trigger an option on arrival.
                                    if (!showAboutOnStart) {
                                        if (isKeyDown(11) || isKeyDown(5)) {
                                            selectHeld = true;
                                        }
                                        queueState(9);
                                    } else {
                                        // When shown at startup, leaving goes to the promo screen
                                        // if the extra menu is available, otherwise to the main
                                        // menu.
                                        showAboutOnStart = false;
                                        if (ExtraMenu.isAvailable()) {
                                            queueState(20);
                                            leavingAbout = true;
                                        } else {
                                            queueState(6);
                                            specialMode = false;
                                        }
                                    }
                                }
                            } else {
                                if (aboutPage > 0) {
                                    aboutPage--;
                                } else {
                                    aboutPage = pagedTextEnd - 1;
                                }
                                needsRedraw = true;
                            }
                        } else {
                            if (aboutPage < pagedTextEnd - 1) {
                                aboutPage++;
                            } else {
                                aboutPage = 0;
                            }
                            needsRedraw = true;
                        }
                    }
                    if (phase == 2 && (needsRedraw || forceRedraw)) {
                        if (!leavingAbout) {
                            setPaintColor(0);
                            fillRect(0, 0, 128, 160);
                            // The clip height fits exactly 7 lines starting at y = 35, so the page
                            // text cannot overlap the title or the page counter.
                            setClipRect(0, 35, 128, aboutLineHeight * Constants.ABOUT_SCROLL_STEP);
                            drawWrappedText(graphics, pagedText, dialogMetrics, 64, 40, aboutPage * Constants.ABOUT_SCROLL_STEP, Constants.ABOUT_SCROLL_STEP, 17);
                            setClipRect(0, 0, 128, 160);
                            uiSprites[3].drawString(graphics, idToString(34), 64, 15, 3);
                            if (showAboutOnStart) {
                                drawText(3, 0, new StringBuffer().append("< ").append(aboutPage + 1).append(" / ").append(pagedTextEnd)
                                        .append(" >").toString(), 64, 140, 3);
                            } else {
                                drawText(3, 0, new StringBuffer().append("< ").append(aboutPage + 1).append(" / ").append(pagedTextEnd)
                                        .append(" >").toString(), 64, 140, 3);
                            }
                        }
                        needsRedraw = false;
                    }
                    return;
                }
            case 20:
                handleResults(phase);
                return;
            case 21:
                handleRetryMenu(phase);
                return;
            case 25:
                handleHelpPages(phase);
                return;
            case 28:
                {
                    // This runs in every phase, paint included. While the extra menu is open, the
                    // banner image and level sprites are released and the heap is collected.
                    if (bannerImages[0] != null) {
                        bannerImages[0] = null;
                        System.gc();
                    }
                    if (uiSprites[3] != null) {
                        System.gc();
                        unloadMenuSprites();
                    }
                    if (phase == 0) {
                        setSoftKeys(-1, -1, false);
                        ExtraMenu.open(idToString(0), 0);
                    }
                    if (phase == 3) {
                        // Leaving this state marks the title music for restart when the main menu
                        // is entered.
                        restartMusic = true;
                    }
                    if (phase == 1) {
                        int keyCode;
                        // Map game keys to the extra menu's key codes
                        switch (highestReleased()) {
                            case 1:
                            case 8:
                                keyCode = 21;
                                break;
                            case 2:
                            case 14:
                                keyCode = 32;
                                break;
                            case 3:
                            case 10:
                                keyCode = 23;
                                break;
                            case 4:
                            case 12:
                                keyCode = 24;
                                break;
                            case 5:
                            case 11:
                            case 18:
                                keyCode = 25;
                                break;
                            case 19:
                                keyCode = 26;
                                break;
                            default:
                                keyCode = 0;
                                break;
                        }
                        // When ExtraMenu reports it is finished, a type-5 loading screen of 4
                        // steps leads back to the main menu.
                        if (ExtraMenu.handleKey(keyCode)) {
                            nextScreen = 6;
                            loadingMode = 5;
                            queueState(4);
                            animator.setAnimation(8, 1);
                        }
                    }
                    if (phase == 2) {
                        ExtraMenu.paint(graphics);
                    }
                    if (phase == 4) {
                        ExtraMenu.setVisible(false);
                    }
                    if (phase == 5) {
                        ExtraMenu.setVisible(true);
                    }
                    return;
                }
            default:
                {
                    // An undefined state does nothing in any phase.
                    new StringBuffer().append("State [").append(currentState).append("] is undefined.");
                    break;
                }
        }
    }

    private void updateAndRender() {
        // Each frame advances frameDelta by a fixed 80, whatever time has really passed.
        Sprite2.frameStamp = Integer.MIN_VALUE;
        frameDelta = 80;
        // On the first frame after a screen switch, counters restart and phase 0 runs once before
        // any input is handled.
        if (initialFrame) {
            needsRedraw = true;
            initialFrame = false;
            frameCounter = 0;
            frameTicks = 0;
            updateState(0);
        }

        if (dialogOpen) {
            int key = highestReleased();

            if (dialogType == 1) {
                // With two choices, any of these four keys flips dialogChoice between 0 and 1.
                if (key == 2 || key == 14 || key == 1 || key == 8) {
                    dialogChoice = (dialogChoice + 1) % 2;
                    playSound(1, 21, false);
                }

            } else if (dialogType == 2) {
                int length = menuArgs.length;
                // When dialogId is 47 and saveData[0x22] is 0, the last entry is left out of the
                // cycle, so it can never be selected, though it is still drawn.
                if (dialogId == 47 && saveData[0x22] == 0) {
                    length--;
                }

                if (key == 2 || key == 14) {
                    dialogChoice = (dialogChoice + 1) % length;
                    playSound(1, 21, false);

                } else if (key == 1 || key == 8) {
                    // Adding length before subtracting keeps the index non-negative: with 3
                    // entries, moving back from 0 gives (0 + 3 - 1) % 3 = 2.
                    dialogChoice = (dialogChoice + length - 1) % length;
                    playSound(1, 21, false);
                }
            }

            if (key == 18 || key == 5 || key == 11) {
                menuState = 3;
                dialogAnswered = true;
                playSound(1, 22, false);
                switch (dialogType) {
                case 0:
                    animator.setAnimation(7, 1);
                    break;
                case 1:
                case 2:
                    animator.setAnimation(4, 1);
                    break;
                }
                needsRedraw = true;
            }
            // Key 19 cancels only when dialogCancelable is set, and it leaves dialogChoice at -1 so
            // callers can tell a cancel from a choice.
            if ((dialogType == 1 || dialogType == 2) && dialogCancelable && key == 19) {
                playSound(1, 22, false);
                dialogAnswered = true;
                menuState = 3;
                dialogChoice = -1;
                switch (dialogType) {
                case 0:
                    animator.setAnimation(7, 1);
                    break;
                case 1:
                case 2:
                    animator.setAnimation(4, 1);
                    break;
                }
                needsRedraw = true;
            }

            updateMenuAnimation(true);

            // While forceRedraw is set, the selection is pinned to dialogInitialChoice, overriding any
            // key handled this frame.
            if (forceRedraw) {
                dialogChoice = dialogInitialChoice;
            }

            updateState(2);

            Graphics menuGraphics = graphics;
            setClipRect(0, 0, 128, 160);

            int textY = 81;

            if (dialogId != 47 || currentState != 6) {
                menuGraphics.setColor(0);
                menuGraphics.fillRect(0, 0, 128, 160);
            }

            if (currentState == 3) {
                textY += 4;
            }

            if (dialogId == 53) {
                textY -= 7;
            }

            if (dialogType == 0) {
                animator.paint();

                uiSprites[3].setPalette(3);
                drawText(messageText, 64, textY, 116, 50, 3);

            } else if ((dialogType == 1 || dialogType == 2) && (animator.getAnimation() == 3
                    || animator.getAnimation() == 2)) {
                animator.paint();

                uiSprites[3].setPalette(3);
                int rowY;

                if (dialogId == 47) {
                    uiSprites[3].drawString(menuGraphics, messageText, 64, 51, 3);
                    rowY = 73;
                } else {
                    drawText(messageText, 64, 66, 116, 50, 3);
                    rowY = 98;
                }

                uiSprites[3].measure(getString(7));

                int lineHeight = Sprite.measuredHeight();

                graphics.setColor(0xFF0000);
                if (dialogId != 55) {
                }
                if (dialogId == 47) {
                }
                if (dialogType != 2) {
                    if (currentState == 11 || currentState == 12 || currentState == 13) {
                        // With two options, dialogChoice 0 highlights the lower row, 14 px down.
                        // That row holds string 8, and the palette choices below match this.
                        fillRect(18, rowY + 6 - 2 - lineHeight + (dialogChoice == 0 ? 14 : 0),
                                90, lineHeight + 4);
                    } else {
                        fillRect(18, rowY + 6 - 2 - lineHeight + (dialogChoice == 0 ? 14 : 0),
                                90, lineHeight + 4);
                    }
                } else {
                    // The highlight moves 14 px per entry. For example, rowY 98, lineHeight 10 and
                    // dialogChoice 2 give y = 98 + 6 - 2 - 10 + 28 = 120.
                    fillRect(18, rowY + 6 - 2 - lineHeight + dialogChoice * 14, 90, lineHeight + 4);
                }

                if (dialogType != 2) {
                    uiSprites[3].setPalette(dialogChoice == 1 ? 1 : 3);

                    uiSprites[3].drawString(menuGraphics, getString(7), 64, rowY + 3, 3);

                    rowY += 15;
                    uiSprites[3].setPalette(dialogChoice == 0 ? 1 : 3);

                    uiSprites[3].drawString(menuGraphics, getString(8), 64, rowY + 3, 3);

                } else {
                    for (int idx = 0; idx < menuArgs.length; idx++) {
                        // The entry left out of navigation above is drawn with palette 2 to set it
                        // apart.
                        if (dialogId == 47 && saveData[0x22] == 0 && idx == menuArgs.length - 1) {
                            uiSprites[3].setPalette(2);
                        }

                        uiSprites[3].drawString(menuGraphics, getString(menuArgs[idx]),
                                64, rowY + 3, 3);
                        rowY += 15;
                    }
                }
            }

            Graphics frameGraphics = graphics;
            // The softkey setup is saved here and restored after painting, so the dialog's buttons
            // do not stay on screen once it closes.
            int savedLeft = leftMenuItem;
            int savedRight = rightMenuItem;
            boolean savedVisible = cursorVisible;

            if (dialogType == 1) {
                if (dialogCancelable) {
                    setSoftKeys(3, 1, true);
                } else {
                    setSoftKeys(-1, 1, true);
                }
                // While the closing animation (4 or 7) plays, the softkeys are hidden.
                if (animator.getAnimation() == 4 || animator.getAnimation() == 7) {
                    setSoftKeys(-1, 1, false);
                }
            } else if (dialogType == 2) {
                setSoftKeys(3, 1, true);
            } else {
                setSoftKeys(-1, 2, true);
            }

            paintMenus(frameGraphics);
            setSoftKeys(savedLeft, savedRight, savedVisible);

            if (!dialogOpen) {
                resetKeyState();
                updateState(1);
            }

        } else {
            updateState(1);

            if (!dialogOpen) {
                updateState(2);
                paintMenus(graphics);
            }
        }

        // This is a deferred screen switch. The pending screen kept in queuedState becomes current,
        // the old screen is kept in previousState, and initialFrame makes the next frame start
        // the new screen.
        if (stateChanging) {
            updateState(3);

            stateChanging = false;
            initialFrame = true;
            previousState = currentState;
            currentState = queuedState;
            queuedState = -1;
        }

		frameCounter++;
		frameTicks += frameDelta;

        setClipRect(0, 0, 128, 160);
        graphics.setColor(-1);

        // The active cheat flags are printed in the top-left corner on every frame.
        graphics.drawString(
                (invincible ? "Invincible! \n" : "") +
                        (flyCheat ? "fly cheat! \n" : "") +
                        (unlockAllCheat ? "Unlock All! \n" : ""),
                5, 5, 0);
    }

	// Records are little-endian 16-bit words; the word at byte offset 8 holds the record length minus 5.
	private static void loadObjectData(byte[] data) {
		int pos = 0;
		conditionValue1 = 0;
		// The camera object is always created before any record from the data, and
		// conditionValue1 starts again from 0.
		cameraObject = Sprite2.create(new int[]{3, -1, 0, 0, 0});

        while (pos < data.length) {
            // Record length in 16-bit words is the word at byte offset 8 plus 5. For example,
            // bytes 0x03,0x00 there give 8 words, and pos moves on by 16 bytes. Data cut short
            // inside a record throws ArrayIndexOutOfBoundsException.
            int count = ((data[pos + 8 + 1] & 0xFF) << 8 | (data[pos + 8] & 0xFF)) + 5;
            int[] record = new int[count];
            for (int idx = 0; idx < count; idx++) {
                record[idx] = (data[pos + 1] & 0xFF) << 8 | (data[pos] & 0xFF);
				pos += 2;
			}

			Sprite2.create(record);
		}
	}

	private static void decodeNibbles(byte[] data) {
		// Output is twice the input length, with the high nibble first: 0xA7 becomes 10 then 7.
		// The mask undoes the sign extension that >> applies to negative bytes.
		tileFlags = new byte[data.length << 1];
		int outIndex = 0;
		for (int src = 0; src < data.length; src++) {
			tileFlags[outIndex++] = (byte) (data[src] >> 4 & 0x0F);
			tileFlags[outIndex++] = (byte) (data[src] & 0x0F);
		}
	}

	private static boolean flushPendingCommand() {
		// nextScreen takes effect only after loading has finished. The return value tells whether
		// it was applied.
		if (loadDone) {
			queueState(nextScreen);
			nextScreen = -1;
			return true;
		}
		return false;
	}

	// Runs one step of the current loading stage; loadDone is set once all steps are done.
	private void loadNextStep() {
		if (loadType == 0) {
			switch (loadProgress) {
			case 0:
				break;
			case 1:
			case 7:
				try {
					mergeStringTables("/TEXT", 1, 0);
					break;
				} catch (Exception ex) {
					break;
				}
			case 2:
				{
					try {
						loadSections("/0");
						SoundManager.init(26);
						loadSounds();
						SoundManager.load("/3", 0);
					} catch (Exception ex) {}
					break;
				}
			case 3:
				soundAsked = true;
				currentMapId = -1;
				loadResource("/5");
				currentMapId = 1;
				break;
			case 4:
				uiSprites[4] = loadSprite(0, 1, false, false);
				uiSprites[4].setModuleMode(2);
				uiSprites[5] = loadSprite(1, 1, false, false);
				uiSprites[5].setModuleMode(2);
				uiSprites[15] = loadSprite(10, 1, false, false);
				uiSprites[15].setModuleMode(2);
				uiSprites[9] = loadSprite(4, 1, false, false);
				uiSprites[9].setModuleMode(2);
				break;
			case 5:
				{
					loadingAnimator = new Engine(uiSprites[5], 64, 80);
					byte[] data = readChunk(8);
					int pos = 0;
					while (pos < data.length) {
						int count;
						// This uses the same record layout as loadObjectData: length word at byte
						// offset 8, plus 5.
						int[] record = new int[count = ((data[pos + 8 + 1] & 0xFF) << 8 | data[pos + 8] & 0xFF) + 5];
						for (int idx = 0; idx < count; idx++) {
							if (record[0] == 23 || record[0] == 22) {
								new StringBuffer().append("Loading params for particle or emitter ").append(idx);
							}
							record[idx] = (data[pos + 1] & 0xFF) << 8 | data[pos] & 0xFF;
							pos += 2;
						}
						// Type 17 records fill 11 particle parameters in row record[6], which must
						// be 0..30. They are never turned into objects.
						if (record[0] == 17) {
							if (shortTables == null) {
								shortTables = new short[31][11];
							}
							shortTables[record[6]][0] = (short) record[7];
							shortTables[record[6]][1] = (short) record[8];
							shortTables[record[6]][2] = (short) record[9];
							shortTables[record[6]][3] = (short) record[10];
							shortTables[record[6]][4] = (short) record[11];
							shortTables[record[6]][5] = (short) record[12];
							shortTables[record[6]][6] = (short) record[13];
							shortTables[record[6]][7] = (short) record[14];
							shortTables[record[6]][8] = (short) record[15];
							shortTables[record[6]][9] = (short) record[16];
							shortTables[record[6]][10] = (short) record[17];
							continue;
						}
						// Types 22 and 23 are read past and dropped. Every other type is
						// registered as an object.
						if (record[0] != 23 && record[0] != 22) {
							Sprite2 object;
							(object = new Sprite2()).init(record);
							Sprite2.register(object, Sprite2.OBJECTS);
						}
					}
					break;
				}
			case 6:
				closeStream();
				currentMapId = -1;
				animator = new Engine(uiSprites[5], 64, 80);
				menuEngine = new Engine(uiSprites[5], 64, 80);
				break;
			case 8:
				loadMenuSprites();
				loadResource("/6");
				currentMapId = 2;
				closeStream();
				currentMapId = -1;
				break;
			case 9:
				ExtraMenu.init(GloftTASM.instance, instance, 128, 160);
				(platformIds = new int[20])[0] = 0;
				platformIds[1] = 21;
				platformIds[2] = 32;
				platformIds[3] = 23;
				platformIds[4] = 24;
				platformIds[5] = 25;
				platformIds[16] = 0;
				platformIds[18] = 25;
				platformIds[19] = 26;
				if (ExtraMenu.isAvailable()) {
					saveData[5] = 1;
				}
				break;
			default:
				try {
					new StringBuffer().append("********* LOAD SOUND ").append(loadProgress - 2);
					break;
				} catch (Exception ex) {
					break;
				}
			}
		} else if (loadType == 1) {
			saveData[37] = 1;
			switch (loadProgress) {
			case 0:
				SoundManager.stopAll();
				if (!hasSave) {
					SoundManager.unloadAll();
				}
				if (!hasSave) {
					Sprite2.reset();
				}
				Sprite2.cache = null;
				break;
			case 1:
				if (!hasSave) {
					loadResource(tilesetPackFiles[currentLevel]);
					// After this, currentMapId names the tileset pack that is open, until it is set
					// back to -1 after closeStream.
					if (tilesetPackFiles[currentLevel] == "/7") {
						currentMapId = 3;
					}
					if (tilesetPackFiles[currentLevel] == "/8") {
						currentMapId = 4;
					}
					if (tilesetPackFiles[currentLevel] == "/9") {
						currentMapId = 5;
					}
					if (tilesetPackFiles[currentLevel] == "/10") {
						currentMapId = 6;
					}
					tilesetSprite = loadSprite(tilesetChunks[currentLevel], 1, true, true);
					new StringBuffer().append("Gamelevel is ").append(currentLevel);
					closeStream();
					currentMapId = -1;
				}
				break;
			case 2:
				{
					System.gc();
					System.gc();
					loadResource(levelPackFiles[currentLevel]);
					try {
						screenWidth = 128;
						screenHeight = 160;
						// Camera limits are half the view in 8.8 fixed point: 64 << 8 = 16384 and
						// 80 << 8 = 20480.
						halfViewWidth = (screenWidth >> 1) << 8;
						halfViewHeight = (screenHeight >> 1) << 8;
						Engine.initViewport(128, 134, 8, 8);
						Engine.loadLayer(1, readChunk(0), readChunk(1), null, tilesetSprite, true, 16, 0, 0);
						Engine.setLayerSize(1, levelData[0][currentLevel], levelData[1][currentLevel]);
						Engine.prepareLayer(1);
						Engine.buildLayer(1);
						// The layer is prepared and built again after the nibble data is decoded,
						// so the second build can use it.
						decodeNibbles(readChunk(3));
						Engine.prepareLayer(1);
						Engine.buildLayer(1);
						break;
					} catch (Exception ex) {
						new StringBuffer().append("LOADING_GAMEPLAY_MAPS EXCEPTION: ").append(ex.toString());
						break;
					}
				}
			case 3:
				player = null;
				loadObjectData(readChunk(4));
				break;
			case 4:
				loadCinematics(readChunk(5));
				closeStream();
				currentMapId = -1;
				break;
			case 5:
				if (!hasSave) {
					(overlayAnim = new Engine(uiSprites[4], 93, 70)).setAnimation(29, -1);
				}
				break;
			case 6:
				if (!hasSave) {
					resetSprites();
					freeGraphics();
					loadResource("/11");
					currentMapId = 7;
					new StringBuffer().append("load obj sprite step ").append(loadProgress - 6);
					// Step 6 opens the object pack and loads object sprite 0. Steps 7 to 51 load
					// sprites 1 to 45 from the same open pack.
					Sprite2.loadObjectSprite(loadProgress - 6);
				}
				break;
			case 52:
				System.gc();
				if (!hasSave) {
					closeStream();
					currentMapId = -1;
					loadResource("/12");
					currentMapId = 8;
					new StringBuffer().append("load char sprite step ").append(loadProgress - 52);
					// Step 52 loads character sprite 0 from its own pack. Steps 53 and 55 switch
					// packs before loading characters 1 and 3, and character 2 is skipped.
					Sprite2.loadCharSprite(loadProgress - 52);
				}
				break;
			case 56:
				{
					closeStream();
					currentMapId = -1;
					int charIndex = loadProgress - 56;
					new StringBuffer().append("load char mmap step ").append(charIndex);
					// Character 2 never gets mmap data. Step 56 handles character 0, and the
					// default branch handles characters 1 to 3 on steps 57 to 59.
					if (Sprite2.charUsed[charIndex] && Sprite2.charHasMmap[charIndex] && charIndex != 2) {
						loadResource(mmapPaths[charIndex]);
						for (int part = 0; part < mmapCounts[charIndex]; part++) {
							Sprite2.charSprites[charIndex].setMmap(part, readChunk(part));
						}
						closeStream();
						currentMapId = -1;
					}
					break;
				}
			case 60:
				Sprite2.prepareAll();
				Sprite2.initAll();
				bonusActive = false;
				cursorVisible2 = false;
				score = savedScore;
				break;
			case 61:
				if (!hasSave) {
					try {
						new StringBuffer().append("Lev : ").append(currentLevel);
						// The level's text section is the entry of levelTextTables that
						// indexOfId gives for the level.
						mergeStringTables("/TEXT", 1, levelTextTables[indexOfId(currentLevel)]);
					} catch (Exception ex) {}
					activeObjects = new Sprite2[8];
					setGameplayMode(0);
				}
				break;
			default:
				if (loadProgress > 6 && loadProgress < 52) {
					new StringBuffer().append("load obj sprite step ").append(loadProgress - 6);
					if (!hasSave) {
						Sprite2.loadObjectSprite(loadProgress - 6);
					}
					break;
				}
				if (loadProgress > 52 && loadProgress < 56) {
					new StringBuffer().append("*load char sprite step ").append(loadProgress - 52);
					if (!hasSave) {
						int charIndex;
						if ((charIndex = loadProgress - 52) == 1) {
							closeStream();
							currentMapId = -1;
							loadResource("/13");
							currentMapId = 9;
						} else {
							if (charIndex == 2) {
								break;
							}
							if (charIndex == 3) {
								closeStream();
								currentMapId = -1;
								loadResource("/14");
								currentMapId = 10;
							}
						}
						Sprite2.loadCharSprite(loadProgress - 52);
					}
					break;
				}
				if (loadProgress > 56 && loadProgress < 61) {
					int charIndex = loadProgress - 56;
					new StringBuffer().append("load char mmap step ").append(charIndex);
					if (Sprite2.charUsed[charIndex] && Sprite2.charHasMmap[charIndex] && charIndex != 2) {
						loadResource(mmapPaths[charIndex]);
						for (int part = 0; part < mmapCounts[charIndex]; part++) {
							Sprite2.charSprites[charIndex].setMmap(part, readChunk(part));
						}
						closeStream();
						currentMapId = -1;
					}
				}
				break;
			}
		} else if (loadType != 2 && loadType != 3) {
			if (loadType == 5) {
				switch (loadProgress) {
				case 0:
					resetSprites();
					freeGraphics();
					break;
				case 1:
					System.gc();
					// Menu sprites are loaded only if the first menu image is still missing.
					if (bannerImages[0] == null) {
						loadMenuSprites();
					}
					break;
				case 2:
					if (uiSprites[3] == null) {
						loadResource("/2");
						currentMapId = 11;
						uiSprites[3] = loadSprite(1, 7, false, false);
						short[] charMap = (short[]) readObject(0);
						uiSprites[3].setCharMap(charMap);
						uiSprites[3].setModuleMode(2);
						closeStream();
						currentMapId = -1;
					}
					break;
				default:
					break;
				}
			}
		} else {
			// Menu resources are reloaded only when the next screen is 6, 8, 16 or 28.
			int reloadMenu = nextScreen != 6 && nextScreen != 16 && nextScreen != 8 ? 0 : 1;
			if (nextScreen == 28) {
				reloadMenu = 1;
			}
			switch (loadProgress) {
			case 0:
				Sprite2.tempBuffer = null;
				try {
					Sprite2.clearAll();
					for (int slot = 0; slot < 8; slot++) {
						activeObjects[slot] = null;
					}
					activeObjects = null;
					break;
				} catch (Exception ex) {
					break;
				}
			case 1:
				if (!hasSave) {
					Sprite2.unloadSprites();
					overlayAnim = null;
					effectWidget = null;
				}
				break;
			case 2:
				if (!hasSave) {
					tilesetSprite.free();
					tilesetSprite = null;
				}
				Engine.freeLayer(1);
				// Stage 3 is a restart. After the level is freed, it switches to stage 1 at -1,
				// and the increment below turns that into step 0, so the level loads again.
				if (loadType == 3) {
					loadType = 1;
					loadProgress = -1;
				}
				if (reloadMenu != 0) {
					System.gc();
					SoundManager.reset();
					SoundManager.load("/3", 0);
					try {
						mergeStringTables("/TEXT", 1, 0);
					} catch (Exception ex) {
						System.gc();
					}
				}
				break;
			case 3:
				if (reloadMenu != 0) {
					returnToMenu = false;
					loaded = true;
					if (uiSprites[3] != uiSprites[3] && uiSprites[3] != null) {
						break;
					}
					System.gc();
					loadResource("/2");
					currentMapId = 11;
					uiSprites[3] = loadSprite(1, 7, false, false);
					short[] charMap = (short[]) readObject(0);
					uiSprites[3].setCharMap(charMap);
					resetSprites();
					freeGraphics();
					uiSprites[3].setModuleMode(2);
					closeStream();
					currentMapId = -1;
					System.gc();
				}
				break;
			case 4:
				loadMenuSprites();
				break;
			default:
				break;
			}
		}
		// Each call moves on one step. Once loadProgress reaches loadStepCount, loadDone stops
		// further counting, and the next load starts as a fresh game unless hasSave is set
		// again.
		if (!loadDone && ++loadProgress >= loadStepCount) {
			loadDone = true;
			needsRedraw = true;
			hasSave = false;
		}
	}

	private static void loadMenuSprites() {
		try {
			loadResource("/4");
			currentMapId = 0;
			uiSprites[1] = loadSprite(1, 1, true, true);
			uiSprites[14] = loadSprite(2, 1, true, true);
			closeStream();
			currentMapId = -1;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void unloadMenuSprites() {
		uiSprites[1] = null;
		uiSprites[14] = null;
		System.gc();
	}

	private static void drawMenuBackground() {
		if (uiSprites[1] != null) {
			// Background frame 1 is used only on screen 3 when no dialog is showing. Every other
			// case uses frame 0.
			uiSprites[1].paintFrame(graphics, (dialogOpen || currentState != 3) ? 0 : 1, 0, 0, 0);
		}
	}

    static Sprite loadSprite(int chunk, int mask, boolean buildLayers, boolean buildAll) {
        boolean autoUpdate = false;
        // Frees memory before the image data is loaded.
        System.gc();
        Sprite sprite;
        (sprite = new Sprite()).load(readChunk(chunk), 0);
        int i;
        int mapId;
        search: {
            mapId = currentMapId; // CUR MAP
            int[][] table = spriteFlagTable;

            for (i = 0; i < table.length; ++i) {
                // column 0 is the map id, column 1 the chunk
                if ((table[i][0] == mapId) & (table[i][1] == chunk)) {
                    break search;
                }
            }

            i = -1;
        }

        if (i != -1 && spriteFlagTable[i][2] == 0 && animFrame[spriteFlagTable[i][2]] + 2 <= spriteFlagTable[i].length) {
            // buildLayers, buildAll, autoUpdate
			if (hasFlag(1, spriteFlagTable[i][3])) {
				buildLayers = true;
			} else {
				buildLayers = false;
			}

			if (hasFlag(2, spriteFlagTable[i][3])) {
				buildAll = true;
			} else {
				buildAll = false;
			}

			if (hasFlag(4, spriteFlagTable[i][3])) {
				autoUpdate = true;
			} else {
				autoUpdate = false;
			}
        }

        if (autoUpdate) {
            sprite.setAutoUpdate(true);
        }
        int active = 0;
        // each set bit of the mask switches on the matching layer
        for (int tmp = mask; tmp >> active != 0 && active < sprite.layerCount; ++active) {
            // Layers are switched on only when buildLayers is true, and only up to layerCount.
            if ((tmp >> active & 1) != 0 && buildLayers) {
                sprite.setLayer(active, 0, -1, -1);
            }
        }

        // The sprite builds all its images only when both buildLayers and buildAll hold.
        if (buildLayers && buildAll) {
            sprite.start();
        }

        return sprite;
    }

	private static boolean hasFlag(int bit, int bitMask) {
		if ((bit & bitMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isPaused() {
		return false;
	}

	private static void setSoftKeys(int left, int right, boolean showCursor) {
		leftMenuItem = left;
		rightMenuItem = right;
		// Any left value other than -1 (none) or -2 becomes 0. Any right value other than -1, -3
		// or 6 becomes 1.
		if (leftMenuItem != -1 && leftMenuItem != -2) {
			leftMenuItem = 0;
		}

		if (rightMenuItem != -1 && rightMenuItem != -3 && rightMenuItem != 6) {
			rightMenuItem = 1;
		}

		cursorVisible = showCursor;
	}

	private static void paintMenus(Graphics g) {
		if (uiSprites != null && uiSprites[3] != null && uiSprites[5] != null
				&& uiSprites[3] != null) {
			uiSprites[3].setPalette(0);
			if (leftMenuItem != -1) {
				if (leftMenuItem == -2) {
					if (savingPointId == -1) {
						uiSprites[5].paintFrame(graphics, 12, 65, 80, 0);
					}
				} else if (redrawPending) {
					// A pending redraw skips the left item for a single paint.
					redrawPending = false;
				} else if (uiSprites[7] != null) {
					uiSprites[7].paintFrame(graphics, leftMenuItem, 110, 160, 0);
				}
			}

			if (rightMenuItem != -1) {
				if (rightMenuItem == -3) {
					if (gameplayMode != 2 && gameplayMode != 1 && Sprite2.current == null && savingPointId == -1) {
						int icon = 23;
						if (player.power >= player.maxPower) {
							// Power at maximum makes the icon alternate every two frames.
							// frameCounter%4 of 0 or 1 gives 11, and 2 or 3 gives 10.
							icon = 10 + (frameCounter % 4 > 1 ? 0 : 1);
						}

						uiSprites[5].paintFrame(graphics, icon, 65, 80, 0);
					}
				} else if (rightMenuItem == 6) {
					uiSprites[3].drawString(g, getString(rightMenuItem),
							126, 160, Graphics.BOTTOM | Graphics.RIGHT);
				} else if (uiSprites[7] != null) {
					uiSprites[7].paintFrame(graphics, rightMenuItem, 0, 160, 0);
				}
			}

		}
	}

	private static void setItemList(int selectionSlot, int frames, int[] items,
			int rowsShown) {
		int rowWidth = 7;
		// items holds 7 ints per row and only the first of each row is kept. For example, 21 ints
		// give 3 rows.
		itemCount = items.length / rowWidth;
		menuAnimSet = 0;
		int[] normal = new int[itemCount];

		int i;
		int j;
		for (i = 0, j = 0; j < items.length; j += rowWidth) {
			menuItems[i] = items[j];
			normal[i] = items[j];
			++i;
		}

		// rowsShown becomes the visible row count. frames is not used.
		setCursorRange(selectionSlot, rowsShown);
	}

	private static void setCursorRange(int selectionSlot, int rowsShown) {
		scrollOffset = 0;
		visibleRows = rowsShown;
		if (selectionSlot < 0) {
			selectedIndex = 0;
		} else {
			selectedIndex = savedSelection[selectionSlot];
		}

		if (selectedIndex > itemCount) {
			selectedIndex = 0;
		}

		// Scrolls so the selection is on the last visible row. For example, 4 rows and index 6
		// give scrollOffset 3.
		if (selectedIndex > visibleRows - 1) {
			scrollOffset = selectedIndex - (visibleRows - 1);
		}
	}

	
	/**
	 * Marks rows with the given id as hidden (high bit set); when allowed,
	 * also removes them from the list.
	 */
	private static void removeItem(int id, boolean allow) {
		boolean delete = false;
		
		for (int i = 0; i < itemCount; i++) {
			if (menuItems[i] == id) {
				menuItems[i] = menuItems[i] | 0x80000000;
				if (allow) {
					delete = true;
				}
			}
			
			if (delete) {
				menuItems[i] = menuItems[i + 1];
			}
		}
		
		if (delete) {
			itemCount--;
			
			if (selectedIndex >= itemCount) {
				selectedIndex = 0;
			}
				
			if (selectedIndex > visibleRows - 1) {
				scrollOffset = selectedIndex - (visibleRows - 1);
			}
		}
	}

	
	private static void replaceMenuItem(int id, int replacement) {
		for (int i = 0; i < itemCount; i++) {
			if (menuItems[i] == 37) {
				// Only the first row with id 37 changes, to 37 with bit 30 set. Navigation tests
				// only bit 31, so the row stays selectable.
				menuItems[i] = 0x40000025;
				return;
			}
		}

	}

	private static void updateInput() {
		scrollDelta = 0;
		// When one of these animations is showing, the animation for the current menuAnimSet starts
		// forward (direction 1).
		if (animator.getAnimation() == 4
				|| animator.getAnimation() == 10
				|| animator.getAnimation() == 16
				|| animator.getAnimation() == 20
				|| animator.getAnimation() == 7
				|| animator.getAnimation() == 23
				|| animator.getAnimation() == 26) {
			switch (menuAnimSet) {
			case 0:
				animator.setAnimation(8, 1);
				break;
			case 1:
				animator.setAnimation(5, 1);
				break;
			case 2:
				// The bar is drawn only while bit 3 of repaintFlags is set: a white 128x26 rectangle
				// with a 1-pixel border and a coloured inside.
				if ((repaintFlags & 8) != 0) {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, 128, 26);
					graphics.setColor(2856397);
					graphics.fillRect(1, 1, 126, 24);
				}

				animator.setAnimation(14, 1);
				break;
			case 3:
				animator.setAnimation(18, 1);
				break;
			case 4:
				animator.setAnimation(21, 1);
				break;
			case 5:
				animator.setAnimation(24, 1);
			}
		} else if (animator.getAnimation() == 2
				|| animator.getAnimation() == 8
				|| animator.getAnimation() == 5
				|| animator.getAnimation() == 18
				|| animator.getAnimation() == 14
				|| animator.getAnimation() == 21
				|| animator.getAnimation() == 24) {
			switch (menuAnimSet) {
			case 0:
				animator.setAnimation(9, -1);
				break;
			case 1:
				animator.setAnimation(6, -1);
				break;
			case 2:
				if ((repaintFlags & 8) != 0) {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, 128, 26);
					graphics.setColor(2856397);
					graphics.fillRect(1, 1, 126, 24);
				}

				animator.setAnimation(15, -1);
				break;
			case 3:
				animator.setAnimation(19, -1);
				break;
			case 4:
				animator.setAnimation(22, -1);
				break;
			case 5:
				animator.setAnimation(25, -1);
			}
		}

		int key;
		key = highestReleased();
		// On screen 7, keys 3/10 move up and keys 1/8 are not used for it.
		if (currentState != 7 && (key == 1 || key == 8)
				|| currentState == 7 && (key == 3 || key == 10)) {
			if (currentState != 25) {
				playSound(1, 21, false);
			}

			scrollDelta = -100;

			// A row whose top bit is set is hidden and is stepped over. scrollOffset is kept so
			// the selection stays within the visible rows. With no shown row above, the cursor and
			// scroll stay where they were.
			int saveIndex = selectedIndex;
			int saveScroll = scrollOffset;
			do {
				--selectedIndex;
				if (selectedIndex < scrollOffset) {
					--scrollOffset;
				}

				if (selectedIndex < 0) {
					selectedIndex = saveIndex;
					scrollOffset = saveScroll;
					break;
				}
			} while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);

			needsRedraw = true;
		}

		if (currentState != 7 && (key == 2 || key == 14)
				|| currentState == 7 && (key == 4 || key == 12)) {
			scrollDelta = -100;
			if (currentState != 25) {
				playSound(1, 21, false);
			}

			int saveindex = selectedIndex;
			int saveOffset = scrollOffset;
			boolean done = false;

			// Moves down to the next row without the top bit. If it reaches itemCount first, the
			// cursor and scroll go back to where they were.
			do {
				++selectedIndex;
				if (selectedIndex > (scrollOffset + visibleRows - 1)) {
					++scrollOffset;
				}

				if (selectedIndex != itemCount) {
					if ((menuItems[selectedIndex] & 0x80000000) != Integer.MIN_VALUE) {
						done = true;
					}
				} else {
					done = true;
					selectedIndex = saveindex;
					scrollOffset = saveOffset;
				}
			} while (!done);

			needsRedraw = true;
		}

		atBottom = false;
		atTop = false;
		// atBottom is set on the last row and atTop on row 0.
		if (selectedIndex == itemCount - 1) {
			atBottom = true;
		}

		if (selectedIndex == 0) {
			atTop = true;
		}

	}

	private static boolean updateMenuAnimation(boolean flag) {
		if (menuState == 4) {
			scrollText = "";
			queueState(nextScreen);
			menuState = 0;
		} else if (menuState == 1) {
			scrollText = "";
			queueState(4);
			menuState = 0;
		} else if (menuState == 2) {
			new StringBuffer().append(" gameMenus.GetAnim() ").append(
					animator.getAnimation());
			// While animation 10 or 4 is showing, state 2 stays and picks the next animation.
			// Otherwise the closing animation runs and the state returns to 0.
			if (animator.getAnimation() != 10
					&& animator.getAnimation() != 4) {
				dialogOpen = true;
				switch (dialogType) {
				case 0:
					animator.setAnimation(6, -1);
					break;
				case 1:
					animator.setAnimation(3, -1);
				}

				menuState = 0;
			} else {
				dialogOpen = true;
				switch (dialogType) {
				case 0:
					animator.setAnimation(5, 1);
					break;
				case 1:
				case 2:
					animator.setAnimation(2, 1);
				}
			}
		} else if (menuState == 3) {
			scrollText = "";
			dialogOpen = false;
			menuState = 0;
		}

		// Always returns false.
		return false;
	}

	private static int indexOfId(int id) {
		for (int i = 0; i < levelCodes.length; ++i) {
			if (levelCodes[i] == id) {
				return i;
			}
		}

		// A missing id also gives 0, the same as a match at index 0.
		return 0;
	}

	/**
	 * Opens a dialog with two choices.
	 *
	 * @param id the text id of the dialog
	 * @param row the row
	 * @param cancelable ignored; always passed on as false
	 */
	private static void openDialog(int id, int row, boolean cancelable) {
		openDialog(id, row, false, null, 1);
	}

	/**
	 * Opens list dialog 47 with the given rows.
	 *
	 * @param id ignored; always replaced by 47
	 * @param row the row
	 * @param cancelable ignored; always passed on as true
	 * @param args the text ids of the rows
	 */
	private static void openListDialog(int id, int row, boolean cancelable,
			int[] args) {
		id = 47;
		cancelable = true;
		openDialog(id, row, cancelable, args, 2);
	}

	private static void openDialog(int id, int row, boolean cancelable,
			int[] args, int type) {
		dialogType = type;
		dialogCancelable = cancelable;
		dialogId = id;
		dialogText = getString(id);
		dialogChoice = row;
		dialogInitialChoice = row;
		menuArgs = args;
		messageText = dialogText;
		// State 5 starts animation 10 and moves to state 2. State 2 restarts animation 2. Other
		// states only record the fields.
		switch (menuState) {
		case 2:
			animator.setAnimation(2, 1);
			break;
		case 5:
			animator.setAnimation(10, 1);
			menuState = 2;
			break;
		case 0:
		case 1:
		case 3:
		case 4:
		}

		playSound(1, 22, false);
	}

	private static String formatString(String s, String[] args) {
		String result = "";
		int idx = s.indexOf('%');
		if (idx < 0) {
			return s;
		}

		int copyFrom = 0;
		int pos = 0;

		do {
			// Replaces "%sN", where N is one digit, with args[N]. For example, "A%s1B" with
			// {"p","q"} gives "AqB". A '%' without a digit after "%s" is kept and the search goes
			// on.
			if ((pos = s.indexOf('%', pos)) >= 0 && pos < s.length() - 2) {
				if (s.charAt(pos + 1) != 's') {
					new StringBuffer().append("Invalid string format pattern '").append(s).append("'");
				}

				int argsIdx;
				if ((argsIdx = s.charAt(pos + 2) - 48) >= 0 && argsIdx <= 9) {
					result += s.substring(copyFrom, pos);
					result += args[argsIdx];
					pos = copyFrom = pos + 3;
				} else {
					pos++;
				}
			} else {
				result += s.substring(copyFrom);
				pos = -1;
			}
		} while (pos >= 0);

		return result;
	}

	private static String idToString(int id) {
		return getString(id);
	}

	public static boolean isActionKey(int k) {
		boolean ret = false;
		switch (k) {
		// Each case value combines bit flags and accepts one or two key codes. For example, 1028
		// accepts keys 1 or 8.
		case 2:
			break;
		case 8:
			if (isKeyDown(9)) {
				ret = true;
			}
			return ret;
		case 128:
			if (isKeyDown(13)) {
				ret = true;
			}
			return ret;
		case 512:
			if (isKeyDown(15)) {
				ret = true;
			}
			return ret;
		case 1028:
			if (isKeyDown(1) || isKeyDown(8)) {
				ret = true;
			}
			return ret;
		case 2304:
			if (isKeyDown(2) || isKeyDown(14)) {
				ret = true;
			}
			return ret;
		case 4112:
			if (isKeyDown(3) || isKeyDown(10)) {
				ret = true;
			}
			break;
		case 8256:
			if (isKeyDown(4) || isKeyDown(12)) {
				ret = true;
			}
			return ret;
		default:
			return ret;
		}

		// codes 2 and 4112 also accept key 7
		if (isKeyDown(7)) {
			ret = true;
		}

		return ret;
	}

	private static void initSaveData() {
		// The record is 46 bytes. Ints sit at 9..12, 13..16 and 38..41. Bytes 1 and 2 hold the
		// sound and music flags and start at 0, so both start off.
		saveData = new byte[46];
		saveData[6] = 0;
		saveData[7] = 0;
		saveData[0] = (byte) validSaveTypes[0];
		saveData[4] = 0;
		saveData[36] = 1;
		saveData[37] = 0;
		saveData[33] = 0;
		saveData[34] = 0;
		saveData[35] = 0;
		savedScore = 0;
		score = 0;
		saveData[8] = 0;
		writeInt(saveData, 9, -1);
		writeInt(saveData, 13, -1);
		writeInt(saveData, 38, 0);
	}

	private static void writeSave() {
		// Storage errors are swallowed here, unlike in saveRecords.
		try {			
			saveData[3] = 0;
			saveData[4] = gameMode;
			saveRecord("SMP4", saveData);
		} catch (Exception ex) {
		}

	}

	private static void saveRecords() {
		saveData[8] = 0;
		saveRecord("SMP4", saveData);
	}

    private static void loadSave() {
        // With no stored record, the defaults are built and written at once, so the next start
        // finds one.
        if ((saveData = loadRecord("SMP4")) == null) {
            initSaveData();
            writeSave();
        } else {
			gameMode = saveData[4];
        }

        boolean found = false;

        for (int i = 0; i < validSaveTypes.length; ++i) {
            if (validSaveTypes[i] == saveData[0]) {
                found = true;
                break;
            }
        }

        // A save type not listed in validSaveTypes falls back to the first entry.
        if (!found) {
            saveData[0] = (byte) validSaveTypes[0];
        }

    }

    private static void restoreSave() {
        try {
            // Keeps bytes 0..5 (save type and sound and music flags among them) across the reset.
            // writeSave then overwrites bytes 3 and 4 anyway.
            byte[] backup = new byte[6];

            int i;
            for (i = 0; i < 6; ++i) {
                backup[i] = saveData[i];
            }

            initSaveData();

            for (i = 0; i < 6; ++i) {
                saveData[i] = backup[i];
            }

            writeSave();
            loadSave();
        } catch (Exception ex) {
        }

    }

	/**
	 * Reads four bytes little-endian, lowest byte first; bytes 04 03 02 01 give 0x01020304. The
	 * masks with 255 stop sign extension from a negative byte.
	 */
	private static int readInt(byte[] buf, int offset) {
		return buf[offset++] & 255 | (buf[offset++] & 255) << 8 | (buf[offset++] & 255) << 16 | (buf[offset] & 255) << 24;
	}

	/**
	 * Writes little-endian, the mirror of readInt. The value -1 fills all four bytes with 0xFF.
	 */
	private static void writeInt(byte[] buf, int offset, int val) {
		buf[offset++] = (byte) val;
		buf[offset++] = (byte) (val >> 8 & 255);
		buf[offset++] = (byte) (val >> 16 & 255);
		buf[offset] = (byte) (val >> 24);
	}

	private static void drawText(int code, int fontId, String text, int x, int y, int effectNo) {
		uiSprites[3].setPalette(fontId);
		uiSprites[3].drawString(graphics, text, x, y, 3);
	}

	/**
	 * Stores the sound effects setting; switching it off stops playback
	 * unless music is playing.
	 *
	 * @param soundOn the sound on
	 */
	private static void setSoundEnabled(boolean soundOn) {
		saveData[1] = (byte) (soundOn ? 1 : 0);
		if (!soundOn && !SoundManager.isMusicPlaying()) {
			SoundManager.stopAll();
		}
	}

	/**
	 * Stores the music setting; switching it off stops playback.
	 *
	 * @param backgroundSound the background sound
	 */
	private static void setMusicEnabled(boolean backgroundSound) {
		saveData[2] = (byte) (backgroundSound ? 1 : 0);
		if (!backgroundSound) {
			SoundManager.stopAll();
		}
	}

	/**
	 * Checks if sound effects are on.
	 *
	 * @return true, if is sound on
	 */
	private static boolean isSoundEnabled() {
		if (saveData[1] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if music is on.
	 *
	 * @return true, if is background on
	 */
	private static boolean isMusicEnabled() {
		if (saveData[2] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Plays a sound if its channel is enabled: channel 1 is sound effects,
	 * any other channel is music.
	 *
	 * @param soundType the channel
	 * @param soundId the sound id
	 * @param isLoop not used
	 */
	static void playSound(int soundType, int soundId, boolean isLoop) {
		new StringBuffer().append("------------------- Playing sound : ID = ").append(soundId).append(" , Channel = ").append(soundType);
		// Negative ids are ignored. Channel 1 checks saveData[1], and every other channel checks
		// saveData[2].
		if (soundId < 0) {
			return;
		}
		
		if (soundType == 1) {
			if (!isSoundEnabled()) {
				return;
			}
		} else if (!isMusicEnabled()) {
			return;
		}
		
		SoundManager.play(soundId, false);
	}

	static void stopAllSound() {
		SoundManager.stopAll();
	}

	/**
	 * Stop sound.
	 */
	private static void stopSound() {
		SoundManager.stopAll();
	}

	public static void restartMusic() {
		// Replays only track 0, and never on screen 28.
		if (currentState != 28 && SoundManager.currentTrack == 0) {
			playSound(0, SoundManager.currentTrack, false);
		}
	}

	private static void playSelectSound() {
		playSound(1, 22, false);
	}

	private static void refreshMenuView() {
		playSound(1, 22, false);
	}

	private static void loadSounds() {
		for (int i = 0; i < preloadedSounds.length; ++i) {
			SoundManager.load("/3", preloadedSounds[i]);
		}
	}

	public static boolean isPreloadedSound(int type) {
		for (int i = 0; i < preloadedSounds.length; ++i) {
			if (type == preloadedSounds[i]) {
				return true;
			}
		}

		return false;
	}

	public static boolean isBlockedId(int type) {
		for (int i = 0; i < blockedIds.length; ++i) {
			if (type == blockedIds[i]) {
				return true;
			}
		}

		return false;
	}

	public static boolean isSmallId(int type) {
		if (type <= 13) {
			return true;
		}

		return false;
	}

	private static void playRandomMusic(boolean isSmall) {
		int soundId;
		if (isSmall) {
			// Small ids draw from a wider range than the others.
			soundId = randomRange(2, 10);
		} else {
			soundId = randomRange(2, 6);
		}

		playSound(0, soundId, false);
	}

	public static boolean isPassable(int x, int y) {
		// Pixel positions map to 8-pixel tiles. Outside the map, flag 8 holds, so those positions
		// are never passable.
		if (!checkTile(x / 8, y / 8, 8)) {
			return true;
		}
		return false;
	}

	public static boolean isSolid(int x, int y) {
		return checkTile(x / 8, y / 8, 2);
	}

	private static boolean checkTile(int tileX, int tileY, int propFlag) {
		if (tileX >= 0 && tileY >= 0
				&& tileX < Engine.getMapWidth(1)
				&& tileY < Engine.getMapHeight(1)) {

			int i;
			// Tile indexes of 255 and above have no entry in tileFlags and match only propFlag 0.
			if ((i = Engine.getTile(1, tileX, tileY)) >= 255) {
				if (propFlag == 0) {
					return true;
				}

				return false;
			}

			if ((tileFlags[i] & propFlag) != 0) {
				return true;
			}

			return false;
		}

		// outside the map only flags 4 and 8 hold
		if ((propFlag & 12) != 0) {
			return true;
		}

		return false;
	}

/**
 * Parses the cinematics buffer: the id and track count of each cinematic,
 * then the offset, control type and flags of each track, skipping over
 * the commands and their arguments.
 */
private static void loadCinematics(byte[] buff)
{
	// Offsets are shorts, so all track data must end within the first 32767 bytes of the buffer.
	// Byte 0 is the cinematic count, 0 to 255.
	short offset =1;
	trackCount=0;
	cinematicIds = new short [iCinematicsCount = (buff[0] & 0xFF)];
	cinematicTrackCounts = new byte  [iCinematicsCount];  
	
	
	for ( int i = 0; i < iCinematicsCount; i++)
	{
		// Ids are little-endian: bytes 0x34, 0x12 give 0x1234. With duplicate ids, lookups always
		// take the first match.
		cinematicIds[i] = (short)( (buff[offset+1] & 0xFF) << 8 |(buff[offset] & 0xFF) );
		offset+=2;
		trackCount += cinematicTrackCounts[i] = buff[offset++];
	}
    // One extra slot holds the end of the last track, so that startTrack can use the next track's
    // offset as the bytecode limit for any track.
    sTrackOffsetBuff  = new short[trackCount + 1];
	trackRunning  = new boolean[trackCount];
	iTrackFrameCounter = new int[trackCount];
	trackTypes = new byte[trackCount];
	trackFlags = new byte[trackCount];
	iResumePoint = new int[trackCount];
	iByteCodeIP = new int[trackCount];
	iByteCodeTop = new int[trackCount];
	iTrackDeltaX = new int[trackCount];
	iTrackDeltaY = new int[trackCount];
	trackActors = new Sprite2[trackCount];
	trackSprites = new Sprite2[trackCount];
	scriptData = buff;
		int nCurTrack = 0;
		for ( int i = 0; i < iCinematicsCount; i++)
			for ( int j = 0; j < cinematicTrackCounts[i]; j++ )
		{
			sTrackOffsetBuff[nCurTrack] = offset;
			// Track header: control type, flags, a two-byte field only for types 2 and 3 (the
			// actor id for type 2), then a two-byte command count.
			byte Ti = trackTypes[nCurTrack] = buff[offset];
			trackFlags[nCurTrack] = buff[offset + 1];
			short lowOffset = offset;
			lowOffset+=2;
			if(Ti == 2 || Ti == 3){
				lowOffset+=2;
			}
			short nCommands = (short)( (buff[lowOffset+1] & 0xFF) << 8 | (buff[lowOffset] & 0xFF) );
			
			offset = (short)(lowOffset + 2);
			for ( int nCmd = 0; nCmd < nCommands; nCmd++ )
			{
				// Each command has two bytes, then an argument count, then for each argument a
				// type byte and a fixed-size payload. Types not listed have no payload. These
				// sizes must match what the commands actually store, or every later track offset
				// shifts.
				offset += 2;
				byte nArgs = buff[offset++];
				for ( int a = 0; a < nArgs; a++ ){
					switch ( buff[offset++] )
				{
					case    11:	offset += 4; break;
					case    12:	offset += 4; break;
					case    13:	offset += 5; break;
					case    21:	offset += 4; break;
					case    22:	offset++;break;
					case    23:	offset += 4;break;
					case    24:	offset += 4;break;
					case    31:	offset += 4;break;
					case    32:	offset += 2;break;
					case    34:	offset += 4;break;
					case    35:	offset += 6;break;
					case    36:	offset += 8;break;
					case    37:	offset += 2; break;
					case    38:	offset += 4; break;
					case    39:	offset += 6; break;
					case    41:	offset += 4; break;
					case    42:	offset += 1; break;
					case    43:	offset += 4; break;
					case    44:	offset += 4; break;
					case    50:	offset += 6; break;
					case    51:	offset += 4; break;
					case    52:	offset += 4; break;
					case    53:	offset += 2; break;
					case    54:	offset += 2; break;
					case    55:	offset += 10; break;
					case    56:	offset += 4; break;
					case    57:	offset += 8; break;
					case    58:	offset += 4; break;
					case    59:	offset += 8; break;
					case    60:	offset += 6; break;
					case    61:	offset += 6; break;
					case    62:	offset += 2; break;
					case    63:	offset += 8; break;
					case    64:	offset += 4; break;
					case    65:	offset += 6; break;
					case    66:	offset += 6; break;
					case    67:	offset += 4; break;
					case    68:	offset += 6; break;
					case    69:	offset += 2; break;
					case    70:	offset += 2; break;
					case    71:	offset += 2; break;
					case    72:	offset += 6; break;
					case    73:	offset += 2; break;
					case    74:	offset += 4; break;
					
					
				}
				}
			}
			nCurTrack++;
		}
	sTrackOffsetBuff[trackCount] = offset;

	
}

	/**
 * Starts a track, optionally looping (restarted when it finishes). A track with control type 2 is
 * linked to the actor whose id follows the track header, one with type 3
 * to the object whose id follows it.
 */
private static void startTrack(int track, boolean loop)
{
	
	// Stopping first releases any sprite still linked from an earlier run.
	stopTrack(track);
	trackRunning[track] = true;
	
	iTrackFrameCounter[track] = -1;
	iResumePoint               [track] = -1;
	iByteCodeTop              [track] = sTrackOffsetBuff[track + 1];
	iTrackDeltaX               [track] = 0;
	iTrackDeltaY               [track] = 0;
	// Skips the control type and flags.
	int ip = sTrackOffsetBuff[track] + 2;
	switch ( trackTypes[track]  )
	{
	case 2:
		{//get linked sprite
			short nSpr = (short)( (scriptData[ip+1] & 0xFF) << 8 |(scriptData[ip] & 0xFF));
			ip+=2;
			Sprite2 spr = Sprite2.findById(nSpr);
			// An unknown actor id leaves the track without a linked sprite.
			if ( spr != null )
			{
				trackActors[track] = spr;
				if ( (spr.objectType == Sprite2.ZONE) || (spr.objectType == Sprite2.PLAYER) || ( spr.objectType == Sprite2.ENEMY ) || ( spr.objectType == 5 ) || ( spr.objectType == Sprite2.CHARACTER ) || ( Sprite2.isLinkableType( spr.objectType )) )
					spr.handleCommand(22, -1 );
			}
		}
		break;
	case 3:
		{// the object that a sprite track moves, not held from its own play
			trackSprites[track] = Sprite2.findById((short)( (scriptData[ip+1] & 0xFF) << 8 |(scriptData[ip] & 0xFF)));
			ip+=2;
		}
		break;
	}
	// Steps over two more header bytes. For types 2 and 3 these follow the id and are the command
	// count.
	ip += 2;
	iByteCodeIP[track] = ip;
	
	if (loop){
		// Bit 0x02 of the flags makes the track restart when it finishes.
		trackFlags[track] |= 2;
	}else{
		trackFlags[track] &= ~2;
	}
	return;
	}

/**
 * Stops a track and releases the sprite linked to it.
 */
private static void stopTrack(int track)
{
	trackRunning[track] = false;
	Sprite2 spr;
	if ( (spr = trackActors[track]) != null )
	{
		// Type 6 sprites with aiValues[29] equal to 1 are not sent command 23.
		if ( spr.objectType != Sprite2.ENEMY || spr.aiValues[29] != 1 )
			spr.handleCommand(23, -1);
	}
	trackActors[track] = null;
	trackSprites[track] = null;
		}

 

/**
 * Applies a state to every track of the cinematic with the given id:
 * 0 stops the tracks, 1 turns them off, 2 turns them on.
 * @return true if the cinematic was found.
 */
private static boolean setCinematicTrackState(int nId, int State)
{
     
	for ( int i = 0; i < iCinematicsCount; i++ )
	{
		if ( cinematicIds[i] == nId )
		{
			// A cinematic's first track is the sum of the track counts before it. With counts 3,
			// 2, 4, cinematic 2 starts at track 5.
			int nFirstTrack = 0;
			int nCin = i;
			for ( int u = 0; u < nCin;u++ )
				nFirstTrack += cinematicTrackCounts[u];//calculate starting track
			
			// This sets the active range for every state, including unknown ones, so a later
			// endCinematic acts on these tracks.
			iActiveFirstTrackID = nFirstTrack;
			iActiveTracksCount = cinematicTrackCounts[nCin];
			for (int j = 0; j < iActiveTracksCount; j++){
				switch (State){
				case 0:
					stopTrack(iActiveFirstTrackID + j);
					break;
				case 1:
					trackRunning[iActiveFirstTrackID + j] = false;	   
					
					break;
				case 2:
					trackRunning[iActiveFirstTrackID + j] = true;
					break;

				}
			}
			
			return true;
		}
	}
	return false;
}

/**
 * Clears the loop flag on every track of the cinematic with the given id, so its tracks stop
 * once they finish.
 * @return true if the cinematic was found.
 */
private static boolean clearCinematicLoop(int nId)
{
	
	for ( int i = 0; i < iCinematicsCount; i++ ) {
		if ( cinematicIds[i] == nId ) {
			int nFirstTrack = 0;
			int nCin = i;
			for ( int u = 0; u < nCin; u++ ){
				nFirstTrack += cinematicTrackCounts[u];//calculate starting track
			}
			// The active range is not changed here.
			for ( int j = 0; j < cinematicTrackCounts[nCin]; j++ )
				trackFlags[nFirstTrack + j] &= ~2;
			return true;
		}
	}
	return false;
}

/**
 * Starts the cinematic with the given id.
 * @return true if the cinematic was found.
 */
private static boolean startCinematic(int cinematicID, boolean skippable)
{
	
	// This is set even when the id is not found.
	cinematicSkippable = skippable;
	if (skippable && ( saveData[36] != 1 || cinematicID != 121)) {
		setSoftKeys(-2, 6, false);
	}
		
	for ( int i = 0; i < iCinematicsCount; i++ ) {
		if ( cinematicIds[i] == cinematicID ) {
			
			beginCinematic(i );
			return true;
		}
	}
	return false;
}

/**
 * Switches the game into the cinematic state and starts every track of
 * the cinematic at the given index.
 */
private static void beginCinematic(int cin){
	
	for ( Sprite2 spr = (Sprite2.layers[Sprite2.ACTORS]);
	spr != null;
	spr = spr.next )  {
		// Clears the action state of every sprite in list 1 before the tracks take over.
		spr.actionIndex = -1;
		spr.actionTimer = 0;
}

	setGameplayMode(2);
	cinematicStartCount++;
	sprCinematicActor = null;
	if ( player != null ){
		// The player stays marked as removed until something else clears the flag.
		player.removed = true;
		if (player.attachment != null){
			 player.setMode( 0 );
			player.refresh();
		}
	}
	int nFirstTrack = 0;
	for (int u =0; u < cin;u++ )
		
    	nFirstTrack += cinematicTrackCounts[u];//calculate starting track
	
	iActiveFirstTrackID = nFirstTrack;
	iActiveTracksCount = cinematicTrackCounts[cin];
	
	for (int j=0; j< iActiveTracksCount; j++)  
		startTrack(iActiveFirstTrackID + j, false);
}

/**
 * Starts the cinematic with the given id in the background, without
 * changing the game state.
 */
private static void startBackgroundCinematic( int cinematicID, boolean loop )
{
	for ( int i = 0; i < iCinematicsCount; i++ ) {
		if ( cinematicIds[i] == cinematicID ) {
			
			// Does not set the active range, so endCinematic does not stop these tracks. Here
			// loop sets their loop flag. An unknown id is ignored.
			startCinematicByIndex(i, loop );
			return;
		}
	}
}

private static void startCinematicByIndex(int cin, boolean loop ){
			int nFirstTrack = 0;
			int nCin = cin;
			for ( int u = 0; u < nCin;u++)
				nFirstTrack += cinematicTrackCounts[u];//calculate starting track
			
			for (int j = 0; j < cinematicTrackCounts[nCin]; j++)
				{
				
				startTrack(nFirstTrack+j, loop);
				}
}

/**
 * Stops the active cinematic's tracks and leaves the cinematic state.
 */
private static void endCinematic()
{
	// The player must be non-null here.
	player.handleCommand(23, -1);
	for ( int i = 0; i < iActiveTracksCount; i++ )
		stopTrack(iActiveFirstTrackID + i);
	
	setGameplayMode(3);
	// Asks for a full HUD repaint (bit 0x10 of repaintFlags) without clearing the other bits.
	repaintFlags |= 0x10;
	return;
	}

    /**
     * Updates a single running cinematic track and the camera, actor or sprite it drives.
     * @param trackIdx = the id of the cinematic track to update
     * @return TRUE if the track had already reached the end of its script, false otherwise
     */
    private static boolean updateTrack(int trackIdx) {
        // iByteCodeIP of -1 marks a track with no blocks left to run.
        if(iByteCodeIP[trackIdx] == -1)
        {
            return true;
        }
        // The counter advances once per call, whether or not a block fires this frame.
        iTrackFrameCounter[trackIdx]++;


        // A block opens with a little-endian signed 16-bit frame number. The block fires only when
        // the counter equals it exactly. The counter only grows, so a block whose frame number is
        // not above the previous block's never fires, and the track never finishes.
        short frameWaitCount = (short) (((scriptData[iByteCodeIP[trackIdx] + 1]) & 0xFF) << 8 | (scriptData[iByteCodeIP[trackIdx]] & 0xFF));
        if (iTrackFrameCounter[trackIdx] == frameWaitCount)
        {
            int ptr = iByteCodeIP[trackIdx] + 2;

            int evtCount = (scriptData[ptr++] & 0xFF);

            for (int a = 0; a < evtCount; a ++)
            {

                // Every case must advance ptr by exactly its argument size. The events are packed
                // with no length field, so a mismatch misreads every later event in the block. An
                // unknown opcode falls to default and consumes no arguments.
                switch (scriptData[ptr++] & 0xFF)
                {
                    case 21: //object: move to
                    {
                        new StringBuffer().append("Object Track Index ").append(trackIdx);
                        short ox = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short oy = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        new StringBuffer().append("Object SetPos ").append(trackIdx).append(", ").append(ox).append(", ")
                                .append(oy);
                        // Positions are 8.8 fixed point, so a pixel value is shifted left by 8.
                        // Example: 12 becomes 3072.
                        trackActors[trackIdx].posX = (ox << 8);
                        trackActors[trackIdx].posY = (oy << 8);

                    }
                    break;

                    case 23: //object: add flags
                    {
                        int newFlags = ((scriptData[ptr + 3]) & 0xFF) << 24 |
                                       ((scriptData[ptr + 2]) & 0xFF) << 16 |
                                       ((scriptData[ptr + 1]) & 0xFF) << 8  |
                                       ((scriptData[ptr + 0]) & 0xFF) ;
                        ptr += 4;
                        new StringBuffer().append("Sprite ").append(trackActors[trackIdx].spriteId).append(" mmap ").append(trackActors[trackIdx].mmapId)
                                .append(" Object AddFlags ").append(newFlags);

                        // 8388608 is bit 23 and 536870912 is bit 29. These bits also drive the
                        // separate boolean fields.
                        if ((newFlags & 8388608) != 0)
                        {
                            trackActors[trackIdx].bit23Flag = true;
                        }
                        if ((newFlags & 536870912) != 0)
                        {
                            new StringBuffer().append("Stop the Object Anim at Index = ").append(trackIdx);

                            trackActors[trackIdx].animStopped = true;
                        }
                        trackActors[trackIdx].flags |= newFlags;
                    }
                    break;

                    case 24: //object: remove flags
                    {
                        int newFlags = ((scriptData[ptr + 3]) & 0xFF) << 24 |
                                       ((scriptData[ptr + 2]) & 0xFF) << 16 |
                                       ((scriptData[ptr + 1]) & 0xFF) << 8  |
                                       ((scriptData[ptr + 0]) & 0xFF) ;
                        ptr += 4;
                        new StringBuffer().append("Sprite ").append(trackActors[trackIdx].spriteId).append(" mmap ").append(trackActors[trackIdx].mmapId)
                                .append(" Object RemoveFlags ").append(newFlags);

                        if ((newFlags & 8388608) != 0)
                        {
                            trackActors[trackIdx].bit23Flag = false;
                        }
                        if ((newFlags & 536870912) != 0)
                        {
                            new StringBuffer().append("Resume the Object Anim  at Index = ").append(trackIdx);

                            trackActors[trackIdx].animStopped = false;
                        }
                        trackActors[trackIdx].flags &= ~newFlags;
                    }
                    break;

                    case 50: //start cinematic (code cmd)
                    {
                        short cinematicMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short cinematicId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short skipTarget = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(cinematicMode).append("   ").append(cinematicId)
                                .append("    ").append(skipTarget);
                        new StringBuffer().append("Starting ").append(cinematicId);
                        dispatchEvent(100, cinematicMode, cinematicId, skipTarget, -1);
                    }
                    break;

                    case 52:
                    {
                        short valueMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(105, valueMode, value, -1, -1);
                    }
                    break;

                    case 53:
                    {
                        short chainMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(103, chainMode, -1, -1, -1);
                    }
                    break;

                    case 54:
                    {
                        short comparison = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(106, comparison, -1, -1, -1);
                    }
                    break;

                    case 55: //events 104, 105 and 106 at once
                    {
                        short valueMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short comparison = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short valueMode2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // Bytes come in the order valueMode, value, comparison, valueMode2, value2,
                        // but dispatch runs 104, 105, 106. The read order and the dispatch order
                        // differ.
                        dispatchEvent(104, valueMode, value, -1, -1);
                        dispatchEvent(105, valueMode2, value2, -1, -1);
                        dispatchEvent(106, comparison, -1, -1, -1);
                    }
                    break;

                    case 56:
                    {
                        short cinematicMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short cinematicId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(107, cinematicMode, cinematicId, -1, -1);
                    }
                    break;

                    case 57: //conditional event
                    {
                        short eventCode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param1 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // All four arguments are read before the test, so ptr stays aligned
                        // whether or not the event is dispatched.
                        if (GameCanvas.conditionFlag)
                        {
                            dispatchEvent(eventCode, value, param1, param2, -1);
                        }
                    }
                    break;

                    case 58:
                    {
                        short cinematicMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short cinematicId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(109, cinematicMode, cinematicId, -1, -1);
                    }
                    break;

                    case 59: //conditional event (inverse condition)
                    {
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param1 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param3 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // This is the inverse of opcode 57. The event id is fixed at 110, and the
                        // arguments are always consumed.
                        if (!GameCanvas.conditionFlag)
                        {
                            dispatchEvent(110, value, param1, param2, param3);
                        }
                    }
                    break;

                    case 60:
                    {
                        short textNumber = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short portrait = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short xPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(111, textNumber, portrait, xPos, -1);
                    }
                    break;

                    case 61:
                    {
                        short param1 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param3 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(112, param1, param2, param3, -1);
                    }
                    break;

                    case 62:
                    {
                        short objectId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(113, objectId, -1, -1, -1);
                    }
                    break;

                    case 63:
                    {
                        short eventCode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value1 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value3 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // As for opcodes 37 to 39, the first argument is the event id, followed
                        // here by three values.
                        dispatchEvent(eventCode, value1, value2, value3, -1);
                    }
                    break;

                    case 64:
                    {
                        short channel = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short soundId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(116, channel, soundId, -1, -1);
                    }
                    break;

                    case 66:
                    {
                        short valueMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short operand = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short tempSlot = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(119, valueMode, operand, tempSlot, -1);
                    }
                    break;

                    case 67:
                    {
                        short id = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short duration = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(121, id, duration, -1, -1);
                    }
                    break;

                    case 70:
                    {
                        short objectId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(124, objectId, -1, -1, -1);
                    }
                    break;

                    case 71:
                    {
                        short groundId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(129, groundId, -1, -1, -1);
                    }
                    break;

                    case 72:
                    {
                        short alpha = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short y = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short type = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(134, alpha, y, type, -1);
                    }
                    break;

                    case 73:
                    {
                        short item = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(135, item, -1, -1, -1);
                    }
                    break;

                    case 74:
                    {
                        short weapon = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(136, weapon, value, -1, -1);
                    }
                    break;

                    case 34:
                    {
                        short objectId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short newState = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        setSpriteState(objectId, newState, -1, -1);
                    }
                    break;

                    case 35:
                    {
                        short objectId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short newState = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short animMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        setSpriteState(objectId, newState, animMode, -1);
                    }
                    break;

                    case 36:
                    {
                        short objectId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short newState = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short animMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short flag = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        setSpriteState(objectId, newState, animMode, flag);
                    }
                    break;

                    case 37:
                    {
                        short eventCode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // For this opcode the argument itself is the event eventCode.
                        dispatchEvent(eventCode, -1, -1, -1, -1);
                    }
                    break;

                    case 51:
                    {
                        short valueMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(104, valueMode, value, -1, -1);
                    }
                    break;

                    case 39:
                    {
                        short eventCode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value1 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // The first argument is the event eventCode, followed by two values.
                        dispatchEvent(eventCode, value1, value2, -1, -1);
                    }
                    break;

                    case 65:
                    {
                        short textNumber = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short objectId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short textParam = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(118, textNumber, objectId, textParam, -1);
                    }
                    break;

                    case 38:
                    {
                        short eventCode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value1 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // The first argument is the event eventCode, followed by one value.
                        dispatchEvent(eventCode, value1, -1, -1, -1);
                    }
                    break;

                    case 69:
                    {
                        short state = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(123, state, -1, -1, -1);
                    }
                    break;

                    case 68:
                    {
                        short objectId = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short newX = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short newY = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(122, objectId, newX, newY, -1);
                    }
                    break;

                    case 11: //camera: move to
                    {
                        short xPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // Both the target y and the lookahead for this opcode add 45 to the
                        // scripted value.
                        int yPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF)) + 45;
                        ptr += 2;
                        // The position is read back from Engine rather than copied from xPos/yPos,
                        // so cameraObject matches whatever Engine now reports. Setting viewUpdated keeps
                        // updateActiveTracks from refreshing the view a second time.
                        Engine.setViewPosition(1, xPos, yPos);
                        cameraObject.posX = Engine.getViewX(1) << 8;
                        cameraObject.posY = Engine.getViewY(1) << 8;
                        Sprite2.updateView();
                        viewUpdated = true;
                        sprCinematicActor = null;
                    }
                    break;

                    case 12: //camera: center on
                    {
                        short xPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short yPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // Scripted coordinates name the screen centre, so half the canvas size is
                        // subtracted to get the top-left camera position. Example: with a 240x320
                        // canvas, (500, 400) becomes (380, 240).
                        Engine.setViewPosition(1, xPos - screenWidth / 2, yPos - screenHeight / 2);

                        cameraObject.posX = Engine.getViewX(1) << 8;
                        cameraObject.posY = Engine.getViewY(1) << 8;
                        sprCinematicActor = null;
                    }
                    break;

                    // The opcode is ignored, but its 5 argument bytes must still be skipped to
                    // keep the stream aligned.
                    case 13: //arguments skipped
                    {
                        ptr++;
                        ptr += 2;
                        ptr += 2;
                    }
                    break;

                    case 22: //object: set anim
                    {
                        int newAnim = scriptData[ptr++] & 0xFF;
                        if(!(trackActors[trackIdx] == null) && !(trackActors[trackIdx].anim == null)) {

                        new StringBuffer().append("Object ").append(trackActors[trackIdx].name).append(" SetAnim ").append(newAnim);

                        trackActors[trackIdx].anim.setAnimation(newAnim, -1);
                        }
                    }
                    break;

                    // The opcode is ignored, but its 4 argument bytes must still be skipped to
                    // keep the stream aligned.
                    case 31: //arguments skipped
                    {
                        ptr += 2;
                        ptr += 2;
                    }
                    break;

                    // The opcode is ignored, but its 2 argument bytes must still be skipped to
                    // keep the stream aligned.
                    case 32: //arguments skipped
                    {
                        ptr += 2;
                    }
                    break;

                    case 41: //sprite: move to
                    {
                        short ox = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short oy = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        trackSprites[trackIdx].posX = (ox << 8);
                        trackSprites[trackIdx].posY = (oy << 8);
                    }
                    break;

                    case 42: //sprite: set anim
                    {
                        int newAnim = scriptData[ptr++] & 0xFF;
                        trackSprites[trackIdx].anim.setAnimation(newAnim, -1);
                    }
                    break;

                    case 43: //sprite: add flags
                    {
                        int newFlags = ((scriptData[ptr + 3]) & 0xFF) << 24 |
                                       ((scriptData[ptr + 2]) & 0xFF) << 16 |
                                       ((scriptData[ptr + 1]) & 0xFF) << 8  |
                                       ((scriptData[ptr + 0]) & 0xFF) ;
                        ptr += 4;
                        if ((newFlags & 8388608) != 0)
                        {
                            trackSprites[trackIdx].bit23Flag = true;
                            // This break leaves only the opcode switch, not the event loop. ptr
                            // has already moved past the four mask bytes, so the next event is
                            // still read in step. A mask with bit 23 set updates bit23Flag and
                            // leaves the flags field untouched.
                            break;
                        }
                        trackSprites[trackIdx].flags |= newFlags;
                    }
                    break;

                    case 44: //sprite: remove flags
                    {
                        int newFlags = ((scriptData[ptr + 3]) & 0xFF) << 24 |
                                       ((scriptData[ptr + 2]) & 0xFF) << 16 |
                                       ((scriptData[ptr + 1]) & 0xFF) << 8  |
                                       ((scriptData[ptr + 0]) & 0xFF) ;
                        ptr += 4;
                        if ((newFlags & 8388608) != 0)
                        {
                            trackSprites[trackIdx].bit23Flag = false;
                            // As with add-flags, this break ends only this event, and the mask
                            // bytes have already been consumed. Any other bits in a mask that has
                            // bit 23 set stay in place.
                            break;
                        }
                        trackSprites[trackIdx].flags &= ~newFlags;
                    }
                    break;

                    default:
                        break;
                }
            }
            // Deltas are cleared before the lookahead, so a track whose next block does not start
            // with a matching move holds still until that block fires.
            iTrackDeltaX[trackIdx] = 0;
            iTrackDeltaY[trackIdx] = 0;
            // This records the start of the block that just ran, before iByteCodeIP moves on.
            iResumePoint[trackIdx] = iByteCodeIP[trackIdx];

            // When a block ends at or past iByteCodeTop, the track is marked finished. This call
            // still returns false; true is returned on the next call, so completion is reported
            // one frame after the last block runs.
            if (ptr >= iByteCodeTop[trackIdx])
            {
                iByteCodeIP[trackIdx] = -1;
            }
            else
            {
                iByteCodeIP[trackIdx] = ptr;
                int frameWaitDelta = iTrackFrameCounter[trackIdx];
                // Frame numbers are absolute, so nextFrameCount minus the current count is the
                // number of frames until the next block. Example: fired at frame 10 and the next
                // block at 30 gives 20 steps. Moving x from 100 to 160 then needs (60<<8)/(20<<8),
                // which is 3.0 per frame as an 8.8 divide.
                short nextFrameCount = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                // first opcode of the next event block
                byte nextOpCode;
                switch (trackTypes[trackIdx])
                {
                    case 1: //camera
                    {
                        // Offsets assume the next block's layout: +0..1 frame number, +2 event
                        // count, +3 first opcode, +4..5 first argument, +6..7 second argument.
                        // Only the first event of the next block is inspected for interpolation.
                        nextOpCode = scriptData[ptr + 3];
                        if (nextOpCode == 11)
                        {
                            short nextX = (short) (((scriptData[ptr + 4 + 1]) & 0xFF) << 8 | (scriptData[ptr + 4] & 0xFF));
                            // The +45 must match the one applied when opcode 11 actually runs, or
                            // the glide would end off the position the jump then sets.
                            int nextY = (short) (((scriptData[ptr + 6 + 1]) & 0xFF) << 8 | (scriptData[ptr + 6] & 0xFF)) + 45;
                            // The camera case works from Engine's integer position, while the
                            // object and sprite cases work from the stored 8.8 position.
                            iTrackDeltaX[trackIdx] = divideFixed(((nextX - Engine.getViewX(1)) << 8), ((nextFrameCount - frameWaitDelta) << 8));
                            iTrackDeltaY[trackIdx] = divideFixed(((nextY - Engine.getViewY(1)) << 8), ((nextFrameCount - frameWaitDelta) << 8));
                        }
                        else if (nextOpCode == 12)
                        {
                            int nextX = (short) (((scriptData[ptr + 4 + 1]) & 0xFF) << 8 | (scriptData[ptr + 4] & 0xFF)) - screenWidth / 2;
                            int nextY = (short) (((scriptData[ptr + 6 + 1]) & 0xFF) << 8 | (scriptData[ptr + 6] & 0xFF)) - screenHeight / 2;
                            iTrackDeltaX[trackIdx] = divideFixed(((nextX - Engine.getViewX(1)) << 8), ((nextFrameCount - frameWaitDelta) << 8));
                            iTrackDeltaY[trackIdx] = divideFixed(((nextY - Engine.getViewY(1)) << 8), ((nextFrameCount - frameWaitDelta) << 8));
                        }
                    }
                    break;

                case 2: //cinematic object
                    {
                        nextOpCode = scriptData[ptr + 3];
                        if (nextOpCode == 21) //object: move to
                        {
                            short nextX = (short) (((scriptData[ptr + 4 + 1]) & 0xFF) << 8 | (scriptData[ptr + 4] & 0xFF));
                            short nextY = (short) (((scriptData[ptr + 6 + 1]) & 0xFF) << 8 | (scriptData[ptr + 6] & 0xFF));

                            iTrackDeltaX[trackIdx] = divideFixed(difference((nextX << 8), trackActors[trackIdx].posX), ((nextFrameCount - frameWaitDelta) << 8));
                            iTrackDeltaY[trackIdx] = divideFixed(difference((nextY << 8), trackActors[trackIdx].posY), ((nextFrameCount - frameWaitDelta) << 8));
                        }
                    }
                    break;

                case 3: //sprite
                    {
                        nextOpCode = scriptData[ptr + 3];
                        if (nextOpCode == 41) //sprite: move to
                        {
                            short nextX = (short) (((scriptData[ptr + 4 + 1]) & 0xFF) << 8 | (scriptData[ptr + 4] & 0xFF));
                            short nextY = (short) (((scriptData[ptr + 6 + 1]) & 0xFF) << 8 | (scriptData[ptr + 6] & 0xFF));

                            iTrackDeltaX[trackIdx] = divideFixed(difference((nextX << 8), trackSprites[trackIdx].posX), ((nextFrameCount - frameWaitDelta) << 8));
                            iTrackDeltaY[trackIdx] = divideFixed(difference((nextY << 8), trackSprites[trackIdx].posY), ((nextFrameCount - frameWaitDelta) << 8));

                        }
                    }
                    break;

                default:
                    break;
                }

            }
        }
        else
        {
            // Between blocks, a track moves only when bit 0 of its flags is set. Otherwise it
            // jumps from block to block.
            if ((trackFlags[trackIdx] & 1) != 0)
            {
                switch (trackTypes[trackIdx])
                {
                    case 1: //camera
                    {
                        // The camera step is added in 8.8 and converted back to whole pixels for
                        // Engine. cameraObject is then rebuilt from Engine's integer position, so
                        // any fraction fromFixed drops is not carried into the next frame.
                        cameraObject.posX = (Engine.getViewX(1) << 8) + iTrackDeltaX[trackIdx];
                        cameraObject.posY = (Engine.getViewY(1) << 8) + iTrackDeltaY[trackIdx];

                        Engine.setViewPosition(1, fromFixed(cameraObject.posX), fromFixed(cameraObject.posY));
                        cameraObject.posX = Engine.getViewX(1) << 8;
                        cameraObject.posY = Engine.getViewY(1) << 8;
                        Sprite2.updateView();
                        viewUpdated = true;
                    }
                    break;

                    case 2: //cinematic object
                    {
                        // Object tracks tolerate an empty trackActors slot. The sprite case below does
                        // not check for null.
                        if (!(trackActors[trackIdx] == null))
                        {
                            trackActors[trackIdx].posX += iTrackDeltaX[trackIdx];
                            trackActors[trackIdx].posY += iTrackDeltaY[trackIdx];
                            trackActors[trackIdx].syncPosition();
                        }
                    }
                    break;

                    case 3: //sprite
                    {
                        trackSprites[trackIdx].posX += iTrackDeltaX[trackIdx];
                        trackSprites[trackIdx].posY += iTrackDeltaY[trackIdx];
                    }
                    break;

                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Updates all cinematic tracks in the range iActiveFirstTrackID..+iActiveTracksCount
     * @return TRUE if all tracks in this range have completed
     */
    private static boolean updateActiveTracks()
    {
        boolean allComplete = true;
        viewUpdated = false;
        for (int s = 0; s < iActiveTracksCount; s++)
        {
            // &= evaluates both sides, so every track in the range is updated even after one
            // reports unfinished. Using && would freeze the remaining tracks. With a span of zero
            // the result is true.
            allComplete &= updateTrack(iActiveFirstTrackID + s);
        }
        // The view is refreshed once per frame. That happens here only if no camera event or
        // camera glide already refreshed it.
        if (!viewUpdated)
        {
            Sprite2.updateView();
        }
        return allComplete;
    }

    /**
     * Updates all running cinematic tracks outside of that range; completed ones
     * are restarted if they repeat, else stopped
     */
    private static void updateBackgroundTracks()
    {
        for (int s = 0; s < trackCount; s++)
        {
            if (trackRunning[s])
            {
                // Tracks inside the foreground range are updated by updateActiveTracks, so skipping
                // them here keeps any track from advancing twice in one frame.
                if ((s < iActiveFirstTrackID) || (s >= iActiveFirstTrackID + iActiveTracksCount) )
                {
                    if (updateTrack(s))
                    {
                        // Bit 1 of the track flags makes a finished background track restart.
                        // Otherwise it is stopped.
                        if ((trackFlags[s] & 2) != 0) //repeat
                        {
                            startTrack(s, true);
                        }
                        else
                        {
                            stopTrack(s);
                            new StringBuffer().append("Background Cinematic ").append(s).append(" Stopped");
                        }
                    }
                }
            }
        }
    }

    // Runs one scripted event: cinematics, conditions, dialogs, battlezones, grounds and the like.
    static void dispatchEvent(int eventCode, int arg1, int arg2, int arg3, int arg4) {
        switch (eventCode) {
            // start sprite animations
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                // The event code is passed on as the state.
                setSpriteState(arg1, eventCode, -1, -1);
                break;
            // Start Cinematic
            case 100:
                loaded = false;
                // Mode 0 with arg3 > 0 both stores arg3 as cinematicIndex and makes the
                // cinematic skippable. Modes 3 to 999 and negative modes do nothing.
                if (arg1 == 0) {
                    new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(arg2);
                    if (arg3 > 0) {
                        cinematicIndex = arg3;
                    }
                    startCinematic(arg2, arg3 > 0);
                    playRandomMusic(true);
                    return;
                }
                if (arg1 == 1) {
                    new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ").append(arg2);
                    startBackgroundCinematic(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ").append(arg2);
                    startBackgroundCinematic(arg2, true);
                    return;
                }
                // Modes from 1000 up are skippable, and the index comes from the low three digits,
                // e.g. 1007 gives cinematicIndex 7.
                if (arg1 >= 1000) {
                    new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
                    cinematicIndex = arg1 % 1000;
                    startCinematic(arg2, true);
                    playRandomMusic(true);
                    return;
                }
                break;
            // Stop Cinematic
            case 101:
                new StringBuffer().append("Hey Stop Cinematic ID ").append(arg1).append(" cmd ").append(arg2);
                setCinematicTrackState(arg1, arg2);
                return;
            // Stop Cinematic when its finished running
            case 102:
                new StringBuffer().append("Stop Cinematic when its finished running ID ").append(arg1);
                clearCinematicLoop(arg1);
                return;
            // init condition mode
            case 103:
                new StringBuffer().append("INIT CONDITION MODE ").append(arg1);
                switch (arg1) {
                    // AND chains start true and OR chains start false, so each chain's first
                    // comparison decides the result by itself.
                    case 0:
                        conditionFlag = true;
                        conditionMode = false; //AND
                        return;
                    case 1:
                        conditionFlag = false;
                        conditionMode = true; //OR
                        return;
                    default:
                        return;
                }
            // Set condition Value 1
            case 104:
                // Any value below 2, including negatives, is stored as given.
                if (arg1 < 2) {
                    new StringBuffer().append("Set false/true Condition Value 1 = ").append(arg1);
                    conditionValue1 = arg1;
                    return;
                }
                if (arg1 == 2) {
                    new StringBuffer().append("Set variable Condition Value 1 = ").append(arg2);
                    conditionValue1 = arg2;
                    return;
                }
                if (arg1 == 3) {
                    // Copies the current condition result into the value as 0 or 1, so earlier
                    // results can feed a later comparison.
                    if (conditionFlag) {
                        conditionValue1 = 1;
                        return;
                    }
                    conditionValue1 = 0;
                    return;
                }
                if (arg1 == 4) {
                    new StringBuffer().append(arg2).append(" Set data Condition Value 1 = ").append(saveData[arg2]);
                    // saveData holds signed bytes, so stored values above 127 read back negative.
                    conditionValue1 = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    new StringBuffer().append("Set temp Condition Value 1 = ").append(tempValues[arg2]);
                    conditionValue1 = tempValues[arg2];
                    return;
                }
                if (arg1 > 5) {
                    return;
                }
                break;
            // Set condition Value 2
            case 105:
                if (arg1 < 2) {
                    new StringBuffer().append("Set false/true Condition Value 2 = ").append(arg1);
                    conditionValue2 = arg1;
                    return;
                }
                if (arg1 == 2) {
                    new StringBuffer().append("Set variable Condition Value 2 = ").append(arg2);
                    conditionValue2 = arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (conditionFlag) {
                        conditionValue2 = 1;
                        return;
                    }
                    conditionValue2 = 0;
                    return;
                }
                if (arg1 == 4) {
                    new StringBuffer().append("Set data Condition Value 2 = ").append(saveData[arg2]);
                    conditionValue2 = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    new StringBuffer().append("Set temp Condition Value 2 = ").append(tempValues[arg2]);
                    conditionValue2 = tempValues[arg2];
                    return;
                }
                if (arg1 > 5) {
                    return;
                }
                break;
            // Set condition Type
            case 106:
                switch (arg1) {
                    case 0: //EQUALS
                        // OR mode only ever raises the flag, so one true comparison makes the
                        // whole chain true. AND mode clears it on the first failed comparison and
                        // never raises it again. For example, AND with 3 == 3 then 3 < 2 ends
                        // false.
                        if (conditionMode)  //OR
                        {
                            if (conditionValue1 == conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 == conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    case 1: //NOT_EQUALS
                        if (conditionMode) {
                            if (conditionValue1 != conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 != conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    case 2: //LESS_THAN
                        if (conditionMode) {
                            if (conditionValue1 < conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 < conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    case 3: // GREATER_THAN
                        if (conditionMode) {
                            if (conditionValue1 > conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 > conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    case 4: // GREATER_OR_EQUAL
                        if (conditionMode) {
                            if (conditionValue1 >= conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 >= conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    case 5: // LESS_OR_EQUAL
                        if (conditionMode) {
                            if (conditionValue1 <= conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 <= conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    default:
                        break;
                }
                new StringBuffer().append("New Condition Result = ").append(conditionFlag);
                return;
            // start a cinematic if the condition is true
            case 107:
                if (conditionFlag) {
                    // Unlike event 100, mode 0 here is never skippable and does not call
                    // playRandomMusic.
                    if (arg1 == 0) {
                        new StringBuffer().append("Conditions Regular Cinematic Id = ").append(arg2);
                        startCinematic(arg2, false);
                        return;
                    }
                    if (arg1 == 1) {
                        new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(arg2);
                        startBackgroundCinematic(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(arg2);
                        startBackgroundCinematic(arg2, true);
                        return;
                    }
                    if (arg1 >= 1000) {
                        new StringBuffer().append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
                        cinematicIndex = arg1 % 1000;
                        startCinematic(arg2, true);
                        return;
                    }
                }
                break;
            // run an event if the condition is true
            case 108:
                if (conditionFlag) {
                    // The nested event is shifted one slot: arg1 becomes its code, arg2,
                    // arg3 and arg4 become its arg1, arg2 and arg3, and its arg4 is
                    // -1.
                    dispatchEvent(arg1, arg2, arg3, arg4, -1);
                    return;
                }
                break;
            // start a cinematic if the condition is false
            case 109:
                if (!conditionFlag) {
                    if (arg1 == 0) {
                        new StringBuffer().append("Conditions Regular Cinematic Id = ").append(arg2);
                        startCinematic(arg2, false);
                        return;
                    }
                    if (arg1 == 1) {
                        new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(arg2);
                        startBackgroundCinematic(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(arg2);
                        startBackgroundCinematic(arg2, true);
                        return;
                    }
                    if (arg1 >= 1000) {
                        new StringBuffer().append("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
                        cinematicIndex = arg1 % 1000;
                        startCinematic(arg2, true);
                        return;
                    }
                }
                break;
            // run an event if the condition is false
            case 110:
                if (!conditionFlag) {
                    // Uses the same argument shift as event 108.
                    dispatchEvent(arg1, arg2, arg3, arg4, -1);
                    return;
                }
                break;
            // Start Dialog Event
            case 111: {
                new StringBuffer().append("================EVENT_DIALOG=====================: ").append(arg1);
                getString(101 + arg1 % 1000);
                dialogSkipped = false;
                aboutLineHeight = 0;
                // Text ids are offset by 101, using only the low three digits: arg1 1005 gives
                // text 106.
                pagedText = getString(101 + arg1 % 1000);
                dialogLinesPerPage = 3;
                dialogTarget = arg2;
                // The glyphs must be laid out at width 122 before paginateLines runs. pagedTextEnd is
                // read only after paginateLines has filled dialogMetrics.
                laidOutLines = uiSprites[3].layoutLines(pagedText, 122);
                paginateLines(pagedText, laidOutLines, dialogMetrics, dialogLinesPerPage);
                pagedTextEnd = dialogMetrics[0];
                dialogFirstLine = 0;
                scrollState = 1;
                effectWidget.setAnimation(28, -1);
                effectWidget.setPosition(117, 7);
                needsRedraw = true;
                // The screen switch comes last, once every dialog field is set.
                setGameplayMode(1);
                return;
            }
            case 112:
                return;
            // center the view on an object
            case 113: {
                Sprite2 object;
                if (Sprite2.findById(arg1) != null && (object = Sprite2.findById(arg1)) != null) {
                    // Positions are 8.8 fixed point. The view is set so the object sits
                    // mid-screen, e.g. object x 200 on a 128-wide screen gives view x 136.
                    int objectX = fromFixed(object.posX);
                    int objectY = fromFixed(object.posY);
                    Engine.setViewPosition(1, objectX - (screenWidth / 2), objectY - (screenHeight / 2));
                    // cameraObject takes the view origin read back from the engine, shifted back
                    // into 8.8 fixed point.
                    cameraObject.posX = Engine.getViewX(1) << 8;
                    cameraObject.posY = Engine.getViewY(1) << 8;
                    followTarget = null;
                }
                return;
            }
            case 116:
                playSound(arg1, arg2, false);
                return;
            // assign a text to an object
            case 118: {
                Sprite2 object2;
                if (Sprite2.findById(arg2) != null && (object2 = Sprite2.findById(arg2)) != null) {
                    // Uses the same text-id mapping as the dialog event: 101 plus arg1 % 1000.
                    object2.textId = 101 + arg1 % 1000;
                    object2.textParam = arg3;
                }
                return;
            }
            // change a temp value
            case 119:
                if (arg1 < 2) {
                    new StringBuffer().append("Set false/true TEMP Value  = ").append(arg1);
                    tempValues[arg3] = (byte) arg1;
                    return;
                }
                if (arg1 == 2) {
                    new StringBuffer().append("Set variable TEMP").append(arg3).append("Value  = ").append(arg2);
                    tempValues[arg3] = (byte) arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (conditionFlag) {
                        tempValues[arg3] = 1;
                        return;
                    }
                    tempValues[arg3] = 0;
                    return;
                }
                if (arg1 == 4) {
                    new StringBuffer().append("Set TEMP data TEMP Value = ").append(tempValues[arg2]);
                    tempValues[arg3] = (byte) tempValues[arg2];
                    return;
                }
                if (arg1 == 5) {
                    new StringBuffer().append("Set TEMP data temp value = ").append(tempValues[arg2]);
                    tempValues[arg3] = (byte) tempValues[arg2];
                    return;
                }
                break;
            // Battlezones (remove if required)
            case 120: {
                new StringBuffer().append("Remove battlezone ").append(currentBattleZoneId);
                Sprite2 bz;

                if ((bz = currentBattleZone) != null) {
                    // Both -1 and 65535 in params[0] count as no cinematic. Otherwise params[1] is
                    // passed as the event-100 mode and params[0] as the cinematic id.
                    if (bz.params[0] != -1 && bz.params[0] != 65535) {
                        dispatchEvent(100, bz.params[1], bz.params[0], -1, -1);
                    }
                    bz.remove();
                }

                // The current battlezone state is cleared even when no zone was set.
                currentBattleZoneId = -1;
                currentBattleZone = null;
                Sprite2.battleCounter = 0;

                return;
            }
            // make a screen transition
            case 121:
                new StringBuffer().append("CALLING TRANSITION: ").append(arg1);
                new StringBuffer().append("CALLING TRANSITION TIMER: ").append(arg2);
                pendingEffect = arg1;
                // A negative arg2 keeps the previous duration. The counter restarts from the
                // duration either way.
                if (arg2 >= 0) {
                    transitionDuration = arg2;
                }
                effectCounter = transitionDuration;
                return;
            case 122:
                // Move sprite to x,y coords
                Sprite2.moveById(arg1, arg2 << 8, arg3 << 8);
                return;
            case 123:
                Sprite2.wingGround = arg1;
                return;
            case 124:
                if (Sprite2.findById(arg1) == null) {
                    return;
                }
                Sprite2.findById(arg1).setState(1);
                return;
            // Change an object's attached ground
            case 125: {
                new StringBuffer().append("Setting ground, ").append(arg1).append(" ").append(arg2);
                if (Sprite2.findById(arg1) == null || Sprite2.findById(arg2) == null) {
                    return;
                }
                Sprite2 actor = Sprite2.findById(arg1);
                Sprite2 newGround = Sprite2.findById(arg2);
                Sprite2 oldGround;
                if (actor.groundId == 0) {
                    oldGround = newGround;
                } else {
                    oldGround = Sprite2.findById(actor.groundId);
                }
                int oldGroundY = oldGround.coords[1];
                int dy = newGround.coords[1] - oldGroundY;    // delta from the old ground's y to the new one's
                int offsetFromGround = actor.posY - oldGroundY; // how far up from ground actor is
                int targetY = newGround.coords[1] + offsetFromGround;
                // diff always works out equal to dy, because targetY is newGround.coords[1] + posY
                // - oldGroundY.
                int diff = targetY - actor.posY;
                actor.groundId = newGround.id;
                // For type 5 variant 84, an upward move adds to height, while a downward move
                // replaces height with the move distance. It also changes the companion's height
                // by the same amount below; every other actor shifts height by dy.
                if (actor.objectType == 5 && actor.variant == 84) {
                    new StringBuffer().append(newGround.id).append(" Set Y = ").append(targetY >> 8).append(" Height = ").append(diff >> 8);
                    actor.posY += dy;
                    if (diff < 0) {
                        actor.altitude += diff;
                    } else {
                        actor.altitude = diff;
                    }
                } else {
                    actor.posY += dy;
                    actor.altitude += dy;
                }
                if (actor.objectType == 5 && actor.variant == 84) {
                    Sprite2.companion.altitude += diff;
                }
                new StringBuffer().append("Y = ").append(actor.posY >> 8).append("  Min : ").append(newGround.params[1] >> 8).append("  max: ").append(newGround.params[2] >> 8);

                // A limit of 0 in params[1] or params[2] means no bound. The comparison is done on
                // the 8.8 fixed-point values, after the shift above.
                if (newGround.params[1] != 0 && actor.posY < newGround.params[1]) {
                    new StringBuffer().append("Spidermans Y is too low! (Y = ").append(actor.posY).append("   Min : ").append(newGround.params[1]);
                    actor.posY = newGround.params[1];

                }

                if (newGround.params[2] != 0 && actor.posY > newGround.params[2]) {
                    new StringBuffer().append("Spidermans Y is too high! (Y = ").append(actor.posY).append("   Max : ").append(newGround.params[2]);
                    actor.posY = newGround.params[2];

                }
                // currentGround changes even when the actor is not the player.
                Sprite2.currentGround = newGround;
                return;
            }
            case 126: {
                Sprite2 obj;
                // Only type 4 objects take the value in params[13].
                if ((obj = Sprite2.findById(arg1)) == null || obj.objectType != 4) {
                    return;
                }
                obj.params[13] = arg2;
                return;
            }
            // Kick off bonusround
            case 127:
                // Bonus rounds accept only ids 0 to 9; anything else is ignored.
                if (arg1 < 0 || arg1 > 9) {
                    return;
                }
                bonusActive = true;
                targetReleased = false;
                pairParams[0] = arg1;
                pairParams[1] = arg2;
                lastTargetAnim = -1;
                // The widget is created once and reused by later bonus rounds.
                if (gameWidget == null) {
                    gameWidget = new Engine(Sprite2.spriteCache[43], 64, 55);
                }
                gameWidget.setAnimation(10, -1);
                player.bonusMode = true;
                targetDelay = 0x02;
                return;
            // end bonus round, 1st event is running when bonus round is complete, 2nd is running when it's failed.
            case 128:
                player.bonusMode = false;
                bonusActive = false;
                if (gameplayMode == 2) {
                    endCinematic();
                    resetView();
                }
                // targetReleased picks the success cinematic (arg1) or the failure one (arg2);
                // both run as regular mode-0 cinematics. Only the failure path clears bit 0x4000
                // on bonusTarget.
                if (targetReleased) {
                    dispatchEvent(100, 0, arg1, -1, -1);
                    targetReleased = false;
                    player.triggerAction(1, true);
                } else {
                    dispatchEvent(100, 0, arg2, -1, -1);
                    Sprite2.bonusTarget.flags &= ~0x4000;
                }
                // bonusTarget is released on both outcomes.
                Sprite2.bonusTarget = null;
                return;
            // put the player on a ground
            case 129: {
                new StringBuffer().append("Setting ground, ").append(arg1);
                if (Sprite2.findById(arg1) == null) {
                    return;
                }
                Sprite2 newGr = Sprite2.findById(arg1);
                player.altitude = 0;
                Sprite2.currentGround = newGr;
                player.groundId = newGr.id;
                return;
            }
            // FLIP LEVEL VERTICALLY
            case 130:
                isFlipped = !isFlipped;
                // Height is folded into posY before the flip, so the player keeps its on-screen
                // spot.
                player.posY -= player.altitude;
                player.refreshPosition();
                Sprite2.flipState = 2;
                return;
            // TOGGLE PLAYER CONTROL
            case 131:
                // The toggled value is tested after assignment, so true means control was just
                // taken away.
                if (controlTaken = !controlTaken) {
                    player.forceState(101);
                } else {
                    player.altitude = 0;
                    player.setState(0);
                }
                return;
            // TOGGLE WEBDRAW
            case 132:
                webDrawEnabled = !webDrawEnabled;
                // arg2 == 1 forces web drawing off, whatever the previous state.
                if (arg2 == 1) {
                    webDrawEnabled = false;
                }
                if (webDrawEnabled) {
                    webDrawTarget = Sprite2.findById(arg1);
                } else {
                    webDrawTarget = null;
                }
                // The sound plays whether web drawing was turned on or off.
                playSound(1, 25, false);
                new StringBuffer().append("EVENT EVENT.TOGGLE_WEBDRAW: webDrawBoolean = ").append(webDrawEnabled);
                return;
            case 133:
                refreshRequested = !refreshRequested;
                return;
            // alpha value, capped at 255
            case 134:
                alphaLevel = arg1;
                // Only the upper bound is enforced; negative values pass through.
                if (arg1 > 255) {
                    alphaLevel = 255;
                }
                return;
            case 135:
                selectedObject = Sprite2.findById(arg1);
                if (selectedObject != null) {
                    setGameplayMode(5);
                }
                return;
            // set the player's animation, clamped to the last one
            case 137:
                Sprite2.prepareAnimation();
                // Out-of-range animations clamp to the last one, e.g. limit 12 and arg1 20 give
                // 11. The return position is saved unless arg2 is 1.
                if (arg1 >= player.limit) {
                    arg1 = player.limit - 1;
                    Sprite2.returnPending = true;
                    if (arg2 != 1) {
                        Sprite2.savedX = player.posX;
                        Sprite2.savedY = player.posY;
                        Sprite2.savedGround = Sprite2.currentGround;
                    }
                }
                // arg2 4 restarts via setAnimation; any other value goes through
                // changeAnimation. Only arg2 1 sets holdTimer.
                if (arg2 == 4) {
                    player.setAnimation(arg1, 0, 0, true);
                } else {
                    player.changeAnimation(arg1);
                }
                if (arg2 == 1) {
                    player.holdTimer = 200;
                }
                player.stateTimer = 500;
                return;
            case 139:
                // A repeated lock or unlock returns early, so maxX keeps its value.
                if (arg1 == 0 && scrollUnlocked || !scrollUnlocked && arg1 == 1) {
                    return;
                }
                if (arg1 == 0) {
                    scrollUnlocked = true;
                } else if (arg1 == 1) {
                    scrollUnlocked = false;
                    new StringBuffer().append("Setting rightX : ").append(maxX >> 8).append("  spideyX = ").append(player.posX >> 8);
                }
                // Any arg1 other than 0 or 1 still resets maxX without changing the lock.
                minX = 0;
                // maxX is the layer width in 8.8 fixed point with 8-pixel columns, e.g. 40
                // columns give 320 px, which is 81920.
                maxX = Engine.getMapWidth(1) << 3 << 8;
                return;
            case 140:
                // inputDisabled is set on every call; both outcomes then do nothing more.
                if (!(inputDisabled = arg1 == 1)) {
                    return;
                }
                break;
            case 141:
                if (arg1 != 1) {
                    return;
                }
                break;
            // remove an enemy
            case 142: {
                Sprite2 enemy;
                if ((enemy = Sprite2.findById(arg1)) != null) {
                    new StringBuffer().append("removing ").append(enemy);
                    // The enemy is marked with type -1 instead of being removed here.
                    enemy.objectType = -1;
                    return;
                }
                new StringBuffer().append("Enemy : ").append(arg1).append(" does not exist. But..at least the game didnt crash, right?");
                return;
            }
            case 143:
                player.altitude = 0;
                return;
            // restore input
            case 145:
                // Only arg1 0 restores input, and it also clears refreshRequested.
                if (arg1 != 0) {
                    return;
                }
                inputDisabled = false;
                refreshRequested = false;
                return;
            case 146:
                return;
            case 147:
                return;
            // disable/enable a ground marker
            case 148: {
                new StringBuffer().append("Disable/enable ground: param2: ").append(arg1).append(" pram3:").append(arg2);
                Sprite2 marker;
                // Only ground markers (type 19) are changed. arg2 0 disables the marker and any
                // other value enables it.
                if ((marker = Sprite2.findById(arg1)) != null && marker.objectType == 19) {
                    new StringBuffer().append("ground : ").append(marker.id).append(" disabled? ").append(arg2 == 0);
                    marker.disabled = arg2 == 0;
                } else {
                    new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(arg1).append(" is null or not a ground marker object");
                }
                return;
            }
            // End game / fade screen
            case 149:
                int[] fadeEffect = new int[4];
                Sprite2.fadeRate = fadeRateSetting;
                // A fade rate outside 40 to 80 falls back to 60.
                if (Sprite2.fadeRate < 40 || Sprite2.fadeRate > 80) {
                    Sprite2.fadeRate = 60;
                }
                fadeEffect[0] = -11;
                fadeEffect[1] = 0;
                fadeEffect[2] = 0;
                fadeEffect[3] = 0;
                Sprite2.applyEffect(fadeEffect);
                setGameplayMode(6);
                return;
            // go to next level
            case 150:
                // This event just forwards to the level-load event with the same arguments.
                dispatchEvent(114, arg1, arg2, -1, -1);
                return;
            // load a level
            case 114:
                new StringBuffer().append("Load next level called ").append(arg1);
                new StringBuffer().append(" GetLevelIndex(param2) : ").append(indexOfId(arg1)).append(" gameRMSData[RMS.LAST_LEVEL] ").append(saveData[7]);
                savedScore = score;
                savedSelection[0] = 0;

                animator.setAnimation(10, 1);
                // Leaving the level stored in levelCodes[6] ends the game. Otherwise gameOver goes
                // to screen 8, and a normal exit saves the next level's index.
                if (currentLevel == levelCodes[6]) {
                    loadingMode = 2;
                    if (ExtraMenu.isAvailable()) {
                        nextScreen = 28;
                    }
                    hasSave = true;
                    gameMode = 1;
                } else {
                    if (gameOver) {
                        loadingMode = 2;
                        nextScreen = 8;
                    } else {
                        loadingMode = 3;
                        // saveData[7] is written first, then currentLevel is read back from it, so
                        // both hold the level index as a signed byte.
                        saveData[7] = (byte) indexOfId(arg1);
                        currentLevel = saveData[7];
                        nextScreen = 15;
                    }
                }
                queueState(20);
                return;
            case 151: {
                Sprite2 target;
                if ((target = Sprite2.findById(arg1)) == null || target.objectType != 8) {
                    return;
                }
                target.activate();
                return;
            }
            case 152:
                Sprite2.level += 1;
                new StringBuffer().append("Level = ").append(Sprite2.level);
                return;
            case 153:
                overlayTimer = arg1;
                return;
            case 154:
                player.tooltipState = arg1;
                return;
            // show or hide an object's shadow
            case 155: {
                Sprite2 shadowOwner;
                if ((shadowOwner = Sprite2.findById(arg1)) != null) {
                    shadowOwner.hideShadow = arg2 == 0;
                    new StringBuffer().append("Hide Shadow = ").append(shadowOwner.hideShadow);
                }
                return;
            }
            // make a drone leave
            case 156: {
                Sprite2 drone;
                // Only drones (type 31) with limit above 0 are sent to state 125.
                if ((drone = Sprite2.findById(arg1)) == null || drone.objectType != 31 || drone.limit <= 0) {
                    new StringBuffer().append("Object ").append(arg1).append(" is null or not a drone!");
                    return;
                }

                new StringBuffer().append("Setting ").append(arg1).append(" to leave");
                drone.setState(125);
                return;
            }
            case 157:
                // arg2 is read only when the web ride is switched on.
                if (arg1 == 1) {
                    Sprite2.webRide = true;
                    Sprite2.webRideTarget = arg2;
                } else {
                    Sprite2.webRide = false;
                }
                return;
            // destroy a battlezone
            case 158:
                // Only type 3 objects count as battlezones here.
                if (Sprite2.findByIdAndType(arg1, Sprite2.ZONE) != null) {
                    Sprite2.findByIdAndType(arg1, Sprite2.ZONE).remove();
                } else {
                    new StringBuffer().append(arg1).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
                }
                return;
            default:
                break;
        }
    }

    private static void resetView() {
        cameraObject.setState(23, -1);
        setSoftKeys(-2, -3, false);
        player.setSpeed(0);
        setGameplayMode(0);
        player.inactive = false;
        player.locked = false;
    }

    /**
     * Does nothing when no sprite has this id. flag is not used.
     */
    static void setSpriteState(int spriteId, int state, int mode, int flag) {
        Sprite2 sprite;
        if ((sprite = Sprite2.findById(spriteId)) != null) {
            sprite.setState(state, mode);
        }
    }

    private static void drawBubbles() {
        for (Sprite2 sprite = Sprite2.layers[Sprite2.ACTORS]; sprite != null; sprite = sprite.next) {
            if (sprite.bubbleTime > 0) {
                sprite.bubbleTime -= frameDelta;
                int offsetY = 38;
                if (sprite.state == 27 || sprite.state == 18) {
                    offsetY += 15;
                }
                if (sprite.state == 5) {
                    offsetY += 5;
                }
                final int textId = sprite.bubbleTextId;
                final int side = sprite.facing;
                final int cx = sprite.screenX;
                final int bubbleY = sprite.screenY - offsetY - (sprite.altitude >> 8) + 2;
                final String text = getString(textId);
                String shownText = "";
                int xplus = 0;
                try {
                    uiSprites[3].measure(text);
                    int width = Sprite.measuredWidth() + 6;
                    int height = Sprite.measuredHeight() + 6;
                    // Bubbles are at least 64 pixels wide. Above 168 the text is fitted to 168 and
                    // measured again. Widths between leave shownText empty, so the full text is
                    // used below.
                    if (width < 64) {
                        width = 64;
                        shownText = text;
                    } else if (width > 168) {
                        shownText = uiSprites[3].fitText(text, 168);
                        uiSprites[3].measure(shownText);
                        width = Sprite.measuredWidth() + 6;
                        height = Sprite.measuredHeight() + 6;
                    }
                    // Shifts the bubble back onto the 128-pixel screen. cx 20 with width 64 gives
                    // a left edge of -12, so xplus is 12.
                    if (cx - (width >> 1) < 0) {
                        xplus = -(cx - (width >> 1));
                    }
                    if (cx + (width >> 1) > 128) {
                        xplus = 128 - (cx + (width >> 1));
                    }
                    graphics.setColor(0x00FFFFFF);
                    graphics.fillRoundRect(cx - (width >> 1) + xplus, bubbleY - height - 20, width + 2, height, 16, 16);
                    graphics.setColor(0x00000000);
                    graphics.drawRoundRect(cx - (width >> 1) + xplus, bubbleY - height - 20, width + 2, height, 16, 16);
                    int tailFlags = 0;
                    int tailLeft = cx;
                    int xTail = cx;
                    // Facing side 1 moves the tail 28 pixels left and mirrors it. The tail is then
                    // kept at least 6 pixels from the left and at 124 or less on the right.
                    if (side == 1) {
                        tailLeft -= 28;
                        tailFlags = 1;
                    }
                    if (tailLeft < 6) {
                        xTail = cx + (-tailLeft + 6);
                    }
                    if (cx + (1 - side) * 28 > 124) {
                        xTail = 124 - (1 - side) * 28;
                    }
                    uiSprites[5].paintFrame(graphics, 0, xTail, bubbleY - 20, tailFlags);
                    if (shownText == "") {
                        shownText = text;
                    }
                    drawText(3, 3, shownText, cx + xplus + 2, bubbleY - (height >> 1) - 20, 3);
                } catch (Exception ex) {
                    new StringBuffer().append("Bubble Draw Failed ").append(ex);
                }
                // In dialog mode an expired bubble is cleared and the previous mode is restored.
                if (gameplayMode == 1 && sprite.bubbleTime <= 0) {
                    sprite.bubbleTextId = -1;
                    setGameplayMode(previousGameplayMode);
                }
            }
        }
    }

    /**
     * max must not be 0. Example: hp 50 of 100 on a 63-pixel bar fills 31 pixels, drawn one pixel
     * inside the border.
     */
    private static void drawBar(final int x, final int y, final int max, final int value, final int width, final int color) {
        final int filled = value * width / max;
        graphics.setColor(0x00FBFDFD);
        fillRect(20, y, width, 7);
        graphics.setColor(0x000000);
        graphics.drawRect(20, y, width, 7);
        graphics.setColor(color);
        fillRect(21, y + 1, filled - 1, 6);
    }

    private void drawFrame() {
        setClipRect(0, 0, 128, 160);
        // In dialog mode the scene is repainted only when forced or when the cursor moved, so the
        // old image stays behind the dialog.
        if (forceRedraw || needsRedraw || gameplayMode != 1) {
            Sprite2.renderAll();
        }
        if (gameWidget != null && (bonusActive || (Sprite2.highlighted != null && Sprite2.highlightVisible))) {
            // Centers the widget over the highlighted sprite: a bounds width of 4096 gives 16
            // pixels, so x is screenX + 8.
            final int x = Sprite2.highlighted.screenX + (Sprite2.highlighted.bounds[2] - Sprite2.highlighted.bounds[0] >> 8 >> 1);
            final int y = Sprite2.highlighted.screenY - 25;
            gameWidget.setPosition(x, y);
            gameWidget.update(frameDelta);
            gameWidget.paint();
        }
        // Cleared every frame, so the highlight shows only while it is set again each frame.
        Sprite2.highlightVisible = false;
        if ((gameplayMode == 0 || gameplayMode == 5) && currentState == 15) {
            // HUD redraw flags: 1 hp bar, 2 mp bar, 4 score box, 8 frame, 16 everything
            if (forceRedraw) {
                repaintFlags |= 16;
            }
            if ((repaintFlags & 8) != 0 || (repaintFlags & 16) != 0) {
                setClipRect(0, 0, 128, 160);
                graphics.setColor(0x00FFFFFF);
                fillRect(0, 0, 128, 26);
                graphics.setColor(0x444444);
                fillRect(1, 1, 128 - 2, 24);
                repaintFlags ^= 8;
            }
            // A bar is repainted only when its value changed since the last frame or a full
            // repaint is due. repaintFlags is cleared at the end, so each flag lasts one frame.
            if (lastHp != player.hp) {
                repaintFlags |= 1;
                lastHp = player.hp;
            }
            if (lastMp != player.mp) {
                repaintFlags |= 2;
                lastMp = player.mp;
            }
            if ((repaintFlags & 1) != 0 || (repaintFlags & 16) != 0) {
                drawBar(20, 5, player.maxHp, player.hp, 63, 0xEB000A);
            }
            if ((repaintFlags & 2) != 0 || (repaintFlags & 16) != 0) {
                drawBar(20, 13, player.maxMp, player.mp, 42, 0x67EC);
            }
            if ((repaintFlags & 4) != 0 || (repaintFlags & 16) != 0) {
                Sprite2.spriteCache[14].paintFrame(graphics, 3, 97, 19, 33);
                final int savedPalette = uiSprites[3].getPalette();
                uiSprites[3].setPalette(1);
                graphics.setColor(0x444444);
                fillRect(105, 5, 22, 16);
                uiSprites[3].drawString(graphics, new StringBuffer().append("").append(score).toString(), 114, 10, 17);
                uiSprites[3].setPalette(savedPalette);
            }
            if ((repaintFlags & 16) != 0) {
                uiSprites[5].paintFrame(graphics, 8, 56, 82, 0);
            } else if ((repaintFlags & 1) != 0 || (repaintFlags & 2) != 0) {
                uiSprites[5].paintFrame(graphics, 9, 56, 82, 0);
            }
            repaintFlags = 0;
        }
        // letterboxStep counts up to 5 in modes 1 and 2 and back to 0 in mode 0. Each step down
        // asks for a full HUD repaint on the next frame, because repaintFlags was already cleared
        // above.
        if (gameplayMode == 2 || gameplayMode == 1) {
            if (letterboxPhase == 0) {
                letterboxPhase = 1;
            }
            if (letterboxPhase == 1 && letterboxStep < 5) {
                ++letterboxStep;
            }
        } else if (gameplayMode == 0) {
            if (letterboxPhase == 1) {
                letterboxPhase = 2;
            }
            if (letterboxPhase == 2) {
                if (letterboxStep > 0) {
                    --letterboxStep;
                    repaintFlags |= 16;
                } else {
                    letterboxPhase = 0;
                }
            }
        }
        if (letterboxPhase != 0 && (forceRedraw || needsRedraw || gameplayMode != 1)) {
            // The wipe grows to 40 pixels at letterboxStep 5. Only the part past 24 pixels shows at
            // the bottom: at 5 that is y 144, height 16. Values up to 3 draw no bottom bar.
            final int wipe = 40 * letterboxStep / 5;
            graphics.setColor(0);
            setClipRect(0, 0, 128, 160);
            fillRect(0, 0, 128, 26);
            fillRect(0, 160 - wipe + 24, 128, wipe - 24);
        }
        if (forceRedraw || needsRedraw) {
            if (gameplayMode == 1) {
                showOverlay = false;
                flagR = true;
                uiSprites[5].paintFrame(graphics, 13, 64, 47, 0);
                int indent = 7;
                int portraitFrame = 0;
                // dialogTarget 0 to 6 pick a portrait with no indent. Any other value uses frame 0
                // and a 7-pixel indent.
                if (dialogTarget == 0) {
                    indent = 0;
                    portraitFrame = 21;
                } else if (dialogTarget == 1) {
                    indent = 0;
                    portraitFrame = 16;
                } else if (dialogTarget == 2) {
                    indent = 0;
                    portraitFrame = 17;
                } else if (dialogTarget == 3) {
                    indent = 0;
                    portraitFrame = 18;
                } else if (dialogTarget == 4) {
                    indent = 0;
                    portraitFrame = 19;
                } else if (dialogTarget == 5) {
                    indent = 0;
                    portraitFrame = 20;
                } else if (dialogTarget == 6) {
                    indent = 0;
                    portraitFrame = 22;
                }
                uiSprites[5].paintFrame(graphics, portraitFrame, 0, -1, 0);
                final int anchor = 20;
                final int top = 24;
                final int left = 4 - indent;
                uiSprites[3].setPalette(3);
                uiSprites[3].drawWrapped(graphics, pagedText, dialogMetrics, left, top, dialogFirstLine, dialogLinesPerPage, anchor);
            }
            needsRedraw = false;
        }
        if (gameplayMode == 1) {
            effectWidget.paint();
        }
        if (gameplayMode == 2) {
            Sprite2.comboCount = 0;
            Sprite2.comboTimer = 0;
        }
        // A combo is shown only from 2 hits on.
        if (Sprite2.comboTimer > 0 && Sprite2.comboCount > 1) {
            final int savedPalette = uiSprites[3].getPalette();
            uiSprites[3].setPalette(6);
            uiSprites[3].drawString(graphics, new StringBuffer().append(Sprite2.comboCount).append(" ").append(getString(86)).toString(), 123, 40, 24);
            uiSprites[3].setPalette(savedPalette);
        }
        if ((showOverlay && currentBattleZoneId == -1) || overlayTimer > 0) {
            if (gameplayMode == 6) {
                overlayTimer = 0;
                showOverlay = false;
            } else {
                // overlayTimer runs down by frameDelta and stops at 0. Mode 6 cancels it
                // at once.
                if ((overlayTimer -= frameDelta) < 0) {
                    overlayTimer = 0;
                }
                overlayAnim.setPosition(scrollUnlocked ? 93 : 35, 70);
                overlayAnim.paint();
            }
        }
        drawBubbles();
        if (pendingEffect != 0) {
            switch (pendingEffect) {
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                break;
            }
            case 2:
            case 3: {
                --effectCounter;
                if (effectCounter == 0) {
                    pendingEffect = 0;
                    break;
                }
                // Mode 3 bars shrink and mode 2 bars grow, 10 pixels per step at top and bottom. A
                // counter of 4 in mode 3 gives two 40-pixel bars. Bit 16 repaints the HUD they
                // covered.
                int height;
                if (pendingEffect == 3) {
                    height = 10 * effectCounter;
                } else {
                    height = 10 * (transitionDuration - effectCounter);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, height);
                graphics.fillRect(0, 160 - height, 128, height);
                repaintFlags |= 16;
                new StringBuffer().append("ROOM_SPECIALEFFECT_DRAW = ").append(pendingEffect);
                break;
            }
            default:
                break;
            }
        }
        if (savingPointId > 0) {
            ++savingFrames;
            uiSprites[5].paintFrame(graphics, 30, 64, 80, 0);
            uiSprites[3].drawString(graphics, getString(88), 64, 80, 3);
            // Saving waits for the second frame, so the message has been painted before the save
            // runs. Each int field is 4 bytes from offset 9 on. Byte 7 (level) is left alone on
            // game over.
            if (savingFrames == 2) {
                playSound(1,
                    21, false);
                saveTime = System.currentTimeMillis();
                saveData[8] = 1;
                if (!gameOver) {
                    saveData[7] = (byte) currentLevel;
                }
                writeInt(saveData, 9, player.posX);
                writeInt(saveData, 13, player.posY);
                writeInt(saveData, 17, Sprite2.savePoint.number);
                writeInt(saveData, 21, savingPointId);
                writeInt(saveData, 25, cameraObject.posX);
                writeInt(saveData, 29, cameraObject.posY);
                writeInt(saveData, 38, score);
                writeInt(saveData, 42, player.mp);
                saveRecord("SMP4", saveData);
            }
            // The message stays up until 2000 ms after the save, then savingPointId becomes -1 and
            // the key state is reset.
            if (savingFrames > 2) {
                try {
                    if (System.currentTimeMillis() - saveTime > 2000L) {
                        resetKeyState();
                        savingPointId = -1;
                        savingFrames = 0;
                    }
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * The previous mode is kept in previousGameplayMode unless n is 3 or already current, so
     * setGameplayMode(previousGameplayMode) returns to it.
     */
    static void setGameplayMode(final int n) {
        if (n != 3 && gameplayMode != n) {
            previousGameplayMode = gameplayMode;
        }
        switch (n) {
        case 2: {
            cameraObject.setState(22, -1);
            break;
        }
        default:
            break;
        }
        gameplayMode = n;
    }

    /**
     * lines and out hold a count at [0], then (start, length) pairs. A zero-length line at a
     * "\n\n" break adds 2 to the previous output line and pads to the next page boundary. With
     * linesPerPage 4 and 5 lines written, 3 empty lines are added to reach 8. out must have room
     * for the padded pairs.
     */
    private static void paginateLines(final String text, final short[] lines, final short[] out, final int linesPerPage) {
        short lineStart = 0;
        int line = 0;
        int lineCount = lines[0];
        int outLine = 0;
        while (line < lines[0]) {
            if (lines[1 + 2 * line + 1] == 0) {
                if (text.charAt(lineStart) == '\n' && text.charAt(lineStart + 1) == '\n') {
                    out[1 + 2 * (outLine - 1)] += 2;
                    --lineCount;
                    // pad the page with empty lines
                    while (outLine % linesPerPage != 0) {
                        out[1 + 2 * outLine] = (short) (lineStart + 2);
                        out[1 + 2 * outLine + 1] = 0;
                        ++outLine;
                        ++lineCount;
                    }
                }
            } else {
                out[1 + 2 * outLine] = lines[1 + 2 * line];
                out[1 + 2 * outLine + 1] = lines[1 + 2 * line + 1];
                ++outLine;
            }
            lineStart = lines[1 + 2 * line];
            ++line;
        }
        out[0] = (short) lineCount;
    }

    static void updateCamera() {
        int normalFollow = 1;
        if (followTarget == null) {
            return;
        }
        if (!cameraEnabled) {
            return;
        }
        // World positions carry 8 fractional bits, so 11520 is 45 pixels, 32768 is 128 and 40960
        // is 160, the view's width and height.
        int x = difference(followTarget.posX, halfViewWidth);
        int y = difference(followTarget.posY, halfViewHeight) + 11520;
        if (followTarget == player) {
            y = difference(y - followTarget.altitude, cameraLookAbove) + 11520;
            // During this rise the camera uses an extra cameraJumpRise offset. normalFollow = 0
            // makes the final moveTo undo the blocker push-out below.
            if (player.altitude > 46080 && player.action != 99 && player.action != 101 && !Sprite2.verticalLock && player.velocityZ < 0) {
                y += cameraJumpRise;
                normalFollow = 0;
            }
            // After the player turns, the look-ahead keeps its old side until cameraLagTimer
            // (reset to 300) has run down by frameDelta. It then moves cameraLookAhead ahead on the
            // new side.
            if (player.action != 101 && !player.inactive) {
                if (player.facing != lastFacing) {
                    if (cameraLagTimer > 0) {
                        cameraLagTimer -= frameDelta;
                        cameraLagging = true;
                    } else {
                        lastFacing = player.facing;
                        cameraLagging = false;
                    }
                } else {
                    cameraLagTimer = 300;
                    cameraLagging = false;
                }
                if (!cameraLagging) {
                    if (lastFacing == 1) {
                        smoothedX = x + cameraLookAhead;
                    } else {
                        smoothedX = difference(x, cameraLookAhead);
                    }
                }
                x = smoothedX;
            }
        }
        if (currentBattleZoneId != -1) {
            final Sprite2 zone;
            if ((zone = Sprite2.findById(currentBattleZoneId)) != null) {
                if (x < zone.bounds[0]) {
                    x = zone.bounds[0];
                }
                if (x + (screenWidth << 8) > zone.bounds[2]) {
                    x = zone.bounds[2] - (screenWidth << 8);
                }
                // The top is clamped only when the zone's top edge is above 2560 (10 pixels).
                if (y < zone.bounds[1] && zone.bounds[1] > 2560) {
                    y = zone.bounds[1] + 11520;
                }
                if (y + (screenHeight << 8) > zone.bounds[3] + 11520) {
                    y = zone.bounds[3] - (screenHeight << 8) + 11520;
                }
            }
        } else if (Sprite2.cameraTarget != null && player.action != 2) {
            x = Sprite2.cameraTarget.posX;
        } else if (scrollUnlocked && x < minX) {
            x = minX;
        } else if (!scrollUnlocked && x > maxX - 32768) {
            x = maxX - 32768;
        }
        if (player != null && player.action == 84) {
            cameraObject.moveTo(x, y, cameraFastStep);
        } else {
            cameraObject.moveTo(x, y, cameraStep);
        }
        // keep the view out of blocking areas
        for (Sprite2 sprite = Sprite2.layers[Sprite2.BLOCKERS]; sprite != null; sprite = sprite.next) {
            if (!sprite.inactive && !sprite.removed && sprite.bounds[0] < cameraObject.posX + 32768 && sprite.bounds[2] > cameraObject.posX && sprite.bounds[1] < cameraObject.posY + 40960 && sprite.bounds[3] > cameraObject.posY) {
                if (sprite.bounds[2] - sprite.bounds[0] > sprite.bounds[3] - sprite.bounds[1]) {
                    if (sprite.bounds[1] < cameraObject.posY + 20480) {
                        cameraObject.posY = sprite.bounds[3];
                    } else {
                        cameraObject.posY = sprite.bounds[1] - 40960;
                    }
                } else if (sprite.bounds[0] < cameraObject.posX + 16384) {
                    cameraObject.posX = sprite.bounds[2];
                } else {
                    cameraObject.posX = sprite.bounds[0] - 32768;
                }
            }
        }
        if (normalFollow == 0) {
            cameraObject.moveTo(x, y, cameraStep);
        }
        Engine.selectLayer(1);
        // setViewPosition takes whole pixels, so the fractional bits are shifted off.
        Engine.setViewPosition(1, cameraObject.posX >> 8, cameraObject.posY >> 8);
    }

    /**
     * A release of -1 means no key and leaves every sequence position as it is; any other wrong
     * key restarts that sequence at 0 without counting as its first step. Sequences are checked in
     * the order unlock all, fly, invincible, then skip level, and the first one completed returns
     * at once, so the later ones do not see that key.
     */
    private static boolean matchKeySequence() {
        final int key;
        if ((key = highestReleased()) == unlockAllKeys[unlockAllPos]) {
            if (++unlockAllPos == unlockAllKeys.length) {
                unlockAllPos = 0;
                unlockAllCheat = !unlockAllCheat;
                return true;
            }
        } else if (key != -1) {
            unlockAllPos = 0;
        }
        if (key == flyCheatKeys[flyCheatPos]) {
            if (++flyCheatPos == flyCheatKeys.length) {
                flyCheatPos = 0;
                flyCheat = !flyCheat;
                return true;
            }
        } else if (key != -1) {
            flyCheatPos = 0;
        }
        if (key == invincibleKeys[invinciblePos]) {
            if (++invinciblePos == invincibleKeys.length) {
                invinciblePos = 0;
                invincible = !invincible;
                return true;
            }
        } else if (key != -1) {
            invinciblePos = 0;
        }
        // The skip-level sequence is matched only on screen 11. It goes to the results (state 20),
        // and nextScreen says what loads after them: after levelCodes[6] the extra menu, at game
        // over screen 8, and otherwise the next level, which is stored in saveData[7].
        if (currentState == 11 && key == skipLevelKeys[skipLevelPos]) {
            if (++skipLevelPos == skipLevelKeys.length) {
                skipLevelPos = 0;
                if (currentLevel == levelCodes[6]) {
                    loadingMode = 2;
                    if (ExtraMenu.isAvailable()) {
                        nextScreen = 28;
                    }
                    hasSave = true;
                    gameMode = 1;
                } else if (gameOver) {
                    loadingMode = 2;
                    nextScreen = 8;
                } else {
                    loadingMode = 3;
                    if (currentLevel >= unlockedLevels) {
                        ++currentLevel;
                    }
                    saveData[7] = (byte) currentLevel;
                    nextScreen = 15;
                }
                queueState(20);
                fromPauseMenu = false;
                return true;
            }
        } else if (key != -1) {
            skipLevelPos = 0;
        }
        return false;
    }

    /**
     * Any exception skips the remaining steps, so the charset, sound and music settings change
     * only after every read succeeds.
     */
    private static void loadRecords() {
        try {
            loadSave();
            saveRecords();
            loadResource("/1");
            sineTable = (int[]) readObject(0);
            sqrtTable = (int[]) readObject(1);
            closeStream();
            GameCanvas.charsetName = "UTF-8";
            setSoundEnabled(false);
            setMusicEnabled(false);
            newGame = false;
        } catch (Exception ex2) {
            new StringBuffer().append("RMS EXCEPTION: ").append(ex2.toString());
        }
    }

    private static void drawSplash() {
        graphics.setColor(0);
        fillRect(0, 0, 128, 160);
        uiSprites[0].paintFrame(graphics, 0, 64, 80, 0);
    }

    private static void loadText() {
        try {
            clearStringTable();
            loadResource("/TEXT");
            seekToPosition(0);
            // Buffered resources are read from chunk 0 in memory, others straight from the open
            // stream. On failure the table has already been cleared and finishStringTable does not
            // run.
            if (blockCompressed) {
                readStringTable(new ByteArrayInputStream(readChunk(0)));
            } else {
                readStringTable(resStream);
            }
            closeStream();
            finishStringTable();
        } catch (Exception ex) {
        }
    }

    private static void initSettings() {
        Sprite.configure(0, 20);
        Sprite.configure(1, 30);
        Sprite.configure(2, 25);
    }

    private static void resetSprites() {
        Sprite.reset(0);
        Sprite.reset(1);
        Sprite.reset(2);
    }

    private static void startLevel() {
        if (unlockedLevels == -1) {
            unlockedLevels = saveData[7];
        }
        resetKeyState();
        saveData[36] = 0;
        saveRecords();
        currentLevel = levelCodes[0];
        Level.load();
        nextScreen = 15;
        loadingMode = 1;
        queueState(4);
    }

    private static void drawMenu() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        uiSprites[14].paintFrame(graphics, 0, 64, 80, 0);
        int y = 48;
        int selected = selectedIndex % itemCount;
        for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); row++) {
            int index = (scrollOffset + row) % itemCount;
            int textId;
            if ((textId = menuItems[index] & 0xfffffff) == 58 && saveData[37] == 0) {
                textId = 30;
            }
            uiSprites[3].setPalette(5);
            if (textId != 37 && textId != 98) {
                if (saveData[35] != 0 && unlockedLevels >= 0 || textId != 38) {
                    uiSprites[3].setPalette(1);
                } else {
                    uiSprites[3].setPalette(2);
                }
            } else {
                uiSprites[3].setPalette(4);
            }
            if (selected == index) {
                uiSprites[3].setPalette(3);
                uiSprites[15].paintFrame(graphics, 6, 64, y, 0);
            } else {
                uiSprites[15].paintFrame(graphics, 5, 64, y, 0);
            }
            uiSprites[3].drawString(graphics, getString(textId), 64, y, 3);
            y += 19;
        }
        if (!atTop) {
            uiSprites[5].paintFrame(graphics, 33, 64, 85, 0);
        }
        if (!atBottom) {
            uiSprites[5].paintFrame(graphics, 34, 64, 85, 0);
        }
    }

    private void levelSelect(int phase) {
        if (phase == 0) {
            int[] items = Constants.levelMenuItems;
            itemCount = items.length;
            menuAnimSet = 0;
            for (int index = 0; index < itemCount; index++) {
                menuItems[index] = items[index];
            }
            setCursorRange(7, 4);
            setSoftKeys(3, 1, false);
            if (previousState == 4) {
                selectedIndex = savedSelection[7];
                scrollOffset = savedScroll[7];
            }
            if (!unlockAllCheat && saveData[33] == 0) {
                if (unlockedLevels == -1) {
                    unlockedLevels = saveData[7];
                }
                // lock every level past the unlocked ones
                for (int level = unlockedLevels; level < itemCount; level++) {
                    removeItem(level + 39, false);
                }
            }
        }
        if (phase == 3) {
            savedSelection[7] = selectedIndex;
            savedScroll[7] = scrollOffset;
        }
        if (phase == 1) {
            updateInput();
            int selection;
            if ((selection = highestReleased()) != 18 && selection != 5 && selection != 11) {
                if (selection == 19) {
                    playSound(1, 22, false);
                    menuState = 4;
                    nextScreen = 6;
                    animator.setAnimation(10, 1);
                    newGame = false;
                }
            } else {
                menuOpen = false;
                resetKeyState();
                playSound(1, 22, false);
                saveData[36] = 0;
                newGame = true;
                menuState = 5;
                saveRecords();
                currentLevel = levelCodes[selectedIndex];
                Level.load();
                nextScreen = 15;
                loadingMode = 1;
                queueState(4);
            }
            updateMenuAnimation(true);
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            uiSprites[14].drawFrameLayer(graphics, 1, 0, 64, 80, 0);
            if (unlockedLevels > 0) {
                if (saveData[33] == 1) {
                    if (!atBottom) {
                        uiSprites[5].paintFrame(graphics, 25, 64, 134, 0);
                    }
                } else if (!atBottom && selectedIndex != unlockedLevels - 1) {
                    uiSprites[5].paintFrame(graphics, 25, 64, 134, 0);
                }
                if (!atTop) {
                    uiSprites[5].paintFrame(graphics, 24, 64, 40, 0);
                }
            }
            int y = 66;
            for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); row++) {
                int index = (scrollOffset + row) % itemCount;
                int textId = menuItems[index] & 0xfffffff;
                if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
                    uiSprites[3].setPalette(2);
                } else {
                    uiSprites[3].setPalette(3);
                }
                if (selectedIndex == index) {
                    uiSprites[3].setPalette(3);
                    uiSprites[15].paintFrame(graphics, 6, 64, y, 0);
                } else {
                    uiSprites[15].paintFrame(graphics, 5, 64, y, 0);
                }
                uiSprites[3].drawString(graphics, getString(textId), 64, y, 3);
                y += 19;
            }
            int palette = uiSprites[3].getPalette();
            uiSprites[3].setPalette(1);
            uiSprites[3].drawString(graphics, getString(38), 64, 31, 3);
            uiSprites[3].setPalette(palette);
            setClipRect(0, 0, 128, 160);
            needsRedraw = false;
        }
    }

    private static void drawOptions(int y) {
        if (needsRedraw || forceRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            uiSprites[15].paintFrame(graphics, 0, 64, 80, 0);
            int palette = uiSprites[3].getPalette();
            uiSprites[3].setPalette(1);
            uiSprites[3].drawString(graphics, getString(62), 64, 12, 3);
            uiSprites[3].setPalette(palette);
            int cursor = selectedIndex;
            for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); row++) {
                int index = (scrollOffset + row) % itemCount;
                int textId = menuItems[index] & 0xfffffff;
                uiSprites[3].setPalette(1);
                String label = getString(textId);
                if (index == 0) {
                    label = new StringBuffer().append(label).append(": ").append(getString(isSoundEnabled() ? 17 : 18)).toString();
                } else if (index == 1) {
                    label = new StringBuffer().append(label).append(": ").append(getString(isMusicEnabled() ? 17 : 18)).toString();
                }
                if (cursor == index) {
                    uiSprites[3].setPalette(3);
                    uiSprites[15].paintFrame(graphics, 6, 64, y, 0);
                } else {
                    uiSprites[15].paintFrame(graphics, 5, 64, y, 0);
                }
                if (textId == 52 && saveData[37] == 0 && saveData[34] == 0) {
                    uiSprites[3].setPalette(2);
                }
                uiSprites[3].drawString(graphics, label, 64, y, 3);
                y += 19;
            }
            if (currentState == 9) {
                if (!atTop) {
                    uiSprites[5].paintFrame(graphics, 35, 64, 80, 0);
                }
                if (!atBottom) {
                    uiSprites[5].paintFrame(graphics, 36, 64, 80, 0);
                }
            } else {
                if (!atTop) {
                    uiSprites[5].paintFrame(graphics, 37, 64, 80, 0);
                }
                if (!atBottom) {
                    uiSprites[5].paintFrame(graphics, 38, 64, 80, 0);
                }
            }
            needsRedraw = false;
        }
    }

    private static void drawItemMenu(int[] items) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        uiSprites[15].paintFrame(graphics, 0, 64, 80, 0);
        uiSprites[3].setPalette(1);
        uiSprites[3].drawString(graphics, getString(56), 64, 12, 3);
        int selected = selectedIndex % itemCount;
        int selectedY = 0;
        int y = 42;
        uiSprites[3].setPalette(1);
        linkItemY = -1;
        linkItemSelected = false;
        for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); row++) {
            int index = (scrollOffset + row) % itemCount;
            if (selected == index) {
                selectedY = y;
            } else {
                uiSprites[15].paintFrame(graphics, 5, 64, y, 0);
                if (items[index * 7] == 87) {
                    linkItemY = y;
                } else {
                    String label = getString(items[index * 7]);
                    uiSprites[15].paintFrame(graphics, 5, 64, y, 0);
                    uiSprites[3].drawString(graphics, label, 64, y, 3);
                }
            }
            y += 19;
        }
        if (items[selected * 7] == 87) {
            linkItemSelected = true;
            linkItemY = selectedY;
        } else {
            uiSprites[3].setPalette(3);
            uiSprites[15].paintFrame(graphics, 6, 64, selectedY, 0);
            uiSprites[3].drawString(graphics, getString(items[selected * 7]), 64, selectedY, 3);
        }
        if (!atTop) {
            uiSprites[5].paintFrame(graphics, 33, 64, 80, 0);
        }
        if (!atBottom) {
            uiSprites[5].paintFrame(graphics, 34, 64, 80, 0);
        }
    }

    private static void restartLevel() {
        stopAllSound();
        setGameplayMode(0);
        resetKeyState();
        saveRecords();
        Scene.entities = null;
        Scene.tileMap = null;
        ambientTimer = 0;
        nextScreen = 15;
        loadingMode = 3;
        queueState(4);
    }

    // Layout: [lineCount, then per line: end index, width, palette | bold << 12 | underline << 13]
    private static short[] wrapText(String text, int unused) {
        short[] lines = new short[Config.wrapBufferSize];
        int initialPalette = uiSprites[3].getPalette();
        int length = text.length();
        short lineWidth = 0;
        short pos = 1;
        short lastSpace = 0;
        int boldAtSpace = 0;
        int underlineAtSpace = 0;
        int paletteAtSpace = initialPalette;
        int canBreak = 0;
        short wordWidth = 0;
        int bold = 0;
        int underline = 0;
        int palette = initialPalette;
        if (paletteAtSpace >= 4095) {
            new StringBuffer().append("Warning: WrapTextB formatting can only save palettes up to ").append(4095);
        }
        int lineFormat = paletteAtSpace & 0xfff;
        for (int index = 0; index < length; index++) {
            char ch;
            if ((ch = text.charAt(index)) == ' ') {
                lineWidth += uiSprites[3].getSpaceWidth();
                lastSpace = (short) index;
                boldAtSpace = bold;
                canBreak = 1;
                wordWidth = 0;
                underlineAtSpace = underline;
                paletteAtSpace = palette;
                if (lineWidth > 124) {
                    canBreak = 0;
                    for (int back = lastSpace; back >= 0 && text.charAt(back) == ' '; back--) {
                        lineWidth -= uiSprites[3].getSpaceWidth();
                    }
                    for (; lastSpace < length && text.charAt(lastSpace) == ' '; lastSpace++) {}
                    index = --lastSpace;
                    bold = boldAtSpace;
                    lines[pos++] = (short) (lastSpace + 1);
                    lines[pos++] = lineWidth;
                    lines[pos++] = (short) lineFormat;
                    if (palette >= 4095) {
                        new StringBuffer().append("Warning: WrapTextB formatting can only save palettes up to ")
                                .append(4095);
                    }
                    underline = underlineAtSpace;
                    palette = paletteAtSpace;
                    lineFormat = ((paletteAtSpace & 0xfff) | (boldAtSpace != 0 ? 4096 : 0)) | (underlineAtSpace != 0 ? 8192 : 0);
                    lineWidth = 0;
                }
            } else if (Config.escapesEnabled && ch == '\\') {
                index++;
                char code;
                if ((code = text.charAt(index)) == '^') {
                    bold = bold == 0 ? 1 : 0;
                } else if (code == '_') {
                    underline = underline == 0 ? 1 : 0;
                } else {
                    int digit = code & 0xff;
                    digit -= 48;
                    if (digit < 6) {
                        palette = digit;
                    }
                }
            } else if (ch == '\n') {
                lines[pos++] = (short) index;
                lines[pos++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
                lines[pos++] = (short) lineFormat;
                if (palette >= 4095) {
                    new StringBuffer().append("Warning: WrapTextB formatting can only save palettes up to ")
                            .append(4095);
                }
                lineFormat = ((palette & 0xfff) | (bold != 0 ? 4096 : 0)) | (underline != 0 ? 8192 : 0);
            } else {
                if (ch < ' ') {
                    if (ch == '\u0001') {
                        index++;
                        continue;
                    }
                    if (ch != '\u0002') {
                        continue;
                    }
                    index++;
                } else {
                    uiSprites[3].selectChar(ch);
                }
                uiSprites[3].updateCharMetrics();
                int advance = uiSprites[3].charWidth(text.charAt(index)) + uiSprites[3].getCharSpacing();
                if (bold != 0) {
                    advance++;
                }
                wordWidth += advance;
                if ((lineWidth += advance) > 124 && canBreak != 0) {
                    canBreak = 0;
                    for (int back = lastSpace; back >= 0 && text.charAt(back) == ' '; back--) {
                        lineWidth -= uiSprites[3].getSpaceWidth();
                    }
                    lines[pos++] = (short) (lastSpace + 1);
                    lines[pos++] = (short) (lineWidth - wordWidth);
                    lines[pos++] = (short) lineFormat;
                    if (palette >= 4095) {
                        new StringBuffer().append("Warning: WrapTextB formatting can only save palettes up to ")
                                .append(4095);
                    }
                    underline = underlineAtSpace;
                    palette = paletteAtSpace;
                    lineFormat = ((paletteAtSpace & 0xfff) | (boldAtSpace != 0 ? 4096 : 0)) | (underlineAtSpace != 0 ? 8192 : 0);
                    lineWidth = 0;
                    index = lastSpace;
                    bold = boldAtSpace;
                }
            }
        }
        lines[pos++] = (short) length;
        lines[pos++] = lineWidth;
        lines[pos++] = (short) lineFormat;
        lines[0] = (short) (pos / 3);
        return lines;
    }

    private static void drawWrappedText(Graphics graphics, String text, short[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
        short lineCount = lines[0];
        int spacing = uiSprites[3].getLineSpacing();
        if (firstLine + 7 > lineCount) {
            maxLines = lineCount - firstLine;
        }
        int lineHeight = uiSprites[3].getLineHeight() + spacing;
        Sprite.savedPalette = uiSprites[3].getPalette();
        int row = 0;
        for (int line = firstLine; line < lineCount && row <= maxLines - 1; line++, row++) {
            Sprite.rangeStart = line > 0 ? lines[(line - 1) * 3 + 1] : 0;
            Sprite.rangeEnd = lines[line * 3 + 1];
            if (Sprite.rangeStart < text.length() && text.charAt(Sprite.rangeStart) == '\n') {
                Sprite.rangeStart++;
            }
            int lineY = 40 + row * lineHeight;
            int lineX = 64 - (lines[(line + 1) * 3 - 1] >> 1);
            short format = lines[(line + 1) * 3];
            uiSprites[3].setPalette(format & 0xfff);
            uiSprites[3].drawRange(graphics, text, lineX, lineY, 0, false);
        }
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        Sprite.rangeMark = -1;
        uiSprites[3].setPalette(Sprite.savedPalette);
    }

    private static void handleResults(int phase) {
        if (phase == 0) {
            playSound(0, 12, false);
            // The unlocked level count only grows when the level just played is at or past it,
            // never past 6, and never on game over.
            if (unlockedLevels < 6 && currentLevel >= unlockedLevels && !gameOver)
                unlockedLevels++;
            if (gameOver)
                setSoftKeys(3, -1, true);
            else if (leavingAbout)
                setSoftKeys(-1, 2, true);
            else
                setSoftKeys(3, 2, true);
            if (saveData[35] == 0 && currentLevel == 1) {
                saveData[35] = 1;
            }
            // This is checked before the specialMode block below may set saveData[34], so the
            // notice appears only if the flag was already set before this run.
            if (saveData[34] == 1 && specialMode) {
                unlockNotice = true;
            }
            if (specialMode) {
                saveData[33] = 1;
                if (saveData[6] == 1 && saveData[34] == 0)
                    saveData[34] = 1;
            }
            newGame = false;
            saveData[36] = 0;
            // All saveData flags above must be changed before this write, or they are not
            // persisted.
            writeSave();
            Sprite2.current = null;
            // elapsedTicks runs at 12 ticks per second
            int totalSeconds = (elapsedTicks / 12);
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            // Seconds are zero padded but minutes are not. For example 2220 ticks is 185 s, shown
            // as "3:05".
            timeText = (seconds > 9 ? (minutes + ":" + seconds) : (minutes + ":0" + seconds));
            int timeBonus = 0;
            int elapsedSeconds = elapsedTicks / 12;
            // Time bonus by whole seconds: up to 180 s gives 500, up to 360 gives 300, up to 540
            // gives 200, up to 900 gives 100, and anything slower gives 0.
            if (elapsedSeconds <= 180) {
                timeBonus = 500;
            } else if (elapsedSeconds <= 360) {
                timeBonus = 300;
            } else if (elapsedSeconds <= 540) {
                timeBonus = 200;
            } else if (elapsedSeconds <= 900) {
                timeBonus = 100;
            }
            // Score is collected*10 + bonus*100 + time bonus, minus 200 per death capped at 600
            // (three or more deaths cost 600), plus 500 for no deaths. For example 12 collected, 2
            // bonus, 0 deaths and 150 s gives 120 + 200 + 500 + 500 = 1320.
            int totalScore1 =
                    stats[0] * 10 + stats[2] * 100 + timeBonus
                            - (stats[3] < 4 ? stats[3] * 200
                            : 600)
                            + (stats[3] == 0 ? 500 : 0);
            if (totalScore1 < 0)
                totalScore1 = 0;
            totalScore = totalScore1;

            // These copies must be taken before resetGame, which zeroes stats and elapsedTicks.
            // The results screen draws from these copies and from timeText.
            collectedCount = stats[0];
            deathCount = stats[3];
            bonusCount = stats[2];
            stats[4] = elapsedTicks;
            resetGame();

        }
        if (phase == 3) {
            if (leavingAbout) {
                leavingAbout = false;
                showAboutOnStart = false;
            }
            secondNotice = false;
            unlockNotice = false;
        }
        if (phase == 1) {
            int keyCode = highestPressed();
            if ((keyCode == 11 || keyCode == 5)
                    && showAboutOnStart) {
                // Once saveData[34] is set, the first confirm only shows secondNotice. A second
                // confirm while a notice is up is needed to leave.
                if (saveData[34] != 0) {
                    if (showAboutOnStart
                            && (secondNotice || unlockNotice)) {
                        nextScreen = 16;
                        loadingMode = 2;
                        queueState(4);
                    } else {
                        secondNotice = true;
                    }
                } else if (showAboutOnStart) {
                    nextScreen = 16;
                    loadingMode = 2;
                    queueState(4);
                }
                needsRedraw = true;
            }
            if (keyCode == 18 && !showAboutOnStart && !gameOver) {
                if (specialMode && !showAboutOnStart && !leavingAbout) {
                    showAboutOnStart = true;
                    setSoftKeys(-1, -1, true);
                } else {
                    gameOver = false;
                    if (specialMode) {
                        SoundManager.close();
                        queueState(28);
                        specialMode = false;
                    } else
                        queueState(4);
                }
                needsRedraw = true;
            }
            if (keyCode == 19 && !showAboutOnStart && !leavingAbout) {
                if (specialMode)
                    specialMode = false;
                playSound(1, 22, false);
                if (!gameOver) {
                    loadingMode = 2;
                    nextScreen = 6;
                } else {
                    loadingMode = 2;
                    nextScreen = 8;
                    gameOver = false;
                }
                queueState(4);
                needsRedraw = true;
            } else if (keyCode == 19 && specialMode && gameOver) {
                loadingMode = 2;
                nextScreen = 8;
                queueState(4);
                needsRedraw = true;
                specialMode = false;
                if (showAboutOnStart)
                    showAboutOnStart = false;
            }
        }
        if (phase == 2
                && (needsRedraw || forceRedraw || secondNotice || showAboutOnStart)) {
            if (leavingAbout) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 128, 160);
                uiSprites[3].drawString(graphics, uiSprites[3]
                        .fitText(getString(97), 122), 64, 80, 3);

            } else if (secondNotice) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 128, 160);
                uiSprites[3].drawString(graphics, uiSprites[3]
                        .fitText(getString(91), 122), 64, 80, 3);

                // The prompt is visible 4 frames out of every 8.
                if (frameCounter % 8 < 4)
                    uiSprites[3]
                            .drawWrapped(graphics, getString(20), uiSprites[3]
                                    .layoutLines(getString(20), 118), 64, 135,
                                    0, 3, 3);

            } else if (showAboutOnStart) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 128, 160);
                uiSprites[3].drawString(graphics, getString(90), 64, 80, 3);
                if (frameCounter % 8 < 4)
                    uiSprites[3]
                            .drawWrapped(graphics, getString(20), uiSprites[3]
                                    .layoutLines(getString(20), 118), 64, 135,
                                    0, 3, 3);

            } else {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 128, 160);
                uiSprites[15].paintFrame(graphics, 2, 64,
                        80, 0);
                uiSprites[3].setPalette(3);

                // The current palette is saved so the title can use palette 1 and the rows below
                // go back to it.
                int savedPalette = uiSprites[3].getPalette();
                uiSprites[3].setPalette(1);

                uiSprites[3].drawString(graphics, uiSprites[3]
                        .fitText(getString(72), 118), 64, 7, 17);

                uiSprites[3].setPalette(savedPalette);

                uiSprites[3].drawString(graphics, getString(93), 5, 40,
                        0);
                uiSprites[3].drawString(graphics, " " + collectedCount,
                        123, 40, 24);
                uiSprites[3].drawString(graphics, getString(92), 5, 55,
                        0);
                uiSprites[3].drawString(graphics, " " + bonusCount,
                        123, 55, 24);
                uiSprites[3].drawString(graphics, getString(94), 5, 70,
                        0);
                uiSprites[3].drawString(graphics, " " + deathCount,
                        123, 70, 24);
                uiSprites[3].drawString(graphics, getString(95), 5, 85,
                        0);
                uiSprites[3].drawString(graphics, " " + timeText,
                        123, 85, 24);

                graphics.setColor(0x560008);
                graphics.fillRect(10, 100, 108, 2);

                uiSprites[3].setPalette(4);
                uiSprites[3].drawString(graphics, getString(96), 5, 110,
                        0);
                uiSprites[3].drawString(graphics, " " + totalScore,
                        123, 110, 24);
                uiSprites[3].setPalette(3);

            }
            needsRedraw = false;
        }
    }

    private static void resetGame() {
        savedScore = 0;
        score = 0;
        // Clears every stats entry, including stats[4], and the elapsed ticks, then saves.
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        elapsedTicks = 0;
        saveRecords();
    }

    private static void handleRetryMenu(int phase) {
        if (phase == 0) {
            // with saveData[8] set both options can be chosen, else only the second one
            if (saveData[8] == 1) {
                // Option 0 is chosen by default only when saveData[8] allows both options.
                // Otherwise option 1 is the only one.
                selectedOption = 0;
                pauseTriggered = false;
            } else {
                selectedOption = 1;
                pauseTriggered = true;
            }
            setSoftKeys(9, 10, false);
            writeSave();
            Sprite2.current = null;
            playSound(0, 13, false);
        }
        if (phase == 1) {
            // Dialog answers arrive on a later phase 1 call. Only choice 1 of dialogs 25 and 63
            // acts, and any other answer just closes the dialog.
            if (dialogAnswered) {
                dialogAnswered = false;
                needsRedraw = true;
                if (dialogId == 25 && dialogChoice == 1) {
                    cinematicStep = 0;
                    fromPauseMenu = false;
                    restartLevel();
                }
                if (dialogId == 63 && dialogChoice == 1) {
                    playSound(1, 22, false);
                    animator.setAnimation(10, 1);
                    savedSelection[0] = 0;
                    loadingMode = 2;
                    nextScreen = 6;
                    queueState(4);
                }
            } else {
                int key;
                // Keys 2, 14, 1 and 8 only toggle the option when saveData[8] allows both options.
                // Otherwise they fall through to the confirm and back checks and do nothing there.
                if ((key = highestReleased()) != 2 && key != 14 && key != 1 && key != 8 || saveData[8] != 1) {
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            needsRedraw = true;
                            menuState = 5;
                            openDialog(63, 0, false);
                        }
                    } else {
                        needsRedraw = true;
                        playSound(1, 22, false);
                        if (selectedOption == 0) {
                            // Retrying counts as a death in stats[3], which lowers the final
                            // score.
                            stats[3]++;
                            loadingMode = 3;
                            nextScreen = 15;
                            queueState(4);
                        } else {
                            menuState = 5;
                            openDialog(25, 0, false);
                        }
                        hasSave = true;
                    }
                } else {
                    // Toggles between 0 and 1.
                    selectedOption = (selectedOption + 1) % 2;
                    playSound(1, 21, false);
                    needsRedraw = true;
                }
            }
            // A forced redraw, for example after showNotify, puts the selection back on the first
            // option when both are allowed.
            if (forceRedraw && saveData[8] == 1) {
                selectedOption = 0;
            }
            updateMenuAnimation(true);
        }
        if (phase == 2) {
            // Drawing is skipped while the cached screen is still valid and nothing changed.
            if (!screenCached || forceRedraw || needsRedraw) {
                graphics.setColor(0);
                fillRect(0, 0, 128, 160);
                uiSprites[5].paintFrame(graphics, 2, 64, 80, 0);
                drawText(3, 0, getString(22), 64, 16, 3);
                graphics.setColor(0xFF0000);
                // The red bar behind the selected option is 31 px tall for option 0 and 15 px for
                // option 1.
                if (selectedOption == 0) {
                    fillRect(10, 53, 108, 31);
                } else {
                    fillRect(10, 88, 108, 15);
                }
                uiSprites[3].setCharSpacing(3);
                if (pauseTriggered) {
                    uiSprites[3].setPalette(2);
                } else if (selectedOption == 0) {
                    uiSprites[3].setPalette(1);
                } else {
                    uiSprites[3].setPalette(3);
                }
                uiSprites[3].drawWrapped(graphics, getString(89),
                        uiSprites[3].layoutLines(getString(89), 116), 64, 70, 0, 999, 3);
                if (selectedOption == 1) {
                    uiSprites[3].setPalette(1);
                } else {
                    uiSprites[3].setPalette(3);
                }
                uiSprites[3].drawString(graphics,
                        uiSprites[3].fitText(getString(60), 116), 64, 98, 3);
            }
            needsRedraw = false;
        }
    }

    private static void handleHelpPages(int phase) {
        if (phase == 0) {
            setSoftKeys(3, -1, false);
            pageIndex = 0;
            menuEngine.setAnimation(27, -1);
            menuEngine.setPosition(64, 41);
            if (Sprite2.spriteCache == null)
                Sprite2.spriteCache = new Sprite[46];
            // The menu sprite is built once and kept in the shared cache. currentMapId is set only
            // while building and goes back to -1 once the stream is closed.
            if (null == Sprite2.spriteCache[14]) {
                loadResource("/11");
                currentMapId = 7;
                Sprite2.spriteCache[14] = loadSprite(14, 3, false, false);
                closeStream();
                currentMapId = -1;
            }
            uiSprites[3].setLineSpacing(3);
        }
        int lastReleasedKey;
        // Keys 18, 5 and 11 are ignored on this screen.
        if (phase == 1 && (lastReleasedKey = highestReleased()) != 18
                && lastReleasedKey != 5 && lastReleasedKey != 11) {
            if (lastReleasedKey == 19) {
                queueState(previousState);
                playSound(1, 22, false);
                animator.setAnimation(10, 1);
            } else if (lastReleasedKey != 3 && lastReleasedKey != 10) {
                if (lastReleasedKey == 4 || lastReleasedKey == 12) {
                    pageIndex = (pageIndex + 1) % 6;
                    playSound(1, 21, false);
                    needsRedraw = true;
                }
            } else {
                // Adding 5 mod 6 steps back one page without going negative, so page 0 goes to 5.
                pageIndex = (pageIndex + 5) % 6;
                playSound(1, 21, false);
                needsRedraw = true;
            }
        }
        if (phase == 2) {
            uiSprites[5].paintFrame(graphics, 14, 64, 80,
                    0);
            uiSprites[3].setPalette(1);
            uiSprites[3].drawString(graphics, getString(32), 64, 13, 3);
            uiSprites[3].setPalette(3);
            // Each page p uses string 74+2p as its title and 75+2p as its body, so strings 74 to
            // 85 cover the 6 pages.
            drawScrollingText(3, getString(74 + (pageIndex << 1)), 64, 28, 116,
                    20, 3);
            uiSprites[3].setPalette(3);
            drawText(getString(75 + (pageIndex << 1)), 64, 56, 116, 80, 17);
            uiSprites[3].drawString(graphics, (pageIndex + 1) + "/" + 6, 64, 159, 33);
            menuEngine.update(frameDelta);
            menuEngine.paint();
            // Puts the clip back to the full 128x160 screen after drawing.
            setClipRect(0, 0, 128, 160);
            needsRedraw = false;
        }
    }

    GameCanvas(Object midlet, Object display) {
        instance = this;
        // A negative frameState lets startGame start the loop thread exactly once.
        frameState = -1;
        notRunning = true;
        GameCanvas.midlet = (MIDlet) midlet;
        GameCanvas.display = (Display) display;
        enterFullScreen();
        defaultKeyMap = new Hashtable();

        keyMap = new Hashtable();
        // The '0' to '9', '*' and '#' keys are each mapped to the game's own key number.
        keyMap.put(new Integer(KEY_NUM0), new Integer(6));
        keyMap.put(new Integer(KEY_NUM1), new Integer(7));
        keyMap.put(new Integer(KEY_NUM2), new Integer(1));
        keyMap.put(new Integer(KEY_NUM3), new Integer(9));
        keyMap.put(new Integer(KEY_NUM4), new Integer(3));
        keyMap.put(new Integer(KEY_NUM5), new Integer(5));
        keyMap.put(new Integer(KEY_NUM6), new Integer(4));
        keyMap.put(new Integer(KEY_NUM7), new Integer(13));
        keyMap.put(new Integer(KEY_NUM8), new Integer(2));
        keyMap.put(new Integer(KEY_NUM9), new Integer(15));
        keyMap.put(new Integer(KEY_POUND), new Integer(17));
        keyMap.put(new Integer(KEY_STAR), new Integer(16));

        keyMap.put(new Integer(6), new Integer(18));
        keyMap.put(new Integer(7), new Integer(19));

        GameCanvas.defaultKeyMap.put(new Integer(5), new Integer(5));
        GameCanvas.defaultKeyMap.put(new Integer(1), new Integer(1));
        GameCanvas.defaultKeyMap.put(new Integer(2), new Integer(2));
        GameCanvas.defaultKeyMap.put(new Integer(3), new Integer(3));
        GameCanvas.defaultKeyMap.put(new Integer(4), new Integer(4));

        previousTime = System.currentTimeMillis();

        lastFrameTime = previousTime;
        saveTime = 0;
        aboutPage = 0;
        setKeyMapping(false, KEY_NUM2, 8);
        setKeyMapping(false, KEY_NUM4, 10);
        setKeyMapping(false, KEY_NUM6, 12);
        setKeyMapping(false, KEY_NUM8, 14);
        setKeyMapping(false, KEY_NUM5, 11);

        previousState = -1;
        queuedState = -1;
        stateChanging = false;
        initialFrame = true;
        frameCounter = 0;
        frameTicks = 0;
        currentState = 1;
    }

    private static void saveClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipHeight = graphics.getClipHeight();
        clipWidth = graphics.getClipWidth();
    }

    private static void restoreClip() {
        setClipRect(clipX, clipY, clipWidth,
                clipHeight);
    }

    // Draws wrapped text; if it is taller than the box it scrolls upwards inside a clip.
    private static void drawText(String s, int x, int y, int w, int h,
                                 int anchor) {
        // layoutLines returns the line count in element 0. Height is that count times the line
        // height plus spacing.
        laidOutLines = uiSprites[3].layoutLines(s, w);
        int textHeight = laidOutLines[0];
        int lineStep = uiSprites[3].getLineHeight() + uiSprites[3].getLineSpacing();
        textHeight *= lineStep;
        int top = y - textHeight;
        int bottom = y + h;
        // A new string restarts the scroll just below the box. The same string keeps its current
        // scroll offset between calls.
        if (scrollText.compareTo(s) != 0) {
            scrollTextY = bottom;
            scrollText = s;
        }
        // Text that fits is drawn in place and never scrolls.
        if (textHeight <= h) {
            uiSprites[3].drawWrapped(graphics, s, laidOutLines,
                                     64, y, 0, 999, anchor);
            return;
        }
        saveClip();
        // The clip is 3 px wider than the box on each side. Anchor 3 centres it on y, anchor 17
        // puts its top at y, and any other anchor puts its left edge at x 61.
        if (anchor == 3)
            setClipRect(64 - w / 2 - 3,
                        y - h / 2,
                        w + 6,
                        h);
        else if (anchor == 17)
            setClipRect(64 - w / 2 - 3, y, w + 6, h);
        else
            setClipRect(61, y, w + 6, h);
        uiSprites[3].drawWrapped(graphics, s, laidOutLines,
                64, scrollTextY, 0, 999, anchor);

        restoreClip();
        // Moves up 2 px per call. Once the text has fully left the top it restarts 10 px below the
        // box.
        scrollTextY -= 2;
        if (scrollTextY < top)
            scrollTextY = bottom + 10;
    }

    // Draws a single line; if it is wider than the box it scrolls horizontally with the frame counter.
    private static void drawScrollingText(int font, String s, int x, int y,
                                          int width, int height, int anchor) {
        uiSprites[3].measure(s);
        int txtWidth = Sprite.measuredWidth();
        int left = 64 - txtWidth;
        int right = width + 64;
        if (txtWidth <= width) {
            uiSprites[3].drawString(graphics, s, 64, y, 3);
            return;
        }
        // The x position runs from right down to just above left, then wraps. For example width
        // 116 and text 150 gives left -86, right 180 and a 266 frame cycle.
        int textX = right - frameCounter % (right - left);
        saveClip();
        // The clip is 30 px tall, starting 15 px above y.
        setClipRect(64 - width / 2, y - 10 - 5,
                width, 30);
        uiSprites[3].drawString(graphics, s, textX, y, 3);

        restoreClip();
    }

    protected final void startGame() {
        // Prevents a second game thread from starting if the loop is already running.
        if (frameState >= 0)
            return;
        // Size is reset to 128x160 here, overriding any value stored earlier by sizeChanged.
        canvasWidth = 128;
        canvasHeight = 160;
        seedRandom(System.currentTimeMillis());
        frameState = 0;
        (new Thread(this)).start();
    }

    public final void hideNotify() {
        try {
            // Any failure while closing is ignored, so canvasHidden is still set and the loop still
            // pauses.
            SoundManager.close();
        } catch (Exception e) {
        }
        canvasHidden = true;
        // the extra menu is hidden and shown with the canvas
        if (currentState == 28) {
            updateState(4);
        }
    }

    public final void showNotify() {
        if (canvasHidden) {
            // Resetting the timers keeps the paused time from being counted as one long frame.
            previousTime = lastTime = System.currentTimeMillis();
            lastFrameTime = lastTime;
            canvasHidden = false;
            enterFullScreen();
            forceRedraw = true;
            // Before run() has started, repainting is left to the loop.
            if (!notRunning)
                repaint();
            resetKeyState();
            if (currentState == 28) {
                updateState(5);
            }
        }
    }

    public final void sizeChanged(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    private void enterFullScreen() {
        // setCurrent is only called when another displayable is showing.
        if (display.getCurrent() != this)
            display.setCurrent(this);
        setFullScreenMode(true);
    }

    protected static final void stopGame() {
        frameState = -1;
    }

    public final void run() {
        try {
            enterFullScreen();
            notRunning = false;
            while (frameState >= 0) {
                if (!canvasHidden) {
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    // This keeps the elapsed time from going negative if the clock moves
                    // backwards.
                    lastFrameTime = Math.min(lastFrameTime, now);
                    // The frame is paced to frameDelay (83 ms, about 12 frames per second,
                    // matching 12 ticks per second). The time spent painting is subtracted. For
                    // example a 30 ms paint leaves a 53 ms sleep, and the sleep is never under 1
                    // ms.
                    Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    // While hidden the loop only polls every 1 ms and draws nothing.
                    lastFrameTime = Math.min(lastFrameTime,
                            System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception exception) {
            // Any exception in the loop ends the game the same way stopGame does.
            frameState = -1;
        }
        // Once the loop has ended, the sections of /0 are released and the MIDlet is destroyed.
        sections = null;
        System.gc();
        midlet.notifyDestroyed();
    }

   public final void paint(Graphics g) {
      // The inPaint flag stops reentrant paints.
      if (!canvasHidden && !inPaint) {
         inPaint = true;
         // Key latches are snapshotted for this frame and cleared. Events that arrive during the
         // frame are counted in the next one.
         pressedThisFrame = nextPressed;
         releasedThisFrame = nextReleased;
         heldThisFrame = heldKeys;
         nextPressed = 0;
         nextReleased = 0;
         if (inputLockTimer > 0) {
            if (inputLockTimer != Integer.MAX_VALUE) {
               inputLockTimer -= frameDelta;
            }

            resetKeyState();
         }

         // The frame time is clamped to 0..1000 ms, so clock jumps and long stalls cannot produce
         // a huge step.
         if ((frameDelta = (int)((lastTime = System.currentTimeMillis()) - previousTime)) < 0) {
            frameDelta = 0;
         }

         if (frameDelta > 1000) {
            frameDelta = 1000;
         }

         previousTime = lastTime;
         accumulatedTime += frameDelta;
         ++frameCount;

         try {
            backGraphics = g;
            graphics = g;
            this.updateAndRender();
         } catch (Exception e) {
            frameState = -1;
         }

         forceRedraw = false;
         inPaint = false;
      }
   }

   protected final void keyPressed(int keyCode) {
      // Unmapped keys map to action 0, so they set bit 0.
      int bit = 1 << getKeyMapping(keyCode);
      nextPressed |= bit;
      heldKeys |= bit;
   }

   protected final void keyReleased(int keyCode) {
      int bit = 1 << getKeyMapping(keyCode);
      nextReleased |= bit;
      heldKeys &= ~bit;
   }

   private static void setKeyMapping(boolean useStick, int keyCode, int action) {
      Integer key = new Integer(keyCode);
      if (keyMap.get(key) != null) {
         keyMap.remove(key);
      }

      keyMap.put(key, new Integer(action));
   }

   private static byte getKeyMapping(int keyCode) {
      // Negative key codes are folded onto positive ones, so both signs share the same mapping.
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      Integer key = new Integer(keyCode);
      Integer mapped;
      if ((mapped = (Integer)keyMap.get(key)) != null) {
         return mapped.byteValue();
      } else {
         return (mapped = (Integer)defaultKeyMap.get(key)) != null ? mapped.byteValue() : 0;
      }
   }

   public static void resetKeyState() {
      pressedThisFrame = 0;
      releasedThisFrame = 0;
      heldThisFrame = 0;
      heldKeys = 0;
      nextPressed = 0;
      nextReleased = 0;
   }

   public static int highestKeyDown() {
      byte bit = 20;

      // Only action bits 0..19 are scanned, from highest to lowest.
      while(--bit >= 0) {
         if ((heldThisFrame & 1 << bit) != 0) {
            return bit;
         }
      }

      return -1;
   }

   public static boolean isKeyDown(int bit) {
      return (heldThisFrame & 1 << bit) != 0;
   }

   private static int highestPressed() {
      if (pressedThisFrame == 0) {
         return -1;
      } else {
         byte bit = 20;

         while(--bit >= 0) {
            if ((pressedThisFrame & 1 << bit) != 0) {
               return bit;
            }
         }

         return -1;
      }
   }

   public static int highestReleased() {
      if (releasedThisFrame == 0) {
         return -1;
      } else {
         byte bit = 20;

         while(--bit >= 0) {
            if ((releasedThisFrame & 1 << bit) != 0) {
               return bit;
            }
         }

         return -1;
      }
   }

   public static boolean wasPressed(int bit) {
      return (pressedThisFrame & 1 << bit) != 0;
   }

   static void processPointerInput() {
   }

   static final int toFixed(int value) {
      return value << 8;
   }

   static final int fromFixed(int value) {
      // This rounds half up: 384 (1.5) -> 2.
      return value + 128 >> 8;
   }

   private static void seedRandom(long seed) {
      if (random == null) {
         random = new Random(seed);
      } else {
         random.setSeed(seed);
      }
   }

   static int randomRange(int min, int max) {
      if (max != min) {
         int next;
         if ((next = random.nextInt()) < 0) {
            next = -next;
         }

         // When max > min, the result is in [min, max). When they are equal, max is returned.
         return min + next % (max - min);
      }

      return max;
   }

   static final int degreesToAngle(int degrees) {
      return (degrees << 8) / 360;
   }

   static final int cosine(int angle) {
      return sine(quarterTurn - angle);
   }

   static int sine(int angle) {
      if (angle < 0) {
         angle = -angle;
      }

      int index;
      // Masking with fullTurn - 1 works because a full turn is 256. sineTable is read only at
      // indices 0..64, one quarter wave, and the other quadrants are mirrored from it.
      if ((index = angle & fullTurn - 1) <= quarterTurn) {
         return sineTable[index];
      } else if (index < halfTurn) {
         index = halfTurn - index;
         return -sineTable[index];
      } else if (index <= threeQuarterTurn) {
         index -= halfTurn;
         return -sineTable[index];
      } else {
         index = fullTurn - index;
         return sineTable[index];
      }
   }

   private static int cotangentFixed(int angle) {
      int sin;
      // The result is (cos << 8) / sin. A zero sine returns Integer.MAX_VALUE instead of dividing.
      if ((sin = sine(angle)) == 0) {
         return Integer.MAX_VALUE;
      } else {
         int cos = cosine(angle);
         return (cos << 8) / sin;
      }
   }

   /**
    * This is a linear search for the first angle in [from, to) whose cotangentFixed bracket holds
    * the value. If none matches, it falls back to a boundary angle.
    */
   private static int findAngleForTangent(int from, int to, int tangent) {
      int angle = from;

      while(true) {
         if (angle >= to) {
            if (from == quarterTurn || to == quarterTurn) {
               return quarterTurn;
            }

            if (from == threeQuarterTurn || to == threeQuarterTurn) {
               return threeQuarterTurn;
            }

            return 0;
         }

         if (cotangentFixed(angle) <= tangent && tangent < cotangentFixed(angle + 1)) {
            break;
         }

         ++angle;
      }

      return angle;
   }

   static int atan2Fixed(int x, int y) {
      if (arcTable == null) {
         arcTable = new int[257];

         for(int n = 0; n < 257; ++n) {
            int[] table = arcTable;
            int ratio = n;
            int scale = 256;
            // scale is fixed at 256 and n is never negative, so only the first branch applies.
            // Entry n is 0 for n = 0, otherwise findAngleForTangent(0, quarterTurn, n).
            table[n] = 256 > 0 ? ratio > 0 ? findAngleForTangent(0, quarterTurn, (ratio << 8) / scale) : ratio == 0 ? 0 : findAngleForTangent(threeQuarterTurn, fullTurn, (ratio << 8) / scale)
                  : scale == 0 ? ratio > 0 ? quarterTurn : ratio == 0 ? 0 : threeQuarterTurn
                  : ratio > 0 ? findAngleForTangent(quarterTurn, halfTurn, (ratio << 8) / scale) : ratio == 0 ? halfTurn : findAngleForTangent(halfTurn, threeQuarterTurn, (ratio << 8) / scale);
         }
      }

      if (x == 0) {
         if (y > 0) {
            return quarterTurn;
         } else {
            return y == 0 ? 0 : threeQuarterTurn;
         }
      } else if (x > 0) {
         if (y >= 0) {
            // Each octant divides the smaller coordinate by the larger one, so the index stays
            // within 0..256. Example: x = y = 10 gives index 256.
            if (x >= y) {
               return arcTable[(y << 8) / x];
            } else {
               return quarterTurn - arcTable[(x << 8) / y];
            }
         } else {
            y = -y;
            if (x >= y) {
               return fullTurn - arcTable[(y << 8) / x];
            } else {
               return threeQuarterTurn + arcTable[(x << 8) / y];
            }
         }
      } else {
         x = -x;
         if (y >= 0) {
            if (x >= y) {
               return halfTurn - arcTable[(y << 8) / x];
            } else {
               return quarterTurn + arcTable[(x << 8) / y];
            }
         } else {
            y = -y;
            if (x >= y) {
               return halfTurn + arcTable[(y << 8) / x];
            } else {
               return threeQuarterTurn - arcTable[(x << 8) / y];
            }
         }
      }
   }

   /**
    * Each branch shifts the value into table range and shifts the result back by half as many
    * bits. This matches entries of about 16 * sqrt(index); for example, value 1024 returns
    * sqrtTable[64] >> 2.
    */
   static int roughSqrt(int value) {
      if (value >= 65536) {
         if (value >= 16777216) {
            if (value >= 268435456) {
               return value >= 1073741824 ? sqrtTable[value >> 24] << 8 : sqrtTable[value >> 22] << 7;
            } else if (value >= 67108864) {
               return sqrtTable[value >> 20] << 6;
            } else {
               return sqrtTable[value >> 18] << 5;
            }
         } else if (value >= 1048576) {
            if (value >= 4194304) {
               return sqrtTable[value >> 16] << 4;
            } else {
               return sqrtTable[value >> 14] << 3;
            }
         } else if (value >= 262144) {
            return sqrtTable[value >> 12] << 2;
         } else {
            return sqrtTable[value >> 10] << 1;
         }
      } else if (value >= 256) {
         if (value >= 4096) {
            if (value >= 16384) {
               return sqrtTable[value >> 8];
            } else {
               return sqrtTable[value >> 6] >> 1;
            }
         } else if (value >= 1024) {
            return sqrtTable[value >> 4] >> 2;
         } else {
            return sqrtTable[value >> 2] >> 3;
         }
      } else {
         // Negative inputs return 0.
         return value >= 0 ? sqrtTable[value] >> 4 : 0;
      }
   }

   private static int difference(int a, int b) {
      return a - b;
   }

   private static int divideFixed(int numerator, int denominator) {
      // The quotient is computed at twice the scale and then halved with +1, which rounds to
      // nearest. Example: 256/360 gives 182.
      return (int)(((long)numerator << 8 << 1) / denominator + 1L) >> 1;
   }

   /**
    * The argument is not used. The result is always (90 * 182 + 128) >> 8 = 64.
    */
   static final int rightAngleScale(int value) {
      return (int)(90L * anglePerDegree + 128L >> 8);
   }

   static final int absValue(int value) {
      return Math.abs(value);
   }

   static final int maxValue(int a, int b) {
      return Math.max(a, b);
   }

   static final int minValue(int a, int b) {
      return Math.min(a, b);
   }

   static void loadResource(String name) {
      // The header is read only when the name changes. Its layout is a u16 total block count, a
      // u16 chunk count, then one u16 first-block index per chunk.
      if (resourceName == null || name.compareTo(resourceName) != 0) {
         closeStream();
         resourceName = name;
         resStream = openResource(name);
         totalBlocks = (short)readUnsignedShort();
         chunk_starts = new short[num_chunks = (short)readUnsignedShort()];

         for(int n = 0; n < num_chunks; ++n) {
            chunk_starts[n] = (short)readUnsignedShort();
         }

         current_chunk = 0;
         loadBlockOffsets();
      }
   }

   private static InputStream openResource(String path) {
      return "".getClass().getResourceAsStream(path);
   }

   private static void loadBlockOffsets() {
      int count;
      // The last chunk runs up to totalBlocks. Every other chunk ends where the next one starts.
      if (current_chunk == num_chunks - 1) {
         count = totalBlocks - chunk_starts[current_chunk];
      } else {
         count = chunk_starts[current_chunk + 1] - chunk_starts[current_chunk];
      }

      block_offsets = new int[count + 1];

      for(int n = 0; n < count + 1; ++n) {
         // Each offset is a little-endian 32-bit value.
         block_offsets[n] = readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | ((readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24);
      }

   }

   static void closeStream() {
      if (resStream != null) {
         try {
            resStream.close();
         } catch (Exception e) {
         }

         resStream = null;
      }

      // A new stream starts at position 0, so the read counter is reset even when no stream was
      // open.
      readCount = 0;
      System.gc();
   }

   private static int seekToPosition(int index) {
      int chunk;
      // This finds the last chunk whose first block index is not greater than index.
      for(chunk = num_chunks - 1; chunk >= 0 && chunk_starts[chunk] > index; --chunk) {
      }

      if (current_chunk != chunk) {
         current_chunk = chunk;
         closeStream();
         if (current_chunk == 0) {
            String name = resourceName;
            // resourceName is cleared so that loadResource cannot skip the reload for the same
            // name and will reread the header.
            resourceName = null;
            loadResource(name);
         } else {
            // Chunks after the first are stored in a separate resource named with a "." and the
            // chunk number.
            resStream = openResource(resourceName + "." + current_chunk);
            loadBlockOffsets();
         }
      } else if (resStream == null) {
         if (current_chunk == 0) {
            String name = resourceName;
            resourceName = null;
            loadResource(name);
         } else {
            resStream = openResource(resourceName + "." + current_chunk);
         }
      }

      // Block offsets are per chunk and have one extra entry, so a block's length is the next
      // offset minus its own.
      int block = index - chunk_starts[current_chunk];
      int offset = block_offsets[block];
      int length = block_offsets[block + 1] - block_offsets[block];
      int toSkip = offset;
      if (readCount != toSkip) {
         // A stream only moves forward. To reach an earlier offset, the stream is reopened and the
         // full offset is skipped.
         if (readCount > toSkip) {
            closeStream();
            if (current_chunk == 0) {
               resStream = openResource(resourceName);
            } else {
               resStream = openResource(resourceName + "." + current_chunk);
            }
         } else {
            toSkip -= readCount;
         }

         skip(toSkip);
      }

      blockCompressed = false;
      // The first byte of a non-empty block is its type, and the returned length does not include
      // it. A zero-length block reads nothing, and chunkType keeps its previous value.
      if (length > 0) {
         // a leading type byte of 127 or more marks a compressed block
         if ((chunkType = readUnsignedByte() & 255) >= 127) {
            chunkType -= 127;
            blockCompressed = true;
         }

         --length;
      }

      return length;
   }

   static byte[] readChunk(int index) {
      int length = seekToPosition(index);
      byte[] result = null;
      if (blockCompressed) {
         try {
            InputStream stream = resStream;
            int packedLength = length;
            // A compressed block starts with a 13-byte header. Only byte 0 (properties) and bytes
            // 5..8 (little-endian unpacked size) are used; the packed data is the block length
            // minus 13.
            byte[] header = new byte[13];
            byte[] packed = new byte[packedLength - 13];
            readFullyFrom(stream, header, 0, 13);
            readFullyFrom(stream, packed, 0, packedLength - 13);
            int[] properties = new int[5];

            for(int n = 0; n < 5; ++n) {
               properties[n] = header[n] & 255;
            }

            int unpackedSize = 0;

            for(int n = 0; n < 4; ++n) {
               unpackedSize += (header[n + 5] & 255) << (n << 3);
            }

            // LZMA-style properties: posBits * 45 + literalPosBits * 9 + literalContextBits
            int propertyByte = properties[0];
            int posBits = propertyByte / 45;
            int remainder = propertyByte % 45;
            int literalPosBits = remainder / 9;
            int literalContextBits = remainder % 9;
            // The probability model has 1846 fixed slots plus 768 literal slots per literal
            // context; with literalContextBits 3, literalPosBits 0 and posBits 2 (property byte
            // 93), that is 1846 + 768 * 8 = 7990 entries.
            int probabilityCount = 1846 + (768 << literalContextBits + literalPosBits);
            outputBuffer = new byte[unpackedSize];
            probabilityModel = new short[probabilityCount];
            int outputLimit = unpackedSize;
            byte[] input = packed;
            int literalPositionBits = literalPosBits;
            int contextBits = literalContextBits;
            int requiredCount = 1846 + (768 << contextBits + literalPositionBits);
            short[] probabilities = probabilityModel;
            int state = 0;
            int prevWasMatch = 0;
            int prevByte = 0;
            int rep0 = 1;
            int rep1 = 1;
            int rep2 = 1;
            int rep3 = 1;
            int outPos = 0;
            int posStateMask = (1 << posBits) - 1;
            int literalPosMask = (1 << literalPositionBits) - 1;
            if (probabilityCount << 1 >= requiredCount << 1) {
               // Every probability starts at 1024, an even split on the range coder's 11-bit
               // scale.
               for(int n = 0; n < requiredCount; ++n) {
                  probabilities[n] = 1024;
               }

               inputBuffer = input;
               inputLength = input.length;
               inputPos = 0;
               rcCode = 0L;
               // The range coder starts with a full 32-bit range, and its code value is primed
               // from the first five input bytes.
               rangeSize = 4294967295L;

               for(int n = 0; n < 5; ++n) {
                  rcCode = rcCode << 8 | nextRangeByte();
               }

               while(outPos < outputLimit) {
                  int posState = outPos & posStateMask;
                  // Probability index 0 + state * 16 + posState chooses between a literal and a
                  // match.
                  if (decodeBit(0 + (state << 4) + posState) == 0) {
                     // The literal table is chosen by the low output-position bits and the top
                     // contextBits bits of the previous byte.
                     int literalBase = 1846 + 768 * (((outPos & literalPosMask) << contextBits) + ((prevByte & 255) >> 8 - contextBits));
                     // After a literal, states 0..3 go to 0, 4..9 drop by 3 and 10..11 drop by 6.
                     if (state < 4) {
                        state = 0;
                     } else if (state < 10) {
                        state -= 3;
                     } else {
                        state -= 6;
                     }

                     // After a match, the literal is decoded against the byte at distance rep0.
                     // Once a decoded bit differs from that byte, the remaining bits use plain
                     // literal decoding.
                     if (prevWasMatch != 0) {
                        byte matchByte = outputBuffer[outPos - rep0];
                        int probBase = literalBase;
                        int symbol = 1;

                        do {
                           int matchBit = matchByte >> 7 & 1;
                           matchByte <<= 1;
                           int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
                           symbol = symbol << 1 | bit;
                           if (matchBit != bit) {
                              for(; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol)) {
                              }

                              break;
                           }
                        } while(symbol < 256);

                        prevByte = symbol & 255;
                        prevWasMatch = 0;
                     } else {
                        int probBase = literalBase;
                        int symbol = 1;

                        while((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {
                        }

                        prevByte = symbol & 255;
                     }

                     outputBuffer[outPos++] = (byte)prevByte;
                     continue;
                  }

                  prevWasMatch = 1;
                  int matchLength;
                  // Slots 192, 204, 216 and 228 select a repeated distance. When slot 240 gives 0,
                  // a single byte is copied from rep0 and no length is decoded.
                  if (decodeBit(state + 192) == 1) {
                     if (decodeBit(state + 204) == 0) {
                        if (decodeBit(240 + (state << 4) + posState) == 0) {
                           state = state < 7 ? 9 : 11;
                           prevByte = outputBuffer[outPos - rep0] & 255;
                           outputBuffer[outPos++] = (byte)prevByte;
                           continue;
                        }
                     } else {
                        // The chosen repeat distance moves to rep0, and the ones ahead of it shift
                        // down one place.
                        int distance;
                        if (decodeBit(state + 216) == 0) {
                           distance = rep1;
                        } else {
                           if (decodeBit(state + 228) == 0) {
                              distance = rep2;
                           } else {
                              distance = rep3;
                              rep3 = rep2;
                           }

                           rep2 = rep1;
                        }

                        rep1 = rep0;
                        rep0 = distance;
                     }

                     matchLength = decodeLength(1332, posState);
                     state = state < 7 ? 8 : 11;
                  } else {
                     // A new distance pushes the repeat history down, and rep3 is dropped.
                     rep3 = rep2;
                     rep2 = rep1;
                     rep1 = rep0;
                     state = state < 7 ? 7 : 10;
                     matchLength = decodeLength(818, posState);
                     int posSlot;
                     // The pos slot is chosen by the match length, capped at 3. Slots below 4 are
                     // the distance itself.
                     if ((posSlot = decodeBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6)) >= 4) {
                        int directBits = (posSlot >> 1) - 1;
                        int base = (2 | posSlot & 1) << directBits;
                        if (posSlot < 14) {
                           // Slots 4..13 take their low bits from a reverse bit tree based on the
                           // slot.
                           rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, directBits);
                        } else {
                           // For slot 14 and above, all but the lowest 4 low bits are read
                           // directly from the range coder without probabilities. The last 4 bits
                           // come from the align tree at 802.
                           int count = directBits - 4;
                           long range = rangeSize;
                           long codeValue = rcCode;
                           int bits = 0;

                           for(int n = count; n > 0; --n) {
                              range >>= 1;
                              bits <<= 1;
                              if (codeValue >= range) {
                                 codeValue -= range;
                                 bits |= 1;
                              }

                              if (range < 16777216L) {
                                 range <<= 8;
                                 codeValue = codeValue << 8 | nextRangeByte();
                              }
                           }

                           rangeSize = range;
                           rcCode = codeValue;
                           rep0 = base + (bits << 4) + decodeReverseBits(802, 4);
                        }
                     } else {
                        rep0 = posSlot;
                     }

                     // rep0 holds distance + 1, so a decoded 0 copies the immediately preceding
                     // byte.
                     ++rep0;
                  }

                  // The shortest match is 2 bytes. The copy stops at outputLimit, so a final match
                  // that runs past the end is cut short.
                  matchLength += 2;

                  do {
                     prevByte = outputBuffer[outPos - rep0] & 255;
                     outputBuffer[outPos++] = (byte)prevByte;
                  } while(--matchLength > 0 && outPos < outputLimit);
               }
            }

            // The decoder buffers are released before the result is returned. If any exception
            // occurs, result stays null.
            probabilityModel = null;
            inputBuffer = null;
            System.gc();
            readCount += length;
            result = outputBuffer;
            outputBuffer = null;
         } catch (Exception e) {
         }
      } else {
         readFully(result = new byte[length], 0, result.length);
      }

      return result;
   }

    /**
     * Skips by reading through a 256-byte scratch buffer, so readCount advances along with the
     * stream.
     */
    private static void skip(int toSkip) {
        if (toSkip != 0) {
            if (auxBuffer == null) {
                auxBuffer = new byte[256];
            }

            while (toSkip > 256) {
                readFully(auxBuffer, 0, 256);
                toSkip -= 256;
            }

            if (toSkip > 0) {
                readFully(auxBuffer, 0, toSkip);
            }
        }
    }

    /**
     * readCount advances even at end of stream or after an exception. After an exception the
     * result is 0.
     */
    private static int readUnsignedByte() {
        int unsignedByte = 0;
        try {
            unsignedByte = resStream.read();
        } catch (Exception _ex) {
        }
        ++readCount;
        return unsignedByte;
    }

    /**
     * Little-endian: low byte first.
     */
    private static int readUnsignedShort() {
        return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
    }

    // Reads into the array from its start; the offset argument is not applied.
    private static int readFully(byte[] data, int offset, int count) {
        int index = 0;
        int toRead = count;
        try {
            while (toRead > 0) {
                int read = resStream.read(data, index, toRead);
                toRead -= read;
                index += read;
            }
        } catch (Exception _ex) {
        }
        readCount += count;
        return count;
    }

    /**
     * valueBytesRead is reset so that, when reading straight from the stream, the bytes the value
     * used can be added to readCount and keep the position tracker in step.
     */
    private static Object readObject(int index) {
        Object obj;
        seekToPosition(index);
        valueBytesRead = 0;
        if (blockCompressed) {
            byte[] buffer = readChunk(index);
            obj = readValue(new ByteArrayInputStream(buffer));
        } else {
            obj = readValue(resStream);
            readCount += valueBytesRead;
        }
        return obj;
    }

    /**
     * Runs only once. The current stream is set aside while the section file is read and restored
     * afterwards. Chunk count and chunk sizes are single bytes, so at most 255 chunks of up to 255
     * bytes each.
     */
    private static void loadSections(String filePath) {
        if (sections == null) {
            InputStream inputStream = resStream;
            resStream = openResource(filePath);
            int chunks;
            sections = new byte[chunks = readUnsignedByte()][];
            for (int i = 0; i < chunks; ++i) {
                int chunkSize = readUnsignedByte();
                sections[i] = new byte[chunkSize];
                readFully(sections[i], 0, chunkSize);
            }
            try {
                resStream.close();
            } catch (Exception ignored) {
            }
            resStream = inputStream;
        }
    }

    /**
     * Past the end of the input, 255 is fed to the decoder instead of failing.
     */
    private static int nextRangeByte() {
        if (inputPos == inputLength) {
            return 255;
        }
        return inputBuffer[inputPos++] & 255;
    }

    // Range decoder: decodes one bit with the adaptive probability at probIndex.
    private static int decodeBit(int probIndex) {
        // Range-decoder step with 11-bit probabilities (2048 means certain). A 0 bit moves the
        // probability 1/32 of the way toward 2048, and a 1 bit moves it 1/32 toward 0.
        long rangeMul = (rangeSize >> 11) * probabilityModel[probIndex];
        if (rcCode < rangeMul) {
            rangeSize = rangeMul;
            probabilityModel[probIndex] = (short) (probabilityModel[probIndex] + ((2048 - probabilityModel[probIndex]) >> 5));
            // Renormalize once the range drops below 2^24, shifting in one input byte so the
            // precision stays above 24 bits.
            if (rangeSize < 16777216L) {
                rcCode = rcCode << 8 | nextRangeByte();
                rangeSize <<= 8;
            }
            return 0;
        }
        rangeSize -= rangeMul;
        rcCode -= rangeMul;
        probabilityModel[probIndex] = (short) (probabilityModel[probIndex] - (probabilityModel[probIndex] >> 5));
        if (rangeSize < 16777216L) {
            rcCode = rcCode << 8 | nextRangeByte();
            rangeSize <<= 8;
        }
        return 1;
    }

    /**
     * Bit tree: the node index starts at 1 and doubles plus the bit each step, and the leading 1
     * is removed at the end. With 3 bits 1,0,1 the node goes 1, 3, 6, 13, and the result is 13 - 8
     * = 5.
     */
    private static int decodeBitTree(int startIndex, int symbolBits) {
        int symbol = 1;
        for (int i = symbolBits; i > 0; --i) {
            symbol = (symbol << 1) + decodeBit(startIndex + symbol);
        }
        return symbol - (1 << symbolBits);
    }

    /**
     * Two-stage length decode. A choice bit of 0 gives 0..7 from the 8-slot low tree for posState,
     * and 1 then 0 gives 8..15 from the mid tree at +130. Two 1 bits give 16..271 from the 8-bit
     * high tree at +258.
     */
    private static int decodeLength(int probIndex, int posState) {
        if (decodeBit(probIndex) == 0) {
            return decodeBitTree(probIndex + 2 + (posState << 3), 3);
        }
        if (decodeBit(probIndex + 1) == 0) {
            return 8 + decodeBitTree(probIndex + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(probIndex + 258, 8);
    }

    /**
     * Same tree walk as decodeBitTree, but the bits are assembled least significant first. Bits
     * 1,0,1 give 1 + 4 = 5.
     */
    private static int decodeReverseBits(int startIndex, int symbolBits) {
        int m = 1;
        int symbol = 0;
        for (int i = 0; i < symbolBits; ++i) {
            int bit = decodeBit(startIndex + m);
            m = (m << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    static final void setPaintColor(int color) {
        graphics.setColor(color);
    }

    static final void setRgbColor(int r, int g, int b) {
        graphics.setColor(r << 16 | g << 8 | b);
    }

    private static void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    static final void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Little-endian signed 16-bit value read from two bytes.
     */
    static short readShort(byte[] buffer, int index) {
        return (short) ((buffer[index++] & 255) | ((buffer[index] & 255) << 8));
    }

    /**
     * The tag byte holds the storage type in its high nibble. Bit 3 selects a 16-bit count over an
     * 8-bit one, and the low 3 bits give the element type. Any read error leaves the result null.
     */
    private static Object readValue(InputStream in) {
        Object result = null;
        try {
            int tag = readCountedByte(in);
            int storageType = tag >> 4;
            int typeCode = tag & 7;
            int count = (tag & 8) != 0 ? readShortLe(in) : readCountedByte(in);
            switch (typeCode) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; ++i) {
                        bytes[i] = (byte) readCountedByte(in);
                    }
                    result = bytes;
                }
                break;
                case 1: {
                    short[] shorts = new short[count];
                    if (storageType == 0) {
                        for (int i = 0; i < count; ++i) {
                            // Storage type 0 keeps one signed byte per element, sign-extended into
                            // the wider array.
                            shorts[i] = (byte) readCountedByte(in);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (short) readShortLe(in);
                        }
                    }
                    result = shorts;
                }
                break;
                case 2: {
                    int[] ints = new int[count];
                    if (storageType == 0) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (byte) readCountedByte(in);
                        }
                    } else if (storageType == 1) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (short) readShortLe(in);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = readIntLe(in);
                        }
                    }
                    result = ints;
                }
                break;
                // Type codes 3..7 are nested arrays whose element type is typeCode & 3. Storage
                // type 2 gives a 2-D array, and any other value gives a 3-D one. Each element is
                // itself a tagged value, read recursively.
                default: {
                    switch (typeCode & 3) {
                        case 0: {
                            Object[] objects = storageType == 2 ? new byte[count][] : new byte[count][][];
                            for (int i = 0; i < count; ++i) {
                                objects[i] = readValue(in);
                            }
                            result = objects;
                            break;
                        }
                        case 1: {
                            Object[] objects = storageType == 2 ? new short[count][] : new short[count][][];
                            for (int i = 0; i < count; ++i) {
                                objects[i] = readValue(in);
                            }
                            result = objects;
                            break;
                        }
                        default: {
                            Object[] objects = storageType == 2 ? new int[count][] : new int[count][][];
                            for (int i = 0; i < count; ++i) {
                                objects[i] = readValue(in);
                            }
                            result = objects;
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Only bytes actually read are counted, so end of stream (-1) leaves valueBytesRead unchanged.
     */
    private static int readCountedByte(InputStream in) throws IOException {
        int value;
        if ((value = in.read()) >= 0) {
            ++valueBytesRead;
        }
        return value;
    }

    private static int readShortLe(InputStream in) throws IOException {
        int b0 = readCountedByte(in);
        int b1 = readCountedByte(in);
        return (b0 & 255) | ((b1 & 255) << 8);
    }

    private static int readIntLe(InputStream in) throws IOException {
        int b0 = readCountedByte(in);
        int b1 = readCountedByte(in);
        int b2 = readCountedByte(in);
        int b3 = readCountedByte(in);
        return (b0 & 255) | ((b1 & 255) << 8) | ((b2 & 255) << 16) | ((b3 & 255) << 24);
    }

    // Reads into the array from its start; the offset argument is not applied.
    private static int readFullyFrom(InputStream in, byte[] data, int offset, int count) {
        int index = 0;
        int toRead = count;
        try {
            while (toRead > 0) {
                int read = in.read(data, index, toRead);
                toRead -= read;
                index += read;
            }
        } catch (Exception ignored) {
        }
        valueBytesRead += count;
        return count;
    }

    /**
     * Layout: count, then count end offsets, then the packed bytes. Slot 0 stays 0, so string i
     * spans offsets[i]..offsets[i+1]. Returns the bytes consumed. For example, 3 strings in 10
     * bytes give 10 + 4*4 = 26.
     */
    private static int readStringTable(InputStream in) {
        try {
            stringCount = readIntLe(in);
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; ++i) {
                stringOffsets[i] = readIntLe(in);
            }
            stringBytes = new byte[stringOffsets[stringCount]];
            readFullyFrom(in, stringBytes, 0, stringBytes.length);
        } catch (Exception ignored) {
        }
        return stringBytes.length + ((stringCount + 1) << 2);
    }

    // The first table is always read from entry 1; firstTable is not used.
    private static void mergeStringTables(String filePath, int firstTable, int secondTable) {
        int count0;
        int[] offsets0;
        byte[] bytes0;
        clearStringTable();
        loadResource(filePath);
        seekToPosition(1);
        if (blockCompressed) {
            readStringTable(new ByteArrayInputStream(readChunk(1)));
        } else {
            readCount += readStringTable(resStream);
        }
        count0 = stringCount;
        offsets0 = stringOffsets;
        bytes0 = stringBytes;
        // readStringTable fills the shared statics, so the first table is kept in locals and
        // cleared before the second is read.
        clearStringTable();
        seekToPosition(secondTable);
        if (blockCompressed) {
            readStringTable(new ByteArrayInputStream(readChunk(secondTable)));
        } else {
            readCount += readStringTable(resStream);
        }
        int count1 = stringCount;
        int[] offsets1 = stringOffsets;
        byte[] bytes1 = stringBytes;
        // Second-table offsets are shifted past the first table's bytes. With the first table
        // ending at 10, offsets [0,4,9] become [0,14,19], and their slot 0 is dropped when
        // copying.
        for (int i = 1; i < count1 + 1; ++i) {
            offsets1[i] = offsets1[i] + offsets0[count0];
        }
        clearStringTable();
        closeStream();
        stringCount = count0 + count1;
        stringOffsets = new int[stringCount + 1];
        System.arraycopy(offsets0, 0, stringOffsets, 0, offsets0.length);
        System.arraycopy(offsets1, 1, stringOffsets, offsets0.length, offsets1.length - 1);
        stringBytes = new byte[stringOffsets[stringCount]];
        System.arraycopy(bytes0, 0, stringBytes, 0, bytes0.length);
        System.arraycopy(bytes1, 0, stringBytes, bytes0.length, bytes1.length);
        finishStringTable();
    }

    /**
     * Handles 1- to 3-byte sequences. The output never has more chars than input bytes. Any
     * malformed sequence turns the whole string into "".
     */
    private static String decodeUtf8(byte[] bytes, int start, int length) {
        char[] chars = new char[length];
        int out = 0;
        int pos = start;
        int limit = start + length;
        while (pos < limit) {
            if ((bytes[pos] & 128) == 0) {
                chars[out++] = (char) bytes[pos++];
            } else if ((bytes[pos] & 224) == 224 && pos + 2 < limit && (bytes[pos + 1] & 192) == 128 && (bytes[pos + 2] & 192) == 128) {
                chars[out++] = (char) (((bytes[pos] & 15) << 12) | ((bytes[pos + 1] & 63) << 6) | (bytes[pos + 2] & 63));
                pos += 3;
            } else if ((bytes[pos] & 192) == 192 && pos + 1 < limit && (bytes[pos + 1] & 192) == 128) {
                chars[out++] = (char) (((bytes[pos] & 31) << 6) | (bytes[pos + 1] & 63));
                pos += 2;
            } else {
                return "";
            }
        }
        return new String(chars, 0, out);
    }

    private static String getString(int index) {
        if (stringCache != null) {
            return stringCache[index];
        }
        try {
            int byteCount = stringOffsets[index + 1] - stringOffsets[index];
            // An empty entry is returned as null, not "".
            if (byteCount == 0) {
                return null;
            }
            if (!charsetName.equals("UTF-8")) {
                return new String(stringBytes, stringOffsets[index], byteCount, charsetName);
            }
            return decodeUtf8(stringBytes, stringOffsets[index], byteCount);
        } catch (Exception var) {
            return null;
        }
    }

    /**
     * stringCache is assigned only after the loop, because getString reads from the cache whenever
     * it is non-null. The raw bytes and offsets are then released.
     */
    private static void finishStringTable() {
        String[] strings = new String[stringCount];
        for (int i = 0; i < stringCount; ++i) {
            strings[i] = getString(i);
        }
        stringCache = strings;
        stringOffsets = null;
        stringBytes = null;
        System.gc();
    }

    /**
     * Entries are nulled one by one so the strings can be collected even while the array is still
     * referenced.
     */
    private static void clearStringTable() {
        if (stringCache != null) {
            for (int i = 0; i < stringCount; ++i) {
                stringCache[i] = null;
            }
            stringCache = null;
        }
        stringOffsets = null;
        stringBytes = null;
        stringCount = 0;
    }

    private static void releaseRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException _ex) {
        }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Always uses record 1 of the store, which is created if absent. Returns null when the store
     * is empty or cannot be read, and the store is closed in either case.
     */
    private static byte[] loadRecord(String storeName) {
        byte[] result = null;
        try {
            openRecordStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                result = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
            result = null;
        }
        releaseRecordStore();
        return result;
    }

    /**
     * Overwrites record 1 if it exists, otherwise adds it. Store errors are ignored and the store
     * is always closed.
     */
    private static void saveRecord(String storeName, byte[] data) {
        int length = data.length;
        try {
            openRecordStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
        }
        releaseRecordStore();
    }

    /**
     * Fills a 256-entry buffer (one 16x16 tile) with a single ARGB color. The fill is skipped when
     * the color has not changed.
     */
    public static void fillColorBuffer(int color) {
        if (color != colorValue || colorBuffer == null) {
            colorValue = color;
            if (colorBuffer == null) {
                colorBuffer = new int[256];
            }
            int i = 256;
            while (i > 0) {
                colorBuffer[--i] = color;
            }
        }
    }

    /**
     * Requires fillColorBuffer to have been called first. The rectangle is intersected with the
     * current clip, and nothing is drawn if the intersection is empty.
     */
    public static void drawTiled(Graphics g, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int startX = x > clipX ? x : clipX;
        int startY = y > clipY ? y : clipY;
        int endX = x + width < clipX + clipWidth ? x + width : clipX + clipWidth;
        int endY = y + height < clipY + clipHeight ? y + height : clipY + clipHeight;
        int areaWidth = endX - startX;
        int areaHeight = endY - startY;
        if (areaWidth <= 0 || areaHeight <= 0) {
            return;
        }
        setClipRect(startX, startY, areaWidth, areaHeight);
        // An area of fewer than 256 pixels fits in the buffer, so one drawRGB with scan length
        // areaWidth covers it. This works because every entry has the same color.
        if (areaWidth * areaHeight < 256) {
            drawRgb(g, colorBuffer, 0, areaWidth, startX, startY, areaWidth, areaHeight, true);
        } else {
            // Larger areas are covered with 16x16 tiles. The clip set above trims the tiles at the
            // right and bottom edges.
            int drawEndX = startX + areaWidth;
            int drawEndY = startY + areaHeight;
            int tileX = startX;
            while (tileX < drawEndX) {
                int tileY = startY;
                while (tileY < drawEndY) {
                    drawRgb(g, colorBuffer, 0, 16, tileX, tileY, 16, 16, true);
                    tileY += 16;
                }
                tileX += 16;
            }
        }
        // The caller's clip is restored.
        setClipRect(clipX, clipY, clipWidth, clipHeight);
    }

    private static int getPlayerAnim() {
        return player.anim.getAnimation();
    }

    // Puts the play state of a level back to its start, before a level loads or when it is left.
    private static void resetLevel() {
        setGameplayMode(0);
        cinematicStep = 0;
        cinematicSkippable = false;
        bonusActive = false;
    }

    // Hands the direction, action and fire keys of this frame to the player, who acts on them in the
    // next step of the world.
    private static void updateControls() {
        if (player != null) {
            int controls = 0;
            for (int i = 0; i < CONTROL_CODES.length; i++) {
                if (isActionKey(CONTROL_CODES[i])) {
                    controls |= CONTROL_CODES[i];
                }
            }
            if (isKeyDown(5) || isKeyDown(11)) {
                controls |= Sprite2.FIRE;
            }
            player.controls = controls;
        }
    }

    private static void freeGraphics() {
        bufferImage = null;
        bufferGraphics = null;
        tintCache = null;
        tintImage = null;
        tintGraphics = null;
        System.gc();
    }

    // A short buzz, when the second setting is on.
    private static void vibrate() {
        if (isMusicEnabled()) {
            display.vibrate(200);
        }
    }
}
