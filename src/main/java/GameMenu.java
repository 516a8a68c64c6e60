/*
 * Runs the front end and the in-game overlays from static state: update counts frames and scrolls
 * the timed screens, handleKeys turns pressed key bits into actions, and paint draws the current
 * view. A list menu is open while bit 0 of flags is set; otherwise state picks a full screen, and
 * setState lays out that screen's text and commands on entry. openMenu fills menuItems with labels
 * and descriptions taken from Text.strings. handleMenuKey matches the highlighted label by
 * reference, then opens another menu, changes state, or starts play through enterGame or
 * enterScreen. drawOverlay separately steps through a shutter sequence chosen by Game.overlay and
 * timed by animCounter; its last phase sets game state 4 and state 1.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {
    /**
     * Bit 0 marks a list menu as open. openMenu sets it and clearFlags removes it, and update,
     * paint, isMenuActive and the figure drawers test it before looking at state.
     */
    static int flags;

    /**
     * Tracks whether track 0 was last started here. openMenu starts that track when this is false,
     * enterGame and enterScreen clear it when they switch to track 1, and the options menu copies
     * it from Sound.isEnabled.
     */
    static boolean musicOn = false;

    /**
     * Bit 0 routes presses in handleKeys to the list-menu branch. openMenu sets it together with
     * flags, and clearFlags overwrites it with flags, so closing a menu also drops its input.
     */
    static int inputFlags;

    /**
     * Id of the list menu last built by openMenu. It picks the label set there, the actions in
     * handleMenuKey, the layout in drawMenu, and whether a description hint is laid out.
     */
    static int menuId;

    /**
     * Set by the key press that moved the select screen right, so drawSelectScreen draws image 165
     * instead of 89. Both arrow flags are cleared at the start of every key handled in state 4.
     */
    static boolean rightPressed = false;

    /**
     * Left counterpart of rightPressed, choosing image 164 over 88.
     */
    static boolean leftPressed = false;

    /**
     * One flag per character of the roster string, so that string's length fixes the entry count
     * here and in order. unlock sets entry i together with bit i of Game.unlockedMask.
     */
    static final boolean[] unlocked = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];

    /**
     * Permutation of entry indices that the select screen walks. sortUnlocked refills it with
     * unlocked entries first, each group in ascending index order.
     */
    static final int[] order = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];

    /**
     * A position in order, not an entry index. The right and left keys wrap it at both ends of the
     * roster length.
     */
    static int selectIndex = 0;

    /**
     * Holds two halves for the current menu. Slots 0 to itemCount-1 are labels, and slot
     * i+itemCount is the description of label i, so 32 slots allow at most 16 items.
     */
    static final String[] menuItems = new String[32];

    /**
     * Number of visible labels after openMenu drops optional entries. The key handlers wrap
     * highlighted modulo this count.
     */
    static int itemCount;

    /**
     * Row under the cursor, from 0 to itemCount-1; openMenu resets it to 0.
     */
    static int highlighted;

    /**
     * Counts update calls since the last setState. It drives the arrow animation frames and the
     * staggered slide-in of score rows.
     */
    static int frameCount;

    static boolean introDone = false;

    /**
     * Selects the full screen paint draws when no list menu is open: 3 drawSelection, 4
     * drawSelectScreen, 5 the sound prompt, 8 drawHelp, 9 and 13 drawHighScores, 10 drawCredits,
     * 11 drawScrollText. Any other value draws nothing here.
     */
    static int state = 1;

    /**
     * State that enterGame restores when play resumes in mode 1 or above. Menu 2 resets it to 0
     * before starting fresh.
     */
    static int savedState = -1;

    static final int[] emptyTable = {};

    static final int[] spareTable = {};

    /**
     * Frame counter of the current drawOverlay phase. Every phase change resets it to 0, and the
     * increment at the end of drawOverlay runs in the same call, so each new phase first sees 1.
     */
    static int animCounter = 0;

    /**
     * Copied into animCounter by enterGame on resume; menu 2 clears it together with savedState.
     */
    static int savedAnimCounter = 0;

    /**
     * Toggles between -1 and the highlighted row on each select press in a list menu; openMenu
     * resets it to -1.
     */
    static int pressedItem = -1;

    static int nameCursor = 0;

    /**
     * Offset from character 32 of the letter under nameCursor, from 0 to 58, so letters span codes
     * 32 to 90. The value 33 gives 'A'.
     */
    static int nameChar = 0;

    /**
     * Pixel scroll of the state-11 text within its current line. setState starts it at minus the
     * window height so the text first rises in from below, and update then counts it up.
     */
    static int scrollOffset;

    /**
     * Divisor that splits the frame table into equal per-part blocks in drawStrip and drawIcon.
     */
    static int variantCount = 3;

    /**
     * Frame choice per figure, randomised in init and again for a figure that blinks.
     */
    static short[] stripFrames = new short[20];

    /**
     * Per-figure downward offset used by drawStrip. It is reset to 1 whenever the score or select
     * screen is entered from the main menu or left with soft key 2.
     */
    static short[] stripDrop = new short[20];

    /**
     * Figure drawn with image 82 instead of its parts on this frame, or -1 when none blinks.
     */
    static int blinkStrip = -1;

    /**
     * Frame counter for screens 4, 9 and 11 and for every drawMenu call. drawStrip compares it
     * with each figure's start value.
     */
    static int tick = 0;

    /**
     * Each character is an index into Text.strings giving the description for the label at the
     * same position in the menu's label string. Menus 2, 5, 6 and 7 leave the previous value in
     * place.
     */
    static String descriptionKeys = null;

    /**
     * Four particles of four ints each: x offset, y offset, remaining life and drawn size. A
     * negative life marks a particle for respawn.
     */
    static final int[] snow = new int[16];

    /**
     * Width reported by the last description layout on the select screen; it is halved to centre
     * the text.
     */
    static int descWidth = 0;

    /**
     * Vertical travel of the drawScroll sprite. Phase 3 copies animCounter into it, and phase 4
     * subtracts animCounter each frame.
     */
    static int scrollPos;

    /**
     * Width of the laid-out description of the highlighted label; it is halved to centre the hint.
     */
    static int hintWidth;

    /**
     * Number of frames a score row needs to slide into place.
     */
    static int slideFrames = 10;

    /**
     * Puts every snow particle into the respawn state, locks every entry with order as the
     * identity, gives all 20 figures a random frame and a drop of 1, then empties the command
     * list.
     */
    static void init() {
        for (int i = 0; i < 16; i++) {
            snow[i] = -1;
        }
        for (int i = 0; i < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); i++) {
            unlocked[i] = false;
            order[i] = i;
        }
        for (int i = 0; i < 20; i++) {
            stripFrames[i] = (short) Rng.nextInt(5);
            stripDrop[i] = 1;
        }
        Commands.clear();
    }

    /**
     * Update data.
     *
     * @return True if no menu screen is running.
     */
    static boolean update() {
        // An open list menu alone makes the result false. The switch below also returns false for
        // states 4, 8, 9, 10 and 11, and lets every other state fall back to this value.
        boolean idle = true;
        // Counted before anything else, so menus and screens both advance the arrow and slide-in
        // animations.
        frameCount++;
        if ((flags & 0x1) != 0) {
            idle = false;
        }
        switch (state) {
            case 4:
            case 9:
                // The select and score screens only advance tick, which times the figures in
                // drawStrip.
                tick++;
                break;
            case 8:
            case 10:
                break;
            case 11:
                // State 11 runs in three phases. While scrollOffset is negative, the text rises
                // into the window. While lines remain below the window, one pixel per frame is
                // added, and each full line height (for 10 pixels: offsets 0 to 9, then back to 0)
                // scrolls Text by one line. Last, it waits until scrollOffset reaches
                // Text.endDelay and then returns to menu 4.
                int lineHeight = TextMetrics.lineHeight(5);
                if (scrollOffset < 0) {
                    scrollOffset++;
                    tick++;
                } else {
                    if (Text.scrollLine < Text.lineCount - Text.visibleLines) {
                        scrollOffset++;
                        if (scrollOffset >= lineHeight) {
                            scrollOffset -= lineHeight;
                            Text.scroll(1);
                        }

                        tick++;
                    } else if (scrollOffset < Text.endDelay) {
                        scrollOffset++;
                        tick++;
                    } else {
                        // openMenu sets the list-menu flag before setState(0) switches the full
                        // screen off, so paint goes straight to drawMenu.
                        openMenu(4);
                        View.redraw = false;
                        setState(0);
                        tick++;
                    }
                }

                break;
            default:
                return idle;
        }

        return false;
    }

    /**
     * Returns false when the press was consumed here. It returns true for soft key 1 in a list
     * menu, for presses no branch matched, and for every name-entry key except soft key 1, leaving
     * those to the caller.
     */
    static boolean handleKeys() {
        // Bit 0x800000 is soft key 2 and 0x400000 soft key 1. 0x10000 selects, 0x8000 moves to the
        // next row and 0x4000 to the previous one, and 0x2000 and 0x1000 step forward and back.
        int keys = Game.keysPressed;
        /* Soft key 2. */
        if ((Game.keysPressed & 0x800000) != 0 && Commands.check(1, 1)) {
            // Soft key 2 acts only when Commands.check(1, 1) accepts it. Screens 8, 10, 11 and 12
            // return to menu 4, and menu 2 returns to menu 1. The select and score screens reset
            // tick and every figure drop before reopening the main menu.
            if (state == 8
                    || state == 10
                    || state == 11
                    || state == 12) {
                openMenu(4);
            } else if ((flags & 0x1) != 0
                    && menuId == 2) {
                openMenu(1);
            } else if (state == 4
                    || state == 9) {
                tick = 0;
                for (int i = 0; i < 20; i++) {
                    stripDrop[i] = 1;
                }
                openMenu(0);
            } else {
                openMenu(0);
            }

            // setState(0) after openMenu turns off the full screen and sets Game.inMenu false, so
            // only the list-menu flag keeps the menu drawn.
            View.redraw = false;
            setState(0);

            return false;
        }

        if ((inputFlags & 0x1) != 0) {
            // Select toggles pressedItem, then handleMenuKey acts on the highlighted label.
            if ((keys & 0x10000) != 0) {
                if (pressedItem < 0) {
                    pressedItem = highlighted;
                } else {
                    pressedItem = -1;
                }

                handleMenuKey();

                return false;
            } else if ((keys & 0x8000) != 0) {
                // Wraps forward, so with 4 items row 3 goes to 0. The hint is laid out again only
                // for menus that show one, since drawMenu hides it in menus 2, 5, 6 and 7.
                highlighted = (1 + highlighted) % itemCount;
                if (menuId != 5
                        && menuId != 7
                        && menuId != 6
                        && menuId != 2) {
                    hintWidth = Text.layout(menuItems[highlighted + itemCount], 0, menuItems[highlighted + itemCount].length(), 110, 70, 5, true);
                }

                return false;
            } else if ((keys & 0x4000) != 0) {
                // Adding itemCount before subtracting keeps the remainder non-negative: row 0 of 4
                // becomes (0 + 4 - 1) % 4 = 3.
                highlighted = (highlighted + itemCount - 1) % itemCount;
                if (menuId != 5
                        && menuId != 7
                        && menuId != 6
                        && menuId != 2) {
                    hintWidth = Text.layout(menuItems[highlighted + itemCount], 0, menuItems[highlighted + itemCount].length(), 110, 70, 5, true);
                }

                return false;
            } else if ((keys & 0x3000) != 0) {
                // Left and right change option values, and only in menu 3. When openMenu hid row 1
                // of that menu, every row from 1 on is shifted by one so that item names the
                // option in the full list: visible row 1 then means option 2.
                boolean singleBackground = "".length() <= 1;

                int item = highlighted;
                if (singleBackground && highlighted >= 1) {
                    item++;
                }

                if (menuId == 3) {
                    if (item == 0) {
                        // Music follows the sound switch: turning it off stops the track, and
                        // turning it on restarts track 0.
                        Sound.setEnabled(!Sound.isEnabled());
                        musicOn = Sound.isEnabled();
                        if (!musicOn) {
                            Sound.stop(0, 1);
                        } else {
                            Sound.play(0, 0, 1);
                        }
                    } else if (singleBackground || item != 1) {
                        if (item == 2) {
                            // soundMode flips between 0 and 1; any other starting value becomes 1.
                            Game.soundMode = Game.soundMode == 1 ? 0 : 1;
                        } else if (item == 3) {
                            Game.effectsOn = !Game.effectsOn;
                        }
                    } else { /* Select background. */
                        // Left steps back through five backgrounds, adding 5 first so that 0 wraps
                        // to 4. Right wraps 4 to 0.
                        if ((keys & 0x1000) != 0) {
                            Game.background = (5 + Game.background - 1) % 5;
                        } else {
                            Game.background = (1 + Game.background) % 5;
                        }

                        Game.applyBackground();

                        // Rebuilding menu 3 resets highlighted to 0, so the row is set back to 1
                        // and its hint laid out again, keeping the cursor on the background entry.
                        openMenu(3);
                        highlighted = 1;
                        hintWidth = Text.layout(menuItems[highlighted + itemCount], 0, menuItems[highlighted + itemCount].length(), 110, 70, 5, true);
                    }
                }

                return false;
            } else if ((keys & 0x400000) != 0) { /* Soft key 1. */
                return true;
            }

            return false;
        } else if (state == 5) {
            // The prompt sets sound for the session. Soft key 2 turns Sound off and soft key 1
            // turns it on, and either one clears the commands and opens the main menu.
            if ((keys & 0x800000) != 0) { /* Soft key 2. */
                Sound.setEnabled(false);
                Commands.clear();
                openMenu(0);
                setState(0);

                return false;
            } else if ((keys & 0x400000) != 0) { /* Soft key 1. */
                Sound.setEnabled(true);
                Commands.clear();
                openMenu(0);
                setState(0);

                return false;
            }
        } else if (state == 4) {
            // The arrow flags last for one handled press; the next key in this state clears them
            // unless it moves again.
            rightPressed = false;
            leftPressed = false;
            // Select is consumed but changes nothing on this screen.
            if ((keys & 0x10000) != 0) {
                return false;
            } else if ((keys & 0x2000) != 0) {
                // Wraps at the roster length, then lays out the description of the entry now shown
                // and keeps its width for centring.
                selectIndex++;
                if (selectIndex == "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()) {
                    selectIndex = 0;
                }

                rightPressed = true;
                descWidth = Text.layoutId("".charAt(order[selectIndex]), Images.screenWidth - 2, Images.screenHeight - 14 - TextMetrics.lineHeight(3) - 95, 3, false);

                return false;
            } else if ((keys & 0x1000) != 0) {
                selectIndex--;
                if (selectIndex == -1) {
                    selectIndex = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - 1;
                }

                leftPressed = true;
                descWidth = Text.layoutId("".charAt(order[selectIndex]), Images.screenWidth - 2, Images.screenHeight - 14 - TextMetrics.lineHeight(3) - 95, 3, false);

                return false;
            }
        } else if (state == 8) {
            // Scrolls the help text one line per press.
            if ((keys & 0x4000) != 0) {
                Text.scroll(-1);

                return false;
            } else if ((keys & 0x8000) != 0) {
                Text.scroll(1);

                return false;
            }
        } else if (state == 13) {
            // Name entry edits three letters in Game.names. 0x8000 lowers nameChar with wrap,
            // since (nameChar - 1 - 32 + 91) % 59 equals (nameChar + 58) % 59, so 0 becomes 58;
            // 0x4000 raises it, so 58 becomes 0. Left, right and select move the cursor with wrap
            // and load its letter. After any of these, the letter under the cursor is rewritten as
            // 32 + nameChar.
            if ((keys & 0x8000) != 0) {
                nameChar = (-1 + nameChar - 32 + 91) % (91 - 32);
            } else if ((keys & 0x4000) != 0) {
                nameChar = (nameChar + 1) % (91 - 32);
            } else if ((keys & 0x1000) != 0) {
                nameCursor = (nameCursor - 1 + 3) % 3;
                nameChar = Game.names[nameCursor] - 32;
            } else if ((keys & 0x2000) != 0) {
                nameCursor = (nameCursor + 1) % 3;
                nameChar = Game.names[nameCursor] - 32;
            } else if ((keys & 0x10000) != 0) {
                nameCursor = (nameCursor + 1) % 3;
                nameChar = Game.names[nameCursor] - 32;
            } else if ((keys & 0x400000) != 0) { /* Soft key 1. */
                // Soft key 1 commits the name: scores are updated and saved, the menu flag is
                // cleared, and the score table is shown with command 1.
                Commands.clear();
                Game.updateScores();
                Game.saveGame();
                clearFlags(1);
                setState(9);
                Commands.add(1);

                return false;
            }

            /* Characters 32 to 90. */
            Game.names[nameCursor] = (char) (32 + nameChar);
        }

        return true;
    }

    /**
     * True on one frame in each run of time frames while key is held, the frame where Game.frame %
     * time equals time - 1; with time 4 these are frames 3, 7, 11 and so on. A time of 0 makes the
     * remainder throw ArithmeticException.
     */
    static boolean isKeyTimed(int key, int time) {
        if (Game.frame % time == time - 1
                && (Game.keysHeld & key) != 0) {
            return true;
        }

        return false;
    }

    static void setState(int newState) {
        // Resetting frameCount restarts the arrow frame and the staggered score slide-in for the
        // new screen.
        frameCount = 0;

        state = newState;
        // Game.inMenu stays true for the states handled below; the final else clears it for any
        // other value, such as 0, 1 or 3.
        Game.inMenu = true;

        if (state == 5) {
            // The prompt text is laid out centred vertically, and only commands 8 and 9 are
            // offered.
            Text.layoutId(28, Images.screenWidth - 4, Images.centerY, 3, false);
            Commands.clear();
            Commands.add(8);
            Commands.add(9);
        } else if (state == 8) {
            // The help text gets the height left under a title line and above the command bar.
            Text.layoutId(161, Images.screenWidth - 4, Images.screenHeight - 6 - TextMetrics.lineHeight(3) - Commands.barHeight(), 5, true);
            Text.color = 15921664;
        } else if (state == 10) {
            Text.layoutId(99, Images.screenWidth - 4, Images.screenHeight - Commands.barHeight() - 8 - TextMetrics.lineHeight(3) - 95, 5, false);
        } else if (state == 11) {
            // Starting scrollOffset at minus this height keeps the text below the window until
            // update counts it up to 0.
            int height = Images.screenHeight - Commands.barHeight() - 6 - 47;
            Text.layoutId(159, Images.screenWidth - 4, height, 5, false);

            scrollOffset = -height;
        } else if (state == 13) {
            // nameChar 33 matches the 'A' written into all three letters, since 32 + 33 = 65.
            nameChar = 33;
            for (int i = 0; i < 3; i++) {
                Game.names[i] = 'A';
            }
            Commands.clear();
            Commands.add(11);
        } else if (state == 4) {
            // The select screen is reordered on entry, so entries unlocked in the meantime move to
            // the front. selectIndex is kept, so it may now point at a different entry.
            sortUnlocked();
            descWidth = Text.layoutId("".charAt(order[selectIndex]), Images.screenWidth - 2, Images.screenHeight - 14 - TextMetrics.lineHeight(3) - 95, 3, false);
        } else if (state == 9) {
            Commands.add(1);
        } else {
            Game.inMenu = false;
        }
    }

    /**
     * True while a list menu is open or one of screens 4, 8, 9, 10 or 11 is shown; states 5 and 13
     * do not count here.
     */
    static boolean isMenuActive() {
        boolean active = false;

        active |= (flags & 0x1) != 0;

        if (state == 11
                || state == 4
                || state == 9
                || state == 8
                || state == 10) {
            active = true;
        }

        return active;
    }


    /**
     * Draw the arrows from the selected cell towards the target cell.
     *
     * @param g Graphics.
     */
    private static void drawSelection(Graphics g) {
        // Nothing is drawn in game states 3 and 10. Cells are 26 pixels wide, and a single cell's
        // marker is centred in it: column 2 gives x 2*26+13 = 65 before View.boardX is added. A
        // block marker is anchored at a cell corner, and Board.blockCell indexes a 6-wide grid, so
        // cell 8 is column 2, row 1, giving x 78 and y 52.
        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
        if (Game.gameState == 3) {
            return;
        } else if (Game.gameState == 10) {
            return;
        }

        long key = Board.cellKey(Board.selCol, Board.selRow);
        boolean large = Board.isBlock(key, Board.occupied, Board.layout);
        // size is the marker's full width; a block uses twice image 109's width because its
        // quarters meet at the anchor.
        int size = large ? (Images.width(109) << 1) : Images.width(138);
        int half = size >> 1;

        int fromX = large ? Board.blockCell % 6 * 26 + 26 : Board.selCol * 26 + 13;
        int fromY = large ? Board.blockCell / 6 * 26 + 26 : Board.selRow * 26 + 13;

        int toX = large ? Board.targetCol * 26 + 26 : Board.targetCol * 26 + 13;
        int toY = large ? Board.targetRow * 26 + 26 : Board.targetRow * 26 + 13;

        fromX += View.boardX;
        fromY += View.boardY;
        toX += View.boardX;
        toY += View.boardY;

        // The four quarter images meet at the anchor, each aligned by a different corner.
        if (large) {
            Images.draw(g, 109, fromX, fromY, Graphics.BOTTOM | Graphics.RIGHT);
            Images.draw(g, 110, fromX, fromY, Graphics.BOTTOM | Graphics.LEFT);

            Images.draw(g, 108, fromX, fromY, Graphics.TOP | Graphics.RIGHT);
            Images.draw(g, 111, fromX, fromY, Graphics.TOP | Graphics.LEFT);
        } else {
            Images.draw(g, 138, fromX, fromY, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Arrows are drawn on one axis only. Differing rows take precedence and place arrows above
        // and below the marker at the target column; otherwise differing columns place them left
        // and right at the target row. Equal cells get no arrows.
        if (Board.selRow > Board.targetRow
                || Board.selRow < Board.targetRow) {
            Images.draw(g, 139, toX, fromY - half + 1, Graphics.BOTTOM | Graphics.HCENTER);
            Images.draw(g, 140, toX, fromY + half, Graphics.TOP | Graphics.HCENTER);
        } else if (Board.selCol > Board.targetCol
                || Board.selCol < Board.targetCol) {
            Images.draw(g, 105, fromX + half, toY, Graphics.VCENTER | Graphics.RIGHT);
            Images.draw(g, 104, fromX - half + 1 - 1, toY, Graphics.VCENTER | Graphics.LEFT);
        }

        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
    }

    /**
     * Draw the current menu or screen.
     *
     * @param g Graphics.
     */
    static void paint(Graphics g) {
        // An open list menu covers everything else. Otherwise state chooses one screen, and states
        // without a branch draw nothing here.
        if ((flags & 0x1) != 0) {
            drawMenu(g);

            return;
        } else if (state == 5) {
            g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, Images.screenWidth, Images.screenHeight);
            Text.drawLayout(g, 2, Images.centerY, 2);

            return;
        } else if (state == 9
                || state == 13) {
            drawHighScores(g);
        } else if (state == 4) {
            drawSelectScreen(g);
        } else if (state == 3) {
            // The selection marker is hidden while the game is in state 11 or 12.
            if (Game.gameState != 12
                    && Game.gameState != 11) {
                drawSelection(g);
            }
        } else if (state == 8) {
            drawHelp(g);
        } else if (state == 10) {
            drawCredits(g);
        } else if (state == 11) {
            drawScrollText(g);
        }
    }

    /**
     * Cuts one frame out of a sprite sheet and centres it on x, y. Cells 0-7 use image 41, cells
     * 8-15 image 38, and cells from 16 on image 36. Each sheet holds 2 columns by 4 rows of
     * frames, measured with image 41's size. For example, cell 13 uses image 38: 13 % 8 = 5 picks
     * the right column and 13 % 4 = 1 the second row.
     */
    private static void drawCell(Graphics g, int cell, int x, int y) {
        /* Clip region. */
        int offsetX = 0;
        int offsetY = 0;
        /* Image index. */
        int image = 0;
        if (cell < 8) {
            image = 41;
        } else if (cell < 16) {
            image = 38;
        } else {
            image = 36;
        }
        /* Column and row within the sprite sheet. */
        if (cell % 8 > 3) {
            offsetX = Images.width(41) >> 1;
        }
        if (cell % 4 == 0) {
            offsetY = 0;
        } else if (cell % 4 == 1) {
            offsetY = Images.height(41) >> 2;
        } else if (cell % 4 == 2) {
            offsetY = 2 * (Images.height(41) >> 2);
        } else {
            offsetY = 3 * (Images.height(41) >> 2);
        }

        // The clip is one frame, half the sheet's width and a quarter of its height, centred on x,
        // y. Drawing the whole sheet shifted back by the frame offset leaves only that frame
        // visible.
        int left = x - (Images.width(41) >> 2);
        int top = y - (Images.height(41) >> 3);
        g.setClip(left, top, Images.width(41) >> 1, Images.height(41) >> 2);
        Images.draw(g, image, left - offsetX, top - offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
    }

    /**
     * Partitions the entries in two passes, keeping index order within each group: unlocked
     * {false, true, false, true} gives order {1, 3, 0, 2}. Every index is written exactly once, so
     * order stays a permutation.
     */
    private static void sortUnlocked() {
        int next = 0;
        for (int i = 0; i < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); i++) {
            if (unlocked[i]) {
                order[next++] = i;
            }
        }
        for (int i = 0; i < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); i++) {
            if (!unlocked[i]) {
                order[next++] = i;
            }
        }
    }

    private static void drawSelectScreen(Graphics g) {
        /* Selected entry. */
        int index = order[selectIndex];
        // Snow spreads over half the width and a quarter of the height of image 41, the size of
        // one cell frame.
        int drift = Images.width(41) >> 1;
        int heightDrift = Images.height(41) >> 2;

        drawBackground(g);

        // Unlocked entries show their cell with snow; locked ones show image 113 instead.
        if (unlocked[index]) {
            drawCell(g, index, Images.centerX, 85);

            /* Draw snow. */
            for (int j = 0; j < 16; j += 4) {
                // A particle with negative life respawns with life 10 * (1 + Rng.nextInt(2)), new
                // offsets and size 0. A live particle is drawn with size life/3 and loses one life
                // per call, so one with life 20 shrinks from 6 to 0. After the call at life 0 it
                // reaches -1 and respawns on the next call.
                if (snow[2 + j] < 0) {
                    snow[2 + j] = 10 * (1 + Rng.nextInt(2));

                    snow[0 + j] = Rng.nextInt(drift) - (drift >> 1);
                    snow[1 + j] = Rng.nextInt(heightDrift);
                    snow[3 + j] = 0;
                } else {
                    snow[3 + j] = snow[2 + j] / 3;
                    View.drawFlake(g, Images.centerX + snow[j + 0], 40 + snow[j + 1], snow[j + 3]);

                    snow[2 + j]--;
                }
            }
        } else {
            Images.draw(g, 113, Images.centerX, 40, Graphics.TOP | Graphics.HCENTER);
        }

        // Figures 1 to 9 are drawn over the entry and under the arrows and text.
        drawStrip(g, 1, 9);

        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
        // The arrows are centred on the height of image 113 drawn at y 40, offset by half of image
        // 164's height.
        int arrowY = 40 + (Images.height(113) >> 1) - (Images.height(164) >> 1);
        if (rightPressed) {
            Images.draw(g, 165, Images.centerX + (Images.screenWidth >> 2), arrowY, Graphics.TOP | Graphics.LEFT);
        } else {
            Images.draw(g, 89, Images.centerX + (Images.screenWidth >> 2), arrowY, Graphics.TOP | Graphics.LEFT);
        }
        if (leftPressed) {
            Images.draw(g, 164, Images.centerX - (Images.screenWidth >> 2), arrowY, Graphics.TOP | Graphics.RIGHT);
        } else {
            Images.draw(g, 88, Images.centerX - (Images.screenWidth >> 2), arrowY, Graphics.TOP | Graphics.RIGHT);
        }
        Images.draw(g, 157, 0, 0, Graphics.TOP | Graphics.LEFT);
        Images.draw(g, 158, Images.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

        // The entry name sits at one sixteenth of the screen height, with the description 90
        // pixels below it, centred by descWidth.
        int textY = Images.screenHeight >> 4;
        Text.drawString(g, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(index), Images.centerX, textY, 3, 2);

        textY += 90;
        Text.drawLayout(g, Images.centerX - (descWidth >> 1), textY, 2);

        int labelWidth = 0;
        int numberWidth = 0;
        int left = 0;

        // Each count row is centred as label plus number. A two-digit number's width is the sum of
        // both digit glyphs: for 12, the widths of '1' and '2'.
        int count = Game.unlockedCount();
        labelWidth = TextMetrics.width(Text.strings[100], 5);
        if (count > 9) {
            numberWidth = TextMetrics.charWidth((char) ('0' + (count / 10)), 5) + TextMetrics.charWidth((char) ('0' + (count % 10)), 5);
        } else {
            numberWidth = TextMetrics.charWidth((char) ('0' + count), 5);
        }
        left = Images.centerX - ((labelWidth + numberWidth) >> 1);

        // The unlocked-count row sits a sixth of the screen below the description, and its number
        // starts one space width after the label.
        int rowY = textY + Images.screenHeight / 6;
        Text.drawString(g, 100, left, rowY, 5, 1);
        Text.drawNumber(g, count, left + labelWidth + TextMetrics.charWidth(' ', 5), rowY, 5);

        labelWidth = TextMetrics.width(Text.strings[101], 5);
        // The second row shows entries still locked: the roster length minus the unlocked count,
        // laid out the same way one line lower.
        count = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - count;
        if (count > 9) {
            numberWidth = TextMetrics.charWidth((char) ('0' + (count / 10)), 5) + TextMetrics.charWidth((char) ('0' + (count % 10)), 5);
        } else {
            numberWidth = TextMetrics.charWidth((char) ('0' + count), 5);
        }
        left = Images.centerX - ((labelWidth + numberWidth) >> 1);

        rowY += TextMetrics.lineHeight(5);
        Text.drawString(g, 101, left, rowY, 5, 1);
        Text.drawNumber(g, count, left + labelWidth + TextMetrics.charWidth(' ', 5), rowY, 5);
    }

    /**
     * Tiles image 102 downward from y 0 at x 0 until the screen height is covered.
     */
    private static void drawBackground(Graphics g) {
        for (int y = 0; y < Images.screenHeight; y += Images.height(102)) {
            Images.draw(g, 102, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draw hud.
     *
     * @param g Graphics.
     */
    static void drawHud(Graphics g) {
        // A negative Game.infoLevel hides the panel.
        if (Game.infoLevel < 0) {
            return;
        }

        drawPanel(g, false);

        Text.drawString(g, 22, Images.centerX, 45, 5, 2);
        // The cell for infoLevel sits at y 98, between the two labels and the roster character
        // below it.
        drawCell(g, Game.infoLevel, Images.centerX, 98);
        Text.drawString(g, 23, Images.centerX, 48 + TextMetrics.lineHeight(5), 5, 2);
        Text.drawString(g, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(Game.infoLevel), Images.centerX, 114, 5, 2);
    }

    static void drawPanel(Graphics g, boolean withTitle) {
        Board.refresh();

        // The background is tiled only inside the 122x120 rectangle at 27, 39. The frame is then
        // drawn twice, first limited to the top 150 rows and then over the full screen.
        g.setClip(27, 39, 122, 120);
        drawBackground(g);

        g.setClip(0, 0, Images.screenWidth, 150);
        View.drawFrame(g, "");
        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
        View.drawFrame(g, "");
        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);

        // The optional title shows string 152 with the current text layout under it.
        if (withTitle) {
            Text.drawString(g, 152, Images.centerX, 45, 5, 2);
            Text.drawLayout(g, 44, 57, 2);
        }
    }

    /**
     * Runs one frame of the overlay sequence chosen by Game.overlay. Phase 1 closes the shutters
     * and shows string 11, phase 3 shows the points with a rising scroll, phase 4 lowers the
     * scroll, and phase 5 reopens the shutters and returns to play. Phases 7, 8 and 10 only show a
     * bar, and phase 0 returns before the counter moves.
     */
    static void drawOverlay(Graphics g) {
        // y is the board's middle line, where the two shutter halves meet; barY lifts text by half
        // a line to centre it on that line.
        int y = View.boardY + View.boardMid;
        int halfLine = TextMetrics.lineHeight(3) >> 1;
        int barY = View.boardY + View.boardMid - halfLine;
        boolean closed = false;
        if (Game.overlay == 0) {
            return;
        } else if (Game.overlay == 1) {
            // While closing, both fills grow 4 pixels per frame, from y 20 and from y 177. They
            // count as met once 177 - offset <= 20 + offset. At animCounter 19 (offset 76), 101 >
            // 96, so they are still open; at 20 (offset 80), 97 <= 100, so they close on the 20th
            // frame and are then drawn at y.
            int offset = animCounter * 4;

            g.setColor(0xFE);
            if (177 - offset <= 20 + offset) {
                /* Fill draw area with background color. */
                g.fillRect(9, 20, 158, 158);

                Images.draw(g, 129, Images.centerX, y, Graphics.TOP | Graphics.RIGHT);
                Images.draw(g, 129, Images.centerX, y, Graphics.TOP | Graphics.LEFT);
                Images.draw(g, 130, Images.centerX, y, Graphics.BOTTOM | Graphics.RIGHT);
                Images.draw(g, 130, Images.centerX, y, Graphics.BOTTOM | Graphics.LEFT);

                closed = true;
            } else {
                g.fillRect(9, 20, 158, offset);
                g.fillRect(9, 177 - offset, 158, offset);

                g.setClip(View.boardX, View.boardY, View.boardSize, View.boardSize);
                Images.draw(g, 129, Images.centerX, 177 - offset, Graphics.TOP | Graphics.RIGHT);
                Images.draw(g, 129, Images.centerX, 177 - offset, Graphics.TOP | Graphics.LEFT);
                Images.draw(g, 130, Images.centerX, 20 + offset, Graphics.BOTTOM | Graphics.RIGHT);
                Images.draw(g, 130, Images.centerX, 20 + offset, Graphics.BOTTOM | Graphics.LEFT);
            }

            g.setClip(0, 0, Images.screenWidth, Images.screenHeight);

            /* Draw menu bar. */
            if (!Game.quickMode) {
                drawMenuBar(g, 11, barY);
            }

            /* Handle animation count. */
            int duration = Sound.isEnabled() ? 80 : 20;
            // Normal play holds the closed shutters for 80 frames with sound on or 20 with it off,
            // then moves to phase 3. Quick mode draws no bar and moves to phase 4 as soon as the
            // shutters close.
            if (!Game.quickMode
                    && animCounter >= duration) {
                Game.overlay = 3;
                animCounter = 0;
            } else if (Game.quickMode
                    && closed) {
                Game.overlay = 4;
                animCounter = 0;
            }

        } else if (Game.overlay == 3) {
            g.setColor(0xFE);
            /* Fill draw area with background color. */
            g.fillRect(9, 20, 158, 158);

            // scrollPos grows with animCounter, so drawScroll raises the sprite one pixel per
            // frame.
            scrollPos = animCounter;

            /* Draw scroll. */
            drawScroll(g);

            Images.draw(g, 129, Images.centerX, y, Graphics.TOP | Graphics.RIGHT);
            Images.draw(g, 129, Images.centerX, y, Graphics.TOP | Graphics.LEFT);
            Images.draw(g, 130, Images.centerX, y, Graphics.BOTTOM | Graphics.RIGHT);
            Images.draw(g, 130, Images.centerX, y, Graphics.BOTTOM | Graphics.LEFT);

            // The bar with string 17 sits half a line higher so that the points, centred by their
            // own width, fit under it.
            drawMenuBar(g, 17, barY - halfLine);

            g.setColor(0xFFFF00);
            Text.drawNumber(g, Board.points, Images.centerX - (Text.numberWidth(Board.points, 3) >> 1), barY + halfLine, 3);

            // The phase ends after at least 55 frames, and only once Board.activeAnim is -1.
            if (Board.activeAnim == -1
                    && animCounter >= 55) {
                animCounter = 0;
                Game.overlay = 4;
            }
        } else if (Game.overlay == 4) {
            /* Fill draw area with background color. */
            g.setColor(0xFE);
            g.fillRect(9, 20, 158, 158);

            // scrollPos drops by the growing counter, 1 then 2 and so on, so the sprite falls
            // faster each frame.
            scrollPos -= animCounter;

            drawScroll(g);

            Images.draw(g, 129, Images.centerX, y, Graphics.TOP | Graphics.RIGHT);
            Images.draw(g, 129, Images.centerX, y, Graphics.TOP | Graphics.LEFT);
            Images.draw(g, 130, Images.centerX, y, Graphics.BOTTOM | Graphics.RIGHT);
            Images.draw(g, 130, Images.centerX, y, Graphics.BOTTOM | Graphics.LEFT);

            /* Draw menu bar. */
            drawMenuBar(g, 18, barY);

            /* Handle animation count. */
            if (animCounter == 20) {
                // After 20 frames the shutters start opening in phase 5.
                animCounter = 0;
                Game.overlay = 5;
            }
        } else if (Game.overlay == 8) {
            /* Draw menu bar. */
            drawMenuBar(g, 13, barY);
        } else if (Game.overlay == 7) {
            // A positive Board.bonus shows strings 14 and 15 with the value Board.bonus - 1. The
            // bar is called with -1, which draws it at its default width without text.
            if (Board.bonus > 0) {
                // TextMetrics.lineHeight(3) * 2 / 2 is one line height, placing string 15 one line
                // under string 14 at y 85.
                int rowY = 85 + TextMetrics.lineHeight(3) * 2 / 2;

                /* Draw menu bar. */
                drawMenuBar(g, -1, 0);

                int x = Images.centerX;
                Text.drawString(g, 14, x, 85, 3, 2);
                Text.drawString(g, 15, x, rowY, 3, 2);

                /* Draw points. */
                int numberX = x + (TextMetrics.width(Text.strings[15], 3) >> 1) + TextMetrics.charWidth(' ', 3);
                Text.drawNumber(g, Board.bonus - 1, numberX, rowY, 3);
            } else {
                /* Draw menu bar. */
                drawMenuBar(g, 16, barY);

                if (!introDone) {
                    introDone = true;
                }
            }
        } else if (Game.overlay == 5) {
            // Opening mirrors closing: the top fill shrinks and the bottom fill starts lower as
            // offset grows by 4 per frame, while the shutter halves move apart from y. At frame 28
            // the game returns to state 4 and the front end to state 1.
            int offset = animCounter * 4;

            g.setColor(0xFE);
            g.setClip(View.boardX, View.boardY, View.boardSize, View.boardSize);

            g.fillRect(9, 20, 158, 76 - offset);
            g.fillRect(9, y + offset, 158, 76);

            Images.draw(g, 129, Images.centerX, y + offset, Graphics.TOP | Graphics.RIGHT);
            Images.draw(g, 129, Images.centerX, y + offset, Graphics.TOP | Graphics.LEFT);
            Images.draw(g, 130, Images.centerX, y - offset, Graphics.BOTTOM | Graphics.RIGHT);
            Images.draw(g, 130, Images.centerX, y - offset, Graphics.BOTTOM | Graphics.LEFT);

            g.setClip(0, 0, Images.screenWidth, Images.screenHeight);

            /* Handle animation count. */
            if (animCounter == 28) {
                animCounter = 0;
                Game.setGameState(4);
                setState(1);
            }

        } else if (Game.overlay == 10) {
            /* Draw menu bar. */
            drawMenuBar(g, 12, barY);
        }
        // Every phase except 0 reaches this line.
        animCounter++;
    }

    /**
     * Quick mode draws no scroll. The sprite's y is the larger of startOffset and finalOffset, so
     * it is never drawn higher than startOffset. Nothing is drawn while either value lies below
     * the screen centre minus half of image 163's height. finalOffset drops as scrollPos grows,
     * which lifts the sprite.
     */
    private static void drawScroll(Graphics g) {
        if (Game.quickMode) {
            return;
        }

        /* Get initial offset. */
        int startOffset = View.boardY + (View.boardSize >> 1) - Images.height(163);

        /* Get final offset. */
        int finalOffset = View.boardY + (View.boardSize >> 1) - scrollPos - 10;
        int x = View.boardX + (View.boardSize >> 1);

        /* Clip region. */
        int half = Images.height(163) >> 1;

        if (finalOffset > Images.centerY - half
                || startOffset > Images.centerY - half) {
            return;
        }

        /* Draw scroll. */
        View.drawSprite(g, x, finalOffset > startOffset ? finalOffset : startOffset, 6, 1, 2, false);
    }

    /**
     * Draw menu bar.
     *
     * @param g        Graphics.
     * @param stringId Strings' index.
     * @param y        Y coordinates.
     */
    private static void drawMenuBar(Graphics g, int stringId, int y) {
        /* Screen width. */
        int screenWidth = Images.screenWidth;

        /* Text width. */
        int textWidth = 80;
        // With stringId -1 there is no text, and the bar keeps a default width of 80.
        if (stringId != -1) {
            textWidth = TextMetrics.substringWidth(Text.strings[stringId], 0, Text.strings[stringId].length(), 3);
        }

        /* Bar height. */
        int barHeight = Images.height(144);

        /* Y coordinate. */
        int barY = View.boardY + View.boardMid - (barHeight >> 1);

        /* Bar width. */
        int sideWidth = Images.width(144) >> 1;

        /* Left reference. */
        int left = Images.centerX - (textWidth >> 1) - (screenWidth / 20) - sideWidth;

        /* Right reference. */
        int right = Images.centerX + (textWidth >> 1) + (screenWidth / 20);

        /* Draw middle. */
        g.setClip(left + sideWidth, barY, right - (left + sideWidth) + 1, barHeight);
        // The bar always sits on the board's middle line, and y only places the text. With
        // screenWidth 176, centerX 88, textWidth 60 and 8-pixel caps: left = 88 - 30 - 8 - 8 = 42
        // and right = 88 + 30 + 8 = 126, so the middle tiles image 9 from 50 through 126 under a
        // 77-pixel clip.
        for (int x = left + sideWidth; x < left + sideWidth + (right - (left + sideWidth) + 1); x += Images.width(9)) {
            Images.draw(g, 9, x, barY, Graphics.TOP | Graphics.LEFT);
        }

        /* Draw left side. */
        g.setClip(left, barY, sideWidth, barHeight);
        // Both caps come from image 144. The left clip shows its left half, and drawing it at
        // right - sideWidth under the right clip shows its right half.
        Images.draw(g, 144, left, barY, Graphics.TOP | Graphics.LEFT);

        /* Draw right side. */
        g.setClip(right, barY, sideWidth, barHeight);
        Images.draw(g, 144, right - sideWidth, barY, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);

        /* Draw text. */
        if (stringId != -1) {
            Text.drawString(g, stringId, Images.centerX, y, 3, 2);
        }
    }

    /**
     * Opens the menu with the given id.
     *
     * @param id Menu id.
     */
    static void openMenu(int id) {
        // Re-entering the menus sets Game.inMenu and clears any pending press.
        Game.inMenu = true;
        pressedItem = -1;

        // If menu music is off, track 1 is stopped and track 0 started, and musicOn marks the menu
        // track as playing.
        if (!musicOn) {
            Sound.stop(1, 1);
        }
        if (!musicOn) {
            musicOn = true;
            Sound.play(0, 0, 1);
        }
        System.currentTimeMillis();

        Commands.clear();

        menuId = id;

        /* Main options menu. */
        String menuStr = null;

        // Each character of menuStr and descriptionKeys is an index into Text.strings, and
        // itemCount starts as the label count. Menus 1, 2, 3 and 4 also add command 1.
        if (menuId == 0) {
            menuStr = "";
            descriptionKeys = "FGHIJKL";
        } else if (menuId == 1) {
            menuStr = "$%&'";
            descriptionKeys = "VWXY";
            Commands.add(1);
        } else if (menuId == 4) {
            menuStr = "Z[\\]";
            descriptionKeys = "QRST";
            Commands.add(1);
        } else if (menuId == 3) {
            menuStr = "";
            descriptionKeys = "";
            Commands.add(1);
        } else if (menuId == 5
                || menuId == 6
                || menuId == 7) {
            menuStr = "";
        } else if (menuId == 2) {
            menuStr = "";
            Commands.add(1);
        }

        itemCount = menuStr.length();

        /* First and second item to skip for each menu (skipIndex[0] corresponds
          to the first item, and skipIndex[1] to the second item). */
        int[] skipIndex = { -1, -1 };

        /* Handle optional items (shown/hidden) for each menu. */
        if (menuId == 0) {
            // Main-menu entry 0 is shown only when Game.mode is at least 1.
            if (Game.mode < 1) {
                skipIndex[0] = 0;

                itemCount--;
            }
        } else if (menuId == 3) {
            /* Background. */
            if ("".length() <= 1) {
                // Menu 3's entry 1 may be hidden; handleKeys applies the same test when it maps
                // rows to options.
                skipIndex[0] = 1;

                itemCount--;
            }
        }

        // Once i reaches a skipped index, every later slot reads one character further along, so
        // hiding entry 0 of a four-label string leaves itemCount 3 reading characters 1, 2 and 3.
        // A second skip raises the shift to 2.
        int offset = 0;
        for (int i = 0; i < itemCount; i++) {
            /* Skip optional menu entries according to indices saved in skipIndex. */
            if (skipIndex[1] >= 0
                    && i + 1 >= skipIndex[1]) {
                offset = 2;
            } else if (skipIndex[0] >= 0
                    && i >= skipIndex[0]) {
                offset = 1;
            }

            /* Set menu item. */
            menuItems[i] = Text.strings[menuStr.charAt(i + offset)];
            // Descriptions start at itemCount, which is final by this point, so labels and
            // descriptions never share slots.
            menuItems[i + itemCount] = Text.strings[descriptionKeys.charAt(i + offset)];
        }

        /* Get size of character. */
        TextMetrics.lineHeight(3);

        // Menu input and the open flag are set together; closing goes through clearFlags, which
        // resets both.
        inputFlags |= 0x1;

        /* Highlighted item. */
        highlighted = 0;

        /* Set status of menu. */
        flags |= 0x1;

        /* Get highlighted text bar. */
        if (menuId != 5
                && menuId != 7
                && menuId != 6
                && menuId != 2) {
            // A hint is laid out only for menus that draw one, matching the key handlers.
            hintWidth = Text.layout(menuItems[highlighted + itemCount], 0, menuItems[highlighted + itemCount].length(), 110, 70, 5, true);
        }
    }

    /**
     * inputFlags becomes a full copy of flags, not just the cleared bits, so any other bit set in
     * flags also stays set for input.
     */
    private static void clearFlags(int bits) {
        flags &= ~bits;

        inputFlags = flags;
    }

    /**
     * Only flags changes; inputFlags keeps its value until the next openMenu or clearFlags.
     */
    static void setFlags(int bits) {
        flags |= bits;
    }

    /**
     * Handle menu events.
     */
    private static void handleMenuKey() {
        // Labels are compared by reference with Text.strings entries, which works because openMenu
        // stores those same String objects. Branches that open another menu set closeMenu false,
        // because clearing the flag afterwards would hide the menu just built.
        boolean closeMenu = true;
        if (menuId == 0) {
            // In the main menu, string 29 first saves a game in progress that is not yet saved,
            // then opens menu 1.
            if (menuItems[highlighted] == Text.strings[29]) {
                if (Game.mode > 0
                        && !Game.gameSaved) {
                    Game.saveGame();
                }
                openMenu(1);
                closeMenu = false;
            } else if (menuItems[highlighted] == Text.strings[34]) {
                openMenu(4);
                closeMenu = false;
            } else if (menuItems[highlighted] == Text.strings[31]) {
                // String 31 updates the scores and shows the table, and string 30 shows the select
                // screen. Both restart the figure drop by resetting tick and stripDrop.
                Commands.clear();
                Game.updateScores();
                setState(9);
                Commands.add(1);

                tick = 0;
                for (int i = 0; i < 20; i++) {
                    stripDrop[i] = 1;
                }
            } else if (menuItems[highlighted] == Text.strings[33]) {
                openMenu(3);
                closeMenu = false;
            } else if (menuItems[highlighted] == Text.strings[30]) {
                Commands.clear();
                setState(4);
                Commands.add(1);

                tick = 0;
                for (int i = 0; i < 20; i++) {
                    stripDrop[i] = 1;
                }
            } else if (menuItems[highlighted] == Text.strings[35]) {
                openMenu(5);
                closeMenu = false;
            } else if (menuItems[highlighted] == Text.strings[69]) {
                openMenu(7);
                closeMenu = false;
            } else if (menuItems[highlighted] == Text.strings[32]) {
                // String 32 goes straight to play using the saved state; any label not listed
                // keeps the menu open.
                enterGame();
            } else {
                closeMenu = false;
            }
        } else if (menuId == 1) {
            /* Highlighted difficulty. */
            int difficulty = 0;
            // Menu 1 maps its labels to modes 1 to 4, and any unmatched label gives 4. Modes 1, 3
            // and 4 set Board.freshStart.
            if (menuItems[highlighted] == Text.strings[36]) {
                difficulty = 1;

                Board.freshStart = true;
            } else if (menuItems[highlighted] == Text.strings[37]) {
                difficulty = 2;
            } else if (menuItems[highlighted] == Text.strings[38]) {
                difficulty = 3;

                Board.freshStart = true;
            } else {
                difficulty = 4;

                Board.freshStart = true;
            }

            boolean hasSave = false;
            // Mode 2 never checks storage. For other modes, a save found in storage sends the
            // choice to confirmation menu 2 through Game.pendingMode.
            if (difficulty != 2) {
                String filename = "";
                if (difficulty == 3) {
                    filename = "";
                } else if (difficulty == 4) {
                    filename = "";
                }
                hasSave = Storage.exists(filename);
            }

            if (hasSave) {
                Game.pendingMode = difficulty;
                openMenu(2);

                closeMenu = false;
            } else {
                // Without a save, mode 2 or an already shown notice starts at once; otherwise the
                // mode waits in Game.nextMode while the notice is shown.
                if (difficulty == 2
                        || Game.noticeShown) {
                    Game.nextMode = 0;
                    enterScreen(difficulty);
                } else {
                    Game.nextMode = difficulty;
                    Game.showNotice(false);
                }
            }

        } else if (menuId == 2) {
            // String 40 starts the pending mode from scratch: the saved state and overlay are
            // reset and progress cleared, so enterGame restores those reset values. Any other
            // label opens menu 6.
            if (menuItems[highlighted] == Text.strings[40]) {
                Game.savedSlot = -1;

                Game.mode = Game.pendingMode;

                savedState = 0;
                Game.savedGameState = 4;
                Game.savedOverlay = 0;
                savedAnimCounter = 0;

                Game.resetProgress();

                enterGame();
            } else {
                openMenu(6);
                closeMenu = false;
            }
        } else if (menuId == 3) {
            // The options menu stays open whatever is chosen; only string 69 leads to menu 7.
            if (menuItems[highlighted] == Text.strings[69]) {
                openMenu(7);
            }
            closeMenu = false;
        } else if (menuId == 4) {
            // In menu 4, string 91 shows state 8, string 93 state 10, and any unlisted label state
            // 11. String 90 saves a game in progress, sets Game.leaving and shows the notice.
            // Game.forceContinue is set when Game.pendingMode or Game.mode is 0.
            if (menuItems[highlighted] == Text.strings[91]) {
                setState(8);
            } else if (menuItems[highlighted] == Text.strings[93]) {
                setState(10);
            } else if (menuItems[highlighted] == Text.strings[90]) {
                if (Game.mode > 0) {
                    Game.saveGame();
                }
                if (Game.pendingMode == 0
                        || Game.mode == 0) {
                    Game.forceContinue = true;
                }
                Game.leaving = true;

                Game.showNotice(false);
            } else {
                setState(11);
            }

        } else if (menuId == 5
                || menuId == 7) {
            // In menu 5, string 42 ends the MIDlet through destroyApp, and string 43 returns to
            // the main menu.
            if (menuId == 5) {
                if (menuItems[highlighted] == Text.strings[42]) {
                    Game.midlet.destroyApp(true);
                } else if (menuItems[highlighted] == Text.strings[43]) {
                    openMenu(0);
                    closeMenu = false;
                }
            } else if (menuItems[highlighted] == Text.strings[42]) {
                // In menu 7, string 42 turns every tutorial flag back on, resets stage, slot and
                // selection, and clears noticeShown before returning to the options menu.
                Game.tutorialIntro = true;
                Game.tutorialMove = true;
                Game.tutorialSelect = true;
                Game.tutorialGoal = true;

                Game.tutorialTimed = true;
                Game.tutorialBonus = true;

                Game.stage = 0;
                Game.savedSlot = -1;
                Game.selection = -1;

                Game.savedSlot = -1;
                Game.noticeShown = false;

                openMenu(3);
                closeMenu = false;
            } else if (menuItems[highlighted] == Text.strings[43]) {
                openMenu(3);
                closeMenu = false;
            }
        } else if (menuId == 6) {
            // Menu 6 confirms the choice: string 42 enters Game.pendingMode under the same notice
            // rule as menu 1, and string 43 goes back to menu 2.
            if (menuItems[highlighted] == Text.strings[42]) {
                if (Game.pendingMode == 2
                        || Game.noticeShown) {
                    enterScreen(Game.pendingMode);
                } else {
                    Game.nextMode = Game.pendingMode;
                    Game.showNotice(false);
                }
            } else if (menuItems[highlighted] == Text.strings[43]) {
                openMenu(2);
                closeMenu = false;
            }
        }

        // clearFlags also resets inputFlags, which ends menu key handling.
        if (closeMenu) {
            clearFlags(0x1);
        }
    }

    /**
     * Set data for in-game play.
     */
    private static void enterGame() {
        // Leaves the front end. Any mode except 2 swaps the music from track 0 to track 1.
        Game.inMenu = false;

        Board.refresh();

        if (Game.mode != 2) {
            musicOn = false;
            Sound.stop(0, 1);
            Sound.play(1, 0, 1);
        }

        // Mode 1 or above restores the saved front-end state, game state, overlay and overlay
        // counter. Game states of 1 or below become 4, and state 12 is replaced by
        // Game.resumeState, with the selection cleared, before Game.resume runs.
        if (Game.mode >= 1) {
            setState(savedState);

            Game.setGameState(Game.savedGameState);
            Game.overlay = Game.savedOverlay;
            animCounter = savedAnimCounter;
            if (Game.gameState <= 1) {
                Game.setGameState(4);
            }

            if (Game.gameState == 12) {
                Game.selection = -1;

                Game.gameState = Game.resumeState;

                Game.resume();
            }

            Commands.clear();

            // Mode 2 gets commands 0 and 7 and is unpaused. When Board.matches accepts the current
            // level, text 172 or 174 is laid out depending on whether the game is in state 3.
            // Other modes get commands 0 and 2, and go to game state 10 when moveCount is 0 or
            // less and the layout is unsolved.
            if (Game.mode == 2) {
                Commands.add(0);

                if (Board.matches(Game.level, Game.levelPack)) {
                    if (Game.gameState != 3) {
                        Text.layoutId(174, 152, (TextMetrics.lineHeight(5) * 2), 5, false);
                    } else {
                        Text.layoutId(172, 152, (TextMetrics.lineHeight(5) * 2), 5, false);
                    }
                }
                Game.paused = false;
                Commands.add(7);
            } else {
                Commands.add(0);

                if (Board.moveCount <= 0
                        && !Board.isSolved(Board.layout)) {
                    Game.setGameState(10);
                }

                Commands.add(2);
            }
            View.redraw = true;
        }
    }

    /**
     * Set data for level.
     *
     * @param mode Mode.
     */
    static void enterScreen(int mode) {
        // Starts a new level in the given mode: the save and dirty flags are cleared before
        // Board.load. Mode 2 adds command 3, plus tip 6 while Game.tutorialTimed is set. Other
        // modes add command 2 and, if the menu track is playing, switch to track 1.
        Game.gameSaved = false;
        Board.dirty = false;
        Game.mode = mode;
        Board.load(mode);

        Commands.clear();

        Commands.add(0);

        if (mode == 2) {
            if (Game.tutorialTimed) {
                Game.showTip(6);
            }
            Commands.add(3);
        } else {
            Commands.add(2);

            if (musicOn) {
                Sound.stop(0, 1);
                musicOn = false;
                Sound.play(1, 0, 1);
            }
        }

        Game.inMenu = false;
        View.redraw = true;

        // State 1 has no branch in paint, so no front-end screen covers the level.
        setState(1);
    }

    /**
     * Draws a list menu over a black screen: figures 10 to 20 behind a filled rectangle and the
     * frame, title image 156 centred at the top, then either the options layout or the item list,
     * and figures 1 to 9 on top.
     */
    private static void drawMenu(Graphics g) {
        boolean showHint = true;

        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);

        g.setColor(0);
        g.fillRect(0, 0, Images.screenWidth, Images.screenHeight);

        tick++;

        drawStrip(g, 10, 20);
        g.fillRect(24, 24, 128, 153);
        View.drawFrame(g, "");

        int size = 0;
        size = Images.width(156);
        Images.draw(g, 156, (Images.screenWidth - size) / 2, 0, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);

        size = TextMetrics.lineHeight(3);
        int center = Images.centerX;
        int startHeight = Images.height(156);
        int y = startHeight;

        // Menu 3 is handed to drawLabels, which also shows each option's current value.
        if (menuId == 3) {
            drawLabels(g);
        } else {
            /* Move text up. */
            y -= 3;

            // Menus 5, 6, 7 and 2 add a header above their items and push the list down by 2 or 4
            // lines; none of them shows the hint.
            if (menuId == 5) {
                Text.drawString(g, 24, center, y, 3, 2);

                y += 2 * size;
                showHint = false;

                // The three sprites sit a quarter of centerY below the centre, 35 pixels apart.
                int spriteY = Images.centerY + (Images.centerY >> 2);

                View.drawSprite(g, Images.centerX + 35, spriteY, 7, 2, 0, true);
                View.drawSprite(g, Images.centerX, spriteY, 6, 0, 0, true);
                View.drawSprite(g, Images.centerX - 35, spriteY, 4, 1, 0, true);
            }

            if (menuId == 7) {
                Text.layoutId(26, 96, 76, 3, false);
                Text.drawLayout(g, center - 48, startHeight + 2, 2);

                y += 4 * size;
                showHint = false;
            }
            if (menuId == 6) {
                Text.layoutId(25, 96, 76, 3, false);
                Text.drawLayout(g, center - 48, startHeight + 2, 2);

                y += 4 * size;
                showHint = false;
            } else if (menuId == 2) {
                y += 2 * size;
                showHint = false;
            }

            for (int i = 0; i < itemCount; i++) {
                /* Draw arrow. */
                if (i == highlighted) {
                    // The highlighted row gets an arrow on each side, each in a square clip the
                    // width of image 62. The left arrow ends half an arrow before the text and the
                    // right arrow starts half an arrow after it.
                    int arrow = Images.width(62);
                    int arrowY = y + (size - arrow) / 2;
                    int arrowX = center - (TextMetrics.width(menuItems[i], 3) / 2) - arrow - (arrow >> 1);
                    /* Arrow animation frame. */
                    int frame = 2 + ((frameCount / 3) % 5);

                    /* Draw left part of arrow. */
                    g.setClip(arrowX, arrowY, arrow, arrow);
                    int frameOffset;
                    // frame runs from 2 to 6. Frames below 5 are used as rows 2 to 4, and frames 5
                    // and 6 become rows 4 and 3 (10 - 5 - 1 and 10 - 6 - 1), so the arrow cycles
                    // 2, 3, 4, 4, 3 with each step held for three frames. The image is shifted up
                    // by whole frames so the clip shows one row.
                    if (frame < 5) {
                        frameOffset = frame * arrow;
                    } else {
                        frameOffset = (5 * 2 - frame - 1) * arrow;
                    }

                    Images.draw(g, "".charAt(2), arrowX, arrowY - frameOffset, Graphics.TOP | Graphics.LEFT);
                    /* Draw right part of arrow. */
                    g.setClip(arrowX + (TextMetrics.width(menuItems[i], 3) + 2 * arrow), arrowY, arrow, arrow);
                    Images.draw(g, "".charAt(2), arrowX + (TextMetrics.width(menuItems[i], 3) + 2 * arrow), arrowY - frameOffset, Graphics.TOP | Graphics.LEFT);

                    g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
                }

                /* Draw the text centered on screen. */
                Text.drawText(g, menuItems[i], 0,
                        menuItems[i].length(),
                        center, y, 3, 2);

                y += size;
            }

            if (showHint) {
                // The hint is drawn at y 110 for menus 1 and 4 and at y 130 elsewhere.
                if (menuId == 1
                        || menuId == 4) {
                    Text.drawLayout(g, Images.centerX - (hintWidth >> 1), 110, 2);
                } else {
                    Text.drawLayout(g, Images.centerX - (hintWidth >> 1), 130, 2);
                }
            }

        }

        // Drawn after the menu so these figures lie on top of it.
        drawStrip(g, 1, 9);
    }

    /**
     * Options-menu variant of the list: the same arrowed rows, plus the highlighted option's
     * current value on an extra line under it, which moves every later row down by a font-6 line.
     * The hint is drawn at y 125.
     */
    private static void drawLabels(Graphics g) {
        int lineHeight = TextMetrics.lineHeight(3);

        int center = Images.centerX;
        int y = Images.height(156) - 3;
        for (int i = 0; i < itemCount; i++) {
            /* Draw arrow. */
            if (i == highlighted) {
                int arrow = Images.width(62);
                int arrowY = y + (lineHeight - arrow) / 2;
                int arrowX = center - (TextMetrics.width(menuItems[i], 3) / 2) - arrow - (arrow >> 1);

                /* Arrow animation frame. */
                int frame = 2 + ((frameCount / 3) % 5);

                /* Draw left part of arrow. */
                g.setClip(arrowX, arrowY, arrow, arrow);
                int frameOffset;
                if (frame < 5) {
                    frameOffset = frame * arrow;
                } else {
                    frameOffset = (5 * 2 - frame - 1) * Images.width(62);
                }

                Images.draw(g, "".charAt(2), arrowX, arrowY - frameOffset, Graphics.TOP | Graphics.LEFT);

                /* Draw right part of arrow. */
                g.setClip(arrowX + (TextMetrics.width(menuItems[i], 3) + 2 * arrow), arrowY, arrow, arrow);
                Images.draw(g, "".charAt(2), arrowX + (TextMetrics.width(menuItems[i], 3) + 2 * arrow), arrowY - frameOffset, Graphics.TOP | Graphics.LEFT);

                g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
            }

            /* Draw the text centered on screen. */
            Text.drawText(g, menuItems[i], 0,
                    menuItems[i].length(),
                    center, y, 3, 2);

            y += lineHeight;

            /* Value of the currently highlighted item. */
            if (i == highlighted) {
                String value = null;
                // Values come from the live settings. String 56 shows 57 or 58 for Sound, string
                // 63 shows 64 or 65 for Game.soundMode, and string 66 shows 67 with effects on and
                // 68 with them off. A label with no value gets no extra line.
                if (menuItems[i] == Text.strings[56]) {
                    value = Text.strings[Sound.isEnabled() ? 57 : 58];
                } else if (menuItems[i] == Text.strings[59]) {
                    value = Text.strings["".charAt(Game.background)];
                } else if (menuItems[i] == Text.strings[63]) {
                    value = Text.strings[Game.soundMode == 0 ? 64 : 65];
                } else if (menuItems[i] == Text.strings[66]) {
                    value = Text.strings[!Game.effectsOn ? 68 : 67];
                }

                if (value != null) {
                    g.setColor(0xFFFFFF);

                    /* Draw text. */
                    Text.drawText(g, value, 0, value.length(), center, y, 6, 2);

                    int valueWidth = TextMetrics.width(value, 6);

                    /* Draw highlight arrows. */
                    int shift = (frameCount / 2) % 3;
                    // On each side, five vertical lines of length 4 down to 0 form a chevron, the
                    // longest 5 pixels from the value and the shortest 9. The shift (frameCount /
                    // 2) % 3 pushes both chevrons out by 0 to 2 pixels, so they pulse.
                    for (int size = 4; size >= 0; size--) {
                        /* Left side. */
                        int x = center - (valueWidth / 2) - shift - 8 - 1 + size;
                        int lineY = y + ((lineHeight - size) / 2);
                        g.drawLine(x, lineY, x, lineY + size);

                        /* Right side. */
                        x = center + (valueWidth / 2) + shift + 8 + 1 - size;
                        g.drawLine(x, lineY, x, lineY + size);
                    }

                    /* Shift line. */
                    y += TextMetrics.lineHeight(6);
                }
            }
        }

        /* Draw text ending. */
        Text.drawLayout(g, Images.centerX - (hintWidth >> 1), 125, 2);
    }

    /**
     * Black screen with string 97 centred at the top and, one line below it, the layout prepared
     * by setState(8).
     */
    private static void drawHelp(Graphics g) {
        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Images.screenWidth, Images.screenHeight);
        Text.drawString(g, 97, Images.centerX, 2, 3, 2);
        Text.drawLayout(g, 2, 4 + TextMetrics.lineHeight(3), 1);
    }

    private static void drawCredits(Graphics g) {
        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);

        g.setColor(0);
        g.fillRect(0, 0, Images.screenWidth, Images.screenHeight);

        // Icons sit at fixed spots within a 176-wide area centred on the screen, so left is 32 on
        // a 240-wide screen and 0 on a 176-wide one.
        int left = (Images.screenWidth - 176) / 2;

        drawIcon(g, left + 0, 30, 3);
        drawIcon(g, left + 117, 13, 9);
        drawIcon(g, left + 18, 16, 2);
        drawIcon(g, left + 135, 29, 7);
        drawIcon(g, left + 63, 2, 8);
        drawIcon(g, left + 103, 31, 6);
        drawIcon(g, left + 44, 37, 1);
        drawIcon(g, left + 68, 36, 0);

        int lineHeight = TextMetrics.lineHeight(3);

        // The title sits two lines and 20 pixels above y 125, centred by its own width.
        int titleY = 125 - (lineHeight << 1) - 2 * 10;
        int prefixWidth = TextMetrics.charWidth('v', 6);

        int titleWidth = TextMetrics.width(Text.strings[98], 3);
        Text.drawString(g, 98, (Images.screenWidth - titleWidth) / 2, titleY, 3, 1);

        g.setColor(0xFFFF00);

        Text.drawText(g, "", 0, "".length(), 1, 0, 6, 1);
        // Game.version is drawn at the top left in yellow, after a gap one 'v' glyph plus one
        // pixel wide.
        Text.drawText(g, Game.version, 0, Game.version.length(), 1 + prefixWidth + 1, 0, 6, 1);

        // The text laid out by setState(10) starts below the icons, at 6 + lineHeight + 85.
        Text.drawLayout(g, 2, 6 + lineHeight + 85, 2);
    }

    private static void drawScrollText(Graphics g) {
        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Images.screenWidth, Images.screenHeight);

        int left = (Images.screenWidth - 176) / 2;

        // The text is clipped to the band from y 51 down to the command bar and drawn at 51 -
        // scrollOffset, so a negative offset keeps it below the top of the band. drawIcon sets its
        // own clips, so the icons above y 51 still appear.
        g.setClip(0, 51, Images.screenWidth, Images.screenHeight - 51 - Commands.barHeight());
        Text.drawLayout(g, 2, 51 - scrollOffset, 2);

        drawIcon(g, left + 0, 30, 3);
        drawIcon(g, left + 117, 13, 9);
        drawIcon(g, left + 18, 16, 2);
        drawIcon(g, left + 135, 29, 7);
        drawIcon(g, left + 63, 2, 8);
        drawIcon(g, left + 103, 31, 6);
        drawIcon(g, left + 44, 37, 1);
        drawIcon(g, left + 68, 36, 0);
    }

    /**
     * Draw the score table or the name entry.
     *
     * @param g Graphics.
     */
    private static void drawHighScores(Graphics g) {
        // Both views use font 1: the score table in state 9 and a single-entry name editor in
        // state 13, drawn over the background, figures 1 to 9 and the corner images.
        int lineHeight = TextMetrics.lineHeight(1);

        g.setClip(0, 0, Images.screenWidth, Images.screenHeight);
        int spaceWidth = TextMetrics.charWidth(' ', 1);

        /* Background. */
        drawBackground(g);

        drawStrip(g, 1, 9);

        /* Top. */
        Images.draw(g, 157, 0, 0, Graphics.TOP | Graphics.LEFT);
        Images.draw(g, 158, Images.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

        int y = 24;

        Text.drawString(g, 94, Images.centerX, 16, 1, 2);

        if (state == 9) {
            // Rows are drawn from the last score index up. Each row starts 5 frames after the
            // previous one was first drawn, and a row not yet started is skipped and takes no
            // space. For its first slideFrames frames a row sits shift pixels apart: with slide 40
            // and slideFrames 10, elapsed 3 gives 40 - 4 * 3 = 28.
            int slide = Images.slideDistance / 2;

            int delay = 0;
            // nameWidth is measured on the first three letters only and reused for every row.
            int nameWidth = TextMetrics.charsWidth(Game.names, 0, 3, 1) + spaceWidth;

            for (int j = Game.scores.length - 1; j >= 0; j--) {
                int shift = 0;

                int elapsed = frameCount - delay;

                /* Rows slide in one after another. */
                if (elapsed > 0) {
                    if (elapsed < slideFrames) {
                        shift = slide - slide / slideFrames * elapsed;
                    }

                    y += lineHeight;
                    // Scores start 30 pixels right of the centre and names end 30 pixels left of
                    // it, both pushed outward by shift while sliding. Row j uses letters j*3 to
                    // j*3+2 of Game.names.
                    Text.drawNumber(g, Game.scores[j], Images.centerX + 30 + shift, y, 1);
                    TextMetrics.drawChars(g, Game.names, j * 3, 3, Images.centerX - 30 - nameWidth - shift, y, 1);
                    delay += 5;
                }

            }
        } else if (state == 13) {
            y = 24 + lineHeight;

            Text.drawString(g, 96, Images.centerX, y, 1, 2);

            y += lineHeight + lineHeight;

            int nameWidth = TextMetrics.charsWidth(Game.names, 0, 3, 1) + spaceWidth;

            // cursorX is the left edge of the letter being edited, found by measuring the letters
            // before it.
            int cursorX = Images.centerX - nameWidth + TextMetrics.charsWidth(Game.names, 0, nameCursor, 1);

            /* Draw text. */
            Text.drawNumber(g, Game.scores[0], Images.centerX, y, 1);
            TextMetrics.drawChars(g, Game.names, 0, 3, Images.centerX - nameWidth, y, 1);

            /* Arrows. */
            int arrowWidth = Images.width(23) >> 1;
            // Image 23 holds two arrow halves side by side. The clip above the letter shows its
            // right half by drawing it shifted left, and the clip below shows its left half.
            g.setClip(cursorX, y - Images.height(23), arrowWidth, Images.height(23));
            Images.draw(g, 23, cursorX - arrowWidth, y - Images.height(23), Graphics.TOP | Graphics.LEFT);
            g.setClip(cursorX, y + lineHeight, arrowWidth, Images.height(23));
            Images.draw(g, 23, cursorX, y + lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Set a piece to the selected list.
     *
     * @param index Piece index.
     * @return True if piece was selected, false if not selected.
     */
    static boolean unlock(int index) {
        /* Set if not set before. */
        if (!unlocked[index]) {
            // A first unlock sets bit index of Game.unlockedMask and marks every cached value -1.
            // A repeat call changes nothing and returns false.
            Game.unlockedMask |= (1 << index);

            /* Reset cached values. */
            for (int i = 0; i < Board.entries.length; i++) {
                // Values are cleared for the length of Board.entries, so Board.cachedValues must
                // be at least that long.
                Board.cachedValues[i] = -1;
            }

            unlocked[index] = true;

            return true;
        }

        return false;
    }

    /**
     * Draw the figures from first to last.
     */
    private static void drawStrip(Graphics g, int first, int last) {
        // In menu 5 the figures' part layer uses image 7 instead of 133.
        boolean alternate = (flags & 0x1) != 0 && menuId == 5;

        // The caller's clip is saved here and restored at the end, since each layer below sets its
        // own clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // When Rng.nextInt(20) returns 0, a figure is picked to blink and gets a fresh random
        // frame; otherwise no figure blinks.
        if (Rng.nextInt(20) == 0) {
            blinkStrip = first + Rng.nextInt(first - last) - 1;
            stripFrames[blinkStrip] = (short) Rng.nextInt(5);
        } else {
            blinkStrip = -1;
        }

        // first and last count from 1, so indices first-1 to last-1 are drawn from the highest
        // down; drawStrip(g, 1, 9) covers 0 to 8.
        for (int i = last - 1; i >= first - 1; i--) {
            short x = (short) "".charAt(i * 2);
            int y = Math.min((short) "".charAt(i * 2 + 1),
                    (short) "".charAt(i * 2 + 1) + stripDrop[i]);

            if ((short) "".charAt(i * 2) < tick
                    && y < (short) "".charAt(i * 2 + 1)) {
                stripDrop[i] += Math.min(stripDrop[i] + 1, 20);
            }

            // Each figure draws its body image. Unless it blinks, a part layer and two detail
            // frames chosen through stripFrames follow, each under its own clip; a blinking figure
            // shows image 82 at its part position instead.
            g.setClip(x, y, Images.width("".charAt(i)), Images.height("".charAt(i)));
            Images.draw(g, "".charAt(i), x, y, Graphics.TOP | Graphics.LEFT);

            if (i != blinkStrip) {
                short part = (short) "".charAt(i * 2);
                short partTop = (short) "".charAt(part * 2 + 1);
                short partWidth = (short) "".charAt(part * 2);
                short partHeight = (short) "".charAt(part * 2 + 1);
                int partX = x + (short) "".charAt(i * 2);
                int partY = y + (short) "".charAt(i * 2 + 1);
                g.setClip(partX, partY, partWidth, partHeight);
                Images.draw(g, alternate ? 7 : 133, partX, partY - partTop, Graphics.TOP | Graphics.LEFT);

                short detail = (short) "".charAt(i * 2 + 1);
                short detailTop = (short) "".charAt(detail * 2 + 1);
                short detailWidth = (short) "".charAt(detail * 2);
                short detailHeight = (short) "".charAt(detail * 2 + 1);
                int frameIndex = part * ("".length() / variantCount) + stripFrames[i] * 2;
                int detailX = partX + (short) "".charAt(frameIndex);
                int detailY = partY + (short) "".charAt(frameIndex + 1);
                g.setClip(detailX, detailY, detailWidth, detailHeight);
                Images.draw(g, 18, detailX, detailY - detailTop, Graphics.TOP | Graphics.LEFT);
                int secondX = partX + (short) "".charAt(frameIndex);
                int secondY = partY + (short) "".charAt(frameIndex + 1);
                g.setClip(secondX, secondY, detailWidth, detailHeight);
                Images.draw(g, 18, secondX, secondY - detailTop, Graphics.TOP | Graphics.LEFT);
            } else {
                "".charAt((short) "".charAt(i * 2) * 2 + 1);
                int blinkX = x + (short) "".charAt(i * 2);
                int blinkY = y + (short) "".charAt(i * 2 + 1);
                g.setClip(blinkX, blinkY, Images.width(82), Images.height(82));
                Images.draw(g, 82, blinkX, blinkY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one figure the way drawStrip draws a non-blinking one, at a fixed position with no
     * drop or blink, and restores the caller's clip afterwards; the part layer again uses image 7
     * in menu 5.
     */
    private static void drawIcon(Graphics g, int x, int y, int index) {
        boolean alternate = (flags & 0x1) != 0 && menuId == 5;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(x, y, Images.width("".charAt(index)), Images.height("".charAt(index)));
        Images.draw(g, "".charAt(index), x, y, Graphics.TOP | Graphics.LEFT);

        short part = (short) "".charAt(index * 2);
        short partTop = (short) "".charAt(part * 2 + 1);
        short partWidth = (short) "".charAt(part * 2);
        short partHeight = (short) "".charAt(part * 2 + 1);
        int partX = x + (short) "".charAt(index * 2);
        int partY = y + (short) "".charAt(index * 2 + 1);
        g.setClip(partX, partY, partWidth, partHeight);
        Images.draw(g, alternate ? 7 : 133, partX, partY - partTop, Graphics.TOP | Graphics.LEFT);

        short detail = (short) "".charAt(index * 2 + 1);
        short detailTop = (short) "".charAt(detail * 2 + 1);
        short detailWidth = (short) "".charAt(detail * 2);
        short detailHeight = (short) "".charAt(detail * 2 + 1);
        int frameIndex = part * ("".length() / variantCount) + stripFrames[index] * 2;
        int detailX = partX + (short) "".charAt(frameIndex);
        int detailY = partY + (short) "".charAt(frameIndex + 1);
        g.setClip(detailX, detailY, detailWidth, detailHeight);
        Images.draw(g, 18, detailX, detailY - detailTop, Graphics.TOP | Graphics.LEFT);
        int secondX = partX + (short) "".charAt(frameIndex);
        int secondY = partY + (short) "".charAt(frameIndex + 1);
        g.setClip(secondX, secondY, detailWidth, detailHeight);
        Images.draw(g, 18, secondX, secondY - detailTop, Graphics.TOP | Graphics.LEFT);

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
