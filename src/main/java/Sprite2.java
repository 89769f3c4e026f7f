/**
 * A level object: the player, the camera object, grounds, battlezones and the other actors.
 * An object comes from a record of 16-bit words: type, id, x, y (pixels), the number of
 * parameters, then the parameters. An object's sprite is the object sprite of its type.
 * Types and their parameters: 1 the player (most hp, most mp), 2 a character (speaks the text
 * that event 118 gives it when the player comes near), 3 a battlezone (cinematic id, event 100
 * mode, width, height; x and y are its top left), 6 an enemy (hp), 7 an item, 9 a save point,
 * 10 a camera blocker (width, height), 19 a ground. Other objects are actors (x, y at the feet).
 */
final class Sprite2 {
    /** The player's object type. */
    static final int PLAYER = 1;
    static final int CHARACTER = 2;
    static final int ZONE = 3;
    static final int ENEMY = 6;
    static final int ITEM = 7;
    static final int SAVE_POINT = 9;
    static final int BLOCKER = 10;
    /** The lists that objects join: actors (with speech bubbles), other objects, camera blockers. */
    static final int ACTORS = 1;
    static final int OBJECTS = 4;
    static final int BLOCKERS = 6;
    /** The action code that updateControls gives the fire key. */
    static final int FIRE = 1;
    /**
     * The masks are tested with ==, so every bit of one must be held, not just one of them.
     */
    private static final int JUMP_KEYS = 1028;
    /** The action codes of GameCanvas.isActionKey for left and right. */
    private static final int LEFT_KEYS = 4112;
    private static final int RIGHT_KEYS = 8256;
    /** How far the player walks in a step: 2 pixels, in 8.8 fixed point. */
    private static final int WALK = 2 << 8;
    /** A jump's first speed, the pull of gravity on it and a fall's speed, a step each (8.8). */
    private static final int JUMP = -7 << 8;
    private static final int GRAVITY = 1 << 8;
    private static final int FALL = 4 << 8;
    /** The player's states, which are also its animations; state 12 marks a used save point. */
    private static final int STAND = 0;
    private static final int WALKING = 1;
    private static final int JUMPING = 2;
    private static final int ATTACK = 3;
    private static final int DEAD = 5;
    private static final int SAVED = 12;
    /** Steps between two blows, the reach of a blow (px), its damage, and the hurt of a touch. */
    private static final int ATTACK_STEPS = 4;
    private static final int REACH = 24;
    private static final int DAMAGE = 10;
    private static final int TOUCH_DAMAGE = 2;
    /** The time of one world step (ms): GameCanvas's tick. */
    private static final int STEP_TIME = 66;
    /** How long a combo and a speech bubble show (ms); how near a character speaks (px). */
    private static final int COMBO_TIME = 1000;
    private static final int BUBBLE_TIME = 2000;
    private static final int SPEAK_DISTANCE = 24;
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
    static Sprite[] charSprites = new Sprite[4];
    static Sprite[] spriteCache = new Sprite[46];
    /**
     * Indexed by list number: ACTORS, OBJECTS and BLOCKERS use slots 1, 4 and 6.
     */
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

    /** Makes the object of a level record and puts it on the list of its type. */
    static Sprite2 create(int[] record) {
        Sprite2 object = new Sprite2();
        object.init(record);
        register(object, object.objectType == PLAYER || object.objectType == CHARACTER || object.objectType == ENEMY ? ACTORS
                : object.objectType == BLOCKER ? BLOCKERS : OBJECTS);
        return object;
    }

    /** Puts an object at the end of a list. */
    static void register(Sprite2 object, int list) {
        // Cleared, so an object put on a new list doesn't drag its old followers along.
        object.next = null;
        if (layers[list] == null) {
            layers[list] = object;
        } else {
            Sprite2 last = layers[list];
            // Appends at the tail, so a list keeps the order of creation, which is the order of
            // update and drawing.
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
                Sprite sprite = object.objectType == PLAYER ? charSprites[0]
                        : object.spriteId >= 0 && object.spriteId < spriteCache.length ? spriteCache[object.spriteId] : null;
                object.anim = sprite == null ? null : new Engine(sprite, 0, 0);
                if (object.objectType == PLAYER && sprite != null) {
                    // the player's animations: event 137 keeps within them
                    object.limit = sprite.animations.length;
                }
            }
        }
    }

    /**
     * Starts every object's first animation, looping, lets the camera follow the player, and
     * makes the in-game dialog's animation player (the portraits' sprite).
     */
    static void initAll() {
        GameCanvas.cameraEnabled = true;
        GameCanvas.effectWidget = new Engine(GameCanvas.uiSprites[4], 117, 7);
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
        spriteCache[index] = GameCanvas.loadSprite(index, 1, true, true);
    }

    /** Character sprite index, entry index of the character pack that is open. */
    static void loadCharSprite(int index) {
        charSprites[index] = GameCanvas.loadSprite(index, 1, true, true);
    }

    static void unloadSprites() {
        for (int i = 0; i < spriteCache.length; i++) {
            spriteCache[i] = null;
        }
        for (int i = 0; i < charSprites.length; i++) {
            charSprites[i] = null;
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

    /** No type besides those that startTrack names is linked to a cinematic track. */
    static boolean isLinkableType(int type) {
        return false;
    }

    /** Event 122: puts the object with an id at (x, y), 8.8. */
    static void moveById(int id, int x, int y) {
        Sprite2 object = findById(id);
        if (object != null) {
            object.posX = x;
            object.posY = y;
            object.syncPosition();
        }
    }

    /** Before event 137 changes the player's animation: a pending return puts it back where it was. */
    static void prepareAnimation() {
        if (returnPending) {
            returnPending = false;
            GameCanvas.player.posX = savedX;
            GameCanvas.player.posY = savedY;
            currentGround = savedGround;
            GameCanvas.player.syncPosition();
        }
    }

    /** The screen effect of event 149; the fade draws nothing here, the game stays on its screen. */
    static void applyEffect(int[] effect) {
    }

    /**
     * Steps every object once per world step (GameCanvas's 66 ms tick: the frame in which its
     * accumulator wrapped round), then drops the objects that died or were removed.
     */
    static void updateAll() {
        // Every other frame returns here, so everything below runs once per 66 ms step, whatever
        // the frame rate.
        if (GameCanvas.tickAccumulator >= GameCanvas.frameDelta) {
            return;
        }
        if (comboTimer > 0) {
            // May go below 0; the combo and other tests only ask whether it is above 0.
            comboTimer -= STEP_TIME;
        }
        Sprite2 player = GameCanvas.player;
        if (player != null && player.bonusMode) {
            // the bonus round (event 127) is played against the object that it names: the widget
            // over that object shows the move to copy (10 or 12), and the next one once copied
            if (bonusTarget == null && (bonusTarget = target = findById(GameCanvas.pairParams[1])) != null) {
                bonusTarget.flags |= 0x1000 | 0x4000;
            }
            highlighted = bonusTarget;
            int shown = GameCanvas.gameWidget.getAnimation();
            if (GameCanvas.lastTargetAnim == shown) {
                GameCanvas.gameWidget.setAnimation(shown == 10 ? 12 : 10, -1);
            }
        }
        for (int i = 0; i < layers.length; i++) {
            for (Sprite2 object = layers[i]; object != null; object = object.next) {
                object.update();
            }
        }
        // Objects are unlinked only after every object has stepped, so no list changes while one
        // is being walked.
        for (int i = 0; i < layers.length; i++) {
            Sprite2 kept = null;
            for (Sprite2 object = layers[i]; object != null; object = object.next) {
                // Type -1 marks an enemy that strike killed. The player is never unlinked, even
                // when removed.
                if (object.objectType == -1 || object.removed && object != GameCanvas.player) {
                    if (kept == null) {
                        layers[i] = object.next;
                    } else {
                        // kept stays on the last object that remains, so several removals in a row
                        // unlink correctly.
                        kept.next = object.next;
                    }
                } else {
                    kept = object;
                }
            }
        }
    }

    /** The camera object follows the player (GameCanvas.updateCamera) unless a cinematic holds it. */
    static void updateCamera(int mode) {
        if (GameCanvas.cameraObject.state != 22) {
            GameCanvas.updateCamera();
        }
    }

    /** After the view moved: each object's place on the screen (its feet, or a zone's top left). */
    static void updateView() {
        for (int i = 0; i < layers.length; i++) {
            for (Sprite2 object = layers[i]; object != null; object = object.next) {
                // 8.8 to whole pixels, relative to the view over layer 1.
                object.screenX = (object.posX >> 8) - Engine.getViewX(1);
                object.screenY = (object.posY >> 8) - Engine.getViewY(1);
            }
        }
    }

    /** Draws the level: its tile layer, the objects, then the actors over them. */
    static void renderAll() {
        Engine.paintLayer();
        // The view positions must be worked out after the view last moved and before anything is
        // drawn. Actors are drawn last, so they are on top.
        updateView();
        render(OBJECTS);
        render(ACTORS);
    }

    private static void render(int list) {
        for (Sprite2 object = layers[list]; object != null; object = object.next) {
            // The camera object and zones are never drawn.
            if (object.anim != null && object != GameCanvas.cameraObject && object.objectType != ZONE) {
                if (!object.animStopped) {
                    // Animations move on by each frame's time, not once per world step.
                    object.anim.update(GameCanvas.frameDelta);
                }
                // Altitude lifts the drawing above the feet.
                object.anim.setPosition(object.screenX, object.screenY - (object.altitude >> 8));
                object.anim.paint();
            }
        }
    }

    void init(int[] record) {
        objectType = record[0];
        // The sprite index is the type: an object uses its type's object sprite.
        spriteId = record[0];
        id = record[1];
        // Pixels to 8.8: x 40 becomes 10240.
        posX = record[2] << 8;
        posY = record[3] << 8;
        // The record must hold 5 + record[4] words.
        params = new int[record[4]];
        System.arraycopy(record, 5, params, 0, params.length);
        coords = new int[] {posX, posY};
        aiValues = new int[30];
        if (objectType == PLAYER) {
            // the player's record gives its most hit points and second gauge
            hp = maxHp = params[0];
            mp = maxMp = params[1];
            maxPower = 100;
            // The player object made last is the one that counts.
            GameCanvas.player = this;
        } else if (objectType == ENEMY) {
            hp = maxHp = params[0];
        }
        syncPosition();
    }

    /** Command 22: a cinematic track takes the object; 23: the track lets it go. */
    void handleCommand(int command, int value) {
        if (command == 22) {
            busy = true;
        } else if (command == 23) {
            busy = false;
            removed = false;
            syncPosition();
        }
    }

    void setMode(int mode) {
        attachment = null;
    }

    void refresh() {
        syncPosition();
    }

    /** The bounds follow the position: a zone's or a blocker's rectangle, else 16 x 16 over the feet. */
    void syncPosition() {
        coords[0] = posX;
        coords[1] = posY;
        if ((objectType == ZONE || objectType == BLOCKER) && params.length >= 2) {
            bounds[0] = posX;
            bounds[1] = posY;
            // Width and height are the last two parameters: for a battlezone, params[2] and
            // params[3].
            bounds[2] = posX + (params[params.length - 2] << 8);
            bounds[3] = posY + (params[params.length - 1] << 8);
        } else {
            // At posX 100 px the box spans 92..108 px, and it rises with altitude.
            bounds[0] = posX - (8 << 8);
            bounds[1] = posY - (16 << 8) - altitude;
            bounds[2] = posX + (8 << 8);
            bounds[3] = posY - altitude;
        }
    }

    /** Takes the object off its list at the next step. */
    void remove() {
        removed = true;
    }

    /** Action 1 after a won bonus round: a bonus. */
    void triggerAction(int action, boolean on) {
        if (action == 1 && on) {
            GameCanvas.stats[2]++;
        }
    }

    void refreshPosition() {
        syncPosition();
    }

    /** A state that the player's keys can't leave (101: control taken away). */
    void forceState(int state) {
        this.state = state;
        action = state;
        inactive = true;
    }

    /** Back to a state that the keys and the world act on (0: normal). */
    void setState(int state) {
        this.state = state;
        action = state;
        inactive = false;
    }

    /** A scripted state: the object plays the animation of that number, in the given mode. */
    void setState(int state, int mode) {
        this.state = state;
        if (anim != null) {
            anim.setAnimation(state, mode);
        }
    }

    /** Restarts an animation at a frame and time; the sprite's animations start at their first. */
    void setAnimation(int anim, int frame, int time, boolean restart) {
        state = anim;
        if (this.anim != null && (restart || this.anim.getAnimation() != anim)) {
            this.anim.setAnimation(anim, -1);
        }
    }

    void changeAnimation(int anim) {
        setAnimation(anim, 0, 0, false);
    }

    /** Type 8: wakes the object. */
    void activate() {
        inactive = false;
    }

    void setDirection(int direction) {
        facing = direction;
    }

    void setSpeed(int speed) {
        velocityZ = speed;
    }

    /** Moves towards (x, y), at most bound on each axis (8.8 fixed point, as the position). */
    void moveTo(int x, int y, int bound) {
        // Each axis is clamped on its own: with bound 256 (1 px), a gap of 1000 closes by 256.
        posX += Math.max(-bound, Math.min(bound, x - posX));
        posY += Math.max(-bound, Math.min(bound, y - posY));
    }

    private boolean touches(Sprite2 other) {
        // Strict tests: boxes that only share an edge don't touch.
        return bounds[0] < other.bounds[2] && other.bounds[0] < bounds[2] && bounds[1] < other.bounds[3] && other.bounds[1] < bounds[3];
    }

    /** One step of an object; the player's is played, the others answer the player. */
    private void update() {
        Sprite2 player = GameCanvas.player;
        if (this == player) {
            play();
        } else if (player != null && this != GameCanvas.cameraObject && !removed && !disabled && !inactive) {
            // Only one battlezone holds the camera at a time.
            if (objectType == ZONE && GameCanvas.currentBattleZone == null && touches(player)) {
                // the player enters a battlezone: the camera keeps inside it until no enemy
                // stands in it, then event 120 removes it and starts its cinematic
                GameCanvas.currentBattleZone = this;
                GameCanvas.currentBattleZoneId = id;
            }
            if (objectType == ZONE && GameCanvas.currentBattleZone == this && !enemiesIn()) {
                GameCanvas.dispatchEvent(120, -1, -1, -1, -1);
            } else if (objectType == ENEMY && touches(player)) {
                // Costs 2 hp every step the enemy touches the player, about 30 hp a second.
                player.hp = Math.max(0, player.hp - TOUCH_DAMAGE);
            } else if (objectType == ITEM && touches(player)) {
                GameCanvas.stats[0]++;
                GameCanvas.score += 10;
                // Removed objects are skipped from here on, so an item counts once; it is unlinked
                // at the end of this step.
                remove();
            } else if (objectType == SAVE_POINT && state != SAVED && touches(player) && GameCanvas.savingPointId == -1) {
                // drawFrame shows the saving message and writes the checkpoint
                savePoint = new SavePoint();
                savePoint.number = player.groundId;
                GameCanvas.savingPointId = id;
                setState(SAVED, -1);
            } else if (objectType == CHARACTER && textId > 0 && Math.abs(posX - player.posX) < SPEAK_DISTANCE << 8) {
                bubbleTextId = textId;
                bubbleTime = BUBBLE_TIME;
                textId = 0;
            }
        }
    }

    private boolean enemiesIn() {
        for (Sprite2 object = layers[ACTORS]; object != null; object = object.next) {
            if (object.objectType == ENEMY && !object.removed && touches(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The player's step: walks on left and right, jumps on up, strikes on fire, stands on solid
     * tiles and falls where there is none; where nothing can pass (past the map's edge) it is
     * hurt, and when its hp runs out the retry menu comes up.
     */
    private void play() {
        // A dead player no longer steps.
        if (hp <= 0 && state == DEAD) {
            return;
        }
        int move = STAND;
        // an animation that event 137 sets plays on for stateTimer ms, holding the player still
        // for holdTimer ms
        if (holdTimer > 0) {
            holdTimer -= STEP_TIME;
        } else if (!inactive && !locked && !removed && (GameCanvas.gameplayMode == 0 || GameCanvas.gameplayMode == 5)) {
            int x = posX;
            // Left wins when both are held.
            if ((controls & LEFT_KEYS) == LEFT_KEYS) {
                facing = 0;
                x = Math.max(0, posX - WALK);
            } else if ((controls & RIGHT_KEYS) == RIGHT_KEYS) {
                facing = 1;
                // << 3 takes 8 px tiles: a 40-column map stops the player at 320 px.
                x = Math.min(Engine.getMapWidth(1) << 3 << 8, posX + WALK);
            }
            // The tile 8 px ahead in the facing direction, 8 px above the feet, must not be solid.
            if (x != posX && !GameCanvas.isSolid((x >> 8) + (facing == 1 ? 8 : -8), (posY >> 8) - 8)) {
                posX = x;
                move = WALKING;
            }
            // A jump starts only from the ground and at rest.
            if ((controls & JUMP_KEYS) == JUMP_KEYS && altitude == 0 && velocityZ == 0) {
                velocityZ = JUMP;
            }
            if (actionTimer > 0) {
                actionTimer--;
            } else if ((controls & FIRE) != 0) {
                // With fire held, blows land every 5 steps: the timer runs 4 to 0 before the next
                // one.
                actionTimer = ATTACK_STEPS;
                // blows alternate between the two strikes, animations 3 and 4
                actionIndex = actionIndex == ATTACK ? ATTACK + 1 : ATTACK;
                strike();
            }
        }
        if (altitude > 0 || velocityZ != 0) {
            // a jump: up off the ground and back down onto it
            altitude = Math.max(0, altitude - velocityZ);
            velocityZ = altitude == 0 ? 0 : velocityZ + GRAVITY;
            move = JUMPING;
        } else if (!GameCanvas.isSolid(posX >> 8, posY >> 8)) {
            posY += FALL;
            if (GameCanvas.isSolid(posX >> 8, posY >> 8)) {
                // Lands on the top of the tile sunk into: feet at 41 px snap to 40.
                posY = (posY >> 8) / 8 * 8 << 8;
            }
            move = JUMPING;
        }
        if (!GameCanvas.isPassable(posX >> 8, posY >> 8)) {
            // 10 hp every step the feet stand where nothing can pass.
            hp = Math.max(0, hp - DAMAGE);
        }
        if (actionTimer > ATTACK_STEPS / 2) {
            // The strike animation shows for the two steps after a blow, while the timer reads 4
            // and 3.
            move = actionIndex;
        }
        syncPosition();
        if (hp <= 0) {
            // Plays the death animation once and holds it; play() does nothing more after this.
            setState(DEAD, 1);
            GameCanvas.queueState(21);
        } else if (stateTimer > 0) {
            stateTimer -= STEP_TIME;
        } else if (anim != null && anim.getAnimation() != move) {
            setState(move, -1);
        }
    }

    /** A blow at the enemies within reach in front: each loses hp, and one that has none left dies. */
    private void strike() {
        // The reach box runs 24 px out from the feet on the facing side.
        int from = facing == 1 ? posX : posX - (REACH << 8);
        for (Sprite2 object = layers[ACTORS]; object != null; object = object.next) {
            if (object.objectType == ENEMY && object.bounds[2] > from && object.bounds[0] < from + (REACH << 8)
                    && Math.abs(object.posY - posY) < 16 << 8) {
                object.hp -= DAMAGE;
                // A hit within 1 s of the last one adds to the combo; otherwise the count starts
                // at 1.
                comboCount = comboTimer > 0 ? comboCount + 1 : 1;
                comboTimer = COMBO_TIME;
                // Grows by the damage dealt and stops at maxPower.
                power = Math.min(maxPower, power + DAMAGE);
                if (object.hp <= 0) {
                    // Type -1 makes updateAll unlink the enemy at the end of this step.
                    object.objectType = -1;
                    battleCounter++;
                    GameCanvas.score += 10;
                }
            }
        }
    }
}
