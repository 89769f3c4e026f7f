/*
 * Plays a first start in an empty home. Fire on sound dialog 10 sets save bytes 1 and 2, and the
 * boot loading in mode 0 takes ten steps back to the title with track 0 playing. A restart in the
 * same home asks again, and down then fire clears both bytes, so no track plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstRunIT {
    @Test
    public void theSoundQuestionSetsSoundAndMusicThenTheBootLoadReturnsToTheTitle() throws Exception {
        GameRunner.useHome("first-run");
        GameRunner game = GameRunner.start();
        game.waitForState(3);
        game.waitForDialog(10);
        game.press(GameRunner.FIRE);
        assertEquals(1, game.save()[1]);
        assertEquals(1, game.save()[2]);
        assertEquals(0, game.loadingMode());
        game.waitForState(3);
        assertEquals("the boot load's steps", 10, game.get("loadStepCount"));
        assertTrue((Boolean) game.get("soundAsked"));
        assertEquals("the title music plays", 0, game.get("SoundManager", "currentTrack"));
        game.press(GameRunner.FIRE);
        game.waitForState(6);

        // Every start reads the save record and switches sound off again, so the question is
        // asked anew; no leaves sound and music off and plays nothing.
        game.stop();
        game = game.restart();
        game.waitForState(3);
        game.waitForDialog(10);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        assertEquals(0, game.save()[1]);
        assertEquals(0, game.save()[2]);
        // Waiting for state 4 first keeps the wait for state 3 from matching the title before the
        // loading has run.
        game.waitForState(4);
        game.waitForState(3);
        assertEquals(-1, game.get("SoundManager", "currentTrack"));
    }
}
