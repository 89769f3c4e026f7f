/** The save point the player reached last. */
final class SavePoint {
    /**
     * The player's ground id at the moment the save point was touched.
     */
    int number;
}
