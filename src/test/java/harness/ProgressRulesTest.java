/*
 * Checks GameScreen's and Game's puzzle rules by writing their fields through Emu and calling
 * their methods while RuleTest keeps the frame loop paused. The board test builds a solved
 * position and then breaks it. The progress tests set the four solved words either directly or
 * through markSolved.
 */
package harness;

import static harness.Rules.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Rules: a puzzle is solved against its solution; the solved bits and level unlocks; the score table order. */
public class ProgressRulesTest extends RuleTest {
    private static final String[] WORDS = {"solvedPuzzles0", "solvedPuzzles25", "solvedPuzzles50", "solvedPuzzles75"};
    private static boolean solved() {
        return (Boolean) call("isSolved");
    }

    @Test
    public void solvedWhenTheEightColoursAndThePieceMatchTheSolution() {
        // pattern(1, 2, 8) colours cell (r, c) with (r + 2c) % 8; the mask 195 << 14 covers cells
        // 14, 15, 20 and 21, a 2x2 block.
        long[] b = Rules.paint(Rules.pattern(1, 2, 8));
        Rules.piece(14);
        // Solution and piece target are copied from the board itself, so isSolved must hold.
        System.arraycopy(b, 0, (long[]) Emu.get("GameScreen", "targetBoard"), 0, 8);
        Emu.set("GameScreen", "cursorMaskTarget", 195L << 14);
        assertTrue(solved());

        // Each colour keeps its count; only positions differ.
        b[0] ^= 1L << 0 | 1L << 2; // (0,0) colour 0 and (0,2) colour 4 change places
        b[4] ^= 1L << 0 | 1L << 2;
        assertFalse("two cells swapped", solved());
        b[0] ^= 1L << 0 | 1L << 2;
        b[4] ^= 1L << 0 | 1L << 2;
        // Anchor 15 shifts the piece one column right of cursorMaskTarget.
        Rules.piece(15);
        assertFalse("the piece one cell off", solved());
    }

    @Test
    public void puzzleModeStartsAtTheFirstUnsolvedPuzzleOfAnyWord() {
        // With puzzles 0-49 and 50 solved, 51 is the first unsolved: level 51 / 5 = 10, stage 51 %
        // 5 = 1.
        Emu.set("GameScreen", "solvedPuzzles0", (1 << 25) - 1);
        Emu.set("GameScreen", "solvedPuzzles25", (1 << 25) - 1);
        Emu.set("GameScreen", "solvedPuzzles50", 1);
        call("initStage", 2);
        assertEquals("puzzle 51: level 10", 10, Emu.getInt("Game", "level"));
        assertEquals("puzzle 51: stage 1", 1, Emu.getInt("Game", "stage"));
    }

    private static void solve(int... puzzles) {
        for (int p : puzzles) {
            // Five stages per level: puzzle 37 is level 7, stage 2.
            Emu.set("Game", "level", p / 5);
            Emu.set("Game", "stage", p % 5);
            call("markSolved");
        }
    }

    @Test
    public void puzzle0To99HaveOneBitEachInFourWords() {
        for (String w : WORDS) {
            Emu.set("GameScreen", w, 0);
        }
        // The first and last puzzle of each word, kept sorted because binarySearch below needs it.
        int[] ends = {0, 24, 25, 49, 50, 74, 75, 99};
        solve(ends);
        for (String w : WORDS) {
            assertEquals(w, 1 | 1 << 24, Emu.getInt("GameScreen", w));
        }
        for (int p = 0; p < 100; p++) {
            assertEquals("puzzle " + p, Arrays.binarySearch(ends, p) >= 0, call("isLevelDone", p / 5, p % 5));
        }
    }

    private static String complete() {
        StringBuilder s = new StringBuilder();
        for (int g = 0; g < 20; g++) {
            s.append((Boolean) call("isGroupComplete", g) ? 1 : 0);
        }
        return s.toString();
    }

    @Test
    public void aLevelIsCompleteWithThreeOfItsFivePuzzles() {
        for (String w : WORDS) {
            Emu.set("GameScreen", w, 0);
        }
        solve(0, 1, 35, 37, 60, 63, 97, 98); // two each in levels 0, 7, 12 and 19
        assertEquals("00000000000000000000", complete());
        // A third puzzle each completes levels 0, 7, 12 and 19 and no others.
        solve(2, 39, 64, 99);
        assertEquals("10000001000010000001", complete());
    }

    @Test
    public void theScoreTableSortsUpAndTheInitialsGoWithTheirScores() {
        int[] scores = (int[]) Emu.get("Game", "scores");
        char[] names = (char[]) Emu.get("Game", "names");
        // The arrays are sorted in place, and each three-letter name moves with its score; the two
        // tens keep B before D.
        System.arraycopy(new int[] {50, 10, 40, 10, 0, 90, 20, 30, 70, 60}, 0, scores, 0, 10);
        "AAABBBCCCDDDEEEFFFGGGHHHIIIJJJ".getChars(0, 30, names, 0);

        Rules.callGame("sortScores");
        assertArrayEquals(new int[] {0, 10, 10, 20, 30, 40, 50, 60, 70, 90}, scores);
        assertEquals("EEEBBBDDDGGGHHHCCCAAAJJJIIIFFF", new String(names));
    }
}
