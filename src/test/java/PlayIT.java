import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayIT {
    @Test
    public void theSkipKeyEndsTheOpeningAndThePlayerWalksJumpsStrikesAndPauses() throws Exception {
        GameRunner.useHome("play");
        final GameRunner game = GameRunner.start();
        game.toNewGame();
        // the player starts in a battlezone with no enemy: its skippable cinematic runs, and the
        // right soft key skips it to cinematic 2, which leaves the level as the opening's end
        assertEquals(2, game.mode());
        game.press(GameRunner.BACK);
        assertEquals(0, game.mode());
        // The opening's end leaves object 5 at x 120 with text 102.
        Object character = game.object(5);
        assertEquals(120, game.x(character));
        assertEquals(102, game.get(character, "textId"));

        final Object player = game.get("player");
        Object cameraObject = game.get("cameraObject");
        int cameraX = (Integer) game.get(cameraObject, "posX");
        // Right is held until the player reaches x 124, which puts the enemy in reach.
        game.holdUntil(GameRunner.RIGHT, "the enemy in reach", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                return game.x(player) >= 124;
            }
        });
        // Facing 1 after walking right.
        assertEquals(1, game.get(player, "facing"));
        assertTrue("the camera object follows", (Integer) game.get(cameraObject, "posX") > cameraX);

        game.press(GameRunner.UP);
        // Altitude rises right after the press and is back at 0 on landing.
        assertTrue("up jumps", (Integer) game.get(player, "altitude") > 0);
        game.waitFor("the landing", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                return (Integer) game.get(player, "altitude") == 0;
            }
        });

        // two blows beat the enemy (20 hp): a combo of 2, and 10 points
        game.press(GameRunner.FIRE);
        // Each blow takes 10 hp: the first leaves 10, and the second removes the enemy.
        assertEquals(10, game.get(game.object(6), "hp"));
        game.press(GameRunner.FIRE);
        assertNull(game.object(6));
        assertEquals(2, game.get("Sprite2", "comboCount"));
        assertEquals(10, game.get("score"));

        // the key latches: a key pressed and released between two frames counts as pressed and
        // released, which the pause key reads, but not as held, which walking reads
        int x = game.x(player);
        game.tap(GameRunner.RIGHT);
        // A tap is never seen as held, so the player stays at the same x.
        assertEquals(x, game.x(player));
        game.tap(GameRunner.LEFT_SOFT);
        game.waitForState(11);
    }
}
