/** The text table that GameCanvas reads while it initialises. */
final class TextTable {
    /**
     * Static and never assigned here, so it stays null until something sets it.
     */
    static String[] lines;
}
