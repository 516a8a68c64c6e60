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
        g.setClip(0, 0, WIDTH, HEIGHT);
        int spaceW = charWidth2(' ', 1);

        paintBackground(g);
        drawRowSprites(g, 1, 9);
        drawSpriteAt(g, 157, 0, 0, 20);
        drawSpriteAt(g, 158, WIDTH, 0, 24);
        drawLabel(g, 94, centerX, 16, 1, 2);

        int y = 24;

        if (layoutMode == 9) {
            // rows slide in from the side one after another
            int half = displayWidth / 2;
            int offset = 0;
            int timeAccum = 0;
            int labelGap = textWidth(Game.highScoreNames, 0, 3, 1) + spaceW;

            for (int i = Game.highScores.length - 1; i >= 0; i--) {
                int shift = 0;
                int delta = animTick - timeAccum;
                if (delta > 0) {
                    if (delta < bounceLimit) {
                        shift = half - (half / bounceLimit) * delta;
                    }
                    y += fh;

                    drawNumber(g, Game.highScores[i],
                            centerX + 30 + shift, y, 1);
                    drawChars(g, Game.highScoreNames, i * 3, 3,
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

            int valW = textWidth(Game.highScoreNames, 0, 3, 1);
            int labelGap = valW + spaceW;
            int barRight = centerX - labelGap
                    + textWidth(Game.highScoreNames, 0, colorChannel, 1);
            drawNumber(g, Game.highScores[0], centerX, y, 1);
            drawChars(g, Game.highScoreNames, 0, 3, centerX - labelGap, y, 1);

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
            Game.unlockedMask |= (1 << itemId);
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
            short wallX = (short) "".charAt(i * 2);
            int wallY = Math.min(
                    (short) "".charAt(i * 2 + 1) + 0,
                    (short) "".charAt(i * 2 + 1) + bounceHeights[i]);

            if ((short) "".charAt(i * 2) < counter
                    && wallY < (short) "".charAt(i * 2 + 1)) {
                bounceHeights[i] += (short) Math.min(bounceHeights[i] + 1, 20);
            }
            g.setClip(wallX, wallY, getImageWidth("".charAt(i)),
                    getImageHeight("".charAt(i)));
            drawSpriteAt(g, (int) "".charAt(i), (int) wallX, wallY, 20);
            if (i != ghostIndex) {
                short bodyFrame = (short) "".charAt(i * 2);
                short bodyTop = (short) "".charAt(bodyFrame * 2 + 1);
                short bodyW = (short) "".charAt(bodyFrame * 2);
                short bodyH = (short) "".charAt(bodyFrame * 2 + 1);
                int bodyX = wallX + (short) "".charAt(i * 2);
                int bodyY = wallY + (short) "".charAt(i * 2 + 1);

                g.setClip(bodyX, bodyY, bodyW, bodyH);
                drawSpriteAt(g,
                        flash != 0 ? 7 : 133,
                        bodyX, bodyY - bodyTop, 20);

                short dotFrame = (short) "".charAt(i * 2 + 1);
                short dotTop = (short) "".charAt(dotFrame * 2 + 1);
                short dotW = (short) "".charAt(dotFrame * 2);
                short dotH = (short) "".charAt(dotFrame * 2 + 1);
                int imgIdx = bodyFrame * ("".length() / colCount)
                        + offsetIdx[i] * 2;

                int dotX = bodyX + (short) "".charAt(imgIdx);
                int dotY = bodyY + (short) "".charAt(imgIdx + 1);
                g.setClip(dotX, dotY, dotW, dotH);
                drawSpriteAt(g, 18,
                        dotX, dotY - dotTop, 20);

                int secondDotX = bodyX + (short) "".charAt(imgIdx);
                int secondDotY = bodyY + (short) "".charAt(imgIdx + 1);
                g.setClip(secondDotX, secondDotY, dotW, dotH);
                drawSpriteAt(g, 18,
                        secondDotX, secondDotY - dotTop, 20);
            } else {
                "".charAt((short) "".charAt(i * 2) * 2 + 1);
                int ghostX = wallX + (short) "".charAt(i * 2);
                int ghostY = wallY + (short) "".charAt(i * 2 + 1);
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

        g.setClip(x, y, getImageWidth("".charAt(idx)),
                getImageHeight("".charAt(idx)));
        drawSpriteAt(g, (int) "".charAt(idx), x, y, 20);
        short bodyFrame = (short) "".charAt(idx * 2);
        short bodyTop = (short) "".charAt(bodyFrame * 2 + 1);
        short bodyW = (short) "".charAt(bodyFrame * 2);
        short bodyH = (short) "".charAt(bodyFrame * 2 + 1);
        int bodyX = x + (short) "".charAt(idx * 2);
        int bodyY = y + (short) "".charAt(idx * 2 + 1);
        g.setClip(bodyX, bodyY, bodyW, bodyH);
        drawSpriteAt(g, flash != 0 ? 7 : 133,
                bodyX, bodyY - bodyTop, 20);
        short dotFrame = (short) "".charAt(idx * 2 + 1);
        short dotTop = (short) "".charAt(dotFrame * 2 + 1);
        short dotW = (short) "".charAt(dotFrame * 2);
        short dotH = (short) "".charAt(dotFrame * 2 + 1);
        int offset = bodyFrame * ("".length() / colCount)
                + offsetIdx[idx] * 2;
        int dotX = bodyX + (short) "".charAt(offset);
        int dotY = bodyY + (short) "".charAt(offset + 1);
        g.setClip(dotX, dotY, dotW, dotH);
        drawSpriteAt(g, 18,
                dotX, dotY - dotTop, 20);
        int secondDotX = bodyX + (short) "".charAt(offset);
        int secondDotY = bodyY + (short) "".charAt(offset + 1);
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
        cellWidth = getImageWidth(12) / "".length();
        cellHeight = getImageHeight(12);
        arrowWidth = getImageWidth(152);
        getImageWidth(152);
        arrowSize = getImageHeight(152) / 5;
        ballSize = 1;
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
            if (Game.loading) {
                if (layoutMode != 5) {
                    g.setClip(0, 0, displayWidth, displayHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, displayWidth, displayHeight);
                    drawLabel(g, 32, centerX, centerY, 3, 2);
                    resetAxisState();
                    setAxisValue(1);
                    return;
                }
                Game.loading = false;
            }
            if (Game.running) {
                if (!isInteractive()) {
                    paintBoard(g);
                }

                paintScreen(g);

                if (Game.menuVisible) {
                    elapsedTicks = 0;
                    paintMenu2(g);
                }
            }
        } catch (Exception ex) {
        }
    }

    static {
        flagged = false;
        labelText = "";
        images = new Image[167];
        flagBits = new int[]{0x00, 0x01, 0x02, 0x04};
        indexG = (instance.firstCell + 1);
        columnSlots = new int[5];
        flags = new boolean[13];
        blockX = new int[30];
        blockAlive = new int[30];
        achieved = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
        layoutMode = 1;
        colorChannel = 0;
        colCount = 3;
        offsetIdx = new short[20];
        bounceHeights = new short[20];
        ghostIndex = -1;
        counter = 0;
        bounceLimit = 10;
        baseX = 0;
        baseY = 0;
        boardX = 0;
        boardY = 0;
        labelY = 0;
        itemIds = new int[40];
        itemTypes = new int[40];
        markedCells = new int[32];
        markX = new int[32];
        markY = new int[32];
        markFrames = new int[32];
        elapsedTicks = 0;
        popHeight = 0;
        ballWidth = 0;
        ballHeight = 0;
        lineCount = 11;
        pathPoints = new int[32];
        cellDrops = new int[36];
        hiddenSlots = new int[16];
    }
}
