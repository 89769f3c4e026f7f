/** A level object: the player, the camera object, grounds, battlezones and the other actors. */
final class Sprite2 {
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
    static Sprite[] spriteCache;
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

    static Sprite2 create(int[] record) {
        Sprite2 object = new Sprite2();
        object.init(record);
        return object;
    }

    static void register(Sprite2 object, int list) {
    }

    static void reset() {
    }

    static void clearAll() {
    }

    static void prepareAll() {
    }

    static void initAll() {
    }

    static void loadObjectSprite(int index) {
    }

    static void loadCharSprite(int index) {
    }

    static void unloadSprites() {
    }

    static Sprite2 findById(int id) {
        return null;
    }

    static Sprite2 findByIdAndType(int id, int type) {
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

    static void updateAll() {
    }

    static void updateCamera(int mode) {
    }

    static void updateView() {
    }

    static void renderAll() {
    }

    void init(int[] record) {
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

    void moveTo(int x, int y, int bound) {
    }
}
