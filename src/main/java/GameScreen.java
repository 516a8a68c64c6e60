import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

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
   static int screenWidth2;
   static int screenHeight2;
   static boolean softKeysVisible;
   static int cursorStep;
   static int hintIndex;
   static boolean hidden;
   static boolean hintShown;
   static String labelText;
   static Image[] images;
   static String[] labels;
   static int backgroundColor;
   static String currentText;
   static int focusX;
   static int focusY;
   static int tickCount;
   static int menuIndex;
   static int selectedIndex;
   private static int cellSize;
   private static int lineHeight;
   private static int[] keyStates;
   private static boolean centeredText;
   private static int alignWidth;
   static final int[] cellAnchors;
   static final int[] flagBits;
   static final int[] cellOffsets;
   static Font defaultFont;
   static Font[] fonts;
   static String[] glyphMetrics;
   static String[] glyphRanges;
   static int[] glyphImageIds;
   static int[] boardDirty;
   static int[] fontColors;
   static boolean[] cellFlags;
   static int frameOffset;
   static int gameMode;
   static final int cellCount;
   static final int lastCellIndex;
   static final char emptyCell;
   static final int boardBits;
   static final int firstRowIndex;
   static final int firstColIndex;
   static final int colMask;
   static final int indexD;
   static final int colCount2;
   static final int firstCell;
   static final int indexG;
   static final int endRow;
   static final int rowGap;
   static final int cellSpan;
   static final int endRowIndex;
   static final int fourthIndex;
   static final int fifthIndex;
   static final int borderSpan;
   static final int colStart;
   static final int colEnd;
   static final int boxStart;
   static final int boxEnd;
   static final int indexL;
   static final int boxMask;
   static final int idxResult;
   static final int flagMoveUp;
   static final int flagMoveDown;
   static final int flagMoving;
   static final int rowSpan;
   static final int flagMoveRight;
   static final int spanSum;
   static final int bufferSize;
   static final int cellSpan2;
   static final int[] columnSlots;
   static final short[] cellData;
   static final int[] bitTable;
   static final int[] cellCounts2;
   static final int[] fallOffsets;
   static final int fullMask;
   static final long[] occupancy;
   static final long[] bitsB;
   static final long[] bitsC;
   static final long[] bitsD;
   static final int[] cellAge;
   static final long[] activeMasks;
   static final int[] bitIndex;
   static final int[] ballValues;
   static final boolean[] flags;
   static final int[] rowFlags;
   static final int[] blockX;
   static final int[] blockY;
   static final int[] blockW;
   static final int[] blockH;
   static final int[] blockKind;
   static final boolean[] flags2;
   static final int[] blockAlive;
   static final int[] pathSize;
   static final int[] pathOffset;
   static final int[] bitPositionsA;
   static final int[] bitRanksA;
   static final int[] cellBuffer;
   static final int[] bitRanksB;
   static final int[] stackValues;
   static final int[] moveStack;
   static final int[] cellCounts;
   static final int[] moveX;
   static final int[] moveY;
   static int originX;
   static int budget;
   static boolean hintsEnabled;
   static int cursorIndex;
   static int dropCount;
   static boolean dirty;
   static int lastKey;
   static boolean abortFlag;
   static int cascadeColumn;
   static int cascadeLength;
   static int cascadeBase;
   static boolean replayFlag;
   static boolean hitSevenFlag;
   static boolean hitEightFlag;
   static boolean loading;
   static boolean wonFlag;
   static long scoreTotal;
   static boolean bounceFlagA;
   static boolean bounceFlagB;
   static int countdown;
   static boolean animating;
   static long cellMaskBase;
   static long cursorMaskTarget;
   static int activePathCount;
   static int hintCounter;
   static int cursorRow3;
   static int colHighlight;
   static int altRow;
   static int altColumn;
   static int colOffset;
   static int moveDeltaX;
   static int moveDeltaY;
   static int ringSizeA;
   static int maxRun;
   static int stepCount;
   static int selectedSlot;
   static int spawnTimer;
   static int spawnCount;
   static int
         comboLevel;
   static int firstBonus;
   static int ringSizeB;
   static long bonusTimer;
   static int frameCounter;
   static int colPhase;
   static int pulseCount;
   static int pulseStep;
   static boolean hideArrows;
   static boolean soundOn;
   static int comboCount;
   static int offset;
   static int filledCount;
   static int progressMax;
   static int moveTotal;
   static int cursorRow;
   static int cursorCol;
   static int hitRowAlt;
   static int hitColAlt;
   static boolean animating2;
   static int animStep;
   static int cursorRow2;
   static int colTarget;
   static int hoverRow;
   static int hoverCol;
   static int arrowTimer;
   static int wavePhase;
   static long lastBits;
   static boolean roundOver;
   static boolean boardFull;
   static int rowStep;
   static long filledBits;
   static String[] cellLabels;
   static int slotCount;
   static int bonusCell;
   static int starsFirst;
   static int starsSecond;
   static int starsThird;
   static int starsFourth;
   static int cursorTargetPos;
   static int activeMask;
   static boolean confirmed;
   static int inputFlags;
   static int phase;
   static boolean nextHover;
   static boolean prevHover;
   static final boolean[] achieved;
   static final int[] charOrder;
   static int charIndex;
   static final String[] menuItems;
   static int itemCount;
   static int cursor;
   static int animTick;
   static boolean countdownDone;
   static int layoutMode;
   static int nextScreen;
   static final int[] noIntsA;
   static final int[] noIntsB;
   static int savedLevel;
   static int savedCursor;
   static int highlightIndex;
   static int colorChannel;
   static int cellValue;
   static int clipOffsetY;
   static int colCount;
   static short[] offsetIdx;
   static short[] bounceHeights;
   static int ghostIndex;
   static int counter;
   static String altLabels;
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
   static int boardX;
   static int boardY;
   static int labelY;
   static int hudY;
   static int boardSize;
   static final int[] colorInner;
   static final int[] colorOuter;
   static final int[] progressColors;
   static final int[][] pathPoints2;
   static final int[] itemIds;
   static final int[] itemTypes;
   static final String[] rowLabels;
   static final String[] subtitleTexts;
   static int randomSeed;
   static final int[] markedCells;
   static final int[] markX;
   static final int[] markY;
   static final int[] markFrames;
   static boolean animating3;
   static int elapsedTicks;
   static int frameIndex;
   static int bounceStep;
   static int offsetY;
   static int maxPathLength;
   static int pulseIndex;
   static int popWidth;
   static int bonusWidth;
   static int popHeight;
   static int ballWidth;
   static int ballHeight;
   static int lineCount;
   static final int[] edgeSource;
   static final int[] edgeTarget;
   static final int[] pathPoints;
   static final int[] cellDrops;
   static int dropProgress;
   static final int[] hiddenSlots;
   static int hintSlot;
   static Image backBuffer;
   static boolean levelDone;
   static int arrowSize;
   static int maxStep;
   static int arrowWidth;
   static int bounceHeight;
   static int bounceOffset;
   public static int hudBaseY;
   static int difficulty;
   static int halfMaxIndex;
   static int blinkCount;
   static int cellWidth;
   static int cellHeight;
   static Graphics currentGraphics;
   static boolean settled;
   public static boolean soundEnabled;
   private static Player player;
   public static int[] mediaStart;
   public static int[] mediaEnd;
   private static String resourcePath;
   private static int currentTrack;
   private static int pendingTrack;
   private static boolean loopTrack;
   private static int heldKeys;
   private static int menuY;
   private static boolean digitKeysMapped;
   private static int menuPad;
   static String[] labelTexts;
   static int[] slotIndexMap;
   static int[] axisState;
   static int[] savedAxisState;
   static int gameAction;
   static int loadPercent;
   static long lastRepaintMillis;
   static long loadStartMillis;
   static final Random random;
   static byte[] patchData;
   static short[] blockOffsets;
   private static int[] workBuffer;
   static byte[] decodeBuffer;

   static {
      softKeysVisible = false;
      cursorStep = 1;
      hintIndex = 0;
      hidden = false;
      hintShown = false;
      labelText = "/i";
      images = new Image[167];
      labels = new String[175];
      backgroundColor = 16777215;
      keyStates = new int[128];
      cellAnchors = new int[]{8, 0, 16};
      flagBits = new int[]{0, 1, 2, 4};
      cellOffsets = new int[]{0, 32, 64};
      defaultFont = Font.getDefaultFont();
      cellCount = "\0\0\0\0\0\0\0\0\0".length();
      lastCellIndex = "\0\0\0\0\0\0\0\0\0".length() - 1;
      emptyCell = (char)(GameScreen.cellCount - 1);
      boardBits = GameScreen.cellCount;
      firstRowIndex = GameScreen.boardBits + 1;
      firstColIndex = GameScreen.firstRowIndex + 1;
      colMask = GameScreen.firstColIndex + 1;
      indexD = GameScreen.colMask + 1;
      colCount2 = GameScreen.indexD + 1;
      firstCell = GameScreen.colCount2 + 1;
      indexG = GameScreen.firstCell + 1;
      endRow = GameScreen.indexG + 1;
      rowGap = GameScreen.endRow + 1;
      cellSpan = GameScreen.rowGap + 1;
      endRowIndex = GameScreen.cellSpan + 1;
      fourthIndex = GameScreen.endRowIndex + 1;
      fifthIndex = GameScreen.fourthIndex + 1;
      borderSpan = GameScreen.fifthIndex + 1;
      colStart = GameScreen.borderSpan + 1;
      colEnd = GameScreen.colStart + 1;
      boxStart = GameScreen.colEnd + 1;
      boxEnd = GameScreen.boxStart + 1;
      indexL = GameScreen.boxEnd + 1;
      boxMask = GameScreen.indexL + 1;
      idxResult = GameScreen.boxMask + 1;
      flagMoveUp = GameScreen.idxResult + 1;
      flagMoveDown = GameScreen.flagMoveUp + 1;
      flagMoving = GameScreen.flagMoveDown + 1;
      rowSpan = GameScreen.flagMoving + 1;
      flagMoveRight = GameScreen.rowSpan + 1;
      spanSum = GameScreen.flagMoveRight + 1 - GameScreen.cellCount;
      bufferSize = GameScreen.cellCount + GameScreen.spanSum;
      cellSpan2 = GameScreen.lastCellIndex * 3 * 2;
      columnSlots = new int[5];
      cellData = new short[400];
      bitTable = new int[36];
      cellCounts2 = new int[36];
      fallOffsets = new int[4];
      fullMask = (1 << GameScreen.cellCount) - 1;
      occupancy = new long[GameScreen.bufferSize];
      bitsB = new long[GameScreen.bufferSize];
      bitsC = new long[GameScreen.bufferSize];
      bitsD = new long[GameScreen.bufferSize];
      cellAge = new int[36];
      activeMasks = new long[13];
      bitIndex = new int[13];
      ballValues = new int[13];
      flags = new boolean[13];
      rowFlags = new int[10];
      blockX = new int[30];
      blockY = new int[30];
      blockW = new int[30];
      blockH = new int[30];
      blockKind = new int[30];
      flags2 = new boolean[30];
      blockAlive = new int[30];
      pathSize = new int[12];
      pathOffset = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      bitPositionsA = new int[36];
      bitRanksA = new int[36];
      cellBuffer = new int[36];
      bitRanksB = new int[36];
      stackValues = new int[36];
      moveStack = new int[36];
      cellCounts = new int[36];
      moveX = new int[36];
      moveY = new int[36];
      originX = 0;
      budget = 0;
      hintsEnabled = true;
      cursorIndex = -1;
      dropCount = 0;
      dirty = false;
      lastKey = -1;
      abortFlag = false;
      cascadeColumn = -1;
      cascadeLength = -1;
      cascadeBase = -1;
      replayFlag = false;
      hitSevenFlag = false;
      hitEightFlag = false;
      loading = false;
      wonFlag = false;
      scoreTotal = 0L;
      bounceFlagA = false;
      bounceFlagB = false;
      countdown = 2;
      animating = false;
      cellMaskBase = 0L;
      cursorMaskTarget = 0L;
      altRow = -1;
      altColumn = -1;
      selectedSlot = -1;
      spawnTimer = -1;
      spawnCount = -1;
      comboLevel = 1;
      firstBonus = -1;
      ringSizeB = -1;
      bonusTimer = 0L;
      comboCount = 0;
      filledCount = 0;
      moveTotal = 0;
      animating2 = true;
      cursorRow2 = -1;
      colTarget = 3;
      hoverRow = -1;
      hoverCol = -1;
      arrowTimer = 0;
      wavePhase = 0;
      roundOver = false;
      boardFull = false;
      rowStep = 0;
      filledBits = 0L;
      starsFirst = 0;
      starsSecond = 0;
      starsThird = 0;
      starsFourth = 0;
      cursorTargetPos = -1;
      confirmed = false;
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
      savedLevel = 0;
      savedCursor = 0;
      highlightIndex = -1;
      colorChannel = 0;
      cellValue = 0;
      colCount = 3;
      offsetIdx = new short[20];
      bounceHeights = new short[20];
      ghostIndex = -1;
      counter = 0;
      altLabels = null;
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
      hudY = 78;
      boardSize = 156;
      colorInner = new int[]{0xE02020, 0x20B020, 0x2060E0, 0xF0D020, 0xB030D0, 0x20C8C8, 0xF08020, 0xF080C0, 0x909090};
      colorOuter = new int[]{0x861313, 0x136913, 0x133986, 0x907C13, 0x691C7C, 0x137878, 0x904C13, 0x904C73, 0x565656};
      progressColors = new int[]{0xFFFF00, 0xFFE000, 0xFFC000, 0xFFA000, 0xFF8000, 0xFFA000, 0xFFC000, 0xFFE000};
      pathPoints2 = new int[12][64];
      itemIds = new int[20 * 2];
      itemTypes = new int[20 * 2];
      rowLabels = new String[]{"", "", "", ""};
      subtitleTexts = new String[]{"", "", "", ""};
      randomSeed = 0;
      markedCells = new int[32];
      markX = new int[32];
      markY = new int[32];
      markFrames = new int[32];
      elapsedTicks = 0;
      frameIndex = 0;
      offsetY = 0;
      maxPathLength = 0;
      pulseIndex = 7;
      popWidth = 0;
      bonusWidth = 0;
      popHeight = 0;
      ballWidth = 0;
      ballHeight = 0;
      lineCount = 5 * 2 + 1;
      edgeSource = new int[128];
      edgeTarget = new int[128];
      pathPoints = new int[32];
      cellDrops = new int[36];
      dropProgress = 0;
      hiddenSlots = new int[16];
      hintSlot = -1;
      backBuffer = null;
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
      menuY = 0;
      digitKeysMapped = false;
      menuPad = 0;
      axisState = new int[2];
      savedAxisState = new int[2];
      int[] pairs = new int[]{2, 4};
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
      }

      Image image;
      if(sourceIndex == -1) {
         image = Image.createImage(data, 0, length);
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

      if(hintShown && !hidden) {
         graphics.setColor(0);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         hintShown = false;
      }

      if(loadPercent < 0) {
         if(Game.ready) {
            renderScreen(graphics);
            if(softKeysVisible) {
               drawSoftKeys(graphics, 16777215, cursorStep, hintIndex);
               return;
            }
         }
      } else {
         do_progressbar(graphics);
      }

   }

   protected final void keyPressed(int keyCode) {
      kp(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      kr(keyCode);
   }

   public GameScreen() {
      super(false);
      instance = this;
      this.setFullScreenMode(true);
      screenWidth2 = 176;
      screenHeight2 = 208;
      updateLayout();
   }

   private static void updateLayout() {
      screenWidth = screenWidth2;
      screenHeight = screenHeight2;
      if(softKeysVisible && cursorStep == 1) {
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
      cs_array();
      resetMenuPosition();
      hidden = false;
      hintShown = true;
   }

   private static void resetState() {
      loadFonts();
   }

   static void showMessage(int language) {
      if(labels[0] == null) {
         loadStrings("/t", 0, 10);
      }

      loadStrings((new StringBuffer()).append("/").append(labels["\5\5\5\5\5".charAt(language)]).toString(), 10, 165);
   }

   private static void loadStrings(String path, int first, int count) {
      try {
         InputStream in = path.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(in);

         for(int index = 0; index < count; ++index) {
            labels[first + index] = stream.readUTF();
         }

         stream.close();
      } catch (Exception e) {
         ;
      }
   }

   static int layoutText(int textId, int width, int height, int fontId, boolean centered) {
      return wrapLines(labels[textId], 0, labels[textId].length(), width, height, fontId, centered);
   }

   // Each line is stored in keyStates as (start << 16 | length).
   private static int wrapLines(String text, int start, int length, int width, int height, int fontId, boolean centered) {
      char separator = 0;
      if(text.charAt(0) == 64) {
         separator = text.charAt(1);
         start += 2;
         length -= 2;
      }

      currentText = text;
      menuIndex = width;
      selectedIndex = height;
      cellSize = fontId;
      lineHeight = fontHeight(fontId);
      focusX = 0;
      focusY = 0;
      tickCount = selectedIndex / lineHeight;
      alignWidth = menuIndex;
      centeredText = centered;
      if(centered) {
         alignWidth = menuIndex - 7;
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
            int charW = charWidth2(ch, fontId);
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
                  keyStates[focusX++] = lineStart << 16 | wordEnd - lineStart;
                  lineStart = breakPos;
                  lineWidth = widthAfterBreak + charW;
               } else {
                  keyStates[focusX++] = lineStart << 16 | pos - lineStart;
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
            keyStates[focusX++] = lineStart << 16 | pos - lineStart;
            lineStart = pos + 1;
            lineWidth = 0;
            breakPos = pos + 1;
            widthAfterBreak = 0;
         }
      }

      if(lineWidth > 0) {
         keyStates[focusX++] = lineStart << 16 | end - lineStart;
      }

      if(focusX < tickCount) {
         tickCount = focusX;
      }

      return alignWidth;
   }

   private static final boolean isSpace(char ch) {
      return ch == 32 || ch == 9;
   }

   private static boolean isNewline(char ch) {
      return ch == '\n';
   }

}
