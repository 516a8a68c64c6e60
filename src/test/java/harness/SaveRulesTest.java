/*
 * Writes known values into the game's settings and game-record fields, saves them, overwrites
 * every field with something else, loads, and checks that each value came back. Besides borrowing
 * state through Rules, the class keeps the raw bytes of the two record stores it writes, cfg and
 * g3. After the tests it writes those bytes back, deleting a store that held no record before.
 */
package harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules: the settings record and a game record each come back as saved. */
public class SaveRulesTest {
    private static final String[] STORES = {"cfg", "g3"};
    private static final String[] WORDS = {"solvedPuzzles0", "solvedPuzzles25", "solvedPuzzles50", "solvedPuzzles75"};
    private static final String[] TIPS = {"tip1", "tip2", "tip3", "tip4", "tip5", "tip6"};
    private static Object[] kept;
    /**
     * One saved byte array per entry of STORES, null where loadRecord found none.
     */
    private static byte[][] records = new byte[STORES.length][];

    @BeforeClass
    public static void borrow() {
        kept = Rules.borrow();
        for (int i = 0; i < STORES.length; i++) {
            records[i] = (byte[]) Rules.call("loadRecord", STORES[i]);
        }
    }

    @AfterClass
    public static void giveBack() {
        for (int i = 0; i < STORES.length; i++) {
            // A null entry marks a store that was absent at the start, so it is deleted rather
            // than left holding test data.
            if (records[i] == null) {
                Rules.call("deleteRecord", STORES[i]);
            } else {
                Rules.call("saveRecord", STORES[i], records[i], 0, records[i].length);
            }
        }
        Rules.giveBack(kept);
    }

    @Test
    public void settingsScoresNamesTipsUnlocksAndSolvedBitsSurviveSaveAndLoad() {
        int[] scores = (int[]) Emu.get("Game", "scores");
        char[] names = (char[]) Emu.get("Game", "names");
        boolean[] unlocks = (boolean[]) Emu.get("GameScreen", "achieved");
        // Each value differs from its cleared form: nonzero scores, 30 distinct name characters,
        // and unlocks true only at both ends.
        int[] wantScores = {1, 2, 3, 5, 8, 13, 21, 34, 55, 89};
        char[] wantNames = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.-!?".toCharArray();
        boolean[] wantUnlocks = new boolean[unlocks.length];
        wantUnlocks[0] = wantUnlocks[unlocks.length - 1] = true;
        // Two end bits, alternate bits 0, 2 … 24, none, and all 25 bits of a word.
        int[] wantWords = {1 | 1 << 24, 0x1555555, 0, 0x1FFFFFF};
        boolean[] wantTips = {true, false, true, false, false, true};
        System.arraycopy(wantScores, 0, scores, 0, 10);
        System.arraycopy(wantNames, 0, names, 0, 30);
        System.arraycopy(wantUnlocks, 0, unlocks, 0, unlocks.length);
        for (int i = 0; i < 4; i++) {
            Emu.set("GameScreen", WORDS[i], wantWords[i]);
        }
        for (int i = 0; i < 6; i++) {
            Emu.set("Game", TIPS[i], wantTips[i]);
        }

        Rules.callGame("saveSettings");
        Arrays.fill(scores, 0);
        Arrays.fill(names, ' ');
        Arrays.fill(unlocks, false);
        for (int i = 0; i < 4; i++) {
            Emu.set("GameScreen", WORDS[i], 0);
        }
        // Tips are flipped rather than cleared, so a load that skipped one fails whichever way it
        // was saved.
        for (int i = 0; i < 6; i++) {
            Emu.set("Game", TIPS[i], !wantTips[i]);
        }
        Rules.callGame("load");

        assertArrayEquals(wantScores, scores);
        assertArrayEquals(wantNames, names);
        assertArrayEquals(wantUnlocks, unlocks);
        for (int i = 0; i < 4; i++) {
            assertEquals(WORDS[i], wantWords[i], Emu.getInt("GameScreen", WORDS[i]));
        }
        for (int i = 0; i < 6; i++) {
            assertEquals(TIPS[i], wantTips[i], Emu.getBool("Game", TIPS[i]));
        }
    }

    @Test
    public void aGameRecordBringsBackTheBoardLevelAndScore() {
        long[] b = Rules.paint(Rules.pattern(1, 2, 9));
        // Layer k from N up gets bit k alone, so a record that shifted or dropped a layer would
        // not compare equal.
        for (int k = Rules.N; k < b.length; k++) {
            b[k] = 1L << k; // a mark in every other layer, the last one too
        }
        Rules.piece(20);
        // Cloned after piece(20) overwrote the piece layer, so the expected board includes its
        // mask.
        long[] wantBoard = b.clone();
        Emu.set("Game", "level", 7);
        Emu.set("GameScreen", "scoreTotal", 123456789L);
        Emu.set("GameScreen", "lives", 1);
        Emu.set("Game", "saveSkip", false);
        Emu.set("Game", "mode", 3); // arcade from level 5: record "g3"
        Rules.callGame("save");

        // Every field is moved off its saved value, cursorIndex too, so each assert shows that
        // loadSavedGame restored it.
        Arrays.fill(b, 0L);
        Emu.set("Game", "level", 0);
        Emu.set("GameScreen", "scoreTotal", 0L);
        Emu.set("GameScreen", "lives", 2);
        Emu.set("GameScreen", "cursorIndex", -1);
        Rules.callGame("loadSavedGame");

        assertArrayEquals(wantBoard, b);
        assertEquals(20, Rules.cursor());
        assertEquals(7, Emu.getInt("Game", "level"));
        assertEquals(123456789L, Emu.getLong("GameScreen", "scoreTotal"));
        assertEquals("lives", 1, Emu.getInt("GameScreen", "lives"));
    }
}
