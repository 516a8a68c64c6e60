/*
 * The MIDlet: starts GameScreen, runs the frame loop and the gameplay driver, and keeps the game
 * state, the options and the saved data that the screens read and write.
 */
public final class Game extends javax.microedition.midlet.MIDlet implements Runnable {
   /**
    * The MIDlet object, set by the constructor and nulled by destroyApp; the frame loop in run
    * keeps going only while it is non-null, and launch uses it to call destroyApp.
    */
   static Game instance;
   /**
    * Raised once run has made all its start-up calls, just before the frame loop begins.
    */
   static boolean ready;
   /**
    * Raised by every startApp; the next frame lowers it together with paused, and sends
    * soundCommand(-1, 3, 0) unless the resume prompt is up.
    */
   static boolean shown;
   /**
    * Raised by pauseApp during a game. While it is up the loop runs no game logic. The first frame
    * with any key down lowers it, restores the soft keys pauseApp saved and sends the same sound
    * command.
    */
   static boolean resumePrompt;
   /**
    * Counts loop iterations, one per frame.
    */
   static int frame;
   /**
    * The keys taken from GameScreen at the start of each frame; every handler in that frame reads
    * this one set.
    */
   static int keysPressed;
   /**
    * The gameplay state play switches on: 3 between levels or on a solved puzzle, 4 input, 5
    * matched groups shown, 8 falling, 9 sliding, 10 stuck, 11 unlock card.
    */
   static int state;
   /**
    * Holds the state from before a switch to 12; setState records it for 12 only.
    */
   static int previousState;
   static int phase;
   static boolean quick;
   /**
    * The state a resumed game starts in, and slot 0 of the saved game record; snapshot turns the
    * mid-move states 5, 8 and 9 into 4.
    */
   static int savedState = 4;
   static int savedPhase;
   /**
    * 0 while no game runs; any value above 0 lets the loop call play and update. Mode 2 has no
    * saved-game record and takes its own branches in play, move and slide.
    */
   static int mode;
   static int chosenMode;
   static int pendingMode;
   static boolean launched;
   static boolean restartPending;
   static boolean exitPending;
   /**
    * Raised when a game ends in stuck and lowered by loadSavedGame; while up, pauseApp and save
    * write no game record, so the record deleted at game over stays gone.
    */
   static boolean saveSkip;
   static boolean menuOpen;
   static boolean clock;
   /**
    * Outside mode 2, the level number that the unlock items test. In mode 2, the puzzle group that
    * choose steps through and passes to isGroupComplete and loadLevel.
    */
   static int level;
   /**
    * The puzzle within the group, 0..4, wrapped by choose.
    */
   static int stage;
   /**
    * True while mode 2's carousel takes the keys in move instead of the cursor.
    */
   static boolean selecting;
   static boolean suppressPrompt;
   /**
    * Either this or GameScreen.levelDone ends the level at the next move call; clearLevel lowers
    * both.
    */
   static boolean levelComplete;
   static boolean demo;
   static int demoStep;
   /**
    * Unlock items 5 and 6 need at least 1 and at least 10 of these.
    */
   static int pieceMatches;
   static int pieceMatchesTotal;
   static int targetHits;
   static boolean specialSpawned;
   /**
    * Grows by 5 with each finished slide and starts at 0 in beginLevel; it is slot 14 of the saved
    * game.
    */
   static int blockerChance;
   /**
    * Per active group k, true adds one point to that group in clear.
    */
   static final boolean[] groupFlags = new boolean[13];
   /**
    * Codes queued during a frame; playEvents handles the first eventCount of them and then sets
    * the count back to 0.
    */
   static final int[] events = new int[32];
   static int eventCount;
   /**
    * Frames reshuffle has waited, up to 8, before the columns start to slide back.
    */
   static int animTimer;
   /**
    * Set by fall while tiles drop, timer - 1 capped at 14, and 0 at every other time.
    */
   static int fallSpeed;
   static int riseOffset;
   static long hintMask;
   /**
    * While true, play does nothing but wait for a key, which closes the dialog; the counters at
    * the top of play still advance.
    */
   static boolean showInfo;
   /**
    * Text ids the dialog shows, filled by showTip; -1 means none.
    */
   static int infoTitle = -1;
   static int infoBody = -1;
   static int infoHint = -1;
   static int infoFooter = -1;
   /**
    * One-shot tip flags, stored as bits 1, 2, 4, 8, 16 and 32 of settings slot 4; showTip(5)
    * lowers tip6, and any id outside 1..5 lowers tip5.
    */
   static boolean tip1;
   static boolean tip2;
   static boolean tip3;
   static boolean tip4;
   static boolean tip5;
   static boolean tip6;
   static int language;
   static int optionA;
   static boolean optionB;
   /**
    * Ten scores, lowest first once sortScores has run, so index 0 is the one a new score must beat
    * and index 9 is the top.
    */
   static final int[] scores = new int[10];
   /**
    * Three initials per score: names[3 * j] to names[3 * j + 2] go with scores[j], e.g. 27..29
    * with scores[9].
    */
   static final char[] names = new char[30];
   static int progress;
   static int resetX = -1;
   static int resetY = -1;
   /**
    * Index of the item whose card state 11 shows, set by unlocks.
    */
   static int unlockShown = -1;
   static String version;

   // soft-key commands 0..11: their labels (44..55) and sides (0 left, 1 right)
   static final int[] COMMAND_LABELS = {44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55};
   static final int[] COMMAND_SIDES = {0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0};
   /**
    * Target frame length; run sleeps what is left of it, so the loop runs at up to 20 frames a
    * second.
    */
   static final int FRAME_MILLIS = 50;
   // per tip id 1..6: its title, body, hint and footer labels (-1 none; a tip without a hint shows the keys)
   static final int[] TIP_TEXTS = {121, 122, -1, -1, 125, 126, 127, -1, 129, 130, 131, -1,
         133, 134, 135, -1, 137, 138, 139, -1, 141, 142, 143, 144};
   // the event codes the board queues; code i plays track 10 + i
   static final int[] EVENT_CODES = {99, 101, 105, 108, 110, 301, 302, 303, 400};
   // record stores: the settings, then the saved game per mode (modes 1, 3, 4)
   static final String[] SAVES = {"cfg", "g1", "", "g3", "g4"};
   /**
    * Raised by pauseApp, lowered by startApp and again by the loop's shown step; while up, the
    * loop skips all game logic but still repaints.
    */
   static boolean paused;
   /**
    * Raised when move ends a level; in state 3, play waits for phase 4, then lowers it and calls
    * resetLevel once.
    */
   static boolean nextLevel;
   /**
    * Frames spent in the current step, advanced at each play call and reset to 0 when states 5, 8
    * and 10 begin; those states compare it with 8, stepCount and 50.
    */
   static int timer;

   /**
    * The only handle to the MIDlet that the static code uses.
    */
   public Game() {
      instance = this;
   }

   /**
    * Only the first call, when no GameScreen exists yet, builds the screen, shows it and starts
    * the loop thread; a later call, after a pause, just clears paused and raises shown.
    */
   public void startApp() {
      paused = false;
      shown = true;
      if (GameScreen.instance == null) {
         version = getAppProperty("MIDlet-Version");
         new GameScreen();
         javax.microedition.lcdui.Display.getDisplay(this).setCurrent(GameScreen.instance);
         new Thread(this).start();
      }
   }

   /**
    * Stops the sound. During a game it snapshots the state unless bit 0 of GameScreen.activeMask
    * is set, raises the resume prompt, and writes the save unless saveSkip is up.
    */
   public void pauseApp() {
      paused = true;
      GameScreen.sound(-1, 2);
      if (mode > 0) {
         if ((GameScreen.activeMask & 1) == 0) {
            snapshot();
         }
         // Soft keys are saved only while no prompt is up, so a second pause before any key cannot
         // store the prompt's soft keys in place of the game's.
         if (!resumePrompt) {
            GameScreen.saveSoftKeys();
         }
         resumePrompt = true;
         if (!saveSkip) {
            save();
         }
      }
   }

   /**
    * Saves before the MIDlet goes; nulling instance ends the frame loop after the frame in
    * progress.
    */
   public void destroyApp(boolean unconditional) {
      save();
      GameScreen.releaseSound();
      notifyDestroyed();
      instance = null;
   }

   public void run() {
      // load runs after the GameScreen set-up and before loadLanguage, whose argument it restores
      // from the settings record.
      GameScreen.initialize();
      GameScreen.initBoard();
      load();
      GameScreen.loadLanguage(language);
      GameScreen.loadPuzzleData();
      GameScreen.resetBoard();
      GameScreen.setSoftKeyCommands(COMMAND_LABELS, COMMAND_SIDES);
      GameScreen.configureSoftKeys(true, 1, 0);
      GameScreen.setState(5);
      ready = true;
      while (instance != null) {
         long start = System.currentTimeMillis();
         frame++;
         // Taken once here, so every handler this frame sees the same keys.
         keysPressed = GameScreen.takePressedKeys();
         GameScreen.updateSound();
         if (shown) {
            shown = false;
            paused = false;
            if (!resumePrompt) {
               GameScreen.soundCommand(-1, 3, 0);
            }
         }
         // A key ends the resume prompt; game logic resumes on the next frame, not this one.
         if (resumePrompt) {
            if (keysPressed != 0) {
               resumePrompt = false;
               GameScreen.restoreSoftKeys();
               GameScreen.soundCommand(-1, 3, 0);
            }
         } else if (!paused) {
            // handleKeys comes first in the condition, so it runs on every unpaused frame; play
            // runs only when it returns true, tickStateMachine reported free, and a game is on.
            boolean free = GameScreen.tickStateMachine();
            if (GameScreen.handleKeys() && free && mode > 0) {
               play();
            }
            // These two run on every unpaused frame of a game, whether or not play ran.
            if (mode > 0) {
               GameScreen.update();
               GameScreen.advanceRowShift();
            }
            playEvents();
         }
         // serviceRepaints waits for the paint, so the time measured below includes drawing.
         GameScreen.instance.repaint();
         GameScreen.instance.serviceRepaints();
         // A frame that took 30 ms sleeps 20; one that took 60 ms sleeps only 1, so the loop
         // always yields.
         long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 0 ? rest : 1);
         } catch (InterruptedException e) {
         }
      }
   }

   // the game by state, when no menu or screen takes the keys
   static void play() {
      // The counters below advance on each call before any early return, so they keep running
      // while the info dialog or the hint screen is up.
      int keys = keysPressed;
      GameScreen.frameCounter++;
      GameScreen.colPhase++;
      timer++;
      if (GameScreen.animating) {
         reshuffle();
      }
      // Each call shrinks the new blockers' rings by one step.
      closeRings(false);
      // An open dialog takes the whole frame; the key that closes it does nothing else.
      if (showInfo) {
         if (keys != 0) {
            showInfo = false;
         }
         return;
      }
      // The hint screen set by move's hint key: any key returns the screen to state 1.
      if (GameScreen.layoutMode == 3) {
         if (keys != 0) {
            GameScreen.setState(1);
         }
         return;
      }
      switch (state) {
      case 4:
         move(keys);
         break;
      case 9:
         slide();
         break;
      // timer is 0 when state 5 begins and goes up before this test, so clear runs on the ninth
      // call.
      case 5:
         if (timer > 8) {
            clear();
         }
         break;
      case 8:
         fall();
         break;
      case 10:
         stuck();
         break;
      // In mode 2, a key on the solved puzzle goes back to the carousel. The other modes wait for
      // phase 4 of the level-end sequence, then call resetLevel once.
      case 3:
         if (mode == 2) {
            if (keys != 0) {
               selecting = true;
               setState(4);
            }
         } else if (nextLevel && phase == 4) {
            nextLevel = false;
            GameScreen.resetLevel(mode);
         }
         break;
      // The unlock card: a key closes it. Outside mode 2, afterMove runs, which may show the next
      // item's card or find the board stuck.
      case 11:
         if (keys != 0) {
            selecting = mode == 2;
            if (selecting) {
               toPlay();
            } else {
               afterMove();
            }
         }
         break;
      }
   }

   // state 4: the cursor, the slides, the hint, the pause
   static void move(int keys) {
      // A finished level is handled before any key, so that frame's keys are dropped.
      if (levelComplete || GameScreen.levelDone) {
         levelComplete = false;
         GameScreen.levelDone = false;
         nextLevel = true;
         setState(3);
         setPhase(1, false);
         return;
      }
      // The pause menu; snapshot comes first so that resuming brings back this state and phase.
      if ((keys & 0x400000) != 0) {
         snapshot();
         GameScreen.openMenu(0);
         return;
      }
      if (GameScreen.animating) {
         return;
      }
      // Tip 1 opens on the first input frame outside mode 2, dropping that frame's keys.
      if (mode != 2 && tip1) {
         showTip(1);
         return;
      }
      if (selecting) {
         choose(keys);
         return;
      }
      // Outside mode 2 the hint shows only when findHint finds a move; in mode 2 this key opens
      // the carousel.
      if ((keys & 0x800000) != 0) {
         if (mode == 2) {
            selecting = true;
         } else if (GameScreen.findHint(GameScreen.occupancy)) {
            GameScreen.setState(3);
         }
         return;
      }
      long[] board = GameScreen.occupancy;
      int row = GameScreen.rowTarget;
      int col = GameScreen.colTarget;
      if ((keys & 0x10000) != 0) {
         if (col < 0) {
            GameScreen.savedRow = row;
            GameScreen.setCursor(-1, GameScreen.savedCol < 0 ? 3 : GameScreen.savedCol);
         } else {
            GameScreen.savedCol = col;
            GameScreen.setCursor(GameScreen.savedRow < 0 ? 3 : GameScreen.savedRow, -1);
         }
         return;
      }
      // cursorIndex is a cell 0..35 of the 6 × 6 board: row piece / 6, column piece % 6.
      int piece = GameScreen.cursorIndex;
      if (col < 0) {
         // In row mode these keys step the row cursor: 0x4000 adds 5 mod 6, one back with wrap
         // (row 0 → 5), and 0x8000 adds 1 (row 5 → 0).
         if ((keys & 0xC000) != 0) {
            // On a row holding a box, the step starts from the cursor cell's row instead: piece 14
            // gives row 2 → 1 for 0x4000, and 3 → 4 for 0x8000.
            if (GameScreen.boxRowOffset(row, board) != 0) {
               row = piece / 6 + ((keys & 0x4000) != 0 ? 0 : 1);
            }
            GameScreen.setCursor((row + ((keys & 0x4000) != 0 ? 5 : 1)) % 6, -1);
         } else if (!GameScreen.rowBlocked(board, row)) {
            GameScreen.handleSlideKeys(true);
            // Suppose handleSlideKeys has started a slide on a row holding a box. If the cursor
            // cell already sits at the edge the slide heads for (column 4 or 5 for a positive
            // offset, column 0 for a negative one), the slide is cancelled at once and input goes
            // on.
            if (state == 9 && GameScreen.boxRowOffset(row, board) != 0
                  && (GameScreen.slideOffsetX > 0 ? piece % 6 >= 4 : piece % 6 <= 0)) {
               endSlide();
               setState(4);
            }
         }
      } else if ((keys & 0x3000) != 0) {
         if (GameScreen.boxColumnOffset(col, board) != 0) {
            col = piece % 6 + ((keys & 0x1000) != 0 ? 0 : 1);
         }
         GameScreen.setCursor(-1, (col + ((keys & 0x1000) != 0 ? 5 : 1)) % 6);
      } else if (!GameScreen.columnBlocked(board, col)) {
         GameScreen.handleSlideKeys(false);
         // Column slides are cancelled the same way, with the cursor cell's row tested against 4
         // and 0.
         if (state == 9 && GameScreen.boxColumnOffset(col, board) != 0
               && (GameScreen.slideOffsetY > 0 ? piece / 6 >= 4 : piece / 6 <= 0)) {
            endSlide();
            setState(4);
         }
      }
   }

   // the puzzle carousel: LEFT/RIGHT pick a puzzle, UP/DOWN a level, FIRE plays it
   static void choose(int keys) {
      if ((keys & 0x1000) != 0) {
         // Adding 4 mod 5 steps back with wrap: puzzle 0 → 4.
         stage = (stage + 4) % 5;
      } else if ((keys & 0x2000) != 0) {
         stage = (stage + 1) % 5;
      } else if ((keys & 0x4000) != 0 && GameScreen.isGroupComplete(level) && level < GameScreen.levelCount - 1) {
         level++;
      } else if ((keys & 0x8000) != 0 && level > 0) {
         level--;
      } else if ((keys & 0x810000) != 0) {
         selecting = false;
         GameScreen.loadLevel(level, stage, false);
         if (GameScreen.isLevelDone(level, stage)) {
            GameScreen.layoutText(174, 152, GameScreen.fontHeight(5) * 2, 5, false);
         }
      }
   }

   // state 9: the line slides 5 pixels a frame; a whole cell rotates it
   static void slide() {
      int row = GameScreen.slideRow;
      int col = GameScreen.slideColumn;
      if (row >= 0) {
         // The offset grows 5 pixels a frame away from 0, in the direction its sign gives; below
         // 26 the frame ends here.
         GameScreen.slideOffsetX += GameScreen.slideOffsetX > 0 ? 5 : -5;
         if (Math.abs(GameScreen.slideOffsetX) < 26) {
            return;
         }
         // The sign is read before endSlide zeroes the offset.
         boolean forward = GameScreen.slideOffsetX > 0;
         endSlide();
         // A slide's own matches count as combo level 1; fall raises the level for each cascade.
         GameScreen.comboLevel = 1;
         GameScreen.rotateRow(row, forward, GameScreen.occupancy, true);
      } else {
         GameScreen.slideOffsetY += GameScreen.slideOffsetY > 0 ? 5 : -5;
         if (Math.abs(GameScreen.slideOffsetY) < 26) {
            return;
         }
         boolean forward = GameScreen.slideOffsetY > 0;
         endSlide();
         GameScreen.comboLevel = 1;
         GameScreen.rotateColumn(col, forward, GameScreen.occupancy, true);
      }
      blockerChance += 5;
      // Mode 2 has no scoring: a solved puzzle is marked, shown, checked for unlocks and saved;
      // otherwise play goes straight back to input.
      if (mode == 2) {
         if (GameScreen.isSolved()) {
            GameScreen.markSolved();
            GameScreen.layoutText(172, 152, GameScreen.fontHeight(5) * 2, 5, false);
            setState(3);
            unlocks();
            save();
         } else {
            toPlay();
         }
      } else if (GameScreen.activePathCount > 0) {
         setState(5);
         timer = 0;
      } else {
         endMove();
      }
   }

   /**
    * Sets every offset to 0 and every slide line to -1, and returns the screen to state 1; slide,
    * move and reshuffle's neighbours rely on it.
    */
   static void endSlide() {
      GameScreen.slideOffsetX = 0;
      GameScreen.slideOffsetY = 0;
      GameScreen.slideRow = -1;
      GameScreen.altRow = -1;
      GameScreen.slideColumn = -1;
      GameScreen.altColumn = -1;
      GameScreen.setState(1);
   }

   // after state 5: score the groups, let their tiles fly to the bar, refill, then fall
   static void clear() {
      long[] board = GameScreen.occupancy;
      int total = 0;
      long cleared = 0;
      // Each group scores its cell count, one more when groupFlags[k] is set, and three less when
      // it touches the box layer: 3 cells with the flag score 4, and 1 with a box as well.
      for (int k = 0; k < GameScreen.activePathCount; k++) {
         long group = GameScreen.activeMasks[k];
         int points = GameScreen.countBits(group) + (groupFlags[k] ? 1 : 0);
         if ((board[GameScreen.boxLayer] & group) != 0) {
            points -= 3;
         }
         GameScreen.ballValues[k] = points;
         total += points;
         // cleared gathers the cells of all groups into one mask.
         cleared |= group;
      }
      GameScreen.scoreGroups();
      GameScreen.pendingScore += total;
      GameScreen.moveTotal += total;
      board[GameScreen.clearedLayer] |= cleared;
      // propagateBits may widen the cleared layer, so it is read back before the tiles are listed.
      GameScreen.propagateBits();
      cleared = board[GameScreen.clearedLayer];
      int count = 0;
      // Each cleared cell becomes one tile of size 1, passed on to insertBallRow.
      for (int cell = 0; cell < 36; cell++) {
         if ((cleared & 1L << cell) != 0) {
            GameScreen.groupOrigins[count] = cell;
            GameScreen.groupSizes[count++] = 1;
         }
      }
      GameScreen.insertBallRow(count, 1);
      GameScreen.layoutBits();
      // A box among the cleared cells leaves no cursor; fall later puts the cursor on the box
      // layer's first cell.
      if ((cleared & board[GameScreen.boxLayer]) != 0) {
         GameScreen.cursorIndex = -1;
      }
      GameScreen.fillBoard(board, cleared, true);
      fallSpeed = 0;
      timer = 0;
      setState(8);
   }

   // state 8: the tiles fall; then the board takes its new places and cascades
   static void fall() {
      // Timer 1 gives speed 0, timer 2 gives 1, and so on up to 14 from timer 15; the tiles settle
      // once timer passes stepCount.
      if (timer <= GameScreen.stepCount) {
         fallSpeed = Math.min(timer - 1, 14);
         return;
      }
      long[] board = GameScreen.occupancy;
      // Cells are applied from 35, in the last row, back to 0 in the first.
      for (int cell = 35; cell >= 0; cell--) {
         GameScreen.applyFall(board, cell);
      }
      if (!GameScreen.specialPlaced && GameScreen.cascadeColumn >= 0) {
         // The shift binds looser than the addition, so the bit is 1L << (cascadeColumn + row *
         // 6), and entry i goes to row cascadeLength - 1 - i: with length 3 in column 2, entries
         // 0, 1 and 2 take bits 14, 8 and 2.
         for (int i = 0; i < GameScreen.cascadeLength; i++) {
            GameScreen.setExclusive(board, GameScreen.cascadeColors[i], 1L << GameScreen.cascadeColumn + (GameScreen.cascadeLength - i - 1) * 6);
         }
      }
      // The cursor goes to the first set bit of the box layer.
      GameScreen.cursorIndex = GameScreen.nextSetBitFrom(board[GameScreen.boxLayer], 0);
      board[GameScreen.clearedLayer] = 0;
      board[GameScreen.riseLayer] = 0;
      fallSpeed = 0;
      // Raised before markMatches so cascade matches see the next level; lowered again when
      // nothing matched.
      GameScreen.comboLevel++;
      GameScreen.markMatches(board, true);
      if (GameScreen.activePathCount > 0) {
         setState(5);
         timer = 0;
      } else {
         GameScreen.comboLevel--;
         endMove();
      }
   }

   // a move is over: a blocker may come, then the unlocks and the check for a move
   static void endMove() {
      GameScreen.trySpawnBlocker(GameScreen.occupancy);
      afterMove();
   }

   // an item may unlock (its card, one at a time); a board without a move is stuck
   static void afterMove() {
      // One card at a time: a shown card returns here, and the key that closes it in play's state
      // 11 calls afterMove again for the next item and the stuck check.
      if (unlocks()) {
         return;
      }
      // No move left: the lives panel, phase 7, with its timer at 0.
      if (!GameScreen.findHint(GameScreen.occupancy)) {
         setState(10);
         setPhase(7, false);
         timer = 0;
         return;
      }
      toPlay();
   }

   static void toPlay() {
      setState(4);
      GameScreen.setState(1);
   }

   // state 10: the lives panel; a life left reshuffles the board, none ends the game
   static void stuck() {
      // The panel shows for 50 frames, about 2.5 s at 50 ms a frame.
      if (phase != 7 || timer < 50) {
         return;
      }
      if (GameScreen.lives > 0) {
         GameScreen.lives--;
         // A life is spent on a new board; closeRings(true) ends any ring still closing.
         GameScreen.reshuffleBoard();
         closeRings(true);
         return;
      }
      // Game over: the score is cut to an int, and the mode's saved game is deleted; saveSkip
      // keeps later saves from writing another.
      int score = (int) GameScreen.scoreTotal;
      GameScreen.deleteRecord(SAVES[mode]);
      mode = 0;
      setState(0);
      saveSkip = true;
      GameScreen.clearSoftKeys();
      // scores[0] is the lowest, so a higher score replaces it and goes to screen 13; otherwise
      // the table is sorted and screen 9 shows.
      if (score > scores[0]) {
         scores[0] = score;
         GameScreen.setState(13);
      } else {
         sortScores();
         GameScreen.setState(9);
      }
   }

   // the reshuffle: the new rows come in (advanceRowShift), then the columns slide back
   static void reshuffle() {
      // Eight frames pass first; then, while the board is full, the columns slide 2 pixels a
      // frame, taking 13 frames to reach 26.
      if (animTimer < 8) {
         animTimer++;
      } else if (GameScreen.boardFull && (GameScreen.slideOffsetY += 2) >= 26) {
         GameScreen.slideOffsetY = 0;
         for (int col = 0; col < 6; col++) {
            // Odd columns rotate forward and even ones back, with the last argument false, unlike
            // a player's slide.
            GameScreen.rotateColumn(col, col % 2 == 1, GameScreen.occupancy, false);
         }
         GameScreen.animating = false;
         GameScreen.boardFull = false;
         GameScreen.slideColumn = -1;
         animTimer = 0;
      }
   }

   // the items of the collection and what unlocks each
   static boolean unlocks() {
      // Item i unlocks when met[i] holds; in mode 2, level is a puzzle group, so the level items
      // need another mode.
      boolean[] met = {GameScreen.firstMatchMade, GameScreen.hitSevenFlag, GameScreen.hitEightFlag,
            GameScreen.threePathFlag, GameScreen.fourPathFlag, pieceMatches > 0, pieceMatches >= 10,
            GameScreen.occupancy[GameScreen.blockerLayer] != 0L, GameScreen.comboLevel >= 2, GameScreen.comboLevel >= 3,
            GameScreen.comboLevel >= 4, GameScreen.lives < 2, mode != 2 && level >= 5,
            mode != 2 && level >= 10, mode != 2 && level >= 15, mode != 2 && level >= 20,
            mode == 4 && GameScreen.getTimeStage() >= 5, mode == 4 && GameScreen.getTimeStage() >= 10,
            GameScreen.isGroupComplete(0), GameScreen.isGroupComplete(4),
            GameScreen.isGroupComplete(9), GameScreen.isGroupComplete(19)};
      // Items are tried in index order; the first that tryUnlock accepts shows its card, is saved
      // at once and ends the search.
      for (int i = 0; i < met.length; i++) {
         if (met[i] && GameScreen.tryUnlock(i)) {
            unlockShown = i;
            setState(11);
            save();
            return true;
         }
      }
      return false;
   }

   // keeps what resumeGame restores
   static void snapshot() {
      GameScreen.nextScreen = GameScreen.layoutMode;
      savedState = state == 5 || state == 8 || state == 9 ? 4 : state;
      savedPhase = phase;
      GameScreen.savedPhaseFrame = GameScreen.phaseFrame;
   }

   // plays the events that the board queued this frame, or their tips
   static void playEvents() {
      // Codes 99, 301 and 400 open tips 2, 3 and 4 while their flags are up; each code found in
      // EVENT_CODES also plays track 10 plus its index, e.g. 301 → track 15.
      for (int i = 0; i < eventCount; i++) {
         int code = events[i];
         if (code == 99 && tip2) {
            showTip(2);
         } else if (code == 301 && tip3) {
            showTip(3);
         } else if (code == 400 && tip4) {
            showTip(4);
         }
         for (int track = 0; track < EVENT_CODES.length; track++) {
            if (EVENT_CODES[track] == code) {
               GameScreen.sound(10 + track, 0);
            }
         }
      }
      eventCount = 0;
      // specialSpawned stays up, but showTip(5) lowers tip6, so this tip shows once.
      if (specialSpawned && tip6) {
         showTip(5);
      }
   }

   static void setState(int newState) {
      if (newState == 12) {
         previousState = state;
      }
      state = newState;
   }

   static void resume() {
   }

   /**
    * phaseFrame restarts at 0, so the new phase is timed from this frame.
    */
   static void setPhase(int newPhase, boolean skip) {
      phase = newPhase;
      quick = skip;
      GameScreen.phaseFrame = 0;
   }

   // opens the mode that the menu chose, or leaves the game when the info menu asks
   static void launch(boolean all) {
      launched = true;
      if (exitPending) {
         instance.destroyApp(true);
      } else if (pendingMode > 0) {
         GameScreen.startGame(pendingMode);
      }
      pendingMode = 0;
   }

   /**
    * Both flags are lowered, since move ends a level on either.
    */
   static void clearLevel() {
      levelComplete = false;
      GameScreen.levelDone = false;
   }

   static void beginLevel() {
      // A new level starts with no blocker chance and no rings.
      blockerChance = 0;
      closeRings(true);
   }

   // the ring of a new blocker closes on its cell 8 pixels a frame, then ends (-1); once both have
   // ended (or the board's blockers went) the blockers show and another may come
   static void closeRings(boolean end) {
      // Each ring shrinks 8 a frame, stops at 0 and turns -1 the frame after, while end makes both
      // -1 at once: a ring at 20 goes 12, 4, 0, -1.
      GameScreen.firstRingSize = GameScreen.firstRingSize > 0 && !end ? Math.max(GameScreen.firstRingSize - 8, 0) : -1;
      GameScreen.secondRingSize = GameScreen.secondRingSize > 0 && !end ? Math.max(GameScreen.secondRingSize - 8, 0) : -1;
      // The ring cells are cleared only when neither ring is left.
      if (GameScreen.firstRingSize == -1 && GameScreen.secondRingSize == -1) {
         GameScreen.ringCells = 0L;
      }
   }

   // shows tip 1..6 in the dialog; its flag is then cleared
   static void showTip(int id) {
      // Four labels per tip: tip 2 reads entries 4..7, that is 125, 126, 127 and -1.
      int text = (id - 1) * 4;
      infoTitle = TIP_TEXTS[text];
      infoBody = TIP_TEXTS[text + 1];
      infoHint = TIP_TEXTS[text + 2];
      infoFooter = TIP_TEXTS[text + 3];
      showInfo = true;
      // Id 5 lowers tip6, the flag playEvents tests before showing tip 5.
      switch (id) {
      case 1:
         tip1 = false;
         break;
      case 2:
         tip2 = false;
         break;
      case 3:
         tip3 = false;
         break;
      case 4:
         tip4 = false;
         break;
      case 5:
         tip6 = false;
         break;
      default:
         tip5 = false;
      }
   }

   /**
    * Saved at once so the language holds across restarts.
    */
   static void applyLanguage() {
      GameScreen.loadLanguage(language);
      saveSettings();
   }

   // orders the table from the lowest score up, the initials with their scores
   static void sortScores() {
      // Insertion sort into ascending order; each swap carries the three initials along, e.g.
      // swapping scores 1 and 2 swaps names 3..5 with 6..8.
      for (int i = 1; i < scores.length; i++) {
         for (int j = i; j > 0 && scores[j - 1] > scores[j]; j--) {
            int score = scores[j];
            scores[j] = scores[j - 1];
            scores[j - 1] = score;
            for (int c = 3 * j; c < 3 * j + 3; c++) {
               char letter = names[c];
               names[c] = names[c - 3];
               names[c - 3] = letter;
            }
         }
      }
   }

   // the settings and progress, and the running game of modes 1, 3 and 4
   static void save() {
      saveSettings();
      // Mode 2 writes only the settings; SAVES has no record name for it.
      if (mode > 0 && mode != 2 && !saveSkip) {
         // Slots 0..19 of the game record; loadSavedGame reads the same order, so both must change
         // together.
         long[] values = {savedState, savedPhase, GameScreen.nextScreen, GameScreen.savedPhaseFrame, level, stage,
               GameScreen.lives, GameScreen.countdownDone ? 1 : 0, GameScreen.scoreTotal, GameScreen.filledCount,
               GameScreen.progressMax, GameScreen.moveTotal, GameScreen.maxBlockerChance, GameScreen.maxBlockers, blockerChance,
               GameScreen.elapsedTicks, GameScreen.sceneIndex, GameScreen.cursorIndex, GameScreen.colTarget,
               GameScreen.rowTarget};
         // 20 values, then 36 occupancy entries at 20..55, then 36 cell ages at 56..91: 92 longs,
         // 736 bytes.
         long[] record = new long[values.length + 72];
         System.arraycopy(values, 0, record, 0, values.length);
         System.arraycopy(GameScreen.occupancy, 0, record, values.length, 36);
         for (int cell = 0; cell < 36; cell++) {
            record[values.length + 36 + cell] = GameScreen.cellAge[cell];
         }
         put(SAVES[mode], record);
      }
   }

   static void saveSettings() {
      // 51 slots: 0 sound, 1 language, 2..3 options, 4 tip bits, 5 launched, 6..9 solved puzzles,
      // 10 achieved items as bits, 11..20 scores, 21..50 initials.
      long[] values = new long[51];
      values[0] = GameScreen.isSoundPlaying() ? 1 : 0;
      values[1] = language;
      values[2] = optionA;
      values[3] = optionB ? 1 : 0;
      values[4] = (tip1 ? 1 : 0) | (tip2 ? 2 : 0) | (tip3 ? 4 : 0) | (tip4 ? 8 : 0) | (tip5 ? 16 : 0) | (tip6 ? 32 : 0);
      values[5] = launched ? 1 : 0;
      values[6] = GameScreen.solvedPuzzles0;
      values[7] = GameScreen.solvedPuzzles25;
      values[8] = GameScreen.solvedPuzzles50;
      values[9] = GameScreen.solvedPuzzles75;
      // Item i is bit i of slot 10.
      for (int i = 0; i < GameScreen.achieved.length; i++) {
         values[10] |= GameScreen.achieved[i] ? 1L << i : 0;
      }
      for (int i = 0; i < scores.length; i++) {
         values[11 + i] = scores[i];
      }
      for (int i = 0; i < names.length; i++) {
         values[21 + i] = names[i];
      }
      put(SAVES[0], values);
   }

   // the settings and progress record; without one, the tips are armed and the names blank
   static void load() {
      long[] values = get(SAVES[0]);
      // First run: all tips armed and blank initials; every other field keeps its default.
      if (values == null) {
         tip1 = tip2 = tip3 = tip4 = tip5 = tip6 = true;
         for (int i = 0; i < names.length; i++) {
            names[i] = ' ';
         }
         return;
      }
      GameScreen.setSoundOnOff(values[0] != 0);
      language = (int) values[1];
      optionA = (int) values[2];
      optionB = values[3] != 0;
      tip1 = (values[4] & 1) != 0;
      tip2 = (values[4] & 2) != 0;
      tip3 = (values[4] & 4) != 0;
      tip4 = (values[4] & 8) != 0;
      tip5 = (values[4] & 16) != 0;
      tip6 = (values[4] & 32) != 0;
      launched = values[5] != 0;
      GameScreen.solvedPuzzles0 = (int) values[6];
      GameScreen.solvedPuzzles25 = (int) values[7];
      GameScreen.solvedPuzzles50 = (int) values[8];
      GameScreen.solvedPuzzles75 = (int) values[9];
      for (int i = 0; i < GameScreen.achieved.length; i++) {
         GameScreen.achieved[i] = (values[10] & 1L << i) != 0;
      }
      for (int i = 0; i < scores.length; i++) {
         scores[i] = (int) values[11 + i];
      }
      for (int i = 0; i < names.length; i++) {
         names[i] = (char) values[21 + i];
      }
   }

   // restores the saved game of the chosen mode for resumeGame
   static void loadSavedGame() {
      // Reads the layout that save writes; the cell ages start at 56 = 20 + 36.
      long[] values = get(SAVES[mode]);
      savedState = (int) values[0];
      savedPhase = (int) values[1];
      GameScreen.nextScreen = (int) values[2];
      GameScreen.savedPhaseFrame = (int) values[3];
      level = (int) values[4];
      stage = (int) values[5];
      GameScreen.lives = (int) values[6];
      GameScreen.countdownDone = values[7] != 0;
      GameScreen.scoreTotal = values[8];
      GameScreen.filledCount = (int) values[9];
      GameScreen.progressMax = (int) values[10];
      GameScreen.moveTotal = (int) values[11];
      GameScreen.maxBlockerChance = (int) values[12];
      GameScreen.maxBlockers = (int) values[13];
      blockerChance = (int) values[14];
      GameScreen.elapsedTicks = (int) values[15];
      GameScreen.sceneIndex = (int) values[16];
      GameScreen.cursorIndex = (int) values[17];
      GameScreen.colTarget = (int) values[18];
      GameScreen.rowTarget = (int) values[19];
      System.arraycopy(values, 20, GameScreen.occupancy, 0, 36);
      for (int cell = 0; cell < 36; cell++) {
         GameScreen.cellAge[cell] = (int) values[56 + cell];
      }
      // A loaded game can be saved again, and selecting is off, so move starts on the cursor.
      saveSkip = false;
      selecting = false;
   }

   static void put(String name, long[] values) {
      // Eight bytes per value at offset i * 8: values[2] fills bytes 16..23.
      byte[] data = new byte[values.length * 8];
      for (int i = 0; i < values.length; i++) {
         GameScreen.writeLongBE(data, values[i], i * 8, 8);
      }
      GameScreen.saveRecord(name, data, 0, data.length);
   }

   static long[] get(String name) {
      byte[] data = GameScreen.loadRecord(name);
      // null for a missing record, which load treats as a first run.
      if (data == null) {
         return null;
      }
      // A length that is not a multiple of 8 loses its last bytes to the division.
      long[] values = new long[data.length / 8];
      for (int i = 0; i < values.length; i++) {
         values[i] = GameScreen.readLongBE(data, i * 8, 8);
      }
      return values;
   }

   /**
    * The number of true entries in GameScreen.achieved.
    */
   static int countUnlocked() {
      int count = 0;
      for (int i = 0; i < GameScreen.achieved.length; i++) {
         if (GameScreen.achieved[i]) {
            count++;
         }
      }
      return count;
   }
}
