import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    static GameScreen instance;
    static int WIDTH;
    static int HEIGHT;
    static int centerX;
    static int centerY;
    static int displayWidth;
    static int displayHeight;
    static boolean flagged;
    static String labelText;
    static Image[] images;
    static int keyStates;
    static int menuItem;
    static int stageIndex;
    static final int[] flagBits;
    static int[] tileIds;
    static int[] tileStates;
    static int modeIndex;
    static final int indexG;
    static final int[] columnSlots;
    static final boolean[] flags;
    static final int[] blockX;
    static final int[] blockAlive;
    static int activeMask;
    static int phase;
    static final boolean[] achieved;
    static int animTick;
    static int layoutMode;
    static int colorChannel;
    static int colCount;
    static short[] offsetIdx;
    static short[] bounceHeights;
    static int ghostIndex;
    static int counter;
    static int bounceLimit;
    static int baseX;
    static int baseY;
    static int spacing;
    static int boardX;
    static int boardY;
    static int labelY;
    static final int[] itemIds;
    static final int[] itemTypes;
    static final int[] markedCells;
    static final int[] markX;
    static final int[] markY;
    static final int[] markFrames;
    static int elapsedTicks;
    static int popHeight;
    static int ballWidth;
    static int ballHeight;
    static int lineCount;
    static final int[] pathPoints;
    static final int[] cellDrops;
    static final int[] hiddenSlots;
    static int arrowSize;
    static int ballSize;
    static int arrowWidth;
    static int bounceHeight;
    static int bounceOffset;
    static int difficulty;
    static int halfMaxIndex;
    static int cellWidth;
    static int cellHeight;

    private static void paintStatus(Graphics g) {
        int fh = fontHeight(1);
        g.setClip(0, 0, screenWidth, screenHeight);
        int spaceW = charWidth2(' ', 1);

        paintBackground(g);
        drawRowSprites(g, 1, 9);
        drawSpriteAt(g, 157, 0, 0, 20);
        drawSpriteAt(g, 158, screenWidth, 0, 24);
        drawLabel(g, 94, centerX, 16, 1, 2);

        int y = 24;

        if (layoutMode == 9) {
            // rows slide in from the side one after another
            int half = screenWidth2 / 2;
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
                    + textWidth(Game.names, 0, colorChannel, 1);
            drawNumber(g, Game.scores[0], centerX, y, 1);
            drawChars(g, Game.names, 0, 3, centerX - labelGap, y, 1);

            int indW = getImageWidth(23) >> 1;
            int indH = getImageHeight(23);

            // upper and lower halves of the cursor marker
            g.setClip(barRight, y - indH, indW, indH);
            drawSpriteAt(g, 23, barRight - indW, y - indH, 20);

            g.setClip(barRight, y + fh, indW, indH);
            drawSpriteAt(g, 23, barRight, y + fh, 20);
        }
    }

    static boolean tryUnlock(int itemId) {
        if (!achieved[itemId]) {
            for (int i = 0; i < blockX.length; i++) {
                blockAlive[i] = -1;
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
            offsetIdx[ghostIndex] = (short) nextRandom(5);
        } else {
            ghostIndex = -1;
        }

        for (int i = count - 1; i >= start - 1; i--) {
            short wallX = (short) "\0\250\21\254\42\250\63\254\104\250\125\254\146\250\167\254\210\250\ufff0\0\230\24\ufff0\50\230\74\ufff0\120\230\144\ufff0\170\230\214\ufff8\226\100\220\220\226".charAt(i * 2);
            int wallY = Math.min(
                    (short) "\0\250\21\254\42\250\63\254\104\250\125\254\146\250\167\254\210\250\ufff0\0\230\24\ufff0\50\230\74\ufff0\120\230\144\ufff0\170\230\214\ufff8\226\100\220\220\226".charAt(i * 2 + 1) + 0,
                    (short) "\0\250\2\254\4\250\6\254\10\250\12\254\14\250\16\254\20\250\22\0\24\24\26\50\30\74\32\120\34\144\36\170\40\214\42\226\44\220\46\226".charAt(i * 2 + 1) + bounceHeights[i]);

            if ((short) "\0\250\2\254\4\250\6\254\10\250\12\254\14\250\16\254\20\250\22\0\24\24\26\50\30\74\32\120\34\144\36\170\40\214\42\226\44\220\46\226".charAt(i * 2) < counter
                    && wallY < (short) "\0\250\21\254\42\250\63\254\104\250\125\254\146\250\167\254\210\250\ufff0\0\230\24\ufff0\50\230\74\ufff0\120\230\144\ufff0\170\230\214\ufff8\226\100\220\220\226".charAt(i * 2 + 1)) {
                bounceHeights[i] += (short) Math.min(bounceHeights[i] + 1, 20);
            }
            g.setClip(wallX, wallY, getImageWidth("\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(i)),
                    getImageHeight("\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(i)));
            drawSpriteAt(g, (int) "\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(i), (int) wallX, wallY, 20);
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
                        bodyX, bodyY - bodyTop, 20);

                short dotFrame = (short) "\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1".charAt(i * 2 + 1);
                short dotTop = (short) "\0\0\0\4\0\10".charAt(dotFrame * 2 + 1);
                short dotW = (short) "\4\4\4\4\4\4".charAt(dotFrame * 2);
                short dotH = (short) "\4\4\4\4\4\4".charAt(dotFrame * 2 + 1);
                int imgIdx = bodyFrame * ("\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".length() / colCount)
                        + offsetIdx[i] * 2;

                int dotX = bodyX + (short) "\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(imgIdx);
                int dotY = bodyY + (short) "\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(imgIdx + 1);
                g.setClip(dotX, dotY, dotW, dotH);
                drawSpriteAt(g, 18,
                        dotX, dotY - dotTop, 20);

                int secondDotX = bodyX + (short) "\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(imgIdx);
                int secondDotY = bodyY + (short) "\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(imgIdx + 1);
                g.setClip(secondDotX, secondDotY, dotW, dotH);
                drawSpriteAt(g, 18,
                        secondDotX, secondDotY - dotTop, 20);
            } else {
                "\0\0\0\24\0\50".charAt((short) "\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1".charAt(i * 2) * 2 + 1);
                int ghostX = wallX + (short) "\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20".charAt(i * 2);
                int ghostY = wallY + (short) "\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20".charAt(i * 2 + 1);
                g.setClip(ghostX, ghostY, getImageWidth(82),
                        getImageHeight(82));
                drawSpriteAt(g, 82, ghostX, ghostY, 20);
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
        drawSpriteAt(g, (int) "\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(idx), x, y, 20);
        short bodyFrame = (short) "\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1".charAt(idx * 2);
        short bodyTop = (short) "\0\0\0\24\0\50".charAt(bodyFrame * 2 + 1);
        short bodyW = (short) "\30\24\30\24\30\24".charAt(bodyFrame * 2);
        short bodyH = (short) "\30\24\30\24\30\24".charAt(bodyFrame * 2 + 1);
        int bodyX = x + (short) "\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20".charAt(idx * 2);
        int bodyY = y + (short) "\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20\10\20".charAt(idx * 2 + 1);
        g.setClip(bodyX, bodyY, bodyW, bodyH);
        drawSpriteAt(g, flash != 0 ? 7 : 133,
                bodyX, bodyY - bodyTop, 20);
        short dotFrame = (short) "\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1\2\2\0\0\1\1".charAt(idx * 2 + 1);
        short dotTop = (short) "\0\0\0\4\0\10".charAt(dotFrame * 2 + 1);
        short dotW = (short) "\4\4\4\4\4\4".charAt(dotFrame * 2);
        short dotH = (short) "\4\4\4\4\4\4".charAt(dotFrame * 2 + 1);
        int offset = bodyFrame * ("\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".length() / colCount)
                + offsetIdx[idx] * 2;
        int dotX = bodyX + (short) "\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(offset);
        int dotY = bodyY + (short) "\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(offset + 1);
        g.setClip(dotX, dotY, dotW, dotH);
        drawSpriteAt(g, 18,
                dotX, dotY - dotTop, 20);
        int secondDotX = bodyX + (short) "\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(offset);
        int secondDotY = bodyY + (short) "\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(offset + 1);
        g.setClip(secondDotX, secondDotY, dotW, dotH);
        drawSpriteAt(g, 18,
                secondDotX, secondDotY - dotTop, 20);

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
            itemIds[n] = -1;
        }
        for (int n = 0; n < 32; n++) {
            itemTypes[n] = -1;
        }
        for (int i = 0; i < 16; i++) {
            hiddenSlots[i] = -1;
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
            cellDrops[n] = 0;
        }
    }

    private static void initLayout() {
        cellWidth = getImageWidth(12) / "\0\0\0\0\0".length();
        cellHeight = getImageHeight(12);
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
        difficulty = rows * 2 - 2;
        halfMaxIndex = difficulty / 2;
        popHeight = fontHeight(3);
        ballWidth = getImageWidth(19) / lineCount;
        ballHeight = getImageHeight(19) / 4;
    }

    private static void renderScreen(Graphics g) {
        try {
            if (Game.resumePrompt) {
                if (layoutMode != 5) {
                    g.setClip(0, 0, screenWidth2, screenHeight2);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth2, screenHeight2);
                    drawLabel(g, 32, centerX, centerY, 3, 2);
                    ias();
                    set_array(1);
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
                    elapsedTicks = 0;
                    paintMenu2(g);
                }
            }
        } catch (Exception ex) {
        }
    }
}
