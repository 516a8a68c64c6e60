import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;


public final class GameScreen extends GameCanvas {
   static GameScreen instance;
   static int screenWidth;
   static int screenHeight;
   static int centerX;
   static int centerY;
   static int canvasWidth;
   static int canvasHeight;
   // when set, the soft key bar takes up space at the bottom
   static boolean softKeysVisible;
   /**
    * state starts at 1 and softKeyBackground at 0. scrollBarColor 16777215 is 0xFFFFFF, which is white,
    * and drawList also uses it as the scroll bar colour.
    */
   static int softKeyStyle;
   static int softKeyBackground;
   // suppresses progress repaints while loading
   static boolean hidden;
   static boolean clearScreenPending;
   static String imagePath;
   static Image[] images;
   /**
    * drawLabel reads these 175 entries by index, so an entry must be filled before it is drawn,
    * or length() throws on null.
    */
   static String[] labels;
   static int scrollBarColor;
   static String currentText;
   /**
    * lineTotal is the total number of laid-out lines, firstVisibleLine the first visible line and visibleLineCount
    * the number of visible lines. scrollBy keeps firstVisibleLine between 0 and lineTotal - visibleLineCount.
    */
   static int lineTotal;
   static int firstVisibleLine;
   static int visibleLineCount;
   static int listWidth;
   /**
    * drawList uses listHeight as the pixel height of the list area when it places the arrows
    * and sizes the scroll track.
    */
   static int listHeight;
   /**
    * listFont is the font index that drawList passes to drawAligned, lineHeight is the vertical
    * step between lines, and alignWidth is the box width used for centre and right alignment.
    */
   private static int listFont;
   private static int lineHeight;
   /**
    * Each entry packs one line as (start << 16) | length into currentText, so both parts must
    * stay below 65536. drawList reads entries firstVisibleLine to firstVisibleLine + visibleLineCount - 1.
    */
   private static int[] lineSpans;
   private static boolean scrollBarShown;
   private static int alignWidth;
   /**
    * In loadFonts the first set bit of the face byte picks an entry here, and that value goes to
    * Font.getFont as its size argument (small, medium, large).
    */
   static final int[] fontSizes;
   /**
    * In loadFonts every set bit of the style byte ORs in its entry, matching the Font style
    * values plain, bold, italic and underlined.
    */
   static final int[] fontStyles;
   /**
    * In loadFonts the first set bit of the size byte picks an entry here, and that value is
    * passed to Font.getFont as the face argument.
    */
   static final int[] fontFaces;
   static Font defaultFont;
   /**
    * fonts and fontColors are indexed by font - bitmapFontCount. A negative colour leaves the current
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
    * bitmapFontHeights holds each bitmap font's line height, and upperCaseFonts marks fonts that upper-case
    * characters before lookup. bitmapFontCount counts bitmap fonts and deviceFontCount counts device fonts.
    */
   static int[] bitmapFontHeights;
   static int[] fontColors;
   static boolean[] upperCaseFonts;
   static int bitmapFontCount;
   static int deviceFontCount;
   // The board is a set of 36-bit layers (6x6 cells, 6 bits per row): first one layer per colour, then special layers.
   static final int colorCount;
   static final int puzzleColorCount;
   /**
    * These constants are offsets from colorCount and the other bases; bombLayer, blockerLayer and
    * boxLayer are used below as indexes into occupancy.
    */
   static final char lastColor;
   // Indices of the bit layers kept in the occupancy array
   // Indices into occupancy; each slot holds one bit per board cell
   static final int bombLayer;
   // Layer indexes into occupancy; each layer holds one bit per board cell.
   static final int blockerLayer;
   static final int clearedLayer;
   static final int colMask;
   static final int indexD;
   static final int colCount2;
   static final int firstVariantLayer;
   static final int secondVariantLayer;
   static final int thirdVariantLayer;
   static final int fourthVariantLayer;
   static final int lastVariantLayer;
   static final int variantLayerEnd;
   static final int fourthIndex;
   static final int nudgeWestLayer;
   static final int nudgeEastLayer;
   static final int nudgeNorthLayer;
   static final int nudgeSouthLayer;
   static final int noNudgeLayer;
   static final int boxLayer;
   static final int matchedLayer;
   static final int boxMask;
   static final int riseLayer;
   static final int flagMoveUp;
   static final int flagMoveDown;
   static final int flagMoving;
   static final int flagMoveLeft;
   static final int flagMoveRight;
   static final int specialLayerCount;
   static final int layerCount;
   // Offset of the highlighted cell entry inside a cell label record
   static final int boxAnchorOffset;
   /**
    * loadPuzzleData resets columnSlots and blockAge to -1 and sets cellData[0] to -1.
    */
   static final int[] columnSlots;
   /**
    * Packed groups of moving entries: each group is its size n at the group start, followed by
    * eight runs of n shorts, so the next group starts 8n + 1 shorts later; a size of 0 or -1 ends
    * the chain.
    */
   static final short[] cellData;
   /**
    * Per-group value read by layoutGroups: a board cell index in mode 1, or x * 1000 + y in
    * mode 3.
    */
   static final int[] groupOrigins;
   /**
    * Number of entries in each group that insertBallRow is asked to lay out.
    */
   static final int[] groupSizes;
   static final int[] cascadeColors;
   static final int allColorsMask;
   /**
    * Each long is one 36-bit board: bit index = row * 6 + column, so index % 6 gives the column
    * and +6 steps one row down. bombLayer, clearedLayer, boxLayer and riseLayer select boards.
    */
   /**
    * One 64-bit mask per index; only the low 36 bits map to board cells.
    */
   static final long[] occupancy;
   static final long[] trialBoard;
   static final long[] targetBoard;
   static final long[] nextBoard;
   static final int[] cellAge;
   /**
    * propagateBits only reads the first activePathCount entries.
    */
   /**
    * Cell bits covered by each scored path; slot k pairs with ballValues[k], flags[k] and
    * Game.groupFlags[k], so at most 13 paths fit.
    */
   static final long[] activeMasks;
   static final int[] groupColors;
   static final int[] ballValues;
   static final boolean[] flags;
   static final int[] rowFlags;
   static final int[] blockX;
   static final int[] blockY;
   static final int[] blockW;
   static final int[] blockH;
   static final int[] blockValue;
   static final boolean[] blockPlaced;
   static final int[] blockAge;
   static final int[] pathSize;
   static final int[] pathOffset;
   static final int[] glowFrame;
   /**
    * Per-cell values written by advanceRowShift from the result of findCellMove at the cell's new
    * position.
    */
   static final int[] glowColor;
   static final int[] burstFrame;
   static final int[] burstColor;
   /**
    * Together with stackSize this forms a fixed 36-slot int stack.
    */
   static final int[] stackValues;
   static final int[] untriedColors;
   // per-cell vertical-run length (negative = packed rank and run)
   static final int[] cellCounts;
   /**
    * Per-path anchor points that scoreGroups stores so the group label can sit between the
    * first and the last path.
    */
   static final int[] pathMidX;
   static final int[] pathMidY;
   static int maxBlockerChance;
   static int maxBlockers;
   static boolean blockersEnabled;
   /**
    * A value of -1 turns off the cascade step in layoutBits. Otherwise cursorIndex and
    * cursorIndex + 1 must both be board cells.
    */
   /**
    * Board index of the cursor cell, or -1 after reshuffleBoard.
    */
   // Cursor on the board
   static int cursorIndex;
   /**
    * Number of groups currently laid out in cellData; insertBallRow raises it, and
    * removeFinishedGroup lowers it or resets it to 0.
    */
   static int dropCount;
   static boolean firstMatchMade;
   static int plannedColor;
   static boolean specialPlaced;
   // adjacent column receiving added cascade blocks
   static int cascadeColumn;
   // number of added cascade blocks
   static int cascadeLength;
   // shorter of the two compared column runs
   static int cascadeBase;
   static boolean replayFlag;
   static boolean hitSevenFlag;
   static boolean hitEightFlag;
   static boolean loading;
   static boolean wonFlag;
   static long scoreTotal;
   static boolean threePathFlag;
   static boolean fourPathFlag;
   static int lives;
   static boolean animating;
   static long columnMask;
   static long cursorMaskTarget;
   // number of masks used during propagation
   /**
    * Number of leading slots of activeMasks and ballValues that scoreGroups scores.
    */
   static int activePathCount;
   // stack size
   static int stackSize;
   static int slideRow;
   static int slideColumn;
   static int altRow;
   static int altColumn;
   static int slideOffsetX;
   static int slideOffsetY;
   static int moveDeltaY;
   static int ringSizeA;
   // longest column run this layout
   static int maxRun;
   // step count derived from maxRun
   static int stepCount;
   static int selectedSlot;
   static int spawnTimer;
   static int spawnCount;
   static int
         comboLevel;
   static int firstRingSize;
   static int secondRingSize;
   static long ringCells;
   static int frameCounter;
   static int colPhase;
   static int pulseCount;
   static int pulseStep;
   static boolean hideArrows;
   static boolean soundOn;
   static int comboCount;
   static int pendingScore;
   /**
    * filledCount counts type-1 entries that left the play area; layoutGroups divides by
    * progressMax, so it must be nonzero before the progress-bar mode is used.
    */
   static int filledCount;
   static int progressMax;
   static int moveTotal;
   static int hintRow;
   static int hintCol;
   static int hintEndRow;
   static int hintEndCol;
   static boolean specialsEnabled;
   static int animStep;
   // Cursor row
   static int rowTarget;
   // Cursor column
   static int colTarget;
   static int savedRow;
   static int savedCol;
   static int markedPaths;
   static int wavePhase;
   // grid & column occupancy after propagateBits
   static long lastBits;
   /**
    * Set by reshuffleBoard; boardFull is set once advanceRowShift has moved all six rows.
    */
   static boolean roundOver;
   static boolean boardFull;
   /**
    * Rows already shifted by advanceRowShift, from 0 to ROW_HEIGHT.
    */
   static int rowStep;
   static long filledBits;
   static String[] levelData;
   static int stagesPerLevel;
   static int levelCount;
   static int solvedPuzzles0;
   static int solvedPuzzles25;
   static int solvedPuzzles50;
   static int solvedPuzzles75;
   static int cursorTargetPos;
   // Active screen/state
   static int activeMask;
   static boolean menuMusicOn;
   static int inputFlags;
   static int phase;
   static boolean nextHover;
   static boolean prevHover;
   /**
    * One flag and one order slot per character of CHAR_SET; initBoard clears the flags and sets
    * the order to 0, 1, 2 and so on.
    */
   static final boolean[] achieved;
   static final int[] charOrder;
   static int charIndex;
   static final String[] menuItems;
   static int itemCount;
   static int cursor;
   // Animation
   static int animTick;
   static boolean countdownDone;
   static int layoutMode;
   static int nextScreen;
   static final int[] noIntsA;
   static final int[] noIntsB;
   static int phaseFrame;
   static int savedPhaseFrame;
   // Highlight / selection
   static int highlightIndex;
   static int nameLetterIndex;
   static int nameLetterCode;
   /**
    * Pixel offset within the current text line while layoutMode 11 scrolls; a negative value
    * counts up to 0 before scrolling starts.
    */
   // Drawing
   static int lineScrollY;
   static int bodyFrameCount;
   /**
    * Twenty entries that initBoard fills with nextRandom(5), and twenty heights that it sets to
    * 1.
    */
   static short[] dotPose;
   static short[] dropDistances;
   static int ghostIndex;
   static int counter;
   static String itemHelpKeys;
   static final int[] particles;
   static int hintWidth;
   static int scrollPosition;
   static int textWidth;
   static int bounceLimit;
   static int baseX;
   static int baseY;
   static final int glyphCount;
   static int spacing;
   static int arrowFrame;
   // Board positioning
   // Coordinates
   static int boardX;
   static int boardY;
   static int labelY;
   static int halfBoardSize;
   static int boardSize;
   static final int[] colorInner;
   static final int[] colorOuter;
   static final int[] progressColors;
   static final int[][] pathOutlines;
   static final int[] sparkles;
   static final int[] itemTypes;
   static final String[] rowLabels;
   static final String[] subtitleTexts;
   static int sceneIndex;
   static final int[] markedCells;
   static final int[] markX;
   static final int[] markY;
   static final int[] markFrames;
   // State flags
   static boolean boardVisible;
   static int elapsedTicks;
   static int barSegments;
   static int bounceStep;
   static int offsetY;
   static int maxPathLength;
   static int pulseIndex;
   static int popWidth;
   static int bonusWidth;
   static int popHeight;
   static int popupGlyphWidth;
   static int popupGlyphHeight;
   static int popupGlyphCount;
   static final int[] edgeSource;
   static final int[] edgeTarget;
   /**
    * Direction pairs read by type-3 entries in stepBallStates, two values per entry, in the order
    * the entries are walked.
    */
   static final int[] pathPoints;
   static final int[] cellWobble;
   static int dropProgress;
   static final int[] tearDrops;
   static int hintSlot;
   static Image loadingImage;
   static boolean levelDone;
   static int arrowSize;
   static int maxStep;
   static int arrowWidth;
   static int bounceHeight;
   static int bounceOffset;
   public static int hudBaseY;
   static int cellAnimCycle;
   static int halfMaxIndex;
   static int blinkCount;
   static int barSegmentWidth;
   static int barHeight;
   static Graphics currentGraphics;
   static boolean settled;
   public static boolean soundEnabled;
   private static Player player;
   // MIDI start offsets
   public static int[] mediaStart;
   // MIDI end
   public static int[] mediaEnd;
   private static String resourcePath;
   private static int currentTrack;
   private static int pendingTrack;
   private static boolean loopTrack;
   private static int heldKeys;
   private static int pressedKeys;
   private static boolean digitKeysMapped;
   private static int softKeyMargin;
   static String[] labelTexts;
   static int[] slotIndexMap;
   // label indices of the left and right soft keys, -1 when empty
   static int[] softKeyCommands;
   static int[] savedSoftKeyCommands;
   static int softKeyHeight;
   static int loadPercent;
   static long lastRepaintMillis;
   static long loadStartMillis;
   static final Random random;
   static byte[] patchData;
   static short[] patchOffsets;
   private static int[] crcTable;
   static byte[] decodeBuffer;

   static {
      softKeysVisible = false;
      softKeyStyle = 1;
      softKeyBackground = 0;
      hidden = false;
      clearScreenPending = false;
      imagePath = "/i";
      images = new Image[167];
      labels = new String[175];
      scrollBarColor = 16777215;
      lineSpans = new int[128];
      fontSizes = new int[]{Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
      fontStyles = new int[]{Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED};
      fontFaces = new int[]{Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL};
      defaultFont = Font.getDefaultFont();
      colorCount = "\0\0\0\0\0\0\0\0\0".length();
      puzzleColorCount = "\0\0\0\0\0\0\0\0\0".length() - 1;
      lastColor = (char)(GameScreen.colorCount - 1);
      bombLayer = GameScreen.colorCount;
      blockerLayer = GameScreen.bombLayer + 1;
      clearedLayer = GameScreen.blockerLayer + 1;
      colMask = GameScreen.clearedLayer + 1;
      indexD = GameScreen.colMask + 1;
      colCount2 = GameScreen.indexD + 1;
      firstVariantLayer = GameScreen.colCount2 + 1;
      secondVariantLayer = GameScreen.firstVariantLayer + 1;
      thirdVariantLayer = GameScreen.secondVariantLayer + 1;
      fourthVariantLayer = GameScreen.thirdVariantLayer + 1;
      lastVariantLayer = GameScreen.fourthVariantLayer + 1;
      variantLayerEnd = GameScreen.lastVariantLayer + 1;
      fourthIndex = GameScreen.variantLayerEnd + 1;
      nudgeWestLayer = GameScreen.fourthIndex + 1;
      nudgeEastLayer = GameScreen.nudgeWestLayer + 1;
      nudgeNorthLayer = GameScreen.nudgeEastLayer + 1;
      nudgeSouthLayer = GameScreen.nudgeNorthLayer + 1;
      noNudgeLayer = GameScreen.nudgeSouthLayer + 1;
      boxLayer = GameScreen.noNudgeLayer + 1;
      matchedLayer = GameScreen.boxLayer + 1;
      boxMask = GameScreen.matchedLayer + 1;
      riseLayer = GameScreen.boxMask + 1;
      flagMoveUp = GameScreen.riseLayer + 1;
      flagMoveDown = GameScreen.flagMoveUp + 1;
      flagMoving = GameScreen.flagMoveDown + 1;
      flagMoveLeft = GameScreen.flagMoving + 1;
      flagMoveRight = GameScreen.flagMoveLeft + 1;
      specialLayerCount = GameScreen.flagMoveRight + 1 - GameScreen.colorCount;
      layerCount = GameScreen.colorCount + GameScreen.specialLayerCount;
      boxAnchorOffset = GameScreen.puzzleColorCount * 3 * 2;
      columnSlots = new int[5];
      cellData = new short[400];
      groupOrigins = new int[36];
      groupSizes = new int[36];
      cascadeColors = new int[4];
      allColorsMask = (1 << GameScreen.colorCount) - 1;
      occupancy = new long[GameScreen.layerCount];
      trialBoard = new long[GameScreen.layerCount];
      targetBoard = new long[GameScreen.layerCount];
      nextBoard = new long[GameScreen.layerCount];
      cellAge = new int[36];
      activeMasks = new long[13];
      groupColors = new int[13];
      ballValues = new int[13];
      flags = new boolean[13];
      rowFlags = new int[10];
      blockX = new int[30];
      blockY = new int[30];
      blockW = new int[30];
      blockH = new int[30];
      blockValue = new int[30];
      blockPlaced = new boolean[30];
      blockAge = new int[30];
      pathSize = new int[12];
      pathOffset = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      glowFrame = new int[36];
      glowColor = new int[36];
      burstFrame = new int[36];
      burstColor = new int[36];
      stackValues = new int[36];
      untriedColors = new int[36];
      cellCounts = new int[36];
      pathMidX = new int[36];
      pathMidY = new int[36];
      maxBlockerChance = 0;
      maxBlockers = 0;
      blockersEnabled = true;
      cursorIndex = -1;
      dropCount = 0;
      firstMatchMade = false;
      plannedColor = -1;
      specialPlaced = false;
      cascadeColumn = -1;
      cascadeLength = -1;
      cascadeBase = -1;
      replayFlag = false;
      hitSevenFlag = false;
      hitEightFlag = false;
      loading = false;
      wonFlag = false;
      scoreTotal = 0L;
      threePathFlag = false;
      fourPathFlag = false;
      lives = 2;
      animating = false;
      columnMask = 0x041041041L;
      cursorMaskTarget = 0L;
      altRow = -1;
      altColumn = -1;
      selectedSlot = -1;
      spawnTimer = -1;
      spawnCount = -1;
      comboLevel = 1;
      firstRingSize = -1;
      secondRingSize = -1;
      ringCells = 0L;
      comboCount = 0;
      filledCount = 0;
      moveTotal = 0;
      specialsEnabled = true;
      rowTarget = -1;
      colTarget = 3;
      savedRow = -1;
      savedCol = -1;
      markedPaths = 0;
      wavePhase = 0;
      roundOver = false;
      boardFull = false;
      rowStep = 0;
      filledBits = 0L;
      solvedPuzzles0 = 0;
      solvedPuzzles25 = 0;
      solvedPuzzles50 = 0;
      solvedPuzzles75 = 0;
      cursorTargetPos = -1;
      menuMusicOn = false;
      nextHover = false;
      prevHover = false;
      achieved = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
      charOrder = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
      charIndex = 0;
      menuItems = new String[32];
      countdownDone = false;
      layoutMode = 1;
      nextScreen = -1;
      noIntsA = new int[0];
      noIntsB = new int[0];
      phaseFrame = 0;
      savedPhaseFrame = 0;
      highlightIndex = -1;
      nameLetterIndex = 0;
      nameLetterCode = 0;
      bodyFrameCount = 3;
      dotPose = new short[20];
      dropDistances = new short[20];
      ghostIndex = -1;
      counter = 0;
      itemHelpKeys = null;
      particles = new int[16];
      hintWidth = 0;
      bounceLimit = 10;
      baseX = 0;
      baseY = 0;
      glyphCount = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
      arrowFrame = 0;
      boardX = 0;
      boardY = 0;
      labelY = 0;
      halfBoardSize = 78;
      boardSize = 156;
      colorInner = new int[]{0xE02020, 0x20B020, 0x2060E0, 0xF0D020, 0xB030D0, 0x20C8C8, 0xF08020, 0xF080C0, 0x909090};
      colorOuter = new int[]{0x861313, 0x136913, 0x133986, 0x907C13, 0x691C7C, 0x137878, 0x904C13, 0x904C73, 0x565656};
      progressColors = new int[]{0xFFFF00, 0xFFE000, 0xFFC000, 0xFFA000, 0xFF8000, 0xFFA000, 0xFFC000, 0xFFE000};
      pathOutlines = new int[12][64];
      sparkles = new int[20 * 2];
      itemTypes = new int[20 * 2];
      rowLabels = new String[]{"", "", "", ""};
      subtitleTexts = new String[]{"", "", "", ""};
      sceneIndex = 0;
      markedCells = new int[32];
      markX = new int[32];
      markY = new int[32];
      markFrames = new int[32];
      elapsedTicks = 0;
      barSegments = 0;
      offsetY = 0;
      maxPathLength = 0;
      pulseIndex = 7;
      popWidth = 0;
      bonusWidth = 0;
      popHeight = 0;
      popupGlyphWidth = 0;
      popupGlyphHeight = 0;
      popupGlyphCount = 5 * 2 + 1;
      edgeSource = new int[128];
      edgeTarget = new int[128];
      pathPoints = new int[32];
      cellWobble = new int[36];
      dropProgress = 0;
      tearDrops = new int[16];
      hintSlot = -1;
      loadingImage = null;
      levelDone = false;
      hudBaseY = GameScreen.boardY + GameScreen.boardSize + 25;
      blinkCount = 0;
      soundEnabled = true;
      player = null;
      mediaStart = new int[22];
      mediaEnd = new int[22];
      resourcePath = "/s";
      currentTrack = -1;
      pendingTrack = -1;
      loopTrack = false;
      heldKeys = 0;
      pressedKeys = 0;
      digitKeysMapped = false;
      softKeyMargin = 0;
      softKeyCommands = new int[2];
      savedSoftKeyCommands = new int[2];
      loadPercent = -1;
      lastRepaintMillis = 0L;
      random = new Random();
   }

   private static void drawSprite(Graphics graphics, int id, int x, int y, int anchor, int variant) {
      int index;
      if((index = findImageIndex(id, "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
            .charAt(id) ^ variant, 0)) != -1) {
         graphics.drawImage(images[index], x, y, anchor);
      }

   }

   private static void drawSpriteAt(Graphics graphics, int id, int x, int y, int anchor) {
      drawSprite(graphics, id, x, y, anchor, 0);
   }

   private static void drawImageIfPresent(Graphics graphics, Image image, int x, int y, int anchor) {
      if(image != null) {
         graphics.drawImage(image, x, y, anchor);
      }

   }

   private static void loadImage(int id, byte[] data, int dataOffset, int length) {
      char descriptor;
      int transform;
      // the low bits of the descriptor select a flip/rotation, the rest is the decode key
      int key = (transform = (descriptor = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
            .charAt(id)) & 11) ^ (descriptor & '\uffff');
      int sourceIndex;
      if((sourceIndex = findImageIndex(id, key, 11)) != -1) {
         if((transform & 8) != 0 && ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
               .charAt(sourceIndex) & 8) != 0) {
            transform ^= 3;
         }

         transform ^= "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
               .charAt(sourceIndex) & 11;
      }

      if(sourceIndex == -1 && key != 0) {
         data = decodeChunks(data, dataOffset, length, key);
         dataOffset = 0;
      }

      Image image;
      if(sourceIndex == -1) {
         image = Image.createImage(data, dataOffset, length);
      } else {
         image = images[sourceIndex];
      }

      if(transform != 0) {
         int mode = 0;
         if((transform & 1) != 0) {
            mode = 2;
         }

         if((transform & 2) != 0) {
            mode ^= 1;
         }

         if((transform & 8) != 0) {
            mode ^= 5;
         }

         images[id] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), mode);
      } else {
         images[id] = image;
      }

   }

   private static int getImageWidth(int id) {
      return images[id] != null?images[id].getWidth():0;
   }

   private static int getImageHeight(int id) {
      return images[id] != null?images[id].getHeight():0;
   }

   public final void paint(Graphics graphics) {
      if(hidden) {
         showNotify();
      }

      if(clearScreenPending && !hidden) {
         graphics.setColor(0);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         clearScreenPending = false;
      }

      if(loadPercent < 0) {
         if(Game.ready) {
            renderScreen(graphics);
            if(softKeysVisible) {
               drawSoftKeys(graphics, 16777215, softKeyStyle, softKeyBackground);
               return;
            }
         }
      } else {
         paintLoadingScreen(graphics);
      }

   }

   protected final void keyPressed(int keyCode) {
      pressKey(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      releaseKey(keyCode);
   }

   public GameScreen() {
      super(false);
      instance = this;
      this.setFullScreenMode(true);
      canvasWidth = 176;
      canvasHeight = 208;
      updateLayout();
   }

   private static void updateLayout() {
      screenWidth = canvasWidth;
      screenHeight = canvasHeight;
      if(softKeysVisible && softKeyStyle == 1) {
         screenHeight -= getSoftKeyAreaHeight();
      }

      centerX = (screenWidth >> 1) + (screenWidth & 1);
      centerY = (screenHeight >> 1) + (screenHeight & 1);
   }

   protected final void hideNotify() {
      sound(-1, 2);
      hidden = true;
      Game.instance.pauseApp();
   }

   protected final void showNotify() {
      this.setFullScreenMode(true);
      Game.shown = true;
      resetMenuPosition();
      hidden = false;
      clearScreenPending = true;
   }

   private static void initFonts() {
      loadFonts();
   }

   static void loadLanguage(int language) {
      if(labels[0] == null) {
         loadStrings("/t", 0, 10);
      }

      loadStrings((new StringBuffer()).append("/").append(labels["\5\5\5\5\5".charAt(language)]).toString(), 10, 165);
   }

   private static void loadStrings(String path, int first, int count) {
      InputStream in = path.getClass().getResourceAsStream(path);
      try {
         DataInputStream stream = new DataInputStream(in);

         for(int index = 0; index < count; ++index) {
            labels[first + index] = stream.readUTF();
         }

         stream.close();
      } catch (Exception e) {
         try { in.close(); } catch (Exception e2) {}
      }
   }

   static int layoutText(int textId, int width, int height, int fontId, boolean hasScrollBar) {
      return wrapLines(labels[textId], 0, labels[textId].length(), width, height, fontId, hasScrollBar);
   }

   // Each line is stored in lineSpans as (start << 16 | length).
   private static int wrapLines(String text, int start, int length, int width, int height, int fontId, boolean withScrollBar) {
      char separator = 0;
      if(text.charAt(0) == 64) {
         separator = text.charAt(1);
         start += 2;
         length -= 2;
      }

      currentText = text;
      listWidth = width;
      listHeight = height;
      listFont = fontId;
      lineHeight = fontHeight(fontId);
      lineTotal = 0;
      firstVisibleLine = 0;
      visibleLineCount = listHeight / lineHeight;
      alignWidth = listWidth;
      scrollBarShown = withScrollBar;
      if(withScrollBar) {
         alignWidth = listWidth - 7;
      }

      int lineWidth = 0;
      int lineStart = start;
      int breakPos = start;
      int widthAfterBreak = 0;
      int end = start + length;
      int wordEnd = start;
      int lastSpace = start;

      for(int pos = start; pos < end; ++pos) {
         char ch;
         if(!isNewline(ch = text.charAt(pos)) && ch != separator) {
            int charW = fontCharWidth(ch, fontId);
            int newWidth = lineWidth + charW;
            if(isSpace(ch)) {
               if(lastSpace < pos - 1) {
                  wordEnd = pos;
               }

               breakPos = pos + 1;
               widthAfterBreak = 0;
               lastSpace = pos;
               lineWidth = newWidth;
            } else if(newWidth > alignWidth) {
               if(breakPos > lineStart) {
                  lineSpans[lineTotal++] = lineStart << 16 | wordEnd - lineStart;
                  lineStart = breakPos;
                  lineWidth = widthAfterBreak + charW;
               } else {
                  lineSpans[lineTotal++] = lineStart << 16 | pos - lineStart;
                  lineStart = pos;
                  lineWidth = charW;
                  breakPos = pos;
                  widthAfterBreak = charW;
               }
            } else {
               lineWidth = newWidth;
               widthAfterBreak += charW;
            }
         } else {
            lineSpans[lineTotal++] = lineStart << 16 | pos - lineStart;
            lineStart = pos + 1;
            lineWidth = 0;
            breakPos = pos + 1;
            widthAfterBreak = 0;
         }
      }

      if(lineWidth > 0) {
         lineSpans[lineTotal++] = lineStart << 16 | end - lineStart;
      }

      if(lineTotal < visibleLineCount) {
         visibleLineCount = lineTotal;
      }

      return alignWidth;
   }

   private static final boolean isSpace(char ch) {
      return ch == 32 || ch == 9;
   }

   private static boolean isNewline(char ch) {
      return ch == '\n';
   }


/*
 * Draws text and numbers with either bitmap glyph fonts or device fonts, lays out and scrolls
 * multi-line text, provides fixed-point trigonometry, and runs the bit logic of a 6 by 6 board
 * stored as 36-bit longs. loadFonts must run before any width or drawing call: a font index below
 * bitmapFontCount selects a bitmap font, and any higher index maps into fonts. propagateBits spreads
 * from grid cells hit by activeMasks into occupancy. layoutBits then reads that occupancy to build
 * per-cell column runs and a step count. Every field and method is static, so all callers share
 * one board, one font table and one text layout.
 */
    /**
     * Draws the visible window of lines, then a scroll bar only if some lines are hidden. Nothing
     * is drawn when there are no lines.
     */
    private static void drawList(Graphics graphics, int x, int y, int align) {
        if (lineTotal > 0) {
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
            int end = firstVisibleLine + visibleLineCount;
            int index = firstVisibleLine;
            while (index < end) {
                int start = (lineSpans[index] >> 16) & 65535;
                int len = lineSpans[index] & 65535;
                // An empty line draws nothing but still advances currentY, so blank lines keep
                // their spacing.
                if (len > 0) {
                    drawAligned(graphics, currentText, start, len, currentX, currentY, listFont, align);
                }
                currentY += lineHeight;
                index++;
            }
            if (scrollBarShown && visibleLineCount < lineTotal) {
                graphics.setColor(scrollBarColor);
                int arrowX = x + alignWidth + 1;
                // Each arrow is five rows that widen by one pixel every two rows, giving small
                // triangles at the top and bottom of the column just right of the text box.
                for (int arrow = 0; arrow < 5; arrow++) {
                    // up arrow
                    graphics.drawLine(arrowX + 2 - arrow / 2, y + 1 + arrow, arrowX + 2 + arrow / 2, y + 1 + arrow);
                    // down arrow
                    graphics.drawLine(arrowX + 2 - arrow / 2, ((y + listHeight) - 1) - arrow, (arrowX + 2) + arrow / 2, ((y + listHeight) - 1) - arrow);
                }
                // Example: listHeight 114 gives a track of 100. With 5 of 20 lines visible, the
                // bar is 25 high, and at firstVisibleLine 15 (the last position) it starts 75 pixels down,
                // at y + 7 + 75. The divisor is never zero here because visibleLineCount < lineTotal.
                int scrollTrack = ((listHeight - 10) - 4);
                int scrollBarHeight = Math.min((visibleLineCount * scrollTrack) / lineTotal, listHeight);
                int scrollBarY = 2 + y + 5 + ((firstVisibleLine * (scrollTrack - scrollBarHeight)) / (lineTotal - visibleLineCount));
                graphics.fillRect(arrowX, scrollBarY, 5, scrollBarHeight);
            }
        }
    }

    /**
     * Negative deltas clamp at 0 and positive ones at lineTotal - visibleLineCount, the last start that
     * still fills the window.
     */
    private static void scrollBy(int delta) {
        if (delta < 0) {
            firstVisibleLine = Math.max(0, firstVisibleLine + delta);
        } else {
            firstVisibleLine = Math.min(lineTotal - visibleLineCount, firstVisibleLine + delta);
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
            width = 0 + fontCharWidth('-', font);
            n = -n;
        }
        if (n > 9) {
            width += drawNumber(graphics, n / 10, x + width, y, font);
        }
        char digit = (char) (48 + (n % 10));
        drawChar(graphics, digit, x + width, y, font);
        return width + fontCharWidth(digit, font);
    }

    /**
     * Follows drawNumber's width steps without drawing, so a caller can measure a number and then
     * draw it in the same space.
     */
    private static int numberWidth(int n, int font) {
        int width = 0;
        if (n < 0) {
            width = 0 + fontCharWidth('-', font);
            n = -n;
        }
        if (n > 9) {
            width += numberWidth(n / 10, font);
        }
        return width + fontCharWidth((char) (48 + (n % 10)), font);
    }

    private static void drawLabel(Graphics graphics, int labelIndex, int x, int y, int font, int align) {
        String label = labels[labelIndex];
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
     * bitmapFontCount, and device font indices start at that offset.
     */
    private static void loadFonts() {
        try {
            // Garbage collection runs before and after loading, presumably to free memory around
            // the temporary stream.
            System.gc();
            InputStream stream = "/f".getClass().getResourceAsStream("/f");
            DataInputStream input = new DataInputStream(stream);
            int bitmapCount = input.readByte() & 255;
            bitmapFontCount = bitmapCount;
            if (bitmapCount > 0) {
                glyphMetrics = new String[bitmapCount];
                glyphRanges = new String[bitmapCount];
                bitmapFontHeights = new int[bitmapCount];
                upperCaseFonts = new boolean[bitmapCount];
                glyphImageIds = new int[bitmapCount];
                int index = 0;
                while (index < bitmapCount) {
                    // One bitmap font record is an unsigned short image id, an unsigned byte line
                    // height, a byte upper-case flag, then the metrics string and the ranges
                    // string.
                    glyphImageIds[index] = input.readShort() & 65535;
                    bitmapFontHeights[index] = input.readByte() & 255;
                    upperCaseFonts[index] = (input.readByte() & 255) != 0;
                    glyphMetrics[index] = input.readUTF();
                    glyphRanges[index] = input.readUTF();
                    index++;
                }
            }
            int fontCount = input.readByte() & 255;
            deviceFontCount = fontCount;
            if (fontCount > 0) {
                fonts = new Font[fontCount];
                fontColors = new int[deviceFontCount];
                int deviceFontIndex = 0;
                while (deviceFontIndex < fontCount) {
                    byte sizeBits = input.readByte();
                    int fontSize = 0;
                    int sizeBit = 0;
                    // Only the first set bit counts. A zero byte leaves fontSize and fontFace at 0.
                    while (true) {
                        if (sizeBit >= fontSizes.length) {
                            break;
                        }
                        if ((sizeBits & (1 << sizeBit)) != 0) {
                            fontSize = fontSizes[sizeBit];
                            break;
                        }
                        sizeBit++;
                    }
                    int style = 0;
                    byte styleFlags = input.readByte();
                    int styleIndex = 0;
                    while (styleIndex < fontStyles.length) {
                        if ((styleFlags & (1 << styleIndex)) != 0) {
                            style |= fontStyles[styleIndex];
                        }
                        styleIndex++;
                    }
                    int fontFace = 0;
                    byte faceBits = input.readByte();
                    int faceBit = 0;
                    while (true) {
                        if (faceBit >= fontFaces.length) {
                            break;
                        }
                        if ((faceBits & (1 << faceBit)) != 0) {
                            fontFace = fontFaces[faceBit];
                            break;
                        }
                        faceBit++;
                    }
                    // The colour is a full int, so a negative value marks a device font that draws
                    // in whatever colour is already set.
                    fontColors[deviceFontIndex] = input.readInt();
                    fonts[deviceFontIndex] = Font.getFont(fontFace, style, fontSize);
                    deviceFontIndex++;
                }
            }
            input.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    private static int glyphIndex(char ch, int font) {
        // Character 223 is never upper-cased, even when the font's flag is set.
        if (upperCaseFonts[font] && ch != 223) {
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
        // -1 sends fontCharWidth and drawChar to the default device font.
        return -1;
    }

    static int fontHeight(int font) {
        // Bitmap fonts report their stored line height, and device fonts ask Font.getHeight.
        if (font < bitmapFontCount) {
            return bitmapFontHeights[font];
        }
        return fonts[font - bitmapFontCount].getHeight();
    }

    /**
     * Returns the same widths that drawChar advances by, so measuring and drawing a string give
     * the same total.
     */
    private static int fontCharWidth(char ch, int font) {
        if (font < bitmapFontCount) {
            int glyph = glyphIndex(ch, font);
            if (glyph >= 0) {
                return glyphMetrics[font].charAt(glyph + 2);
            }
            return defaultFont.charWidth(ch);
        }
        return fonts[font - bitmapFontCount].charWidth(ch);
    }

    private static int textWidth(char[] buffer, int start, int len, int font) {
        int width = 0;
        int end = start + len;
        for (int index = start; index < end; index++) {
            width += fontCharWidth(buffer[index], font);
        }
        return width;
    }

    static int stringWidth(String str, int font) {
        int width = 0;
        int len = str.length();
        int index = 0;
        while (index < len) {
            width += fontCharWidth(str.charAt(index), font);
            index++;
        }
        return width;
    }

    private static int textWidthRange(String str, int start, int len, int font) {
        int width = 0;
        int end = start + len;
        for (int index = start; index < end; index++) {
            width += fontCharWidth(str.charAt(index), font);
        }
        return width;
    }

    private static int drawChar(Graphics graphics, char ch, int x, int y, int font) {
        int width;
        if (font < bitmapFontCount) {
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
                graphics.clipRect(x, y, width, bitmapFontHeights[font]);
                // The sheet is drawn shifted back by the glyph's offsets so the glyph lands at x,
                // y. Anchor 20 is TOP | LEFT.
                drawSpriteAt(graphics, glyphImageIds[font], x - glyphMetrics[font].charAt(glyph + 0), y - glyphMetrics[font].charAt(glyph + 1), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            } else {
                graphics.setFont(defaultFont);
                graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
                width = defaultFont.charWidth(ch);
            }
        } else {
            int fontIndex = font - bitmapFontCount;
            Font currentFont = fonts[fontIndex];
            graphics.setFont(currentFont);
            if (fontColors[fontIndex] >= 0) {
                graphics.setColor(fontColors[fontIndex]);
            }
            graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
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
     * Resets cellData[0], columnSlots and blockAge, then reads /mb: a short count followed by
     * that many UTF strings into levelData.
     */
    static void loadPuzzleData() {
        cellData[0] = -1;
        for (int index = 0; index < 5; index++) {
            columnSlots[index] = -1;
        }
        for (int index2 = 0; index2 < blockAge.length; index2++) {
            blockAge[index2] = -1;
        }
        InputStream stream = imagePath.getClass().getResourceAsStream("/mb");
        DataInputStream input = new DataInputStream(stream);
        try {
            levelCount = input.readShort();
            levelData = new String[levelCount];
            int index3 = 0;
            while (index3 < levelCount) {
                levelData[index3] = input.readUTF();
                // stagesPerLevel is taken only while it is still 0, so it comes from the first string's
                // length divided by 50, and later calls keep that value.
                if (stagesPerLevel == 0) {
                    stagesPerLevel = levelData[index3].length() / 50;
                }
                index3++;
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Works on the board in occupancy[clearedLayer]. For each empty cell it counts occupied cells
     * below it in the same column. Each occupied cell gets a packed rank and column count. An
     * optional cascade then pads one column, and maxRun becomes a step count.
     */
    static void layoutBits() {
        long occupied = occupancy[clearedLayer];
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
                int colorIndex = findColor(bit, occupancy);
                glowFrame[cell] = -1;
                glowColor[cell] = colorIndex;
                burstColor[cell] = colorIndex;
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
        // The cascade is only considered when this board shares no cell with occupancy[boxLayer] and
        // either the cursor cell or its right neighbour is non-zero.
        boolean isBoxEmpty = (occupied & occupancy[boxLayer]) == 0;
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
                        int packedTail = (-cellCounts[position3]) >> 16;
                        int length2 = ((-cellCounts[position3]) & 65535) + cascadeLength;
                        cellCounts[position3] = -((packedTail << 16) | length2);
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
     * Seeds result with the cells of occupancy[bombLayer] that any active mask hits. Each pass
     * then adds fixed constant patterns, shifted by cell position, into activeCells, and pulls in
     * further grid cells those patterns cover. The spread ends up in occupancy[clearedLayer] and
     * row gaps in occupancy[riseLayer].
     */
    static void propagateBits() {
        lastBits = 0;
        long result = 0;
        long activeCells = 0;
        boolean fullBoard = false;
        long grid = occupancy[bombLayer];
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
        // If the spread touches any cell of occupancy[boxLayer], the whole boxLayer board is marked
        // active.
        if ((activeCells & occupancy[boxLayer]) != 0) {
            fullBoard = true;
        }
        if (fullBoard) {
            activeCells |= occupancy[boxLayer];
        }
        // 68719476735 is 2^36 - 1, which keeps only the 36 board bits before merging.
        occupancy[clearedLayer] |= activeCells & 68719476735L;
        lastBits = grid & occupancy[clearedLayer];
        occupancy[riseLayer] = 0;
        int scanColumn = 0;
        while (scanColumn < 6) {
            long mask = 0;
            for (int scanRow = 0; scanRow < 6; scanRow++) {
                if ((activeCells & bitAt(scanColumn, scanRow)) > 0) {
                    mask += 1L << scanRow;
                }
            }
            if (mask != 0) {
                // The shifts copy the highest set row into every lower bit, and the final AND
                // keeps the non-active columns among the low six. Example: mask 0b100100 (columns
                // 2 and 5) fills to 0b111111, giving 0b011011 (columns 0, 1, 3 and 4).
                long runLeft = mask | (mask >> 1);
                long runRight = runLeft | (runLeft >> 2);
                long runBounds = runRight | (runRight >> 4);
                long runAll = runBounds | (runBounds >> 8);
                long closed = runAll | (runAll >> 16);
                long filled = closed | (closed >> 32);
                writeColumnBits(scanColumn, riseLayer, filled & (-64 ^ ~mask), occupancy);
            }
            scanColumn++;
        }
        // Repeats the gap fill for cells that are in both boxLayer and the new result, writing into
        // the same riseLayer board.
        long boxCells = occupancy[boxLayer] & occupancy[riseLayer];
        if (boxCells != 0) {
            for (int boxColumn = 0; boxColumn < 6; boxColumn++) {
                long mask2 = 0;
                for (int boxRow = 0; boxRow < 6; boxRow++) {
                    if ((boxCells & bitAt(boxColumn, boxRow)) > 0) {
                        mask2 += 1L << boxRow;
                    }
                }
                if (mask2 != 0) {
                    long runLeft2 = mask2 | (mask2 >> 1);
                    long runRight2 = runLeft2 | (runLeft2 >> 2);
                    long runBounds2 = runRight2 | (runRight2 >> 4);
                    long runAll2 = runBounds2 | (runBounds2 >> 8);
                    long closed2 = runAll2 | (runAll2 >> 16);
                    long filled2 = closed2 | (closed2 >> 32);
                    writeColumnBits(boxColumn, riseLayer, filled2 & (-64 ^ ~mask2), occupancy);
                }
            }
        }
    }

    /**
     * stackSize is the stack size. More than 36 pushes, or a pop on an empty stack, throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void push(int value) {
        stackValues[stackSize++] = value;
    }

    private static int pop() {
        return stackValues[--stackSize];
    }
    static void markMatches(long[] bits, boolean animate) {
        bits[matchedLayer] = 0L;
        if (Game.mode == 2) {
            return;
        }
        long visited = 0L;
        long layerBits = -1L;
        activePathCount = 0;
        for (int cell = 0; cell < 36; cell++) {
            long cellBit;
            int layer;
            if ((layer = findColor(cellBit = 1L << cell, bits)) >= 0 && layer < bits.length) {
                layerBits = bits[layer];
            }
            if ((visited & cellBit) == 0L) {
                stackSize = 0;
                int groupSize = 1;
                long group;
                if ((cellBit & bits[boxLayer]) != 0L) {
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
                while (stackSize > 0) {
                    int current;
                    int row = (current = pop()) / 6;
                    int col;
                    if ((col = current % 6) < 5) {
                        long next = 1L << current + 1;
                        if ((group & next) == 0L && (layerBits & next) != 0L) {
                            if ((next & bits[boxLayer]) != 0L) {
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
                            if ((next & bits[boxLayer]) != 0L) {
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
                            if ((next & bits[boxLayer]) != 0L) {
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
                            if ((next & bits[boxLayer]) != 0L) {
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
                    groupColors[activePathCount] = layer;
                    activeMasks[activePathCount++] = group;
                }
                visited |= group;
            }
        }
        if (activePathCount == 0) {
            markedPaths = 0;
        }
        if (activePathCount > 0 && animate && comboLevel < 2) {
            buildPaths();
            for (int index = 0; index < activePathCount; index++) {
                bits[matchedLayer] |= activeMasks[index];
            }
            if (!firstMatchMade && comboLevel == 1) {
                firstMatchMade = true;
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

    private static void placeSpecialBlock(int cell, int color) {
        int leftFilled = 0;
        int rightFilled = 0;
        int column;
        for (int index = column = cell % 6; index < 36; index += 6) {
            if (cellCounts[index] < 0) {
                leftFilled++;
            }
            if (cellCounts[index + 1] < 0) {
                rightFilled++;
            }
        }
        cascadeColumn = -1;
        cascadeLength = 0;
        if (rightFilled < leftFilled) {
            cascadeLength = leftFilled - rightFilled;
            cascadeColumn = column + 1;
        } else if (rightFilled > leftFilled) {
            cascadeLength = rightFilled - leftFilled;
            cascadeColumn = column;
        }
        int leftSeen = 0;
        int rightSeen = 0;
        cursorIndex = cell;
        occupancy[boxLayer] = 0L;
        for (int index = column + 30; index >= 0; index -= 6) {
            if (cellCounts[index] < 0) {
                leftSeen++;
                if (column == cascadeColumn) {
                    if (leftSeen == 1) {
                        occupancy[boxLayer] |= 1L << index;
                    } else if (leftSeen == 2) {
                        cursorIndex = index;
                        occupancy[boxLayer] |= 1L << index;
                    }
                } else if (leftSeen == cascadeLength + 1) {
                    occupancy[boxLayer] |= 1L << index;
                } else if (leftSeen == cascadeLength + 2) {
                    cursorIndex = index;
                    occupancy[boxLayer] |= 1L << index;
                }
            }
            if (cellCounts[index + 1] < 0) {
                rightSeen++;
                if (column != cascadeColumn) {
                    if (rightSeen < 3) {
                        occupancy[boxLayer] |= 1L << index + 1;
                    }
                } else if (rightSeen > cascadeLength && rightSeen < cascadeLength + 3) {
                    occupancy[boxLayer] |= 1L << index + 1;
                }
            }
        }
        if (color < 0 || color >= lastColor) {
            color = nextRandom(lastColor);
        }
        plannedColor = color;
        specialPlaced = true;
        for (int layer = 0; layer < layerCount; layer++) {
            if (layer != boxLayer) {
                occupancy[layer] &= ~occupancy[boxLayer];
            }
        }
        occupancy[color] |= occupancy[boxLayer];
    }

    static int findColor(long mask, long[] bits) {
        for (int layer = 0; layer < colorCount; layer++) {
            if ((bits[layer] & mask) != 0L) {
                return layer;
            }
        }
        return -1;
    }

    private static int variantOf(long mask) {
        for (int layer = firstVariantLayer; layer < variantLayerEnd; layer++) {
            if ((occupancy[layer] & mask) != 0L) {
                return lastVariantLayer - layer;
            }
        }
        return 0;
    }

    private static long bitAt(int cellColumn, int cellRow) {
        return 1L << (cellRow * 6 + cellColumn);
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
        for (int index = 0; index < layerCount; index++) {
            bits[index] &= ~mask;
        }
        bits[layer] |= mask;
    }

    private static long readRowBits(int rowIndex, int layerIndex, long[] bits) {
        return bits[layerIndex] >> (rowIndex * 6) & ((1L << (1 * 6)) - 1);
    }

    private static void writeRowBits(int targetRow, int targetLayer, long data, long[] bits) {
        int shift = targetRow * 6;
        bits[targetLayer] = bits[targetLayer] & ~(((1L << (1 * 6)) - 1) << shift);
        bits[targetLayer] = bits[targetLayer] | (data << shift);
    }

    static void rotateRow(int rowToSlide, boolean slideRight, long[] bits, boolean animate) {
        if (cursorIndex != -1 && boxRowOffset(rowToSlide, bits) != 0) {
            int column = cursorIndex % 6;
            if (slideRight) {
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

        for (int layer = 0; layer < layerCount; layer++) {
            writeRowBits(rowToSlide, layer, rotateBits6(readRowBits(rowToSlide, layer, bits), slideRight), bits);

            if ((readRowBits(rowToSlide, boxLayer, bits) & 0x3fL) != 0L) {
                if (rowToSlide != 0) {
                    if (rowToSlide == 5) {
                        writeRowBits(rowToSlide - 1, layer, rotateBits6(readRowBits(rowToSlide - 1, layer, bits), slideRight), bits);
                        continue;
                    }
                    if ((readRowBits(rowToSlide - 1, boxLayer, bits) & 0x3fL) != 0L) {
                        writeRowBits(rowToSlide - 1, layer, rotateBits6(readRowBits(rowToSlide - 1, layer, bits), slideRight), bits);
                        continue;
                    }
                }
                writeRowBits(rowToSlide + 1, layer, rotateBits6(readRowBits(rowToSlide + 1, layer, bits), slideRight), bits);
            }
        }

        if (slideRight) {
            int first = rowToSlide * 6, last = first + 6 - 1;
            int saved = cellAge[last];
            for (int index = last; index > first; index--) {
                cellAge[index] = cellAge[index - 1];
            }
            cellAge[first] = saved;
        } else {
            int first = rowToSlide * 6, last = first + 6 - 1;
            int saved = cellAge[first];
            for (int index = first; index < last; index++) {
                cellAge[index] = cellAge[index + 1];
            }
            cellAge[last] = saved;
        }

        markMatches(bits, animate);
    }

    private static long readColumnBits(int columnIndex, int sourceLayer, long[] bits) {
        long result = 0;
        for (int row = 0; row < 6; row++) {
            if ((bits[sourceLayer] & bitAt(columnIndex, row)) > 0L) {
                result += (1L << (row));
            }
        }
        return result;
    }

    private static void writeColumnBits(int targetColumn, int destLayer, long data, long[] bits) {
        for (int row = 0; row < 6; row++) {
            clearBits(bitAt(targetColumn, row), destLayer, bits);
        }
        for (int row = 0; row < 6; row++) {
            if ((data & (1 << (row))) > 0L) {
                setBits(bitAt(targetColumn, row), destLayer, bits);
            }
        }
    }

    static void rotateColumn(int columnToSlide, boolean slideDown, long[] bits, boolean animate) {
        if (cursorIndex != -1 && boxColumnOffset(columnToSlide, bits) != 0) {
            int row = cursorIndex / 6;
            if (slideDown) {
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

        for (int j = 0; j < layerCount; j++) {
            writeColumnBits(columnToSlide, j, rotateBits6(readColumnBits(columnToSlide, j, bits), slideDown), bits);

            if ((readColumnBits(columnToSlide, boxLayer, bits) & 0x3fL) != 0L) {
                if (columnToSlide != 0) {
                    if (columnToSlide == 5) {
                        writeColumnBits(columnToSlide - 1, j, rotateBits6(readColumnBits(columnToSlide - 1, j, bits), slideDown), bits);
                        continue;
                    }
                    if ((readColumnBits(columnToSlide - 1, boxLayer, bits) & 0x3fL) != 0L) {
                        writeColumnBits(columnToSlide - 1, j, rotateBits6(readColumnBits(columnToSlide - 1, j, bits), slideDown), bits);
                        continue;
                    }
                }
                writeColumnBits(columnToSlide + 1, j, rotateBits6(readColumnBits(columnToSlide + 1, j, bits), slideDown), bits);
            }
        }

        if (slideDown) {
            int last = 30 + columnToSlide;
            int first = columnToSlide;
            int saved = cellAge[last];
            int index;
            for (index = last; index > first; index -= 6) {
                cellAge[index] = cellAge[index - 6];
            }
            cellAge[index] = saved;
        } else {
            int first = columnToSlide;
            int last = 30 + columnToSlide;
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

    private static long rotateBits6(long bits, boolean rotateLeft) {
        if (rotateLeft) {
            return bits << 1 & 0x3fL | bits >> 5;
        }
        return bits >> 1 | bits << 5 & 0x3fL;
    }

    static int boxColumnOffset(int queryColumn, long[] bits) {
        if (queryColumn >= 0 && queryColumn < 6 && (readColumnBits(queryColumn, boxLayer, bits) & 0x3fL) != 0L) {
            if (queryColumn == 0) {
                return 1;
            }
            if (queryColumn == 5) {
                return -1;
            }
            if ((readColumnBits(queryColumn - 1, boxLayer, bits) & 0x3fL) != 0L) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    static int boxRowOffset(int queryRow, long[] bits) {
        if (queryRow >= 0 && queryRow < 6 && (readRowBits(queryRow, boxLayer, bits) & 0x3fL) != 0L) {
            if (queryRow == 0) {
                return 1;
            }
            if (queryRow == 5) {
                return -1;
            }
            if ((readRowBits(queryRow - 1, boxLayer, bits) & 0x3fL) != 0L) {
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
            if (cellAnimCycle > 0) {
                cellAge[n] = nextRandom(cellAnimCycle);
            }
            glowFrame[n] = -2;
            burstFrame[n] = -2;
            burstColor[n] = -1;
            glowColor[n] = -1;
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
            blockAge[n] = -1;
            blockPlaced[n] = false;
        }
        int level;
        if ((level = Game.level) <= 20) {
            maxBlockers = "\0\0\50\12\1\55\12\1\62\17\2\67\17\2\74\24\3\101\24\3\106\31\4\113\31\4\120\36\5\125\36\5\132\43\6\137\43\6\144\50\7\151\50\7\156\55\10\163\55\10\170\62\11\175\62\11\202\67\12\207"
                    .charAt((level - 1) * 3 + 1);
            maxBlockerChance = "\0\0\50\12\1\55\12\1\62\17\2\67\17\2\74\24\3\101\24\3\106\31\4\113\31\4\120\36\5\125\36\5\132\43\6\137\43\6\144\50\7\151\50\7\156\55\10\163\55\10\170\62\11\175\62\11\202\67\12\207"
                    .charAt((level - 1) * 3 + 0);
        } else {
            maxBlockers = 10;
            maxBlockerChance = 55;
        }
        Game.beginLevel();
        colTarget = 3;
        rowTarget = -1;
        savedCol = -1;
        savedRow = -1;
    }

    private static void initStage(int mode) {
        scoreTotal = 0;
        sceneIndex = nextRandom(rowLabels.length);
        countdownDone = false;
        Game.pieceMatches = 0;
        comboCount = 0;
        Game.level = 0;
        lives = 2;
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
            if ((first = nextSetBitFrom(~solvedPuzzles0, 0)) >= 0 && first < 25) {
                puzzle = first;
            } else if ((first = nextSetBitFrom(~solvedPuzzles25, 0)) >= 0 && first < 25) {
                puzzle = 25 + first;
            } else if ((first = nextSetBitFrom(~solvedPuzzles50, 0)) >= 0 && first < 25) {
                puzzle = 50 + first;
            } else if ((first = nextSetBitFrom(~solvedPuzzles75, 0)) >= 0 && first < 25) {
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
        String data = levelData[level];
        for (int layer = 0; layer < puzzleColorCount; layer++) {
            int offset;
            if (isLevelDone(level, stage) && !fromStart) {
                offset = layer * 3 + puzzleColorCount * 3 + base;
            } else {
                offset = layer * 3 + base;
            }
            occupancy[layer] = data.charAt(offset);
            occupancy[layer] |= (long) data.charAt(offset + 1) << 16;
            occupancy[layer] |= (long) data.charAt(offset + 2) << 32;
        }
        for (int layer = 0; layer < puzzleColorCount; layer++) {
            int offset = layer * 3 + puzzleColorCount * 3 + base;
            targetBoard[layer] = data.charAt(offset);
            targetBoard[layer] |= (long) data.charAt(offset + 1) << 16;
            targetBoard[layer] |= (long) data.charAt(offset + 2) << 32;
        }
        int boxOffset = base + boxAnchorOffset;
        if (isLevelDone(level, stage) && !fromStart) {
            cursorIndex = (short) data.charAt(boxOffset + 1);
        } else {
            cursorIndex = (short) data.charAt(boxOffset);
        }
        occupancy[boxLayer] = 0L;
        cursorMaskTarget = 0L;
        if (cursorIndex != -1) {
            occupancy[boxLayer] = 195L << cursorIndex;
            cursorTargetPos = (short) data.charAt(boxOffset + 1);
            cursorMaskTarget = 195L << cursorTargetPos;
            return;
        }
        cursorTargetPos = -1;
    }

    static boolean isSolved() {
        for (int layer = 0; layer < puzzleColorCount; layer++) {
            if (occupancy[layer] != targetBoard[layer]) {
                return false;
            }
        }
        if (occupancy[boxLayer] != cursorMaskTarget) {
            return false;
        }
        return true;
    }

    static void markSolved() {
        int index;
        if ((index = Game.level * stagesPerLevel + Game.stage) < 25) {
            solvedPuzzles0 |= 1 << index;
            return;
        }
        if (index < 50) {
            solvedPuzzles25 |= 1 << index - 25;
            return;
        }
        if (index < 75) {
            solvedPuzzles50 |= 1 << index - 50;
            return;
        }
        solvedPuzzles75 |= 1 << index - 75;
    }

    static boolean isLevelDone(int level, int stage) {
        int n = level * stagesPerLevel + stage;
        if (n < 25) {
            if ((solvedPuzzles0 & (1 << n)) != 0) {
                return true;
            }
            return false;
        } else if (n < 50) {
            if ((solvedPuzzles25 & (1 << n - 25)) != 0) {
                return true;
            }
            return false;
        } else if (n < 75) {
            if ((solvedPuzzles50 & (1 << n - 50)) != 0) {
                return true;
            }
            return false;
        } else {
            if ((solvedPuzzles75 & (1 << n - 75)) != 0) {
                return true;
            }
            return false;
        }
    }

    static boolean isGroupComplete(int group) {
        int mask = 31 << group * 5 % 25;
        if (group < 5) {
            if (bitCount(solvedPuzzles0 & mask) >= 3) {
                return true;
            }
            return false;
        }
        if (group < 10) {
            if (bitCount(solvedPuzzles25 & mask) >= 3) {
                return true;
            }
            return false;
        }
        if (group < 15) {
            if (bitCount(solvedPuzzles50 & mask) >= 3) {
                return true;
            }
            return false;
        }
        if (bitCount(solvedPuzzles75 & mask) >= 3) {
            return true;
        }
        return false;
    }
    static void update() {
        stepBallStates();
        removeFinishedGroup(false);
        // let the pending score count up until none is left
        if (pendingScore < 0) {
            pendingScore += Math.min(-pendingScore, Math.max(-pendingScore / 5, 10));
        } else if (pendingScore > 0) {
            pendingScore -= Math.min(pendingScore, Math.max(pendingScore / 5, 10));
        }
        for (int cell = 0; cell < 36; cell++) {
            // cell frames advance on every fourth tick only
            if (animStep == 0) {
                cellAge[cell]++;
                filledBits |= 1L << cell;
            }
            if (cellAge[cell] >= cellAnimCycle) {
                cellAge[cell] = 0;
            }
            if (burstFrame[cell] != -2) {
                burstFrame[cell]++;
                if (burstFrame[cell] == 8) {
                    burstFrame[cell] = -2;
                    burstColor[cell] = -1;
                }
            }
            if (glowFrame[cell] != -2) {
                glowFrame[cell]++;
                if (glowFrame[cell] == 3) {
                    burstFrame[cell] = -1;
                }
                if (glowFrame[cell] == 4) {
                    glowFrame[cell] = -2;
                    glowColor[cell] = -1;
                }
            }
        }
        animStep = (animStep + 1) % 4;
    }

    private static void clearBoard() {
        for (int layer = 0; layer < layerCount; layer++) {
            occupancy[layer] = 0L;
        }
        activePathCount = 0;
        cursorIndex = -1;
    }

    // Fills the given cells with colours, backtracking so that no ready-made match appears.
    static boolean fillBoard(long[] layers, long cells, boolean allowLastColor) {
        int attempts = 0;
        int savedGoalCell = cursorIndex;
        boolean savedSpecialPlaced = specialPlaced;
        long savedGoal = layers[boxLayer];
        while (true) {
            int candidates = allColorsMask;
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
                            for (color = 0; color < colorCount && ((1 << color & candidates) == 0 || ++seen != pick); color++) {}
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
                        applyVariant(bit, firstVariantLayer + nextRandom(5));
                        applyDecor(bit, -1);
                        untriedColors[cell++] = candidates;
                        forward = 1;
                        candidates = allColorsMask;
                        advanced = 1;
                        break;
                    }
                } else if (forward != 0) {
                    untriedColors[cell++] = candidates;
                    forward = 1;
                    candidates = allColorsMask;
                    advanced = 1;
                }
                if (cell >= 36) {
                    activePathCount = 0;
                    if (specialsEnabled && cells != -1L && cursorIndex < 0 && (Game.level > 1 || Game.mode == 4)) {
                        int allowed = (1 << lastColor) - 1;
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
                                if ('\0' < lastColor) {
                                    int specialColor;
                                    int specialBit;
                                    do {
                                        specialColor = nextRandom(lastColor);
                                        specialBit = 1 << specialColor;
                                    } while ((allowed & specialBit) == 0);
                                    allowed = ~specialBit;
                                    placeSpecialBlock(specialCell, specialColor);
                                    Game.specialSpawned = true;
                                }
                                break;
                            }
                            if (specialPlaced) {
                                break;
                            }
                        }
                    }
                    if (cascadeColumn >= 0) {
                        for (int index = 0; index < cascadeLength; index++) {
                            if (allowLastColor && countBits(layers[lastColor]) < 3) {
                                cascadeColors[index] = nextRandom(colorCount);
                            } else {
                                cascadeColors[index] = nextRandom(colorCount - 1);
                            }
                        }
                    }
                    if (cells != -1L && (Game.mode == 4 || Game.level <= 1)) {
                        // make sure the board left after falling still has a move
                        System.arraycopy(layers, 0, targetBoard, 0, targetBoard.length);
                        for (int index = 35; index >= 0; index--) {
                            applyFall(targetBoard, index);
                        }
                        if (!specialPlaced && cascadeColumn >= 0) {
                            for (int index = 0; index < cascadeLength; index++) {
                                setExclusive(targetBoard, cascadeColors[index], 1L << cascadeColumn + (cascadeLength - index - 1) * 6);
                            }
                        }
                        int currentGoalCell = cursorIndex;
                        cursorIndex = nextSetBitFrom(targetBoard[boxLayer], 0);
                        if (!findHint(targetBoard)) {
                            if (attempts++ > 10) {
                                cells = -1L;
                            }
                            cursorIndex = savedGoalCell;
                            specialPlaced = savedSpecialPlaced;
                            layers[boxLayer] = savedGoal;
                            break;
                        }
                        cursorIndex = currentGoalCell;
                    }
                    return true;
                }
                if (advanced == 0) {
                    if (cell > 0) {
                        candidates = untriedColors[--cell];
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
            if (color == lastColor) {
                return false;
            }
        } else if (color == lastColor && countBits(layers[lastColor]) > 3) {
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
        if (distance > 0) {
            for (int step = 0; step < distance; step++) {
                int current = cell + 6 * step;
                long here = 1L << current;
                long below = 1L << current + 6;
                int hereColor = findColor(here, layers);
                int belowColor = findColor(below, layers);
                if (hereColor >= 0 && hereColor < colorCount && belowColor >= 0 && belowColor < colorCount) {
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
                    for (int layer = colorCount; layer < layerCount; layer++) {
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
            System.arraycopy(layers, 0, trialBoard, 0, trialBoard.length);
            int shift = findRowShift(row, trialBoard, layers);
            found = shift >= 0 ? 1 : 0;
            if (found != 0) {
                hintEndRow = row;
                hintRow = row;
                if ((shift & 0x100) != 0) {
                    int start = nextSetBitFrom(layers[groupColors[0]], row * 6);
                    shift -= 256;
                    int end = start + shift;
                    hintCol = start % 6;
                    hintEndCol = end % 6;
                } else {
                    int start = nextSetBitFrom(activeMasks[0], row * 6);
                    hintCol = start % 6 + shift;
                    hintEndCol = start % 6;
                }
                if (hintCol >= 6) {
                    hintCol = (6 + hintCol) % 6;
                }
                activePathCount = 0;
                return true;
            }
        }
        if (found == 0) {
            for (int column = 0; column < 6; column++) {
                System.arraycopy(layers, 0, trialBoard, 0, trialBoard.length);
                int shift = findColumnShift(column, trialBoard, layers);
                int columnFound = shift >= 0 ? 1 : 0;
                if (columnFound != 0) {
                    int matchCell;
                    if ((shift & 0x100) != 0) {
                        int sourceCell = nextSetBitFrom(layers[groupColors[0]] & columnMask << column, 0);
                        matchCell = nextSetBitFrom(activeMasks[0] & columnMask << column, 0);
                        hintRow = sourceCell / 6;
                        hintEndRow = matchCell / 6;
                    } else {
                        matchCell = nextSetBitFrom(activeMasks[0] & columnMask << column, 0);
                        hintRow = matchCell / 6 + shift;
                    }
                    if (hintRow >= 6) {
                        hintRow %= 6;
                    }
                    hintEndRow = matchCell / 6;
                    hintEndCol = column;
                    hintCol = column;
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
            int offset = boxRowOffset(rowTarget, occupancy);
            slideRow = rowTarget;
            slideColumn = -1;
            altRow = offset != 0 ? slideRow + offset : -1;
            if ((Game.keysPressed & 0x1000) == 0 && !isRepeatKeyHeld(4096, 5)) {
                if ((Game.keysPressed & 0x2000) != 0 || isRepeatKeyHeld(8192, 5)) {
                    slideOffsetX = 5;
                    Game.setState(9);
                    setState(0);
                }
                return;
            }
            slideOffsetX = -5;
            Game.setState(9);
            setState(0);
        } else {
            int offset = boxColumnOffset(colTarget, occupancy);
            slideRow = -1;
            slideColumn = colTarget;
            altColumn = offset != 0 ? slideColumn + offset : -1;
            if ((Game.keysPressed & 0x4000) != 0 || isRepeatKeyHeld(16384, 5)) {
                slideOffsetY = -5;
                setState(0);
                Game.setState(9);
                return;
            }
            if ((Game.keysPressed & 0x8000) != 0 || isRepeatKeyHeld(32768, 5)) {
                slideOffsetY = 5;
                setState(0);
                Game.setState(9);
            }
        }
    }

    static int findColumnShift(int column, long[] layers, long[] original) {
        if (columnBlocked(layers, column)) {
            return -1;
        }
        if (boxColumnOffset(column, layers) == 0) {
            for (int step = 1; step < 7; step++) {
                rotateColumn(column, false, layers, false);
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
        if (boxRowOffset(row, layers) == 0) {
            for (int step = 1; step < 7; step++) {
                rotateRow(row, false, layers, false);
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
                rotateRow(row, true, layers, false);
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
                rotateRow(row, false, layers, false);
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
                rotateColumn(column, true, layers, false);
                if (activePathCount > 0) {
                    if (nextSetBitFrom(activeMasks[0] & columnMask << column, 0) % 6 == column) {
                        cursorIndex = savedGoalCell;
                        return step + 256;
                    }
                    otherDirection = false;
                }
            }
        }
        if (!otherDirection) {
            for (int step = 1; step < steps + 1; step++) {
                rotateColumn(column, false, layers, false);
                if (activePathCount > 0 && nextSetBitFrom(activeMasks[0] & columnMask << column, 0) % 6 == column) {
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
        if (!Game.demo && Game.mode != 4 && Game.state != 3 && blockersEnabled && maxBlockers != 0 && ringCells == 0L) {
            int blockers = countBlockers(layers);
            if (blockers >= maxBlockers) {
                return false;
            }
            if (Game.blockerChance > maxBlockerChance) {
                Game.blockerChance = maxBlockerChance;
            }
            Game.blockerChance -= 3 * blockers;
            if (nextRandom(100) <= Game.blockerChance) {
                int cell;
                for (cell = nextRandom(36); testBits(1L << cell, boxLayer, layers) || testBits(1L << cell, blockerLayer, layers); cell = nextRandom(36)) {}
                if (firstRingSize == -1) {
                    firstRingSize = screenWidth;
                } else {
                    if (secondRingSize != -1) {
                        return false;
                    }
                    secondRingSize = screenWidth;
                }
                Game.events[Game.eventCount] = 301;
                Game.eventCount++;
                setBits(1L << cell, blockerLayer, layers);
                ringCells |= 1L << cell;
                return true;
            }
            return false;
        }
        return false;
    }

    private static int countBlockers(long[] layers) {
        return bitCount((int) layers[blockerLayer]) + bitCount((int) (layers[blockerLayer] >> 32));
    }

    private static void applyVariant(long cells, int variant) {
        for (int layer = firstVariantLayer; layer < variantLayerEnd; layer++) {
            clearBits(cells, layer, occupancy);
        }
        setBits(cells, variant, occupancy);
    }

    static void applyDecor(long cells, int decor) {
        if (cells == -1L) {
            return;
        }
        if (decor == -1) {
            decor = nextRandom(4) + nudgeWestLayer;
        }
        clearBits(cells, boxMask, occupancy);
        clearBits(cells, nudgeWestLayer, occupancy);
        clearBits(cells, nudgeEastLayer, occupancy);
        clearBits(cells, nudgeNorthLayer, occupancy);
        clearBits(cells, nudgeSouthLayer, occupancy);
        clearBits(cells, noNudgeLayer, occupancy);
        setBits(cells, decor, occupancy);
    }

    static void applyDecorTo(long cells, int decor, long[] layers) {
        layers[boxMask] &= ~cells;
        layers[nudgeWestLayer] &= ~cells;
        layers[nudgeEastLayer] &= ~cells;
        layers[nudgeNorthLayer] &= ~cells;
        layers[nudgeSouthLayer] &= ~cells;
        layers[noNudgeLayer] &= ~cells;
        layers[decor] |= cells;
    }

    static boolean columnBlocked(long[] layers, int column) {
        int offset = boxColumnOffset(column, layers);
        int blocked = readColumnBits(column, blockerLayer, layers) > 0L ? 1 : 0;
        int linkedBlocked = blocked == 0 && offset != 0 && readColumnBits(column + offset, blockerLayer, layers) > 0L ? 1 : 0;
        if (blocked == 0 && linkedBlocked == 0) {
            return false;
        }
        return true;
    }

    static boolean rowBlocked(long[] layers, int row) {
        int offset = boxRowOffset(row, layers);
        int blocked = (layers[blockerLayer] & 63L << row * 6) > 0L ? 1 : 0;
        int linkedBlocked = blocked == 0 && offset != 0 && (layers[blockerLayer] & 63L << (row + offset) * 6) > 0L ? 1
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
                if (blockAge[other] != -1 && other != index) {
                    int otherX = blockX[other];
                    int otherY = blockY[other] - blockAge[other];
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
                        blockAge[index] = -1;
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
            if (blockAge[index] == -1) {
                blockX[index] = x;
                blockY[index] = y;
                blockW[index] = width;
                blockH[index] = height;
                blockValue[index] = value;
                blockPlaced[index] = false;
                blockAge[index] = 0;
                return;
            }
        }
    }

/*
 * GameScreen is a canvas that keeps the game's shared state in static fields and runs the
 * per-frame logic for a 6x6 board of 26-pixel cells, where cell index = row * 6 + col and bit i of
 * each occupancy mask stands for cell i. scoreGroups scores the active paths, queues codes
 * into Game.events and spawns floating blocks through addPopup, while reshuffleBoard and
 * advanceRowShift reset and shift the board masks. insertBallRow appends groups of moving entries
 * to the packed cellData array through layoutGroups, stepBallStates moves every live entry each
 * frame, and removeFinishedGroup drops the first group once all its entries are finished. dropCount
 * must stay equal to the number of laid-out groups, because the stepping and clearing walks stop
 * after that many. tickStateMachine advances the timing for layoutMode and returns whether the
 * frame is free.
 */
    /**
     * If animating is set, it only clears the 30 block slots and returns; otherwise it scores each
     * of the activePathCount paths, adds its value, pop and combo blocks at the path's midpoint,
     * and queues message codes for multi-path and combo results.
     */
    static void scoreGroups()
    {
        if ( animating )
        {
            for ( int slot = 0; slot < blockX.length; slot++ )
            {
                blockX[ slot ] = -1;
                blockPlaced[ slot ] = false;
            }
            return;
        }

        if ( activePathCount <= 0 )
            return;


        // Three paths set threePathFlag and four set fourPathFlag; this method never clears either
        // flag.
        if ( activePathCount == 3 )
        {
            threePathFlag = true;
        }
        else if ( activePathCount == 4 )
        {
            fourPathFlag = true;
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

            // Touching any cell of occupancy[boxLayer] costs 3 points, counts a combo and a step,
            // and zeroes Game.blockerChance.
            if ( ( occupancy[ boxLayer ] & activeMasks[ ball ] ) != 0L )
            {
                Game.pieceMatches++;
                points -= 3;
                Game.pieceMatchesTotal++;
                Game.blockerChance = 0;
            }

            if ( ( occupancy[ bombLayer ] & activeMasks[ ball ] ) != 0L )
            {
                // The bonus grows by the number of path cells that also lie in
                // occupancy[bombLayer], and code 303 is queued once for the path.
                Game.targetHits += countBits( occupancy[ bombLayer ] & activeMasks[ ball ] );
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

            addPopup( midX - ( popupGlyphWidth * multiplier ) / 2, midY, popupGlyphWidth * multiplier, popupGlyphHeight, ballValues[ ball ] );

            // A hit adds a 250 block 3 ball widths wide and a pop block valued -1000, both centred
            // on the path midpoint, and zeroes the divisor.
            if ( hitFlag != 0 )
            {
                Game.blockerChance = 0;
                int labelX = midX;
                int labelY = midY;

                int labelWidth = popupGlyphWidth * 3;
                addPopup( labelX - labelWidth / 2, labelY, labelWidth, popupGlyphHeight, 250 );
                addPopup( labelX - popWidth / 2, labelY, popWidth, popHeight, -1000 );
            }

            // Combo levels above 1 add a block valued at minus the level and divide
            // Game.blockerChance by 2 to the level minus one, so level 3 divides it by 4.
            if ( comboLevel > 1 )
            {
                int comboWidth = popupGlyphWidth * 2;
                addPopup( midX - comboWidth / 2, midY, comboWidth, popupGlyphHeight, comboLevel * -1 );
                Game.blockerChance /= 1 << ( comboLevel - 1 );
            }
        }

        // Several paths on combo level 1 queue code 302 and get one shared label; each anchor here
        // starts from the cell's top-left corner and is shifted by half the signed start-minus-end
        // difference toward the end cell.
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

                int midX = startX - diffX / 2;
                int midY = startY - diffY / 2;

                pathMidX[ ball ] = midX;
                pathMidY[ ball ] = midY;
            }

            // The label sits halfway between the first and last anchor: anchors at x 20 and 80 put
            // it at x 50.
            int groupX = pathMidX[ 0 ] + ( pathMidX[ activePathCount - 1 ] - pathMidX[ 0 ] ) / 2;
            int groupY = pathMidY[ 0 ] + ( pathMidY[ activePathCount - 1 ] - pathMidY[ 0 ] ) / 2;

            // A 250 block and a bonus block valued -2000 are centred on the shared point.
            addPopup( groupX - ( popupGlyphWidth * 3 ) / 2, groupY, popupGlyphWidth * 3, popupGlyphHeight, 250 );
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
     * Sets all 30 blockAge slots to -1; the loop bound comes from blockX, which has the same
     * length.
     */
    static void clearPopups()
    {
        for ( int slot = 0; slot < blockX.length; slot++ )
        {
            blockAge[ slot ] = -1;
        }
    }

    /**
     * Ends the round: animating makes the next scoreGroups only clear its blocks, and code
     * 400 is queued. nextBoard is zeroed before search runs so search starts from an empty set. Then
     * the phase changes and the shift state, cursor, three occupancy masks and stage index are
     * reset.
     */
    static void reshuffleBoard()
    {
        roundOver = true;
        animating = true;
        Game.events[ Game.eventCount ] = 400;
        Game.eventCount++;

        for ( int i = 0; i < nextBoard.length; i++ )
        {
            nextBoard[ i ] = 0L;
        }

        fillBoard( nextBoard, -1L, false );
        Game.setPhase( 1, true );
        slideColumn = 0;
        boardFull = false;
        rowStep = 0;
        occupancy[ boxLayer ] = 0L;
        cursorIndex = -1;
        occupancy[ blockerLayer ] = 0L;
        occupancy[ bombLayer ] = 0L;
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
                int cellColor = findColor( bit = 1L << ( nextRow = row + frameCounter % ROW_HEIGHT ) * ROW_WIDTH + col, nextBoard );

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
                setExclusive( occupancy, cellColor, 1L << newIndex );
                burstColor[ newIndex ] = cellColor;
                glowColor[ newIndex ] = cellColor;
                glowFrame[ newIndex ] = -1;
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
    static void insertBallRow(int count, int entryType)
    {
        boolean found = false;
        int pos = 0;
        // total is the number of entries in the first count groups.
        int total = 0;
        int group = 1;
        short size = cellData[ 0 ] ;
        int fitCount = 0;
        for( int n = 0; n < count; n++ )
            total += groupSizes[ n ] ;

        // Walks the chain by group size: with dropCount 1 and cellData[0] = 2, the next start is 0
        // + 2 * 8 + 1 = 17, and pos ends at 17 whether or not a group already starts there,
        // because group 2 is past dropCount.
        while( !found && size > 0 && pos + size * 8 < cellData.length )
        {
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
            layoutGroups(pos, count, entryType);
            return;
        }
        int needed = 0;
        // fitCount counts leading groups while the running need, each group's 8 runs plus its
        // index plus one, stays at or below the space left after pos.
        for( int n = 0; n < count && ( needed += groupSizes[ n ] * 8 + n + 1 ) <= cellData.length - pos; n++ )
            fitCount++;
        if( fitCount > 0 )
        {
            dropCount += fitCount;
            layoutGroups(pos, fitCount, entryType);
            return;
        }
    }

    // Each group in cellData is its size n followed by eight runs of n values:
    // state, x, y, a per-type value, counter, two motion values and the type.
    private static void layoutGroups(int start, int count, int mode)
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
                int row = groupOrigins[group] / ROW_WIDTH;
                int col = groupOrigins[group] % ROW_WIDTH;
                cx = boardX + col * CELL_SIZE;
                cy = boardY + row * CELL_SIZE;
                if(groupOrigins[group] != cursorIndex)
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
                cy = groupOrigins[group] % 1000;
                // For example, 120045 gives cy 45 and cx 120.
                cx = ( groupOrigins[group] - cy ) / 1000;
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
            cellData[offset] = (short)groupSizes[group];
            int index;
            // The bound adds group extra steps that match no branch, and offset = index - group
            // undoes them: for group 1 of size 3 starting at 17, index stops at 43 and the next
            // group starts at 42 = 17 + 25.
            for(index = offset + 1; index < offset + groupSizes[group] * 8 + group + 1; index++)
                if(index < offset + groupSizes[group] * 1 + 1)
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
                if(index < offset + groupSizes[group] * 2 + 1)
                    cellData[index] = (short)cx;
                else
                if(index < offset + groupSizes[group] * 3 + 1)
                    cellData[index] = (short)cy;
                else
                if(index < offset + groupSizes[group] * 4 + 1)
                {
                    // Run 4 holds a value per mode; for mode 5 the 7 becomes the lifetime in
                    // frames checked by type-5 stepping.
                    if(mode == 1)
                        cellData[index] = (short)variantOf(1L << groupOrigins[group]);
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
                if(index < offset + groupSizes[group] * 5 + 1)
                {
                    if(mode == 1)
                        cellData[index] = 1;
                    else
                        cellData[index] = 0;
                } else
                if(index < offset + groupSizes[group] * 6 + 1)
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
                if(index < offset + groupSizes[group] * 7 + 1)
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
                if(index < offset + groupSizes[group] * 8 + 1)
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
                                    // distance 10000, the divisor 100 * -100 / 10 = -1000, so shiftX
                                    // is -10, toward x 15.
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
                            // outside mode 4 sets Game.levelComplete unless Game.demo, and clamps the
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
    private static void removeFinishedGroup(boolean flag)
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
     * where boxColumnOffset or boxRowOffset returns nonzero; with cursorIndex -1 that gives column -1 and
     * row 0 under Java's truncating division.
     */
    static void setCursor(int row, int col)
    {
        rowTarget = row;
        colTarget = col;
        if(boxColumnOffset( colTarget, occupancy) != 0)
            colTarget = cursorIndex % ROW_WIDTH ;
        if(boxRowOffset(rowTarget, occupancy) != 0)
            rowTarget = cursorIndex / ROW_WIDTH ;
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
            dotPose[k] = (short)nextRandom(5);
            dropDistances[k] = 1;
        }

        clearSoftKeys();

    }

    /**
     * Returns true only when bit 0 of activeMask is clear and layoutMode is not 4, 8, 9, 10 or 11;
     * modes 4 and 9 also advance counter.
     */
    static boolean tickStateMachine()
    {
        boolean frameFree = true;
        animTick++;
        if((activeMask & 1) != 0)
            frameFree = false;
        switch( layoutMode )
        {
        default:
            break;

        case 4:
        case 9:
            counter++;
            frameFree = false;
            break;

        case 8:
        case 10:
            frameFree = false;
            break;

        // Mode 11 first counts a negative lineScrollY up to 0, then scrolls one pixel per tick and
        // one line per fontHeight(5) pixels while firstVisibleLine is less than lineTotal minus visibleLineCount, then
        // runs on to listHeight and finally shows screen 4 and resets the state. With a line
        // height of 12 and an offset of 11, the next tick reaches 12, wraps to 0 and scrolls one
        // line.
        case 11:
            int lineHeight = fontHeight(5);
            if(lineScrollY < 0)
            {
                lineScrollY++;
                frameFree = false;
                counter++;
            } else
            if(firstVisibleLine < lineTotal - visibleLineCount )
            {
                lineScrollY++;
                if(lineScrollY >= lineHeight)
                {
                    lineScrollY -= lineHeight;
                    scrollBy(1);
                }
                frameFree = false;
                counter++;
            } else
            if(lineScrollY < listHeight )
            {
                lineScrollY++;
                frameFree = false;
                counter++;
            } else
            {
                openMenu(4);
                boardVisible = false;
                setState(0);
                frameFree = false;
                counter++;
            }
            break;
        }
        return frameFree;
    }

    static final String CHAR_SET = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx" ;
    static final int ROW_WIDTH = 6;
    static final int ROW_HEIGHT = 6;
    /**
     * Half of CELL_SIZE is 13, which is why cell centres above are boardX + 13 + col * 26.
     */
    static final int CELL_SIZE = 26 ;

    static boolean handleKeys() {
        int key = Game.keysPressed;

        // Back key
        if ((Game.keysPressed & 8388608) != 0 && isSoftKeyShowing(1, 1)) {
            if (layoutMode != 8 && layoutMode != 10 && layoutMode != 11 && layoutMode != 12) {
                if ((activeMask & 1) != 0 && phase == 2) {
                    openMenu(1);
                } else if (layoutMode != 4 && layoutMode != 9) {
                    openMenu(0);
                } else {
                    counter = 0;
                    for (int z = 0; z < 20; z++)
                        dropDistances[z] = 1;
                    openMenu(0);
                }
            } else {
                openMenu(4);
            }
            boardVisible = false;
            setState(0);
            return false;
        }

        if ((inputFlags & 1) != 0) {
            // Toggle the highlighted item
            if ((key & 65536) != 0) {
                if (highlightIndex < 0)
                    highlightIndex = cursor;
                else
                    highlightIndex = -1;
                selectMenuItem();
                return false;
            }

            // Scroll down
            if ((key & 32768) != 0) {
                cursor = (cursor + 1) % itemCount;
                if (phase != 5 && phase != 7 && phase != 6 && phase != 2) {
                    textWidth = wrapLines(menuItems[cursor + itemCount], 0, menuItems[cursor + itemCount].length(), 110, 70, 5, true);
                }
                return false;
            }

            // Scroll up
            if ((key & 16384) != 0) {
                cursor = (cursor + itemCount - 1) % itemCount;
                if (phase != 5 && phase != 7 && phase != 6 && phase != 2) {
                    textWidth = wrapLines(menuItems[cursor + itemCount], 0, menuItems[cursor + itemCount].length(), 110, 70, 5, true);
                }
                return false;
            }

            // Left/Right toggle values
            if ((key & 12288) != 0) {
                int offset = "\0\1\2\3\4".length() <= 1 ? 1 : 0;
                int index = cursor;
                if (offset != 0 && cursor >= 1)
                    index++;

                if (phase == 3) {
                    if (index == 0) {
                        setSoundOnOff(!isSoundPlaying());
                        menuMusicOn = isSoundPlaying();
                        if (!menuMusicOn)
                            sound(7, 1);
                        else
                            soundCommand(7, 0, 1);
                    } else if (offset == 0 && index == 1) {
                        if ((key & 4096) != 0)
                            Game.language = (5 + Game.language - 1) % 5;
                        else
                            Game.language = (Game.language + 1) % 5;

                        Game.applyLanguage();
                        openMenu(3);
                        cursor = 1;
                        textWidth = wrapLines(menuItems[cursor + itemCount], 0, menuItems[cursor + itemCount].length(), 110, 70, 5, true);
                    } else if (index == 2) {
                        Game.optionA = Game.optionA == 1 ? 0 : 1;
                    } else if (index == 3) {
                        Game.optionB = !Game.optionB;
                    }
                }
                return false;
            }

            // Confirm
            if ((key & 4194304) != 0)
                return true;

            return false;

        } else if (layoutMode == 5) {
            if ((key & 8388608) != 0) {
                setSoundOnOff(false);
                clearSoftKeys();
                openMenu(0);
                setState(0);
                return false;
            }
            if ((key & 4194304) != 0) {
                setSoundOnOff(true);
                clearSoftKeys();
                openMenu(0);
                setState(0);
                return false;
            }
        } else if (layoutMode != 4) {
            if (layoutMode == 8) {
                if ((key & 16384) != 0) {
                    scrollBy(-1);
                    return false;
                }
                if ((key & 32768) != 0) {
                    scrollBy(1);
                    return false;
                }
            } else if (layoutMode == 13) {
                if ((key & 32768) != 0) {
                    nameLetterCode = ((nameLetterCode - 1) + 59) % 59;
                } else if ((key & 16384) != 0) {
                    nameLetterCode = (nameLetterCode + 1) % 59;
                } else if ((key & 4096) != 0) {
                    nameLetterIndex = ((nameLetterIndex - 1) + 3) % 3;
                    nameLetterCode = Game.names[nameLetterIndex] - 32;
                } else if ((key & 8192) != 0) {
                    nameLetterIndex = (nameLetterIndex + 1) % 3;
                    nameLetterCode = Game.names[nameLetterIndex] - 32;
                } else if ((key & 65536) != 0) {
                    nameLetterIndex = (nameLetterIndex + 1) % 3;
                    nameLetterCode = Game.names[nameLetterIndex] - 32;
                } else if ((key & 4194304) != 0) {
                    clearSoftKeys();
                    Game.sortScores();
                    Game.save();
                    clearScreenFlag(1);
                    setState(9);
                    showSoftKey(1);
                    return false;
                }
                Game.names[nameLetterIndex] = (char) (32 + nameLetterCode);
            }
            return true;
        } else {
            nextHover = false;
            prevHover = false;
            if ((key & 65536) != 0)
                return false;

            if ((key & 8192) != 0) {
                // Scroll right
                if (++charIndex == "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length())
                    charIndex = 0;
                nextHover = true;
                hintWidth = layoutText("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(charOrder[charIndex]), screenWidth - 2, (screenHeight - 14 - fontHeight(3)) - 95, 3, false);
                return false;
            }

            if ((key & 4096) != 0) {
                // Scroll left
                if (--charIndex == -1)
                    charIndex = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - 1;
                prevHover = true;
                hintWidth = layoutText("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(charOrder[charIndex]), screenWidth - 2, (screenHeight - 14 - fontHeight(3)) - 95, 3, false);
                return false;
            }
        }
        return true;
    }

    private static boolean isRepeatKeyHeld(int mask, int interval) {
        if (Game.frame % interval == interval - 1 && (heldKeys & mask) != 0)
            return true;
        return false;
    }

    static void setState(int mode) {
        animTick = 0;
        layoutMode = mode;
        Game.menuOpen = true;
        if (layoutMode == 5) {
            layoutText(28, screenWidth - 4, centerY, 3, false);
            clearSoftKeys();
            showSoftKey(8);
            showSoftKey(9);
        } else if (layoutMode == 8) {
            layoutText(161, screenWidth - 4, (screenHeight - 6 - fontHeight(3)) - getSoftKeyAreaHeight(), 5, true);
            scrollBarColor = 15921664;
        } else if (layoutMode == 10) {
            layoutText(99, screenWidth - 4, (screenHeight - getSoftKeyAreaHeight() - 8 - fontHeight(3)) - 95, 5, false);
        } else if (layoutMode == 11) {
            int y = (screenHeight - getSoftKeyAreaHeight() - 6) - 47;
            layoutText(159, screenWidth - 4, y, 5, false);
            lineScrollY = -y;
        } else if (layoutMode == 13) {
            nameLetterCode = 'A' - 32;
            for (int i = 0; i < 3; i++)
                Game.names[i] = 'A';
            clearSoftKeys();
            showSoftKey(11);
        } else if (layoutMode == 4) {
            buildCharOrder();
            hintWidth = layoutText("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(charOrder[charIndex]), screenWidth - 2, (screenHeight - 14 - fontHeight(3)) - 95, 3, false);
        } else if (layoutMode == 9) {
            showSoftKey(1);
        } else {
            Game.menuOpen = false;
        }
    }

    private static boolean isInteractive() {
        return (activeMask & 1) != 0 ||
                layoutMode == 11 || layoutMode == 4 ||
                layoutMode == 9 || layoutMode == 8 ||
                layoutMode == 10;
    }

    private static void paintCursor(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (Game.state == 3 || Game.state == 10)
            return;

        long bit = bitAt(hintCol, hintRow);
        boolean selected = testBits(bit, boxLayer, occupancy);
        int cursorWidth = selected ? getImageWidth(109) << 1 : getImageWidth(138);
        int cursorHalf = cursorWidth >> 1;

        int curCellX = selected ? cursorIndex % 6 * 26 + 26 : hintCol * 26 + 13;
        int curCellY = selected ? cursorIndex / 6 * 26 + 26 : hintRow * 26 + 13;
        int prevCellX = selected ? hintEndCol * 26 + 26 : hintEndCol * 26 + 13;
        int prevCellY = selected ? hintEndRow * 26 + 26 : hintEndRow * 26 + 13;

        int curX = boardX + curCellX;
        int curY = boardY + curCellY;
        int prevX = boardX + prevCellX;
        int prevY = boardY + prevCellY;

        if (selected) {
            drawSpriteAt(g, 109, curX, curY, Graphics.BOTTOM | Graphics.RIGHT);
            drawSpriteAt(g, 110, curX, curY, Graphics.BOTTOM | Graphics.LEFT);
            drawSpriteAt(g, 108, curX, curY, Graphics.TOP | Graphics.RIGHT);
            drawSpriteAt(g, 111, curX, curY, Graphics.TOP | Graphics.LEFT);
        } else {
            drawSpriteAt(g, 138, curX, curY, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (hintRow > hintEndRow || hintRow < hintEndRow) {
            drawSpriteAt(g, 139, prevX, curY - cursorHalf + 1, Graphics.BOTTOM | Graphics.HCENTER);
            drawSpriteAt(g, 140, prevX, curY + cursorHalf, Graphics.TOP | Graphics.HCENTER);
        } else if (hintCol < hintEndCol || hintCol > hintEndCol) {
            drawSpriteAt(g, 105, curX + cursorHalf, prevY, Graphics.VCENTER | Graphics.LEFT);
            drawSpriteAt(g, 104, curX - cursorHalf + 1 - 1, prevY, Graphics.VCENTER | Graphics.RIGHT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintScreen(Graphics g) {
        if ((activeMask & 1) != 0) {
            drawMenu(g);
        } else {
            if (layoutMode == 5) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawList(g, 2, centerY, 2);
            } else if (layoutMode == 9 || layoutMode == 13) {
                paintHighScores(g);
            } else if (layoutMode == 4) {
                paintCharPicker(g);
            } else if (layoutMode == 3) {
                if (Game.state != 12 && Game.state != 11) {
                    paintCursor(g);
                }
            } else if (layoutMode == 8) {
                drawInfoScreen(g);
            } else if (layoutMode == 10) {
                drawAboutScreen(g);
            } else if (layoutMode == 11) {
                drawCreditsScreen(g);
            }
        }
    }

    private static void drawTile(Graphics g, int tileIndex, int tileX, int tileY) {
        int sheetId;

        // Select which tile sheet to use based on index
        if (tileIndex < 8)
            sheetId = 41;
        else if (tileIndex < 16)
            sheetId = 38;
        else
            sheetId = 36;

        int xOffset = 0;
        int yOffset = 0;

        // Right half of a row uses an offset
        if (tileIndex % 8 > 3)
            xOffset = getImageWidth(41) / 2;

        yOffset = tileIndex % 4 * (getImageHeight(41) / 4);

        tileX -= getImageWidth(41) / 4;
        tileY -= getImageHeight(41) / 8;

        g.setClip(tileX, tileY, getImageWidth(41) / 2, getImageHeight(41) / 4);
        drawSpriteAt(g, sheetId, tileX - xOffset, tileY - yOffset, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void buildCharOrder() {
        int pos = 0;
        for (int i = 0; i < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); i++) {
            if (achieved[i])
                charOrder[pos++] = i;
        }
        for (int i = 0; i < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); i++) {
            if (!achieved[i])
                charOrder[pos++] = i;
        }
    }

    private static void paintCharPicker(Graphics g) {
        int idx = charOrder[charIndex];

        int tileWidth = getImageWidth(41) / 2;
        int tileHeight = getImageHeight(41) / 4;

        paintBackground(g);

        if (achieved[idx]) {
            drawTile(g, idx, centerX, 85);
            for (int j = 0; j < 16; j += 4) {
                if (particles[j + 2] < 0) {
                    // Respawn the particle at a random position
                    particles[j + 2] = 10 * (nextRandom(2) + 1);
                    particles[j + 0] = nextRandom(tileWidth) - (tileWidth >> 1);
                    particles[j + 1] = nextRandom(tileHeight);
                    particles[j + 3] = 0;
                } else {
                    particles[j + 3] = particles[j + 2] / 3;
                    paintCellMark(g, centerX + particles[j + 0], 40 + particles[j + 1], particles[j + 3]);
                    particles[j + 2]--;
                }
            }
        } else {
            drawSpriteAt(g, 113, centerX, 40, Graphics.TOP | Graphics.HCENTER);
        }

        drawRowSprites(g, 1, 9);

        g.setClip(0, 0, screenWidth, screenHeight);

        // Navigation arrows
        int arrowY = 40 + getImageHeight(113) / 2 - getImageHeight(164) / 2;
        if (nextHover) {
            drawSpriteAt(g, 165, centerX + screenWidth / 4, arrowY, Graphics.TOP | Graphics.LEFT);
        } else {
            drawSpriteAt(g, 89, centerX + screenWidth / 4, arrowY, Graphics.TOP | Graphics.LEFT);
        }
        if (prevHover) {
            drawSpriteAt(g, 164, centerX - screenWidth / 4, arrowY, Graphics.TOP | Graphics.RIGHT);
        } else {
            drawSpriteAt(g, 88, centerX - screenWidth / 4, arrowY, Graphics.TOP | Graphics.RIGHT);
        }

        drawSpriteAt(g, 157, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawSpriteAt(g, 158, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

        int lettersY = screenHeight / 16;
        drawLabel(g, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(idx), centerX, lettersY, 3, 2);

        lettersY += 90;

        drawList(g, centerX - (hintWidth >> 1), lettersY, 2);

        int unlockedCount = Game.countUnlocked();
        int w1 = stringWidth(labels[100], 5);
        int w2;
        if (unlockedCount > 9) {
            w2 = fontCharWidth((char) ('0' + unlockedCount / 10), 5) + fontCharWidth((char) ('0' + unlockedCount % 10), 5);
        } else {
            w2 = fontCharWidth((char) ('0' + unlockedCount), 5);
        }

        int x1 = centerX - (w1 + w2 >> 1);

        int x2 = (x1 + w1) + fontCharWidth(' ', 5);

        lettersY += screenHeight / 6;
        drawLabel(g, 100, x1, lettersY, 5, 1);
        drawNumber(g, unlockedCount, x2, lettersY, 5);

        w1 = stringWidth(labels[101], 5);
        int remaining = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - unlockedCount;
        if (remaining > 9) {
            w2 = fontCharWidth((char) ('0' + remaining / 10), 5) + fontCharWidth((char) ('0' + remaining % 10), 5);
        } else {
            w2 = fontCharWidth((char) ('0' + remaining), 5);
        }

        x1 = centerX - (w1 + w2 >> 1);
        x2 = (x1 + w1) + fontCharWidth(' ', 5);

        lettersY += fontHeight(5);
        drawLabel(g, 101, x1, lettersY, 5, 1);
        drawNumber(g, remaining, x2, lettersY, 5);
    }

    private static void paintBackground(Graphics g) {
        for (int y = 0; y < screenHeight; y += getImageHeight(102))
            drawSpriteAt(g, 102, 0, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void paintHeader(Graphics g) {
        if (Game.unlockShown >= 0) {
            paintFrame(g, false);

            drawLabel(g, 22, centerX, 45, 5, 2);
            drawTile(g, Game.unlockShown, centerX, 98);
            drawLabel(g, 23, centerX, 48 + fontHeight(5), 5, 2);
            drawLabel(g, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(Game.unlockShown), centerX, 114, 5, 2);
        }
    }

    private static void paintFrame(Graphics g, boolean showLabels) {
        // Background image
        clearPopups();
        g.setClip(27, 39, 122, 120);
        paintBackground(g);

        g.setClip(0, 0, screenWidth, 150);
        drawGlyphs(g, "");

        g.setClip(0, 0, screenWidth, screenHeight);
        drawGlyphs(g, "");
        g.setClip(0, 0, screenWidth, screenHeight);

        if (showLabels) {
            drawLabel(g, 152, centerX, 45, 5, 2);
            drawList(g, 44, 57, 2);
        }
    }

    private static void paintPanel(Graphics g) {
        int boardCenterY = boardY + halfBoardSize;

        int fontHalf = fontHeight(3) >> 1;
        int topY = (boardY + halfBoardSize) - fontHalf;

        // State 0: waiting
        if (Game.phase == 0)
            return;

        // State 1: panels slide shut
        if (Game.phase == 1) {
            int panelsClosed = 0;
            int offset = phaseFrame * 4;

            g.setColor(254);

            if (177 - offset > 20 + offset) {
                // Panels still apart
                g.fillRect(9, 20, 158, offset);
                g.fillRect(9, 177 - offset, 158, offset);

                g.setClip(boardX, boardY, boardSize, boardSize);
                drawSpriteAt(g, 129, centerX, 177 - offset, Graphics.TOP | Graphics.RIGHT);
                drawSpriteAt(g, 129, centerX, 177 - offset, Graphics.TOP | Graphics.LEFT);
                drawSpriteAt(g, 130, centerX, 20 + offset, Graphics.BOTTOM | Graphics.RIGHT);
                drawSpriteAt(g, 130, centerX, 20 + offset, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // Panels fully closed, draw solid background
                g.fillRect(9, 20, 158, 158);

                drawSpriteAt(g, 129, centerX, boardCenterY, Graphics.TOP | Graphics.RIGHT);
                drawSpriteAt(g, 129, centerX, boardCenterY, Graphics.TOP | Graphics.LEFT);
                drawSpriteAt(g, 130, centerX, boardCenterY, Graphics.BOTTOM | Graphics.RIGHT);
                drawSpriteAt(g, 130, centerX, boardCenterY, Graphics.BOTTOM | Graphics.LEFT);

                panelsClosed = 1;
            }
            g.setClip(0, 0, screenWidth, screenHeight);

            if (!Game.quick)
                drawTitleBar(g, 11, topY);

            // Advance once the frame counter reaches the threshold
            int skipThreshold = isSoundPlaying() ? 80 : 20;
            if (!Game.quick && phaseFrame >= skipThreshold) {
                sound(0, 0);
                Game.phase = 3;
                phaseFrame = 0;
            } else if (Game.quick && panelsClosed != 0) {
                Game.phase = 4;
                phaseFrame = 0;
            }
        }
        // State 3
        else if (Game.phase == 3) {
            g.setColor(254);
            g.fillRect(9, 20, 158, 158);

            scrollPosition = phaseFrame;

            drawPanelMarker(g);

            drawSpriteAt(g, 129, centerX, boardCenterY, Graphics.TOP | Graphics.RIGHT);
            drawSpriteAt(g, 129, centerX, boardCenterY, Graphics.TOP | Graphics.LEFT);
            drawSpriteAt(g, 130, centerX, boardCenterY, Graphics.BOTTOM | Graphics.RIGHT);
            drawSpriteAt(g, 130, centerX, boardCenterY, Graphics.BOTTOM | Graphics.LEFT);

            drawTitleBar(g, 17, topY - fontHalf);

            g.setColor(0xFFFF00);
            drawNumber(g, moveTotal, centerX - (numberWidth(moveTotal, 3) >> 1), topY + fontHalf, 3);

            if (cellData[0] == -1 && phaseFrame >= 55) {
                phaseFrame = 0;
                Game.phase = 4;
            }
        }
        // State 4
        else if (Game.phase == 4) {
            g.setColor(254);
            g.fillRect(9, 20, 158, 158);
            scrollPosition -= phaseFrame;

            drawPanelMarker(g);
            drawSpriteAt(g, 129, centerX, boardCenterY, Graphics.TOP | Graphics.RIGHT);
            drawSpriteAt(g, 129, centerX, boardCenterY, Graphics.TOP | Graphics.LEFT);
            drawSpriteAt(g, 130, centerX, boardCenterY, Graphics.BOTTOM | Graphics.RIGHT);
            drawSpriteAt(g, 130, centerX, boardCenterY, Graphics.BOTTOM | Graphics.LEFT);
            drawTitleBar(g, 18, topY);

            if (phaseFrame == 20) {
                phaseFrame = 0;
                Game.phase = 5;
            }
        }
        // State 8
        else if (Game.phase == 8) {
            drawTitleBar(g, 13, topY);
        }
        // State 7: lives
        else if (Game.phase == 7) {
            if (lives > 0) {
                int countdownY = 85 + fontHeight(3) * 2 / 2;

                drawTitleBar(g, -1, 0);

                int countdownX = centerX;

                drawLabel(g, 14, countdownX, 85, 3, 2);
                drawLabel(g, 15, countdownX, countdownY, 3, 2);
                countdownX += stringWidth(labels[15], 3) >> 1;
                countdownX += fontCharWidth(' ', 3);

                drawNumber(g, lives - 1, countdownX, countdownY, 3);
            } else {
                drawTitleBar(g, 16, topY);

                if (!countdownDone) {
                    countdownDone = true;
                    sound(6, 0);
                }
            }
        }
        // State 5: panels slide open
        else if (Game.phase == 5) {
            int offset = phaseFrame * 4;

            g.setColor(254);
            g.setClip(boardX, boardY, boardSize, boardSize);
            g.fillRect(9, 20, 158, 76 - offset);
            g.fillRect(9, boardCenterY + offset, 158, 76);

            drawSpriteAt(g, 129, centerX, boardCenterY + offset, Graphics.TOP | Graphics.RIGHT);
            drawSpriteAt(g, 129, centerX, boardCenterY + offset, Graphics.TOP | Graphics.LEFT);
            drawSpriteAt(g, 130, centerX, boardCenterY - offset, Graphics.BOTTOM | Graphics.RIGHT);
            drawSpriteAt(g, 130, centerX, boardCenterY - offset, Graphics.BOTTOM | Graphics.LEFT);

            g.setClip(0, 0, screenWidth, screenHeight);

            if (phaseFrame == 28) {
                phaseFrame = 0;
                Game.setState(4);
                setState(1);
            }
        }
        // State 10
        else if (Game.phase == 10) {
            drawTitleBar(g, 12, topY);
        }
        phaseFrame++;
    }

    private static void drawPanelMarker(Graphics graphics) {
        if (Game.quick) {
            return;
        }
        int iconTop = boardY + (boardSize >> 1) - getImageHeight(163);
        int markerTop = boardY + (boardSize >> 1) - scrollPosition - 10;
        int markerX = boardX + (boardSize >> 1);
        int halfIcon = getImageHeight(163) >> 1;
        if (markerTop <= centerY - halfIcon && iconTop <= centerY - halfIcon) {
            drawFigureAt(graphics, markerX, markerTop > iconTop ? markerTop : iconTop, 6, 1, 2, false);
        }
    }

    private static void drawTitleBar(Graphics graphics, int textIndex, int textY) {
        int width = screenWidth;
        int barWidth;
        if (textIndex != -1) {
            barWidth = stringWidth(labels[textIndex], 3);
        } else {
            barWidth = 80;
        }
        int capWidth = getImageWidth(144);
        int capHeight = getImageHeight(144);
        int top = boardY + halfBoardSize - (capHeight >> 1);
        int halfCap = capWidth / 2;
        int left = centerX - barWidth / 2 - width / 20 - halfCap;
        int right = centerX + barWidth / 2 + width / 20;
        if (barWidth > screenWidth * 2 / 3) {
            left += width / 20;
            right -= width / 20;
        }
        int middleLeft = left + halfCap;
        int middleWidth = right - middleLeft + 1;
        graphics.setClip(middleLeft, top, middleWidth, capHeight);
        // tile the middle part of the bar
        for (int tileX = middleLeft; tileX < middleLeft + middleWidth; tileX += getImageWidth(9)) {
            drawSpriteAt(graphics, 9, tileX, top, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(left, top, halfCap, capHeight);
        drawSpriteAt(graphics, 144, left, top, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(right, top, halfCap, capHeight);
        drawSpriteAt(graphics, 144, right - halfCap, top, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (textIndex != -1) {
            drawLabel(graphics, textIndex, centerX, textY, 3, 2);
        }
    }

    static void openMenu(int type) {
        Game.menuOpen = true;
        highlightIndex = -1;
        if (!menuMusicOn) {
            menuMusicOn = true;
            soundCommand(7, 0, 1);
        }
        System.currentTimeMillis();
        clearSoftKeys();
        phase = type;
        String itemKeys = null;
        if (phase == 0) {
            itemKeys = "\40\35\36\37\41\42\43";
            itemHelpKeys = "FGHIJKL";
        } else if (phase == 1) {
            itemKeys = "$%&'";
            itemHelpKeys = "VWXY";
            showSoftKey(1);
        } else if (phase == 4) {
            itemKeys = "Z[\\]";
            itemHelpKeys = "QRST";
            showSoftKey(1);
        } else if (phase == 3) {
            itemKeys = "8;?BE";
            itemHelpKeys = "MNOPU";
            showSoftKey(1);
        } else if (phase != 5 && phase != 6 && phase != 7) {
            if (phase == 2) {
                itemKeys = "()";
                showSoftKey(1);
            }
        } else {
            itemKeys = "*+";
        }
        itemCount = itemKeys.length();
        // positions of entries left out of the menu, -1 for none
        int[] skipped = {-1, -1};
        if (phase == 0) {
            if (Game.mode < 1) {
                skipped[0] = 0;
                itemCount--;
            }
        } else if (phase == 3 && "\0\1\2\3\4".length() <= 1) {
            skipped[0] = 1;
            itemCount--;
        }
        int shift = 0;
        for (int item = 0; item < itemCount; item++) {
            if (skipped[1] >= 0 && item + 1 >= skipped[1]) {
                shift = 2;
            } else if (skipped[0] >= 0 && item >= skipped[0]) {
                shift = 1;
            }
            menuItems[item] = labels[itemKeys.charAt(item + shift)];
            menuItems[item + itemCount] = labels[itemHelpKeys.charAt(item + shift)];
        }
        fontHeight(3);
        inputFlags |= 1;
        cursor = 0;
        activeMask |= 1;
        if (phase != 5 && phase != 7 && phase != 6 && phase != 2) {
            textWidth = wrapLines(menuItems[cursor + itemCount], 0, menuItems[cursor + itemCount].length(), 110, 70, 5, true);
        }
    }

    private static void clearScreenFlag(int flag) {
        activeMask &= ~flag;
        inputFlags = activeMask;
    }

    private static void setScreenFlag(int flag) {
        activeMask |= flag;
    }

    private static void selectMenuItem() {
        int closeMenu = 1;
        handled: {
            switch (phase) {
                case 0:
                    if (menuItems[cursor] == labels[29]) {
                        if (Game.mode > 0 && !Game.saveSkip) {
                            Game.save();
                        }
                        openMenu(1);
                        closeMenu = 0;
                        break handled;
                    }
                    if (menuItems[cursor] == labels[34]) {
                        openMenu(4);
                        closeMenu = 0;
                        break handled;
                    }
                    if (menuItems[cursor] == labels[31]) {
                        clearSoftKeys();
                        Game.sortScores();
                        setState(9);
                        showSoftKey(1);
                        counter = 0;
                        for (int step = 0; step < 20; step++) {
                            dropDistances[step] = 1;
                        }
                        closeMenu = 1;
                        break handled;
                    }
                    if (menuItems[cursor] == labels[33]) {
                        openMenu(3);
                        closeMenu = 0;
                        break handled;
                    }
                    if (menuItems[cursor] == labels[30]) {
                        clearSoftKeys();
                        setState(4);
                        showSoftKey(1);
                        counter = 0;
                        for (int step = 0; step < 20; step++) {
                            dropDistances[step] = 1;
                        }
                        closeMenu = 1;
                        break handled;
                    }
                    if (menuItems[cursor] == labels[35]) {
                        openMenu(5);
                        closeMenu = 0;
                        break handled;
                    }
                    if (menuItems[cursor] == labels[69]) {
                        openMenu(7);
                        closeMenu = 0;
                        break handled;
                    }
                    if (menuItems[cursor] == labels[32]) {
                        resumeGame();
                        closeMenu = 1;
                        break handled;
                    }
                    closeMenu = 0;
                    break handled;
                case 1:
                    {
                        int mode;
                        if (menuItems[cursor] == labels[36]) {
                            mode = 1;
                            freshStart = true;
                        } else if (menuItems[cursor] == labels[37]) {
                            mode = 2;
                        } else if (menuItems[cursor] == labels[38]) {
                            mode = 3;
                            freshStart = true;
                        } else {
                            mode = 4;
                            freshStart = true;
                        }
                        boolean hasSave = false;
                        if (mode != 2) {
                            String recordName = "g1";
                            if (mode == 3) {
                                recordName = "g3";
                            } else if (mode == 4) {
                                recordName = "g4";
                            }
                            hasSave = recordExists(recordName);
                        }
                        if (!hasSave) {
                            if (mode != 2 && !Game.launched) {
                                Game.pendingMode = mode;
                                Game.launch(false);
                            } else {
                                Game.pendingMode = 0;
                                startGame(mode);
                            }
                            closeMenu = 1;
                            break handled;
                        }
                        Game.chosenMode = mode;
                        openMenu(2);
                        closeMenu = 0;
                        break handled;
                    }
                case 2:
                    if (menuItems[cursor] == labels[40]) {
                        Game.resetX = -1;
                        Game.mode = Game.chosenMode;
                        nextScreen = 0;
                        Game.savedState = 4;
                        Game.savedPhase = 0;
                        savedPhaseFrame = 0;
                        Game.loadSavedGame();
                        resumeGame();
                        closeMenu = 1;
                        break handled;
                    }
                    openMenu(6);
                    closeMenu = 0;
                    break handled;
                case 3:
                    if (menuItems[cursor] == labels[69]) {
                        openMenu(7);
                    }
                    closeMenu = 0;
                    break handled;
                case 4:
                    if (menuItems[cursor] == labels[91]) {
                        closeMenu = 1;
                        setState(8);
                        break handled;
                    }
                    if (menuItems[cursor] == labels[93]) {
                        closeMenu = 1;
                        setState(10);
                        break handled;
                    }
                    if (menuItems[cursor] == labels[90]) {
                        if (Game.mode > 0) {
                            Game.save();
                        }
                        if (Game.chosenMode == 0 || Game.mode == 0) {
                            Game.restartPending = true;
                        }
                        Game.exitPending = true;
                        Game.launch(false);
                        closeMenu = 1;
                        break handled;
                    }
                    setState(11);
                    closeMenu = 1;
                    break handled;
                case 5:
                    if (menuItems[cursor] == labels[42]) {
                        Game.instance.destroyApp(true);
                        return;
                    }
                    if (menuItems[cursor] == labels[43]) {
                        openMenu(0);
                        closeMenu = 0;
                    }
                    break;
                case 6:
                    if (menuItems[cursor] == labels[42]) {
                        if (Game.chosenMode != 2 && !Game.launched) {
                            Game.pendingMode = Game.chosenMode;
                            Game.launch(false);
                        } else {
                            startGame(Game.chosenMode);
                        }
                        closeMenu = 1;
                        break handled;
                    }
                    if (menuItems[cursor] == labels[43]) {
                        openMenu(2);
                        closeMenu = 0;
                    }
                    break handled;
                case 7:
                    break;
                default:
                    break handled;
            }
            if (menuItems[cursor] == labels[42]) {
                Game.tip1 = true;
                Game.tip2 = true;
                Game.tip3 = true;
                Game.tip4 = true;
                Game.tip5 = true;
                Game.tip6 = true;
                Game.progress = 0;
                Game.resetX = -1;
                Game.resetY = -1;
                Game.resetX = -1;
                Game.launched = false;
                initBoard();
                solvedPuzzles0 = solvedPuzzles25 = solvedPuzzles50 = solvedPuzzles75 = 0;
                Game.saveSettings();
                openMenu(3);
                closeMenu = 0;
            } else if (menuItems[cursor] == labels[43]) {
                openMenu(3);
                closeMenu = 0;
            }
        }
        if (closeMenu != 0) {
            clearScreenFlag(1);
        }
    }

    private static void resumeGame() {
        Game.menuOpen = false;
        clearPopups();
        if (Game.mode != 2) {
            menuMusicOn = false;
            sound(7, 1);
        } else if (!menuMusicOn) {
            menuMusicOn = true;
            soundCommand(7, 0, 1);
        }
        if (Game.mode >= 1) {
            setState(nextScreen);
            Game.setState(Game.savedState);
            Game.phase = Game.savedPhase;
            phaseFrame = savedPhaseFrame;
            if (Game.state <= 1) {
                Game.setState(4);
            }
            if (Game.state == 12) {
                Game.resetY = -1;
                Game.state = Game.previousState;
                Game.resume();
            }
            clearSoftKeys();
            showSoftKey(0);
            if (Game.mode == 2) {
                if (isLevelDone(Game.level, Game.stage)) {
                    if (Game.state != 3) {
                        layoutText(174, 152, fontHeight(5) * 2, 5, false);
                    } else {
                        layoutText(172, 152, fontHeight(5) * 2, 5, false);
                    }
                }
                Game.clock = false;
                showSoftKey(7);
            } else {
                if (dropCount <= 0 && !findHint(occupancy)) {
                    Game.setState(10);
                }
                showSoftKey(2);
            }
            boardVisible = true;
        }
    }

    static void startGame(int mode) {
        Game.levelComplete = false;
        Game.saveSkip = false;
        Game.selecting = false;
        firstMatchMade = false;
        Game.mode = mode;
        initStage(mode);
        clearSoftKeys();
        showSoftKey(0);
        if (mode == 2) {
            if (Game.tip5) {
                Game.showTip(6);
            }
            showSoftKey(3);
        } else {
            showSoftKey(2);
            if (menuMusicOn) {
                menuMusicOn = false;
                sound(7, 1);
            }
        }
        Game.menuOpen = false;
        boardVisible = true;
        setState(1);
    }

    private static void drawMenu(Graphics graphics) {
        int showHint = 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        counter++;
        drawRowSprites(graphics, 10, 20);
        graphics.fillRect(24, 24, 128, 153);
        drawGlyphs(graphics, "");
        drawSpriteAt(graphics, 156, (screenWidth - getImageWidth(156)) / 2, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int lineHeight = fontHeight(3);
        int textX = centerX;
        int titleHeight;
        int textY = titleHeight = getImageHeight(156);
        if (phase == 3) {
            drawOptionsMenu(graphics);
        } else {
            textY -= 3;
            if (phase == 5) {
                drawLabel(graphics, 24, textX, textY, 3, 2);
                textY += 2 * lineHeight;
                showHint = 0;
                int figureY = centerY + (centerY >> 2);
                drawFigureAt(graphics, centerX + 35, figureY, 7, 2, 0, true);
                drawFigureAt(graphics, centerX, figureY, 6, 0, 0, true);
                drawFigureAt(graphics, centerX - 35, figureY, 4, 1, 0, true);
            }
            if (phase == 7) {
                layoutText(26, 96, 76, 3, false);
                drawList(graphics, textX - 48, titleHeight + 2, 2);
                textY += 4 * lineHeight;
                showHint = 0;
            }
            if (phase == 6) {
                layoutText(25, 96, 76, 3, false);
                drawList(graphics, textX - 48, titleHeight + 2, 2);
                textY += 4 * lineHeight;
                showHint = 0;
            } else if (phase == 2) {
                textY += 2 * lineHeight;
                showHint = 0;
            }
            for (int item = 0; item < itemCount; item++) {
                if (item == cursor) {
                    int cursorSize = getImageWidth(62);
                    int cursorY = textY + (lineHeight - cursorSize) / 2;
                    int itemWidth = stringWidth(menuItems[item], 3);
                    int leftX = textX - itemWidth / 2 - cursorSize - cursorSize / 2;
                    graphics.setClip(leftX, cursorY, cursorSize, cursorSize);
                    int frame;
                    int frameOffset;
                    // animation runs forward, then back
                    if ((frame = 2 + animTick / 3 % 5) < 5) {
                        frameOffset = frame * cursorSize;
                    } else {
                        frameOffset = (10 - frame - 1) * cursorSize;
                    }
                    drawSpriteAt(graphics, "?@A>BCDE?".charAt(2), leftX, cursorY - frameOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int rightX = leftX + (itemWidth + 2 * cursorSize);
                    graphics.setClip(rightX, cursorY, cursorSize, cursorSize);
                    drawSpriteAt(graphics, "?@A>BCDE?".charAt(2), rightX, cursorY - frameOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                drawAligned(graphics, menuItems[item], 0, menuItems[item].length(), textX, textY, 3, 2);
                textY += lineHeight;
            }
            if (showHint != 0) {
                if (phase != 1 && phase != 4) {
                    drawList(graphics, centerX - (textWidth >> 1), 130, 2);
                } else {
                    drawList(graphics, centerX - (textWidth >> 1), 110, 2);
                }
            }
        }
        drawRowSprites(graphics, 1, 9);
    }

    private static void drawOptionsMenu(Graphics graphics) {
        int lineHeight = fontHeight(3);
        int textX = centerX;
        int textY = getImageHeight(156) - 3;
        for (int item = 0; item < itemCount; item++) {
            if (item == cursor) {
                int cursorSize = getImageWidth(62);
                int cursorY = textY + (lineHeight - cursorSize) / 2;
                int itemWidth = stringWidth(menuItems[item], 3);
                int leftX = textX - itemWidth / 2 - cursorSize - cursorSize / 2;
                graphics.setClip(leftX, cursorY, cursorSize, cursorSize);
                int frame;
                int frameOffset;
                if ((frame = 2 + animTick / 3 % 5) < 5) {
                    frameOffset = frame * cursorSize;
                } else {
                    frameOffset = (10 - frame - 1) * getImageWidth(62);
                }
                drawSpriteAt(graphics, "?@A>BCDE?".charAt(2), leftX, cursorY - frameOffset, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int rightX = leftX + (itemWidth + 2 * cursorSize);
                graphics.setClip(rightX, cursorY, cursorSize, cursorSize);
                drawSpriteAt(graphics, "?@A>BCDE?".charAt(2), rightX, cursorY - frameOffset, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            drawAligned(graphics, menuItems[item], 0, menuItems[item].length(), textX, textY, 3, 2);
            textY += lineHeight;
            if (item == cursor) {
                // current value of the selected option
                String value = null;
                if (menuItems[item] == labels[56]) {
                    value = labels[isSoundPlaying() ? 57 : 58];
                } else {
                    String[] table;
                    char entry;
                    if (menuItems[item] == labels[59]) {
                        table = labels;
                        entry = "\0\1\2\3\4".charAt(Game.language);
                        value = table[entry];
                    } else if (menuItems[item] == labels[63]) {
                        value = labels[Game.optionA == 0 ? 64 : 65];
                    } else if (menuItems[item] == labels[66]) {
                        table = labels;
                        entry = !Game.optionB ? 'D' : 'C';
                        value = table[entry];
                    }
                }
                if (value != null) {
                    graphics.setColor(16777215);
                    drawAligned(graphics, value, 0, value.length(), textX, textY, 6, 2);
                    int valueWidth = stringWidth(value, 6);
                    int arrowShift = animTick / 2 % 3;
                    // arrows on both sides of the value
                    for (int arrowSize = 4; arrowSize >= 0; arrowSize--) {
                        int leftArrowX = textX - valueWidth / 2 - arrowShift - 9 + arrowSize;
                        int arrowY = textY + (lineHeight - arrowSize) / 2;
                        graphics.drawLine(leftArrowX, arrowY, leftArrowX, arrowY + arrowSize);
                        int rightArrowX = textX + valueWidth / 2 + arrowShift + 9 - arrowSize;
                        graphics.drawLine(rightArrowX, arrowY, rightArrowX, arrowY + arrowSize);
                    }
                    textY += fontHeight(6);
                }
            }
        }
        drawList(graphics, centerX - (textWidth >> 1), 125, 2);
    }

    private static void drawInfoScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawLabel(graphics, 97, centerX, 2, 3, 2);
        drawList(graphics, 2, 4 + fontHeight(3), 1);
    }

    private static void drawAboutScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int left = (screenWidth - 176) / 2;
        drawFigure(graphics, left + 0, 30, 3);
        drawFigure(graphics, left + 117, 13, 9);
        drawFigure(graphics, left + 18, 16, 2);
        drawFigure(graphics, left + 135, 29, 7);
        drawFigure(graphics, left + 63, 2, 8);
        drawFigure(graphics, left + 103, 31, 6);
        drawFigure(graphics, left + 44, 37, 1);
        drawFigure(graphics, left + 68, 36, 0);
        int lineHeight = fontHeight(3);
        int titleY = 125 - 2 * lineHeight - 20;
        int prefixWidth = fontCharWidth('v', 6);
        drawLabel(graphics, 98, (screenWidth - stringWidth(labels[98], 3)) / 2, titleY, 3, 1);
        graphics.setColor(16776960);
        drawAligned(graphics, "", 0, "".length(), 1, 0, 6, 1);
        drawAligned(graphics, Game.version, 0, Game.version.length(), 1 + (prefixWidth + 1), 0, 6, 1);
        drawList(graphics, 2, 6 + lineHeight + 85, 2);
    }

    private static void drawCreditsScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int left = (screenWidth - 176) / 2;
        graphics.setClip(0, 51, screenWidth, screenHeight - 51 - getSoftKeyAreaHeight());
        drawList(graphics, 2, 51 - lineScrollY, 2);
        drawFigure(graphics, left + 0, 30, 3);
        drawFigure(graphics, left + 117, 13, 9);
        drawFigure(graphics, left + 18, 16, 2);
        drawFigure(graphics, left + 135, 29, 7);
        drawFigure(graphics, left + 63, 2, 8);
        drawFigure(graphics, left + 103, 31, 6);
        drawFigure(graphics, left + 44, 37, 1);
        drawFigure(graphics, left + 68, 36, 0);
    }

    static boolean freshStart = true;
    private static void paintHighScores(Graphics g) {
        int fh = fontHeight(1);
        g.setClip(0, 0, screenWidth, screenHeight);
        int spaceW = fontCharWidth(' ', 1);

        paintBackground(g);
        drawRowSprites(g, 1, 9);
        drawSpriteAt(g, 157, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawSpriteAt(g, 158, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        drawLabel(g, 94, centerX, 16, 1, 2);

        int y = 24;

        if (layoutMode == 9) {
            // rows slide in from the side one after another
            int half = canvasWidth / 2;
            int offset = 0;
            int timeAccum = 0;
            int labelGap = textWidth(Game.names, 0, 3, 1) + spaceW;

            for (int i = Game.scores.length - 1; i >= 0; i--) {
                int shift = 0;
                int delta = animTick - timeAccum;
                if (delta > 0) {
                    if (delta < bounceLimit) {
                        shift = half - (half / bounceLimit) * delta;
                    }
                    y += fh;

                    drawNumber(g, Game.scores[i],
                            centerX + 30 + shift, y, 1);
                    drawChars(g, Game.names, i * 3, 3,
                            centerX - 30 - labelGap - shift, y, 1);
                    timeAccum += 5;
                }
            }
            return;
        }

        if (layoutMode == 13) {
            y += fh;
            drawLabel(g, 96, centerX, y, 1, 2);
            y += fh + fh;

            int valW = textWidth(Game.names, 0, 3, 1);
            int labelGap = valW + spaceW;
            int barRight = centerX - labelGap
                    + textWidth(Game.names, 0, nameLetterIndex, 1);
            drawNumber(g, Game.scores[0], centerX, y, 1);
            drawChars(g, Game.names, 0, 3, centerX - labelGap, y, 1);

            int indW = getImageWidth(23) >> 1;
            int indH = getImageHeight(23);

            // upper and lower halves of the cursor marker
            g.setClip(barRight, y - indH, indW, indH);
            drawSpriteAt(g, 23, barRight - indW, y - indH, Graphics.TOP | Graphics.LEFT);

            g.setClip(barRight, y + fh, indW, indH);
            drawSpriteAt(g, 23, barRight, y + fh, Graphics.TOP | Graphics.LEFT);
        }
    }

    static boolean tryUnlock(int itemId) {
        if (!achieved[itemId]) {
            for (int i = 0; i < blockX.length; i++) {
                blockAge[i] = -1;
            }
            achieved[itemId] = true;
            return true;
        }
        return false;
    }

    private static void drawRowSprites(Graphics g, int start, int count) {
        int flash = (activeMask & 1) != 0 && phase == 5 ? 1 : 0;

        int oldClipX = g.getClipX(), oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();

        // now and then one figure of the row shows a different pose
        if (nextRandom(20) == 0) {
            ghostIndex = start + nextRandom(start - count) - 1;
            dotPose[ghostIndex] = (short) nextRandom(5);
        } else {
            ghostIndex = -1;
        }

        for (int i = count - 1; i >= start - 1; i--) {
            short wallX = (short) "\0\250\21\254\42\250\63\254\104\250\125\254\146\250\167\254\210\250\ufff0\0\230\24\ufff0\50\230\74\ufff0\120\230\144\ufff0\170\230\214\ufff8\226\100\220\220\226".charAt(i * 2);
            int wallY = Math.min(
                    (short) "\0\250\21\254\42\250\63\254\104\250\125\254\146\250\167\254\210\250\ufff0\0\230\24\ufff0\50\230\74\ufff0\120\230\144\ufff0\170\230\214\ufff8\226\100\220\220\226".charAt(i * 2 + 1) + 0,
                    (short) "\0\250\2\254\4\250\6\254\10\250\12\254\14\250\16\254\20\250\22\0\24\24\26\50\30\74\32\120\34\144\36\170\40\214\42\226\44\220\46\226".charAt(i * 2 + 1) + dropDistances[i]);

            if ((short) "\0\250\2\254\4\250\6\254\10\250\12\254\14\250\16\254\20\250\22\0\24\24\26\50\30\74\32\120\34\144\36\170\40\214\42\226\44\220\46\226".charAt(i * 2) < counter
                    && wallY < (short) "\0\250\21\254\42\250\63\254\104\250\125\254\146\250\167\254\210\250\ufff0\0\230\24\ufff0\50\230\74\ufff0\120\230\144\ufff0\170\230\214\ufff8\226\100\220\220\226".charAt(i * 2 + 1)) {
                dropDistances[i] += (short) Math.min(dropDistances[i] + 1, 20);
            }
            g.setClip(wallX, wallY, getImageWidth("\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(i)),
                    getImageHeight("\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(i)));
            drawSpriteAt(g, "\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(i), wallX, wallY, Graphics.TOP | Graphics.LEFT);
            if (i != ghostIndex) {
                short bodyFrame = (short) "\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1".charAt(i * 2);
                short bodyTop = (short) "\0\0\0\24\0\50".charAt(bodyFrame * 2 + 1);
                short bodyW = (short) "\30\24\30\24\30\24".charAt(bodyFrame * 2);
                short bodyH = (short) "\30\24\30\24\30\24".charAt(bodyFrame * 2 + 1);
                int bodyX = wallX + (short) "\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20".charAt(i * 2);
                int bodyY = wallY + (short) "\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20".charAt(i * 2 + 1);

                g.setClip(bodyX, bodyY, bodyW, bodyH);
                drawSpriteAt(g,
                        flash != 0 ? 7 : 133,
                        bodyX, bodyY - bodyTop, Graphics.TOP | Graphics.LEFT);

                short dotFrame = (short) "\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1".charAt(i * 2 + 1);
                short dotTop = (short) "\0\0\0\4\0\10".charAt(dotFrame * 2 + 1);
                short dotW = (short) "\4\4\4\4\4\4".charAt(dotFrame * 2);
                short dotH = (short) "\4\4\4\4\4\4".charAt(dotFrame * 2 + 1);
                int imgIdx = bodyFrame * ("\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".length() / bodyFrameCount)
                        + dotPose[i] * 2;

                int dotX = bodyX + (short) "\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(imgIdx);
                int dotY = bodyY + (short) "\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(imgIdx + 1);
                g.setClip(dotX, dotY, dotW, dotH);
                drawSpriteAt(g, 18,
                        dotX, dotY - dotTop, Graphics.TOP | Graphics.LEFT);

                int secondDotX = bodyX + (short) "\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(imgIdx);
                int secondDotY = bodyY + (short) "\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(imgIdx + 1);
                g.setClip(secondDotX, secondDotY, dotW, dotH);
                drawSpriteAt(g, 18,
                        secondDotX, secondDotY - dotTop, Graphics.TOP | Graphics.LEFT);
            } else {
                "\0\0\0\24\0\50".charAt((short) "\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1".charAt(i * 2) * 2 + 1);
                int ghostX = wallX + (short) "\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20".charAt(i * 2);
                int ghostY = wallY + (short) "\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20".charAt(i * 2 + 1);
                g.setClip(ghostX, ghostY, getImageWidth(82),
                        getImageHeight(82));
                drawSpriteAt(g, 82, ghostX, ghostY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    private static void drawFigure(Graphics g, int x, int y, int idx) {
        int flash = (activeMask & 1) != 0 && phase == 5 ? 1 : 0;
        int oldClipX = g.getClipX(), oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();

        g.setClip(x, y, getImageWidth("\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(idx)),
                getImageHeight("\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(idx)));
        drawSpriteAt(g, "\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(idx), x, y, Graphics.TOP | Graphics.LEFT);
        short bodyFrame = (short) "\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1".charAt(idx * 2);
        short bodyTop = (short) "\0\0\0\24\0\50".charAt(bodyFrame * 2 + 1);
        short bodyW = (short) "\30\24\30\24\30\24".charAt(bodyFrame * 2);
        short bodyH = (short) "\30\24\30\24\30\24".charAt(bodyFrame * 2 + 1);
        int bodyX = x + (short) "\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20".charAt(idx * 2);
        int bodyY = y + (short) "\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20".charAt(idx * 2 + 1);
        g.setClip(bodyX, bodyY, bodyW, bodyH);
        drawSpriteAt(g, flash != 0 ? 7 : 133,
                bodyX, bodyY - bodyTop, Graphics.TOP | Graphics.LEFT);
        short dotFrame = (short) "\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1".charAt(idx * 2 + 1);
        short dotTop = (short) "\0\0\0\4\0\10".charAt(dotFrame * 2 + 1);
        short dotW = (short) "\4\4\4\4\4\4".charAt(dotFrame * 2);
        short dotH = (short) "\4\4\4\4\4\4".charAt(dotFrame * 2 + 1);
        int offset = bodyFrame * ("\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".length() / bodyFrameCount)
                + dotPose[idx] * 2;
        int dotX = bodyX + (short) "\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(offset);
        int dotY = bodyY + (short) "\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(offset + 1);
        g.setClip(dotX, dotY, dotW, dotH);
        drawSpriteAt(g, 18,
                dotX, dotY - dotTop, Graphics.TOP | Graphics.LEFT);
        int secondDotX = bodyX + (short) "\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(offset);
        int secondDotY = bodyY + (short) "\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(offset + 1);
        g.setClip(secondDotX, secondDotY, dotW, dotH);
        drawSpriteAt(g, 18,
                secondDotX, secondDotY - dotTop, Graphics.TOP | Graphics.LEFT);

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    static void resetBoard() {
        baseX = 0;
        baseY = 0;
        labelY = baseY + 8;
        boardX = baseX + 10;
        boardY = baseY + 21;

        for (int n = 0; n < 30; n++) {
            markedCells[n] = -1;
            markX[n] = -1;
            markY[n] = -1;
            markFrames[n] = -1;
        }
        for (int n = 0; n < 40; n++) {
            sparkles[n] = -1;
        }
        for (int n = 0; n < 32; n++) {
            itemTypes[n] = -1;
        }
        for (int i = 0; i < 16; i++) {
            tearDrops[i] = -1;
        }
        // precompute points around a circle in fixed point
        int step = fixedDiv(6432, 16384);
        int angle = 0;
        for (int p = 0; p < pathPoints.length; p += 2) {
            pathPoints[p + 0] = cosFixed(angle);
            pathPoints[p + 1] = sinFixed(angle);
            angle += step;
        }
        for (int n = 0; n < 36; n++) {
            cellWobble[n] = 0;
        }
    }

    private static void initLayout() {
        barSegmentWidth = getImageWidth(12) / "\0\0\0\0\0".length();
        barHeight = getImageHeight(12);
        arrowWidth = getImageWidth(152);
        getImageWidth(152);
        arrowSize = getImageHeight(152) / 5;
        maxStep = 1;
        getImageHeight(141);
        getImageWidth(141);
        bounceHeight = getImageHeight(103) / 5;
        bounceOffset = bounceHeight >> 1;
        spacing = getImageWidth(6);
        int rows = getImageHeight(74) / 26;
        cellAnimCycle = rows * 2 - 2;
        halfMaxIndex = cellAnimCycle / 2;
        popHeight = fontHeight(3);
        popupGlyphWidth = getImageWidth(19) / popupGlyphCount;
        popupGlyphHeight = getImageHeight(19) / 4;
    }

    private static void renderScreen(Graphics g) {
        try {
            if (Game.resumePrompt) {
                if (layoutMode != 5) {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    drawLabel(g, 32, centerX, centerY, 3, 2);
                    clearSoftKeys();
                    showSoftKey(1);
                    return;
                }
                Game.resumePrompt = false;
            }
            if (Game.ready) {
                if (!isInteractive()) {
                    paintBoard(g);
                }

                paintScreen(g);

                if (Game.showInfo) {
                    paintInfoPanel(g);
                }
            }
        } catch (Exception ex) {
        }
    }
    private static void paintBoard(Graphics g) {
        if (!boardVisible) return;
        currentGraphics = g;
        if (Game.state == 8) {
            drawHighlight(currentGraphics);
            paintBoard(currentGraphics, (Game.frame + 1), boardX, boardY);
        } else if (Game.state == 0) {
            return;
        } else {
            drawHighlight(currentGraphics);
            if (markedPaths > 0 && comboLevel < 2 && (Game.state != 5)) {
                drawPathMarkers(g);
            }
            drawCells(currentGraphics, boardX, boardY);
            paintBlockers(g);
        }

        int currentX;
        int currentY;
        int xOffset;
        int yOffset;

        if (Game.state != 8) {
            for (int i = 0; i < 36; i++) {
                if (((1L << i) & occupancy[bombLayer]) != 0L) {
                    int col = i % 6;
                    int row = i / 6;

                    currentX = boardX + col * 26;
                    currentY = boardY + row * 26;

                    xOffset = 0;
                    yOffset = 0;

                    // a sliding column or row also draws the cell wrapping in from the opposite edge
                    if (slideColumn == col || altColumn == col) {
                        yOffset = slideOffsetY;

                        if (row == 5 && slideOffsetY < 0) {
                            drawSpriteRow(g, i - 30, currentX + xOffset, currentY + yOffset + 26);
                        } else if (row == 0 && slideOffsetY > 0) {
                            drawSpriteRow(g, i + 30, currentX + xOffset, currentY - 26 + yOffset);
                        }
                    } else if (slideRow == row || altRow == row) {
                        xOffset = slideOffsetX;

                        if (col == 5 && slideOffsetX < 0) {
                            drawSpriteRow(g, i - 5, currentX + xOffset + 26, currentY + yOffset);
                        } else if (col == 0 && slideOffsetX > 0) {
                            drawSpriteRow(g, i + 6 - 1, currentX - 26 + xOffset, currentY + yOffset);
                        }
                    }

                    drawSpriteRow(g, i, currentX + xOffset, currentY + yOffset);
                }
            }
        }

        drawTileCharacters(g, -1);

        paintWaveText(g);
        drawHintChars(g);

        if (Game.mode == 2) {
            if (Game.state != 12 && isLevelDone(Game.level, Game.stage) && !Game.suppressPrompt) {

                g.setColor(0x7F00);
                g.fillRect(boardX, boardY + halfBoardSize - fontHeight(3) - 3, 156, fontHeight(3) * 3 + 6);

                if (Game.state == 3) {
                    drawLabel(g, 21, boardX + halfBoardSize, boardY + halfBoardSize - fontHeight(3), 3, 2);
                    drawList(g, boardX + 2, boardY + halfBoardSize, 2);
                } else {
                    drawLabel(g, 173, boardX + halfBoardSize, boardY + halfBoardSize - fontHeight(3), 3, 2);
                    drawList(g, boardX + 2, boardY + halfBoardSize, 2);
                }
            }
        }

        if (Game.mode != 2) {
            if (Game.state == 3 || Game.state == 10) {
                paintPanel(g);
            }
        }

        if (Game.state == 11) {
            paintHeader(g);
        } else if (Game.state == 12 && comboLevel == 1) {
            paintFrame(g, true);
        }

        // HUD text overlay
        drawHud(g);

        paintFloatingScores(g);
        paintLevelAndScore(g);
        drawBalls(g);

        if (Game.mode == 4) {
            drawStageBar(g);
        }
        if (Game.state != 3 && Game.state != 0 && ringCells != 0L) {
            paintSelectionRings(g);
        }
    }

    // Each glyph is stored as three chars: sprite id, x and y
    private static void drawGlyphs(Graphics g, String str) {
        for (int i = 0; i < str.length(); i += 3) {
            drawSpriteAt(g, (short) str.charAt(i), (short) str.charAt(i + 1), (short) str.charAt(i + 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawCell(Graphics g, int slotX, int slotY, int blockSize, int levelId, int stageId) {
        final int cellPitch = (blockSize + 1);
        final int maskOffset = (puzzleColorCount * 3);
        final int mapWidth = (6 * (blockSize + 1));
        final int recordOffset = (stageId * 50);
        final String levelRecord = levelData[levelId];

        int x1 = slotX - (mapWidth >> 1) - 2 - 1;
        int y1 = slotY;
        int x2 = slotX + (mapWidth >> 1) - 2 + 1;
        int bigSize = (blockSize << 1) + 1;
        int y2 = y1 + (mapWidth >> 1);

        // selection frame
        g.setColor(0xf21813);
        g.fillRect(x1, y1, mapWidth + 1 + 2, mapWidth + 1 + 1);
        y1 += 1;
        g.setColor(0x000000);
        g.fillRect(x1 + 1, y1, mapWidth + 1, mapWidth);
        g.setClip(0, 0, screenWidth, screenHeight);

        short highlightedCell = (short) levelRecord.charAt(recordOffset + boxAnchorOffset) != -1 ? (short) levelRecord.charAt(recordOffset + boxAnchorOffset + 1) : (short) -1;

        for (int y = 0; y < puzzleColorCount; y++) {
            // three chars hold a 48-bit mask of the occupied cells in this layer
            int dataIndex = (y * 3) + (maskOffset) + recordOffset;
            long maskLow = levelRecord.charAt(dataIndex);
            long maskMid = (long) levelRecord.charAt(dataIndex + 1) << 16;
            long maskHigh = (long) levelRecord.charAt(dataIndex + 2) << 32;
            long layerMask = (maskLow | maskMid | maskHigh);
            int colorIn = colorInner[y];
            int colorOut = colorOuter[y];

            for (int index = 0; index < 36; index++) {
                int x = x1 + 1 + 1 + (index % 6) * cellPitch;
                int miniY = y1 + (index / 6) * cellPitch;
                // cells covered by the enlarged highlighted cell are skipped
                boolean coveredByBig = (highlightedCell != -1 && (index == highlightedCell + 1 || index == highlightedCell + 6 || index == highlightedCell + 6 + 1));
                if (index == highlightedCell && (layerMask & (1L << index)) != 0) {
                    g.setColor(colorOut);
                    g.fillRect(x, miniY, bigSize, bigSize);
                    g.setColor(colorIn);
                    g.fillRect(x + 2, miniY, bigSize - 3, bigSize);
                    g.fillRect(x, miniY + 2, bigSize, bigSize - 3);

                } else if (!coveredByBig && (layerMask & (1L << index)) != 0) {

                    /* draw border */
                    g.setColor(colorOut);
                    g.fillRect(x, miniY, blockSize, blockSize);

                    /* and fill */
                    g.setColor(colorIn);
                    g.fillRect(x + 1, miniY, blockSize - 2, blockSize);
                    g.fillRect(x, miniY + 1, blockSize, blockSize - 2);
                }
            }
        }

        if (isLevelDone(levelId, stageId) && (Game.selecting || Game.stage != stageId)) {
            drawSpriteAt(g, 13, slotX, y1 + (mapWidth >> 1), Graphics.VCENTER | Graphics.HCENTER);
        }

        if (stageId == Game.stage && Game.selecting) {
            int blinkShift = 0;
            int markShift = 0;
            // the side arrows blink every other frame
            if (blinkCount == 1) {
                blinkShift = (getImageWidth(151) >> 1);
                markShift = (getImageWidth(11) >> 1);
                blinkCount = 0;
            } else {
                blinkCount += 1;
            }
            int by = y1 + mapWidth;

            g.setClip(x1, y2 - (getImageHeight(151) >> 1), getImageWidth(151) >> 1, getImageHeight(151));
            drawSpriteAt(g, 151, x1 - blinkShift, y2, Graphics.VCENTER | Graphics.LEFT);

            g.setClip(x2 - (getImageWidth(150) >> 1), y2 - (getImageHeight(150) >> 1) - 1, getImageWidth(150) >> 1, getImageHeight(150));
            drawSpriteAt(g, 150, x2 + blinkShift, y2, Graphics.VCENTER | Graphics.RIGHT);

            if (isGroupComplete(levelId) && levelId != levelCount - 1) {
                g.setClip(slotX - (getImageWidth(11) >> 2) - 1, y1, getImageWidth(11) >> 1, getImageHeight(11));
                drawSpriteAt(g, 11, slotX + (getImageWidth(11) >> 2) - markShift - 1, y1, Graphics.TOP | Graphics.HCENTER);
            }

            if (levelId != 0) {
                g.setClip(slotX - (getImageWidth(10) >> 2) - 1, by - getImageHeight(10), getImageWidth(10) >> 1, getImageHeight(10));
                drawSpriteAt(g, 10, slotX + (getImageWidth(10) >> 2) - markShift - 1, by - getImageHeight(10), Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (Game.mode == 2) {
            drawGlyphs(g, subtitleTexts[sceneIndex]);
            drawGlyphs(g,
                    "");

            for (int i = 0; i < stagesPerLevel; i++) {
                int imgId = (i + Game.stage + 3) % stagesPerLevel;
                if (Game.stage == imgId) {
                    drawCell(g, 30 + 30 * i, hudBaseY, 3, Game.level, imgId);
                } else {
                    drawCell(g, 30 + 30 * i, hudBaseY, 1, Game.level, imgId);
                }
            }
        } else if (Game.mode == 4) {
            int stageLabel = ((getTimeStage() / 10) % 4);
            drawGlyphs(g, rowLabels[stageLabel]);
            drawGlyphs(g,
                    "");
        } else {
            drawGlyphs(g, rowLabels[sceneIndex]);
            drawGlyphs(g,
                    "");

            // hint
            drawHintRow(g);
        }

        if (sparkles[0] != -1) {
            paintSparkles(g);
        }

        if (Game.showInfo || Game.mode == 4 || Game.showInfo || Game.mode == 1 || Game.mode == 3 || Game.state == 10) {

            g.setClip(0, 0, screenWidth, screenHeight);
            int progress;

            if (Game.showInfo || Game.level > 0) {
                if (Game.mode == 4) {
                    // each stage lasts 10 ticks longer than the one before
                    int levelTime = 0;
                    int k = 0;
                    while (levelTime <= (elapsedTicks)) {
                        k++;
                        levelTime += (200 + (10 * k));
                    }
                    levelTime -= (200 + 10 * k);
                    progress = (((elapsedTicks) - levelTime) * 100 / (200 + k * 10));
                } else {
                    progress = (filledCount * 100 / progressMax);
                }

                if (progress > 100) progress = 100;
                g.setColor(progressColors[pulseIndex]);

                progress = (124) * progress / 100;

                final int PROGRESS_X = 31, PROGRESS_Y = 194;
                g.fillRect(PROGRESS_X, PROGRESS_Y, progress - 1, 5);
                g.drawLine(PROGRESS_X + progress - 1, PROGRESS_Y + 1, PROGRESS_X + progress - 1, PROGRESS_Y + 3);
            }


            g.clipRect(15, 189, 16, 15);
            drawSpriteAt(g, 20, 15, 189 - pulseIndex * 15, Graphics.TOP | Graphics.LEFT);

            if (Game.frame % 2 == 0) {
                pulseIndex -= 1;
            }
            if (pulseIndex < 0) {
                pulseIndex = 7;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawHighlight(Graphics g) {
        final int width = screenWidth;
        final int height = screenHeight;

        /* clear screen */
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        if (animating || Game.selecting) {
            return;
        }

        int targetColumn = colTarget;
        int targetRow = rowTarget;

        if (Game.state == 9) {
            g.setColor(0x7F0000);
            if (targetColumn > -1) {
                if (boxColumnOffset(targetColumn, occupancy) != 0) {
                    g.fillRect(boardX + (cursorIndex % 6) * 26 + 4, boardY, 44, 156);
                } else {
                    g.fillRect(boardX + targetColumn * 26 + 4, boardY, 18, 156);
                }
            } else {
                if (boxRowOffset(targetRow, occupancy) != 0) {
                    g.fillRect(boardX, boardY + (cursorIndex / 6) * 26 + 4, 156, 44);
                } else {
                    g.fillRect(boardX, boardY + targetRow * 26 + 4, 156, 18);
                }
            }
        } else if (Game.state == 5 || layoutMode == 1 || layoutMode == 3) {
            if (hideArrows) {
                return;
            }

            if (targetColumn > -1) {
                arrowFrame = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(frameCounter % 6));
                int offset = arrowFrame * 16;
                int diaOffset = arrowFrame * 35;
                int sy = getImageHeight(126) - 16 - offset;
                int dy = getImageHeight(122) - 35 - diaOffset;
                int edgeShift = boxColumnOffset(targetColumn, occupancy);
                if (edgeShift == 0) {
                    for (int i = -1; i < 6; i++) {
                        int left = boardX + targetColumn * 26 + 2;
                        int top = boardY + i * 26 + 18 + slideOffsetY;
                        int w = 22;
                        int h = 16;
                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 126, left, top - sy, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    for (int i = -1; i < 6; i++) {
                        int left = boardX + targetColumn * 26 + 2;
                        int top = boardY + i * 26 + 18 + slideOffsetY;
                        int w = 22;
                        int h = 16;
                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 126, left, top - sy, Graphics.TOP | Graphics.LEFT);

                        left = boardX + (targetColumn + edgeShift) * 26 + 2;
                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 127, left, top - sy, Graphics.TOP | Graphics.LEFT);
                    }
                }

                if (edgeShift != 0) {
                    // corner arrows around the cursor cell
                    int cellX = boardX + (cursorIndex % 6) * 26;
                    int cellY = boardY + (cursorIndex / 6) * 26;
                    int cornerLeft = cellX + 2;
                    int cornerTop = cellY - 8 + slideOffsetY;
                    int cornerRight = cellX + 52 - 2;
                    int cornerBottom = cellY + 2 + 26 + slideOffsetY;
                    int w = 22;
                    int h = 35;

                    g.setClip(0, 0, width, height);
                    g.clipRect(cornerLeft, cornerTop, w, h);
                    drawSpriteAt(g, 122, cornerLeft, cornerTop - diaOffset, Graphics.TOP | Graphics.LEFT);

                    g.setClip(0, 0, width, height);
                    g.clipRect(cornerLeft, cornerBottom, w, h);
                    drawSpriteAt(g, 121, cornerLeft, cornerBottom - dy - 2, Graphics.TOP | Graphics.LEFT);

                    g.setClip(0, 0, width, height);
                    g.clipRect(cornerRight - w, cornerTop, w, h);
                    drawSpriteAt(g, 124, cornerRight, cornerTop - diaOffset, Graphics.TOP | Graphics.RIGHT);

                    g.setClip(0, 0, width, height);
                    g.clipRect(cornerRight - w, cornerBottom, w, h);
                    drawSpriteAt(g, 123, cornerRight, cornerBottom - dy - 2, Graphics.TOP | Graphics.RIGHT);
                }
            } else if (targetRow > -1) {
                arrowFrame = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(colPhase % 6));
                int offset = arrowFrame * 22;
                int sx = getImageHeight(114) - 22 - offset;
                int edgeShift = boxRowOffset(targetRow, occupancy);
                if (edgeShift == 0) {
                    for (int i = -1; i < 6; i++) {
                        int left = boardX + i * 26 + 18 + slideOffsetX;
                        int top = boardY + targetRow * 26 + 2;
                        int w = 16;
                        int h = 22;

                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 114, left, top - sx, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    for (int i = -1; i < 6; i++) {
                        int left = boardX + i * 26 + 18 + slideOffsetX;
                        int top = boardY + targetRow * 26 + 2;
                        int w = 16;
                        int h = 22;

                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 114, left, top - sx, Graphics.TOP | Graphics.LEFT);

                        top = boardY + (targetRow + edgeShift) * 26 + 2;

                        g.setClip(0, 0, width, height);
                        g.clipRect(left, top, w, h);
                        drawSpriteAt(g, 115, left, top - offset, Graphics.TOP | Graphics.LEFT);
                    }
                }

                if (edgeShift != 0) {
                    // corner arrows around the cursor cell
                    int cellX = boardX + (cursorIndex % 6) * 26;
                    int cellY = boardY + (cursorIndex / 6) * 26;
                    int cornerLeft = cellX - 8 + slideOffsetX;
                    int cornerTop = cellY + 2;
                    int cornerRight = cellX + 52 + slideOffsetX + 8;
                    int cornerBottom = cellY + 26 + 2;
                    int w = 35;
                    int h = 22;

                    g.setClip(0, 0, width, height);
                    g.clipRect(cornerLeft, cornerTop, w, h);
                    drawSpriteAt(g, 70, cornerLeft, cornerTop - sx, Graphics.TOP | Graphics.LEFT);

                    g.setClip(0, 0, width, height);
                    g.clipRect(cornerLeft, cornerBottom, w, h);
                    drawSpriteAt(g, 71, cornerLeft, cornerBottom - offset, Graphics.TOP | Graphics.LEFT);

                    g.setClip(0, 0, width, height);
                    g.clipRect(cornerRight - w, cornerTop, w, h);
                    drawSpriteAt(g, 72, cornerRight, cornerTop - sx, Graphics.TOP | Graphics.RIGHT);

                    g.setClip(0, 0, width, height);
                    g.clipRect(cornerRight - w, cornerBottom, w, h);
                    drawSpriteAt(g, 73, cornerRight, cornerBottom - offset, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawSpriteRow(Graphics g, int idx, int x, int y) {
        if (testBits(1L << idx, riseLayer, occupancy)) {
            y -= offsetY;
        }
        // eight items of five values each: x, y, ..., ..., frame
        for (int i = 0; i < 40; i += 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int w = itemTypes[i + 4] / 3 * 7;
            int ix = x + 13 + itemTypes[i + 0];
            int iy = y + 13 + itemTypes[i + 1];

            g.clipRect(ix, iy, 7, 7);
            drawSpriteAt(g, 37, ix - w, iy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
	private static void drawCells(Graphics graphics, int originX, int originY) {
		graphics.setClip(originX, originY, boardSize, boardSize);
		int colVertShift, rowHorizShift, cellX, cellY;
		boolean moved = false;

		for (int index = 0; index < 36; ++index) {
			long bit = 1L << index;
			boolean boxed;
			if (((occupancy[boxLayer] & bit) != 0)) {
				boxed = true;
			} else {
				boxed = false;
			}
			if (findColor(bit, occupancy) != -1
					|| ((testBits(bit, clearedLayer, occupancy)))) {
				int col = index % 6;
				int row = index / 6;
				rowHorizShift = colVertShift = 0;
				moved = false;
				cellX = col * 26;
				cellY = originY + row * 26;
				int cellLeft = originX + cellX;
				if (animating || slideColumn == col || altColumn == col) {
					colVertShift = slideOffsetY;
					if (animating) {
						if (col % 2 == 0) {
							colVertShift = -colVertShift;
						}
					}
					if (colVertShift > 0) {
						if (--cellWobble[index] < -4) {
							cellWobble[index] = -4;
						}
						occupancy[flagMoveDown] |= bit;
						occupancy[flagMoving] |= bit;
						moved = true;

					} else if (colVertShift < 0) {
						if (++cellWobble[index] > 4) {
							cellWobble[index] = 4;
						}
						occupancy[flagMoveUp] |= bit;
						occupancy[flagMoving] |= bit;
						moved = true;

					}
					// cells scrolled past an edge reappear on the opposite side
					if (row == 5 && colVertShift < 0) {
						int wrapIndex = index - 5 * 6;
						if (index - 6 == cursorIndex) {
							drawCell(graphics, wrapIndex, cellLeft, cellY
									+ colVertShift + 26, -1, false);
							drawCell(graphics, wrapIndex + 1, cellLeft
									+ 26, cellY + colVertShift
									+ 26, -1, false);
						} else {
							drawCell(graphics, wrapIndex, cellLeft, cellY
									+ colVertShift + 26, -1, boxed);
						}
					} else if (row == 0 && colVertShift > 0) {
						int wrapIndex = index + 5 * 6;
						if (index == cursorIndex) {
							drawCell(graphics, wrapIndex, cellLeft, originY
											- 26 + colVertShift, -1,
									false);
							drawCell(graphics, wrapIndex + 1, cellLeft
											+ 26, originY
											- 26 + colVertShift, -1,
									false);
						} else {
							drawCell(graphics, wrapIndex, cellLeft, originY
											- 26 + colVertShift, -1,
									boxed);
						}
					}
				}
				int rowY;
				if (slideRow == row || altRow == row) {
					rowHorizShift = slideOffsetX;
					if (slideOffsetX > 0) {
						if (--cellWobble[index] < -4) {
							cellWobble[index] = -4;
						}
						occupancy[flagMoveRight] |= bit;
						occupancy[flagMoving] |= bit;
						moved = true;

					} else if (slideOffsetX < 0) {
						if (++cellWobble[index] > 4) {
							cellWobble[index] = 4;
						}
						occupancy[flagMoveLeft] |= bit;
						occupancy[flagMoving] |= bit;
						moved = true;

					}
					if (col == 5 && slideOffsetX < 0) {
						if (index - 1 == cursorIndex) {
							drawCell(graphics, index - 5, cellLeft + slideOffsetX
									+ 26, cellY, -1, false);
							drawCell(graphics, index - 5 + 1 * 6, cellLeft
											+ slideOffsetX + 26, cellY
											+ colVertShift + 26, -1,
									false);
						} else {
							drawCell(graphics, index - 5, cellLeft + slideOffsetX
									+ 26, cellY, -1, boxed);
						}
					} else if (col == 0 && slideOffsetX > 0) {
						if (index == cursorIndex) {
							drawCell(graphics, index + 6 - 1, originX
											+ slideOffsetX - 26, cellY,
									-1, false);

							drawCell(graphics, index + 6 - 1 + 6, originX
											+ slideOffsetX - 26, cellY
											+ 26, -1, false);
						} else {
							drawCell(graphics, index + 6 - 1, originX
											+ slideOffsetX - 26, cellY,
									-1, boxed);
						}
					}
				}
				rowY = cellY + colVertShift;
				int baseX = cellLeft + rowHorizShift, drawX = baseX, drawY = rowY;
				updateCellOffset(index, moved);

				if ((occupancy[flagMoveDown] & bit) != 0
						|| (occupancy[flagMoveUp] & bit) != 0) {
					drawY += cellWobble[index];
				} else {
					drawX += cellWobble[index];
				}
				drawCellWithOffset(graphics, index, baseX, rowY, -1, boxed,
						drawX, drawY);

			}
		}
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
	}

	// Swings a cell's wobble offset back and forth until it settles at 0
	private static void updateCellOffset(int idx, boolean force) {
		int speed;
		long mask = (1L << (idx));
		speed = 2;
		if ((occupancy[flagMoving] & mask) == 0) {
			speed = 1;

		}
		// if moving down
		if ((occupancy[flagMoveDown] & mask) != 0) {
			if (!force) {
				cellWobble[idx] = cellWobble[idx] + speed;
			}
			if (cellWobble[idx] >= 0) {
				if ((occupancy[flagMoving] & mask) == 0) {
					cellWobble[idx] = 0;
					occupancy[flagMoveDown] &= ~mask;
					return;
				}
			}
			if (cellWobble[idx] >= 2) {
				cellWobble[idx] = 2;
				occupancy[flagMoveUp] |= mask;
				occupancy[flagMoveDown] &= ~mask;
				occupancy[flagMoving] &= ~mask;
				return;
			}
		}
		// if moving up
		else if ((occupancy[flagMoveUp] & mask) != 0) {
			if (!force) {
				cellWobble[idx] = cellWobble[idx] - speed;
			}
			if (cellWobble[idx] <= 0) {
				if ((occupancy[flagMoving] & mask) == 0) {
					cellWobble[idx] = 0;
					occupancy[flagMoveUp] &= ~mask;
					return;
				}
			}
			if (cellWobble[idx] <= -2) {
				cellWobble[idx] = -2;
				occupancy[flagMoveDown] |= mask;
				occupancy[flagMoveUp] &= ~mask;
				occupancy[flagMoving] &= ~mask;
				return;
			}
		}
		// if moving right
		else if ((occupancy[flagMoveRight] & mask) != 0) {
			if (!force) {
				cellWobble[idx] = cellWobble[idx] + speed;
			}
			if (cellWobble[idx] >= 0) {
				if ((occupancy[flagMoving] & mask) == 0) {
					cellWobble[idx] = 0;
					occupancy[flagMoveRight] &= ~mask;
					return;
				}
			}
			if (cellWobble[idx] >= 2) {
				cellWobble[idx] = 2;
				occupancy[flagMoveLeft] |= mask;
				occupancy[flagMoveRight] &= ~mask;
				occupancy[flagMoving] &= ~mask;
				return;
			}
		}
		// if moving left
		else if ((occupancy[flagMoveLeft] & mask) != 0) {
			if (!force) {
				cellWobble[idx] = cellWobble[idx] - speed;
			}

			if (cellWobble[idx] <= 0) {
				if ((occupancy[flagMoving] & mask) == 0) {
					cellWobble[idx] = 0;
					occupancy[flagMoveLeft] &= ~mask;
					return;
				}
			}
			if (cellWobble[idx] <= -2) {
				cellWobble[idx] = -2;
				occupancy[flagMoveRight] |= mask;
				occupancy[flagMoveLeft] &= ~mask;
				occupancy[flagMoving] &= ~mask;
			}

		}
	}

	private static void drawHintRow(Graphics graphics) {
		int rowWidth = getImageWidth(40) * lives;
		int px = (canvasWidth - rowWidth) / 2;
		for (int x = 0; x < lives; x++) {
			if (hintSlot != -1 && (hintSlot == -1 || x == lives - 1)) {
				if (hintSlot != -1) {
					char hintFrameH = ("\20\20\20\20\20\20\20\20").charAt(2 * (hintSlot) + 1);
					int hintGap = hintFrameH - getImageHeight(40);
					char hintFrameTop = ("\0\0\0\20\0\40\0\60").charAt(2 * (hintSlot) + 1);
					char hintFrameW = ("\20\20\20\20\20\20\20\20").charAt(2 * (hintSlot));

					graphics.setClip(px - (spacing - getImageWidth(40))
							/ 2, 181 - hintGap / 2, hintFrameW, hintFrameH);

					drawSpriteAt(graphics, 6, px
							- (spacing - getImageWidth(40)) / 2,
							181 - hintGap / 2 - hintFrameTop, Graphics.TOP
									| Graphics.LEFT);
					hintSlot--;
				}
			} else {
				drawSpriteAt(graphics, 40, px, 181,
						Graphics.TOP | Graphics.LEFT);
			}
			px += getImageWidth(40);
		}
	}

	private static void drawTileCharacters(Graphics graphics, int mode) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		int cw = (getImageWidth(42)), ch = getImageHeight(42) / 8;
		int px = boardX, py = boardY;
		int y, x, j, inset = 0;

		int start = 0;
		if (mode != -1) {
			start = mode;
			j = mode + 1;
		} else {
			j = 6 * 6;
		}
		while (start < j) {
			if (burstFrame[start] > -1) {
				if (burstFrame[start] < 0) {
					return;
				}
				if (burstColor[start] == -1) {
					return;
				}
				int uy = (burstFrame[start]) * 4;
				char markSprite = (("\64\65\66\67\70\71\72\73\75").charAt(burstColor[start]));
				inset = 0;
				if (burstFrame[start] > 6) {
					if (burstFrame[start] == 7) {
						inset = 1;
					} else {
						inset = 2;
					}
				}
				x = px + (start % 6) * 26;
				y = py + (start / 6) * 26;

				graphics.setClip(0, 0, screenWidth, screenHeight);

				graphics.clipRect(x + 3 + inset, y + uy + ch, cw - inset * 2,
						ch);
				drawSpriteAt(graphics, markSprite, x + 3, y, Graphics.TOP
						| Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + 26 - 9 + inset, y - 3 - ch
						+ uy, cw - inset * 2, ch);
				drawSpriteAt(graphics, markSprite, x + 26 - 9, y - 3,
						Graphics.TOP | Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + 13 + inset, y + uy, cw - inset * 2, ch);
				drawSpriteAt(graphics, markSprite, x + 13, y, Graphics.TOP
						| Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + 14 + inset, y + 17 + uy + ch, cw - inset
						* 2, ch);
				drawSpriteAt(graphics, markSprite, x + 14, y + 17, Graphics.TOP
						| Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + 26 - 15 + inset, y + 23 - ch
						+ uy, cw - inset * 2, ch);
				drawSpriteAt(graphics, markSprite, x + 26 - 15, y + 23,
						Graphics.TOP | Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + 7 + inset, y + 26 - 7 + uy,
						cw - inset * 2, ch);
				drawSpriteAt(graphics, markSprite, x + 7, y + 26 - 7,
						Graphics.TOP | Graphics.LEFT);

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(x + inset + 26 - 3, y
						+ 26 - 11 + uy + ch * 2, cw - inset * 2, ch);
				drawSpriteAt(graphics, markSprite, x + 26 - 3, y
						+ 26 - 11, Graphics.TOP | Graphics.LEFT);

			}
			start = start + 1;
		}
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
	}

	private static void drawHintChars(Graphics graphics) {
		int px, py, j;
		int x = 0;
		while (x < 36) {
			if (glowColor[x] > -1) {
				if ((glowColor[x]) == -1) {
					return;
				}
				if (glowFrame[x] == -1) {
					return;
				}
				j = x;

				graphics.setClip(0, 0, screenWidth, screenHeight);
				char overlaySprite = (("\113\113\113\113\113\113\113\113\113").charAt(glowFrame[j]));
				char overlayTop = ("\0\0\0\36\0\74\0\132\0\170\0\226\0\264\0\322\0\360").charAt(2 * (glowColor[j]) + 1);
				char overlayW = ("\42\36\42\36\42\36\42\36\42\36\42\36\42\36\42\36\42\36").charAt(2 * (glowColor[j]));
				char overlayH = ("\42\36\42\36\42\36\42\36\42\36\42\36\42\36\42\36\42\36").charAt(2 * (glowColor[j]) + 1);
				px = boardX + (j % 6) * 26 - 4;
				py = boardY + (j / 6) * 26 - (overlayH - 26) / 2;
				graphics.clipRect(px, py, overlayW, overlayH);
				drawSpriteAt(graphics, overlaySprite, px, py - overlayTop,
						Graphics.TOP | Graphics.LEFT);

			}
			x = x + 1;
		}
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
	}

	private static void drawCell(Graphics graphics, int idx, int x, int y,
			int image, boolean inBox) {
		drawCellWithOffset(graphics, idx, x, y, image, inBox, x, y);
	}

	private static void drawCellWithOffset(Graphics graphics, int idx, int x,
			int y, int image, boolean inSelectedBox, int ox, int oy) {
		graphics.setClip(boardX, boardY, boardSize, boardSize);
		int colorLayer = 0, frameSize;

		final long bit = (1L << idx);
		if ((colorLayer = findColor(bit, occupancy)) == -1) {
			return;
		}
		int frameShiftY;

		if (image >= 0 || !inSelectedBox) {
			frameSize = (26);
		} else {
			frameSize = (2 * 26);
		}

		frameShiftY = 0;
		if (!inSelectedBox) {
			frameShiftY = cellAge[idx];
			if (frameShiftY > halfMaxIndex) {
				frameShiftY = cellAnimCycle - frameShiftY;
			}
			frameShiftY = frameShiftY * frameSize;
		}

		if (colorLayer >= 0) {
			m: {
				if (image < 0 && inSelectedBox) {
					if (idx == cursorIndex) {
						graphics.clipRect(x, y, frameSize, frameSize);
						drawSpriteAt(graphics, ("\33\34\35\36\37\40\41\42\43").charAt(colorLayer), x, y,
								Graphics.TOP | Graphics.LEFT);
						drawCellSprite(graphics, ox, oy, colorLayer, bit, true);
					}
					break m;
				}
				if (image >= 0) {
					colorLayer = image;
				}
				graphics.clipRect(x, y, frameSize, frameSize);
				drawSpriteAt(graphics, ("\16\17\20\21\25\26\30\31\32").charAt(colorLayer), x, y - frameShiftY, Graphics.TOP
						| Graphics.LEFT);

				drawCellSprite(graphics, ox, oy, colorLayer, bit, false);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawCellSprite(Graphics graphics, int ox, int oy,
			int pieceLayer, long bit, boolean selected) {

		if (!selected) {
			ox += 7;
			oy += 13;
		} else {
			ox += 21;
			oy += 37;
		}

		if ((Game.mode != 2 && (occupancy[variantLayerEnd] & bit) == 0 || Game.mode == 2
				&& (!Game.selecting))) {
			if ((occupancy[bombLayer] & bit) != 0) {
				int iy = oy - bounceOffset;
				ox -= 2;

				graphics.clipRect(ox, iy, getImageWidth(103), bounceHeight);
				int step = bounceStep;
				if (step > 4) {
					step = 8 - step;
				}
				drawSpriteAt(graphics, 103, ox, iy - step * bounceHeight,
						Graphics.TOP | Graphics.LEFT);

				drawCellArrow(graphics, ox + 2, iy + 2, bit);
				return;
			}
			drawSpriteAt(graphics, 141, ox, oy, Graphics.TOP | Graphics.LEFT);
			drawCellArrow(graphics, ox, oy, bit);
			return;
		}

		drawSpriteAt(graphics, ("\47\53\54\55\56\57\60\61\63").charAt(pieceLayer), ox, oy, Graphics.TOP
				| Graphics.LEFT);
	}

	private static void drawCellArrow(Graphics graphics, int ox, int oy,
			long bit) {
		int arrowRowOffset;
		arrowRowOffset = variantOf(bit);
		arrowRowOffset = arrowSize * arrowRowOffset;

		ox += 2;
		oy += 2;
		if ((occupancy[noNudgeLayer] & bit) == 0) {
			if ((occupancy[nudgeWestLayer] & bit) != 0) { // WEST
				ox -= maxStep;
			} else if ((occupancy[nudgeEastLayer] & bit) != 0) { // EAST
				ox += maxStep;
			} else if ((occupancy[nudgeNorthLayer] & bit) != 0) { // NORTH
				oy -= maxStep;
			} else if ((occupancy[nudgeSouthLayer] & bit) != 0) { // SOUTH
				oy += maxStep;
			}
		}

		graphics.clipRect(ox, oy, arrowWidth, arrowSize);

		drawSpriteAt(graphics, 152, ox, oy + (-arrowRowOffset), Graphics.TOP
				| Graphics.LEFT);
	}

	private static void drawPreviewArrow(Graphics graphics, int px, int py,
			int arrowRow, int minClipX) {
		int ix = graphics.getClipX();
		int iy = graphics.getClipY();
		int iw = graphics.getClipWidth();
		int ih = graphics.getClipHeight();
		if (minClipX > 0) {
			graphics.clipRect(Math.max(minClipX, px), py,
					getImageWidth(141), getImageHeight(141));
		} else {
			graphics.clipRect(px, py, getImageWidth(141),
					getImageHeight(141));
		}
		drawSpriteAt(graphics, 141, px, py, Graphics.TOP | Graphics.LEFT);
		px += 2;
		py += 2;
		arrowRow = arrowRow * arrowSize;
		graphics.clipRect(Math.max(minClipX, px), py, arrowWidth, arrowSize);
		drawSpriteAt(graphics, 152, px, py + (-arrowRow), Graphics.TOP
				| Graphics.LEFT);
		graphics.setClip(ix, iy, iw, ih);
	}

	private static void drawPathMarkers(Graphics graphics) {
		int j, size, width, width2, mw2, k, d, left, right;

		int dx, dy, m2, end, p;
		d = getImageWidth(62);
		mw2 = d >> 1;
		j = 0;
		while (j < activePathCount) {
			if ((k = pathOffset[j]) != -1) {
				m2 = (pathSize[j] / 2 - 1) * 3;
				left = 0;
				right = 4;
				end = m2 + 5 - 1;
				if (k <= 5) {
					left = 5 - k;
				} else if (k > m2) {
					right = end - k;
				}
				size = right - left + 1;
				if (k > m2) {
					k = m2;
				}
				width = k;
				width2 = k % 3;
				while (width >= k - size) {
					p = width / 3 * 2;
					dx = dy = 0;

					if (end <= 0) {
						return;
					}
					if (pathOutlines[j][p + 2] == pathOutlines[j][p]) {
						if (pathOutlines[j][p + 1] > (pathOutlines[j])[p + 3]) {
							dy = -13;
						} else {
							dy = 13;
						}
					} else if (pathOutlines[j][p] > pathOutlines[j][p + 2]) {
						dx = -13;

					} else {
						dx = 13;
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.clipRect(pathOutlines[j][p] - mw2
							+ dx * width2, pathOutlines[j][p + 1] - mw2
							+ dy * width2, d, d);
					int frame = right--;
					drawSpriteAt(graphics,
							("?@A>BCDE?").charAt(groupColors[j]),
							pathOutlines[j][p] - mw2 + dx
									* width2, pathOutlines[j][p + 1]
									- mw2 + dy * width2 - frame * d,
							Graphics.TOP | Graphics.LEFT);

					if (width2 == 0) {
						width2 = 3;
					}
					width--;
					width2--;
				}

			}

			j = j + 1;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// Collects the outline edges of each path's cells and chains them into pathOutlines
	private static void buildPaths() {
		int z, row, col, i, cell;

		for (z = 0; z < activePathCount; z++) {
			i = -1;
			markedPaths |= 0x01 << z;
			pathOffset[z] = 0;
			for (cell = 0; cell < 36; cell++) {

				if ((activeMasks[z] & (1L << cell)) != 0) {
					col = cell % 6;
					row = cell / 6;

					if (row == 0 || (activeMasks[z] & (1L << (cell - 6))) == 0) {
						edgeSource[++i] = boardX + col * 26;
						edgeSource[++i] = boardY + row * 26;
						edgeTarget[i - 1] = boardX + col * 26 + 26;
						edgeTarget[i] = boardY + row * 26;
					}
					if (col == 0 || (activeMasks[z] & (1L << (cell - 1))) == 0) {
						edgeSource[++i] = boardX + col * 26;
						edgeSource[++i] = boardY + row * 26 + 26;
						edgeTarget[i - 1] = boardX + col * 26;
						edgeTarget[i] = boardY + row * 26;
					}
					if (row == 5 || (activeMasks[z] & (1L << (cell + 6))) == 0) {
						edgeSource[++i] = boardX + col * 26 + 26;
						edgeSource[++i] = boardY + row * 26 + 26;
						edgeTarget[i - 1] = boardX + col * 26;
						edgeTarget[i] = boardY + row * 26 + 26;
					}
					if (col == 5 || (activeMasks[z] & (1L << (cell + 1))) == 0) {
						edgeSource[++i] = boardX + col * 26 + 26;
						edgeSource[++i] = boardY + row * 26;
						edgeTarget[i - 1] = boardX + col * 26 + 26;
						edgeTarget[i] = boardY + row * 26 + 26;
					}

				}

			}
			int pos = 0;
			pathOutlines[z][pos++] = edgeSource[0];
			pathOutlines[z][pos++] = edgeSource[1];
			pathOutlines[z][pos++] = edgeTarget[0];
			pathOutlines[z][pos++] = edgeTarget[1];
			row = 2;
			while (row != i + 3) {

				col = 2;
				while (col < i) {

					if (pathOutlines[z][row] == edgeSource[col]
							&& pathOutlines[z][row + 1] == edgeSource[col + 1]) {
						pathOutlines[z][pos++] = edgeTarget[col];
						pathOutlines[z][pos++] = edgeTarget[col + 1];

					}
					col = col + 2;
				}
				row = row + 2;
			}
			if (row > maxPathLength) {
				maxPathLength = row;
			}
			pathSize[z] = row;
		}

	}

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
            if ((cell = nextSetBitFrom(occupancy[blockerLayer], cell + 1)) == -1) {
                return;
            }
            int y = top + cell / 6 * 26;
            int x = left + cell % 6 * 26;
            if ((ringCells & 1L << cell) != 0L) {
                if (++ringIndex != 2 && firstRingSize != -1) {
                    if (ringIndex == 1) {
                        size = 26 + firstRingSize;
                    }
                } else {
                    size = 26 + secondRingSize;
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

    private static void paintBlockers(Graphics graphics) {
        int count;
        if ((count = countBlockers(occupancy)) == 0) {
            return;
        }
        int cell = -1;
        for (int i = 0; i < count; i++) {
            graphics.setClip(boardX, boardY, boardSize, boardSize);
            int left = boardX;
            int top = boardY;
            if ((cell = nextSetBitFrom(occupancy[blockerLayer], cell + 1)) == -1) {
                return;
            }
            int y = top + cell / 6 * 26;
            int x = left + cell % 6 * 26;
            if (Game.state == 9) {
                if (slideColumn != cell % 6 && altColumn != cell % 6) {
                    if (slideRow == cell / 6 || altRow == cell / 6) {
                        x += slideOffsetX;
                    }
                } else {
                    y += slideOffsetY;
                }
            }
            if ((ringCells & 1L << cell) == 0L) {
                graphics.clipRect(x, y, getImageWidth(128), getImageHeight(128));
                drawSpriteAt(graphics, 128, x, y, Graphics.TOP | Graphics.LEFT);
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
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    private static void paintBoard(Graphics graphics, int step, int originX, int originY) {
        graphics.setClip(originX, originY, 156, 156);
        settled = true;
        if (Game.fallSpeed == 0) {
            dropProgress = 0;
            for (int cell = 0; cell < 36; cell++) {
                if (cellCounts[cell] != 0) {
                    long bit = 1L << cell;
                    cellWobble[cell] = 0;
                    occupancy[flagMoveDown] &= ~bit;
                    occupancy[flagMoveUp] &= ~bit;
                    occupancy[flagMoveLeft] &= ~bit;
                    occupancy[flagMoveRight] &= ~bit;
                    occupancy[flagMoving] &= ~bit;
                }
            }
        }
        dropProgress += Game.fallSpeed;
        for (int cell = 0; cell < 36; cell++) {
            long bit = 1L << cell;
            if (findColor(bit, occupancy) < 0) {
                continue;
            }
            boolean selected = false;
            int column = cell % 6;
            int x = originX + column * 26;
            if (cursorIndex == cell) {
                selected = true;
            } else if ((occupancy[boxLayer] & bit) != 0L) {
                continue;
            }
            int target;
            int progress;
            int y;
            if (cellCounts[cell] >= 0) {
                if ((occupancy[riseLayer] & 1L << cell) == 0L) {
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
                if (specialPlaced && column == cascadeColumn) {
                    target = (rows + cascadeLength) * 26;
                    progress = dropProgress + delay;
                    y = originY - 26 * rowsAbove + Math.min(progress, target) - cascadeLength * 26;
                } else if ((occupancy[riseLayer] & columnMask << cell % 6) == 0L) {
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
                cellWobble[cell]--;
                if (cellWobble[cell] < -4) {
                    cellWobble[cell] = -4;
                }
                occupancy[flagMoveDown] |= bit;
                occupancy[flagMoving] |= bit;
            } else {
                updateCellOffset(cell, false);
            }
            int droppedY = y + cellWobble[cell];
            if (testBits(1L << cell, riseLayer, occupancy));
            drawCellWithOffset(graphics, cell, x, y, -1, selected, x, droppedY);
            if (testBits(bit, blockerLayer, occupancy)) {
                graphics.setClip(originX, originY, 156, 156);
                graphics.clipRect(x, y, getImageWidth(128), getImageHeight(128));
                drawSpriteAt(graphics, 128, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (!specialPlaced && cursorIndex >= 0 && cascadeColumn >= 0) {
            for (int i = 0; i < cascadeLength; i++) {
                int x = originX + cascadeColumn * 26;
                int rowsAbove = cascadeLength - i + cascadeBase;
                int rows = cascadeBase + cascadeLength;
                int y = originY - 26 * rowsAbove + Math.min(dropProgress, rows * 26);
                drawCell(graphics, 6 * i + cascadeColumn, x, y, cascadeColors[cascadeLength - i - 1], false);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintLevelAndScore(Graphics graphics) {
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
        int score = (int) (scoreTotal - pendingScore);
        drawNumber(graphics, score, 155 - numberWidth(score, 2), labelY, 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws the digits most significant first and returns the total width drawn.
    private static int drawNumber(Graphics graphics, int value, int x, int y, int glyphFont, int style) {
        int width = 0;
        if (value > 9) {
            width = 0 + drawNumber(graphics, value / 10, x + 0, y, glyphFont, style);
        }
        char glyph = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".charAt(value % 10 + style * (glyphCount / 4));
        drawChar(graphics, glyph, x + width, y, glyphFont);
        return width + fontCharWidth(glyph, glyphFont);
    }

    private static void paintFloatingScores(Graphics graphics) {
        if (!Game.showInfo && Game.state != 3 && Game.state != 10) {
            for (int i = 0; i < blockX.length; i++) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (blockAge[i] == -1) {
                    continue;
                }
                blockAge[i]++;
                int rise = blockAge[i] * -1;
                if (blockAge[i] == 20) {
                    blockAge[i] = -1;
                }
                if (!blockPlaced[i] && placePopup(i)) {
                    blockPlaced[i] = true;
                }
                if (blockPlaced[i]) {
                    int fade = 0;
                    if (20 + rise <= 6) {
                        fade = 3 - (20 + rise) / 2;
                    }
                    if (blockValue[i] == -2000) {
                        int frameOffset = fade * 12;
                        graphics.clipRect(blockX[i], blockY[i] + rise, getImageWidth(60), 12);
                        drawSpriteAt(graphics, 60, blockX[i], blockY[i] + rise - frameOffset, Graphics.TOP | Graphics.LEFT);
                    } else if (blockValue[i] == -1000) {
                        int frameOffset = fade * 12;
                        graphics.clipRect(blockX[i], blockY[i] + rise, getImageWidth(142), 12);
                        drawSpriteAt(graphics, 142, blockX[i], blockY[i] + rise - frameOffset, Graphics.TOP | Graphics.LEFT);
                    } else if (blockValue[i] <= 0) {
                        graphics.clipRect(blockX[i] - 1, blockY[i] + rise, popupGlyphWidth, popupGlyphHeight - -2);
                        drawSpriteAt(graphics, 19, blockX[i] - popupGlyphWidth * 10, blockY[i] + rise - fade * popupGlyphHeight, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        drawNumber(graphics, blockValue[i] * -1, blockX[i] + popupGlyphWidth, blockY[i] + rise, 4, fade);
                    } else {
                        drawNumber(graphics, blockValue[i], blockX[i], blockY[i] + rise, 4, fade);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    private static void paintSparkles(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (sparkles[0] == -1) {
            return;
        }
        for (int i = 0; i < sparkles.length; i += 4) {
            if (sparkles[i + 2] >= 0) {
                sparkles[i + 2]--;
                sparkles[i + 3]++;
                int frame = sparkles[i + 3] % 4;
                char frameOffset = "\0\0\0\20\0\40\0\60".charAt(2 * frame + 1);
                char frameWidth = "\20\20\20\20\20\20\20\20".charAt(2 * frame);
                char frameHeight = "\20\20\20\20\20\20\20\20".charAt(2 * frame + 1);
                graphics.clipRect(sparkles[i + 0] - (spacing >> 1), sparkles[i + 1], frameWidth, frameHeight);
                drawSpriteAt(graphics, 6, sparkles[i + 0] - (spacing >> 1), sparkles[i + 1] - frameOffset, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.clipRect(sparkles[i + 0] - (spacing >> 1), sparkles[i + 1], frameWidth, frameHeight);
                drawSpriteAt(graphics, 6, sparkles[i + 0] - (spacing >> 1), sparkles[i + 1] - frameOffset, Graphics.TOP | Graphics.LEFT);
            } else {
                sparkles[i + 0] = -1;
                sparkles[i + 1] = -1;
                sparkles[i + 2] = -1;
                sparkles[i + 3] = -1;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void spawnSparkle(int x, int y, int duration) {
        int slot = 0;
        while (sparkles[slot] >= 0) {
            slot += 4;
            if (slot >= sparkles.length) {
                return;
            }
        }
        sparkles[slot + 0] = x;
        sparkles[slot + 1] = y;
        sparkles[slot + 2] = duration;
        sparkles[slot + 3] = nextRandom(4);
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
        drawSpriteAt(graphics, 37, x - (frame - frameShift) * 7, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintInfoPanel(Graphics graphics) {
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
                drawSpriteAt(graphics, 120, leftX - leftFrame, leftY, Graphics.TOP | Graphics.LEFT);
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
                drawSpriteAt(graphics, 119, rightX - rightFrame, rightY, Graphics.TOP | Graphics.LEFT);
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
                drawSpriteAt(graphics, 132, downX - downFrame, downY, Graphics.TOP | Graphics.LEFT);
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
                drawSpriteAt(graphics, 131, upX - upFrame, upY, Graphics.TOP | Graphics.LEFT);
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
                drawSpriteAt(graphics, 50, fireX - fireFrame, fireY, Graphics.TOP | Graphics.LEFT);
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
                        drawSpriteAt(graphics, "?@A>BCDE?".charAt((point >> 1) % 5), x - half, y - half - frameOffset, Graphics.TOP | Graphics.LEFT);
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

    private static void loadLogo() {
        try {
            loadingImage = Image.createImage("/l.png");
            Image.createImage("/l1.png");
            Image.createImage("/l2.png");
            Image.createImage("/l3.png");
        } catch (Exception exception) {
        }
    }

    private static void releaseLogo() {
        loadingImage = null;
    }
    private static void paintLoadingScreen(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        int barLength = (canvasWidth * 80 / 100);

        int barTop = 0;
        if (loadingImage != null) {
            int logoAreaHeight = 0 + loadingImage.getHeight() + 10 + 10;
            int logoY = (canvasHeight - logoAreaHeight) / 2;

            drawImageIfPresent(g, loadingImage, canvasWidth / 2, logoY, Graphics.TOP | Graphics.HCENTER);

            logoY += logoAreaHeight - 10;

            barTop = logoY;
        } else {
            barTop = (canvasHeight - 10) / 2;
        }


        if (loadPercent > 0) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(8947848);

            g.fillRoundRect((canvasWidth - barLength) / 2, barTop, barLength, 10, 3, 3);

            drawGradientBar(g, (canvasWidth - barLength) / 2, barTop + 1, barLength / 2, (10 - 2 - 1), 136, 136, 136, 238, 238, 238, false);

            drawGradientBar(g, (canvasWidth - barLength) / 2 + barLength / 2, barTop + 1, barLength / 2, (10 - 2 - 1), 238, 238, 238, 136, 136, 136, false);

            int fillLength = Math.min(loadPercent * (barLength - 2) / 100, barLength - 2);
            g.setColor(13369344);
            g.fillRoundRect((canvasWidth - barLength) / 2 + 1, barTop + 1, fillLength, (10 - 2), 3, 3);
        }
    }

    static int getTimeStage() {
        int extraTicks = 0;

        int stageCount = 0;

        for (int stageStart = 0; stageStart <= elapsedTicks; stageStart += 200 + extraTicks) {
            extraTicks += 10;
            stageCount++;
        }

        stageCount--;

        return stageCount;
    }

    private static void drawStageBar(Graphics g) {
        int timeStage = getTimeStage();
        int segment = timeStage % ("\0\0\0\0\0".length() + 1);

        if (segment == 0) {
            if (timeStage > 0 && barSegments != 0) {
                levelDone = true;
            } else {
                barSegments = 0;
            }
        }
        barSegments = segment;

        g.setClip(34, 181, barSegmentWidth * barSegments, barHeight);

        drawSpriteAt(g, 12, 34, 181, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawBalls(Graphics g) {
        int keptClipX = g.getClipX();
        int keptClipY = g.getClipY();
        int keptClipW = g.getClipWidth();
        int keptClipH = g.getClipHeight();

        int variantCount = variantLayerEnd - firstVariantLayer;

        int groupBase = 0;
        int groupNo = 1;

        if (cellData[0] > 0 && dropCount > 0) {
            short size = cellData[0];

            // each group: its size, then eight columns of "size" entries each
            for (int p = 1; p <= groupBase + size + 1; p++) {
                if (p + 1 >= cellData.length) {
                    continue;
                }

                if (p == groupBase + size + 1) {
                    groupNo++;
                    groupBase = p + size * 8 - size;

                    if (groupBase + 1 >= cellData.length || groupNo > dropCount) {
                        g.setClip(keptClipX, keptClipY, keptClipW, keptClipH);
                        return;
                    }

                    size = cellData[groupBase];

                    if (size <= 0 || groupNo > dropCount) {
                        g.setClip(keptClipX, keptClipY, keptClipW, keptClipH);
                        return;
                    }

                    p = groupBase;

                    continue;
                }

                if (cellData[p + 1 * size - size] == -1) {
                    continue;
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                short state = cellData[p + 1 * size - size];
                short ballType = cellData[p + 8 * size - size];
                short x = cellData[p + 2 * size - size];
                short y = cellData[p + 3 * size - size];
                short arrowVariant = cellData[p + 4 * size - size];

                int fillEdgeX = 31 + (124 * (filledCount * 100 / progressMax) / 100);

                switch (ballType) {
                    case 1:
                    case 2: {
                        if (arrowVariant < variantCount && arrowVariant >= 0) {
                            if (ballType == 1) {
                                drawPreviewArrow(g, x, y, arrowVariant, 0);
                            } else {
                                drawPreviewArrow(g, x, y, arrowVariant, fillEdgeX);
                            }
                        }
                    }
                    break;

                    case 3: {
                        int animFrame = 0;

                        if (state < 3) {
                            animFrame = state;
                        } else if (state >= 8) {
                            animFrame = state - 8;
                            animFrame = 3 - animFrame;
                        } else {
                            animFrame = 3;
                        }

                        char sparkTop = "\0\0\0\20\0\40\0\60".charAt(2 * animFrame + 1);

                        g.clipRect(x, y, "\20\20\20\20\20\20\20\20".charAt(2 * animFrame), "\20\20\20\20\20\20\20\20".charAt(2 * animFrame + 1));
                        drawSpriteAt(g, 6, x, y - sparkTop, Graphics.TOP | Graphics.LEFT);
                    }
                    break;

                    case 4: {
                        int animFrame = 0;
                        if (state >= 2) {
                            animFrame = 4 - state;
                        }

                        animFrame = animFrame * (getImageWidth(37) / 3);

                        g.clipRect(Math.max(x, fillEdgeX), y, (getImageWidth(37) / 3), getImageHeight(37));

                        drawSpriteAt(g, 37, x - animFrame, y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;

                    case 5: {
                        int animFrame = state;
                        if (state >= 3) {
                            animFrame = 6 - state;
                        }

                        char sparkTop = "\0\0\0\20\0\40\0\60".charAt(2 * animFrame + 1);
                        char sparkW = "\20\20\20\20\20\20\20\20".charAt(2 * animFrame);
                        char sparkH = "\20\20\20\20\20\20\20\20".charAt(2 * animFrame + 1);

                        g.clipRect(Math.max(x, fillEdgeX), y, sparkW, sparkH);
                        drawSpriteAt(g, 6, x, y - sparkTop, Graphics.TOP | Graphics.LEFT);
                    }
                    break;

                    default:
                        break;
                }
            }
        }

        g.setClip(keptClipX, keptClipY, keptClipW, keptClipH);
    }

    private static void drawFigureAt(Graphics g, int x, int y, int variant, int faceFrame, int eyeFrame, boolean crying) {
        int priorClipX = g.getClipX();
        int priorClipY = g.getClipY();
        int priorClipW = g.getClipWidth();
        int priorClipH = g.getClipHeight();

        boolean altPose = nextRandom(80) == 0;

        char figureSprite = "\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(variant);

        int figureLeft = x - (getImageWidth(figureSprite) >> 1);
        int figureHeight = getImageHeight(figureSprite);
        int figureTop = y - (figureHeight >> 1);

        short faceTop = (short) ("\0\0\0\24\0\50".charAt(faceFrame * 2 + 1));
        short faceW = (short) ("\30\24\30\24\30\24".charAt(faceFrame * 2 + 0));
        short faceH = (short) ("\30\24\30\24\30\24".charAt(faceFrame * 2 + 1));

        int faceX = x - (getImageWidth(133) >> 1);
        int faceY = figureTop + figureHeight - faceH - faceH / 5;

        short eyeTop = (short) ("\0\0\0\4\0\10".charAt(eyeFrame * 2 + 1));
        short eyeW = (short) ("\4\4\4\4\4\4".charAt(eyeFrame * 2 + 0));
        short eyeH = (short) ("\4\4\4\4\4\4".charAt(eyeFrame * 2 + 1));

        int eyeIndex = faceFrame * ("\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".length() / bodyFrameCount) + eyeFrame * 2;
        int eyeX = faceX + ((short) (("\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(eyeIndex + 0))));
        int eyeY = faceY + ((short) (("\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(eyeIndex + 1))));

        eyeIndex = faceFrame * ("\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".length() / bodyFrameCount) + eyeFrame * 2;
        int eye2X = faceX + ((short) (("\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(eyeIndex + 0))));
        int eye2Y = faceY + ((short) (("\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(eyeIndex + 1))));

        g.setClip(figureLeft, figureTop, getImageWidth(figureSprite), figureHeight);

        drawSpriteAt(g, figureSprite, figureLeft, figureTop, Graphics.TOP | Graphics.LEFT);

        if (!altPose) {
            g.setClip(faceX, faceY, faceW, faceH);
            drawSpriteAt(g, crying ? 7 : 133, faceX, faceY - faceTop, Graphics.TOP | Graphics.LEFT);

            g.setClip(eyeX, eyeY, eyeW, eyeH);
            drawSpriteAt(g, 18, eyeX, eyeY - eyeTop, Graphics.TOP | Graphics.LEFT);

            g.setClip(eye2X, eye2Y, eyeW, eyeH);
            drawSpriteAt(g, 18, eye2X, eye2Y - eyeTop, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(faceX, faceY, getImageWidth(82), getImageHeight(82));

            drawSpriteAt(g, 82, faceX, faceY, Graphics.TOP | Graphics.LEFT);
        }

        if (crying) {
            // four sparks of four ints each: x, y, lifetime, age (-1 when idle)
            for (int i = 0; i < 16; i += 4) {

                if (tearDrops[i + 3] < 0 && nextRandom(20) == 0) {
                    if (nextRandom(2) == 0) {
                        tearDrops[i + 0] = eyeX;
                        tearDrops[i + 1] = eyeY + eyeH;
                        tearDrops[i + 2] = 20 + nextRandom(20);
                        tearDrops[i + 3] = 0;
                    } else {
                        tearDrops[i + 0] = eye2X;
                        tearDrops[i + 1] = eye2Y + eyeH;
                        tearDrops[i + 2] = 20 + nextRandom(20);
                        tearDrops[i + 3] = 0;
                    }
                }


                if (tearDrops[i + 3] >= 0) {
                    tearDrops[i + 1]++;

                    tearDrops[i + 3]++;

                    if (tearDrops[i + 3] >= tearDrops[i + 2]) {
                        tearDrops[i + 3] = -1;
                        continue;
                    }

                    int tearFrame = tearDrops[i + 3] / (tearDrops[i + 2] / 3);

                    if (tearFrame > 2) {
                        tearFrame = 2;
                    }

                    char tearH = "\4\0\4\4\4\10".charAt(tearFrame * 2 + 0);
                    char tearTop = "\4\0\4\4\4\10".charAt(tearFrame * 2 + 1);

                    g.setClip(tearDrops[i + 0], tearDrops[i + 1], getImageWidth(112), tearH);

                    drawSpriteAt(g, 112, tearDrops[i + 0], tearDrops[i + 1] - tearTop, Graphics.TOP | Graphics.LEFT);

                    g.setClip(tearDrops[i + 0], tearDrops[i + 1], getImageWidth(112), tearH);

                    drawSpriteAt(g, 112, tearDrops[i + 0], tearDrops[i + 1] - tearTop, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        g.setClip(priorClipX, priorClipY, priorClipW, priorClipH);
    }

    private static void loadSoundData() {

        try {
            DataInputStream is = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            int soundCount = is.readUnsignedByte();
            int size = 0;
            size = is.readUnsignedShort(); // total size

            for (int i = 0; i < soundCount; i++) {
                size = is.readInt();
                int trackCount = is.readUnsignedByte();

                int[] trackIds = new int[trackCount];
                int entryFormat = is.readUnsignedByte();
                int entrySize = is.readUnsignedByte();

                for (int j = 0; j < trackCount; j++) {
                    trackIds[j] = is.readUnsignedByte();

                    if (entryFormat == 1 && entrySize == 8) {
                        mediaStart[trackIds[j]] = is.readInt();
                        mediaEnd[trackIds[j]] = is.readInt();
                    } else {
                        is.skip(entrySize);
                    }
                }
                int dataLength = is.readUnsignedShort();
                byte[] soundData = new byte[dataLength];
                readFully(is, soundData, 0, dataLength);

                char playerKind = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(trackIds[0]);

                switch (playerKind) {
                    case 0: {
                        player = Manager.createPlayer(new ByteArrayInputStream(soundData), "audio/midi");
                        if (player != null) {
                            player.realize();
                            player.prefetch();

                            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                            if (vc != null) {
                                vc.setLevel(70);
                            }
                            player.setLoopCount(1);
                            player.start();
                            player.stop();
                        }
                    }
                    break;
                }
            }
            is.close();
        } catch (Exception e) {
        }
    }

    public static void setSoundOnOff(boolean value) {
        soundEnabled = value;
    }

    public static boolean isSoundPlaying() {
        return soundEnabled;
    }

    public static void releaseSound() {
        sound(-1, 1);
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void updateSound() {
        if (currentTrack == -1) {
            return;
        }

        char kind = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(currentTrack);

        long mediaTime = 0;

        switch (kind) {
            case 0: {
                if (player != null) {
                    mediaTime = player.getMediaTime();

                    if (mediaTime >= mediaEnd[currentTrack]) {
                        if (loopTrack) {
                            soundCommand(currentTrack, 0, 1);
                        } else {
                            sound(-1, 1);
                        }
                    }
                }
            }
            break;
        }
    }

    public static void sound(int trackId, int action) {
        soundCommand(trackId, action, 0);
    }

    public static void soundCommand(int trackNo, int actionCode, int loopFlags) {
        switch (actionCode) {
            case 0: {
                if (soundEnabled && trackNo >= 0 && trackNo < 22) {
                    try {
                        loopTrack = ((loopFlags & 1) != 0);

                        char trackKind = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(trackNo);

                        if (trackKind != -1) {
                            sound(-1, 1);

                            if (trackKind == 0 && player != null) {
                                player.setMediaTime(mediaStart[trackNo]);
                                player.start();
                            }

                            currentTrack = trackNo;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
            break;

            case 1: // SND_CMD_STOP
                pendingTrack = -1;
                // falls through: stops the player too, but only a pause keeps the track for resume
            case 2: {
                if (currentTrack != -1) {
                    try {
                        char currentKind = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(currentTrack);

                        if (currentKind == 0 && player != null) {
                            player.stop();
                        }

                        pendingTrack = actionCode == 2 ? currentTrack : -1;
                        currentTrack = -1;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
            break;

            case 3: {
                if (soundEnabled == true) {
                    // re-initialise the player, then resume the saved track
                    try {
                        player.realize();
                        player.prefetch();

                        player.setLoopCount(1);
                        player.start();
                        player.stop();
                    } catch (Exception e) {
                    }

                    if (pendingTrack != -1) {
                        char trackKind = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(pendingTrack);

                        if (trackKind == 0 && player != null) {
                            try {
                                player.setMediaTime(mediaStart[pendingTrack]);
                                player.start();
                            } catch (Exception e) {
                            }
                        }

                        currentTrack = pendingTrack;
                        pendingTrack = -1;
                    }
                } else {
                    sound(-1, 1);
                }
            }
            break;

            default:
                break;
        }
    }

    private static void drawGradientBar(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, boolean isHorizontal) {
        int i = 0;

        int maxSteps = 0;

        if (isHorizontal) {
            maxSteps = h;
        } else {
            maxSteps = w;
        }

        int deltaR = ((r2 - r1) * 10000) / maxSteps;
        int deltaG = ((g2 - g1) * 10000) / maxSteps;
        int deltaB = ((b2 - b1) * 10000) / maxSteps;

        int r = 10000 * r1;
        int gr = 10000 * g1;
        int b = 10000 * b1;

        for (i = 0; i < maxSteps; i++) {
            int ri = r / 10000;
            int gi = gr / 10000;
            int bi = b / 10000;

            g.setColor(ri, gi, bi);

            if (isHorizontal) {
                g.drawLine(x, y + i, x + w, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h);
            }

            r += deltaR;
            gr += deltaG;
            b += deltaB;
        }
    }

    static void configureSoftKeys(boolean keysVisible, int keyStyle, int keyBackground) {
        softKeysVisible = keysVisible;
        softKeyStyle = keyStyle;
        softKeyBackground = keyBackground;
        updateLayout();
    }

    private static void measureSoftKeys() {
        softKeyHeight = fontHeight(0);
    }

    private static int getKeyMask(int keyCode) {

        int mask = 0;

        switch (keyCode) {
            case Canvas.KEY_POUND:
                mask = 2048;
                break;
            case Canvas.KEY_STAR:
                mask = 1024;
                break;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                mask = 1 << (keyCode - Canvas.KEY_NUM0);
                break;
            default:
                break;
        }

        if (!digitKeysMapped || keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
            boolean mapped = false;

            for (int i = 0; i < "\ufffa\ufff9123456789".length(); i++) {
                if (keyCode == ((short) ("\ufffa\ufff9123456789".charAt(i)))) {
                    mask |= 1 << "\026\027\001\016\003\014\020\015\007\017\011".charAt(i);
                    mapped = true;
                }
            }

            int keyAction = 0;

            if (instance != null) {
                try {
                    keyAction = instance.getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                }
            }

            // game actions only count when no explicit key mapping matched
            if (!mapped) {
                switch (keyAction) {
                    case Canvas.UP:
                        mask |= 0x4000;
                        break;
                    case Canvas.LEFT:
                        mask |= 0x1000;
                        break;
                    case Canvas.RIGHT:
                        mask |= 0x2000;
                        break;
                    case Canvas.DOWN:
                        mask |= 0x8000;
                        break;
                    case Canvas.FIRE:
                        mask |= 0x10000;
                        break;
                    default:
                        break;
                }
            }
        }

        // soft keys without an assigned command are ignored
        if ((mask & 0x400000) != 0 && softKeyCommands[0] < 0) {
            mask &= ~0x400000;
        }

        if ((mask & 0x800000) != 0 && softKeyCommands[1] < 0) {
            mask &= ~0x800000;
        }

        return mask;
    }

    private static void pressKey(int keyCode) {
        int mask = getKeyMask(keyCode);

        pressedKeys |= mask;
        heldKeys |= mask;
    }

    static int takePressedKeys() {
        int key = pressedKeys;
        pressedKeys = 0;
        return key;
    }

    static int getHeldKeys() {
        return heldKeys;
    }

    private static void releaseKey(int keyCode) {
        heldKeys &= ~getKeyMask(keyCode);
    }

    static void setSoftKeyCommands(int[] labelIds, int[] commandSides) {
        if (labelTexts == null || labelTexts.length != labelIds.length) {
            labelTexts = new String[labelIds.length];
        }

        slotIndexMap = commandSides;

        for (int i = 0; i < labelIds.length; i++) {
            labelTexts[i] = labels[labelIds[i]];
        }

        System.arraycopy(commandSides, 0, slotIndexMap, 0, slotIndexMap.length);
    }

    static void clearSoftKeys() {
        for (int i = 0; i < 2; i++) {
            softKeyCommands[i] = -1;
        }
    }

    static void saveSoftKeys() {
        for (int i = 0; i < 2; i++) {
            savedSoftKeyCommands[i] = softKeyCommands[i];
        }
    }

    static void restoreSoftKeys() {
        for (int i = 0; i < 2; i++) {
            softKeyCommands[i] = savedSoftKeyCommands[i];
        }
    }

    static void showSoftKey(int commandId) {
        softKeyCommands[slotIndexMap[commandId]] = commandId;
    }
	private static void drawSoftKeys(Graphics g, int keyColor, int barStyle, int fillColor)
	{
		int index;
		int index2;
		g.translate(-g.getTranslateX(),-g.getTranslateY());
		g.setClip(0,0,canvasWidth,canvasHeight);
		if ( fillColor > -1 && barStyle == 1)
		{
			g.setColor( fillColor);
			g.fillRect(0,canvasHeight-getSoftKeyAreaHeight(),canvasWidth,getSoftKeyAreaHeight());
		}
		if ((index=softKeyCommands[0])!=-1)
		{
			String key=labelTexts[index];
			index2=0;
			int left=softKeyMargin;
			int top=canvasHeight-softKeyHeight-softKeyMargin;
			if ( barStyle == 3 && fillColor >= 0)
			{
				int stringWidth=stringWidth(key,0);
				g.setColor( fillColor);
				g.fillRect(left,top,stringWidth+2,softKeyHeight);
			}
			g.setColor(keyColor);
			drawAligned(g, key, 0, key.length(), left+index2, top, 0, 1);
		}
		if ((index=softKeyCommands[1])!=-1)
		{
			String key=labelTexts[index];
			int right=canvasWidth-1-softKeyMargin;
			int top=canvasHeight-softKeyHeight-softKeyMargin;
			if ( barStyle == 3 && fillColor >= 0)
			{
				int stringWidth2=stringWidth(key,0);
				g.setColor( fillColor);
				g.fillRect(right-1-stringWidth2,top,stringWidth2+2,softKeyHeight);
			}
			g.setColor(keyColor);
			drawAligned(g, key, 0, key.length(), right, top, 0, 3);
		}
	}

	private static int getSoftKeyAreaHeight()
	{
		if(softKeysVisible)
			return softKeyHeight+softKeyMargin*2;
		return 0;
	}

	private static void resetMenuPosition()
	{
		heldKeys=0;
		pressedKeys=0;
	}

	static boolean isSoftKeyShowing( int keySide, int commandNo)
	{
		return softKeyCommands[keySide]==commandNo;
	}
	public static void initialize()
	{
		loadLogo();
		initFonts();
		loadSoundData();
		loadPatchData();
		loadImages(0,true);
		measureSoftKeys();
		updateLayout();
		initLayout();
	}
  
	private static void updateProgress( int progressPercent)
	{
		if ( loadPercent < 0 && progressPercent >= 0)
		{
			loadStartMillis=System.currentTimeMillis();
		}
		if ( progressPercent>=0 && !hidden)
		{
			loadPercent=progressPercent;
			long currentTime=System.currentTimeMillis();
			// paces loading so that the full bar takes at least five seconds
			long delay=(5000*progressPercent)/100-(currentTime-loadStartMillis);
			if(delay>0)
			{
				try
				{
					Thread.sleep(delay);
				}
				catch(Exception e){}
			}
			if(currentTime-lastRepaintMillis>100)
			{
				instance.repaint();
				instance.serviceRepaints();
				lastRepaintMillis=currentTime;
			}
		}
		if ( progressPercent < 0)
		{
			loadPercent=100;
			instance.repaint();
			instance.serviceRepaints();
			loadPercent=progressPercent;
			releaseLogo();
		}
	}


	public static boolean saveRecord(String name,byte[] data,int offset,int len)
	{
		RecordStore recordStore=null;
		boolean completion=false;
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch ( Exception e){}
		try
		{
			recordStore=RecordStore.openRecordStore(name,true);			
			recordStore.addRecord(data,offset,len);
			recordStore.closeRecordStore();
			completion=true;
		}
		catch ( Exception e)
		{
			try { recordStore.closeRecordStore(); } catch ( Exception e2){}
		}
		return completion;
	}
	

	

	public static boolean deleteRecord(String name)
	{
		boolean completion=false;
		try
		{
			RecordStore.deleteRecordStore(name);
			completion=true;
		}
		catch ( Exception e){}
		return completion;
	}

	public static byte[] loadRecord(String name)
	{
		RecordStore recordStore=null;
		byte[] recordData=null;
		try
		{
			recordStore=RecordStore.openRecordStore(name,false);
			recordData=recordStore.getRecord(1);
			recordStore.closeRecordStore();
		}
		catch ( Exception e)
		{
			try { recordStore.closeRecordStore(); } catch ( Exception e2){}
		}
		return recordData;
	}

	private static boolean recordExists( String name)
	{
		boolean storeFound;
		RecordStore recordStore=null;
		try
		{
			recordStore=RecordStore.openRecordStore(name,false);
			recordStore.closeRecordStore();
			storeFound=true;
		}
		catch ( Exception e)
		{
			storeFound=false;
		}
		return storeFound;
	}

	static int readFully(InputStream is,byte[] b,int off,int len)
	{
		int bytes = 0;
		int lastBytesRead = 0;
		try 
		{
			if ( is != null && b != null && (len + off) <= b.length)
			{
				while ( bytes < len && (lastBytesRead = is.read(b,off + bytes,len - bytes)) > 0)
					bytes += lastBytesRead;		
			}
		}
		catch ( Exception e){}
		if ( bytes > 0)
			return bytes;
		return -1;
	}
	private static int randomBelow( int bound,Random random)
	{
		return (random.nextInt() & Integer.MAX_VALUE)% bound;
	}

	static int nextRandom( int bound)
	{
		return randomBelow(bound,random);
	}
	private static void loadImages( int mask,boolean loadAll)
	{
		DataInputStream dis=new DataInputStream(imagePath.getClass().getResourceAsStream(imagePath));
		int index=0;
		try
		{
			int index2=0;
			byte[] imageData=new byte[6796];
			int length = 0;
			for(int i=0;i<167;i++)
			{
				index=dis.readInt();
				int wanted=(loadAll || (index & mask)!=0)?1:0; 
				if((index=dis.readUnsignedShort())!=0)
				{
					index2=dis.readInt();
					if(wanted!=0 || (index2 & mask)!=0)
					{
						length=index;
						readFully(dis,imageData,0,index);
					}
					else
						dis.skipBytes(index);
				}
				if(wanted!=0 && images[i]==null)
				{
					loadImage(i,imageData,0,length);
					updateProgress(i*100/167);
				}
			}	
			dis.close();
		}
		catch (Exception e){}
		updateProgress(-1);
	}
	private static int findImageIndex(int index,int wantedKey,int ignoredBits)
	{
		// step back to the start of the group
		while("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index)!=0)
			index=index-1;
		do
		{
			if(images[index]!=null && ((wantedKey ^ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index)) & (~ignoredBits))==0)
				return index;
			index=index+1;
		}while(index<"\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".length() && ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index))!=0);
		return -1;
	}

	private static void loadPatchData()
	{
		InputStream is=imagePath.getClass().getResourceAsStream("/p");
		patchData=new byte[1425];
		readFully(is,patchData,0,1425);
		try { is.close(); } catch ( Exception e){}
		int length=patchData[0] & 0xff;
		short offset=1;
		patchOffsets=new short[length];
		for(int i=0;i<length;i++)
		{
			int offsetData=patchData[offset] & 0xff;
			patchOffsets[i]=offset;
			offset +=1+offsetData*6;
		}
	}
	// rewrites PNG chunks: bit 0 mirrors horizontally, bit 1 vertically, bit 2 swaps palette colours using the patch block in the upper bits
	private static byte[] decodeChunks( byte[] data,int offset,int length,int decodeFlags)
	{
		if(decodeFlags==0)
			return data;
		int inputTotal=offset;
		int outputTotal=0;
		if(decodeBuffer==null)
		{
			decodeBuffer=new byte[6796];
			System.arraycopy(data,inputTotal,decodeBuffer,0,8);
		}
		int flipX=((decodeFlags & 1)!=0)?1:0;
		int flipY=((decodeFlags & 2)!=0)?1:0;
		int remapPalette=((decodeFlags & 4)!=0)?1:0;
		int paletteIndex=decodeFlags>>8;
		inputTotal+=8;
		outputTotal+=8;
		int width=0;
		int height=0;
		byte depth=0;
		int mask=0;
		int rowBytes=0;
		int perByte=0;
		while(inputTotal<offset+length-8)
		{
			if(remapPalette==0 && flipX==0 && flipY==0)
			{
				System.arraycopy(data,inputTotal,decodeBuffer,outputTotal,offset+length-inputTotal);
				break;
			}
			int chunkLength=readIntBE(data,inputTotal,4);
			int chunkId=readIntBE(data,inputTotal+4,4);
			System.arraycopy(data,inputTotal,decodeBuffer,outputTotal,chunkLength+12);
			if(remapPalette!=0 && chunkId==1347179589) // PLTE
			{
				int entries=patchOffsets[paletteIndex];
				int entryCount=patchData[entries++] & 0xff;
				for(int color=0;color<chunkLength/3;color++)
				{
					byte red=decodeBuffer[outputTotal+8+color*3];
					byte green=decodeBuffer[outputTotal+8+color*3+1];
					byte blue=decodeBuffer[outputTotal+8+color*3+2];
					int match=-1;
					for(int entry=0;entry<entryCount;entry++)
					{
						if(red==patchData[entries+entry*6] && green==patchData[entries+entry*6+1] && blue==patchData[entries+entry*6+2])
						{
							match=entry;
							break;
						}
					}
					int matchOffset=entries+6*match;
					if(match!=-1)
						System.arraycopy(patchData,matchOffset+3,decodeBuffer,outputTotal+8+color*3,3);
				}
				int crc=crc32(decodeBuffer,outputTotal+4,chunkLength+4);
				writeIntBE(decodeBuffer,crc,outputTotal+chunkLength+8,4);
				remapPalette=0;
			}
			else if(flipX!=0 || flipY!=0)
			{
				if(chunkId==1229472850) // IHDR
				{
					width=readIntBE(data,inputTotal+8,4);
					height=readIntBE(data,inputTotal+12,4);
					depth=data[inputTotal+16];
					perByte=8/depth;
					mask=(1<<depth)-1;
					rowBytes=width*depth/8+1;
					if((width*depth%8)!=0)
						rowBytes++;
				}
				else if(chunkId==1229209940) // IDAT
				{
					// pixel rows follow the zlib header and a stored (uncompressed) deflate block header
					int pixelStart=outputTotal+15;
					int columns;
					int rows;
					if(flipX!=0)
					{
						columns=width/2+width%2;
						rows=height;
					}
					else
					{
						columns=width;
						rows=height/2+height%2;
					}
					int oddCenter=(flipX!=0 && flipY!=0 && width%2!=0)?1:0;	
					for(int x=0;x<columns;x++)
					{
						if ( oddCenter!=0 && x == columns - 1)
							rows/=2;
						for(int y=0;y<rows && (oddCenter==0 || x!=columns-1 || y<=height/2);y++)
						{
							int srcByte=y*rowBytes+1+x/perByte;
							int srcSlot=x%perByte;
							int dstByte,dstSlot;
							if((flipX & flipY)!=0)
							{
								dstByte=(height-y-1)*rowBytes+1+(width-x-1)/perByte;
								dstSlot=(width-x-1)%perByte;
							}
							else if(flipX!=0)
							{
								dstByte=y*rowBytes+1+(width-x-1)/perByte;
								dstSlot=(width-x-1)%perByte;
							}
							else
							{
								dstByte=(height-y-1)*rowBytes+1+x/perByte;
								dstSlot=x%perByte;
							}
							int srcShift=(perByte-srcSlot-1)*depth;
							int dstShift=(perByte-dstSlot-1)*depth;
							int srcPos=srcByte+pixelStart;
							int dstPos=dstByte+pixelStart;
							int srcPixel=decodeBuffer[srcPos] >> srcShift & mask;
							int dstPixel=decodeBuffer[dstPos] >> dstShift & mask;
							decodeBuffer[srcPos]&=~(mask << srcShift);
							decodeBuffer[dstPos]&=~(mask << dstShift);
							decodeBuffer[srcPos]|=dstPixel << srcShift;
							decodeBuffer[dstPos]|=srcPixel << dstShift;
						}
					}
					int adler=adler32(decodeBuffer,pixelStart,chunkLength-11);
					writeIntBE(decodeBuffer,adler,outputTotal+chunkLength+4,4);
					int crc=crc32(decodeBuffer,outputTotal+4,chunkLength+4);
					writeIntBE(decodeBuffer,crc,outputTotal+chunkLength+8,4);
					flipX=0;
					flipY=0;
				}
			}
			inputTotal+=chunkLength+12;
			outputTotal+=chunkLength+12;
		}
		return decodeBuffer;
	}
	public static final int readIntBE( byte[] bytes,int off,int len)
	{
		int value=0;
		int i=0;
		int n=(len-1)*8;
		while(i<len)
		{
			value|=(bytes[off+i]&0xff)<<(n-8*i);
			i++;
		}	
		return value;
	}
	public static void writeIntBE( byte[] ba,int value,int off,int len)
	{
		int shift=(len-1)*8;
		int i=0;
		while(i<len)
		{
			ba[off+i]=(byte)((value>>(shift-8*i))&(0xff));
			i++;
		}
	}
	public static final long readLongBE(byte[] bytes,int off,int len)
	{
		long lng=0;
		int i=(len-1)*8;
		int x=0;
		while(x<len)
		{
			lng|=(bytes[off+x]&0xffL)<<(i-8*x);
			x++;
		}	
		return lng;
	}
	public static void writeLongBE(byte[] ba,long lng,int off,int len)
	{
		int i=(len-1)*8;
		int x=0;
		while(x<len)
		{
			ba[off+x]=(byte)((lng>>(i-8*x))&(0xffL));
			x++;
		}
	}
	public static char readCharLE(byte[] ba,int x)
	{
		return(char)((ba[x]&0xff)+(ba[x+1]<<8));
	}
	public static void writeCharLE(byte[] ba,char c,int x)
	{
		ba[x]=(byte)(c&0xff);
		ba[x+1]=(byte)(c>>8&0xff);
	}
	private static int crc32(byte[] bytes,int off,int len)
	{
		int crc=0xffffffff;
		int i;
		int j;
		if(crcTable==null)
		{
			crcTable=new int[0x100];
			for(i=0;i<=0xff;i++)
			{
				j=i;
				for(int k=8;k>0;k--)
				{
					if((j&1)==1)
						j=(j>>>1)^0xedb88320;
					else
						j>>>=1;
				}
				crcTable[i]=j;
			}
		}
		while(len--!=0)
		{
			crc=(crc>>>8)^crcTable[(crc^bytes[off++])&0xff];
		}
		return~crc;
	}
	private static int adler32(byte[] bytes,int off,int len)
	{
		int m=65521;
		int c=1;
		int d=0;
		len+=off;
		while(off<len)
		{
			c+=bytes[off++]&0xff;
			c%=m;
			d+=c;
			d%=m;
		}
		return(d<<16)+c;
	}
	private static int bitCount( int intBits)
	{
		int i=0;
		if(intBits<0)
		{
			i++;
			intBits&=0x7fffffff;
		}
		while(intBits!=0)
		{
			intBits=intBits-1&intBits;
			i++;
		}
		return i;
	}

	static int nextSetBitFrom( long lng,int i)
	{
		int n=0;
		lng>>=i;
		while(lng!=0)
		{
			if((lng&1)==1)
				return i+n;
			lng>>=1;
			n++;
		}
		return-1;
	}
	static int highestBitIndex( long bits)
	{
		if(bits==0)
			return-1;
		bits=(bits|bits>>1);
		bits=(bits|bits>>2);
		bits=(bits|bits>>4);
		bits=(bits|bits>>8);
		bits=(bits|bits>>16);
		bits=(bits|bits>>32);
		return countBits(bits>>>1);
	}
	static int countBits( long bits){
		bits-=(bits>>>1) & 0x5555555555555555L;
		bits=((bits>>>2) & 0x3333333333333333L)+(bits & 0x3333333333333333L);
		bits=((bits>>>4)+bits) & 0x0f0f0f0f0f0f0f0fL;
		bits=bits*0x0101010101010101L>>>56;
		return(int)bits;
	}
}
