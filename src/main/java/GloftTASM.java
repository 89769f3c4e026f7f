import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it makes the game canvas on the first start and ends the game loop when destroyed. */
public class GloftTASM extends MIDlet {
    static GloftTASM instance;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas(this, Display.getDisplay(this));
            canvas.startGame();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }
}
