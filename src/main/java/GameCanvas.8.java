import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Constants, Runnable {
    public static int screenId;
    private static boolean loadingDone;
    public static int frameCounter;
    private static boolean cursorMoved;
    public static int gameState;
    public static int nextScreen;
    private static int[][] levelData;
    private static int[] cursorX;
    public static final int[] levelCodes;
    private static boolean canContinue;
    public static int activeDialog;
    private static int effectCounter;
    private static short[] shortTable;
    private static byte[] byteTable;
    private static boolean[] boolFlags;
    private static byte[] byteBuffer;
    private static boolean flagA;
    private static Sprite2 activeLevel;
    private long startTime;
    public static int cameraY;
    private static int lastHp;
    private static int lastMp;
    private static int transitionFrames;
    private static int dialogTarget;
    private static int lastFacing;
    private static int smoothedX;
    static int cameraLagTimer;
    private static boolean cameraLagging;
    static boolean cameraEnabled;
    private static int[] keySeqA;
    private static int[] keySeqB;
    private static int[] keySeqC;
    private static int[] keySeqD;
    private static int codeAPos;
    private static int codeBPos;
    private static int codeCPos;
    private static int codeDPos;
    public static boolean invincible;
    public static boolean flyCheat;
    private static boolean introDone;
    private static int[] tableE;
    private static int[][] stringTable2;
    private short[] ditherData;
    private static boolean gameOver;
    private static int levelNumber;
    private static boolean flagF;
    private static boolean hasSave;
    private static boolean flagP;
    private static int cinematicFlag;
    private static boolean flagQ;
    private static boolean flagR;
    private static byte gameMode;
    private static int cameraLimitX;
    private static int cameraLimitY;
    public static int currentBattleZoneId;
    public static int cameraX;
    public static int cameraY2;
    public static boolean facingLeft;
    public static Sprite[] uiSprites;
    private static Engine currentPlayer;
    public static boolean inputDisabled;
    public static int savedLevel;
    public static int pageLineCount;
    private static int introPhase;
    private static int introTimer;
    private static String[] stringTable;
    static boolean flagL;
    static int maxX;
    static int minX;
    public static int gameMode2;
    public static int frameRate;
    public static int currentLevel;
    public static Sprite2 hero;
    public static Sprite2 player;
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] saveData;
    private static Engine effectWidget;
    private static int dialogCursor;
    public static String dialogText;
    private static short[] dialogMetrics;
    private static int dialogFont;
    static int ticksLeft;
    private static int transitionDuration;
    private static int pendingEffect;
    public static Engine gameWidget;
    private static boolean bonusActive;
    public static Graphics graphics = null;
    private static boolean forceRedraw;
    static int frameDelta;
    private static int[] recordsA;
    private static int[] recordsB;
    private static InputStream currentStream;
    private static boolean fromBuffer;
    private static String charsetName = "UTF-8";

    private static void resetView() {
        hero.setState(23, -1);
        setMenuItems(-2, -3, false);
        player.setSpeed(0);
        setScreen(0);
        player.inactive = false;
        player.locked = false;
    }

    /**
     * Does nothing when no sprite has this id. flag is not used.
     */
    static void updateSprite(int spriteId, int x, int y, int flag) {
        Sprite2 sprite;
        if ((sprite = Sprite2.findById(spriteId)) != null) {
            sprite.setState(x, y);
        }
    }

    private static void drawBubbles() {
        for (Sprite2 sprite = Sprite2.layers[1]; sprite != null; sprite = sprite.next) {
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
                    int mode = 0;
                    int tailLeft = cx;
                    int xTail = cx;
                    // Facing side 1 moves the tail 28 pixels left and mirrors it. The tail is then
                    // kept at least 6 pixels from the left and at 124 or less on the right.
                    if (side == 1) {
                        tailLeft -= 28;
                        mode = 1;
                    }
                    if (tailLeft < 6) {
                        xTail = cx + (-tailLeft + 6);
                    }
                    if (cx + (1 - side) * 28 > 124) {
                        xTail = 124 - (1 - side) * 28;
                    }
                    uiSprites[5].paintFrame(graphics, 0, xTail, bubbleY - 20, mode);
                    if (shownText == "") {
                        shownText = text;
                    }
                    drawText(3, 3, shownText, cx + xplus + 2, bubbleY - (height >> 1) - 20, 3);
                } catch (Exception ex) {
                    new StringBuffer().append("Bubble Draw Failed ").append(ex);
                }
                // In dialog mode an expired bubble is cleared and the previous mode is restored.
                if (gameMode2 == 1 && sprite.bubbleTime <= 0) {
                    sprite.bubbleTextId = -1;
                    setScreen(frameRate);
                }
            }
        }
    }

    /**
     * max must not be 0. Example: hp 50 of 100 on a 63-pixel bar fills 31 pixels, drawn one pixel
     * inside the border.
     */
    private static void drawBar(final int slot, final int y, final int max, final int value, final int width, final int color) {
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
        if (forceRedraw || cursorMoved || gameMode2 != 1) {
            Sprite2.renderAll();
        }
        if (gameWidget != null && (bonusActive || (Sprite2.highlighted != null && Sprite2.highlightVisible))) {
            // Centers the widget over the highlighted sprite: a bounds width of 4096 gives 16
            // pixels, so x is screenX + 8.
            final int x = Sprite2.highlighted.screenX + (Sprite2.highlighted.bounds[2] - Sprite2.highlighted.bounds[0] >> 8 >> 1);
            final int y = Sprite2.highlighted.screenY - 25;
            gameWidget.setPosition(x, y);
            gameWidget.update(frameDelta);
            gameWidget.draw();
        }
        // Cleared every frame, so the highlight shows only while it is set again each frame.
        Sprite2.highlightVisible = false;
        if ((gameMode2 == 0 || gameMode2 == 5) && screenId == 15) {
            // HUD redraw flags: 1 hp bar, 2 mp bar, 4 level box, 8 frame, 16 everything
            if (forceRedraw) {
                cameraY |= 16;
            }
            if ((cameraY & 8) != 0 || (cameraY & 16) != 0) {
                setClipRect(0, 0, 128, 160);
                graphics.setColor(0x00FFFFFF);
                fillRect(0, 0, 128, 26);
                graphics.setColor(0x444444);
                fillRect(1, 1, 128 - 2, 24);
                cameraY ^= 8;
            }
            // A bar is repainted only when its value changed since the last frame or a full
            // repaint is due. cameraY is cleared at the end, so each flag lasts one frame.
            if (lastHp != player.hp) {
                cameraY |= 1;
                lastHp = player.hp;
            }
            if (lastMp != player.mp) {
                cameraY |= 2;
                lastMp = player.mp;
            }
            if ((cameraY & 1) != 0 || (cameraY & 16) != 0) {
                drawBar(20, 5, player.maxHp, player.hp, 63, 0xEB000A);
            }
            if ((cameraY & 2) != 0 || (cameraY & 16) != 0) {
                drawBar(20, 13, player.maxMp, player.mp, 42, 0x67EC);
            }
            if ((cameraY & 4) != 0 || (cameraY & 16) != 0) {
                Sprite2.icons[14].paintFrame(graphics, 3, 97, 19, 33);
                final int savedFont = uiSprites[3].getFont();
                uiSprites[3].setFont(1);
                graphics.setColor(0x444444);
                fillRect(105, 5, 22, 16);
                uiSprites[3].drawString(graphics, new StringBuffer().append("").append(savedLevel).toString(), 114, 10, 17);
                uiSprites[3].setFont(savedFont);
            }
            if ((cameraY & 16) != 0) {
                uiSprites[5].paintFrame(graphics, 8, 56, 82, 0);
            } else if ((cameraY & 1) != 0 || (cameraY & 2) != 0) {
                uiSprites[5].paintFrame(graphics, 9, 56, 82, 0);
            }
            cameraY = 0;
        }
        // introTimer counts up to 5 in modes 1 and 2 and back to 0 in mode 0. Each step down asks
        // for a full HUD repaint on the next frame, because cameraY was already cleared above.
        if (gameMode2 == 2 || gameMode2 == 1) {
            if (introPhase == 0) {
                introPhase = 1;
            }
            if (introPhase == 1 && introTimer < 5) {
                ++introTimer;
            }
        } else if (gameMode2 == 0) {
            if (introPhase == 1) {
                introPhase = 2;
            }
            if (introPhase == 2) {
                if (introTimer > 0) {
                    --introTimer;
                    cameraY |= 16;
                } else {
                    introPhase = 0;
                }
            }
        }
        if (introPhase != 0 && (forceRedraw || cursorMoved || gameMode2 != 1)) {
            // The wipe grows to 40 pixels at introTimer 5. Only the part past 24 pixels shows at
            // the bottom: at 5 that is y 144, height 16. Values up to 3 draw no bottom bar.
            final int wipe = 40 * introTimer / 5;
            graphics.setColor(0);
            setClipRect(0, 0, 128, 160);
            fillRect(0, 0, 128, 26);
            fillRect(0, 160 - wipe + 24, 128, wipe - 24);
        }
        if (forceRedraw || cursorMoved) {
            if (gameMode2 == 1) {
                flagL = false;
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
                final int row = 20;
                final int rowPixels = 24;
                final int left = 4 - indent;
                uiSprites[3].setFont(3);
                uiSprites[3].drawText(graphics, dialogText, dialogMetrics, left, rowPixels, dialogCursor, dialogFont, row);
            }
            cursorMoved = false;
        }
        if (gameMode2 == 1) {
            effectWidget.draw();
        }
        if (gameMode2 == 2) {
            Sprite2.comboCount = 0;
            Sprite2.comboTimer = 0;
        }
        // A combo is shown only from 2 hits on.
        if (Sprite2.comboTimer > 0 && Sprite2.comboCount > 1) {
            final int savedFont = uiSprites[3].getFont();
            uiSprites[3].setFont(6);
            uiSprites[3].drawString(graphics, new StringBuffer().append(Sprite2.comboCount).append(" ").append(getString(86)).toString(), 123, 40, 24);
            uiSprites[3].setFont(savedFont);
        }
        if ((flagL && currentBattleZoneId == -1) || cinematicFlag > 0) {
            if (gameMode2 == 6) {
                cinematicFlag = 0;
                flagL = false;
            } else {
                // The cinematic counter runs down by frameDelta and stops at 0. Mode 6 cancels it
                // at once.
                if ((cinematicFlag -= frameDelta) < 0) {
                    cinematicFlag = 0;
                }
                currentPlayer.setPosition(facingLeft ? 93 : 35, 70);
                currentPlayer.draw();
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
                cameraY |= 16;
                new StringBuffer().append("ROOM_SPECIALEFFECT_DRAW = ").append(pendingEffect);
                break;
            }
            default:
                break;
            }
        }
        if (activeDialog > 0) {
            ++transitionFrames;
            uiSprites[5].paintFrame(graphics, 30, 64, 80, 0);
            uiSprites[3].drawString(graphics, getString(88), 64, 80, 3);
            // Saving waits for the second frame, so the message has been painted before the save
            // runs. Each int field is 4 bytes from offset 9 on. Byte 7 (level) is left alone on
            // game over.
            if (transitionFrames == 2) {
                playSound(1,
                    21, false);
                startTime = System.currentTimeMillis();
                saveData[8] = 1;
                if (!gameOver) {
                    saveData[7] = (byte) currentLevel;
                }
                writeInt(saveData, 9, player.posX);
                writeInt(saveData, 13, player.posY);
                writeInt(saveData, 17, Sprite2.savePoint.number);
                writeInt(saveData, 21, activeDialog);
                writeInt(saveData, 25, hero.posX);
                writeInt(saveData, 29, hero.posY);
                writeInt(saveData, 38, savedLevel);
                writeInt(saveData, 42, player.mp);
                saveRecord("SMP4", saveData);
            }
            // The message stays up until 2000 ms after the save, then activeDialog becomes -1 and
            // the key state is reset.
            if (transitionFrames > 2) {
                try {
                    if (System.currentTimeMillis() - startTime > 2000L) {
                        resetKeyState();
                        activeDialog = -1;
                        transitionFrames = 0;
                    }
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * The previous mode is kept in frameRate unless n is 3 or already current, so
     * setScreen(frameRate) returns to it.
     */
    static void setScreen(final int n) {
        if (n != 3 && gameMode2 != n) {
            frameRate = gameMode2;
        }
        switch (n) {
        case 2: {
            hero.setState(22, -1);
            break;
        }
        default:
            break;
        }
        gameMode2 = n;
    }

    /**
     * lines and out hold a count at [0], then (start, length) pairs. A zero-length line at a
     * "\n\n" break adds 2 to the previous output line and pads to the next page boundary. With
     * linesPerPage 4 and 5 lines written, 3 empty lines are added to reach 8. out must have room
     * for the padded pairs.
     */
    private static void wrapText(final String text, final short[] lines, final short[] out, final int linesPerPage) {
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
        if (activeLevel == null) {
            return;
        }
        if (!cameraEnabled) {
            return;
        }
        // World positions carry 8 fractional bits, so 11520 is 45 pixels, 32768 is 128 and 40960
        // is 160, the view's width and height.
        int x = difference(activeLevel.posX, cameraLimitX);
        int y = difference(activeLevel.posY, cameraLimitY) + 11520;
        if (activeLevel == player) {
            y = difference(y - activeLevel.altitude, initE) + 11520;
            // During this rise the camera uses an extra baseF offset. normalFollow = 0 makes the
            // final moveTo undo the blocker push-out below.
            if (player.altitude > 46080 && player.action != 99 && player.action != 101 && !Sprite2.verticalLock && player.velocityZ < 0) {
                y += baseF;
                normalFollow = 0;
            }
            // After the player turns, the look-ahead keeps its old side until cameraLagTimer
            // (reset to 300) has run down by frameDelta. It then moves initD ahead on the new
            // side.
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
                        smoothedX = (int) (x + (long) initD);
                    } else {
                        smoothedX = difference(x, initD);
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
        } else if (facingLeft && x < minX) {
            x = minX;
        } else if (!facingLeft && x > maxX - 32768) {
            x = maxX - 32768;
        }
        if (player != null && player.action == 84) {
            hero.moveTo(x, y, boundB);
        } else {
            hero.moveTo(x, y, boundA);
        }
        // keep the view out of blocking areas
        for (Sprite2 sprite = Sprite2.layers[6]; sprite != null; sprite = sprite.next) {
            if (!sprite.inactive && !sprite.removed && sprite.bounds[0] < hero.posX + 32768 && sprite.bounds[2] > hero.posX && sprite.bounds[1] < hero.posY + 40960 && sprite.bounds[3] > hero.posY) {
                if (sprite.bounds[2] - sprite.bounds[0] > sprite.bounds[3] - sprite.bounds[1]) {
                    if (sprite.bounds[1] < hero.posY + 20480) {
                        hero.posY = sprite.bounds[3];
                    } else {
                        hero.posY = sprite.bounds[1] - 40960;
                    }
                } else if (sprite.bounds[0] < hero.posX + 16384) {
                    hero.posX = sprite.bounds[2];
                } else {
                    hero.posX = sprite.bounds[0] - 32768;
                }
            }
        }
        if (normalFollow == 0) {
            hero.moveTo(x, y, boundA);
        }
        Engine.selectLayer(1);
        // setOffset takes whole pixels, so the fractional bits are shifted off.
        Engine.setOffset(1, hero.posX >> 8, hero.posY >> 8);
    }

    /**
     * A release of -1 means no key and leaves every sequence position as it is; any other wrong
     * key restarts that sequence at 0 without counting as its first step. Sequences are checked A,
     * C, B, then D, and the first one completed returns at once, so the later ones do not see that
     * key.
     */
    private static boolean matchKeySequence() {
        final int highestReleased;
        if ((highestReleased = highestReleased()) == keySeqA[codeAPos]) {
            if (++codeAPos == keySeqA.length) {
                codeAPos = 0;
                introDone = !introDone;
                return true;
            }
        } else if (highestReleased != -1) {
            codeAPos = 0;
        }
        if (highestReleased == keySeqC[codeCPos]) {
            if (++codeCPos == keySeqC.length) {
                codeCPos = 0;
                flyCheat = !flyCheat;
                return true;
            }
        } else if (highestReleased != -1) {
            codeCPos = 0;
        }
        if (highestReleased == keySeqB[codeBPos]) {
            if (++codeBPos == keySeqB.length) {
                codeBPos = 0;
                invincible = !invincible;
                return true;
            }
        } else if (highestReleased != -1) {
            codeBPos = 0;
        }
        // Sequence D is matched only on screen 11. At levelCodes[6] it goes to state 2, at game
        // over to screen 8, and otherwise to the next level, which is stored in saveData[7].
        if (screenId == 11 && highestReleased == keySeqD[codeDPos]) {
            if (++codeDPos == keySeqD.length) {
                codeDPos = 0;
                if (currentLevel == levelCodes[6]) {
                    gameState = 2;
                    if (Config.isActive()) {
                        nextScreen = 28;
                    }
                    hasSave = true;
                    gameMode = 1;
                } else if (gameOver) {
                    gameState = 2;
                    nextScreen = 8;
                } else {
                    gameState = 3;
                    if (currentLevel >= levelNumber) {
                        ++currentLevel;
                    }
                    saveData[7] = (byte) currentLevel;
                    nextScreen = 15;
                }
                setAzimuth(20);
                flagF = false;
                return true;
            }
        } else if (highestReleased != -1) {
            codeDPos = 0;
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
            recordsA = (int[]) readObject(0);
            recordsB = (int[]) readObject(1);
            closeStream();
            GameCanvas.charsetName = "UTF-8";
            setSoundEnabled(false);
            setMusicEnabled(false);
            flagQ = false;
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
        final String s = "/TEXT";
        try {
            clearStringTable();
            loadResource(s);
            seekToPosition(0);
            // Buffered resources are read from chunk 0 in memory, others straight from the open
            // stream. On failure the table has already been cleared and finishStringTable does not
            // run.
            if (fromBuffer) {
                InputStream stream;
                final byte[] chunk = readChunk(0);
                stream = new ByteArrayInputStream(chunk);
                readStringTable(stream);
            } else {
                readStringTable(currentStream);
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

}
