import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CinematicIT {
    @Test
    public void theOpeningCinematicMovesCameraAndActorShowsItsDialogAndEnds() throws Exception {
        // An empty home of its own, so no earlier save changes how the game starts.
        GameRunner.useHome("cinematic");
        final GameRunner game = GameRunner.start();
        game.toNewGame();
        // Mode 2 is the running cinematic; its dialog switches play to mode 1.
        assertEquals(2, game.mode());
        game.waitFor("the cinematic's dialog", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                // the dialog takes keys from its second frame on
                return game.mode() == 1 && (Integer) game.get("scrollState") == 0;
            }
        });
        // by its keyframe 10 the camera track centred the view on x 160 and the object track
        // walked character 5 from 200 to 120; keyframe 11 opened dialog text 101
        assertEquals(96, game.x(game.get("cameraObject")));
        final Object character = game.object(5);
        assertEquals(120, game.x(character));
        assertEquals(game.call("getString", new Class[] {int.class}, 101), game.get("pagedText"));
        // the sprite track moved item 8 from 40 to 56 by keyframe 10, and glides it back
        final Object item = game.object(8);
        // Only "past 40" is checked, because the glide back may already be under way.
        assertTrue(game.x(item) > 40);

        // the fire key closes the dialog, the last keyframe runs and the cinematic ends
        game.press(GameRunner.FIRE);
        game.waitFor("the end of the cinematic", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                return game.mode() == 0;
            }
        });
        // The last keyframe leaves the character with text 102, which the bubble shows later.
        assertEquals(102, game.get(character, "textId"));
        // Once the cinematic has ended, the item is back at its starting x of 40.
        assertEquals(40, game.x(item));
        assertTrue("event 139 lets the view scroll", (Boolean) game.get("scrollUnlocked"));

        // near the character, its text shows in a speech bubble
        game.holdUntil(GameRunner.RIGHT, "the speech bubble", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                return (Integer) game.get(character, "bubbleTextId") == 102;
            }
        });
        // bubbleTime must still be above zero while the bubble shows.
        assertTrue((Integer) game.get(character, "bubbleTime") > 0);
    }
}
