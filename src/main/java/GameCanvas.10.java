import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Constants, Runnable {
    private static int previousState;
    public static int screenMode;
    private static int queuedState;
    private static boolean stateChanging;
    private static boolean initialFrame;
    public static int frameCounter;
    private static int frameTicks;
    private static boolean needsRedraw;
    public static int gameState;
    public static int openRecordStore;
    private static int currentMapId;
    private static int[] itemCounts;
    private static int[] itemLimits;
    private static int dialogMode;
    private static boolean screenCached;
    private static boolean dialogAnswered;
    private static int dialogId;
    private static String statusText;
    private static int dialogChoice;
    private static byte[] byteTable;
    private static byte[] byteBuffer;
    private static Sprite2 activeLevel;
    static boolean resourcesReady;
    private static int selectionIndex;
    private long startTime;
    private static int[][] stringTable2;
    private static boolean gameOver;
    private static int levelNumber;
    private static boolean inGame;
    private static boolean choiceMade;
    private int frameIndex;
    private static boolean levelActive;
    private static boolean bonusNotice;
    private static boolean specialMode;
    private static boolean secondNotice;
    private static boolean unlockNotice;
    private static int collectedCount;
    private static int bonusCount;
    private static int deathCount;
    public static int[] stats;
    private static int elapsedTicks;
    private static String timeText;
    private static int totalScore;
    private static boolean quitConfirm;
    private static int selectedOption;
    private static boolean singleOption;
    private static int pageIndex;
    public static Sprite[] uiSprites;
    private static Engine animator;
    public static int savedLevel;
    private static int defaultLevel;
    public static int currentLevel;
    public static byte[] saveData;
    private static Engine menuEngine;
    private static short[] statePointer;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static String ratingSrlStr;
    private static int linkedList_list;

    public static Graphics graphics = null;

    static boolean busy;
    private static int frameState;
    private static long lastTime;
    private static boolean forceRedraw;

    private static int canvasWidth = 128;
    private static int canvasHeight = 160;

    private static Display display;
    private static boolean firstRun;
    private static MIDlet midlet;

    private static int frameDelay = 83;
    private long lastFrameTime;
    static int frameDelta;
    private static long previousTime;
    private static GameCanvas hcanvas;
    private static Hashtable keyMap;
    private static Hashtable defaultKeyMap;
    private static byte[][] cachedImages;

    private static void processGameState(int phase) {
        if (phase == 0) {
            playSound(0, 12, false);
            // The unlocked level count only grows when the level just played is at or past it,
            // never past 6, and never on game over.
            if (levelNumber < 6 && currentLevel >= levelNumber && !gameOver)
                levelNumber++;
            if (gameOver)
                setMenuItems(3, -1, true);
            else if (bonusNotice)
                setMenuItems(-1, 2, true);
            else
                setMenuItems(3, 2, true);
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
            levelActive = false;
            saveData[36] = 0;
            // All saveData flags above must be changed before this write, or they are not
            // persisted.
            writeSave();
            Sprite2.current = null;
            // elapsedTicks runs at 12 ticks per second
            int n = (elapsedTicks / 12);
            int value = n / 60;
            int temp = n % 60;
            // Seconds are zero padded but minutes are not. For example 2220 ticks is 185 s, shown
            // as "3:05".
            timeText = (temp > 9 ? (value + ":" + temp) : (value + ":0" + temp));
            int bonus = 0;
            int i = elapsedTicks / 12;
            // Time bonus by whole seconds: up to 180 s gives 500, up to 360 gives 300, up to 540
            // gives 200, up to 900 gives 100, and anything slower gives 0.
            if (i <= 180) {
                bonus = 500;
            } else if (i <= 360) {
                bonus = 300;
            } else if (i <= 540) {
                bonus = 200;
            } else if (i <= 900) {
                bonus = 100;
            }
            // Score is collected*10 + bonus*100 + time bonus, minus 200 per death capped at 600
            // (three or more deaths cost 600), plus 500 for no deaths. For example 12 collected, 2
            // bonus, 0 deaths and 150 s gives 120 + 200 + 500 + 500 = 1320.
            int totalScore1 =
                    stats[0] * 10 + stats[2] * 100 + bonus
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
            if (bonusNotice) {
                bonusNotice = false;
                quitConfirm = false;
            }
            secondNotice = false;
            unlockNotice = false;
        }
        if (phase == 1) {
            int keyCode = highestHeld();
            if ((keyCode == 11 || keyCode == 5)
                    && quitConfirm) {
                // Once saveData[34] is set, the first confirm only shows secondNotice. A second
                // confirm while a notice is up is needed to leave.
                if (saveData[34] != 0) {
                    if (quitConfirm
                            && (secondNotice || unlockNotice)) {
                        openRecordStore = 16;
                        gameState = 2;
                        setState(4);
                    } else {
                        secondNotice = true;
                    }
                } else if (quitConfirm) {
                    openRecordStore = 16;
                    gameState = 2;
                    setState(4);
                }
                needsRedraw = true;
            }
            if (keyCode == 18 && !quitConfirm && !gameOver) {
                if (specialMode && !quitConfirm && !bonusNotice) {
                    quitConfirm = true;
                    setMenuItems(-1, -1, true);
                } else {
                    gameOver = false;
                    if (specialMode) {
                        SaveManager.close();
                        setState(28);
                        specialMode = false;
                    } else
                        setState(4);
                }
                needsRedraw = true;
            }
            if (keyCode == 19 && !quitConfirm && !bonusNotice) {
                if (specialMode)
                    specialMode = false;
                playSound(1, 22, false);
                if (!gameOver) {
                    gameState = 2;
                    openRecordStore = 6;
                } else {
                    gameState = 2;
                    openRecordStore = 8;
                    gameOver = false;
                }
                setState(4);
                needsRedraw = true;
            } else if (keyCode == 19 && specialMode && gameOver) {
                gameState = 2;
                openRecordStore = 8;
                setState(4);
                needsRedraw = true;
                specialMode = false;
                if (quitConfirm)
                    quitConfirm = false;
            }
        }
        if (phase == 2
                && (needsRedraw || forceRedraw || secondNotice || quitConfirm)) {
            if (bonusNotice) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 128, 160);
                uiSprites[3].drawBlock(graphics, uiSprites[3]
                        .fitText(getString(97), 122), 64, 80, 3);

            } else if (secondNotice) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 128, 160);
                uiSprites[3].drawBlock(graphics, uiSprites[3]
                        .fitText(getString(91), 122), 64, 80, 3);

                // The prompt is visible 4 frames out of every 8.
                if (frameCounter % 8 < 4)
                    uiSprites[3]
                            .drawWrapped(graphics, getString(20), uiSprites[3]
                                    .layoutLines(getString(20), 118), 64, 135,
                                    0, 3, 3);

            } else if (quitConfirm) {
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
                uiSprites[3].setFont(3);

                // The current font is saved so the title can use font 1 and the rows below go back
                // to it.
                int font = uiSprites[3].getFont();
                uiSprites[3].setFont(1);

                String holdButtonDetail = uiSprites[3].fitText(
                        getString(72), 118);

                uiSprites[3].drawBlock(graphics, holdButtonDetail,
                        64, 7, 17);

                uiSprites[3].setFont(font);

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

                uiSprites[3].setFont(4);
                uiSprites[3].drawString(graphics, getString(96), 5, 110,
                        0);
                uiSprites[3].drawString(graphics, " " + totalScore,
                        123, 110, 24);
                uiSprites[3].setFont(3);

            }
            needsRedraw = false;
        }
    }

    private static void resetGame() {
        defaultLevel = 0;
        savedLevel = 0;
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
                singleOption = false;
            } else {
                selectedOption = 1;
                singleOption = true;
            }
            setMenuItems(9, 10, false);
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
                    selectionIndex = 0;
                    inGame = false;
                    restartLevel();
                }
                if (dialogId == 63 && dialogChoice == 1) {
                    playSound(1, 22, false);
                    animator.setViewport(10, 1);
                    itemCounts[0] = 0;
                    gameState = 2;
                    openRecordStore = 6;
                    setState(4);
                }
            } else {
                int key;
                // Keys 2, 14, 1 and 8 only toggle the option when saveData[8] allows both options.
                // Otherwise they fall through to the confirm and back checks and do nothing there.
                if ((key = highestReleased()) != 2 && key != 14 && key != 1 && key != 8 || saveData[8] != 1) {
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            needsRedraw = true;
                            dialogMode = 5;
                            showDialog(63, 0, false);
                        }
                    } else {
                        needsRedraw = true;
                        playSound(1, 22, false);
                        if (selectedOption == 0) {
                            // Retrying counts as a death in stats[3], which lowers the final
                            // score.
                            stats[3]++;
                            gameState = 3;
                            openRecordStore = 15;
                            setState(4);
                        } else {
                            dialogMode = 5;
                            showDialog(25, 0, false);
                        }
                        choiceMade = true;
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
            updateInput(true);
        }
        if (phase == 2) {
            // Drawing is skipped while the cached screen is still valid and nothing changed.
            if (!screenCached || forceRedraw || needsRedraw) {
                graphics.setColor(0);
                fillRect(0, 0, 128, 160);
                uiSprites[5].paintFrame(graphics, 2, 64, 80, 0);
                drawTitle(3, 0, getString(22), 64, 16, 3);
                graphics.setColor(0xFF0000);
                // The red bar behind the selected option is 31 px tall for option 0 and 15 px for
                // option 1.
                if (selectedOption == 0) {
                    fillRect(10, 53, 108, 31);
                } else {
                    fillRect(10, 88, 108, 15);
                }
                uiSprites[3].setStyle(3);
                if (singleOption) {
                    uiSprites[3].setFont(2);
                } else if (selectedOption == 0) {
                    uiSprites[3].setFont(1);
                } else {
                    uiSprites[3].setFont(3);
                }
                uiSprites[3].drawWrapped(graphics, getString(89),
                        uiSprites[3].layoutLines(getString(89), 116), 64, 70, 0, 999, 3);
                if (selectedOption == 1) {
                    uiSprites[3].setFont(1);
                } else {
                    uiSprites[3].setFont(3);
                }
                uiSprites[3].drawBlock(graphics,
                        uiSprites[3].fitText(getString(60), 116), 64, 98, 3);
            }
            needsRedraw = false;
        }
    }

    private static void handleLevelSelect(int phase) {
        if (phase == 0) {
            setMenuItems(3, -1, false);
            pageIndex = 0;
            menuEngine.setViewport(27, -1);
            menuEngine.setTarget(64, 41);
            if (Sprite2.spriteCache == null)
                Sprite2.spriteCache = new Sprite[46];
            // The menu sprite is built once and kept in the shared cache. currentMapId is set only
            // while building and goes back to -1 once the stream is closed.
            if (null == Sprite2.spriteCache[14]) {
                loadResource("/11");
                currentMapId = 7;
                Sprite2.spriteCache[14] = buildMenu(14, 3, false, false);
                closeStream();
                currentMapId = -1;
            }
            uiSprites[3].setMode(3);
        }
        int lastReleasedKey;
        // Keys 18, 5 and 11 are ignored on this screen.
        if (phase == 1 && (lastReleasedKey = highestReleased()) != 18
                && lastReleasedKey != 5 && lastReleasedKey != 11) {
            if (lastReleasedKey == 19) {
                setState(previousState);
                playSound(1, 22, false);
                animator.setViewport(10, 1);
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
            uiSprites[3].setFont(1);
            uiSprites[3].drawString(graphics, getString(32), 64, 13, 3);
            uiSprites[3].setFont(3);
            // Each page p uses string 74+2p as its title and 75+2p as its body, so strings 74 to
            // 85 cover the 6 pages.
            drawScrollingText(3, getString(74 + (pageIndex << 1)), 64, 28, 116,
                    20, 3);
            uiSprites[3].setFont(3);
            drawText(getString(75 + (pageIndex << 1)), 64, 56, 116, 80, 17);
            uiSprites[3].drawString(graphics, (pageIndex + 1) + "/" + 6, 64, 159, 33);
            menuEngine.setFrameDelta(frameDelta);
            menuEngine.render();
            // Puts the clip back to the full 128x160 screen after drawing.
            setClipRect(0, 0, 128, 160);
            needsRedraw = false;
        }
    }

    GameCanvas(Object midlet, Object display) {
        hcanvas = this;
        // A negative frameState lets startGame start the loop thread exactly once.
        frameState = -1;
        firstRun = true;
        GameCanvas.midlet = (MIDlet) midlet;
        GameCanvas.display = (Display) display;
        enterFullScreen();
        defaultKeyMap = new Hashtable();

        keyMap = new Hashtable();
        // Raw key codes 48 to 57 are the '0' to '9' keys, 42 is '*' and 35 is '#'. Each is mapped
        // to the game's own key number.
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));

        keyMap.put(new Integer(6), new Integer(18));
        keyMap.put(new Integer(7), new Integer(19));

        GameCanvas.defaultKeyMap.put(new Integer(5), new Integer(5));
        GameCanvas.defaultKeyMap.put(new Integer(1), new Integer(1));
        GameCanvas.defaultKeyMap.put(new Integer(2), new Integer(2));
        GameCanvas.defaultKeyMap.put(new Integer(3), new Integer(3));
        GameCanvas.defaultKeyMap.put(new Integer(4), new Integer(4));

        previousTime = System.currentTimeMillis();

        lastFrameTime = previousTime;
        startTime = 0;
        frameIndex = 0;
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);

        previousState = -1;
        queuedState = -1;
        stateChanging = false;
        initialFrame = true;
        frameCounter = 0;
        frameTicks = 0;
        screenMode = 1;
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
    private static void drawText(String s, int flag, int j, int w, int h,
                                 int anchor) {
        // layoutLines returns the line count in element 0. Height is that count times the line
        // height plus spacing.
        statePointer = uiSprites[3].layoutLines(s, w);
        int textHeight = statePointer[0];
        int lineStep = uiSprites[3].lineHeight() + uiSprites[3].spacing();
        textHeight *= lineStep;
        int top = j - textHeight;
        int bottom = j + h;
        // A new string restarts the scroll just below the box. The same string keeps its current
        // scroll offset between calls.
        if (ratingSrlStr.compareTo(s) != 0) {
            linkedList_list = bottom;
            ratingSrlStr = s;
        }
        // Text that fits is drawn in place and never scrolls.
        if (textHeight <= h) {
            uiSprites[3].drawWrapped(graphics, s, statePointer,
                                     64, j, 0, 999, anchor);
            return;
        }
        saveClip();
        // The clip is 3 px wider than the box on each side. Anchor 3 centres it on j, anchor 17
        // puts its top at j, and any other anchor puts its left edge at x 61.
        if (anchor == 3)
            setClipRect(64 - w / 2 - 3,
                        j - h / 2,
                        w + 6,
                        h);
        else if (anchor == 17)
            setClipRect(64 - w / 2 - 3, j, w + 6, h);
        else
            setClipRect(61, j, w + 6, h);
        uiSprites[3].drawWrapped(graphics, s, statePointer,
                64, linkedList_list, 0, 999, anchor);

        restoreClip();
        // Moves up 2 px per call. Once the text has fully left the top it restarts 10 px below the
        // box.
        linkedList_list -= 2;
        if (linkedList_list < top)
            linkedList_list = bottom + 10;
    }

    // Draws a single line; if it is wider than the box it scrolls horizontally with the frame counter.
    private static void drawScrollingText(int font, String s, int x, int y,
                                          int width, int height, int anchor) {
        uiSprites[3].prepare(s);
        int txtWidth = Sprite.maxWidth();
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
            // Any failure while closing is ignored, so busy is still set and the loop still
            // pauses.
            SaveManager.close();
        } catch (Exception e) {
        }
        busy = true;
    }

    public final void showNotify() {
        if (busy) {
            // Resetting the timers keeps the paused time from being counted as one long frame.
            previousTime = lastTime = System.currentTimeMillis();
            lastFrameTime = lastTime;
            busy = false;
            enterFullScreen();
            forceRedraw = true;
            // Before run() has started, repainting is left to the loop.
            if (!firstRun)
                repaint();
            resetKeyState();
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
            firstRun = false;
            while (frameState >= 0) {
                if (!busy) {
                    repaint();
                    serviceRepaints();
                    long l = System.currentTimeMillis();
                    // This keeps the elapsed time from going negative if the clock moves
                    // backwards.
                    lastFrameTime = Math.min(lastFrameTime, l);
                    // The frame is paced to frameDelay (83 ms, about 12 frames per second,
                    // matching 12 ticks per second). The time spent painting is subtracted. For
                    // example a 30 ms paint leaves a 53 ms sleep, and the sleep is never under 1
                    // ms.
                    Thread.sleep(Math.max(1L, frameDelay - (l - lastFrameTime)));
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
        // Once the loop has ended, cached images are released and the MIDlet is destroyed.
        cachedImages = null;
        System.gc();
        midlet.notifyDestroyed();
    }
}
