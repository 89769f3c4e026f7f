/*
 * Two options-menu tests share one home directory and one game. After each test the game is
 * stopped and kept, and the next test restarts it from the launcher. The first test toggles the
 * two settings at save indexes 1 and 2 and sets difficulty at index 6. It then makes delete save
 * appear and uses it. The second test pages through help and about, both of which wrap round at
 * each end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsIT {
    @BeforeClass
    public static void home() {
        GameRunner.useHome("options");
    }

    private static final int HIDDEN = 0x80000000;

    /** The game of the test before, ended; the next test starts it again from the launcher. */
    private static GameRunner ended;
    private GameRunner game;

    /**
     * The first test to run starts a new game. Any later one restarts the game the previous test
     * ended, so the tests work in either order.
     */
    private static GameRunner start() throws Exception {
        return ended == null ? GameRunner.start() : ended.restart();
    }

    /**
     * Runs after every test, so the game is always stopped and kept for the next start().
     */
    @After
    public void stop() throws Exception {
        game.stop();
        ended = game;
    }

    @Test
    public void theTogglesDifficultyAndDeleteSaveChangeTheSaveRecord() throws Exception {
        game = start();
        game.toMainMenu();
        game.choose(62);
        game.waitForState(9);
        // sound, second setting, difficulty, delete save (off: nothing to delete), about, help
        int[] items = (int[]) game.get("menuItems");
        assertEquals(52 | HIDDEN, items[3]);

        // Each fire on the sound row flips save[1], here to 0 and then back to 1.
        game.press(GameRunner.FIRE);
        assertEquals(0, game.save()[1]);
        game.press(GameRunner.FIRE);
        assertEquals(1, game.save()[1]);
        // Down moves to the second setting, which flips save[2] the same way.
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        assertEquals(0, game.save()[2]);
        game.press(GameRunner.FIRE);
        assertEquals(1, game.save()[2]);

        // The second answer of difficulty dialog 47 writes 1 at index 6 of both the save and the
        // stored record.
        game.choose(47);
        game.waitForDialog(47);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        assertEquals(1, game.save()[6]);
        assertEquals(1, game.record()[6]);

        // with progress in the save, delete save is offered; yes clears the record but for its
        // first six bytes, and takes the row away again
        game.save()[37] = 1;
        game.press(GameRunner.BACK);
        game.waitForState(6);
        game.choose(62);
        game.waitForState(9);
        game.choose(52);
        game.waitForDialog(53);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitForDialog(-1);
        assertEquals(0, game.save()[37]);
        assertEquals(0, game.record()[37]);
        // Index 6 lies past the first six bytes and is cleared. Index 1, the sound toggle, lies
        // within them and keeps its 1.
        assertEquals(0, game.record()[6]);
        assertEquals(1, game.record()[1]);
        assertEquals(52 | HIDDEN, ((int[]) game.get("menuItems"))[3]);
        game.press(GameRunner.FIRE);
        assertFalse((Boolean) game.get("dialogOpen"));
    }

    @Test
    public void helpAndAboutPageRoundAndBackLeadsToTheMainMenu() throws Exception {
        game = start();
        game.toMainMenu();
        game.choose(62);
        game.waitForState(9);

        game.choose(32);
        game.waitForState(25);
        // Six presses of right from page 0 visit 1 to 5 and wrap back to 0. Left from 0 then wraps
        // to 5.
        int[] pages = {1, 2, 3, 4, 5, 0};
        for (int i = 0; i < pages.length; i++) {
            game.press(GameRunner.RIGHT);
            assertEquals(pages[i], game.get("pageIndex"));
        }
        game.press(GameRunner.LEFT);
        assertEquals(5, game.get("pageIndex"));
        game.press(GameRunner.BACK);
        game.waitForState(9);

        // an about text of 15 lines makes three pages of seven
        String[] strings = (String[]) game.get("stringCache");
        StringBuffer text = new StringBuffer(strings[119]);
        for (int i = 1; i < 15; i++) {
            text.append('\n').append(i);
        }
        strings[119] = text.toString();
        game.choose(34);
        game.waitForState(16);
        assertTrue((String) game.get("messageText"), ((String) game.get("messageText")).startsWith("0:18 1.0.0\n"));
        assertEquals(3, game.get("pagedTextEnd"));
        // The about pages wrap round the same way: right from 2 goes to 0, and left from 0 goes to
        // 2.
        int[] about = {1, 2, 0};
        for (int i = 0; i < about.length; i++) {
            game.press(GameRunner.RIGHT);
            assertEquals(about[i], game.get("aboutPage"));
        }
        game.press(GameRunner.LEFT);
        assertEquals(2, game.get("aboutPage"));
        game.press(GameRunner.BACK);
        game.waitForState(9);
        game.press(GameRunner.BACK);
        game.waitForState(6);
    }
}
