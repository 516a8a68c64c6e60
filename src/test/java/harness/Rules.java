package harness;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Hand-made boards for the rule tests, written straight into GameScreen.occupancy (one long per
 * layer, cell i = row*6+col = bit i; layers as in board.md §3.2), and the state the tests borrow.
 */
final class Rules {
    static final int N = 9, BOMB = N, BLOCKER = N + 1, CLEARED = N + 2, PIECE = N + 18;

    /** What the rule tests change and give back afterwards. */
    private static final String[] KEPT = {"GameScreen.occupancy", "GameScreen.targetBoard", "GameScreen.cursorIndex",
            "GameScreen.cursorMaskTarget", "GameScreen.solvedPuzzles0", "GameScreen.solvedPuzzles25", "GameScreen.solvedPuzzles50",
            "GameScreen.solvedPuzzles75", "GameScreen.achieved", "GameScreen.scoreTotal", "GameScreen.lives",
            "GameScreen.activePathCount", "Game.level", "Game.stage", "Game.mode", "Game.saveSkip", "Game.scores",
            "Game.names", "Game.tip1", "Game.tip2", "Game.tip3", "Game.tip4", "Game.tip5", "Game.tip6", "Game.paused",
            "GameScreen.cellData", "GameScreen.dropCount", "GameScreen.blockAge", "GameScreen.comboLevel", "Game.eventCount"};

    private Rules() {
    }

    /**
     * Starts the game (restarting it unless it sits at a menu, Game.mode 0), keeps the borrowed
     * state and pauses the frame loop, so that nothing but the test touches the board.
     */
    static Object[] borrow() {
        Emu.start();
        if (Emu.getInt("Game", "mode") != 0) {
            Emu.restart();
        }
        Object[] kept = new Object[KEPT.length];
        for (int i = 0; i < KEPT.length; i++) {
            Object v = get(KEPT[i]);
            if (v.getClass().isArray()) {
                Object copy = Array.newInstance(v.getClass().getComponentType(), Array.getLength(v));
                System.arraycopy(v, 0, copy, 0, Array.getLength(v));
                v = copy;
            }
            kept[i] = v;
        }
        Emu.set("Game", "paused", true);
        return kept;
    }

    static void giveBack(Object[] kept) {
        for (int i = 0; i < KEPT.length; i++) {
            if (kept[i].getClass().isArray()) {
                System.arraycopy(kept[i], 0, get(KEPT[i]), 0, Array.getLength(kept[i]));
            } else {
                String[] f = KEPT[i].split("\\.");
                Emu.set(f[0], f[1], kept[i]);
            }
        }
    }

    private static Object get(String name) {
        String[] f = name.split("\\.");
        return Emu.get(f[0], f[1]);
    }

    static long[] board() {
        return (long[]) Emu.get("GameScreen", "occupancy");
    }

    /** Rows of colour digits ('.' none) as 36 colours (-1 none). */
    static int[] grid(String... rows) {
        int[] g = new int[36];
        for (int i = 0; i < 36; i++) {
            char c = rows[i / 6].charAt(i % 6);
            g[i] = c == '.' ? -1 : c - '0';
        }
        return g;
    }

    /** Empties every layer, takes the piece away, then gives cell i the colour g[i] (-1 none). */
    static long[] paint(int[] g) {
        long[] b = board();
        Arrays.fill(b, 0L);
        Emu.set("GameScreen", "cursorIndex", -1);
        for (int i = 0; i < 36; i++) {
            if (g[i] >= 0) {
                b[g[i]] |= 1L << i;
            }
        }
        return b;
    }

    /** Colour (r*k1 + c*k2) % m of each cell, a board with no two alike neighbours when chosen so. */
    static int[] pattern(int k1, int k2, int m) {
        int[] g = new int[36];
        for (int i = 0; i < 36; i++) {
            g[i] = (i / 6 * k1 + i % 6 * k2) % m;
        }
        return g;
    }

    /** Puts the 2x2 piece (layer +18) on anchor..anchor+7. */
    static void piece(int anchor) {
        board()[PIECE] = 195L << anchor;
        Emu.set("GameScreen", "cursorIndex", anchor);
    }

    /** The colour of each cell: the first colour layer holding it, -1 for none. */
    static int[] colours() {
        long[] b = board();
        int[] g = new int[36];
        for (int i = 0; i < 36; i++) {
            g[i] = -1;
            for (int k = N - 1; k >= 0; k--) {
                if ((b[k] >> i & 1) != 0) {
                    g[i] = k;
                }
            }
        }
        return g;
    }

    static long cells(int... cells) {
        long m = 0;
        for (int c : cells) {
            m |= 1L << c;
        }
        return m;
    }

    /** GameScreen.name(args). */
    static Object call(String name, Object... args) {
        return invoke("GameScreen", name, args);
    }

    /** Game.name(args). */
    static Object callGame(String name, Object... args) {
        return invoke("Game", name, args);
    }

    private static Object invoke(String cls, String name, Object... args) {
        return Emu.call(cls, name, args);
    }

    static int cursor() {
        return Emu.getInt("GameScreen", "cursorIndex");
    }
}
