import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas for every screen of the game; currentState selects the screen and updateState runs one
 * phase of it for each frame.
 */
public final class GameCanvas extends Canvas implements Constants, Runnable {
    public static Actor activeActor;
    private static int previousState;
    public static int currentState;
    private static boolean inputBlocked;
    private static boolean stateFlag;
    public static int frameCounter;
    private static int splashTimer;
    private static boolean needsRedraw;
    private static int loadingType;
    private static int loadProgress;
    private static int loadSteps;
    public static int loadingMode;
    public static int nextState;
    private static boolean loadingComplete;
    private static boolean showLoadingBar;
    private static String pendingText;
    /**
     * Entries of menuEntries keep the item id in the low 28 bits, so every lookup masks with
     * 0xfffffff before comparing ids.
     */
    private static int[][] menuTable;
    private static int resourceMode;
    private static boolean menuFlag;
    /**
     * Indexed by the menu slot given to initMenu: 0 main menu, 2 options, 4 pause, 7 help, 12
     * settings; savedScroll uses the same slots.
     */
    private static int[] savedSelection;
    private static int[] savedScroll;
    private static int[] menuEntries;
    private static int selection;
    private static int scroll;
    private static int transitionMode;
    private static boolean drawFlag;
    public static final int[] chapterIds;
    private static int[] titleTextIds;
    private static int[] descriptionTextIds;
    private static boolean dialogOpen;
    private static boolean dialogAnswered;
    private static int dialogOffset;
    private static int dialogId;
    private static String dialogText;
    private static int dialogAnswer;
    private static boolean soundFlag;
    public static int popupId;
    private static short[] shortBuffer;
    private static byte[] dataBytes;
    private static boolean[] boolTable;
    private static byte[] byteBuffer;
    private static byte[] extraBytes;
    private static Actor[] actors;
    private static boolean cinematicSkippable;
    private static int cinematicId;
    private static Actor focusActor;
    static boolean cinematicSkipped;
    private static int cinematicStep;
    private long lastTime;
    public static int repaintFlags;
    private static int lastTargetAnim;
    private static boolean timerFlag;
    private static int[] tempX;
    private static int[] tempY;
    private static int[] tempValues;
    private static int[][] gridData;
    private static int splashFrame;
    private short[] charMap;
    private static boolean soundAsked;
    private static boolean gameInProgress;
    private static int chapterToLoad;
    private static boolean fromPauseMenu;
    private static int linkY;
    private static boolean linkHighlighted;
    private static boolean returnToMenu;
    private static boolean urlSupported;
    private int aboutPage;
    private static int fadeCounter;
    private static boolean newGame;
    private static boolean leavingAbout;
    private static boolean promoShown;
    private static int gameTicks;
    private static boolean showAboutOnStart;
    private static int effectTimer;
    private static boolean pauseTriggered;
    private static byte extraMenuSource;
    public static boolean paused;
    public static int viewX;
    public static boolean restored;
    public static int viewY;
    private static int endingTimer;
    private static Image[] bannerImages;
    public static Sprite[] uiSprites;
    private static Sprite fontSprite;
    private static AnimPlayer transition;
    private static AnimPlayer effectAnim;
    public static boolean inputEnabled;
    public static boolean gameFlag;
    private static int ambientTimer;
    public static int score;
    private static String messageText;
    public static int lineHeight;
    private static int hintTimer;
    private static int comboCount;
    public static int menuOffset;
    private static int savedScore;
    private static boolean selectHeld;
    static boolean effectActive;
    static int maxX;
    static int minX;
    private static int tickAccumulator;
    public static int gameplayMode;
    public static int gameplaySubMode;
    private static boolean restartMusic;
    public static int chapter;
    public static Actor companion;
    public static Actor player;
    /**
     * Offsets used here: 5 extra-menu flag, 6 difficulty, 7 chapter to continue, 8 saved-position
     * flag, 9 to 45 four-byte player, companion, score and health fields, and bytes 34 to 37 as
     * save-state flags.
     */
    public static byte[] saveData;
    private static AnimPlayer hudAnim;
    private static int scrollPos;
    private static int pageCount;
    public static String aboutText;
    public static short[] aboutLines;
    private static int scrollStep;
    private static int scrollState;
    static short playTime;
    public static AnimPlayer targetAnim;
    private static boolean waitingForTarget;
    private static boolean targetReleased;
    private static int targetDelay;
    public static Graphics graphics = null;
    private static boolean fullRedraw;
    private static MIDlet midlet;
    static int frameDelta;
    private static GameCanvas instance;

    // Runs one phase of the current state: 0 enter, 1 update, 2 paint, 3 leave.
    private void updateState(int phase) {
        // Besides phases 0 to 3, state 28 also takes phase 4 to hide its menu and phase 5 to show
        // it again; other states ignore those two.
        switch (currentState) {
            case 1:
                {
                    int step = phase;
                    GameCanvas self = this;
                    if (step == 0) {
                        uiSprites = new Sprite[16];
                        bannerImages = new Image[2];
                        GameCanvas loader = self;
                        // resourceMode stays at 0 only while the pack is open and goes back to -1
                        // after closePack; every load block in this method keeps that pairing.
                        openPack("/4");
                        resourceMode = 0;
                        uiSprites[0] = loadSprite(0, 1, true, true);
                        closePack();
                        resourceMode = -1;
                        Sprite.setCacheMode(5);
                        initResources();
                    }
                    if (step == 1) {
                        // State 1 only loads and does not wait, so it hands over to the splash on
                        // its first update.
                        setState(2);
                    }
                    if (step == 2) {
                        if (fullRedraw || needsRedraw) {
                            paintSplash();
                            needsRedraw = false;
                        }
                        // Sprites 4 and 7 load lazily on the first paint. The splash paints sprite
                        // 4 from frame 52 on and the loading bar uses sprite 7, so both must exist
                        // before state 1 is left.
                        if (uiSprites[4] == null) {
                            openPack("/4");
                            resourceMode = 0;
                            uiSprites[4] = loadSprite(4, 1, true, true);
                            uiSprites[7] = loadSprite(3, 1, false, false);
                            uiSprites[7].setModuleMode(2);
                            closePack();
                            resourceMode = -1;
                        }
                    }
                    return;
                }
            case 2:
                {
                    int step = phase;
                    GameCanvas self = this;
                    if (step == 0) {
                        splashTimer = 0;
                        splashFrame = 0;
                        startSplash();
                    }
                    if (step == 1) {
                        // splashFrame counts update calls, so the splash lasts at least 89
                        // updates; it moves on only once pollKeys returns false.
                        if (++splashFrame > 88 && !pollKeys()) {
                            setState(3);
                        }
                        if (splashFrame == 1) {
                            startIntro();
                        } else if (splashFrame == 53) {
                            GameCanvas loader = self;
                            openPack("/2");
                            resourceMode = 11;
                            loader.charMap = (short[]) loadResource(0);
                            uiSprites[3] = loadSprite(1, 7, false, false);
                            uiSprites[3].setModuleMode(2);
                            // The char map is handed to the font and then cleared from this
                            // canvas, so the canvas keeps no reference to it.
                            uiSprites[3].setCharMap(loader.charMap);
                            uiSprites[3].setCharSpacing(3);
                            uiSprites[3].setLineSpacing(2);
                            uiSprites[3] = uiSprites[3];
                            GameCanvas loader2 = self;
                            self.charMap = null;
                            closePack();
                            resourceMode = -1;
                            openPack("/5");
                            uiSprites[5] = loadSprite(1, 1, false, false);
                            uiSprites[5].setModuleMode(2);
                            // The transition player sits at the screen centre of a 128x160
                            // display; every later transition.start call needs this object, so no
                            // menu may be reached before frame 53.
                            transition = new AnimPlayer(uiSprites[5], 64, 80);
                            closePack();
                            System.gc();
                        }
                    }
                    if (step == 2) {
                        // Before frame 52 the splash paints only on a full redraw. From frame 52
                        // on, the screen becomes white and the logo frame is drawn at the centre.
                        if (splashFrame < 52) {
                            if (fullRedraw) {
                                paintSplash();
                            }
                        } else if (splashFrame >= 52 && (fullRedraw || needsRedraw)) {
                            graphics.setColor(16777215);
                            fillRect(0, 0, 128, 160);
                            uiSprites[4].paintFrame(graphics, 0, 64, 80, 0);
                            needsRedraw = false;
                        }
                    }
                    if (step == 3) {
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
                    int step = phase;
                    if (phase == 0) {
                        // On first run the sound question comes up before anything else; on later
                        // runs the answer is already known and music starts if enabled.
                        if (!soundAsked) {
                            setSoftKeys(-1, -1, false);
                            transitionMode = 2;
                            openDialog(10, 1, false);
                            dialogOpen = true;
                        } else if (isSoundEnabled()) {
                            playMusic(0, 0, false);
                        }
                    }
                    if (step == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 10) {
                                // Answer 1 turns on both sound and vibration; any other answer
                                // leaves them as they were. Either way a type-0 loading screen
                                // runs and then returns to this state.
                                if (dialogAnswer == 1) {
                                    setVibrationEnabled(true);
                                    setSoundEnabled(true);
                                }
                                nextState = 3;
                                loadingMode = 0;
                                setState(4);
                            }
                        }
                        int key;
                        // Keys 5 and 11 (confirm) leave the title for the main menu.
                        if ((key = getPressedKey()) == 5 || key == 11) {
                            setState(6);
                        }
                    }
                    // With no dialog open this state repaints every frame, because the prompt
                    // below blinks.
                    if (step == 2 && (needsRedraw || fullRedraw || !dialogOpen)) {
                        graphics.setColor(0);
                        fillRect(0, 0, 128, 160);
                        paintDialog();
                        // Blinking "press a key" prompt
                        if (!dialogOpen && frameCounter % 8 < 4 && soundAsked) {
                            int oldPalette = uiSprites[3].getPalette();
                            uiSprites[3].setPalette(1);
                            Sprite font = uiSprites[3];
                            Graphics target = graphics;
                            int textId = 20;
                            String text = getText(20);
                            Sprite fontRef = uiSprites[3];
                            int textId2 = 20;
                            font.drawWrapped(target, text, fontRef.countLines(getText(20), 118), 64, 135, 0, 3, 3);
                            uiSprites[3].setPalette(oldPalette);
                        }
                        needsRedraw = false;
                    }
                    return;
                }
            case 4:
                {
                    int step = phase;
                    GameCanvas self = this;
                    if (step == 0) {
                        Actor.current = null;
                        setSoftKeys(-1, -1, false);
                        int mode = loadingMode;
                        loadingComplete = false;
                        loadProgress = 0;
                        loadingType = mode;
                        needsRedraw = true;
                        // loadSteps is the denominator of the progress bar. Type 1 (chapter load)
                        // has 62 steps, type 0 has 10, type 2 has 5, and types 5 and 6 have 4.
                        // Other types keep the previous value.
                        switch (loadingType) {
                            case 0:
                                loadSteps = 10;
                                break;
                            case 1:
                                freeLevelSprites();
                                uiSprites[13] = null;
                                loadSteps = 62;
                                break;
                            case 2:
                                // Type 2 clears save byte 36 and writes the save before loading
                                // begins.
                                saveData[36] = 0;
                                writeSave();
                                loadSteps = 5;
                                break;
                            case 5:
                                loadSteps = 4;
                                break;
                            case 6:
                                loadSteps = 4;
                                break;
                            default:
                                break;
                        }
                        showLoadingBar = true;
                        SoundManager.stopAll();
                        uiSprites[3].setPalette(0);
                        // Chapter loads show the chapter's description. It is wrapped to 118 px
                        // here so the paint phase can draw it every frame.
                        if (loadingMode == 1 || loadingType == 1 || loadingMode == 3) {
                            playSound(121, 1, -1, -1, -1);
                            int textId;
                            uiSprites[3].wrapText(getText(textId = descriptionTextIds[chapterIndex(chapter)]), 118);
                        }
                        if (uiSprites[7] == null) {
                            openPack("/4");
                            resourceMode = 0;
                            uiSprites[7] = loadSprite(3, 1, false, false);
                            uiSprites[7].setModuleMode(2);
                            closePack();
                            resourceMode = -1;
                        }
                        if (uiSprites[3] != null) {
                            uiSprites[3].setLineSpacing(3);
                        }
                        needsRedraw = true;
                    }
                    if (step == 3) {
                        // On leave the save is written again and loadingMode goes back to 4, so a
                        // later state does not think a chapter load is still running.
                        writeSave();
                        loadingMode = 4;
                        if (uiSprites[3] != null) {
                            uiSprites[3].setLineSpacing(3);
                        }
                    }
                    if (step == 1) {
                        self.updateLoading();
                        int key;
                        // For chapter loads nothing below runs until key 5 or 11 is pressed. The
                        // player confirms the "press a key" prompt before completion is handled.
                        if ((loadingMode == 1 || loadingType == 1) && (key = getPressedKey()) != 5 && key != 11) {
                            return;
                        }
                        // Once loading is done, bit 0x10 of repaintFlags is set; a full redraw in
                        // progress postpones this by a frame.
                        if (loadingComplete && !fullRedraw) {
                            pollKeys();
                            repaintFlags |= 0x10;
                        }
                    }
                    if (step == 2) {
                        int oldPalette = uiSprites[3].getPalette();
                        uiSprites[3].setPalette(3);
                        setClip(0, 0, 128, 160);
                        if (needsRedraw || fullRedraw) {
                            graphics.setColor(0);
                            fillRect(0, 0, 128, 160);
                        }
                        // Plain loads draw only a full-width bar; chapter loads (mode or type 1 or
                        // 3) draw the title card with the chapter name and description.
                        if (loadingMode != 1 && loadingType != 1 && loadingMode != 3 && loadingType != 3) {
                            if (showLoadingBar && loadingMode != 3) {
                                new StringBuffer().append(" loading_Type ").append(loadingMode);
                                setClip(0, 0, 128, 160);
                                uiSprites[7].paintFrame(graphics, 5, 64, 130, 0);
                                // The bar fill is clipped to its share of the 128 px width. For
                                // example, 4 of 10 steps gives 128*4/10 = 51 px.
                                setClip(0, 130, 128 * loadProgress / loadSteps, 30);
                                uiSprites[7].paintFrame(graphics, 6, 64, 130, 0);
                                setClip(0, 130, 128, 30);
                                drawText(3, 0, getMenuText(0), 64, 139, 3);
                                setClip(0, 0, 128, 160);
                            }
                        } else {
                            uiSprites[3].setCharSpacing(3);
                            uiSprites[7].paintFrame(graphics, 3, 64, 80, 0);
                            uiSprites[15].paintFrame(graphics, 3, 64, 80, 0);
                            int titleId;
                            uiSprites[3].drawString(graphics, getText(titleId = titleTextIds[chapterIndex(chapter)]), 64, 12, 3);
                            int descriptionId;
                            drawWrappedText(getText(descriptionId = descriptionTextIds[chapterIndex(chapter)]), 64, 75, 115, 118, 3);
                            if (!loadingComplete) {
                                setClip(0, 0, 128, 160);
                                uiSprites[7].paintFrame(graphics, 5, 64, 130, 0);
                                int progress = loadProgress;
                                // Types 2 and 3 always show an empty bar on the title card.
                                if (loadingType == 2 || loadingType == 3) {
                                    progress = 0;
                                }
                                // The title-card bar is 114 px wide starting at x = 7. For
                                // example, 31 of 62 steps gives 31*114/62 = 57 px.
                                setClip(7, 130, progress * 114 / loadSteps, 30);
                                uiSprites[7].paintFrame(graphics, 6, 64, 130, 0);
                                setClip(0, 130, 128, 30);
                            }
                            if (loadingComplete) {
                                int promptPalette = uiSprites[3].getPalette();
                                uiSprites[3].setPalette(0);
                                // When loading is done, the prompt alternates every 2 frames
                                // between the text and a light box that covers it.
                                if (frameCounter % 4 >= 2) {
                                    graphics.setColor(16119799);
                                    graphics.fillRect(7, 123, 114, 23);
                                } else {
                                    Sprite font = uiSprites[3];
                                    Graphics target = graphics;
                                    int textId = 20;
                                    String text = getText(20);
                                    Sprite fontRef = uiSprites[3];
                                    int textId2 = 20;
                                    font.drawWrapped(target, text, fontRef.countLines(getText(20), 118), 64, 135, 0, 3, 3);
                                }
                                uiSprites[3].setPalette(promptPalette);
                            } else if (!loadingComplete) {
                                drawText(3, 0, getMenuText(0), 64, 139, 3);
                            }
                            setClip(0, 0, 128, 160);
                        }
                        uiSprites[3].setPalette(oldPalette);
                        needsRedraw = false;
                    }
                    return;
                }
            case 6:
                {
                    int step = phase;
                    GameCanvas self = this;
                    if (step == 0) {
                        // The main menu uses slot 0, so its selection is saved in
                        // savedSelection[0] on leave.
                        initMenu(0, 7, Constants.MAIN_MENU, 5);
                        // Item 37 (extra menu) and item 98 (its secondary entry) are set according
                        // to what ExtraMenu reports as available.
                        if (!ExtraMenu.isAvailable()) {
                            setItemEnabled(37, true);
                            setItemEnabled(98, true);
                        } else if (!ExtraMenu.hasSecondary()) {
                            setItemEnabled(98, true);
                        }
                        // After a loading screen the menu starts from initMenu's default position;
                        // in every other case the last selection and scroll come back.
                        if (previousState != 4) {
                            selection = savedSelection[0];
                            scroll = savedScroll[0];
                        }
                        setSoftKeys(-1, 1, false);
                        // restartMusic is set when the extra menu is left, because that menu runs
                        // without the title music.
                        if (restartMusic) {
                            playMusic(0, 0, false);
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
                        chapterToLoad = saveData[7];
                    }
                    if (step == 3) {
                        savedSelection[0] = selection;
                        savedScroll[0] = scroll;
                    }
                    if (step == 1) {
                        // The item with id 38 is turned off when there is no save (byte 35 is 0)
                        // or when no chapter is set to continue.
                        if (saveData[35] == 0 || chapterToLoad < 0) {
                            setItemEnabled(38, false);
                        }
                        updateTransition();
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 21 && dialogAnswer == 1) {
                                SoundManager.stopAll();
                                // break leaves updateState at once, so neither updateSoftKeys nor
                                // painting runs after the exit call.
                                GameCanvas canvas = instance;
                                exitGame();
                                break;
                            }
                            if (dialogId == 21 && dialogAnswer == 0) {
                                setSoftKeys(-1, 1, false);
                                needsRedraw = true;
                            } else if (dialogId == 55 && dialogAnswer == 1) {
                                playTime = 0;
                                chapterToLoad = 0;
                                resetGame();
                                // Overwriting a save wipes everything except byte 34, which
                                // survives the clear.
                                byte kept = saveData[34];
                                clearSave();
                                saveData[34] = kept;
                                writeSave();
                                transitionMode = 5;
                                // The difficulty list starts on the stored difficulty in save byte
                                // 6; choosing from it (dialog 47) starts chapter 0.
                                openListDialog(47, saveData[6], true, Constants.DIFFICULTY_MENU);
                                savedScore = 0;
                                score = 0;
                                // The zero score is written big-endian into bytes 38 to 41, the
                                // offset state 15 reads the score back from.
                                saveData[38] = (byte) (savedScore >> 24);
                                saveData[39] = (byte) (savedScore >>> 16);
                                saveData[40] = (byte) (savedScore >>> 8);
                                saveData[41] = (byte) savedScore;
                                needsRedraw = true;
                            } else if (dialogId == 55 && dialogAnswer == 0) {
                                needsRedraw = true;
                            } else if (dialogId == 46 && dialogAnswer != -1) {
                                savedSelection[0] = selection;
                                savedScroll[0] = scroll;
                                if (saveData[7] == 0) {
                                    chapter = 0;
                                    transitionMode = 5;
                                    startGame();
                                } else {
                                    transitionMode = 5;
                                    openDialog(55, 0, false);
                                }
                            } else if (dialogId == 47 && dialogAnswer != -1) {
                                saveData[6] = (byte) dialogAnswer;
                                savedSelection[0] = selection;
                                savedScroll[0] = scroll;
                                chapter = 0;
                                transitionMode = 5;
                                startGame();
                                paintDialog();
                                needsRedraw = false;
                            } else if (dialogId == 47 && dialogAnswer == -1) {
                                setSoftKeys(-1, 1, false);
                                needsRedraw = true;
                            }
                        } else {
                            handleMenuInput();
                            // selectHeld blocks a confirm key still held from the previous screen;
                            // it clears only once getHeldKey reports -1, meaning no key is held.
                            if (getHeldKey() == -1 && selectHeld) {
                                selectHeld = false;
                                clearInput();
                            }
                            int key;
                            if (((key = getPressedKey()) == 18 || key == 5 || key == 11) && !selectHeld) {
                                playSelectSound();
                                if ((menuEntries[selection] & 0xfffffff) == 28) {
                                    newGame = false;
                                    transitionMode = 5;
                                    // When save byte 37 is set there is existing progress, so
                                    // starting anew asks for confirmation (dialog 55) first.
                                    if (saveData[37] != 0) {
                                        playSelectSound();
                                        openDialog(55, 0, false);
                                    } else {
                                        transitionMode = 5;
                                        openListDialog(47, saveData[6], true, Constants.DIFFICULTY_MENU);
                                        needsRedraw = true;
                                    }
                                } else if ((menuEntries[selection] & 0xfffffff) == 58) {
                                    // chapterToLoad is -1 after the options menu wipes the save;
                                    // it is read again from save byte 7 before continuing.
                                    if (chapterToLoad == -1) {
                                        chapterToLoad = saveData[7];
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
                                    chapter = chapterToLoad;
                                    stopSounds();
                                    // The random generator is seeded from the frame count, so each
                                    // run differs depending on how long the menus were open.
                                    seedRandom((long) frameCounter);
                                    nextState = 15;
                                    loadingMode = 1;
                                    setState(4);
                                } else if ((menuEntries[selection] & 0xfffffff) == 37) {
                                    stopSounds();
                                    extraMenuSource = 1;
                                    writeSave();
                                    setState(28);
                                } else if ((menuEntries[selection] & 0xfffffff) == 98) {
                                    stopSounds();
                                    extraMenuSource = 1;
                                    writeSave();
                                    ExtraMenu.openSecondary();
                                } else if ((menuEntries[selection] & 0xfffffff) == 38) {
                                    // Help (state 8) opens at the top of menu slot 7 each time.
                                    savedSelection[7] = 0;
                                    savedScroll[7] = 0;
                                    transitionMode = 4;
                                    nextState = 8;
                                    transition.start(10, 1);
                                } else if ((menuEntries[selection] & 0xfffffff) == 62) {
                                    savedSelection[2] = 0;
                                    transitionMode = 4;
                                    nextState = 9;
                                    transition.start(10, 1);
                                } else if ((menuEntries[selection] & 0xfffffff) == 36) {
                                    transitionMode = 5;
                                    openDialog(21, 0, false);
                                }
                            }
                        }
                        updateSoftKeys(true);
                    }
                    if (step == 2 && (needsRedraw || fullRedraw)) {
                        // While the difficulty list (dialog 47) is open, it is painted in place of
                        // the menu.
                        if (!fullRedraw && !needsRedraw || !dialogOpen || dialogId != 47) {
                            paintMenu();
                        } else {
                            paintDialog();
                        }
                        needsRedraw = false;
                    }
                    return;
                }
            case 8:
                updateHelp(phase);
                return;
            case 9:
                {
                    int step = phase;
                    GameCanvas self = this;
                    if (step == 0) {
                        // Coming back from scores (25) or about (16) keeps the current options
                        // menu and its selection instead of rebuilding it.
                        if (previousState != 25 && previousState != 16) {
                            initMenu(2, 7, Constants.OPTIONS_MENU, 5);
                        }
                        // The delete-save item (52) is off when bytes 37 and 34 are both clear,
                        // since there is nothing to delete.
                        if (saveData[37] == 0 && saveData[34] == 0) {
                            setItemEnabled(52, false);
                        }
                        setSoftKeys(3, 1, false);
                    }
                    if (step == 3) {
                        savedSelection[2] = selection;
                        savedScroll[2] = scroll;
                    }
                    if (step == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 53 && dialogAnswer == 1) {
                                playTime = 0;
                                resetGame();
                                clearSave();
                                writeSave();
                                // -1 makes the main menu reread save byte 7 before any continue.
                                chapterToLoad = -1;
                                setItemEnabled(52, false);
                                selection++;
                                String text = getMenuText(54);
                                // The confirmation text is shown as a dialog with id -1, so
                                // answering it matches none of the dialog branches.
                                dialogOffset = 0;
                                dialogId = -1;
                                dialogText = text;
                                messageText = text;
                                switch (transitionMode) {
                                    case 2:
                                        transition.start(2, 1);
                                        break;
                                    case 5:
                                        transition.start(10, 1);
                                        transitionMode = 2;
                                        break;
                                    default:
                                        break;
                                }
                                dialogOpen = true;
                                saveData[36] = 0;
                                int[] selections = savedSelection;
                                savedScroll[2] = 0;
                                selections[2] = 0;
                                selection = 0;
                                scroll = 0;
                            } else if (dialogId == 47 && dialogAnswer != -1) {
                                saveData[6] = (byte) dialogAnswer;
                                writeSave();
                            }
                            needsRedraw = true;
                        } else {
                            handleMenuInput();
                            int key;
                            if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    transitionMode = 4;
                                    // previousState is 25 or 16 after returning from a sub-screen,
                                    // so the way back goes to the pause menu when opened from
                                    // there, or else to the main menu.
                                    if (previousState != 25 && previousState != 16) {
                                        saveSettings();
                                        nextState = previousState;
                                    } else if (fromPauseMenu) {
                                        nextState = 11;
                                        saveSettings();
                                    } else {
                                        nextState = 6;
                                    }
                                    transition.start(10, 1);
                                }
                            } else if (selection == 0) {
                                setSoundEnabled(!isSoundEnabled());
                                playMusic(0, 0, false);
                                needsRedraw = true;
                            } else if (selection == 1) {
                                setVibrationEnabled(!isVibrationEnabled());
                                if (isVibrationEnabled()) {
                                    // A short vibration confirms that vibration was just turned
                                    // on.
                                    vibrate();
                                }
                                playSelectSound();
                                needsRedraw = true;
                            } else if ((menuEntries[selection] & 0xfffffff) == 52) {
                                transitionMode = 5;
                                openDialog(53, 0, false);
                                needsRedraw = true;
                            } else if ((menuEntries[selection] & 0xfffffff) == 32) {
                                transitionMode = 4;
                                nextState = 25;
                                transition.start(10, 1);
                                playSelectSound();
                            } else if ((menuEntries[selection] & 0xfffffff) == 34) {
                                transitionMode = 4;
                                nextState = 16;
                                transition.start(10, 1);
                                playSelectSound();
                            } else if ((menuEntries[selection] & 0xfffffff) == 47) {
                                transitionMode = 5;
                                openListDialog(47, saveData[6], true, Constants.DIFFICULTY_MENU);
                                needsRedraw = true;
                            }
                        }
                        updateSoftKeys(true);
                    }
                    if (step == 2) {
                        int[] items = Constants.OPTIONS_MENU;
                        paintTitledMenu(43);
                    }
                    return;
                }
            case 11:
                {
                    int step = phase;
                    GameCanvas self = this;
                    if (step == 0) {
                        String appProperty;
                        // URL-SUPPORT is an application property; the link entry is offered only
                        // when it is present, not "0" and not empty.
                        if ((appProperty = ((MIDlet) GloftTASM.instance).getAppProperty("URL-SUPPORT")) != null
                                && !appProperty.equals("0") && !appProperty.equals("")) {
                            initMenu(4, 7, Constants.PAUSE_MENU_WITH_LINK, 5);
                            urlSupported = true;
                            // Coming back from settings (12) restores the saved pause selection;
                            // otherwise the cursor starts on entry 1.
                            if (previousState != 12) {
                                selection = 1;
                            } else {
                                selection = savedSelection[4];
                            }
                        } else {
                            initMenu(4, 7, Constants.PAUSE_MENU, 5);
                            urlSupported = false;
                        }
                        if (uiSprites[3] == null) {
                            uiSprites[3] = uiSprites[3];
                        }
                        try {
                            // The 250 ms pause and clearInput keep the key that opened the pause
                            // from acting inside the pause menu.
                            Thread.sleep(250L);
                        } catch (Exception ignored) {}
                        clearInput();
                        transition.start(14, 1);
                        setSoftKeys(-1, 1, false);
                        stopSounds();
                        stopSounds();
                        playSelectSound();
                        paused = true;
                        fromPauseMenu = true;
                    }
                    if (step == 3) {
                        savedSelection[4] = selection;
                        repaintFlags |= 0x10;
                        // In gameplay mode 6 the top 26 px band is blanked on leaving, since the
                        // pause menu may have drawn over it.
                        if (gameplayMode == 6) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 26);
                        }
                    }
                    if (step == 1) {
                        updateTransition();
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            needsRedraw = true;
                            // Quitting to the main menu goes through a type-2 loading screen,
                            // which clears save byte 36 and writes the save.
                            if (dialogId == 63 && dialogAnswer == 1) {
                                loadingMode = 2;
                                nextState = 6;
                                setState(4);
                                fromPauseMenu = false;
                                gameInProgress = false;
                                resetLevel();
                                break;
                            }
                            if (dialogId == 25 && dialogAnswer == 1) {
                                cinematicStep = 0;
                                fromPauseMenu = false;
                                quitToMenu();
                                returnToMenu = true;
                                break;
                            }
                            if (dialogId == 21 && dialogAnswer == 1) {
                                vibrate();
                                // Save byte 36 is cleared and the save written before exiting the
                                // application.
                                saveData[36] = 0;
                                writeSave();
                                GameCanvas canvas = instance;
                                exitGame();
                                break;
                            }
                        } else {
                            handleMenuInput();
                            int key;
                            if ((key = getPressedKey()) == 18 || key == 5 || key == 11) {
                                if ((menuEntries[selection] & 0xfffffff) == 87) {
                                    if (urlSupported) {
                                        String appProperty = ((MIDlet) GloftTASM.instance).getAppProperty("URL-SUPPORT");
                                        UrlLauncher.init(GloftTASM.instance, appProperty);
                                        // The URL is opened by a separate thread, not from within
                                        // this update call.
                                        new Thread(new UrlLauncher()).start();
                                    }
                                } else if ((menuEntries[selection] & 0xfffffff) == 59) {
                                    transitionMode = 4;
                                    // Resuming returns to state 15. Because previousState will be
                                    // 11, cinematicStep is kept rather than reset.
                                    nextState = 15;
                                    transition.start(16, 1);
                                    fromPauseMenu = false;
                                    playSelectSound();
                                } else if ((menuEntries[selection] & 0xfffffff) == 60) {
                                    transitionMode = 5;
                                    openDialog(25, 0, false);
                                } else if ((menuEntries[selection] & 0xfffffff) == 62) {
                                    transitionMode = 4;
                                    nextState = 12;
                                    transition.start(16, 1);
                                    playSelectSound();
                                } else if ((menuEntries[selection] & 0xfffffff) == 26) {
                                    transitionMode = 5;
                                    openDialog(63, 0, false);
                                } else if ((menuEntries[selection] & 0xfffffff) == 36) {
                                    transitionMode = 5;
                                    openDialog(21, 0, false);
                                }
                            }
                            updateSoftKeys(true);
                        }
                    }
                    if (step == 2) {
                        if (needsRedraw || fullRedraw) {
                            if (urlSupported) {
                                paintMenuItems(Constants.PAUSE_MENU_WITH_LINK);
                            } else {
                                paintMenuItems(Constants.PAUSE_MENU);
                            }
                            setClip(0, 0, 128, 160);
                            needsRedraw = false;
                        }
                        // The link entry is drawn on top of the menu each frame, as long as it has
                        // a position and no dialog covers it.
                        if (linkY > 0 && !dialogOpen) {
                            if (linkHighlighted) {
                                uiSprites[3].setPalette(3);
                                uiSprites[15].paintFrame(graphics, 6, 64, linkY, 0);
                            } else {
                                uiSprites[3].setPalette(1);
                                uiSprites[15].paintFrame(graphics, 5, 64, linkY, 0);
                            }
                            drawTextBox(3, getMenuText(87), 64, linkY, 122, 20, 3);
                        }
                    }
                    return;
                }
            case 12:
                {
                    int step = phase;
                    GameCanvas self = this;
                    if (step == 0) {
                        initMenu(12, 7, Constants.SETTINGS_MENU, 3);
                        setSoftKeys(3, 1, false);
                    }
                    if (step == 3) {
                        savedSelection[12] = selection;
                        savedSelection[12] = scroll;
                    }
                    if (step == 1) {
                        handleMenuInput();
                        int key;
                        // Back (key 19) follows the same return rules as the options menu.
                        if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                transitionMode = 4;
                                if (previousState != 25 && previousState != 16) {
                                    nextState = previousState;
                                } else if (fromPauseMenu) {
                                    nextState = 11;
                                } else {
                                    nextState = 6;
                                }
                                transition.start(10, 1);
                            }
                        } else {
                            needsRedraw = true;
                            if (selection == 0) {
                                setSoundEnabled(!isSoundEnabled());
                                // Toggling sound here calls refreshSound, whereas the options menu
                                // restarts the title music instead.
                                refreshSound(false);
                                needsRedraw = true;
                            } else if (selection == 1) {
                                setVibrationEnabled(!isVibrationEnabled());
                                if (isVibrationEnabled()) {
                                    vibrate();
                                }
                                playSelectSound();
                                needsRedraw = true;
                            } else if ((menuEntries[selection] & 0xfffffff) == 32) {
                                transitionMode = 4;
                                nextState = 25;
                                transition.start(10, 1);
                                playSelectSound();
                            }
                        }
                        updateSoftKeys(true);
                    }
                    if (step == 2) {
                        int[] items = Constants.SETTINGS_MENU;
                        paintTitledMenu(60);
                    }
                    return;
                }
            case 15:
                {
                    int step = phase;
                    GameCanvas self = this;
                    if (step == 0) {
                        Actor.active = false;
                        setSoftKeys(-2, -3, false);
                        loadingMode = 4;
                        if (gameplayMode != 2 && gameplayMode != 1) {
                            comboCount = 0;
                        }
                        endingTimer = 0;
                        hintTimer = 0;
                        // A return from the pause menu keeps cinematic progress; any other entry
                        // starts cinematics from step 0.
                        if (previousState != 11) {
                            cinematicStep = 0;
                        }
                        pauseTriggered = false;
                        Actor.locked = false;
                        focusActor = player;
                        // The cinematic skip soft key is shown only for skippable cinematics, in
                        // mode 2 or mode 1 with sub-mode 2.
                        if (cinematicSkippable && (gameplayMode == 2 || gameplayMode == 1 && gameplaySubMode == 2)) {
                            setSoftKeys(-2, 6, false);
                        }
                        // Restore the player from the saved game
                        if (previousState == 4) {
                            if (saveData[8] == 1) {
                                if (saveData[8] == 1) {
                                    player.x = readInt(saveData, 9);
                                    player.y = readInt(saveData, 13);
                                    player.setDirection(0);
                                    restored = true;
                                    // The camera range is limited to 16384 units either side of
                                    // the restored player. For example, x = 100000 gives 83616 to
                                    // 116384.
                                    minX = player.x - 16384;
                                    maxX = player.x + 16384;
                                    playSound(129, readInt(saveData, 17), -1, -1, -1);
                                    spawnObject(readInt(saveData, 21), 12, -1, -1);
                                    companion.x = readInt(saveData, 25);
                                    companion.y = readInt(saveData, 29);
                                    score = readInt(saveData, 38);
                                    player.health = readInt(saveData, 42);
                                }
                                // The restore sound plays after two updates. cinematicStep starts
                                // at 2, so the "skip at step 1" checks below cannot fire for a
                                // restored game.
                                fadeCounter = 2;
                                cinematicStep = 2;
                            }
                            Actor.frozen = false;
                            Actor.hidden = false;
                        }
                        needsRedraw = true;
                    }
                    if (step == 1) {
                        if (fadeCounter > 0) {
                            new StringBuffer().append("------------FADE COUNTER------------- ").append(fadeCounter);
                            if (--fadeCounter == 0) {
                                playSound(121, 3, 10, -1, -1);
                            }
                        }
                        if (uiSprites[3] == null) {
                            uiSprites[3] = uiSprites[3];
                        }
                        int pending = 0;
                        int released = 0;
                        if (waitingForTarget) {
                            int playerAnim = getPlayerAnim();
                            int targetAnimId;
                            // Target animations 1 and 3 are mapped to 10 and 12, so they compare
                            // against the player's animation ids.
                            if ((targetAnimId = targetAnim.getAnimation()) == 1) {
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
                                    Actor.target.flags &= ~0x1000;
                                    Actor.target = null;
                                }
                                lastTargetAnim = targetAnimId;
                            }
                            if (released != 0) {
                                targetReleased = true;
                                waitingForTarget = false;
                                clearInput();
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
                        // The ambient timer runs only in chapter chapterIds[6] during modes 0 and
                        // 2, and reloads to a random 50 to 150.
                        if (chapter == chapterIds[6] && (gameplayMode == 0 || gameplayMode == 2)) {
                            if (ambientTimer > 0) {
                                ambientTimer--;
                            } else {
                                ambientTimer = randomRange(50, 150);
                            }
                        }
                        switch (gameplayMode) {
                            case 0:
                                if (tick != 0) {
                                    updateWorld();
                                }
                                updateControls();
                                break;
                            case 1:
                                hudAnim.update(frameDelta);
                                switch (scrollState) {
                                    case 0:
                                        // The scrolling text ends on a skip key, or at once on its
                                        // first step for a game just started (byte 36 set or
                                        // newGame).
                                        if (gameplaySubMode == 2 && cinematicSkippable && wasKeyPressed(19) || saveData[36] == 1 && cinematicStep == 1 || newGame && cinematicStep == 1) {
                                            playSound(121, 1, -1, -1, -1);
                                            setGameplayMode(gameplaySubMode);
                                            cinematicSkipped = true;
                                            stopCinematic();
                                            restoreHud();
                                            finishCinematic(cinematicId, false);
                                            SoundManager.stopAll();
                                            playMusic(1, 22, false);
                                            needsRedraw = true;
                                            break;
                                        }
                                        if (wasKeyPressed(11) || wasKeyPressed(5)) {
                                            scrollPos += scrollStep;
                                            playMusic(1, 21, false);
                                            needsRedraw = true;
                                        }
                                        // Going past the last page undoes the last step and
                                        // returns to the sub-mode the text was shown over.
                                        if (scrollPos >= pageCount) {
                                            scrollPos -= scrollStep;
                                            scrollState = 2;
                                            setGameplayMode(gameplaySubMode);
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
                                    updateWorld();
                                    cinematicSkipped = false;
                                    // cinematicStep is 1 on the first world step after a fresh
                                    // start. That is the point where new games skip the opening
                                    // cinematic.
                                    cinematicStep++;
                                    if (cinematicSkippable && wasKeyPressed(19) || saveData[36] == 1 && cinematicStep == 1 || newGame && cinematicStep == 1) {
                                        playSound(121, 1, -1, -1, -1);
                                        cinematicSkipped = true;
                                        stopCinematic();
                                        restoreHud();
                                        finishCinematic(cinematicId, false);
                                        inputEnabled = false;
                                        // A cinematic skipped automatically at step 1 for a new
                                        // game does not restart the in-game music; a skip by the
                                        // player does.
                                        if (saveData[36] != 1 || cinematicStep != 1) {
                                            SoundManager.stopAll();
                                            playMusic(1, 22, false);
                                        }
                                        newGame = false;
                                        break;
                                    }
                                    if (isCinematicOver()) {
                                        stopCinematic();
                                    }
                                }
                                break;
                            case 3:
                                if (tick != 0) {
                                    new StringBuffer().append("Ending cinematic, ").append(endingTimer);
                                    // endingTimer counts world steps, not frames. At zero the
                                    // companion plays animation 23 and control goes back to normal
                                    // play (mode 0).
                                    if (--endingTimer <= 0) {
                                        endingTimer = 0;
                                        companion.setAnimation(23, -1);
                                        Actor.updateAll();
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
                                    updateWorld();
                                }
                                updateControls();
                                break;
                            case 6:
                                if (tick != 0) {
                                    updateWorld();
                                }
                                break;
                            default:
                                break;
                        }
                        // Cinematic modes 2 and 3 leave Actor.cinematic alone and skip this
                        // general actor update.
                        if (gameplayMode != 2 && gameplayMode != 3) {
                            Actor.cinematic = false;
                            Actor.updateAll();
                        }
                        Actor.updateCamera(1);
                        if (effectActive || effectTimer > 0) {
                            effectAnim.update(frameDelta);
                        }
                        gameTicks++;
                        // Open the pause menu
                        int key;
                        // A full redraw while playing also opens the pause menu. pauseTriggered
                        // allows that only once per entry to this state, and an open popup or
                        // inputBlocked prevents it.
                        if (((key = getPressedKey()) == 18 && popupId == -1 || fullRedraw && popupId == -1 && !pauseTriggered) && !inputBlocked) {
                            pauseTriggered = true;
                            SoundManager.stopAll();
                            SoundManager.stopAll();
                            clearInput();
                            // The pause menu always opens at the top of slot 4.
                            savedSelection[4] = 0;
                            savedScroll[4] = 0;
                            setState(11);
                        }
                    }
                    if (step == 2) {
                        self.paintGame();
                    }
                    return;
                }
            case 16:
                {
                    int step = phase;
                    GameCanvas self = this;
                    if (step == 0) {
                        resourceMode = 1;
                        resourceMode = -1;
                        self.aboutPage = 0;
                        String text = getMenuText(119);
                        messageText = text;
                        String appProperty = midlet.getAppProperty("MIDlet-Version");
                        String original = text;
                        // The about text is formatted with the MIDlet-Version property from the
                        // application descriptor.
                        messageText = formatText(text, new String[]{appProperty});
                        if (showAboutOnStart) {
                            setSoftKeys(-1, 6, false);
                        } else {
                            setSoftKeys(3, -1, false);
                        }
                        lineHeight = uiSprites[3].getLineHeight() + 3;
                        uiSprites[3].setLineSpacing(3);
                        uiSprites[3].prepareChars(messageText);
                        // aboutLines[0] holds the line count and pages hold 7 lines, rounded up.
                        // For example, 20 lines give (20 + 6) / 7 = 3 pages.
                        pageCount = ((aboutLines = wrapLines(aboutText = messageText, 124))[0] + 7 - 1) / 7;
                        loadProgress = 40960;
                        vibrate();
                        playMusic(0, 0, false);
                    }
                    if (step == 1) {
                        if (!SoundManager.isPlaying()) {
                            playMusic(0, 0, false);
                        }
                        int key = getPressedKey();
                        int scrollKey = Constants.ABOUT_SCROLL_STEP;
                        // Keys 4 and 12 go to the next page and keys 3 and 10 to the previous one;
                        // both wrap around at the ends.
                        if (key != 4 && key != 12) {
                            if (key != 3 && key != 10) {
                                if (key == 19) {
                                    saveSettings();
                                    // From the options menu, a confirm key still held sets
                                    // selectHeld so it does not trigger an option on arrival.
                                    if (!showAboutOnStart) {
                                        if (isKeyHeld(11) || isKeyHeld(5)) {
                                            selectHeld = true;
                                        }
                                        setState(9);
                                    } else {
                                        // When shown at startup, leaving goes to the promo screen
                                        // if the extra menu is available, otherwise to the main
                                        // menu.
                                        showAboutOnStart = false;
                                        if (ExtraMenu.isAvailable()) {
                                            setState(20);
                                            leavingAbout = true;
                                        } else {
                                            setState(6);
                                            promoShown = false;
                                        }
                                    }
                                }
                            } else {
                                if (self.aboutPage > 0) {
                                    self.aboutPage--;
                                } else {
                                    self.aboutPage = pageCount - 1;
                                }
                                needsRedraw = true;
                            }
                        } else {
                            if (self.aboutPage < pageCount - 1) {
                                self.aboutPage++;
                            } else {
                                self.aboutPage = 0;
                            }
                            needsRedraw = true;
                        }
                    }
                    if (step == 2 && (needsRedraw || fullRedraw)) {
                        if (!leavingAbout) {
                            setDrawColor(0);
                            fillRect(0, 0, 128, 160);
                            // The clip height fits exactly 7 lines starting at y = 35, so the page
                            // text cannot overlap the title or the page counter.
                            setClip(0, 35, 128, lineHeight * 7 - 2 + 2);
                            drawTextLines(graphics, aboutText, aboutLines, 64, 40, self.aboutPage * 7, 7, 17);
                            setClip(0, 0, 128, 160);
                            uiSprites[3].drawString(graphics, getMenuText(34), 64, 15, 3);
                            if (showAboutOnStart) {
                                drawText(3, 0, new StringBuffer().append("< ").append(self.aboutPage + 1).append(" / ").append(pageCount)
                                        .append(" >").toString(), 64, 140, 3);
                            } else {
                                drawText(3, 0, new StringBuffer().append("< ").append(self.aboutPage + 1).append(" / ").append(pageCount)
                                        .append(" >").toString(), 64, 140, 3);
                            }
                        }
                        needsRedraw = false;
                    }
                    return;
                }
            case 20:
                updatePromo(phase);
                return;
            case 21:
                updateExitConfirm(phase);
                return;
            case 25:
                updateScores(phase);
                return;
            case 28:
                {
                    int step = phase;
                    // This runs in every phase, paint included. While the extra menu is open, the
                    // banner image and level sprites are released and the heap is collected.
                    if (bannerImages[0] != null) {
                        bannerImages[0] = null;
                        System.gc();
                    }
                    if (uiSprites[3] != null) {
                        System.gc();
                        freeLevelSprites();
                    }
                    if (step == 0) {
                        setSoftKeys(-1, -1, false);
                        ExtraMenu.open(getMenuText(0), 0);
                    }
                    if (step == 3) {
                        // Leaving this state marks the title music for restart when the main menu
                        // is entered.
                        restartMusic = true;
                    }
                    if (step == 1) {
                        int key;
                        int keyCode;
                        // Map game keys to the extra menu's key codes
                        switch (key = getPressedKey()) {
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
                        int mappedKey = keyCode;
                        boolean finished;
                        // When ExtraMenu reports it is finished, a type-5 loading screen of 4
                        // steps leads back to the main menu.
                        if (finished = ExtraMenu.handleKey(keyCode)) {
                            nextState = 6;
                            loadingMode = 5;
                            setState(4);
                            transition.start(8, 1);
                        }
                    }
                    if (step == 2) {
                        ExtraMenu.paint(graphics);
                    }
                    if (step == 4) {
                        ExtraMenu.setVisible(false);
                    }
                    if (step == 5) {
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
}
