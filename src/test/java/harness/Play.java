package harness;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Steps the job tests share: a clean start, the main menu, menu items by keys, hand-made boards. */
final class Play {
    /** Column 2 slid UP makes row 3 start 6 6 6, a group of 3; no group before, none in the tiles that fall. */
    static final String MATCH = "572200" + "261522" + "542211" + "663420" + "756612" + "363723";
    /** Column 3 slid UP gives the board (r + c) % 7, on which no slide makes a group. */
    static final String STUCK = "012145" + "123356" + "234460" + "345501" + "456612" + "560023";

    private Play() {
    }

    /** target.name(args), an instance method of a program class (e.g. the canvas's hideNotify). */
    static Object invoke(Object target, String cls, String name, Object... args) {
        for (Method m : Emu.cls(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + cls + "." + name + "/" + args.length);
    }

    static int layout() {
        return Emu.getInt("GameScreen", "layoutMode");
    }

    /** Id of the open menu, -1 when none is open. */
    static int menu() {
        return (Emu.getInt("GameScreen", "activeMask") & 1) != 0 ? Emu.getInt("GameScreen", "phase") : -1;
    }

    static int state() {
        return Emu.getInt("Game", "state");
    }

    static int mode() {
        return Emu.getInt("Game", "mode");
    }

    static boolean await(BooleanSupplier condition) {
        return Emu.waitUntil(condition, 15000);
    }

    /** Before a class: a just-started Game on empty record stores, at the sound question. */
    static void fresh() {
        boolean running = Emu.loader() != null;
        Emu.start();
        if (running && (Emu.get("Game", "instance") == null || layout() != 5 || menu() >= 0 || mode() != 0 || Emu.recordStores().length > 0)) {
            leave();
        }
    }

    /** After a class: empty record stores and a fresh start (what the start-up test expects). */
    static void leave() {
        Emu.stop();
        Emu.clearRecordStores();
        Emu.launch();
    }

    /** The main menu with no game running: answers the sound question, or restarts when elsewhere. */
    static void mainMenu() {
        if (Emu.get("Game", "instance") == null || !(layout() == 5 && menu() < 0) && (menu() != 0 || mode() != 0)) {
            Emu.restart();
        }
        if (menu() < 0) {
            Emu.tap(Emu.SOFT_RIGHT);
        }
        if (!await(() -> menu() == 0)) {
            throw new AssertionError("no main menu");
        }
        for (int i = 1; i <= 6; i++) {
            Emu.set("Game", "tip" + i, false); // no tip dialog halts the play
        }
    }

    /** Index of the item showing labels[label] in the open menu, -1 if none. */
    static int item(int label) {
        String[] items = (String[]) Emu.get("GameScreen", "menuItems");
        String text = ((String[]) Emu.get("GameScreen", "labels"))[label];
        for (int i = 0; i < Emu.getInt("GameScreen", "itemCount"); i++) {
            if (items[i] == text) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the cursor down to the item showing labels[label] and fires it. */
    static void choose(int label) {
        int target = item(label);
        if (target < 0) {
            throw new AssertionError("no item " + label + " in menu " + menu());
        }
        for (int i = 0; i < 8 && Emu.getInt("GameScreen", "cursor") != target; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.FIRE);
    }

    /** From the main menu or the pause menu: play → the mode; over a saved game: new → yes. */
    static void start(int mode) {
        choose(29);
        choose(35 + mode);
        if (menu() == 2) {
            choose(41);
            choose(42);
        }
        if (!await(() -> mode() == mode && state() == 4 && menu() < 0 && layout() == 1)) {
            throw new AssertionError("mode " + mode + " not started");
        }
    }

    /** Waits for the condition, closing the unlock cards (state 11) that come up meanwhile. */
    static boolean play(BooleanSupplier condition) {
        return await(() -> {
            if (state() == 11 && !condition.getAsBoolean()) {
                Emu.tap('0');
            }
            return condition.getAsBoolean();
        });
    }

    static long[] layers() {
        return (long[]) Emu.get("GameScreen", "occupancy");
    }

    /** Writes the colour layers (36 digits, row by row); no bomb, blocker, piece or mark is left. */
    static void setBoard(String cells) {
        long[] board = layers();
        int colours = Emu.getInt("GameScreen", "colorCount");
        for (int c = 0; c < colours; c++) {
            board[c] = 0;
        }
        for (int i = 0; i < 36; i++) {
            board[cells.charAt(i) - '0'] |= 1L << i;
        }
        for (String layer : new String[] {"bombLayer", "blockerLayer", "clearedLayer", "boxLayer", "matchedLayer", "riseLayer"}) {
            board[Emu.getInt("GameScreen", layer)] = 0;
        }
        Emu.set("GameScreen", "cursorIndex", -1);
    }

    /** The colour of each cell, row by row: '-' where no colour layer holds it, '*' where several do. */
    static String board() {
        long[] board = layers();
        int colours = Emu.getInt("GameScreen", "colorCount");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 36; i++) {
            char found = '-';
            for (int c = 0; c < colours; c++) {
                if ((board[c] & 1L << i) != 0) {
                    found = found == '-' ? (char) ('0' + c) : '*';
                }
            }
            s.append(found);
        }
        return s.toString();
    }

    /** Groups of 3+ that markMatches finds on a copy of the board. */
    static int readyMatches() {
        long[] copy = layers().clone();
        Emu.call("GameScreen", "markMatches", copy, false);
        return Emu.getInt("GameScreen", "activePathCount");
    }

    static boolean hasMove() {
        return (Boolean) Emu.call("GameScreen", "findHint", (Object) layers().clone());
    }

    /** UP slides the cursor's column (column 3 at a start): true once play goes on on the changed board. */
    static boolean slides() {
        String before = board();
        Emu.tap(Emu.UP);
        return play(() -> state() == 4 && !board().equals(before));
    }

    /** Puts STUCK one slide away (column 3 is the cursor's column) and slides it: no match, no move. */
    static void slideIntoStuckBoard() {
        for (int i = 0; i < 3 && state() != 10; i++) { // an unlock card may come first: slide again
            setBoard(STUCK);
            Emu.tap(Emu.UP);
            play(() -> state() == 10 || state() == 4);
        }
    }
}
