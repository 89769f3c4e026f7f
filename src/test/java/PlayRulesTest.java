/*
 * Tests the play rules by calling GameCanvas's own methods and reading its fields by name through
 * a GameClasses helper, with no canvas on screen. Each test starts from a fresh helper with the
 * save data initialised, sets only the fields a rule reads, runs the method or event under test,
 * and then reads the fields it wrote. The small helpers turn the result screen, the condition
 * events and object creation into one-line calls. The cinematic tests step a byte-built track
 * frame by frame. The camera test builds a level and a view and then lets updateCamera run until
 * it stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on, through GameCanvas's own code: results, conditions, the camera. */
public class PlayRulesTest {
    /**
     * The five int parameters of dispatchEvent; event passes -1 for the last two, and the
     * temp-value calls fill the fourth.
     */
    private static final Class<?>[] EVENT = {int.class, int.class, int.class, int.class, int.class};
    private GameClasses game;

    @Before
    public void loadClasses() throws Exception {
        game = new GameClasses();
        // Runs before every test on a new GameClasses, so no field set by one test carries into
        // the next.
        game.call("initSaveData", new Class[0]);
    }

    private void event(int code, int param1, int param3) throws Exception {
        game.call("dispatchEvent", EVENT, code, param1, param3, -1, -1);
    }

    private boolean condition() throws Exception {
        return (Boolean) game.get("conditionFlag");
    }

    private int results(int collected, int bonus, int deaths, int seconds) throws Exception {
        game.set("stats", new int[] {collected, 0, bonus, deaths, 0});
        // The helper counts 12 ticks to the second, so 150 seconds is 1800 ticks, which the
        // results show as "2:30".
        game.set("elapsedTicks", seconds * 12);
        game.call("handleResults", new Class[] {int.class}, 0);
        return (Integer) game.get("totalScore");
    }

    @Test
    public void theTimeBonusGoesByBrackets() throws Exception {
        // collected x 10 + bonus x 100 + the time bonus + 500 with no death
        assertEquals(120 + 200 + 500 + 500, results(12, 2, 0, 150));
        assertEquals("2:30", game.get("timeText"));
        // The brackets as asserted: up to 180 s gives 500, 181 s gives 300, 540 s gives 200, 900 s
        // gives 100 and 901 s gives nothing.
        assertEquals(500 + 500, results(0, 0, 0, 180));
        assertEquals(300 + 500, results(0, 0, 0, 181));
        assertEquals(200 + 500, results(0, 0, 0, 540));
        assertEquals(100 + 500, results(0, 0, 0, 900));
        assertEquals(500, results(0, 0, 0, 901));
        assertEquals("15:01", game.get("timeText"));
    }

    @Test
    public void deathsCost200EachUpTo600AndTheScoreStopsAtZero() throws Exception {
        // 100 collected gives 1000 and 10 s gives a time bonus of 500; one death costs 200 and
        // loses the no-death 500.
        assertEquals(1000 + 500 - 200, results(100, 0, 1, 10));
        assertEquals(1000 + 500 - 600, results(100, 0, 3, 10));
        // Seven deaths cost no more than three: the charge stops at 600.
        assertEquals(1000 + 500 - 600, results(100, 0, 7, 10));
        // 1 collected gives 10, 1000 s gives no time bonus and the deaths cost 600, so the total
        // would go below zero and is held at 0.
        assertEquals(0, results(1, 0, 7, 1000));
        // the results keep their copies; the stats and the clock start again
        assertEquals(7, game.get("deathCount"));
        // Slot 3 of stats holds the deaths, as the results helper writes them.
        assertEquals(0, ((int[]) game.get("stats"))[3]);
        assertEquals(0, game.get("elapsedTicks"));
    }

    @Test
    public void andChainsFailOnOneFalseComparisonAndOrChainsPassOnOneTrue() throws Exception {
        // 103 with 0 opens an AND chain, 104 and 105 set the two sides to 3, and each 106 compares
        // them with an operator code, 0 being ==.
        event(103, 0, -1);
        event(104, 2, 3);
        event(105, 2, 3);
        event(106, 0, -1);
        assertTrue("3 == 3", condition());
        event(105, 2, 5);
        event(106, 3, -1);
        assertFalse("3 > 5", condition());
        // The same chain with a further comparison does not turn true again after one comparison
        // has failed.
        event(106, 2, -1);
        assertFalse("an AND chain stays false", condition());

        // 103 with 1 starts an OR chain, which begins false until a comparison holds.
        event(103, 1, -1);
        assertFalse(condition());
        event(106, 4, -1);
        assertFalse("3 >= 5", condition());
        event(106, 5, -1);
        assertTrue("3 <= 5", condition());
        event(106, 0, -1);
        assertTrue("an OR chain stays true", condition());
    }

    @Test
    public void conditionValuesComeFromSaveBytesAndConditionsGateEvents() throws Exception {
        byte[] save = (byte[]) game.get("saveData");
        // 200 stored in a byte reads back as -56, so the value from save byte 20 (mode 4) equals
        // the literal -56.
        save[20] = (byte) 200;
        event(103, 0, -1);
        event(104, 4, 20);
        event(105, 2, -56);
        event(106, 0, -1);
        assertTrue("save bytes are signed", condition());
        // the result itself as a value: 1 != 0
        event(104, 3, -1);
        event(105, 0, -1);
        event(106, 1, -1);
        assertTrue(condition());

        // 108 runs its event (153: a timer) when the condition holds, 110 when it does not
        event(108, 153, 42);
        assertEquals(42, game.get("overlayTimer"));
        event(110, 153, 7);
        // The condition is still true, so 110 does not run its timer event and the 42 stays.
        assertEquals(42, game.get("overlayTimer"));

        // temp values: 119 sets one (mode 2: a value, mode 3: the result), 104/105 mode 5 read it
        game.call("dispatchEvent", EVENT, 119, 2, 9, 4, -1);
        game.call("dispatchEvent", EVENT, 119, 3, -1, 5, -1);
        event(103, 0, -1);
        event(104, 5, 4);
        event(105, 2, 9);
        event(106, 0, -1);
        assertTrue("temp value 4 is 9", condition());
        event(104, 5, 5);
        event(105, 1, -1);
        event(106, 0, -1);
        assertTrue("temp value 5 holds the result 1", condition());
    }

    private Object object(int... record) throws Exception {
        // Makes a game object from an int record; the record's layout is the game's, and only the
        // values the tests need are given.
        return game.callOn("Sprite2", "create", new Class[] {int[].class}, (Object) record);
    }

    private static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    private static void setField(Object object, String name, Object value) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(object, value);
    }

    private static byte[] objectTrack(int actor, int x1, int frame2, int x2) {
        // one cinematic (id 7) of one object track (type 2, moving between keyframes) that moves
        // actor to x1 at frame 0 and to x2 at frame2 (event 21: x, y)
        return new byte[] {1, 7, 0, 1, 2, 1, (byte) actor, 0, 2, 0,
            0, 0, 1, 21, (byte) x1, 0, 20, 0,
            (byte) frame2, 0, 1, 21, (byte) x2, 0, 20, 0};
    }

    @Test
    public void anObjectTrackGlidesBetweenKeyframesAndEndsOneStepAfterTheLast() throws Exception {
        // The object's id 5 is the actor number that objectTrack writes into the track.
        Object actor = object(2, 5, 0, 0, 0);
        game.call("loadCinematics", new Class[] {byte[].class}, (Object) objectTrack(5, 10, 4, 50));
        game.call("startTrack", new Class[] {int.class, boolean.class}, 0, false);
        assertEquals("a track takes its actor", true, field(actor, "busy"));
        int[] xs = new int[5];
        for (int i = 0; i < 5; i++) {
            assertFalse((Boolean) game.call("updateTrack", new Class[] {int.class}, 0));
            // posX keeps 8 fraction bits, so shifting right by 8 gives whole pixels.
            xs[i] = (Integer) field(actor, "posX") >> 8;
        }
        // Frames 0 to 4 move from 10 to 50 in equal steps of 10.
        assertEquals("[10, 20, 30, 40, 50]", java.util.Arrays.toString(xs));
        // The sixth update, one past the last keyframe, reports the track finished.
        assertTrue((Boolean) game.call("updateTrack", new Class[] {int.class}, 0));
    }

    @Test
    public void objectTrackEventsKeepTheirArgumentsAndAddFlagsToTheOnesThere() throws Exception {
        Object actor = object(2, 5, 0, 0, 0);
        setField(actor, "flags", 2);
        // one block at frame 0: event 22 (set anim 3) on an actor with no animation, then event 23
        // (add flag 1)
        game.call("loadCinematics", new Class[] {byte[].class}, (Object) new byte[] {1, 7, 0, 1, 2, 1, 5, 0, 1, 0,
            0, 0, 2, 22, 3, 23, 1, 0, 0, 0});
        game.call("startTrack", new Class[] {int.class, boolean.class}, 0, false);
        game.call("updateTrack", new Class[] {int.class}, 0);
        // The flag from event 23 joins the 2 already set: 2 and 1 give 3.
        assertEquals(3, field(actor, "flags"));
        assertTrue("the block is through", (Boolean) game.call("updateTrack", new Class[] {int.class}, 0));
    }

    @Test
    public void backgroundCinematicsPlayOnceOrLoop() throws Exception {
        object(2, 5, 0, 0, 0);
        game.call("loadCinematics", new Class[] {byte[].class}, (Object) objectTrack(5, 10, 1, 50));
        // The array is read once, and the test checks slot 0 after each run.
        boolean[] running = (boolean[]) game.get("trackRunning");
        for (int loop = 0; loop < 2; loop++) {
            game.call("startBackgroundCinematic", new Class[] {int.class, boolean.class}, 7, loop == 1);
            for (int i = 0; i < 4; i++) {
                game.call("updateBackgroundTracks", new Class[0]);
            }
            // The keyframes end at frame 1, so four updates go past the end: a one-shot run has
            // stopped and a looping one is still running.
            assertEquals(loop == 1, running[0]);
        }
        // event 102 lets a looping one stop once it is through
        event(102, 7, -1);
        for (int i = 0; i < 4; i++) {
            game.call("updateBackgroundTracks", new Class[0]);
        }
        assertFalse(running[0]);
    }

    @Test
    public void theCameraKeepsWithinBattlezonesScrollLocksAndBlockers() throws Exception {
        game.callOn("Engine", "initViewport", new Class[] {int.class, int.class, int.class, int.class}, 128, 134, 8, 8);
        // Four header bytes, then one byte per tile for a map 80 wide and 40 high.
        byte[] map = new byte[4 + 80 * 40];
        map[0] = 80;
        map[2] = 40;
        game.callOn("Engine", "loadLayer", new Class[] {int.class, byte[].class, byte[].class, Object.class,
            game.type("Sprite"), boolean.class, int.class, int.class, int.class}, 1, map, new byte[0], null, null, true, 16, 0, 0);
        // The player starts at x 300 and faces right, which sets the 24 px lead.
        Object player = object(1, 1, 300, 200, 2, 100, 100);
        setField(player, "facing", 1);
        Object cameraObject = object(3, -1, 0, 0, 0);
        game.set("cameraObject", cameraObject);
        game.set("followTarget", player);
        game.set("cameraEnabled", true);
        // The camera fields keep 8 fraction bits like posX, so 64 << 8 is 64 pixels.
        game.set("halfViewWidth", 64 << 8);
        game.set("screenWidth", 128);
        game.set("screenHeight", 160);
        game.set("currentBattleZoneId", -1);

        // free scrolling: the view's left edge goes 64 px behind the player, 24 px ahead
        game.set("scrollUnlocked", true);
        // 300 - 64 + 24 = 260.
        assertEquals(300 - 64 + 24, camera(cameraObject));
        // a locked scroll keeps the view left of maxX
        game.set("scrollUnlocked", false);
        game.set("maxX", 250 << 8);
        // maxX 250 minus the 128 px screen width puts the left edge at 122.
        assertEquals(250 - 128, camera(cameraObject));
        // a battlezone holds the view inside it
        object(3, 9, 100, 0, 4, 1, 0, 200, 300);
        game.set("currentBattleZoneId", 9);
        // Zone 9 ends at 300, so the left edge stops at 300 - 128 = 172.
        assertEquals(300 - 128, camera(cameraObject));
        // a camera blocker ahead keeps the view's right edge at its left one
        game.set("currentBattleZoneId", -1);
        game.set("scrollUnlocked", true);
        object(10, 11, 320, 0, 2, 10, 400);
        // The blocker's left side at 320 holds the right edge there, putting the left edge at 192.
        assertEquals(320 - 128, camera(cameraObject));
    }

    private int camera(Object cameraObject) throws Exception {
        // The camera is read after 100 updates, so the test sees where it has come to rest rather
        // than a single step.
        for (int i = 0; i < 100; i++) {
            game.call("updateCamera", new Class[0]);
        }
        return (Integer) field(cameraObject, "posX") >> 8;
    }
}
