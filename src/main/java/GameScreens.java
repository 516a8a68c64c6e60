import javax.microedition.lcdui.Graphics;

public final class GameScreens
{
    static final boolean[] unlocked;
    static final int[] order;
    static int orderPos;
    static boolean rightPressed;
    static boolean leftPressed;
    static int flags;
    static int savedFlags;
    static int menuType;
    static int labelCount;
    static final String[] labels;
    static int selectedIndex;
    static int frameCounter;
    static boolean alertShown;
    static int screen;
    static int startMode;
    static final int[] spareSlots;
    static final int[] spareSlotsB;
    static int phaseTimer;
    static int savedTimer;
    static int markedIndex;
    static int cursorIndex;
    static int charValue;
    static int scrollOffset;
    static int stride;
    static short[] offsets;
    static short[] levels;
    static int highlightIndex;
    static int elapsed;
    static String alternateLabels;
    static final int[] particles;
    static boolean soundEnabled;
    static int textWidth;
    static int labelWidth;
    static int maxDrop;
    
    static {
        unlocked = new boolean["".length()];
        order = new int["".length()];
        orderPos = 0;
        rightPressed = false;
        leftPressed = false;
        labels = new String[32];
        GameScreens.alertShown = false;
        GameScreens.screen = 1;
        GameScreens.startMode = -1;
        spareSlots = new int[0];
        spareSlotsB = new int[0];
        GameScreens.phaseTimer = 0;
        GameScreens.savedTimer = 0;
        GameScreens.markedIndex = -1;
        GameScreens.cursorIndex = 0;
        GameScreens.charValue = 0;
        GameScreens.stride = 3;
        GameScreens.offsets = new short[20];
        GameScreens.levels = new short[20];
        GameScreens.highlightIndex = -1;
        GameScreens.elapsed = 0;
        GameScreens.alternateLabels = null;
        particles = new int[16];
        GameScreens.soundEnabled = false;
        GameScreens.textWidth = 0;
        GameScreens.maxDrop = 10;
    }
    
    static void initTables() {
        for (int i = 0; i < 16; ++i) {
            GameScreens.particles[i] = -1;
        }
        for (int i = 0; i < "".length(); ++i) {
            GameScreens.unlocked[i] = false;
            GameScreens.order[i] = i;
        }
        for (int i = 0; i < 20; ++i) {
            GameScreens.offsets[i] = (short)PngDecoder.randomInt(5);
            GameScreens.levels[i] = 1;
        }
        KeyState.clearSlots();
    }
    
    static boolean tickScreen() {
        boolean ready = true;
        ++GameScreens.frameCounter;
        if ((GameScreens.flags & 0x1) != 0x0) {
            ready = false;
        }
        switch (GameScreens.screen) {
            case 11: {
                final int stepSize = Font.lineHeight(5);
                if (GameScreens.scrollOffset < 0) {
                    GameScreens.scrollOffset += 3;
                    ++GameScreens.elapsed;
                    break;
                }
                if (TextLayout.scrollOffset < TextLayout.lineCount - TextLayout.linesPerPage) {
                    GameScreens.scrollOffset += 3;
                    if (GameScreens.scrollOffset >= stepSize) {
                        GameScreens.scrollOffset -= stepSize;
                        TextLayout.scroll(1);
                    }
                    ++GameScreens.elapsed;
                    break;
                }
                if (GameScreens.scrollOffset < TextLayout.height) {
                    GameScreens.scrollOffset += 3;
                    ++GameScreens.elapsed;
                    break;
                }
                setMode(4);
                BoardRenderer.boardReady = false;
                setScreen(0);
                ++GameScreens.elapsed;
                break;
            }
            case 4:
            case 9: {
                ++GameScreens.elapsed;
                break;
            }
            case 8:
            case 10: {
                break;
            }
            default: {
                return ready;
            }
        }
        // every screen handled above keeps the game paused
        ready = false;
        return ready;
    }
    
    static boolean handleInput() {
        final int keys = Game.keysPressed;
        if ((Game.keysPressed & 0x800000) != 0x0 && KeyState.isSlot(1, 1)) {
            if (GameScreens.screen != 8 && GameScreens.screen != 10 && GameScreens.screen != 11 && GameScreens.screen != 12) {
                if ((GameScreens.flags & 0x1) != 0x0 && GameScreens.menuType == 2) {
                    setMode(1);
                }
                else if (GameScreens.screen == 4 || GameScreens.screen == 9) {
                    GameScreens.elapsed = 0;
                    for (int j = 0; j < 20; ++j) {
                        GameScreens.levels[j] = 1;
                    }
                    setMode(0);
                }
                else {
                    setMode(0);
                }
            }
            else {
                setMode(4);
            }
            BoardRenderer.boardReady = false;
            setScreen(0);
            return false;
        }
        if ((GameScreens.savedFlags & 0x1) != 0x0) {
            if ((keys & 0x10000) != 0x0) {
                if (GameScreens.markedIndex < 0) {
                    GameScreens.markedIndex = GameScreens.selectedIndex;
                }
                else {
                    GameScreens.markedIndex = -1;
                }
                handleSelection();
                return false;
            }
            if ((keys & 0x8000) != 0x0) {
                GameScreens.selectedIndex = (GameScreens.selectedIndex + 1) % GameScreens.labelCount;
                if (GameScreens.menuType == 1) {
                    GameScreens.labelWidth = TextLayout.layout(GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount], 0, GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount].length(), 220, 140, 5, true);
                }
                return false;
            }
            if ((keys & 0x4000) != 0x0) {
                GameScreens.selectedIndex = (GameScreens.selectedIndex + GameScreens.labelCount - 1) % GameScreens.labelCount;
                if (GameScreens.menuType == 1) {
                    GameScreens.labelWidth = TextLayout.layout(GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount], 0, GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount].length(), 220, 140, 5, true);
                }
                return false;
            }
            if ((keys & 0x3000) != 0x0) {
                final boolean limitSub = "".length() <= 1;
                int eff = GameScreens.selectedIndex;
                if (limitSub && GameScreens.selectedIndex >= 1) {
                    ++eff;
                }
                if (GameScreens.menuType == 3) {
                    if (eff == 0) {
                        MidiPlayer.setSoundEnabled(!MidiPlayer.isSoundEnabled());
                        GameScreens.soundEnabled = MidiPlayer.isSoundEnabled();
                        if (!GameScreens.soundEnabled) {
                            MidiPlayer.controlTrack(7, 1);
                        }
                        else {
                            MidiPlayer.handleCommand(7, 0, 1);
                        }
                    }
                    else if (!limitSub && eff == 1) {
                        if ((keys & 0x1000) != 0x0) {
                            Game.optionLevel = (5 + Game.optionLevel - 1) % 5;
                        }
                        else {
                            Game.optionLevel = (Game.optionLevel + 1) % 5;
                        }
                        Game.applyOption();
                        setMode(3);
                        GameScreens.selectedIndex = 1;
                    }
                    else if (eff == 2) {
                        Game.displayMode = ((Game.displayMode != 1) ? 1 : 0);
                    }
                    else if (eff == 3) {
                        Game.hintsEnabled = !Game.hintsEnabled;
                    }
                }
                return false;
            }
            if ((keys & 0x400000) != 0x0) {
                return true;
            }
            return false;
        }
        else {
            if (GameScreens.screen == 5) {
                if ((keys & 0x800000) != 0x0) {
                    MidiPlayer.setSoundEnabled(false);
                    KeyState.clearSlots();
                    setMode(0);
                    setScreen(0);
                    return false;
                }
                if ((keys & 0x400000) != 0x0) {
                    MidiPlayer.setSoundEnabled(true);
                    KeyState.clearSlots();
                    setMode(0);
                    setScreen(0);
                    return false;
                }
            }
            else if (GameScreens.screen == 4) {
                GameScreens.rightPressed = false;
                GameScreens.leftPressed = false;
                if ((keys & 0x10000) != 0x0) {
                    return false;
                }
                if ((keys & 0x2000) != 0x0) {
                    ++GameScreens.orderPos;
                    if (GameScreens.orderPos == "".length()) {
                        GameScreens.orderPos = 0;
                    }
                    GameScreens.rightPressed = true;
                    GameScreens.textWidth = TextLayout.layoutIndexed("".charAt(GameScreens.order[GameScreens.orderPos]), Display.width - 2, Display.height - 14 - Font.lineHeight(4) - 160, 4, false);
                    return false;
                }
                if ((keys & 0x1000) != 0x0) {
                    --GameScreens.orderPos;
                    if (GameScreens.orderPos == -1) {
                        GameScreens.orderPos = "".length() - 1;
                    }
                    GameScreens.leftPressed = true;
                    GameScreens.textWidth = TextLayout.layoutIndexed("".charAt(GameScreens.order[GameScreens.orderPos]), Display.width - 2, Display.height - 14 - Font.lineHeight(4) - 160, 4, false);
                    return false;
                }
            }
            else if (GameScreens.screen == 8) {
                if ((keys & 0x4000) != 0x0) {
                    TextLayout.scroll(-1);
                    return false;
                }
                if ((keys & 0x8000) != 0x0) {
                    TextLayout.scroll(1);
                    return false;
                }
            }
            else if (GameScreens.screen == 13) {
                if ((keys & 0x8000) != 0x0) {
                    GameScreens.charValue = (GameScreens.charValue - 1 + 59) % 59;
                }
                else if ((keys & 0x4000) != 0x0) {
                    GameScreens.charValue = (GameScreens.charValue + 1) % 59;
                }
                else if ((keys & 0x1000) != 0x0) {
                    GameScreens.cursorIndex = (GameScreens.cursorIndex - 1 + 3) % 3;
                    GameScreens.charValue = Game.scoreNames[GameScreens.cursorIndex] - ' ';
                }
                else if ((keys & 0x2000) != 0x0) {
                    GameScreens.cursorIndex = (GameScreens.cursorIndex + 1) % 3;
                    GameScreens.charValue = Game.scoreNames[GameScreens.cursorIndex] - ' ';
                }
                else if ((keys & 0x10000) != 0x0) {
                    GameScreens.cursorIndex = (GameScreens.cursorIndex + 1) % 3;
                    GameScreens.charValue = Game.scoreNames[GameScreens.cursorIndex] - ' ';
                }
                else if ((keys & 0x400000) != 0x0) {
                    KeyState.clearSlots();
                    Game.sortScores();
                    Game.save();
                    clearFlags(1);
                    setScreen(9);
                    KeyState.assignSlot(1);
                    return false;
                }
                Game.scoreNames[GameScreens.cursorIndex] = (char)(32 + GameScreens.charValue);
                return true;
            }
            return true;
        }
    }
    
    static boolean isPulse(final int mask, final int interval) {
        return Game.tickCount % interval == interval - 1 && (Game.keysHeld & mask) != 0x0;
    }
    
    static void setScreen(final int s) {
        GameScreens.frameCounter = 0;
        GameScreens.screen = s;
        Game.overlayActive = true;
        if (GameScreens.screen == 5) {
            TextLayout.layoutIndexed(28, Display.width - 4, Display.textTop, 4, false);
            KeyState.clearSlots();
            KeyState.assignSlot(8);
            KeyState.assignSlot(9);
        }
        else if (GameScreens.screen == 8) {
            TextLayout.layoutIndexed(145, Display.width - 4, Display.height - 6 - Font.lineHeight(4) - KeyState.getBarHeight(), 5, true);
            TextLayout.scrollColor = 15921664;
        }
        else if (GameScreens.screen == 10) {
            TextLayout.layoutIndexed(83, Display.width - 4, Display.height - KeyState.getBarHeight() - 8 - Font.lineHeight(4) - 160, 5, false);
        }
        else if (GameScreens.screen == 11) {
            final int h = Display.height - KeyState.getBarHeight() - 6 - 80;
            TextLayout.layoutIndexed(143, Display.width - 4, h, 5, false);
            GameScreens.scrollOffset = -h;
        }
        else if (GameScreens.screen == 13) {
            GameScreens.charValue = 33;
            for (int i = 0; i < 3; ++i) {
                Game.scoreNames[i] = 'A';
            }
            KeyState.clearSlots();
            KeyState.assignSlot(11);
        }
        else if (GameScreens.screen == 4) {
            sortOrder();
            GameScreens.textWidth = TextLayout.layoutIndexed("".charAt(GameScreens.order[GameScreens.orderPos]), Display.width - 2, Display.height - 14 - Font.lineHeight(4) - 160, 4, false);
        }
        else if (GameScreens.screen == 9) {
            KeyState.assignSlot(1);
        }
        else {
            Game.overlayActive = false;
        }
    }
    
    static boolean isInteractive() {
        boolean active = false;
        active |= ((GameScreens.flags & 0x1) != 0x0);
        if (GameScreens.screen == 11 || GameScreens.screen == 4 || GameScreens.screen == 9 || GameScreens.screen == 8 || GameScreens.screen == 10) {
            active = true;
        }
        return active;
    }
    
    private static void drawCursor(final Graphics g) {
        g.setClip(BoardRenderer.boardX, BoardRenderer.boardY, BoardRenderer.boardSize, BoardRenderer.boardSize);
        if (Game.state == 3 || Game.state == 10) {
            return;
        }
        final long mask = BoardState.cellMask(BoardState.cursorCol, BoardState.cursorRow);
        final boolean flag = BoardState.inBlock(mask, BoardState.blockMask, BoardState.boardCells);
        final int cellSize = flag ? (Display.imageWidth(97) << 1) : Display.imageWidth(122);
        final int offset = cellSize >> 1;
        final int fx = flag ? (BoardState.blockIndex % 6 * 47 + 47) : (BoardState.cursorCol * 47 + 23);
        final int fy = flag ? (BoardState.blockIndex / 6 * 47 + 47) : (BoardState.cursorRow * 47 + 23);
        final int lx = flag ? (BoardState.targetCol * 47 + 47) : (BoardState.targetCol * 47 + 23);
        final int ly = flag ? (BoardState.targetRow * 47 + 47) : (BoardState.targetRow * 47 + 23);
        final int sx = BoardRenderer.boardX + fx;
        final int sy = BoardRenderer.boardY + fy;
        final int tx = BoardRenderer.boardX + lx;
        final int ty = BoardRenderer.boardY + ly;
        if (flag) {
            Display.drawImage(g, 97, sx, sy, 40);
            Display.drawImage(g, 98, sx, sy, 36);
            Display.drawImage(g, 96, sx, sy, 24);
            Display.drawImage(g, 99, sx, sy, 20);
        }
        else {
            Display.drawImage(g, 122, sx, sy, 3);
        }
        // arrows point along the row or column towards the target cell
        if (BoardState.cursorRow <= BoardState.targetRow && BoardState.cursorRow >= BoardState.targetRow) {
            if (BoardState.cursorCol < BoardState.targetCol || BoardState.cursorCol > BoardState.targetCol) {
                final int axisRight = sx + offset;
                final int axisLeft = sx - offset + 1 - 1;
                Display.drawImage(g, 94, axisRight, ty, 6);
                Display.drawImage(g, 93, axisLeft, ty, 10);
            }
        }
        else {
            Display.drawImage(g, 123, tx, sy - offset, 33);
            Display.drawImage(g, 124, tx, sy + offset, 17);
        }
        g.setClip(0, 0, Display.width, Display.height);
    }
    
    static void paint(final Graphics g) {
        if ((GameScreens.flags & 0x1) != 0x0) {
            drawMenu(g);
        }
        else if (GameScreens.screen == 5) {
            g.setClip(0, 0, Display.width, Display.height);
            g.setColor(0);
            g.fillRect(0, 0, Display.width, Display.height);
            TextLayout.paint(g, 2, Display.textTop, 2);
        }
        else if (GameScreens.screen == 9 || GameScreens.screen == 13) {
            drawHighScores(g);
        }
        else if (GameScreens.screen == 4) {
            drawLevelScreen(g);
        }
        else if (GameScreens.screen == 3) {
            if (Game.state != 12 && Game.state != 11) {
                drawCursor(g);
            }
        }
        else if (GameScreens.screen == 8) {
            drawHelp(g);
        }
        else if (GameScreens.screen == 10) {
            drawAbout(g);
        }
        else if (GameScreens.screen == 11) {
            drawScroll(g);
        }
    }
    
    private static void drawSlot(final Graphics g, final int slot, final int cx, final int cy) {
        final int sy = 0;
        final int imgId = (slot < 8) ? 35 : ((slot < 16) ? 34 : 30);
        int ox = 0;
        if (slot % 8 > 3) {
            ox = Display.imageWidth(35) / 2;
        }
        final int oy = slot % 4 * (Display.imageHeight(35) / 4);
        final int x = cx - Display.imageWidth(35) / 4;
        final int y = cy - Display.imageHeight(35) / 8;
        g.setClip(x, y, Display.imageWidth(35) / 2, Display.imageHeight(35) / 4);
        Display.drawImage(g, imgId, x - ox, y - oy, 20);
        g.setClip(0, 0, Display.width, Display.height);
    }
    
    private static void sortOrder() {
        int idx = 0;
        int i = 0;
        while (i < "".length()) {
            if (GameScreens.unlocked[i]) {
                GameScreens.order[idx++] = i;
            }
            ++i;
        }
        i = 0;
        while (i < "".length()) {
            if (!GameScreens.unlocked[i]) {
                GameScreens.order[idx++] = i;
            }
            ++i;
        }
    }
    
    private static void drawLevelScreen(final Graphics g) {
        final int x = GameScreens.order[GameScreens.orderPos];
        final int xx = Display.imageWidth(35) / 2;
        final int xy = Display.imageHeight(35) / 4;
        drawBackground(g);
        if (GameScreens.unlocked[x]) {
            drawSlot(g, x, Display.centerX, 130);
            int i = 0;
            while (i < 16) {
                if (GameScreens.particles[i + 2] < 0) {
                    GameScreens.particles[i + 2] = 10 * (PngDecoder.randomInt(2) + 1);
                    GameScreens.particles[i + 0] = PngDecoder.randomInt(xx) - (xx >> 1);
                    GameScreens.particles[i + 1] = PngDecoder.randomInt(xy);
                    GameScreens.particles[i + 3] = 0;
                }
                else {
                    GameScreens.particles[i + 3] = GameScreens.particles[i + 2] / 3;
                    BoardRenderer.drawMark(g, Display.centerX + GameScreens.particles[i + 0], 80 + GameScreens.particles[i + 1], GameScreens.particles[i + 3]);
                    final int[] particles = GameScreens.particles;
                    final int n = i + 2;
                    --particles[n];
                }
                i += 4;
            }
        }
        else {
            Display.drawImage(g, 101, Display.centerX, 80, 17);
        }
        drawScene(g, 1, 9);
        g.setClip(0, 0, Display.width, Display.height);
        final int ay = 80 + Display.imageHeight(101) / 2 - Display.imageHeight(145) / 2;
        if (GameScreens.rightPressed) {
            Display.drawImage(g, 146, Display.centerX + Display.width / 4, ay, 20);
        }
        else {
            Display.drawImage(g, 75, Display.centerX + Display.width / 4, ay, 20);
        }
        if (GameScreens.leftPressed) {
            Display.drawImage(g, 145, Display.centerX - Display.width / 4, ay, 24);
        }
        else {
            Display.drawImage(g, 74, Display.centerX - Display.width / 4, ay, 24);
        }
        Display.drawImage(g, 139, 0, 0, 20);
        Display.drawImage(g, 140, Display.width, 0, 24);
        final int ty = Display.height / 16;
        TextLayout.drawIndexed(g, "".charAt(x), Display.centerX, ty, 4, 2);
        final int mdy = ty + 180;
        TextLayout.paint(g, Display.centerX - (GameScreens.textWidth >> 1), mdy, 2);
        final int solvedCount = Game.solvedCount();
        final int labelLeft = Font.stringWidth(TextLayout.strings[84], 5);
        int valueLeft = 0;
        if (solvedCount > 9) {
            valueLeft = Font.charWidth((char)(48 + solvedCount / 10), 5) + Font.charWidth((char)(48 + solvedCount % 10), 5);
        }
        else {
            valueLeft = Font.charWidth((char)(48 + solvedCount), 5);
        }
        final int totalWidth = labelLeft + valueLeft;
        final int statsX = Display.centerX - (totalWidth >> 1);
        final int labelX = statsX;
        final int valueX = labelX + labelLeft + Font.charWidth(' ', 5);
        final int statsY = mdy + Display.height / 7;
        TextLayout.drawIndexed(g, 84, labelX, statsY, 5, 1);
        TextLayout.drawNumber(g, solvedCount, valueX, statsY, 5);
        final int labelLeft2 = Font.stringWidth(TextLayout.strings[85], 5);
        int valueLeft2 = 0;
        if ("".length() - solvedCount > 9) {
            valueLeft2 = Font.charWidth((char)(48 + ("".length() - solvedCount) / 10), 5) + Font.charWidth((char)(48 + ("".length() - solvedCount) % 10), 5);
        }
        else {
            valueLeft2 = Font.charWidth((char)(48 + ("".length() - solvedCount)), 5);
        }
        final int totalWidth2 = labelLeft2 + valueLeft2;
        final int statsX2 = Display.centerX - (totalWidth2 >> 1);
        final int labelX2 = statsX2;
        final int valueX2 = labelX2 + labelLeft2 + Font.charWidth(' ', 5);
        final int statsY2 = statsY + Font.lineHeight(5);
        TextLayout.drawIndexed(g, 85, labelX2, statsY2, 5, 1);
        TextLayout.drawNumber(g, "".length() - solvedCount, valueX2, statsY2, 5);
    }
    
    private static void drawBackground(final Graphics g) {
        int y = 0;
        while (y < Display.height) {
            Display.drawImage(g, 90, 0, y, 20);
            y += Display.imageHeight(90);
        }
    }
    
    static void drawPrompt(final Graphics g) {
        if (Game.unlockedLevel < 0) {
            return;
        }
        drawFrame(g, false);
        TextLayout.drawIndexed(g, 22, Display.centerX, 85, 5, 2);
        drawSlot(g, Game.unlockedLevel, Display.centerX, 186);
        TextLayout.drawIndexed(g, 23, Display.centerX, 88 + Font.lineHeight(5), 5, 2);
        final int linesX = Display.centerX;
        final int linesY = 245;
        TextLayout.drawIndexed(g, "".charAt(Game.unlockedLevel), linesX, linesY, 5, 2);
    }
    
    static void drawFrame(final Graphics g, final boolean drawTitle) {
        BoardState.prepare();
        g.setClip(56, 80, 230, 192);
        drawBackground(g);
        g.setClip(0, 0, Display.width, 260);
        BoardRenderer.drawText(g, "");
        g.setClip(0, 0, Display.width, Display.height);
        BoardRenderer.drawText(g, "");
        g.setClip(0, 0, Display.width, Display.height);
        if (drawTitle) {
            TextLayout.drawIndexed(g, 136, Display.centerX, 85, 5, 2);
            TextLayout.paint(g, 88, 114, 2);
        }
    }
    
    static void drawPhase(final Graphics g) {
        final int mdy = BoardRenderer.boardY + BoardRenderer.innerInset;
        final int fnt4Half = Font.lineHeight(4) >> 1;
        int bannerIndex = -1;
        boolean finish = false;
        final int bannerY = BoardRenderer.boardY + BoardRenderer.innerInset - fnt4Half;
        if (Game.phase == 0) {
            return;
        }
        if (Game.phase == 1) {
            // curtains close in from the top and bottom
            final int slide = GameScreens.phaseTimer * 10;
            bannerIndex = 11;
            g.setColor(254);
            if (335 - slide > 38 + slide) {
                g.fillRect(26, 38, 300, slide);
                g.fillRect(26, 335 - slide, 300, slide);
                g.setClip(0, 0, Display.canvasWidth, Display.canvasHeight);
                Display.drawImage(g, 114, Display.centerX, 335 - slide, 24);
                Display.drawImage(g, 114, Display.centerX, 335 - slide, 20);
                Display.drawImage(g, 115, Display.centerX, 38 + slide, 40);
                Display.drawImage(g, 115, Display.centerX, 38 + slide, 36);
            }
            else {
                g.fillRect(26, 38, 300, 300);
                Display.drawImage(g, 114, Display.centerX, mdy, 24);
                Display.drawImage(g, 114, Display.centerX, mdy, 20);
                Display.drawImage(g, 115, Display.centerX, mdy, 40);
                Display.drawImage(g, 115, Display.centerX, mdy, 36);
                finish = true;
            }
            g.setClip(0, 0, Display.width, Display.height);
            if (!Game.skipIntro) {
                drawBanner(g, bannerIndex, bannerY);
            }
            if (!Game.skipIntro && GameScreens.phaseTimer >= 30) {
                MidiPlayer.controlTrack(0, 0);
                Game.phase = 3;
                GameScreens.phaseTimer = 0;
            }
            else if (Game.skipIntro && finish) {
                Game.phase = 4;
                GameScreens.phaseTimer = 0;
            }
        }
        else if (Game.phase == 3) {
            g.setColor(254);
            g.fillRect(26, 38, 300, 300);
            Display.drawImage(g, 114, Display.centerX, mdy, 24);
            Display.drawImage(g, 114, Display.centerX, mdy, 20);
            Display.drawImage(g, 115, Display.centerX, mdy, 40);
            Display.drawImage(g, 115, Display.centerX, mdy, 36);
            drawBanner(g, 17, bannerY - fnt4Half);
            g.setColor(16776960);
            final int fnt4Height = fnt4Half;
            final int lx = Display.centerX;
            final int ly = bannerY;
            final int lineSpacing = fnt4Height;
            TextLayout.drawNumber(g, BoardState.lastScore, lx - (TextLayout.measureNumber(BoardState.lastScore, 4) >> 1), ly + lineSpacing, 4);
            if (BoardState.activeEffect == -1 && GameScreens.phaseTimer >= 45) {
                GameScreens.phaseTimer = 0;
                Game.phase = 4;
            }
        }
        else if (Game.phase == 4) {
            g.setColor(254);
            g.fillRect(26, 38, 300, 300);
            Display.drawImage(g, 114, Display.centerX, mdy, 24);
            Display.drawImage(g, 114, Display.centerX, mdy, 20);
            Display.drawImage(g, 115, Display.centerX, mdy, 40);
            Display.drawImage(g, 115, Display.centerX, mdy, 36);
            drawBanner(g, 18, bannerY);
            if (GameScreens.phaseTimer == 10) {
                GameScreens.phaseTimer = 0;
                Game.phase = 5;
            }
        }
        else if (Game.phase == 8) {
            bannerIndex = 13;
            drawBanner(g, bannerIndex, bannerY);
        }
        else if (Game.phase == 7) {
            if (BoardState.attemptsLeft > 0) {
                int my = 170;
                my += Font.lineHeight(4) * 2 / 2;
                bannerIndex = -1;
                drawBanner(g, bannerIndex, 0);
                final int mx = Display.centerX;
                TextLayout.drawIndexed(g, 14, mx, 170, 4, 2);
                TextLayout.drawIndexed(g, 15, mx, my, 4, 2);
                final int labelRight = mx + (Font.stringWidth(TextLayout.strings[15], 4) >> 1);
                final int digits = labelRight + Font.charWidth(' ', 4);
                TextLayout.drawNumber(g, BoardState.attemptsLeft - 1, digits, my, 4);
                BoardRenderer.fullRedraw = true;
            }
            else {
                BoardRenderer.fullRedraw = true;
                bannerIndex = 16;
                drawBanner(g, bannerIndex, bannerY);
                if (!GameScreens.alertShown) {
                    GameScreens.alertShown = true;
                    MidiPlayer.controlTrack(6, 0);
                }
            }
        }
        else if (Game.phase == 5) {
            // curtains open from the middle
            final int slide = GameScreens.phaseTimer * 10;
            g.setColor(254);
            g.setClip(0, 0, Display.canvasWidth, Display.canvasHeight);
            g.fillRect(26, 38, 300, 152 - slide);
            g.fillRect(26, mdy + slide, 300, 152);
            Display.drawImage(g, 114, Display.centerX, mdy + slide, 24);
            Display.drawImage(g, 114, Display.centerX, mdy + slide, 20);
            Display.drawImage(g, 115, Display.centerX, mdy - slide, 40);
            Display.drawImage(g, 115, Display.centerX, mdy - slide, 36);
            g.setClip(0, 0, Display.width, Display.height);
            if (GameScreens.phaseTimer == 28) {
                GameScreens.phaseTimer = 0;
                Game.setState(4);
                setScreen(1);
            }
        }
        else if (Game.phase == 10) {
            bannerIndex = 12;
            drawBanner(g, bannerIndex, bannerY);
        }
        ++GameScreens.phaseTimer;
    }
    
    private static void drawBanner(final Graphics g, final int stringIdx, final int y) {
        final int swidth = Display.width;
        final int textWidth = (stringIdx != -1) ? Font.substringWidth(TextLayout.strings[stringIdx], 0, TextLayout.strings[stringIdx].length(), 4) : 160;
        final int iw = Display.imageWidth(128);
        final int ih = Display.imageHeight(128);
        final int bandY = BoardRenderer.boardY + BoardRenderer.innerInset - (ih >> 1);
        final int leftX = Display.centerX - textWidth / 2 - swidth / 20 - iw / 2;
        final int rightX = Display.centerX + textWidth / 2 + swidth / 20;
        final int midX = leftX + iw / 2;
        final int midY = bandY;
        final int midW = rightX - midX + 1;
        g.setClip(midX, midY, midW, ih);
        for (int x = midX; x < midX + midW; x += Display.imageWidth(9)) {
            Display.drawImage(g, 9, x, midY, 20);
        }
        g.setClip(leftX, bandY, iw / 2, ih);
        Display.drawImage(g, 128, leftX, bandY, 20);
        g.setClip(rightX, bandY, iw / 2, ih);
        Display.drawImage(g, 128, rightX - iw / 2, bandY, 20);
        g.setClip(0, 0, Display.width, Display.height);
        if (stringIdx != -1) {
            TextLayout.drawIndexed(g, stringIdx, Display.centerX, y, 4, 2);
        }
    }
    
    static void setMode(final int mode) {
        Game.overlayActive = true;
        GameScreens.markedIndex = -1;
        if (!GameScreens.soundEnabled) {
            GameScreens.soundEnabled = true;
            MidiPlayer.handleCommand(7, 0, 1);
        }
        System.currentTimeMillis();
        KeyState.clearSlots();
        String items = null;
        GameScreens.menuType = mode;
        if (GameScreens.menuType == 0) {
            items = "";
        }
        else if (GameScreens.menuType == 1) {
            items = "$%&'";
            GameScreens.alternateLabels = "FGHI";
            KeyState.assignSlot(1);
        }
        else if (GameScreens.menuType == 4) {
            items = "JKLM";
            KeyState.assignSlot(1);
        }
        else if (GameScreens.menuType == 3) {
            items = "";
            KeyState.assignSlot(1);
        }
        else if (GameScreens.menuType == 5 || GameScreens.menuType == 6 || GameScreens.menuType == 7) {
            items = "";
        }
        else if (GameScreens.menuType == 2) {
            items = "";
            KeyState.assignSlot(1);
        }
        GameScreens.labelCount = items.length();
        final int[] skipPositions = { -1, -1 };
        if (GameScreens.menuType == 0) {
            if (Game.mode < 1) {
                skipPositions[0] = 0;
                --GameScreens.labelCount;
            }
        }
        else if (GameScreens.menuType == 3 && "".length() <= 1) {
            skipPositions[0] = 1;
            --GameScreens.labelCount;
        }
        int offset = 0;
        for (int i = 0; i < GameScreens.labelCount; ++i) {
            if (skipPositions[1] >= 0 && i + 1 >= skipPositions[1]) {
                offset = 2;
            }
            else if (skipPositions[0] >= 0 && i >= skipPositions[0]) {
                offset = 1;
            }
            GameScreens.labels[i] = TextLayout.strings[items.charAt(i + offset)];
            if (GameScreens.menuType == 1) {
                GameScreens.labels[i + GameScreens.labelCount] = TextLayout.strings[GameScreens.alternateLabels.charAt(i + offset)];
            }
        }
        Font.lineHeight(4);
        GameScreens.savedFlags |= 1;
        GameScreens.selectedIndex = 0;
        GameScreens.flags |= 1;
        if (GameScreens.menuType == 1) {
            GameScreens.labelWidth = TextLayout.layout(GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount], 0, GameScreens.labels[GameScreens.selectedIndex + GameScreens.labelCount].length(), 220, 140, 5, true);
        }
    }
    
    private static void clearFlags(final int mask) {
        GameScreens.savedFlags = (GameScreens.flags &= ~mask);
    }
    
    static void setFlags(final int mask) {
        GameScreens.flags |= mask;
    }
    
    private static void handleSelection() {
        boolean flag = true;
        switch (GameScreens.menuType) {
            case 0: {
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[29]) {
                    if (Game.mode > 0 && !Game.ended) {
                        Game.save();
                    }
                    setMode(1);
                    flag = false;
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[34]) {
                    setMode(4);
                    flag = false;
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[31]) {
                    KeyState.clearSlots();
                    Game.sortScores();
                    setScreen(9);
                    KeyState.assignSlot(1);
                    GameScreens.elapsed = 0;
                    for (int j = 0; j < 20; ++j) {
                        GameScreens.levels[j] = 1;
                    }
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[33]) {
                    setMode(3);
                    flag = false;
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[30]) {
                    KeyState.clearSlots();
                    setScreen(4);
                    KeyState.assignSlot(1);
                    GameScreens.elapsed = 0;
                    for (int j = 0; j < 20; ++j) {
                        GameScreens.levels[j] = 1;
                    }
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[35]) {
                    setMode(5);
                    flag = false;
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[69]) {
                    setMode(7);
                    flag = false;
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[32]) {
                    startGame();
                    break;
                }
                flag = false;
                break;
            }
            case 1: {
                int source;
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[36]) {
                    source = 1;
                    BoardState.freshStart = true;
                }
                else if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[37]) {
                    source = 2;
                }
                else if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[38]) {
                    source = 3;
                    BoardState.freshStart = true;
                }
                else {
                    source = 4;
                    BoardState.freshStart = true;
                }
                boolean inProgress = false;
                if (source != 2) {
                    inProgress = CodeChecker.exists((source == 3) ? "" : ((source == 4) ? "" : ""));
                }
                if (!inProgress) {
                    if (source != 2 && !Game.loaded) {
                        Game.pendingMode = source;
                        Game.launch(false);
                    }
                    else {
                        Game.pendingMode = 0;
                        openMode(source);
                    }
                    break;
                }
                Game.chosenMode = source;
                setMode(2);
                flag = false;
                break;
            }
            case 2: {
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[40]) {
                    Game.resumeLevel = -1;
                    Game.mode = Game.chosenMode;
                    GameScreens.startMode = 0;
                    Game.savedState = 4;
                    Game.savedPhase = 0;
                    GameScreens.savedTimer = 0;
                    Game.resetGame();
                    startGame();
                    break;
                }
                setMode(6);
                flag = false;
                break;
            }
            case 3: {
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[69]) {
                    setMode(7);
                }
                flag = false;
                break;
            }
            case 4: {
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[75]) {
                    setScreen(8);
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[77]) {
                    setScreen(10);
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[74]) {
                    if (Game.mode > 0) {
                        Game.save();
                    }
                    if (Game.chosenMode == 0 || Game.mode == 0) {
                        Game.restartPending = true;
                    }
                    Game.exitPending = true;
                    Game.launch(false);
                    break;
                }
                setScreen(11);
                break;
            }
            case 5: {
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[42]) {
                    Game.midlet.destroyApp(true);
                }
                else if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[43]) {
                    setMode(0);
                    flag = false;
                }
                break;
            }
            case 7: {
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[42]) {
                    Game.introTip = true;
                    Game.moveTip = true;
                    Game.rotateTip = true;
                    Game.swapTip = true;
                    Game.timeTip = true;
                    Game.bonusTip = true;
                    Game.progress = 0;
                    Game.resumeLevel = -1;
                    Game.resumeState = -1;
                    Game.resumeLevel = -1;
                    Game.loaded = false;
                    setMode(3);
                    flag = false;
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[43]) {
                    setMode(3);
                    flag = false;
                    break;
                }
                break;
            }
            case 6: {
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[42]) {
                    if (Game.chosenMode != 2 && !Game.loaded) {
                        Game.pendingMode = Game.chosenMode;
                        Game.launch(false);
                    }
                    else {
                        openMode(Game.chosenMode);
                    }
                    break;
                }
                if (GameScreens.labels[GameScreens.selectedIndex] == TextLayout.strings[43]) {
                    setMode(2);
                    flag = false;
                    break;
                }
                break;
            }
        }
        if (flag) {
            clearFlags(1);
        }
    }
    
    private static void startGame() {
        Game.overlayActive = false;
        BoardRenderer.fullRedraw = true;
        BoardState.prepare();
        if (Game.mode != 2) {
            GameScreens.soundEnabled = false;
            MidiPlayer.controlTrack(7, 1);
        }
        else if (!GameScreens.soundEnabled) {
            GameScreens.soundEnabled = true;
            MidiPlayer.handleCommand(7, 0, 1);
        }
        if (Game.mode >= 1) {
            setScreen(GameScreens.startMode);
            Game.setState(Game.savedState);
            Game.phase = Game.savedPhase;
            GameScreens.phaseTimer = GameScreens.savedTimer;
            if (Game.state <= 1) {
                Game.setState(4);
            }
            if (Game.state == 12) {
                Game.resumeState = -1;
                Game.state = Game.previousState;
                Game.resume();
            }
            KeyState.clearSlots();
            KeyState.assignSlot(0);
            if (Game.mode == 2) {
                if (BoardState.isCompleted(Game.level, Game.goal)) {
                    final int fnt5 = Font.lineHeight(5);
                    if (Game.state != 3) {
                        TextLayout.layoutIndexed(158, 278, fnt5 * 2, 5, false);
                    }
                    else {
                        TextLayout.layoutIndexed(156, 278, fnt5 * 2, 5, false);
                    }
                }
                Game.clockStarted = false;
                KeyState.assignSlot(7);
            }
            else {
                if (BoardState.movesLeft <= 0 && !BoardState.hasMove(BoardState.boardCells)) {
                    Game.setState(10);
                }
                KeyState.assignSlot(2);
            }
            BoardRenderer.boardReady = true;
        }
    }
    
    static void openMode(final int mode) {
        BoardRenderer.fullRedraw = true;
        Game.ended = false;
        BoardState.finished = false;
        Game.mode = mode;
        BoardState.init(mode);
        KeyState.clearSlots();
        KeyState.assignSlot(0);
        if (mode == 2) {
            if (Game.timeTip) {
                Game.showTip(6);
            }
            KeyState.assignSlot(3);
        }
        else {
            KeyState.assignSlot(2);
            if (GameScreens.soundEnabled) {
                GameScreens.soundEnabled = false;
                MidiPlayer.controlTrack(7, 1);
            }
        }
        Game.overlayActive = false;
        BoardRenderer.boardReady = true;
        setScreen(1);
    }
    
    private static void drawMenu(final Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        ++GameScreens.elapsed;
        drawScene(g, 10, 20);
        g.fillRect(45, 55, 260, 290);
        BoardRenderer.drawText(g, "");
        final int w1 = Display.imageWidth(138);
        Display.drawImage(g, 138, (Display.width - w1) / 2, 0, 20);
        g.setClip(0, 0, Display.width, Display.height);
        final int fnt4 = Font.lineHeight(4);
        final int lineSpacing = fnt4;
        final int lx = Display.centerX;
        int ly = Display.imageHeight(138);
        final int dy = ly;
        if (GameScreens.menuType == 3) {
            drawLabels(g);
        }
        else {
            ++ly;
            if (GameScreens.menuType == 5) {
                TextLayout.drawIndexed(g, 24, lx, ly, 4, 2);
                ly += 2 * lineSpacing;
            }
            if (GameScreens.menuType == 7) {
                TextLayout.layoutIndexed(26, 195, 145, 4, false);
                TextLayout.paint(g, lx - 97, dy + 2, 2);
                ly += 4 * lineSpacing;
            }
            if (GameScreens.menuType == 6) {
                TextLayout.layoutIndexed(25, 195, 145, 4, false);
                TextLayout.paint(g, lx - 97, dy + 2, 2);
                ly += 4 * lineSpacing;
            }
            else if (GameScreens.menuType == 2) {
                ly += 2 * lineSpacing;
            }
            for (int i = 0; i < GameScreens.labelCount; ++i) {
                if (i == GameScreens.selectedIndex) {
                    final int cellSize = Display.imageWidth(55);
                    final int gy = ly + (lineSpacing - cellSize) / 2;
                    final int labelWidth = Font.stringWidth(GameScreens.labels[i], 4);
                    final int gx = lx - labelWidth / 2 - cellSize - cellSize / 2;
                    g.setClip(gx, gy, cellSize, cellSize);
                    // animation frame runs forward then back again
                    final int frame = 2 + GameScreens.frameCounter / 3 % 5;
                    final int frameOffset = (frame < 5) ? (frame * cellSize) : ((10 - frame - 1) * cellSize);
                    Display.drawImage(g, "".charAt(2), gx, gy - frameOffset, 20);
                    g.setClip(0, 0, Display.width, Display.height);
                    final int rx = gx + (labelWidth + 2 * cellSize);
                    g.setClip(rx, gy, cellSize, cellSize);
                    Display.drawImage(g, "".charAt(2), rx, gy - frameOffset, 20);
                    g.setClip(0, 0, Display.width, Display.height);
                }
                TextLayout.drawAligned(g, GameScreens.labels[i], 0, GameScreens.labels[i].length(), lx, ly, 4, 2);
                ly += lineSpacing;
            }
            if (GameScreens.menuType == 1) {
                final int b2 = Display.canvasHeight / 3 * 2;
                TextLayout.paint(g, Display.centerX - (GameScreens.labelWidth >> 1), b2 - 45, 2);
            }
        }
        drawScene(g, 1, 9);
    }
    
    private static void drawLabels(final Graphics g) {
        final int w1 = Font.lineHeight(4);
        final int lx = Display.centerX;
        final int titleHeight = Display.imageHeight(138);
        int ly = titleHeight + w1 / 2;
        for (int i = 0; i < GameScreens.labelCount; ++i) {
            if (i == GameScreens.selectedIndex) {
                final int cellSize2 = Display.imageWidth(55);
                final int gy = ly + (w1 - cellSize2) / 2;
                final int labelWidth = Font.stringWidth(GameScreens.labels[i], 4);
                final int gx = lx - labelWidth / 2 - cellSize2 - cellSize2 / 2;
                g.setClip(gx, gy, cellSize2, cellSize2);
                final int frame = 2 + GameScreens.frameCounter / 3 % 5;
                final int frameOffset = (frame < 5) ? (frame * cellSize2) : ((10 - frame - 1) * Display.imageWidth(55));
                Display.drawImage(g, "".charAt(2), gx, gy - frameOffset, 20);
                g.setClip(0, 0, Display.width, Display.height);
                final int rx = gx + (labelWidth + 2 * cellSize2);
                g.setClip(rx, gy, cellSize2, cellSize2);
                Display.drawImage(g, "".charAt(2), rx, gy - frameOffset, 20);
                g.setClip(0, 0, Display.width, Display.height);
            }
            TextLayout.drawAligned(g, GameScreens.labels[i], 0, GameScreens.labels[i].length(), lx, ly, 4, 2);
            ly += w1;
            if (i == GameScreens.selectedIndex) {
                String helpText = null;
                if (GameScreens.labels[i] == TextLayout.strings[56]) {
                    helpText = TextLayout.strings[MidiPlayer.isSoundEnabled() ? 57 : 58];
                }
                else if (GameScreens.labels[i] == TextLayout.strings[59]) {
                    helpText = TextLayout.strings["".charAt(Game.optionLevel)];
                }
                else if (GameScreens.labels[i] == TextLayout.strings[63]) {
                    helpText = TextLayout.strings[(Game.displayMode == 0) ? 64 : 65];
                }
                else if (GameScreens.labels[i] == TextLayout.strings[66]) {
                    helpText = TextLayout.strings[Game.hintsEnabled ? 67 : 68];
                }
                if (helpText != null) {
                    g.setColor(16777215);
                    TextLayout.drawAligned(g, helpText, 0, helpText.length(), lx, ly, 2, 2);
                    final int hw = Font.stringWidth(helpText, 2);
                    final int lineSpacing = hw;
                    final int blink = GameScreens.frameCounter / 2 % 3;
                    // small triangles on both sides of the current value
                    for (int j = 4; j >= 0; --j) {
                        final int lx2 = lx - lineSpacing / 2 - blink - 9 + j;
                        final int ly2 = ly + (w1 - j) / 2;
                        g.drawLine(lx2, ly2, lx2, ly2 + j);
                        final int rx = lx + lineSpacing / 2 + blink + 9 - j;
                        g.drawLine(rx, ly2, rx, ly2 + j);
                    }
                    ly += Font.lineHeight(2);
                }
            }
        }
    }
    
    private static void drawHelp(final Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        TextLayout.drawIndexed(g, 81, Display.centerX, 2, 4, 2);
        TextLayout.paint(g, 2, 4 + Font.lineHeight(4), 1);
    }
    
    private static void drawAbout(final Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        final int fnt4 = Font.lineHeight(4);
        final int lineSpacing = fnt4;
        final int baseY = 190 - 2 * lineSpacing;
        final int copyWidth = Font.charWidth('v', 2);
        final int titleWidth = Font.stringWidth(TextLayout.strings[82], 4);
        TextLayout.drawIndexed(g, 82, (Display.width - titleWidth) / 2, baseY - 80, 4, 1);
        g.setColor(16776960);
        TextLayout.drawAligned(g, "", 0, 1, 1, 2, 2, 1);
        TextLayout.drawAligned(g, Game.versionText, 0, Game.versionText.length(), 1 + (copyWidth + 1), 2, 2, 1);
        int textY = 6 + lineSpacing + 160 - 2 * lineSpacing + 30;
        textY -= 80;
        TextLayout.paint(g, 2, textY, 2);
    }
    
    private static void drawScroll(final Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        g.setClip(0, 84, Display.width, Display.height - 84 - KeyState.getBarHeight());
        TextLayout.paint(g, 2, 84 - GameScreens.scrollOffset, 2);
    }
    
    private static void drawHighScores(final Graphics g) {
        final int fnt5 = Font.lineHeight(5);
        g.setClip(0, 0, Display.width, Display.height);
        final int sep = Font.charWidth(' ', 5);
        drawBackground(g);
        drawScene(g, 1, 9);
        Display.drawImage(g, 139, 0, 0, 20);
        Display.drawImage(g, 140, Display.width, 0, 24);
        TextLayout.drawIndexed(g, 78, Display.centerX, 16, 5, 2);
        int my = 48;
        if (GameScreens.screen == 9) {
            final int dy = Display.canvasWidth / 2;
            int counter = 0;
            final int fwidth = Font.charsWidth(Game.scoreNames, 0, 3, 5) + sep;
            // rows slide in from the sides one after another
            for (int i = Game.scores.length - 1; i >= 0; --i) {
                int offset = 0;
                final int age = GameScreens.frameCounter - counter;
                if (age > 0) {
                    if (age < GameScreens.maxDrop) {
                        offset = dy - dy / GameScreens.maxDrop * age;
                    }
                    my += fnt5;
                    TextLayout.drawNumber(g, Game.scores[i], Display.centerX + 30 + offset, my, 5);
                    Font.drawChars(g, Game.scoreNames, i * 3, 3, Display.centerX - 30 - fwidth - offset, my, 5);
                    counter += 5;
                }
            }
        }
        else if (GameScreens.screen == 13) {
            final int top = 48 + fnt5;
            TextLayout.drawIndexed(g, 80, Display.centerX, top, 5, 2);
            my = top + (fnt5 + fnt5);
            final int fwidth2 = Font.charsWidth(Game.scoreNames, 0, 3, 5) + sep;
            final int caretX = Display.centerX - fwidth2 + Font.charsWidth(Game.scoreNames, 0, GameScreens.cursorIndex, 5);
            TextLayout.drawNumber(g, Game.scores[0], Display.centerX, my, 5);
            Font.drawChars(g, Game.scoreNames, 0, 3, Display.centerX - fwidth2, my, 5);
            final int caretW = Display.imageWidth(21) >> 1;
            final int rh = Display.imageHeight(21);
            g.setClip(caretX, my - rh, caretW, rh);
            Display.drawImage(g, 21, caretX - caretW, my - rh, 20);
            g.setClip(caretX, my + fnt5, caretW, rh);
            Display.drawImage(g, 21, caretX, my + fnt5, 20);
        }
    }
    
    static boolean unlock(final int levelIndex) {
        if (!GameScreens.unlocked[levelIndex]) {
            Game.unlockedMask |= 1 << levelIndex;
            for (int j = 0; j < BoardState.pieces.length; ++j) {
                BoardState.pieceState[j] = -1;
            }
            GameScreens.unlocked[levelIndex] = true;
            return true;
        }
        return false;
    }
    
    private static void drawScene(final Graphics g, final int start, final int end) {
        final int frame = ((GameScreens.flags & 0x1) != 0x0 && GameScreens.menuType == 5) ? 1 : 0;
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        // now and then one figure shows a different pose
        if (PngDecoder.randomInt(20) == 0) {
            GameScreens.highlightIndex = start + PngDecoder.randomInt(start - end) - 1;
            GameScreens.offsets[GameScreens.highlightIndex] = (short)PngDecoder.randomInt(5);
        }
        else {
            GameScreens.highlightIndex = -1;
        }
        int i = end - 1;
        while (i >= start - 1) {
            final short spriteX = (short)"".charAt(i * 2);
            final int spriteY = Math.min((int)(short)"".charAt(i * 2 + 1), (short)"".charAt(i * 2 + 1) + GameScreens.levels[i]);
            if ((short)"".charAt(i * 2) < GameScreens.elapsed && spriteY < (short)"".charAt(i * 2 + 1)) {
                GameScreens.levels[i] += (short)Math.min(GameScreens.levels[i] + 1, 20);
            }
            g.setClip(spriteX, spriteY, Display.imageWidth("".charAt(i)), Display.imageHeight("".charAt(i)));
            Display.drawImage(g, "".charAt(i), spriteX, spriteY, 20);
            if (i != GameScreens.highlightIndex) {
                final short bodyIndex = (short)"".charAt(i * 2);
                final short pw = (short)"".charAt(bodyIndex * 2 + 1);
                final short pw2 = (short)"".charAt(bodyIndex * 2);
                final short pw3 = (short)"".charAt(bodyIndex * 2 + 1);
                final int x2 = spriteX + (short)"".charAt(i * 2);
                final int y2 = spriteY + (short)"".charAt(i * 2 + 1);
                g.setClip(x2, y2, pw2, pw3);
                Display.drawImage(g, (frame != 0) ? 7 : 119, x2, y2 - pw, 20);
                final short partIndex = (short)"".charAt(i * 2 + 1);
                final short phy = (short)"".charAt(partIndex * 2 + 1);
                final short phw = (short)"".charAt(partIndex * 2);
                final short phh = (short)"".charAt(partIndex * 2 + 1);
                final int pairIndex = bodyIndex * ("".length() / GameScreens.stride) + GameScreens.offsets[i] * 2;
                final int x3 = x2 + (short)"".charAt(pairIndex);
                final int y3 = y2 + (short)"".charAt(pairIndex + 1);
                g.setClip(x3, y3, phw, phh);
                Display.drawImage(g, 16, x3, y3 - phy, 20);
                final int x4 = x2 + (short)"".charAt(pairIndex);
                final int y4 = y2 + (short)"".charAt(pairIndex + 1);
                g.setClip(x4, y4, phw, phh);
                Display.drawImage(g, 16, x4, y4 - phy, 20);
            }
            else {
                "".charAt((short)"".charAt(i * 2) * 2 + 1);
                final int hx = spriteX + (short)"".charAt(i * 2);
                final int hy = spriteY + (short)"".charAt(i * 2 + 1);
                g.setClip(hx, hy, Display.imageWidth(71), Display.imageHeight(71));
                Display.drawImage(g, 71, hx, hy, 20);
            }
            --i;
        }
        g.setClip(cx, cy, cw, ch);
    }
}
