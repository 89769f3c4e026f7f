import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A graphics sprite read from a pack entry: frames, animations and palettes, and the bitmap font
 * calls for a sprite whose frames are glyphs.
 *
 * <p>Entry bytes, little-endian:
 * <pre>
 * u8  paletteCount
 * u16 frameCount,     frameCount x (u16 x, u16 y, u8 width, u8 height, s8 offsetX, s8 offsetY)
 * u16 animationCount, animationCount x (u8 steps, steps x (u16 frame, u16 milliseconds))
 * paletteCount x (u32 length, length bytes of a PNG image)
 * </pre>
 * A frame is the rectangle (x, y, width, height) of a palette's image, drawn with its top left
 * corner at the point plus (offsetX, offsetY). A palette whose image has length 0 draws nothing,
 * which gives blank art. A font's char map gives the frame of each character code; its frame
 * widths are the glyph advances and its tallest frame the line height.
 */
final class Sprite {
    static int savedPalette;
    /** The part of the text that drawRange draws, from rangeStart up to rangeEnd; -1 = all. */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    static int rangeMark = -1;
    private static int lastWidth;
    private static int lastHeight;

    int layerCount;
    private short[] frames;
    short[][] animations;
    private byte[][] paletteData;
    private Image[] palettes;
    private Image[][] frameImages;
    private boolean autoUpdate;
    private int moduleMode;
    private int palette;
    private short[] charMap;
    byte[][] mmaps;
    private int charSpacing;
    private int lineSpacing;
    private int fontHeight;
    private int selectedFrame = -1;
    private int selectedWidth;

    // The game's cache settings: this format makes each image when it is first drawn, so it has
    // no cache to set up or reset.
    static void setCacheMode(int mode) {
    }

    static void configure(int slot, int value) {
    }

    static void reset(int slot) {
    }

    static int measuredWidth() {
        return lastWidth;
    }

    static int measuredHeight() {
        return lastHeight;
    }

    void load(byte[] data, int offset) {
        int[] at = {offset};
        // The paletteCount byte: one encoded image per palette follows at the end.
        layerCount = data[at[0]++] & 0xff;
        int count = readShort(data, at);
        // Six shorts a frame: x, y, width, height, offsetX and offsetY. Frame 3 takes indices 18
        // to 23.
        frames = new short[count * 6];
        for (int i = 0; i < count; i++) {
            frames[i * 6] = (short) readShort(data, at);
            frames[i * 6 + 1] = (short) readShort(data, at);
            frames[i * 6 + 2] = (short) (data[at[0]++] & 0xff);
            frames[i * 6 + 3] = (short) (data[at[0]++] & 0xff);
            // Bytes are signed, so an offset byte of 0xFF gives -1.
            frames[i * 6 + 4] = data[at[0]++];
            frames[i * 6 + 5] = data[at[0]++];
            // fontHeight only grows: it is the tallest frame read so far.
            fontHeight = Math.max(fontHeight, frames[i * 6 + 3]);
        }
        animations = new short[readShort(data, at)][];
        for (int i = 0; i < animations.length; i++) {
            // The step count is u8, and each step is two shorts, (frame, milliseconds).
            short[] steps = animations[i] = new short[(data[at[0]++] & 0xff) * 2];
            for (int j = 0; j < steps.length; j++) {
                steps[j] = (short) readShort(data, at);
            }
        }
        paletteData = new byte[layerCount][];
        palettes = new Image[layerCount];
        frameImages = new Image[layerCount][];
        for (int i = 0; i < layerCount; i++) {
            // u32 built from two u16 halves, low half first: the bytes 16 39 0 0 give 10000. A
            // length of 0 leaves a palette with no image.
            int length = readShort(data, at) | readShort(data, at) << 16;
            System.arraycopy(data, at[0], paletteData[i] = new byte[length], 0, length);
            at[0] += length;
        }
    }

    /**
     * at is a one-element array, so every read moves the caller's position on.
     */
    private static int readShort(byte[] data, int[] at) {
        int value = data[at[0]] & 0xff | (data[at[0] + 1] & 0xff) << 8;
        at[0] += 2;
        return value;
    }

    /** With auto update on, the images of a palette are made again when it is drawn after free. */
    void setAutoUpdate(boolean on) {
        autoUpdate = on;
    }

    /**
     * Makes the image of a palette now rather than when it is first drawn. A copy palette of 0 or
     * more shares that palette's image instead; the frame range is that of the whole image.
     */
    void setLayer(int layer, int firstFrame, int lastFrame, int copyOf) {
        // With a copy palette, both slots hold the same Image object.
        palettes[layer] = copyOf >= 0 ? image(copyOf) : image(layer);
    }

    /** Makes every palette's image and drops the encoded data. */
    void start() {
        for (int i = 0; i < layerCount; i++) {
            image(i);
            // With auto update the encoded bytes stay, so image() can decode them again after
            // free.
            if (!autoUpdate) {
                paletteData[i] = null;
            }
        }
    }

    /** Drops the images; without auto update the sprite draws nothing after this. */
    void free() {
        for (int i = 0; i < layerCount; i++) {
            palettes[i] = null;
            frameImages[i] = null;
            // Without auto update, image() has nothing left to decode, so the palette stays blank.
            if (!autoUpdate) {
                paletteData[i] = null;
            }
        }
    }

    /** Mode 2 cuts each frame into an image of its own when it is first drawn. */
    void setModuleMode(int mode) {
        moduleMode = mode;
    }

    /** Keeps part `part` of a character's mmap data. */
    void setMmap(int part, byte[] data) {
        if (mmaps == null || part >= mmaps.length) {
            // Grows to part + 1 slots and keeps the earlier parts; any skipped slots stay null.
            byte[][] grown = new byte[part + 1][];
            if (mmaps != null) {
                System.arraycopy(mmaps, 0, grown, 0, mmaps.length);
            }
            mmaps = grown;
        }
        mmaps[part] = data;
    }

    private Image image(int layer) {
        // Decoded on first use, once. Empty or dropped data gives null, and that palette then
        // draws nothing.
        if (palettes[layer] == null && paletteData[layer] != null && paletteData[layer].length > 0) {
            palettes[layer] = Image.createImage(paletteData[layer], 0, paletteData[layer].length);
        }
        return palettes[layer];
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrameLayer(g, palette, frame, x, y, flags);
    }

    /** Draws a frame in the given palette; flag 1 mirrors it left to right, flag 2 top to bottom. */
    void drawFrameLayer(Graphics g, int layer, int frame, int x, int y, int flags) {
        // An unknown palette or frame draws nothing. Frame -1, a character with no glyph, lands
        // here.
        if (layer >= layerCount || frame < 0 || frame * 6 >= frames.length) {
            return;
        }
        Image image = image(layer);
        int w = frames[frame * 6 + 2];
        int h = frames[frame * 6 + 3];
        if (image == null || w == 0 || h == 0) {
            return;
        }
        // the transforms of javax.microedition.lcdui.game.Sprite: none, mirror, both (a half turn)
        int transform = (flags & 1) != 0 ? ((flags & 2) != 0 ? 3 : 2) : (flags & 2) != 0 ? 1 : 0;
        // The offset is mirrored about the point. With offsetX -4 and width 10, a mirrored frame
        // gets dx -6, so it spans x-6..x+4 where it would span x-4..x+6.
        int dx = (flags & 1) != 0 ? -frames[frame * 6 + 4] - w : frames[frame * 6 + 4];
        int dy = (flags & 2) != 0 ? -frames[frame * 6 + 5] - h : frames[frame * 6 + 5];
        // Only untransformed frames are cut and kept; flipped ones are drawn from the palette
        // image each time.
        if (moduleMode == 2 && transform == 0) {
            if (frameImages[layer] == null) {
                // frames.length / 6 is the frame count.
                frameImages[layer] = new Image[frames.length / 6];
            }
            if (frameImages[layer][frame] == null) {
                frameImages[layer][frame] = Image.createImage(image, frames[frame * 6], frames[frame * 6 + 1], w, h, transform);
            }
            g.drawImage(frameImages[layer][frame], x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(image, frames[frame * 6], frames[frame * 6 + 1], w, h, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    int getPalette() {
        return palette;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    void setCharMap(short[] map) {
        charMap = map;
    }

    void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    int getCharSpacing() {
        return charSpacing;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    int getLineHeight() {
        return fontHeight;
    }

    private int glyph(char c) {
        // A character past the map gives -1, which is no glyph: it draws nothing and is 0 wide.
        return charMap != null && c < charMap.length ? charMap[c] : -1;
    }

    int charWidth(char c) {
        int frame = glyph(c);
        return frame >= 0 && frame * 6 < frames.length ? frames[frame * 6 + 2] : 0;
    }

    int getSpaceWidth() {
        return charWidth(' ');
    }

    void selectChar(char c) {
        selectedFrame = glyph(c);
    }

    /** Reads the width of the character chosen by selectChar. */
    void updateCharMetrics() {
        selectedWidth = selectedFrame >= 0 && selectedFrame * 6 < frames.length ? frames[selectedFrame * 6 + 2] : 0;
    }

    private int width(String text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += charWidth(text.charAt(i)) + charSpacing;
        }
        // Spacing comes only between characters. Widths 5 and 6 with spacing 1 give 12.
        return end > start ? w - charSpacing : 0;
    }

    /** Measures a text of one or more lines; measuredWidth and measuredHeight give the result. */
    void measure(String text) {
        int lines = 1;
        int start = 0;
        lastWidth = 0;
        // i runs up to the length itself, so the last line counts even without a closing '\n'.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lastWidth = Math.max(lastWidth, width(text, start, i));
                if (i < text.length()) {
                    lines++;
                }
                start = i + 1;
            }
        }
        // 3 lines of height 10 with spacing 2 give 34.
        lastHeight = lines * fontHeight + (lines - 1) * lineSpacing;
    }

    /**
     * Breaks a text into lines no wider than width, at spaces where it can: [line count, then per
     * line the index it ends at and its width]. A space or line break that ends a line is part of
     * no line.
     */
    short[] layoutLines(String text, int width) {
        // Every line but an empty text's single line takes at least one character, so
        // text.length() + 1 lines always fit.
        short[] lines = new short[1 + 2 * (text.length() + 1)];
        int start = 0;
        int count = 0;
        // The count == 0 test makes an empty text one empty line.
        while (count == 0 || start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                // A line keeps at least one character even when that character is wider than
                // width, so the layout always moves on.
                if (width(text, start, end + 1) > width && end > start) {
                    // The break falls at the last space after the line's start; with no such space
                    // the word is cut where it overflows.
                    if (lastSpace > start) {
                        end = lastSpace;
                    }
                    break;
                }
                end++;
            }
            lines[1 + 2 * count] = (short) end;
            lines[2 + 2 * count] = (short) width(text, start, end);
            count++;
            start = lineStart(text, lines, count);
        }
        lines[0] = (short) count;
        return lines;
    }

    private static int lineStart(String text, short[] lines, int line) {
        if (line == 0) {
            return 0;
        }
        int end = lines[2 * line - 1];
        // Skips the one space or line break the line ended on.
        return end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
    }

    /** The text with a line break wherever a line would grow wider than width. */
    String fitText(String text, int width) {
        short[] lines = layoutLines(text, width);
        StringBuffer fitted = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            fitted.append(text.substring(lineStart(text, lines, i), lines[1 + 2 * i]));
            if (i < lines[0] - 1) {
                fitted.append('\n');
            }
        }
        return fitted.toString();
    }

    /** Draws a text, line breaks included, placed by a Graphics anchor. */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        measure(text);
        y = top(y, lastHeight, anchor);
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                drawLine(g, text, start, i, left(x, width(text, start, i), anchor), y);
                y += fontHeight + lineSpacing;
                start = i + 1;
            }
        }
    }

    /** Draws lines firstLine on of a layoutLines table, at most lineCount of them. */
    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        // When firstLine is at or past the line count, shown is 0 or less and nothing is drawn.
        int shown = Math.min(lineCount, lines[0] - firstLine);
        y = top(y, shown * fontHeight + (shown - 1) * lineSpacing, anchor);
        for (int i = firstLine; i < firstLine + shown; i++) {
            drawLine(g, text, lineStart(text, lines, i), lines[1 + 2 * i], left(x, lines[2 + 2 * i], anchor), y);
            y += fontHeight + lineSpacing;
        }
    }

    /**
     * Draws the characters from rangeStart up to rangeEnd (all of them when rangeStart is -1).
     * Unless literal, a backslash and the character after it are a format escape: a digit selects
     * that palette, any other is not drawn.
     */
    void drawRange(Graphics g, String text, int x, int y, int anchor, boolean literal) {
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? Math.min(rangeEnd, text.length()) : text.length();
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            // A backslash that is the last character of the range is drawn as it is.
            if (!literal && c == '\\' && i + 1 < end) {
                char code = text.charAt(++i);
                if (code >= '0' && code <= '9') {
                    // The palette stays set after the call, for everything this sprite draws next.
                    palette = code - '0';
                }
                continue;
            }
            paintFrame(g, glyph(c), x, y, 0);
            // A character without a glyph still moves the pen on by charSpacing.
            x += charWidth(c) + charSpacing;
        }
    }

    private void drawLine(Graphics g, String text, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            paintFrame(g, glyph(c), x, y, 0);
            x += charWidth(c) + charSpacing;
        }
    }

    private static int left(int x, int width, int anchor) {
        // HCENTER is checked before RIGHT: x 64 with width 30 gives 49.
        return (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    private static int top(int y, int height, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
    }
}
