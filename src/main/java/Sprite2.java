/**
 * A level object: the player, the camera object, grounds, battlezones and the other actors.
 * An object comes from a record of 16-bit words: type, id, x, y (pixels), the number of
 * parameters, then the parameters; the player's are its most hp and mp. An object's sprite is
 * the object sprite of its type.
 */
final class Sprite2 {
    /** The player's object type. */
    static final int PLAYER = 1;
    /** The list that the records' objects join. */
    static final int OBJECTS = 4;
    /** The action codes of GameCanvas.isActionKey for left and right. */
    private static final int LEFT_KEYS = 4112;
    private static final int RIGHT_KEYS = 8256;
    /** How far the player walks in a step: 2 pixels, in 8.8 fixed point. */
    private static final int WALK = 2 << 8;
    static Sprite2 current;
    static boolean active;
    static boolean locked;
    static boolean frozen;
    static boolean hidden;
    static boolean cinematic;
    static Sprite2 target;
    static int frameStamp;
    static Object cache;
    static Object tempBuffer;
    static boolean[] charUsed = new boolean[4];
    static boolean[] charHasMmap = new boolean[4];
    static Sprite[] charMaps = new Sprite[4];
    static Sprite[] spriteCache = new Sprite[46];
    static Sprite2[] layers = new Sprite2[8];
    static int wingGround;
    static int battleCounter;
    static int fadeRate;
    static int flipState;
    static int level;
    static int savedX;
    static int savedY;
    static int webRideTarget;
    static boolean returnPending;
    static boolean webRide;
    static Sprite2 bonusTarget;
    static Sprite2 companion;
    static Sprite2 currentGround;
    static Sprite2 savedGround;
    static Sprite2 highlighted;
    static boolean highlightVisible;
    static int comboCount;
    static int comboTimer;
    static SavePoint savePoint;
    static Sprite2 cameraTarget;
    static boolean verticalLock;

    Sprite2 next;
    Engine anim;
    String name;
    int id;
    int objectType;
    int variant;
    int spriteId;
    int mmapId;
    int flags;
    int posX;
    int posY;
    int altitude;
    int velocityZ;
    int screenX;
    int screenY;
    int[] params;
    int[] coords;
    int[] bounds = new int[4];
    int[] aiValues;
    int state;
    int action;
    int actionIndex;
    int actionTimer;
    int facing;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int power;
    int maxPower;
    int groundId;
    int textId;
    int textParam;
    int bubbleTextId = -1;
    int bubbleTime;
    int limit;
    int holdTimer;
    int stateTimer;
    int tooltipState;
    boolean bit23Flag;
    boolean animStopped;
    boolean removed;
    boolean inactive;
    boolean busy;
    boolean talking;
    boolean waiting;
    boolean bonusMode;
    boolean hideShadow;
    boolean disabled;
    Object attachment;
    /** The action codes of GameCanvas.isActionKey held this frame, or-ed together. */
    int controls;

    /** Makes the object of a level record and puts it on the objects' list. */
    static Sprite2 create(int[] record) {
        Sprite2 object = new Sprite2();
        object.init(record);
        register(object, OBJECTS);
        return object;
    }

    /** Puts an object at the end of a list. */
    static void register(Sprite2 object, int list) {
        object.next = null;
        if (layers[list] == null) {
            layers[list] = object;
        } else {
            Sprite2 last = layers[list];
            while (last.next != null) {
                last = last.next;
            }
            last.next = object;
        }
    }

    /** Before a level loads afresh: no objects, and nothing that points at one. */
    static void reset() {
        clearAll();
        current = null;
        target = null;
        bonusTarget = null;
        companion = null;
        currentGround = null;
        savedGround = null;
        highlighted = null;
        cameraTarget = null;
        savePoint = null;
    }

    static void clearAll() {
        for (int i = 0; i < layers.length; i++) {
            layers[i] = null;
        }
    }

    /**
     * Once the sprites are loaded: each object gets an animation player on its sprite, the
     * object sprite of its type, or character 0's for the player.
     */
    static void prepareAll() {
        for (int i = 0; i < layers.length; i++) {
            for (Sprite2 object = layers[i]; object != null; object = object.next) {
                Sprite sprite = object.objectType == PLAYER ? charMaps[0]
                        : object.spriteId >= 0 && object.spriteId < spriteCache.length ? spriteCache[object.spriteId] : null;
                object.anim = sprite == null ? null : new Engine(sprite, 0, 0);
            }
        }
    }

    /** Starts every object's first animation, looping, and lets the camera follow the player. */
    static void initAll() {
        GameCanvas.cameraEnabled = true;
        for (int i = 0; i < layers.length; i++) {
            for (Sprite2 object = layers[i]; object != null; object = object.next) {
                if (object.anim != null) {
                    object.anim.setAnimation(0, -1);
                }
            }
        }
    }

    /** Object sprite index, entry index of the object pack that is open. */
    static void loadObjectSprite(int index) {
        spriteCache[index] = GameCanvas.buildMenu(index, 1, true, true);
    }

    /** Character sprite index, entry index of the character pack that is open. */
    static void loadCharSprite(int index) {
        charMaps[index] = GameCanvas.buildMenu(index, 1, true, true);
    }

    static void unloadSprites() {
        for (int i = 0; i < spriteCache.length; i++) {
            spriteCache[i] = null;
        }
        for (int i = 0; i < charMaps.length; i++) {
            charMaps[i] = null;
        }
    }

    static Sprite2 findById(int id) {
        return findByIdAndType(id, -1);
    }

    /** The object with an id, and of a type unless the type is -1; null if there is none. */
    static Sprite2 findByIdAndType(int id, int type) {
        for (int i = 0; i < layers.length; i++) {
            for (Sprite2 object = layers[i]; object != null; object = object.next) {
                if (object.id == id && (type == -1 || object.objectType == type)) {
                    return object;
                }
            }
        }
        return null;
    }

    static boolean isLinkableType(int type) {
        return false;
    }

    static void moveById(int id, int x, int y) {
    }

    static void prepareAnimation() {
    }

    static void applyEffect(int[] effect) {
    }

    /** Steps every object once. */
    static void updateAll() {
        for (int i = 0; i < layers.length; i++) {
            for (Sprite2 object = layers[i]; object != null; object = object.next) {
                object.update();
            }
        }
    }

    /** The camera object follows the player (GameCanvas.updateCamera) and the view follows it. */
    static void updateCamera(int mode) {
        GameCanvas.updateCamera();
    }

    static void updateView() {
    }

    /** Draws the level: its tile layer, then the level's objects where the view shows them. */
    static void renderAll() {
        Engine.paintLayer();
        for (Sprite2 object = layers[OBJECTS]; object != null; object = object.next) {
            if (object.anim != null && object != GameCanvas.hero) {
                object.anim.setPosition((object.posX >> 8) - Engine.getViewX(1), (object.posY >> 8) - Engine.getViewY(1));
                object.anim.paint();
            }
        }
    }

    void init(int[] record) {
        objectType = record[0];
        spriteId = record[0];
        id = record[1];
        posX = record[2] << 8;
        posY = record[3] << 8;
        params = new int[record[4]];
        System.arraycopy(record, 5, params, 0, params.length);
        if (objectType == PLAYER) {
            // the player's record gives its most hit points and second gauge
            hp = maxHp = params[0];
            mp = maxMp = params[1];
            GameCanvas.player = this;
        }
    }

    void handleCommand(int command, int value) {
    }

    void setMode(int mode) {
    }

    void refresh() {
    }

    void syncPosition() {
    }

    void remove() {
    }

    void triggerAction(int action, boolean on) {
    }

    void refreshPosition() {
    }

    void forceState(int state) {
    }

    void setState(int state) {
    }

    void setState(int state, int mode) {
    }

    void setAnimation(int anim, int frame, int time, boolean restart) {
    }

    void changeAnimation(int anim) {
    }

    void activate() {
    }

    void setDirection(int direction) {
    }

    void setSpeed(int speed) {
    }

    /** Moves towards (x, y), at most bound on each axis (8.8 fixed point, as the position). */
    void moveTo(int x, int y, int bound) {
        posX += Math.max(-bound, Math.min(bound, x - posX));
        posY += Math.max(-bound, Math.min(bound, y - posY));
    }

    /** One step: the player walks while a left or right key is held, facing that way. */
    private void update() {
        if (this == GameCanvas.player && !inactive && !locked) {
            if ((controls & LEFT_KEYS) == LEFT_KEYS) {
                facing = 0;
                posX = Math.max(0, posX - WALK);
            } else if ((controls & RIGHT_KEYS) == RIGHT_KEYS) {
                facing = 1;
                posX = Math.min(Engine.getMapWidth(1) << 3 << 8, posX + WALK);
            }
        }
    }
}
