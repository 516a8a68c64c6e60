import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
    static GameScreen instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int viewWidth;
    static int viewHeight;
    static boolean paused = false;
    static boolean hintShown = false;
    static Image[] images = new Image[167];
    static int menuIndex;
    static int menuCount;
    private static boolean centeredText;
    static final int[] intParam = {0, 32, 64};
    static Font[] fonts;
    static int textStyle;
    // Row indexes into cellFlags; each row holds one bit per board cell.
    static final int firstRowIndex = flagBase + 1;
    static final int flagThird = firstRowIndex + 1;
    static final int flagFourth = flagThird + 1;
    static final int flagFifth = flagFourth + 1;
    static final int flagSixth = flagFifth + 1;
    static final int flagSeventh = flagSixth + 1;
    static final int flagEighth = flagSeventh + 1;
    static final int flagNinth = flagEighth + 1;
    static final int flagGroupNext = flagGroupBase + 1;
    static final int flagLaterNext = flagLaterBase + 1;
    static final int boxEnd = flagStateBase + 1;
    static final int flagAfterBoxEnd = boxEnd + 1;
    static final int flagBeforeResult = flagAfterBoxEnd + 1;
    static final int idxResult = flagBeforeResult + 1;
    static final int flagMoveUp = idxResult + 1;
    static final int flagMoveDown = flagMoveUp + 1;
    static final int flagMoving = flagMoveDown + 1;
    static final int flagMoveLeft = flagMoving + 1;
    static final int flagMoveRight = flagMoveLeft + 1;
    static final short[] cellData = new short[400];
    static final int[] fallOffsets = new int[4];
    static final long[] cellFlags = new long[flagCount];
    static final int[] cellColors = new int[36];
    static final boolean[] optionFlags = new boolean[13];
    static final int[] blockX = new int[30];
    static final int[] blockY = new int[30];
    static final int[] blockKind = new int[30];
    static final boolean[] blockActive = new boolean[30];
    static final int[] blockAlive = new int[30];
    static final int[] fallDistances = new int[36];
    static int cursorIndex = -1;
    static int cursorState = 0;
    static boolean abortFlag = false;
    static int cascadeColumn = -1;
    static int cascadeLength = -1;
    static int cascadeBase = -1;
    static long cellMaskBase = 0L;
    static int cursorCol2;
    static int cursorRow2;
    static int altRow = -1;
    static int altCol = -1;
    static int colOffset;
    static int moveDeltaX;
    static int firstBonus = -1;
    static int primaryRingSize = -1;
    static long bonusTimer = 0L;
    static int totalScore = 0;
    static int scoreOffset;
    static int wavePhase = 0;
    static final int glyphCount = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    static int sparkleWidth;
    static int boardX = 0;
    static int boardY = 0;
    static int scoreY = 0;
    static int boardSize = 156;
    static final int[] itemIds = new int[40];
    static final int[] markedCells = new int[32];
    static final int[] markX = new int[32];
    static final int[] markY = new int[32];
    static final int[] markFrames = new int[32];
    static int ballWidth = 0;
    static int ballHeight = 0;
    static final int[] pathPoints = new int[32];
    static final int[] cellDrops = new int[36];
    static int fallProgress = 0;
    static Image backBuffer = null;
    static boolean settled;
    private static Player player = null;

    private static void paintSelectionRings(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int count = countBlockers(occupancy);
        int cell = -1;
        int ringIndex = 0;
        for (int i = 0; i < count; i++) {
            int left = boardX;
            int top = boardY;
            int size = 26;
            if ((cell = nextSetBitFrom(occupancy[firstRowIndex], cell + 1)) == -1) {
                return;
            }
            int y = top + cell / 6 * 26;
            int x = left + cell % 6 * 26;
            if ((bonusTimer & 1L << cell) != 0L) {
                if (++ringIndex != 2 && firstBonus != -1) {
                    if (ringIndex == 1) {
                        size = 26 + firstBonus;
                    }
                } else {
                    size = 26 + ringSizeB;
                }
                int depth = Math.max(size / 26, 4);
                graphics.setColor(8355711);
                graphics.drawArc(x, y, size, size, 0, 360);
                for (int ring = 1; ring <= depth; ring++) {
                    graphics.setColor(15921906);
                    graphics.drawArc(x + ring, y + ring, size - ring * 2, size - ring * 2, 0, 360);
                }
                for (int ring = 1; ring <= depth; ring++) {
                    graphics.setColor(11382189);
                    graphics.drawArc(x + ring, y + ring, size - ring * 2, size - ring * 2, depth - ring, 90 + depth - ring * 3);
                }
                for (int ring = 1; ring <= depth; ring++) {
                    graphics.setColor(12237498);
                    graphics.drawArc(x + ring, y + ring, size - ring * 2, size - ring * 2, 190 + depth - ring, 70 + depth - ring * 4);
                }
                graphics.setColor(8355711);
                graphics.drawArc(x + depth + 1, y + depth + 1, size - depth * 2, size - depth * 2, 0, 360);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    private static void paintCells2(Graphics graphics) {
        int count;
        if ((count = countBlockers(occupancy)) == 0) {
            return;
        }
        int cell = -1;
        for (int i = 0; i < count; i++) {
            graphics.setClip(boardX, boardY, boardSize, boardSize);
            int left = boardX;
            int top = boardY;
            if ((cell = nextSetBitFrom(occupancy[firstRowIndex], cell + 1)) == -1) {
                return;
            }
            int y = top + cell / 6 * 26;
            int x = left + cell % 6 * 26;
            if (Game.state == 9) {
                if (colHighlight != cell % 6 && altColumn != cell % 6) {
                    if (cursorRow3 == cell / 6 || altRow == cell / 6) {
                        x += colOffset;
                    }
                } else {
                    y += moveDeltaX;
                }
            }
            if ((bonusTimer & 1L << cell) == 0L) {
                graphics.clipRect(x, y, getImageWidth(128), getImageHeight(128));
                drawSpriteAt(graphics, 128, x, y, 20);
            }
            boolean marked = false;
            int markSlot = -1;
            for (int slot = 0; slot < 30; slot++) {
                if (markedCells[slot] != -1 && markedCells[slot] == cell) {
                    marked = true;
                    markSlot = slot;
                    break;
                }
            }
            if (marked) {
                if (markFrames[markSlot] == 5) {
                    markedCells[markSlot] = -1;
                } else {
                    paintCellMark(graphics, x + markX[markSlot], y + markY[markSlot], markFrames[markSlot]);
                    markFrames[markSlot]++;
                }
            } else if (nextRandom(7) == 1) {
                for (int slot = 0; slot < 30; slot++) {
                    if (markedCells[slot] == -1) {
                        markedCells[slot] = cell;
                        markFrames[slot] = 0;
                        int offset = nextRandom("\3\4\17\3\11\12\21\17\4\20\14\22".length() / 2) * 2;
                        markX[slot] = "\3\4\17\3\11\12\21\17\4\20\14\22".charAt(offset);
                        markY[slot] = "\3\4\17\3\11\12\21\17\4\20\14\22".charAt(offset + 1);
                        break;
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
    }

    private static void paintBoard(Graphics graphics, int step, int originX, int originY) {
        graphics.setClip(originX, originY, 156, 156);
        settled = true;
        if (Game.fallSpeed == 0) {
            dropProgress = 0;
            for (int cell = 0; cell < 36; cell++) {
                if (cellCounts[cell] != 0) {
                    long bit = 1L << cell;
                    cellDrops[cell] = 0;
                    occupancy[flagMoveDown] &= ~bit;
                    occupancy[flagMoveUp] &= ~bit;
                    occupancy[rowSpan] &= ~bit;
                    occupancy[flagMoveRight] &= ~bit;
                    occupancy[flagMoving] &= ~bit;
                }
            }
        }
        dropProgress += Game.fallSpeed;
        for (int cell = 0; cell < 36; cell++) {
            long bit = 1L << cell;
            if (findCellIndex(bit, occupancy) < 0) {
                continue;
            }
            boolean selected = false;
            int column = cell % 6;
            int x = originX + column * 26;
            if (cursorIndex == cell) {
                selected = true;
            } else if ((occupancy[boxEnd] & bit) != 0L) {
                continue;
            }
            int target;
            int progress;
            int y;
            if (cellCounts[cell] >= 0) {
                if ((occupancy[idxResult] & 1L << cell) == 0L) {
                    target = cellCounts[cell] * 26;
                    progress = dropProgress;
                    y = originY + cell / 6 * 26 + Math.min(progress, target);
                } else {
                    target = cellCounts[cell] * 26;
                    progress = -Game.riseOffset;
                    y = originY + cell / 6 * 26 + Math.min(progress, target);
                }
            } else {
                // packed as rows above the board in the high half, rows to fall in the low half
                int rowsAbove = -cellCounts[cell] >> 16;
                int rows = -cellCounts[cell] & 0xffff;
                int delay = Math.min(20 * -rowsAbove + step * 3, 0);
                if (abortFlag && column == cascadeColumn) {
                    target = (rows + cascadeLength) * 26;
                    progress = dropProgress + delay;
                    y = originY - 26 * rowsAbove + Math.min(progress, target) - cascadeLength * 26;
                } else if ((occupancy[idxResult] & cellMaskBase << cell % 6) == 0L) {
                    target = rows * 26;
                    progress = dropProgress + delay;
                    y = originY - 26 * rowsAbove + Math.min(dropProgress + delay, rows * 26);
                } else {
                    target = rows * 26;
                    progress = -Game.riseOffset - 20 * rowsAbove;
                    y = originY - 26 * rowsAbove + Math.min(target, progress);
                }
            }
            if (progress < target) {
                settled = false;
            }
            if (cellCounts[cell] != 0 && target > progress) {
                cellDrops[cell]--;
                if (cellDrops[cell] < -4) {
                    cellDrops[cell] = -4;
                }
                occupancy[flagMoveDown] |= bit;
                occupancy[flagMoving] |= bit;
            } else {
                updateCellOffset(cell, false);
            }
            int droppedY = y + cellDrops[cell];
            if (testBits(1L << cell, idxResult, occupancy));
            drawCellWithOffset(graphics, cell, x, y, -1, selected, x, droppedY);
            if (testBits(bit, firstRowIndex, occupancy)) {
                graphics.setClip(originX, originY, 156, 156);
                graphics.clipRect(x, y, getImageWidth(128), getImageHeight(128));
                drawSpriteAt(graphics, 128, x, y, 20);
            }
        }
        if (!abortFlag && cursorIndex >= 0 && cascadeColumn >= 0) {
            for (int i = 0; i < cascadeLength; i++) {
                int x = originX + cascadeColumn * 26;
                int rowsAbove = cascadeLength - i + cascadeBase;
                int rows = cascadeBase + cascadeLength;
                int y = originY - 26 * rowsAbove + Math.min(dropProgress, rows * 26);
                drawCell(graphics, 6 * i + cascadeColumn, x, y, fallOffsets[cascadeLength - i - 1], false);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintStatus2(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (Game.mode == 2) {
            drawNumber(graphics, Game.level + 1, 147, 7, 4);
            return;
        }
        if (Game.mode != 4 && !Game.showInfo) {
            int level = Math.max(Game.level, 1);
            if (Game.mode != 3) {
                drawNumber(graphics, level, 160, 186, 4);
            } else {
                drawNumber(graphics, level - 4, 160, 186, 3);
            }
        }
        int score = (int) (scoreTotal - offset);
        drawNumber(graphics, score, 155 - numberWidth(score, 2), labelY, 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws the digits most significant first and returns the total width drawn.
    private static int drawNumber(Graphics graphics, int value, int x, int y, int anchor, int style) {
        int width = 0;
        if (value > 9) {
            width = 0 + drawNumber(graphics, value / 10, x + 0, y, anchor, style);
        }
        char glyph = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".charAt(value % 10 + style * (glyphCount / 4));
        drawChar(graphics, glyph, x + width, y, anchor);
        return width + charWidth2(glyph, anchor);
    }

    private static void paintFloatingScores(Graphics graphics) {
        if (!Game.showInfo && Game.state != 3 && Game.state != 10) {
            for (int i = 0; i < blockX.length; i++) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (blockAlive[i] == -1) {
                    continue;
                }
                blockAlive[i]++;
                int rise = blockAlive[i] * -1;
                if (blockAlive[i] == 20) {
                    blockAlive[i] = -1;
                }
                if (!flags2[i] && placePopup(i)) {
                    flags2[i] = true;
                }
                if (flags2[i]) {
                    int fade = 0;
                    if (20 + rise <= 6) {
                        fade = 3 - (20 + rise) / 2;
                    }
                    if (blockKind[i] == -2000) {
                        int frameOffset = fade * 12;
                        graphics.clipRect(blockX[i], blockY[i] + rise, getImageWidth(60), 12);
                        drawSpriteAt(graphics, 60, blockX[i], blockY[i] + rise - frameOffset, 20);
                    } else if (blockKind[i] == -1000) {
                        int frameOffset = fade * 12;
                        graphics.clipRect(blockX[i], blockY[i] + rise, getImageWidth(142), 12);
                        drawSpriteAt(graphics, 142, blockX[i], blockY[i] + rise - frameOffset, 20);
                    } else if (blockKind[i] <= 0) {
                        graphics.clipRect(blockX[i] - 1, blockY[i] + rise, ballWidth, ballHeight - -2);
                        drawSpriteAt(graphics, 19, blockX[i] - ballWidth * 10, blockY[i] + rise - fade * ballHeight, 20);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        drawNumber(graphics, blockKind[i] * -1, blockX[i] + ballWidth, blockY[i] + rise, 4, fade);
                    } else {
                        drawNumber(graphics, blockKind[i], blockX[i], blockY[i] + rise, 4, fade);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    private static void paintSparkles(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (itemIds[0] == -1) {
            return;
        }
        for (int i = 0; i < itemIds.length; i += 4) {
            if (itemIds[i + 2] >= 0) {
                itemIds[i + 2]--;
                itemIds[i + 3]++;
                int frame = itemIds[i + 3] % 4;
                char frameOffset = "\0\0\0\20\0\40\0\60".charAt(2 * frame + 1);
                char frameWidth = "\20\20\20\20\20\20\20\20".charAt(2 * frame);
                char frameHeight = "\20\20\20\20\20\20\20\20".charAt(2 * frame + 1);
                graphics.clipRect(itemIds[i + 0] - (spacing >> 1), itemIds[i + 1], frameWidth, frameHeight);
                drawSpriteAt(graphics, 6, itemIds[i + 0] - (spacing >> 1), itemIds[i + 1] - frameOffset, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.clipRect(itemIds[i + 0] - (spacing >> 1), itemIds[i + 1], frameWidth, frameHeight);
                drawSpriteAt(graphics, 6, itemIds[i + 0] - (spacing >> 1), itemIds[i + 1] - frameOffset, 20);
            } else {
                itemIds[i + 0] = -1;
                itemIds[i + 1] = -1;
                itemIds[i + 2] = -1;
                itemIds[i + 3] = -1;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void spawnSparkle(int x, int y, int duration) {
        int slot = 0;
        while (itemIds[slot] >= 0) {
            slot += 4;
            if (slot >= itemIds.length) {
                return;
            }
        }
        itemIds[slot + 0] = x;
        itemIds[slot + 1] = y;
        itemIds[slot + 2] = duration;
        itemIds[slot + 3] = nextRandom(4);
    }

    private static void paintCellMark(Graphics graphics, int x, int y, int frame) {
        int frameShift;
        if (frame == 3) {
            frameShift = 2;
        } else if (frame == 4) {
            frameShift = 4;
        } else {
            if (frame > 4) {
                return;
            }
            frameShift = 0;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(x, y, 7, 7);
        drawSpriteAt(graphics, 37, x - (frame - frameShift) * 7, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintMenu2(Graphics graphics) {
        if (Game.infoTitle >= 0) {
            int lineHeight = fontHeight(5);
            int height;
            if (Game.infoHint < 0) {
                height = 2 * lineHeight + 4 * getImageHeight(132) + getImageHeight(50);
            } else {
                height = 3 * lineHeight + 4;
                if (Game.infoFooter >= 0) {
                    height += lineHeight;
                }
            }
            height += 8;
            int top = boardY + boardSize / 2 - height / 2;
            paintRoundedPanel(graphics, boardX, top, boardSize, height, 13);
            if (Game.infoHint < 0 && Game.state == 4) {
                int leftSize = getImageWidth(120) >> 1;
                int leftFrame;
                if ((Game.keysPressed & 0x1000) != 0) {
                    leftFrame = leftSize;
                } else {
                    leftFrame = 0;
                }
                int leftX = centerX - 2 * leftSize;
                int leftY = centerY - leftSize / 2;
                graphics.setClip(leftX, leftY, leftSize, getImageHeight(120));
                drawSpriteAt(graphics, 120, leftX - leftFrame, leftY, 20);
                int rightSize = getImageWidth(119) >> 1;
                int rightFrame;
                if ((Game.keysPressed & 0x2000) != 0) {
                    rightFrame = 0;
                } else {
                    rightFrame = rightSize + 1;
                }
                int rightX = centerX + rightSize;
                int rightY = centerY - rightSize / 2;
                graphics.setClip(rightX, rightY, rightSize, getImageHeight(119));
                drawSpriteAt(graphics, 119, rightX - rightFrame, rightY, 20);
                int downSize = getImageWidth(132) >> 1;
                int downX = centerX - downSize / 2;
                int downY = centerY + downSize;
                int downFrame;
                if ((Game.keysPressed & 0x8000) != 0) {
                    downFrame = downSize + 1;
                } else {
                    downFrame = 0;
                }
                graphics.setClip(downX, downY, downSize, getImageHeight(132));
                drawSpriteAt(graphics, 132, downX - downFrame, downY, 20);
                int upSize = getImageWidth(131) >> 1;
                int upX = centerX - upSize / 2;
                int upY = centerY - upSize * 2;
                int upFrame;
                if ((Game.keysPressed & 0x4000) != 0) {
                    upFrame = upSize + 1;
                } else {
                    upFrame = 0;
                }
                graphics.setClip(upX, upY, upSize, getImageHeight(131));
                drawSpriteAt(graphics, 131, upX - upFrame, upY, 20);
                int fireSize = getImageWidth(50) >> 1;
                int fireX = centerX - fireSize / 2;
                int fireY = centerY - fireSize / 2;
                int fireFrame;
                if ((Game.keysPressed & 0x10000) != 0) {
                    fireFrame = fireSize;
                } else {
                    fireFrame = 0;
                }
                graphics.setClip(fireX, fireY, fireSize, getImageHeight(50));
                drawSpriteAt(graphics, 50, fireX - fireFrame, fireY, 20);
                top += 4;
            } else {
                top = boardY + boardSize / 2 - 3 * lineHeight / 2;
                if (Game.infoFooter >= 0) {
                    top -= lineHeight / 2;
                }
            }
            int textX = centerX;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawLabel(graphics, Game.infoTitle, textX, top, 5, 2);
            drawLabel(graphics, Game.infoBody, textX, top + lineHeight, 5, 2);
            if (Game.infoHint >= 0) {
                drawLabel(graphics, Game.infoHint, textX, top + 2 * lineHeight, 5, 2);
            }
            if (Game.infoFooter >= 0) {
                drawLabel(graphics, Game.infoFooter, textX, top + 3 * lineHeight, 5, 2);
            }
        }
    }

    private static void paintWaveText(Graphics graphics) {
        if (wavePhase >= 0) {
            int size;
            int half = (size = getImageWidth(62)) >> 1;
            int frameOffset = (4 - wavePhase / 3) * size;
            int originX = boardX + 13;
            int originY = boardY + 13;
            for (int cell = 0; cell < 36; cell++) {
                if ((1L << cell & Game.hintMask) != 0L) {
                    int cellX = originX + 26 * (cell % 6);
                    int cellY = originY + 26 * (cell / 6);
                    for (int point = 0; point < 32; point += 2) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // path points are fixed-point values scaled by the growing radius
                        int x = cellX + fixedToInt(fixedMul(pathPoints[point + 0], 1024 * ((wavePhase << 1) + 13)));
                        int y = cellY + fixedToInt(fixedMul(pathPoints[point + 1], 1024 * ((wavePhase << 1) + 13)));
                        graphics.clipRect(x - half, y - half, size, size);
                        drawSpriteAt(graphics, "?@A>BCDE?".charAt((point >> 1) % 5), x - half, y - half - frameOffset, 20);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private static void paintRoundedPanel(Graphics graphics, int x, int y, int width, int height, int arc) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRoundRect(x, y, width, height, arc, arc);
        graphics.setColor(16777215);
        graphics.drawRoundRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1, arc, arc);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void loadImages() {
        try {
            backBuffer = Image.createImage("/l.png");
            Image.createImage("/l1.png");
            Image.createImage("/l2.png");
            Image.createImage("/l3.png");
        } catch (Exception exception) {
        }
    }

    private static void releaseImages() {
        backBuffer = null;
    }
}
