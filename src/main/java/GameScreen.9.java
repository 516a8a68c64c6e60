import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    static GameScreen instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int screenWidth2;
    static int centerY;
    static int screenHeight2;
    // Pause mode - pause menu shown.
    static boolean paused = false;
    static Image[] images = new Image[167];
    static int menuIndex;
    static int selectedIndex;
    static final int[] anchors = {8, 0, 16};
    static Font defaultFont = Font.getDefaultFont();
    static int frameOffset;
    static int gameMode;

    static final int cellCount = "".length();
    static final int lastCellIndex = "".length() - 1;
    // Indices of the bit layers kept in the occupancy array
    static final int boardBits = cellCount;
    static final int firstRowIndex = boardBits + 1;
    static final int firstColIndex = firstRowIndex + 1;
    static final int colMask = firstColIndex + 1;
    static final int indexD = colMask + 1;
    static final int colCount2 = indexD + 1;
    static final int firstCell = colCount2 + 1;
    static final int rowMask = GameScreen.gridSpan + 1;
    static final int endRow = GameScreen.indexG + 1;
    static final int endRowIndex = endRow + 1;
    static final int LAYER_PADDING = GameScreen.LAYER_BEFORE_PADDING + 1;
    // Offset of the highlighted cell entry inside a cell label record
    static final int cellSpan3 = lastCellIndex * 3 * 2;

    static final long[] occupancy = new long[GameScreen.bufferSize];
    static final int[] cellAge = new int[36];
    static final int[] cellBuffer = new int[36];
    static final int[] cellMarks = new int[36];
    static int budget = 0;
    static int cursorIndex = -1;
    static boolean animating = false;
    static int cursorRow3;
    static int colHighlight;
    static int altRow = -1;
    static int altColumn = -1;
    static int colOffset;
    static int moveDeltaX;
    static int comboLevel = 1;
    static long bonusTimer = 0L;
    static int frameCounter;
    static int colPhase;
    static boolean hideArrows;
    static int filledCount = 0;
    static int progressMax;
    static int cursorRow2 = -1;
    static int colTarget = 3;
    static int arrowTimer = 0;
    static String[] cellLabels;
    static int slotCount;
    static int bonusCell;
    static int layoutMode = 1;
    static int arrowFrame = 0;
    // Coordinates
    static int boardX = 0;
    static int boardY = 0;
    static int hudY = 78;
    static final int[] colorInner = {};
    static final int[] colorOuter = {};
    static final int[] progressColors = {};
    static final int[] itemIds = new int[40];
    static final int[] itemTypes = new int[40];
    static final String[] rowLabels = {"", "", "",
            ""};
    static final String[] subtitleTexts = {"", "", "",
            ""};
    static int randomSeed = 0;
    static boolean animating3;
    static int elapsedTicks = 0;
    static int offsetY = 0;
    static int pulseIndex = 7;

    public static int hudBaseY = boardY + GameScreen.boardSize + 25;
    static int blinkCount = 0;
    static Graphics currentGraphics;

    /* * * * * * * * * * *
     * Canvas Rendering
     * * * * * * * * * * */

    private static void paintBoard(Graphics g) {
        if (!animating3) return;
        currentGraphics = g;
        if (Game.state == 8) {
            drawHighlight(currentGraphics);
            paintBoard(currentGraphics, (Game.frame + 1), boardX, boardY);
        } else if (Game.state == 0) {
            return;
        } else {
            drawHighlight(currentGraphics);
            if (arrowTimer > 0 && comboLevel < 2 && (Game.state != 5)) {
                drawPathMarkers(g);
            }
            drawCells(currentGraphics, boardX, boardY);
            paintCells2(g);
        }

        int currentX;
        int currentY;
        int xOffset;
        int yOffset;

        if (Game.state != 8) {
            for (int i = 0; i < 36; i++) {
                if (((1L << i) & occupancy[boardBits]) != 0L) {
                    int col = i % 6;
                    int row = i / 6;

                    currentX = boardX + col * 26;
                    currentY = boardY + row * 26;

                    xOffset = 0;
                    yOffset = 0;

                    // a sliding column or row also draws the cell wrapping in from the opposite edge
                    if (colHighlight == col || altColumn == col) {
                        yOffset = moveDeltaX;

                        if (row == 5 && moveDeltaX < 0) {
                            drawSpriteRow(g, i - 30, currentX + xOffset, currentY + yOffset + 26);
                        } else if (row == 0 && moveDeltaX > 0) {
                            drawSpriteRow(g, i + 30, currentX + xOffset, currentY - 26 + yOffset);
                        }
                    } else if (cursorRow3 == row || altRow == row) {
                        xOffset = colOffset;

                        if (col == 5 && colOffset < 0) {
                            drawSpriteRow(g, i - 5, currentX + xOffset + 26, currentY + yOffset);
                        } else if (col == 0 && colOffset > 0) {
                            drawSpriteRow(g, i + 6 - 1, currentX - 26 + xOffset, currentY + yOffset);
                        }
                    }

                    drawSpriteRow(g, i, currentX + xOffset, currentY + yOffset);
                }
            }
        }

        drawTileCharacters(g, -1);

        paintWaveText(g);
        drawHintChars(g);

        if (Game.mode == 2) {
            if (Game.state != 12 && isLevelDone(Game.level, Game.stage) && !Game.suppressPrompt) {

                g.setColor(0x7F00);
                g.fillRect(boardX, boardY + hudY - fontHeight(3) - 3, 156, fontHeight(3) * 3 + 6);

                if (Game.state == 3) {
                    drawLabel(g, 21, boardX + hudY, boardY + hudY - fontHeight(3), 3, 2);
                    drawList(g, boardX + 2, boardY + hudY, 2);
                } else {
                    drawLabel(g, 173, boardX + hudY, boardY + hudY - fontHeight(3), 3, 2);
                    drawList(g, boardX + 2, boardY + hudY, 2);
                }
            }
        }

        if (Game.mode != 2) {
            if (Game.state == 3 || Game.state == 10) {
                paintPanel(g);
            }
        }

        if (Game.state == 11) {
            paintHeader(g);
        } else if (Game.state == 12 && comboLevel == 1) {
            paintFrame(g, true);
        }

        // HUD text overlay
        drawHud(g);

        paintFloatingScores(g);
        paintStatus2(g);
        draw_rows(g);

        if (Game.mode == 4) {
            draw_progressbar2_color(g);
        }
        if (Game.state != 3 && Game.state != 0 && bonusTimer != 0L) {
            paintSelectionRings(g);
        }
    }

    // Each glyph is stored as three chars: sprite id, x and y
    private static void drawGlyphs(Graphics g, String str) {
        for (int i = 0; i < str.length(); i += 3) {
            drawSpriteAt(g, (short) str.charAt(i), (short) str.charAt(i + 1), (short) str.charAt(i + 2), 20);
        }
    }

    private static void drawCell(Graphics g, int slotX, int slotY, int blockSize, int idx, int imgId) {
        final int blockSize1 = (blockSize + 1);
        final int blockSize2 = (lastCellIndex * 3);
        final int MAP_WIDTH = (6 * (blockSize + 1));
        final int blockSize3 = (imgId * 50);
        final String left = cellLabels[idx];

        int x1 = slotX - (MAP_WIDTH >> 1) - 2 - 1;
        int y1 = slotY;
        int x2 = slotX + (MAP_WIDTH >> 1) - 2 + 1;
        int bigSize = (blockSize << 1) + 1;
        int y2 = y1 + (MAP_WIDTH >> 1);

        // selection frame
        g.setColor(0xf21813);
        g.fillRect(x1, y1, MAP_WIDTH + 1 + 2, MAP_WIDTH + 1 + 1);
        y1 += 1;
        g.setColor(0x000000);
        g.fillRect(x1 + 1, y1, MAP_WIDTH + 1, MAP_WIDTH);
        g.setClip(0, 0, screenWidth, screenHeight);

        short highlightedCell = (short) left.charAt(blockSize3 + cellSpan2) != -1 ? (short) left.charAt(blockSize3 + cellSpan2 + 1) : (short) -1;

        for (int y = 0; y < lastCellIndex; y++) {
            // three chars hold a 48-bit mask of the occupied cells in this layer
            int dataIndex = (y * 3) + (blockSize2) + blockSize3;
            long borderColorIndex = (long) left.charAt(dataIndex);
            long borderRow = (long) left.charAt(dataIndex + 1) << 16;
            long borderColumn = (long) left.charAt(dataIndex + 2) << 32;
            long borderColor = (borderColorIndex | borderRow | borderColumn);
            int colorIn = colorInner[y];
            int colorOut = colorOuter[y];

            for (int index = 0; index < 36; index++) {
                int x = x1 + 1 + 1 + (index % 6) * blockSize1;
                int y5 = y1 + (index / 6) * blockSize1;
                // cells covered by the enlarged highlighted cell are skipped
                boolean isBorder = (highlightedCell != -1 && (index == highlightedCell + 1 || index == highlightedCell + 6 || index == highlightedCell + 6 + 1));
                if (index == highlightedCell && (borderColor & (1L << index)) != 0) {
                    g.setColor(colorOut);
                    g.fillRect(x, y5, bigSize, bigSize);
                    g.setColor(colorIn);
                    g.fillRect(x + 2, y5, bigSize - 3, bigSize);
                    g.fillRect(x, y5 + 2, bigSize, bigSize - 3);

                } else if (!isBorder && (borderColor & (1L << index)) != 0) {

                    /* draw border */
                    g.setColor(colorOut);
                    g.fillRect(x, y5, blockSize, blockSize);

                    /* and fill */
                    g.setColor(colorIn);
                    g.fillRect(x + 1, y5, blockSize - 2, blockSize);
                    g.fillRect(x, y5 + 1, blockSize, blockSize - 2);
                }
            }
        }

        if (isGroupComplete(idx) && (Game.selecting || Game.stage != imgId)) {
            drawSpriteAt(g, 13, slotX, y1 + (MAP_WIDTH >> 1), 3);
        }

        if (imgId == Game.stage && Game.selecting) {
            int MAX_VALUE = 0;
            int MAX_VALUE2 = 0;
            // the side arrows blink every other frame
            if (blinkCount == 1) {
                MAX_VALUE = (getImageWidth(151) >> 1);
                MAX_VALUE2 = (getImageWidth(11) >> 1);
                blinkCount = 0;
            } else {
                blinkCount += 1;
            }
            int by = y1 + MAP_WIDTH;

            g.setClip(x1, y2 - (getImageHeight(151) >> 1), getImageWidth(151) >> 1, getImageHeight(151));
            drawSpriteAt(g, 151, x1 - MAX_VALUE, y2, 6);

            g.setClip(x2 - (getImageWidth(150) >> 1), y2 - (getImageHeight(150) >> 1) - 1, getImageWidth(150) >> 1, getImageHeight(150));
            drawSpriteAt(g, 150, x2 + MAX_VALUE, y2, 10);

            if (isGroupComplete(idx) && idx != bonusCell) {
                g.setClip(slotX - (getImageWidth(11) >> 2) - 1, y1, getImageWidth(11) >> 1, getImageHeight(11));
                drawSpriteAt(g, 11, slotX + (getImageWidth(11) >> 2) - MAX_VALUE2 - 1, y1, 17);
            }

            if (idx != 0) {
                g.setClip(slotX - (getImageWidth(10) >> 2) - 1, by - getImageHeight(10), getImageWidth(10) >> 1, getImageHeight(10));
                drawSpriteAt(g, 10, slotX + (getImageWidth(10) >> 2) - MAX_VALUE2 - 1, by - getImageHeight(10), 17);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (Game.mode == 2) {
            drawGlyphs(g, subtitleTexts[randomSeed]);
            drawGlyphs(g,
                    "");

            for (int i = 0; i < slotCount; i++) {
                int imgId = (i + Game.stage + 3) % slotCount;
                if (Game.stage == imgId) {
                    drawCell(g, 30 + 30 * i, hudBaseY, 3, Game.level, imgId);
                } else {
                    drawCell(g, 30 + 30 * i, hudBaseY, 1, Game.level, imgId);
                }
            }
        } else if (Game.mode == 4) {
            int aboutIndex = ((get_stage() / 10) % 4);
            drawGlyphs(g, rowLabels[aboutIndex]);
            drawGlyphs(g,
                    "");
        } else {
            drawGlyphs(g, rowLabels[randomSeed]);
            drawGlyphs(g,
                    "");

            // hint
            drawHintRow(g);
        }

        if (itemIds[0] != -1) {
            paintSparkles(g);
        }

        if (Game.showInfo || Game.mode == 4 || Game.showInfo || Game.mode == 1 || Game.mode == 3 || Game.state == 10) {

            g.setClip(0, 0, screenWidth, screenHeight);
            int progress;

            if (Game.showInfo || Game.level > 0) {
                if (Game.mode == 4) {
                    // each stage lasts 10 ticks longer than the one before
                    int levelTime = 0;
                    int k = 0;
                    while (levelTime <= (elapsedTicks)) {
                        k++;
                        levelTime += (200 + (10 * k));
                    }
                    levelTime -= (200 + 10 * k);
                    progress = (((elapsedTicks) - levelTime) * 100 / (200 + (k - 1) * 10));
                } else {
                    progress = (filledCount * 100 / progressMax);
                }

                if (progress > 100) progress = 100;
                g.setColor(progressColors[pulseIndex]);

                progress = (124) * progress / 100;

                final int PROGRESS_X = 31, PROGRESS_Y = 194;
                g.fillRect(PROGRESS_X, PROGRESS_Y, progress - 1, 5);
                g.drawLine(PROGRESS_X + progress - 1, PROGRESS_Y + 1, PROGRESS_X + progress - 1, PROGRESS_Y + 3);
            }

            int pulse = pulseIndex * 15;

            g.clipRect(15, 189, 16, 15);
            drawSpriteAt(g, 20, 15, 189 - pulse, 20);

            if (Game.frame % 2 == 0) {
                pulseIndex -= 1;
            }
            if (pulseIndex < 0) {
                pulseIndex = 7;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawHighlight(Graphics g) {
        final int width = screenWidth;
        final int height = screenHeight;

        /* clear screen */
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        if (animating || Game.selecting) {
            return;
        }

        int mCursor = colTarget;
        int mCursorPoint = cursorRow2;

        if (Game.state == 9) {
            g.setColor(0x7F0000);
            if (mCursor > -1) {
                if (edgeStep(mCursor, occupancy) != 0) {
                    g.fillRect(boardX + (cursorIndex % 6) * 26 + 4, boardY, 44, 156);
                } else {
                    g.fillRect(boardX + mCursor * 26 + 4, boardY, 18, 156);
                }
            } else {
                if (edgeStepAlt(mCursorPoint, occupancy) != 0) {
                    g.fillRect(boardX, boardY + (cursorIndex / 6) * 26 + 4, 156, 44);
                } else {
                    g.fillRect(boardX, boardY + mCursorPoint * 26 + 4, 156, 18);
                }
            }
        } else if (Game.state == 5 || layoutMode == 1 || layoutMode == 3) {
            if (hideArrows) {
                return;
            }

            if (mCursor > -1) {
                arrowFrame = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(frameCounter % 6));
                int offset = arrowFrame * 16;
                int diaOffset = arrowFrame * 35;
                int sy = getImageHeight(126) - 16 - offset;
                int dy = getImageHeight(122) - 35 - diaOffset;
                int offset2 = edgeStep(mCursor, occupancy);
                if (offset2 == 0) {
                    for (int i = -1; i < 6; i++) {
                        int left = boardX + mCursor * 26 + 2;
                        int top = boardY + i * 26 + 18 + moveDeltaX;
                        int w = 22;
                        int h = 16;
                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 126, left, top - sy, 20);
                    }
                } else {
                    for (int i = -1; i < 6; i++) {
                        int left = boardX + mCursor * 26 + 2;
                        int top = boardY + i * 26 + 18 + moveDeltaX;
                        int w = 22;
                        int h = 16;
                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 126, left, top - sy, 20);

                        left = boardX + (mCursor + offset2) * 26 + 2;
                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 127, left, top - sy, 20);
                    }
                }

                if (offset2 != 0) {
                    // corner arrows around the cursor cell
                    int cellX = boardX + (cursorIndex % 6) * 26;
                    int cellY = boardY + (cursorIndex / 6) * 26;
                    int mix = cellX + 2;
                    int miy = cellY - 8 + moveDeltaX;
                    int max = cellX + 52 - 2;
                    int may = cellY + 2 + 26 + moveDeltaX;
                    int w = 22;
                    int h = 35;

                    g.setClip(0, 0, width, height);
                    g.clipRect(mix, miy, w, h);
                    drawSpriteAt(g, 122, mix, miy - diaOffset, 20);

                    g.setClip(0, 0, width, height);
                    g.clipRect(mix, may, w, h);
                    drawSpriteAt(g, 121, mix, may - dy - 2, 20);

                    g.setClip(0, 0, width, height);
                    g.clipRect(max - w, miy, w, h);
                    drawSpriteAt(g, 124, max, miy - diaOffset, 24);

                    g.setClip(0, 0, width, height);
                    g.clipRect(max - w, may, w, h);
                    drawSpriteAt(g, 123, max, may - dy - 2, 24);
                }
            } else if (mCursorPoint > -1) {
                arrowFrame = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(colPhase % 6));
                int offset = arrowFrame * 22;
                int sx = getImageHeight(114) - 22 - offset;
                int offset2 = edgeStepAlt(mCursorPoint, occupancy);
                if (offset2 == 0) {
                    for (int i = -1; i < 6; i++) {
                        int left = boardX + i * 26 + 18 + colOffset;
                        int top = boardY + mCursorPoint * 26 + 2;
                        int w = 16;
                        int h = 22;

                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 114, left, top - sx, 20);
                    }
                } else {
                    for (int i = -1; i < 6; i++) {
                        int left = boardX + i * 26 + 18 + colOffset;
                        int top = boardY + mCursorPoint * 26 + 2;
                        int w = 16;
                        int h = 22;

                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 114, left, top - sx, 20);

                        top = boardY + (mCursorPoint + offset2) * 26 + 2;

                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 115, left, top - offset, 20);
                    }
                }

                if (offset2 != 0) {
                    // corner arrows around the cursor cell
                    int cellX = boardX + (cursorIndex % 6) * 26;
                    int cellY = boardY + (cursorIndex / 6) * 26;
                    int mix = cellX - 8 + colOffset;
                    int miy = cellY + 2;
                    int max = cellX + 52 + colOffset + 8;
                    int may = cellY + 26 + 2;
                    int w = 35;
                    int h = 22;

                    g.setClip(0, 0, width, height);
                    g.clipRect(mix, miy, w, h);
                    drawSpriteAt(g, 70, mix, miy - sx, 20);

                    g.setClip(0, 0, width, height);
                    g.clipRect(mix, may, w, h);
                    drawSpriteAt(g, 71, mix, may - offset, 20);

                    g.setClip(0, 0, width, height);
                    g.clipRect(max - w, miy, w, h);
                    drawSpriteAt(g, 72, max, miy - sx, 24);

                    g.setClip(0, 0, width, height);
                    g.clipRect(max - w, may, w, h);
                    drawSpriteAt(g, 73, max, may - offset, 24);
                }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawSpriteRow(Graphics g, int idx, int x, int y) {
        long positionalFlag = (1L << idx);
        if (testBits(positionalFlag, idxResult, occupancy)) {
            y -= offsetY;
        }
        // eight items of five values each: x, y, ..., ..., frame
        for (int i = 0; i < 40; i += 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int w = itemTypes[i + 4] / 3 * 7;
            int ix = x + 13 + itemTypes[i + 0];
            int iy = y + 13 + itemTypes[i + 1];

            g.clipRect(ix, iy, 7, 7);
            drawSpriteAt(g, 37, ix - w, iy, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
