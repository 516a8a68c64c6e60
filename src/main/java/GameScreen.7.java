import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    static GameScreen instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static boolean paused = false;
    static int scaleX = 1;
    static int scaleY = 0;
    static String[] texts = new String[175];
    static int textColor = 16777215;
    static int lastKey;
    static int keyState;
    static int keyRepeat;
    static int tickCount;
    static int frameDelay;
    private static int[] keyQueue = new int[128];
    private static boolean initialized;
    static final int[] anchors = {8, 0, 16};
    static int[] offsets;
    static int state;
    static final int SLOT_OFFSET = "".length();
    static final int SLOT_NEXT = SLOT_BASE + 1;
    static final int SLOT_AFTER_NEXT = SLOT_NEXT + 1;
    static final int SLOT_TOTAL = SLOT_OFFSET + SLOT_COUNT;
    static final int[] quadValues = new int[4];
    static final long[] primarySlots = new long[SLOT_TOTAL];
    static final long[] secondarySlots = new long[SLOT_TOTAL];
    static final long[] tertiarySlots = new long[SLOT_TOTAL];
    static final int[] cellValues = new int[36];
    static final long[] timers = new long[13];
    static final boolean[] flags = new boolean[30];
    static final int[] cellExtras = new int[36];
    static int scrollOffset = 0;
    static boolean optionOn = true;
    static boolean optionChanged = false;
    static int selectedIndex = -1;
    static boolean continuePending = false;
    static int pendingCount;
    static boolean confirmed = true;
    static int screenFlags;
    static boolean musicPlaying = false;
    static int redrawFlags;
    static int menuType;
    static final String[] menuItems = new String[32];
    static int menuItemCount;
    static int menuSelection;
    static int animationTick;
    static int savedScreen = -1;
    static int subState = 0;
    static int savedSubState = 0;
    static int menuReturn = -1;
    static int creditsScroll;
    static short[] transitionSteps = new short[20];
    static int frameCounter = 0;
    static String menuHintKeys = null;
    static int markerOffset;
    static int hintWidth;
    static int panelX = 0;
    static int panelY = 0;
    static int panelHalfHeight = 78;
    static int panelSize = 156;
    static boolean needsRepaint;

    private static void drawPanelMarker(Graphics graphics) {
        if (Game.indicatorHidden) {
            return;
        }
        int iconTop = panelY + (panelSize >> 1) - imageHeight(163);
        int markerTop = panelY + (panelSize >> 1) - markerOffset - 10;
        int markerX = panelX + (panelSize >> 1);
        int halfIcon = imageHeight(163) >> 1;
        if (markerTop <= centerY - halfIcon && iconTop <= centerY - halfIcon) {
            drawCharacter(graphics, markerX, markerTop > iconTop ? markerTop : iconTop, 6, 1, 2, false);
        }
    }

    private static void drawTitleBar(Graphics graphics, int textIndex, int textY) {
        int width = screenWidth;
        int barWidth;
        if (textIndex != -1) {
            barWidth = textWidth(texts[textIndex], 3);
        } else {
            barWidth = 80;
        }
        int capWidth = imageWidth(144);
        int capHeight = imageHeight(144);
        int top = panelY + panelHalfHeight - (capHeight >> 1);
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
        for (int tileX = middleLeft; tileX < middleLeft + middleWidth; tileX += imageWidth(9)) {
            drawImage(graphics, 9, tileX, top, 20);
        }
        graphics.setClip(left, top, halfCap, capHeight);
        drawImage(graphics, 144, left, top, 20);
        graphics.setClip(right, top, halfCap, capHeight);
        drawImage(graphics, 144, right - halfCap, top, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (textIndex != -1) {
            drawTextById(graphics, textIndex, centerX, textY, 3, 2);
        }
    }

    static void openMenu(int type) {
        Game.menuOpen = true;
        menuReturn = -1;
        if (!musicPlaying) {
            musicPlaying = true;
            playSound(7, 0, 1);
        }
        System.currentTimeMillis();
        clearKeys();
        menuType = type;
        String itemKeys = null;
        if (menuType == 0) {
            itemKeys = "";
            menuHintKeys = "FGHIJKL";
        } else if (menuType == 1) {
            itemKeys = "$%&'";
            menuHintKeys = "VWXY";
            setKeyMode(1);
        } else if (menuType == 4) {
            itemKeys = "Z[\\]";
            menuHintKeys = "QRST";
            setKeyMode(1);
        } else if (menuType == 3) {
            itemKeys = "";
            menuHintKeys = "";
            setKeyMode(1);
        } else if (menuType != 5 && menuType != 6 && menuType != 7) {
            if (menuType == 2) {
                itemKeys = "";
                setKeyMode(1);
            }
        } else {
            itemKeys = "";
        }
        menuItemCount = itemKeys.length();
        // positions of entries left out of the menu, -1 for none
        int[] skipped = {-1, -1};
        if (menuType == 0) {
            if (Game.mode < 1) {
                skipped[0] = 0;
                menuItemCount--;
            }
        } else if (menuType == 3 && "".length() <= 1) {
            skipped[0] = 1;
            menuItemCount--;
        }
        int shift = 0;
        for (int item = 0; item < menuItemCount; item++) {
            if (skipped[1] >= 0 && item + 1 >= skipped[1]) {
                shift = 2;
            } else if (skipped[0] >= 0 && item >= skipped[0]) {
                shift = 1;
            }
            menuItems[item] = texts[itemKeys.charAt(item + shift)];
            menuItems[item + menuItemCount] = texts[menuHintKeys.charAt(item + shift)];
        }
        fontHeight(3);
        redrawFlags |= 1;
        menuSelection = 0;
        screenFlags |= 1;
        if (menuType != 5 && menuType != 7 && menuType != 6 && menuType != 2) {
            hintWidth = layoutText(menuItems[menuSelection + menuItemCount], 0, menuItems[menuSelection + menuItemCount].length(), 110, 70, 5, true);
        }
    }

    private static void clearScreenFlag(int flag) {
        screenFlags &= ~flag;
        redrawFlags = screenFlags;
    }

    private static void setScreenFlag(int flag) {
        screenFlags |= flag;
    }

    private static void selectMenuItem() {
        int closeMenu = 1;
        handled: {
            switch (menuType) {
                case 0:
                    if (menuItems[menuSelection] == texts[29]) {
                        if (Game.mode > 0 && !Game.stateSaved) {
                            Game.saveState();
                        }
                        openMenu(1);
                        closeMenu = 0;
                        break handled;
                    }
                    if (menuItems[menuSelection] == texts[34]) {
                        openMenu(4);
                        closeMenu = 0;
                        break handled;
                    }
                    if (menuItems[menuSelection] == texts[31]) {
                        clearKeys();
                        Game.prepareScores();
                        setScreen(9);
                        setKeyMode(1);
                        frameCounter = 0;
                        for (int step = 0; step < 20; step++) {
                            transitionSteps[step] = 1;
                        }
                        closeMenu = 1;
                        break handled;
                    }
                    if (menuItems[menuSelection] == texts[33]) {
                        openMenu(3);
                        closeMenu = 0;
                        break handled;
                    }
                    if (menuItems[menuSelection] == texts[30]) {
                        clearKeys();
                        setScreen(4);
                        setKeyMode(1);
                        frameCounter = 0;
                        for (int step = 0; step < 20; step++) {
                            transitionSteps[step] = 1;
                        }
                        closeMenu = 1;
                        break handled;
                    }
                    if (menuItems[menuSelection] == texts[35]) {
                        openMenu(5);
                        closeMenu = 0;
                        break handled;
                    }
                    if (menuItems[menuSelection] == texts[69]) {
                        openMenu(7);
                        closeMenu = 0;
                        break handled;
                    }
                    if (menuItems[menuSelection] == texts[32]) {
                        resumeGame();
                        closeMenu = 1;
                        break handled;
                    }
                    closeMenu = 0;
                    break handled;
                case 1:
                    {
                        int mode;
                        if (menuItems[menuSelection] == texts[36]) {
                            mode = 1;
                            confirmed = true;
                        } else if (menuItems[menuSelection] == texts[37]) {
                            mode = 2;
                        } else if (menuItems[menuSelection] == texts[38]) {
                            mode = 3;
                            confirmed = true;
                        } else {
                            mode = 4;
                            confirmed = true;
                        }
                        boolean hasSave = false;
                        if (mode != 2) {
                            String recordName = "";
                            if (mode == 3) {
                                recordName = "";
                            } else if (mode == 4) {
                                recordName = "";
                            }
                            hasSave = recordExists(recordName);
                        }
                        if (!hasSave) {
                            if (mode != 2 && !Game.resourcesLoaded) {
                                Game.pendingMode = mode;
                                Game.startLoading(false);
                            } else {
                                Game.pendingMode = 0;
                                startGame(mode);
                            }
                            closeMenu = 1;
                            break handled;
                        }
                        Game.selectedMode = mode;
                        openMenu(2);
                        closeMenu = 0;
                        break handled;
                    }
                case 2:
                    if (menuItems[menuSelection] == texts[40]) {
                        Game.selectedItem = -1;
                        Game.mode = Game.selectedMode;
                        savedScreen = 0;
                        Game.savedPhase = 4;
                        Game.savedStep = 0;
                        savedSubState = 0;
                        Game.loadSavedGame();
                        resumeGame();
                        closeMenu = 1;
                        break handled;
                    }
                    openMenu(6);
                    closeMenu = 0;
                    break handled;
                case 3:
                    if (menuItems[menuSelection] == texts[69]) {
                        openMenu(7);
                    }
                    closeMenu = 0;
                    break handled;
                case 4:
                    if (menuItems[menuSelection] == texts[91]) {
                        closeMenu = 1;
                        setScreen(8);
                        break handled;
                    }
                    if (menuItems[menuSelection] == texts[93]) {
                        closeMenu = 1;
                        setScreen(10);
                        break handled;
                    }
                    if (menuItems[menuSelection] == texts[90]) {
                        if (Game.mode > 0) {
                            Game.saveState();
                        }
                        if (Game.selectedMode == 0 || Game.mode == 0) {
                            Game.newGameRequested = true;
                        }
                        Game.exitRequested = true;
                        Game.startLoading(false);
                        closeMenu = 1;
                        break handled;
                    }
                    setScreen(11);
                    closeMenu = 1;
                    break handled;
                case 5:
                    if (menuItems[menuSelection] == texts[42]) {
                        Game.midlet.destroyApp(true);
                        break;
                    }
                    if (menuItems[menuSelection] == texts[43]) {
                        openMenu(0);
                        closeMenu = 0;
                    }
                    break;
                case 6:
                    if (menuItems[menuSelection] == texts[42]) {
                        if (Game.selectedMode != 2 && !Game.resourcesLoaded) {
                            Game.pendingMode = Game.selectedMode;
                            Game.startLoading(false);
                        } else {
                            startGame(Game.selectedMode);
                        }
                        closeMenu = 1;
                        break handled;
                    }
                    if (menuItems[menuSelection] == texts[43]) {
                        openMenu(2);
                        closeMenu = 0;
                    }
                    break handled;
                case 7:
                    break;
                default:
                    break handled;
            }
            if (menuItems[menuSelection] == texts[42]) {
                Game.showIntro = true;
                Game.showTips = true;
                Game.showHelp = true;
                Game.showControls = true;
                Game.showTutorial = true;
                Game.showHints = true;
                Game.progress = 0;
                Game.selectedItem = -1;
                Game.activeItem = -1;
                Game.selectedItem = -1;
                Game.resourcesLoaded = false;
                openMenu(3);
                closeMenu = 0;
            } else if (menuItems[menuSelection] == texts[43]) {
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
        restoreDisplay();
        if (Game.mode != 2) {
            musicPlaying = false;
            stopSound(7, 1);
        } else if (!musicPlaying) {
            musicPlaying = true;
            playSound(7, 0, 1);
        }
        if (Game.mode >= 1) {
            setScreen(savedScreen);
            Game.setPhase(Game.savedPhase);
            Game.step = Game.savedStep;
            subState = savedSubState;
            if (Game.phase <= 1) {
                Game.setPhase(4);
            }
            if (Game.phase == 12) {
                Game.activeItem = -1;
                Game.phase = Game.previousPhase;
                Game.restorePhase();
            }
            clearKeys();
            setKeyMode(0);
            if (Game.mode == 2) {
                if (hasRecord(Game.level, Game.score)) {
                    if (Game.phase != 3) {
                        layoutTextById(174, 152, fontHeight(5) * 2, 5, false);
                    } else {
                        layoutTextById(172, 152, fontHeight(5) * 2, 5, false);
                    }
                }
                Game.pauseRequested = false;
                setKeyMode(7);
            } else {
                if (pendingCount <= 0 && !hasEntries(primarySlots)) {
                    Game.setPhase(10);
                }
                setKeyMode(2);
            }
            needsRepaint = true;
        }
    }

    static void startGame(int mode) {
        Game.gameOver = false;
        Game.stateSaved = false;
        continuePending = false;
        Game.mode = mode;
        initMode(mode);
        clearKeys();
        setKeyMode(0);
        if (mode == 2) {
            if (Game.showTutorial) {
                Game.showMessage(6);
            }
            setKeyMode(3);
        } else {
            setKeyMode(2);
            if (musicPlaying) {
                musicPlaying = false;
                stopSound(7, 1);
            }
        }
        Game.menuOpen = false;
        needsRepaint = true;
        setScreen(1);
    }

    private static void drawMenu(Graphics graphics) {
        int showHint = 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        frameCounter++;
        drawSoftKeys(graphics, 10, 20);
        graphics.fillRect(24, 24, 128, 153);
        drawCaption(graphics, "");
        int titleWidth = imageWidth(156);
        drawImage(graphics, 156, (screenWidth - titleWidth) / 2, 0, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int lineHeight = fontHeight(3);
        int textX = centerX;
        int titleHeight;
        int textY = titleHeight = imageHeight(156);
        if (menuType == 3) {
            drawOptionsMenu(graphics);
        } else {
            textY -= 3;
            if (menuType == 5) {
                drawTextById(graphics, 24, textX, textY, 3, 2);
                textY += 2 * lineHeight;
                showHint = 0;
                int figureY = centerY + (centerY >> 2);
                drawCharacter(graphics, centerX + 35, figureY, 7, 2, 0, true);
                drawCharacter(graphics, centerX, figureY, 6, 0, 0, true);
                drawCharacter(graphics, centerX - 35, figureY, 4, 1, 0, true);
            }
            if (menuType == 7) {
                layoutTextById(26, 96, 76, 3, false);
                drawLayoutText(graphics, textX - 48, titleHeight + 2, 2);
                textY += 4 * lineHeight;
                showHint = 0;
            }
            if (menuType == 6) {
                layoutTextById(25, 96, 76, 3, false);
                drawLayoutText(graphics, textX - 48, titleHeight + 2, 2);
                textY += 4 * lineHeight;
                showHint = 0;
            } else if (menuType == 2) {
                textY += 2 * lineHeight;
                showHint = 0;
            }
            for (int item = 0; item < menuItemCount; item++) {
                if (item == menuSelection) {
                    int cursorSize = imageWidth(62);
                    int cursorY = textY + (lineHeight - cursorSize) / 2;
                    int itemWidth = textWidth(menuItems[item], 3);
                    int leftX = textX - itemWidth / 2 - cursorSize - cursorSize / 2;
                    graphics.setClip(leftX, cursorY, cursorSize, cursorSize);
                    int frame;
                    int frameOffset;
                    // animation runs forward, then back
                    if ((frame = 2 + animationTick / 3 % 5) < 5) {
                        frameOffset = frame * cursorSize;
                    } else {
                        frameOffset = (10 - frame - 1) * cursorSize;
                    }
                    drawImage(graphics, (int) "".charAt(2), leftX, cursorY - frameOffset, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int rightX = leftX + (itemWidth + 2 * cursorSize);
                    graphics.setClip(rightX, cursorY, cursorSize, cursorSize);
                    drawImage(graphics, (int) "".charAt(2), rightX, cursorY - frameOffset, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                drawSubstring(graphics, menuItems[item], 0, menuItems[item].length(), textX, textY, 3, 2);
                textY += lineHeight;
            }
            if (showHint != 0) {
                if (menuType != 1 && menuType != 4) {
                    drawLayoutText(graphics, centerX - (hintWidth >> 1), 130, 2);
                } else {
                    drawLayoutText(graphics, centerX - (hintWidth >> 1), 110, 2);
                }
            }
        }
        drawSoftKeys(graphics, 1, 9);
    }

    private static void drawOptionsMenu(Graphics graphics) {
        int lineHeight = fontHeight(3);
        int textX = centerX;
        int textY = imageHeight(156) - 3;
        for (int item = 0; item < menuItemCount; item++) {
            if (item == menuSelection) {
                int cursorSize = imageWidth(62);
                int cursorY = textY + (lineHeight - cursorSize) / 2;
                int itemWidth = textWidth(menuItems[item], 3);
                int leftX = textX - itemWidth / 2 - cursorSize - cursorSize / 2;
                graphics.setClip(leftX, cursorY, cursorSize, cursorSize);
                int frame;
                int frameOffset;
                if ((frame = 2 + animationTick / 3 % 5) < 5) {
                    frameOffset = frame * cursorSize;
                } else {
                    frameOffset = (10 - frame - 1) * imageWidth(62);
                }
                drawImage(graphics, (int) "".charAt(2), leftX, cursorY - frameOffset, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int rightX = leftX + (itemWidth + 2 * cursorSize);
                graphics.setClip(rightX, cursorY, cursorSize, cursorSize);
                drawImage(graphics, (int) "".charAt(2), rightX, cursorY - frameOffset, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            drawSubstring(graphics, menuItems[item], 0, menuItems[item].length(), textX, textY, 3, 2);
            textY += lineHeight;
            if (item == menuSelection) {
                // current value of the selected option
                String value = null;
                if (menuItems[item] == texts[56]) {
                    value = texts[isOptionOn() ? 57 : 58];
                } else {
                    String[] table;
                    char entry;
                    if (menuItems[item] == texts[59]) {
                        table = texts;
                        entry = "".charAt(Game.difficulty);
                        value = table[entry];
                    } else if (menuItems[item] == texts[63]) {
                        value = texts[Game.vibraMode == 0 ? 64 : 65];
                    } else if (menuItems[item] == texts[66]) {
                        table = texts;
                        entry = !Game.backlight ? 'D' : 'C';
                        value = table[entry];
                    }
                }
                if (value != null) {
                    graphics.setColor(16777215);
                    drawSubstring(graphics, value, 0, value.length(), textX, textY, 6, 2);
                    int valueWidth = textWidth(value, 6);
                    int arrowShift = animationTick / 2 % 3;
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
        drawLayoutText(graphics, centerX - (hintWidth >> 1), 125, 2);
    }

    private static void drawInfoScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawTextById(graphics, 97, centerX, 2, 3, 2);
        drawLayoutText(graphics, 2, 4 + fontHeight(3), 1);
    }

    private static void drawAboutScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int left = (screenWidth - 176) / 2;
        drawDecoration(graphics, left + 0, 30, 3);
        drawDecoration(graphics, left + 117, 13, 9);
        drawDecoration(graphics, left + 18, 16, 2);
        drawDecoration(graphics, left + 135, 29, 7);
        drawDecoration(graphics, left + 63, 2, 8);
        drawDecoration(graphics, left + 103, 31, 6);
        drawDecoration(graphics, left + 44, 37, 1);
        drawDecoration(graphics, left + 68, 36, 0);
        int lineHeight = fontHeight(3);
        int titleY = 125 - 2 * lineHeight - 20;
        int prefixWidth = charWidth('v', 6);
        int titleWidth = textWidth(texts[98], 3);
        drawTextById(graphics, 98, (screenWidth - titleWidth) / 2, titleY, 3, 1);
        graphics.setColor(16776960);
        drawSubstring(graphics, "", 0, 1, 1, 0, 6, 1);
        drawSubstring(graphics, Game.version, 0, Game.version.length(), 1 + (prefixWidth + 1), 0, 6, 1);
        drawLayoutText(graphics, 2, 6 + lineHeight + 85, 2);
    }

    private static void drawCreditsScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int left = (screenWidth - 176) / 2;
        graphics.setClip(0, 51, screenWidth, screenHeight - 51 - softKeyBarHeight());
        drawLayoutText(graphics, 2, 51 - creditsScroll, 2);
        drawDecoration(graphics, left + 0, 30, 3);
        drawDecoration(graphics, left + 117, 13, 9);
        drawDecoration(graphics, left + 18, 16, 2);
        drawDecoration(graphics, left + 135, 29, 7);
        drawDecoration(graphics, left + 63, 2, 8);
        drawDecoration(graphics, left + 103, 31, 6);
        drawDecoration(graphics, left + 44, 37, 1);
        drawDecoration(graphics, left + 68, 36, 0);
    }
}
