/*
 * Sends the player into a pit twice on a level with no checkpoint. The first time, restart is
 * confirmed in dialog 25. The level reloads in mode 3 with the player back at x 64 and 100 hp. The
 * second time, back opens dialog 63, and its second answer returns to the main menu through
 * loading mode 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoseIT {
    /**
     * Holds left until the retry menu (state 21) shows, then waits until that state is settled.
     */
    private static void fallInThePit(final GameRunner game) throws Exception {
        game.holdUntil(GameRunner.LEFT, "the retry menu", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                return game.state() == 21;
            }
        });
        game.waitForState(21);
    }

    @Test
    public void withNoCheckpointRetryRestartsTheLevelAndBackQuitsToTheMenu() throws Exception {
        GameRunner game = GameRunner.playing("lose");
        fallInThePit(game);
        assertEquals(0, game.get(game.get("player"), "hp"));
        assertEquals("only the restart is offered", 1, game.get("selectedOption"));
        game.press(GameRunner.FIRE);
        game.waitForDialog(25);
        // Down then fire picks the second answer of dialog 25.
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        NewGameIT.playLoadedLevel(game, 3);
        assertEquals(64, game.x(game.get("player")));
        assertEquals(100, game.get(game.get("player"), "hp"));

        game.press(GameRunner.BACK);
        fallInThePit(game);
        game.press(GameRunner.BACK);
        game.waitForDialog(63);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        assertEquals(2, game.loadingMode());
        game.waitForState(6);
    }
}
