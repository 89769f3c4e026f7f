/**
 * The animation player: one animation of a sprite, played at a point of the screen. Its static
 * part holds the tile layers and the view position over them.
 */
final class Engine {
    private final Sprite sprite;
    private int x;
    private int y;
    /**
     * -1 means no animation: steps() then gives null, and update and paint do nothing.
     */
    private int animation = -1;
    /** Plays left of the animation; below 0 it loops for ever. */
    private int plays;
    private int step;
    private int time;

    Engine(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /** Starts an animation of the sprite: mode 1 plays it once and holds its last frame, -1 loops it. */
    void setAnimation(int anim, int mode) {
        animation = anim;
        plays = mode;
        step = 0;
        time = 0;
    }

    int getAnimation() {
        return animation;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The animation's steps are pairs of shorts, (frame, milliseconds). An index outside the
     * sprite's animations gives null.
     */
    private short[] steps() {
        return animation >= 0 && animation < sprite.animations.length ? sprite.animations[animation] : null;
    }

    /** Moves the animation on by ms milliseconds. */
    void update(int ms) {
        short[] steps = steps();
        if (steps == null || steps.length == 0) {
            return;
        }
        time += ms;
        // A large ms can pass several steps in one call. A step of 0 ms or less (a time over 32767
        // read into a short turns negative) holds its frame for ever.
        while (time >= steps[step * 2 + 1] && steps[step * 2 + 1] > 0) {
            if (step * 2 + 2 < steps.length) {
                time -= steps[step * 2 + 1];
                step++;
            } else if (plays < 0 || plays > 1) {
                time -= steps[step * 2 + 1];
                step = 0;
                if (plays > 1) {
                    plays--;
                }
            } else {
                // Holding the last frame: time is cleared so it can't grow without bound while
                // update keeps being called.
                time = 0;
                break;
            }
        }
    }

    /** Draws the animation's current frame at its position. */
    void paint() {
        short[] steps = steps();
        if (steps != null && steps.length > 0) {
            sprite.paintFrame(GameCanvas.graphics, steps[step * 2], x, y, 0);
        }
    }

    // The tile layers (the level's is layer 1), the viewport and the view position over each.
    private static final int LAYERS = 2;
    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static final byte[][] cells = new byte[LAYERS][];
    private static final byte[][] cellFlags = new byte[LAYERS][];
    private static final Sprite[] tilesets = new Sprite[LAYERS];
    private static final int[] columns = new int[LAYERS];
    private static final int[] rows = new int[LAYERS];
    private static final int[] viewX = new int[LAYERS];
    private static final int[] viewY = new int[LAYERS];
    private static int selected = 1;

    /** The view's size in pixels and a tile's. */
    static void initViewport(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Loads a layer. The map holds u16 columns and u16 rows (little-endian), then one tileset
     * frame a cell, row by row; 255 is an empty cell. The flags hold one byte a cell (1 mirrors
     * the cell's tile, 2 flips it) or nothing. The layer is drawn whole each frame, so the cache
     * options (cached, cacheTiles) are not needed; the view starts at (x, y).
     */
    static void loadLayer(int layer, byte[] map, byte[] flags, Object unused, Sprite tileset, boolean cached, int cacheTiles, int x, int y) {
        // u16 little-endian: the bytes 20 0 15 0 give 20 columns and 15 rows, which is 300 cells.
        columns[layer] = map[0] & 0xff | (map[1] & 0xff) << 8;
        rows[layer] = map[2] & 0xff | (map[3] & 0xff) << 8;
        cells[layer] = new byte[columns[layer] * rows[layer]];
        // The map must hold 4 + columns * rows bytes, or the copy throws.
        System.arraycopy(map, 4, cells[layer], 0, cells[layer].length);
        // Flags of any other length are dropped, and every cell is then drawn unflipped.
        cellFlags[layer] = flags != null && flags.length == cells[layer].length ? flags : null;
        tilesets[layer] = tileset;
        viewX[layer] = x;
        viewY[layer] = y;
    }

    /**
     * The level table's two values for the layer. This format keeps the layer's size in its own
     * data, so they change nothing.
     */
    static void setLayerSize(int layer, int width, int height) {
    }

    /** Keeps the view inside the layer. */
    static void prepareLayer(int layer) {
        // initViewport must have run first: the clamp uses the view and tile sizes.
        setViewPosition(layer, viewX[layer], viewY[layer]);
    }

    /** The layer is drawn from its cells each frame; there is no image to build. */
    static void buildLayer(int layer) {
    }

    static void selectLayer(int layer) {
        selected = layer;
    }

    static void freeLayer(int layer) {
        // With columns and rows at 0, a later setViewPosition clamps the view to (0, 0), and
        // paintLayer draws nothing.
        cells[layer] = null;
        cellFlags[layer] = null;
        tilesets[layer] = null;
        columns[layer] = 0;
        rows[layer] = 0;
    }

    static int getTile(int layer, int column, int row) {
        return cells[layer][row * columns[layer] + column] & 0xff;
    }

    static int getMapWidth(int layer) {
        return columns[layer];
    }

    static int getMapHeight(int layer) {
        return rows[layer];
    }

    /** Moves the view to (x, y) in pixels, kept inside the layer. */
    static void setViewPosition(int layer, int x, int y) {
        // A layer narrower than the view makes the min negative; the max then gives 0. With 40
        // columns of 8 px and a 128 px view, x stays within 0..192.
        viewX[layer] = Math.max(0, Math.min(x, columns[layer] * tileWidth - viewWidth));
        viewY[layer] = Math.max(0, Math.min(y, rows[layer] * tileHeight - viewHeight));
    }

    static int getViewX(int layer) {
        return viewX[layer];
    }

    static int getViewY(int layer) {
        return viewY[layer];
    }

    /** Draws the part of the selected layer that the view shows. */
    static void paintLayer() {
        int layer = selected;
        // A freed or never loaded layer draws nothing. A tile size of 0 would make the divisions
        // below throw.
        if (cells[layer] == null || tilesets[layer] == null) {
            return;
        }
        int first = viewX[layer] / tileWidth;
        int top = viewY[layer] / tileHeight;
        for (int row = top; row < rows[layer] && row <= (viewY[layer] + viewHeight) / tileHeight; row++) {
            // The last column is inclusive, so a tile cut by the view's right edge is still drawn.
            // viewX 5, view 128, tile 8: columns 0 to 16.
            for (int column = first; column < columns[layer] && column <= (viewX[layer] + viewWidth) / tileWidth; column++) {
                int cell = row * columns[layer] + column;
                if ((cells[layer][cell] & 0xff) != 255) {
                    tilesets[layer].paintFrame(GameCanvas.graphics, cells[layer][cell] & 0xff, column * tileWidth - viewX[layer],
                            row * tileHeight - viewY[layer], cellFlags[layer] == null ? 0 : cellFlags[layer][cell]);
                }
            }
        }
    }
}
