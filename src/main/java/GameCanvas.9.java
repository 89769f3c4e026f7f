import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Constants, Runnable {
    private static int previousScreen;
    public static int currentScreen;
    private static boolean suspended;
    private static boolean needsRedraw;
    public static int nextMode;
    public static int nextScreen;
    private static int[] savedCursor;
    private static int[] savedScroll;
    private static int[] menuItems;
    private static int menuStart;
    private static int menuCursor;
    private static int menuScroll;
    private static int menuCount;
    private static int menuVisible;
    private static int menuAction;
    private static boolean atTop;
    private static boolean atBottom;
    public static final int[] levelIds;
    private static int[] itemBuffer;
    private static boolean active;
    private static short[] textLayout;
    private static byte[] rawData;
    private static byte[] resourceData;
    private static boolean allUnlocked;
    private static int[][] lookupTable;
    private static boolean newGame;
    private static int unlockedLevels;
    private static int specialItemY;
    private static boolean specialItemSelected;
    private static boolean idle;
    private static boolean loading;
    private static boolean menuOpen;
    private static boolean started;
    public static Sprite[] sprites;
    private static Engine engine;
    public static int elapsed;
    public static int levelId;
    public static byte[] saveData;
    public static Graphics graphics = null;
    private static boolean forceRedraw;

    private static void resetSprites() {
        Sprite.reset(0);
        Sprite.reset(1);
        Sprite.reset(2);
    }

    private static void startLevel() {
        if (unlockedLevels == -1) {
            unlockedLevels = saveData[7];
        }
        resetKeys();
        saveData[36] = 0;
        storeSettings();
        levelId = levelIds[0];
        Level.load();
        nextScreen = 15;
        nextMode = 1;
        changeScreen(4);
    }

    private static void drawMenu() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        sprites[14].drawFrame(graphics, 0, 64, 80, 0);
        int y = 48;
        int selected = menuCursor % menuCount;
        for (int row = 0; row < (menuCount < menuVisible ? menuCount : menuVisible); row++) {
            int index = (menuScroll + row) % menuCount;
            int textId;
            if ((textId = menuItems[index] & 0xfffffff) == 58 && saveData[37] == 0) {
                textId = 30;
            }
            sprites[3].setPalette(5);
            if (textId != 37 && textId != 98) {
                if (saveData[35] != 0 && unlockedLevels >= 0 || textId != 38) {
                    sprites[3].setPalette(1);
                } else {
                    sprites[3].setPalette(2);
                }
            } else {
                sprites[3].setPalette(4);
            }
            if (selected == index) {
                sprites[3].setPalette(3);
                sprites[15].drawFrame(graphics, 6, 64, y, 0);
            } else {
                sprites[15].drawFrame(graphics, 5, 64, y, 0);
            }
            sprites[3].drawText(graphics, getString(textId), 64, y, 3);
            y += 19;
        }
        if (!atTop) {
            sprites[5].drawFrame(graphics, 33, 64, 85, 0);
        }
        if (!atBottom) {
            sprites[5].drawFrame(graphics, 34, 64, 85, 0);
        }
    }

    private void levelSelect(int phase) {
        if (phase == 0) {
            int[] items = Constants.LEVEL_ITEMS;
            menuCount = items.length;
            menuStart = 0;
            for (int index = 0; index < menuCount; index++) {
                menuItems[index] = items[index];
            }
            initMenu(7, 4);
            setSoftKeys(3, 1, false);
            if (previousScreen == 4) {
                menuCursor = savedCursor[7];
                menuScroll = savedScroll[7];
            }
            if (!allUnlocked && saveData[33] == 0) {
                if (unlockedLevels == -1) {
                    unlockedLevels = saveData[7];
                }
                // lock every level past the unlocked ones
                for (int level = unlockedLevels; level < menuCount; level++) {
                    setItemEnabled(level + 39, false);
                }
            }
        }
        if (phase == 3) {
            savedCursor[7] = menuCursor;
            savedScroll[7] = menuScroll;
        }
        if (phase == 1) {
            updateMenu();
            int selection;
            if ((selection = getMenuSelection()) != 18 && selection != 5 && selection != 11) {
                if (selection == 19) {
                    setCommand(1, 22, false);
                    menuAction = 4;
                    nextScreen = 6;
                    engine.play(10, 1);
                    newGame = false;
                }
            } else {
                menuOpen = false;
                resetKeys();
                setCommand(1, 22, false);
                saveData[36] = 0;
                newGame = true;
                menuAction = 5;
                storeSettings();
                levelId = levelIds[0 + menuCursor];
                Level.load();
                nextScreen = 15;
                nextMode = 1;
                changeScreen(4);
            }
            refresh(true);
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            sprites[14].drawFrameLayer(graphics, 1, 0, 64, 80, 0);
            if (unlockedLevels > 0) {
                if (saveData[33] == 1) {
                    if (!atBottom) {
                        sprites[5].drawFrame(graphics, 25, 64, 134, 0);
                    }
                } else if (!atBottom && menuCursor != unlockedLevels - 1) {
                    sprites[5].drawFrame(graphics, 25, 64, 134, 0);
                }
                if (!atTop) {
                    sprites[5].drawFrame(graphics, 24, 64, 40, 0);
                }
            }
            int y = 66;
            for (int row = 0; row < (menuCount < menuVisible ? menuCount : menuVisible); row++) {
                int index = (menuScroll + row) % menuCount;
                int textId = menuItems[index] & 0xfffffff;
                if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
                    sprites[3].setPalette(2);
                } else {
                    sprites[3].setPalette(3);
                }
                if (menuCursor == index) {
                    sprites[3].setPalette(3);
                    sprites[15].drawFrame(graphics, 6, 64, y, 0);
                } else {
                    sprites[15].drawFrame(graphics, 5, 64, y, 0);
                }
                sprites[3].drawText(graphics, getString(textId), 64, y, 3);
                y += 19;
            }
            int palette = sprites[3].getPalette();
            sprites[3].setPalette(1);
            sprites[3].drawString(graphics, getString(38), 64, 31, 3);
            sprites[3].setPalette(palette);
            repaintArea(0, 0, 128, 160);
            needsRedraw = false;
        }
    }

    private static void drawOptions(int y) {
        if (needsRedraw || forceRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            sprites[15].drawFrame(graphics, 0, 64, 80, 0);
            int palette = sprites[3].getPalette();
            sprites[3].setPalette(1);
            sprites[3].drawString(graphics, getString(62), 64, 12, 3);
            sprites[3].setPalette(palette);
            int cursor = menuCursor;
            for (int row = 0; row < (menuCount < menuVisible ? menuCount : menuVisible); row++) {
                int index = (menuScroll + row) % menuCount;
                int textId = menuItems[index] & 0xfffffff;
                sprites[3].setPalette(1);
                String label = getString(textId);
                if (index == 0) {
                    label = new StringBuffer().append(label).append(": ").append(getString(isSoundEnabled() ? 17 : 18)).toString();
                } else if (index == 1) {
                    label = new StringBuffer().append(label).append(": ").append(getString(isVibraEnabled() ? 17 : 18)).toString();
                }
                if (cursor == index) {
                    sprites[3].setPalette(3);
                    sprites[15].drawFrame(graphics, 6, 64, y, 0);
                } else {
                    sprites[15].drawFrame(graphics, 5, 64, y, 0);
                }
                if (textId == 52 && saveData[37] == 0 && saveData[34] == 0) {
                    sprites[3].setPalette(2);
                }
                sprites[3].drawText(graphics, label, 64, y, 3);
                y += 19;
            }
            if (currentScreen == 9) {
                if (!atTop) {
                    sprites[5].drawFrame(graphics, 35, 64, 80, 0);
                }
                if (!atBottom) {
                    sprites[5].drawFrame(graphics, 36, 64, 80, 0);
                }
            } else {
                if (!atTop) {
                    sprites[5].drawFrame(graphics, 37, 64, 80, 0);
                }
                if (!atBottom) {
                    sprites[5].drawFrame(graphics, 38, 64, 80, 0);
                }
            }
            needsRedraw = false;
        }
    }

    private static void drawItemMenu(int[] items) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        sprites[15].drawFrame(graphics, 0, 64, 80, 0);
        sprites[3].setPalette(1);
        sprites[3].drawString(graphics, getString(56), 64, 12, 3);
        int selected = menuCursor % menuCount;
        int selectedY = 0;
        int y = 42;
        sprites[3].setPalette(1);
        specialItemY = -1;
        specialItemSelected = false;
        for (int row = 0; row < (menuCount < menuVisible ? menuCount : menuVisible); row++) {
            int index = (menuScroll + row) % menuCount;
            if (selected == index) {
                selectedY = y;
            } else {
                sprites[15].drawFrame(graphics, 5, 64, y, 0);
                if (items[index * 7] == 87) {
                    specialItemY = y;
                } else {
                    String label = getString(items[index * 7]);
                    sprites[15].drawFrame(graphics, 5, 64, y, 0);
                    sprites[3].drawText(graphics, label, 64, y, 3);
                }
            }
            y += 19;
        }
        if (items[selected * 7] == 87) {
            specialItemSelected = true;
            specialItemY = selectedY;
        } else {
            sprites[3].setPalette(3);
            sprites[15].drawFrame(graphics, 6, 64, selectedY, 0);
            sprites[3].drawText(graphics, getString(items[selected * 7]), 64, selectedY, 3);
        }
        if (!atTop) {
            sprites[5].drawFrame(graphics, 33, 64, 80, 0);
        }
        if (!atBottom) {
            sprites[5].drawFrame(graphics, 34, 64, 80, 0);
        }
    }

    private static void resetGame() {
        releaseResources();
        setMusic(0);
        resetKeys();
        storeSettings();
        Scene.entities = null;
        Scene.tileMap = null;
        elapsed = 0;
        nextScreen = 15;
        nextMode = 3;
        changeScreen(4);
    }

    // Layout: [lineCount, then per line: end index, width, palette | bold << 12 | underline << 13]
    private static short[] wrapText(String text, int unused) {
        short[] lines = new short[Config.wrapBufferSize];
        int initialPalette = sprites[3].getPalette();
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
                lineWidth += (short) sprites[3].getSpaceWidth();
                lastSpace = (short) index;
                boldAtSpace = bold;
                canBreak = 1;
                wordWidth = 0;
                underlineAtSpace = underline;
                paletteAtSpace = palette;
                if (lineWidth > 124) {
                    canBreak = 0;
                    for (int back = lastSpace; back >= 0 && text.charAt(back) == ' '; back--) {
                        lineWidth -= (short) sprites[3].getSpaceWidth();
                    }
                    for (; lastSpace < length && text.charAt(lastSpace) == ' '; lastSpace++) {}
                    index = --lastSpace;
                    bold = boldAtSpace;
                    lines[pos++] = (short) (lastSpace + 1);
                    lines[pos++] = (short) lineWidth;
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
                    sprites[3].selectChar(ch);
                }
                sprites[3].updateCharMetrics();
                int advance = sprites[3].charWidth(text.charAt(index)) + sprites[3].getCharSpacing();
                if (bold != 0) {
                    advance++;
                }
                wordWidth += (short) advance;
                if ((lineWidth += (short) advance) > 124 && canBreak != 0) {
                    canBreak = 0;
                    for (int back = lastSpace; back >= 0 && text.charAt(back) == ' '; back--) {
                        lineWidth -= (short) sprites[3].getSpaceWidth();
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
        int spacing = sprites[3].getLineSpacing();
        if (firstLine + 7 > lineCount) {
            maxLines = lineCount - firstLine;
        }
        int lineHeight = sprites[3].getFontHeight() + spacing;
        Sprite.savedPalette = sprites[3].getPalette();
        int row = 0;
        for (int line = firstLine; line < lineCount && row <= maxLines - 1; line++, row++) {
            Sprite.rangeStart = line > 0 ? (int) lines[(line - 1) * 3 + 1] : 0;
            Sprite.rangeEnd = lines[line * 3 + 1];
            if (Sprite.rangeStart < text.length() && text.charAt(Sprite.rangeStart) == '\n') {
                Sprite.rangeStart++;
            }
            int lineY = 40 + row * lineHeight;
            int lineX = 64 - (lines[(line + 1) * 3 - 1] >> 1);
            short format = lines[(line + 1) * 3];
            sprites[3].setPalette(format & 0xfff);
            sprites[3].drawRange(graphics, text, lineX, lineY, 0, false);
        }
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        Sprite.rangeMark = -1;
        sprites[3].setPalette(Sprite.savedPalette);
    }
}
