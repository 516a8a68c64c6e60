import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardRenderer {
    static int baseX = 0;
    static int baseY = 0;
    static final int charsetLength = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    static int digitWidth;
    static int pulseStep = 0;
    static int boardX = 0;
    static int boardY = 0;
    static int infoY = 0;
    static int bottomBarY = 78;
    static int boardSize = 156;
    static final int[] shadowColors = {};
    static final int[] highlightColors = {};
    static final int[] paletteColors = {};
    static final int[][] cellOutlines = new int[12][64];
    static final int[] floatTimers = new int[40];
    static final int[] visibleCounts = new int[40];
    static final String[] hudTexts = {"", "", "",
            ""};
    static final String[] titles = {"", "", "",
            ""};
    static int titleIndex = 0;
    static final int[] magnetCells = new int[32];
    static final int[] magnetOffsetX = new int[32];
    static final int[] magnetOffsetY = new int[32];
    static final int[] magnetFrame = new int[32];
    static boolean boardDirty;
    static int elapsedTime = 0;
    static int lastPhase = 0;
    static int cursorFrame;
    static int shakeY = 0;
    static int maxPathLen = 0;
    static int barSegment = 7;
    static int pendingTicks = 0;
    static int hintTimer = 0;
    static int fontHeight = 0;
    static int charGap = 0;
    static int lineHeight = 0;
    static int glyphStep = 11;
    static final int[] edgeStarts = new int[128];
    static final int[] edgeEnds = new int[128];
    static final int[] orbitOffsets = new int[32];
    static final int[] cellSlide = new int[36];
    static int dragAccum = 0;
    static final int[] comboTimers = new int[16];
    static int flameFrame = -1;
    static Image slideImage = null;
    static boolean completionFlag = false;
    static int tileHeight;
    static int slideStep;
    static int tileWidth;
    static int iconHeight;
    static int iconHalf;
    public static int footerY = boardY + boardSize + 25;
    static int maxRow;
    static int midRow;
    static int blinkTicks = 0;
    static int pauseIconW;
    static int pauseIconH;
    static Graphics currentGraphics;
    static boolean allSettled;

    static void initTables() {
        baseX = 0;
        baseY = 0;
        infoY = baseY + 8;
        boardX = baseX + 10;
        boardY = baseY + 21;
        for (int level = 0; level < 30; level++) {
            magnetCells[level] = -1;
            magnetOffsetX[level] = -1;
            magnetOffsetY[level] = -1;
            magnetFrame[level] = -1;
        }
        for (int level = 0; level < 40; level++) floatTimers[level] = -1;
        for (int level = 0; level < 32; level++) visibleCounts[level] = -1;
        for (int level = 0; level < 16; level++) comboTimers[level] = -1;
        int offset = FixedMath.div(6432, 16384);
        int stride = 0;
        // unit circle points used for the orbiting hint sprites
        for (int level = 0; level < orbitOffsets.length; level += 2) {
            orbitOffsets[level + 0] = FixedMath.cos(stride);
            orbitOffsets[level + 1] = FixedMath.sin(stride);
            stride += offset;
        }
        for (int level = 0; level < 36; level++) cellSlide[level] = 0;
    }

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
        charGap = SpriteSheet.width(19) / glyphStep;
        lineHeight = SpriteSheet.height(19) / 4;
    }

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

                    if (BoardState.firstSlideColumn != col && BoardState.secondSlideColumn != col) {
                        if (BoardState.firstSlideRow == row || BoardState.secondSlideRow == row) {
                            dx = BoardState.slideOffsetX;
                            // the cell wrapping around the edge is also drawn on the opposite side
                            if (col == 5 && BoardState.slideOffsetX < 0) {
                                drawMarkers(g, cell - 5, cellX + dx + 26, cellY + 0);
                            } else if (col == 0 && BoardState.slideOffsetX > 0) {
                                drawMarkers(g, cell + 6 - 1, cellX - 26 + dx, cellY + 0);
                            }
                        }
                    } else {
                        dy = BoardState.slideOffsetY;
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
        if (Game.mode == 2 && Game.state != 12 && BoardState.isSolved(Game.level, Game.selectedSlot) && !Game.suppressPrompt) {
            g.setColor(32512);
            g.fillRect(
                    boardX,
                    boardY + bottomBarY - TextRenderer.fontHeight(3) - 3,
                    156,
                    TextRenderer.fontHeight(3) * 3 + 6);
            if (Game.state == 3) {
                DigitRenderer.drawText(
                        g,
                        21,
                        boardX + bottomBarY,
                        boardY
                                + bottomBarY
                                - TextRenderer.fontHeight(3), 3,
                        2);
                DigitRenderer.drawCaption(g, boardX + 2,
                        boardY + bottomBarY, 2);
            } else {
                DigitRenderer.drawText(
                        g,
                        173,
                        boardX + bottomBarY,
                        boardY
                                + bottomBarY
                                - TextRenderer.fontHeight(3), 3,
                        2);
                DigitRenderer.drawCaption(g, boardX + 2,
                        boardY + bottomBarY, 2);
            }
        }
        if (Game.mode != 2 && (Game.state == 3 || Game.state == 10)) {
            GameMenu.drawOverlay(g);
        }
        if (Game.state == 11) {
            GameMenu.drawHud(g);
        } else if (Game.state == 12 && BoardState.phase == 1) {
            GameMenu.drawPanel(g, true);
        }
        drawHud(g);
        drawSparkles(g);
        drawScoreBar(g);
        drawNotices(g);
        if (Game.mode == 4) {
            drawPauseIcon(g);
        }
        if (Game.state != 0 && BoardState.ringMask != 0L) {
            drawRings(g);
        }
    }

    static void drawString(Graphics g, String str) {
        // each entry is three chars: sprite, x, y
        for (int i = 0; i < str.length(); i += 3) {
            SpriteSheet.draw(g, (short) str.charAt(i), (short) str.charAt(i + 1),
                    (short) str.charAt(i + 2), 20);
        }
    }

    private static void drawCell(Graphics g, int x, int y, int ofs, int objType, int slot) {
        final int cellWidth = ofs + 1;
        final int patternRow = BoardState.patternCount * 3;
        final int sz = 6 * (ofs + 1);
        final int offset = slot * 50;
        final String entries = BoardState.patterns[objType];
        int cursorShift = 0;
        int bubbleShift = 0;
        final int left = x - (sz >> 1) - 2 - 1;
        final int right = x + (sz >> 1) - 2 + 1;
        final int bigSize = (ofs << 1) + 1;
        final int midY = y + (sz >> 1);

        g.setColor(15865875);
        g.fillRect(left, y, sz + 1 + 2, sz + 1 + 1);
        y++;
        g.setColor(0);
        g.fillRect(left + 1, y, sz + 1, sz);

        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        // cell of the large (2x2) tile in this preview, or -1
        short markCell = (short) entries.charAt(offset + BoardState.markerIndex) != -1
                ? (short) entries.charAt(offset + BoardState.markerIndex + 1) : (short) -1;
        for (int e = 0; e < BoardState.patternCount; e++) {
            int pos = e * 3 + patternRow + offset;
            long bits = entries.charAt(pos) | (long) entries.charAt(pos + 1) << 16 | (long) entries.charAt(pos + 2) << 32;
            int fill = shadowColors[e];
            int edge = highlightColors[e];
            for (int cell = 0; cell < 36; cell++) {
                int cx = left + 1 + 1 + cell % 6 * cellWidth;
                int cy = y + cell / 6 * cellWidth;
                boolean covered = markCell != -1
                        && (cell == markCell + 1 || cell == markCell + 6 || cell == markCell + 6 + 1);
                if (cell == markCell && (bits & 1L << cell) != 0L) {
                    g.setColor(edge);
                    g.fillRect(cx, cy, bigSize, bigSize);
                    g.setColor(fill);
                    g.fillRect(cx + 2, cy, bigSize - 3, bigSize);
                    g.fillRect(cx, cy + 2, bigSize, bigSize - 3);
                } else if (!covered && (bits & 1L << cell) != 0L) {
                    g.setColor(edge);
                    g.fillRect(cx, cy, ofs, ofs);
                    g.setColor(fill);
                    g.fillRect(cx + 1, cy, ofs - 2, ofs);
                    g.fillRect(cx, cy + 1, ofs, ofs - 2);
                }
            }
        }
        if (BoardState.isSolved(objType, slot) && (Game.selecting || Game.selectedSlot != slot)) {
            SpriteSheet.draw(g, 13, x, y + (sz >> 1), 3);
        }
        if (slot == Game.selectedSlot && Game.selecting) {
            if (blinkTicks == 1) {
                cursorShift = SpriteSheet.width(151) >> 1;
                bubbleShift = SpriteSheet.width(11) >> 1;
                blinkTicks = 0;
            } else {
                blinkTicks++;
            }
            int bottom = y + sz;
            g.setClip(left, midY - (SpriteSheet.height(151) >> 1), SpriteSheet.width(151) >> 1,
                    SpriteSheet.height(151));
            SpriteSheet.draw(g, 151, left - cursorShift, midY, 6);
            g.setClip(right - (SpriteSheet.width(150) >> 1), midY
                            - (SpriteSheet.height(150) >> 1) - 1,
                    SpriteSheet.width(150) >> 1, SpriteSheet.height(150));
            SpriteSheet.draw(g, 150, right + cursorShift, midY, 10);
            if (BoardState.isUnlocked(objType) && objType != BoardState.lastLevel) {
                g.setClip(x - (SpriteSheet.width(11) >> 2) - 1, y,
                        SpriteSheet.width(11) >> 1, SpriteSheet.height(11));
                SpriteSheet.draw(g, 11, x + (SpriteSheet.width(11) >> 2) - bubbleShift - 1, y, 17);
            }
            if (objType != 0) {
                g.setClip(x - (SpriteSheet.width(10) >> 2) - 1, bottom - SpriteSheet.height(10),
                        SpriteSheet.width(10) >> 1, SpriteSheet.height(10));
                SpriteSheet.draw(g, 10, x + (SpriteSheet.width(10) >> 2) - bubbleShift - 1,
                        bottom - SpriteSheet.height(10), 17);
            }
        }
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    private static void drawHud(Graphics g) {
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        if (Game.mode == 2) {
            drawString(g, titles[titleIndex]);
            drawString(g,
                    "");
            for (int yA = 0; yA < BoardState.slotCount; yA++) {
                int pos = (yA + Game.selectedSlot + 3) % BoardState.slotCount;
                if (Game.selectedSlot == pos) {
                    drawCell(g, 30 + 30 * yA, footerY, 3, Game.level, pos);
                } else {
                    drawCell(g, 30 + 30 * yA, footerY, 1, Game.level, pos);
                }
            }
        } else if (Game.mode == 4) {
            int stage = getStage() / 10 % 4;
            drawString(g, hudTexts[stage]);
            drawString(g,
                    "");
        } else {
            drawString(g, hudTexts[titleIndex]);
            drawString(g,
                    "");
            drawProgressBar(g);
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
                    progress = BoardState.progress * 100 / BoardState.progressMax;
                }
                if (progress > 100) {
                    progress = 100;
                }
                g.setColor(paletteColors[barSegment]);
                int barWidth = 124 * progress / 100;
                g.fillRect(31, 194, barWidth - 1, 5);
                g.drawLine(31 + barWidth - 1, 195, 31 + barWidth - 1, 197);
            }
            int frameY = barSegment * 15;
            g.clipRect(15, 189, 16, 15);
            SpriteSheet.draw(g, 20, 15, 189 - frameY, 20);
            if (Game.frame % 2 == 0) {
                barSegment--;
            }
            if (barSegment < 0) {
                barSegment = 7;
            }
        }
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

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
                    pulseStep = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(BoardState.columnPulse % 6));
                    int y1 = SpriteSheet.height(126) - 16 - 16 * pulseStep;
                    int y2 = 35 * pulseStep;
                    int y3 = SpriteSheet.height(122) - 35 - y2;
                    int span = BoardState.columnSpan(column, BoardState.layers);
                    for (int r = -1; r < 6; r++) {
                        int ax = boardX + column * 26 + 2;
                        int ay = boardY + r * 26 + 18 + BoardState.slideOffsetY;
                        if (span == 0) {
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax, ay, 22, 16);
                            SpriteSheet.draw(g, 126, ax, ay - y1, 20);
                        } else {
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax, ay, 22, 16);
                            SpriteSheet.draw(g, 126, ax, ay - y1, 20);
                            int ax2 = boardX + (column + span) * 26 + 2;
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax2, ay, 22, 16);
                            SpriteSheet.draw(g, 127, ax2, ay - y1, 20);
                        }
                    }
                    if (span != 0) {
                        int px = boardX + BoardState.largeTileCell % 6 * 26;
                        int py = boardY + BoardState.largeTileCell / 6 * 26;
                        int leftX = px + 2;
                        int topY = py - 8 + BoardState.slideOffsetY;
                        int rightX = px + 52 - 2;
                        int bottomY = py + 2 + 26 + BoardState.slideOffsetY;
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(leftX, topY, 22, 35);
                        SpriteSheet.draw(g, 122, leftX, topY - y2, 20);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(leftX, bottomY, 22, 35);
                        SpriteSheet.draw(g, 121, leftX, bottomY - y3 - 2, 20);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(rightX - 22, topY, 22, 35);
                        SpriteSheet.draw(g, 124, rightX, topY - y2, 24);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(rightX - 22, bottomY, 22, 35);
                        SpriteSheet.draw(g, 123, rightX, bottomY - y3 - 2, 24);
                    }
                } else if (row > -1) {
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
                            SpriteSheet.draw(g, 114, ax, ay - frameB, 20);
                        } else {
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax, ay, 16, 22);
                            SpriteSheet.draw(g, 114, ax, ay - frameB, 20);
                            int ay2 = boardY + (row + span) * 26 + 2;
                            g.setClip(0, 0, viewW, viewH);
                            g.clipRect(ax, ay2, 16, 22);
                            SpriteSheet.draw(g, 115, ax, ay2 - frameA, 20);
                        }
                    }
                    if (span != 0) {
                        int px = boardX + BoardState.largeTileCell % 6 * 26;
                        int py = boardY + BoardState.largeTileCell / 6 * 26;
                        int leftX = px - 8 + BoardState.slideOffsetX;
                        int topY = py + 2;
                        int rightX = px + 52 + BoardState.slideOffsetX + 8;
                        int bottomY = py + 26 + 2;
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(leftX, topY, 35, 22);
                        SpriteSheet.draw(g, 70, leftX, topY - frameB, 20);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(leftX, bottomY, 35, 22);
                        SpriteSheet.draw(g, 71, leftX, bottomY - frameA, 20);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(rightX - 35, topY, 35, 22);
                        SpriteSheet.draw(g, 72, rightX, topY - frameB, 24);
                        g.setClip(0, 0, viewW, viewH);
                        g.clipRect(rightX - 35, bottomY, 35, 22);
                        SpriteSheet.draw(g, 73, rightX, bottomY - frameA, 24);
                    }
                }
            }
            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        }
    }

    private static void drawMarkers(Graphics g, int cell, int x, int y) {
        if (BoardState.hasFlag(1L << cell, BoardState.shakeLayer, BoardState.layers)) {
            y -= shakeY;
        }
        // entries of five ints: x offset, y offset, ..., frame
        for (int i = 0; i < 40; i += 5) {
            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
            int frameX = visibleCounts[i + 4] / 3 * 7;
            int mx = x + 13 + visibleCounts[i + 0];
            int my = y + 13 + visibleCounts[i + 1];
            g.clipRect(mx, my, 7, 7);
            SpriteSheet.draw(g, 37, mx - frameX, my, 20);
        }
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    private static void drawTiles(Graphics g, int x, int y) {
        g.setClip(x, y, boardSize, boardSize);
        boolean moving = false;

        for (int pos = 0; pos < 36; pos++) {
            long boA = 1L << pos;
            boolean flag = (BoardState.layers[BoardState.heldLayer] & boA) != 0L;

            if (BoardState.tileAt(boA, BoardState.layers) != -1
                    || BoardState.hasFlag(boA, BoardState.ghostLayer, BoardState.layers)) {
                int col = pos % 6;
                int row = pos / 6;
                int dx = 0;
                int dy = 0;
                moving = false;
                int s = col * 26;
                int cellY = y + row * 26;
                int cellX = x + s;

                if (BoardState.allColumnsSliding || BoardState.firstSlideColumn == col
                        || BoardState.secondSlideColumn == col) {
                    dy = BoardState.slideOffsetY;
                    if (BoardState.allColumnsSliding && col % 2 == 0) {
                        dy = -dy;
                    }
                    if (dy > 0) {
                        cellSlide[pos]--;
                        if (cellSlide[pos] < -4) {
                            cellSlide[pos] = -4;
                        }
                        BoardState.layers[BoardState.slideDownLayer] |= boA;
                        BoardState.layers[BoardState.slideActiveLayer] |= boA;
                        moving = true;
                    } else if (dy < 0) {
                        cellSlide[pos]++;
                        if (cellSlide[pos] > 4) {
                            cellSlide[pos] = 4;
                        }
                        BoardState.layers[BoardState.slideUpLayer] |= boA;
                        BoardState.layers[BoardState.slideActiveLayer] |= boA;
                        moving = true;
                    }
                    if (row == 5 && dy < 0) {
                        int wrapped = pos - 30;
                        if (pos - 6 == BoardState.largeTileCell) {
                            drawTileBase(g, wrapped, cellX, dy + cellY + 26, -1, false);
                            drawTileBase(g, wrapped + 1, cellX + 26, dy + cellY + 26, -1, false);
                        } else {
                            drawTileBase(g, wrapped, cellX, dy + cellY + 26, -1, flag);
                        }
                    } else if (row == 0 && dy > 0) {
                        int wrapped = pos + 30;
                        if (pos == BoardState.largeTileCell) {
                            drawTileBase(g, wrapped, cellX, y - 26 + dy, -1, false);
                            drawTileBase(g, wrapped + 1, cellX + 26, y - 26 + dy, -1, false);
                        } else {
                            drawTileBase(g, wrapped, cellX, y - 26 + dy, -1, flag);
                        }
                    }
                }
                if (BoardState.firstSlideRow == row
                        || BoardState.secondSlideRow == row) {
                    dx = BoardState.slideOffsetX;
                    if (BoardState.slideOffsetX > 0) {
                        cellSlide[pos]--;
                        if (cellSlide[pos] < -4) {
                            cellSlide[pos] = -4;
                        }
                        BoardState.layers[BoardState.slideRightLayer] |= boA;
                        BoardState.layers[BoardState.slideActiveLayer] |= boA;
                        moving = true;
                    } else if (BoardState.slideOffsetX < 0) {
                        cellSlide[pos]++;
                        if (cellSlide[pos] > 4) {
                            cellSlide[pos] = 4;
                        }
                        BoardState.layers[BoardState.slideLeftLayer] |= boA;
                        BoardState.layers[BoardState.slideActiveLayer] |= boA;
                        moving = true;
                    }
                    if (col == 5 && BoardState.slideOffsetX < 0) {
                        if (pos - 1 == BoardState.largeTileCell) {
                            drawTileBase(g, pos - 5, dx + cellX + 26, cellY, -1, false);
                            drawTileBase(g, pos - 5 + 6, dx + cellX + 26, dy + cellY + 26, -1, false);
                        } else {
                            drawTileBase(g, pos - 5, dx + cellX + 26, cellY, -1, flag);
                        }
                    } else if (col == 0 && BoardState.slideOffsetX > 0) {
                        if (pos == BoardState.largeTileCell) {
                            drawTileBase(g, pos + 6 - 1, x - 26 + dx, cellY, -1, false);
                            drawTileBase(g, pos + 6 - 1 + 6, x - 26 + dx, cellY + 26, -1, false);
                        } else {
                            drawTileBase(g, pos + 6 - 1, x - 26 + dx, cellY, -1, flag);
                        }
                    }
                }
                int drawY = dy + cellY;
                int drawX = dx + cellX;
                int slideX = drawX;
                int slideY = drawY;
                updateSlide(pos, moving);
                if ((BoardState.layers[BoardState.slideDownLayer] & boA) == 0L
                        && (BoardState.layers[BoardState.slideUpLayer] & boA) == 0L) {
                    slideX += cellSlide[pos];
                } else {
                    slideY += cellSlide[pos];
                }
                drawTileAt(g, pos, drawX, drawY, -1, flag, slideX, slideY);
            }
        }
        g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);
    }

    private static void updateSlide(int pos, boolean moving) {
        long boA = 1L << pos;
        int addSlideDelta = 2;

        if ((BoardState.layers[BoardState.slideActiveLayer] & boA) == 0L)
            addSlideDelta = 1;

        // springs back and bounces once to the other side before settling
        if ((BoardState.layers[BoardState.slideDownLayer] & boA) != 0L) {
            if (!moving)
                cellSlide[pos] += addSlideDelta;

            if (cellSlide[pos] >= 0
                    && (BoardState.layers[BoardState.slideActiveLayer] & boA) == 0L) {
                cellSlide[pos] = 0;
                BoardState.layers[BoardState.slideDownLayer] &= ~boA;
            } else if (cellSlide[pos] >= 2) {
                cellSlide[pos] = 2;
                BoardState.layers[BoardState.slideUpLayer] |= boA;
                BoardState.layers[BoardState.slideDownLayer] &= ~boA;
                BoardState.layers[BoardState.slideActiveLayer] &= ~boA;
            }
        } else if ((BoardState.layers[BoardState.slideUpLayer] & boA) != 0L) {
            if (!moving)
                cellSlide[pos] -= addSlideDelta;

            if (cellSlide[pos] <= 0
                    && (BoardState.layers[BoardState.slideActiveLayer] & boA) == 0L) {
                cellSlide[pos] = 0;
                BoardState.layers[BoardState.slideUpLayer] &= ~boA;
            } else if (cellSlide[pos] <= -2) {
                cellSlide[pos] = -2;
                BoardState.layers[BoardState.slideDownLayer] |= boA;
                BoardState.layers[BoardState.slideUpLayer] &= ~boA;
                BoardState.layers[BoardState.slideActiveLayer] &= ~boA;
            }
        } else if ((BoardState.layers[BoardState.slideRightLayer] & boA) != 0L) {
            if (!moving)
                cellSlide[pos] += addSlideDelta;

            if (cellSlide[pos] >= 0
                    && (BoardState.layers[BoardState.slideActiveLayer] & boA) == 0L) {
                cellSlide[pos] = 0;
                BoardState.layers[BoardState.slideRightLayer] &= ~boA;
            } else if (cellSlide[pos] >= 2) {
                cellSlide[pos] = 2;
                BoardState.layers[BoardState.slideLeftLayer] |= boA;
                BoardState.layers[BoardState.slideRightLayer] &= ~boA;
                BoardState.layers[BoardState.slideActiveLayer] &= ~boA;
            }
        } else if ((BoardState.layers[BoardState.slideLeftLayer] & boA) != 0L) {
            if (!moving)
                cellSlide[pos] -= addSlideDelta;

            if (cellSlide[pos] <= 0
                    && (BoardState.layers[BoardState.slideActiveLayer] & boA) == 0L) {
                cellSlide[pos] = 0;
                BoardState.layers[BoardState.slideLeftLayer] &= ~boA;
            } else if (cellSlide[pos] <= -2) {
                cellSlide[pos] = -2;
                BoardState.layers[BoardState.slideRightLayer] |= boA;
                BoardState.layers[BoardState.slideLeftLayer] &= ~boA;
                BoardState.layers[BoardState.slideActiveLayer] &= ~boA;
            }
        }
    }

    private static void drawProgressBar(Graphics g) {
        int rs = SpriteSheet.width(40) * BoardState.lives;
        int rt = (SpriteSheet.canvasWidth - rs) / 2;

        for (int j = 0; j < BoardState.lives; j++) {
            if (flameFrame != -1 && (flameFrame == -1 || j == BoardState.lives - 1)) {
                if (flameFrame != -1) {
                    char frameH;
                    int rZ = (frameH = "".charAt(2 * flameFrame + 1)) - SpriteSheet.height(40);
                    char frameY = "".charAt(2 * flameFrame + 1);
                    char frameW = "".charAt(2 * flameFrame);
                    g.setClip(
                            rt - (digitWidth - SpriteSheet.width(40)) / 2,
                            181 - rZ / 2,
                            frameW,
                            frameH);
                    SpriteSheet.draw(g, 6,
                            rt - (digitWidth - SpriteSheet.width(40)) / 2,
                            181 - rZ / 2 - frameY, 20);
                    flameFrame--;
                }
            } else {
                SpriteSheet.draw(g, 40, rt, 181, 20);
            }
            rt += SpriteSheet.width(40);
        }
    }

    private static void drawCounters(Graphics g, int only) {
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        int frameW = SpriteSheet.width(42);
        int frameH = SpriteSheet.height(42) / 8;
        int px = boardX;
        int py = boardY;
        int inset = 0;
        int end = 36;
        int i_0 = 0;

        if (only != -1) {
            i_0 = only;
            end = only + 1;
        }

        for (; i_0 < end; i_0++) {
            if (BoardState.counterStates[i_0] > -1) {
                int k;
                if ((k = BoardState.counterStates[i_0]) < 0) {
                    return;
                }
                if (BoardState.counterSprites[i_0] == -1) {
                    return;
                }
                int j = k * 4;
                char sprite = "".charAt(BoardState.counterSprites[i_0]);
                inset = 0;
                if (BoardState.counterStates[i_0] > 6) {
                    if (BoardState.counterStates[i_0] == 7) {
                        inset = 1;
                    } else {
                        inset = 2;
                    }
                }
                int cx = px + i_0 % 6 * 26;
                int cy = py + i_0 / 6 * 26;
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 3 + inset, cy + j + frameH, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 3, cy, 20);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 26 - 9 + inset, cy - 3 - frameH + j, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 26 - 9, cy - 3, 20);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 13 + inset, cy + j, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 13, cy, 20);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 14 + inset, cy + 17 + j + frameH, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 14, cy + 17, 20);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 26 - 15 + inset, cy + 23 - frameH + j, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 26 - 15, cy + 23, 20);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + 7 + inset, cy + 26 - 7 + j, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 7, cy + 26 - 7, 20);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(cx + inset + 26 - 3, cy + 26 - 11 + j + frameH * 2, frameW - inset * 2, frameH);
                SpriteSheet.draw(g, sprite, cx + 26 - 3, cy + 26 - 11, 20);
            }
        }
        g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);
    }

    private static void drawTileLabels(Graphics g) {
        for (int i_0 = 0; i_0 < 36; i_0++) {
            if (BoardState.labelFrames[i_0] > -1) {
                int frame;
                if ((frame = BoardState.labelFrames[i_0]) == -1) {
                    return;
                }
                if (BoardState.labelSprites[i_0] == -1) {
                    return;
                }
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                char sprite = "".charAt(BoardState.labelSprites[i_0]);
                char frameY = "".charAt(2 * frame + 1);
                char frameW = "".charAt(2 * frame);
                char frameH = "".charAt(2 * frame + 1);
                int lx = boardX + i_0 % 6 * 26 - 4;
                int ly = boardY + i_0 / 6 * 26 - (frameH - 26) / 2;
                g.clipRect(lx, ly, frameW, frameH);
                SpriteSheet.draw(g, sprite, lx, ly - frameY, 20);
            }
        }
        g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);
    }

    private static void drawTileBase(Graphics g, int cellPos, int x, int y, int forcedTile, boolean large) {
        drawTileAt(g, cellPos, x, y, forcedTile, large, x, y);
    }

    private static void drawTileAt(Graphics g, int cellPos, int x, int y, int forcedTile, boolean large,
                                   int px, int py) {
        g.setClip(boardX, boardY, boardSize, boardSize);
        long boA;
        int k;
        if ((k = BoardState.tileAt(boA = 1L << cellPos, BoardState.layers)) == -1)
            return;
        int frameOffset = 0;
        int dk;
        if (forcedTile < 0 && large) {
            dk = 52;
        } else {
            dk = 26;
        }

        if (!large) {
            int frame;
            if ((frame = BoardState.tileFrames[cellPos]) > midRow)
                frame = maxRow - frame;
            frameOffset = frame * dk;
        }

        if (k >= 0) {
            if (forcedTile < 0 && large) {
                if (cellPos == BoardState.largeTileCell) {
                    g.clipRect(x, y, dk, dk);
                    SpriteSheet.draw(g, "".charAt(k), x, y, 20);
                    drawTileOverlay(g, px, py, k, boA, true);
                }
            } else {
                if (forcedTile >= 0)
                    k = forcedTile;
                g.clipRect(x, y, dk, dk);
                SpriteSheet.draw(g, "".charAt(k), x, y - frameOffset, 20);
                drawTileOverlay(g, px, py, k, boA, false);
            }
        }

        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    private static void drawTileOverlay(Graphics g, int x, int y, int tile, long boA, boolean large) {
        if (!large) {
            x += 7;
            y += 13;
        } else {
            x += 21;
            y += 37;
        }
        boolean showMark = Game.mode != 2 && (BoardState.layers[BoardState.lockedLayer] & boA) == 0L
                || Game.mode == 2 && !Game.selecting;
        if (showMark) {
            if ((BoardState.layers[BoardState.selectedLayer] & boA) != 0L) {
                int iconY = y - iconHalf;
                x -= 2;
                g.clipRect(x, iconY, SpriteSheet.width(103), iconHeight);
                int frame;
                if ((frame = cursorFrame) > 4) {
                    frame = 8 - frame;
                }
                SpriteSheet.draw(g, 103, x, iconY - frame * iconHeight, 20);
                drawTileShadow(g, x + 2, iconY + 2, boA);
                return;
            }
            SpriteSheet.draw(g, 141, x, y, 20);
            drawTileShadow(g, x, y, boA);
            return;
        }
        SpriteSheet.draw(g, "".charAt(tile), x, y, 20);
    }

    private static void drawTileShadow(Graphics g, int px, int py, long boA) {
        int frame = BoardState.markFrame(boA);
        int frameY = tileHeight * frame;
        px += 2;
        py += 2;

        if ((BoardState.layers[BoardState.dropLayer] & boA) == 0L) {
            if ((BoardState.layers[BoardState.nudgeLeftLayer] & boA) != 0L)
                px -= slideStep;
            else if ((BoardState.layers[BoardState.nudgeRightLayer] & boA) != 0L)
                px += slideStep;
            else if ((BoardState.layers[BoardState.nudgeUpLayer] & boA) != 0L)
                py -= slideStep;
            else if ((BoardState.layers[BoardState.nudgeDownLayer] & boA) != 0L)
                py += slideStep;
        }
        g.clipRect(px, py, tileWidth, tileHeight);
        SpriteSheet.draw(g, 152, px, py - frameY, 20);
    }

    private static void drawSmallIcon(Graphics g, int x, int y, int j, int limit) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (limit > 0) {
            g.clipRect(Math.max(limit, x), y,
                    SpriteSheet.width(141), SpriteSheet.height(141));
        } else {
            g.clipRect(x, y, SpriteSheet.width(141),
                    SpriteSheet.height(141));
        }

        SpriteSheet.draw(g, 141, x, y, 20);
        x += 2;
        y += 2;
        j = j * tileHeight;
        g.clipRect(Math.max(limit, x), y, tileWidth, tileHeight);
        SpriteSheet.draw(g, 152, x, y - j, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawArrows(Graphics g) {
        int spriteSize;
        int half = (spriteSize = SpriteSheet.width(62)) >> 1;
        for (int i = 0; i < BoardState.pathCount; i++) {
            int iS;
            if ((iS = BoardState.pathProgress[i]) != -1) {
                int lastStep = (BoardState.pathLengths[i] / 2 - 1) * 3;
                int firstLeaf = 0;
                int lastLeaf = 4;
                int endStep = lastStep + 5 - 1;
                if (iS <= 5) {
                    firstLeaf = 5 - iS;
                } else if (iS > lastStep) {
                    lastLeaf = endStep - iS;
                }
                int leavesToShow = lastLeaf - firstLeaf + 1;
                if (iS > lastStep) {
                    iS = lastStep;
                }
                int step = iS;
                int leafNum = iS % 3;
                // three leaves per outline edge, walked backwards from the head
                while (step >= iS - leavesToShow) {
                    int ip = step / 3 * 2;
                    int xPlus = 0;
                    int yPlus = 0;

                    if (endStep <= 0) {
                        return;
                    }

                    if (cellOutlines[i][ip + 2] == cellOutlines[i][ip]) {
                        if (cellOutlines[i][ip + 1] > cellOutlines[i][ip + 3]) {
                            yPlus = -13;
                        } else {
                            yPlus = 13;
                        }
                    } else if (cellOutlines[i][ip] > cellOutlines[i][ip + 2]) {
                        xPlus = -13;
                    } else {
                        xPlus = 13;
                    }

                    g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                    g.clipRect(
                            cellOutlines[i][ip] - half + xPlus * leafNum,
                            cellOutlines[i][ip + 1] - half + yPlus * leafNum,
                            spriteSize,
                            spriteSize);
                    char sprite = "".charAt(BoardState.pathSprites[i]);
                    int leafX = cellOutlines[i][ip] - half + xPlus * leafNum;
                    int leafY = cellOutlines[i][ip + 1] - half + yPlus * leafNum;
                    int frame = lastLeaf;
                    lastLeaf = frame - 1;
                    SpriteSheet.draw(g, sprite, leafX, leafY - frame * spriteSize, 20);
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

    static void computeCellOutlines() {
        for (int o = 0; o < BoardState.pathCount; o++) {
            int cursor = -1;

            BoardState.activePaths |= 1 << o;
            BoardState.pathProgress[o] = 0;

            // collect the outer edges of the path's cells as start/end points
            for (int cellPos = 0; cellPos < 36; cellPos++) {
                if ((BoardState.pathCells[o] & 1L << cellPos) != 0L) {
                    int px = cellPos % 6;
                    int py = cellPos / 6;
                    if (py == 0
                            || (BoardState.pathCells[o] & 1L << cellPos - 6) == 0L) {
                        edgeStarts[++cursor] = (boardX + px * 26);
                        edgeStarts[++cursor] = (boardY + py * 26);
                        edgeEnds[cursor - 1] = (boardX + px * 26 + 26);
                        edgeEnds[cursor] = (boardY + py * 26);
                    }
                    if (px == 0
                            || (BoardState.pathCells[o] & 1L << cellPos - 1) == 0L) {
                        edgeStarts[++cursor] = (boardX + px * 26);
                        edgeStarts[++cursor] = (boardY + py * 26 + 26);
                        edgeEnds[cursor - 1] = (boardX + px * 26);
                        edgeEnds[cursor] = (boardY + py * 26);
                    }
                    if (py == 5
                            || (BoardState.pathCells[o] & 1L << cellPos + 6) == 0L) {
                        edgeStarts[++cursor] = (boardX + px * 26 + 26);
                        edgeStarts[++cursor] = (boardY + py * 26 + 26);
                        edgeEnds[cursor - 1] = (boardX + px * 26);
                        edgeEnds[cursor] = (boardY + py * 26 + 26);
                    }
                    if (px == 5
                            || (BoardState.pathCells[o] & 1L << cellPos + 1) == 0L) {
                        edgeStarts[++cursor] = (boardX + px * 26 + 26);
                        edgeStarts[++cursor] = (boardY + py * 26);
                        edgeEnds[cursor - 1] = (boardX + px * 26 + 26);
                        edgeEnds[cursor] = (boardY + py * 26 + 26);
                    }
                }
            }

            // chain the edges into one outline
            int gj = 0;
            cellOutlines[o][gj++] = edgeStarts[0];
            cellOutlines[o][gj++] = edgeStarts[1];
            cellOutlines[o][gj++] = edgeEnds[0];
            cellOutlines[o][gj++] = edgeEnds[1];
            int i;
            for (i = 2; i != cursor + 3; i += 2) {
                for (int e = 2; e < cursor; e += 2) {
                    if (cellOutlines[o][i] == edgeStarts[e] && cellOutlines[o][i + 1] == edgeStarts[e + 1]) {
                        cellOutlines[o][gj++] = edgeEnds[e];
                        cellOutlines[o][gj++] = edgeEnds[e + 1];
                    }
                }
            }
            if (i > maxPathLen) {
                maxPathLen = i;
            }
            BoardState.pathLengths[o] = i;
        }
    }

    private static void drawRings(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        int cH = BoardState.effectCount(BoardState.layers);
        int cE = -1;
        int cF = 0;
        for (int i = 0; i < cH; i++) {
            int boardX1 = boardX;
            int boardY1 = boardY;
            int ringSize = 26;
            cE = Util.nextSetBit(BoardState.layers[BoardState.effectLayer], cE + 1);
            if (cE == -1)
                return;
            int cTY = boardY1 + cE / 6 * 26;
            int cTX = boardX1 + cE % 6 * 26;
            if ((BoardState.ringMask & 1L << cE) != 0L) {
                cF++;
                if (cF == 2 || BoardState.firstRingGrowth == -1) {
                    ringSize = 26 + BoardState.secondRingGrowth;
                } else if (cF == 1) {
                    ringSize = 26 + BoardState.firstRingGrowth;
                }

                int borderThickness = Math.max(ringSize / 26, 4);

                g.setColor(0x7f7f7f);
                g.drawArc(cTX, cTY, ringSize, ringSize, 0, 360);
                for (int i2 = 1; i2 <= borderThickness; i2++) {
                    g.setColor(0xf2f2f2);
                    g.drawArc(cTX + i2, cTY + i2, ringSize - i2 * 2,
                            ringSize - i2 * 2, 0, 360);
                }
                for (int i2 = 1; i2 <= borderThickness; i2++) {
                    g.setColor(0xadadad);
                    g.drawArc(cTX + i2, cTY + i2, ringSize - i2 * 2,
                            ringSize - i2 * 2, borderThickness - i2,
                            90 + borderThickness - i2 * 3);
                }
                for (int i2 = 1; i2 <= borderThickness; i2++) {
                    g.setColor(0xbababa);
                    g.drawArc(cTX + i2, cTY + i2, ringSize - i2 * 2,
                            ringSize - i2 * 2, 190 + borderThickness - i2, 70
                            + borderThickness - i2 * 4);
                }
                g.setColor(0x7f7f7f);
                g.drawArc(cTX + borderThickness + 1, cTY + borderThickness + 1,
                        ringSize - borderThickness * 2, ringSize
                        - borderThickness * 2, 0, 360);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    private static void drawEffectTiles(Graphics g) {
        int cH;
        if ((cH = BoardState.effectCount(BoardState.layers)) == 0) {
            return;
        }
        int cE = -1;
        for (int i = 0; i < cH; i++) {
            g.setClip(boardX, boardY, boardSize, boardSize);
            int boardX1 = boardX;
            int boardY1 = boardY;
            cE = Util.nextSetBit(BoardState.layers[BoardState.effectLayer], cE + 1);
            if (cE == -1) {
                return;
            }
            int cTY = boardY1 + cE / 6 * 26;
            int cTX = boardX1 + cE % 6 * 26;
            if (Game.state == 9) {
                if (BoardState.firstSlideColumn != cE % 6
                        && BoardState.secondSlideColumn != cE % 6) {
                    if (BoardState.firstSlideRow == cE / 6
                            || BoardState.secondSlideRow == cE / 6) {
                        cTX += BoardState.slideOffsetX;
                    }
                } else {
                    cTY += BoardState.slideOffsetY;
                }
            }

            if ((BoardState.ringMask & 1L << cE) == 0L) {
                g.clipRect(cTX, cTY, SpriteSheet.width(128), SpriteSheet.height(128));
                SpriteSheet.draw(g, 128, cTX, cTY, 20);
            }
            boolean found = false;
            int slot = -1;
            for (int cX = 0; cX < 30; cX++) {
                if (magnetCells[cX] != -1 && magnetCells[cX] == cE) {
                    found = true;
                    slot = cX;
                    break;
                }
            }

            if (found) {
                if (magnetFrame[slot] == 5) {
                    magnetCells[slot] = -1;
                } else {
                    drawSpark(g, cTX + magnetOffsetX[slot], cTY + magnetOffsetY[slot], magnetFrame[slot]);
                    magnetFrame[slot]++;
                }
            } else if (Util.nextInt(7) == 1) {
                for (int cX = 0; cX < 30; cX++) {
                    if (magnetCells[cX] == -1) {
                        magnetCells[cX] = cE;
                        magnetFrame[cX] = 0;
                        int pick = Util.nextInt("".length() / 2) * 2;
                        magnetOffsetX[cX] = "".charAt(pick);
                        magnetOffsetY[cX] = "".charAt(pick + 1);
                        break;
                    }
                }
            }
        }
        g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);
    }

    private static void drawGrid(Graphics g, int tick, int x, int y) {
        g.setClip(x, y, 156, 156);

        allSettled = true;
        if (Game.fallSpeed == 0) {
            dragAccum = 0;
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

        dragAccum += Game.fallSpeed;
        for (int pos = 0; pos < 36; pos++) {
            long bit;
            if (BoardState.tileAt(bit = 1L << pos, BoardState.layers) >= 0) {
                boolean permaClipped = false;
                int colDiff = pos % 6;
                int px = x + colDiff * 26;
                if (BoardState.largeTileCell == pos) {
                    permaClipped = true;
                } else if ((BoardState.layers[BoardState.heldLayer] & bit) != 0L) {
                    continue;
                }

                int target;
                int travelled;
                int rowDiff;
                if (BoardState.fallDistances[pos] >= 0) {
                    if ((BoardState.layers[BoardState.shakeLayer] & 1L << pos) == 0L) {
                        target = BoardState.fallDistances[pos] * 26;
                        travelled = dragAccum;
                        rowDiff = y + pos / 6 * 26 + Math.min(travelled, target);
                    } else {
                        target = BoardState.fallDistances[pos] * 26;
                        travelled = -Game.riseOffset;
                        rowDiff = y + pos / 6 * 26 + Math.min(travelled, target);
                    }
                } else {
                    // negative entries pack the rows above the board (high 16 bits) and the fall distance
                    int rowsAbove = -BoardState.fallDistances[pos] >> 16;
                    int rows = -BoardState.fallDistances[pos] & 0xffff;
                    int delay = Math.min(20 * -rowsAbove + tick * 3, 0);
                    if (BoardState.columnRefill && colDiff == BoardState.refillColumn) {
                        target = (rows + BoardState.refillCount) * 26;
                        travelled = dragAccum + delay;
                        rowDiff = y - 26 * rowsAbove + Math.min(travelled, target)
                                - BoardState.refillCount * 26;
                    } else if ((BoardState.layers[BoardState.shakeLayer] & BoardState.columnMask << pos % 6) == 0L) {
                        target = rows * 26;
                        travelled = dragAccum + delay;
                        rowDiff = y - 26 * rowsAbove + Math.min(dragAccum + delay, rows * 26);
                    } else {
                        target = rows * 26;
                        travelled = -Game.riseOffset - 20 * rowsAbove;
                        rowDiff = y - 26 * rowsAbove + Math.min(target, travelled);
                    }
                }
                if (travelled < target) {
                    allSettled = false;
                }

                if (BoardState.fallDistances[pos] != 0 && target > travelled) {
                    cellSlide[pos]--;
                    if (cellSlide[pos] < -4)
                        cellSlide[pos] = -4;
                    BoardState.layers[BoardState.slideDownLayer] |= bit;
                    BoardState.layers[BoardState.slideActiveLayer] |= bit;
                } else {
                    updateSlide(pos, false);
                }
                int tP = rowDiff + cellSlide[pos];
                BoardState.hasFlag(1L << pos, BoardState.shakeLayer, BoardState.layers);
                drawTileAt(g, pos, px, rowDiff, -1, permaClipped, px, tP);

                if (BoardState.hasFlag(bit, BoardState.effectLayer, BoardState.layers)) {
                    g.setClip(x, y, 156, 156);
                    g.clipRect(px, rowDiff, SpriteSheet.width(128), SpriteSheet.height(128));
                    SpriteSheet.draw(g, 128, px, rowDiff, 20);
                }
            }
        }
        if (!BoardState.columnRefill && BoardState.largeTileCell >= 0 && BoardState.refillColumn >= 0) {
            for (int drawC = 0; drawC < BoardState.refillCount; drawC++) {
                int px = x + BoardState.refillColumn * 26;
                int rowsAbove = BoardState.refillCount - drawC + BoardState.refillOffset;
                int total = BoardState.refillOffset + BoardState.refillCount;
                int i_0 = y - 26 * rowsAbove + Math.min(dragAccum, total * 26);
                drawTileBase(g, 6 * drawC + BoardState.refillColumn, px, i_0,
                        BoardState.refillTiles[BoardState.refillCount - drawC - 1], false);
            }
        }
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    private static void drawScoreBar(Graphics g) {
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        if (Game.mode == 2) {
            DigitRenderer.drawNumber(g, Game.level + 1, 147, 7, 4);
            return;
        }
        if (Game.mode != 4 && !Game.showLevelInfo) {
            int fw1 = Math.max(Game.level, 1);
            if (Game.mode != 3) {
                DigitRenderer.drawNumber(g, fw1, 160, 186, 4);
            } else {
                DigitRenderer.drawNumber(g, fw1 - 4, 160, 186, 4);
            }
        }

        int fw = BoardState.totalScore - BoardState.spentScore;
        DigitRenderer.drawNumber(g, fw, 155 - DigitRenderer.numberWidth(fw, 2), infoY, 2);
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    private static int drawNumber(Graphics g, int num, int x, int y, int anchor, int yShift) {
        int width = 0;
        if (num > 9) {
            width = drawNumber(g, num / 10, x + width, y, anchor, yShift);
        }

        char cA = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ["
                .charAt(num % 10 + yShift * (charsetLength / 4));
        TextRenderer.drawChar(g, cA, x + width, y, anchor);
        return width + TextRenderer.charWidth(cA, anchor);
    }

    private static void drawSparkles(Graphics g) {
        if (!Game.showLevelInfo && Game.state != 3 && Game.state != 10) {
            for (int yOffset = 0; yOffset < BoardState.popupX.length; yOffset++) {
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                if (BoardState.popupTimers[yOffset] != -1) {
                    BoardState.popupTimers[yOffset]++;
                    int hA = BoardState.popupTimers[yOffset] * -1;

                    if (BoardState.popupTimers[yOffset] == 20) {
                        BoardState.popupTimers[yOffset] = -1;
                    }

                    if (!BoardState.popupVisible[yOffset] && BoardState.isPopupReady(yOffset)) {
                        BoardState.popupVisible[yOffset] = true;
                    }

                    if (BoardState.popupVisible[yOffset]) {
                        int i = 0;
                        if (20 + hA <= 6) {
                            i = 3 - (20 + hA) / 2;
                        }
                        if (BoardState.popupValues[yOffset] == -2000) {
                            int frameY = i * 12;
                            g.clipRect(BoardState.popupX[yOffset],
                                    BoardState.popupY[yOffset] + hA,
                                    SpriteSheet.width(60), 12);
                            SpriteSheet.draw(g, 60,
                                    BoardState.popupX[yOffset], BoardState.popupY[yOffset]
                                            + hA - frameY, 20);
                        } else if (BoardState.popupValues[yOffset] == -1000) {
                            int frameY = i * 12;
                            g.clipRect(BoardState.popupX[yOffset],
                                    BoardState.popupY[yOffset] + hA,
                                    SpriteSheet.width(142), 12);
                            SpriteSheet.draw(g, 142,
                                    BoardState.popupX[yOffset], BoardState.popupY[yOffset]
                                            + hA - frameY, 20);
                        } else if (BoardState.popupValues[yOffset] <= 0) {
                            g.clipRect(BoardState.popupX[yOffset] - 1,
                                    BoardState.popupY[yOffset] + hA, charGap,
                                    lineHeight - -2);
                            SpriteSheet.draw(g, 19, BoardState.popupX[yOffset]
                                    - charGap * 10, BoardState.popupY[yOffset]
                                    + hA - i * lineHeight, 20);
                            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                            drawNumber(g, BoardState.popupValues[yOffset] * -1,
                                    BoardState.popupX[yOffset] + charGap, BoardState.popupY[yOffset]
                                            + hA, 4, i);
                        } else {
                            drawNumber(g, BoardState.popupValues[yOffset],
                                    BoardState.popupX[yOffset], BoardState.popupY[yOffset]
                                            + hA, 4, i);
                        }
                    }
                }
            }
            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        }
    }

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
                        floatTimers[k + 1] - frameY, 20);
                g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                g.clipRect(floatTimers[k] - (digitWidth >> 1), floatTimers[k + 1], frameW, frameH);
                SpriteSheet.draw(g, 6, floatTimers[k] - (digitWidth >> 1),
                        floatTimers[k + 1] - frameY, 20);
            } else {
                floatTimers[k + 0] = -1;
                floatTimers[k + 1] = -1;
                floatTimers[k + 2] = -1;
                floatTimers[k + 3] = -1;
            }
        }

        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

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
        SpriteSheet.draw(g, 37, x - (frame - k) * 7, y, 20);
        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
    }

    private static void drawLevelInfo(Graphics g) {
        if (Game.infoTitleText >= 0) {
            int yJ = TextRenderer.fontHeight(5);
            int yL;
            if (Game.infoHintText < 0) {
                yL = 2 * yJ + 4 * SpriteSheet.height(132) + SpriteSheet.height(50);
            } else {
                yL = 3 * yJ + 4;
                if (Game.infoFooterText >= 0) {
                    yL += yJ;
                }
            }
            yL += 8;
            int yK = boardY + boardSize / 2 - yL / 2;

            drawRoundPanel(g, boardX, yK, boardSize, yL, 13);

            // key icons, shifted to their pressed frame while the key is held
            if (Game.infoHintText < 0 && Game.state == 4) {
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
                SpriteSheet.draw(g, 120, leftX - leftShift, leftY, 20);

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
                SpriteSheet.draw(g, 119, rightX - rightShift, rightY, 20);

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
                SpriteSheet.draw(g, 132, downX - downShift, downY, 20);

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
                SpriteSheet.draw(g, 131, upX - upShift, upY, 20);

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
                SpriteSheet.draw(g, 50, fireX - fireShift, fireY, 20);
                yK += 4;
            } else {
                yK = boardY + boardSize / 2 - 3 * yJ / 2;
                if (Game.infoFooterText >= 0) {
                    yK -= yJ / 2;
                }
            }
            int yY = SpriteSheet.centerX;

            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
            DigitRenderer.drawText(g, Game.infoTitleText, yY, yK, 5, 2);
            DigitRenderer.drawText(g, Game.infoBodyText, yY, yK + yJ, 5, 2);
            if (Game.infoHintText >= 0) {
                DigitRenderer.drawText(g, Game.infoHintText, yY, yK + 2 * yJ, 5, 2);
            }
            if (Game.infoFooterText >= 0) {
                DigitRenderer.drawText(g, Game.infoFooterText, yY, yK + 3 * yJ, 5, 2);
            }
        }
    }

    private static void drawHints(Graphics g) {
        if (BoardState.hintPhase >= 0) {
            int boardSize3;
            int M_21 = (boardSize3 = SpriteSheet.width(62)) >> 1;
            int K_23 = (4 - BoardState.hintPhase / 3) * boardSize3;
            int K_2 = boardX + 13;
            int L_2 = boardY + 13;
            for (int u_8 = 0; u_8 < 36; u_8++) {
                if ((1L << u_8 & Game.hintMask) != 0L) {
                    int cellCX = K_2 + 26 * (u_8 % 6);
                    int cellCY = L_2 + 26 * (u_8 / 6);
                    // sprites orbit the cell centre on a radius growing with the phase
                    for (int index = 0; index < 32; index += 2) {
                        g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
                        int K_3 = cellCX + FixedMath.toInt(FixedMath.mul(orbitOffsets[index + 0],
                                1024 * ((BoardState.hintPhase << 1) + 13)));
                        int L_3 = cellCY + FixedMath.toInt(FixedMath.mul(orbitOffsets[index + 1],
                                1024 * ((BoardState.hintPhase << 1) + 13)));
                        g.clipRect(K_3 - M_21, L_3 - M_21, boardSize3, boardSize3);
                        SpriteSheet.draw(g, "".charAt((index >> 1) % 5), K_3 - M_21,
                                L_3 - M_21 - K_23, 20);
                    }
                }
            }
            g.setClip(0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        }
    }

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
            slideImage = Image.createImage("");
            Image.createImage("");
            Image.createImage("");
            Image.createImage("");
        } catch (Exception e) {
        }
    }

    static void releaseImages() {
        slideImage = null;
    }

    static void drawLoading(Graphics g) {
        g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);

        g.setColor(0);
        g.fillRect(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);

        int h;
        int y;
        int barW = SpriteSheet.canvasWidth * 80 / 100;
        if (slideImage != null) {
            h = slideImage.getHeight() + 10 + 10;
            y = (SpriteSheet.canvasHeight - h) / 2;
            SpriteSheet.drawImage(g, slideImage, SpriteSheet.canvasWidth / 2, y, 17);
            y += h - 10;
        } else {
            y = (SpriteSheet.canvasHeight - 10) / 2;
        }

        if (LoadProgress.percent > 0) {
            g.setClip(0, 0, SpriteSheet.canvasWidth, SpriteSheet.canvasHeight);

            g.setColor(0x888888);
            g.fillRoundRect((SpriteSheet.canvasWidth - barW) / 2, y, barW, 10, 3, 3);

            GradientBar.fill(g, (SpriteSheet.canvasWidth - barW) / 2, y + 1, barW / 2,
                    7, 136, 136, 136, 238, 238, 238, false);
            GradientBar.fill(g, (SpriteSheet.canvasWidth - barW) / 2 + barW / 2, y + 1, barW / 2,
                    7, 238, 238, 238, 136, 136, 136, false);

            int fill = Math.min(LoadProgress.percent * (barW - 2) / 100, barW - 2);

            g.setColor(0xcc0000);
            g.fillRoundRect((SpriteSheet.canvasWidth - barW) / 2 + 1, y
                    + 1, fill, 8, 3, 3);
        }
    }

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
        SpriteSheet.draw(g, 12, 34, 181, 20);
    }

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
                        int barEnd = 31 + 124 * (BoardState.progress * 100 / BoardState.progressMax) / 100;
                        switch (kind) {
                            case 1:
                            case 2:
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
                                SpriteSheet.draw(g, 6, noticeX, noticeY - frameY, 20);
                                break;
                            }
                            case 4: {
                                int index2 = 0;
                                if (frame >= 2) {
                                    index2 = 4 - frame;
                                }
                                int frameX = index2 * (SpriteSheet.width(37) / 3);
                                g.clipRect(Math.max(noticeX, barEnd), noticeY, SpriteSheet.width(37) / 3,
                                        SpriteSheet.height(37));
                                SpriteSheet.draw(g, 37, noticeX - frameX, noticeY, 20);
                                break;
                            }
                            case 5: {
                                int index3 = frame;
                                if (frame >= 3) {
                                    index3 = 6 - frame;
                                }
                                char frameY = "".charAt(2 * index3 + 1);
                                char frameW = "".charAt(2 * index3);
                                char frameH = "".charAt(2 * index3 + 1);
                                g.clipRect(Math.max(noticeX, barEnd), noticeY, frameW, frameH);
                                SpriteSheet.draw(g, 6, noticeX, noticeY - frameY, 20);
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
        SpriteSheet.draw(g, body, bodyX, bodyY, 20);

        if (!blink) {
            g.setClip(headX, headY, headW, headH);
            SpriteSheet.draw(g, showMsg ? 7 : 133, headX, headY - headFrameY, 20);
            g.setClip(leftEyeX, leftEyeY, eyeW, eyeH);
            SpriteSheet.draw(g, 18, leftEyeX, leftEyeY - eyeFrameY, 20);
            g.setClip(rightEyeX, rightEyeY, eyeW, eyeH);
            SpriteSheet.draw(g, 18, rightEyeX, rightEyeY - eyeFrameY, 20);
        } else {
            g.setClip(headX, headY, SpriteSheet.width(82), SpriteSheet.height(82));
            SpriteSheet.draw(g, 82, headX, headY, 20);
        }

        if (showMsg) {
            // drops of four ints: x, y, lifetime, age (-1 when free)
            for (int yOffset = 0; yOffset < 16; yOffset += 4) {
                if (comboTimers[yOffset + 3] < 0 && Util.nextInt(20) == 0) {
                    if (Util.nextInt(2) == 0) {
                        comboTimers[yOffset + 0] = leftEyeX;
                        comboTimers[yOffset + 1] = leftEyeY + eyeH;
                        comboTimers[yOffset + 2] = Util.nextInt(20) + 20;
                        comboTimers[yOffset + 3] = 0;
                    } else {
                        comboTimers[yOffset + 0] = rightEyeX;
                        comboTimers[yOffset + 1] = rightEyeY + eyeH;
                        comboTimers[yOffset + 2] = Util.nextInt(20) + 20;
                        comboTimers[yOffset + 3] = 0;
                    }
                }
                if (comboTimers[yOffset + 3] >= 0) {
                    comboTimers[yOffset + 1]++;
                    comboTimers[yOffset + 3]++;
                    if (comboTimers[yOffset + 3] >= comboTimers[yOffset + 2]) {
                        comboTimers[yOffset + 3] = -1;
                    } else {
                        int frame;
                        if ((frame = comboTimers[yOffset + 3] / (comboTimers[yOffset + 2] / 3)) > 2) {
                            frame = 2;
                        }
                        char dropH = "".charAt(frame * 2 + 0);
                        char dropY = "".charAt(frame * 2 + 1);

                        g.setClip(comboTimers[yOffset + 0],
                                comboTimers[yOffset + 1],
                                SpriteSheet.width(112),
                                dropH);
                        SpriteSheet.draw(
                                g,
                                112,
                                comboTimers[yOffset + 0],
                                comboTimers[yOffset + 1] - dropY, 20);

                        g.setClip(comboTimers[yOffset + 0],
                                comboTimers[yOffset + 1],
                                SpriteSheet.width(112),
                                dropH);
                        SpriteSheet.draw(
                                g,
                                112,
                                comboTimers[yOffset + 0],
                                comboTimers[yOffset + 1] - dropY, 20);
                    }
                }
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }
}
