import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
    static GameScreen instance;
    static int screenWidth;
    static int screenHeight;
    static int keyState;
    static boolean started = false;
    static int gameMode = 1;
    static int menuIndex = 0;
    static String message = "";
    static Image[] images = new Image[167];
    static String[] texts = new String[175];
    static int textColor = 16777215;
    static int tick;
    static int timer;
    static final int[] alignments = {8, 0, 16};
    static Font font = Font.getDefaultFont();
    static String[] lines;
    static int[] lineOffsets;
    static int lineCount;
    static final int colorLayers = "\0\0\0\0\0\0\0\0\0".length();
    static final int puzzleLayers = "\0\0\0\0\0\0\0\0\0".length() - 1;
    static final char lastColor = (char) (colorLayers - 1);
    static final int fadeLayer1 = fadeLayer + 1;
    static final int fadeLayer2 = fadeLayer1 + 1;
    static final int fadeLayer3 = fadeLayer2 + 1;
    static final int firstCell = rowLayerStart + 1;
    static final int midRowLayerNext = midRowLayer + 1;
    static final int cellSpan = lastRowLayer + 1;
    static final int endRowIndex = cellSpan + 1;
    static final int boxStart = lockLayer + 1;
    static final int indexL = boxStart + 1;
    static final int bufferSize = colorLayers + extraLayerCount;
    static final int levelDataSpan = puzzleLayers * 3 * 2;
    static final short[] history = new short[400];
    static final int[] cellTimers = new int[36];
    static final long[] occupancy = new long[bufferSize];
    static final long[] solution = new long[bufferSize];
    static final int[] cellValues = new int[36];
    static final long[] matchMasks = new long[13];
    static final int[] matchColors = new int[13];
    static final boolean[] boardBits = new boolean[13];
    static final int[] slots = new int[10];
    static final int[] effectX = new int[30];
    static final int[] effectY = new int[30];
    static final int[] effectDx = new int[30];
    static final int[] effectDy = new int[30];
    static final boolean[] effectActive = new boolean[30];
    static final int[] effectTime = new int[30];
    static final int[] cellStates = new int[36];
    static final int[] cellFromX = new int[36];
    static final int[] cellTargets = new int[36];
    static final int[] cellFromY = new int[36];
    static final int[] cellFlags = new int[36];
    static int targetScore = 0;
    static int timeLimit = 0;
    static int boxCell = -1;
    static boolean hintShown = false;
    static int boxColor = -1;
    static boolean boxPlaced = false;
    static int shiftColumn = -1;
    static int shiftAmount = -1;
    static int lives = 2;
    static boolean suppressMatch = false;
    static long solutionBox = 0L;
    static int matchCount;
    static int stackSize;
    static int phase = 1;
    static int combo = 0;
    static int filledCount = 0;
    static int progressMax;
    static int moveTotal = 0;
    static int pickedRow = -1;
    static int cursorPos = 3;
    static int pickedColumn = -1;
    static int dragStart = -1;
    static int chain = 0;
    static String[] levelData;
    static int stagesPerLevel;
    static int solved0 = 0;
    static int solved1 = 0;
    static int solved2 = 0;
    static int solved3 = 0;
    static int solutionBoxCell = -1;
    static boolean tipShown = false;
    static final String[] tips = {"", "", "",
            ""};
    static int tipIndex = 0;
    static int bonusCount = 0;
    static int difficulty;
    private static Player player = null;

    static void markMatches(long[] bits, boolean animate) {
        bits[indexL] = 0L;
        if (Game.state == 2) {
            return;
        }
        long visited = 0L;
        long layerBits = -1L;
        activePathCount = 0;
        for (int cell = 0; cell < 36; cell++) {
            long cellBit;
            int layer;
            if ((layer = findCellIndex(cellBit = 1L << cell, bits)) >= 0 && layer < bits.length) {
                layerBits = bits[layer];
            }
            if ((visited & cellBit) == 0L) {
                hintCounter = 0;
                int groupSize = 1;
                long group;
                if ((cellBit & bits[boxEnd]) != 0L) {
                    if (cursorIndex != cell) {
                        continue;
                    }
                    markCursorBlock();
                    group = 195L << cursorIndex;
                } else {
                    push(cell);
                    group = cellBit;
                }
                // flood fill over same-colored neighbours
                while (hintCounter > 0) {
                    int current;
                    int row = (current = pop()) / 6;
                    int col;
                    if ((col = current % 6) < 5) {
                        long next = 1L << current + 1;
                        if ((group & next) == 0L && (layerBits & next) != 0L) {
                            if ((next & bits[boxEnd]) != 0L) {
                                markCursorBlock();
                                group |= 195L << cursorIndex;
                            } else {
                                push(current + 1);
                                group |= next;
                            }
                            groupSize++;
                        }
                    }
                    if (row < 5) {
                        long next = 1L << current + 6;
                        if ((group & next) == 0L && (layerBits & next) != 0L) {
                            if ((next & bits[boxEnd]) != 0L) {
                                markCursorBlock();
                                group |= 195L << cursorIndex;
                            } else {
                                push(current + 6);
                                group |= next;
                            }
                            groupSize++;
                        }
                    }
                    if (col > 0) {
                        long next = 1L << current - 1;
                        if ((group & next) == 0L && (layerBits & next) != 0L) {
                            if ((next & bits[boxEnd]) != 0L) {
                                markCursorBlock();
                                group |= 195L << cursorIndex;
                            } else {
                                push(current - 1);
                                group |= next;
                            }
                            groupSize++;
                        }
                    }
                    if (row > 0) {
                        long next = 1L << current - 6;
                        if ((group & next) == 0L && (layerBits & next) != 0L) {
                            if ((next & bits[boxEnd]) != 0L) {
                                markCursorBlock();
                                group |= 195L << cursorIndex;
                            } else {
                                push(current - 6);
                                group |= next;
                            }
                            groupSize++;
                        }
                    }
                }
                if (groupSize >= 3) {
                    bitIndex[activePathCount] = layer;
                    activeMasks[activePathCount++] = group;
                }
                visited |= group;
            }
        }
        if (activePathCount == 0) {
            arrowTimer = 0;
        }
        if (activePathCount > 0 && animate && comboLevel < 2) {
            buildPaths();
            for (int index = 0; index < activePathCount; index++) {
                bits[indexL] |= activeMasks[index];
            }
            if (!dirty && comboLevel == 1) {
                dirty = true;
                Game.events[Game.eventCount] = 99;
                Game.eventCount++;
            }
        }
    }

    // pushes the four cells of the 2x2 box
    private static void markCursorBlock() {
        push(cursorIndex);
        push(cursorIndex + 1);
        push(cursorIndex + 6);
        push(cursorIndex + 6 + 1);
    }

    private static void planMove(int cell, int color) {
        int leftEmpty = 0;
        int rightEmpty = 0;
        int column;
        for (int index = column = cell % 6; index < 36; index += 6) {
            if (cellCounts[index] < 0) {
                leftEmpty++;
            }
            if (cellCounts[index + 1] < 0) {
                rightEmpty++;
            }
        }
        cascadeColumn = -1;
        cascadeLength = 0;
        if (rightEmpty < leftEmpty) {
            cascadeLength = leftEmpty - rightEmpty;
            cascadeColumn = column + 1;
        } else if (rightEmpty > leftEmpty) {
            cascadeLength = rightEmpty - leftEmpty;
            cascadeColumn = column;
        }
        int leftSeen = 0;
        int rightSeen = 0;
        cursorIndex = cell;
        occupancy[boxEnd] = 0L;
        for (int index = column + 30; index >= 0; index -= 6) {
            if (cellCounts[index] < 0) {
                leftSeen++;
                if (column == cascadeColumn) {
                    if (leftSeen == 1) {
                        occupancy[boxEnd] |= 1L << index;
                    } else if (leftSeen == 2) {
                        cursorIndex = index;
                        occupancy[boxEnd] |= 1L << index;
                    }
                } else if (leftSeen == cascadeLength + 1) {
                    occupancy[boxEnd] |= 1L << index;
                } else if (leftSeen == cascadeLength + 2) {
                    cursorIndex = index;
                    occupancy[boxEnd] |= 1L << index;
                }
            }
            if (cellCounts[index + 1] < 0) {
                rightSeen++;
                if (column != cascadeColumn) {
                    if (rightSeen < 3) {
                        occupancy[boxEnd] |= 1L << index + 1;
                    }
                } else if (rightSeen > cascadeLength && rightSeen < cascadeLength + 3) {
                    occupancy[boxEnd] |= 1L << index + 1;
                }
            }
        }
        if (color < 0 || color >= emptyCell) {
            color = nextRandom(emptyCell);
        }
        lastKey = color;
        abortFlag = true;
        for (int layer = 0; layer < bufferSize; layer++) {
            if (layer != boxEnd) {
                occupancy[layer] &= ~occupancy[boxEnd];
            }
        }
        occupancy[color] |= occupancy[boxEnd];
    }

    static int findCellIndex(long mask, long[] bits) {
        for (int layer = 0; layer < cellCount; layer++) {
            if ((bits[layer] & mask) != 0L) {
                return layer;
            }
        }
        return -1;
    }

    private static int rowOf(long mask) {
        for (int layer = firstCell; layer < endRowIndex; layer++) {
            if ((occupancy[layer] & mask) != 0L) {
                return cellSpan - layer;
            }
        }
        return 0;
    }

    private static long bitAt(int j, int l) {
        int i = l * 6 + j;
        return 1L << (i);
    }

    static void setBits(long mask, int layer, long[] bits) {
        bits[layer] |= mask;
    }

    static boolean testBits(long mask, int layer, long[] bits) {
        if ((bits[layer] & mask) != 0L) {
            return true;
        }
        return false;
    }

    static void clearBits(long mask, int layer, long[] bits) {
        bits[layer] &= ~mask;
    }

    static void setExclusive(long[] bits, int layer, long mask) {
        for (int index = 0; index < bufferSize; index++) {
            bits[index] &= ~mask;
        }
        bits[layer] |= mask;
    }

    private static long readCell(int l, int j, long[] bits) {
        return bits[j] >> (l * 6) & ((1L << (1 * 6)) - 1);
    }

    private static void writeCell(int l, int j, long data, long[] bits) {
        int shift = l * 6;
        bits[j] = bits[j] & ~(((1L << (1 * 6)) - 1) << shift);
        bits[j] = bits[j] | (data << shift);
    }

    static void rotateColumn(int j, boolean ropLeft, long[] bits, boolean animate) {
        if (cursorIndex != -1 && edgeStepAlt(j, bits) != 0) {
            int column = cursorIndex % 6;
            if (ropLeft) {
                if (column >= 4) {
                    return;
                }
                cursorIndex++;
            } else {
                if (column <= 0) {
                    return;
                }
                cursorIndex--;
            }
        }

        for (int layer = 0; layer < bufferSize; layer++) {
            writeCell(j, layer, rotateBits6(readCell(j, layer, bits), ropLeft), bits);

            if ((readCell(j, boxEnd, bits) & 0x3fL) != 0L) {
                if (j != 0) {
                    if (j == 5) {
                        writeCell(j - 1, layer, rotateBits6(readCell(j - 1, layer, bits), ropLeft), bits);
                        continue;
                    }
                    if ((readCell(j - 1, boxEnd, bits) & 0x3fL) != 0L) {
                        writeCell(j - 1, layer, rotateBits6(readCell(j - 1, layer, bits), ropLeft), bits);
                        continue;
                    }
                }
                writeCell(j + 1, layer, rotateBits6(readCell(j + 1, layer, bits), ropLeft), bits);
            }
        }

        if (ropLeft) {
            int first = j * 6, last = first + 6 - 1;
            int saved = cellAge[last];
            for (int index = last; index > first; index--) {
                cellAge[index] = cellAge[index - 1];
            }
            cellAge[first] = saved;
        } else {
            int first = j * 6, last = first + 6 - 1;
            int saved = cellAge[first];
            for (int index = first; index < last; index++) {
                cellAge[index] = cellAge[index + 1];
            }
            cellAge[last] = saved;
        }

        markMatches(bits, animate);
    }

    private static long readColumnBits(int l, int j, long[] bits) {
        long result = 0;
        for (int row = 0; row < 6; row++) {
            if ((bits[j] & bitAt(l, row)) > 0L) {
                result += (1L << (row));
            }
        }
        return result;
    }

    private static void writeColumnBits(int j, int l, long data, long[] bits) {
        for (int row = 0; row < 6; row++) {
            clearBits(bitAt(j, row), l, bits);
        }
        for (int row = 0; row < 6; row++) {
            if ((data & (1 << (row))) > 0L) {
                setBits(bitAt(j, row), l, bits);
            }
        }
    }

    static void rotateRow(int l, boolean ropLeft, long[] bits, boolean animate) {
        if (cursorIndex != -1 && edgeStep(l, bits) != 0) {
            int row = cursorIndex / 6;
            if (ropLeft) {
                if (row >= 4) {
                    return;
                }
                cursorIndex += 6;
            } else {
                if (row <= 0) {
                    return;
                }
                cursorIndex -= 6;
            }
        }

        for (int j = 0; j < bufferSize; j++) {
            writeColumnBits(l, j, rotateBits6(readColumnBits(l, j, bits), ropLeft), bits);

            if ((readColumnBits(l, boxEnd, bits) & 0x3fL) != 0L) {
                if (l != 0) {
                    if (l == 5) {
                        writeColumnBits(l - 1, j, rotateBits6(readColumnBits(l - 1, j, bits), ropLeft), bits);
                        continue;
                    }
                    if ((readColumnBits(l - 1, boxEnd, bits) & 0x3fL) != 0L) {
                        writeColumnBits(l - 1, j, rotateBits6(readColumnBits(l - 1, j, bits), ropLeft), bits);
                        continue;
                    }
                }
                writeColumnBits(l + 1, j, rotateBits6(readColumnBits(l + 1, j, bits), ropLeft), bits);
            }
        }

        if (ropLeft) {
            int last = 30 + l;
            int first = l;
            int saved = cellAge[last];
            int index;
            for (index = last; index > first; index -= 6) {
                cellAge[index] = cellAge[index - 6];
            }
            cellAge[index] = saved;
        } else {
            int first = l;
            int last = 30 + l;
            int saved = cellAge[first];
            int index;
            for (index = first; index < last; index += 6) {
                cellAge[index] = cellAge[index + 6];
            }
            cellAge[index] = saved;
        }

        if (!animating) {
            markMatches(bits, animate);
        }
    }

    private static long rotateBits6(long bits, boolean ropLeft) {
        if (ropLeft) {
            return bits << 1 & 0x3fL | bits >> 5;
        }
        return bits >> 1 | bits << 5 & 0x3fL;
    }

    static int edgeStep(int l, long[] bits) {
        if (l >= 0 && l < 6 && (readColumnBits(l, boxEnd, bits) & 0x3fL) != 0L) {
            if (l == 0) {
                return 1;
            }
            if (l == 5) {
                return -1;
            }
            if ((readColumnBits(l - 1, boxEnd, bits) & 0x3fL) != 0L) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    static int edgeStepAlt(int l, long[] bits) {
        if (l >= 0 && l < 6 && (readCell(l, boxEnd, bits) & 0x3fL) != 0L) {
            if (l == 0) {
                return 1;
            }
            if (l == 5) {
                return -1;
            }
            if ((readCell(l - 1, boxEnd, bits) & 0x3fL) != 0L) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    static void resetLevel(int mode) {
        Game.level++;
        cellData[0] = -1;
        Game.clearLevel();
        cursorIndex = -1;
        clearBoard();
        if (mode != 2) {
            fillBoard(occupancy, -1L, false);
        }
        filledCount = 0;
        moveTotal = 0;
        progressMax = "\0\0\50\12\1\55\12\1\62\17\2\67\17\2\74\24\3\101\24\3\106\31\4\113\31\4\120\36\5\125\36\5\132\43\6\137\43\6\144\50\7\151\50\7\156\55\10\163\55\10\170\62\11\175\62\11\202\67\12\207"
                .charAt(Math.min(Game.level - 1,
                "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
                .length()) * 3 + 2);
        setScreenFlag(4);
        for (int n = 0; n < 36; n++) {
            if (difficulty > 0) {
                cellAge[n] = nextRandom(difficulty);
            }
            bitPositionsA[n] = -2;
            cellBuffer[n] = -2;
            bitRanksB[n] = -1;
            bitRanksA[n] = -1;
        }
        for (int n = 0; n < flags.length; n++) {
            flags[n] = false;
        }
        for (int n = 0; n < rowFlags.length; n++) {
            rowFlags[n] = -1;
        }
        for (int n = 0; n < 30; n++) {
            blockH[n] = -1;
            blockW[n] = -1;
            blockY[n] = -1;
            blockX[n] = -1;
            blockAlive[n] = -1;
            flags2[n] = false;
        }
        int level;
        if ((level = Game.level) <= 20) {
            budget = "\0\0\50\12\1\55\12\1\62\17\2\67\17\2\74\24\3\101\24\3\106\31\4\113\31\4\120\36\5\125\36\5\132\43\6\137\43\6\144\50\7\151\50\7\156\55\10\163\55\10\170\62\11\175\62\11\202\67\12\207"
                    .charAt((level - 1) * 3 + 1);
            originX = "\0\0\50\12\1\55\12\1\62\17\2\67\17\2\74\24\3\101\24\3\106\31\4\113\31\4\120\36\5\125\36\5\132\43\6\137\43\6\144\50\7\151\50\7\156\55\10\163\55\10\170\62\11\175\62\11\202\67\12\207"
                    .charAt((level - 1) * 3 + 0);
        } else {
            budget = 10;
            originX = 55;
        }
        Game.beginLevel();
        colTarget = 3;
        cursorRow2 = -1;
        hoverCol = -1;
        hoverRow = -1;
    }

    private static void initStage(int mode) {
        scoreTotal = 0;
        randomSeed = nextRandom(rowLabels.length);
        countdownDone = false;
        Game.bonusCount = 0;
        comboCount = 0;
        Game.level = 0;
        countdown = 2;
        if (Game.demo) {
            Game.demoStep = 0;
        }
        Game.setState(4);
        if (mode == 3) {
            Game.level = 4;
        }
        resetLevel(mode);
        if (mode == 3) {
            Game.level = 5;
        } else if (mode == 2) {
            // first unsolved puzzle across the four progress words
            int puzzle = 0;
            int first;
            if ((first = nextSetBitFrom(~(long) starsFirst, 0)) >= 0 && first < 25) {
                puzzle = first;
            } else if ((first = nextSetBitFrom(~(long) starsSecond, 0)) >= 0 && first < 50) {
                puzzle = 25 + first;
            } else if ((first = nextSetBitFrom(~(long) starsThird, 0)) >= 0 && first < 75) {
                puzzle = 50 + first;
            } else if ((first = nextSetBitFrom(~(long) starsFourth, 0)) >= 0 && first < 100) {
                puzzle = 75 + first;
            }
            Game.level = puzzle / 5;
            Game.stage = puzzle % 5;
            if (isLevelDone(Game.level, Game.stage)) {
                layoutText(174, 152, fontHeight(5) * 2, 5, false);
            }
            cellData[0] = -1;
            loadLevel(Game.level, Game.stage, false);
        }
        if (mode == 4) {
            elapsedTicks = 0;
        }
        activePathCount = 0;
    }

    static void loadLevel(int level, int stage, boolean fromStart) {
        int base = 50 * stage;
        String data = cellLabels[level];
        for (int layer = 0; layer < lastCellIndex; layer++) {
            int offset;
            if (isLevelDone(level, stage) && !fromStart) {
                offset = layer * 3 + lastCellIndex * 3 + base;
            } else {
                offset = layer * 3 + base;
            }
            occupancy[layer] = data.charAt(offset);
            occupancy[layer] |= (long) data.charAt(offset + 1) << 16;
            occupancy[layer] |= (long) data.charAt(offset + 2) << 32;
        }
        for (int layer = 0; layer < lastCellIndex; layer++) {
            int offset = layer * 3 + lastCellIndex * 3 + base;
            bitsC[layer] = data.charAt(offset);
            bitsC[layer] |= (long) data.charAt(offset + 1) << 16;
            bitsC[layer] |= (long) data.charAt(offset + 2) << 32;
        }
        int boxOffset = base + cellSpan2;
        if (isLevelDone(level, stage) && !fromStart) {
            cursorIndex = (short) data.charAt(boxOffset + 1);
        } else {
            cursorIndex = (short) data.charAt(boxOffset);
        }
        occupancy[boxEnd] = 0L;
        cursorMaskTarget = 0L;
        if (cursorIndex != -1) {
            occupancy[boxEnd] = 195L << cursorIndex;
            cursorTargetPos = (short) data.charAt(boxOffset + 1);
            cursorMaskTarget = 195L << cursorTargetPos;
            return;
        }
        cursorTargetPos = -1;
    }

    static boolean isSolved() {
        for (int layer = 0; layer < lastCellIndex; layer++) {
            if (occupancy[layer] != bitsC[layer]) {
                return false;
            }
        }
        if (occupancy[boxEnd] != cursorMaskTarget) {
            return false;
        }
        return true;
    }

    static void markSolved() {
        int index;
        if ((index = Game.level * slotCount + Game.stage) < 25) {
            starsFirst |= 1 << index;
            return;
        }
        if (index < 50) {
            starsSecond |= 1 << index - 25;
            return;
        }
        if (index < 75) {
            starsThird |= 1 << index - 50;
            return;
        }
        starsFourth |= 1 << index - 75;
    }

    static boolean isLevelDone(int level, int stage) {
        int n = level * slotCount + stage;
        if (n < 25) {
            if ((starsFirst & (1 << n)) != 0) {
                return true;
            }
            return false;
        } else if (n < 50) {
            if ((starsSecond & (1 << n - 25)) != 0) {
                return true;
            }
            return false;
        } else if (n < 75) {
            if ((starsThird & (1 << n - 50)) != 0) {
                return true;
            }
            return false;
        } else {
            if ((starsFourth & (1 << n - 75)) != 0) {
                return true;
            }
            return false;
        }
    }

    static boolean isGroupComplete(int group) {
        int mask = 31 << group * 5 % 25;
        if (group < 5) {
            if (bitCount(starsFirst & mask) >= 3) {
                return true;
            }
            return false;
        }
        if (group < 10) {
            if (bitCount(starsSecond & mask) >= 3) {
                return true;
            }
            return false;
        }
        if (group < 15) {
            if (bitCount(starsThird & mask) >= 3) {
                return true;
            }
            return false;
        }
        if (bitCount(starsFourth & mask) >= 3) {
            return true;
        }
        return false;
    }
}
