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
        if (Game.quick) {
            return;
        }
        int iconTop = boardY + (boardSize >> 1) - getImageHeight(163);
        int markerTop = boardY + (boardSize >> 1) - scrollPosition - 10;
        int markerX = boardX + (boardSize >> 1);
        int halfIcon = getImageHeight(163) >> 1;
        if (markerTop <= centerY - halfIcon && iconTop <= centerY - halfIcon) {
            draw_logo(graphics, markerX, markerTop > iconTop ? markerTop : iconTop, 6, 1, 2, false);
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
        int top = boardY + hudY - (capHeight >> 1);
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
            drawSpriteAt(graphics, 9, tileX, top, 20);
        }
        graphics.setClip(left, top, halfCap, capHeight);
        drawSpriteAt(graphics, 144, left, top, 20);
        graphics.setClip(right, top, halfCap, capHeight);
        drawSpriteAt(graphics, 144, right - halfCap, top, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (textIndex != -1) {
            drawLabel(graphics, textIndex, centerX, textY, 3, 2);
        }
    }

    static void openMenu(int type) {
        Game.menuOpen = true;
        highlightIndex = -1;
        if (!confirmed) {
            confirmed = true;
            soundCommand(7, 0, 1);
        }
        System.currentTimeMillis();
        ias();
        phase = type;
        String itemKeys = null;
        if (phase == 0) {
            itemKeys = "\40\35\36\37\41\42\43";
            altLabels = "FGHIJKL";
        } else if (phase == 1) {
            itemKeys = "$%&'";
            altLabels = "VWXY";
            set_array(1);
        } else if (phase == 4) {
            itemKeys = "Z[\\]";
            altLabels = "QRST";
            set_array(1);
        } else if (phase == 3) {
            itemKeys = "8;?BE";
            altLabels = "MNOPU";
            set_array(1);
        } else if (phase != 5 && phase != 6 && phase != 7) {
            if (phase == 2) {
                itemKeys = "()";
                set_array(1);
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
            menuItems[item + itemCount] = labels[altLabels.charAt(item + shift)];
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
                        ias();
                        Game.sortScores();
                        setState(9);
                        set_array(1);
                        counter = 0;
                        for (int step = 0; step < 20; step++) {
                            bounceHeights[step] = 1;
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
                        ias();
                        setState(4);
                        set_array(1);
                        counter = 0;
                        for (int step = 0; step < 20; step++) {
                            bounceHeights[step] = 1;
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
                            if (mode != 2 && !Game.loaded) {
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
                        savedCursor = 0;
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
                        break;
                    }
                    if (menuItems[cursor] == labels[43]) {
                        openMenu(0);
                        closeMenu = 0;
                    }
                    break;
                case 6:
                    if (menuItems[cursor] == labels[42]) {
                        if (Game.chosenMode != 2 && !Game.loaded) {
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
                Game.loaded = false;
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
        resetBounceFlags();
        if (Game.mode != 2) {
            confirmed = false;
            sound(7, 1);
        } else if (!confirmed) {
            confirmed = true;
            soundCommand(7, 0, 1);
        }
        if (Game.mode >= 1) {
            setState(nextScreen);
            Game.setState(Game.savedState);
            Game.phase = Game.savedPhase;
            savedLevel = savedCursor;
            if (Game.state <= 1) {
                Game.setState(4);
            }
            if (Game.state == 12) {
                Game.resetY = -1;
                Game.state = Game.previousState;
                Game.resume();
            }
            ias();
            set_array(0);
            if (Game.mode == 2) {
                if (isLevelDone(Game.level, Game.stage)) {
                    if (Game.state != 3) {
                        layoutText(174, 152, fontHeight(5) * 2, 5, false);
                    } else {
                        layoutText(172, 152, fontHeight(5) * 2, 5, false);
                    }
                }
                Game.clock = false;
                set_array(7);
            } else {
                if (dropCount <= 0 && !findHint(occupancy)) {
                    Game.setState(10);
                }
                set_array(2);
            }
            animating3 = true;
        }
    }

    static void startGame(int mode) {
        Game.levelComplete = false;
        Game.saveSkip = false;
        dirty = false;
        Game.mode = mode;
        initStage(mode);
        ias();
        set_array(0);
        if (mode == 2) {
            if (Game.tip5) {
                Game.showTip(6);
            }
            set_array(3);
        } else {
            set_array(2);
            if (confirmed) {
                confirmed = false;
                sound(7, 1);
            }
        }
        Game.menuOpen = false;
        animating3 = true;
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
        int titleWidth = getImageWidth(156);
        drawSpriteAt(graphics, 156, (screenWidth - titleWidth) / 2, 0, 20);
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
                draw_logo(graphics, centerX + 35, figureY, 7, 2, 0, true);
                draw_logo(graphics, centerX, figureY, 6, 0, 0, true);
                draw_logo(graphics, centerX - 35, figureY, 4, 1, 0, true);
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
                    drawSpriteAt(graphics, (int) "?@A>BCDE?".charAt(2), leftX, cursorY - frameOffset, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int rightX = leftX + (itemWidth + 2 * cursorSize);
                    graphics.setClip(rightX, cursorY, cursorSize, cursorSize);
                    drawSpriteAt(graphics, (int) "?@A>BCDE?".charAt(2), rightX, cursorY - frameOffset, 20);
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
                drawSpriteAt(graphics, (int) "?@A>BCDE?".charAt(2), leftX, cursorY - frameOffset, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int rightX = leftX + (itemWidth + 2 * cursorSize);
                graphics.setClip(rightX, cursorY, cursorSize, cursorSize);
                drawSpriteAt(graphics, (int) "?@A>BCDE?".charAt(2), rightX, cursorY - frameOffset, 20);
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
        int prefixWidth = charWidth2('v', 6);
        int titleWidth = stringWidth(labels[98], 3);
        drawLabel(graphics, 98, (screenWidth - titleWidth) / 2, titleY, 3, 1);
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
        drawList(graphics, 2, 51 - clipOffsetY, 2);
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
}
