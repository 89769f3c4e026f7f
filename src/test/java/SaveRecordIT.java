import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveRecordIT {
    @Test
    public void theRecordIsMadeOnTheFirstStartWrittenAndReadBackOnTheNext() throws Exception {
        GameRunner.useHome("save-record");
        GameRunner game = GameRunner.start();
        game.waitForState(3);
        // the defaults: no position (-1 in bytes 9..16) and a fresh start (byte 36)
        byte[] made = new byte[46];
        for (int i = 9; i < 17; i++) {
            made[i] = -1;
        }
        made[36] = 1;
        assertArrayEquals(made, game.record());

        game.toTitle(true);
        game.press(GameRunner.FIRE);
        game.waitForState(6);
        game.choose(62);
        game.waitForState(9);
        game.choose(47);
        game.waitForDialog(47);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        // Down and fire in dialog 47 write byte 6 of the record as 1.
        assertEquals(1, game.record()[6]);
        // a save type the game does not know is put back to the first valid one when read
        byte[] saved = game.record();
        // 9 is not a known save type.
        saved[0] = 9;
        game.call("saveRecord", new Class[] {String.class, byte[].class}, "SMP4", saved);
        game.stop();

        game = game.restart();
        game.waitForState(3);
        // Byte 6 survives the restart, while byte 0 is put back to 0.
        assertEquals(1, game.save()[6]);
        assertEquals(0, game.save()[0]);
    }
}
