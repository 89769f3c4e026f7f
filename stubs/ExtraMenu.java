import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the extra menu (state 28), an outside promotional module that is not part of
 * this game and cannot be had. It reports itself available, so that the game's own code for it
 * runs; it shows a plain screen with the title it is given, and it is finished when the back
 * key's code (26) comes.
 */
final class ExtraMenu {
    private static final int BACK = 26;
    private static int width;
    private static int height;
    private static String title;
    private static boolean visible;

    static void init(GloftTASM midlet, GameCanvas canvas, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
    }

    static boolean isAvailable() {
        return true;
    }

    static boolean hasSecondary() {
        return true;
    }

    static void open(String name, int mode) {
        title = name;
        visible = true;
    }

    /** The secondary entry opens nothing of the game's; this stand-in has nothing behind it. */
    static void openSecondary() {
    }

    static boolean handleKey(int key) {
        if (key == BACK) {
            visible = false;
        }
        return key == BACK;
    }

    static void paint(Graphics g) {
        if (visible) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xffffff);
            g.setFont(Font.getDefaultFont());
            g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    static void setVisible(boolean shown) {
        visible = shown;
    }
}
