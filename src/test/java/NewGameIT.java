import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NewGameIT {
    /** Waits out a level's loading screen, confirms its title card and waits for play. */
    static void playLoadedLevel(GameRunner game) throws Exception {
        playLoadedLevel(game, 1);
    }

    /**
     * mode is the loading mode expected: 1 for a new game or level select, 3 for a restart or the
     * next level.
     */
    static void playLoadedLevel(final GameRunner game, int mode) throws Exception {
        assertEquals(mode, game.loadingMode());
        game.waitFor("the level to load", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) game.get("loadDone");
            }
        });
        // A level load takes 62 steps; the unload back to the menu takes 5.
        assertEquals(62, game.get("loadStepCount"));
        assertEquals("the title card waits for a key", 4, game.state());
        game.press(GameRunner.FIRE);
        game.waitForState(15);
    }

    @Test
    public void newGameLoadsLevelZeroAndQuittingFreesItForTheNextLoad() throws Exception {
        GameRunner.useHome("new-game");
        final GameRunner game = GameRunner.start();
        game.toMainMenu();
        game.choose(28);
        // Down then fire takes the second answer of dialog 47, which sets save byte 6 to 1 before
        // loading.
        game.waitForDialog(47);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        assertEquals(1, game.save()[6]);
        playLoadedLevel(game);
        assertEquals(0, game.get("currentLevel"));
        // Layer 1 of level 0 is 32 tiles wide. Once the level is freed, the same call gives 0.
        assertEquals(32, game.call("getMapWidth", new Class[] {int.class}, new Object[] {1}, "Engine"));
        // the camera object first, then the level's records: the player with the
        // actors, a ground with the other objects
        Object cameraObject = game.get("cameraObject");
        Object player = game.get("player");
        // Layer slot 4 holds the camera object and slot 1 the player. Slot 4 is null after
        // quitting.
        assertSame(cameraObject, ((Object[]) game.get("Sprite2", "layers"))[4]);
        assertSame(player, ((Object[]) game.get("Sprite2", "layers"))[1]);
        assertEquals(19, game.get(game.get(cameraObject, "next"), "objectType"));
        // x 64 in 8.8 fixed point.
        assertEquals(64 << 8, game.get(player, "posX"));
        // each object has its animation player, started on animation 0
        assertEquals(0, game.call("getPlayerAnim", new Class[0]));

        // pause, quit to the menu: the level is freed
        game.press(GameRunner.LEFT_SOFT);
        game.waitForState(11);
        game.choose(26);
        game.waitForDialog(63);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        assertEquals(2, game.loadingMode());
        game.waitForState(6);
        assertEquals(5, game.get("loadStepCount"));
        assertEquals(0, game.call("getMapWidth", new Class[] {int.class}, new Object[] {1}, "Engine"));
        assertNull(((Object[]) game.get("Sprite2", "layers"))[4]);

        // a new game now asks before it overwrites the progress, then loads again
        game.choose(28);
        // With progress saved, dialog 55 comes first. Accepting it leads to dialog 47, which is
        // answered this time with its first option.
        game.waitForDialog(55);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitForDialog(47);
        game.press(GameRunner.FIRE);
        playLoadedLevel(game);
    }
}
