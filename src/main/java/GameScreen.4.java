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
    static final int COLOR_COUNT = "".length();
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
        updateAnimations();
        updateMovement(false);
        // let the shake offset settle back towards zero
        if (screenShake < 0) {
            screenShake += Math.min(-screenShake, Math.max(-screenShake / 5, 10));
        } else if (screenShake > 0) {
            screenShake -= Math.min(screenShake, Math.max(screenShake / 5, 10));
        }
        for (int cell = 0; cell < 36; cell++) {
            // cell frames advance on every fourth tick only
            if (tickPhase == 0) {
                cellFrames[cell]++;
                dirtyCells |= 1L << cell;
            }
            if (cellFrames[cell] >= cellFrameCount) {
                cellFrames[cell] = 0;
            }
            if (fadeTimers[cell] != -2) {
                fadeTimers[cell]++;
                if (fadeTimers[cell] == 8) {
                    fadeTimers[cell] = -2;
                    fadeKinds[cell] = -1;
                }
            }
            if (burstTimers[cell] != -2) {
                burstTimers[cell]++;
                if (burstTimers[cell] == 3) {
                    fadeTimers[cell] = -1;
                }
                if (burstTimers[cell] == 4) {
                    burstTimers[cell] = -2;
                    burstKinds[cell] = -1;
                }
            }
        }
        tickPhase = (tickPhase + 1) % 4;
    }

    private static void clearBoard() {
        for (int layer = 0; layer < LAYER_COUNT; layer++) {
            board[layer] = 0L;
        }
        matchCount = 0;
        goalCell = -1;
    }

    // Fills the given cells with colours, backtracking so that no ready-made match appears.
    static boolean fillBoard(long[] layers, long cells, boolean allowLastColor) {
        int attempts = 0;
        int savedGoalCell = goalCell;
        boolean savedSpecialPlaced = specialPlaced;
        long savedGoal = layers[LAYER_GOAL];
        while (true) {
            int candidates = ALL_COLORS_MASK;
            int forward = 1;
            int cell = 0;
            int placed = 0;
            int total;
            if (cells != -1L) {
                total = bitCountLong(cells);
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
                        if (!Game.tutorial) {
                            int pick = randomInt(bitCountInt(candidates));
                            int seen = -1;
                            for (color = 0; color < COLOR_COUNT && ((1 << color & candidates) == 0 || ++seen != pick); color++) {}
                        } else {
                            color = ""
                                    .charAt(Game.tutorialStep * 3 + placed);
                        }
                        candidates &= ~(1 << color);
                        setColor(layers, color, bit);
                        if (!Game.tutorial && (!canPlace(layers, cell, color, cells, allowLastColor) || placed == total - 1 && cells == -1L && !findHint(layers))) {
                            continue;
                        }
                        placed++;
                        applyVariant(bit, VARIANT_FIRST + randomInt(5));
                        applyDecor(bit, -1);
                        remainingColors[cell++] = candidates;
                        forward = 1;
                        candidates = ALL_COLORS_MASK;
                        advanced = 1;
                        break;
                    }
                } else if (forward != 0) {
                    remainingColors[cell++] = candidates;
                    forward = 1;
                    candidates = ALL_COLORS_MASK;
                    advanced = 1;
                }
                if (cell >= 36) {
                    matchCount = 0;
                    if (specialsEnabled && cells != -1L && goalCell < 0 && (Game.level > 1 || Game.mode == 4)) {
                        int allowed = (1 << LAST_COLOR) - 1;
                        for (int row = 0; row < 5; row++) {
                            int column = 0;
                            while (column < 5) {
                                // 2x2 square of cells starting at this row and column
                                long square = 195L << row * 6 + column;
                                if ((cells & square) != square || specialDisabled) {
                                    column++;
                                    continue;
                                }
                                int specialCell = row * 6 + column;
                                if ('\0' < LAST_COLOR) {
                                    int specialColor;
                                    int specialBit;
                                    do {
                                        specialColor = randomInt(LAST_COLOR);
                                        specialBit = 1 << specialColor;
                                    } while ((allowed & specialBit) == 0);
                                    allowed = ~specialBit;
                                    placeSpecial(specialCell, specialColor);
                                    Game.specialSpawned = true;
                                }
                                break;
                            }
                            if (specialPlaced) {
                                break;
                            }
                        }
                    }
                    if (spawnCell >= 0) {
                        for (int index = 0; index < spawnCount; index++) {
                            if (allowLastColor && bitCountLong(layers[LAST_COLOR]) < 3) {
                                spawnColors[index] = randomInt(COLOR_COUNT);
                            } else {
                                spawnColors[index] = randomInt(COLOR_COUNT - 1);
                            }
                        }
                    }
                    if (cells != -1L && (Game.mode == 4 || Game.level <= 1)) {
                        // make sure the board left after falling still has a move
                        System.arraycopy(layers, 0, previewBoard, 0, previewBoard.length);
                        for (int index = 35; index >= 0; index--) {
                            applyFall(previewBoard, index);
                        }
                        if (!specialPlaced && spawnCell >= 0) {
                            for (int index = 0; index < spawnCount; index++) {
                                setColor(previewBoard, spawnColors[index], 1L << spawnCell + (spawnCount - index - 1) * 6);
                            }
                        }
                        int currentGoalCell = goalCell;
                        goalCell = findBit(previewBoard[LAYER_GOAL], 0);
                        if (!findHint(previewBoard)) {
                            if (attempts++ > 10) {
                                cells = -1L;
                            }
                            goalCell = savedGoalCell;
                            specialPlaced = savedSpecialPlaced;
                            layers[LAYER_GOAL] = savedGoal;
                            break;
                        }
                        goalCell = currentGoalCell;
                    }
                    return true;
                }
                if (advanced == 0) {
                    if (cell > 0) {
                        candidates = remainingColors[--cell];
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
            if (color == LAST_COLOR) {
                return false;
            }
        } else if (color == LAST_COLOR && bitCountLong(layers[LAST_COLOR]) > 3) {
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
        if (fallDistances[cell] >= 0) {
            distance = fallDistances[cell];
        } else {
            distance = 0;
        }
        int moved = 0;
        if (distance > 0) {
            for (int step = 0; step < distance; step++) {
                int current = cell + 6 * step;
                long here = 1L << current;
                long below = 1L << current + 6;
                int hereColor = colorAt(here, layers);
                int belowColor = colorAt(below, layers);
                if (hereColor >= 0 && hereColor < COLOR_COUNT && belowColor >= 0 && belowColor < COLOR_COUNT) {
                    layers[hereColor] &= ~here;
                    if (belowColor >= 0) {
                        layers[belowColor] &= ~below;
                        layers[belowColor] |= here;
                    }
                    layers[hereColor] |= below;
                    if (current < 30) {
                        int frame = cellFrames[current];
                        cellFrames[current] = cellFrames[current + 6];
                        cellFrames[current + 6] = frame;
                    }
                    // the special layers swap along with the colours
                    for (int layer = COLOR_COUNT; layer < LAYER_COUNT; layer++) {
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
            System.arraycopy(layers, 0, scratchBoard, 0, scratchBoard.length);
            int shift = findRowShift(row, scratchBoard, layers);
            found = shift >= 0 ? 1 : 0;
            if (found != 0) {
                hintOtherRow = row;
                hintRow = row;
                if ((shift & 0x100) != 0) {
                    int start = findBit(layers[matchColors[0]], row * 6);
                    shift -= 256;
                    int end = start + shift;
                    hintColumn = start % 6;
                    hintOtherColumn = end % 6;
                } else {
                    int start = findBit(matchMasks[0], row * 6);
                    hintColumn = start % 6 + shift;
                    hintOtherColumn = start % 6;
                }
                if (hintColumn >= 6) {
                    hintColumn = (6 + hintColumn) % 6;
                }
                matchCount = 0;
                return true;
            }
        }
        if (found == 0) {
            for (int column = 0; column < 6; column++) {
                System.arraycopy(layers, 0, scratchBoard, 0, scratchBoard.length);
                int shift = findColumnShift(column, scratchBoard, layers);
                int columnFound = shift >= 0 ? 1 : 0;
                if (columnFound != 0) {
                    int matchCell;
                    if ((shift & 0x100) != 0) {
                        int sourceCell = findBit(layers[matchColors[0]] & columnMask << column, 0);
                        matchCell = findBit(matchMasks[0] & columnMask << column, 0);
                        hintRow = sourceCell / 6;
                        hintOtherRow = matchCell / 6;
                    } else {
                        matchCell = findBit(matchMasks[0] & columnMask << column, 0);
                        hintRow = matchCell / 6 + shift;
                    }
                    if (hintRow >= 6) {
                        hintRow %= 6;
                    }
                    hintOtherRow = matchCell / 6;
                    hintOtherColumn = column;
                    hintColumn = column;
                    matchCount = 0;
                    return true;
                }
            }
        }
        matchCount = 0;
        return false;
    }

    static void handleSlideKeys(boolean rowMode) {
        if (rowMode) {
            int offset = linkedRowOffset(selectedRow, board);
            dragRow = selectedRow;
            dragColumn = -1;
            dragRowTarget = offset != 0 ? dragRow + offset : -1;
            if ((Game.keyState & 0x1000) == 0 && !isKeyHeld(4096, 5)) {
                if ((Game.keyState & 0x2000) != 0 || isKeyHeld(8192, 5)) {
                    rowOffset = 5;
                    Game.playSound(9);
                    setDragState(0);
                }
                return;
            }
            rowOffset = -5;
            Game.playSound(9);
            setDragState(0);
        } else {
            int offset = linkedColumnOffset(selectedColumn, board);
            dragRow = -1;
            dragColumn = selectedColumn;
            dragColumnTarget = offset != 0 ? dragColumn + offset : -1;
            if ((Game.keyState & 0x4000) != 0 || isKeyHeld(16384, 5)) {
                columnOffset = -5;
                setDragState(0);
                Game.playSound(9);
                return;
            }
            if ((Game.keyState & 0x8000) != 0 || isKeyHeld(32768, 5)) {
                columnOffset = 5;
                setDragState(0);
                Game.playSound(9);
            }
        }
    }

    static int findColumnShift(int column, long[] layers, long[] original) {
        if (columnBlocked(layers, column)) {
            return -1;
        }
        if (linkedColumnOffset(column, layers) == 0) {
            for (int step = 1; step < 7; step++) {
                shiftColumn(column, false, layers, false);
                if (matchCount > 0) {
                    return step;
                }
            }
            return -1;
        }
        int savedGoalCell = goalCell;
        int firstSteps = goalCell / 6;
        int secondSteps = 4 - goalCell / 6;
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
        goalCell = savedGoalCell;
        return result;
    }

    static int findRowShift(int row, long[] layers, long[] original) {
        if (rowBlocked(layers, row)) {
            return -1;
        }
        if (linkedRowOffset(row, layers) == 0) {
            for (int step = 1; step < 7; step++) {
                shiftRow(row, false, layers, false);
                if (matchCount > 0) {
                    return step;
                }
            }
            return -1;
        }
        int savedGoalCell = goalCell;
        int firstSteps = goalCell % 6;
        int secondSteps = 4 - goalCell % 6;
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
        goalCell = savedGoalCell;
        return result;
    }

    // Returns the number of steps that makes a match in this row, plus 256 when found in the other direction.
    static int tryRowShift(int row, long[] layers, int savedGoalCell, int steps, boolean otherDirection) {
        if (rowBlocked(layers, row)) {
            return -1;
        }
        if (otherDirection) {
            goalCell = savedGoalCell;
            for (int step = 1; step < steps + 1; step++) {
                shiftRow(row, true, layers, false);
                if (matchCount > 0) {
                    if (findBit(matchMasks[0], row * 6) / 6 == row) {
                        goalCell = savedGoalCell;
                        return step + 256;
                    }
                    otherDirection = false;
                }
            }
        }
        if (!otherDirection) {
            for (int step = 1; step < steps + 1; step++) {
                shiftRow(row, false, layers, false);
                if (matchCount > 0 && findBit(matchMasks[0], row * 6) / 6 == row) {
                    goalCell = savedGoalCell;
                    return step;
                }
            }
        }
        goalCell = savedGoalCell;
        return -1;
    }

    static int tryColumnShift(int column, long[] layers, int savedGoalCell, int steps, boolean otherDirection) {
        if (columnBlocked(layers, column)) {
            return -1;
        }
        if (otherDirection) {
            goalCell = savedGoalCell;
            for (int step = 1; step < steps + 1; step++) {
                shiftColumn(column, true, layers, false);
                if (matchCount > 0) {
                    if (findBit(matchMasks[0] & columnMask << column, 0) % 6 == column) {
                        goalCell = savedGoalCell;
                        return step + 256;
                    }
                    otherDirection = false;
                }
            }
        }
        if (!otherDirection) {
            for (int step = 1; step < steps + 1; step++) {
                shiftColumn(column, false, layers, false);
                if (matchCount > 0 && findBit(matchMasks[0] & columnMask << column, 0) % 6 == column) {
                    goalCell = savedGoalCell;
                    return step;
                }
            }
        }
        goalCell = savedGoalCell;
        return -1;
    }

    static boolean trySpawnBlocker(long[] layers) {
        if (skipNextBlocker) {
            skipNextBlocker = false;
            return false;
        }
        if (!Game.tutorial && Game.mode != 4 && Game.stage != 3 && blockersEnabled && maxBlockers != 0 && newBlockers == 0L) {
            int blockers = countBlockers(layers);
            if (blockers >= maxBlockers) {
                return false;
            }
            if (Game.blockerChance > blockerChanceCap) {
                Game.blockerChance = blockerChanceCap;
            }
            Game.blockerChance -= 3 * blockers;
            if (randomInt(100) <= Game.blockerChance) {
                int cell;
                for (cell = randomInt(36); hasLayerBits(1L << cell, LAYER_GOAL, layers) || hasLayerBits(1L << cell, LAYER_BLOCKER, layers); cell = randomInt(36)) {}
                if (firstBlockerTick == -1) {
                    firstBlockerTick = tick;
                } else {
                    if (secondBlockerTick != -1) {
                        return false;
                    }
                    secondBlockerTick = tick;
                }
                Game.events[Game.eventCount] = 301;
                Game.eventCount++;
                setLayerBits(1L << cell, LAYER_BLOCKER, layers);
                newBlockers |= 1L << cell;
                return true;
            }
            return false;
        }
        return false;
    }

    private static int countBlockers(long[] layers) {
        return bitCountInt((int) layers[LAYER_BLOCKER]) + bitCountInt((int) (layers[LAYER_BLOCKER] >> 32));
    }

    private static void applyVariant(long cells, int variant) {
        for (int layer = VARIANT_FIRST; layer < VARIANT_END; layer++) {
            clearLayerBits(cells, layer, board);
        }
        setLayerBits(cells, variant, board);
    }

    static void applyDecor(long cells, int decor) {
        if (cells == -1L) {
            return;
        }
        if (decor == -1) {
            decor = randomInt(4) + DECOR_FIRST;
        }
        clearLayerBits(cells, DECOR_SIXTH, board);
        clearLayerBits(cells, DECOR_FIRST, board);
        clearLayerBits(cells, DECOR_SECOND, board);
        clearLayerBits(cells, DECOR_THIRD, board);
        clearLayerBits(cells, DECOR_FOURTH, board);
        clearLayerBits(cells, DECOR_FIFTH, board);
        setLayerBits(cells, decor, board);
    }

    static void applyDecorTo(long cells, int decor, long[] layers) {
        layers[DECOR_SIXTH] &= ~cells;
        layers[DECOR_FIRST] &= ~cells;
        layers[DECOR_SECOND] &= ~cells;
        layers[DECOR_THIRD] &= ~cells;
        layers[DECOR_FOURTH] &= ~cells;
        layers[DECOR_FIFTH] &= ~cells;
        layers[decor] |= cells;
    }

    static boolean columnBlocked(long[] layers, int column) {
        int offset = linkedColumnOffset(column, layers);
        int blocked = columnLayerBits(column, LAYER_BLOCKER, layers) > 0L ? 1 : 0;
        int linkedBlocked = blocked == 0 && offset != 0 && columnLayerBits(column + offset, LAYER_BLOCKER, layers) > 0L ? 1 : 0;
        if (blocked == 0 && linkedBlocked == 0) {
            return false;
        }
        return true;
    }

    static boolean rowBlocked(long[] layers, int row) {
        int offset = linkedRowOffset(row, layers);
        int blocked = (layers[LAYER_BLOCKER] & 63L << row * 6) > 0L ? 1 : 0;
        int linkedBlocked = blocked == 0 && offset != 0 && (layers[LAYER_BLOCKER] & 63L << (row + offset) * 6) > 0L ? 1
                : 0;
        if (blocked == 0 && linkedBlocked == 0) {
            return false;
        }
        return true;
    }

    // Moves a popup clear of the others and inside the popup area; frees it when no place is found.
    private static boolean placePopup(int index) {
        int attempt = 0;
        int x = popupX[index];
        int y = popupY[index];
        int width = popupWidth[index];
        int height = popupHeight[index];
        int overlapping = 1;
        int right = popupAreaX + 156;
        int bottom = popupAreaY + 156;
        for (int pass = 0; overlapping != 0 && pass < 110; pass++) {
            overlapping = 0;
            for (int other = 0; other < popupX.length; other++) {
                if (popupAge[other] != -1 && other != index) {
                    int otherX = popupX[other];
                    int otherY = popupY[other] - popupAge[other];
                    if ((otherX >= x && otherX <= x + width || x >= otherX && x <= otherX + popupWidth[other])
                            && (otherY >= y && otherY <= y + height || y >= otherY && y <= otherY + popupHeight[other]) || x < popupAreaX || y < popupAreaY
                            || x + width > right || y + height > bottom) {
                        overlapping = 1;
                        attempt++;
                        x = popupX[index];
                        y = popupY[index];
                        width = popupWidth[index];
                        height = popupHeight[index];
                        if (attempt == 1) {
                            y -= height + 6 + popupHeight[other];
                            break;
                        }
                        if (attempt == 2) {
                            y += height + 6 + popupHeight[other];
                            break;
                        }
                        if (attempt == 3) {
                            x -= width + 6 + popupWidth[other];
                            break;
                        }
                        if (attempt == 4) {
                            x += width + 6 + popupWidth[other];
                            break;
                        }
                        popupAge[index] = -1;
                        return false;
                    }
                }
            }
        }
        popupX[index] = x;
        popupY[index] = y;
        popupWidth[index] = width;
        popupHeight[index] = height;
        return true;
    }

    private static void addPopup(int x, int y, int width, int height, int value) {
        for (int index = 0; index < popupX.length; index++) {
            if (popupAge[index] == -1) {
                popupX[index] = x;
                popupY[index] = y;
                popupWidth[index] = width;
                popupHeight[index] = height;
                popupValue[index] = value;
                popupFlag[index] = false;
                popupAge[index] = 0;
                return;
            }
        }
    }
}
