import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the game's MIDlet suite (target/game.jar) in MicroEmulator's headless mode in this JVM,
 * presses its keys and reads the game's state by reflection on the classes of the MIDlet's class
 * loader.
 */
final class GameRunner {
    // raw key codes, as GameCanvas maps them
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int BACK = -7;

    final MIDlet midlet;
    final Canvas canvas;

    private GameRunner(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Record stores of the runs to come go to an empty folder target/home/name. */
    static void useHome(String name) {
        File home = new File("target/home", name);
        // Deleted first so that each test begins without a save.
        delete(home);
        // Must be set before start, because the file record stores live under user.home.
        System.setProperty("user.home", home.getAbsolutePath());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing folder, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        // Children go first, because File.delete removes only empty folders.
        file.delete();
    }

    /**
     * Starts the MIDlet suite. Record stores are files under user.home (useHome), so a start
     * after stop, in the same test, reads the save that the first run wrote.
     */
    static GameRunner start() throws Exception {
        return start(new String[] {"target/game.jar"});
    }

    /** Starts the MIDlet as MicroEmulator's arguments name it. */
    static GameRunner start(String[] suite) throws Exception {
        final String[] args = new String[suite.length + 2];
        // "--rms file" keeps record stores on disk, which is what lets a restart read the earlier
        // save.
        args[0] = "--rms";
        args[1] = "file";
        System.arraycopy(suite, 0, args, 2, suite.length);
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        // A daemon thread, so an emulator still running never keeps the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // Headless.main runs on its own thread, so the MIDlet has to be polled for.
        return shown();
    }

    /** Starts the game again from the emulator's launcher, which shows once the game has ended. */
    GameRunner restart() throws Exception {
        Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        Field list = Launcher.class.getDeclaredField("menuList");
        list.setAccessible(true);
        // Selecting the launcher's private menu list starts its chosen entry again.
        launcher.commandAction(List.SELECT_COMMAND, (Displayable) list.get(launcher));
        return shown();
    }

    private static GameRunner shown() throws Exception {
        // Gives the MIDlet up to 20 seconds to show its canvas.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // The launcher is a MIDlet too, so it is skipped. A MIDlet without a context is not
            // yet ready, and the game counts only once a Canvas is current.
            if (midlet != null && !(midlet instanceof Launcher) && MIDletBridge.getMIDletContext(midlet) != null
                    && Display.getDisplay(midlet).getCurrent() instanceof Canvas) {
                return new GameRunner(midlet, (Canvas) Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    Class<?> type(String name) throws Exception {
        // Uses the canvas's loader so that the same classes as the running game are found, not
        // copies from the test's loader.
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        // Instance fields are read on the canvas, so they must belong to the canvas's class.
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas);
    }

    Object get(String field) throws Exception {
        return get("GameCanvas", field);
    }

    int state() throws Exception {
        return (Integer) get("currentState");
    }

    /** The save record as the record store holds it. */
    byte[] record() throws Exception {
        // Reads the SMP4 store afresh, whereas save gives the game's in-memory array.
        return (byte[]) call("loadRecord", new Class[] {String.class}, "SMP4");
    }

    byte[] save() throws Exception {
        // Returns the live array, so writes to it change the game's save data.
        return (byte[]) get("saveData");
    }

    Object call(String method, Class<?>[] types, Object[] args, String className) throws Exception {
        Method m = type(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        // Static methods only, since the receiver is null.
        return m.invoke(null, args);
    }

    /** A field of one of the game's objects. */
    Object get(Object object, String field) throws Exception {
        // Only fields declared by the object's own class are found, not those of a superclass.
        Field f = object.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(object);
    }

    Object call(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
    }

    private void key(String method, int code) throws Exception {
        // keyPressed and keyReleased are protected in Canvas, hence the reflection.
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    /** Holds a key down for a while. */
    void hold(int code, int millis) throws Exception {
        key("keyPressed", code);
        Thread.sleep(millis);
        key("keyReleased", code);
        // The pause gives a few frames to react to the release before the next step.
        Thread.sleep(250);
    }

    /** Presses and releases a key at once, between two frames. */
    void tap(int code) throws Exception {
        // Down and up in one go, so no frame may ever see the key held.
        key("keyPressed", code);
        key("keyReleased", code);
        Thread.sleep(250);
    }

    /** Holds a key down until a condition holds. */
    void holdUntil(int code, String what, Condition condition) throws Exception {
        key("keyPressed", code);
        try {
            waitFor(what, condition);
        } finally {
            key("keyReleased", code);
        }
        Thread.sleep(250);
    }

    /** Presses and releases a key, a few frames apart, as a player does. */
    void press(int code) throws Exception {
        key("keyPressed", code);
        Thread.sleep(250);
        key("keyReleased", code);
        Thread.sleep(250);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        // Fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // The message names the state and frameState to show where the game stopped.
                throw new AssertionError("timed out waiting for " + what + " in state " + state() + " frameState " + get("frameState"));
            }
            Thread.sleep(20);
        }
    }

    void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() throws Exception {
                // The state number alone also matches mid-transition, so stateChanging and
                // initialFrame must both be false too.
                return state() == state && !(Boolean) get("stateChanging") && !(Boolean) get("initialFrame");
            }
        });
        // the frame that found the state entered may still be running its phase 0
        Thread.sleep(100);
    }

    void set(String field, Object value) throws Exception {
        Field f = type("GameCanvas").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits for the loading screen and gives its mode, read before the screen resets it. */
    int loadingMode() throws Exception {
        waitFor("the loading screen", new Condition() {
            public boolean holds() throws Exception {
                return state() == 4;
            }
        });
        // Read as soon as state 4 shows, before the loading screen resets loadingMode.
        return (Integer) get("loadingMode");
    }

    boolean dialogOpen(int id) throws Exception {
        return (Boolean) get("dialogOpen") && (Integer) get("dialogId") == id;
    }

    void waitForDialog(final int id) throws Exception {
        waitFor("dialog " + id, new Condition() {
            public boolean holds() throws Exception {
                return dialogOpen(id);
            }
        });
    }

    /** From the start to the title with its sound question answered and the boot loading done. */
    void toTitle(boolean sound) throws Exception {
        waitForState(3);
        waitForDialog(10);
        // The sound question's cursor starts on yes; down moves it to no.
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        // The boot load passes through state 4 before the title, state 3, returns.
        waitForState(4);
        waitForState(3);
    }

    void toMainMenu() throws Exception {
        toTitle(true);
        press(FIRE);
        waitForState(6);
    }

    /** From the start to playing level 0 of a new game. */
    void toNewGame() throws Exception {
        toMainMenu();
        choose(28);
        waitForDialog(47);
        press(FIRE);
        NewGameIT.playLoadedLevel(this);
    }

    /** A new game in an empty home folder, its opening cinematic skipped: level 0 in play. */
    static GameRunner playing(String home) throws Exception {
        useHome(home);
        GameRunner game = start();
        game.toNewGame();
        // Back skips the opening cinematic.
        game.press(BACK);
        return game;
    }

    /** The level object with an id. */
    Object object(int id) throws Exception {
        return call("findById", new Class[] {int.class}, new Object[] {id}, "Sprite2");
    }

    int x(Object object) throws Exception {
        // Shifting by 8 drops posX's fraction bits: 16384 >> 8 = 64.
        return (Integer) get(object, "posX") >> 8;
    }

    int mode() throws Exception {
        return (Integer) get("gameplayMode");
    }

    int selectedItem() throws Exception {
        // Masking with 0xfffffff drops the top four bits, leaving a 28-bit item id.
        return ((int[]) get("menuItems"))[(Integer) get("selectedIndex")] & 0xfffffff;
    }

    /** Moves the menu cursor onto the row of an item and confirms it. */
    void choose(int item) throws Exception {
        for (int i = 0; selectedItem() != item; i++) {
            // Tries 0 to 9 press down and tries 10 to 20 press up, so a row above the start is
            // still reached; a 22nd try fails.
            if (i > 20) {
                throw new AssertionError("no menu row " + item);
            }
            press(i < 10 ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Stops the game the way its exit does and waits for the emulator's launcher to replace it. */
    void stop() throws Exception {
        // stopGame ends the MIDlet, after which the emulator's launcher becomes current.
        call("stopGame", new Class[0]);
        waitForEnd();
    }

    /** Waits for the MIDlet to end and the emulator's launcher to replace it. */
    void waitForEnd() throws Exception {
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() throws Exception {
                return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
            }
        });
    }
}
