import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    static GameScreen instance;

    // Layout
    static int screenWidth, screenHeight, centerX, centerY;
    static int mapWidth, mapHeight;
    static boolean paused = false;
    static int frameStep = 1;
    static int frameOffset = 0;
    static String statusText = "";
    static Image[] images = new Image[167];
    static String labels[] = new String[175];
    static int backgroundColor = 16777215;
    static int focusX, focusY;
    static int tickCount;
    static int menuIndex, selectedIndex;

    private static boolean pendingReset;
    static final int[] cellOffsets = new int[] { 0, 32, 64 };

    // Items
    static String strings[];
    static int[] menuValues;
    static int[] axisState;

    static final int baseIndex = "".length();
    static final int secondId = ((GameScreen) null).firstId + 1;
    static final int thirdId = ((GameScreen) null).secondId + 1;
    static final int boxEnd = ((GameScreen) null).boxStart + 1;
    static final int[] cornerValues = new int[4];
    static final long[] occupancy = new long[((GameScreen) null).slotCount];
    static final long[] markedCells = new long[((GameScreen) null).slotCount];
    static final long[] blockedCells = new long[((GameScreen) null).slotCount];
    static final long[] visitedCells = new long[((GameScreen) null).slotCount];
    static final int[] boardCells = new int[36];
    static final boolean[] unlockFlags = new boolean[13];
    static final boolean[] eventFlags = new boolean[30];
    static boolean enabledFlag = true;

    // Cursor on the board
    static int cursorIndex = -1;
    static boolean hintsEnabled = false;
    static int countdown = 2;
    static int filledCount = 0;
    static int moveTotal = 0;
    static int cursorRow;
    static int cursorCol;
    static int hitRowAlt;
    static int hitColAlt;

    // Active screen/state
    static int activeMask;
    static boolean confirmed = false;
    static int inputFlags;
    static int phase;
    static boolean nextHover = false;
    static boolean prevHover = false;
    static final boolean[] achieved = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static final int[] charOrder = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static int charIndex = 0;
    static final String[] menuItems = new String[32];
    static int itemCount;
    static int cursor;

    // Animation
    static int animTick;
    static boolean countdownDone = false;
    static int layoutMode = 1;
    static int savedLevel = 0;

    // Highlight / selection
    static int highlightIndex = -1;
    static int colorChannel = 0;
    static int cellValue = 0;

    // Drawing
    static int clipOffsetY;
    static short bounceHeights[] = new short[20];
    static int counter = 0;
    static final int particles[] = new int[16];
    static int hintWidth = 0;
    static int scrollPosition;
    static int textWidth;

    // Board positioning
    static int boardX = 0, boardY = 0, hudY = 78, boardSize = 156;

    // State flags
    static boolean animating3;

    static boolean handleKeys() {
        int key = Game.keysPressed;

        // Back key
        if ((Game.keysPressed & 8388608) != 0 && isLabelSet(1, 1)) {
            if (layoutMode != 8 && layoutMode != 10 && layoutMode != 11 && layoutMode != 12) {
                if ((activeMask & 1) != 0 && phase == 2) {
                    openMenu(1);
                } else if (layoutMode != 4 && layoutMode != 9) {
                    openMenu(0);
                } else {
                    counter = 0;
                    for (int z = 0; z < 20; z++)
                        bounceHeights[z] = 1;
                    openMenu(0);
                }
            } else {
                openMenu(4);
            }
            animating3 = false;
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
                        confirmed = isSoundPlaying();
                        if (!confirmed)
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
                ias();
                openMenu(0);
                setState(0);
                return false;
            }
            if ((key & 4194304) != 0) {
                setSoundOnOff(true);
                ias();
                openMenu(0);
                setState(0);
                return false;
            }
        } else if (layoutMode != 4) {
            if (layoutMode == 8) {
                if ((key & 16384) != 0) {
                    int i = 0;
                    scrollBy(-1);
                    return false;
                }
                if ((key & 32768) != 0) {
                    int i = 0;
                    scrollBy(1);
                    return false;
                }
            } else if (layoutMode == 13) {
                if ((key & 32768) != 0) {
                    cellValue = ((cellValue - 1) + 59) % 59;
                } else if ((key & 16384) != 0) {
                    cellValue = (cellValue + 1) % 59;
                } else if ((key & 4096) != 0) {
                    colorChannel = ((colorChannel - 1) + 3) % 3;
                    cellValue = Game.names[colorChannel] - 32;
                } else if ((key & 8192) != 0) {
                    colorChannel = (colorChannel + 1) % 3;
                    cellValue = Game.names[colorChannel] - 32;
                } else if ((key & 65536) != 0) {
                    colorChannel = (colorChannel + 1) % 3;
                    cellValue = Game.names[colorChannel] - 32;
                } else if ((key & 4194304) != 0) {
                    ias();
                    Game.sortScores();
                    Game.save();
                    clearScreenFlag(1);
                    setState(9);
                    set_array(1);
                    return false;
                }
                Game.names[colorChannel] = (char) (32 + cellValue);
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
            ias();
            set_array(8);
            set_array(9);
        } else if (layoutMode == 8) {
            layoutText(161, screenWidth - 4, (screenHeight - 6 - fontHeight(3)) - getSoftKeyAreaHeight(), 5, true);
            backgroundColor = 15921664;
        } else if (layoutMode == 10) {
            layoutText(99, screenWidth - 4, (screenHeight - getSoftKeyAreaHeight() - 8 - fontHeight(3)) - 95, 5, false);
        } else if (layoutMode == 11) {
            int y = (screenHeight - getSoftKeyAreaHeight() - 6) - 47;
            layoutText(159, screenWidth - 4, y, 5, false);
            clipOffsetY = -y;
        } else if (layoutMode == 13) {
            cellValue = 'A' - 32;
            for (int i = 0; i < 3; i++)
                Game.names[i] = 'A';
            ias();
            set_array(11);
        } else if (layoutMode == 4) {
            buildCharOrder();
            hintWidth = layoutText("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(charOrder[charIndex]), screenWidth - 2, (screenHeight - 14 - fontHeight(3)) - 95, 3, false);
        } else if (layoutMode == 9) {
            set_array(1);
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

    private static void paintCells(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (Game.state == 3 || Game.state == 10)
            return;

        long bit = bitAt(cursorCol, cursorRow);
        boolean selected = testBits(bit, boxEnd, occupancy);
        int tileSprite = selected ? getImageWidth(109) << 1 : getImageWidth(138);
        int tileOffset = tileSprite >> 1;

        int curCellX = selected ? cursorIndex % 6 * 26 + 26 : cursorCol * 26 + 13;
        int curCellY = selected ? cursorIndex / 6 * 26 + 26 : cursorRow * 26 + 13;
        int prevCellX = selected ? hitColAlt * 26 + 26 : hitColAlt * 26 + 13;
        int prevCellY = selected ? hitRowAlt * 26 + 26 : hitRowAlt * 26 + 13;

        int curX = boardX + curCellX;
        int curY = boardY + curCellY;
        int prevX = boardX + prevCellX;
        int prevY = boardY + prevCellY;

        if (selected) {
            drawSpriteAt(g, 109, curX, curY, 40);
            drawSpriteAt(g, 110, curX, curY, 36);
            drawSpriteAt(g, 108, curX, curY, 24);
            drawSpriteAt(g, 111, curX, curY, 20);
        } else {
            drawSpriteAt(g, 138, curX, curY, 3);
        }

        if (cursorRow > hitRowAlt || cursorRow < hitRowAlt) {
            drawSpriteAt(g, 139, prevX, curY - tileOffset + 1, 33);
            drawSpriteAt(g, 140, prevX, curY + tileOffset, 17);
        } else if (cursorCol < hitColAlt || cursorCol > hitColAlt) {
            drawSpriteAt(g, 105, curX + tileOffset, prevY, 6);
            drawSpriteAt(g, 104, curX - tileOffset + 1 - 1, prevY, 10);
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
                paintStatus(g);
            } else if (layoutMode == 4) {
                paintCharPicker(g);
            } else if (layoutMode == 3) {
                if (Game.state != 12 && Game.state != 11) {
                    paintCells(g);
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
        int row = 0;
        int srcX;

        // Select which tile sheet to use based on index
        if (tileIndex < 8)
            srcX = 41;
        else if (tileIndex < 16)
            srcX = 38;
        else
            srcX = 36;

        int xOffset = 0;
        int yOffset = 0;

        // Right half of a row uses an offset
        if (tileIndex % 8 > 3)
            xOffset = getImageWidth(41) / 2;

        yOffset = tileIndex % 4 * (getImageHeight(41) / 4);

        tileX -= getImageWidth(41) / 4;
        tileY -= getImageHeight(41) / 8;

        g.setClip(tileX, tileY, getImageWidth(41) / 2, getImageHeight(41) / 4);
        drawSpriteAt(g, srcX, tileX - xOffset, tileY - yOffset, 20);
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
            drawSpriteAt(g, 113, centerX, 40, 17);
        }

        drawRowSprites(g, 1, 9);

        g.setClip(0, 0, screenWidth, screenHeight);

        // Navigation arrows
        int arrowY = 40 + getImageHeight(113) / 2 - getImageHeight(164) / 2;
        if (nextHover) {
            drawSpriteAt(g, 165, centerX + screenWidth / 4, arrowY, 20);
        } else {
            drawSpriteAt(g, 89, centerX + screenWidth / 4, arrowY, 20);
        }
        if (prevHover) {
            drawSpriteAt(g, 164, centerX - screenWidth / 4, arrowY, 24);
        } else {
            drawSpriteAt(g, 88, centerX - screenWidth / 4, arrowY, 24);
        }

        drawSpriteAt(g, 157, 0, 0, 20);
        drawSpriteAt(g, 158, screenWidth, 0, 24);

        int lettersY = screenHeight / 16;
        drawLabel(g, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(idx), centerX, lettersY, 3, 2);

        lettersY += 90;

        drawList(g, centerX - (hintWidth >> 1), lettersY, 2);

        int achieved = Game.countUnlocked();
        int w1 = stringWidth(labels[100], 5);
        int w2;
        if (achieved > 9) {
            w2 = charWidth2((char) ('0' + achieved / 10), 5) + charWidth2((char) ('0' + achieved % 10), 5);
        } else {
            w2 = charWidth2((char) ('0' + achieved), 5);
        }

        int x1 = centerX - (w1 + w2 >> 1);

        int x2 = (x1 + w1) + charWidth2(' ', 5);

        lettersY += screenHeight / 6;
        drawLabel(g, 100, x1, lettersY, 5, 1);
        drawNumber(g, achieved, x2, lettersY, 5);

        w1 = stringWidth(labels[101], 5);
        int remaining = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - achieved;
        if (remaining > 9) {
            w2 = charWidth2((char) ('0' + remaining / 10), 5) + charWidth2((char) ('0' + remaining % 10), 5);
        } else {
            w2 = charWidth2((char) ('0' + remaining), 5);
        }

        x1 = centerX - (w1 + w2 >> 1);
        x2 = (x1 + w1) + charWidth2(' ', 5);

        lettersY += fontHeight(5);
        drawLabel(g, 101, x1, lettersY, 5, 1);
        drawNumber(g, remaining, x2, lettersY, 5);
    }

    private static void paintBackground(Graphics g) {
        for (int y = 0; y < screenHeight; y += getImageHeight(102))
            drawSpriteAt(g, 102, 0, y, 20);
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
        resetBounceFlags();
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
        int boardCenterY = boardY + hudY;

        int fontHalf = fontHeight(3) >> 1;
        int topY = (boardY + hudY) - fontHalf;

        // State 0: waiting
        if (Game.phase == 0)
            return;

        // State 1: panels slide shut
        if (Game.phase == 1) {
            int panelGap = 0;
            int offset = savedLevel * 4;

            g.setColor(254);

            if (177 - offset > 20 + offset) {
                // Panels still apart
                g.fillRect(9, 20, 158, offset);
                g.fillRect(9, 177 - offset, 158, offset);

                g.setClip(boardX, boardY, boardSize, boardSize);
                drawSpriteAt(g, 129, centerX, 177 - offset, 24);
                drawSpriteAt(g, 129, centerX, 177 - offset, 20);
                drawSpriteAt(g, 130, centerX, 20 + offset, 40);
                drawSpriteAt(g, 130, centerX, 20 + offset, 36);
            } else {
                // Panels fully closed, draw solid background
                g.fillRect(9, 20, 158, 158);

                drawSpriteAt(g, 129, centerX, boardCenterY, 24);
                drawSpriteAt(g, 129, centerX, boardCenterY, 20);
                drawSpriteAt(g, 130, centerX, boardCenterY, 40);
                drawSpriteAt(g, 130, centerX, boardCenterY, 36);

                panelGap = 1;
            }
            g.setClip(0, 0, screenWidth, screenHeight);

            if (!Game.quick)
                drawTitleBar(g, 11, topY);

            // Advance once the frame counter reaches the threshold
            int skipThreshold = isSoundPlaying() ? 80 : 20;
            if (!Game.quick && savedLevel >= skipThreshold) {
                sound(0, 0);
                Game.phase = 3;
                savedLevel = 0;
            } else if (Game.quick && panelGap != 0) {
                Game.phase = 4;
                savedLevel = 0;
            }
        }
        // State 3
        else if (Game.phase == 3) {
            g.setColor(254);
            g.fillRect(9, 20, 158, 158);

            scrollPosition = savedLevel;

            drawPanelMarker(g);

            drawSpriteAt(g, 129, centerX, boardCenterY, 24);
            drawSpriteAt(g, 129, centerX, boardCenterY, 20);
            drawSpriteAt(g, 130, centerX, boardCenterY, 40);
            drawSpriteAt(g, 130, centerX, boardCenterY, 36);

            drawTitleBar(g, 17, topY - fontHalf);

            g.setColor(0xFFFF00);
            drawNumber(g, moveTotal, centerX - (numberWidth(moveTotal, 3) >> 1), topY + fontHalf, 3);

            if (filledCount == -1 && savedLevel == 55) {
                savedLevel = 0;
                Game.phase = 4;
            }
        }
        // State 4
        else if (Game.phase == 4) {
            g.setColor(254);
            g.fillRect(9, 20, 158, 158);
            scrollPosition -= savedLevel;

            drawPanelMarker(g);
            drawSpriteAt(g, 129, centerX, boardCenterY, 24);
            drawSpriteAt(g, 129, centerX, boardCenterY, 20);
            drawSpriteAt(g, 130, centerX, boardCenterY, 40);
            drawSpriteAt(g, 130, centerX, boardCenterY, 36);
            drawTitleBar(g, 18, topY);

            if (savedLevel == 20) {
                savedLevel = 0;
                Game.phase = 5;
            }
        }
        // State 8
        else if (Game.phase == 8) {
            drawTitleBar(g, 13, topY);
        }
        // State 7: countdown
        else if (Game.phase == 7) {
            if (countdown > 0) {
                int countdownY = 85 + fontHeight(3) * 2 / 2;

                drawTitleBar(g, -1, 0);

                int countdownX = centerX;

                drawLabel(g, 14, countdownX, 85, 3, 2);
                drawLabel(g, 15, countdownX, countdownY, 3, 2);
                countdownX += stringWidth(labels[15], 3) >> 1;
                countdownX += charWidth2(' ', 3);

                drawNumber(g, countdown - 1, countdownX, countdownY, 3);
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
            int leftGap = 0;
            int offset = savedLevel * 4;

            g.setColor(254);
            g.setClip(boardX, boardY, boardSize, boardSize);
            g.fillRect(9, 20, 158, 76 - offset);
            g.fillRect(9, boardCenterY + offset, 158, 76);

            drawSpriteAt(g, 129, centerX, boardCenterY + offset, 24);
            drawSpriteAt(g, 129, centerX, boardCenterY + offset, 20);
            drawSpriteAt(g, 130, centerX, boardCenterY - offset, 40);
            drawSpriteAt(g, 130, centerX, boardCenterY - offset, 36);

            g.setClip(0, 0, screenWidth, screenHeight);

            if (savedLevel == 28) {
                savedLevel = 0;
                Game.setState(4);
                setState(1);
            }
        }
        // State 10
        else if (Game.phase == 10) {
            drawTitleBar(g, 12, topY);
        }
        savedLevel++;
    }

}
