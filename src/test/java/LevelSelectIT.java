import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectIT {
    /**
     * Bit 31 set on a menu id hides that row.
     */
    private static final int HIDDEN = 0x80000000;

    private static void assertOffered(GameRunner game, int levels) throws Exception {
        int[] items = (int[]) game.get("menuItems");
        for (int level = 0; level < 7; level++) {
            // Level rows carry ids 39 to 45. Rows at index levels and above carry the hidden bit.
            assertEquals("level " + level, level < levels ? 39 + level : (39 + level) | HIDDEN, items[level]);
        }
    }

    @Test
    public void itOffersTheUnlockedLevelsAllOfThemWithTheUnlockCheatAndLoadsTheChosenOne() throws Exception {
        GameRunner.useHome("level-select");
        GameRunner game = GameRunner.start();
        game.toTitle(true);
        // a save with no level open: every row is hidden, and up keeps the cursor where it is
        game.save()[35] = 1;
        game.press(GameRunner.FIRE);
        game.waitForState(6);
        game.choose(38);
        game.waitForState(8);
        assertOffered(game, 0);
        game.press(GameRunner.UP);
        assertEquals(0, game.get("selectedIndex"));
        // progress in the save: levels 0 and 1 open
        game.save()[7] = 2;
        // Back, then reopening level select, rebuilds the rows, so the new value of save byte 7
        // shows.
        game.press(GameRunner.BACK);
        game.waitForState(6);
        game.choose(38);
        game.waitForState(8);
        assertOffered(game, 2);
        game.press(GameRunner.BACK);
        game.waitForState(6);

        // the unlock cheat, typed on the main menu: * # 1 3 9 7 1
        int[] keys = {'*', '#', '1', '3', '9', '7', '1'};
        for (int i = 0; i < keys.length; i++) {
            game.press(keys[i]);
        }
        // The flag is set as soon as the last key of the sequence lands, with no confirming key.
        assertEquals(true, game.get("unlockAllCheat"));
        game.choose(38);
        game.waitForState(8);
        assertOffered(game, 7);

        // the chosen level loads and starts
        game.press(GameRunner.DOWN);
        // Two steps down from level 0 select level 2.
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        NewGameIT.playLoadedLevel(game);
        assertEquals(2, game.get("currentLevel"));
    }
}
