import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Constants, Runnable {
    public static Sprite2 currentBattleZone;
    private static int stateCode;
    public static int frameCounter;
    private static boolean cursorMoved;
    public static int gameState;
    public static int nextScreen;
    private static String statusText;
    private static int[] cursorX;
    public static final int[] levelCodes;
    private static boolean hintShown;
    private static boolean canContinue;
    private static int effectCounter;
    private static short[] shortTable;
    private static boolean[] boolFlags;
    private static byte[] byteBuffer;
    private static byte[] secondaryBuffer;
    private static Sprite2[] layers;
    private static int cinematicIndex;
    private static Sprite2 pendingObject;
    static int cameraLagTimer;
    private long startTime;
    public static int cameraX;
    private static int lastSound;
    private static int dialogTarget;
    static int specialParam;
    static int bitValue;
    private static int[][] stringTable2;
    private short[] ditherData;
    private static boolean gameOver;
    private static boolean hasSave;
    private static int globalSetting;
    private static byte gameMode;
    public static int currentBattleZoneId;
    public static int cameraY;
    public static boolean scrollUnlocked;
    public static int cameraY2;
    public static Sprite[] uiSprites;
    private static Engine animator;
    public static boolean isFlipped;
    public static boolean focused;
    public static boolean exitRequested;
    public static boolean refreshRequested;
    public static boolean inputDisabled;
    public static Sprite2 webDrawTarget;
    public static int savedLevel;
    private static String messageText;
    private static int dialogTimer;
    public static int alphaLevel;
    private static int defaultLevel;
    public static Sprite2 selectedObject;
    private static boolean dialogSkipped;
    public static int attachedGroundId;
    static boolean cinematicBlocked;
    static int rightX;
    static int rightOffset;
    public static int currentScreen;
    public static int displayMode;
    public static int currentLevel;
    public static Sprite2 hero;
    public static Sprite2 player;
    public static int savedPlayerX;
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] saveData;
    private static boolean conditionFlag;
    private static boolean conditionMode;
    private static int conditionValue1;
    private static int conditionValue2;
    private static Engine effectWidget;
    private static int dialogCursor;
    private static int dialogStartX;
    public static String dialogText;
    private static short[] dialogMetrics;
    public static short[] dialogGlyphs;
    private static int dialogFont;
    private static int dialogLines;
    static int battleZoneCount;
    private static int transitionDuration;
    private static int pendingEffect;
    static int sceneIndex;
    public static Engine gameWidget;
    private static int[] pairParams;
    private static boolean bonusActive;
    private static boolean objectsLoaded;
    private static int bonusStage;
    static int fadeRateSetting;
    static int tickCount;

    // Runs one scripted event: cinematics, conditions, dialogs, battlezones, grounds and the like.
    static void dispatchEvent(int param2, int param1, int param3, int param4, int param5) {
        // param2 is the event code; param1, param3, param4 and param5 are its arguments in that
        // order.
        switch (param2) {
            // start sprite animations
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                // The event code is passed on as the second argument.
                updateSprite(param1, param2, -1, -1);
                break;
            // Start Cinematic
            case 100:
                cinematicBlocked = false;
                // Mode 0 with param4 > 0 both stores param4 as cinematicIndex and makes the
                // cinematic skippable. Modes 3 to 999 and negative modes do nothing.
                if (param1 == 0) {
                    new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(param3);
                    if (param4 > 0) {
                        cinematicIndex = param4;
                    }
                    startCinematic(param3, param4 > 0);
                    chooseMenuTarget(true);
                    return;
                }
                if (param1 == 1) {
                    new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ").append(param3);
                    startBackgroundCinematic(param3, false);
                    return;
                }
                if (param1 == 2) {
                    new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ").append(param3);
                    startBackgroundCinematic(param3, true);
                    return;
                }
                // Modes from 1000 up are skippable, and the index comes from the low three digits,
                // e.g. 1007 gives cinematicIndex 7.
                if (param1 >= 1000) {
                    new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ").append(param3);
                    cinematicIndex = param1 % 1000;
                    startCinematic(param3, true);
                    chooseMenuTarget(true);
                    return;
                }
                break;
            // Stop Cinematic
            case 101:
                new StringBuffer().append("Hey Stop Cinematic ID ").append(param1).append(" cmd ").append(param3);
                setCinematicTrackState(param1, param3);
                return;
            // Stop Cinematic when its finished running
            case 102:
                new StringBuffer().append("Stop Cinematic when its finished running ID ").append(param1);
                resumeCinematicTrack(param1);
                return;
            // init condition mode
            case 103:
                new StringBuffer().append("INIT CONDITION MODE ").append(param1);
                switch (param1) {
                    // AND chains start true and OR chains start false, so each chain's first
                    // comparison decides the result by itself.
                    case 0:
                        conditionFlag = true;
                        conditionMode = false; //AND
                        return;
                    case 1:
                        conditionFlag = false;
                        conditionMode = true; //OR
                        return;
                    default:
                        return;
                }
            // Set condition Value 1
            case 104:
                // Any value below 2, including negatives, is stored as given.
                if (param1 < 2) {
                    new StringBuffer().append("Set false/true Condition Value 1 = ").append(param1);
                    conditionValue1 = param1;
                    return;
                }
                if (param1 == 2) {
                    new StringBuffer().append("Set variable Condition Value 1 = ").append(param3);
                    conditionValue1 = param3;
                    return;
                }
                if (param1 == 3) {
                    // Copies the current condition result into the value as 0 or 1, so earlier
                    // results can feed a later comparison.
                    if (conditionFlag) {
                        conditionValue1 = 1;
                        return;
                    }
                    conditionValue1 = 0;
                    return;
                }
                if (param1 == 4) {
                    new StringBuffer().append(param3).append(" Set data Condition Value 1 = ").append(saveData[param3]);
                    // saveData holds signed bytes, so stored values above 127 read back negative.
                    conditionValue1 = saveData[param3];
                    return;
                }
                if (param1 == 5) {
                    new StringBuffer().append("Set temp Condition Value 1 = ").append(((int[]) null)[param3]);
                    conditionValue1 = ((int[]) null)[param3];
                    return;
                }
                if (param1 > 5) {
                    return;
                }
                break;
            // Set condition Value 2
            case 105:
                if (param1 < 2) {
                    new StringBuffer().append("Set false/true Condition Value 2 = ").append(param1);
                    conditionValue2 = param1;
                    return;
                }
                if (param1 == 2) {
                    new StringBuffer().append("Set variable Condition Value 2 = ").append(param3);
                    conditionValue2 = param3;
                    return;
                }
                if (param1 == 3) {
                    if (conditionFlag) {
                        conditionValue2 = 1;
                        return;
                    }
                    conditionValue2 = 0;
                    return;
                }
                if (param1 == 4) {
                    new StringBuffer().append("Set data Condition Value 2 = ").append(saveData[param3]);
                    conditionValue2 = saveData[param3];
                    return;
                }
                if (param1 == 5) {
                    new StringBuffer().append("Set temp Condition Value 2 = ").append(((int[]) null)[param3]);
                    conditionValue2 = ((int[]) null)[param3];
                    return;
                }
                if (param1 > 5) {
                    return;
                }
                break;
            // Set condition Type
            case 106:
                switch (param1) {
                    case 0: //EQUALS
                        // OR mode only ever raises the flag, so one true comparison makes the
                        // whole chain true. AND mode clears it on the first failed comparison and
                        // never raises it again. For example, AND with 3 == 3 then 3 < 2 ends
                        // false.
                        if (conditionMode)  //OR
                        {
                            if (conditionValue1 == conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 == conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    case 1: //NOT_EQUALS
                        if (conditionMode) {
                            if (conditionValue1 != conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 != conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    case 2: //LESS_THAN
                        if (conditionMode) {
                            if (conditionValue1 < conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 < conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    case 3: // GREATER_THAN
                        if (conditionMode) {
                            if (conditionValue1 > conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 > conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    case 4: // GREATER_OR_EQUAL
                        if (conditionMode) {
                            if (conditionValue1 >= conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 >= conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    case 5: // LESS_OR_EQUAL
                        if (conditionMode) {
                            if (conditionValue1 <= conditionValue2) {
                                conditionFlag = true;
                            }
                        } else if (conditionValue1 <= conditionValue2 && conditionFlag) {
                            conditionFlag = true;
                        } else {
                            conditionFlag = false;
                        }
                        break;
                    default:
                        break;
                }
                new StringBuffer().append("New Condition Result = ").append(conditionFlag);
                return;
            // start a cinematic if the condition is true
            case 107:
                if (conditionFlag) {
                    // Unlike event 100, mode 0 here is never skippable and does not call
                    // chooseMenuTarget.
                    if (param1 == 0) {
                        new StringBuffer().append("Conditions Regular Cinematic Id = ").append(param3);
                        startCinematic(param3, false);
                        return;
                    }
                    if (param1 == 1) {
                        new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(param3);
                        startBackgroundCinematic(param3, false);
                        return;
                    }
                    if (param1 == 2) {
                        new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(param3);
                        startBackgroundCinematic(param3, true);
                        return;
                    }
                    if (param1 >= 1000) {
                        new StringBuffer().append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(param3);
                        cinematicIndex = param1 % 1000;
                        startCinematic(param3, true);
                        return;
                    }
                }
                break;
            // run an event if the condition is true
            case 108:
                if (conditionFlag) {
                    // The nested event is shifted one slot: param1 becomes its code, param3,
                    // param4 and param5 become its param1, param3 and param4, and its param5 is
                    // -1.
                    dispatchEvent(param1, param3, param4, param5, -1);
                    return;
                }
                break;
            // start a cinematic if the condition is false
            case 109:
                if (!conditionFlag) {
                    if (param1 == 0) {
                        new StringBuffer().append("Conditions Regular Cinematic Id = ").append(param3);
                        startCinematic(param3, false);
                        return;
                    }
                    if (param1 == 1) {
                        new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(param3);
                        startBackgroundCinematic(param3, false);
                        return;
                    }
                    if (param1 == 2) {
                        new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(param3);
                        startBackgroundCinematic(param3, true);
                        return;
                    }
                    if (param1 >= 1000) {
                        new StringBuffer().append("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(param3);
                        cinematicIndex = param1 % 1000;
                        startCinematic(param3, true);
                        return;
                    }
                }
                break;
            // run an event if the condition is false
            case 110:
                if (!conditionFlag) {
                    // Uses the same argument shift as event 108.
                    dispatchEvent(param1, param3, param4, param5, -1);
                    return;
                }
                break;
            // Start Dialog Event
            case 111: {
                new StringBuffer().append("================EVENT_DIALOG=====================: ").append(param1);
                getString(101 + param1 % 1000);
                dialogSkipped = false;
                dialogTimer = 0;
                // Text ids are offset by 101, using only the low three digits: param1 1005 gives
                // text 106.
                String text = getString(101 + param1 % 1000);
                int target = param3;
                dialogText = text;
                dialogFont = 3;
                dialogTarget = target;
                // The glyphs must be laid out at width 122 before wrapText runs. dialogStartX is
                // read only after wrapText has filled dialogMetrics.
                dialogGlyphs = uiSprites[3].layoutText(dialogText, 122);
                wrapText(dialogText, dialogGlyphs, dialogMetrics, dialogFont);
                dialogStartX = dialogMetrics[0];
                dialogCursor = 0;
                dialogLines = 1;
                effectWidget.setAnimation(28, -1);
                effectWidget.setOverlay(117, 7);
                cursorMoved = true;
                // The screen switch comes last, once every dialog field is set.
                setScreen(1);
                return;
            }
            case 112:
                return;
            // center the view on an object
            case 113: {
                Sprite2 object;
                if (Sprite2.findById(param1) != null && (object = Sprite2.findById(param1)) != null) {
                    // Positions are 8.8 fixed point. The view is set so the object sits
                    // mid-screen, e.g. object x 200 on a 176-wide screen gives view x 112.
                    int spideyScreenX = fromFixed(object.posX);
                    int spideyScreenY = fromFixed(object.posY);
                    Engine.setViewPosition(1, spideyScreenX - (screenWidth / 2), spideyScreenY - (screenHeight / 2));
                    // hero takes the view origin read back from the engine, shifted back into 8.8
                    // fixed point.
                    hero.posX = Engine.getViewX(1) << 8;
                    hero.posY = Engine.getViewY(1) << 8;
                    pendingObject = null;
                }
                return;
            }
            case 116:
                playSound(param1, param3, false);
                return;
            // assign a text to an object
            case 118: {
                Sprite2 object2;
                if (Sprite2.findById(param3) != null && (object2 = Sprite2.findById(param3)) != null) {
                    // Uses the same text-id mapping as the dialog event: 101 plus param1 % 1000.
                    object2.textId = 101 + param1 % 1000;
                    object2.textParam = param4;
                }
                return;
            }
            // change a temp value
            case 119:
                if (param1 < 2) {
                    new StringBuffer().append("Set false/true TEMP Value  = ").append(param1);
                    ((int[]) null)[param4] = (byte) param1;
                    return;
                }
                if (param1 == 2) {
                    new StringBuffer().append("Set variable TEMP").append(param4).append("Value  = ").append(param3);
                    ((int[]) null)[param4] = (byte) param3;
                    return;
                }
                if (param1 == 3) {
                    if (conditionFlag) {
                        ((int[]) null)[param4] = 1;
                        return;
                    }
                    ((int[]) null)[param4] = 0;
                    return;
                }
                if (param1 == 4) {
                    new StringBuffer().append("Set TEMP data TEMP Value = ").append(((int[]) null)[param3]);
                    ((int[]) null)[param4] = (byte) ((int[]) null)[param3];
                    return;
                }
                if (param1 == 5) {
                    new StringBuffer().append("Set TEMP data temp value = ").append(((int[]) null)[param3]);
                    ((int[]) null)[param4] = (byte) ((int[]) null)[param3];
                    return;
                }
                break;
            // Battlezones (remove if required)
            case 120: {
                new StringBuffer().append("Remove battlezone ").append(currentBattleZoneId);
                Sprite2 bz;

                if ((bz = currentBattleZone) != null) {
                    // Both -1 and 65535 in params[0] count as no cinematic. Otherwise params[1] is
                    // passed as the event-100 mode and params[0] as the cinematic id.
                    if (bz.params[0] != -1 && bz.params[0] != 65535) {
                        dispatchEvent(100, bz.params[1], bz.params[0], -1, -1);
                    }
                    bz.remove();
                }

                // The current battlezone state is cleared even when no zone was set.
                currentBattleZoneId = -1;
                currentBattleZone = null;
                Sprite2.battleCounter = 0;

                return;
            }
            // make a screen transition
            case 121:
                new StringBuffer().append("CALLING TRANSITION: ").append(param1);
                new StringBuffer().append("CALLING TRANSITION TIMER: ").append(param3);
                pendingEffect = param1;
                // A negative param3 keeps the previous duration. The counter restarts from the
                // duration either way.
                if (param3 >= 0) {
                    transitionDuration = param3;
                }
                effectCounter = transitionDuration;
                return;
            case 122:
                // Move sprite to x,y coords
                Sprite2.moveTo(param1, param3 << 8, param4 << 8);
                return;
            case 123:
                Sprite2.wingGround = param1;
                return;
            case 124:
                if (Sprite2.findById(param1) == null) {
                    return;
                }
                Sprite2.findById(param1).setState(1);
                return;
            // Change an object's attached ground
            case 125: {
                new StringBuffer().append("Setting ground, ").append(param1).append(" ").append(param3);
                if (Sprite2.findById(param1) == null || Sprite2.findById(param3) == null) {
                    return;
                }
                Sprite2 actor = Sprite2.findById(param1);
                Sprite2 newGround = Sprite2.findById(param3);
                Sprite2 oldGround;
                if (actor.groundId == 0) {
                    oldGround = newGround;
                } else {
                    oldGround = Sprite2.findById(actor.groundId);
                }
                int oldGroundY = oldGround.coords[1];
                int dy = newGround.coords[1] - oldGroundY;    // delta from oldY -> newY
                int newY = actor.posY - oldGroundY; // how far up from ground actor is
                int targetY = newGround.coords[1] + newY;
                // diff always works out equal to dy, because targetY is newGround.coords[1] + posY
                // - oldGroundY.
                int diff = targetY - actor.posY;
                actor.groundId = newGround.id;
                // For type 5 variant 84, a downward move adds to height, while an upward move
                // replaces height with the move distance. It also changes the companion's height
                // by the same amount below; every other actor shifts height by dy.
                if (actor.objectType == 5 && actor.variant == 84) {
                    new StringBuffer().append(newGround.id).append(" Set Y = ").append(targetY >> 8).append(" Height = ").append(diff >> 8);
                    actor.posY += dy;
                    if (diff < 0) {
                        actor.height += diff;
                    } else {
                        actor.height = diff;
                    }
                } else {
                    actor.posY += dy;
                    actor.height += dy;
                }
                if (actor.objectType == 5 && actor.variant == 84) {
                    Sprite2.companion.height += diff;
                }
                new StringBuffer().append("Y = ").append(actor.posY >> 8).append("  Min : ").append(newGround.params[1] >> 8).append("  max: ").append(newGround.params[2] >> 8);

                // A limit of 0 in params[1] or params[2] means no bound. The comparison is done on
                // the 8.8 fixed-point values, after the shift above.
                if (newGround.params[1] != 0 && actor.posY < newGround.params[1]) {
                    new StringBuffer().append("Spidermans Y is too low! (Y = ").append(actor.posY).append("   Min : ").append(newGround.params[1]);
                    actor.posY = newGround.params[1];

                }

                if (newGround.params[2] != 0 && actor.posY > newGround.params[2]) {
                    new StringBuffer().append("Spidermans Y is too high! (Y = ").append(actor.posY).append("   Max : ").append(newGround.params[2]);
                    actor.posY = newGround.params[2];

                }
                // currentGround changes even when the actor is not the player.
                Sprite2.currentGround = newGround;
                return;
            }
            case 126: {
                Sprite2 obj;
                // Only type 4 objects take the value in params[13].
                if ((obj = Sprite2.findById(param1)).objectType != 4) {
                    return;
                }
                obj.params[13] = param3;
                return;
            }
            // Kick off bonusround
            case 127:
                // Bonus rounds accept only ids 0 to 9; anything else is ignored.
                if (param1 < 0 || param1 > 9) {
                    return;
                }
                bonusActive = true;
                objectsLoaded = false;
                pairParams[0] = param1;
                pairParams[1] = param3;
                lastSound = -1;
                // The widget is created once and reused by later bonus rounds.
                if (gameWidget == null) {
                    gameWidget = new Engine(Sprite2.images[43], 64, 55);
                }
                gameWidget.setAnimation(10, -1);
                player.bonusMode = true;
                bonusStage = 0x02;
                return;
            // end bonus round, 1st event is running when bonus round is complete, 2nd is running when it's failed.
            case 128:
                player.bonusMode = false;
                bonusActive = false;
                if (currentScreen == 2) {
                    endCinematic();
                    resetView();
                }
                // objectsLoaded picks the success cinematic (param1) or the failure one (param3);
                // both run as regular mode-0 cinematics. Only the failure path clears bit 0x4000
                // on bonusTarget.
                if (objectsLoaded) {
                    dispatchEvent(100, 0, param1, -1, -1);
                    objectsLoaded = false;
                    player.triggerAction(1, true);
                } else {
                    dispatchEvent(100, 0, param3, -1, -1);
                    Sprite2.bonusTarget.flags &= ~0x4000;
                }
                // bonusTarget is released on both outcomes.
                Sprite2.bonusTarget = null;
                return;
            // put the player on a ground
            case 129: {
                new StringBuffer().append("Setting ground, ").append(param1);
                if (Sprite2.findById(param1) == null) {
                    return;
                }
                Sprite2 newGr = Sprite2.findById(param1);
                player.height = 0;
                Sprite2.currentGround = newGr;
                player.groundId = newGr.id;
                return;
            }
            // FLIP LEVEL VERTICALLY
            case 130:
                isFlipped = !isFlipped;
                // Height is folded into posY before the flip, so the player keeps its on-screen
                // spot.
                player.posY -= player.height;
                player.refreshPosition();
                Sprite2.flipState = 2;
                return;
            // TOGGLE PLAYER CONTROL
            case 131:
                // The toggled value is tested after assignment, so true means control was just
                // taken away.
                if (focused = !focused) {
                    player.forceState(101);
                } else {
                    player.height = 0;
                    player.setState(0);
                }
                return;
            // TOGGLE WEBDRAW
            case 132:
                exitRequested = !exitRequested;
                // param3 == 1 forces web drawing off, whatever the previous state.
                if (param3 == 1) {
                    exitRequested = false;
                }
                if (exitRequested) {
                    webDrawTarget = Sprite2.findById(param1);
                } else {
                    webDrawTarget = null;
                }
                // The sound plays whether web drawing was turned on or off.
                playSound(1, 25, false);
                new StringBuffer().append("EVENT EVENT.TOGGLE_WEBDRAW: webDrawBoolean = ").append(exitRequested);
                return;
            case 133:
                refreshRequested = !refreshRequested;
                return;
            // alpha value, capped at 255
            case 134:
                alphaLevel = param1;
                // Only the upper bound is enforced; negative values pass through.
                if (param1 > 255) {
                    alphaLevel = 255;
                }
                return;
            case 135:
                selectedObject = Sprite2.findById(param1);
                if (selectedObject != null) {
                    setScreen(5);
                }
                return;
            // set the player's animation, clamped to the last one
            case 137:
                Sprite2.prepareAnimation();
                // Out-of-range animations clamp to the last one, e.g. limit 12 and param1 20 give
                // 11. The return position is saved unless param3 is 1.
                if (param1 >= player.limit) {
                    param1 = player.limit - 1;
                    Sprite2.returnPending = true;
                    if (param3 != 1) {
                        Sprite2.savedX = player.posX;
                        Sprite2.savedY = player.posY;
                        Sprite2.savedGround = Sprite2.currentGround;
                    }
                }
                // param3 4 restarts via setAnimation; any other value goes through
                // changeAnimation. Only param3 1 sets holdTimer.
                if (param3 == 4) {
                    player.setAnimation(param1, 0, 0, true);
                } else {
                    player.changeAnimation(param1);
                }
                if (param3 == 1) {
                    player.holdTimer = 200;
                }
                player.stateTimer = 500;
                return;
            case 139:
                // A repeated lock or unlock returns early, so rightX keeps its value.
                if (param1 == 0 && scrollUnlocked || !scrollUnlocked && param1 == 1) {
                    return;
                }
                if (param1 == 0) {
                    scrollUnlocked = true;
                } else if (param1 == 1) {
                    scrollUnlocked = false;
                    new StringBuffer().append("Setting rightX : ").append(rightX >> 8).append("  spideyX = ").append(player.posX >> 8);
                }
                // Any param1 other than 0 or 1 still resets rightX without changing the lock.
                rightOffset = 0;
                // rightX is the layer width in 8.8 fixed point with 8-pixel columns, e.g. 40
                // columns give 320 px, which is 81920.
                rightX = Engine.getColumnCount(1) << 3 << 8;
                return;
            case 140:
                // inputDisabled is set on every call; both outcomes then do nothing more.
                if (!(inputDisabled = param1 == 1)) {
                    return;
                }
                break;
            case 141:
                if (param1 != 1) {
                    return;
                }
                break;
            // remove an enemy
            case 142: {
                Sprite2 enemy;
                if ((enemy = Sprite2.findById(param1)) != null) {
                    new StringBuffer().append("removing ").append(enemy);
                    // The enemy is marked with type -1 instead of being removed here.
                    enemy.objectType = -1;
                    return;
                }
                new StringBuffer().append("Enemy : ").append(param1).append(" does not exist. But..at least the game didnt crash, right?");
                return;
            }
            case 143:
                player.height = 0;
                return;
            // restore input
            case 145:
                // Only param1 0 restores input, and it also clears refreshRequested.
                if (param1 != 0) {
                    return;
                }
                inputDisabled = false;
                refreshRequested = false;
                return;
            case 146:
                return;
            case 147:
                return;
            // disable/enable a ground marker
            case 148: {
                new StringBuffer().append("Disable/enable ground: param2: ").append(param1).append(" pram3:").append(param3);
                Sprite2 marker;
                // Only ground markers (type 19) are changed. param3 0 disables the marker and any
                // other value enables it.
                if ((marker = Sprite2.findById(param1)) != null && marker.objectType == 19) {
                    new StringBuffer().append("ground : ").append(marker.id).append(" disabled? ").append(param3 == 0);
                    marker.disabled = param3 == 0;
                } else {
                    new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(param1).append(" is null or not a ground marker object");
                }
                return;
            }
            // End game / fade screen
            case 149:
                int[] arrayofDfx = new int[4];
                Sprite2.fadeRate = fadeRateSetting;
                // A fade rate outside 40 to 80 falls back to 60.
                if (Sprite2.fadeRate < 40 || Sprite2.fadeRate > 80) {
                    Sprite2.fadeRate = 60;
                }
                arrayofDfx[0] = -11;
                arrayofDfx[1] = 0;
                arrayofDfx[2] = 0;
                arrayofDfx[3] = 0;
                Sprite2.applyEffect(arrayofDfx);
                setScreen(6);
                return;
            // go to next level
            case 150:
                // This event just forwards to the level-load event with the same arguments.
                dispatchEvent(114, param1, param3, -1, -1);
                return;
            // load a level
            case 114:
                new StringBuffer().append("Load next level called ").append(param1);
                new StringBuffer().append(" GetLevelIndex(param2) : ").append(indexOfId(param1)).append(" gameRMSData[RMS.LAST_LEVEL] ").append(saveData[7]);
                defaultLevel = savedLevel;
                cursorX[0] = 0;

                animator.setAnimation(10, 1);
                // Leaving the level stored in levelCodes[6] ends the game. Otherwise gameOver goes
                // to screen 8, and a normal exit saves the next level's index.
                if (currentLevel == levelCodes[6]) {
                    gameState = 2;
                    if (Feature.isEnabled()) {
                        nextScreen = 28;
                    }
                    hasSave = true;
                    gameMode = 1;
                } else {
                    if (gameOver) {
                        gameState = 2;
                        nextScreen = 8;
                    } else {
                        gameState = 3;
                        // saveData[7] is written first, then currentLevel is read back from it, so
                        // both hold the level index as a signed byte.
                        saveData[7] = (byte) indexOfId(param1);
                        currentLevel = saveData[7];
                        nextScreen = 15;
                    }
                }
                setAzimuth(20);
                return;
            case 151: {
                Sprite2 target;
                if ((target = Sprite2.findById(param1)) == null || target.objectType != 8) {
                    return;
                }
                target.activate();
                return;
            }
            case 152:
                Sprite2.level += 1;
                new StringBuffer().append("Level = ").append(Sprite2.level);
                return;
            case 153:
                globalSetting = param1;
                return;
            case 154:
                player.tooltipState = param1;
                return;
            // show or hide an object's shadow
            case 155: {
                Sprite2 shadowOwner;
                if ((shadowOwner = Sprite2.findById(param1)) != null) {
                    shadowOwner.hideShadow = param3 == 0;
                    new StringBuffer().append("Hide Shadow = ").append(shadowOwner.hideShadow);
                }
                return;
            }
            // make a drone leave
            case 156: {
                Sprite2 drone;
                // Only drones (type 31) with limit above 0 are sent to state 125.
                if ((drone = Sprite2.findById(param1)) == null || drone.objectType != 31 || drone.limit <= 0) {
                    new StringBuffer().append("Object ").append(param1).append(" is null or not a drone!");
                    return;
                }

                new StringBuffer().append("Setting ").append(param1).append(" to leave");
                drone.setState(125);
                return;
            }
            case 157:
                // param3 is read only when the web ride is switched on.
                if (param1 == 1) {
                    Sprite2.webRide = true;
                    Sprite2.webRideTarget = param3;
                } else {
                    Sprite2.webRide = false;
                }
                return;
            // destroy a battlezone
            case 158:
                // Only type 3 objects count as battlezones here.
                if (Sprite2.findByIdAndType(param1, 3) != null) {
                    Sprite2.findByIdAndType(param1, 3).remove();
                } else {
                    new StringBuffer().append(param1).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
                }
                return;
            default:
                break;
        }
    }
}
