import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelIT {
    /**
     * Presses each character of keys in turn, as the cheat sequences are read one key press at a
     * time.
     */
    private static void type(GameRunner game, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            game.press(keys.charAt(i));
        }
    }

    @Test
    public void afterTheLastLevelTheResultsLeadToTheExtraMenu() throws Exception {
        GameRunner.useHome("last-level");
        GameRunner game = GameRunner.start();
        game.toTitle(true);
        // some progress in the save, so that level select is offered; the unlock cheat opens
        // every level
        game.save()[35] = 1;
        game.press(GameRunner.FIRE);
        game.waitForState(6);
        type(game, "*#13971");
        game.choose(38);
        game.waitForState(8);
        // Six steps down from the first row reach level 6, the last one, which the unlock cheat
        // has unhidden.
        for (int i = 0; i < 6; i++) {
            game.press(GameRunner.DOWN);
        }
        game.press(GameRunner.FIRE);
        NewGameIT.playLoadedLevel(game);
        assertEquals(6, game.get("currentLevel"));

        // the level-end key sequence, typed in the pause menu, ends the last level
        game.press(GameRunner.LEFT_SOFT);
        game.waitForState(11);
        type(game, "*#13979");
        game.waitForState(20);
        assertEquals((byte) 1, game.get("gameMode"));
        game.press(GameRunner.LEFT_SOFT);
        // Loading mode 2, the same as quitting to the menu, not mode 1: no further level loads
        // after the last one.
        assertEquals(2, game.loadingMode());
        game.waitForState(28);
    }
}
