import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state is static, so every GameCanvas instance reads and writes one shared set of
 * values.
 */
public final class GameCanvas extends Canvas implements Constants, Runnable {
    public static Sprite2 mainSprite;
    private static int keyState;
    public static int gameState;
    private static int lastKey;
    private static boolean isBusy2;
    private static boolean repaintPending;
    public static int frameCounter;
    private static int tick;
    private static boolean firstRun;
    private static int scrollX;
    private static int scrollY;
    private static int menuIndex;
    public static int cameraX;
    public static int cameraY;
    private static boolean paused;
    private static boolean soundOn;
    private static String message;
    private static int[][] statTable;
    private static int selectedItem;
    private static int selectedTarget;
    private static int selectedSkill;
    private static boolean targetLocked;
    private static int[] itemCounts;
    private static int[] itemLevels;
    private static int[] questFlags;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int viewColumns;
    private static int viewRows;
    private static int offsetX;
    private static int offsetY;
    private static boolean showHud;
    private static boolean showMap;
    /**
     * final fixes only the array reference; callers can still overwrite the entries of this public
     * array.
     */
    public static final int[] slotIndices;
    private static int[] slotFrames;
    private static int[] slotIcons;
    private static int[] slotTextIds;
    private static int[] defaultFrames;
    private static boolean dialogOpen;
    private static boolean menuOpen;
    private static int dialogLine;
    private static int dialogPage;
    private static String dialogText;
    private static int dialogSpeaker;
    private static boolean dialogWaiting;
    private static int dialogTimer;
    private static int[] dialogQueue;
    public static int currentEvent;
    private static int eventStep;
    private static int[] eventFrames;
    private static int[] eventDefaults;
    private static int enemyCount;
    private static short[] enemyPositions;
    private static byte[] enemyTypes;
    private static int itemCount;
    private static short[] itemPositions;
    private static byte[] itemTypes;
    private static boolean[] tileFlags;
    private static int[] tileColors;
    private static byte[] mapData;
    private static byte[] layerData;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectTypes;
    private static int[] objectStates;
    private static int[] objectTimers;
    private static Sprite2[] enemySprites;
    private static Sprite2[] effectSprites;
    private static int effectCount;
    private static int spriteCount;
    private static boolean bossActive;
    private static int bossHealth;
    private static Sprite2 bossSprite;
    private static Sprite2 cursorSprite;
    static int score;
    static boolean gameOver;
    private static int comboCount;
    /**
     * Unlike most state in this class, this is an instance field, so it is not shared across
     * GameCanvas objects. The same holds for pathBuffer and castTimer.
     */
    private long lastFrameTime;
    public static int tileSize;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int pendingLevel;
    private static int levelTimer;
    private static int levelGoal;
    private static int levelProgress;
    static int level;
    private static boolean levelCleared;
    static boolean levelFailed;
    static int money;
    static int experience;
    private static int animationFrame;
    private static int[] layoutShort;
    private static int[] layoutMedium;
    private static int[] layoutLong;
    private static int[] layoutFull;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    public static boolean demoMode;
    public static boolean debugMode;
    private static boolean loadingDone;
    private static int[] optionFlags;
    private static int[][] resourceTable;
    private static int resourceIndex;
    private short[] pathBuffer;
    private static boolean pathFound;
    private static boolean pathBlocked;
    private static int pathTarget;
    private static boolean moving;
    private static int moveDirection;
    private static boolean attacking;
    private static boolean defending;
    private static boolean casting;
    private int castTimer;
    private static int cooldown;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean fireHeld;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    public static int[] playerStats;
    private static int statIndex;
    private static String inputText;
    private static int inputLength;
    private static boolean inputActive;
    private static int blinkTimer;
    private static boolean blinkOn;
    private static int fadeLevel;
    private static int fadeStep;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static byte fadeMode;
    public static boolean transitionActive;
    private static int transitionTimer;
    private static int transitionTarget;
    public static int selectedMenu;
    public static int menuItemCount;
    public static boolean menuVisible;
    public static int menuScroll;
    private static int menuTimer;
    private static Image[] images;
    public static Sprite[] sprites;
    private static Sprite backgroundSprite;
    private static byte[] resourceData;
    private static GameEntity playerEntity;
    private static GameEntity targetEntity;
    public static GameEntity activeEntity;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean vibrationEnabled;
    public static boolean autoSave;
    public static boolean tutorialShown;
    public static Sprite2 selectionSprite;
    private static int healthLimit;
    public static int health;
    public static Sprite2[] allySprites;
    private static String statusText;
    public static int allyCount;
    private static int statusX;
    private static int statusY;
    private static int statusTimer;
    public static int gold;
    public static int gems;
    public static int keys;
    private static int bonusTimer;
    private static boolean bonusActive;
    public static Sprite2 heldSprite;
    public static Sprite2 dropSprite;
    private static boolean dragging;
    private static boolean dropped;
    private static String[] levelFiles;
    private static String[] menuFiles;
    private static int[] menuFileCounts;
    private static int[] levelScores;
    private static String[] levelTileFiles;
    public static int levelCount;
    static short[][] levelData;
    static boolean levelLoaded;
    static int levelWidth;
    static int levelHeight;
    private static int levelIndex;
    public static int viewWidth;
    public static int viewHeight;
    private static boolean viewChanged;
    public static boolean fullScreen;
    private static boolean needsLayout;
    private static boolean needsRedraw;
    public static int redrawCount;
    public static Sprite2 leftButton;
    public static Sprite2 rightButton;
    public static int buttonX;
    public static int buttonY;
    public static int buttonSize;
    public static byte[] saveData;
    private static boolean saveDirty;
    private static boolean saveLoaded;
    private static int saveSlot;
    private static int saveVersion;
    private static GameEntity savedEntity;
    private static int recordId;
    private static int recordSize;
    public static String playerName;
    private static short[] historyBuffer;
    public static short[] replayData;
    private static int historyIndex;
    private static int historyCount;
    static int worldX;
    static int worldY;
    static short worldFlags;
    private static int spawnInterval;
    private static int spawnIndex;
    static boolean spawning;
    static Sprite2 spawnSprite;
    static int spawnCount;
    public static GameEntity spawnEntity;
    private static int[] spawnPoint;
    private static boolean spawnBlocked;
    private static boolean spawnQueued;
    private static GameEntity queuedEntity;
    private static int queueIndex;
    private static int[] queueData;
    private static short[] queueTimes;
    private static int particleCount;
    private static int particleIndex;
    private static int particleTimer;
    private static int particleColor;
    private static String debugText;
    private static int debugValue;
    /**
     * Starts as null, as do screenGraphics, bufferImage and bufferGraphics. Drawing through any of
     * them before it is assigned throws NullPointerException.
     */
    public static Graphics graphics = null;
    private static Graphics screenGraphics = null;
    static boolean painting;
    private static int frameDelay;
    private static long lastTime;
    private static boolean running;
    /**
     * The starting size is 128 by 160 pixels.
     */
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static Display display;
    private static boolean shown;
    private static MIDlet midlet;
    private static int frameTime = 83;
    private long startTime;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean useBuffer = true;
    static int fps;
    private static long fpsTime;
    private static int fpsFrames;
    private static int fpsValue;
    private static GameCanvas instance;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int translateX;
    private static int translateY;
    private static int cachedColor = -9999;
    private static int cachedFont;
    private static Hashtable imageCache;
    private static Hashtable soundCache;
    /**
     * 1.0 in this fixed-point scale is 256, matching fixedUnit below.
     */
    private static int fixedScale = 256;
    private static Random random;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int[] atanTable;
    private static int fixedUnit = 256;
    /**
     * These run during class initialisation in declaration order, so toAngle only sees fields
     * declared above this line. fixedPi and degreeScale further down still hold 0 at this point.
     */
    private static int angle90 = toAngle(90);
    private static int angle180 = toAngle(180);
    private static int angle270 = toAngle(270);
    private static int angle360 = toAngle(360);
    // pi in 8-bit fixed point
    private static int fixedPi = 804;
    /**
     * This is final but not a compile-time constant, because fixedDiv runs at class load. Any code
     * reached before this line reads it as 0.
     */
    private static final int degreeScale = fixedDiv(256, 360);
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceOffset;
    private static short chunkId;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkSizes;
    private static int chunkIndex;
    static int loadProgress;
    private static boolean packOpen;
    private static byte[] readBuffer;
    private static byte[][] packEntries;
    private static byte[] decodeBuffer;
    private static int decodePosition;
    private static long decodeStart;
    private static long decodeEnd;
    private static byte[] textData;
    private static int textCount;
    private static short[] textOffsets;
    private static int textIndex = 0;
    private static int textLength;
    private static String encoding = "UTF-8";
    private static byte[] recordData;
    private static int[] recordIds;
    private static String[] recordNames;
    private static RecordStore recordStore;
    private static int recordCount;
    private static int[] recordValues;
    private static boolean recordOpen = false;
    private static int tintColor = 0;
    private static int[][] tintCache = null;
    private static Image tintImage = null;
    private static Graphics tintGraphics = null;
    private static int tintX = 0;
    private static int tintY = 0;

    static {
        mainSprite = null;
        firstRun = true;
        message = "";
        // Both rows hold eleven values, so a column index from 0 to 10 is valid in either row.
        statTable = new int[][]{{11, 0, 116, 247, 1, 0, 0, 663, 70, 176, 1265},
                {319, 350, 48, 550, 1168, 117, 0, 474, 26, 100, 222}};
        // -1 is not a valid array index, so these start distinct from entry 0.
        selectedItem = -1;
        selectedTarget = -1;
        selectedSkill = -1;
        targetLocked = false;
        // These start zero-filled. Valid indexes are 0 to 12 here and in itemLevels, and 0 to 29
        // in questFlags.
        itemCounts = new int[13];
        itemLevels = new int[13];
        questFlags = new int[30];
        offsetX = 0;
        offsetY = 0;
        showHud = true;
        showMap = true;
        // These four arrays are parallel, with seven entries each indexed by slot, so they must
        // stay the same length. Each entry is the slot index plus a fixed offset: slot 3 maps to
        // frame 42, icon 5 and text id 68.
        slotIndices = new int[]{0, 1, 2, 3, 4, 5, 6};
        slotFrames = new int[]{39, 40, 41, 42, 43, 44, 45};
        slotIcons = new int[]{2, 3, 4, 5, 6, 7, 8};
        slotTextIds = new int[]{65, 66, 67, 68, 69, 70, 71};
        int[] hudFrames = {59, 60, 12, 32, 26, 36};
        int[] arrowFrames = {17, 18};
        int[] markerFrames = {7, 8};
        int[] arrowFramesCopy = {17, 18};
        int[] slotFramesCopy = {39, 40, 41, 42, 43, 44, 45};
        int[] flagFrames = {48, 49};
        defaultFrames = new int[]{0};
        dialogOpen = false;
        menuOpen = false;
        String[] texts = TextTable.lines;
        currentEvent = -1;
        eventStep = 0;
        eventFrames = new int[]{21, 22};
        eventDefaults = new int[]{0};
        // Creating a Dialogue here, like reading TextTable.lines above, may initialise that class
        // in the middle of GameCanvas initialisation. If that code reads GameCanvas fields,
        // anything assigned after this point is still at its default.
        new Dialogue();
        bossActive = false;
        comboCount = 0;
        tileSize = 16;
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        pendingLevel = -1;
        levelTimer = 0;
        levelCleared = false;
        int[] offsetsX = {0, -4096, 4096, 0, -4096, 4096, -10752, -8192, -8192, 10752, 8192, 8192};
        int[] offsetsY = {-13568, -10240, -10240, 13568, 10240, 10240, 0, -5120, 5120, 0, -5120, 5120};
        levelFailed = false;
        animationFrame = 0;
        // The four layouts share their first six entries and differ only in the last one: 7, 9, 13
        // and 15.
        layoutShort = new int[]{16, 17, 7, 9, 15, 13, 7};
        layoutMedium = new int[]{16, 17, 7, 9, 15, 13, 9};
        layoutLong = new int[]{16, 17, 7, 9, 15, 13, 13};
        layoutFull = new int[]{16, 17, 7, 9, 15, 13, 15};
        demoMode = false;
        debugMode = false;
        loadingDone = false;
        optionFlags = new int[]{1, 1, 1};
        int[] toggleDefaults = {1, 1};
        // There are twenty-nine rows of four values, sorted by first then second column with no
        // pair repeated. The third column is 0 in every row and the fourth is 0 or 1.
        resourceTable = new int[][]{{0, 0, 0, 0}, {0, 1, 0, 1}, {0, 2, 0, 1}, {0, 3, 0, 1}, {0, 4, 0, 0}, {1, 0, 0, 1},
                {1, 1, 0, 1}, {1, 4, 0, 0}, {1, 8, 0, 0}, {1, 10, 0, 1}, {3, 0, 0, 0}, {4, 0, 0, 0}, {5, 0, 0, 0},
                {6, 0, 0, 0}, {7, 0, 0, 0}, {7, 1, 0, 0}, {7, 11, 0, 0}, {7, 14, 0, 1}, {7, 15, 0, 0}, {7, 16, 0, 0},
                {7, 18, 0, 0}, {7, 29, 0, 0}, {7, 32, 0, 0}, {7, 35, 0, 0}, {7, 43, 0, 1}, {7, 44, 0, 0}, {8, 0, 0, 0},
                {9, 1, 0, 0}, {11, 1, 0, 0}};
        resourceIndex = 0;
        pathFound = false;
        pathBlocked = false;
        pathTarget = -1;
        moving = false;
        moveDirection = -1;
        attacking = false;
        defending = false;
        casting = false;
        cooldown = 0;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        pointerX = 0;
        pointerY = 0;
        pointerState = 0;
        playerStats = new int[6];
        statIndex = 0;
        inputText = "";
        inputLength = 0;
        inputActive = false;
        blinkTimer = 0;
        blinkOn = false;
        fadeStep = 0;
        fadingOut = false;
        fadeMode = 0;
        selectedMenu = -1;
        resourceData = null;
        healthLimit = 50;
        health = 0;
        gold = 0;
        bonusTimer = 0;
        heldSprite = null;
        dragging = false;
        dropped = false;
        // There are seven levels: levelFiles, levelScores and levelTileFiles are parallel by level
        // index and must stay the same length. Each name starts with '/', so it is an absolute
        // resource path.
        levelFiles = new String[]{"/17", "/18", "/19", "/20", "/21", "/22", "/23"};
        // This is parallel with menuFileCounts, so "/15" pairs with 1 and "/16" pairs with 8.
        menuFiles = new String[]{"/15", "/16"};
        menuFileCounts = new int[]{1, 8};
        levelScores = new int[]{0, 0, 0, 0, 0, 0, 0};
        // Tile files can be shared: levels 0 and 1 both use "/7", levels 3 and 5 use "/9", and
        // levels 4 and 6 use "/10".
        levelTileFiles = new String[]{"/7", "/7", "/8", "/9", "/10", "/9", "/10"};
        int[] levelLives = {2, 2, 2, 2, 2, 2, 2};
        viewChanged = false;
        fullScreen = false;
        needsLayout = false;
        needsRedraw = false;
        redrawCount = 0;
        playerName = null;
        // Fixed capacity of 100 entries; nothing here grows the buffer.
        historyBuffer = new short[100];
        replayData = null;
        worldY = -50000;
        spawnInterval = 10;
        spawnIndex = -1;
        spawnSprite = null;
        spawnEntity = null;
        spawnPoint = new int[2];
        queuedEntity = null;
        queueData = null;
        int[][] rangeTable = {{10, 20, 30, 40, 50}, {360, 330, 300, 270, 240}};
        particleCount = 0;
        particleIndex = 0;
        particleTimer = 0;
        particleColor = 0;
        debugText = "";
        debugValue = 0;
    }

    /**
     * Stores the key code and sets isBusy2; nothing in this method clears the flag again.
     */
    public static void setLastKey(int key) {
        lastKey = key;
        isBusy2 = true;
    }
}
