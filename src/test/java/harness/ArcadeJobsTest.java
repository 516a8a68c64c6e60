/*
 * Runs the whole game through the Emu and Play helpers and checks each gameplay job end to end:
 * starting every mode, a match that scores, falls and refills, the end of a level, losing lives
 * and then the game, initials entry, a saved game across a restart, the resume prompt after the
 * host hides the game, and an unlock card. The tests read and set Game and GameScreen fields by
 * name, so renaming a field breaks them. Values set directly, such as filledCount, lives and
 * scoreTotal, put the game one step away from the case under test.
 */
package harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Jobs of the game: modes, the move cycle, level end, lives, high scores, save and load, unlocks. */
public class ArcadeJobsTest extends JobTest {
    /** Slides column 2 of MATCH up: the cursor starts on column 3. */
    private static void slideMatch() {
        // LEFT moves the column cursor from 3 to 2, as (3 + 5) % 6 = 2; the UP slide then matches
        // row 3, columns 0-2, as the next test checks.
        Play.setBoard(Play.MATCH);
        Emu.tap(Emu.LEFT);
        assertEquals(2, Emu.getInt("GameScreen", "colTarget"));
        Emu.tap(Emu.UP);
    }

    @Test
    public void modeSelectStartsEachMode() {
        // Start level for modes 1..4; mode 2 starts at puzzle group 0.
        int[] firstLevel = {1, 0, 5, 1};
        for (int mode = 1; mode <= 4; mode++) {
            Play.start(mode);
            assertEquals("level of mode " + mode, firstLevel[mode - 1], Emu.getInt("Game", "level"));
            assertEquals("score", 0, Emu.getLong("GameScreen", "scoreTotal"));
            if (mode == 2) {
                assertEquals("first puzzle", 0, Emu.getInt("Game", "stage"));
                assertFalse("puzzle not solved yet", (Boolean) Emu.call("GameScreen", "isSolved"));
                Emu.tap(Emu.SOFT_RIGHT); // the chooser is open when the next mode begins
            } else {
                if (mode == 4) {
                    // A value the tip must leave unchanged. The tip is opened directly, and FIRE
                    // then closes it, since any key closes the dialog.
                    Emu.set("GameScreen", "elapsedTicks", 250);
                    Emu.call("Game", "showTip", 2);
                    Emu.waitFrames(3);
                    assertEquals("a tip keeps the endless progress", 250, Emu.getInt("GameScreen", "elapsedTicks"));
                    Emu.tap(Emu.FIRE);
                }
                assertEquals("lives", 2, Emu.getInt("GameScreen", "lives"));
                // 36 digits, one colour 0-8 per cell, cell 0 first.
                assertTrue("a full board with a move", Play.board().matches("[0-8]{36}") && Play.hasMove());
                assertTrue("the first UP slides", Play.slides());
            }
            Emu.tap(Emu.SOFT_LEFT);
            // Menu 0 is the pause menu that move opens, with item 32 expected on it.
            assertTrue("pause menu", Play.await(() -> Play.menu() == 0 && Play.item(32) == 0));
        }
    }

    @Test
    public void slideMatchesScoresFallsAndRefills() {
        Play.start(1);
        slideMatch();
        assertTrue("matched", Play.await(() -> Play.state() == 5));
        assertEquals(1, Emu.getInt("GameScreen", "activePathCount"));
        // Cells are numbered row * 6 + column, so row 3, columns 0-2 are bits 18, 19 and 20.
        assertEquals("row 3, columns 0-2", 7L << 18, ((long[]) Emu.get("GameScreen", "activeMasks"))[0]);
        assertTrue("falling", Play.await(() -> Play.state() == 8));
        assertTrue("fallen", Play.await(() -> Play.state() != 8));
        // Three cells, with no flag bonus and no box: 3 points.
        assertEquals("3 points", 3, Emu.getLong("GameScreen", "scoreTotal"));
        String board = Play.board();
        // Cells from 3 on are what lay under the refilled first row.
        assertEquals("columns 0-2 fell one row", "200571522262211543420753612362723", board.substring(3));
        assertTrue("refilled, one colour a cell", board.substring(0, 3).matches("[0-8]{3}"));
        assertNotEquals("new tiles, not the group's", "666", board.substring(0, 3));
        assertTrue("back to play", Play.play(() -> Play.state() == 4));
        assertEquals("no ready match left", 0, Play.readyMatches());
    }

    @Test
    public void levelEndsAndTheNextLevelBegins() {
        Play.start(1);
        int max = Emu.getInt("GameScreen", "progressMax");
        // Three cells short of the goal, so the match from slideMatch ends the level.
        Emu.set("GameScreen", "filledCount", max - 3);
        slideMatch();
        assertTrue("level end", Play.play(() -> Play.state() == 3));
        assertEquals("curtain closes", 1, Emu.getInt("Game", "phase"));
        assertTrue("score panel", Play.await(() -> Emu.getInt("Game", "phase") == 3));
        // While paused is set, the loop skips all game logic but keeps repainting.
        Emu.set("Game", "paused", true); // a tile still flies to the bar when the panel's 55 frames are up
        Emu.waitFrames(1);
        Emu.call("GameScreen", "insertBallRow", 1, 1);
        assertTrue(Play.await(() -> Emu.getInt("GameScreen", "phaseFrame") > 55));
        Emu.set("Game", "paused", false);
        assertTrue("level 2", Play.await(() -> Emu.getInt("Game", "level") == 2));
        assertTrue("curtain opens", Play.await(() -> Emu.getInt("Game", "phase") == 5));
        assertTrue("play", Play.await(() -> Play.state() == 4));
        assertEquals("tiles to clear", 0, Emu.getInt("GameScreen", "filledCount"));
        assertTrue("level 2 asks more", Emu.getInt("GameScreen", "progressMax") > max);
        assertTrue("a new board with a move", Play.board().matches("[0-8]{36}") && Play.hasMove());
    }

    @Test
    public void stuckBoardCostsALifeAndTheLastEndsTheGame() {
        Play.start(1);
        Play.slideIntoStuckBoard();
        String stuck = Play.board();
        // Phase 7 is the panel that stuck shows for 50 frames before spending a life.
        assertEquals("lives panel", 7, Emu.getInt("Game", "phase"));
        assertTrue("a life less", Play.await(() -> Emu.getInt("GameScreen", "lives") == 1));
        assertTrue("reshuffled, play goes on", Play.play(() -> Play.state() == 4));
        assertNotEquals("reshuffled", stuck, Play.board());
        assertTrue("the new board has a move", Play.hasMove());

        // No life left, and a score that beats the table's lowest entry, so stuck writes it into
        // scores[0].
        Emu.set("GameScreen", "lives", 0);
        Emu.set("GameScreen", "scoreTotal", 5L);
        Play.slideIntoStuckBoard();
        assertTrue("game over → initials", Play.await(() -> Play.layout() == 13));
        assertEquals("no game", 0, Play.mode());
        assertEquals("the score enters the table", 5, ((int[]) Emu.get("Game", "scores"))[0]);
    }

    @Test
    public void initialsEnterTheHighScoreTableAndAreSaved() {
        Play.start(1);
        Emu.set("GameScreen", "lives", 0);
        Emu.set("GameScreen", "scoreTotal", 17L);
        Play.slideIntoStuckBoard();
        assertTrue("initials", Play.await(() -> Play.layout() == 13));
        Emu.tap(Emu.UP); // B
        Emu.tap(Emu.FIRE);
        Emu.tap(Emu.UP);
        Emu.tap(Emu.UP); // C
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.DOWN); // @
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.DOWN); // B
        Emu.tap(Emu.SOFT_LEFT);
        assertTrue("high-score table", Play.await(() -> Play.layout() == 9));
        int[] scores = ((int[]) Emu.get("Game", "scores")).clone();
        int[] sorted = scores.clone();
        Arrays.sort(sorted);
        assertArrayEquals("sorted", sorted, scores);
        // The table was sorted after the entry, so the new top score sits at index 9 and its
        // initials at names 27-29.
        assertEquals("top", 17, scores[9]);
        assertEquals("BB@", new String((char[]) Emu.get("Game", "names"), 27, 3));

        // Scores and initials come back from the settings record after the restart.
        Emu.restart();
        assertEquals("saved", 17, ((int[]) Emu.get("Game", "scores"))[9]);
        assertEquals("BB@", new String((char[]) Emu.get("Game", "names"), 27, 3));
    }

    @Test
    public void savedGameLoadsAfterARestart() {
        Play.start(1);
        Emu.set("GameScreen", "scoreTotal", 23L);
        Emu.set("Game", "level", 3);
        String board = Play.board();
        Emu.tap(Emu.SOFT_LEFT);
        assertTrue("pause", Play.await(() -> Play.menu() == 0));
        Play.choose(29);
        assertEquals("play → mode select", 1, Play.menu());

        Emu.restart();
        Play.mainMenu();
        Play.start(2);
        Emu.tap(Emu.SOFT_RIGHT); // the puzzle chooser is open when the saved game is loaded
        Emu.tap(Emu.SOFT_LEFT);
        assertTrue("pause", Play.await(() -> Play.menu() == 0));
        Play.choose(29);
        Play.choose(36);
        assertEquals("load or new", 2, Play.menu());
        Play.choose(40);
        assertTrue("loaded", Play.await(() -> Play.state() == 4 && Play.menu() < 0 && Play.layout() == 1));
        assertEquals(1, Play.mode());
        assertEquals(3, Emu.getInt("Game", "level"));
        assertEquals(23, Emu.getLong("GameScreen", "scoreTotal"));
        // The board from before the pause, restored from the record's occupancy entries.
        assertEquals(board, Play.board());
        assertTrue("the first UP slides", Play.slides());
    }

    @Test
    public void hiddenAndShownAgainTheGameWaitsForAKey() {
        Play.choose(33);
        Emu.tap(Emu.LEFT); // sound on: the menu music plays until the game stops it
        Emu.tap(Emu.SOFT_RIGHT);
        Object midlet = Emu.get("Game", "instance");
        int track = Emu.getInt("GameScreen", "currentTrack");
        assertNotEquals("the menu music", -1, track);
        // With no game on, pauseApp only stops the sound and raises no resume prompt.
        Play.invoke(midlet, "Game", "pauseApp"); // the host's pause in a menu
        assertEquals("the music paused", -1, Emu.getInt("GameScreen", "currentTrack"));
        Play.invoke(midlet, "Game", "startApp");
        assertTrue("and playing again", Play.await(() -> Emu.getInt("GameScreen", "currentTrack") == track));
        Play.start(1);
        Object canvas = Emu.get("GameScreen", "instance");
        // Repeated hide and show cycles before any key must still end with the game's own soft
        // keys, not the prompt's.
        for (int twice = 0; twice < 2; twice++) {
            Play.invoke(canvas, "GameScreen", "hideNotify");
            Play.invoke(canvas, "GameScreen", "showNotify");
            Emu.waitFrames(3);
        }
        Play.invoke(canvas, "GameScreen", "showNotify");
        Emu.waitFrames(3);
        assertTrue("the resume prompt", Emu.getBool("Game", "resumePrompt"));
        assertEquals("its one soft key", 1, ((int[]) Emu.get("GameScreen", "softKeyCommands"))[1]);
        Emu.tap(Emu.FIRE);
        assertTrue("a key goes on", Play.await(() -> !Emu.getBool("Game", "resumePrompt")));
        assertArrayEquals("the game's soft keys back", new int[] {0, 2}, (int[]) Emu.get("GameScreen", "softKeyCommands"));
        assertEquals(4, Play.state());
        // The track the game stopped stays off after resuming.
        assertEquals("no stopped track comes back", -1, Emu.getInt("GameScreen", "currentTrack"));

        Play.invoke(midlet, "Game", "pauseApp"); // the host's pause alone
        Play.invoke(midlet, "Game", "startApp");
        Emu.waitFrames(3);
        Emu.tap(Emu.FIRE);
        assertTrue(Play.await(() -> !Emu.getBool("Game", "resumePrompt")));
        assertArrayEquals("again the game's soft keys", new int[] {0, 2}, (int[]) Emu.get("GameScreen", "softKeyCommands"));
    }

    @Test
    public void unlockShowsItsCardAndTheCollectionShowsTheItem() {
        Play.start(1);
        // With every item cleared, before is 0, and anything the slide achieves can unlock.
        Arrays.fill((boolean[]) Emu.get("GameScreen", "achieved"), false);
        int before = (Integer) Emu.call("Game", "countUnlocked");
        slideMatch();
        assertTrue("unlock card", Play.await(() -> Play.state() == 11));
        int item = Emu.getInt("Game", "unlockShown");
        assertTrue(((boolean[]) Emu.get("GameScreen", "achieved"))[item]);
        // Any key closes the card.
        Emu.tap('0');
        assertTrue("card closed", Play.await(() -> Play.state() == 4));
        Emu.tap(Emu.SOFT_LEFT);
        Play.choose(30);
        assertTrue("collection", Play.await(() -> Play.layout() == 4 && Play.menu() < 0));
        assertEquals(before + 1, Emu.call("Game", "countUnlocked"));
        int[] order = (int[]) Emu.get("GameScreen", "charOrder");
        // The first before + 1 entries of charOrder are the unlocked items.
        assertTrue("the unlocked items come first", Arrays.stream(order, 0, before + 1).anyMatch(i -> i == item));
    }
}
