/** Loads the sounds of pack /3 and plays them on their channels. */
final class SoundManager {
    static int currentTrack;

    static void init(int count) {
    }

    static void load(String pack, int id) {
    }

    static void play(int id, boolean loop) {
    }

    static void stopAll() {
    }

    static boolean isMusicPlaying() {
        return false;
    }

    static void unloadAll() {
    }

    static void reset() {
    }

    static void close() {
    }
}
