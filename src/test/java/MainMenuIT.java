/*
 * Checks the main menu's item ids, the hidden bit on level select with no progress, and bit 30 on
 * the extra menu's id. The cursor must step over the hidden row in both directions and stay put at
 * each end. The exit dialog 21 returns to state 6 on its first answer. Its second answer ends the
 * game loop with a negative frameState.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


public class MainMenuIT {
    /**
     * The top bit of an item id marks a row that is not offered.
     */
    private static final int HIDDEN = 0x80000000;

    @Test
    public void theCursorStepsOverTheRowsThatNeedProgressAndExitAsksFirst() throws Exception {
        GameRunner.useHome("main-menu");
        GameRunner game = GameRunner.start();
        game.toMainMenu();
        // continue, new game, level select (hidden: no progress), options, the extra menu (its
        // id marked by bit 30) and its secondary entry, exit
        int[] items = (int[]) game.get("menuItems");
        assertArrayEquals(new int[] {58, 28, 38 | HIDDEN, 62, 37 | 0x40000000, 98, 36},
                new int[] {items[0], items[1], items[2], items[3], items[4], items[5], items[6]});
        assertEquals(7, game.get("itemCount"));

        // From row 0, down goes to 1, skips hidden row 2 to reach 3, and then stops at row 6, the
        // last.
        int[] down = {1, 3, 4, 5, 6, 6};
        for (int i = 0; i < down.length; i++) {
            game.press(GameRunner.DOWN);
            assertEquals(down[i], game.get("selectedIndex"));
        }
        // Up skips row 2 the same way and stays at row 0 at the top.
        int[] up = {5, 4, 3, 1, 0, 0};
        for (int i = 0; i < up.length; i++) {
            game.press(GameRunner.UP);
            assertEquals(up[i], game.get("selectedIndex"));
        }

        game.choose(36);
        game.waitForDialog(21);
        game.press(GameRunner.FIRE);
        assertFalse((Boolean) game.get("dialogOpen"));
        assertEquals(6, game.state());

        game.choose(36);
        game.waitForDialog(21);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitForEnd();
        assertTrue((Integer) game.get("frameState") < 0);
    }
}
