/**
 * The animation player: one animation of a sprite, played at a point of the screen. Its static
 * part holds the tile layers and the view position over them.
 */
final class Engine {
    private final Sprite sprite;
    private int x;
    private int y;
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
