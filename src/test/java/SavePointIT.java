import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavePointIT {
    /**
     * Little-endian: the bytes 0x10, 0x27, 0, 0 give 10000. The top byte is not masked, so it
     * carries the sign.
     */
    private static int readInt(byte[] data, int at) {
        return data[at] & 0xFF | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | data[at + 3] << 24;
    }

    /**
     * Walks right onto the save point and waits out the saving message, which drops the keys
     * held when it goes.
     */
    static void save(final GameRunner game) throws Exception {
        game.holdUntil(GameRunner.RIGHT, "the saving message", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                // 7 is the save point's object id, looked up again as game.object(7) below.
                return (Integer) game.get("savingPointId") == 7;
            }
        });
        game.waitFor("the end of the saving message", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                return (Integer) game.get("savingPointId") == -1;
            }
        });
    }

    @Test
    public void theSavePointWritesACheckpointThatTheRetryMenuGoesBackTo() throws Exception {
        final GameRunner game = GameRunner.playing("save-point");
        save(game);
        // Byte 8 becomes 1 once a checkpoint is saved; bytes 9 to 12 hold its x and bytes 21 to 24
        // the save point's id.
        assertEquals(1, game.record()[8]);
        int savedX = readInt(game.record(), 9);
        assertEquals(7, readInt(game.record(), 21));

        // the pit at the level's left end: the player falls out of the map and its hp runs out
        game.holdUntil(GameRunner.LEFT, "the retry menu", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                return game.state() == 21;
            }
        });
        // 21 is the retry menu's state.
        game.waitForState(21);
        assertEquals("the checkpoint is offered", 0, game.get("selectedOption"));
        game.press(GameRunner.FIRE);
        NewGameIT.playLoadedLevel(game, 3);
        assertEquals(savedX, game.get(game.get("player"), "posX"));
        // stats[3] counts the one death in the pit.
        assertEquals(1, ((int[]) game.get("stats"))[3]);
        assertEquals("the save point stays used", 12, game.get(game.object(7), "state"));
    }
}
