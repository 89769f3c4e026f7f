import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BonusIT {
    @Test
    public void twoBlowsCopyTheBonusRoundsMovesAndWinIt() throws Exception {
        final GameRunner game = GameRunner.playing("bonus");
        SavePointIT.save(game);
        // the second battlezone starts the bonus round in the background, against character 5
        game.holdUntil(GameRunner.RIGHT, "the bonus round", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) game.get("bonusActive");
            }
        });
        // The round runs while gameplay stays in mode 0.
        assertEquals(0, game.mode());
        Object character = game.object(5);
        assertSame(character, game.get("Sprite2", "bonusTarget"));
        Object widget = game.get("gameWidget");
        assertEquals(10, game.get(widget, "animation"));

        // the first blow (animation 3) copies move 10, the second (animation 4) move 12
        game.press(GameRunner.FIRE);
        assertEquals(12, game.get(widget, "animation"));
        game.press(GameRunner.FIRE);
        assertFalse((Boolean) game.get("bonusActive"));
        // Bit 0x1000 of the character's flags must be clear once the round has ended.
        assertEquals(0, (Integer) game.get(character, "flags") & 0x1000);

        // at its frame 60 the round ends: won, so cinematic 5 runs and a bonus counts
        game.waitFor("the bonus", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                // Element 2 of stats counts bonuses and rises from 0 to 1 here.
                return ((int[]) game.get("stats"))[2] == 1;
            }
        });
        // The player leaves bonus mode once the round is over.
        assertFalse((Boolean) game.get(game.get("player"), "bonusMode"));
    }
}
