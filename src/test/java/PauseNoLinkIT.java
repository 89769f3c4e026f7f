import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseNoLinkIT {
    @Test
    public void withoutUrlSupportThePauseMenuHasNoLinkEntry() throws Exception {
        GameRunner.useHome("pause-no-link");
        // the MIDlet class on its own has none of the suite's properties
        GameRunner game = GameRunner.start(new String[] {"--appclasspath", "target/game.jar", "GloftTASM"});
        PauseLinkIT.toPauseMenu(game);
        int[] items = (int[]) game.get("menuItems");
        // Without the link, resume (59) is the first row, and five rows remain.
        assertEquals(59, items[0]);
        assertEquals(5, game.get("itemCount"));
    }
}
