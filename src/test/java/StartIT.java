/*
 * Starts the game in its own home directory and checks that the MIDlet and canvas are the game's
 * own classes. It then records each state the canvas passes through until it reaches the title
 * state 3, and checks that the splash came right before it and loaded its font, animator and
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartIT {
    @Test
    public void bootSplashAndTitleRunWithTheirArtLoaded() throws Exception {
        GameRunner.useHome("start");
        GameRunner game = GameRunner.start();
        assertEquals("GloftTASM", game.midlet.getClass().getName());
        assertEquals("GameCanvas", game.canvas.getClass().getName());
        List<Integer> states = new ArrayList<Integer>();
        while (game.state() != 3) {
            // A state is added only when it differs from the last one recorded, so each run of
            // polls in the same state is kept once.
            if (states.isEmpty() || states.get(states.size() - 1) != game.state()) {
                states.add(game.state());
            }
            Thread.sleep(10);
        }
        assertEquals(2, (int) states.get(states.size() - 1));
        game.waitForDialog(10);
        // the splash loaded the font and the transition player, and no frame failed
        assertNotNull(((Object[]) game.get("uiSprites"))[3]);
        assertNotNull(game.get("animator"));
        assertTrue((Integer) game.get("frameState") >= 0);
        assertTrue((Integer) game.get("splashFrame") > 88);
    }
}
