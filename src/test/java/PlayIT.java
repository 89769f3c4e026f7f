import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayIT {
    @Test
    public void theDirectionKeysWalkThePlayerAndTheCameraFollows() throws Exception {
        GameRunner.useHome("play");
        GameRunner game = GameRunner.start();
        game.toMainMenu();
        game.choose(28);
        game.waitForDialog(47);
        game.press(GameRunner.FIRE);
        NewGameIT.playLoadedLevel(game);
        Object player = game.get("player");
        Object hero = game.get("hero");
        int x = (Integer) game.get(player, "posX");
        int cameraX = (Integer) game.get(hero, "posX");

        game.hold(GameRunner.RIGHT, 1500);
        assertEquals(1, game.get(player, "facing"));
        assertTrue((Integer) game.get(player, "posX") > x);
        assertTrue("the camera object follows", (Integer) game.get(hero, "posX") > cameraX);
        int right = (Integer) game.get(player, "posX");

        game.hold(GameRunner.LEFT, 500);
        assertEquals(0, game.get(player, "facing"));
        assertTrue((Integer) game.get(player, "posX") < right);
    }
}
