/*
 * The MIDlet: starts GameScreen, runs the frame loop and the gameplay driver, and keeps the game
 * state, the options and the saved data that the screens read and write.
 */
public final class Game extends javax.microedition.midlet.MIDlet implements Runnable {
   static Game instance;
   static boolean ready;
   static boolean shown;
   static boolean resumePrompt;
   static int frame;
   static int keysPressed;
   static int state;
   static int previousState;
   static int phase;
   static boolean quick;
   static int savedState = 4;
   static int savedPhase;
   static int mode;
   static int chosenMode;
   static int pendingMode;
   static boolean loaded;
   static boolean restartPending;
   static boolean exitPending;
   static boolean saveSkip;
   static boolean menuOpen;
   static boolean clock;
   static int level;
   static int stage;
   static boolean selecting;
   static boolean suppressPrompt;
   static boolean levelComplete;
   static boolean demo;
   static int demoStep;
   static int bonusCount;
   static int solvedCount;
   static int targetHits;
   static boolean specialSpawned;
   static int blockerChance;
   static final boolean[] groupFlags = new boolean[13];
   static final int[] events = new int[32];
   static int eventCount;
   static int animTimer;
   static int fallSpeed;
   static int riseOffset;
   static long hintMask;
   static boolean showInfo;
   static int infoTitle = -1;
   static int infoBody = -1;
   static int infoHint = -1;
   static int infoFooter = -1;
   static boolean tip1;
   static boolean tip2;
   static boolean tip3;
   static boolean tip4;
   static boolean tip5;
   static boolean tip6;
   static int language;
   static int optionA;
   static boolean optionB;
   static final int[] scores = new int[10];
   static final char[] names = new char[30];
   static int progress;
   static int resetX = -1;
   static int resetY = -1;
   static int unlockShown = -1;
   static String version;

   // soft-key commands 0..11: their labels (44..55) and sides (0 left, 1 right)
   static final int[] COMMAND_LABELS = {44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55};
   static final int[] COMMAND_SIDES = {0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0};
   static final int FRAME_MILLIS = 50;
   static boolean paused;

   public Game() {
      instance = this;
   }

   public void startApp() {
      paused = false;
      if (GameScreen.instance == null) {
         version = getAppProperty("MIDlet-Version");
         new GameScreen();
         javax.microedition.lcdui.Display.getDisplay(this).setCurrent(GameScreen.instance);
         new Thread(this).start();
      }
   }

   public void pauseApp() {
      paused = true;
      if (mode > 0) {
         resumePrompt = true;
         if (!saveSkip) {
            save();
         }
      }
   }

   public void destroyApp(boolean unconditional) {
      if (mode > 0 && !saveSkip) {
         save();
      }
      GameScreen.dp();
      instance = null;
      notifyDestroyed();
   }

   public void run() {
      GameScreen.initialize();
      GameScreen.initBoard();
      load();
      GameScreen.showMessage(language);
      GameScreen.loadTexts();
      GameScreen.resetBoard();
      GameScreen.sls(COMMAND_LABELS, COMMAND_SIDES);
      GameScreen.config(true, 1, 0);
      GameScreen.setState(5);
      ready = true;
      while (instance != null) {
         long start = System.currentTimeMillis();
         frame++;
         keysPressed = GameScreen.gpk();
         GameScreen.tick_sound();
         if (shown) {
            shown = false;
            paused = false;
         }
         if (resumePrompt) {
            if (keysPressed != 0) {
               resumePrompt = false;
               GameScreen.rs_array();
               GameScreen.soundCommand(-1, 3, 0);
            }
         } else if (!paused) {
            boolean free = GameScreen.tickStateMachine();
            if (GameScreen.handleKeys() && free && mode > 0) {
               play();
            }
            if (mode > 0) {
               GameScreen.update();
               GameScreen.advanceRowShift();
            }
            playEvents();
         }
         GameScreen.instance.repaint();
         GameScreen.instance.serviceRepaints();
         long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 0 ? rest : 1);
         } catch (InterruptedException e) {
         }
      }
   }

   // the game by state, when no menu or screen takes the keys
   static void play() {
   }

   // plays the events that the board queued this frame
   static void playEvents() {
      eventCount = 0;
   }

   static void setState(int newState) {
      if (newState == 12) {
         previousState = state;
      }
      state = newState;
   }

   static void resume() {
   }

   static void setPhase(int newPhase, boolean skip) {
      phase = newPhase;
      quick = skip;
      GameScreen.savedLevel = 0;
   }

   static void launch(boolean all) {
   }

   static void clearLevel() {
   }

   static void beginLevel() {
   }

   static void showTip(int id) {
   }

   static void applyLanguage() {
   }

   static void sortScores() {
   }

   static void save() {
   }

   // the settings and progress record
   static void load() {
   }

   static void loadSavedGame() {
   }

   static int countUnlocked() {
      return 0;
   }
}
