import javax.microedition.lcdui.Graphics;

/**
 * The animation player: one animation of a sprite, played at a point of the screen. Its static
 * part holds the tile layers and the view position over them.
 */
final class Engine {
    Engine(Sprite sprite, int x, int y) {
    }

    void setAnimation(int anim, int mode) {
    }

    int getAnimation() {
        return 0;
    }

    void setOverlay(int anim, int frame) {
    }

    void setPosition(int x, int y) {
    }

    void update(int ms) {
    }

    void paint() {
    }

    static void initViewport(int width, int height, int tileWidth, int tileHeight) {
    }

    static void loadLayer(int layer, byte[] map, byte[] flags, Object unused, Sprite tileset, boolean wrap, int tileCount, int x, int y) {
    }

    static void setLayerSize(int layer, int columns, int rows) {
    }

    static void prepareLayer(int layer) {
    }

    static void buildLayer(int layer) {
    }

    static void selectLayer(int layer) {
    }

    static void freeLayer(int layer) {
    }

    static int getTile(int layer, int column, int row) {
        return 0;
    }

    static int getMapWidth(int layer) {
        return 0;
    }

    static int getMapHeight(int layer) {
        return 0;
    }

    static void setViewPosition(int layer, int x, int y) {
    }

    static int getViewX(int layer) {
        return 0;
    }

    static int getViewY(int layer) {
        return 0;
    }
}
