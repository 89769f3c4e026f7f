import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HideShowIT {
    @Test
    public void hiddenTheLoopPaintsNothingAndShownItGoesOnWithAFullRedraw() throws Exception {
        GameRunner.useHome("hide-show");
        GameRunner game = GameRunner.start();
        game.toMainMenu();
        game.call("hideNotify", new Class[0]);
        assertEquals(true, game.get("busy"));
        int frame = (Integer) game.get("frameCounter");
        Thread.sleep(500);
        assertEquals("no frame runs while hidden", frame, game.get("frameCounter"));

        game.call("showNotify", new Class[0]);
        assertEquals(false, game.get("busy"));
        Thread.sleep(500);
        assertTrue((Integer) game.get("frameCounter") > frame);
        assertEquals(6, game.state());
    }
}
