/*
 * Walks from the first start to the main menu, picks item 98 and then item 37 to reach state 28,
 * and checks that hideNotify and showNotify toggle ExtraMenu's visibility and that fire keeps the
 * state. Back then leaves through loading mode 5, which takes four steps to state 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExtraMenuIT {
    @Test
    public void theExtraItemOpensStateTwentyEightAndBackReturnsThroughLoadingWithTheTitleMusic() throws Exception {
        GameRunner.useHome("extra-menu");
        GameRunner game = GameRunner.start();
        game.toMainMenu();
        assertEquals("save byte 5 mirrors the extra menu's availability", 1, game.save()[5]);

        game.choose(98);
        assertEquals("the secondary entry writes game mode 1 first", 1, game.save()[4]);
        assertEquals(6, game.state());

        game.choose(37);
        game.waitForState(28);
        // The canvas's notify callbacks are called directly, standing in for the platform hiding
        // and reshowing it.
        game.call("hideNotify", new Class[0]);
        assertEquals(false, game.get("ExtraMenu", "visible"));
        game.call("showNotify", new Class[0]);
        assertEquals(true, game.get("ExtraMenu", "visible"));
        game.press(GameRunner.FIRE);
        assertEquals(28, game.state());
        game.press(GameRunner.BACK);
        assertEquals(5, game.loadingMode());
        game.waitForState(6);
        assertEquals(4, game.get("loadStepCount"));
        assertEquals("the title music plays again", 0, game.get("SoundManager", "currentTrack"));
    }
}
