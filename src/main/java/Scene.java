/** References that a level restart drops. */
final class Scene {
    /**
     * Only references are held here, so dropping them is enough to let go of the old level's data.
     */
    static Object entities;
    static Object tileMap;
}
