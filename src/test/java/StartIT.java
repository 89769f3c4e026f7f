import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT {
    @Test
    public void theMidletShowsTheGameCanvas() throws Exception {
        GameRunner game = GameRunner.start();
        assertEquals("GloftTASM", game.midlet.getClass().getName());
        assertEquals("GameCanvas", game.canvas.getClass().getName());
    }
}
