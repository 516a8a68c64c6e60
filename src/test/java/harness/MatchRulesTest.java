/*
 * Checks the game's matching, bomb, fall, refill and hint rules. Each test writes GameScreen
 * statics through Emu and calls the game's static methods on painted boards. Results are read back
 * from live arrays that the called methods fill: activeMasks, groupColors, cellCounts and
 * cellData. Cells are numbered row * 6 + column, and each mask has bit i for cell i. The
 * puzzle-mode case restores mode 0 in a finally block, so later tests see the default mode.
 */
package harness;

import static harness.Rules.BOMB;
import static harness.Rules.CLEARED;
import static harness.Rules.N;
import static harness.Rules.board;
import static harness.Rules.call;
import static harness.Rules.cells;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Rules: matching groups, bombs, falls, refills and the hint search. */
public class MatchRulesTest extends RuleTest {
    private static int count() {
        return Emu.getInt("GameScreen", "activePathCount");
    }

    /**
     * Emu hands back the live array, so the tests below that write into it set the groups the game
     * works on.
     */
    private static long[] masks() {
        return (long[]) Emu.get("GameScreen", "activeMasks");
    }

    @Test
    public void groupsOfThreeMatchAndThePieceCountsAsOneCell() {
        // no two neighbours alike, then an L of 5s (3), a pair of 6s, the piece in 7 with one 7 beside it
        int[] g = Rules.pattern(1, 2, 5);
        // Cells 0, 1 and 6 are (0,0), (0,1) and (1,0), an L of three 5s.
        for (int i : new int[] {0, 1, 6}) {
            g[i] = 5;
        }
        g[30] = g[31] = 6;
        // Cell 9 is (1,3), just above the piece cells 15, 16, 21 and 22.
        for (int i : new int[] {9, 15, 16, 21, 22}) {
            g[i] = 7;
        }
        long[] b = Rules.paint(g);
        Rules.piece(15);

        call("markMatches", b, false);
        assertEquals("only the L; the piece and one cell are 2", 1, count());
        assertEquals(cells(0, 1, 6), masks()[0]);
        assertEquals(5, ((int[]) Emu.get("GameScreen", "groupColors"))[0]);

        // Cell 14 is taken out of its old colour layer first, so it is not in two layers at once.
        b[g[14]] &= ~(1L << 14);
        b[7] |= 1L << 14; // a second 7 beside the piece
        call("markMatches", b, false);
        assertEquals(2, count());
        // 195 << 15 covers cells 15, 16, 21 and 22. With cells 9 and 14 added, the group has six
        // cells.
        assertEquals("the whole piece and both cells", 195L << 15 | cells(9, 14), masks()[1]);
        assertEquals(7, ((int[]) Emu.get("GameScreen", "groupColors"))[1]);

        // The count is zeroed by hand, so a zero afterwards shows that markMatches added nothing
        // in mode 2.
        Emu.set("GameScreen", "activePathCount", 0);
        Emu.set("Game", "mode", 2);
        try {
            call("markMatches", b, false);
            assertEquals("no matching in puzzle mode", 0, count());
        } finally {
            Emu.set("Game", "mode", 0);
        }
    }

    @Test
    public void groupsScoredTogetherShareOneLabelAndTheirCellsFlyWhereThereIsRoom() {
        Rules.paint(new int[36]);
        Arrays.fill((int[]) Emu.get("GameScreen", "blockAge"), -1);
        masks()[0] = cells(0, 1, 2);
        masks()[1] = cells(30, 31, 32);
        Emu.set("GameScreen", "activePathCount", 2);
        Emu.set("GameScreen", "comboLevel", 1);
        call("scoreGroups");
        int slot = 0;
        // If no slot holds -2000, the index passes the end of the array and the test fails with an
        // exception.
        while (((int[]) Emu.get("GameScreen", "blockValue"))[slot] != -2000) {
            slot++;
        }
        int x = ((int[]) Emu.get("GameScreen", "blockX"))[slot] + ((int[]) Emu.get("GameScreen", "blockW"))[slot] / 2;
        // The centre x is compared with a tolerance of 1 pixel through the delta overload of
        // assertEquals. The y value must match exactly.
        assertEquals("the shared label: column 1 of rows 0 and 5", Emu.getInt("GameScreen", "boardX") + 26, x, 1);
        assertEquals(Emu.getInt("GameScreen", "boardY") + 65, ((int[]) Emu.get("GameScreen", "blockY"))[slot]);

        short[] data = (short[]) Emu.get("GameScreen", "cellData");
        Arrays.fill(data, (short) 0);
        data[0] = 40; // groups of 40 and 5 entries at 0 and 321 leave 38 shorts from 362
        data[321] = 5;
        Emu.set("GameScreen", "dropCount", 2);
        Arrays.fill((int[]) Emu.get("GameScreen", "groupSizes"), 0, 6, 1);
        call("insertBallRow", 6, 1);
        // dropCount going from 2 to 5 means three new groups were written. The first starts at 362
        // with its size, 1.
        assertEquals("three of six one-cell groups fit", 5, Emu.getInt("GameScreen", "dropCount"));
        assertEquals(1, data[362]);
    }

    /** The cells of the 3x3 around c that are on the board. */
    private static long blast(int c) {
        long m = 0;
        // Rows and columns one step either side of c are clipped to 0..5. So c = 0 gives the four
        // cells 0, 1, 6 and 7, and c = 14 gives nine cells from 7 to 21.
        for (int r = c / 6 - 1; r <= c / 6 + 1; r++) {
            for (int k = c % 6 - 1; k <= c % 6 + 1; k++) {
                if (r >= 0 && r < 6 && k >= 0 && k < 6) {
                    m |= 1L << (r * 6 + k);
                }
            }
        }
        return m;
    }

    @Test
    public void matchedBombsClearTheir3x3AndChain() {
        long[] b = Rules.paint(new int[36]);
        Rules.piece(21);
        b[BOMB] = cells(14, 7, 0, 17, 30); // 14 sets off 7, 7 sets off 0; 17 on its own; 30 untouched
        masks()[0] = cells(13, 14);
        masks()[1] = cells(5, 11, 17);
        Emu.set("GameScreen", "activePathCount", 2);
        b[CLEARED] = masks()[0] | masks()[1]; // as the game clears its groups first

        call("propagateBits");
        // Group cells 13 and 11 lie inside blast(14) and blast(17), so only cell 5 is listed on
        // its own. Those two blasts reach piece cells 21 and 22, which pulls in all of 195 << 21.
        // Cell 30, in row 5, lies outside every blast.
        assertEquals("the groups, the blasts and the whole piece they touch", cells(5) | blast(14) | blast(7) | blast(0)
                | blast(17) | 195L << 21, b[CLEARED]);
    }

    @Test
    public void survivorsFallByTheClearedCellsBelowAndThePieceFallsEvenly() {
        long[] b = Rules.paint(new int[36]);
        b[CLEARED] = cells(30, 18, 2, 16, 22, 28); // column 0 rows 5 and 3, column 2 row 0, column 4 rows 2-4
        call("layoutBits");
        int[] want = new int[36];
        // Column 0 keeps rows 0-2 and row 4. Rows 0-2 have both cleared cells below them and fall
        // 2, while row 4 has only row 5 below and falls 1.
        want[0] = want[6] = want[12] = 2;
        want[24] = 1;
        // Column 4 loses rows 2-4, so rows 0 and 1 fall 3. Column 2's survivors stay at 0 because
        // nothing cleared lies below them.
        want[4] = want[10] = 3;
        want[30] = -(1 << 16 | 2); // a cleared cell: -(its rank from the bottom << 16 | cleared in its column)
        want[18] = -(2 << 16 | 2);
        want[2] = -(1 << 16 | 1);
        // Ranks count from the bottom, so in column 4 cell 28 (row 4) has rank 1 and cell 16 (row
        // 2) has rank 3. As a worked number, want[30] is -(65536 | 2) = -65538.
        want[28] = -(1 << 16 | 3);
        want[22] = -(2 << 16 | 3);
        want[16] = -(3 << 16 | 3);
        assertArrayEquals(want, (int[]) Emu.get("GameScreen", "cellCounts"));
        // The sum 1 + 2 + .. + 12 is 78, which is 3 * 26, the three-cell fall of column 4.
        assertEquals("frames of 1, 2, .. 12 px cover 3 cells of 26 px", 12, Emu.getInt("GameScreen", "stepCount"));

        Rules.piece(7); // columns 1-2; two cells cleared below it in column 1 only
        // This replaces the earlier cleared mask. Cells 25 and 31 are column 1, rows 4 and 5,
        // below the piece cells 7 and 13.
        b[CLEARED] = cells(25, 31);
        call("layoutBits");
        int[] counts = (int[]) Emu.get("GameScreen", "cellCounts");
        assertEquals(2, counts[7]);
        assertEquals("column 2 falls as far", 2, counts[8]);
        assertEquals(2, Emu.getInt("GameScreen", "cascadeColumn"));
        assertEquals(2, Emu.getInt("GameScreen", "cascadeLength"));
    }

    @Test
    public void aWholeRefillHasNoReadyMatchAndLeavesAMove() {
        for (int run = 0; run < 30; run++) {
            long[] b = Rules.paint(Rules.grid("......", "......", "......", "......", "......", "......"));
            assertTrue((Boolean) call("fillBoard", b, -1L, false));
            long any = 0;
            int total = 0;
            for (int k = 0; k < N; k++) {
                any |= b[k];
                // The OR shows every cell has a colour. A bit total of exactly 36 then shows no
                // cell is in two layers, since any overlap would push the total above 36.
                total += Long.bitCount(b[k]);
            }
            assertEquals("every cell in one colour", (1L << 36) - 1, any);
            assertEquals(36, total);
            assertEquals("the restricted colour stays out", 0L, b[N - 1]);
            call("markMatches", b, false);
            assertEquals("no ready group", 0, count());
            assertTrue("a move", (Boolean) call("findHint", b));
        }
    }

    @Test
    public void findHintFindsAMoveOnlyWhereThereIsOne() {
        // each row and each column holds six different colours, so no single slide can make 3
        int[] none = Rules.pattern(1, 2, 7);
        long[] b = Rules.paint(none);
        assertFalse((Boolean) call("findHint", b));
        assertArrayEquals("it tries its moves on a copy", none, Rules.colours());

        int[] byRow = none.clone();
        byRow[0] = byRow[1] = byRow[9] = 7; // row 1 (or row 0) slid: (1,3) under the pair
        Rules.paint(byRow);
        assertTrue((Boolean) call("findHint", board()));

        int[] byColumn = none.clone();
        byColumn[0] = byColumn[6] = byColumn[19] = 7; // only a column slide brings (3,1) beside the pair
        Rules.paint(byColumn);
        assertTrue((Boolean) call("findHint", board()));
    }
}
