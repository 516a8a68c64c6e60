import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
    static GameScreen instance;
    static int screenWidth;
    static int screenHeight;
    static int gameState;
    static int tick;
    static boolean started = false;
    static Image[] images = new Image[167];
    static int textColor = 16777215;
    static int menuIndex;
    static int menuCount;
    static Font[] fonts;
    static String[] texts;
    static String[] menuItems;
    static int[] settingValues;
    static boolean[] settingFlags;
    static int messageIndex;
    // The board is a set of 36-bit layers (6x6 cells, 6 bits per row): first one layer per colour, then special layers.
    static final int COLOR_COUNT = "\0\0\0\0\0\0\0\0\0".length();
    static final char LAST_COLOR = (char) (GameScreen.COLOR_COUNT - 1);
    static final int LAYER_BLOCKER = GameScreen.LAYER_BEFORE_BLOCKER + 1;
    static final int LAYER_BLOCKER_PLUS_1 = GameScreen.LAYER_BLOCKER + 1;
    static final int LAYER_BLOCKER_PLUS_2 = GameScreen.LAYER_BLOCKER_PLUS_1 + 1;
    static final int VARIANT_FIRST = GameScreen.LAYER_BEFORE_VARIANTS + 1;
    static final int VARIANT_END = GameScreen.LAYER_BEFORE_VARIANT_END + 1;
    static final int DECOR_FIRST = GameScreen.LAYER_BEFORE_DECOR + 1;
    static final int DECOR_SECOND = GameScreen.DECOR_FIRST + 1;
    static final int DECOR_THIRD = GameScreen.DECOR_SECOND + 1;
    static final int DECOR_FOURTH = GameScreen.DECOR_THIRD + 1;
    static final int DECOR_FIFTH = GameScreen.DECOR_FOURTH + 1;
    static final int LAYER_GOAL = GameScreen.DECOR_FIFTH + 1;
    static final int DECOR_SIXTH = GameScreen.LAYER_AFTER_GOAL + 1;
    static final int LAYER_TAIL_NEXT = GameScreen.LAYER_TAIL + 1;
    static final int LAYER_COUNT = GameScreen.COLOR_COUNT + GameScreen.SPECIAL_LAYER_COUNT;
    static final int[] cellValues = new int[36];
    static final int[] spawnColors = new int[4];
    static final int ALL_COLORS_MASK = (1 << GameScreen.COLOR_COUNT) - 1;
    static final long[] board = new long[GameScreen.LAYER_COUNT];
    static final long[] scratchBoard = new long[GameScreen.LAYER_COUNT];
    static final long[] previewBoard = new long[GameScreen.LAYER_COUNT];
    static final int[] cellFrames = new int[36];
    static final long[] matchMasks = new long[13];
    static final int[] matchColors = new int[13];
    static final boolean[] matchFlags = new boolean[13];
    static final int[] popupX = new int[30];
    static final int[] popupY = new int[30];
    static final int[] popupWidth = new int[30];
    static final int[] popupHeight = new int[30];
    static final int[] popupValue = new int[30];
    static final boolean[] popupFlag = new boolean[30];
    static final int[] popupAge = new int[30];
    static final int[] burstTimers = new int[36];
    static final int[] burstKinds = new int[36];
    static final int[] fadeTimers = new int[36];
    static final int[] fadeKinds = new int[36];
    static final int[] remainingColors = new int[36];
    static final int[] fallDistances = new int[36];
    static int blockerChanceCap = 0;
    static int maxBlockers = 0;
    static boolean blockersEnabled = true;
    static int goalCell = -1;
    static boolean specialPlaced = false;
    static int spawnCell = -1;
    static int spawnCount = -1;
    static boolean specialDisabled = false;
    static long columnMask = 0L;
    static int matchCount;
    static int dragRow;
    static int dragColumn;
    static int dragRowTarget = -1;
    static int dragColumnTarget = -1;
    static int rowOffset;
    static int columnOffset;
    static int firstBlockerTick = -1;
    static int secondBlockerTick = -1;
    static long newBlockers = 0L;
    static int screenShake;
    static int hintRow;
    static int hintColumn;
    static int hintOtherRow;
    static int hintOtherColumn;
    static boolean specialsEnabled = true;
    static int tickPhase;
    static int selectedRow = -1;
    static int selectedColumn = 3;
    static boolean skipNextBlocker = false;
    static long dirtyCells = 0L;
    static int popupAreaX = 0;
    static int popupAreaY = 0;
    static int cellFrameCount;
    private static Player player = null;

    static void update() {
        stepBallStates();
        checkLevelCleared(false);
        // let the shake offset settle back towards zero
        if (offset < 0) {
            offset += Math.min(-offset, Math.max(-offset / 5, 10));
        } else if (offset > 0) {
            offset -= Math.min(offset, Math.max(offset / 5, 10));
        }
        for (int cell = 0; cell < 36; cell++) {
            // cell frames advance on every fourth tick only
            if (animStep == 0) {
                cellAge[cell]++;
                filledBits |= 1L << cell;
            }
            if (cellAge[cell] >= difficulty) {
                cellAge[cell] = 0;
            }
            if (cellBuffer[cell] != -2) {
                cellBuffer[cell]++;
                if (cellBuffer[cell] == 8) {
                    cellBuffer[cell] = -2;
                    bitRanksB[cell] = -1;
                }
            }
            if (bitPositionsA[cell] != -2) {
                bitPositionsA[cell]++;
                if (bitPositionsA[cell] == 3) {
                    cellBuffer[cell] = -1;
                }
                if (bitPositionsA[cell] == 4) {
                    bitPositionsA[cell] = -2;
                    bitRanksA[cell] = -1;
                }
            }
        }
        animStep = (animStep + 1) % 4;
    }

    private static void clearBoard() {
        for (int layer = 0; layer < bufferSize; layer++) {
            occupancy[layer] = 0L;
        }
        activePathCount = 0;
        cursorIndex = -1;
    }

    // Fills the given cells with colours, backtracking so that no ready-made match appears.
    static boolean fillBoard(long[] layers, long cells, boolean allowLastColor) {
        int attempts = 0;
        int savedGoalCell = cursorIndex;
        boolean savedSpecialPlaced = abortFlag;
        long savedGoal = layers[boxEnd];
        while (true) {
            int candidates = fullMask;
            int forward = 1;
            int cell = 0;
            int placed = 0;
            int total;
            if (cells != -1L) {
                total = countBits(cells);
            } else {
                total = 36;
            }
            while (true) {
                long bit = 1L << cell;
                int inMask = (cells & bit) != 0L ? 1 : 0;
                int advanced = 0;
                if (inMask != 0) {
                    while (candidates != 0) {
                        int color;
                        if (!Game.demo) {
                            int pick = nextRandom(bitCount(candidates));
                            int seen = -1;
                            for (color = 0; color < cellCount && ((1 << color & candidates) == 0 || ++seen != pick); color++) {}
                        } else {
                            color = "\3\0\3\3\6\5\5\7\4\0\6\2\3\6\0\7\5\3\6\7\5\6\5\0\5\7\0\3\2\2\1\4\0\1\1\0"
                                    .charAt(Game.demoStep * 3 + placed);
                        }
                        candidates &= ~(1 << color);
                        setExclusive(layers, color, bit);
                        if (!Game.demo && (!canPlace(layers, cell, color, cells, allowLastColor) || placed == total - 1 && cells == -1L && !findHint(layers))) {
                            continue;
                        }
                        placed++;
                        applyVariant(bit, firstCell + nextRandom(5));
                        applyDecor(bit, -1);
                        moveStack[cell++] = candidates;
                        forward = 1;
                        candidates = fullMask;
                        advanced = 1;
                        break;
                    }
                } else if (forward != 0) {
                    moveStack[cell++] = candidates;
                    forward = 1;
                    candidates = fullMask;
                    advanced = 1;
                }
                if (cell >= 36) {
                    activePathCount = 0;
                    if (animating2 && cells != -1L && cursorIndex < 0 && (Game.level > 1 || Game.mode == 4)) {
                        int allowed = (1 << emptyCell) - 1;
                        for (int row = 0; row < 5; row++) {
                            int column = 0;
                            while (column < 5) {
                                // 2x2 square of cells starting at this row and column
                                long square = 195L << row * 6 + column;
                                if ((cells & square) != square || animating) {
                                    column++;
                                    continue;
                                }
                                int specialCell = row * 6 + column;
                                if ('\0' < emptyCell) {
                                    int specialColor;
                                    int specialBit;
                                    do {
                                        specialColor = nextRandom(emptyCell);
                                        specialBit = 1 << specialColor;
                                    } while ((allowed & specialBit) == 0);
                                    allowed = ~specialBit;
                                    planMove(specialCell, specialColor);
                                    Game.specialSpawned = true;
                                }
                                break;
                            }
                            if (abortFlag) {
                                break;
                            }
                        }
                    }
                    if (cascadeColumn >= 0) {
                        for (int index = 0; index < cascadeLength; index++) {
                            if (allowLastColor && countBits(layers[emptyCell]) < 3) {
                                fallOffsets[index] = nextRandom(cellCount);
                            } else {
                                fallOffsets[index] = nextRandom(cellCount - 1);
                            }
                        }
                    }
                    if (cells != -1L && (Game.mode == 4 || Game.level <= 1)) {
                        // make sure the board left after falling still has a move
                        System.arraycopy(layers, 0, bitsC, 0, bitsC.length);
                        for (int index = 35; index >= 0; index--) {
                            applyFall(bitsC, index);
                        }
                        if (!abortFlag && cascadeColumn >= 0) {
                            for (int index = 0; index < cascadeLength; index++) {
                                setExclusive(bitsC, fallOffsets[index], 1L << cascadeColumn + (cascadeLength - index - 1) * 6);
                            }
                        }
                        int currentGoalCell = cursorIndex;
                        cursorIndex = nextSetBitFrom(bitsC[boxEnd], 0);
                        if (!findHint(bitsC)) {
                            if (attempts++ > 10) {
                                cells = -1L;
                            }
                            cursorIndex = savedGoalCell;
                            abortFlag = savedSpecialPlaced;
                            layers[boxEnd] = savedGoal;
                            break;
                        }
                        cursorIndex = currentGoalCell;
                    }
                    return true;
                }
                if (advanced == 0) {
                    if (cell > 0) {
                        candidates = moveStack[--cell];
                        forward = 0;
                        continue;
                    }
                    return false;
                }
            }
        }
    }

    private static boolean canPlace(long[] layers, int cell, int color, long cells, boolean allowLastColor) {
        int row = cell / 6;
        int column = cell % 6;
        if (!allowLastColor) {
            if (color == emptyCell) {
                return false;
            }
        } else if (color == emptyCell && countBits(layers[emptyCell]) > 3) {
            return false;
        }
        if (row != 0 && column != 0) {
            long pattern = 66L << cell - 6 - 1;
            if ((cells & pattern) == pattern && (layers[color] & pattern) == pattern) {
                return false;
            }
            long otherPattern = 65L << cell - 6 - 1;
            if ((cells & otherPattern) == otherPattern && (layers[color] & otherPattern) == otherPattern) {
                return false;
            }
        }
        if (row != 0) {
            long pattern = 3L << cell - 6;
            if ((cells & pattern) == pattern && (layers[color] & pattern) == pattern) {
                return false;
            }
            if (column != 0) {
                long otherPattern = 3L << cell - 6 - 1;
                if ((cells & otherPattern) == otherPattern && (layers[color] & otherPattern) == otherPattern) {
                    return false;
                }
            }
        }
        if (column > 1) {
            long pattern = 3L << cell - 2;
            if ((cells & pattern) == pattern && (layers[color] & pattern) == pattern) {
                return false;
            }
        }
        if (row > 1) {
            long pattern = 65L << cell - 12;
            if ((cells & pattern) == pattern && (layers[color] & pattern) == pattern) {
                return false;
            }
        }
        return true;
    }

    static void applyFall(long[] layers, int cell) {
        int distance;
        if (cellCounts[cell] >= 0) {
            distance = cellCounts[cell];
        } else {
            distance = 0;
        }
        int moved = 0;
        if (distance > 0) {
            for (int step = 0; step < distance; step++) {
                int current = cell + 6 * step;
                long here = 1L << current;
                long below = 1L << current + 6;
                int hereColor = findCellIndex(here, layers);
                int belowColor = findCellIndex(below, layers);
                if (hereColor >= 0 && hereColor < cellCount && belowColor >= 0 && belowColor < cellCount) {
                    layers[hereColor] &= ~here;
                    if (belowColor >= 0) {
                        layers[belowColor] &= ~below;
                        layers[belowColor] |= here;
                    }
                    layers[hereColor] |= below;
                    if (current < 30) {
                        int frame = cellAge[current];
                        cellAge[current] = cellAge[current + 6];
                        cellAge[current + 6] = frame;
                    }
                    // the special layers swap along with the colours
                    for (int layer = cellCount; layer < bufferSize; layer++) {
                        long swapped = 0L;
                        if ((layers[layer] & here) != 0L) {
                            swapped = 0L | below;
                        }
                        if ((layers[layer] & below) != 0L) {
                            swapped |= here;
                        }
                        layers[layer] &= ~(here | below);
                        layers[layer] |= swapped;
                    }
                }
            }
        }
    }

    // Looks for a row or column shift that makes a match and stores it as the hint.
    static boolean findHint(long[] layers) {
        int found = 0;
        for (int row = 0; row < 6; row++) {
            System.arraycopy(layers, 0, bitsB, 0, bitsB.length);
            int shift = findRowShift(row, bitsB, layers);
            found = shift >= 0 ? 1 : 0;
            if (found != 0) {
                hitRowAlt = row;
                cursorRow = row;
                if ((shift & 0x100) != 0) {
                    int start = nextSetBitFrom(layers[bitIndex[0]], row * 6);
                    shift -= 256;
                    int end = start + shift;
                    cursorCol = start % 6;
                    hitColAlt = end % 6;
                } else {
                    int start = nextSetBitFrom(activeMasks[0], row * 6);
                    cursorCol = start % 6 + shift;
                    hitColAlt = start % 6;
                }
                if (cursorCol >= 6) {
                    cursorCol = (6 + cursorCol) % 6;
                }
                activePathCount = 0;
                return true;
            }
        }
        if (found == 0) {
            for (int column = 0; column < 6; column++) {
                System.arraycopy(layers, 0, bitsB, 0, bitsB.length);
                int shift = findColumnShift(column, bitsB, layers);
                int columnFound = shift >= 0 ? 1 : 0;
                if (columnFound != 0) {
                    int matchCell;
                    if ((shift & 0x100) != 0) {
                        int sourceCell = nextSetBitFrom(layers[bitIndex[0]] & cellMaskBase << column, 0);
                        matchCell = nextSetBitFrom(activeMasks[0] & cellMaskBase << column, 0);
                        cursorRow = sourceCell / 6;
                        hitRowAlt = matchCell / 6;
                    } else {
                        matchCell = nextSetBitFrom(activeMasks[0] & cellMaskBase << column, 0);
                        cursorRow = matchCell / 6 + shift;
                    }
                    if (cursorRow >= 6) {
                        cursorRow %= 6;
                    }
                    hitRowAlt = matchCell / 6;
                    hitColAlt = column;
                    cursorCol = column;
                    activePathCount = 0;
                    return true;
                }
            }
        }
        activePathCount = 0;
        return false;
    }

    static void handleSlideKeys(boolean rowMode) {
        if (rowMode) {
            int offset = edgeStepAlt(cursorRow2, occupancy);
            cursorRow3 = cursorRow2;
            colHighlight = -1;
            altRow = offset != 0 ? cursorRow3 + offset : -1;
            if ((Game.keysPressed & 0x1000) == 0 && !isRepeatKeyHeld(4096, 5)) {
                if ((Game.keysPressed & 0x2000) != 0 || isRepeatKeyHeld(8192, 5)) {
                    colOffset = 5;
                    Game.setState(9);
                    setState(0);
                }
                return;
            }
            colOffset = -5;
            Game.setState(9);
            setState(0);
        } else {
            int offset = edgeStep(colTarget, occupancy);
            cursorRow3 = -1;
            colHighlight = colTarget;
            altColumn = offset != 0 ? colHighlight + offset : -1;
            if ((Game.keysPressed & 0x4000) != 0 || isRepeatKeyHeld(16384, 5)) {
                moveDeltaX = -5;
                setState(0);
                Game.setState(9);
                return;
            }
            if ((Game.keysPressed & 0x8000) != 0 || isRepeatKeyHeld(32768, 5)) {
                moveDeltaX = 5;
                setState(0);
                Game.setState(9);
            }
        }
    }

    static int findColumnShift(int column, long[] layers, long[] original) {
        if (columnBlocked(layers, column)) {
            return -1;
        }
        if (edgeStep(column, layers) == 0) {
            for (int step = 1; step < 7; step++) {
                rotateRow(column, false, layers, false);
                if (activePathCount > 0) {
                    return step;
                }
            }
            return -1;
        }
        int savedGoalCell = cursorIndex;
        int firstSteps = cursorIndex / 6;
        int secondSteps = 4 - cursorIndex / 6;
        int result = -1;
        if (firstSteps != 0) {
            result = tryColumnShift(column, layers, savedGoalCell, firstSteps, false);
        }
        if (result <= 0 && secondSteps != 0) {
            if (firstSteps != 0) {
                System.arraycopy(original, 0, layers, 0, layers.length);
            }
            result = tryColumnShift(column, layers, savedGoalCell, secondSteps, true);
        }
        cursorIndex = savedGoalCell;
        return result;
    }

    static int findRowShift(int row, long[] layers, long[] original) {
        if (rowBlocked(layers, row)) {
            return -1;
        }
        if (edgeStepAlt(row, layers) == 0) {
            for (int step = 1; step < 7; step++) {
                rotateColumn(row, false, layers, false);
                if (activePathCount > 0) {
                    return step;
                }
            }
            return -1;
        }
        int savedGoalCell = cursorIndex;
        int firstSteps = cursorIndex % 6;
        int secondSteps = 4 - cursorIndex % 6;
        int result = -1;
        if (firstSteps != 0) {
            result = tryRowShift(row, layers, savedGoalCell, firstSteps, false);
        }
        if (result <= 0 && secondSteps != 0) {
            if (firstSteps != 0) {
                System.arraycopy(original, 0, layers, 0, layers.length);
            }
            result = tryRowShift(row, layers, savedGoalCell, secondSteps, true);
        }
        cursorIndex = savedGoalCell;
        return result;
    }

    // Returns the number of steps that makes a match in this row, plus 256 when found in the other direction.
    static int tryRowShift(int row, long[] layers, int savedGoalCell, int steps, boolean otherDirection) {
        if (rowBlocked(layers, row)) {
            return -1;
        }
        if (otherDirection) {
            cursorIndex = savedGoalCell;
            for (int step = 1; step < steps + 1; step++) {
                rotateColumn(row, true, layers, false);
                if (activePathCount > 0) {
                    if (nextSetBitFrom(activeMasks[0], row * 6) / 6 == row) {
                        cursorIndex = savedGoalCell;
                        return step + 256;
                    }
                    otherDirection = false;
                }
            }
        }
        if (!otherDirection) {
            for (int step = 1; step < steps + 1; step++) {
                rotateColumn(row, false, layers, false);
                if (activePathCount > 0 && nextSetBitFrom(activeMasks[0], row * 6) / 6 == row) {
                    cursorIndex = savedGoalCell;
                    return step;
                }
            }
        }
        cursorIndex = savedGoalCell;
        return -1;
    }

    static int tryColumnShift(int column, long[] layers, int savedGoalCell, int steps, boolean otherDirection) {
        if (columnBlocked(layers, column)) {
            return -1;
        }
        if (otherDirection) {
            cursorIndex = savedGoalCell;
            for (int step = 1; step < steps + 1; step++) {
                rotateRow(column, true, layers, false);
                if (activePathCount > 0) {
                    if (nextSetBitFrom(activeMasks[0] & cellMaskBase << column, 0) % 6 == column) {
                        cursorIndex = savedGoalCell;
                        return step + 256;
                    }
                    otherDirection = false;
                }
            }
        }
        if (!otherDirection) {
            for (int step = 1; step < steps + 1; step++) {
                rotateRow(column, false, layers, false);
                if (activePathCount > 0 && nextSetBitFrom(activeMasks[0] & cellMaskBase << column, 0) % 6 == column) {
                    cursorIndex = savedGoalCell;
                    return step;
                }
            }
        }
        cursorIndex = savedGoalCell;
        return -1;
    }

    static boolean trySpawnBlocker(long[] layers) {
        if (roundOver) {
            roundOver = false;
            return false;
        }
        if (!Game.demo && Game.mode != 4 && Game.stage != 3 && hintsEnabled && budget != 0 && bonusTimer == 0L) {
            int blockers = countBlockers(layers);
            if (blockers >= budget) {
                return false;
            }
            if (Game.blockerChance > originX) {
                Game.blockerChance = originX;
            }
            Game.blockerChance -= 3 * blockers;
            if (nextRandom(100) <= Game.blockerChance) {
                int cell;
                for (cell = nextRandom(36); testBits(1L << cell, boxEnd, layers) || testBits(1L << cell, firstRowIndex, layers); cell = nextRandom(36)) {}
                if (firstBonus == -1) {
                    firstBonus = screenWidth;
                } else {
                    if (ringSizeB != -1) {
                        return false;
                    }
                    ringSizeB = screenWidth;
                }
                Game.events[Game.eventCount] = 301;
                Game.eventCount++;
                setBits(1L << cell, firstRowIndex, layers);
                bonusTimer |= 1L << cell;
                return true;
            }
            return false;
        }
        return false;
    }

    private static int countBlockers(long[] layers) {
        return bitCount((int) layers[firstRowIndex]) + bitCount((int) (layers[firstRowIndex] >> 32));
    }

    private static void applyVariant(long cells, int variant) {
        for (int layer = firstCell; layer < endRowIndex; layer++) {
            clearBits(cells, layer, occupancy);
        }
        setBits(cells, variant, occupancy);
    }

    static void applyDecor(long cells, int decor) {
        if (cells == -1L) {
            return;
        }
        if (decor == -1) {
            decor = nextRandom(4) + fifthIndex;
        }
        clearBits(cells, boxMask, occupancy);
        clearBits(cells, fifthIndex, occupancy);
        clearBits(cells, borderSpan, occupancy);
        clearBits(cells, colStart, occupancy);
        clearBits(cells, colEnd, occupancy);
        clearBits(cells, boxStart, occupancy);
        setBits(cells, decor, occupancy);
    }

    static void applyDecorTo(long cells, int decor, long[] layers) {
        layers[boxMask] &= ~cells;
        layers[fifthIndex] &= ~cells;
        layers[borderSpan] &= ~cells;
        layers[colStart] &= ~cells;
        layers[colEnd] &= ~cells;
        layers[boxStart] &= ~cells;
        layers[decor] |= cells;
    }

    static boolean columnBlocked(long[] layers, int column) {
        int offset = edgeStep(column, layers);
        int blocked = readColumnBits(column, firstRowIndex, layers) > 0L ? 1 : 0;
        int linkedBlocked = blocked == 0 && offset != 0 && readColumnBits(column + offset, firstRowIndex, layers) > 0L ? 1 : 0;
        if (blocked == 0 && linkedBlocked == 0) {
            return false;
        }
        return true;
    }

    static boolean rowBlocked(long[] layers, int row) {
        int offset = edgeStepAlt(row, layers);
        int blocked = (layers[firstRowIndex] & 63L << row * 6) > 0L ? 1 : 0;
        int linkedBlocked = blocked == 0 && offset != 0 && (layers[firstRowIndex] & 63L << (row + offset) * 6) > 0L ? 1
                : 0;
        if (blocked == 0 && linkedBlocked == 0) {
            return false;
        }
        return true;
    }

    // Moves a popup clear of the others and inside the popup area; frees it when no place is found.
    private static boolean placePopup(int index) {
        int attempt = 0;
        int x = blockX[index];
        int y = blockY[index];
        int width = blockW[index];
        int height = blockH[index];
        int overlapping = 1;
        int right = boardX + 156;
        int bottom = boardY + 156;
        for (int pass = 0; overlapping != 0 && pass < 110; pass++) {
            overlapping = 0;
            for (int other = 0; other < blockX.length; other++) {
                if (blockAlive[other] != -1 && other != index) {
                    int otherX = blockX[other];
                    int otherY = blockY[other] - blockAlive[other];
                    if ((otherX >= x && otherX <= x + width || x >= otherX && x <= otherX + blockW[other])
                            && (otherY >= y && otherY <= y + height || y >= otherY && y <= otherY + blockH[other]) || x < boardX || y < boardY
                            || x + width > right || y + height > bottom) {
                        overlapping = 1;
                        attempt++;
                        x = blockX[index];
                        y = blockY[index];
                        width = blockW[index];
                        height = blockH[index];
                        if (attempt == 1) {
                            y -= height + 6 + blockH[other];
                            break;
                        }
                        if (attempt == 2) {
                            y += height + 6 + blockH[other];
                            break;
                        }
                        if (attempt == 3) {
                            x -= width + 6 + blockW[other];
                            break;
                        }
                        if (attempt == 4) {
                            x += width + 6 + blockW[other];
                            break;
                        }
                        blockAlive[index] = -1;
                        return false;
                    }
                }
            }
        }
        blockX[index] = x;
        blockY[index] = y;
        blockW[index] = width;
        blockH[index] = height;
        return true;
    }

    private static void addPopup(int x, int y, int width, int height, int value) {
        for (int index = 0; index < blockX.length; index++) {
            if (blockAlive[index] == -1) {
                blockX[index] = x;
                blockY[index] = y;
                blockW[index] = width;
                blockH[index] = height;
                blockKind[index] = value;
                flags2[index] = false;
                blockAlive[index] = 0;
                return;
            }
        }
    }
}
