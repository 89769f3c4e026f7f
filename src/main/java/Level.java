/** Called once the level to play is chosen, before the loading screen starts. */
final class Level {
    /**
     * Empty: choosing a level reads nothing at this point.
     */
    static void load() {
    }
}
