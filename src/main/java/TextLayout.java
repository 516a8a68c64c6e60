import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
  
  /**************** Propriedades ****************/
  
  // The text in strings newStrings[]
  static String newStrings[] = new String[159];
  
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
    if (TextLayout.newStrings[0] == null) {
      TextLayout.readStrings("", 0, 10);
    }
    
    TextLayout.readStrings("" + TextLayout.newStrings["".charAt(index)], 10, TextLayout.newStrings.length - 10);
  }
  
  /**
   * Read text file.
   */
  private static void readStrings(String file, int start, int count) {
    try {
      InputStream i = file.getClass().getResourceAsStream(file);
      DataInputStream s = new DataInputStream(i);
      for (int l = 0; l < count; l++) {
        TextLayout.newStrings[start + l] = s.readUTF();
      }
      s.close();
    } catch (Exception e) {
    }
  }
  
  static int layoutIndexed(int index, int width, int height, int font, boolean scroller) {
    return TextLayout.layout(TextLayout.newStrings[index], 0, TextLayout.newStrings[index].length(), width, height, font, scroller);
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
    char wrapper = 0;
    if (text.charAt(0) == '@') {
      wrapper = text.charAt(1);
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
    TextLayout.linesPerPage = TextLayout.height / TextLayout.lineHeight;
    TextLayout.wrapWidth = TextLayout.width;
    TextLayout.showScrollbar = scroller;
    if (scroller) {
      TextLayout.wrapWidth -= 12;
    }
    int x = 0;
    int spaceX = 0;
    int spaceLineStart = offset;
    int lineStart = offset;
    int wordStart = offset;
    int lineLen = offset + length;
    int spaceLineLen = offset;
    char character;
    for (int i = offset; i < lineLen; i++) {
      character = text.charAt(i);
      if (TextLayout.isNewline(character) || (character == wrapper)) {
        TextLayout.lineRanges[TextLayout.lineCount++] = lineStart << 16 | (i - lineStart);
        wordStart = lineStart = i + 1;
        spaceX = x = 0;
      } else {
        int charWidth = Font.charWidth(character, font);
        int width2 = x + charWidth;
        if (TextLayout.isWhitespace(character)) {
          if (spaceLineStart < i - 1){
            spaceLineLen = i;
          }
          wordStart = i + 1;
          spaceX = 0;
          spaceLineStart = i;
          x = width2;
        } else if (width2 > TextLayout.wrapWidth) {
          if (wordStart > lineStart) {
            TextLayout.lineRanges[TextLayout.lineCount++] = lineStart << 16 | (spaceLineLen - lineStart);
            lineStart = wordStart;
            x = spaceX + charWidth;
          } else {
            TextLayout.lineRanges[TextLayout.lineCount++] = lineStart << 16  | (i - lineStart);
            wordStart = lineStart = i;
            spaceX = x = charWidth;
          }
        } else {
          spaceX += charWidth;
          x = width2;
        }
      }
    }
    if (x > 0) {
      TextLayout.lineRanges[TextLayout.lineCount++] = lineStart << 16 | (lineLen - lineStart);
    }
    if (TextLayout.lineCount < TextLayout.linesPerPage) {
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
      int yFont = y;
      int left     = x;
      if (align == 2) {
        left += TextLayout.wrapWidth / 2;
      } else if (align == 3) {
        left += TextLayout.wrapWidth;
      }
      int start = TextLayout.scrollOffset;
      int end = TextLayout.scrollOffset + TextLayout.linesPerPage;
      for (int i = start; i < end; ++i) {
        int offset = (TextLayout.lineRanges[i] >> 16) & 0xffff;
        int len;
        if ((len = (TextLayout.lineRanges[i] & 0xffff)) > 0)
        {
          TextLayout.drawAligned(g, TextLayout.text, offset, len, left, yFont, TextLayout.fontId, align);
          
        }
        yFont += TextLayout.lineHeight;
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
        int scrollableSize = TextLayout.height - 2 * SCROLLBAR_SIZE - 4;
        int scrollBarHeight = Math.min( TextLayout.linesPerPage * scrollableSize / TextLayout.lineCount , TextLayout.height);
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
      TextLayout.scrollOffset = Math.max(0, TextLayout.scrollOffset + lines);
    } else {
      TextLayout.scrollOffset = Math.min(TextLayout.lineCount - TextLayout.linesPerPage, TextLayout.scrollOffset + lines);
    }
  }
  
  /**
   * Draw number to display device.
   */
  static int drawNumber(Graphics g, int n, int x, int y, int color) {
    int dx = 0;
    if (n < 0) {
      Font.drawChar(g, '-', x, y, color);
      dx += Font.charWidth('-', color);
      n = -n;
    }
    if (n > 9) {
      dx += TextLayout.drawNumber(g, n / 10, x + dx, y, color);
    }
    char i = (char)('0' + (n % 10));
    Font.drawChar(g, i, x + dx, y, color);
    return dx += Font.charWidth(i, color);
  }
  
  /**
   * Measure number length.
   */
  static int measureNumber(int n, int color) {
    int w = 0;
    if (n < 0) {
      w += Font.charWidth('-', color);
      n = -n;
    }
    if (n > 9) {
      w += TextLayout.measureNumber(n / 10, color);
    }
    return w + Font.charWidth((char)('0' + (n % 10)), color);
  }
   
   static void drawIndexed(Graphics g, int index, int x, int y, int font, int align){
      String str = TextLayout.newStrings[index];
      TextLayout.drawAligned(g, str, 0, str.length(), x, y, font, align);
   }
   
   // align 2 centers the text on x, align 3 ends it at x
   static void drawAligned(Graphics g, String str, int offset, int len, int x, int y, int font, int align){
        if (align == 2) {
           x -= (Font.substringWidth(str, offset, len, font) / 2);
        } else if (align == 3){
           x -= Font.substringWidth(str, offset, len, font);
        }
        Font.drawSubstring(g, str, offset, len, x, y, font);
   }
}
