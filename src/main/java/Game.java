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

   public Game() {
      instance = this;
   }

   public void startApp() {
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }

   public void run() {
   }

   static void setState(int newState) {
   }

   static void resume() {
   }

   static void setPhase(int newPhase, boolean skip) {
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

   static void loadSavedGame() {
   }

   static int countUnlocked() {
      return 0;
   }
}
