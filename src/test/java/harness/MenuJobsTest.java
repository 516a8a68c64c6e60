/*
 * Drives the running game through its menus by key taps, starting each test at the main menu as
 * set up by JobTest. Play.menu() gives the id of the open menu or -1, and Play.layout() tells the
 * screens apart; items are found by label index. The options test restarts the MIDlet to read
 * settings back from the kept record store. The exit test leaves the MIDlet destroyed.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs: the main menu's items and Back, the info pages, the options, exit. Each starts at the main menu. */
public class MenuJobsTest extends JobTest {
    private static void back(int expectedMenu) {
        Emu.tap(Emu.SOFT_RIGHT);
        // Waits up to 15 s, so a menu that changes some frames after the tap still passes.
        assertTrue("Back → menu " + expectedMenu, Play.await(() -> Play.menu() == expectedMenu));
    }

    @Test
    public void eachMainMenuItemOpensItsScreenAndBackReturns() {
        // item compares menu strings with labels[32] by identity, so -1 means no entry holds that
        // very string.
        assertEquals("no Continue without a game", -1, Play.item(32));
        assertEquals("play is first", 0, Play.item(29));
        Play.choose(29);
        assertEquals("mode select", 1, Play.menu());
        back(0);
        Play.choose(30);
        // Collection and high scores close the menu, so they are recognised by a negative menu id
        // plus their layout number.
        assertTrue("collection", Play.await(() -> Play.menu() < 0 && Play.layout() == 4));
        back(0);
        Play.choose(31);
        assertTrue("high scores", Play.await(() -> Play.menu() < 0 && Play.layout() == 9));
        back(0);
        Play.choose(33);
        assertEquals("options", 3, Play.menu());
        back(0);
        Play.choose(34);
        assertEquals("info", 4, Play.menu());
        back(0);
        Play.choose(35);
        assertEquals("exit confirm", 5, Play.menu());
        // In the confirm menu, label 43 declines; the exit test uses 42 to accept.
        Play.choose(43);
        assertEquals("no → main menu", 0, Play.menu());
        assertTrue("still running", Emu.get("Game", "instance") != null);
    }

    @Test
    public void theThreeInfoPagesOpenAndBackReturnsToInfo() {
        Play.choose(34);
        // Each pair is an info item's label index and the layout its page shows. Back from a page
        // returns to info menu 4, and a final Back returns to the main menu.
        int[][] pages = {{91, 8}, {93, 10}, {92, 11}};
        for (int[] page : pages) {
            Play.choose(page[0]);
            assertTrue("item " + page[0] + " → screen " + page[1], Play.await(() -> Play.menu() < 0 && Play.layout() == page[1]));
            back(4);
        }
        back(0);
    }

    @Test
    public void optionsToggleSoundAndChangeTheOptionValuesKeptAfterExit() {
        Play.choose(33);
        // The main-menu setup answers the start-up sound question with the right soft key, which
        // leaves sound off.
        assertFalse("sound answered off", Emu.getBool("GameScreen", "soundEnabled"));
        Emu.tap(Emu.LEFT);
        assertTrue("sound on", Emu.getBool("GameScreen", "soundEnabled"));
        Emu.tap(Emu.RIGHT);
        assertFalse("sound off again", Emu.getBool("GameScreen", "soundEnabled"));

        Emu.tap(Emu.DOWN);
        assertEquals(1, Play.item(59));
        Emu.tap(Emu.LEFT);
        // Language takes five values. LEFT from 0 wraps to 4, and two RIGHT taps step 4 to 0 to 1.
        assertEquals("five-way wraps back", 4, Emu.getInt("Game", "language"));
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.RIGHT);
        assertEquals("five-way forward", 1, Emu.getInt("Game", "language"));
        assertEquals("cursor stays on it", 1, Emu.getInt("GameScreen", "cursor"));

        Emu.tap(Emu.DOWN);
        // a is read first, so the check holds whichever of its two values the setting had.
        int a = Emu.getInt("Game", "optionA");
        Emu.tap(Emu.RIGHT);
        assertEquals("two-way", 1 - a, Emu.getInt("Game", "optionA"));
        Emu.tap(Emu.DOWN);
        boolean b = Emu.getBool("Game", "optionB");
        Emu.tap(Emu.LEFT);
        assertEquals("on/off", !b, Emu.getBool("Game", "optionB"));
        back(0);
        // restart() loads fresh statics but keeps the in-memory record store, so the values read
        // now were loaded from what the options saved.
        Emu.restart();
        assertEquals("two-way kept", 1 - a, Emu.getInt("Game", "optionA"));
        assertEquals("on/off kept", !b, Emu.getBool("Game", "optionB"));
    }

    @Test
    public void exitYesDestroysTheMidlet() {
        Play.choose(35);
        Play.choose(42);
        assertTrue("destroyed", Play.await(() -> Emu.get("Game", "instance") == null));
        int frame = Emu.getInt("Game", "frame");
        // A condition that is never true turns waitUntil into a 300 ms wait, long enough for a
        // running frame loop to have advanced frame.
        Emu.waitUntil(() -> false, 300);
        assertEquals("frame loop stopped", frame, Emu.getInt("Game", "frame"));
        // the next test (or the class's end) restarts the MIDlet
    }
}
