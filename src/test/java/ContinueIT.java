import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueIT {
    @Test
    public void continueLoadsTheSavedLevelFromItsStart() throws Exception {
        GameRunner.useHome("continue");
        GameRunner game = GameRunner.start();
        game.toTitle(true);
        // level 3 reached, with a checkpoint and a score
        byte[] save = game.save();
        // Byte 7 holds the level and byte 8 the checkpoint; bytes 37 and 38 make the score
        // non-zero.
        save[7] = 3;
        save[8] = 1;
        save[37] = 1;
        save[38] = 7;
        game.press(GameRunner.FIRE);
        game.waitForState(6);
        game.choose(58);
        NewGameIT.playLoadedLevel(game);

        // continue zeroes the score and drops the checkpoint (resetGame), so play starts where
        // the level's record puts the player
        assertEquals(3, game.get("currentLevel"));
        assertEquals(0, game.save()[8]);
        assertEquals(0, game.get("score"));
        // posX keeps 8 fraction bits, so 64 << 8 = 16384 is x 64.
        assertEquals(64 << 8, game.get(game.get("player"), "posX"));
    }
}
