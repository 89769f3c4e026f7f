/** Opens the URL-SUPPORT address of the pause menu's link entry. */
final class UrlLauncher implements Runnable {
    static void init(GloftTASM midlet, String url) {
    }

    public void run() {
    }
}
