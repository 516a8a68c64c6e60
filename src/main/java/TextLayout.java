/*
 * Holds the game's string table and a single shared text layout. layout splits a string into lines
 * that fit a width and packs each line's start and length into lineRanges. paint draws one page
 * from scrollOffset with an optional scrollbar, and scroll moves that offset. All of this state is
 * static, so only the most recent layout can be painted, and layout must run before paint or
 * scroll. Number drawing and aligned substring helpers serve other screens.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
  
  /**************** Propriedades ****************/
  
  // The text in strings strings[]
  static String strings[] = new String[159];
  
  /**
   * Colour for the scrollbar arrows and thumb.
   */
  static int scrollColor = 0xffffff;
  
  public static void initFonts() {
      Font.init();
  }
    
  /**
   * Drawing layout: text.
   */
  static String text;
  /**
   * Drawing layout: lineRanges (line start << 16 | line length).
   */
  private static int[] lineRanges = new int[256];
  /**
   * Drawing layout: lineCount.
   */
  static int lineCount;
  /**
   * Drawing layout: scrollOffset.
   */
  static int scrollOffset;
  /**
   * Drawing layout: linesPerPage.
   */
  static int linesPerPage;
  /**
   * Drawing layout: width.
   */
  static int width;
  /**
   * Drawing layout: height.
   */
  static int height;
  /**
   * Drawing layout: showScrollbar.
   */
  private static boolean showScrollbar;
  /**
   * Drawing layout: wrapWidth.
   */
  private static int wrapWidth;
  /**
   * Drawing layout: lineHeight.
   */
  private static int lineHeight;
  /**
   * Drawing layout: font.
   */
  private static int fontId;
  
  static void loadText(int index) {
    // The first ten entries are read once and kept across calls.
    if (TextLayout.strings[0] == null) {
      TextLayout.readStrings("", 0, 10);
    }
    
    // Entries 10 onward are refilled from a file whose name is taken from the string table.
    TextLayout.readStrings("" + TextLayout.strings["".charAt(index)], 10, TextLayout.strings.length - 10);
  }
  
  /**
   * Read text file.
   */
  private static void readStrings(String file, int start, int count) {
    try {
      InputStream stream = file.getClass().getResourceAsStream(file);
      DataInputStream dataIn = new DataInputStream(stream);
      // The file is a sequence of readUTF strings; a read error stops the loop, leaving earlier
      // entries filled and later ones unchanged.
      for (int entry = 0; entry < count; entry++) {
        TextLayout.strings[start + entry] = dataIn.readUTF();
      }
      dataIn.close();
    } catch (Exception e) {
    }
  }
  
  static int layoutIndexed(int index, int width, int height, int font, boolean scroller) {
    // Lays out a whole table entry; the entry must be loaded and non-empty, since layout reads its
    // first character.
    return TextLayout.layout(TextLayout.strings[index], 0, TextLayout.strings[index].length(), width, height, font, scroller);
  }
  
  /**
   * Create text layout.
   */
  static int layout(
    String text,
    int offset,
    int length,
    int width,
    int height,
    int font,
    boolean scroller
  ) {
    // A leading '@' makes the following character act as an extra line break
    char extraBreak = 0;
    // Both the '@' and the break character are skipped, so text "@|a|b" breaks at each '|'.
    if (text.charAt(0) == '@') {
      extraBreak = text.charAt(1);
      offset += 2;
      length -= 2;
    }
    TextLayout.text = text;
    TextLayout.width = width;
    TextLayout.height = height;
    TextLayout.fontId = font;
    TextLayout.lineHeight = Font.getHeight(font);
    TextLayout.lineCount = 0;
    TextLayout.scrollOffset = 0;
    // Whole lines per page; for example a height of 50 with 12 px lines gives 4.
    TextLayout.linesPerPage = TextLayout.height / TextLayout.lineHeight;
    TextLayout.wrapWidth = TextLayout.width;
    TextLayout.showScrollbar = scroller;
    if (scroller) {
      // 12 px is kept free on the right for the 10 px scrollbar and its gap.
      TextLayout.wrapWidth -= 12;
    }
    int x = 0;
    int wordWidth = 0;
    // lastWordEnd marks the end of the last word that was followed by whitespace, so wrapped lines
    // drop their trailing spaces.
    int lastSpace = offset;
    int lineStart = offset;
    int wordStart = offset;
    int textEnd = offset + length;
    int lastWordEnd = offset;
    char character;
    for (int i = offset; i < textEnd; i++) {
      character = text.charAt(i);
      if (TextLayout.isNewline(character) || (character == extraBreak)) {
        // Start and length each take 16 bits, so both must stay below 65536, and at most 256 lines
        // fit in lineRanges.
        TextLayout.lineRanges[TextLayout.lineCount++] = lineStart << 16 | (i - lineStart);
        wordStart = lineStart = i + 1;
        wordWidth = x = 0;
      } else {
        int charWidth = Font.charWidth(character, font);
        int nextX = x + charWidth;
        if (TextLayout.isWhitespace(character)) {
          // Only the first space after a word moves lastWordEnd; more spaces in a row leave it
          // where it is.
          if (lastSpace < i - 1){
            lastWordEnd = i;
          }
          wordStart = i + 1;
          wordWidth = 0;
          lastSpace = i;
          x = nextX;
        } else if (nextX > TextLayout.wrapWidth) {
          // With 5 px characters and a width of 20, "ab cd" breaks at d: line "ab" is emitted, and
          // "cd" starts with x equal to wordWidth 5 plus 5, which is 10.
          if (wordStart > lineStart) {
            TextLayout.lineRanges[TextLayout.lineCount++] = lineStart << 16 | (lastWordEnd - lineStart);
            lineStart = wordStart;
            x = wordWidth + charWidth;
          } else {
            // A word wider than the line has no earlier break point, so it is cut just before the
            // character that overflows.
            TextLayout.lineRanges[TextLayout.lineCount++] = lineStart << 16  | (i - lineStart);
            wordStart = lineStart = i;
            wordWidth = x = charWidth;
          }
        } else {
          wordWidth += charWidth;
          x = nextX;
        }
      }
    }
    // A final newline leaves x at 0, so no empty last line is added.
    if (x > 0) {
      TextLayout.lineRanges[TextLayout.lineCount++] = lineStart << 16 | (textEnd - lineStart);
    }
    if (TextLayout.lineCount < TextLayout.linesPerPage) {
      // A clamped page size keeps paint inside lineCount and keeps the maximum for scroll at 0 or
      // more.
      TextLayout.linesPerPage = TextLayout.lineCount;
    }
    return TextLayout.wrapWidth;
  }
  
  /**
   * Get character type.
   */
  private static final boolean isWhitespace(char c) {
    return (c == ' ') || (c == '\t');
  }
  
  /**
   * Get character type.
   */
  private static boolean isNewline(char c) {
    return (c == '\n');
  }
  
  /**
   * Paint text using the current text layout.
   */
  static void paint(Graphics g, int x, int y, int align) {
    if (TextLayout.lineCount > 0) {
      int lineY = y;
      int left     = x;
      if (align == 2) {
        // Align 2 passes the centre of the wrap width and align 3 its right edge, which
        // drawAligned then measures from.
        left += TextLayout.wrapWidth / 2;
      } else if (align == 3) {
        left += TextLayout.wrapWidth;
      }
      int start = TextLayout.scrollOffset;
      int end = TextLayout.scrollOffset + TextLayout.linesPerPage;
      for (int i = start; i < end; ++i) {
        int offset = (TextLayout.lineRanges[i] >> 16) & 0xffff;
        int len;
        // Empty lines draw nothing but still take up their row.
        if ((len = (TextLayout.lineRanges[i] & 0xffff)) > 0)
        {
          TextLayout.drawAligned(g, TextLayout.text, offset, len, left, lineY, TextLayout.fontId, align);
          
        }
        lineY += TextLayout.lineHeight;
      }
      
      if (TextLayout.showScrollbar && (TextLayout.linesPerPage < TextLayout.lineCount)) {
        final int SCROLLBAR_SIZE = 10;
        g.setColor(TextLayout.scrollColor);
        x += (TextLayout.wrapWidth + 1);
        
        for (int k = 0; k < SCROLLBAR_SIZE; k++) {
          //setas scrollbar
          g.drawLine(x + (SCROLLBAR_SIZE / 2) - k / 2, y + 1 + k, x + (SCROLLBAR_SIZE / 2) + k / 2, y + 1 + k);
          g.drawLine(x + (SCROLLBAR_SIZE / 2) - k / 2, y - 1 + TextLayout.height - k, x + (SCROLLBAR_SIZE / 2) + k / 2, y - 1 + TextLayout.height - k);
        }
        
        final int TOP_OFFSET = SCROLLBAR_SIZE + 2;
        // 24 px of the height go to the two arrows and their gaps.
        int scrollableSize = TextLayout.height - 2 * SCROLLBAR_SIZE - 4;
        int scrollBarHeight = Math.min( TextLayout.linesPerPage * scrollableSize / TextLayout.lineCount , TextLayout.height);
        // Height 100, 20 lines, 5 per page: scrollable 76, thumb 19, and at the last offset (15)
        // yPos is y+12+57, which is y+69. The divisor is non-zero because this branch needs more
        // lines than fit on a page.
        int yPos = y + TOP_OFFSET + (scrollableSize - scrollBarHeight) * TextLayout.scrollOffset / (TextLayout.lineCount - TextLayout.linesPerPage);
        g.fillRect(x , yPos , SCROLLBAR_SIZE, scrollBarHeight);
      }
    }
  }
  
  /**
   * Scroll the text.
   */
  static void scroll(int lines) {
    if (lines < 0) {
      // Scrolling is clamped to the range 0 to lineCount minus linesPerPage.
      TextLayout.scrollOffset = Math.max(0, TextLayout.scrollOffset + lines);
    } else {
      TextLayout.scrollOffset = Math.min(TextLayout.lineCount - TextLayout.linesPerPage, TextLayout.scrollOffset + lines);
    }
  }
  
  /**
   * Draw number to display device.
   */
  static int drawNumber(Graphics g, int n, int x, int y, int numberFont) {
    int dx = 0;
    if (n < 0) {
      Font.drawChar(g, '-', x, y, numberFont);
      dx += Font.charWidth('-', numberFont);
      n = -n;
    }
    if (n > 9) {
      // The recursion draws the higher digits first, so -42 draws '-', then 4, then 2, and returns
      // the total width.
      dx += TextLayout.drawNumber(g, n / 10, x + dx, y, numberFont);
    }
    char digit = (char)('0' + (n % 10));
    Font.drawChar(g, digit, x + dx, y, numberFont);
    return dx += Font.charWidth(digit, numberFont);
  }
  
  /**
   * Measure number length.
   */
  static int measureNumber(int n, int numberFont) {
    int w = 0;
    if (n < 0) {
      w += Font.charWidth('-', numberFont);
      n = -n;
    }
    if (n > 9) {
      // Mirrors drawNumber step for step, so the measured width matches what gets drawn.
      w += TextLayout.measureNumber(n / 10, numberFont);
    }
    return w + Font.charWidth((char)('0' + (n % 10)), numberFont);
  }
   
   static void drawIndexed(Graphics g, int index, int x, int y, int font, int align){
      // Draws a whole table entry; the entry must already be loaded.
      String str = TextLayout.strings[index];
      TextLayout.drawAligned(g, str, 0, str.length(), x, y, font, align);
   }
   
   // align 2 centers the text on x, align 3 ends it at x
   static void drawAligned(Graphics g, String str, int offset, int len, int x, int y, int font, int align){
        if (align == 2) {
           x -= (Font.substringWidth(str, offset, len, font) / 2);
        } else if (align == 3){
           x -= Font.substringWidth(str, offset, len, font);
        }
        // Any align other than 2 or 3 draws with x as the left edge.
        Font.drawSubstring(g, str, offset, len, x, y, font);
   }
}
