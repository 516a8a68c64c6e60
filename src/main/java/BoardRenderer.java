/*
 * Draws a 6x6 sliding-tile board, its animations and the HUD around it through the MIDP Graphics
 * API, and keeps every animation counter in static fields of this one class. render is the
 * per-frame entry point. It hands the board to drawBoard, which paints background guides, tiles
 * with their slide and fall offsets, markers, counters, hints and labels, then the HUD, popups,
 * score and notices on top. Cells are numbered 0 to 35 row by row, each 26 pixels square. Per-cell
 * flags are bits of the longs in BoardState.layers, which several draw methods also write.
 * initTables and initLayout prepare origins, slot tables and sprite sizes, and computeCellOutlines
 * fills the outlines that drawArrows walks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardRenderer {
    /**
     * Screen origin of the layout. initTables resets it to 0 and derives infoY (8 below), boardX
     * (10 right) and boardY (21 down) from it.
     */
    static int baseX = 0;
    static int baseY = 0;
    /**
     * Holds 44, the length of the digit charset used by drawNumber. Divided by four it gives 11
     * characters per style, so style s maps digit d to charset index d + 11*s; for example style
     * 2, digit 3 maps to index 25, the letter I.
     */
    static final int charsetLength = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    /**
     * Width of sprite 6, set by initLayout. drawLives and drawFloatingTexts use it to centre
     * animation frames horizontally.
     */
    static int digitWidth;
    /**
     * Latest guide-arrow pulse value, 0 to 3, which drawBackground computes as a triangle wave of
     * the column or row pulse counter.
     */
    static int pulseStep = 0;
    static int boardX = 0;
    static int boardY = 0;
    static int infoY = 0;
    /**
     * Half of boardSize. drawBoard centres the solved prompt on boardY + boardHalf.
     */
    static int boardHalf = 78;
    /**
     * Side of the board in pixels: six cells of 26.
     */
    static int boardSize = 156;
    static final int[] shadowColors = {};
    static final int[] highlightColors = {};
    static final int[] paletteColors = {};
    /**
     * For each path, the x,y pairs of the closed outline that computeCellOutlines builds and
     * drawArrows walks: 12 paths of up to 32 points each.
     */
    static final int[][] cellOutlines = new int[12][64];
    /**
     * Pool of records of four ints (x, y, remaining life, frame counter), ten records in 40 ints.
     * A negative x marks a free record; spawnFloatingText searches for such a record and
     * drawFloatingTexts writes -1 back when a record expires.
     */
    static final int[] floatTimers = new int[40];
    /**
     * Records of five ints read by drawMarkers: an x offset, a y offset and, in the fifth slot, a
     * counter whose value divided by three picks a 7 pixel frame of sprite 37.
     */
    static final int[] markerSparks = new int[40];
    static final String[] hudTexts = {"", "", "",
            ""};
    static final String[] titles = {"", "", "",
            ""};
    /**
     * Index into titles in mode 2, and into hudTexts in modes other than 2 and 4, selecting which
     * sprite list drawHud paints.
     */
    static int titleIndex = 0;
    /**
     * Spark slots for effect cells. Slot i of magnetCells, magnetOffsetX, magnetOffsetY and
     * magnetFrame together form one spark, and magnetCells -1 marks a free slot. drawEffectTiles
     * scans and fills only the first 30.
     */
    static final int[] magnetCells = new int[32];
    static final int[] magnetOffsetX = new int[32];
    static final int[] magnetOffsetY = new int[32];
    static final int[] magnetFrame = new int[32];
    /**
     * drawBoard paints nothing while this is false.
     */
    static boolean boardDirty;
    /**
     * Tick count from which getStage and the mode-4 progress bar derive the stage and lap. render
     * sets it to 0 on every frame that shows the level info panel.
     */
    static int elapsedTime = 0;
    /**
     * The visible count that drawPauseIcon computed on its previous call. It is also the number of
     * pauseIconW-wide units its clip reveals.
     */
    static int lastPhase = 0;
    /**
     * Cursor animation step. drawTileOverlay plays values 0 to 4 forward and mirrors 5 to 8 back
     * to 3 to 0.
     */
    static int cursorFrame;
    /**
     * Pixels by which drawMarkers lifts the markers of cells flagged in the shake layer.
     */
    static int shakeY = 0;
    /**
     * Largest outline length, in ints, that computeCellOutlines has produced.
     */
    static int maxPathLen = 0;
    /**
     * Current frame, 7 down to 0, of the progress-bar head sprite. It also picks the bar colour
     * from paletteColors, and drawHud steps it once every two frames.
     */
    static int barSegment = 7;
    static int pendingTicks = 0;
    static int hintTimer = 0;
    static int fontHeight = 0;
    static int glyphW = 0;
    static int lineHeight = 0;
    /**
     * Sprite 19 is a grid of 11 glyph columns by 4 rows. initLayout divides its size by these
     * counts to get glyphW and lineHeight.
     */
    static int glyphColumns = 11;
    /**
     * Scratch buffers for computeCellOutlines: the x,y pairs of each exposed cell edge's start and
     * end, 64 edges at most.
     */
    static final int[] edgeStarts = new int[128];
    static final int[] edgeEnds = new int[128];
    /**
     * Sixteen precomputed unit-circle points, stored as cos,sin pairs in FixedMath format.
     * drawHints uses them to place orbiting sprites.
     */
    static final int[] orbitOffsets = new int[32];
    /**
     * Bounce offset in pixels for each cell, applied to tile overlays. While a cell moves it is
     * pushed to at most 4 either way, and updateSlide springs it back to 0.
     */
    static final int[] cellSlide = new int[36];
    /**
     * Pixels fallen so far in the current drop. drawGrid increases it by Game.fallSpeed on each
     * call and resets it when fallSpeed is 0.
     */
    static int fallOffset = 0;
    /**
     * Four tear records of four ints (x, y, lifetime, age) for drawCard. An age of -1 marks a free
     * record.
     */
    static final int[] tearDrops = new int[16];
    /**
     * Countdown of the flame frame drawn over the last life in drawLives. -1 means no flame, and
     * each drawn frame decrements it.
     */
    static int flameFrame = -1;
    static Image splashImage = null;
    static boolean completionFlag = false;
    /**
     * Height of one frame of sprite 152, which holds five stacked frames. drawTileMark and
     * drawSmallIcon multiply a mark index by it.
     */
    static int tileHeight;
    /**
     * Pixels by which drawTileMark nudges a mark.
     */
    static int slideStep;
    static int tileWidth;
    /**
     * Height of one of the five frames of cursor sprite 103. iconHalf is used to centre it
     * vertically.
     */
    static int iconHeight;
    static int iconHalf;
    /**
     * Evaluated once when the class initialises, while boardY is 0 and boardSize is 156, so it
     * holds 181. Later changes to boardY by initTables do not move it. drawHud places the mode-2
     * previews on this line.
     */
    public static int footerY = boardY + boardSize + 25;
    /**
     * Last frame index of the tile animation, 2*rows - 2; midRow is its midpoint. drawTileAt
     * mirrors frames above midRow so the animation plays forward and then back.
     */
    static int maxRow;
    static int midRow;
    /**
     * Call counter that makes drawPreview alternate the selected preview's arrow and bubble frames
     * on every other call.
     */
    static int blinkTicks = 0;
    static int pauseIconW;
    static int pauseIconH;
    /**
     * Graphics object of the frame being drawn, set at the start of drawBoard.
     */
    static Graphics currentGraphics;
    /**
     * drawGrid clears this when any tile has not yet reached its fall target, so it is true only
     * after a pass in which every tile has landed.
     */
    static boolean allSettled;

    /**
     * Resets the layout origins and marks every spark, float, marker and tear slot free with -1.
     * It also builds the orbit table and zeroes all bounce offsets, so no effect or bounce carries
     * over into the next board. It touches only static tables, so calling it again resets them
     * again.
     */
    static void initTables() {
        baseX = 0;
        baseY = 0;
        infoY = baseY + 8;
        boardX = baseX + 10;
        boardY = baseY + 21;
        for (int idx = 0; idx < 30; idx++) {
            magnetCells[idx] = -1;
            magnetOffsetX[idx] = -1;
            magnetOffsetY[idx] = -1;
            magnetFrame[idx] = -1;
        }
        for (int idx = 0; idx < 40; idx++) floatTimers[idx] = -1;
        for (int idx = 0; idx < 32; idx++) markerSparks[idx] = -1;
        for (int idx = 0; idx < 16; idx++) tearDrops[idx] = -1;
        int angleStep = FixedMath.div(6432, 16384);
        int angle = 0;
        // unit circle points used for the orbiting hint sprites
        for (int idx = 0; idx < orbitOffsets.length; idx += 2) {
            // Each pair advances the angle by angleStep, giving 16 points because the array holds
            // 32 ints.
            orbitOffsets[idx + 0] = FixedMath.cos(angle);
            orbitOffsets[idx + 1] = FixedMath.sin(angle);
            angle += angleStep;
        }
        for (int idx = 0; idx < 36; idx++) cellSlide[idx] = 0;
    }

    /**
     * Reads frame sizes from the sprite sheet, so the sheet must be loaded first. Sprites 152 and
     * 103 each stack five frames, and the height of sprite 74 divided by 26 gives its frame rows.
     * For example, a sprite 74 that is 156 pixels tall gives rows 6, maxRow 10 and midRow 5, so
     * tile frames 0 to 5 play forward and frames 6 to 10 show 4 down to 0.
     */
    static void initLayout() {
        pauseIconW = SpriteSheet.width(12) / "".length();
        pauseIconH = SpriteSheet.height(12);
        tileWidth = SpriteSheet.width(152);
        SpriteSheet.width(152);
        tileHeight = SpriteSheet.height(152) / 5;
        slideStep = 1;
        SpriteSheet.height(141);
        SpriteSheet.width(141);
        iconHeight = SpriteSheet.height(103) / 5;
        iconHalf = iconHeight >> 1;
        digitWidth = SpriteSheet.width(6);
        int rows = SpriteSheet.height(74) / 26;
        maxRow = rows * 2 - 2;
        midRow = maxRow / 2;
        fontHeight = TextRenderer.fontHeight(3);
        glyphW = SpriteSheet.width(19) / glyphColumns;
        lineHeight = SpriteSheet.height(19) / 4;
    }

    /**
     * Per-frame entry point. Nothing is drawn until Game.ready is set. The board is skipped while
     * the menu is busy, but the menu always paints over it, and the level info panel goes on top
     * last. Any exception thrown while drawing is caught and dropped, so a failing frame simply
     * ends early.
     */
    static final void render(Graphics g) {
        try {
            if (!Game.ready) return;

            if (!GameMenu.isBusy()) drawBoard(g);
            GameMenu.paint(g);
            if (Game.showLevelInfo) {
                elapsedTime = 0;
                drawLevelInfo(g);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Paints one full frame of the board in layers, back to front. State 8 shows the falling
     * animation through drawGrid, and state 0 returns at once. Other states draw the background
     * guides, path arrows, tiles and effect tiles. Markers, counters, hints, labels, prompts, HUD
     * and notices follow in that order, so each later call covers the earlier ones.
     */
    private static void drawBoard(Graphics g) {
        if (!boardDirty) return;

        currentGraphics = g;
        if (Game.state == 8) {
            drawBackground(currentGraphics);
            drawGrid(currentGraphics, Game.frame + 1, boardX, boardY);
        } else {
            if (Game.state == 0) return;

            drawBackground(currentGraphics);
            if (BoardState.activePaths > 0 && BoardState.phase < 2 && Game.state != 5) drawArrows(g);
            drawTiles(currentGraphics, boardX, boardY);
            drawEffectTiles(g);
        }
        if (Game.state != 8)
            for (int cell = 0; cell < 36; cell++) {
                long bit;
                if (((bit = 1L << cell) & BoardState.layers[BoardState.selectedLayer]) != 0L) {
                    int col = cell % 6;
                    int row = cell / 6;
                    int cellX = boardX + col * 26;
                    int cellY = boardY + row * 26;
                    int dx = 0;
                    int dy = 0;

                    // Markers follow the same slide offsets as their tiles. A cell in a sliding
                    // column moves by slideOffsetY; otherwise a cell in a sliding row moves by
                    // slideOffsetX. The column test therefore wins when both apply.
                    if (BoardState.firstSlideColumn != col && BoardState.secondSlideColumn != col) {
                        if (BoardState.firstSlideRow == row || BoardState.secondSlideRow == row) {
                            dx = BoardState.slideOffsetX;
                            // the cell wrapping around the edge is also drawn on the opposite side
                            if (col == 5 && BoardState.slideOffsetX < 0) {
                                // A marker leaving the right edge also gets a copy one cell to its
                                // right, drawn with the index of column 0 in the same row (cell -
                                // 5); for cell 11, row 1 column 5, the copy uses cell 6. The
                                // left-edge case uses cell + 5 and places the copy one cell to the
                                // left.
                                drawMarkers(g, cell - 5, cellX + dx + 26, cellY + 0);
                            } else if (col == 0 && BoardState.slideOffsetX > 0) {
                                drawMarkers(g, cell + 6 - 1, cellX - 26 + dx, cellY + 0);
                            }
                        }
                    } else {
                        dy = BoardState.slideOffsetY;
                        // The same wrap applies to columns. A row-5 marker moving up gets a copy
                        // below it that uses the row-0 index (cell - 30), and a row-0 marker
                        // moving down gets a copy above it that uses cell + 30; cell 33 pairs with
                        // cell 3.
                        if (row == 5 && BoardState.slideOffsetY < 0) {
                            drawMarkers(g, cell - 30, cellX + 0, cellY + dy + 26);
                        } else if (row == 0 && BoardState.slideOffsetY > 0) {
                            drawMarkers(g, cell + 30, cellX + 0, cellY - 26 + dy);
                        }
                    }
                    drawMarkers(g, cell, cellX + dx, cellY + dy);
                }
            }
        drawCounters(g, -1);
        drawHints(g);
        drawTileLabels(g);
        // In mode 2, once the selected pattern is solved and no prompt suppression is set, a band
        // is filled across the board centre and a message is drawn over it: text 21 in state 3,
        // text 173 otherwise. The band starts fontHeight + 3 above the centre and is 3*fontHeight
        // + 6 tall, so with a font height of 10 it spans centre - 13 to centre + 23.
        if (Game.mode == 2 && Game.state != 12 && BoardState.isSolved(Game.level, Game.selectedSlot) && !Game.suppressPrompt) {
            g.setColor(32512);
            g.fillRect(
                    boardX,
                    boardY + boardHalf - TextRenderer.fontHeight(3) - 3,
                    156,
                    TextRenderer.fontHeight(3) * 3 + 6);
            if (Game.state == 3) {
                DigitRenderer.drawText(
                        g,
                        21,
                        boardX + boardHalf,
                        boardY
                                + boardHalf
                                - TextRenderer.fontHeight(3), 3,
                        2);
                DigitRenderer.drawCaption(g, boardX + 2,
                        boardY + boardHalf, 2);
            } else {
                DigitRenderer.drawText(
                        g,
                        173,
                        boardX + boardHalf,
                        boardY
                                + boardHalf
                                - TextRenderer.fontHeight(3), 3,
                        2);
                DigitRenderer.drawCaption(g, boardX + 2,
                        boardY + boardHalf, 2);
            }
        }
        // Overlay panels go above the board and the prompt, but below the HUD, popups, score and
        // notices drawn after them.
        if (Game.mode != 2 && (Game.state == 3 || Game.state == 10)) {
            GameMenu.drawOverlay(g);
        }
        if (Game.state == 11) {
            GameMenu.drawHud(g);
        } else if (Game.state == 12 && BoardState.phase == 1) {
            GameMenu.drawPanel(g, true);
        }
        drawHud(g);
        drawPopups(g);
        drawScoreBar(g);
        drawNotices(g);
        if (Game.mode == 4) {
            drawPauseIcon(g);
        }
        // Rings are drawn last, over everything else, and only while some bit of ringMask is set.
        if (Game.state != 0 && BoardState.ringMask != 0L) {
            drawRings(g);
        }
    }

    /**
     * Draws every three-char entry of the list at its own position with top-left anchoring. An
     * empty list draws nothing, and the length is expected to be a multiple of three.
     */
    static void drawSpriteList(Graphics g, String str) {
        // each entry is three chars: sprite, x, y
        for (int i = 0; i < str.length(); i += 3) {
            SpriteSheet.draw(g, (short) str.charAt(i), (short) str.charAt(i + 1),
                    (short) str.charAt(i + 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a miniature of one pattern slot of a level as a 6x6 grid of squares, cellSize pixels
     * each and one pixel apart, centred on x with its top at y. For cellSize 3 the stride is 4,
     * gridSize is 24 and the frame starts 15 pixels left of x. Each slot occupies 50 chars of the
     * level's pattern string. The clip is reset to the full screen before returning.
     */
    private static void drawPreview(Graphics g, int x, int y, int cellSize, int levelIndex, int slot) {
        final int cellWidth = cellSize + 1;
        final int patternRow = BoardState.patternCount * 3;
        final int gridSize = 6 * (cellSize + 1);
        final int offset = slot * 50;
        final String entries = BoardState.patterns[levelIndex];
        int cursorShift = 0;
        int bubbleShift = 0;
        final int left = x - (gridSize >> 1) - 2 - 1;
        final int right = x + (gridSize >> 1) - 2 + 1;
        final int bigSize = (cellSize << 1) + 1;
        final int midY = y + (gridSize >> 1);

        // A coloured frame one pixel wider on each side is filled first, then a black field inside
        // it, so the frame shows as a border. y then moves down one pixel so the cells start
        // inside that border.
        g.setColor(15865875);
        g.fillRect(left, y, gridSize + 1 + 2, gridSize + 1 + 1);
        y++;
        g.setColor(0);
        g.fillRect(left + 1, y, gridSize + 1, gridSize);

        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        // cell of the large (2x2) tile in this preview, or -1
        short markCell = (short) entries.charAt(offset + BoardState.markerIndex) != -1
                ? (short) entries.charAt(offset + BoardState.markerIndex + 1) : (short) -1;
        for (int e = 0; e < BoardState.patternCount; e++) {
            int pos = e * 3 + patternRow + offset;
            // Each pattern entry's cell set is three 16-bit chars joined from low to high into a
            // 48-bit mask, enough for 36 cells. The entries start patternCount*3 chars into the
            // slot.
            long bits = entries.charAt(pos) | (long) entries.charAt(pos + 1) << 16 | (long) entries.charAt(pos + 2) << 32;
            int fill = shadowColors[e];
            int edge = highlightColors[e];
            for (int cell = 0; cell < 36; cell++) {
                int cx = left + 1 + 1 + cell % 6 * cellWidth;
                int cy = y + cell / 6 * cellWidth;
                boolean covered = markCell != -1
                        && (cell == markCell + 1 || cell == markCell + 6 || cell == markCell + 6 + 1);
                // The marked cell is drawn as one 2x2 square of side 2*cellSize + 1, which bridges
                // the gap between cells. Its three neighbours to the right, below and diagonally
                // are skipped so they are not drawn again.
                if (cell == markCell && (bits & 1L << cell) != 0L) {
                    g.setColor(edge);
                    g.fillRect(cx, cy, bigSize, bigSize);
                    g.setColor(fill);
                    g.fillRect(cx + 2, cy, bigSize - 3, bigSize);
                    g.fillRect(cx, cy + 2, bigSize, bigSize - 3);
                } else if (!covered && (bits & 1L << cell) != 0L) {
                    // For small cells, the edge colour fills the whole square. Two fill-colour
                    // bars, each one pixel narrower on a different axis, then leave only the four
                    // corner pixels in the edge colour.
                    g.setColor(edge);
                    g.fillRect(cx, cy, cellSize, cellSize);
                    g.setColor(fill);
                    g.fillRect(cx + 1, cy, cellSize - 2, cellSize);
                    g.fillRect(cx, cy + 1, cellSize, cellSize - 2);
                }
            }
        }
        // Sprite 13 marks a solved slot, except on the selected slot while it is not being chosen.
        if (BoardState.isSolved(levelIndex, slot) && (Game.selecting || Game.selectedSlot != slot)) {
            SpriteSheet.draw(g, 13, x, y + (gridSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        // While a slot is being chosen, the selected preview gets side arrows and up/down bubbles.
        // Each of these sprites holds two frames side by side: the clip is half the sprite wide,
        // and a shift of half its width shows the other frame. The shift is taken only on calls
        // where blinkTicks has reached 1, so the frames alternate every other call.
        if (slot == Game.selectedSlot && Game.selecting) {
            if (blinkTicks == 1) {
                cursorShift = SpriteSheet.width(151) >> 1;
                bubbleShift = SpriteSheet.width(11) >> 1;
                blinkTicks = 0;
            } else {
                blinkTicks++;
            }
            int bottom = y + gridSize;
            g.setClip(left, midY - (SpriteSheet.height(151) >> 1), SpriteSheet.width(151) >> 1,
                    SpriteSheet.height(151));
            SpriteSheet.draw(g, 151, left - cursorShift, midY, Graphics.VCENTER | Graphics.LEFT);
            g.setClip(right - (SpriteSheet.width(150) >> 1), midY
                            - (SpriteSheet.height(150) >> 1) - 1,
                    SpriteSheet.width(150) >> 1, SpriteSheet.height(150));
            SpriteSheet.draw(g, 150, right + cursorShift, midY, Graphics.VCENTER | Graphics.RIGHT);
            // The upper bubble appears only for an unlocked level other than the last one, and the
            // lower bubble for any level except 0.
            if (BoardState.isUnlocked(levelIndex) && levelIndex != BoardState.lastLevel) {
                g.setClip(x - (SpriteSheet.width(11) >> 2) - 1, y,
                        SpriteSheet.width(11) >> 1, SpriteSheet.height(11));
                SpriteSheet.draw(g, 11, x + (SpriteSheet.width(11) >> 2) - bubbleShift - 1, y, Graphics.TOP | Graphics.HCENTER);
            }
            if (levelIndex != 0) {
                g.setClip(x - (SpriteSheet.width(10) >> 2) - 1, bottom - SpriteSheet.height(10),
                        SpriteSheet.width(10) >> 1, SpriteSheet.height(10));
                SpriteSheet.draw(g, 10, x + (SpriteSheet.width(10) >> 2) - bubbleShift - 1,
                        bottom - SpriteSheet.height(10), Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    /**
     * Draws the mode-specific header lists and previews, the floating texts, and the progress bar
     * with its animated head. In mode 2 each slot gets a preview on footerY, 30 pixels apart; the
     * selected one is drawn at cellSize 3 and the rest at 1.
     */
    private static void drawHud(Graphics g) {
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        if (Game.mode == 2) {
            drawSpriteList(g, titles[titleIndex]);
            drawSpriteList(g,
                    "");
            for (int place = 0; place < BoardState.slotCount; place++) {
                // Slots are rotated so that, when there are five, the selected one lands in the
                // middle place. With selectedSlot 0, place 0 shows slot 3 and place 2 shows slot 0
                // at x 90.
                int pos = (place + Game.selectedSlot + 3) % BoardState.slotCount;
                if (Game.selectedSlot == pos) {
                    drawPreview(g, 30 + 30 * place, footerY, 3, Game.level, pos);
                } else {
                    drawPreview(g, 30 + 30 * place, footerY, 1, Game.level, pos);
                }
            }
        } else if (Game.mode == 4) {
            // In mode 4 the header text changes every ten stages and cycles through four texts.
            int stage = getStage() / 10 % 4;
            drawSpriteList(g, hudTexts[stage]);
            drawSpriteList(g,
                    "");
        } else {
            drawSpriteList(g, hudTexts[titleIndex]);
            drawSpriteList(g,
                    "");
            drawLives(g);
        }
        if (floatTimers[0] != -1) {
            drawFloatingTexts(g);
        }
        if (Game.showLevelInfo
                || Game.mode == 4
                || Game.showLevelInfo
                || Game.mode == 1 || Game.mode == 3 || Game.state == 10) {
            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
            if (Game.showLevelInfo || Game.level > 0) {
                int progress;
                // Mode 4 measures the current lap, where lap n lasts 200 + 10n ticks. With
                // elapsedTime 250 the loop stops at stage 2, time 430, so lapStart is 210, stage
                // becomes 1, lapDuration is 210 and progress is 40*100/210 = 19.
                if (Game.mode == 4) {
                    int time = 0;
                    int stage = 0;
                    while (time <= elapsedTime) {
                        stage++;
                        time += 200 + stage * 10;
                    }
                    int lapStart = time - (200 + stage * 10);
                    stage--;
                    int lapDuration = 200 + stage * 10;
                    int lapTime = elapsedTime - lapStart;
                    progress = lapTime * 100 / lapDuration;
                } else {
                    // Other modes show BoardState.progress as a percentage of progressMax, which
                    // must be nonzero here.
                    progress = BoardState.progress * 100 / BoardState.progressMax;
                }
                // Clamped so the bar never exceeds its 124 pixel track.
                if (progress > 100) {
                    progress = 100;
                }
                g.setColor(paletteColors[barSegment]);
                // The bar starts at x 31. Progress 50 gives width 62: a fill 61 wide plus a 3
                // pixel line at x 92 that rounds the bar's right end.
                int barWidth = 124 * progress / 100;
                g.fillRect(31, 194, barWidth - 1, 5);
                g.drawLine(31 + barWidth - 1, 195, 31 + barWidth - 1, 197);
            }
            // Sprite 20 stacks 15 pixel frames, and the 16x15 clip at (15,189) shows frame
            // barSegment. barSegment steps back on even Game.frame values, so each frame shows for
            // two ticks, and after 0 it wraps to 7.
            int frameY = barSegment * 15;
            g.clipRect(15, 189, 16, 15);
            SpriteSheet.draw(g, 20, 15, 189 - frameY, Graphics.TOP | Graphics.LEFT);
            if (Game.frame % 2 == 0) {
                barSegment--;
            }
            if (barSegment < 0) {
                barSegment = 7;
            }
        }
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    /**
     * Clears the screen to black. Unless all columns slide or a slot is being chosen, it then
     * draws the guide for BoardState.guideColumn, or for guideRow when the column is -1. State 9
     * shows a solid strip; state 5 and menu states 1 and 3 show animated arrows. A nonzero
     * columnSpan or rowSpan means the line passes through the large tile, so the guide covers two
     * lines.
     */
    private static void drawBackground(Graphics g) {
        final int viewW = SpriteSheet.screenWidth;
        final int viewH = SpriteSheet.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, viewW, viewH);

        if (!BoardState.allColumnsSliding && !Game.selecting) {
            int column = BoardState.guideColumn;
            int row = BoardState.guideRow;
            if (Game.state == 9) {
                g.setColor(8323072);
                // The strip is 18 pixels wide, inset 4 from a 26 pixel column. When the span is
                // nonzero it is 44 pixels wide and starts at the large tile's column, covering
                // both of that tile's columns less the same insets.
                if (column > -1) {
                    if (BoardState.columnSpan(column, BoardState.layers) != 0) {
                        g.fillRect(boardX + BoardState.largeTileCell % 6 * 26 + 4, boardY, 44, 156);
                    } else {
                        g.fillRect(boardX + column * 26 + 4, boardY, 18, 156);
                    }
                } else {
                    if (BoardState.rowSpan(row, BoardState.layers) != 0) {
                        g.fillRect(boardX, boardY + BoardState.largeTileCell / 6 * 26 + 4, 156, 44);
                    } else {
                        g.fillRect(boardX, boardY + row * 26 + 4, 156, 18);
                    }
                }
            } else if (Game.state == 5 || GameMenu.state == 1
                    || GameMenu.state == 3) {
                if (BoardState.hideSlideGuides) {
                    return;
                }
                if (column > -1) {
                    // Mode 2 fixes the pulse at 3. Otherwise |3 - |p % 6|| makes a triangle wave:
                    // p values 0 to 5 give 3, 2, 1, 0, 1, 2.
                    pulseStep = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(BoardState.columnPulse % 6));
                    int y1 = SpriteSheet.height(126) - 16 - 16 * pulseStep;
                    int y2 = 35 * pulseStep;
                    int y3 = SpriteSheet.height(122) - 35 - y2;
                    int span = BoardState.columnSpan(column, BoardState.layers);
                    // Seven arrow slots, r = -1 to 5, sit 18 pixels into each row and move with
                    // slideOffsetY, so the slot entering from above is already drawn during a
                    // slide. Each arrow shows a 22x16 window of sprite 126 chosen by y1. A nonzero
                    // span adds a second column of arrows from sprite 127, placed span columns
                    // further right.
                    for (int r = -1; r < 6; r++) {
                        int ax = boardX + column * 26 + 2;
                        int ay = boardY + r * 26 + 18 + BoardState.slideOffsetY;
                        if (span == 0) {
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax, ay, 22, 16);
                            SpriteSheet.draw(g, 126, ax, ay - y1, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax, ay, 22, 16);
                            SpriteSheet.draw(g, 126, ax, ay - y1, Graphics.TOP | Graphics.LEFT);
                            int ax2 = boardX + (column + span) * 26 + 2;
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax2, ay, 22, 16);
                            SpriteSheet.draw(g, 127, ax2, ay - y1, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // Four corner pieces, 22x35 windows of sprites 121 to 124, frame the large
                    // tile's top and bottom edges and move with the slide. y3 is counted from the
                    // far end of the frame strip relative to y2, so the top and bottom pieces step
                    // through their frames in opposite order.
                    if (span != 0) {
                        int px = boardX + BoardState.largeTileCell % 6 * 26;
                        int py = boardY + BoardState.largeTileCell / 6 * 26;
                        int leftX = px + 2;
                        int topY = py - 8 + BoardState.slideOffsetY;
                        int rightX = px + 52 - 2;
                        int bottomY = py + 2 + 26 + BoardState.slideOffsetY;
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(leftX, topY, 22, 35);
                        SpriteSheet.draw(g, 122, leftX, topY - y2, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(leftX, bottomY, 22, 35);
                        SpriteSheet.draw(g, 121, leftX, bottomY - y3 - 2, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(rightX - 22, topY, 22, 35);
                        SpriteSheet.draw(g, 124, rightX, topY - y2, Graphics.TOP | Graphics.RIGHT);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(rightX - 22, bottomY, 22, 35);
                        SpriteSheet.draw(g, 123, rightX, bottomY - y3 - 2, Graphics.TOP | Graphics.RIGHT);
                    }
                } else if (row > -1) {
                    // Row guides mirror the column case: 16x22 arrows sit between columns and move
                    // with slideOffsetX. frameB is counted from the far end of sprite 114's strip,
                    // so the two arrow sets step through their frames in opposite order.
                    pulseStep = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(BoardState.rowPulse % 6));
                    int frameA = 22 * pulseStep;
                    int frameB = SpriteSheet.height(114) - 22 - frameA;
                    int span = BoardState.rowSpan(row, BoardState.layers);
                    for (int c = -1; c < 6; c++) {
                        int ax = boardX + c * 26 + 18 + BoardState.slideOffsetX;
                        int ay = boardY + row * 26 + 2;
                        if (span == 0) {
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax, ay, 16, 22);
                            SpriteSheet.draw(g, 114, ax, ay - frameB, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax, ay, 16, 22);
                            SpriteSheet.draw(g, 114, ax, ay - frameB, Graphics.TOP | Graphics.LEFT);
                            int ay2 = boardY + (row + span) * 26 + 2;
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax, ay2, 16, 22);
                            SpriteSheet.draw(g, 115, ax, ay2 - frameA, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // For rows, the large-tile side pieces are 35x22 windows of sprites 70 to 73,
                    // placed 8 pixels outside the tile's left and right edges.
                    if (span != 0) {
                        int px = boardX + BoardState.largeTileCell % 6 * 26;
                        int py = boardY + BoardState.largeTileCell / 6 * 26;
                        int leftX = px - 8 + BoardState.slideOffsetX;
                        int topY = py + 2;
                        int rightX = px + 52 + BoardState.slideOffsetX + 8;
                        int bottomY = py + 26 + 2;
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(leftX, topY, 35, 22);
                        SpriteSheet.draw(g, 70, leftX, topY - frameB, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(leftX, bottomY, 35, 22);
                        SpriteSheet.draw(g, 71, leftX, bottomY - frameA, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(rightX - 35, topY, 35, 22);
                        SpriteSheet.draw(g, 72, rightX, topY - frameB, Graphics.TOP | Graphics.RIGHT);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(rightX - 35, bottomY, 35, 22);
                        SpriteSheet.draw(g, 73, rightX, bottomY - frameA, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        }
    }

    /**
     * Draws the spark records of markerSparks around a cell's centre (13,13), lifting them by
     * shakeY for shaking cells. The cell index is used only for that shake test, which is why wrap
     * copies can pass the index of the opposite edge.
     */
    private static void drawMarkers(Graphics g, int cell, int x, int y) {
        if (BoardState.hasFlag(1L << cell, BoardState.shakeLayer, BoardState.layers)) {
            y -= shakeY;
        }
        // entries of five ints: x offset, y offset, ..., frame
        for (int i = 0; i < 40; i += 5) {
            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
            // Each frame of sprite 37 is 7 pixels wide and shows for three counter values; a
            // counter of 7 gives frame 2, an offset of 14.
            int frameX = markerSparks[i + 4] / 3 * 7;
            int mx = x + 13 + markerSparks[i + 0];
            int my = y + 13 + markerSparks[i + 1];
            g.clipRect(mx, my, 7, 7);
            SpriteSheet.draw(g, 37, mx - frameX, my, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    /**
     * Draws every cell that holds a tile or a ghost flag at its slide-adjusted position, and draws
     * wrap copies of cells sliding off an edge at the opposite side. It also updates the bounce
     * flags and cellSlide of moving cells. The clip is set to the board so copies outside it are
     * cut off, and it is reset to the whole canvas at the end.
     */
    private static void drawTiles(Graphics g, int x, int y) {
        g.setClip(x, y, boardSize, boardSize);
        boolean moving = false;

        for (int pos = 0; pos < 36; pos++) {
            long cellBit = 1L << pos;
            // True when the cell is part of the held (large) tile, which drawTileAt then draws as
            // one 52 pixel sprite.
            boolean inLargeTile = (BoardState.layers[BoardState.heldLayer] & cellBit) != 0L;

            if (BoardState.tileAt(cellBit, BoardState.layers) != -1
                    || BoardState.hasFlag(cellBit, BoardState.ghostLayer, BoardState.layers)) {
                int col = pos % 6;
                int row = pos / 6;
                int dx = 0;
                int dy = 0;
                moving = false;
                int cellY = y + row * 26;
                int cellX = x + col * 26;

                if (BoardState.allColumnsSliding || BoardState.firstSlideColumn == col
                        || BoardState.secondSlideColumn == col) {
                    dy = BoardState.slideOffsetY;
                    // When all columns slide, even columns move opposite to odd ones.
                    if (BoardState.allColumnsSliding && col % 2 == 0) {
                        dy = -dy;
                    }
                    // A tile moving down lags upward: cellSlide is pushed down by 1 per frame to
                    // -4, and the down and active flags are set so updateSlide can later spring it
                    // back. Moving up mirrors this toward +4.
                    if (dy > 0) {
                        cellSlide[pos]--;
                        if (cellSlide[pos] < -4) {
                            cellSlide[pos] = -4;
                        }
                        BoardState.layers[BoardState.slideDownLayer] |= cellBit;
                        BoardState.layers[BoardState.slideActiveLayer] |= cellBit;
                        moving = true;
                    } else if (dy < 0) {
                        cellSlide[pos]++;
                        if (cellSlide[pos] > 4) {
                            cellSlide[pos] = 4;
                        }
                        BoardState.layers[BoardState.slideUpLayer] |= cellBit;
                        BoardState.layers[BoardState.slideActiveLayer] |= cellBit;
                        moving = true;
                    }
                    // A row-5 cell moving up shows the row-0 tile of its column (pos - 30)
                    // entering below it. If this cell is directly under largeTileCell, both
                    // wrapped cells are drawn separately as small tiles.
                    if (row == 5 && dy < 0) {
                        int wrapped = pos - 30;
                        if (pos - 6 == BoardState.largeTileCell) {
                            drawTileBase(g, wrapped, cellX, dy + cellY + 26, -1, false);
                            drawTileBase(g, wrapped + 1, cellX + 26, dy + cellY + 26, -1, false);
                        } else {
                            drawTileBase(g, wrapped, cellX, dy + cellY + 26, -1, inLargeTile);
                        }
                    } else if (row == 0 && dy > 0) {
                        int wrapped = pos + 30;
                        if (pos == BoardState.largeTileCell) {
                            drawTileBase(g, wrapped, cellX, y - 26 + dy, -1, false);
                            drawTileBase(g, wrapped + 1, cellX + 26, y - 26 + dy, -1, false);
                        } else {
                            drawTileBase(g, wrapped, cellX, y - 26 + dy, -1, inLargeTile);
                        }
                    }
                }
                // Row slides set dx independently, so a cell in both a sliding row and a sliding
                // column gets both offsets. Bounce flags for horizontal motion use the left and
                // right layers.
                if (BoardState.firstSlideRow == row
                        || BoardState.secondSlideRow == row) {
                    dx = BoardState.slideOffsetX;
                    if (BoardState.slideOffsetX > 0) {
                        cellSlide[pos]--;
                        if (cellSlide[pos] < -4) {
                            cellSlide[pos] = -4;
                        }
                        BoardState.layers[BoardState.slideRightLayer] |= cellBit;
                        BoardState.layers[BoardState.slideActiveLayer] |= cellBit;
                        moving = true;
                    } else if (BoardState.slideOffsetX < 0) {
                        cellSlide[pos]++;
                        if (cellSlide[pos] > 4) {
                            cellSlide[pos] = 4;
                        }
                        BoardState.layers[BoardState.slideLeftLayer] |= cellBit;
                        BoardState.layers[BoardState.slideActiveLayer] |= cellBit;
                        moving = true;
                    }
                    // A column-5 cell moving left shows column 0 of its row (pos - 5) one cell to
                    // its right, and the column-0 case draws column 5 (pos + 5) one cell to the
                    // left. When the large tile is involved, the cell below is drawn as well.
                    if (col == 5 && BoardState.slideOffsetX < 0) {
                        if (pos - 1 == BoardState.largeTileCell) {
                            drawTileBase(g, pos - 5, dx + cellX + 26, cellY, -1, false);
                            drawTileBase(g, pos - 5 + 6, dx + cellX + 26, dy + cellY + 26, -1, false);
                        } else {
                            drawTileBase(g, pos - 5, dx + cellX + 26, cellY, -1, inLargeTile);
                        }
                    } else if (col == 0 && BoardState.slideOffsetX > 0) {
                        if (pos == BoardState.largeTileCell) {
                            drawTileBase(g, pos + 6 - 1, x - 26 + dx, cellY, -1, false);
                            drawTileBase(g, pos + 6 - 1 + 6, x - 26 + dx, cellY + 26, -1, false);
                        } else {
                            drawTileBase(g, pos + 6 - 1, x - 26 + dx, cellY, -1, inLargeTile);
                        }
                    }
                }
                // The tile sprite is drawn at the slid position while its overlay goes at the
                // bounced one. cellSlide is added vertically when the cell has a vertical bounce
                // flag, and horizontally otherwise.
                int drawY = dy + cellY;
                int drawX = dx + cellX;
                int slideX = drawX;
                int slideY = drawY;
                updateSlide(pos, moving);
                if ((BoardState.layers[BoardState.slideDownLayer] & cellBit) == 0L
                        && (BoardState.layers[BoardState.slideUpLayer] & cellBit) == 0L) {
                    slideX += cellSlide[pos];
                } else {
                    slideY += cellSlide[pos];
                }
                drawTileAt(g, pos, drawX, drawY, -1, inLargeTile, slideX, slideY);
            }
        }
        g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);
    }

    /**
     * Steps one cell's bounce spring. The offset moves back by 2 per frame while the active flag
     * is set, and by 1 after that. Trace after a downward move leaves cellSlide at -4: -2, then 0,
     * then 2, where it is clamped, the direction flips to up and the active flag clears; then 1,
     * then 0, where the flag is dropped. The tile overshoots once and settles. While moving is
     * true, the offset is not stepped.
     */
    private static void updateSlide(int pos, boolean moving) {
        long cellBit = 1L << pos;
        int addSlideDelta = 2;

        if ((BoardState.layers[BoardState.slideActiveLayer] & cellBit) == 0L)
            addSlideDelta = 1;

        // springs back and bounces once to the other side before settling
        if ((BoardState.layers[BoardState.slideDownLayer] & cellBit) != 0L) {
            if (!moving)
                cellSlide[pos] += addSlideDelta;

            // Settling needs the active flag cleared, so while it is set the offset passes 0 and
            // overshoots to the clamp at +2 instead.
            if (cellSlide[pos] >= 0
                    && (BoardState.layers[BoardState.slideActiveLayer] & cellBit) == 0L) {
                cellSlide[pos] = 0;
                BoardState.layers[BoardState.slideDownLayer] &= ~cellBit;
            } else if (cellSlide[pos] >= 2) {
                cellSlide[pos] = 2;
                BoardState.layers[BoardState.slideUpLayer] |= cellBit;
                BoardState.layers[BoardState.slideDownLayer] &= ~cellBit;
                BoardState.layers[BoardState.slideActiveLayer] &= ~cellBit;
            }
        } else if ((BoardState.layers[BoardState.slideUpLayer] & cellBit) != 0L) {
            if (!moving)
                cellSlide[pos] -= addSlideDelta;

            if (cellSlide[pos] <= 0
                    && (BoardState.layers[BoardState.slideActiveLayer] & cellBit) == 0L) {
                cellSlide[pos] = 0;
                BoardState.layers[BoardState.slideUpLayer] &= ~cellBit;
            } else if (cellSlide[pos] <= -2) {
                cellSlide[pos] = -2;
                BoardState.layers[BoardState.slideDownLayer] |= cellBit;
                BoardState.layers[BoardState.slideUpLayer] &= ~cellBit;
                BoardState.layers[BoardState.slideActiveLayer] &= ~cellBit;
            }
        } else if ((BoardState.layers[BoardState.slideRightLayer] & cellBit) != 0L) {
            if (!moving)
                cellSlide[pos] += addSlideDelta;

            if (cellSlide[pos] >= 0
                    && (BoardState.layers[BoardState.slideActiveLayer] & cellBit) == 0L) {
                cellSlide[pos] = 0;
                BoardState.layers[BoardState.slideRightLayer] &= ~cellBit;
            } else if (cellSlide[pos] >= 2) {
                cellSlide[pos] = 2;
                BoardState.layers[BoardState.slideLeftLayer] |= cellBit;
                BoardState.layers[BoardState.slideRightLayer] &= ~cellBit;
                BoardState.layers[BoardState.slideActiveLayer] &= ~cellBit;
            }
        } else if ((BoardState.layers[BoardState.slideLeftLayer] & cellBit) != 0L) {
            if (!moving)
                cellSlide[pos] -= addSlideDelta;

            if (cellSlide[pos] <= 0
                    && (BoardState.layers[BoardState.slideActiveLayer] & cellBit) == 0L) {
                cellSlide[pos] = 0;
                BoardState.layers[BoardState.slideLeftLayer] &= ~cellBit;
            } else if (cellSlide[pos] <= -2) {
                cellSlide[pos] = -2;
                BoardState.layers[BoardState.slideRightLayer] |= cellBit;
                BoardState.layers[BoardState.slideLeftLayer] &= ~cellBit;
                BoardState.layers[BoardState.slideActiveLayer] &= ~cellBit;
            }
        }
    }

    /**
     * Draws one life sprite per life, as a row centred on the canvas at y 181; if sprite 40 were
     * 10 pixels wide on a 176 pixel canvas, three lives would start at x 73. While flameFrame is
     * not -1, the last life is replaced by one frame of sprite 6, and flameFrame counts down on
     * each call.
     */
    private static void drawLives(Graphics g) {
        int livesWidth = SpriteSheet.width(40) * BoardState.lives;
        int lifeX = (SpriteSheet.canvasWidth - livesWidth) / 2;

        for (int j = 0; j < BoardState.lives; j++) {
            if (flameFrame != -1 && (flameFrame == -1 || j == BoardState.lives - 1)) {
                if (flameFrame != -1) {
                    char frameH;
                    // The frame's height and vertical offset come from a per-frame pair table.
                    // extraH centres a frame taller than the life sprite on the same row, and
                    // digitWidth centres it horizontally.
                    int extraH = (frameH = "".charAt(2 * flameFrame + 1)) - SpriteSheet.height(40);
                    char frameY = "".charAt(2 * flameFrame + 1);
                    char frameW = "".charAt(2 * flameFrame);
                    g.setClip(
                            lifeX - (digitWidth - SpriteSheet.width(40)) / 2,
                            181 - extraH / 2,
                            frameW,
                            frameH);
                    SpriteSheet.draw(g, 6,
                            lifeX - (digitWidth - SpriteSheet.width(40)) / 2,
                            181 - extraH / 2 - frameY, Graphics.TOP | Graphics.LEFT);
                    flameFrame--;
                }
            } else {
                SpriteSheet.draw(g, 40, lifeX, 181, Graphics.TOP | Graphics.LEFT);
            }
            lifeX += SpriteSheet.width(40);
        }
    }

    /**
     * Draws counter sprites for all 36 cells, or only for the given cell when it is not -1. Each
     * counter is drawn seven times at scattered points inside its cell, each through a window one
     * frame tall. The window moves down 4 pixels per counter state, and states 7 and above narrow
     * it by 1 or 2 pixels on each side.
     */
    private static void drawCounters(Graphics g, int only) {
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        int frameW = SpriteSheet.width(42);
        int frameH = SpriteSheet.height(42) / 8;
        int inset = 0;
        int end = 36;
        int counterCell = 0;

        if (only != -1) {
            counterCell = only;
            end = only + 1;
        }

        for (; counterCell < end; counterCell++) {
            if (BoardState.counterStates[counterCell] > -1) {
                int counterState;
                if ((counterState = BoardState.counterStates[counterCell]) < 0) {
                    return;
                }
                if (BoardState.counterSprites[counterCell] == -1) {
                    return;
                }
                int stateY = counterState * 4;
                char sprite = "".charAt(BoardState.counterSprites[counterCell]);
                inset = 0;
                if (BoardState.counterStates[counterCell] > 6) {
                    if (BoardState.counterStates[counterCell] == 7) {
                        inset = 1;
                    } else {
                        inset = 2;
                    }
                }
                int cx = boardX + counterCell % 6 * 26;
                int cy = boardY + counterCell / 6 * 26;
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 3 + inset, cy + stateY + frameH, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 3, cy, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 26 - 9 + inset, cy - 3 - frameH + stateY, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 26 - 9, cy - 3, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 13 + inset, cy + stateY, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 13, cy, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 14 + inset, cy + 17 + stateY + frameH, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 14, cy + 17, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 26 - 15 + inset, cy + 23 - frameH + stateY, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 26 - 15, cy + 23, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 7 + inset, cy + 26 - 7 + stateY, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 7, cy + 26 - 7, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + inset + 26 - 3, cy + 26 - 11 + stateY + frameH * 2, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 26 - 3, cy + 26 - 11, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);
    }

    /**
     * Draws a label frame over each cell whose labelFrames entry is not negative. The frame starts
     * 4 pixels left of the cell and is centred vertically on it, so a 30 pixel tall frame starts 2
     * pixels above the cell.
     */
    private static void drawTileLabels(Graphics g) {
        for (int labelCell = 0; labelCell < 36; labelCell++) {
            if (BoardState.labelFrames[labelCell] > -1) {
                int frame;
                if ((frame = BoardState.labelFrames[labelCell]) == -1) {
                    return;
                }
                if (BoardState.labelSprites[labelCell] == -1) {
                    return;
                }
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                char sprite = "".charAt(BoardState.labelSprites[labelCell]);
                char frameY = "".charAt(2 * frame + 1);
                char frameW = "".charAt(2 * frame);
                char frameH = "".charAt(2 * frame + 1);
                int lx = boardX + labelCell % 6 * 26 - 4;
                int ly = boardY + labelCell / 6 * 26 - (frameH - 26) / 2;
                g.clipRect(lx, ly, frameW, frameH);
                SpriteSheet.draw(g, sprite, lx, ly - frameY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);
    }

    /**
     * Draws a tile and its overlay at the same point, so wrap copies and refill tiles show no
     * bounce.
     */
    private static void drawTileBase(Graphics g, int cellPos, int x, int y, int forcedTile, boolean large) {
        drawTileAt(g, cellPos, x, y, forcedTile, large, x, y);
    }

    /**
     * Draws one cell's tile sprite at (x, y) and its overlay at (px, py), clipped to the board,
     * and returns at once for an empty cell. A forcedTile of 0 or more replaces the cell's tile
     * id. A large tile is drawn only from largeTileCell, as one 52 pixel sprite without animation,
     * so its other three cells draw nothing. Small tiles pick a 26 pixel frame from tileFrames,
     * mirrored past midRow; with maxRow 10, frame 7 shows frame 3 at offset 78.
     */
    private static void drawTileAt(Graphics g, int cellPos, int x, int y, int forcedTile, boolean large,
                                   int px, int py) {
        g.setClip(boardX, boardY, boardSize, boardSize);
        long cellBit;
        int tileId;
        if ((tileId = BoardState.tileAt(cellBit = 1L << cellPos, BoardState.layers)) == -1)
            return;
        int frameOffset = 0;
        int tileSpan;
        if (forcedTile < 0 && large) {
            tileSpan = 52;
        } else {
            tileSpan = 26;
        }

        if (!large) {
            int frame;
            if ((frame = BoardState.tileFrames[cellPos]) > midRow)
                frame = maxRow - frame;
            frameOffset = frame * tileSpan;
        }

        if (tileId >= 0) {
            if (forcedTile < 0 && large) {
                if (cellPos == BoardState.largeTileCell) {
                    g.clipRect(x, y, tileSpan, tileSpan);
                    SpriteSheet.draw(g, "".charAt(tileId), x, y, Graphics.TOP | Graphics.LEFT);
                    drawTileOverlay(g, px, py, tileId, cellBit, true);
                }
            } else {
                if (forcedTile >= 0)
                    tileId = forcedTile;
                g.clipRect(x, y, tileSpan, tileSpan);
                SpriteSheet.draw(g, "".charAt(tileId), x, y - frameOffset, Graphics.TOP | Graphics.LEFT);
                drawTileOverlay(g, px, py, tileId, cellBit, false);
            }
        }

        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    /**
     * Draws the piece on top of a tile, offset (7,13) into a small tile or (21,37) into a large
     * one. Marks show on unlocked cells in modes other than 2, and in mode 2 while no slot is
     * being chosen. A selected cell gets cursor sprite 103 with its mark 2 pixels inside; other
     * cells get backing sprite 141 and the mark. When no mark is shown, a sprite chosen by tile id
     * is drawn instead.
     */
    private static void drawTileOverlay(Graphics g, int x, int y, int tile, long cellBit, boolean large) {
        if (!large) {
            x += 7;
            y += 13;
        } else {
            x += 21;
            y += 37;
        }
        boolean showMark = Game.mode != 2 && (BoardState.layers[BoardState.lockedLayer] & cellBit) == 0L
                || Game.mode == 2 && !Game.selecting;
        if (showMark) {
            if ((BoardState.layers[BoardState.selectedLayer] & cellBit) != 0L) {
                int iconY = y - iconHalf;
                x -= 2;
                g.clipRect(x, iconY, SpriteSheet.width(103), iconHeight);
                int frame;
                // cursorFrame values 0 to 8 play frames 0 to 4 and back, so 6 shows frame 2.
                if ((frame = cursorFrame) > 4) {
                    frame = 8 - frame;
                }
                SpriteSheet.draw(g, 103, x, iconY - frame * iconHeight, Graphics.TOP | Graphics.LEFT);
                drawTileMark(g, x + 2, iconY + 2, cellBit);
                return;
            }
            SpriteSheet.draw(g, 141, x, y, Graphics.TOP | Graphics.LEFT);
            drawTileMark(g, x, y, cellBit);
            return;
        }
        SpriteSheet.draw(g, "".charAt(tile), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the mark frame that BoardState.markFrame gives, a row of sprite 152, 2 pixels inside
     * (px, py). Unless the cell is in the drop layer, the mark is nudged by slideStep toward the
     * first direction flag found, checked in the order left, right, up, down.
     */
    private static void drawTileMark(Graphics g, int px, int py, long cellBit) {
        int frame = BoardState.markFrame(cellBit);
        int frameY = tileHeight * frame;
        px += 2;
        py += 2;

        if ((BoardState.layers[BoardState.dropLayer] & cellBit) == 0L) {
            if ((BoardState.layers[BoardState.nudgeLeftLayer] & cellBit) != 0L)
                px -= slideStep;
            else if ((BoardState.layers[BoardState.nudgeRightLayer] & cellBit) != 0L)
                px += slideStep;
            else if ((BoardState.layers[BoardState.nudgeUpLayer] & cellBit) != 0L)
                py -= slideStep;
            else if ((BoardState.layers[BoardState.nudgeDownLayer] & cellBit) != 0L)
                py += slideStep;
        }
        g.clipRect(px, py, tileWidth, tileHeight);
        SpriteSheet.draw(g, 152, px, py - frameY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws backing sprite 141 and mark frame markIndex of sprite 152 at (x, y), then restores the
     * caller's clip. A positive minX hides everything left of it; the notices use this so icons do
     * not show left of the progress bar's end.
     */
    private static void drawSmallIcon(Graphics g, int x, int y, int markIndex, int minX) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (minX > 0) {
            g.clipRect(Math.max(minX, x), y,
                    SpriteSheet.width(141), SpriteSheet.height(141));
        } else {
            g.clipRect(x, y, SpriteSheet.width(141),
                    SpriteSheet.height(141));
        }

        SpriteSheet.draw(g, 141, x, y, Graphics.TOP | Graphics.LEFT);
        x += 2;
        y += 2;
        markIndex = markIndex * tileHeight;
        g.clipRect(Math.max(minX, x), y, tileWidth, tileHeight);
        SpriteSheet.draw(g, 152, x, y - markIndex, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Animates a trail of leaves along the outline of each started path. pathProgress is the step
     * of the trail's head, with three steps per outline edge at 13 pixel spacing. The trail fades
     * in over the first five steps and out after lastStep. For an outline of 10 ints (5 points),
     * lastStep is 12 and endStep is 16. At headStep 3, firstLeaf is 2 and three leaves are
     * counted; at headStep 14, lastLeaf drops to 2 and the head is held at 12.
     */
    private static void drawArrows(Graphics g) {
        int spriteSize;
        int half = (spriteSize = SpriteSheet.width(62)) >> 1;
        for (int i = 0; i < BoardState.pathCount; i++) {
            int headStep;
            if ((headStep = BoardState.pathProgress[i]) != -1) {
                int lastStep = (BoardState.pathLengths[i] / 2 - 1) * 3;
                int firstLeaf = 0;
                int lastLeaf = 4;
                int endStep = lastStep + 5 - 1;
                if (headStep <= 5) {
                    firstLeaf = 5 - headStep;
                } else if (headStep > lastStep) {
                    lastLeaf = endStep - headStep;
                }
                int leavesToShow = lastLeaf - firstLeaf + 1;
                if (headStep > lastStep) {
                    headStep = lastStep;
                }
                int step = headStep;
                int leafNum = headStep % 3;
                // three leaves per outline edge, walked backwards from the head
                while (step >= headStep - leavesToShow) {
                    // Each step maps to outline edge step / 3, whose start point sits at index
                    // 2*(step/3). leafNum, 0 to 2, places the leaf 0, 13 or 26 pixels along that
                    // edge toward the next point.
                    int pointIndex = step / 3 * 2;
                    int xPlus = 0;
                    int yPlus = 0;

                    if (endStep <= 0) {
                        return;
                    }

                    // Edges are axis-aligned. Equal x means a vertical edge, and falling y gives
                    // -13; otherwise the sign of the x change picks -13 or 13.
                    if (cellOutlines[i][pointIndex + 2] == cellOutlines[i][pointIndex]) {
                        if (cellOutlines[i][pointIndex + 1] > cellOutlines[i][pointIndex + 3]) {
                            yPlus = -13;
                        } else {
                            yPlus = 13;
                        }
                    } else if (cellOutlines[i][pointIndex] > cellOutlines[i][pointIndex + 2]) {
                        xPlus = -13;
                    } else {
                        xPlus = 13;
                    }

                    g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                    g.clipRect(
                            cellOutlines[i][pointIndex] - half + xPlus * leafNum,
                            cellOutlines[i][pointIndex + 1] - half + yPlus * leafNum,
                            spriteSize,
                            spriteSize);
                    char sprite = "".charAt(BoardState.pathSprites[i]);
                    int leafX = cellOutlines[i][pointIndex] - half + xPlus * leafNum;
                    int leafY = cellOutlines[i][pointIndex + 1] - half + yPlus * leafNum;
                    // Frames count down from lastLeaf, with each leaf drawn further back along the
                    // trail.
                    int frame = lastLeaf;
                    lastLeaf = frame - 1;
                    SpriteSheet.draw(g, sprite, leafX, leafY - frame * spriteSize, Graphics.TOP | Graphics.LEFT);
                    // leafNum wraps from 0 back to 2 as the walk crosses into the previous edge.
                    if (leafNum == 0) {
                        leafNum = 3;
                    }
                    step--;
                    leafNum--;
                }
            }
        }
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    /**
     * Builds, for every path, the clockwise outline that drawArrows follows, and marks the path
     * active with progress 0. First, each cell side not shared with another cell of the path
     * becomes an edge: top sides run left to right, right sides top to bottom, bottom sides right
     * to left and left sides bottom to top, so every edge starts where another ends. The edges are
     * then chained from the first one. A single cell gives edges at 0, 2, 4 and 6 for top, left,
     * bottom and right, with cursor 7.
     */
    static void computeCellOutlines() {
        for (int pathIndex = 0; pathIndex < BoardState.pathCount; pathIndex++) {
            int cursor = -1;

            BoardState.activePaths |= 1 << pathIndex;
            BoardState.pathProgress[pathIndex] = 0;

            // collect the outer edges of the path's cells as start/end points
            for (int cellPos = 0; cellPos < 36; cellPos++) {
                if ((BoardState.pathCells[pathIndex] & 1L << cellPos) != 0L) {
                    int px = cellPos % 6;
                    int py = cellPos / 6;
                    if (py == 0
                            || (BoardState.pathCells[pathIndex] & 1L << cellPos - 6) == 0L) {
                        edgeStarts[++cursor] = (boardX + px * 26);
                        edgeStarts[++cursor] = (boardY + py * 26);
                        edgeEnds[cursor - 1] = (boardX + px * 26 + 26);
                        edgeEnds[cursor] = (boardY + py * 26);
                    }
                    if (px == 0
                            || (BoardState.pathCells[pathIndex] & 1L << cellPos - 1) == 0L) {
                        edgeStarts[++cursor] = (boardX + px * 26);
                        edgeStarts[++cursor] = (boardY + py * 26 + 26);
                        edgeEnds[cursor - 1] = (boardX + px * 26);
                        edgeEnds[cursor] = (boardY + py * 26);
                    }
                    if (py == 5
                            || (BoardState.pathCells[pathIndex] & 1L << cellPos + 6) == 0L) {
                        edgeStarts[++cursor] = (boardX + px * 26 + 26);
                        edgeStarts[++cursor] = (boardY + py * 26 + 26);
                        edgeEnds[cursor - 1] = (boardX + px * 26);
                        edgeEnds[cursor] = (boardY + py * 26 + 26);
                    }
                    if (px == 5
                            || (BoardState.pathCells[pathIndex] & 1L << cellPos + 1) == 0L) {
                        edgeStarts[++cursor] = (boardX + px * 26 + 26);
                        edgeStarts[++cursor] = (boardY + py * 26);
                        edgeEnds[cursor - 1] = (boardX + px * 26 + 26);
                        edgeEnds[cursor] = (boardY + py * 26 + 26);
                    }
                }
            }

            // chain the edges into one outline
            int outlineLen = 0;
            cellOutlines[pathIndex][outlineLen++] = edgeStarts[0];
            cellOutlines[pathIndex][outlineLen++] = edgeStarts[1];
            cellOutlines[pathIndex][outlineLen++] = edgeEnds[0];
            cellOutlines[pathIndex][outlineLen++] = edgeEnds[1];
            int i;
            // Visits each point appended so far, at indices 2, 4 and so on, and appends the end of
            // any edge other than edge 0 that starts there. For one cell this yields top-left,
            // top-right, bottom-right, bottom-left, top-left. The loop stops at cursor + 3, two
            // past the edge ints, which is the ten-int length stored for that closed outline.
            for (i = 2; i != cursor + 3; i += 2) {
                for (int e = 2; e < cursor; e += 2) {
                    if (cellOutlines[pathIndex][i] == edgeStarts[e] && cellOutlines[pathIndex][i + 1] == edgeStarts[e + 1]) {
                        cellOutlines[pathIndex][outlineLen++] = edgeEnds[e];
                        cellOutlines[pathIndex][outlineLen++] = edgeEnds[e + 1];
                    }
                }
            }
            if (i > maxPathLen) {
                maxPathLen = i;
            }
            BoardState.pathLengths[pathIndex] = i;
        }
    }

    /**
     * Draws a bevelled ring at each effect cell whose ringMask bit is set. Its bounding box starts
     * at the cell's top-left corner, so growth extends right and down. The first such ring uses
     * firstRingGrowth and the second uses secondRingGrowth; when firstRingGrowth is -1, all rings
     * use the second. The caller's clip is restored after each ring.
     */
    private static void drawRings(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        int effects = BoardState.effectCount(BoardState.layers);
        int effectCell = -1;
        int ringNo = 0;
        for (int i = 0; i < effects; i++) {
            int ringSize = 26;
            effectCell = Util.nextSetBit(BoardState.layers[BoardState.effectLayer], effectCell + 1);
            if (effectCell == -1)
                return;
            int ringY = boardY + effectCell / 6 * 26;
            int ringX = boardX + effectCell % 6 * 26;
            if ((BoardState.ringMask & 1L << effectCell) != 0L) {
                ringNo++;
                if (ringNo == 2 || BoardState.firstRingGrowth == -1) {
                    ringSize = 26 + BoardState.secondRingGrowth;
                } else if (ringNo == 1) {
                    ringSize = 26 + BoardState.firstRingGrowth;
                }

                // The border is at least 4 pixels and grows only from ringSize 130, where ringSize
                // / 26 reaches 5.
                int borderThickness = Math.max(ringSize / 26, 4);

                g.setColor(0x7f7f7f);
                g.drawArc(ringX, ringY, ringSize, ringSize, 0, 360);
                // Concentric light circles form the band. Two darker arcs, starting near 0 and
                // near 190 degrees, shade it, and grey circles outline both of its edges.
                for (int i2 = 1; i2 <= borderThickness; i2++) {
                    g.setColor(0xf2f2f2);
                    g.drawArc(ringX + i2, ringY + i2, ringSize - i2 * 2,
                            ringSize - i2 * 2, 0, 360);
                }
                for (int i2 = 1; i2 <= borderThickness; i2++) {
                    g.setColor(0xadadad);
                    g.drawArc(ringX + i2, ringY + i2, ringSize - i2 * 2,
                            ringSize - i2 * 2, borderThickness - i2,
                            90 + borderThickness - i2 * 3);
                }
                for (int i2 = 1; i2 <= borderThickness; i2++) {
                    g.setColor(0xbababa);
                    g.drawArc(ringX + i2, ringY + i2, ringSize - i2 * 2,
                            ringSize - i2 * 2, 190 + borderThickness - i2, 70
                            + borderThickness - i2 * 4);
                }
                g.setColor(0x7f7f7f);
                g.drawArc(ringX + borderThickness + 1, ringY + borderThickness + 1,
                        ringSize - borderThickness * 2, ringSize
                        - borderThickness * 2, 0, 360);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    /**
     * For each effect cell, draws overlay sprite 128 unless the cell has a ring, and runs one
     * spark per cell. An existing spark advances one frame per call through frames 0 to 4 and
     * frees its slot at 5. A cell without a spark starts one in the first free slot when
     * Util.nextInt(7) returns 1, with offsets read from a table of x,y pairs at a random even
     * index.
     */
    private static void drawEffectTiles(Graphics g) {
        int effects;
        if ((effects = BoardState.effectCount(BoardState.layers)) == 0) {
            return;
        }
        int effectCell = -1;
        for (int i = 0; i < effects; i++) {
            g.setClip(boardX, boardY, boardSize, boardSize);
            effectCell = Util.nextSetBit(BoardState.layers[BoardState.effectLayer], effectCell + 1);
            if (effectCell == -1) {
                return;
            }
            int effectY = boardY + effectCell / 6 * 26;
            int effectX = boardX + effectCell % 6 * 26;
            // In state 9 the overlay follows the slide, with the column checked before the row, as
            // for the markers in drawBoard.
            if (Game.state == 9) {
                if (BoardState.firstSlideColumn != effectCell % 6
                        && BoardState.secondSlideColumn != effectCell % 6) {
                    if (BoardState.firstSlideRow == effectCell / 6
                            || BoardState.secondSlideRow == effectCell / 6) {
                        effectX += BoardState.slideOffsetX;
                    }
                } else {
                    effectY += BoardState.slideOffsetY;
                }
            }

            if ((BoardState.ringMask & 1L << effectCell) == 0L) {
                g.clipRect(effectX, effectY, SpriteSheet.width(128), SpriteSheet.height(128));
                SpriteSheet.draw(g, 128, effectX, effectY, Graphics.TOP | Graphics.LEFT);
            }
            boolean found = false;
            int slot = -1;
            for (int sparkSlot = 0; sparkSlot < 30; sparkSlot++) {
                if (magnetCells[sparkSlot] != -1 && magnetCells[sparkSlot] == effectCell) {
                    found = true;
                    slot = sparkSlot;
                    break;
                }
            }

            if (found) {
                if (magnetFrame[slot] == 5) {
                    magnetCells[slot] = -1;
                } else {
                    drawSpark(g, effectX + magnetOffsetX[slot], effectY + magnetOffsetY[slot], magnetFrame[slot]);
                    magnetFrame[slot]++;
                }
            } else if (Util.nextInt(7) == 1) {
                for (int sparkSlot = 0; sparkSlot < 30; sparkSlot++) {
                    if (magnetCells[sparkSlot] == -1) {
                        magnetCells[sparkSlot] = effectCell;
                        magnetFrame[sparkSlot] = 0;
                        int pick = Util.nextInt("".length() / 2) * 2;
                        magnetOffsetX[sparkSlot] = "".charAt(pick);
                        magnetOffsetY[sparkSlot] = "".charAt(pick + 1);
                        break;
                    }
                }
            }
        }
        g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);
    }

    /**
     * Draws the falling animation: each tile moves down from its start by min(travelled, target)
     * pixels, with the large tile drawn as one piece and held cells skipped. fallOffset advances
     * by Game.fallSpeed per call, and allSettled stays true only if every tile has reached its
     * target. Cells in the shake layer use -Game.riseOffset instead, and new refill tiles come in
     * from above.
     */
    private static void drawGrid(Graphics g, int tick, int x, int y) {
        g.setClip(x, y, 156, 156);

        allSettled = true;
        // A fallSpeed of 0 restarts the drop: fallOffset returns to 0, and each cell with a fall
        // distance loses any leftover bounce.
        if (Game.fallSpeed == 0) {
            fallOffset = 0;
            for (int pos = 0; pos < 36; pos++) {
                if (BoardState.fallDistances[pos] != 0) {
                    long bit = 1L << pos;
                    cellSlide[pos] = 0;
                    BoardState.layers[BoardState.slideDownLayer] &= ~bit;
                    BoardState.layers[BoardState.slideUpLayer] &= ~bit;
                    BoardState.layers[BoardState.slideLeftLayer] &= ~bit;
                    BoardState.layers[BoardState.slideRightLayer] &= ~bit;
                    BoardState.layers[BoardState.slideActiveLayer] &= ~bit;
                }
            }
        }

        fallOffset += Game.fallSpeed;
        for (int pos = 0; pos < 36; pos++) {
            long bit;
            if (BoardState.tileAt(bit = 1L << pos, BoardState.layers) >= 0) {
                boolean isLarge = false;
                int tileCol = pos % 6;
                int px = x + tileCol * 26;
                if (BoardState.largeTileCell == pos) {
                    isLarge = true;
                } else if ((BoardState.layers[BoardState.heldLayer] & bit) != 0L) {
                    continue;
                }

                int target;
                int travelled;
                int tileY;
                // A non-negative fall distance counts rows below the tile's current row, so
                // distance 2 gives a target of 52 pixels.
                if (BoardState.fallDistances[pos] >= 0) {
                    if ((BoardState.layers[BoardState.shakeLayer] & 1L << pos) == 0L) {
                        target = BoardState.fallDistances[pos] * 26;
                        travelled = fallOffset;
                        tileY = y + pos / 6 * 26 + Math.min(travelled, target);
                    } else {
                        target = BoardState.fallDistances[pos] * 26;
                        travelled = -Game.riseOffset;
                        tileY = y + pos / 6 * 26 + Math.min(travelled, target);
                    }
                } else {
                    // negative entries pack the rows above the board (high 16 bits) and the fall distance
                    int rowsAbove = -BoardState.fallDistances[pos] >> 16;
                    int rows = -BoardState.fallDistances[pos] & 0xffff;
                    // Higher tiles start later. At tick 1 with rowsAbove 2 the delay is -37, so
                    // the tile waits until fallOffset passes 37, and the delay is 0 from tick 14.
                    // For an entry of -(2<<16 | 3), rowsAbove is 2 and rows is 3, so the tile
                    // starts 52 pixels above the board top and falls 78.
                    int delay = Math.min(20 * -rowsAbove + tick * 3, 0);
                    // In the refill column during a column refill, the travel is extended by
                    // refillCount rows and the start is moved up by the same amount.
                    if (BoardState.columnRefill && tileCol == BoardState.refillColumn) {
                        target = (rows + BoardState.refillCount) * 26;
                        travelled = fallOffset + delay;
                        tileY = y - 26 * rowsAbove + Math.min(travelled, target)
                                - BoardState.refillCount * 26;
                    } else if ((BoardState.layers[BoardState.shakeLayer] & BoardState.columnMask << pos % 6) == 0L) {
                        target = rows * 26;
                        travelled = fallOffset + delay;
                        tileY = y - 26 * rowsAbove + Math.min(fallOffset + delay, rows * 26);
                    } else {
                        target = rows * 26;
                        travelled = -Game.riseOffset - 20 * rowsAbove;
                        tileY = y - 26 * rowsAbove + Math.min(target, travelled);
                    }
                }
                if (travelled < target) {
                    allSettled = false;
                }

                // While a tile still falls, its bounce offset is pulled toward -4. Once it lands,
                // updateSlide springs it back, which produces the landing bounce.
                if (BoardState.fallDistances[pos] != 0 && target > travelled) {
                    cellSlide[pos]--;
                    if (cellSlide[pos] < -4)
                        cellSlide[pos] = -4;
                    BoardState.layers[BoardState.slideDownLayer] |= bit;
                    BoardState.layers[BoardState.slideActiveLayer] |= bit;
                } else {
                    updateSlide(pos, false);
                }
                int bounceY = tileY + cellSlide[pos];
                BoardState.hasFlag(1L << pos, BoardState.shakeLayer, BoardState.layers);
                drawTileAt(g, pos, px, tileY, -1, isLarge, px, bounceY);

                if (BoardState.hasFlag(bit, BoardState.effectLayer, BoardState.layers)) {
                    g.setClip(x, y, 156, 156);
                    g.clipRect(px, tileY, SpriteSheet.width(128), SpriteSheet.height(128));
                    SpriteSheet.draw(g, 128, px, tileY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Refill tiles for the refill column are drawn from refillTiles in reverse order, with
        // tile refillCount - 1 - r going to row r. Each starts refillCount - r + refillOffset rows
        // above the board, and all fall by fallOffset up to (refillOffset + refillCount) rows.
        if (!BoardState.columnRefill && BoardState.largeTileCell >= 0 && BoardState.refillColumn >= 0) {
            for (int refillRow = 0; refillRow < BoardState.refillCount; refillRow++) {
                int px = x + BoardState.refillColumn * 26;
                int rowsAbove = BoardState.refillCount - refillRow + BoardState.refillOffset;
                int total = BoardState.refillOffset + BoardState.refillCount;
                int refillY = y - 26 * rowsAbove + Math.min(fallOffset, total * 26);
                drawTileBase(g, 6 * refillRow + BoardState.refillColumn, px, refillY,
                        BoardState.refillTiles[BoardState.refillCount - refillRow - 1], false);
            }
        }
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    /**
     * Draws the level number and the score. Mode 2 shows level + 1 at (147,7) and stops. Modes
     * other than 4 show the level, at least 1, at (160,186) unless level info is up, with 4
     * subtracted in mode 3. The score is totalScore minus spentScore, right-aligned to x 155, so a
     * number 20 pixels wide starts at 135.
     */
    private static void drawScoreBar(Graphics g) {
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        if (Game.mode == 2) {
            DigitRenderer.drawNumber(g, Game.level + 1, 147, 7, 4);
            return;
        }
        if (Game.mode != 4 && !Game.showLevelInfo) {
            int levelNumber = Math.max(Game.level, 1);
            if (Game.mode != 3) {
                DigitRenderer.drawNumber(g, levelNumber, 160, 186, 4);
            } else {
                DigitRenderer.drawNumber(g, levelNumber - 4, 160, 186, 4);
            }
        }

        int score = BoardState.totalScore - BoardState.spentScore;
        DigitRenderer.drawNumber(g, score, 155 - DigitRenderer.numberWidth(score, 2), infoY, 2);
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    /**
     * Draws a non-negative number with TextRenderer, one character per digit, and returns its
     * total width. The recursion draws the higher digits first and places each digit after their
     * width: for 305 it draws 3 at x, 0 at x plus the width of 3, then 5. style, 0 to 3, picks
     * which 11-character block of the charset supplies the digits.
     */
    private static int drawNumber(Graphics g, int num, int x, int y, int font, int style) {
        int width = 0;
        if (num > 9) {
            width = drawNumber(g, num / 10, x + width, y, font, style);
        }

        char ch = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ["
                .charAt(num % 10 + style * (charsetLength / 4));
        TextRenderer.drawChar(g, ch, x + width, y, font);
        return width + TextRenderer.charWidth(ch, font);
    }

    /**
     * Animates score popups, except while level info shows or in states 3 and 10. A popup's timer
     * grows by 1 per frame and the popup rises 1 pixel per frame; at 20 its slot is freed after
     * this last draw. It appears only once isPopupReady allows it. From timer 14 it fades: 14
     * gives frame 0, 15 and 16 frame 1, 17 and 18 frame 2, and 19 and 20 frame 3.
     */
    private static void drawPopups(Graphics g) {
        if (!Game.showLevelInfo && Game.state != 3 && Game.state != 10) {
            for (int popup = 0; popup < BoardState.popupX.length; popup++) {
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                if (BoardState.popupTimers[popup] != -1) {
                    BoardState.popupTimers[popup]++;
                    int rise = BoardState.popupTimers[popup] * -1;

                    if (BoardState.popupTimers[popup] == 20) {
                        BoardState.popupTimers[popup] = -1;
                    }

                    if (!BoardState.popupVisible[popup] && BoardState.isPopupReady(popup)) {
                        BoardState.popupVisible[popup] = true;
                    }

                    if (BoardState.popupVisible[popup]) {
                        int fadeFrame = 0;
                        if (20 + rise <= 6) {
                            fadeFrame = 3 - (20 + rise) / 2;
                        }
                        // Values -2000 and -1000 pick whole-word sprites 60 and 142, which use 12
                        // pixel frames. Other values of 0 or less draw column 10 of the glyph
                        // sheet as a prefix, then the magnitude. Positive values draw the number
                        // alone. Numbers use the fade frame as their charset style.
                        if (BoardState.popupValues[popup] == -2000) {
                            int frameY = fadeFrame * 12;
                            g.clipRect(BoardState.popupX[popup],
                                    BoardState.popupY[popup] + rise,
                                    SpriteSheet.width(60), 12);
                            SpriteSheet.draw(g, 60,
                                    BoardState.popupX[popup], BoardState.popupY[popup]
                                            + rise - frameY, Graphics.TOP | Graphics.LEFT);
                        } else if (BoardState.popupValues[popup] == -1000) {
                            int frameY = fadeFrame * 12;
                            g.clipRect(BoardState.popupX[popup],
                                    BoardState.popupY[popup] + rise,
                                    SpriteSheet.width(142), 12);
                            SpriteSheet.draw(g, 142,
                                    BoardState.popupX[popup], BoardState.popupY[popup]
                                            + rise - frameY, Graphics.TOP | Graphics.LEFT);
                        } else if (BoardState.popupValues[popup] <= 0) {
                            g.clipRect(BoardState.popupX[popup] - 1,
                                    BoardState.popupY[popup] + rise, glyphW,
                                    lineHeight - -2);
                            SpriteSheet.draw(g, 19, BoardState.popupX[popup]
                                    - glyphW * 10, BoardState.popupY[popup]
                                    + rise - fadeFrame * lineHeight, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                            drawNumber(g, BoardState.popupValues[popup] * -1,
                                    BoardState.popupX[popup] + glyphW, BoardState.popupY[popup]
                                            + rise, 4, fadeFrame);
                        } else {
                            drawNumber(g, BoardState.popupValues[popup],
                                    BoardState.popupX[popup], BoardState.popupY[popup]
                                            + rise, 4, fadeFrame);
                        }
                    }
                }
            }
            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        }
    }

    /**
     * Advances and draws each live float record. Life drops by 1 and the frame counter rises by 1
     * per call, cycling sprite 6 through four frames. A record spawned with life L is therefore
     * drawn on L + 1 calls before it is cleared to -1.
     */
    private static void drawFloatingTexts(Graphics g) {
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        if (floatTimers[0] == -1) {
            return;
        }

        // entries of four ints: x, y, remaining life, frame counter
        for (int k = 0; k < floatTimers.length; k += 4) {
            if (floatTimers[k + 2] >= 0) {
                floatTimers[k + 2]--;
                floatTimers[k + 3]++;

                int scoreFlame = floatTimers[k + 3] % 4;

                char frameY = "".charAt(2 * scoreFlame + 1);
                char frameW = "".charAt(2 * scoreFlame);
                char frameH = "".charAt(2 * scoreFlame + 1);

                g.clipRect(floatTimers[k] - (digitWidth >> 1), floatTimers[k + 1], frameW, frameH);
                SpriteSheet.draw(g, 6, floatTimers[k] - (digitWidth >> 1),
                        floatTimers[k + 1] - frameY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(floatTimers[k] - (digitWidth >> 1), floatTimers[k + 1], frameW, frameH);
                SpriteSheet.draw(g, 6, floatTimers[k] - (digitWidth >> 1),
                        floatTimers[k + 1] - frameY, Graphics.TOP | Graphics.LEFT);
            } else {
                floatTimers[k + 0] = -1;
                floatTimers[k + 1] = -1;
                floatTimers[k + 2] = -1;
                floatTimers[k + 3] = -1;
            }
        }

        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    /**
     * Puts a float in the first record whose x is negative and starts it on a random frame from 0
     * to 3. When every record is taken, the request is dropped. Because a negative x means free,
     * px should be 0 or more.
     */
    static void spawnFloatingText(int px, int py, int lifeSpan) {
        int k = 0;
        while (floatTimers[k] >= 0) {
            k += 4;
            if (k >= floatTimers.length) {
                return;
            }
        }
        floatTimers[k + 0] = px;
        floatTimers[k + 1] = py;
        floatTimers[k + 2] = lifeSpan;
        floatTimers[k + 3] = Util.nextInt(4);
    }

    /**
     * Draws one 7 pixel frame of sprite 37. Frames 0 to 2 play columns 0, 1 and 2, and frames 3
     * and 4 play back through columns 1 and 0; frames past 4 draw nothing.
     */
    static void drawSpark(Graphics g, int x, int y, int frame) {
        int k;
        if (frame == 3) {
            k = 2;
        } else if (frame == 4) {
            k = 4;
        } else {
            if (frame > 4) {
                return;
            }
            k = 0;
        }

        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        g.clipRect(x, y, 7, 7);
        SpriteSheet.draw(g, 37, x - (frame - k) * 7, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    /**
     * Draws the centred level info panel with the title, body and optional hint and footer texts,
     * as rows in font 5 centred on the screen's x centre. Without a hint, the panel is tall enough
     * for two rows and the key icons; with one, it fits three rows plus the footer. With rowH 10,
     * a hint and a footer, panelH is 30 + 4 + 10 + 8 = 52 and panelY is 21 + 78 - 26 = 73.
     */
    private static void drawLevelInfo(Graphics g) {
        if (Game.infoTitleText >= 0) {
            int rowH = TextRenderer.fontHeight(5);
            int panelH;
            if (Game.infoHintText < 0) {
                panelH = 2 * rowH + 4 * SpriteSheet.height(132) + SpriteSheet.height(50);
            } else {
                panelH = 3 * rowH + 4;
                if (Game.infoFooterText >= 0) {
                    panelH += rowH;
                }
            }
            panelH += 8;
            int panelY = boardY + boardSize / 2 - panelH / 2;

            drawRoundPanel(g, boardX, panelY, boardSize, panelH, 13);

            // key icons, shifted to their pressed frame while the key is held
            if (Game.infoHintText < 0 && Game.state == 4) {
                // Each key sprite holds two frames side by side behind a half-width clip, and a
                // shift of about half its width selects the other frame. The icons sit around the
                // screen centre: the 0x10000 icon at the centre, 0x1000 two half-widths left,
                // 0x2000 one half-width right, 0x4000 two above and 0x8000 one below.
                int leftW = SpriteSheet.width(120) >> 1;
                int leftShift;
                if ((Game.keyState & 0x1000) != 0) {
                    leftShift = leftW;
                } else {
                    leftShift = 0;
                }
                int leftX = SpriteSheet.centerX - 2 * leftW;
                int leftY = SpriteSheet.centerY - leftW / 2;
                g.setClip(leftX, leftY, leftW, SpriteSheet.height(120));
                SpriteSheet.draw(g, 120, leftX - leftShift, leftY, Graphics.TOP | Graphics.LEFT);

                int rightW = SpriteSheet.width(119) >> 1;
                int rightShift;
                if ((Game.keyState & 0x2000) != 0) {
                    rightShift = 0;
                } else {
                    rightShift = rightW + 1;
                }
                int rightX = SpriteSheet.centerX + rightW;
                int rightY = SpriteSheet.centerY - rightW / 2;
                g.setClip(rightX, rightY, rightW, SpriteSheet.height(119));
                SpriteSheet.draw(g, 119, rightX - rightShift, rightY, Graphics.TOP | Graphics.LEFT);

                int downW = SpriteSheet.width(132) >> 1;
                int downX = SpriteSheet.centerX - downW / 2;
                int downY = SpriteSheet.centerY + downW;
                int downShift;
                if ((Game.keyState & 0x8000) != 0) {
                    downShift = downW + 1;
                } else {
                    downShift = 0;
                }
                g.setClip(downX, downY, downW, SpriteSheet.height(132));
                SpriteSheet.draw(g, 132, downX - downShift, downY, Graphics.TOP | Graphics.LEFT);

                int upW = SpriteSheet.width(131) >> 1;
                int upX = SpriteSheet.centerX - upW / 2;
                int upY = SpriteSheet.centerY - upW * 2;
                int upShift;
                if ((Game.keyState & 0x4000) != 0) {
                    upShift = upW + 1;
                } else {
                    upShift = 0;
                }
                g.setClip(upX, upY, upW, SpriteSheet.height(131));
                SpriteSheet.draw(g, 131, upX - upShift, upY, Graphics.TOP | Graphics.LEFT);

                int fireW = SpriteSheet.width(50) >> 1;
                int fireX = SpriteSheet.centerX - fireW / 2;
                int fireY = SpriteSheet.centerY - fireW / 2;
                int fireShift;
                if ((Game.keyState & 0x10000) != 0) {
                    fireShift = fireW;
                } else {
                    fireShift = 0;
                }
                g.setClip(fireX, fireY, fireW, SpriteSheet.height(50));
                SpriteSheet.draw(g, 50, fireX - fireShift, fireY, Graphics.TOP | Graphics.LEFT);
                panelY += 4;
            } else {
                // Without key icons, the three-row text block is centred on the board, and it
                // moves up half a row when a footer adds a fourth row.
                panelY = boardY + boardSize / 2 - 3 * rowH / 2;
                if (Game.infoFooterText >= 0) {
                    panelY -= rowH / 2;
                }
            }
            int textX = SpriteSheet.centerX;

            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
            DigitRenderer.drawText(g, Game.infoTitleText, textX, panelY, 5, 2);
            DigitRenderer.drawText(g, Game.infoBodyText, textX, panelY + rowH, 5, 2);
            if (Game.infoHintText >= 0) {
                DigitRenderer.drawText(g, Game.infoHintText, textX, panelY + 2 * rowH, 5, 2);
            }
            if (Game.infoFooterText >= 0) {
                DigitRenderer.drawText(g, Game.infoFooterText, textX, panelY + 3 * rowH, 5, 2);
            }
        }
    }

    /**
     * While hintPhase is 0 or more, rings every cell in Game.hintMask with 16 sprites placed on
     * the orbitOffsets circle. The radius factor 2*hintPhase + 13 starts at 13, half a cell, and
     * grows by 2 per phase. The frame is 4 - hintPhase/3, so phases 0 to 2 use frame 4 and phases
     * 12 to 14 use frame 0.
     */
    private static void drawHints(Graphics g) {
        if (BoardState.hintPhase >= 0) {
            int orbitSize;
            int orbitHalf = (orbitSize = SpriteSheet.width(62)) >> 1;
            int orbitFrameY = (4 - BoardState.hintPhase / 3) * orbitSize;
            int originX = boardX + 13;
            int originY = boardY + 13;
            for (int hintCell = 0; hintCell < 36; hintCell++) {
                if ((1L << hintCell & Game.hintMask) != 0L) {
                    int cellCX = originX + 26 * (hintCell % 6);
                    int cellCY = originY + 26 * (hintCell / 6);
                    // sprites orbit the cell centre on a radius growing with the phase
                    for (int index = 0; index < 32; index += 2) {
                        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                        int orbitX = cellCX + FixedMath.toInt(FixedMath.mul(orbitOffsets[index + 0],
                                1024 * ((BoardState.hintPhase << 1) + 13)));
                        int orbitY = cellCY + FixedMath.toInt(FixedMath.mul(orbitOffsets[index + 1],
                                1024 * ((BoardState.hintPhase << 1) + 13)));
                        g.clipRect(orbitX - orbitHalf, orbitY - orbitHalf, orbitSize, orbitSize);
                        SpriteSheet.draw(g, "".charAt((index >> 1) % 5), orbitX - orbitHalf,
                                orbitY - orbitHalf - orbitFrameY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        }
    }

    /**
     * Fills a black rounded rectangle and outlines it in white 2 pixels inside, within a clip set
     * to the panel, then restores the caller's clip. The outline is drawn 5 pixels smaller because
     * drawRoundRect covers one pixel more than its width and height.
     */
    private static void drawRoundPanel(Graphics g, int x, int y, int width, int height, int arc) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setClip(x, y, width, height);

        g.setColor(0x000000);
        g.fillRoundRect(x, y, width, height, arc, arc);
        g.setColor(0xffffff);
        g.drawRoundRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1,
                arc, arc);

        g.setClip(clipX, clipY, clipW, clipH);
    }

    static void loadImages() {
        try {
            // If creating the splash image fails, splashImage stays null and drawLoading centres
            // the bar alone.
            splashImage = Image.createImage("");
            Image.createImage("");
            Image.createImage("");
            Image.createImage("");
        } catch (Exception e) {
        }
    }

    static void releaseImages() {
        splashImage = null;
    }

    /**
     * Clears the canvas and draws the splash image with the loading bar under it. The bar is 80
     * percent of the canvas wide and 10 pixels tall, and it appears only once LoadProgress.percent
     * is above 0. With a 208 pixel canvas and a 100 pixel image, the image starts at y 44 and the
     * bar at 154, 10 pixels below the image.
     */
    static void drawLoading(Graphics g) {
        g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);

        g.setColor(0);
        g.fillRect(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);

        int h;
        int y;
        int barW = SpriteSheet.canvasWidth * 80 / 100;
        if (splashImage != null) {
            h = splashImage.getHeight() + 10 + 10;
            y = (SpriteSheet.canvasHeight - h) / 2;
            SpriteSheet.drawImage(g, splashImage, SpriteSheet.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += h - 10;
        } else {
            y = (SpriteSheet.canvasHeight - 10) / 2;
        }

        if (LoadProgress.percent > 0) {
            g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);

            g.setColor(0x888888);
            g.fillRoundRect((SpriteSheet.canvasWidth - barW) / 2, y, barW, 10, 3, 3);

            // The two halves run the same colours in opposite order and meet at the middle of the
            // track.
            GradientBar.fill(g, (SpriteSheet.canvasWidth - barW) / 2, y + 1, barW / 2,
                    7, 136, 136, 136, 238, 238, 238, false);
            GradientBar.fill(g, (SpriteSheet.canvasWidth - barW) / 2 + barW / 2, y + 1, barW / 2,
                    7, 238, 238, 238, 136, 136, 136, false);

            // The fill stops 1 pixel inside each end of the track and is clamped to the inner
            // width, so values past 100 percent do not overflow it.
            int fill = Math.min(LoadProgress.percent * (barW - 2) / 100, barW - 2);

            g.setColor(0xcc0000);
            g.fillRoundRect((SpriteSheet.canvasWidth - barW) / 2 + 1, y
                    + 1, fill, 8, 3, 3);
        }
    }

    /**
     * Returns the number of completed laps, where lap n lasts 200 + 10n ticks of elapsedTime: 0
     * for 0 to 209, 1 for 210 to 429, and 2 for 430 to 659.
     */
    static int getStage() {
        int time = 0;
        int stage = 0;
        while (time <= elapsedTime) {
            stage++;
            time += 200 + stage * 10;
        }
        stage--;
        return stage;
    }

    /**
     * Reveals the pause icon from the left in units pauseIconW wide, as many units as the stage
     * count modulo a string length plus one. When that count returns to 0 after a nonzero value,
     * with at least one stage done, completionFlag is raised.
     */
    private static void drawPauseIcon(Graphics g) {
        int visible;
        if ((visible = getStage() % ("".length() + 1)) == 0) {
            if (getStage() > 0 && lastPhase != 0) {
                completionFlag = true;
            } else {
                lastPhase = 0;
            }
        }
        lastPhase = visible;
        g.setClip(34, 181, pauseIconW * lastPhase, pauseIconH);
        SpriteSheet.draw(g, 12, 34, 181, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the notice entries stored in BoardState.notices and restores the caller's clip on
     * every exit. Field f of entry i in a group lies at i + (f - 1) * entrySize. With entrySize 2,
     * the header sits at 0, frames at 1 and 2, x at 3 and 4, y at 5 and 6, icon frames at 7 and 8,
     * kinds at 15 and 16, and the next header at 17. Drawing stops after noticeCount groups, at
     * the end of the array, or at a header of 0 or less.
     */
    private static void drawNotices(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int elapsed = BoardState.noticeTime - BoardState.noticeStart;
        int groupStart = 0;
        int group = 1;

        // notices are stored in groups: a size header followed by eight columns of that size
        if (BoardState.notices[0] > 0 && BoardState.noticeCount > 0) {
            short entrySize = BoardState.notices[0];
            for (int i = 1; i <= groupStart + entrySize + 1; i++) {
                if (i + 1 < BoardState.notices.length) {
                    // After the last entry of a group, the next header lies 8 * entrySize + 1 past
                    // the old one. i is set to that header and then incremented, so the new
                    // group's entries start right after it.
                    if (i == groupStart + entrySize + 1) {
                        group++;
                        if ((groupStart = i + entrySize * 8 - entrySize) + 1 >= BoardState.notices.length
                                || group > BoardState.noticeCount) {
                            g.setClip(clipX, clipY, clipW, clipH);
                            return;
                        }
                        if ((entrySize = BoardState.notices[groupStart]) <= 0 || group > BoardState.noticeCount) {
                            g.setClip(clipX, clipY, clipW, clipH);
                            return;
                        }
                        i = groupStart;
                    } else if (BoardState.notices[i + 1 * entrySize - entrySize] != -1) {
                        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                        short frame = BoardState.notices[i + 1 * entrySize - entrySize];
                        short kind = BoardState.notices[i + 8 * entrySize - entrySize];
                        short noticeX = BoardState.notices[i + 2 * entrySize - entrySize];
                        short noticeY = BoardState.notices[i + 3 * entrySize - entrySize];
                        short iconFrame = BoardState.notices[i + 4 * entrySize - entrySize];
                        // barEnd is the x where the progress bar ends, computed as in drawHud. It
                        // is used to hide the parts of kinds 2, 4 and 5 that lie left of it.
                        int barEnd = 31 + 124 * (BoardState.progress * 100 / BoardState.progressMax) / 100;
                        switch (kind) {
                            case 1:
                            case 2:
                                // Kinds 1 and 2 draw a small icon once the time since noticeStart
                                // exceeds the entry's icon frame; for kind 2 the part left of
                                // barEnd is hidden.
                                if (iconFrame < elapsed && iconFrame >= 0) {
                                    if (kind == 1) {
                                        drawSmallIcon(g, noticeX, noticeY, iconFrame, 0);
                                        break;
                                    }
                                    drawSmallIcon(g, noticeX, noticeY, iconFrame, barEnd);
                                }
                                break;
                            case 3: {
                                int index;
                                // Kind 3 plays frames 0 to 2, holds frame 3 for entry frames 3 to
                                // 7, then runs 3 down to 0 for entry frames 8 to 11.
                                if (frame < 3) {
                                    index = frame;
                                } else if (frame >= 8) {
                                    index = 3 - (frame - 8);
                                } else {
                                    index = 3;
                                }
                                char frameY = "".charAt(2 * index + 1);
                                g.clipRect(noticeX, noticeY, "".charAt(2 * index),
                                        "".charAt(2 * index + 1));
                                SpriteSheet.draw(g, 6, noticeX, noticeY - frameY, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            case 4: {
                                // Kind 4 uses sprite 37's three columns: column 0 for frames 0 and
                                // 1, then columns 2, 1 and 0 for frames 2 to 4.
                                int index2 = 0;
                                if (frame >= 2) {
                                    index2 = 4 - frame;
                                }
                                int frameX = index2 * (SpriteSheet.width(37) / 3);
                                g.clipRect(Math.max(noticeX, barEnd), noticeY, SpriteSheet.width(37) / 3,
                                        SpriteSheet.height(37));
                                SpriteSheet.draw(g, 37, noticeX - frameX, noticeY, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            case 5: {
                                // Kind 5 rises from 0 to 3 and falls back, so frame 4 shows 2 and
                                // frame 6 shows 0.
                                int index3 = frame;
                                if (frame >= 3) {
                                    index3 = 6 - frame;
                                }
                                char frameY = "".charAt(2 * index3 + 1);
                                char frameW = "".charAt(2 * index3);
                                char frameH = "".charAt(2 * index3 + 1);
                                g.clipRect(Math.max(noticeX, barEnd), noticeY, frameW, frameH);
                                SpriteSheet.draw(g, 6, noticeX, noticeY - frameY, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a character at (x, y): the body is centred there, the head sits on the body's lower
     * part, and two eyes are placed by per-frame offset tables. When Util.nextInt(80) returns 0,
     * blink sprite 82 is drawn over the head instead of the head and eyes. With showMsg, head
     * sprite 7 replaces 133 and tears drip from the eyes. The caller's clip is restored at the
     * end.
     */
    static void drawCard(Graphics g, int x, int y, int bodyIndex, int headFrame, int eyeFrame,
                         boolean showMsg) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        boolean blink = Util.nextInt(80) == 0;
        char body = "".charAt(bodyIndex);
        int bodyX = x - (SpriteSheet.width(body) >> 1);
        int bodyH = SpriteSheet.height(body);
        int bodyY = y - (bodyH >> 1);
        short headFrameY = (short) "".charAt(headFrame * 2 + 1);
        short headW = (short) "".charAt(headFrame * 2 + 0);
        short headH = (short) "".charAt(headFrame * 2 + 1);
        int headX = x - (SpriteSheet.width(133) >> 1);
        // For example, a body 60 pixels tall at bodyY 10 with a head 20 pixels tall puts the
        // head's top at 10 + 60 - 20 - 4 = 46, its bottom a fifth of its height above the body's
        // bottom.
        int headY = bodyY + bodyH - headH - headH / 5;
        short eyeFrameY = (short) "".charAt(eyeFrame * 2 + 1);
        short eyeW = (short) "".charAt(eyeFrame * 2 + 0);
        short eyeH = (short) "".charAt(eyeFrame * 2 + 1);
        int leftIndex = headFrame
                * (""
                .length() / GameMenu.variantCount) + eyeFrame * 2;
        int leftEyeX = headX
                + (short) ""
                .charAt(leftIndex + 0);
        int leftEyeY = headY
                + (short) ""
                .charAt(leftIndex + 1);
        int rightIndex = headFrame
                * (""
                .length() / GameMenu.variantCount) + eyeFrame * 2;
        int rightEyeX = headX
                + (short) ""
                .charAt(rightIndex + 0);
        int rightEyeY = headY
                + (short) ""
                .charAt(rightIndex + 1);

        g.setClip(bodyX, bodyY, SpriteSheet.width(body), bodyH);
        SpriteSheet.draw(g, body, bodyX, bodyY, Graphics.TOP | Graphics.LEFT);

        if (!blink) {
            g.setClip(headX, headY, headW, headH);
            SpriteSheet.draw(g, showMsg ? 7 : 133, headX, headY - headFrameY, Graphics.TOP | Graphics.LEFT);
            g.setClip(leftEyeX, leftEyeY, eyeW, eyeH);
            SpriteSheet.draw(g, 18, leftEyeX, leftEyeY - eyeFrameY, Graphics.TOP | Graphics.LEFT);
            g.setClip(rightEyeX, rightEyeY, eyeW, eyeH);
            SpriteSheet.draw(g, 18, rightEyeX, rightEyeY - eyeFrameY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(headX, headY, SpriteSheet.width(82), SpriteSheet.height(82));
            SpriteSheet.draw(g, 82, headX, headY, Graphics.TOP | Graphics.LEFT);
        }

        if (showMsg) {
            // drops of four ints: x, y, lifetime, age (-1 when free)
            for (int drop = 0; drop < 16; drop += 4) {
                // A free record starts a tear when Util.nextInt(20) returns 0. The tear starts
                // under a randomly chosen eye with a lifetime of 20 to 39 calls.
                if (tearDrops[drop + 3] < 0 && Util.nextInt(20) == 0) {
                    if (Util.nextInt(2) == 0) {
                        tearDrops[drop + 0] = leftEyeX;
                        tearDrops[drop + 1] = leftEyeY + eyeH;
                        tearDrops[drop + 2] = Util.nextInt(20) + 20;
                        tearDrops[drop + 3] = 0;
                    } else {
                        tearDrops[drop + 0] = rightEyeX;
                        tearDrops[drop + 1] = rightEyeY + eyeH;
                        tearDrops[drop + 2] = Util.nextInt(20) + 20;
                        tearDrops[drop + 3] = 0;
                    }
                }
                // A live tear falls 1 pixel and ages by 1 per call, and its record is freed when
                // the age reaches the lifetime. Its frame is the age divided by a third of the
                // lifetime, capped at 2, so a 30-call tear changes frame at ages 10 and 20.
                if (tearDrops[drop + 3] >= 0) {
                    tearDrops[drop + 1]++;
                    tearDrops[drop + 3]++;
                    if (tearDrops[drop + 3] >= tearDrops[drop + 2]) {
                        tearDrops[drop + 3] = -1;
                    } else {
                        int frame;
                        if ((frame = tearDrops[drop + 3] / (tearDrops[drop + 2] / 3)) > 2) {
                            frame = 2;
                        }
                        char dropH = "".charAt(frame * 2 + 0);
                        char dropY = "".charAt(frame * 2 + 1);

                        g.setClip(tearDrops[drop + 0],
                                tearDrops[drop + 1],
                                SpriteSheet.width(112),
                                dropH);
                        SpriteSheet.draw(
                                g,
                                112,
                                tearDrops[drop + 0],
                                tearDrops[drop + 1] - dropY, Graphics.TOP | Graphics.LEFT);

                        g.setClip(tearDrops[drop + 0],
                                tearDrops[drop + 1],
                                SpriteSheet.width(112),
                                dropH);
                        SpriteSheet.draw(
                                g,
                                112,
                                tearDrops[drop + 0],
                                tearDrops[drop + 1] - dropY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }
}
