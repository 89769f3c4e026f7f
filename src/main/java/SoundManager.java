import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds of pack /3 (WAV entries) through javax.microedition.media, one at a time.
 * Which channel a sound plays on, and whether that channel is on, GameCanvas.playSound decides.
 * Without a sound device the calls do nothing and the game plays on silent.
 */
final class SoundManager {
    /** The sound played last; -1 before any. */
    static int currentTrack = -1;
    /**
     * Empty until init, so a play before init returns at the length check.
     */
    private static byte[][] sounds = new byte[0][];
    private static Player[] players = new Player[0];
    private static Player playing;

    static void init(int count) {
        sounds = new byte[count][];
        players = new Player[count];
    }

    /** Reads sound id, entry id of a pack, through the game's pack reader. */
    static void load(String pack, int id) {
        GameCanvas.loadResource(pack);
        // id must be below the count given to init, or the store throws.
        sounds[id] = GameCanvas.readChunk(id);
        GameCanvas.closeStream();
    }

    static void play(int id, boolean loop) {
        stopAll();
        // The request is recorded even when that sound is missing, so a missing sound plays
        // nothing.
        currentTrack = id;
        if (id >= sounds.length || sounds[id] == null || sounds[id].length == 0) {
            return;
        }
        try {
            if (players[id] == null) {
                // Each player is made on its first play and kept; prefetching it makes later
                // starts quicker.
                players[id] = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
                players[id].prefetch();
            }
            players[id].setLoopCount(loop ? -1 : 1);
            // Rewinds, so a sound played again starts from its beginning.
            players[id].setMediaTime(0);
            players[id].start();
            playing = players[id];
        } catch (Exception e) {
            // On failure the player is dropped, so the next play makes it again; meanwhile the
            // game stays silent.
            players[id] = null;
        }
    }

    static void stopAll() {
        if (playing != null) {
            try {
                // A failed stop is ignored, and playing is cleared all the same.
                playing.stop();
            } catch (Exception e) {
            }
            playing = null;
        }
    }

    static boolean isMusicPlaying() {
        return playing != null && playing.getState() == Player.STARTED;
    }

    /** Stops and releases every player; the loaded sounds stay and play again when asked. */
    static void close() {
        stopAll();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    static void unloadAll() {
        close();
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = null;
        }
    }

    /** Back to the state after init, before the menu sounds are loaded again. */
    static void reset() {
        unloadAll();
        currentTrack = -1;
    }
}
