/*
 * Drives the running game with key taps to check two things: solving puzzles marks them and opens
 * level 1 after three, and a reset of progress persists. Each puzzle is laid one slide short of
 * its solution, so a single UP tap solves it. Play.await waits for the frame loop to react, and
 * rule and drawing methods are called by reflection.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs of the progress: puzzles solved and the next level opened; reset progress. */
public class PuzzleJobsTest extends JobTest {
    /** Lays the loaded puzzle's solution (targetBoard) with column 3, the cursor's, turned one cell down. */
    private static void oneSlideShortOfTheSolution() {
        long[] solution = (long[]) Emu.get("GameScreen", "targetBoard");
        long[] board = Play.layers();
        // 0x041041041 sets bits 0, 6, 12, 18, 24 and 30, the first cell of each row; << 3 moves
        // that to column 3.
        long column = 0x041041041L << 3;
        for (int layer = 0; layer < Emu.getInt("GameScreen", "puzzleColorCount"); layer++) {
            long cells = solution[layer] & column;
            // << 6 moves each column cell one row down, >>> 30 wraps row 5 (bit 33) to row 0 (bit
            // 3), and & column drops bits that left the column.
            board[layer] = solution[layer] & ~column | (cells << 6 | cells >>> 30) & column;
        }
        // The rotated board must not count as solved already, or the tap would prove nothing.
        assertFalse((Boolean) Emu.call("GameScreen", "isSolved"));
    }

    private static boolean groupComplete(int level) {
        return (Boolean) Emu.call("GameScreen", "isGroupComplete", level);
    }

    /** Whether the chooser's slot of this puzzle (level 0, not the one in play) shows the tick, sprite 13, at its centre. */
    private static boolean ticked(int puzzle) throws ReflectiveOperationException {
        Image tick = ((Image[]) Emu.get("GameScreen", "images"))[13];
        // The slot is drawn into a blank 60x60 image, and one pixel, (30, 7), is compared with the
        // tick sprite's centre pixel.
        Image slot = Image.createImage(60, 60);
        Method drawCell = Emu.cls("GameScreen").getDeclaredMethod("drawCell", Graphics.class, int.class, int.class, int.class, int.class, int.class);
        drawCell.setAccessible(true);
        drawCell.invoke(null, slot.getGraphics(), 30, 0, 1, 0, puzzle);
        int[] want = new int[1], got = new int[1];
        tick.getRGB(want, 0, 1, tick.getWidth() / 2, tick.getHeight() / 2, 1, 1);
        slot.getRGB(got, 0, 1, 30, 1 + 6, 1, 1);
        return got[0] == want[0];
    }

    @Test
    public void threeSolvedPuzzlesOpenTheNextLevel() throws ReflectiveOperationException {
        Play.start(2);
        for (int stage = 0; stage < 3; stage++) {
            assertEquals(0, Emu.getInt("Game", "level"));
            assertEquals(stage, Emu.getInt("Game", "stage"));
            assertFalse("level 1 locked", groupComplete(0));
            oneSlideShortOfTheSolution();
            Emu.tap(Emu.UP);
            assertTrue("solved", Play.await(() -> Play.state() == 3 || Play.state() == 11));
            // + binds before <<, so this is 1, 3, then 7: bits 0 up to stage.
            assertEquals("marked solved", (1 << stage + 1) - 1, Emu.getInt("GameScreen", "solvedPuzzles0"));
            // While level 0 is still incomplete, UP on the carousel must not change the level;
            // RIGHT then FIRE load the next stage.
            if (stage < 2) {
                Emu.tap('0'); // the solved note → the puzzle carousel
                assertTrue(Play.await(() -> Emu.getBool("Game", "selecting")));
                Emu.tap(Emu.UP);
                assertEquals("the next level stays locked", 0, Emu.getInt("Game", "level"));
                Emu.tap(Emu.RIGHT);
                Emu.tap(Emu.FIRE);
                assertFalse("next puzzle loaded", Emu.getBool("Game", "selecting"));
            }
        }
        assertTrue("three solved complete level 0", groupComplete(0));
        assertTrue("a solved puzzle's tick", ticked(0));
        assertFalse("no tick on an unsolved one", ticked(3));
        assertTrue("its unlock card", Play.await(() -> Play.state() == 11));
        Emu.tap('0'); // the card → the puzzle carousel
        assertTrue(Play.await(() -> Play.state() == 4 && Emu.getBool("Game", "selecting")));
        Emu.tap(Emu.UP);
        assertEquals("level 1 open", 1, Emu.getInt("Game", "level"));
    }

    @Test
    public void resetProgressClearsSolvedPuzzlesAndUnlocksAndIsSaved() {
        Emu.set("GameScreen", "solvedPuzzles0", 7);
        ((boolean[]) Emu.get("GameScreen", "achieved"))[18] = true;
        Emu.call("Game", "save");
        Play.choose(33);
        Play.choose(69);
        assertEquals("reset confirm", 7, Play.menu());
        Play.choose(42);
        assertEquals("back to options", 3, Play.menu());
        // The checks follow a restart, so the reset must have reached the save and not only
        // memory.
        Emu.restart();
        assertEquals("solved cleared", 0, Emu.getInt("GameScreen", "solvedPuzzles0"));
        assertEquals("unlocks cleared", 0, Emu.call("Game", "countUnlocked"));
        for (int i = 1; i <= 6; i++) {
            assertTrue("tip " + i + " re-armed", Emu.getBool("Game", "tip" + i));
        }
    }
}
