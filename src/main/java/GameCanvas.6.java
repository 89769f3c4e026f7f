import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Constants, Runnable {

    private static int[] cursorX;

    private static boolean actionPending;
    private static int cinematicCount2;
    private static byte[] scriptData;
    private static boolean[] boolFlags;
    private static int[] frameCounter2;
    /**
     * Kind of each track, as used below: 1 camera, 2 cinematic object, 3 sprite.
     */
    private static byte[] byteBuffer;
    /**
     * Per-track bits: bit 0 enables per-frame interpolation, and bit 1 makes a finished background
     * track restart.
     */
    private static byte[] trackFlags;
    private static int[] resumeOffset;
    /**
     * Offset of each track's next block in scriptData, or -1 once the track is finished.
     */
    private static int[] scriptPos;
    private static int[] scriptEnd;
    /**
     * Per-frame 8.8 step toward the next block's position. It is set when a block fires and
     * cleared when the next block has no matching move.
     */
    private static int[] deltaX;
    private static int[] deltaY;
    private static Sprite2[] layers;
    private static Sprite2[] sprites;
    /**
     * Tracks cinematicStart up to, but not including, cinematicStart + cinematicSpan are updated
     * by updateAll. Every other running track is updated by stopFinishedCinematics.
     */
    private static int cinematicSpan;
    private static int cinematicStart;
    private static Sprite2 activeLevel;
    private static Sprite2 scriptActor;
    /**
     * Set when a camera event has already called Sprite2.updateView during this frame.
     */
    private static boolean stateChanged;
    public static Sprite2 hero;
    public static int g_canv_w;
    public static int g_canv_h;
    /**
     * Gates opcode 57, which dispatches only when this is true, and opcode 59, which dispatches
     * only when it is false.
     */
    private static boolean conditionFlag;

    /**
     * Updates a single running cinematic track and all objects/actors/camera in the scene.
     * @param trackIdx = the id of the cinematic track to update
     * @return TRUE if the track had already reached the end of its script, false otherwise
     */
    private static boolean updateTrack(int trackIdx) {
        // scriptPos of -1 marks a track with no blocks left to run.
        if(scriptPos[trackIdx] == -1)
        {
            return true;
        }
        // The counter advances once per call, whether or not a block fires this frame.
        frameCounter2[trackIdx]++;


        // A block opens with a little-endian signed 16-bit frame number. The block fires only when
        // the counter equals it exactly. The counter only grows, so a block whose frame number is
        // not above the previous block's never fires, and the track never finishes.
        short frameWaitCount = (short) (((scriptData[scriptPos[trackIdx] + 1]) & 0xFF) << 8 | (scriptData[scriptPos[trackIdx]] & 0xFF));
        if (frameCounter2[trackIdx] == frameWaitCount)
        {
            int ptr = scriptPos[trackIdx] + 2;

            int evtCount = (scriptData[ptr++] & 0xFF);

            for (int a = 0; a < evtCount; a ++)
            {

                // Every case must advance ptr by exactly its argument size. The events are packed
                // with no length field, so a mismatch misreads every later event in the block. An
                // unknown opcode falls to default and consumes no arguments.
                int opCode = (scriptData[ptr++] & 0xFF);
                switch (opCode)
                {
                    case 21: //object: move to
                    {
                        new StringBuffer().append("Object Track Index ").append(trackIdx);
                        short ox = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short oy = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        new StringBuffer().append("Object SetPos ").append(trackIdx).append(", ").append(ox).append(", ")
                                .append(oy);
                        // Positions are 8.8 fixed point, so a pixel value is shifted left by 8.
                        // Example: 12 becomes 3072.
                        layers[trackIdx].posX = (ox << 8);
                        layers[trackIdx].posY = (oy << 8);

                    }
                    break;

                    case 23: //object: add flags
                    {
                        int newFlags = ((scriptData[ptr + 3]) & 0xFF) << 24 |
                                       ((scriptData[ptr + 2]) & 0xFF) << 16 |
                                       ((scriptData[ptr + 1]) & 0xFF) << 8  |
                                       ((scriptData[ptr + 0]) & 0xFF) ;
                        ptr += 4;
                        new StringBuffer().append("Sprite ").append(layers[trackIdx].spriteId).append(" mmap ").append(layers[trackIdx].mmapId)
                                .append(" Object AddFlags ").append(newFlags);

                        // 8388608 is bit 23 and 536870912 is bit 29. These bits also drive the
                        // separate boolean fields.
                        if ((newFlags & 8388608) != 0)
                        {
                            layers[trackIdx].bit23Flag = true;
                        }
                        if ((newFlags & 536870912) != 0)
                        {
                            new StringBuffer().append("Stop the Object Anim at Index = ").append(trackIdx);

                            layers[trackIdx].animStopped = true;
                        }
                        layers[trackIdx].flags = newFlags;
                    }
                    break;

                    case 24: //object: remove flags
                    {
                        int newFlags = ((scriptData[ptr + 3]) & 0xFF) << 24 |
                                       ((scriptData[ptr + 2]) & 0xFF) << 16 |
                                       ((scriptData[ptr + 1]) & 0xFF) << 8  |
                                       ((scriptData[ptr + 0]) & 0xFF) ;
                        ptr += 4;
                        new StringBuffer().append("Sprite ").append(layers[trackIdx].spriteId).append(" mmap ").append(layers[trackIdx].mmapId)
                                .append(" Object RemoveFlags ").append(newFlags);

                        if ((newFlags & 8388608) != 0)
                        {
                            layers[trackIdx].bit23Flag = false;
                        }
                        if ((newFlags & 536870912) != 0)
                        {
                            new StringBuffer().append("Resume the Object Anim  at Index = ").append(trackIdx);

                            layers[trackIdx].animStopped = false;
                        }
                        layers[trackIdx].flags &= ~newFlags;
                    }
                    break;

                    case 50: //start cinematic (code cmd)
                    {
                        short trigger = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short oTrack = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short nTrack = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(trigger).append("   ").append(oTrack)
                                .append("    ").append(nTrack);
                        new StringBuffer().append("Starting ").append(oTrack);
                        dispatchEvent(100, trigger, oTrack, nTrack, -1);
                    }
                    break;

                    case 52:
                    {
                        short id = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(105, id, value, -1, -1);
                    }
                    break;

                    case 53:
                    {
                        short nTrack = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(103, nTrack, -1, -1, -1);
                    }
                    break;

                    case 54:
                    {
                        short nTrack = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(106, nTrack, -1, -1, -1);
                    }
                    break;

                    case 55: //events 104, 105 and 106 at once
                    {
                        short id = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short nTrack = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short id2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // Bytes come in the order id, value, nTrack, id2, value2, but dispatch
                        // runs 104, 105, 106. The read order and the dispatch order differ.
                        dispatchEvent(104, id, value, -1, -1);
                        dispatchEvent(105, id2, value2, -1, -1);
                        dispatchEvent(106, nTrack, -1, -1, -1);
                    }
                    break;

                    case 56:
                    {
                        short id = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(107, id, value, -1, -1);
                    }
                    break;

                    case 57: //conditional event
                    {
                        short type = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param1 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // All four arguments are read before the test, so ptr stays aligned
                        // whether or not the event is dispatched.
                        if (GameCanvas.conditionFlag)
                        {
                            dispatchEvent(type, value, param1, param2, -1);
                        }
                    }
                    break;

                    case 58:
                    {
                        short id = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(109, id, value, -1, -1);
                    }
                    break;

                    case 59: //conditional event (inverse condition)
                    {
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param1 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param3 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // This is the inverse of opcode 57. The event id is fixed at 110, and the
                        // arguments are always consumed.
                        if (!GameCanvas.conditionFlag)
                        {
                            dispatchEvent(110, value, param1, param2, param3);
                        }
                    }
                    break;

                    case 60:
                    {
                        short type = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short angle = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short xPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(111, type, angle, xPos, -1);
                    }
                    break;

                    case 61:
                    {
                        short param1 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param3 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(112, param1, param2, param3, -1);
                    }
                    break;

                    case 62:
                    {
                        short anim = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(113, anim, -1, -1, -1);
                    }
                    break;

                    case 63:
                    {
                        short amplitude = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short period = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short decayRate = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short duration = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(amplitude, period, decayRate, duration, -1);
                    }
                    break;

                    case 64:
                    {
                        short start = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short count = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(116, start, count, -1, -1);
                    }
                    break;

                    case 66:
                    {
                        short start = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short count = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short mask = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(119, start, count, mask, -1);
                    }
                    break;

                    case 67:
                    {
                        short id = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short caller = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(121, id, caller, -1, -1);
                    }
                    break;

                    case 70:
                    {
                        short caller = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(124, caller, -1, -1, -1);
                    }
                    break;

                    case 71:
                    {
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(129, value, -1, -1, -1);
                    }
                    break;

                    case 72:
                    {
                        short x = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short y = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short type = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(134, x, y, type, -1);
                    }
                    break;

                    case 73:
                    {
                        short item = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(135, item, -1, -1, -1);
                    }
                    break;

                    case 74:
                    {
                        short weapon = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(136, weapon, value, -1, -1);
                    }
                    break;

                    case 34:
                    {
                        short xPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short yPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        updateSprite(xPos, yPos, -1, -1);
                    }
                    break;

                    case 35:
                    {
                        short xPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short yPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short followMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        updateSprite(xPos, yPos, followMode, -1);
                    }
                    break;

                    case 36:
                    {
                        short xPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short yPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short followMode = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short maxCamSpeed = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        updateSprite(xPos, yPos, followMode, maxCamSpeed);
                    }
                    break;

                    case 37:
                    {
                        short id = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // For this opcode the argument itself is the event id.
                        dispatchEvent(id, -1, -1, -1, -1);
                    }
                    break;

                    case 51:
                    {
                        short id = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short value = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(104, id, value, -1, -1);
                    }
                    break;

                    case 39:
                    {
                        short id = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short oldPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short newPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // The first argument is the event id, followed by two values.
                        dispatchEvent(id, oldPos, newPos, -1, -1);
                    }
                    break;

                    case 65:
                    {
                        short start = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short count = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short mask = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(118, start, count, mask, -1);
                    }
                    break;

                    case 38:
                    {
                        short id = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short newPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // The first argument is the event id, followed by one value.
                        dispatchEvent(id, newPos, -1, -1, -1);
                    }
                    break;

                    case 69:
                    {
                        short state = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(123, state, -1, -1, -1);
                    }
                    break;

                    case 68:
                    {
                        short param1 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param2 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short param3 = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        dispatchEvent(122, param1, param2, param3, -1);
                    }
                    break;

                    case 11: //camera: move to
                    {
                        short xPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // Both the target y and the lookahead for this opcode add 45 to the
                        // scripted value.
                        int yPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF)) + 45;
                        ptr += 2;
                        // The position is read back from Engine rather than copied from xPos/yPos,
                        // so hero matches whatever Engine now reports. Clearing scriptActor and
                        // setting stateChanged keep updateAll from refreshing the view a second
                        // time.
                        Engine.setPosition(1, xPos, yPos);
                        hero.posX = Engine.getX(1) << 8;
                        hero.posY = Engine.getY(1) << 8;
                        Sprite2.updateView();
                        stateChanged = true;
                        scriptActor = null;
                    }
                    break;

                    case 12: //camera: center on
                    {
                        short xPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short yPos = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        // Scripted coordinates name the screen centre, so half the canvas size is
                        // subtracted to get the top-left camera position. Example: with a 240x320
                        // canvas, (500, 400) becomes (380, 240).
                        Engine.setPosition(1, xPos - g_canv_w / 2, yPos - g_canv_h / 2);

                        hero.posX = Engine.getX(1) << 8;
                        hero.posY = Engine.getY(1) << 8;
                        scriptActor = null;
                    }
                    break;

                    // The opcode is ignored, but its 5 argument bytes must still be skipped to
                    // keep the stream aligned.
                    case 13: //arguments skipped
                    {
                        ptr++;
                        ptr += 2;
                        ptr += 2;
                    }
                    break;

                    case 22: //object: set anim
                    {
                        if(!(layers[trackIdx] == null) && !(layers[trackIdx].anim == null)) {

                        int newAnim = scriptData[ptr++] & 0xFF;

                        new StringBuffer().append("Object ").append(layers[trackIdx].name).append(" SetAnim ").append(newAnim);

                        layers[trackIdx].anim.setAnimation(newAnim, -1);
                        }
                    }
                    break;

                    // The opcode is ignored, but its 4 argument bytes must still be skipped to
                    // keep the stream aligned.
                    case 31: //arguments skipped
                    {
                        ptr += 2;
                        ptr += 2;
                    }
                    break;

                    // The opcode is ignored, but its 2 argument bytes must still be skipped to
                    // keep the stream aligned.
                    case 32: //arguments skipped
                    {
                        ptr += 2;
                    }
                    break;

                    case 41: //sprite: move to
                    {
                        short ox = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        short oy = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                        ptr += 2;
                        sprites[trackIdx].posX = (ox << 8);
                        sprites[trackIdx].posY = (oy << 8);
                    }
                    break;

                    case 42: //sprite: set anim
                    {
                        int newAnim = scriptData[ptr++] & 0xFF;
                        sprites[trackIdx].anim.setAnimation(newAnim, -1);
                    }
                    break;

                    case 43: //sprite: add flags
                    {
                        int newFlags = ((scriptData[ptr + 3]) & 0xFF) << 24 |
                                       ((scriptData[ptr + 2]) & 0xFF) << 16 |
                                       ((scriptData[ptr + 1]) & 0xFF) << 8  |
                                       ((scriptData[ptr + 0]) & 0xFF) ;
                        ptr += 4;
                        if ((newFlags & 8388608) != 0)
                        {
                            sprites[trackIdx].bit23Flag = true;
                            // This break leaves only the opcode switch, not the event loop. ptr
                            // has already moved past the four mask bytes, so the next event is
                            // still read in step. A mask with bit 23 set updates bit23Flag and
                            // leaves the flags field untouched.
                            break;
                        }
                        sprites[trackIdx].flags |= newFlags;
                    }
                    break;

                    case 44: //sprite: remove flags
                    {
                        int newFlags = ((scriptData[ptr + 3]) & 0xFF) << 24 |
                                       ((scriptData[ptr + 2]) & 0xFF) << 16 |
                                       ((scriptData[ptr + 1]) & 0xFF) << 8  |
                                       ((scriptData[ptr + 0]) & 0xFF) ;
                        ptr += 4;
                        if ((newFlags & 8388608) != 0)
                        {
                            sprites[trackIdx].bit23Flag = false;
                            // As with add-flags, this break ends only this event, and the mask
                            // bytes have already been consumed. Any other bits in a mask that has
                            // bit 23 set stay in place.
                            break;
                        }
                        sprites[trackIdx].flags &= ~newFlags;
                    }
                    break;

                    default:
                        break;
                }
            }
            // Deltas are cleared before the lookahead, so a track whose next block does not start
            // with a matching move holds still until that block fires.
            deltaX[trackIdx] = 0;
            deltaY[trackIdx] = 0;
            // This records the start of the block that just ran, before scriptPos moves on.
            resumeOffset[trackIdx] = scriptPos[trackIdx];

            // When a block ends at or past scriptEnd, the track is marked finished. This call
            // still returns false; true is returned on the next call, so completion is reported
            // one frame after the last block runs.
            if (ptr >= scriptEnd[trackIdx])
            {
                scriptPos[trackIdx] = -1;
            }
            else
            {
                scriptPos[trackIdx] = ptr;
                int frameWaitDelta = frameCounter2[trackIdx];
                // Frame numbers are absolute, so nextFrameCount minus the current count is the
                // number of frames until the next block. Example: fired at frame 10 and the next
                // block at 30 gives 20 steps. Moving x from 100 to 160 then needs (60<<8)/(20<<8),
                // which is 3.0 per frame as an 8.8 divide.
                short nextFrameCount = (short) (((scriptData[ptr + 1]) & 0xFF) << 8 | (scriptData[ptr] & 0xFF));
                // first opcode of the next event block
                byte nextOpCode;
                switch (byteBuffer[trackIdx])
                {
                    case 1: //camera
                    {
                        // Offsets assume the next block's layout: +0..1 frame number, +2 event
                        // count, +3 first opcode, +4..5 first argument, +6..7 second argument.
                        // Only the first event of the next block is inspected for interpolation.
                        nextOpCode = scriptData[ptr + 3];
                        if (nextOpCode == 11)
                        {
                            short nextX = (short) (((scriptData[ptr + 4 + 1]) & 0xFF) << 8 | (scriptData[ptr + 4] & 0xFF));
                            // The +45 must match the one applied when opcode 11 actually runs, or
                            // the glide would end off the position the jump then sets.
                            int nextY = (short) (((scriptData[ptr + 6 + 1]) & 0xFF) << 8 | (scriptData[ptr + 6] & 0xFF)) + 45;
                            // The camera case works from Engine's integer position, while the
                            // object and sprite cases work from the stored 8.8 position.
                            deltaX[trackIdx] = divideFixed(((nextX - Engine.getX(1)) << 8), ((nextFrameCount - frameWaitDelta) << 8));
                            deltaY[trackIdx] = divideFixed(((nextY - Engine.getY(1)) << 8), ((nextFrameCount - frameWaitDelta) << 8));
                        }
                        else if (nextOpCode == 12)
                        {
                            int nextX = (short) (((scriptData[ptr + 4 + 1]) & 0xFF) << 8 | (scriptData[ptr + 4] & 0xFF)) - g_canv_w / 2;
                            int nextY = (short) (((scriptData[ptr + 6 + 1]) & 0xFF) << 8 | (scriptData[ptr + 6] & 0xFF)) - g_canv_h / 2;
                            deltaX[trackIdx] = divideFixed(((nextX - Engine.getX(1)) << 8), ((nextFrameCount - frameWaitDelta) << 8));
                            deltaY[trackIdx] = divideFixed(((nextY - Engine.getY(1)) << 8), ((nextFrameCount - frameWaitDelta) << 8));
                        }
                    }
                    break;

                case 2: //cinematic object
                    {
                        nextOpCode = scriptData[ptr + 3];
                        if (nextOpCode == 21) //object: move to
                        {
                            short nextX = (short) (((scriptData[ptr + 4 + 1]) & 0xFF) << 8 | (scriptData[ptr + 4] & 0xFF));
                            short nextY = (short) (((scriptData[ptr + 6 + 1]) & 0xFF) << 8 | (scriptData[ptr + 6] & 0xFF));

                            deltaX[trackIdx] = divideFixed(difference((nextX << 8), layers[trackIdx].posX), ((nextFrameCount - frameWaitDelta) << 8));
                            deltaY[trackIdx] = divideFixed(difference((nextY << 8), layers[trackIdx].posY), ((nextFrameCount - frameWaitDelta) << 8));
                        }
                    }
                    break;

                case 3: //sprite
                    {
                        nextOpCode = scriptData[ptr + 3];
                        if (nextOpCode == 41) //sprite: move to
                        {
                            short nextX = (short) (((scriptData[ptr + 4 + 1]) & 0xFF) << 8 | (scriptData[ptr + 4] & 0xFF));
                            short nextY = (short) (((scriptData[ptr + 6 + 1]) & 0xFF) << 8 | (scriptData[ptr + 6] & 0xFF));

                            deltaX[trackIdx] = divideFixed(difference((nextX << 8), sprites[trackIdx].posX), ((nextFrameCount - frameWaitDelta) << 8));
                            deltaY[trackIdx] = divideFixed(difference((nextY << 8), sprites[trackIdx].posY), ((nextFrameCount - frameWaitDelta) << 8));

                        }
                    }
                    break;

                default:
                    break;
                }

            }
        }
        else
        {
            // Between blocks, a track moves only when bit 0 of its flags is set. Otherwise it
            // jumps from block to block.
            if ((trackFlags[trackIdx] & 1) != 0)
            {
                switch (byteBuffer[trackIdx])
                {
                    case 1: //camera
                    {
                        // The camera step is added in 8.8 and converted back to whole pixels for
                        // Engine. hero is then rebuilt from Engine's integer position, so any
                        // fraction fromFixed drops is not carried into the next frame.
                        hero.posX = (Engine.getX(1) << 8) + deltaX[trackIdx];
                        hero.posY = (Engine.getY(1) << 8) + deltaY[trackIdx];

                        int ox = fromFixed(hero.posX);
                        int oy = fromFixed(hero.posY);
                        Engine.setPosition(1, ox, oy);
                        hero.posX = Engine.getX(1) << 8;
                        hero.posY = Engine.getY(1) << 8;
                        Sprite2.updateView();
                        stateChanged = true;
                    }
                    break;

                    case 2: //cinematic object
                    {
                        // Object tracks tolerate an empty layer slot. The sprite case below does
                        // not check for null.
                        if (!(layers[trackIdx] == null))
                        {
                            layers[trackIdx].posX += deltaX[trackIdx];
                            layers[trackIdx].posY += deltaY[trackIdx];
                            layers[trackIdx].syncPosition();
                        }
                    }
                    break;

                    case 3: //sprite
                    {
                        sprites[trackIdx].posX += deltaX[trackIdx];
                        sprites[trackIdx].posY += deltaY[trackIdx];
                    }
                    break;

                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Updates all cinematic tracks in the range cinematicStart..+cinematicSpan
     * @return TRUE if all tracks in this range have completed
     */
    private static boolean updateAll()
    {
        boolean allComplete = true;
        stateChanged = false;
        for (int s = 0; s < cinematicSpan; s++)
        {
            // &= evaluates both sides, so every track in the range is updated even after one
            // reports unfinished. Using && would freeze the remaining tracks. With a span of zero
            // the result is true.
            allComplete &= updateTrack(cinematicStart + s);
        }
        // The view is refreshed once per frame. That happens here only if no camera event or
        // camera glide already refreshed it.
        if (!stateChanged)
        {
            Sprite2.updateView();
        }
        return allComplete;
    }

    /**
     * Updates all running cinematic tracks outside of start..start+span; completed ones
     * are restarted if they repeat, else stopped
     */
    private static void stopFinishedCinematics()
    {
        for (int s = 0; s < cinematicCount2; s++)
        {
            if (boolFlags[s])
            {
                // Tracks inside the foreground range are updated by updateAll, so skipping them
                // here keeps any track from advancing twice in one frame.
                if ((s < cinematicStart) || (s >= cinematicStart + cinematicSpan) )
                {
                    boolean complete = updateTrack(s);
                    if (complete)
                    {
                        // Bit 1 of the track flags makes a finished background track restart.
                        // Otherwise it is stopped.
                        if ((trackFlags[s] & 2) != 0) //repeat
                        {
                            startTrack(s, true);
                        }
                        else
                        {
                            stopTrack(s);
                            new StringBuffer().append("Background Cinematic ").append(s).append(" Stopped");
                        }
                    }
                }
            }
        }
    }

}
