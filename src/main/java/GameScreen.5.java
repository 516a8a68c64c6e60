/*
 * GameScreen is a canvas that keeps the game's shared state in static fields and runs the
 * per-frame logic for a 6x6 board of 26-pixel cells, where cell index = row * 6 + col and bit i of
 * each occupancy mask stands for cell i. animateMovingBalls scores the active paths, queues codes
 * into Game.messageCodes and spawns floating blocks through addBlock, while resetGame and
 * advanceRowShift reset and shift the board masks. insertBallRow appends groups of moving entries
 * to the packed cellData array through layoutLevelRows, stepBallStates moves every live entry each
 * frame, and checkLevelCleared drops the first group once all its entries are finished. dropCount
 * must stay equal to the number of laid-out groups, because the stepping and clearing walks stop
 * after that many. tickStateMachine advances the timing for layoutMode and returns whether the
 * frame is free.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen
    extends GameCanvas
{

    static GameScreen instance;
    static int centerX;
    static int centerY;
    static int screenOffset;
    static int screenWidth;
    static int screenHeight;

    static boolean paused = false;
    static int cursorStep = 1;
    static int hintIndex = 0;
    static boolean hidden = false;
    static int backgroundColor = 0x00FFFFFF;
    static String currentText;

    static int focusX;
    static int focusY;
    static int tickCount;
    static int selectedIndex;

    static Font[] fonts;
    static String[] glyphMetrics;

    static int holdCount;

    /**
     * These constants are offsets from maskBase and the other bases; boardBits, firstRowIndex and
     * boxEnd are used below as indexes into occupancy.
     */
    static final char emptyCell = ( char )( maskBase - 1 );
    static final int boardBits = maskBase;
    static final int firstRowIndex = boardBits + 1;
    static final int colMask = colMaskBase + 1;
    static final int firstCell = firstCellBase + 1;
    static final int indexG = firstCell + 1;
    static final int endRow = indexG + 1;
    static final int colEnd = colEndBase + 1;
    static final int boxEnd = boxEndBase + 1;
    /**
     * Packed groups of moving entries: each group is its size n at the group start, followed by
     * eight runs of n shorts, so the next group starts 8n + 1 shorts later; a size of 0 or -1 ends
     * the chain.
     */
    static final short[] cellData = new short[ 400 ];
    /**
     * Per-group value read by layoutLevelRows: a board cell index in mode 1, or x * 1000 + y in
     * mode 3.
     */
    static final int[] bitTable = new int[ 36 ];
    /**
     * Number of entries in each group that insertBallRow is asked to lay out.
     */
    static final int[] cellCounts2 = new int[ 36 ];
    /**
     * One 64-bit mask per index; only the low 36 bits map to board cells.
     */
    static final long occupancy[] = new long[ maskCount ];
    static final long bitsC[] = new long[ maskCount ];
    static final long bitsD[] = new long[ maskCount ];
    /**
     * Cell bits covered by each scored path; slot k pairs with ballValues[k], flags[k] and
     * Game.pendingFlags[k], so at most 13 paths fit.
     */
    static final long activeMasks[] = new long[ 13 ];
    static final int ballValues[] = new int[ 13 ];
    static final boolean[] flags = new boolean[ 13 ];
    static final int[] blockX = new int[ 30 ];
    static final boolean[] flags2 = new boolean[ 30 ];
    static final int[] blockAlive = new int[ 30 ];
    /**
     * Per-cell values written by advanceRowShift from the result of findCellMove at the cell's new
     * position.
     */
    static final int bitRanksA[] = new int[ 36 ];
    static final int bitRanksB[] = new int[ 36 ];
    /**
     * Per-path anchor points that animateMovingBalls stores so the group label can sit between the
     * first and the last path.
     */
    static final int moveX[] = new int[ 36 ];
    static final int moveY[] = new int[ 36 ];

    /**
     * Board index of the cursor cell, or -1 after resetGame.
     */
    static int cursorIndex = -1;
    /**
     * Number of groups currently laid out in cellData; insertBallRow raises it, and
     * checkLevelCleared lowers it or resets it to 0.
     */
    static int dropCount = 0;

    static boolean hitSevenFlag = false;
    static boolean hitEightFlag = false;

    static long scoreTotal = 0L;

    static boolean bounceFlagA = false;
    static boolean bounceFlagB = false;

    static boolean animating = false;

    /**
     * Number of leading slots of activeMasks and ballValues that animateMovingBalls scores.
     */
    static int activePathCount;
    static int colHighlight;
    static int selectedSlot = -1;
    static int comboLevel = 1;
    static int frameCounter;
    /**
     * filledCount counts type-1 entries that left the play area; layoutLevelRows divides by
     * progressMax, so it must be nonzero before the progress-bar mode is used.
     */
    static int filledCount = 0;
    static int progressMax;

    // Cursor row
    static int cursorRow2 = -1;
    // Cursor column
    static int colTarget = 3;

    /**
     * Set by resetGame; boardFull is set once advanceRowShift has moved all six rows.
     */
    static boolean roundOver = false;
    static boolean boardFull = false;

    /**
     * Rows already shifted by advanceRowShift, from 0 to ROW_HEIGHT.
     */
    static int rowStep = 0;

    static int activeMask;

    static final String CHAR_SET = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx" ;
    /**
     * One flag and one order slot per character of CHAR_SET; initBoard clears the flags and sets
     * the order to 0, 1, 2 and so on.
     */
    static final boolean[] achieved = new boolean[ CHAR_SET.length() ];
    static final int[] charOrder = new int[ CHAR_SET.length() ];

    static int animTick;

    static int layoutMode = 1;

    /**
     * Pixel offset within the current text line while layoutMode 11 scrolls; a negative value
     * counts up to 0 before scrolling starts.
     */
    static int clipOffsetY;

    /**
     * Twenty entries that initBoard fills with nextRandom(5), and twenty heights that it sets to
     * 1.
     */
    static short[] offsetIdx = new short[ 20 ];
    static short[] bounceHeights = new short[ 20 ];

    static int counter = 0;
    static final int[] ballSlots = new int[ 16 ] ;
    static final int ROW_WIDTH = 6;
    static final int ROW_HEIGHT = 6;
    /**
     * Half of CELL_SIZE is 13, which is why cell centres below are boardX + 13 + col * 26.
     */
    static final int CELL_SIZE = 26 ;
    static int boardX = 0;
    static int boardY = 0;
    static boolean animating3;
    static int elapsedTicks = 0;
    static int popWidth = 0;
    static int bonusWidth = 0;
    static int popHeight = 0;
    static int ballWidth = 0;
    static int ballHeight = 0;
    /**
     * Direction pairs read by type-3 entries in stepBallStates, two values per entry, in the order
     * the entries are walked.
     */
    static final int pathPoints[] = new int[ 32 ];

    private static Player player = null;

    /**
     * If animating is set, it only clears the 30 block slots and returns; otherwise it scores each
     * of the activePathCount paths, adds its value, pop and combo blocks at the path's midpoint,
     * and queues message codes for multi-path and combo results.
     */
    static void animateMovingBalls()
    {
        if ( animating )
        {
            for ( int slot = 0; slot < blockX.length; slot++ )
            {
                blockX[ slot ] = -1;
                flags2[ slot ] = false;
            }
            return;
        }

        if ( activePathCount <= 0 )
            return;

        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;

        // Three paths set bounceFlagA and four set bounceFlagB; this method never clears either
        // flag.
        if ( activePathCount == 3 )
        {
            bounceFlagA = true;
        }
        else if ( activePathCount == 4 )
        {
            bounceFlagB = true;
        }

        for ( int ball = 0; ball < activePathCount; ball++ )
        {
            // Points start from countBits of the path mask; the path is placed from its lowest set
            // bit (nextSetBitFrom from 0) to the bit given by highestBitIndex.
            int points = countBits( activeMasks[ ball ] );
            int fromIndex = nextSetBitFrom( activeMasks[ ball ], 0 );
            int toIndex = highestBitIndex( activeMasks[ ball ] );

            // A pending flag is worth one extra point and is cleared here so it counts only once.
            if ( Game.groupFlags[ ball ] )
            {
                points++;
                Game.groupFlags[ ball ] = false;
            }

            // Touching any cell of occupancy[boxEnd] costs 3 points, counts a combo and a step,
            // and zeroes Game.scoreDivisor.
            if ( ( occupancy[ boxEnd ] & activeMasks[ ball ] ) != 0L )
            {
                Game.bonusCount++;
                points -= 3;
                Game.solvedCount++;
                Game.blockerChance = 0;
            }

            if ( ( occupancy[ boardBits ] & activeMasks[ ball ] ) != 0L )
            {
                // The bonus grows by the number of path cells that also lie in
                // occupancy[boardBits], and code 303 is queued once for the path.
                Game.targetHits += countBits( occupancy[ boardBits ] & activeMasks[ ball ] );
                Game.events[ Game.eventCount ] = 303;
                Game.eventCount++;
            }

            scoreTotal += points;

            if ( Game.mode == 4 )
            {
                elapsedTicks += points;
            }

            // Only an exact total of 7 or 8 sets a flag; other totals leave both flags as they
            // are.
            if ( points == 7 )
            {
                hitSevenFlag = true;
            }
            else if ( points == 8 )
            {
                hitEightFlag = true;
            }

            int hitFlag;
            // hitFlag is 1 only when a slot is selected and this path's flags entry is set.
            if ( selectedSlot == -1 || !flags[ ball ] )
            {
                hitFlag = 0;
            }
            else
            {
                hitFlag = 1;
            }

            // Centres in pixels: fromIndex 14 is row 2, col 2, giving boardX + 65, boardY + 65.
            int fromX = boardX + 13 + ( fromIndex % ROW_WIDTH ) * CELL_SIZE;
            int fromY = boardY + 13 + ( fromIndex / ROW_WIDTH ) * CELL_SIZE;
            int toX = boardX + 13 + ( toIndex % ROW_WIDTH ) * CELL_SIZE;
            int toY = boardY + 13 + ( toIndex / ROW_WIDTH ) * CELL_SIZE;

            int dx = fromX - toX;
            int dy = fromY - toY;
            // Half the absolute difference is added to the start; for a row from col 0 to col 4
            // this is 13 + 52 = 65 past boardX, the centre of col 2.
            int midX = fromX + Math.abs( dx / 2 );
            int midY = fromY + Math.abs( dy / 2 );

            // The block widens with the digits of the value: below 100 it is 2 ball widths, 100 to
            // 999 is 3, 1000 and up is 4, so a value of 250 gets 3 widths centred on midX.
            int multiplier = 2;
            if ( ballValues[ ball ] >= 1000 )
            {
                multiplier = 4;
            }
            else if ( ballValues[ ball ] >= 100 )
            {
                multiplier = 3;
            }

            addPopup( midX - ( ballWidth * multiplier ) / 2, midY, ballWidth * multiplier, ballHeight, ballValues[ ball ] );

            // A hit adds a 250 block 3 ball widths wide and a pop block valued -1000, both centred
            // on the path midpoint, and zeroes the divisor.
            if ( hitFlag != 0 )
            {
                Game.blockerChance = 0;
                int labelX = midX;
                int labelY = midY;

                int labelWidth = ballWidth * 3;
                addPopup( labelX - labelWidth / 2, labelY, labelWidth, ballHeight, 250 );
                addPopup( labelX - popWidth / 2, labelY, popWidth, popHeight, -1000 );
            }

            // Combo levels above 1 add a block valued at minus the level and divide
            // Game.scoreDivisor by 2 to the level minus one, so level 3 divides it by 4.
            if ( comboLevel > 1 )
            {
                int comboWidth = ballWidth * 2;
                addPopup( midX - comboWidth / 2, midY, comboWidth, ballHeight, comboLevel * -1 );
                Game.blockerChance /= 1 << ( comboLevel - 1 );
            }
        }

        // Several paths on combo level 1 queue code 302 and get one shared label; each anchor here
        // starts from the cell's top-left corner and is shifted by half the signed start-minus-end
        // difference.
        if ( activePathCount > 1 && comboLevel == 1 )
        {
            Game.events[ Game.eventCount ] = 302;
            Game.eventCount++;

            for ( int ball = 0; ball < activePathCount; ball++ )
            {
                int fromIndex = nextSetBitFrom( activeMasks[ ball ], 0 );
                int toIndex = highestBitIndex( activeMasks[ ball ] );

                int startX = boardX + ( fromIndex % ROW_WIDTH ) * CELL_SIZE;
                int startY = boardY + ( fromIndex / ROW_WIDTH ) * CELL_SIZE;
                int endX = boardX + ( toIndex % ROW_WIDTH ) * CELL_SIZE;
                int endY = boardY + ( toIndex / ROW_WIDTH ) * CELL_SIZE;

                int diffX = startX - endX;
                int diffY = startY - endY;

                int midX = startX + diffX / 2;
                int midY = startY + diffY / 2;

                moveX[ ball ] = midX;
                moveY[ ball ] = midY;
            }

            // The label sits halfway between the first and last anchor: anchors at x 20 and 80 put
            // it at x 50.
            int groupX = moveX[ 0 ] + ( moveX[ activePathCount - 1 ] - moveX[ 0 ] ) / 2;
            int groupY = moveY[ 0 ] + ( moveY[ activePathCount - 1 ] - moveY[ 0 ] ) / 2;

            // A 250 block and a bonus block valued -2000 are centred on the shared point.
            addPopup( groupX - ( ballWidth * 3 ) / 2, groupY, ballWidth * 3, ballHeight, 250 );
            addPopup( groupX - bonusWidth / 2, groupY, bonusWidth, popHeight, -2000 );
        }

        // Level 1 queues 101, level 2 queues 105, level 3 queues 108, and every level from 4 up
        // queues 110, levels 4 to 6 through the switch and higher ones through the check after it.
        if ( activePathCount > 0 && comboLevel > 0 )
        {
            switch ( comboLevel )
            {
            case 1:
                Game.events[ Game.eventCount ] = 101;
                Game.eventCount++;
                break;

            case 2:
                Game.events[ Game.eventCount ] = 105;
                Game.eventCount++;
                break;

            case 3:
                Game.events[ Game.eventCount ] = 108;
                Game.eventCount++;
                break;

            case 4:
                Game.events[ Game.eventCount ] = 110;
                Game.eventCount++;
                break;

            case 5:
                Game.events[ Game.eventCount ] = 110;
                Game.eventCount++;
                break;

            case 6:
                Game.events[ Game.eventCount ] = 110;
                Game.eventCount++;
                break;
            }

            if ( comboLevel > 6 )
            {
                Game.events[ Game.eventCount ] = 110;
                Game.eventCount++;
            }
        }
    }

    /**
     * Sets all 30 blockAlive slots to -1; the loop bound comes from blockX, which has the same
     * length.
     */
    static void resetBounceFlags()
    {
        for ( int slot = 0; slot < blockX.length; slot++ )
        {
            blockAlive[ slot ] = -1;
        }
    }

    /**
     * Ends the round: animating makes the next animateMovingBalls only clear its blocks, and code
     * 400 is queued. bitsD is zeroed before search runs so search starts from an empty set. Then
     * the phase changes and the shift state, cursor, three occupancy masks and stage index are
     * reset.
     */
    static void resetGame()
    {
        roundOver = true;
        animating = true;
        Game.events[ Game.eventCount ] = 400;
        Game.eventCount++;

        for ( int i = 0; i < bitsD.length; i++ )
        {
            bitsD[ i ] = 0L;
        }

        fillBoard( bitsD, -1L, false );
        Game.setPhase( 1, true );
        colHighlight = 0;
        boardFull = false;
        rowStep = 0;
        occupancy[ boxEnd ] = 0L;
        cursorIndex = -1;
        occupancy[ firstRowIndex ] = 0L;
        occupancy[ boardBits ] = 0L;
        Game.animTimer = 0;
    }

    static void advanceRowShift()
    {
        // Runs only in stage 8.
        if ( Game.animTimer != 8 )
            return;

        if ( rowStep < ROW_HEIGHT )
        {
            // Moves one row per call, and only on frames whose frameCounter is a multiple of 6, so
            // frameCounter % ROW_HEIGHT below is always 0 and nextRow starts equal to row.
            if ( frameCounter % ROW_HEIGHT != 0 )
                return;

            for ( int cell = ROW_WIDTH * rowStep; cell < ROW_WIDTH * ( rowStep + 1 ); cell++ )
            {
                int row = cell / ROW_WIDTH;
                int col = cell % ROW_WIDTH;

                int nextRow;
                long bit;
                // The shift binds looser than * and +, so the bit is 1L << (nextRow * 6 + col);
                // for cell 7 that is bit 7.
                int moved = findCellIndex( bit = 1L << ( nextRow = row + frameCounter % ROW_HEIGHT ) * ROW_WIDTH + col, bitsD );

                // Odd columns move up one row and wrap from row 0 to row 5; even columns move down
                // and wrap from row 5 to row 0. Cell 7 (row 1, col 1) therefore lands on index 1.
                if ( col % 2 == 1 )
                {
                    if ( --nextRow < 0 )
                        nextRow = ROW_HEIGHT - 1;
                }
                else if ( ++nextRow > ROW_HEIGHT - 1 )
                {
                    nextRow = 0;
                }

                int newIndex = nextRow * ROW_WIDTH + col;
                setExclusive( occupancy, moved, 1L << newIndex );
                bitRanksB[ newIndex ] = moved;
                bitRanksA[ newIndex ] = moved;
            }

            rowStep++;
        }
        else
        {
            // After all six rows have moved, the next call in stage 8 marks the board full
            // instead.
            boardFull = true;
        }
    }

    // Finds the end of the groups in use, then lays out as many new groups as fit.
    static void insertBallRow(int count, int value)
    {
        boolean found = false;
        int pos = 0;
        // total is the number of entries in the first count groups.
        int total = 0;
        int group = 1;
        short size = cellData[ 0 ] ;
        int fitCount = 0;
        for( int n = 0; n < count; n++ )
            total += cellCounts2[ n ] ;

        // Walks the chain by group size: with dropCount 1 and cellData[0] = 2, the next start is 0
        // + 2 * 8 + 1 = 17, and pos ends at 17 whether or not a group already starts there,
        // because group 2 is past dropCount.
        while( !found && size > 0 && pos + size * 8 < cellData.length )
        {
            int prev = pos;
            int next = pos + ( size * 8 + 1 );
            if( ( size = cellData[ next ] ) > 0 && group <= dropCount )
            {
                pos = next;
                found = false;
            }
            else
            {
                if( group <= dropCount )
                    pos = next;
                found = true;
            }
            group++;
        }
        if( pos == -1 )
            pos = 0;
        // If more than total * 8 + count shorts remain after pos, all count groups are laid out
        // there and counted in dropCount before any stepping sees them.
        if( cellData.length - pos > total * 8 + count )
        {
            dropCount += count;
            layoutLevelRows(pos, count, value);
            return;
        }
        int needed = 0;
        // fitCount counts leading groups while the running need, each group's 8 runs plus its
        // index plus one, stays at or below pos minus the array length.
        for( int n = 0; n < count && ( needed += cellCounts2[ n ] * 8 + n + 1 ) <= pos - cellData.length; n++ )
            fitCount++;
        if( fitCount > 0 )
        {
            dropCount += fitCount;
            layoutLevelRows(pos, fitCount, value);
            return;
        }
    }

    // Each group in cellData is its size n followed by eight runs of n values:
    // state, x, y, a per-type value, counter, two motion values and the type.
    private static void layoutLevelRows(int start, int count, int mode)
    {
        int cx = 0;
        int cy = 0;
        int offset = start;
        // Finds each group's start position by mode, then fills its size and eight runs; mode is
        // also stored as the entries' type, which selects the motion in stepBallStates.
        for(int group = 0; group < count; group++)
        {
            if(mode == 1)
            {
                // Mode 1 places entries at a board cell: index 8 is row 1, col 2, giving boardX +
                // 52 + 7 and boardY + 26 + 13; the cursor cell uses the offset (21, 39) instead.
                int row = bitTable[group] / ROW_WIDTH;
                int col = bitTable[group] % ROW_WIDTH;
                cx = boardX + col * CELL_SIZE;
                cy = boardY + row * CELL_SIZE;
                if(bitTable[group] != cursorIndex)
                {
                    cx += 7;
                    cy += 13;
                } else
                {
                    cx += 21;
                    cy += 39;
                }
            } else
            if(mode == 3)
            {
                // position packed as x * 1000 + y
                cy = bitTable[group] % 1000;
                // For example, 120045 gives cy 45 and cx 120.
                cx = ( bitTable[group] - cy ) / 1000;
            } else
            {
                // Other modes start on a 124-pixel bar at (31, 194) advanced by the filled share:
                // 5 of 20 is 25 percent, 31 pixels, so cx becomes 62; cy gets nextRandom(6) minus
                // 6 added.
                cx = 31;
                cy = 194;
                int barWidth = 124 ;
                int percent = filledCount * 100 / progressMax ;
                int barFill = barWidth * percent / 100 ;
                cx += barFill;
                cy += nextRandom(6) - 6;
            }
            cellData[offset] = (short)cellCounts2[group];
            int index;
            // The bound adds group extra steps that match no branch, and offset = index - group
            // undoes them: for group 1 of size 3 starting at 17, index stops at 43 and the next
            // group starts at 42 = 17 + 25.
            for(index = offset + 1; index < offset + cellCounts2[group] * 8 + group + 1; index++)
                if(index < offset + cellCounts2[group] * 1 + 1)
                {
                    // Run 1 is the state: mode 1 gives a random count of frames to wait, the other
                    // modes start at 0.
                    if(mode == 1)
                        cellData[index] = (short)nextRandom(8);
                    else
                    if(mode == 3)
                        cellData[index] = 0;
                    else
                        cellData[index] = 0;
                } else
                if(index < offset + cellCounts2[group] * 2 + 1)
                    cellData[index] = (short)cx;
                else
                if(index < offset + cellCounts2[group] * 3 + 1)
                    cellData[index] = (short)cy;
                else
                if(index < offset + cellCounts2[group] * 4 + 1)
                {
                    // Run 4 holds a value per mode; for mode 5 the 7 becomes the lifetime in
                    // frames checked by type-5 stepping.
                    if(mode == 1)
                        cellData[index] = (short)rowOf((long)(1 << bitTable[group]));
                    else
                    if(mode == 3)
                        cellData[index] = 3;
                    else
                    if(mode == 5)
                        cellData[index] = 7;
                    else
                    if(mode == 2)
                        cellData[index] = (short)nextRandom(5);
                } else
                if(index < offset + cellCounts2[group] * 5 + 1)
                {
                    if(mode == 1)
                        cellData[index] = 1;
                    else
                        cellData[index] = 0;
                } else
                if(index < offset + cellCounts2[group] * 6 + 1)
                {
                    // Runs 6 and 7 are the motion values; mode 3 stores its centre here as the
                    // origin for the path motion of type 3.
                    if(mode == 3)
                        cellData[index] = (short)cx;
                    else
                    if(mode == 1)
                        cellData[index] = (short)( 10 + nextRandom(10) );
                    else
                    if(mode == 4)
                        cellData[index] = (short)nextRandom(10);
                    else
                    if(mode == 5)
                        cellData[index] = (short)( 10 + nextRandom(20) );
                    else
                    if(mode == 2)
                        cellData[index] = (short)( 10 + nextRandom(10) );
                } else
                if(index < offset + cellCounts2[group] * 7 + 1)
                {
                    if(mode == 3)
                        cellData[index] = (short)cy;
                    else
                    if(mode == 1)
                        cellData[index] = (short)( -(2 * ( 2 + nextRandom(2) )) );
                    else
                    if(mode == 4 || mode == 5)
                    {
                        cellData[index] = (short)( 5 + nextRandom(10) );
                        if(nextRandom(2) == 1)
                            cellData[index] *= -1;
                    } else
                    if(mode == 2)
                    {
                        cellData[index] = (short)nextRandom(10);
                        if(nextRandom(2) == 1)
                            cellData[index] *= -1;
                    }
                } else
                if(index < offset + cellCounts2[group] * 8 + 1)
                    cellData[index] = (short)mode;

            offset = index - group;
        }

    }

    private static void stepBallStates()
    {
        // Entry k of a group reads its run r at cell + r * size - size, so cell itself is run 1
        // (the state); entries in state -1 are finished and skipped.
        if(cellData[0] > 0)
        {
            int groupStart = 0;
            int group = 1;
            short size = cellData[0] ;
            int pathIndex = 0;
            for(int cell = 1; cell <= groupStart + size + 1; cell++)
            {
                // Past the last entry the walk jumps to cell + 7 * size, the next group's size,
                // and stops when that size is not positive or the group number exceeds dropCount.
                if(cell == groupStart + size + 1)
                {
                    group++;
                    if((groupStart = cell + size * 8 - size) + 1 >= cellData.length && group > dropCount)
                        return;
                    if((size = cellData[groupStart]) <= 0 || group > dropCount)
                        return;
                    cell = groupStart;
                } else
                if(cellData[cell] != -1)
                {
                    short x = cellData[cell + 2 * size - size] ;
                    short y = cellData[cell + 3 * size - size] ;
                    short deltaX = cellData[cell + 6 * size - size] ;
                    short deltaY = cellData[cell + 7 * size - size] ;
                    short step = cellData[cell + 5 * size - size] ;
                    short type = cellData[cell + 8 * size - size] ;
                    short state = cellData[cell + 1 * size - size] ;
                    // Type 1 waits while its state is nonzero, drifting down 2 per frame as the
                    // state counts down, then falls toward y = 190 with a step that grows by one
                    // each frame up to 10.
                    if(type == 1)
                    {
                        if(state == 0)
                        {
                            int shiftX;
                            if(deltaY > 0)
                            {
                                int speed;
                                if((speed = Math.min(deltaY + step, 25)) != 0)
                                {
                                    // With x = 115, y = 90, deltaY = 5 and step = 5, speed is 10,
                                    // distance 10000, the divisor 100 * 100 / 10 = 1000, so shiftX
                                    // is 10.
                                    int distance = Math.abs(100 * ( 15 - x ));
                                    if(x < 15)
                                        distance = -distance;
                                    shiftX = distance / ( 100 * ( y - 190 ) / speed );
                                } else
                                {
                                    shiftX = 0;
                                }
                            } else
                            {
                                shiftX = cellData[cell + 6 * size - size] -= step;
                            }
                            int shiftY;
                            if(shiftX > 0)
                            {
                                shiftY = cellData[cell + 7 * size - size] -= step;
                            } else
                            {
                                shiftY = Math.min(deltaY + step, 25);
                                cellData[cell + 7 * size - size] = (short)shiftY;
                            }
                            cellData[cell + 3 * size - size] += shiftY;
                            int nextStep = Math.min(step + 1, 10);
                            cellData[cell + 5 * size - size] = (short)nextStep;
                            cellData[cell + 2 * size - size] += shiftX;
                            // An entry that reaches y 190 or leaves the x range from -screenWidth
                            // to 2 * screenWidth counts toward filledCount; reaching progressMax
                            // outside mode 4 sets Game.gameOver unless Game.hasWon, and clamps the
                            // count.
                            if(cellData[cell + 3 * size - size] >= 190 || cellData[cell + 2 * size - size] >= screenWidth * 2
                                    || cellData[cell + 2 * size - size] < -screenWidth)
                            {
                                filledCount++;
                                if(filledCount >= progressMax && Game.mode != 4)
                                {
                                    Game.levelComplete = !Game.demo;
                                    filledCount = progressMax;
                                }
                                cellData[cell + 1 * size - size] = -1;
                            }
                        } else
                        {
                            cellData[cell + 3 * size - size] += 2;
                            cellData[cell]--;
                        }
                    } else
                    if(type == 3)
                    {
                        // Type 3 moves out from its stored origin along the next pathPoints pair
                        // at a radius of 8 * frame + 13, scaled by 1024 before fixedMul; frame 1
                        // uses 1024 * 21, and the entry ends after frame 12.
                        short frame = ++cellData[cell + 1 * size - size] ;
                        int posX = deltaX + fixedToInt(fixedMul(pathPoints[pathIndex], 1024 * ( frame * 8 + 13 )));
                        int posY = deltaY + fixedToInt(fixedMul(pathPoints[pathIndex + 1], 1024 * ( frame * 8 + 13 )));
                        cellData[cell + 2 * size - size] = (short)posX;
                        cellData[cell + 3 * size - size] = (short)posY;
                        if(frame >= 12)
                        {
                            cellData[cell + 1 * size - size] = -1;
                        }
                        pathIndex += 2;
                    } else
                    if(type == 4)
                    {
                        // Type 4 counts frames in run 1 and ends after 4; its x drift drops by one
                        // each frame and y moves by deltaY plus the growing counter in deltaY's
                        // direction, or ends off screen.
                        cellData[cell + 1 * size - size]++;
                        short count = ++cellData[cell + 5 * size - size] ;
                        short driftX = --cellData[cell + 6 * size - size] ;
                        cellData[cell + 2 * size - size] += driftX;
                        if(deltaY < 0)
                        {
                            cellData[cell + 3 * size - size] += deltaY - count;
                        } else
                        {
                            cellData[cell + 3 * size - size] += deltaY + count;
                        }
                        short newY = cellData[cell + 3 * size - size] ;
                        short newX = cellData[cell + 2 * size - size] ;
                        if(newY < 0 || newY > screenHeight || newX < 0 || newX > screenWidth || cellData[cell + 1 * size - size] > 4)
                        {
                            cellData[cell + 1 * size - size] = -1;
                        }
                    } else
                    if(type == 5)
                    {
                        // Type 5 moves at constant speed and ends off screen or when its frame
                        // count reaches the lifetime in run 4.
                        cellData[cell + 1 * size - size]++;
                        cellData[cell + 5 * size - size]++;
                        cellData[cell + 2 * size - size] += deltaX;
                        cellData[cell + 3 * size - size] += deltaY;
                        short newY = cellData[cell + 3 * size - size] ;
                        short newX = cellData[cell + 2 * size - size] ;
                        if(newY < 0 || newY > screenHeight || newX < 0 || newX > screenWidth || cellData[cell + 1 * size - size] >= cellData[cell + 4 * size - size])
                        {
                            cellData[cell + 1 * size - size] = -1;
                        }
                    } else
                    if(type == 2)
                    {
                        // Type 2 rises faster each frame, because the counter is added into run 7
                        // and y decreases by that total; it ends when it leaves the screen.
                        short count = ++cellData[cell + 5 * size - size] ;
                        short rise = cellData[cell + 7 * size - size] += count;
                        short driftX = --cellData[cell + 6 * size - size] ;
                        cellData[cell + 2 * size - size] += driftX;
                        cellData[cell + 3 * size - size] -= rise;
                        short newY = cellData[cell + 3 * size - size] ;
                        short newX = cellData[cell + 2 * size - size] ;
                        if(newY < 0 || newY > screenHeight || newX < 0 || newX > screenWidth)
                        {
                            cellData[cell + 1 * size - size] = -1;
                        }
                    }
                }
            }

        }
    }

    /**
     * Looks only at the first group and returns at its first entry that is not finished. When all
     * entries are -1, it empties cellData if this was the only or last group; otherwise it shifts
     * everything from the next group (1 + 8 * size later, 17 for size 2) down to index 0, fills
     * the tail with -1 and lowers dropCount.
     */
    private static void checkLevelCleared(boolean flag)
    {
        int base = 0;
        int cleared = 0;
        short size ;
        if((size = cellData[0]) > 0)
        {
            for(int cell = 1; cell <= base + size + 1; cell++)
                if(cellData[cell + 1 * size - size] == -1)
                {
                    if(flag || cellData[cell + 1 * size - size] == -1)
                        cleared++;
                    if(cleared == size)
                    {
                        int next = base + size + 1 + size * 8 - size;
                        if(dropCount == 1 || next >= cellData.length)
                        {
                            cellData[0] = -1;
                            dropCount = 0;
                            return;
                        }
                        if(cellData[next] <= 0)
                        {
                            cellData[0] = -1;
                            dropCount = 0;
                            return;
                        }
                        for(int index = next; index < cellData.length; index++)
                        {
                            cellData[index - next] = cellData[index];
                            cellData[index] = -1;
                        }

                        dropCount--;
                        return;
                    }
                } else
                {
                    return;
                }

        }
    }

    /**
     * Sets the cursor target, then falls back to the column and row of cursorIndex on any axis
     * where edgeStep or edgeStepAlt returns nonzero; with cursorIndex -1 that gives column -1 and
     * row 0 under Java's truncating division.
     */
    static void setCursor(int row, int col)
    {
        cursorRow2 = row;
        colTarget = col;
        if(edgeStep( colTarget, occupancy) != 0)
            colTarget = cursorIndex % ROW_WIDTH ;
        if(edgeStepAlt(cursorRow2, occupancy) != 0)
            cursorRow2 = cursorIndex / ROW_WIDTH ;
    }

    /**
     * Clears the 16 ball slots to -1, resets the per-character flags and order, fills the 20
     * offset and bounce entries, then calls resetAxisState last.
     */
    static void initBoard()
    {
        for(int i = 0; i < 16; i++)
            particles[i] = -1;

        for(int j = 0; j < CHAR_SET.length(); j++)
        {
            achieved[j] = false;
            charOrder[j] = j;
        }

        for(int k = 0; k < 20; k++)
        {
            offsetIdx[k] = (short)nextRandom(5);
            bounceHeights[k] = 1;
        }

        ias();

    }

    /**
     * Returns true only when bit 0 of activeMask is clear and layoutMode is not 4, 8, 9, 10 or 11;
     * modes 4 and 9 also advance counter.
     */
    static boolean tickStateMachine()
    {
        boolean flag = true;
        animTick++;
        if((activeMask & 1) != 0)
            flag = false;
        switch( layoutMode )
        {
        default:
            break;

        case 4:
        case 9:
            counter++;
            flag = false;
            break;

        case 8:
        case 10:
            flag = false;
            break;

        // Mode 11 first counts a negative clipOffsetY up to 0, then scrolls one pixel per tick and
        // one line per fontHeight(5) pixels while focusY is less than focusX minus tickCount, then
        // runs on to selectedIndex and finally shows screen 4 and resets the state. With a line
        // height of 12 and an offset of 11, the next tick reaches 12, wraps to 0 and scrolls one
        // line.
        case 11:
            int lineHeight = fontHeight(5);
            if(clipOffsetY < 0)
            {
                clipOffsetY++;
                flag = false;
                counter++;
            } else
            if(focusY < focusX - tickCount )
            {
                clipOffsetY++;
                if(clipOffsetY >= lineHeight)
                {
                    clipOffsetY -= lineHeight;
                    scrollBy(1);
                }
                flag = false;
                counter++;
            } else
            if(clipOffsetY < selectedIndex )
            {
                clipOffsetY++;
                flag = false;
                counter++;
            } else
            {
                openMenu(4);
                animating3 = false;
                setState(0);
                flag = false;
                counter++;
            }
            break;
        }
        return flag;
    }

    static final String CHAR_SET = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx" ;
    static final int ROW_WIDTH = 6;
    static final int ROW_HEIGHT = 6;
    /**
     * Half of CELL_SIZE is 13, which is why cell centres above are boardX + 13 + col * 26.
     */
    static final int CELL_SIZE = 26 ;

}
