/*
 * Listens to the emulator's messages, through which the platform request arrives, and collects the
 * text of each one. It then starts a new game and opens the pause menu, where the first entry must
 * be 87. Choosing that entry must produce a message whose text ends with the support address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class PauseLinkIT {
    /** From the main menu into a new game, and its pause menu. */
    static void toPauseMenu(GameRunner game) throws Exception {
        game.toNewGame();
        game.press(GameRunner.LEFT_SOFT);
        game.waitForState(11);
    }

    @Test
    public void theLinkEntryHandsTheUrlSupportAddressToPlatformRequest() throws Exception {
        final List<String> requests = new ArrayList<String>();
        // The listener is registered before the game starts, so no message sent during the run is
        // missed. The list keeps the messages in arrival order.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(text);
            }
        });
        GameRunner.useHome("pause-link");
        GameRunner game = GameRunner.start();
        toPauseMenu(game);
        assertEquals(87, ((int[]) game.get("menuItems"))[0]);
        game.choose(87);
        game.waitFor("the platform request", new GameRunner.Condition() {
            public boolean holds() {
                return !requests.isEmpty();
            }
        });
        // Only the end of the text is checked, since the message may carry more text before the
        // address.
        assertTrue(requests.get(0), requests.get(0).endsWith("http://localhost/"));
    }
}
