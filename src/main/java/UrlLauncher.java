import javax.microedition.midlet.MIDlet;

/** Opens the URL-SUPPORT address of the pause menu's link entry, on a thread of its own. */
final class UrlLauncher implements Runnable {
    private static MIDlet midlet;
    private static String url;

    /**
     * Both fields are static: the last init call sets them for every instance.
     */
    static void init(GloftTASM owner, String address) {
        midlet = owner;
        url = address;
    }

    public void run() {
        try {
            // Any failure of the request is caught and dropped, so run never throws.
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
