import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet suite (target/game.jar) in MicroEmulator's headless mode in this JVM, and
 * reads the game's state by reflection on the classes that MicroEmulator's loader made.
 */
final class GameRunner {
    final MIDlet midlet;
    final Canvas canvas;

    private GameRunner(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    static GameRunner start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"target/game.jar"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof Canvas) {
                return new GameRunner(midlet, (Canvas) Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }
}
