/** The game is drawn for its own 128x160 screen, so design values are used as they are. */
final class Scaler {
    /**
     * Both calls give back the value unchanged, because the screen is the design size.
     */
    static int scale(int value) {
        return value;
    }

    static int scaleSecondary(int value) {
        return value;
    }
}
