/*
 * Draws text and numbers with either bitmap glyph fonts or device fonts, lays out and scrolls
 * multi-line text, provides fixed-point trigonometry, and runs the bit logic of a 6 by 6 board
 * stored as 36-bit longs. loadFonts must run before any width or drawing call: a font index below
 * frameOffset selects a bitmap font, and any higher index maps into fonts. propagateBits spreads
 * from grid cells hit by activeMasks into occupancy. layoutBits then reads that occupancy to build
 * per-cell column runs and a step count. Every field and method is static, so all callers share
 * one board, one font table and one text layout.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
    static GameScreen instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int screenWidth2;
    static int screenHeight2;
    static boolean initialized = false;
    /**
     * state starts at 1 and subState at 0. backgroundColor 16777215 is 0xFFFFFF, which is white,
     * and drawList also uses it as the scroll bar colour.
     */
    static int state = 1;
    static int subState = 0;
    static String labelText = "/i";
    /**
     * drawLabel reads these 175 entries by index, so an entry must be filled before it is drawn,
     * or length() throws on null.
     */
    static String[] labels = new String[175];
    static int backgroundColor = 16777215;

    // --- Screen + text helpers ---
    static String currentText;
    /**
     * focusX is the total number of laid-out lines, focusY the first visible line and tickCount
     * the number of visible lines. scrollBy keeps focusY between 0 and focusX - tickCount.
     */
    static int focusX;
    static int focusY;
    static int tickCount;
    /**
     * drawList uses selectedIndex as the pixel height of the list area when it places the arrows
     * and sizes the scroll track.
     */
    static int selectedIndex;
    /**
     * cellSize is the font index that drawList passes to drawAligned, lineHeight is the vertical
     * step between lines, and alignWidth is the box width used for centre and right alignment.
     */
    private static int cellSize;
    private static int lineHeight;
    /**
     * Each entry packs one line as (start << 16) | length into currentText, so both parts must
     * stay below 65536. drawList reads entries focusY to focusY + tickCount - 1.
     */
    private static int[] keyStates = new int[128];
    private static boolean scrollEnabled;
    private static int alignWidth;
    /**
     * In loadFonts the first set bit of the face byte picks an entry here, and that value goes to
     * Font.getFont as its size argument (small, medium, large).
     */
    static final int[] cellAnchors = {8, 0, 16};
    /**
     * In loadFonts every set bit of the style byte ORs in its entry, matching the Font style
     * values plain, bold, italic and underlined.
     */
    static final int[] flagBits = {0, 1, 2, 4};
    /**
     * In loadFonts the first set bit of the size byte picks an entry here, and that value is
     * passed to Font.getFont as the face argument.
     */
    static final int[] cellOffsets = {0, 32, 64};

    static Font defaultFont = Font.getDefaultFont();
    /**
     * fonts and fontColors are indexed by font - frameOffset. A negative colour leaves the current
     * Graphics colour unchanged.
     */
    static Font[] fonts;
    /**
     * Each glyph uses three chars in its font's glyphMetrics string: the x offset in the sheet,
     * the y offset, then the width.
     */
    static String[] glyphMetrics;
    static String[] glyphRanges;
    static int[] glyphImageIds;
    /**
     * boardDirty holds each bitmap font's line height, and cellFlags marks fonts that upper-case
     * characters before lookup. frameOffset counts bitmap fonts and gameMode counts device fonts.
     */
    static int[] boardDirty;
    static int[] fontColors;
    static boolean[] cellFlags;
    static int frameOffset;
    static int gameMode;

    // --- Board + propagation state ---
    static final int gridIndex = gridSlot;
    static final int firstColIndex = firstRowIndex + 1;
    static final int colEnd = colStart + 1;
    static final int boxEnd = boxStart + 1;
    static final int idxResult = idxResultBase + 1;

    /**
     * loadTexts resets columnSlots and blockAlive to -1 and sets cellData[0] to -1.
     */
    static final int[] columnSlots = new int[5];
    static final short[] cellData = new short[400];
    /**
     * Each long is one 36-bit board: bit index = row * 6 + column, so index % 6 gives the column
     * and +6 steps one row down. gridIndex, firstColIndex, boxEnd and idxResult select boards.
     */
    static final long[] occupancy = new long[occupancySize];
    /**
     * propagateBits only reads the first activePathCount entries.
     */
    static final long[] activeMasks = new long[13];
    static final int[] blockAlive = new int[30];

    // --- Scratch arrays ---
    static final int[] bitPositionsA = new int[36];
    static final int[] bitRanksA = new int[36];
    static final int[] bitRanksB = new int[36];
    /**
     * Together with hintCounter this forms a fixed 36-slot int stack.
     */
    static final int[] stackValues = new int[36];

    // --- Column state managed by layoutBits() ---
    static final int[] cellCounts = new int[36];// per-cell vertical-run length (negative = packed rank and run)
    /**
     * A value of -1 turns off the cascade step in layoutBits. Otherwise cursorIndex and
     * cursorIndex + 1 must both be board cells.
     */
    static int cursorIndex = -1;
    static int cascadeColumn = -1;     // adjacent column receiving added cascade blocks
    static int cascadeLength = -1;     // number of added cascade blocks
    static int cascadeBase = -1;       // shorter of the two compared column runs
    static int activePathCount;  // number of masks used during propagation
    static int hintCounter;        // stack size
    static int maxRun;           // longest column run this layout
    static int stepCount;          // step count derived from maxRun
    static long lastBits;            // grid & column occupancy after propagateBits

    // --- Labels ---
    static String[] cellLabels;
    static int slotCount;
    static int bonusCell;
    private static Player player = null;

    /**
     * Draws the visible window of lines, then a scroll bar only if some lines are hidden. Nothing
     * is drawn when there are no lines.
     */
    private static void drawList(Graphics graphics, int x, int y, int align) {
        if (focusX > 0) {
            int currentY = y;
            int currentX = x;
            if (align == 2) {
                // Align 2 moves the anchor to the middle of alignWidth and align 3 to its right
                // edge. drawAligned then subtracts half or all of each line's width, so each line
                // is centred or right-aligned on its own.
                currentX += alignWidth / 2;
            } else if (align == 3) {
                currentX += alignWidth;
            }
            int end = focusY + tickCount;
            int index = focusY;
            while (index < end) {
                int start = (keyStates[index] >> 16) & 65535;
                int len = keyStates[index] & 65535;
                // An empty line draws nothing but still advances currentY, so blank lines keep
                // their spacing.
                if (len > 0) {
                    drawAligned(graphics, currentText, start, len, currentX, currentY, cellSize, align);
                }
                currentY += lineHeight;
                index++;
            }
            if (centeredText && tickCount < focusX) {
                graphics.setColor(backgroundColor);
                int arrowX = x + alignWidth + 1;
                // Each arrow is five rows that widen by one pixel every two rows, giving small
                // triangles at the top and bottom of the column just right of the text box.
                for (int arrow = 0; arrow < 5; arrow++) {
                    // up arrow
                    graphics.drawLine(arrowX + 2 - arrow / 2, y + 1 + arrow, arrowX + 2 + arrow / 2, y + 1 + arrow);
                    // down arrow
                    graphics.drawLine(arrowX + 2 - arrow / 2, ((y + selectedIndex) - 1) - arrow, (arrowX + 2) + arrow / 2, ((y + selectedIndex) - 1) - arrow);
                }
                // Example: selectedIndex 114 gives a track of 100. With 5 of 20 lines visible, the
                // bar is 25 high, and at focusY 15 (the last position) it starts 75 pixels down,
                // at y + 7 + 75. The divisor is never zero here because tickCount < focusX.
                int scrollTrack = ((selectedIndex - 10) - 4);
                int scrollBarHeight = Math.min((tickCount * scrollTrack) / focusX, selectedIndex);
                int scrollBarY = 2 + y + 5 + ((focusY * (scrollTrack - scrollBarHeight)) / (focusX - tickCount));
                graphics.fillRect(arrowX, scrollBarY, 5, scrollBarHeight);
            }
        }
    }

    /**
     * Negative deltas clamp at 0 and positive ones at focusX - tickCount, the last start that
     * still fills the window.
     */
    private static void scrollBy(int delta) {
        if (delta < 0) {
            focusY = Math.max(0, focusY + delta);
        } else {
            focusY = Math.min(focusX - tickCount, focusY + delta);
        }
    }

    /**
     * Recurses on n / 10 first, so digits come out most significant first, each drawn after the
     * width already used. Example: -42 draws '-', then 4 through the recursion, then 2, and
     * returns the summed width.
     */
    private static int drawNumber(Graphics graphics, int n, int x, int y, int font) {
        int width = 0;
        if (n < 0) {
            drawChar(graphics, '-', x, y, font);
            width = 0 + charWidth2('-', font);
            n = -n;
        }
        if (n > 9) {
            width += drawNumber(graphics, n / 10, x + width, y, font);
        }
        char digit = (char) (48 + (n % 10));
        drawChar(graphics, digit, x + width, y, font);
        return width + charWidth2(digit, font);
    }

    /**
     * Follows drawNumber's width steps without drawing, so a caller can measure a number and then
     * draw it in the same space.
     */
    private static int numberWidth(int n, int font) {
        int width = 0;
        if (n < 0) {
            width = 0 + charWidth2('-', font);
            n = -n;
        }
        if (n > 9) {
            width += numberWidth(n / 10, font);
        }
        return width + charWidth2((char) (48 + (n % 10)), font);
    }

    private static void drawLabel(Graphics graphics, int i, int x, int y, int font, int align) {
        String label = labels[i];
        drawAligned(graphics, label, 0, label.length(), x, y, font, align);
    }

    /**
     * Align 2 centres the range on x, align 3 ends it at x, and any other value draws it
     * left-aligned from x.
     */
    private static void drawAligned(Graphics graphics, String str, int start, int len, int x, int y, int font, int align) {
        int currentX = x;
        if (align == 2) {
            currentX -= textWidthRange(str, start, len, font) / 2;
        } else if (align == 3) {
            currentX -= textWidthRange(str, start, len, font);
        }
        drawString(graphics, str, start, len, currentX, y, font);
    }

    // Fixed-point helpers with 10 fractional bits
    private static int fixedToInt(int fixed) {
        // Negative values are shifted as a magnitude, so results round toward zero: -1536 gives -1
        // where a plain >> 10 would give -2.
        if (fixed >= 0) {
            return fixed >> 10;
        }
        return -((-fixed) >> 10);
    }

    private static int fixedMul(int a, int b) {
        // The long product keeps a * b from overflowing before the shift. Example: 1536 * 2048 >>
        // 10 = 3072, which is 1.5 * 2 = 3.
        return (int) (((long) a * b) >> 10);
    }

    private static int fixedDiv(int a, int b) {
        // Shifting a left by 20 and the quotient right by 10 leaves a * 1024 / b. Example: 3072 /
        // 2048 gives 1536 (1.5). A b of zero throws ArithmeticException.
        return (int) ((((long) a << 20) / b) >> 10);
    }

    // Polynomial sine approximation; angles in fixed-point radians (1608 = pi/2)
    private static int sinFixed(int x) {
        // The sign is folded out first because sine is odd.
        int sign = 1;
        if (x < 0) {
            x = -x;
            sign = -1;
        }
        int quarterSign = 1;
        // 3216 and 6432 are a half and a full turn on this scale. The second quadrant is mirrored
        // and the third and fourth are shifted and negated, so the polynomial only sees angles in
        // 0 to 1608.
        if (x > 1608 && x <= 3216) {
            x = 3216 - x;
        } else if (x > 3216 && x <= 4824) {
            x -= 3216;
            quarterSign = -1;
        } else if (x > 4824) {
            x = 6432 - x;
            quarterSign = -1;
        }
        // Evaluates x * (1 - 170/1024 x^2 + 7/1024 x^4) in fixed point. Example: x = 1608 gives x2
        // = 2525, inner term -153, approx 646, and a result of 1014, just under 1024 (one).
        int x2 = fixedMul(x, x);
        int approx = fixedMul(fixedMul(7, x2) - 170, x2) + 1024;
        return sign * quarterSign * fixedMul(approx, x);
    }

    private static int cosFixed(int x) {
        // Uses cos(x) = sin(pi/2 - x).
        return sinFixed(1608 - x);
    }

    /**
     * The resource /f lists bitmap fonts first, then device fonts. The bitmap font count becomes
     * frameOffset, and device font indices start at that offset.
     */
    private static void loadFonts() {
        try {
            // Garbage collection runs before and after loading, presumably to free memory around
            // the temporary stream.
            System.gc();
            InputStream stream = "/f".getClass().getResourceAsStream("/f");
            DataInputStream input = new DataInputStream(stream);
            int imageCount = input.readByte() & 255;
            frameOffset = imageCount;
            if (imageCount > 0) {
                glyphMetrics = new String[imageCount];
                glyphRanges = new String[imageCount];
                boardDirty = new int[imageCount];
                cellFlags = new boolean[imageCount];
                glyphImageIds = new int[imageCount];
                int index = 0;
                while (index < imageCount) {
                    // One bitmap font record is an unsigned short image id, an unsigned byte line
                    // height, a byte upper-case flag, then the metrics string and the ranges
                    // string.
                    glyphImageIds[index] = input.readShort() & 65535;
                    boardDirty[index] = input.readByte() & 255;
                    cellFlags[index] = (input.readByte() & 255) != 0;
                    glyphMetrics[index] = input.readUTF();
                    glyphRanges[index] = input.readUTF();
                    index++;
                }
            }
            int fontCount = input.readByte() & 255;
            gameMode = fontCount;
            if (fontCount > 0) {
                fonts = new Font[fontCount];
                fontColors = new int[gameMode];
                int index2 = 0;
                while (index2 < fontCount) {
                    byte faceFlags = input.readByte();
                    int face = 0;
                    int faceIndex = 0;
                    // Only the first set bit counts. A zero byte leaves face and size at 0.
                    while (true) {
                        if (faceIndex >= cellAnchors.length) {
                            break;
                        }
                        if ((faceFlags & (1 << faceIndex)) != 0) {
                            face = cellAnchors[faceIndex];
                            break;
                        }
                        faceIndex++;
                    }
                    int style = 0;
                    byte styleFlags = input.readByte();
                    int styleIndex = 0;
                    while (styleIndex < flagBits.length) {
                        if ((styleFlags & (1 << styleIndex)) != 0) {
                            style |= flagBits[styleIndex];
                        }
                        styleIndex++;
                    }
                    int size = 0;
                    byte sizeFlags = input.readByte();
                    int sizeIndex = 0;
                    while (true) {
                        if (sizeIndex >= cellOffsets.length) {
                            break;
                        }
                        if ((sizeFlags & (1 << sizeIndex)) != 0) {
                            size = cellOffsets[sizeIndex];
                            break;
                        }
                        sizeIndex++;
                    }
                    // The colour is a full int, so a negative value marks a device font that draws
                    // in whatever colour is already set.
                    fontColors[index2] = input.readInt();
                    fonts[index2] = Font.getFont(size, style, face);
                    index2++;
                }
            }
            input.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    private static int glyphIndex(char ch, int font) {
        // Character 223 is never upper-cased, even when the font's flag is set.
        if (cellFlags[font] && ch != 223) {
            ch = Character.toUpperCase(ch);
        }
        // ranges holds inclusive low/high char pairs, and glyphs are numbered across all ranges in
        // order. Example: with pairs '0'-'9' and 'A'-'Z', 'C' is glyph 10 + 2 = 12, and the method
        // returns 36 as its metrics offset.
        String ranges = glyphRanges[font];
        int rangeLen = ranges.length();
        int index = 0;
        int rangeIndex = 0;
        while (rangeIndex < rangeLen) {
            char low = ranges.charAt(rangeIndex);
            char high = ranges.charAt(rangeIndex + 1);
            if (ch >= low && ch <= high) {
                return (index + (ch - low)) * 3;
            }
            index += (high - low) + 1;
            rangeIndex += 2;
        }
        // -1 sends charWidth2 and drawChar to the default device font.
        return -1;
    }

    static int fontHeight(int font) {
        // Bitmap fonts report their stored line height, and device fonts ask Font.getHeight.
        if (font < frameOffset) {
            return boardDirty[font];
        }
        return fonts[font - frameOffset].getHeight();
    }

    /**
     * Returns the same widths that drawChar advances by, so measuring and drawing a string give
     * the same total.
     */
    private static int charWidth2(char ch, int font) {
        if (font < frameOffset) {
            int glyph = glyphIndex(ch, font);
            if (glyph >= 0) {
                return glyphMetrics[font].charAt(glyph + 2);
            }
            return defaultFont.charWidth(ch);
        }
        return fonts[font - frameOffset].charWidth(ch);
    }

    private static int textWidth(char[] buffer, int start, int len, int font) {
        int width = 0;
        int end = start + len;
        for (int index = start; index < end; index++) {
            width += charWidth2(buffer[index], font);
        }
        return width;
    }

    static int stringWidth(String str, int font) {
        int width = 0;
        int len = str.length();
        int index = 0;
        while (index < len) {
            width += charWidth2(str.charAt(index), font);
            index++;
        }
        return width;
    }

    private static int textWidthRange(String str, int start, int len, int font) {
        int width = 0;
        int end = start + len;
        for (int index = start; index < end; index++) {
            width += charWidth2(str.charAt(index), font);
        }
        return width;
    }

    private static int drawChar(Graphics graphics, char ch, int x, int y, int font) {
        int width;
        if (font < frameOffset) {
            int glyph = glyphIndex(ch, font);
            if (glyph >= 0) {
                width = glyphMetrics[font].charAt(glyph + 2);
                int oldClipX = graphics.getClipX();
                int oldClipY = graphics.getClipY();
                int oldClipW = graphics.getClipWidth();
                int oldClipH = graphics.getClipHeight();
                // clipRect intersects the current clip with the glyph's cell, so only this glyph's
                // part of the shared sheet shows. The old clip is restored afterwards so later
                // drawing is not cut off.
                graphics.clipRect(x, y, width, boardDirty[font]);
                // The sheet is drawn shifted back by the glyph's offsets so the glyph lands at x,
                // y. Anchor 20 is TOP | LEFT.
                drawSpriteAt(graphics, glyphImageIds[font], x - glyphMetrics[font].charAt(glyph + 0), y - glyphMetrics[font].charAt(glyph + 1), 20);
                graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            } else {
                graphics.setFont(defaultFont);
                graphics.drawChar(ch, x, y, 20);
                width = defaultFont.charWidth(ch);
            }
        } else {
            int fontIndex = font - frameOffset;
            Font currentFont = fonts[fontIndex];
            graphics.setFont(currentFont);
            if (fontColors[fontIndex] >= 0) {
                graphics.setColor(fontColors[fontIndex]);
            }
            graphics.drawChar(ch, x, y, 20);
            width = currentFont.charWidth(ch);
        }
        return width;
    }

    private static int drawChars(Graphics graphics, char[] buffer, int start, int len, int x, int y, int font) {
        int width = 0;
        int end = start + len;
        for (int index = start; index < end; index++) {
            width += drawChar(graphics, buffer[index], x + width, y, font);
        }
        return width;
    }

    /**
     * Each character is drawn at x plus the widths already drawn, and the total width is returned
     * for callers that place text after it.
     */
    private static int drawString(Graphics graphics, String str, int start, int len, int x, int y, int font) {
        int width = 0;
        int end = start + len;
        for (int index = start; index < end; index++) {
            width += drawChar(graphics, str.charAt(index), x + width, y, font);
        }
        return width;
    }

    /**
     * Resets cellData[0], columnSlots and blockAlive, then reads /mb: a short count followed by
     * that many UTF strings into cellLabels.
     */
    static void loadTexts() {
        cellData[0] = -1;
        for (int index = 0; index < 5; index++) {
            columnSlots[index] = -1;
        }
        for (int index2 = 0; index2 < blockAlive.length; index2++) {
            blockAlive[index2] = -1;
        }
        InputStream stream = labelText.getClass().getResourceAsStream("/mb");
        DataInputStream input = new DataInputStream(stream);
        try {
            bonusCell = input.readShort();
            cellLabels = new String[bonusCell];
            int index3 = 0;
            while (index3 < bonusCell) {
                cellLabels[index3] = input.readUTF();
                // slotCount is taken only while it is still 0, so it comes from the first string's
                // length divided by 50, and later calls keep that value.
                if (slotCount == 0) {
                    slotCount = cellLabels[index3].length() / 50;
                }
                index3++;
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Works on the board in occupancy[firstColIndex]. For each empty cell it counts occupied cells
     * below it in the same column. Each occupied cell gets a packed rank and column count. An
     * optional cascade then pads one column, and maxRun becomes a step count.
     */
    static void layoutBits() {
        long occupied = occupancy[firstColIndex];
        maxRun = 0;
        cascadeLength = 0;
        cascadeColumn = -1;
        for (int i = 0; i < cellCounts.length; i++) {
            cellCounts[i] = 0;
        }
        int cell = 0;
        while (cell < 36) {
            long bit = 1L << cell;
            if ((occupied & bit) != 0) {
                int rank = findCellIndex(bit, occupancy);
                bitPositionsA[cell] = -1;
                bitRanksA[cell] = rank;
                bitRanksB[cell] = rank;
                cellCounts[cell] = -1;
                // Every empty cell above an occupied one, not just adjacent ones, gains 1. An
                // empty cell's final count is therefore the number of occupied cells below it in
                // its column.
                if (cell >= 6) {
                    for (int position = cell - 6; position >= 0; position -= 6) {
                        if ((occupied & (1L << position)) == 0) {
                            int currentCount = cellCounts[position] + 1;
                            cellCounts[position] = currentCount;
                            if (currentCount > maxRun) {
                                maxRun = currentCount;
                            }
                        }
                    }
                }
            }
            cell++;
        }
        // Occupied cells are still -1 here. Each is replaced by its 1-based position counted from
        // the bottom (tail) and the column's total occupied cells (length).
        for (int index = 0; index < 36; index++) {
            if (cellCounts[index] < 0) {
                int column = index % 6;
                int tail = 1;
                int length = 0;
                for (int position2 = column; position2 < column + 36; position2 += 6) {
                    if (cellCounts[position2] < 0) {
                        if (position2 > index) {
                            tail++;
                        }
                        length++;
                    }
                }
                // Example: a column occupied at rows 1, 3 and 5. The row 3 cell has tail 2 and
                // length 3, giving -((2 << 16) | 3) = -131075.
                cellCounts[index] = -((tail << 16) | length);
                if (length > maxRun) {
                    maxRun = length;
                }
            }
        }
        // The cascade is only considered when this board shares no cell with occupancy[boxEnd] and
        // either the cursor cell or its right neighbour is non-zero.
        boolean isBoxEmpty = (occupied & occupancy[boxEnd]) == 0;
        if (isBoxEmpty && cursorIndex >= 0 && (cellCounts[cursorIndex] != 0 || cellCounts[cursorIndex + 1] != 0)) {
            int leftRun = 0;
            int rightRun = 0;
            // Counts occupied cells in the cursor's column and the next column, from two rows
            // below the cursor down to the bottom.
            for (int offset = cursorIndex + 12; offset < 36; offset += 6) {
                if (cellCounts[offset] < 0) {
                    leftRun++;
                }
                if (cellCounts[offset + 1] < 0) {
                    rightRun++;
                }
            }
            // Example: leftRun 3 and rightRun 1 give cascadeColumn = cursor column + 1,
            // cascadeLength 2 and cascadeBase 1. Equal runs give no cascade.
            if (leftRun > rightRun) {
                cascadeColumn = (cursorIndex % 6) + 1;
                cascadeLength = leftRun - rightRun;
                cascadeBase = rightRun;
            } else if (rightRun > leftRun) {
                cascadeColumn = cursorIndex % 6;
                cascadeLength = rightRun - leftRun;
                cascadeBase = leftRun;
            } else {
                cascadeColumn = -1;
                cascadeLength = 0;
                cascadeBase = 0;
            }
            if (cascadeColumn >= 0) {
                for (int position3 = cascadeColumn; position3 < 36; position3 += 6) {
                    if (cellCounts[position3] >= 0) {
                        int currentCount2 = cellCounts[position3] + cascadeLength;
                        cellCounts[position3] = currentCount2;
                        if (currentCount2 > maxRun) {
                            maxRun = currentCount2;
                        }
                    } else {
                        // For packed cells the tail in the high half is kept and only the length
                        // in the low half grows by cascadeLength.
                        int maskBits = (-cellCounts[position3]) >> 16;
                        int length2 = ((-cellCounts[position3]) & 65535) + cascadeLength;
                        cellCounts[position3] = -((maskBits << 16) | length2);
                        if (length2 > maxRun) {
                            maxRun = length2;
                        }
                    }
                }
            }
        }
        // Counts steps whose sizes go 0, 1, 2 and so on, capped at 14, until they cover maxRun *
        // 26. Example: maxRun 1 gives 26, covered after 7 steps (26, 26, 25, 23, 20, 16, 11, 5
        // remaining). maxRun 0 gives 0 steps.
        int remaining = maxRun * 26;
        int count = 0;
        int gap = 0;
        while (true) {
            if (remaining <= gap) {
                stepCount = count;
                Game.animTimer = 0;
                return;
            }
            remaining -= gap;
            if (gap < 14) {
                gap++;
            }
            count++;
        }
    }

    /**
     * Seeds result with the cells of occupancy[boardBits] that any active mask hits. Each pass
     * then adds fixed constant patterns, shifted by cell position, into activeCells, and pulls in
     * further grid cells those patterns cover. The spread ends up in occupancy[firstColIndex] and
     * row gaps in occupancy[idxResult].
     */
    static void propagateBits() {
        lastBits = 0;
        long result = 0;
        long activeCells = 0;
        boolean fullBoard = false;
        long grid = occupancy[boardBits];
        if (grid == 0) {
            return;
        }
        for (int index = 0; index < activePathCount; index++) {
            result |= grid & activeMasks[index];
        }
        if (result == 0) {
            return;
        }
        // barrier holds grid cells not yet reached. Only these can join result, so cells outside
        // grid never enter result.
        long barrier = grid & (~result);
        // A constant mask splits pending cells into two groups that use different pattern sets,
        // and leftTop is a further subset with patterns of its own.
        long same = result & 0xfe186187fL;
        long different = result & (~0xfe186187fL);
        long leftTop = same & 0x840000021L;
        int currentBit = nextSetBitFrom(result, 0);
        while (currentBit != -1) {
            long bit = 1L << currentBit;
            if ((result & bit) != 0) {
                if (leftTop != 0) {
                    if ((leftTop & 1L) != 0) {
                        activeCells |= 0xc2L;
                        result |= barrier & 0xc2L;
                    }
                    if ((leftTop & 0x40000000L) != 0) {
                        activeCells |= 0x83000000L;
                        result |= barrier & 0x83000000L;
                    }
                    if ((leftTop & 0x20L) != 0) {
                        activeCells |= 0xc10L;
                        result |= barrier & 0xc10L;
                    }
                    if ((leftTop & 0x800000000L) != 0) {
                        activeCells |= 0x430000000L;
                        result |= barrier & 0x430000000L;
                    }
                }
                // Each pass applies patterns for every pending cell in same, different and
                // leftTop, not only the current bit.
                if (same != 0) {
                    long smallLine = same & 0x1eL;
                    long largeLine = same & 0x780000000L;
                    long alternatingOdd = same & 0x1041040L;
                    long alternatingEven = same & 0x20820800L;
                    if (smallLine != 0) {
                        for (int position = 1; position < 5; position++) {
                            if ((smallLine & (1L << position)) != 0) {
                                long pattern = 453L << (position - 1);
                                activeCells |= pattern;
                                result |= barrier & pattern;
                            }
                        }
                    }
                    if (largeLine != 0) {
                        for (int position2 = 1; position2 < 5; position2++) {
                            if ((largeLine & (1L << (position2 + 30))) != 0) {
                                long pattern2 = 5486149632L << (position2 - 1);
                                activeCells |= pattern2;
                                result |= barrier & pattern2;
                            }
                        }
                    }
                    if (alternatingOdd != 0) {
                        for (int position3 = 6; position3 < 25; position3 += 6) {
                            if ((alternatingOdd & (1L << position3)) != 0) {
                                long pattern3 = 12419L << (position3 - 6);
                                activeCells |= pattern3;
                                result |= barrier & pattern3;
                            }
                        }
                    }
                    if (alternatingEven != 0) {
                        for (int position4 = 11; position4 < 30; position4 += 6) {
                            if ((alternatingEven & (1L << position4)) != 0) {
                                long pattern4 = 197680L << (position4 - 11);
                                activeCells |= pattern4;
                                result |= barrier & pattern4;
                            }
                        }
                    }
                }
                if (different != 0) {
                    int farBit = nextSetBitFrom(different, 0);
                    while (farBit != -1) {
                        long pattern5 = 28999L << (farBit - 7);
                        activeCells |= pattern5;
                        result |= barrier & pattern5;
                        farBit = nextSetBitFrom(different, farBit + 1);
                    }
                }
            }
            // The processed bit leaves result, and leaves barrier too if it came from there. Seed
            // cells were never in barrier, so no cell can be added twice, and the loop ends once
            // result is empty.
            long remove = ~bit;
            result &= remove;
            if ((bit & barrier) > 0) {
                barrier &= remove;
            }
            same = result & 0xfe186187fL;
            leftTop = same & 0x840000021L;
            different = result & (~0xfe186187fL);
            currentBit = nextSetBitFrom(result, 0);
        }
        // If the spread touches any cell of occupancy[boxEnd], the whole boxEnd board is marked
        // active.
        if ((activeCells & occupancy[boxEnd]) != 0) {
            fullBoard = true;
        }
        if (fullBoard) {
            activeCells |= occupancy[boxEnd];
        }
        // 68719476735 is 2^36 - 1, which keeps only the 36 board bits before merging.
        occupancy[firstColIndex] |= activeCells & 68719476735L;
        lastBits = grid & occupancy[firstColIndex];
        occupancy[idxResult] = 0;
        int row = 0;
        while (row < 6) {
            long mask = 0;
            for (int column = 0; column < 6; column++) {
                if ((activeCells & bitAt(row, column)) > 0) {
                    mask += 1L << column;
                }
            }
            if (mask != 0) {
                // The shifts copy the highest set column into every lower bit, and the final AND
                // keeps the non-active columns among the low six. Example: mask 0b100100 (columns
                // 2 and 5) fills to 0b111111, giving 0b011011 (columns 0, 1, 3 and 4).
                long runLeft = mask | (mask >> 1);
                long runRight = runLeft | (runLeft >> 2);
                long runBounds = runRight | (runRight >> 4);
                long runAll = runBounds | (runBounds >> 8);
                long closed = runAll | (runAll >> 16);
                long filled = closed | (closed >> 32);
                long inverse = ~mask;
                writeColumnBits(row, idxResult, filled & (-64 ^ inverse), occupancy);
            }
            row++;
        }
        // Repeats the gap fill for cells that are in both boxEnd and the new result, writing into
        // the same idxResult board.
        long boxMask = occupancy[boxEnd] & occupancy[idxResult];
        if (boxMask != 0) {
            for (int row2 = 0; row2 < 6; row2++) {
                long mask2 = 0;
                for (int column2 = 0; column2 < 6; column2++) {
                    if ((boxMask & bitAt(row2, column2)) > 0) {
                        mask2 += 1L << column2;
                    }
                }
                if (mask2 != 0) {
                    long runLeft2 = mask2 | (mask2 >> 1);
                    long runRight2 = runLeft2 | (runLeft2 >> 2);
                    long runBounds2 = runRight2 | (runRight2 >> 4);
                    long runAll2 = runBounds2 | (runBounds2 >> 8);
                    long closed2 = runAll2 | (runAll2 >> 16);
                    long filled2 = closed2 | (closed2 >> 32);
                    long inverse2 = ~mask2;
                    writeColumnBits(row2, idxResult, filled2 & (-64 ^ inverse2), occupancy);
                }
            }
        }
    }

    /**
     * hintCounter is the stack size. More than 36 pushes, or a pop on an empty stack, throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void push(int value) {
        stackValues[hintCounter++] = value;
    }

    private static int pop() {
        return stackValues[--hintCounter];
    }
}
