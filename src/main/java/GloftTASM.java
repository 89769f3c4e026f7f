import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it makes the game canvas on the first start and ends the game loop when destroyed. */
public class GloftTASM extends MIDlet implements Runnable {
    static GloftTASM instance;
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after each pause. The check keeps one canvas and starts the game
        // only once.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas(this, Display.getDisplay(this));
            // The canvas is shown by an event of the display; the game starts after it, so that
            // its loop finds the canvas current and does not set it a second time.
            Display.getDisplay(this).callSerially(this);
        }
    }

    /** Starts the game, once the canvas is shown. */
    public void run() {
        canvas.startGame();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }
}
