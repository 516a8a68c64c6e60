/*
 * Checks the board-moving rules of the running game by calling its static methods through
 * Rules.call on hand-built boards, then comparing its colour grid, layers and cursor with grids
 * built by the local row and column shifters. Grids are 36-entry arrays indexed row * 6 + column,
 * and each layer is a long with bit i for cell i. The first three tests paint their own boards.
 * The last test also runs the game's play method and sets mode back to 0.
 */
package harness;

import static harness.Rules.BLOCKER;
import static harness.Rules.BOMB;
import static harness.Rules.PIECE;
import static harness.Rules.call;
import static harness.Rules.colours;
import static harness.Rules.cursor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Rules: slides move one line cyclically, blocked lines, the 2x2 piece. */
public class BoardRulesTest extends RuleTest {
    /** Row r shifted one cell right (or left). */
    private static int[] row(int[] g, int r, boolean right) {
        // Works on a copy, so only the six entries of row r are overwritten and every other row
        // keeps its cells.
        int[] s = g.clone();
        for (int c = 0; c < 6; c++) {
            // Going right, cell c moves to (c + 1) % 6, so c = 5 lands in column 0. Going left, (c
            // + 5) % 6 is c - 1 wrapped, so c = 0 lands in column 5.
            s[r * 6 + (right ? c + 1 : c + 5) % 6] = g[r * 6 + c];
        }
        return s;
    }

    /** Column c shifted one cell down (or up). */
    private static int[] column(int[] g, int c, boolean down) {
        int[] s = g.clone();
        for (int r = 0; r < 6; r++) {
            // Because % and * bind left to right, the target is ((r + 1) % 6) * 6 + c. Down sends
            // row 5 to row 0, and up sends row 0 to row 5 through (0 + 5) % 6.
            s[(down ? r + 1 : r + 5) % 6 * 6 + c] = g[r * 6 + c];
        }
        return s;
    }

    @Test
    public void aSlideMovesOneLineCyclicallyWithAllItsLayers() {
        int[] g = Rules.pattern(6, 1, 9);
        long[] b = Rules.paint(g);
        // Bit 17 is row 2, column 5, the last cell of the row about to slide, so the wrap of a
        // non-colour layer is checked as well.
        b[BOMB] = 1L << 17;

        call("rotateRow", 2, true, b, false); // slides row 2, forward = right
        // The expected grid is carried forward, so the column check below starts from the already
        // slid row.
        g = row(g, 2, true);
        assertArrayEquals("row 2 one cell right, the last cell to the front", g, colours());
        assertEquals("the bomb on (2,5) wraps to (2,0)", 1L << 12, b[BOMB]);

        call("rotateColumn", 3, false, b, false); // slides column 3 up
        assertArrayEquals("column 3 one cell up, the top cell to the bottom", column(g, 3, false), colours());
    }

    /** "rows ... cols ...": 1 where the line may not move. */
    private static String blocked(long[] b) {
        StringBuilder s = new StringBuilder("rows ");
        for (int i = 0; i < 6; i++) {
            // Each line adds one digit in index order, so all twelve answers are compared in one
            // assertion.
            s.append((Boolean) call("rowBlocked", b, i) ? 1 : 0);
        }
        s.append(" cols ");
        for (int i = 0; i < 6; i++) {
            s.append((Boolean) call("columnBlocked", b, i) ? 1 : 0);
        }
        return s.toString();
    }

    @Test
    public void aLineWithABlockerOrWhoseLinkedLineHasOneIsBlocked() {
        long[] b = Rules.paint(new int[36]);
        b[BLOCKER] = 1L << 10; // (1,4)
        assertEquals("its row and column only", "rows 010000 cols 000010", blocked(b));

        Rules.piece(14); // rows 2-3, columns 2-3 are linked in pairs
        b[BLOCKER] = 1L << 12 | 1L << 2; // (2,0) and (0,2)
        // The assignment replaces the earlier blocker. Row 0 and column 0 are blocked by their own
        // blockers, while row 3 and column 3 are blocked only through the link.
        assertEquals("row 3 through row 2, column 3 through column 2", "rows 101100 cols 101100", blocked(b));
    }

    @Test
    public void thePieceDragsItsNeighbourLineAndNeverWraps() {
        int[] g = Rules.pattern(6, 1, 9);
        long[] b = Rules.paint(g);
        Rules.piece(7); // (1,1): rows 1-2, columns 1-2

        call("rotateRow", 2, true, b, false);
        // Both rows shift, so the expected grid applies the same right shift to row 2 and to row
        // 1.
        g = row(row(g, 2, true), 1, true);
        assertArrayEquals("row 1 goes with row 2", g, colours());
        assertEquals(8, cursor());
        // 195 sets bits 0, 1, 6 and 7, a 2x2 square on a 6-wide grid. Shifted by 8 it covers cells
        // 8, 9, 14 and 15, one column right of the start.
        assertEquals(195L << 8, b[PIECE]);

        call("rotateRow", 1, true, b, false);
        call("rotateRow", 1, true, b, false);
        // Each of the two slides moves both rows, so four shifts are applied. The cursor goes 8,
        // 9, 10, leaving the piece in columns 4 and 5.
        g = row(row(row(row(g, 1, true), 2, true), 1, true), 2, true);
        assertEquals("piece at the right edge", 10, cursor());
        call("rotateRow", 2, true, b, false);
        // Another right slide would carry the piece across the edge, so both the grid and the mask
        // stay as they were.
        assertArrayEquals("refused at the right edge", g, colours());
        assertEquals(195L << 10, b[PIECE]);

        call("rotateColumn", 5, false, b, false);
        g = column(column(g, 5, false), 4, false);
        assertArrayEquals("column 4 goes with column 5", g, colours());
        // Cursor 4 is row 0, column 4: the piece rose from rows 1-2 to rows 0-1.
        assertEquals(4, cursor());
        call("rotateColumn", 4, false, b, false);
        assertArrayEquals("refused at the top edge", g, colours());
        assertEquals(195L << 4, b[PIECE]);
    }

    @Test
    public void noBlockerComesWhileALevelEndsOrARingRuns() {
        Emu.set("GameScreen", "maxBlockers", 5);
        Emu.set("GameScreen", "maxBlockerChance", 103);
        Emu.set("Game", "mode", 1);
        Emu.set("Game", "state", 3);
        Emu.set("Game", "blockerChance", 100);
        assertFalse("level end", (Boolean) call("trySpawnBlocker", Rules.board()));
        Emu.set("Game", "state", 4);
        // blockerChance is written again before each call, so each assertion starts from a known
        // value. Only the state differs between the first two calls.
        Emu.set("Game", "blockerChance", 100);
        assertTrue("in play", (Boolean) call("trySpawnBlocker", Rules.board()));
        Emu.set("Game", "blockerChance", 103);
        assertFalse("its ring runs", (Boolean) call("trySpawnBlocker", Rules.board()));
        Emu.set("Game", "state", 0); // the driver's frames, no state of play to drive
        // Runs the game's play method thirty times with state 0. After that, the same chance of
        // 103 that was refused above is accepted.
        for (int frame = 0; frame < 30; frame++) {
            Rules.callGame("play");
        }
        Emu.set("Game", "blockerChance", 103);
        assertTrue("the ring has closed: a second one", (Boolean) call("trySpawnBlocker", Rules.board()));

        boolean[] achieved = (boolean[]) Emu.get("GameScreen", "achieved");
        // Every item but 7 is marked achieved, which leaves item 7 as the one unlocks reports.
        Arrays.fill(achieved, true);
        achieved[7] = false;
        Emu.set("Game", "saveSkip", true);
        assertTrue("a blocker unlocks item 7", (Boolean) Rules.callGame("unlocks"));
        assertEquals(7, Emu.getInt("Game", "unlockShown"));
        // Mode goes back to 0 because the following tests share the running game's statics.
        Emu.set("Game", "mode", 0);
    }
}
