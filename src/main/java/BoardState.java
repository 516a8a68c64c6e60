/*
 * Keeps a 6x6 puzzle board as an array of 64-bit masks, with cell = row * 6 + column, colour
 * layers first and role layers after them, and drives every change to it. A slide rotates one row
 * or column of every layer at once, and it drags the neighbouring line along whenever that line
 * holds a cell of the 2x2 selected piece. After each slide, findGroups flood-fills same-coloured
 * cells into groupMasks, and scoreGroups turns those groups into floaters and sounds. fillCells
 * colours cells by backtracking so that no group is pre-made, and it calls findHintMove, which
 * tries slides on scratchLayers, to make sure a move remains. analyzeBoard leaves fallDistances
 * and the refill fields that setSelectedPiece, swapPieceCells and fillCells read afterwards. Level
 * records from loadLevels supply start and solution layouts, which isSolved compares and four
 * 25-bit fields track; tick advances tile frames, fades and the spriteData particle groups.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Central puzzle logic and state.
 *
 * Holds the 6x6 board as bit-plane layers (one bit per cell), group detection by flood fill,
 * row/column slides and the solvers that look for a hint move, obstacle spawning, level loading
 * and the solved-level bitfields, score floaters and the particle sprite buffer.
 */
public final class BoardState {
    // --- Bitboard layers ---------------------------------------------------------
    // Layers 0..COLOR_COUNT-1 hold one colour each; the layers after them mark cell roles.
    static final int COLOR_COUNT = "".length();
    /**
     * Number of colour layers stored per layout in a level record; loadLevel reads this many
     * three-char layers, and isSolved compares only these.
     */
    static final int LEVEL_LAYERS = "".length() - 1;
    /**
     * The last colour layer. The piece spawner and setSelectedPiece only pick slots below it,
     * while isPlacementValid and the refill colour choice limit how many cells take it.
     */
    static final char EXIT_SLOT = (char) (COLOR_COUNT - 1);
    /**
     * Role layers start right after the colours, so indexOfLayerBit, which scans only indices
     * below COLOR_COUNT, never reports a role as a colour.
     */
    static final int LAYER_TARGET = COLOR_COUNT;
    static final int LAYER_BLOCKED = LAYER_TARGET + 1, LAYER_OCCUPIED = LAYER_BLOCKED + 1;
    static final int LAYER_LEFT = LAYER_OCCUPIED + 1;
    static final int LAYER_RIGHT = LAYER_LEFT + 1, LAYER_UP = LAYER_RIGHT + 1;
    static final int LAYER_DOWN = LAYER_UP + 1;
    static final int LAYER_ROW_START = LAYER_DOWN + 1;
    static final int LAYER_ROW_END = LAYER_ROW_START + 1, LAYER_COL_START = LAYER_ROW_END + 1;
    static final int LAYER_COL_END = LAYER_COL_START + 1;
    static final int LAYER_EDGE_A = LAYER_COL_END + 1, LAYER_EDGE_B = LAYER_EDGE_A + 1;
    static final int LAYER_WALL_N = LAYER_EDGE_B + 1, LAYER_WALL_S = LAYER_WALL_N + 1;
    static final int LAYER_WALL_E = LAYER_WALL_S + 1, LAYER_WALL_W = LAYER_WALL_E + 1;
    static final int LAYER_GATE = LAYER_WALL_W + 1;
    static final int LAYER_SELECTED = LAYER_GATE + 1, LAYER_HIGHLIGHT = LAYER_SELECTED + 1, LAYER_FRAME = LAYER_HIGHLIGHT + 1;
    static final int LAYER_REACH = LAYER_FRAME + 1, LAYER_MARK = LAYER_REACH + 1, LAYER_HINT = LAYER_MARK + 1;
    static final int LAYER_EXTRA_A = LAYER_HINT + 1, LAYER_EXTRA_B = LAYER_EXTRA_A + 1;
    static final int LAYER_EXTRA_C = LAYER_EXTRA_B + 1;
    /**
     * Counts only the role layers, so LAYER_TOTAL comes out as LAYER_EXTRA_C + 1, the length of
     * every layer array here.
     */
    static final int LAYER_COUNT = LAYER_EXTRA_C + 1 - COLOR_COUNT;
    static final int LAYER_TOTAL = COLOR_COUNT + LAYER_COUNT;

    // Offset of the selected-piece position inside a level record.
    static final int SELECTED_OFFSET = LEVEL_LAYERS * 3 * 2;

    static final int[] spareSlots = new int[5];
    /**
     * Particle buffer made of consecutive groups: a header holding the sprite count n, then eight
     * runs of n shorts (state, x, y, a fourth field that only mode 3 sets, speed, two parameters,
     * kind). The next header therefore sits 8n + 1 further on, and a -1 header at index 0 means
     * the buffer is empty.
     */
    static final short[] spriteData = new short[400];
    /**
     * One entry per group to lay out: a cell index in mode 1, or x * 1000 + y packed into one int
     * in mode 3.
     */
    static final int[] spritePieces = new int[36];
    /**
     * Sprite count of each group that layoutSprites writes; it also sizes the group's eight runs.
     */
    static final int[] spriteCounts = new int[36];
    /**
     * Colours for the refillCount cells entering refillColumn from the top, drawn at the end of a
     * successful fillCells.
     */
    static final int[] refillColors = new int[4];
    /**
     * One bit per colour layer; fillCells starts each cell with this mask of colours still to try.
     */
    static final int ALL_SLOTS = (1 << COLOR_COUNT) - 1;
    /**
     * The live board; most methods work on it directly, and setSelectedPiece, moveToLayer and
     * placeOnLayer write it whatever array the caller passes elsewhere.
     */
    static final long[] boardLayers = new long[LAYER_TOTAL];
    /**
     * Working copy for findHintMove, so trial slides never touch the caller's layers;
     * rowShiftSteps and columnShiftSteps reload it from the original between directions.
     */
    static final long[] scratchLayers = new long[LAYER_TOTAL];
    /**
     * The target layout, either read from the level record or built in fillCells by applying the
     * fall to a copy of the new board; isSolved compares against it.
     */
    static final long[] solutionLayers = new long[LAYER_TOTAL];
    /**
     * A fresh board built by resetPuzzle, which updateAnimation copies into boardLayers one row
     * per step.
     */
    static final long[] resetLayers = new long[LAYER_TOTAL];
    /**
     * Per-cell animation frame; it is rotated with every slide and swapped with falling cells so
     * that a tile keeps its frame, and tick wraps it to 0 at BoardRenderer.cellSpan.
     */
    static final int[] tileFrames = new int[36];
    /**
     * Groups from the last findGroups call; only entries below candidateCount are valid, and
     * groupColors holds the matching colour layer.
     */
    static final long[] groupMasks = new long[13];
    static final int[] groupColors = new int[13];
    /**
     * Value shown on each group's floater; scoreGroups sizes the floater for two, three or four
     * digits from it.
     */
    static final int[] groupScores = new int[13];
    static final boolean[] groupBonus = new boolean[13];
    static final int[] pendingIds = new int[10];
    /**
     * Floater slots; a slot is free while floaterAge is -1, and resolveOverlap treats a live
     * floater's top as floaterY minus floaterAge.
     */
    static final int[] floaterX = new int[30];
    static final int[] floaterY = new int[30];
    static final int[] floaterWidth = new int[30];
    static final int[] floaterHeight = new int[30];
    static final int[] floaterValue = new int[30];
    static final boolean[] floaterFlags = new boolean[30];
    static final int[] floaterAge = new int[30];
    static final int[] extraValues = new int[12];
    static final int[] extraDefaults = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Fade counter per cell, -2 when idle; analyzeBoard sets -1 on occupied cells, and tick counts
     * it up, starting fadeTimer at 3 and going idle at 4.
     */
    static final int[] fadeStage = new int[36];
    /**
     * Colour a cell fades to (lastTo) and from (lastFrom); -1 means none, and tick clears each one
     * when its fade ends.
     */
    static final int[] lastTo = new int[36];
    static final int[] fadeTimer = new int[36];
    static final int[] lastFrom = new int[36];
    /**
     * Explicit stack for the flood fill in findGroups; stackTop is its height and
     * pushStack/popStack do no bounds checks.
     */
    static final int[] fillStack = new int[36];
    /**
     * Per cell, the colour mask still untried when fillCells moved past it; backtracking restores
     * it so no colour is tried twice at one cell.
     */
    static final int[] untriedColors = new int[36];
    /** Per cell: occupied cells below it (>= 0), or -(rank << 16 | count) for an occupied cell. */
    static final int[] fallDistances = new int[36];
    /**
     * Pixel centre of each group, computed only for combos, to place the combo floater midway
     * between the first and the last group.
     */
    static final int[] groupCenterX = new int[36];
    static final int[] groupCenterY = new int[36];
    /**
     * Set per level by resetLevel; maybeSpawnObstacle caps Game.obstacleChance at
     * maxObstacleChance and the blocked-cell count at maxObstacles, and a maxObstacles of 0 turns
     * spawning off.
     */
    static int maxObstacleChance = 0;
    static int maxObstacles = 0;
    static boolean obstaclesEnabled = true;
    /**
     * Top-left cell of the 2x2 piece; its cells are 195L << selectedPiece, since 195 has bits 0,
     * 1, 6 and 7 set. -1 means there is no piece.
     */
    static int selectedPiece = -1;
    static int spriteGroupCount = 0;
    static boolean matchSoundQueued = false;
    static int selectedSlot = -1;
    static boolean selectionChanged = false;
    /**
     * Column beside the piece that gets extra fall depth, -1 when both piece columns hold the same
     * number of occupied cells.
     */
    static int refillColumn = -1;
    /**
     * Difference in occupied cells between the piece's two columns, added to every depth in
     * refillColumn.
     */
    static int refillCount = -1;
    /**
     * Occupied count of the shorter piece column, set by analyzeBoard.
     */
    static int refillOffset = -1;
    static boolean bonusShown = false;
    static boolean matchedSeven = false;
    static boolean matchedEight = false;
    static boolean comboShown = false;
    static boolean bonusAwarded = false;
    static long totalCleared = 0L;
    static boolean tripleMatch = false;
    static boolean quadMatch = false;
    static int moveDuration = 2;
    static boolean resetting = false;
    static long columnMask = 0L;
    /**
     * Piece cells in the solution layout (195L << solutionPiece), or 0 when the level has no
     * piece.
     */
    static long solutionSelection = 0L;
    /**
     * Valid entries in groupMasks and groupColors; findGroups sets it, and findHintMove zeroes it
     * after its trial slides.
     */
    static int candidateCount;
    static int stackTop;
    static int activeRow;
    static int activeColumn;
    static int pairedRow = -1;
    static int pairedColumn = -1;
    /**
     * Slide step set by startSlide from the key pressed, -5 or 5; columnSlide below does the same
     * for columns.
     */
    static int rowSlide;
    static int columnSlide;
    static int dragX;
    static int dragY;
    /**
     * Longest fall in cells found by analyzeBoard, which it turns into the frame count stepCount.
     */
    static int maxRun;
    static int stepCount;
    static int lastPieceIndex = -1;
    static int hintColor = -1;
    static int hintSlot = -1;
    /**
     * Cascade depth. Highlighting and match sound 99 happen only at depth 1, while deeper levels
     * add a chain floater and divide Game.obstacleChance.
     */
    static int chainLevel = 1;
    /**
     * Two obstacle timers. maybeSpawnObstacle loads GameCanvas.width into the first free one and
     * spawns nothing while both are running.
     */
    static int timerIndex = -1;
    static int timerIndex2 = -1;
    /**
     * Cells blocked by the latest spawn; while this is nonzero, maybeSpawnObstacle adds no more.
     */
    static long newObstacleCells = 0L;
    static int flashTimer;
    static int flashStep;
    static int flashCount;
    static int flashLimit;
    static boolean hintVisible;
    static boolean hintPending;
    static int disappear = 0;
    static int wobble;
    static int progress = 0;
    static int progressTotal;
    static int progressHold = 0;
    static int hintFromRow;
    static int hintFromCol;
    static int hintToRow;
    static int hintToCol;
    static boolean autoSpawn = true;
    static int spinFrame;
    /**
     * Keyboard cursor; setCursor snaps it onto the piece's top-left row or column when the chosen
     * line holds piece cells.
     */
    static int cursorRow = -1;
    static int cursorCol = 3;
    static int lastCursorRow = -1;
    static int lastCursorCol = -1;
    static int pendingDrop = 0;
    static int pendingClear = 0;
    /**
     * Target cells that expandReachable found occupied after spreading.
     */
    static long occupiedTargets;
    static boolean skipObstacle = false;
    static boolean resetAnimationDone = false;
    static int copiedRows = 0;
    /**
     * Cells whose tile frame tick advanced.
     */
    static long flickerMask = 0L;
    /** Level record strings read from the level resource. */
    static String[] levelRecords;
    /** Levels stored per record string. */
    static int levelsPerRow;
    /** Number of level record strings. */
    static int recordCount;
    // Solved-level bitfields, 25 levels each.
    static int solvedLevels0 = 0;
    /**
     * Levels 25-49, then 50-74 and 75-99, indexed as level * levelsPerRow + column minus the
     * field's base.
     */
    static int solvedLevels25 = 0;
    static int solvedLevels50 = 0;
    static int solvedLevels75 = 0;
    /**
     * Piece cell in the solution layout, -1 when the level has none.
     */
    static int solutionPiece = -1;

    /**
     * Empties the sprite buffer, spare slots and floater slots, then reads a short record count
     * followed by that many strings through DataInputStream, in its big-endian short and modified
     * UTF-8 formats.
     */
    static void loadLevels() {
        spriteData[0] = -1;
        for (int i = 0; i < 5; i++) {
            spareSlots[i] = -1;
        }
        for (int i = 0; i < floaterAge.length; i++) {
            floaterAge[i] = -1;
        }
        InputStream in = GameCanvas.instance.getClass().getResourceAsStream("");
        DataInputStream dis = new DataInputStream(in);

        try {
            // levelRecords is sized before any string is read, so a read error part-way leaves the
            // later entries null and the catch below ends loading.
            recordCount = dis.readShort();
            levelRecords = new String[recordCount];

            for (int i = 0; i < recordCount; ++i) {
                levelRecords[i] = dis.readUTF();
                if (levelsPerRow == 0) {
                    // Each level takes 50 chars, so the first record's length fixes levelsPerRow
                    // for all records; a 250-char record gives 5.
                    levelsPerRow = levelRecords[i].length() / 50;
                }
            }

            in.close();
        } catch (Exception e) {
        }

    }

    /**
     * Computes how far every cell falls and how long the fall takes. Empty cells get their fall
     * source count and occupied cells their packed rank and run, and the piece's shorter column is
     * deepened so the two halves of the piece land level. Resets Game.animFrame so the fall
     * animation starts over.
     */
    static void analyzeBoard() {
        long occupied = boardLayers[LAYER_OCCUPIED];
        maxRun = 0;
        refillCount = 0;
        refillColumn = -1;

        for (int i = 0; i < fallDistances.length; ++i) {
            fallDistances[i] = 0;
        }

        // First pass: each occupied cell adds one to every unoccupied cell at a lower row index in
        // its column, so an empty cell ends up counting the occupied cells beneath it. Occupied
        // cells restart their fade with their own colour at both ends and are marked -1 until the
        // second pass.
        for (int cell = 0; cell < 36; ++cell) {
            long mask = 1L << cell;
            if ((occupied & mask) != 0L) {
                int color = indexOfLayerBit(mask, boardLayers);
                fadeStage[cell] = -1;
                lastTo[cell] = color;
                lastFrom[cell] = color;
                fallDistances[cell] = -1;
                if (cell >= 6) {
                    for (int above = cell - 6; above >= 0; above -= 6) {
                        if ((occupied & 1L << above) == 0L) {
                            ++fallDistances[above];
                            if (fallDistances[above] > maxRun) {
                                maxRun = fallDistances[above];
                            }
                        }
                    }
                }
            }
        }

        // Second pass over the -1 cells: rank is 1 plus the occupied cells below in the column,
        // and run is the column's occupied total. With cells 20, 26 and 32 occupied in column 2,
        // cell 20 becomes -(3 << 16 | 3).
        for (int cell = 0; cell < 36; ++cell) {
            if (fallDistances[cell] < 0) {
                int rank = 1;
                int run = 0;

                for (int other = cell % 6; other < cell % 6 + 36; other += 6) {
                    if (fallDistances[other] < 0) {
                        if (other > cell) {
                            ++rank;
                        }
                        ++run;
                    }
                }

                fallDistances[cell] = -(rank << 16 | run);
                if (run > maxRun) {
                    maxRun = run;
                }
            }
        }

        // Refill only applies when the piece cells are not themselves occupied and something in
        // the piece's top cells has a nonzero fall value.
        boolean selectionFree = (occupied & boardLayers[LAYER_SELECTED]) == 0L;
        if (selectionFree && selectedPiece >= 0 && (fallDistances[selectedPiece] != 0 || fallDistances[selectedPiece + 1] != 0)) {
            int leftCount = 0;
            int rightCount = 0;

            // Counting starts at selectedPiece + 12, the row below the piece, and walks down both
            // piece columns.
            for (int cell = selectedPiece + 12; cell < 36; cell += 6) {
                if (fallDistances[cell] < 0) {
                    ++leftCount;
                }

                if (fallDistances[cell + 1] < 0) {
                    ++rightCount;
                }
            }

            // The column with fewer occupied cells gets the difference as extra depth. With 3 left
            // and 1 right, refillColumn is the right column, refillCount is 2 and refillOffset is
            // 1.
            if (leftCount > rightCount) {
                refillColumn = selectedPiece % 6 + 1;
                refillCount = leftCount - rightCount;
                refillOffset = rightCount;
            } else if (rightCount > leftCount) {
                refillColumn = selectedPiece % 6;
                refillCount = rightCount - leftCount;
                refillOffset = leftCount;
            } else {
                refillColumn = -1;
                refillCount = 0;
                refillOffset = 0;
            }

            // Every cell of that column falls refillCount cells further. For occupied cells, the
            // rank half is kept and the run half raised, and maxRun follows the largest result.
            if (refillColumn >= 0) {
                for (int cell = refillColumn; cell < 36; cell += 6) {
                    int depth;
                    if (fallDistances[cell] >= 0) {
                        fallDistances[cell] += refillCount;
                        depth = fallDistances[cell];
                    } else {
                        int rank = -fallDistances[cell] >> 16;
                        depth = (-fallDistances[cell] & 0xffff) + refillCount;
                        fallDistances[cell] = -(rank << 16 | depth);
                    }

                    if (depth > maxRun) {
                        maxRun = depth;
                    }
                }
            }
        }

        // Frames needed to fall maxRun cells with the speed growing up to 14 pixels per frame.
        int speed = 0;
        // 47 pixels per cell. Speed starts at 0 and grows by one per frame up to 14, so for maxRun
        // 1 the 47 pixels take 10 frames (0+1+…+9 = 45, leaving 2, which is not above 10).
        int distance = maxRun * 47;
        int steps = 0;

        while (distance > speed) {
            distance -= speed;
            if (speed < 14) {
                ++speed;
            }

            ++steps;
        }

        stepCount = steps;
        Game.animFrame = 0;
    }

    /**
     * Spreads a cleared area outward from the target cells touched by the current groups. A
     * touched target pulls in its neighbours, and any further target among them joins and spreads
     * in turn; the result is marked occupied, and LAYER_REACH gets the unreached cells above the
     * reach in each column.
     */
    static void expandReachable() {
        occupiedTargets = 0L;
        long group = 0L;
        long reach = 0L;
        long targets = boardLayers[LAYER_TARGET];
        // No targets, or no target inside a group, leaves every layer unchanged, with
        // occupiedTargets at 0.
        if (targets == 0L) {
            return;
        }

        for (int i = 0; i < candidateCount; ++i) {
            group |= targets & groupMasks[i];
        }

        if (group == 0L) {
            return;
        }

        // Targets not yet in the worklist; a target enters the group only when it lies inside an
        // area added below.
        long remaining = targets & ~group;
        // Border cells of the board; the rest are inner cells.
        long edge = 0xfe186187fL & group;
        long inner = ~0xfe186187fL & group;
        // The four corner cells.
        long corners = edge & 0x840000021L;

        // Worklist loop: each pass applies the areas of every corner, edge and inner cell still in
        // group, then removes the lowest cell. Cells that joined in the meantime are picked up on
        // later passes.
        for (int cell = Display.nextSetBit(group, 0); cell != -1; cell = Display.nextSetBit(group, 0)) {
            long bit = 1L << cell;
            if ((group & bit) != 0L) {
                if (corners != 0L) {
                    if ((corners & 1L) != 0L) {
                        // Neighbours of cell 0: 0xc2 is cells 1, 6 and 7. The other corners work
                        // the same way, e.g. 0x83000000 is cells 24, 25 and 31 around cell 30.
                        reach |= 0xc2L;
                        group |= remaining & 0xc2L;
                    }

                    if ((corners & 0x40000000L) != 0L) {
                        reach |= 0x83000000L;
                        group |= remaining & 0x83000000L;
                    }

                    if ((corners & 0x20L) != 0L) {
                        reach |= 0xc10L;
                        group |= remaining & 0xc10L;
                    }

                    if ((corners & 0x800000000L) != 0L) {
                        reach |= 0x430000000L;
                        group |= remaining & 0x430000000L;
                    }
                }

                if (edge != 0L) {
                    // Non-corner border cells: top row cells 1-4, bottom row cells 31-34, left
                    // column cells 6, 12, 18, 24 and right column cells 11, 17, 23, 29.
                    long firstRow = edge & 0x1eL;
                    long lastRow = edge & 0x780000000L;
                    long firstColumn = edge & 0x1041040L;
                    long lastColumn = edge & 0x20820800L;
                    if (firstRow != 0L) {
                        for (int pos = 1; pos < 5; ++pos) {
                            if ((firstRow & 1L << pos) != 0L) {
                                // 453 has bits 0, 2, 6, 7 and 8, so shifting by pos - 1 gives the
                                // left and right neighbours of top-row cell pos and the three
                                // cells below it; for pos 2 that is cells 1, 3, 7, 8 and 9.
                                long area = 453L << pos - 1;
                                reach |= area;
                                group |= remaining & area;
                            }
                        }
                    }

                    if (lastRow != 0L) {
                        for (int pos = 1; pos < 5; ++pos) {
                            if ((lastRow & 1L << pos + 30) != 0L) {
                                // 5486149632 has bits 24, 25, 26, 30 and 32, so shifting by pos -
                                // 1 gives the three cells above bottom-row cell pos + 30 and its
                                // two row neighbours.
                                long area = 5486149632L << pos - 1;
                                reach |= area;
                                group |= remaining & area;
                            }
                        }
                    }

                    if (firstColumn != 0L) {
                        for (int pos = 6; pos < 25; pos += 6) {
                            if ((firstColumn & 1L << pos) != 0L) {
                                // 12419 has bits 0, 1, 7, 12 and 13, so shifting by pos - 6 covers
                                // the cells above and above-right, the right neighbour, and the
                                // cells below and below-right of left-column cell pos.
                                long area = 12419L << pos - 6;
                                reach |= area;
                                group |= remaining & area;
                            }
                        }
                    }

                    if (lastColumn != 0L) {
                        for (int pos = 11; pos < 30; pos += 6) {
                            if ((lastColumn & 1L << pos) != 0L) {
                                // 197680 has bits 4, 5, 10, 16 and 17, so shifting by pos - 11
                                // covers above-left, above, left, below-left and below of
                                // right-column cell pos.
                                long area = 197680L << pos - 11;
                                reach |= area;
                                group |= remaining & area;
                            }
                        }
                    }
                }

                if (inner != 0L) {
                    for (int pos = Display.nextSetBit(inner, 0); pos != -1; pos = Display.nextSetBit(inner, pos + 1)) {
                        // 28999 has bits 0-2, 8 and 12-14, so shifting by pos - 7 covers the three
                        // cells in the row above, the cell at pos + 1 and the three cells in the
                        // row below.
                        long area = 28999L << pos - 7;
                        reach |= area;
                        group |= remaining & area;
                    }
                }
            }

            group &= ~bit;
            // Once processed, a target leaves remaining, so a later area cannot add it to group
            // again.
            if ((bit & remaining) > 0L) {
                remaining &= ~bit;
            }

            // Edge, corner and inner sets are rebuilt from the grown group for the next pass.
            corners = (edge = 0xfe186187fL & group) & 0x840000021L;
            inner = ~0xfe186187fL & group;
        }

        // Reaching any piece cell claims all four, so the piece is never left half reached.
        if ((reach & boardLayers[LAYER_SELECTED]) != 0L) {
            reach |= boardLayers[LAYER_SELECTED];
        }

        // 0xfffffffff keeps the 36 board bits, dropping area bits that shifted past cell 35.
        boardLayers[LAYER_OCCUPIED] |= reach & 0xfffffffffL;
        occupiedTargets = targets & boardLayers[LAYER_OCCUPIED];
        boardLayers[LAYER_REACH] = 0L;

        // Per column, bit r of bits marks reached row r. Smearing the highest bit downward fills
        // rows 0 up to the deepest reached row, and the XOR form equals ~bits & 63. Reached rows 1
        // and 3 (bits 1010) therefore give rows 0 and 2.
        for (int column = 0; column < 6; ++column) {
            long bits = 0L;

            for (int row = 0; row < 6; ++row) {
                if ((reach & cellMask(column, row)) > 0L) {
                    bits += 1L << row;
                }
            }

            if (bits != 0L) {
                // Smear the highest set bit downwards.
                long spread = bits | bits >> 1;
                spread |= spread >> 2;
                spread |= spread >> 4;
                spread |= spread >> 8;
                spread |= spread >> 16;
                spread |= spread >> 32;
                writeColumnCells(column, LAYER_REACH, (0xffffffffffffffc0L ^ ~bits) & spread, boardLayers);
            }
        }

        long selectedReach;
        // When the reach includes piece cells, each column holding one has its LAYER_REACH bits
        // rewritten, since writeColumnCells clears the column first, from those piece cells alone
        // by the same smear.
        if ((selectedReach = boardLayers[LAYER_SELECTED] & boardLayers[LAYER_REACH]) != 0L) {
            for (int column = 0; column < 6; ++column) {
                long bits = 0L;

                for (int row = 0; row < 6; ++row) {
                    if ((selectedReach & cellMask(column, row)) > 0L) {
                        bits += 1L << row;
                    }
                }

                if (bits != 0L) {
                    long spread = bits | bits >> 1;
                    spread |= spread >> 2;
                    spread |= spread >> 4;
                    spread |= spread >> 8;
                    spread |= spread >> 16;
                    spread |= spread >> 32;
                    writeColumnCells(column, LAYER_REACH, (0xffffffffffffffc0L ^ ~bits) & spread, boardLayers);
                }
            }
        }

    }

    private static void pushStack(int cell) {
        fillStack[stackTop++] = cell;
    }

    private static int popStack() {
        return fillStack[--stackTop];
    }

    /** Flood-fills same-coloured cells and records every group of three or more in groupMasks. */
    static void findGroups(long[] layers, boolean highlight) {
        // Highlights are cleared first, so a board without groups shows none.
        layers[LAYER_HIGHLIGHT] = 0L;
        // In this mode no search runs, so candidateCount and groupMasks keep whatever they held
        // before.
        if (Game.left == 2) {
            return;
        }

        long visited = 0L;
        // colorCells is the colour layer of the cell being examined; a cell with no colour keeps
        // the previous one, which is every cell at the start.
        long colorCells = -1L;
        candidateCount = 0;

        for (int cell = 0; cell < 36; ++cell) {
            long bit = 1L << cell;
            int color = indexOfLayerBit(bit, layers);
            if (color >= 0 && color < layers.length) {
                colorCells = layers[color];
            }

            // Only cells not reached by an earlier fill start a new one, so each group is found
            // once, from its lowest cell.
            if ((visited & bit) == 0L) {
                stackTop = 0;
                int size = 1;
                long found;
                // Piece cells other than selectedPiece are skipped, so the piece enters a fill as
                // one unit with all four cells in found.
                if ((bit & layers[LAYER_SELECTED]) != 0L) {
                    if (selectedPiece != cell) {
                        continue;
                    }

                    queueSelectedCells();
                    found = 195L << selectedPiece;
                } else {
                    pushStack(cell);
                    found = bit;
                }

                // Neighbours are checked right, down, left and up. Each newly reached same-colour
                // neighbour adds one to size, and reaching the piece brings in all four of its
                // cells but still counts once; the piece plus two same-coloured neighbours makes
                // size 3.
                while (stackTop > 0) {
                    int current = popStack();
                    int row = current / 6;
                    int column = current % 6;
                    if (column < 5) {
                        long next = 1L << current + 1;
                        if ((found & next) == 0L && (colorCells & next) != 0L) {
                            if ((next & layers[LAYER_SELECTED]) != 0L) {
                                queueSelectedCells();
                                found |= 195L << selectedPiece;
                            } else {
                                pushStack(current + 1);
                                found |= next;
                            }

                            ++size;
                        }
                    }

                    if (row < 5) {
                        long next = 1L << current + 6;
                        if ((found & next) == 0L && (colorCells & next) != 0L) {
                            if ((next & layers[LAYER_SELECTED]) != 0L) {
                                queueSelectedCells();
                                found |= 195L << selectedPiece;
                            } else {
                                pushStack(current + 6);
                                found |= next;
                            }

                            ++size;
                        }
                    }

                    if (column > 0) {
                        long next = 1L << current - 1;
                        if ((found & next) == 0L && (colorCells & next) != 0L) {
                            if ((next & layers[LAYER_SELECTED]) != 0L) {
                                queueSelectedCells();
                                found |= 195L << selectedPiece;
                            } else {
                                pushStack(current - 1);
                                found |= next;
                            }

                            ++size;
                        }
                    }

                    if (row > 0) {
                        long next = 1L << current - 6;
                        if ((found & next) == 0L && (colorCells & next) != 0L) {
                            if ((next & layers[LAYER_SELECTED]) != 0L) {
                                queueSelectedCells();
                                found |= 195L << selectedPiece;
                            } else {
                                pushStack(current - 6);
                                found |= next;
                            }

                            ++size;
                        }
                    }
                }

                // Only components of three or more units are recorded, in order of their lowest
                // cell.
                if (size >= 3) {
                    groupColors[candidateCount] = color;
                    groupMasks[candidateCount++] = found;
                }

                visited |= found;
            }
        }

        // With nothing matched there is nothing left to drop.
        if (candidateCount == 0) {
            pendingDrop = 0;
        }

        // Highlighting and the match effect happen only when the caller asks and no cascade is
        // running; trial slides pass false.
        if (candidateCount > 0 && highlight && chainLevel < 2) {
            BoardRenderer.startMatchEffect();
            for (int i = 0; i < candidateCount; ++i) {
                layers[LAYER_HIGHLIGHT] |= groupMasks[i];
            }

            // matchSoundQueued stays set after this, so later calls queue no second sound until
            // something else clears it.
            if (!matchSoundQueued && chainLevel == 1) {
                matchSoundQueued = true;
                Game.soundEvents[Game.soundCount] = 99;
                ++Game.soundCount;
            }
        }
    }

    /**
     * Pushes all four piece cells so that the fill continues from each of them.
     */
    private static void queueSelectedCells() {
        pushStack(selectedPiece);
        pushStack(selectedPiece + 1);
        pushStack(selectedPiece + 6);
        pushStack(selectedPiece + 6 + 1);
    }

    /**
     * Makes the 2x2 block at cell's column and the column to its right into the piece, in colour
     * slot, using the fallDistances that analyzeBoard left. The cell's column must be at most 4 so
     * that cell + 1 stays in the same row.
     */
    private static void setSelectedPiece(int cell, int slot) {
        int leftCount = 0;
        int rightCount = 0;
        int column = cell % 6;

        // Counts occupied cells over the whole of both columns, top to bottom.
        for (int other = column; other < 36; other += 6) {
            if (fallDistances[other] < 0) {
                ++leftCount;
            }

            if (fallDistances[other + 1] < 0) {
                ++rightCount;
            }
        }

        refillColumn = -1;
        refillCount = 0;
        // As in analyzeBoard, the column with fewer occupied cells gets the difference in
        // refillColumn and refillCount.
        if (rightCount < leftCount) {
            refillCount = leftCount - rightCount;
            refillColumn = column + 1;
        } else if (rightCount > leftCount) {
            refillCount = rightCount - leftCount;
            refillColumn = column;
        }

        int leftSeen = 0;
        int rightSeen = 0;
        selectedPiece = cell;
        boardLayers[LAYER_SELECTED] = 0L;

        // Walking up from the bottom row, the column with more occupied cells skips its lowest
        // refillCount occupied cells and takes the next two, while the other takes its lowest two.
        // With 4 left and 2 right, the left takes its 3rd and 4th cells from the bottom and the
        // right its 1st and 2nd; selectedPiece becomes the upper left one.
        for (int other = column + 30; other >= 0; other -= 6) {
            if (fallDistances[other] < 0) {
                ++leftSeen;
                if (column == refillColumn) {
                    if (leftSeen == 1) {
                        boardLayers[LAYER_SELECTED] |= 1L << other;
                    } else if (leftSeen == 2) {
                        selectedPiece = other;
                        boardLayers[LAYER_SELECTED] |= 1L << other;
                    }
                } else if (leftSeen == refillCount + 1) {
                    boardLayers[LAYER_SELECTED] |= 1L << other;
                } else if (leftSeen == refillCount + 2) {
                    selectedPiece = other;
                    boardLayers[LAYER_SELECTED] |= 1L << other;
                }
            }

            if (fallDistances[other + 1] < 0) {
                ++rightSeen;
                if (column != refillColumn) {
                    if (rightSeen < 3) {
                        boardLayers[LAYER_SELECTED] |= 1L << other + 1;
                    }
                } else if (rightSeen > refillCount && rightSeen < refillCount + 3) {
                    boardLayers[LAYER_SELECTED] |= 1L << other + 1;
                }
            }
        }

        // An out-of-range slot is replaced by a random one from Display.randomInt(EXIT_SLOT).
        if (slot < 0 || slot >= EXIT_SLOT) {
            slot = Display.randomInt(EXIT_SLOT);
        }

        selectedSlot = slot;
        selectionChanged = true;

        // The piece cells are cleared from every other layer, colours and roles alike, and then
        // set in the chosen colour layer alone.
        for (int layer = 0; layer < LAYER_TOTAL; ++layer) {
            if (layer != LAYER_SELECTED) {
                boardLayers[layer] &= ~boardLayers[LAYER_SELECTED];
            }
        }

        boardLayers[slot] |= boardLayers[LAYER_SELECTED];
    }

    /**
     * Returns the lowest colour layer holding any bit of mask, or -1 when no colour layer has one;
     * for a multi-cell mask, the first colour found wins.
     */
    static int indexOfLayerBit(long mask, long[] layers) {
        for (int layer = 0; layer < COLOR_COUNT; ++layer) {
            if ((layers[layer] & mask) != 0L) {
                return layer;
            }
        }

        return -1;
    }

    /**
     * Bit for a cell: column 2, row 3 gives 1L << 20.
     */
    static long cellMask(int column, int row) {
        return 1L << row * 6 + column;
    }

    static void setLayerBits(long mask, int layer, long[] layers) {
        layers[layer] |= mask;
    }

    static boolean hasLayerBits(long mask, int layer, long[] layers) {
        return (layers[layer] & mask) != 0L;
    }

    static void clearLayerBits(long mask, int layer, long[] layers) {
        layers[layer] &= ~mask;
    }

    /**
     * Clears mask from every layer, colours, roles and selection, then sets it in layer alone, so
     * each cell ends up in exactly one layer.
     */
    static void setLayerExclusive(long[] layers, int layer, long mask) {
        for (int i = 0; i < LAYER_TOTAL; ++i) {
            layers[i] &= ~mask;
        }

        layers[layer] |= mask;
    }

    /**
     * Returns the row as six bits, bit c for column c.
     */
    private static long readRowCells(int row, int layer, long[] layers) {
        return layers[layer] >> row * 6 & 63L;
    }

    /**
     * Replaces the row's six bits, leaving every other row of the layer untouched.
     */
    private static void writeRowCells(int row, int layer, long bits, long[] layers) {
        int shift = row * 6;
        layers[layer] &= ~(63L << shift);
        layers[layer] |= bits << shift;
    }

    /**
     * Rotates one row of every layer by one cell, forward meaning toward higher columns with
     * column 5 wrapping to 0, then searches for groups again. A row holding the piece carries the
     * piece's other row along, and the piece index moves with the slide.
     */
    static void shiftRow(int row, boolean forward, long[] layers, boolean highlight) {
        if (selectedPiece != -1) {
            // A row holding the piece cannot slide the piece past an edge: forward needs its left
            // column at most 3 and backward at least 1, otherwise nothing moves.
            if (pairedRowStep(row, layers) != 0) {
                int column = selectedPiece % 6;
                if (forward) {
                    if (column >= 4) {
                        return;
                    }

                    ++selectedPiece;
                } else {
                    if (column <= 0) {
                        return;
                    }

                    --selectedPiece;
                }
            }
        }

        for (int layer = 0; layer < LAYER_TOTAL; ++layer) {
            writeRowCells(row, layer, rotateRowBits(readRowCells(row, layer, layers), forward), layers);
            // The 2x2 selected piece drags the neighbouring row along.
            if ((readRowCells(row, LAYER_SELECTED, layers) & 63L) != 0L) {
                if (row != 0) {
                    if (row == 5) {
                        writeRowCells(row - 1, layer, rotateRowBits(readRowCells(row - 1, layer, layers), forward), layers);
                        continue;
                    }

                    if ((readRowCells(row - 1, LAYER_SELECTED, layers) & 63L) != 0L) {
                        writeRowCells(row - 1, layer, rotateRowBits(readRowCells(row - 1, layer, layers), forward), layers);
                        continue;
                    }
                }

                writeRowCells(row + 1, layer, rotateRowBits(readRowCells(row + 1, layer, layers), forward), layers);
            }
        }

        // Tile frames rotate the same way, so each tile's animation follows its cell.
        if (forward) {
            int start = row * 6;
            int end = start + 6 - 1;
            int last = tileFrames[end];

            for (int i = end; i > start; --i) {
                tileFrames[i] = tileFrames[i - 1];
            }

            tileFrames[start] = last;
        } else {
            int start = row * 6;
            int end = start + 6 - 1;
            int first = tileFrames[start];

            for (int i = start; i < end; ++i) {
                tileFrames[i] = tileFrames[i + 1];
            }

            tileFrames[end] = first;
        }

        // Every slide ends with a fresh group search on the slid layers.
        findGroups(layers, highlight);
    }

    /**
     * Collects the column as six bits, bit r for row r, so rotateRowBits can rotate it like a row.
     */
    private static long readColumnCells(int column, int layer, long[] layers) {
        long bits = 0L;

        for (int row = 0; row < 6; ++row) {
            if ((layers[layer] & cellMask(column, row)) > 0L) {
                bits += 1L << row;
            }
        }

        return bits;
    }

    /**
     * Rewrites the column: all six cells are cleared first, then the set bits are written back.
     */
    private static void writeColumnCells(int column, int layer, long bits, long[] layers) {
        for (int row = 0; row < 6; ++row) {
            clearLayerBits(cellMask(column, row), layer, layers);
        }

        for (int row = 0; row < 6; ++row) {
            if ((bits & 1 << row) > 0L) {
                setLayerBits(cellMask(column, row), layer, layers);
            }
        }

    }

    /**
     * Column counterpart of shiftRow: forward moves each cell one row down, to a higher index,
     * with row 5 wrapping to row 0, and a piece needs its top row at most 3 to go forward and at
     * least 1 to go back.
     */
    static void shiftColumn(int column, boolean forward, long[] layers, boolean highlight) {
        if (selectedPiece != -1) {
            if (pairedColumnStep(column, layers) != 0) {
                int row = selectedPiece / 6;
                if (forward) {
                    if (row >= 4) {
                        return;
                    }

                    selectedPiece += 6;
                } else {
                    if (row <= 0) {
                        return;
                    }

                    selectedPiece -= 6;
                }
            }
        }

        for (int layer = 0; layer < LAYER_TOTAL; ++layer) {
            writeColumnCells(column, layer, rotateRowBits(readColumnCells(column, layer, layers), forward), layers);
            // The 2x2 selected piece drags the neighbouring column along.
            if ((readColumnCells(column, LAYER_SELECTED, layers) & 63L) != 0L) {
                if (column != 0) {
                    if (column == 5) {
                        writeColumnCells(column - 1, layer, rotateRowBits(readColumnCells(column - 1, layer, layers), forward), layers);
                        continue;
                    }

                    if ((readColumnCells(column - 1, LAYER_SELECTED, layers) & 63L) != 0L) {
                        writeColumnCells(column - 1, layer, rotateRowBits(readColumnCells(column - 1, layer, layers), forward), layers);
                        continue;
                    }
                }

                writeColumnCells(column + 1, layer, rotateRowBits(readColumnCells(column + 1, layer, layers), forward), layers);
            }
        }

        // Tile frames rotate with the column in the same direction.
        if (forward) {
            int end = 30 + column;
            int start = column;
            int last = tileFrames[end];

            int i;
            for (i = end; i > start; i -= 6) {
                tileFrames[i] = tileFrames[i - 6];
            }

            tileFrames[i] = last;
        } else {
            int start = column;
            int end = 30 + column;
            int first = tileFrames[start];

            int i;
            for (i = start; i < end; i += 6) {
                tileFrames[i] = tileFrames[i + 6];
            }

            tileFrames[i] = first;
        }

        // While resetPuzzle runs, no group search follows column slides.
        if (!resetting) {
            findGroups(layers, highlight);
        }

    }

    /**
     * Rotates six bits by one: forward, 100001 becomes 000011; backward, it becomes 110000.
     */
    private static long rotateRowBits(long bits, boolean forward) {
        return forward ? (bits << 1 & 63L) | (bits >> 5) : bits >> 1 | (bits << 5 & 63L);
    }

    /**
     * Returns 0 when the column is out of range or holds no piece cell, otherwise the step (+1 or
     * -1) to the piece's other column. With the piece in columns 2-3, column 3 gives -1 and column
     * 2 gives +1.
     */
    static int pairedColumnStep(int column, long[] layers) {
        if (column >= 0 && column < 6 && (readColumnCells(column, LAYER_SELECTED, layers) & 63L) != 0L) {
            if (column == 0) {
                return 1;
            } else if (column == 5) {
                return -1;
            } else {
                return (readColumnCells(column - 1, LAYER_SELECTED, layers) & 63L) != 0L ? -1 : 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Row version of pairedColumnStep, with the same return values.
     */
    static int pairedRowStep(int row, long[] layers) {
        if (row >= 0 && row < 6 && (readRowCells(row, LAYER_SELECTED, layers) & 63L) != 0L) {
            if (row == 0) {
                return 1;
            } else if (row == 5) {
                return -1;
            } else {
                return (readRowCells(row - 1, LAYER_SELECTED, layers) & 63L) != 0L ? -1 : 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Starts the next level. Clears the state and the board, fills it with a fresh solvable board
     * except in mode 2, raises levelNumber, and sets per-level progress and obstacle limits from
     * three-char table entries. All fade, floater and pending arrays go back to their idle values.
     */
    static void resetLevel(int mode) {
        spriteData[0] = -1;
        Game.clearState();
        selectedPiece = -1;
        clearLayers();
        if (mode != 2) {
            fillCells(boardLayers, -1L, false);
        }

        ++Game.levelNumber;
        progress = 0;
        progressHold = 0;
        // Third char of the level's three-char entry; Math.min caps the level index so levels
        // beyond the table keep reading a capped entry.
        progressTotal = ""
                .charAt(Math.min(Game.levelNumber - 1,
                ""
                .length()) * 3 + 2);
        GameScreens.prepare(4);

        for (int cell = 0; cell < 36; ++cell) {
            // Each tile starts at a random frame, as long as frames exist.
            if (BoardRenderer.cellSpan > 0) {
                tileFrames[cell] = Display.randomInt(BoardRenderer.cellSpan);
            }

            fadeStage[cell] = -2;
            fadeTimer[cell] = -2;
            lastFrom[cell] = -1;
            lastTo[cell] = -1;
        }

        for (int i = 0; i < groupBonus.length; ++i) {
            groupBonus[i] = false;
        }

        for (int i = 0; i < pendingIds.length; ++i) {
            pendingIds[i] = -1;
        }

        for (int i = 0; i < 30; ++i) {
            floaterHeight[i] = -1;
            floaterWidth[i] = -1;
            floaterY[i] = -1;
            floaterX[i] = -1;
            floaterAge[i] = -1;
            floaterFlags[i] = false;
        }

        int level;
        // In this mode the obstacle tables are read five levels ahead.
        if (Game.left == 3) {
            level = Game.levelNumber + 5;
        } else {
            level = Game.levelNumber;
        }

        // Entries up to level 20 come from the table (first char the chance, second the limit),
        // and every later level uses 10 obstacles and chance 55.
        if (level <= 20) {
            maxObstacles = ""
                    .charAt((level - 1) * 3 + 1);
            maxObstacleChance = ""
                    .charAt((level - 1) * 3 + 0);
        } else {
            maxObstacles = 10;
            maxObstacleChance = 55;
        }

        Game.refreshLevel();
        cursorCol = 3;
        cursorRow = -1;
        lastCursorCol = -1;
        lastCursorRow = -1;
    }

    /**
     * Sets up a new run in the given mode: clears counters, picks a random skin, enters state 4
     * and calls resetLevel, then adjusts the level by mode.
     */
    static void loadLevelState(int mode) {
        Game.legalMoveBoard = 0;
        BoardRenderer.currentSkin = Display.randomInt(BoardRenderer.skins.length);
        GameScreens.fire = false;
        Game.pieceMatches = 0;
        disappear = 0;
        Game.levelNumber = 0;
        moveDuration = 2;
        if (Game.bot) {
            Game.demoIndex = 0;
        }

        Game.setState(4);
        resetLevel(mode);
        // resetLevel has already raised levelNumber to 1; mode 3 starts at 5 instead.
        if (mode == 3) {
            Game.levelNumber = 5;
        } else if (mode == 2) {
            // Continue with the first unsolved level.
            int next = 0;
            int free;
            if ((free = Display.nextSetBit(~(long) solvedLevels0, 0)) >= 0 && free < 25) {
                next = free;
            } else if ((free = Display.nextSetBit(~(long) solvedLevels25, 0)) >= 0 && free < 25) {
                next = 25 + free;
            } else if ((free = Display.nextSetBit(~(long) solvedLevels50, 0)) >= 0 && free < 25) {
                next = 50 + free;
            } else if ((free = Display.nextSetBit(~(long) solvedLevels75, 0)) >= 0 && free < 25) {
                next = 75 + free;
            }

            // Levels here are five per row.
            Game.levelNumber = next / 5;
            Game.levelCol = next % 5;
            if (isLevelCompleted(Game.levelNumber, Game.levelCol)) {
                TextLayout.layoutIndexed(158, 278, Fonts.height(5) * 2, 5, false);
            }

            spriteData[0] = -1;
            // Mode 2 loads a stored level layout over the generated board.
            loadLevel(Game.levelNumber, Game.levelCol, false);
        }

        if (mode == 4) {
            BoardRenderer.scrollOffset = 0;
        }

        candidateCount = 0;
    }

    /**
     * Loads one level from record level, slot index. Each level takes 50 chars: start layers,
     * solution layers, then two piece chars. An already-solved level loads its solution layout and
     * piece as the start, unless original asks for the unsolved one.
     */
    static void loadLevel(int level, int index, boolean original) {
        int offset = 50 * index;
        String data = levelRecords[level];

        for (int layer = 0; layer < LEVEL_LAYERS; ++layer) {
            int pos;
            if (isLevelCompleted(level, index) && !original) {
                pos = layer * 3 + LEVEL_LAYERS * 3 + offset;
            } else {
                pos = layer * 3 + offset;
            }

            // Three 16-bit chars make one 48-bit mask: the first gives cells 0-15, the second
            // 16-31 and the third 32 and up.
            boardLayers[layer] = data.charAt(pos);
            boardLayers[layer] |= (long) data.charAt(pos + 1) << 16;
            boardLayers[layer] |= (long) data.charAt(pos + 2) << 32;
        }

        for (int layer = 0; layer < LEVEL_LAYERS; ++layer) {
            int pos = layer * 3 + LEVEL_LAYERS * 3 + offset;
            solutionLayers[layer] = data.charAt(pos);
            solutionLayers[layer] |= (long) data.charAt(pos + 1) << 16;
            solutionLayers[layer] |= (long) data.charAt(pos + 2) << 32;
        }

        int selectionPos = offset + SELECTED_OFFSET;
        if (isLevelCompleted(level, index) && !original) {
            // The (short) cast turns char 0xFFFF into -1, the no-piece value tested below.
            selectedPiece = (short) data.charAt(selectionPos + 1);
        } else {
            selectedPiece = (short) data.charAt(selectionPos);
        }

        boardLayers[LAYER_SELECTED] = 0L;
        solutionSelection = 0L;
        if (selectedPiece != -1) {
            // The solution piece is only read when the start has one; otherwise solutionPiece
            // becomes -1 and solutionSelection stays 0.
            boardLayers[LAYER_SELECTED] = 195L << selectedPiece;
            solutionPiece = (short) data.charAt(selectionPos + 1);
            solutionSelection = 195L << solutionPiece;
            return;
        }

        solutionPiece = -1;
    }

    /**
     * Compares only the stored colour layers and the piece position with the solution; role layers
     * play no part.
     */
    static boolean isSolved() {
        for (int layer = 0; layer < LEVEL_LAYERS; ++layer) {
            if (boardLayers[layer] != solutionLayers[layer]) {
                return false;
            }
        }

        if (boardLayers[LAYER_SELECTED] != solutionSelection) {
            return false;
        }

        return true;
    }

    /**
     * Sets the current level's bit in one of four 25-bit fields. Index 57 (level 11, column 2 with
     * five per row) sets bit 7 of solvedLevels50.
     */
    static void markLevelSolved() {
        int index;
        if ((index = Game.levelNumber * levelsPerRow + Game.levelCol) < 25) {
            solvedLevels0 |= 1 << index;
        } else if (index < 50) {
            solvedLevels25 |= 1 << index - 25;
        } else if (index < 75) {
            solvedLevels50 |= 1 << index - 50;
        } else {
            solvedLevels75 |= 1 << index - 75;
        }

    }

    /**
     * Reads the bit that markLevelSolved sets, using the same index split.
     */
    static boolean isLevelCompleted(int level, int column) {
        int index;
        if ((index = level * levelsPerRow + column) < 25) {
            return (solvedLevels0 & 1 << index) != 0;
        } else if (index < 50) {
            return (solvedLevels25 & 1 << index - 25) != 0;
        } else if (index < 75) {
            return (solvedLevels50 & 1 << index - 50) != 0;
        } else {
            return (solvedLevels75 & 1 << index - 75) != 0;
        }
    }

    /**
     * A level row is starred when at least three of its five levels are solved. Level 7 gives mask
     * 31 << 10, bits 10-14 of solvedLevels25.
     */
    static boolean isStarred(int level) {
        int mask = 31 << level * 5 % 25;
        if (level < 5) {
            return Display.bitCount(solvedLevels0 & mask) >= 3;
        } else if (level < 10) {
            return Display.bitCount(solvedLevels25 & mask) >= 3;
        } else if (level < 15) {
            return Display.bitCount(solvedLevels50 & mask) >= 3;
        } else {
            return Display.bitCount(solvedLevels75 & mask) >= 3;
        }
    }

    /**
     * One frame of board animation: particles move, a finished sprite group is dropped, wobble
     * decays, and tile frames and fades advance.
     */
    static void tick() {
        advanceAnimation();
        dropFinishedGroup(false);
        if (wobble < 0) {
            // Wobble moves toward zero by a fifth of its size, at least 10 and never past zero:
            // 100 becomes 80, 30 becomes 20, and 4 becomes 0.
            wobble += Math.min(-wobble, Math.max(-wobble / 5, 10));
        } else if (wobble > 0) {
            wobble -= Math.min(wobble, Math.max(wobble / 5, 10));
        }

        for (int cell = 0; cell < 36; ++cell) {
            // Frames advance on every fourth tick only, when spinFrame is 0, and those cells are
            // marked in flickerMask.
            if (spinFrame == 0) {
                ++tileFrames[cell];
                flickerMask |= 1L << cell;
            }

            if (tileFrames[cell] >= BoardRenderer.cellSpan) {
                tileFrames[cell] = 0;
            }

            // fadeTimer runs from -1 up to 8, then goes idle and clears lastFrom, so a fade
            // started by fadeStage lasts nine ticks.
            if (fadeTimer[cell] != -2) {
                ++fadeTimer[cell];
                if (fadeTimer[cell] == 8) {
                    fadeTimer[cell] = -2;
                    lastFrom[cell] = -1;
                }
            }

            // fadeStage counts from -1; at 3 it starts fadeTimer, and at 4 it goes idle and clears
            // lastTo.
            if (fadeStage[cell] != -2) {
                ++fadeStage[cell];
                if (fadeStage[cell] == 3) {
                    fadeTimer[cell] = -1;
                }

                if (fadeStage[cell] == 4) {
                    fadeStage[cell] = -2;
                    lastTo[cell] = -1;
                }
            }
        }

        spinFrame = (spinFrame + 1) % 4;
    }

    /** Every bitboard layer and the candidate group cleared. */
    private static void clearLayers() {
        for (int layer = 0; layer < LAYER_TOTAL; ++layer) {
            boardLayers[layer] = 0L;
        }

        candidateCount = 0;
        selectedPiece = -1;
    }

    /**
     * Colours the given cells by backtracking so that no group forms; with cells == -1 the
     * whole board is filled and at least one move must remain.
     */
    static boolean fillCells(long[] layers, long cells, boolean allowSpecial) {
        // After 12 failed partial fills the whole board is regenerated instead.
        int attempts = 0;
        // Selection state is saved so a retried partial fill starts from the same piece.
        int savedPiece = selectedPiece;
        boolean savedChanged = selectionChanged;
        long savedSelection = layers[LAYER_SELECTED];

        // Each run of this outer loop is one full fill attempt; a partial fill whose solution has
        // no move breaks out and starts over.
        while (true) {
            int options = ALL_SLOTS;
            boolean advanced = true;
            int cell = 0;
            int placed = 0;
            int cellCount;
            if (cells != -1L) {
                cellCount = Display.bitCount(cells);
            } else {
                cellCount = 36;
            }

            // Scans cells 0-35 in order, filling each cell in cells and backing up when a cell
            // runs out of colours.
            while (true) {
                long bit = 1L << cell;
                boolean filled = (cells & bit) != 0L;
                boolean moved = false;
                if (filled) {
                    while (options != 0) {
                        int color;
                        if (!Game.bot) {
                            // Chooses the pick-th remaining colour: with options 1011 and pick 2,
                            // colours 0 and 1 are counted, colour 2 is skipped as absent, and
                            // colour 3 is taken.
                            int pick = Display.randomInt(Display.bitCount(options));
                            int seen = -1;
                            for (color = 0; color < COLOR_COUNT && ((1 << color & options) == 0 || ++seen != pick); color++) {
                            }
                        } else {
                            // The demo bot reads its colours from a table, three chars per demo
                            // level, one per placed cell, and skips the validity checks below.
                            color = ""
                                    .charAt(Game.demoLevel * 3 + placed);
                        }

                        options &= ~(1 << color);
                        setLayerExclusive(layers, color, bit);
                        // A colour is rejected when it would complete a group of three; on a full
                        // fill, the last cell also needs findHintMove to find a move.
                        if (!Game.bot && (!isPlacementValid(layers, cell, color, cells, allowSpecial)
                                || placed == cellCount - 1 && cells == -1L && !findHintMove(layers))) {
                            continue;
                        }

                        ++placed;
                        // New cells get a random one of the five direction-role layers and a
                        // random wall layer, both written on boardLayers.
                        moveToLayer(bit, LAYER_DOWN + Display.randomInt(5));
                        placeOnLayer(bit, -1);
                        // The colours still untried are kept so backtracking to this cell
                        // continues from them.
                        untriedColors[cell++] = options;
                        advanced = true;
                        options = ALL_SLOTS;
                        moved = true;
                        break;
                    }
                } else if (advanced) {
                    untriedColors[cell++] = options;
                    advanced = true;
                    options = ALL_SLOTS;
                    moved = true;
                }

                if (cell >= 36) {
                    candidateCount = 0;
                    // Refills with no piece may spawn one, on levels after the first or in mode 4.
                    // It goes on the first 2x2 square, scanning rows then columns, whose four
                    // cells were all refilled.
                    if (autoSpawn && cells != -1L && selectedPiece < 0 && (Game.levelNumber > 1 || Game.left == 4)) {
                        int freeSlots = (1 << EXIT_SLOT) - 1;
                        for (int row = 0; row < 5; ++row) {
                            int column = 0;
                            while (column < 5) {
                                long square = 195L << row * 6 + column;
                                if ((cells & square) != square || resetting) {
                                    ++column;
                                    continue;
                                }

                                int start = row * 6 + column;
                                if ('\0' < EXIT_SLOT) {
                                    int slot;
                                    int slotBit;
                                    do {
                                        slot = Display.randomInt(EXIT_SLOT);
                                        slotBit = 1 << slot;
                                    } while ((freeSlots & slotBit) == 0);

                                    // The drawn slot is remembered in freeSlots, though only one
                                    // piece is placed per call.
                                    freeSlots = ~slotBit;
                                    setSelectedPiece(start, slot);
                                    Game.assistUsed = true;
                                }
                                break;
                            }

                            // setSelectedPiece sets selectionChanged, which ends the row scan.
                            if (selectionChanged) {
                                break;
                            }
                        }
                    }

                    // Refill colours may include EXIT_SLOT only when allowSpecial is set and fewer
                    // than three cells already have it.
                    if (refillColumn >= 0) {
                        for (int i = 0; i < refillCount; ++i) {
                            if (allowSpecial && Display.bitCount(layers[EXIT_SLOT]) < 3) {
                                refillColors[i] = Display.randomInt(COLOR_COUNT);
                            } else {
                                refillColors[i] = Display.randomInt(COLOR_COUNT - 1);
                            }
                        }
                    }

                    // On early levels and in mode 4, the solution is built from the new board, and
                    // the refill must still leave a move.
                    if (cells != -1L && (Game.left == 4 || Game.levelNumber <= 1)) {
                        System.arraycopy(layers, 0, solutionLayers, 0, solutionLayers.length);

                        // Cells are processed from 35 down to 0, so lower rows settle before the
                        // cells above them fall.
                        for (int i = 35; i >= 0; --i) {
                            swapPieceCells(solutionLayers, i);
                        }

                        // Refill colours go at the top of refillColumn: i = 0 lands in row
                        // refillCount - 1 and the last in row 0, so refillCount 2 in column 3
                        // fills cells 9 and then 3.
                        if (!selectionChanged && refillColumn >= 0) {
                            for (int i = 0; i < refillCount; ++i) {
                                setLayerExclusive(solutionLayers, refillColors[i], 1L << refillColumn + (refillCount - i - 1) * 6);
                            }
                        }

                        int currentPiece = selectedPiece;
                        // The piece is moved to its solution position while the hint search slides
                        // it.
                        selectedPiece = Display.nextSetBit(solutionLayers[LAYER_SELECTED], 0);
                        if (!findHintMove(solutionLayers)) {
                            // attempts counts failed checks; the twelfth failure switches to a
                            // whole-board fill.
                            if (attempts++ > 10) {
                                cells = -1L;
                            }

                            selectedPiece = savedPiece;
                            selectionChanged = savedChanged;
                            layers[LAYER_SELECTED] = savedSelection;
                            break;
                        }

                        selectedPiece = currentPiece;
                    }

                    return true;
                }

                // Backs up one cell, restoring its untried colours; running out at cell 0 means no
                // colouring exists.
                if (!moved) {
                    if (cell > 0) {
                        options = untriedColors[--cell];
                        advanced = false;
                        continue;
                    }

                    return false;
                }
            }
        }
    }

    /**
     * Checks whether colour at cell would complete a three-cell group with cells already filled in
     * this pass. Only earlier cells in scan order (above and to the left) are looked at, and both
     * pattern cells must lie in cells.
     */
    private static boolean isPlacementValid(long[] layers, int cell, int color, long cells, boolean allowSpecial) {
        int row = cell / 6;
        int column = cell % 6;
        // The special colour is refused without allowSpecial; with it, the count, this cell
        // included, must stay at three or fewer.
        if (!allowSpecial) {
            if (color == EXIT_SLOT) {
                return false;
            }
        } else if (color == EXIT_SLOT && Display.bitCount(layers[EXIT_SLOT]) > 3) {
            return false;
        }

        if (row != 0 && column != 0) {
            // 66 shifted to cell - 7 covers the cell above and the cell to the left, so this
            // colour would form an L through this cell.
            long pattern = 66L << cell - 6 - 1;
            if ((cells & pattern) == pattern && (layers[color] & pattern) == pattern) {
                return false;
            }

            // 65 shifted to cell - 7 covers the above-left and left cells, joined to this cell
            // through the left one.
            long leftPair = 65L << cell - 6 - 1;
            if ((cells & leftPair) == leftPair && (layers[color] & leftPair) == leftPair) {
                return false;
            }
        }

        if (row != 0) {
            // Above and above-right, joined through the cell above.
            long pattern = 3L << cell - 6;
            if ((cells & pattern) == pattern && (layers[color] & pattern) == pattern) {
                return false;
            }

            if (column != 0) {
                // Above-left and above, joined through the cell above.
                long upperPair = 3L << cell - 6 - 1;
                if ((cells & upperPair) == upperPair && (layers[color] & upperPair) == upperPair) {
                    return false;
                }
            }
        }

        if (column > 1) {
            // The two cells to the left, making a horizontal three.
            long pattern = 3L << cell - 2;
            if ((cells & pattern) == pattern && (layers[color] & pattern) == pattern) {
                return false;
            }
        }

        if (row > 1) {
            // 65 shifted to cell - 12 covers the two cells above, making a vertical three.
            long pattern = 65L << cell - 12;
            if ((cells & pattern) == pattern && (layers[color] & pattern) == pattern) {
                return false;
            }
        }

        return true;
    }

    /**
     * Moves the contents of cell, its colour, role bits and tile frame, down by its fall depth,
     * one row at a time, raising each cell it passes by one row. Depth 2 at cell 8 swaps 8 with
     * 14, then 14 with 20, so cell 8's colour ends at 20.
     */
    static void swapPieceCells(long[] layers, int cell) {
        int depth;
        if (fallDistances[cell] >= 0) {
            depth = fallDistances[cell];
        } else {
            depth = 0;
        }

        // Occupied cells hold negative values and count as depth 0, so only empty cells move.
        if (depth > 0) {
            for (int step = 0; step < depth; ++step) {
                int pos = cell + 6 * step;
                long upper = 1L << pos;
                long lower = 1L << pos + 6;
                int upperColor = indexOfLayerBit(upper, layers);
                int lowerColor = indexOfLayerBit(lower, layers);
                // A swap happens only when both cells have a colour; otherwise that step is
                // skipped.
                if (upperColor >= 0 && upperColor < COLOR_COUNT && lowerColor >= 0 && lowerColor < COLOR_COUNT) {
                    layers[upperColor] &= ~upper;
                    if (lowerColor >= 0) {
                        layers[lowerColor] &= ~lower;
                        layers[lowerColor] |= upper;
                    }

                    layers[upperColor] |= lower;
                    if (pos < 30) {
                        int frame = tileFrames[pos];
                        tileFrames[pos] = tileFrames[pos + 6];
                        tileFrames[pos + 6] = frame;
                    }

                    // Every role layer and the selection swap their two bits as well, so roles
                    // travel with the colour.
                    for (int layer = COLOR_COUNT; layer < LAYER_TOTAL; ++layer) {
                        long moved = 0L;
                        if ((layers[layer] & upper) != 0L) {
                            moved = lower;
                        }

                        if ((layers[layer] & lower) != 0L) {
                            moved |= upper;
                        }

                        layers[layer] &= ~(upper | lower);
                        layers[layer] |= moved;
                    }
                }
            }
        }

    }

    /** Looks for a row slide, then a column slide, that makes a group; stores it as the hint. */
    static boolean findHintMove(long[] layers) {
        boolean found = false;

        for (int row = 0; row < 6; ++row) {
            // Each row is tried on a fresh copy, so trials never pile up.
            System.arraycopy(layers, 0, scratchLayers, 0, scratchLayers.length);
            int steps;
            if (found = (steps = rowShiftSteps(row, scratchLayers, layers)) >= 0) {
                hintToRow = row;
                hintFromRow = row;
                // Bit 256 marks a forward slide. The hint then runs from the first cell of the
                // group's colour in the row to that cell plus the steps: from column 1 with two
                // steps, it ends at column 3.
                if ((steps & 256) != 0) {
                    int start = Display.nextSetBit(layers[groupColors[0]], row * 6);
                    steps -= 256;
                    int end = start + steps;
                    hintFromCol = start % 6;
                    hintToCol = end % 6;
                } else {
                    int start;
                    // For a backward slide, the hint starts steps columns right of the first group
                    // cell in the row and ends at that cell.
                    hintFromCol = (start = Display.nextSetBit(groupMasks[0], row * 6)) % 6 + steps;
                    hintToCol = start % 6;
                }

                // Wraps past the right edge: column 4 plus 3 steps gives column 1.
                if (hintFromCol >= 6) {
                    hintFromCol = (6 + hintFromCol) % 6;
                }

                // Trial slides filled groupMasks, so the count is cleared before returning.
                candidateCount = 0;
                return true;
            }
        }

        if (!found) {
            // Columns are only tried when no row slide made a group.
            for (int column = 0; column < 6; ++column) {
                System.arraycopy(layers, 0, scratchLayers, 0, scratchLayers.length);
                int steps;
                if ((steps = columnShiftSteps(column, scratchLayers, layers)) >= 0) {
                    int end;
                    if ((steps & 256) != 0) {
                        // For a forward column slide, the hint runs from the first cell of the
                        // group's colour in the column to the first group cell there.
                        int start = Display.nextSetBit(layers[groupColors[0]] & columnMask << column, 0);
                        end = Display.nextSetBit(groupMasks[0] & columnMask << column, 0);
                        hintFromRow = start / 6;
                        hintToRow = end / 6;
                    } else {
                        // For a backward slide, the hint starts steps rows below the group's first
                        // cell in the column, wrapping at 6.
                        hintFromRow = (end = Display.nextSetBit(groupMasks[0] & columnMask << column, 0)) / 6 + steps;
                    }

                    if (hintFromRow >= 6) {
                        hintFromRow %= 6;
                    }

                    hintToRow = end / 6;
                    hintToCol = column;
                    hintFromCol = column;
                    candidateCount = 0;
                    return true;
                }
            }
        }

        candidateCount = 0;
        return false;
    }

    /**
     * Begins a row or column slide from the cursor line. The piece's partner line is recorded and
     * the direction comes from the key bits or a key pulse; with no direction key pressed, only
     * the active line is set and the state does not change.
     */
    static void startSlide(boolean rows) {
        if (rows) {
            int direction = pairedRowStep(cursorRow, boardLayers);
            activeRow = cursorRow;
            activeColumn = -1;
            // pairedRow is the piece's other row, or -1 when the cursor row holds no piece cell.
            pairedRow = direction != 0 ? activeRow + direction : -1;
            if ((Game.keyBits & 4096) == 0 && !GameScreens.isPulse(4096, 5)) {
                if ((Game.keyBits & 8192) != 0 || GameScreens.isPulse(8192, 5)) {
                    rowSlide = 5;
                    Game.setState(9);
                    GameScreens.setScreen(0);
                }
                return;
            }

            rowSlide = -5;
            Game.setState(9);
            GameScreens.setScreen(0);
        } else {
            int direction = pairedColumnStep(cursorCol, boardLayers);
            activeRow = -1;
            activeColumn = cursorCol;
            pairedColumn = direction != 0 ? activeColumn + direction : -1;
            if ((Game.keyBits & 16384) != 0 || GameScreens.isPulse(16384, 5)) {
                columnSlide = -5;
                GameScreens.setScreen(0);
                Game.setState(9);
                return;
            }

            if ((Game.keyBits & 32768) != 0 || GameScreens.isPulse(32768, 5)) {
                columnSlide = 5;
                GameScreens.setScreen(0);
                Game.setState(9);
            }
        }

    }

    /**
     * Returns the number of slides of column that make a group, with 256 added for forward slides,
     * or -1 when none does or the column or the piece's other column is blocked. layers is changed
     * along the way and original is used to restore it.
     */
    static int columnShiftSteps(int column, long[] layers, long[] original) {
        if (columnHasBlocker(layers, column)) {
            return -1;
        }

        // A column without piece cells is slid backward up to six times, a full turn, and the
        // first step with a group wins.
        if (pairedColumnStep(column, layers) == 0) {
            for (int steps = 1; steps < 7; ++steps) {
                shiftColumn(column, false, layers, false);
                if (candidateCount > 0) {
                    return steps;
                }
            }

            return -1;
        }

        int savedPiece = selectedPiece;
        // The piece can move back by its row index and forward by 4 minus it: a piece in row 1
        // allows 1 step back and 3 forward.
        int before = selectedPiece / 6;
        int after = 4 - selectedPiece / 6;
        int steps = -1;
        if (before != 0) {
            steps = tryColumnShifts(column, layers, savedPiece, before, false);
        }

        // Forward is tried only if back failed; the layers are reloaded from original first if the
        // backward trial changed them.
        if (steps <= 0 && after != 0) {
            if (before != 0) {
                System.arraycopy(original, 0, layers, 0, layers.length);
            }

            steps = tryColumnShifts(column, layers, savedPiece, after, true);
        }

        // Trials moved the piece index, so it is put back before returning.
        selectedPiece = savedPiece;
        return steps;
    }

    /**
     * Row version of columnShiftSteps; the piece's room comes from its column instead of its row.
     */
    static int rowShiftSteps(int row, long[] layers, long[] original) {
        if (rowHasBlocker(layers, row)) {
            return -1;
        }

        if (pairedRowStep(row, layers) == 0) {
            for (int steps = 1; steps < 7; ++steps) {
                shiftRow(row, false, layers, false);
                if (candidateCount > 0) {
                    return steps;
                }
            }

            return -1;
        }

        int savedPiece = selectedPiece;
        int before = selectedPiece % 6;
        int after = 4 - selectedPiece % 6;
        int steps = -1;
        if (before != 0) {
            steps = tryRowShifts(row, layers, savedPiece, before, false);
        }

        if (steps <= 0 && after != 0) {
            if (before != 0) {
                System.arraycopy(original, 0, layers, 0, layers.length);
            }

            steps = tryRowShifts(row, layers, savedPiece, after, true);
        }

        selectedPiece = savedPiece;
        return steps;
    }

    /**
     * Slides the column up to limit times and returns the first step whose first group has its
     * lowest cell in this column, with 256 added if it was found going forward, or -1.
     */
    static int tryColumnShifts(int column, long[] layers, int savedPiece, int limit, boolean forward) {
        if (columnHasBlocker(layers, column)) {
            return -1;
        }

        if (forward) {
            selectedPiece = savedPiece;

            for (int steps = 1; steps < limit + 1; ++steps) {
                shiftColumn(column, true, layers, false);
                if (candidateCount > 0) {
                    // A group elsewhere on the board does not count, since the hint must point at
                    // this column.
                    if (Display.nextSetBit(groupMasks[0] & columnMask << column, 0) % 6 == column) {
                        selectedPiece = savedPiece;
                        return steps + 256;
                    }

                    // After a group elsewhere, the forward loop still runs to its end, and the
                    // backward pass then starts from where it left the layers.
                    forward = false;
                }
            }
        }

        if (!forward) {
            for (int steps = 1; steps < limit + 1; ++steps) {
                shiftColumn(column, false, layers, false);
                if (candidateCount > 0 && Display.nextSetBit(groupMasks[0] & columnMask << column, 0) % 6 == column) {
                    selectedPiece = savedPiece;
                    return steps;
                }
            }
        }

        selectedPiece = savedPiece;
        return -1;
    }

    /**
     * Row version of tryColumnShifts; the group's lowest cell must fall in this row.
     */
    static int tryRowShifts(int row, long[] layers, int savedPiece, int limit, boolean forward) {
        if (rowHasBlocker(layers, row)) {
            return -1;
        }

        if (forward) {
            selectedPiece = savedPiece;

            for (int steps = 1; steps < limit + 1; ++steps) {
                shiftRow(row, true, layers, false);
                if (candidateCount > 0) {
                    if (Display.nextSetBit(groupMasks[0], row * 6) / 6 == row) {
                        selectedPiece = savedPiece;
                        return steps + 256;
                    }

                    forward = false;
                }
            }
        }

        if (!forward) {
            for (int steps = 1; steps < limit + 1; ++steps) {
                shiftRow(row, false, layers, false);
                if (candidateCount > 0 && Display.nextSetBit(groupMasks[0], row * 6) / 6 == row) {
                    selectedPiece = savedPiece;
                    return steps;
                }
            }
        }

        selectedPiece = savedPiece;
        return -1;
    }

    /**
     * May block one random free cell after a move, with a chance that shrinks as obstacles
     * accumulate. Returns true only when a cell was blocked.
     */
    static boolean maybeSpawnObstacle(long[] layers) {
        // resetPuzzle sets this so that the next call spawns nothing; the flag is used up here.
        if (skipObstacle) {
            skipObstacle = false;
            return false;
        }

        // Spawning is off for the bot, in mode 4, in game state 3, when disabled, when the level
        // allows no obstacles, and while the last spawn is still marked.
        if (!Game.bot && Game.left != 4 && Game.gameState != 3 && obstaclesEnabled && maxObstacles != 0 && newObstacleCells == 0L) {
            int count;
            if ((count = countObstacles(layers)) >= maxObstacles) {
                return false;
            }

            if (Game.obstacleChance > maxObstacleChance) {
                Game.obstacleChance = maxObstacleChance;
            }

            // Each existing obstacle lowers the chance by 3, and the lowered value is kept: a
            // chance of 40 with two obstacles becomes 34.
            Game.obstacleChance -= 3 * count;
            if (Display.randomInt(100) <= Game.obstacleChance) {
                int cell;
                // Draws random cells until one is neither a piece cell nor already blocked.
                for (cell = Display.randomInt(36); hasLayerBits(1L << cell, LAYER_SELECTED, layers)
                        || hasLayerBits(1L << cell, LAYER_BLOCKED, layers); cell = Display.randomInt(36)) {
                }

                // The spawn needs a free timer; with both busy it returns before any sound or
                // block is added.
                if (timerIndex == -1) {
                    timerIndex = GameCanvas.width;
                } else {
                    if (timerIndex2 != -1) {
                        return false;
                    }

                    timerIndex2 = GameCanvas.width;
                }

                Game.soundEvents[Game.soundCount] = 301;
                ++Game.soundCount;
                setLayerBits(1L << cell, LAYER_BLOCKED, layers);
                newObstacleCells |= 1L << cell;
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Counts blocked cells in the low and high 32-bit halves separately, since Display.bitCount
     * takes an int.
     */
    static int countObstacles(long[] layers) {
        return Display.bitCount((int) layers[LAYER_BLOCKED]) + Display.bitCount((int) (layers[LAYER_BLOCKED] >> 32));
    }

    /**
     * Gives the cells exactly one of the five direction roles from LAYER_DOWN to LAYER_COL_END, on
     * boardLayers.
     */
    private static void moveToLayer(long mask, int layer) {
        for (int i = LAYER_DOWN; i < LAYER_EDGE_A; ++i) {
            clearLayerBits(mask, i, boardLayers);
        }

        setLayerBits(mask, layer, boardLayers);
    }

    /**
     * Gives the cells exactly one of the frame, wall and gate roles; layer -1 picks one of the
     * four wall layers at random, and a mask of -1 (every bit) is ignored.
     */
    static void placeOnLayer(long mask, int layer) {
        if (mask == -1L) {
            return;
        }

        if (layer == -1) {
            layer = Display.randomInt(4) + LAYER_WALL_N;
        }

        clearLayerBits(mask, LAYER_FRAME, boardLayers);
        clearLayerBits(mask, LAYER_WALL_N, boardLayers);
        clearLayerBits(mask, LAYER_WALL_S, boardLayers);
        clearLayerBits(mask, LAYER_WALL_E, boardLayers);
        clearLayerBits(mask, LAYER_WALL_W, boardLayers);
        clearLayerBits(mask, LAYER_GATE, boardLayers);
        setLayerBits(mask, layer, boardLayers);
    }

    /**
     * Same role swap as placeOnLayer on any layer array, with no random choice and no check for
     * mask -1.
     */
    static void replaceOnLayer(long mask, int layer, long[] layers) {
        layers[LAYER_FRAME] &= ~mask;
        layers[LAYER_WALL_N] &= ~mask;
        layers[LAYER_WALL_S] &= ~mask;
        layers[LAYER_WALL_E] &= ~mask;
        layers[LAYER_WALL_W] &= ~mask;
        layers[LAYER_GATE] &= ~mask;
        layers[layer] |= mask;
    }

    /**
     * True when the column, or the piece's other column, holds a blocked cell; a blocked line
     * cannot slide.
     */
    static boolean columnHasBlocker(long[] layers, int column) {
        int direction = pairedColumnStep(column, layers);
        boolean blocked = false;
        if (readColumnCells(column, LAYER_BLOCKED, layers) > 0L) {
            blocked = true;
        }

        boolean neighborBlocked = false;
        if (!blocked && direction != 0 && readColumnCells(column + direction, LAYER_BLOCKED, layers) > 0L) {
            neighborBlocked = true;
        }

        return blocked || neighborBlocked;
    }

    /**
     * Row version of columnHasBlocker.
     */
    static boolean rowHasBlocker(long[] layers, int row) {
        int direction = pairedRowStep(row, layers);
        boolean blocked = false;
        if ((layers[LAYER_BLOCKED] & 63L << row * 6) > 0L) {
            blocked = true;
        }

        boolean neighborBlocked = false;
        if (!blocked && direction != 0 && (layers[LAYER_BLOCKED] & 63L << (row + direction) * 6) > 0L) {
            neighborBlocked = true;
        }

        return blocked || neighborBlocked;
    }

    /** Moves floater index away from the other live floaters and inside the board, or drops it. */
    static boolean resolveOverlap(int index) {
        // attempts counts collisions across all passes and picks the next placement to try.
        int attempts = 0;
        int x = floaterX[index];
        int y = floaterY[index];
        int width = floaterWidth[index];
        int height = floaterHeight[index];
        boolean moved = true;
        // 282 pixels is six cells of 47, the board's width and height.
        int right = BoardRenderer.boardX + 282;
        int bottom = BoardRenderer.boardY + 282;

        // Each relocation restarts the scan over all floaters; 110 passes at most.
        for (int pass = 0; moved && pass < 110; ++pass) {
            moved = false;

            for (int other = 0; other < floaterX.length; ++other) {
                if (floaterAge[other] != -1 && other != index) {
                    int otherX = floaterX[other];
                    int otherY = floaterY[other] - floaterAge[other];
                    // Edges touching count as overlap. The bounds test sits inside the scan of
                    // live floaters, so it is only checked when another floater is alive.
                    if ((otherX >= x && otherX <= x + width || x >= otherX && x <= otherX + floaterWidth[other])
                            && (otherY >= y && otherY <= y + height || y >= otherY && y <= otherY + floaterHeight[other])
                            || x < BoardRenderer.boardX || y < BoardRenderer.boardY || x + width > right || y + height > bottom) {
                        moved = true;
                        ++attempts;
                        // Every attempt starts from the original position, not from the last tried
                        // one.
                        x = floaterX[index];
                        y = floaterY[index];
                        width = floaterWidth[index];
                        height = floaterHeight[index];
                        // Tries above, then below, then left, then right of the original spot,
                        // each moved by both heights or widths plus a 6-pixel gap.
                        if (attempts == 1) {
                            y -= height + 6 + floaterHeight[other];
                            break;
                        }

                        if (attempts == 2) {
                            y += height + 6 + floaterHeight[other];
                            break;
                        }

                        if (attempts == 3) {
                            x -= width + 6 + floaterWidth[other];
                            break;
                        }

                        if (attempts == 4) {
                            x += width + 6 + floaterWidth[other];
                            break;
                        }

                        // A fifth collision frees the slot and reports failure.
                        floaterAge[index] = -1;
                        return false;
                    }
                }
            }
        }

        floaterX[index] = x;
        floaterY[index] = y;
        floaterWidth[index] = width;
        floaterHeight[index] = height;
        return true;
    }

    /**
     * Takes the first free slot; with all 30 slots busy, the floater is not added.
     */
    private static void addMatchFloater(int x, int y, int width, int height, int value) {
        for (int i = 0; i < floaterX.length; ++i) {
            if (floaterAge[i] == -1) {
                floaterX[i] = x;
                floaterY[i] = y;
                floaterWidth[i] = width;
                floaterHeight[i] = height;
                floaterValue[i] = value;
                floaterFlags[i] = false;
                floaterAge[i] = 0;
                return;
            }
        }

    }

    /**
     * Scores the groups found in candidateCount/groupMasks: updates counters, spawns the score
     * floaters and queues the match sounds.
     */
    static void scoreGroups() {
        // During a reset no floaters are shown and all positions are cleared.
        if (resetting) {
            for (int i = 0; i < floaterX.length; ++i) {
                floaterX[i] = -1;
                floaterFlags[i] = false;
            }
            return;
        }

        if (candidateCount > 0) {
            // Exactly three or four simultaneous groups set their flags; other counts leave them
            // as they were.
            if (candidateCount == 3) {
                tripleMatch = true;
            } else if (candidateCount == 4) {
                quadMatch = true;
            }

            for (int group = 0; group < candidateCount; ++group) {
                int size = Display.bitCount(groupMasks[group]);
                int first = Display.nextSetBit(groupMasks[group], 0);
                int last = Display.lowestSetBit(groupMasks[group]);
                // A pending bonus adds one unit to the group and is used up.
                if (Game.bonusFlags[group]) {
                    ++size;
                    Game.bonusFlags[group] = false;
                }

                // The piece's four cells count as one unit: the piece plus two cells has 6 bits
                // and scores size 3. A piece match also resets the obstacle chance.
                if ((boardLayers[LAYER_SELECTED] & groupMasks[group]) != 0L) {
                    ++Game.pieceMatches;
                    size -= 3;
                    ++Game.pieceMatchesTotal;
                    Game.obstacleChance = 0;
                }

                // Each target cell in the group adds a star and queues sound 303.
                if ((boardLayers[LAYER_TARGET] & groupMasks[group]) != 0L) {
                    Game.starCount += Display.bitCount(boardLayers[LAYER_TARGET] & groupMasks[group]);
                    Game.soundEvents[Game.soundCount] = 303;
                    ++Game.soundCount;
                }

                totalCleared += size;
                if (Game.left == 4) {
                    BoardRenderer.scrollOffset += size;
                }

                if (size == 7) {
                    matchedSeven = true;
                } else if (size == 8) {
                    matchedEight = true;
                }

                boolean bonus;
                if (lastPieceIndex != -1 && groupBonus[group]) {
                    bonus = true;
                } else {
                    bonus = false;
                }

                // 23 is about half the 47-pixel cell pitch, so these are cell centres.
                int firstX = BoardRenderer.boardX + 23 + first % 6 * 47;
                int firstY = BoardRenderer.boardY + 23 + first / 6 * 47;
                int lastX = BoardRenderer.boardX + 23 + last % 6 * 47;
                int lastY = BoardRenderer.boardY + 23 + last / 6 * 47;
                int dx = firstX - lastX;
                int dy = firstY - lastY;
                int centerX = firstX + Math.abs(dx / 2);
                int centerY = firstY + Math.abs(dy / 2);
                // Floater width matches the score's digits: 2 below 100, 3 below 1000, otherwise
                // 4.
                int digits = 2;
                if (groupScores[group] >= 1000) {
                    digits = 4;
                } else if (groupScores[group] >= 100) {
                    digits = 3;
                }

                addMatchFloater(centerX - BoardRenderer.glyphWidth * digits / 2, centerY, BoardRenderer.glyphWidth * digits,
                        BoardRenderer.glyphHeight, groupScores[group]);
                // Bonus groups add a 250 floater and a bonus icon floater at the same centre and
                // reset the obstacle chance.
                if (bonus) {
                    Game.obstacleChance = 0;
                    int bonusWidth = BoardRenderer.glyphWidth * 3;
                    addMatchFloater(centerX - bonusWidth / 2, centerY, bonusWidth, BoardRenderer.glyphHeight, 250);
                    addMatchFloater(centerX - BoardRenderer.bonusWidth / 2, centerY, BoardRenderer.bonusWidth, BoardRenderer.iconSize, -1000);
                }

                // Cascades add a chain floater holding -chainLevel and divide the chance by 2 to
                // the power chainLevel - 1: a chance of 40 at level 3 becomes 10.
                if (chainLevel > 1) {
                    int chainWidth = BoardRenderer.glyphWidth * 2;
                    addMatchFloater(centerX - chainWidth / 2, centerY, chainWidth, BoardRenderer.glyphHeight, chainLevel * -1);
                    Game.obstacleChance /= 1 << chainLevel - 1;
                }
            }

            // Two or more groups at once in a first match count as a combo, with sound 302 and
            // floaters midway between the first and the last group.
            if (candidateCount > 1 && chainLevel == 1) {
                Game.soundEvents[Game.soundCount] = 302;
                ++Game.soundCount;

                for (int group = 0; group < candidateCount; ++group) {
                    int first = Display.nextSetBit(groupMasks[group], 0);
                    int last = Display.lowestSetBit(groupMasks[group]);
                    // These centres use top-left cell corners, without the +23.
                    int firstX = BoardRenderer.boardX + first % 6 * 47;
                    int firstY = BoardRenderer.boardY + first / 6 * 47;
                    int lastX = BoardRenderer.boardX + last % 6 * 47;
                    int lastY = BoardRenderer.boardY + last / 6 * 47;
                    int dx = firstX - lastX;
                    int dy = firstY - lastY;
                    groupCenterX[group] = firstX - dx / 2;
                    groupCenterY[group] = firstY - dy / 2;
                }

                int comboX = groupCenterX[0] + (groupCenterX[candidateCount - 1] - groupCenterX[0]) / 2;
                int comboY = groupCenterY[0] + (groupCenterY[candidateCount - 1] - groupCenterY[0]) / 2;
                addMatchFloater(comboX - BoardRenderer.glyphWidth * 3 / 2, comboY, BoardRenderer.glyphWidth * 3, BoardRenderer.glyphHeight, 250);
                addMatchFloater(comboX - BoardRenderer.textWidth / 2, comboY, BoardRenderer.textWidth, BoardRenderer.iconSize, -2000);
            }

            // Match sound by cascade depth: 101, 105 and 108 for levels 1-3, then 110. For depths
            // above 6, the 110 comes from the check below instead.
            if (candidateCount > 0 && chainLevel > 0) {
                switch (chainLevel) {
                    case 1:
                        Game.soundEvents[Game.soundCount] = 101;
                        ++Game.soundCount;
                        break;
                    case 2:
                        Game.soundEvents[Game.soundCount] = 105;
                        ++Game.soundCount;
                        break;
                    case 3:
                        Game.soundEvents[Game.soundCount] = 108;
                        ++Game.soundCount;
                        break;
                    case 4:
                        Game.soundEvents[Game.soundCount] = 110;
                        ++Game.soundCount;
                        break;
                    case 5:
                        Game.soundEvents[Game.soundCount] = 110;
                        ++Game.soundCount;
                        break;
                    case 6:
                        Game.soundEvents[Game.soundCount] = 110;
                        ++Game.soundCount;
                        break;
                    default:
                        break;
                }

                if (chainLevel > 6) {
                    Game.soundEvents[Game.soundCount] = 110;
                    ++Game.soundCount;
                }
            }
        }
    }

    /**
     * Frees every floater slot without touching the positions.
     */
    static void clearFloaters() {
        for (int i = 0; i < floaterX.length; ++i) {
            floaterAge[i] = -1;
        }

    }

    /**
     * Starts the board-reset animation. A fresh full board without special colours is generated
     * into resetLayers, and the piece, obstacles and targets are removed from the live board;
     * updateAnimation then copies the new colours in.
     */
    static void resetPuzzle() {
        skipObstacle = true;
        resetting = true;
        Game.soundEvents[Game.soundCount] = 400;
        ++Game.soundCount;

        for (int i = 0; i < resetLayers.length; ++i) {
            resetLayers[i] = 0L;
        }

        // fillCells still writes direction and wall roles to boardLayers while filling
        // resetLayers.
        fillCells(resetLayers, -1L, false);
        Game.setFlag(1, true);
        activeColumn = 0;
        resetAnimationDone = false;
        copiedRows = 0;
        boardLayers[LAYER_SELECTED] = 0L;
        selectedPiece = -1;
        boardLayers[LAYER_BLOCKED] = 0L;
        boardLayers[LAYER_TARGET] = 0L;
        Game.animFrame = 0;
    }

    /** Copies the freshly generated board in row by row, shifting alternate columns up and down. */
    static void updateAnimation() {
        // Works only at animFrame 15, and copies only on calls where flashTimer is a multiple of
        // 6.
        if (Game.animFrame == 15) {
            if (copiedRows < 6) {
                if (flashTimer % 6 == 0) {
                    for (int i = 6 * copiedRows; i < 6 * (copiedRows + 1); ++i) {
                        int row = i / 6;
                        int column = i % 6;
                        // flashTimer % 6 is 0 here, so each cell reads its own row of resetLayers.
                        int targetRow = row + flashTimer % 6;
                        int color = indexOfLayerBit(1L << targetRow * 6 + column, resetLayers);
                        // Odd columns land one row up and even columns one row down, wrapping:
                        // column 1 of row 0 goes to row 5, and column 0 of row 0 goes to row 1.
                        if (column % 2 == 1) {
                            if (--targetRow < 0) {
                                targetRow = 5;
                            }
                        } else if (++targetRow > 5) {
                            targetRow = 0;
                        }

                        int target = targetRow * 6 + column;
                        setLayerExclusive(boardLayers, color, 1L << target);
                        lastFrom[target] = color;
                        lastTo[target] = color;
                    }

                    // One row per qualifying call; after six rows the next call marks the
                    // animation done.
                    ++copiedRows;
                    return;
                }
            } else {
                resetAnimationDone = true;
            }
        }

    }

    /** Appends count sprite groups of the given mode to spriteData if they fit. */
    static void layoutSprites(int count, int mode) {
        boolean done = false;
        int offset = 0;
        int total = 0;
        int group = 1;
        short size = spriteData[0];
        int fitting = 0;

        // total counts all sprites requested, for the fit check below.
        for (int i = 0; i < count; ++i) {
            total += spriteCounts[i];
        }

        // Walks the group headers to the slot after the last of the spriteGroupCount groups; an
        // empty buffer (header at 0 not positive) leaves offset at 0.
        while (!done && size > 0 && offset + size * 8 < spriteData.length) {
            int next = offset + (size * 8 + 1);
            if ((size = spriteData[next]) > 0 && group <= spriteGroupCount) {
                offset = next;
                done = false;
            } else {
                if (group <= spriteGroupCount) {
                    offset = next;
                }

                done = true;
            }

            ++group;
        }

        if (offset == -1) {
            offset = 0;
        }

        // Everything fits, so all count groups are written.
        if (spriteData.length - offset > total * 8 + count) {
            spriteGroupCount += count;
            writeSpriteEntries(offset, count, mode);
            return;
        }

        int used = 0;
        // Otherwise it takes groups in order while their space still fits, and writes only those.
        for (int i = 0; i < count && (used += spriteCounts[i] * 8 + i + 1) <= spriteData.length - offset; ++i) {
            ++fitting;
        }

        if (fitting > 0) {
            spriteGroupCount += fitting;
            writeSpriteEntries(offset, fitting, mode);
        }

    }

    /** Fills spriteData[start..] with mode-tagged sprite entries (state, position, speed per sprite). */
    private static void writeSpriteEntries(int start, int count, int mode) {
        // Writes count groups starting at start, each a header and eight runs of spriteCounts[i]
        // shorts, and leaves the next header slot after each.
        int pos = start;

        for (int i = 0; i < count; ++i) {
            int x;
            int y;
            // Mode 1 starts at the sprite's board cell, with a larger offset for the piece cell;
            // mode 3 unpacks x * 1000 + y, so 123456 gives x 123, y 456; other modes start along a
            // bar from x 70 spanning 241 pixels by progress percent.
            if (mode == 1) {
                int row = spritePieces[i] / 6;
                int column = spritePieces[i] % 6;
                x = BoardRenderer.boardX + column * 47;
                y = BoardRenderer.boardY + row * 47;
                if (spritePieces[i] != selectedPiece) {
                    x += 11;
                    y += 23;
                } else {
                    x += 42;
                    y += 71;
                }
            } else if (mode == 3) {
                y = spritePieces[i] % 1000;
                x = (spritePieces[i] - y) / 1000;
            } else {
                x = 70 + 241 * (progress * 100 / progressTotal) / 100;
                y = 374 + Display.randomInt(12) - 12;
            }

            spriteData[pos] = (short) spriteCounts[i];

            int entry;
            // The run index picks the field: 1 state, 2 x, 3 y, 4 set to 3 only in mode 3, 5
            // speed, 6 and 7 parameters, 8 kind equal to mode.
            for (entry = pos + 1; entry < pos + spriteCounts[i] * 8 + i + 1; ++entry) {
                if (entry < pos + spriteCounts[i] * 1 + 1) {
                    if (mode == 1) {
                        spriteData[entry] = (short) Display.randomInt(8);
                    } else if (mode == 3) {
                        spriteData[entry] = 0;
                    } else {
                        spriteData[entry] = 0;
                    }
                } else if (entry < pos + spriteCounts[i] * 2 + 1) {
                    spriteData[entry] = (short) x;
                } else if (entry < pos + spriteCounts[i] * 3 + 1) {
                    spriteData[entry] = (short) y;
                } else if (entry < pos + spriteCounts[i] * 4 + 1) {
                    if (mode == 3) {
                        spriteData[entry] = 3;
                    }
                } else if (entry < pos + spriteCounts[i] * 5 + 1) {
                    if (mode == 1) {
                        spriteData[entry] = 1;
                    } else {
                        spriteData[entry] = 0;
                    }
                } else if (entry < pos + spriteCounts[i] * 6 + 1) {
                    if (mode == 3) {
                        spriteData[entry] = (short) x;
                    } else if (mode == 1) {
                        spriteData[entry] = (short) (10 + Display.randomInt(10));
                    }
                } else if (entry < pos + spriteCounts[i] * 7 + 1) {
                    if (mode == 3) {
                        spriteData[entry] = (short) y;
                    } else if (mode == 1) {
                        spriteData[entry] = (short) -(2 * (2 + Display.randomInt(2)));
                    }
                } else if (entry < pos + spriteCounts[i] * 8 + 1) {
                    spriteData[entry] = (short) mode;
                }
            }

            // entry ran i slots past the eight runs, so subtracting i puts the next header right
            // after them.
            pos = entry - i;
        }

    }

    /**
     * Moves every live sprite in every group by one frame: mode 1 sprites fly toward x 35, y 380
     * and add to progress on arrival, and mode 3 sparks orbit their start for 12 frames.
     */
    private static void advanceAnimation() {
        if (spriteData[0] > 0) {
            int base = 0;
            int group = 1;
            short size = spriteData[0];
            int spark = 0;

            for (int pos = 1; pos <= base + size + 1; ++pos) {
                if (pos == base + size + 1) {
                    ++group;
                    // The next header sits 8n + 1 after the current one; walking stops at a
                    // non-positive header or after spriteGroupCount groups.
                    if ((base = pos + size * 8 - size) + 1 >= spriteData.length && group > spriteGroupCount) {
                        return;
                    }

                    if ((size = spriteData[base]) <= 0 || group > spriteGroupCount) {
                        return;
                    }

                    pos = base;
                } else if (spriteData[pos] != -1) {
                    // Fields are read at offsets of n from the sprite's state slot, where n is the
                    // group's sprite count.
                    short x = spriteData[pos + 2 * size - size];
                    short y = spriteData[pos + 3 * size - size];
                    short paramX = spriteData[pos + 6 * size - size];
                    short paramY = spriteData[pos + 7 * size - size];
                    short speed = spriteData[pos + 5 * size - size];
                    short kind = spriteData[pos + 8 * size - size];
                    short state = spriteData[pos + 1 * size - size];
                    if (kind == 1) {
                        if (state == 0) {
                            int stepX;
                            // When falling (paramY > 0), stepX aims at x 35 on the line y 380:
                            // from x 135, y 280 with fall 10, the step is 10000 / (-1000) = -10,
                            // so ten steps reach (35, 380).
                            if (paramY > 0) {
                                int fall;
                                if ((fall = Math.min(paramY + speed, 25)) != 0) {
                                    int distance = Math.abs(100 * (35 - x));
                                    if (x < 35) {
                                        distance = -distance;
                                    }

                                    stepX = distance / (100 * (y - 380) / fall);
                                } else {
                                    stepX = 0;
                                }
                            } else {
                                // While rising, paramX shrinks by speed each frame and serves as
                                // the sideways step.
                                stepX = spriteData[pos + 6 * size - size] -= speed;
                            }

                            int stepY;
                            // A positive sideways step also lifts the sprite further; otherwise
                            // the vertical step grows toward 25.
                            if (stepX > 0) {
                                stepY = spriteData[pos + 7 * size - size] -= speed;
                            } else {
                                stepY = Math.min(paramY + speed, 25);
                                spriteData[pos + 7 * size - size] = (short) stepY;
                            }

                            spriteData[pos + 3 * size - size] += stepY;
                            spriteData[pos + 5 * size - size] = (short) Math.min(speed + 1, 10);
                            spriteData[pos + 2 * size - size] += stepX;
                            // Reaching y 380 or leaving the screen sideways retires the sprite and
                            // adds one to progress; reaching progressTotal finishes the level
                            // except in mode 4, and not for the bot.
                            if (spriteData[pos + 3 * size - size] >= 380 || spriteData[pos + 2 * size - size] >= GameCanvas.width * 2
                                    || spriteData[pos + 2 * size - size] < -GameCanvas.width) {
                                ++progress;
                                if (progress >= progressTotal && Game.left != 4) {
                                    Game.levelDone = !Game.bot;
                                    progress = progressTotal;
                                }

                                spriteData[pos + 1 * size - size] = -1;
                            }
                        } else {
                            // A waiting sprite drifts 5 pixels down while its state counts down to
                            // 0, when it starts moving.
                            spriteData[pos + 3 * size - size] += 5;
                            --spriteData[pos];
                        }
                    } else if (kind == 3) {
                        // Sparks use state as a frame counter and are placed from their start by
                        // sine offsets taken from BoardRenderer.sparkOffsets.
                        short frame = ++spriteData[pos + 1 * size - size];
                        int newX = paramX + FixedMath.sine(FixedMath.multiply(BoardRenderer.sparkOffsets[spark], 1024 * (frame * 16 + 23)));
                        int newY = paramY + FixedMath.sine(FixedMath.multiply(BoardRenderer.sparkOffsets[spark + 1], 1024 * (frame * 16 + 23)));
                        spriteData[pos + 2 * size - size] = (short) newX;
                        spriteData[pos + 3 * size - size] = (short) newY;
                        if (frame >= 12) {
                            spriteData[pos + 1 * size - size] = -1;
                        }

                        // Each spark uses the next pair of offsets, and the index is not reset
                        // between groups.
                        spark += 2;
                    }
                }
            }
        }
    }

    /**
     * Removes the first sprite group once every one of its sprites is retired, moving the rest of
     * the buffer to the front.
     */
    private static void dropFinishedGroup(boolean force) {
        int finished = 0;
        short size;
        if ((size = spriteData[0]) > 0) {
            for (int pos = 1; pos <= size + 1; ++pos) {
                // Any live sprite in the first group keeps it.
                if (spriteData[pos + 1 * size - size] != -1) {
                    return;
                }

                if (force || spriteData[pos + 1 * size - size] == -1) {
                    ++finished;
                }

                if (finished == size) {
                    // The second header follows the first group, at 8n + 1: 25 for a group of
                    // three.
                    int next = size + 1 + size * 8 - size;
                    if (spriteGroupCount != 1 && next < spriteData.length) {
                        if (spriteData[next] <= 0) {
                            spriteData[0] = -1;
                            spriteGroupCount = 0;
                            return;
                        }

                        // Later groups move to index 0 and the vacated tail is filled with -1.
                        for (int i = next; i < spriteData.length; ++i) {
                            spriteData[i - next] = spriteData[i];
                            spriteData[i] = -1;
                        }

                        --spriteGroupCount;
                        return;
                    }

                    spriteData[0] = -1;
                    spriteGroupCount = 0;
                    return;
                }
            }
        }
    }

    /** Moves the keyboard cursor to (row, column), snapping onto the selected piece when it is in the way. */
    static void setCursor(int row, int column) {
        // Row 2 chosen on a piece whose top is row 1 moves the cursor to row 1, so slides always
        // start from the piece's first line.
        cursorRow = row;
        cursorCol = column;
        if (pairedColumnStep(cursorCol, boardLayers) != 0) {
            cursorCol = selectedPiece % 6;
        }

        if (pairedRowStep(cursorRow, boardLayers) != 0) {
            cursorRow = selectedPiece / 6;
        }

    }
}
