import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


public class PauseIT {
    @Test
    public void resumeSettingsRestartAHiddenCanvasAndExit() throws Exception {
        GameRunner.useHome("pause");
        GameRunner game = GameRunner.start();
        PauseLinkIT.toPauseMenu(game);
        game.choose(59);
        game.waitForState(15);

        // the in-game settings switch sound and the second setting
        game.press(GameRunner.LEFT_SOFT);
        game.waitForState(11);
        game.choose(62);
        game.waitForState(12);
        // Fire on the first row flips sound, save byte 1, to 0; the second row flips byte 2.
        game.press(GameRunner.FIRE);
        assertEquals(0, game.save()[1]);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        assertEquals(0, game.save()[2]);
        game.press(GameRunner.BACK);
        game.waitForState(11);

        // restart reloads the level (loading mode 3) and play starts again
        game.choose(60);
        game.waitForDialog(25);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        NewGameIT.playLoadedLevel(game, 3);

        // hidden, the loop paints nothing; shown again, the full redraw opens the pause menu
        game.call("hideNotify", new Class[0]);
        // While the canvas is hidden, the frame counter must not move over half a second.
        int frame = (Integer) game.get("frameCounter");
        Thread.sleep(500);
        assertEquals(frame, game.get("frameCounter"));
        game.call("showNotify", new Class[0]);
        // showNotify opens the pause menu, state 11, rather than resuming play.
        game.waitForState(11);

        // exit writes the save and ends the MIDlet
        game.choose(36);
        game.waitForDialog(21);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitForEnd();
        assertTrue((Integer) game.get("frameState") < 0);
        // The save is written on exit, so the stored record's byte 36 reads 0.
        assertEquals(0, game.record()[36]);
    }
}
