import javax.microedition.lcdui.Graphics;

/** A graphics sprite read from a pack entry: frames, palettes, and the bitmap font calls. */
final class Sprite {
    static int savedPalette;
    static int rangeStart = -1;
    static int rangeEnd = -1;
    static int rangeMark = -1;
    int layerCount;

    static void setCacheMode(int mode) {
    }

    static void configure(int slot, int value) {
    }

    static void reset(int slot) {
    }

    static int measuredWidth() {
        return 0;
    }

    static int measuredHeight() {
        return 0;
    }

    void load(byte[] data, int offset) {
    }

    void setAutoUpdate(boolean on) {
    }

    void setLayer(int layer, int a, int b, int c) {
    }

    void start() {
    }

    void free() {
    }

    void setModuleMode(int mode) {
    }

    void setMmap(int part, byte[] data) {
    }

    void setCharMap(short[] map) {
    }

    void setCharSpacing(int spacing) {
    }

    int getCharSpacing() {
        return 0;
    }

    void setLineSpacing(int spacing) {
    }

    int getLineSpacing() {
        return 0;
    }

    int getLineHeight() {
        return 0;
    }

    int getSpaceWidth() {
        return 0;
    }

    void selectChar(char c) {
    }

    void updateCharMetrics() {
    }

    int charWidth(char c) {
        return 0;
    }

    int getPalette() {
        return 0;
    }

    void setPalette(int palette) {
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
    }

    void drawFrameLayer(Graphics g, int layer, int frame, int x, int y, int flags) {
    }

    void measure(String text) {
    }

    String fitText(String text, int width) {
        return text;
    }

    short[] layoutLines(String text, int width) {
        return new short[1];
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
    }

    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
    }

    void drawRange(Graphics g, String text, int x, int y, int anchor, boolean clip) {
    }
}
