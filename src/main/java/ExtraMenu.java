import javax.microedition.lcdui.Graphics;

/** The extra menu (state 28). */
final class ExtraMenu {
    static void init(GloftTASM midlet, GameCanvas canvas, int width, int height) {
    }

    static boolean isAvailable() {
        return false;
    }

    static boolean hasSecondary() {
        return false;
    }

    static void open(String title, int mode) {
    }

    static void openSecondary() {
    }

    static boolean handleKey(int key) {
        return true;
    }

    static void paint(Graphics g) {
    }

    static void setVisible(boolean visible) {
    }
}
