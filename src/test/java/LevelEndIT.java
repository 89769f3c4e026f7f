/*
 * Plays a level from a save point to its end and checks the results. Right is held until state 20
 * (the results) is reached, and the counters and score are read there. Level progress is checked
 * at index 7 of both save() and record(). Pressing the left soft key then loads the next level in
 * loading mode 3 as level 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelEndIT {
    @Test
    public void theLevelEndsInItsLastBattlezoneWithResultsAndTheNextLevelLoads() throws Exception {
        final GameRunner game = GameRunner.playing("level-end");
        SavePointIT.save(game);
        // the last battlezone's cinematic sends event 150 (level 1), that is 114: the results
        game.holdUntil(GameRunner.RIGHT, "the results", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                return game.state() == 20;
            }
        });
        game.waitForState(20);
        // no item, no bonus, no death, under 180 s: 500 + 500
        assertEquals(0, game.get("collectedCount"));
        assertEquals(0, game.get("deathCount"));
        assertEquals(1000, game.get("totalScore"));
        // Seeing 1 in both save() and record() shows the level's completion reached the stored
        // record before the player confirms the results.
        assertEquals(1, game.save()[7]);
        assertEquals(1, game.record()[7]);

        game.press(GameRunner.LEFT_SOFT);
        NewGameIT.playLoadedLevel(game, 3);
        assertEquals(1, game.get("currentLevel"));
    }
}
