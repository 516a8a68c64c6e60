/*
 * Draws and drives every screen outside the live board: the menus, the level gallery, the
 * high-score table and name entry, the help, about and scrolling text pages, the board cursor and
 * the curtain animation between rounds. Per frame, handleInput consumes Game.keysPressed,
 * tickScreen advances timers and says whether the game may run, and paint draws according to the
 * same state. openMenu builds a label list from index characters into TextLayout.strings and sets
 * bit 0 of flags and inputFlags. handleSelection acts on the chosen label and clears that bit
 * through clearFlags when the menu should close. setScreen lays out each page's text and assigns
 * KeyState soft-key slots.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreens
{
    /**
     * One flag per level. unlock sets it along with the matching bit of Game.unlockedMask, and
     * sortOrder lists the set ones first.
     */
    static final boolean[] unlocked;
    /**
     * The level indices in the order the gallery browses them, unlocked first once sortOrder has
     * run; orderPos is the current position in it.
     */
    static final int[] order;
    static int orderPos;
    /**
     * Set for one input pass on screen 4 when the right key moved the gallery, so drawLevelScreen
     * shows the pressed arrow image; every screen-4 input pass clears it first.
     */
    static boolean rightPressed;
    /**
     * The left-key twin of rightPressed, cleared and set in the same screen-4 input pass.
     */
    static boolean leftPressed;
    /**
     * Bit 0 means a menu overlay is open. While it is set, paint draws the menu instead of the
     * screen and tickScreen does not report the game as ready.
     */
    static int flags;
    /**
     * Bit 0 routes handleInput to menu navigation. clearFlags overwrites this whole field with
     * flags, so the two bits drop together.
     */
    static int inputFlags;
    /**
     * The id last passed to openMenu. It selects the item string, the key slots, the
     * handleSelection branch and the way drawMenu lays out the menu; id 3 is drawn by drawLabels
     * with option values.
     */
    static int menuType;
    static int labelCount;
    /**
     * Holds labelCount item labels. For menuType 1 the next labelCount slots hold the matching
     * descriptions, so with 32 slots that menu can hold at most 16 items.
     */
    static final String[] labels;
    /**
     * Index of the highlighted menu row, kept in 0..labelCount-1 by the modulo steps in
     * handleInput and reset to 0 by openMenu.
     */
    static int selectedIndex;
    /**
     * Frames since the last setScreen, counted up by tickScreen. It paces the marker animation,
     * the option arrows and the high-score row slide.
     */
    static int frameCounter;
    static boolean alertShown;
    /**
     * Current screen number. paint, tickScreen, handleInput and setScreen all switch on it; the
     * value 1 set here is a screen for which paint draws nothing extra.
     */
    static int screen;
    /**
     * The screen that startGame restores when a saved session resumes; the new-game choice in menu
     * 2 sets it to 0.
     */
    static int savedScreen;
    static final int[] spareSlots;
    static final int[] spareSlotsB;
    /**
     * Frames spent in the current Game.phase. drawPhase increments it at the end of every call
     * past phase 0 and resets it to 0 when it changes phase.
     */
    static int phaseTimer;
    static int savedTimer;
    /**
     * Toggles between -1 and selectedIndex each time the select key is pressed in a menu; openMenu
     * resets it to -1.
     */
    static int markedIndex;
    /**
     * Which of the three name letters is being edited on screen 13, always 0..2.
     */
    static int cursorIndex;
    static int charValue;
    /**
     * Pixel offset of the screen-11 text. setScreen starts it at minus the window height so the
     * text rises from the bottom, and tickScreen adds 3 per frame.
     */
    static int scrollOffset;
    /**
     * Divides a table length into equal per-body rows of pose offsets in drawScene.
     */
    static int variantCount;
    /**
     * Pose number for each of the 20 scene figures, picked at random in initTables and changed now
     * and then by drawScene.
     */
    static short[] figureFrames;
    /**
     * Per-figure drop value, set to 1 by initTables and again whenever the level or score screen
     * is opened or left.
     */
    static short[] figureDrops;
    /**
     * The figure that drawScene draws with image 71 this frame, or -1 when none is chosen.
     */
    static int highlightIndex;
    /**
     * A frame count that drawScene compares against per-figure thresholds. tickScreen raises it on
     * screens 4, 9 and 11, drawMenu raises it on every menu frame, and the level and score screens
     * reset it to 0 when they open.
     */
    static int elapsed;
    /**
     * Characters indexing TextLayout.strings for the descriptions shown under menu 1's items,
     * offset the same way as the items.
     */
    static String descriptionKeys;
    /**
     * Four sparkles of four ints each, holding x offset, y offset, remaining life and size, drawn
     * by drawLevelScreen.
     */
    static final int[] particles;
    /**
     * Mirrors whether track 7 has been started through MidiPlayer.handleCommand and not stopped
     * since, so openMenu, startGame and openMode issue a start or stop only when the state
     * changes.
     */
    static boolean musicOn;
    /**
     * Width returned by TextLayout for the current gallery description, halved in drawLevelScreen
     * to centre it.
     */
    static int textWidth;
    /**
     * Width of the laid-out menu-1 description, used to centre it in drawMenu.
     */
    static int labelWidth;
    /**
     * How many frames a high-score row takes to slide into place.
     */
    static int slideFrames;
    
    static {
        // unlocked and order are both sized from the same string constant's length, so every level
        // index valid for one is valid for the other.
        unlocked = new boolean["".length()];
        order = new int["".length()];
        orderPos = 0;
        rightPressed = false;
        leftPressed = false;
        labels = new String[32];
        GameScreens.alertShown = false;
        GameScreens.screen = 1;
        GameScreens.savedScreen = -1;
        spareSlots = new int[0];
        spareSlotsB = new int[0];
        GameScreens.phaseTimer = 0;
        GameScreens.savedTimer = 0;
        GameScreens.markedIndex = -1;
        GameScreens.cursorIndex = 0;
        GameScreens.charValue = 0;
        GameScreens.variantCount = 3;
        GameScreens.figureFrames = new short[20];
        GameScreens.figureDrops = new short[20];
        GameScreens.highlightIndex = -1;
        GameScreens.elapsed = 0;
        GameScreens.descriptionKeys = null;
        // Sixteen ints give the four four-int sparkle records that drawLevelScreen walks in steps
        // of 4.
        particles = new int[16];
        GameScreens.musicOn = false;
        GameScreens.textWidth = 0;
        GameScreens.slideFrames = 10;
    }
    
    /**
     * Resets per-run tables. A negative life in each particle slot makes drawLevelScreen respawn
     * every sparkle on its first frame, and order becomes the identity until sortOrder reorders it
     * on entering the gallery.
     */
    static void initTables() {
        for (int i = 0; i < 16; ++i) {
            GameScreens.particles[i] = -1;
        }
        for (int i = 0; i < "".length(); ++i) {
            GameScreens.unlocked[i] = false;
            GameScreens.order[i] = i;
        }
        for (int i = 0; i < 20; ++i) {
            // Each figure gets a random starting pose from PngDecoder.randomInt(5), used later as
            // a row offset in drawScene.
            GameScreens.figureFrames[i] = (short)PngDecoder.randomInt(5);
            GameScreens.figureDrops[i] = 1;
        }
        KeyState.clearSlots();
    }
    
    /**
     * Advances the timers of full-page screens and returns whether the game may run this frame.
     * The result is true only for a screen not listed in the switch while no menu is open. Screen
     * 11 scrolls its text in three stages: rising from below while scrollOffset is negative, then
     * moving one text line per Font.lineHeight(5) pixels until the last page shows, then scrolling
     * off until the offset reaches TextLayout.height, when it reopens menu 4 and returns to screen
     * 0.
     */
    static boolean tickScreen() {
        boolean ready = true;
        ++GameScreens.frameCounter;
        if ((GameScreens.flags & 0x1) != 0x0) {
            ready = false;
        }
        switch (GameScreens.screen) {
            case 11: {
                // At 3 pixels per frame with a line height of 20, the offset goes 18, 21 and then
                // folds back to 1 while TextLayout scrolls one line, so the text moves smoothly
                // between whole-line steps.
                final int stepSize = Font.lineHeight(5);
                if (GameScreens.scrollOffset < 0) {
                    GameScreens.scrollOffset += 3;
                    ++GameScreens.elapsed;
                    break;
                }
                // Lines still lie below the visible page, so keep converting pixel movement into
                // line scrolls.
                if (TextLayout.scrollOffset < TextLayout.lineCount - TextLayout.linesPerPage) {
                    GameScreens.scrollOffset += 3;
                    if (GameScreens.scrollOffset >= stepSize) {
                        GameScreens.scrollOffset -= stepSize;
                        TextLayout.scroll(1);
                    }
                    ++GameScreens.elapsed;
                    break;
                }
                // All lines have been reached; keep moving the last page up until the offset
                // equals the laid-out height and the text has left the window.
                if (GameScreens.scrollOffset < TextLayout.height) {
                    GameScreens.scrollOffset += 3;
                    ++GameScreens.elapsed;
                    break;
                }
                // The scroll is over: go back to menu 4 and to screen 0, and mark the board as
                // needing to be rebuilt.
                openMenu(4);
                BoardRenderer.boardReady = false;
                setScreen(0);
                ++GameScreens.elapsed;
                break;
            }
            case 4:
            case 9: {
                ++GameScreens.elapsed;
                break;
            }
            case 8:
            case 10: {
                break;
            }
            default: {
                return ready;
            }
        }
        // every screen handled above keeps the game paused
        return false;
    }
    
    /**
     * Reads this frame's Game.keysPressed and acts on it. The back key with slot 1 assigned leaves
     * the current page or menu. Otherwise an open menu takes navigation, selection and
     * value-change keys, and each remaining screen handles its own keys. It returns true for the
     * 0x400000 key inside a menu, after a letter change on screen 13, and for keys that no screen
     * branch consumed; every other path returns false.
     */
    static boolean handleInput() {
        final int keys = Game.keysPressed;
        // Back: pages 8, 10, 11 and 12 return to menu 4, the menu-2 prompt returns to menu 1, and
        // everything else goes to the main menu. The gallery and score screens also reset every
        // figure drop and the elapsed count first.
        if ((Game.keysPressed & 0x800000) != 0x0 && KeyState.isSlot(1, 1)) {
            if (GameScreens.screen != 8 && GameScreens.screen != 10 && GameScreens.screen != 11 && GameScreens.screen != 12) {
                if ((GameScreens.flags & 0x1) != 0x0 && GameScreens.menuType == 2) {
                    openMenu(1);
                }
                else if (GameScreens.screen == 4 || GameScreens.screen == 9) {
                    GameScreens.elapsed = 0;
                    for (int j = 0; j < 20; ++j) {
                        GameScreens.figureDrops[j] = 1;
                    }
                    openMenu(0);
                }
                else {
                    openMenu(0);
                }
            }
            else {
                openMenu(4);
            }
            // Whichever menu opened, the screen falls back to 0 and the board is marked for
            // rebuilding.
            BoardRenderer.boardReady = false;
            setScreen(0);
            return false;
        }
        if ((GameScreens.inputFlags & 0x1) != 0x0) {
            // Select key: toggle the mark on the current row, then run that row's action.
            if ((keys & 0x10000) != 0x0) {
                if (GameScreens.markedIndex < 0) {
                    GameScreens.markedIndex = GameScreens.selectedIndex;
                }
                else {
                    GameScreens.markedIndex = -1;
                }
                handleSelection();
                return false;
            }
            if ((keys & 0x8000) != 0x0) {
                // Down moves forward with wraparound; with 4 labels, index 3 goes to 0.
                GameScreens.selectedIndex = (GameScreens.selectedIndex + 1) % GameScreens.labelCount;
                if (GameScreens.menuType == 1) {
                    // For menu 1 the description sits labelCount slots after the label, so it is
                    // laid out again to update labelWidth for centring.
                    GameScreens.labelWidth = TextLayout.layout(GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount], 0, GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount].length(), 220, 140, 5, true);
                }
                return false;
            }
            if ((keys & 0x4000) != 0x0) {
                // Up moves back. Adding labelCount before the modulo keeps the value non-negative:
                // with 4 labels, 0 goes to (0 + 4 - 1) % 4 = 3.
                GameScreens.selectedIndex = (GameScreens.selectedIndex + GameScreens.labelCount - 1) % GameScreens.labelCount;
                if (GameScreens.menuType == 1) {
                    GameScreens.labelWidth = TextLayout.layout(GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount], 0, GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount].length(), 220, 140, 5, true);
                }
                return false;
            }
            // Left or right changes the value of an option in menu 3. When the string constant's
            // length is at most 1, openMenu drops the second option row, so rows from 1 on are
            // shifted up by one to keep item numbers fixed: row 1 then means item 2.
            if ((keys & 0x3000) != 0x0) {
                final boolean singleOption = "".length() <= 1;
                int item = GameScreens.selectedIndex;
                if (singleOption && GameScreens.selectedIndex >= 1) {
                    ++item;
                }
                if (GameScreens.menuType == 3) {
                    if (item == 0) {
                        // Toggles sound, copies the new state into musicOn, then stops or starts
                        // track 7 to match.
                        MidiPlayer.setSoundEnabled(!MidiPlayer.isSoundEnabled());
                        GameScreens.musicOn = MidiPlayer.isSoundEnabled();
                        if (!GameScreens.musicOn) {
                            MidiPlayer.controlTrack(7, 1);
                        }
                        else {
                            MidiPlayer.handleCommand(7, 0, 1);
                        }
                    }
                    else if (!singleOption && item == 1) {
                        if ((keys & 0x1000) != 0x0) {
                            // Left steps the option level down and right steps it up, both modulo
                            // 5, so 0 goes down to (5 + 0 - 1) % 5 = 4.
                            Game.optionLevel = (5 + Game.optionLevel - 1) % 5;
                        }
                        else {
                            Game.optionLevel = (Game.optionLevel + 1) % 5;
                        }
                        Game.applyOption();
                        // Reopening menu 3 rebuilds the labels after applyOption; openMenu resets
                        // selectedIndex to 0, so row 1 is selected again afterwards.
                        openMenu(3);
                        GameScreens.selectedIndex = 1;
                    }
                    else if (item == 2) {
                        Game.displayMode = ((Game.displayMode != 1) ? 1 : 0);
                    }
                    else if (item == 3) {
                        Game.hintsEnabled = !Game.hintsEnabled;
                    }
                }
                return false;
            }
            if ((keys & 0x400000) != 0x0) {
                return true;
            }
            return false;
        }
        else {
            // No menu is open, so keys go to the current screen.
            if (GameScreens.screen == 5) {
                // On screen 5 the back key turns sound off and 0x400000 turns it on; either answer
                // clears the key slots and opens the main menu on screen 0.
                if ((keys & 0x800000) != 0x0) {
                    MidiPlayer.setSoundEnabled(false);
                    KeyState.clearSlots();
                    openMenu(0);
                    setScreen(0);
                    return false;
                }
                if ((keys & 0x400000) != 0x0) {
                    MidiPlayer.setSoundEnabled(true);
                    KeyState.clearSlots();
                    openMenu(0);
                    setScreen(0);
                    return false;
                }
            }
            else if (GameScreens.screen == 4) {
                // The arrow highlights last only one input pass, so they are cleared before the
                // keys are checked.
                GameScreens.rightPressed = false;
                GameScreens.leftPressed = false;
                if ((keys & 0x10000) != 0x0) {
                    return false;
                }
                if ((keys & 0x2000) != 0x0) {
                    // Right moves to the next gallery entry, wrapping from the last back to 0,
                    // then lays out that level's description again.
                    ++GameScreens.orderPos;
                    if (GameScreens.orderPos == "".length()) {
                        GameScreens.orderPos = 0;
                    }
                    GameScreens.rightPressed = true;
                    GameScreens.textWidth = TextLayout.layoutIndexed("".charAt(GameScreens.order[GameScreens.orderPos]), Display.width - 2, Display.height - 14 - Font.lineHeight(4) - 160, 4, false);
                    return false;
                }
                if ((keys & 0x1000) != 0x0) {
                    // Left moves to the previous gallery entry, wrapping from 0 to the last index.
                    --GameScreens.orderPos;
                    if (GameScreens.orderPos == -1) {
                        GameScreens.orderPos = "".length() - 1;
                    }
                    GameScreens.leftPressed = true;
                    GameScreens.textWidth = TextLayout.layoutIndexed("".charAt(GameScreens.order[GameScreens.orderPos]), Display.width - 2, Display.height - 14 - Font.lineHeight(4) - 160, 4, false);
                    return false;
                }
            }
            else if (GameScreens.screen == 8) {
                // On screen 8, up and down scroll the help text by one line.
                if ((keys & 0x4000) != 0x0) {
                    TextLayout.scroll(-1);
                    return false;
                }
                if ((keys & 0x8000) != 0x0) {
                    TextLayout.scroll(1);
                    return false;
                }
            }
            else if (GameScreens.screen == 13) {
                if ((keys & 0x8000) != 0x0) {
                    // Down steps the letter back and up steps it forward, modulo 59, so from 0
                    // down gives (0 - 1 + 59) % 59 = 58.
                    GameScreens.charValue = (GameScreens.charValue - 1 + 59) % 59;
                }
                else if ((keys & 0x4000) != 0x0) {
                    GameScreens.charValue = (GameScreens.charValue + 1) % 59;
                }
                else if ((keys & 0x1000) != 0x0) {
                    // Left and right move between the three letter positions and load charValue
                    // from the letter already stored there, so editing resumes from that letter.
                    GameScreens.cursorIndex = (GameScreens.cursorIndex - 1 + 3) % 3;
                    GameScreens.charValue = Game.scoreNames[GameScreens.cursorIndex] - ' ';
                }
                else if ((keys & 0x2000) != 0x0) {
                    GameScreens.cursorIndex = (GameScreens.cursorIndex + 1) % 3;
                    GameScreens.charValue = Game.scoreNames[GameScreens.cursorIndex] - ' ';
                }
                else if ((keys & 0x10000) != 0x0) {
                    // Select also moves to the next letter, in the same way as right.
                    GameScreens.cursorIndex = (GameScreens.cursorIndex + 1) % 3;
                    GameScreens.charValue = Game.scoreNames[GameScreens.cursorIndex] - ' ';
                }
                else if ((keys & 0x400000) != 0x0) {
                    // Confirm: the entered name is sorted into the table and saved, the menu bit
                    // is cleared, and the score table opens on screen 9.
                    KeyState.clearSlots();
                    Game.sortScores();
                    Game.save();
                    clearFlags(1);
                    setScreen(9);
                    KeyState.assignSlot(1);
                    return false;
                }
                // Every key path that reaches this line writes the edited letter back, so a
                // wrapped charValue becomes a letter at once.
                Game.scoreNames[GameScreens.cursorIndex] = (char)(' ' + GameScreens.charValue);
                return true;
            }
            return true;
        }
    }
    
    /**
     * True on the last tick of each interval-long cycle while any masked key is held; with
     * interval 4 it fires when Game.tickCount % 4 is 3, that is once every four ticks.
     */
    static boolean isPulse(final int mask, final int interval) {
        return Game.tickCount % interval == interval - 1 && (Game.keysHeld & mask) != 0x0;
    }
    
    /**
     * Switches to newScreen and restarts frameCounter. The screens listed here keep
     * Game.overlayActive on and prepare their page: text layout, key slots or scroll start. Any
     * other screen number turns the overlay off.
     */
    static void setScreen(final int newScreen) {
        GameScreens.frameCounter = 0;
        GameScreens.screen = newScreen;
        Game.overlayActive = true;
        if (GameScreens.screen == 5) {
            // Screen 5 lays out string 28 and offers exactly the two slots 8 and 9 for its
            // answers.
            TextLayout.layoutIndexed(28, Display.width - 4, Display.textTop, 4, false);
            KeyState.clearSlots();
            KeyState.assignSlot(8);
            KeyState.assignSlot(9);
        }
        else if (GameScreens.screen == 8) {
            TextLayout.layoutIndexed(145, Display.width - 4, Display.height - 6 - Font.lineHeight(4) - KeyState.getBarHeight(), 5, true);
            TextLayout.scrollColor = 15921664;
        }
        else if (GameScreens.screen == 10) {
            TextLayout.layoutIndexed(83, Display.width - 4, Display.height - KeyState.getBarHeight() - 8 - Font.lineHeight(4) - 160, 5, false);
        }
        else if (GameScreens.screen == 11) {
            // The scroll window is the screen height minus the key bar and a margin; starting the
            // offset at -h places the first line at the window's bottom edge.
            final int h = Display.height - KeyState.getBarHeight() - 6 - 80;
            TextLayout.layoutIndexed(143, Display.width - 4, h, 5, false);
            GameScreens.scrollOffset = -h;
        }
        else if (GameScreens.screen == 13) {
            // Name entry starts as three 'A' letters, and charValue 33 matches 'A' because the
            // letter is stored as ' ' + charValue.
            GameScreens.charValue = 33;
            for (int i = 0; i < 3; ++i) {
                Game.scoreNames[i] = 'A';
            }
            KeyState.clearSlots();
            KeyState.assignSlot(11);
        }
        else if (GameScreens.screen == 4) {
            // The gallery reorders its entries so unlocked levels come first, then lays out the
            // description for the current position.
            sortOrder();
            GameScreens.textWidth = TextLayout.layoutIndexed("".charAt(GameScreens.order[GameScreens.orderPos]), Display.width - 2, Display.height - 14 - Font.lineHeight(4) - 160, 4, false);
        }
        else if (GameScreens.screen == 9) {
            KeyState.assignSlot(1);
        }
        else {
            Game.overlayActive = false;
        }
    }
    
    /**
     * True while a menu is open or while one of the full-page screens 4, 8, 9, 10 or 11 is
     * showing.
     */
    static boolean isMenuActive() {
        boolean active = false;
        active |= ((GameScreens.flags & 0x1) != 0x0);
        if (GameScreens.screen == 11 || GameScreens.screen == 4 || GameScreens.screen == 9 || GameScreens.screen == 8 || GameScreens.screen == 10) {
            active = true;
        }
        return active;
    }
    
    /**
     * Draws the selection cursor and the arrows toward the target cell, clipped to the board.
     * Cells are 47 pixels apart. A single cell's cursor is centred at col * 47 + 23, so column 2
     * sits 117 pixels in. When the cursor cell lies in a block, four quadrant images meet at the
     * block's corner, (blockIndex % 6) * 47 + 47; block 7 gives x = 94 and y = 94.
     */
    private static void drawCursor(final Graphics g) {
        g.setClip(BoardRenderer.boardX, BoardRenderer.boardY, BoardRenderer.boardSize, BoardRenderer.boardSize);
        if (Game.state == 3 || Game.state == 10) {
            return;
        }
        final long mask = BoardState.cellMask(BoardState.cursorCol, BoardState.cursorRow);
        // large picks the block cursor, whose size is twice image 97's width, over the single-cell
        // image 122.
        final boolean large = BoardState.inBlock(mask, BoardState.blockMask, BoardState.boardCells);
        final int cellSize = large ? (Display.imageWidth(97) << 1) : Display.imageWidth(122);
        final int half = cellSize >> 1;
        final int cellFromX = large ? (BoardState.blockIndex % 6 * 47 + 47) : (BoardState.cursorCol * 47 + 23);
        final int cellFromY = large ? (BoardState.blockIndex / 6 * 47 + 47) : (BoardState.cursorRow * 47 + 23);
        final int cellToX = large ? (BoardState.targetCol * 47 + 47) : (BoardState.targetCol * 47 + 23);
        final int cellToY = large ? (BoardState.targetRow * 47 + 47) : (BoardState.targetRow * 47 + 23);
        final int fromX = BoardRenderer.boardX + cellFromX;
        final int fromY = BoardRenderer.boardY + cellFromY;
        final int toX = BoardRenderer.boardX + cellToX;
        final int toY = BoardRenderer.boardY + cellToY;
        if (large) {
            Display.drawImage(g, 97, fromX, fromY, Graphics.BOTTOM | Graphics.RIGHT);
            Display.drawImage(g, 98, fromX, fromY, Graphics.BOTTOM | Graphics.LEFT);
            Display.drawImage(g, 96, fromX, fromY, Graphics.TOP | Graphics.RIGHT);
            Display.drawImage(g, 99, fromX, fromY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            Display.drawImage(g, 122, fromX, fromY, Graphics.VCENTER | Graphics.HCENTER);
        }
        // arrows point along the row or column towards the target cell
        if (BoardState.cursorRow <= BoardState.targetRow && BoardState.cursorRow >= BoardState.targetRow) {
            if (BoardState.cursorCol < BoardState.targetCol || BoardState.cursorCol > BoardState.targetCol) {
                final int axisRight = fromX + half;
                final int axisLeft = fromX - half + 1 - 1;
                Display.drawImage(g, 94, axisRight, toY, Graphics.VCENTER | Graphics.RIGHT);
                Display.drawImage(g, 93, axisLeft, toY, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        else {
            // The rows differ, so the arrows sit above and below the cursor, in the target's
            // column.
            Display.drawImage(g, 123, toX, fromY - half, Graphics.BOTTOM | Graphics.HCENTER);
            Display.drawImage(g, 124, toX, fromY + half, Graphics.TOP | Graphics.HCENTER);
        }
        // Restore the full-screen clip for later drawing.
        g.setClip(0, 0, Display.width, Display.height);
    }
    
    /**
     * Draws the overlay for the current state. An open menu always wins over the screen; screen 3
     * draws only the board cursor, and not while Game.state is 11 or 12.
     */
    static void paint(final Graphics g) {
        if ((GameScreens.flags & 0x1) != 0x0) {
            drawMenu(g);
        }
        else if (GameScreens.screen == 5) {
            g.setClip(0, 0, Display.width, Display.height);
            g.setColor(0);
            g.fillRect(0, 0, Display.width, Display.height);
            TextLayout.paint(g, 2, Display.textTop, 2);
        }
        else if (GameScreens.screen == 9 || GameScreens.screen == 13) {
            drawHighScores(g);
        }
        else if (GameScreens.screen == 4) {
            drawLevelScreen(g);
        }
        else if (GameScreens.screen == 3) {
            if (Game.state != 12 && Game.state != 11) {
                drawCursor(g);
            }
        }
        else if (GameScreens.screen == 8) {
            drawHelp(g);
        }
        else if (GameScreens.screen == 10) {
            drawAbout(g);
        }
        else if (GameScreens.screen == 11) {
            drawScroll(g);
        }
    }
    
    /**
     * Draws one cell of a level-image sheet, centred at (cx, cy). Slots 0..7 use image 35, 8..15
     * image 34 and later slots image 30, each cut into 2 columns by 4 rows with cell sizes taken
     * from image 35. For slot 13: image 34, column 13 % 8 = 5 > 3 gives the right half, row 13 % 4
     * = 1. The clip keeps one cell and the sheet is shifted so that cell lands in it.
     */
    private static void drawSlot(final Graphics g, final int slot, final int cx, final int cy) {
        final int imgId = (slot < 8) ? 35 : ((slot < 16) ? 34 : 30);
        int ox = 0;
        if (slot % 8 > 3) {
            ox = Display.imageWidth(35) / 2;
        }
        final int oy = slot % 4 * (Display.imageHeight(35) / 4);
        final int x = cx - Display.imageWidth(35) / 4;
        final int y = cy - Display.imageHeight(35) / 8;
        g.setClip(x, y, Display.imageWidth(35) / 2, Display.imageHeight(35) / 4);
        Display.drawImage(g, imgId, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Display.width, Display.height);
    }
    
    /**
     * Builds order as a stable partition: unlocked indices in ascending order, then locked ones.
     * With 4 levels and only level 2 unlocked it gives 2, 0, 1, 3.
     */
    private static void sortOrder() {
        int idx = 0;
        int i = 0;
        while (i < "".length()) {
            if (GameScreens.unlocked[i]) {
                GameScreens.order[idx++] = i;
            }
            ++i;
        }
        i = 0;
        while (i < "".length()) {
            if (!GameScreens.unlocked[i]) {
                GameScreens.order[idx++] = i;
            }
            ++i;
        }
    }
    
    /**
     * Draws the gallery page for order[orderPos]: an unlocked level shows its sheet cell with
     * sparkles, a locked one shows image 101. Below come the side arrows, the corner images, the
     * level name, its description, and centred solved and remaining counts.
     */
    private static void drawLevelScreen(final Graphics g) {
        final int index = GameScreens.order[GameScreens.orderPos];
        final int driftX = Display.imageWidth(35) / 2;
        final int driftY = Display.imageHeight(35) / 4;
        drawBackground(g);
        if (GameScreens.unlocked[index]) {
            drawSlot(g, index, Display.centerX, 130);
            int i = 0;
            // Each pass handles one four-int sparkle. A dead one (life < 0) respawns with life 10
            // * (randomInt(2) + 1) and a random offset centred horizontally. A live one is drawn
            // with size life / 3, shrinking as it ages (life 20 gives size 6), then loses one
            // life.
            while (i < 16) {
                if (GameScreens.particles[i + 2] < 0) {
                    GameScreens.particles[i + 2] = 10 * (PngDecoder.randomInt(2) + 1);
                    GameScreens.particles[i + 0] = PngDecoder.randomInt(driftX) - (driftX >> 1);
                    GameScreens.particles[i + 1] = PngDecoder.randomInt(driftY);
                    GameScreens.particles[i + 3] = 0;
                }
                else {
                    GameScreens.particles[i + 3] = GameScreens.particles[i + 2] / 3;
                    BoardRenderer.drawMark(g, Display.centerX + GameScreens.particles[i + 0], 80 + GameScreens.particles[i + 1], GameScreens.particles[i + 3]);
                    --GameScreens.particles[i + 2];
                }
                i += 4;
            }
        }
        else {
            Display.drawImage(g, 101, Display.centerX, 80, Graphics.TOP | Graphics.HCENTER);
        }
        drawScene(g, 1, 9);
        g.setClip(0, 0, Display.width, Display.height);
        // Both side arrows are centred vertically on the middle of image 101 and placed a quarter
        // screen width left and right of centre.
        final int sideArrowY = 80 + Display.imageHeight(101) / 2 - Display.imageHeight(145) / 2;
        if (GameScreens.rightPressed) {
            Display.drawImage(g, 146, Display.centerX + Display.width / 4, sideArrowY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            Display.drawImage(g, 75, Display.centerX + Display.width / 4, sideArrowY, Graphics.TOP | Graphics.LEFT);
        }
        if (GameScreens.leftPressed) {
            Display.drawImage(g, 145, Display.centerX - Display.width / 4, sideArrowY, Graphics.TOP | Graphics.RIGHT);
        }
        else {
            Display.drawImage(g, 74, Display.centerX - Display.width / 4, sideArrowY, Graphics.TOP | Graphics.RIGHT);
        }
        Display.drawImage(g, 139, 0, 0, Graphics.TOP | Graphics.LEFT);
        Display.drawImage(g, 140, Display.width, 0, Graphics.TOP | Graphics.RIGHT);
        final int titleY = Display.height / 16;
        TextLayout.drawIndexed(g, "".charAt(index), Display.centerX, titleY, 4, 2);
        final int descY = titleY + 180;
        TextLayout.paint(g, Display.centerX - (GameScreens.textWidth >> 1), descY, 2);
        // The label and the number are centred as one unit. The digit widths are summed for one or
        // two digits; with a label 60 wide and a number 14 wide, statsX is centreX - 37, and the
        // number starts one space after the label.
        final int solvedCount = Game.solvedCount();
        final int solvedLabelWidth = Font.stringWidth(TextLayout.strings[84], 5);
        int solvedNumberWidth = 0;
        if (solvedCount > 9) {
            solvedNumberWidth = Font.charWidth((char)('0' + solvedCount / 10), 5) + Font.charWidth((char)('0' + solvedCount % 10), 5);
        }
        else {
            solvedNumberWidth = Font.charWidth((char)('0' + solvedCount), 5);
        }
        final int totalWidth = solvedLabelWidth + solvedNumberWidth;
        final int statsX = Display.centerX - (totalWidth >> 1);
        final int valueX = statsX + solvedLabelWidth + Font.charWidth(' ', 5);
        final int statsY = descY + Display.height / 7;
        TextLayout.drawIndexed(g, 84, statsX, statsY, 5, 1);
        TextLayout.drawNumber(g, solvedCount, valueX, statsY, 5);
        final int remainingLabelWidth = Font.stringWidth(TextLayout.strings[85], 5);
        int remainingNumberWidth = 0;
        // The remaining count is the level total, taken from the string constant's length, minus
        // the solved count, and it is measured the same way.
        if ("".length() - solvedCount > 9) {
            remainingNumberWidth = Font.charWidth((char)('0' + ("".length() - solvedCount) / 10), 5) + Font.charWidth((char)('0' + ("".length() - solvedCount) % 10), 5);
        }
        else {
            remainingNumberWidth = Font.charWidth((char)('0' + ("".length() - solvedCount)), 5);
        }
        final int totalWidth2 = remainingLabelWidth + remainingNumberWidth;
        final int statsX2 = Display.centerX - (totalWidth2 >> 1);
        final int valueX2 = statsX2 + remainingLabelWidth + Font.charWidth(' ', 5);
        final int statsY2 = statsY + Font.lineHeight(5);
        TextLayout.drawIndexed(g, 85, statsX2, statsY2, 5, 1);
        TextLayout.drawNumber(g, "".length() - solvedCount, valueX2, statsY2, 5);
    }
    
    /**
     * Repeats image 90 down the left edge from y = 0 until the screen height is covered; the
     * caller's clip limits what shows.
     */
    private static void drawBackground(final Graphics g) {
        int y = 0;
        while (y < Display.height) {
            Display.drawImage(g, 90, 0, y, Graphics.TOP | Graphics.LEFT);
            y += Display.imageHeight(90);
        }
    }
    
    /**
     * Shows the prompt for a newly unlocked level: two strings, its sheet cell and its name. It
     * does nothing while Game.unlockedLevel is negative.
     */
    static void drawPrompt(final Graphics g) {
        if (Game.unlockedLevel < 0) {
            return;
        }
        drawFrame(g, false);
        TextLayout.drawIndexed(g, 22, Display.centerX, 85, 5, 2);
        drawSlot(g, Game.unlockedLevel, Display.centerX, 186);
        TextLayout.drawIndexed(g, 23, Display.centerX, 88 + Font.lineHeight(5), 5, 2);
        TextLayout.drawIndexed(g, "".charAt(Game.unlockedLevel), Display.centerX, 245, 5, 2);
    }
    
    /**
     * Prepares the board state and draws the shared frame: background limited to a fixed
     * rectangle, board text under two clips, and, when drawTitle is set, string 136 with the
     * current TextLayout page beneath it.
     */
    static void drawFrame(final Graphics g, final boolean drawTitle) {
        BoardState.prepare();
        g.setClip(56, 80, 230, 192);
        drawBackground(g);
        g.setClip(0, 0, Display.width, 260);
        BoardRenderer.drawText(g, "");
        g.setClip(0, 0, Display.width, Display.height);
        BoardRenderer.drawText(g, "");
        g.setClip(0, 0, Display.width, Display.height);
        if (drawTitle) {
            TextLayout.drawIndexed(g, 136, Display.centerX, 85, 5, 2);
            TextLayout.paint(g, 88, 114, 2);
        }
    }
    
    /**
     * Draws the curtain and banner for Game.phase and moves the phase on when its timer runs out.
     * Since the timer is reset to 0 and then incremented at the end of the same call, the first
     * call of a new phase sees 1. Phase 1 closes, 3 shows the score, 4 holds briefly, 5 opens and
     * then returns to board state 4 on screen 1; 7, 8 and 10 show banners.
     */
    static void drawPhase(final Graphics g) {
        final int boardMidY = BoardRenderer.boardY + BoardRenderer.innerInset;
        final int halfLine = Font.lineHeight(4) >> 1;
        int bannerIndex = -1;
        boolean closed = false;
        final int bannerY = BoardRenderer.boardY + BoardRenderer.innerInset - halfLine;
        if (Game.phase == 0) {
            return;
        }
        if (Game.phase == 1) {
            // curtains close in from the top and bottom
            final int slide = GameScreens.phaseTimer * 10;
            bannerIndex = 11;
            g.setColor(254);
            // The two curtains move 10 pixels a frame from y 38 and y 335. They stay open while
            // 297 > 2 * slide, that is up to timer 14 (slide 140); at timer 15 the full cover is
            // drawn and closed is set.
            if (335 - slide > 38 + slide) {
                g.fillRect(26, 38, 300, slide);
                g.fillRect(26, 335 - slide, 300, slide);
                g.setClip(0, 0, Display.canvasWidth, Display.canvasHeight);
                Display.drawImage(g, 114, Display.centerX, 335 - slide, Graphics.TOP | Graphics.RIGHT);
                Display.drawImage(g, 114, Display.centerX, 335 - slide, Graphics.TOP | Graphics.LEFT);
                Display.drawImage(g, 115, Display.centerX, 38 + slide, Graphics.BOTTOM | Graphics.RIGHT);
                Display.drawImage(g, 115, Display.centerX, 38 + slide, Graphics.BOTTOM | Graphics.LEFT);
            }
            else {
                g.fillRect(26, 38, 300, 300);
                Display.drawImage(g, 114, Display.centerX, boardMidY, Graphics.TOP | Graphics.RIGHT);
                Display.drawImage(g, 114, Display.centerX, boardMidY, Graphics.TOP | Graphics.LEFT);
                Display.drawImage(g, 115, Display.centerX, boardMidY, Graphics.BOTTOM | Graphics.RIGHT);
                Display.drawImage(g, 115, Display.centerX, boardMidY, Graphics.BOTTOM | Graphics.LEFT);
                closed = true;
            }
            g.setClip(0, 0, Display.width, Display.height);
            // Normally the closed curtain holds banner 11 until the timer reaches 30, then track 0
            // plays and the score phase begins. With skipIntro the banner is skipped and phase 4
            // starts as soon as the curtain has closed.
            if (!Game.skipIntro) {
                drawBanner(g, bannerIndex, bannerY);
            }
            if (!Game.skipIntro && GameScreens.phaseTimer >= 30) {
                MidiPlayer.controlTrack(0, 0);
                Game.phase = 3;
                GameScreens.phaseTimer = 0;
            }
            else if (Game.skipIntro && closed) {
                Game.phase = 4;
                GameScreens.phaseTimer = 0;
            }
        }
        else if (Game.phase == 3) {
            g.setColor(254);
            g.fillRect(26, 38, 300, 300);
            Display.drawImage(g, 114, Display.centerX, boardMidY, Graphics.TOP | Graphics.RIGHT);
            Display.drawImage(g, 114, Display.centerX, boardMidY, Graphics.TOP | Graphics.LEFT);
            Display.drawImage(g, 115, Display.centerX, boardMidY, Graphics.BOTTOM | Graphics.RIGHT);
            Display.drawImage(g, 115, Display.centerX, boardMidY, Graphics.BOTTOM | Graphics.LEFT);
            drawBanner(g, 17, bannerY - halfLine);
            g.setColor(16776960);
            // The score is centred by subtracting half of its measured width from the screen
            // centre.
            TextLayout.drawNumber(g, BoardState.lastScore, Display.centerX - (TextLayout.measureNumber(BoardState.lastScore, 4) >> 1), bannerY + halfLine, 4);
            // Phase 3 waits for both the 45-frame minimum and the end of any active board effect.
            if (BoardState.activeEffect == -1 && GameScreens.phaseTimer >= 45) {
                GameScreens.phaseTimer = 0;
                Game.phase = 4;
            }
        }
        else if (Game.phase == 4) {
            g.setColor(254);
            g.fillRect(26, 38, 300, 300);
            Display.drawImage(g, 114, Display.centerX, boardMidY, Graphics.TOP | Graphics.RIGHT);
            Display.drawImage(g, 114, Display.centerX, boardMidY, Graphics.TOP | Graphics.LEFT);
            Display.drawImage(g, 115, Display.centerX, boardMidY, Graphics.BOTTOM | Graphics.RIGHT);
            Display.drawImage(g, 115, Display.centerX, boardMidY, Graphics.BOTTOM | Graphics.LEFT);
            drawBanner(g, 18, bannerY);
            // Equality works because the timer counts up by one from 1, so the check meets 10
            // exactly once.
            if (GameScreens.phaseTimer == 10) {
                GameScreens.phaseTimer = 0;
                Game.phase = 5;
            }
        }
        else if (Game.phase == 8) {
            bannerIndex = 13;
            drawBanner(g, bannerIndex, bannerY);
        }
        else if (Game.phase == 7) {
            // With attempts left, strings 14 and 15 are drawn with the remaining count minus one
            // placed one space after the centred label. Without attempts, banner 16 shows and
            // track 6 plays once, guarded by alertShown.
            if (BoardState.attemptsLeft > 0) {
                int rowY = 170;
                rowY += Font.lineHeight(4) * 2 / 2;
                bannerIndex = -1;
                drawBanner(g, bannerIndex, 0);
                final int textX = Display.centerX;
                TextLayout.drawIndexed(g, 14, textX, 170, 4, 2);
                TextLayout.drawIndexed(g, 15, textX, rowY, 4, 2);
                final int labelRight = textX + (Font.stringWidth(TextLayout.strings[15], 4) >> 1);
                final int numberX = labelRight + Font.charWidth(' ', 4);
                TextLayout.drawNumber(g, BoardState.attemptsLeft - 1, numberX, rowY, 4);
                BoardRenderer.fullRedraw = true;
            }
            else {
                BoardRenderer.fullRedraw = true;
                bannerIndex = 16;
                drawBanner(g, bannerIndex, bannerY);
                if (!GameScreens.alertShown) {
                    GameScreens.alertShown = true;
                    MidiPlayer.controlTrack(6, 0);
                }
            }
        }
        else if (Game.phase == 5) {
            // curtains open from the middle
            final int slide = GameScreens.phaseTimer * 10;
            g.setColor(254);
            g.setClip(0, 0, Display.canvasWidth, Display.canvasHeight);
            // Each half opens 10 pixels a frame from the board's middle line; at timer 28 the
            // slide has reached 280 and the board resumes in state 4 on screen 1.
            g.fillRect(26, 38, 300, 152 - slide);
            g.fillRect(26, boardMidY + slide, 300, 152);
            Display.drawImage(g, 114, Display.centerX, boardMidY + slide, Graphics.TOP | Graphics.RIGHT);
            Display.drawImage(g, 114, Display.centerX, boardMidY + slide, Graphics.TOP | Graphics.LEFT);
            Display.drawImage(g, 115, Display.centerX, boardMidY - slide, Graphics.BOTTOM | Graphics.RIGHT);
            Display.drawImage(g, 115, Display.centerX, boardMidY - slide, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, Display.width, Display.height);
            if (GameScreens.phaseTimer == 28) {
                GameScreens.phaseTimer = 0;
                Game.setState(4);
                setScreen(1);
            }
        }
        else if (Game.phase == 10) {
            bannerIndex = 12;
            drawBanner(g, bannerIndex, bannerY);
        }
        ++GameScreens.phaseTimer;
    }
    
    /**
     * Draws a horizontal band centred on the board's inner middle line, sized to the text in font
     * 4 plus a twentieth of the screen width on each side, or to 160 pixels when stringIdx is -1.
     * The middle is tiled with image 9, and the two ends are the left and right halves of image
     * 128. y positions only the text, never the band. With a width of 240, text 100 and an image
     * 40 wide: leftX = centre - 82 and rightX = centre + 62.
     */
    private static void drawBanner(final Graphics g, final int stringIdx, final int y) {
        final int screenWidth = Display.width;
        final int textWidth = (stringIdx != -1) ? Font.substringWidth(TextLayout.strings[stringIdx], 0, TextLayout.strings[stringIdx].length(), 4) : 160;
        final int barImageWidth = Display.imageWidth(128);
        final int barHeight = Display.imageHeight(128);
        final int bandY = BoardRenderer.boardY + BoardRenderer.innerInset - (barHeight >> 1);
        final int leftX = Display.centerX - textWidth / 2 - screenWidth / 20 - barImageWidth / 2;
        final int rightX = Display.centerX + textWidth / 2 + screenWidth / 20;
        final int midX = leftX + barImageWidth / 2;
        final int midW = rightX - midX + 1;
        g.setClip(midX, bandY, midW, barHeight);
        for (int x = midX; x < midX + midW; x += Display.imageWidth(9)) {
            Display.drawImage(g, 9, x, bandY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(leftX, bandY, barImageWidth / 2, barHeight);
        Display.drawImage(g, 128, leftX, bandY, Graphics.TOP | Graphics.LEFT);
        g.setClip(rightX, bandY, barImageWidth / 2, barHeight);
        // Shifting the image left by half its width under a clip that starts at rightX shows only
        // its right half.
        Display.drawImage(g, 128, rightX - barImageWidth / 2, bandY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Display.width, Display.height);
        if (stringIdx != -1) {
            TextLayout.drawIndexed(g, stringIdx, Display.centerX, y, 4, 2);
        }
    }
    
    /**
     * Opens menu id. It marks the overlay active, starts track 7 if it is off, replaces the key
     * slots, and loads the labels from an item string whose characters index TextLayout.strings.
     * Menu 0 drops its first item while Game.mode < 1, and menu 3 drops its second item under the
     * same length test that handleInput uses. Finally it sets bit 0 of both flag fields and
     * selects row 0.
     */
    static void openMenu(final int id) {
        Game.overlayActive = true;
        GameScreens.markedIndex = -1;
        if (!GameScreens.musicOn) {
            GameScreens.musicOn = true;
            MidiPlayer.handleCommand(7, 0, 1);
        }
        System.currentTimeMillis();
        KeyState.clearSlots();
        String items = null;
        GameScreens.menuType = id;
        if (GameScreens.menuType == 0) {
            items = "";
        }
        else if (GameScreens.menuType == 1) {
            items = "$%&'";
            GameScreens.descriptionKeys = "FGHI";
            KeyState.assignSlot(1);
        }
        else if (GameScreens.menuType == 4) {
            items = "JKLM";
            KeyState.assignSlot(1);
        }
        else if (GameScreens.menuType == 3) {
            items = "";
            KeyState.assignSlot(1);
        }
        else if (GameScreens.menuType == 5 || GameScreens.menuType == 6 || GameScreens.menuType == 7) {
            items = "";
        }
        else if (GameScreens.menuType == 2) {
            items = "";
            KeyState.assignSlot(1);
        }
        // labelCount starts as the number of item characters and drops by one for a skipped item.
        GameScreens.labelCount = items.length();
        final int[] skipPositions = { -1, -1 };
        if (GameScreens.menuType == 0) {
            if (Game.mode < 1) {
                skipPositions[0] = 0;
                --GameScreens.labelCount;
            }
        }
        else if (GameScreens.menuType == 3 && "".length() <= 1) {
            skipPositions[0] = 1;
            --GameScreens.labelCount;
        }
        // From the skip position onward each label reads the next character. With 4 item
        // characters and skip position 0, labelCount is 3 and labels come from characters 1, 2 and
        // 3. skipPositions[1] stays -1 here, so only the first skip applies.
        int offset = 0;
        for (int i = 0; i < GameScreens.labelCount; ++i) {
            if (skipPositions[1] >= 0 && i + 1 >= skipPositions[1]) {
                offset = 2;
            }
            else if (skipPositions[0] >= 0 && i >= skipPositions[0]) {
                offset = 1;
            }
            GameScreens.labels[i] = TextLayout.strings[items.charAt(i + offset)];
            // Descriptions use the same offset, so each stays paired with its label.
            if (GameScreens.menuType == 1) {
                GameScreens.labels[i + GameScreens.labelCount] = TextLayout.strings[GameScreens.descriptionKeys.charAt(i + offset)];
            }
        }
        Font.lineHeight(4);
        GameScreens.inputFlags |= 1;
        GameScreens.selectedIndex = 0;
        GameScreens.flags |= 1;
        // The first description is laid out now so drawMenu can centre it before any key is
        // pressed.
        if (GameScreens.menuType == 1) {
            GameScreens.labelWidth = TextLayout.layout(GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount], 0, GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount].length(), 220, 140, 5, true);
        }
    }
    
    /**
     * Clears mask in flags and then copies the whole of flags into inputFlags, so both drop the
     * menu bit together.
     */
    private static void clearFlags(final int mask) {
        GameScreens.inputFlags = (GameScreens.flags &= ~mask);
    }
    
    static void setFlags(final int mask) {
        GameScreens.flags |= mask;
    }
    
    /**
     * Runs the action for the selected label of the current menu. Labels are matched by reference
     * against TextLayout.strings entries, which works because openMenu copied them from that
     * array. closeMenu starts true; branches that open another menu set it false, since that menu
     * has just set the flag again and clearing it would hide the new menu.
     */
    private static void handleSelection() {
        boolean closeMenu = true;
        switch (GameScreens.menuType) {
            case 0: {
                // In the main menu, label 29 saves a game that is running and has not ended, then
                // offers the mode menu.
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[29]) {
                    if (Game.mode > 0 && !Game.ended) {
                        Game.save();
                    }
                    openMenu(1);
                    closeMenu = false;
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[34]) {
                    openMenu(4);
                    closeMenu = false;
                    break;
                }
                // Label 31 sorts the scores and shows the table on screen 9, resetting the scene's
                // figure drops and elapsed count.
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[31]) {
                    KeyState.clearSlots();
                    Game.sortScores();
                    setScreen(9);
                    KeyState.assignSlot(1);
                    GameScreens.elapsed = 0;
                    for (int j = 0; j < 20; ++j) {
                        GameScreens.figureDrops[j] = 1;
                    }
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[33]) {
                    openMenu(3);
                    closeMenu = false;
                    break;
                }
                // Label 30 opens the level gallery, with the same figure reset as the score table.
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[30]) {
                    KeyState.clearSlots();
                    setScreen(4);
                    KeyState.assignSlot(1);
                    GameScreens.elapsed = 0;
                    for (int j = 0; j < 20; ++j) {
                        GameScreens.figureDrops[j] = 1;
                    }
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[35]) {
                    openMenu(5);
                    closeMenu = false;
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[69]) {
                    openMenu(7);
                    closeMenu = false;
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[32]) {
                    // Label 32 resumes the current session through startGame; an unmatched label
                    // leaves the menu open.
                    startGame();
                    break;
                }
                closeMenu = false;
                break;
            }
            case 1: {
                int newMode;
                // Each mode label maps to a number 1 to 4, and every mode except 2 also sets
                // BoardState.freshStart.
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[36]) {
                    newMode = 1;
                    BoardState.freshStart = true;
                }
                else if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[37]) {
                    newMode = 2;
                }
                else if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[38]) {
                    newMode = 3;
                    BoardState.freshStart = true;
                }
                else {
                    newMode = 4;
                    BoardState.freshStart = true;
                }
                boolean inProgress = false;
                if (newMode != 2) {
                    // CodeChecker.exists is asked only for modes other than 2; for mode 2
                    // inProgress stays false.
                    inProgress = CodeChecker.exists((newMode == 3) ? "" : ((newMode == 4) ? "" : ""));
                }
                if (!inProgress) {
                    // With nothing in progress, a mode other than 2 first launches the game if it
                    // has not been launched yet, remembering the mode in pendingMode; otherwise
                    // the mode opens at once.
                    if (newMode != 2 && !Game.launched) {
                        Game.pendingMode = newMode;
                        Game.launch(false);
                    }
                    else {
                        Game.pendingMode = 0;
                        openMode(newMode);
                    }
                    break;
                }
                // Something is in progress, so the mode is stored in chosenMode and the menu-2
                // prompt asks how to continue.
                Game.chosenMode = newMode;
                openMenu(2);
                closeMenu = false;
                break;
            }
            case 2: {
                // Label 40 starts afresh: the saved screen, state, phase and timer are set to
                // their starting values before resetGame and startGame run. Any other label moves
                // on to menu 6.
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[40]) {
                    Game.resumeLevel = -1;
                    Game.mode = Game.chosenMode;
                    GameScreens.savedScreen = 0;
                    Game.savedState = 4;
                    Game.savedPhase = 0;
                    GameScreens.savedTimer = 0;
                    Game.resetGame();
                    startGame();
                    break;
                }
                openMenu(6);
                closeMenu = false;
                break;
            }
            case 3: {
                // The options menu stays open whichever label is chosen, since values change with
                // left and right in handleInput; label 69 opens menu 7.
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[69]) {
                    openMenu(7);
                }
                closeMenu = false;
                break;
            }
            case 4: {
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[75]) {
                    setScreen(8);
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[77]) {
                    setScreen(10);
                    break;
                }
                // Label 74 saves a running game, marks a restart when no mode has been chosen or
                // played, and launches with exitPending set. Labels 75 and 77 open pages 8 and 10,
                // and any other label starts the scroll page 11.
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[74]) {
                    if (Game.mode > 0) {
                        Game.save();
                    }
                    if (Game.chosenMode == 0 || Game.mode == 0) {
                        Game.restartPending = true;
                    }
                    Game.exitPending = true;
                    Game.launch(false);
                    break;
                }
                setScreen(11);
                break;
            }
            case 5: {
                // Label 42 ends the midlet, label 43 returns to the main menu, and anything else
                // just closes this menu.
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[42]) {
                    Game.midlet.destroyApp(true);
                }
                else if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[43]) {
                    openMenu(0);
                    closeMenu = false;
                }
                break;
            }
            case 7: {
                // Label 42 turns every tip back on, clears progress and the resume markers, and
                // clears Game.launched before returning to the options menu.
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[42]) {
                    Game.introTip = true;
                    Game.moveTip = true;
                    Game.rotateTip = true;
                    Game.swapTip = true;
                    Game.timeTip = true;
                    Game.bonusTip = true;
                    Game.progress = 0;
                    Game.resumeLevel = -1;
                    Game.resumeState = -1;
                    Game.resumeLevel = -1;
                    Game.launched = false;
                    openMenu(3);
                    closeMenu = false;
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[43]) {
                    openMenu(3);
                    closeMenu = false;
                    break;
                }
                break;
            }
            case 6: {
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[42]) {
                    // Label 42 proceeds with chosenMode as case 1 does once nothing is in
                    // progress, launching first if needed. Label 43 returns to the menu-2 prompt.
                    if (Game.chosenMode != 2 && !Game.launched) {
                        Game.pendingMode = Game.chosenMode;
                        Game.launch(false);
                    }
                    else {
                        openMode(Game.chosenMode);
                    }
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[43]) {
                    openMenu(2);
                    closeMenu = false;
                    break;
                }
                break;
            }
        }
        // Only actions that did not open another menu reach this with closeMenu true.
        if (closeMenu) {
            clearFlags(1);
        }
    }
    
    /**
     * Leaves the menus for the board. Mode 2 keeps track 7 playing and every other mode stops it.
     * For mode 1 and above it restores the saved screen, state, phase and phase timer, and repairs
     * states that cannot resume: state 0 or 1 becomes 4, and 12 unwinds to Game.previousState
     * followed by resume. Then it assigns the play key slots and marks the board ready.
     */
    private static void startGame() {
        Game.overlayActive = false;
        BoardRenderer.fullRedraw = true;
        BoardState.prepare();
        if (Game.mode != 2) {
            GameScreens.musicOn = false;
            MidiPlayer.controlTrack(7, 1);
        }
        else if (!GameScreens.musicOn) {
            GameScreens.musicOn = true;
            MidiPlayer.handleCommand(7, 0, 1);
        }
        if (Game.mode >= 1) {
            setScreen(GameScreens.savedScreen);
            Game.setState(Game.savedState);
            Game.phase = Game.savedPhase;
            GameScreens.phaseTimer = GameScreens.savedTimer;
            if (Game.state <= 1) {
                Game.setState(4);
            }
            if (Game.state == 12) {
                Game.resumeState = -1;
                Game.state = Game.previousState;
                Game.resume();
            }
            KeyState.clearSlots();
            KeyState.assignSlot(0);
            // In mode 2 a completed level gets message 158, or 156 when the state is 3. The clock
            // restarts from unstarted, and slot 7 is offered.
            if (Game.mode == 2) {
                if (BoardState.isCompleted(Game.level, Game.goal)) {
                    final int rowHeight = Font.lineHeight(5);
                    if (Game.state != 3) {
                        TextLayout.layoutIndexed(158, 278, rowHeight * 2, 5, false);
                    }
                    else {
                        TextLayout.layoutIndexed(156, 278, rowHeight * 2, 5, false);
                    }
                }
                Game.clockStarted = false;
                KeyState.assignSlot(7);
            }
            else {
                // In other modes a board with no moves left and no possible move goes straight to
                // state 10.
                if (BoardState.movesLeft <= 0 && !BoardState.hasMove(BoardState.boardCells)) {
                    Game.setState(10);
                }
                KeyState.assignSlot(2);
            }
            BoardRenderer.boardReady = true;
        }
    }
    
    /**
     * Starts a fresh game in mode: it clears the end flags, initialises the board for that mode
     * and assigns slots 0 plus 3 for mode 2 or 2 otherwise. Mode 2 shows tip 6 while Game.timeTip
     * is set; other modes stop track 7. The final setScreen(1) leaves overlayActive off through
     * its default branch.
     */
    static void openMode(final int mode) {
        BoardRenderer.fullRedraw = true;
        Game.ended = false;
        BoardState.finished = false;
        Game.mode = mode;
        BoardState.init(mode);
        KeyState.clearSlots();
        KeyState.assignSlot(0);
        if (mode == 2) {
            if (Game.timeTip) {
                Game.showTip(6);
            }
            KeyState.assignSlot(3);
        }
        else {
            KeyState.assignSlot(2);
            if (GameScreens.musicOn) {
                GameScreens.musicOn = false;
                MidiPlayer.controlTrack(7, 1);
            }
        }
        Game.overlayActive = false;
        BoardRenderer.boardReady = true;
        setScreen(1);
    }
    
    /**
     * Draws the open menu over a black screen: figures 10 to 20 behind a panel, the logo centred
     * at the top, the item rows below it, and figures 1 to 9 drawn over everything. Menu 3 hands
     * its rows to drawLabels. Menu 5 puts string 24 above its items, menus 6 and 7 put a four-line
     * text block there, and menu 2 leaves two blank lines.
     */
    private static void drawMenu(final Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        ++GameScreens.elapsed;
        drawScene(g, 10, 20);
        g.fillRect(45, 55, 260, 290);
        BoardRenderer.drawText(g, "");
        final int logoWidth = Display.imageWidth(138);
        Display.drawImage(g, 138, (Display.width - logoWidth) / 2, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Display.width, Display.height);
        final int lineSpacing = Font.lineHeight(4);
        final int textCenter = Display.centerX;
        int itemY = Display.imageHeight(138);
        final int titleBottom = itemY;
        if (GameScreens.menuType == 3) {
            drawLabels(g);
        }
        else {
            ++itemY;
            if (GameScreens.menuType == 5) {
                TextLayout.drawIndexed(g, 24, textCenter, itemY, 4, 2);
                itemY += 2 * lineSpacing;
            }
            if (GameScreens.menuType == 7) {
                TextLayout.layoutIndexed(26, 195, 145, 4, false);
                TextLayout.paint(g, textCenter - 97, titleBottom + 2, 2);
                itemY += 4 * lineSpacing;
            }
            if (GameScreens.menuType == 6) {
                TextLayout.layoutIndexed(25, 195, 145, 4, false);
                TextLayout.paint(g, textCenter - 97, titleBottom + 2, 2);
                itemY += 4 * lineSpacing;
            }
            else if (GameScreens.menuType == 2) {
                itemY += 2 * lineSpacing;
            }
            for (int i = 0; i < GameScreens.labelCount; ++i) {
                if (i == GameScreens.selectedIndex) {
                    final int markerSize = Display.imageWidth(55);
                    final int markerY = itemY + (lineSpacing - markerSize) / 2;
                    final int itemWidth = Font.stringWidth(GameScreens.labels[i], 4);
                    // The markers sit half a marker width from the text on both sides: the left
                    // one at centre - w/2 - 1.5m, and the right one at centre + w/2 + 0.5m after
                    // adding w + 2m.
                    final int markerX = textCenter - itemWidth / 2 - markerSize - markerSize / 2;
                    g.setClip(markerX, markerY, markerSize, markerSize);
                    // animation frame runs forward then back again
                    final int frame = 2 + GameScreens.frameCounter / 3 % 5;
                    // frame runs 2, 3, 4, 5, 6, and values from 5 map to 9 - frame, giving the
                    // strip rows 2, 3, 4, 4, 3. The clip keeps one marker-sized row while the
                    // strip is shifted up to it.
                    final int frameOffset = (frame < 5) ? (frame * markerSize) : ((10 - frame - 1) * markerSize);
                    Display.drawImage(g, "".charAt(2), markerX, markerY - frameOffset, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, Display.width, Display.height);
                    final int markerRightX = markerX + (itemWidth + 2 * markerSize);
                    g.setClip(markerRightX, markerY, markerSize, markerSize);
                    Display.drawImage(g, "".charAt(2), markerRightX, markerY - frameOffset, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, Display.width, Display.height);
                }
                TextLayout.drawAligned(g, GameScreens.labels[i], 0, GameScreens.labels[i].length(), textCenter, itemY, 4, 2);
                itemY += lineSpacing;
            }
            if (GameScreens.menuType == 1) {
                // The menu-1 description is centred by its laid-out width, 45 pixels above two
                // thirds of the canvas height.
                final int twoThirdsY = Display.canvasHeight / 3 * 2;
                TextLayout.paint(g, Display.centerX - (GameScreens.labelWidth >> 1), twoThirdsY - 45, 2);
            }
        }
        drawScene(g, 1, 9);
    }
    
    /**
     * Draws the options rows with the same animated markers as drawMenu. Only the selected row
     * also shows its current value in font 2 on an extra line below it, which pushes the later
     * rows down. Sound, level, display mode and hints each map their setting to a string index.
     */
    private static void drawLabels(final Graphics g) {
        final int rowSpacing = Font.lineHeight(4);
        final int textCenter = Display.centerX;
        final int titleHeight = Display.imageHeight(138);
        int itemY = titleHeight + rowSpacing / 2;
        for (int i = 0; i < GameScreens.labelCount; ++i) {
            if (i == GameScreens.selectedIndex) {
                final int markerSize = Display.imageWidth(55);
                final int markerY = itemY + (rowSpacing - markerSize) / 2;
                final int itemWidth = Font.stringWidth(GameScreens.labels[i], 4);
                final int markerX = textCenter - itemWidth / 2 - markerSize - markerSize / 2;
                g.setClip(markerX, markerY, markerSize, markerSize);
                final int frame = 2 + GameScreens.frameCounter / 3 % 5;
                final int frameOffset = (frame < 5) ? (frame * markerSize) : ((10 - frame - 1) * Display.imageWidth(55));
                Display.drawImage(g, "".charAt(2), markerX, markerY - frameOffset, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, Display.width, Display.height);
                final int markerRightX = markerX + (itemWidth + 2 * markerSize);
                g.setClip(markerRightX, markerY, markerSize, markerSize);
                Display.drawImage(g, "".charAt(2), markerRightX, markerY - frameOffset, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, Display.width, Display.height);
            }
            TextLayout.drawAligned(g, GameScreens.labels[i], 0, GameScreens.labels[i].length(), textCenter, itemY, 4, 2);
            itemY += rowSpacing;
            if (i == GameScreens.selectedIndex) {
                String optionValue = null;
                if (GameScreens.labels[i] == TextLayout.strings[56]) {
                    optionValue = TextLayout.strings[MidiPlayer.isSoundEnabled() ? 57 : 58];
                }
                else if (GameScreens.labels[i] == TextLayout.strings[59]) {
                    optionValue = TextLayout.strings["".charAt(Game.optionLevel)];
                }
                else if (GameScreens.labels[i] == TextLayout.strings[63]) {
                    optionValue = TextLayout.strings[(Game.displayMode == 0) ? 64 : 65];
                }
                else if (GameScreens.labels[i] == TextLayout.strings[66]) {
                    optionValue = TextLayout.strings[Game.hintsEnabled ? 67 : 68];
                }
                if (optionValue != null) {
                    g.setColor(16777215);
                    TextLayout.drawAligned(g, optionValue, 0, optionValue.length(), textCenter, itemY, 2, 2);
                    final int valueWidth = Font.stringWidth(optionValue, 2);
                    // shift cycles 0, 1, 2 every two frames, so both arrows bob outward from the
                    // value.
                    final int shift = GameScreens.frameCounter / 2 % 3;
                    // small triangles on both sides of the current value
                    for (int j = 4; j >= 0; --j) {
                        final int arrowLeftX = textCenter - valueWidth / 2 - shift - 9 + j;
                        final int arrowTopY = itemY + (rowSpacing - j) / 2;
                        g.drawLine(arrowLeftX, arrowTopY, arrowLeftX, arrowTopY + j);
                        final int arrowRightX = textCenter + valueWidth / 2 + shift + 9 - j;
                        g.drawLine(arrowRightX, arrowTopY, arrowRightX, arrowTopY + j);
                    }
                    itemY += Font.lineHeight(2);
                }
            }
        }
    }
    
    /**
     * Shows title string 81 and, below it, the help page that setScreen(8) laid out and
     * handleInput scrolls.
     */
    private static void drawHelp(final Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        TextLayout.drawIndexed(g, 81, Display.centerX, 2, 4, 2);
        TextLayout.paint(g, 2, 4 + Font.lineHeight(4), 1);
    }
    
    /**
     * Shows title string 82 centred, the first character of a string constant and Game.versionText
     * at the top left, the version one 'v' width plus a pixel further right, then the about text
     * from setScreen(10). textY works out to 116 - lineSpacing, for example 100 for a 16-pixel
     * line.
     */
    private static void drawAbout(final Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        final int lineSpacing = Font.lineHeight(4);
        final int baseY = 190 - 2 * lineSpacing;
        final int copyWidth = Font.charWidth('v', 2);
        final int titleWidth = Font.stringWidth(TextLayout.strings[82], 4);
        TextLayout.drawIndexed(g, 82, (Display.width - titleWidth) / 2, baseY - 80, 4, 1);
        g.setColor(16776960);
        TextLayout.drawAligned(g, "", 0, 1, 1, 2, 2, 1);
        TextLayout.drawAligned(g, Game.versionText, 0, Game.versionText.length(), 1 + (copyWidth + 1), 2, 2, 1);
        int textY = 6 + lineSpacing + 160 - 2 * lineSpacing + 30;
        textY -= 80;
        TextLayout.paint(g, 2, textY, 2);
    }
    
    private static void drawScroll(final Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        // The window runs from y 84 down to the key bar. Drawing at 84 - scrollOffset with the
        // starting offset of -h puts the first line just above the window's bottom edge.
        g.setClip(0, 84, Display.width, Display.height - 84 - KeyState.getBarHeight());
        TextLayout.paint(g, 2, 84 - GameScreens.scrollOffset, 2);
    }
    
    /**
     * Draws the score table, or the name entry on screen 13, over the tiled background, the front
     * figures and the corner images. On screen 9 each row starts sliding 5 frames after the one
     * before and reaches place after slideFrames frames. The last entry of Game.scores is drawn
     * first, in the top row. Numbers come in from the right of centre and the three-letter names
     * from the left.
     */
    private static void drawHighScores(final Graphics g) {
        final int rowHeight = Font.lineHeight(5);
        g.setClip(0, 0, Display.width, Display.height);
        final int spaceWidth = Font.charWidth(' ', 5);
        drawBackground(g);
        drawScene(g, 1, 9);
        Display.drawImage(g, 139, 0, 0, Graphics.TOP | Graphics.LEFT);
        Display.drawImage(g, 140, Display.width, 0, Graphics.TOP | Graphics.RIGHT);
        TextLayout.drawIndexed(g, 78, Display.centerX, 16, 5, 2);
        int rowY = 48;
        if (GameScreens.screen == 9) {
            final int slideDistance = Display.canvasWidth / 2;
            int delay = 0;
            final int nameWidth = Font.charsWidth(Game.scoreNames, 0, 3, 5) + spaceWidth;
            // rows slide in from the sides one after another
            for (int i = Game.scores.length - 1; i >= 0; --i) {
                int offset = 0;
                final int age = GameScreens.frameCounter - delay;
                // A row whose start time has not come is skipped without raising delay, so every
                // later row also waits. With a canvas 240 wide the slide distance is 120, 12
                // pixels per frame over 10 frames, so at age 3 a row is still 84 pixels out.
                if (age > 0) {
                    if (age < GameScreens.slideFrames) {
                        offset = slideDistance - slideDistance / GameScreens.slideFrames * age;
                    }
                    rowY += rowHeight;
                    TextLayout.drawNumber(g, Game.scores[i], Display.centerX + 30 + offset, rowY, 5);
                    Font.drawChars(g, Game.scoreNames, i * 3, 3, Display.centerX - 30 - nameWidth - offset, rowY, 5);
                    delay += 5;
                }
            }
        }
        else if (GameScreens.screen == 13) {
            // Name entry shows prompt 80 and the first score with the three letters being edited.
            // The caret is centred on the current letter by adding the width of the letters before
            // it.
            final int top = 48 + rowHeight;
            TextLayout.drawIndexed(g, 80, Display.centerX, top, 5, 2);
            rowY = top + (rowHeight + rowHeight);
            final int entryNameWidth = Font.charsWidth(Game.scoreNames, 0, 3, 5) + spaceWidth;
            final int caretX = Display.centerX - entryNameWidth + Font.charsWidth(Game.scoreNames, 0, GameScreens.cursorIndex, 5);
            TextLayout.drawNumber(g, Game.scores[0], Display.centerX, rowY, 5);
            Font.drawChars(g, Game.scoreNames, 0, 3, Display.centerX - entryNameWidth, rowY, 5);
            final int caretWidth = Display.imageWidth(21) >> 1;
            final int caretHeight = Display.imageHeight(21);
            // The caret image is split in half: the shifted draw above the letter shows its right
            // half, and the unshifted draw below shows its left half.
            g.setClip(caretX, rowY - caretHeight, caretWidth, caretHeight);
            Display.drawImage(g, 21, caretX - caretWidth, rowY - caretHeight, Graphics.TOP | Graphics.LEFT);
            g.setClip(caretX, rowY + rowHeight, caretWidth, caretHeight);
            Display.drawImage(g, 21, caretX, rowY + rowHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Marks levelIndex as unlocked and returns true only on its first unlock; a repeat call
     * returns false and changes nothing. The first unlock also sets the matching Game.unlockedMask
     * bit and resets every pieceState entry to -1, looping over as many entries as
     * BoardState.pieces has.
     */
    static boolean unlock(final int levelIndex) {
        if (!GameScreens.unlocked[levelIndex]) {
            Game.unlockedMask |= 1 << levelIndex;
            for (int j = 0; j < BoardState.pieces.length; ++j) {
                BoardState.pieceState[j] = -1;
            }
            GameScreens.unlocked[levelIndex] = true;
            return true;
        }
        return false;
    }
    
    /**
     * Draws scene figures start-1 through end-1 in reverse order, so drawScene(1, 9) covers
     * indices 8 down to 0 and drawScene(10, 20) covers 19 down to 9. Positions and part offsets
     * come from string constants read as 16-bit values, and the caller's clip is saved and
     * restored around the work. While menu 5 is open the body image is 7 instead of 119.
     */
    private static void drawScene(final Graphics g, final int start, final int end) {
        final int frame = ((GameScreens.flags & 0x1) != 0x0 && GameScreens.menuType == 5) ? 1 : 0;
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // now and then one figure shows a different pose
        if (PngDecoder.randomInt(20) == 0) {
            // When randomInt(20) returns 0 one figure is picked and given a new pose; any other
            // result clears the highlight for this frame.
            GameScreens.highlightIndex = start + PngDecoder.randomInt(start - end) - 1;
            GameScreens.figureFrames[GameScreens.highlightIndex] = (short)PngDecoder.randomInt(5);
        }
        else {
            GameScreens.highlightIndex = -1;
        }
        int i = end - 1;
        while (i >= start - 1) {
            final short spriteX = (short)"".charAt(i * 2);
            final int spriteY = Math.min((short)"".charAt(i * 2 + 1), (short)"".charAt(i * 2 + 1) + GameScreens.figureDrops[i]);
            if ((short)"".charAt(i * 2) < GameScreens.elapsed && spriteY < (short)"".charAt(i * 2 + 1)) {
                GameScreens.figureDrops[i] += Math.min(GameScreens.figureDrops[i] + 1, 20);
            }
            g.setClip(spriteX, spriteY, Display.imageWidth("".charAt(i)), Display.imageHeight("".charAt(i)));
            Display.drawImage(g, "".charAt(i), spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
            // An ordinary figure gets its body cell and two part cells drawn from image 16. The
            // pose offsets sit in rows of length / variantCount entries per body, two entries (x,
            // y) per pose.
            if (i != GameScreens.highlightIndex) {
                final short bodyIndex = (short)"".charAt(i * 2);
                final short bodyTop = (short)"".charAt(bodyIndex * 2 + 1);
                final short bodyWidth = (short)"".charAt(bodyIndex * 2);
                final short bodyHeight = (short)"".charAt(bodyIndex * 2 + 1);
                final int bodyX = spriteX + (short)"".charAt(i * 2);
                final int bodyY = spriteY + (short)"".charAt(i * 2 + 1);
                g.setClip(bodyX, bodyY, bodyWidth, bodyHeight);
                Display.drawImage(g, (frame != 0) ? 7 : 119, bodyX, bodyY - bodyTop, Graphics.TOP | Graphics.LEFT);
                final short partIndex = (short)"".charAt(i * 2 + 1);
                final short partTop = (short)"".charAt(partIndex * 2 + 1);
                final short partWidth = (short)"".charAt(partIndex * 2);
                final short partHeight = (short)"".charAt(partIndex * 2 + 1);
                final int frameIndex = bodyIndex * ("".length() / GameScreens.variantCount) + GameScreens.figureFrames[i] * 2;
                final int partX = bodyX + (short)"".charAt(frameIndex);
                final int partY = bodyY + (short)"".charAt(frameIndex + 1);
                g.setClip(partX, partY, partWidth, partHeight);
                Display.drawImage(g, 16, partX, partY - partTop, Graphics.TOP | Graphics.LEFT);
                final int secondX = bodyX + (short)"".charAt(frameIndex);
                final int secondY = bodyY + (short)"".charAt(frameIndex + 1);
                g.setClip(secondX, secondY, partWidth, partHeight);
                Display.drawImage(g, 16, secondX, secondY - partTop, Graphics.TOP | Graphics.LEFT);
            }
            else {
                "".charAt((short)"".charAt(i * 2) * 2 + 1);
                // The highlighted figure gets image 71 at its body offset instead of the body and
                // part cells.
                final int highlightX = spriteX + (short)"".charAt(i * 2);
                final int highlightY = spriteY + (short)"".charAt(i * 2 + 1);
                g.setClip(highlightX, highlightY, Display.imageWidth(71), Display.imageHeight(71));
                Display.drawImage(g, 71, highlightX, highlightY, Graphics.TOP | Graphics.LEFT);
            }
            --i;
        }
        // Put back the clip the caller had before drawScene ran.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
