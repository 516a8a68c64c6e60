import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas {

    static GameScreen instance;

    static int screenWidth;
    static int screenHeight;
    static int x_screen;
    static int y_screen;
    static int w_screen2;
    static int h_screen2;

    static boolean paused = false;
    static int cursorSpeed = 1;
    static int blinkFrames = 0;

    /* STRINGS */
    static String[] name_table_0 = new String[175];

    static int scroll1;

    /* LAYERS */
    static int selectedMenu;
    static int selectedRow;

    private static boolean font_ref;

    static String[] letterEdge;
    static int[] letterYC;

    static int roll_version;

    /* LEVEL */
    static final int baseLength = "".length();
    static final int firstCell = baseCell + 1;
    static final int startRowIndex = rowBase + 1;
    static final int endRowIndex = startRowIndex + 1;
    static final int nextRowIndex = endRowIndex + 1;
    static final int lastRowIndex = nextRowIndex + 1;

    static final short[] cellData = new short[400];

    static final int[] font_sizes = new int[36];

    static final long[] map = new long[bufferSize];

    static final boolean[] visible_blocks = new boolean[13];
    static final boolean[] show_block = new boolean[30];

    static boolean show_hint = true;

    static int vars_ptr = 0;

    static long target_map = 0L;

    static int filledCount = 0;
    static int progressMax;

    static int xp_x = 3;

    /* COUNTERS */
    static int frames_count = 0;
    static int rotateFrames = 0;

    static final int[] may = new int[16];
    static Image img_preview = null;

    static boolean flag_nextlevel = false;

    static int content_width;
    static int content_height;

    /* SOUND */
    public static boolean soundPlaying = true;

    private static Player listPlayer = null;

    // MIDI start offsets
    public static int[] midi_indexes = new int[22];

    // MIDI end
    public static int[] midi_indexes_stop = new int[22];

    /* PLAYER */
    private static String filename = "";
    private static int currentFile = -1;
    private static int nextFile = -1;

    private static boolean loop = false;

    private static int key_press = 0;
    private static int key_pressed = 0;

    private static boolean digits_allowed = false;

    static String[] txt;
    static int[] may_txt;
    static int[] bak2 = new int[2];
    static int[] bak = new int[2];
    static int GAME_ACTION;
    static int percent_b2;

    private static void do_progressbar(Graphics g) {
        g.setClip(0, 0, screenWidth2, screenHeight2);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth2, screenHeight2);

        int p = (screenWidth2 * 80 / 100);

        int y = 0;
        if (backBuffer != null) {
            int H = 0 + backBuffer.getHeight() + 10 + 10;
            int y_ = (screenHeight2 - H) / 2;

            drawImageIfPresent(g, backBuffer, screenWidth2 / 2, y_, 17);

            y_ += H - 10;

            y = y_;
        } else {
            y = (screenHeight2 - 10) / 2;
        }


        if (loadPercent > 0) {
            g.setClip(0, 0, screenWidth2, screenHeight2);
            g.setColor(8947848);

            g.fillRoundRect((screenWidth2 - p) / 2, y, p, 10, 3, 3);

            drawGradientBar(g, (screenWidth2 - p) / 2, y + 1, p / 2, (10 - 2 - 1), 136, 136, 136, 238, 238, 238, false);

            drawGradientBar(g, (screenWidth2 - p) / 2 + p / 2, y + 1, p / 2, (10 - 2 - 1), 238, 238, 238, 136, 136, 136, false);

            int v = Math.min(loadPercent * (p - 2) / 100, p - 2);
            g.setColor(13369344);
            g.fillRoundRect((screenWidth2 - p) / 2 + 1, y + 1, v, (10 - 2), 3, 3);
        }
    }

    static int get_stage() {
        int a = 200;
        int b = 0;

        int v = 0;

        for (int cr = 0; cr <= elapsedTicks; cr += a + b) {
            b += 10;
            v++;
        }

        v--;

        return v;
    }

    private static void draw_progressbar2_color(Graphics g) {
        int T = get_stage();
        int h2 = T % ("\0\0\0\0\0".length() + 1);

        if (h2 == 0) {
            if (T > 0 && frameIndex != 0) {
                levelDone = true;
            } else {
                frameIndex = 0;
            }
        }
        frameIndex = h2;

        g.setClip(34, 181, cellWidth * frameIndex, cellHeight);

        drawSpriteAt(g, 12, 34, 181, 20);
    }

    private static void draw_rows(Graphics g) {
        int curr_clip_x = g.getClipX();
        int curr_clip_y = g.getClipY();
        int curr_clip_w = g.getClipWidth();
        int curr_clip_h = g.getClipHeight();

        int max = endRowIndex - firstCell;

        int p1 = 0;
        int c = 1;

        if (cellData[0] > 0 && dropCount > 0) {
            short size = cellData[0];

            // each group: its size, then eight columns of "size" entries each
            for (int p = 1; p <= p1 + size + 1; p++) {
                if (p + 1 >= cellData.length) {
                    continue;
                }

                if (p == p1 + size + 1) {
                    c++;
                    p1 = p + size * 8 - size;

                    if (p1 + 1 >= cellData.length || c > dropCount) {
                        g.setClip(curr_clip_x, curr_clip_y, curr_clip_w, curr_clip_h);
                        return;
                    }

                    size = cellData[p1];

                    if (size <= 0 || c > dropCount) {
                        g.setClip(curr_clip_x, curr_clip_y, curr_clip_w, curr_clip_h);
                        return;
                    }

                    p = p1;

                    continue;
                }

                if (cellData[p + 1 * size - size] == -1) {
                    continue;
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                short state = cellData[p + 1 * size - size];
                short block = cellData[p + 8 * size - size];
                short x = cellData[p + 2 * size - size];
                short y = cellData[p + 3 * size - size];
                short total = cellData[p + 4 * size - size];

                int m = (filledCount * 100 / progressMax);
                int comp2 = 31 + (124 * m / 100);

                switch (block) {
                    case 1:
                    case 2: {
                        if (total < max && total >= 0) {
                            if (block == 1) {
                                drawPreviewArrow(g, x, y, total, 0);
                            } else {
                                drawPreviewArrow(g, x, y, total, comp2);
                            }
                        }
                    }
                    break;

                    case 3: {
                        int mov = 0;

                        if (state < 3) {
                            mov = state;
                        } else if (state >= 8) {
                            mov = state - 8;
                            mov = 3 - mov;
                        } else {
                            mov = 3;
                        }

                        char cabecera = "\0\0\0\20\0\40\0\60".charAt(2 * mov + 1);

                        g.clipRect(x, y, "\20\20\20\20\20\20\20\20".charAt(2 * mov), "\20\20\20\20\20\20\20\20".charAt(2 * mov + 1));
                        drawSpriteAt(g, 6, x, y - cabecera, 20);
                    }
                    break;

                    case 4: {
                        int mov = 0;
                        if (state >= 2) {
                            mov = 4 - state;
                        }

                        mov = mov * (getImageWidth(37) / 3);

                        g.clipRect(Math.max(x, comp2), y, (getImageWidth(37) / 3), getImageHeight(37));

                        drawSpriteAt(g, 37, x - mov, y, 20);
                    }
                    break;

                    case 5: {
                        int mov = state;
                        if (state >= 3) {
                            mov = 6 - state;
                        }

                        char cabecera = "\0\0\0\20\0\40\0\60".charAt(2 * mov + 1);
                        char cabecera_w = "\20\20\20\20\20\20\20\20".charAt(2 * mov);
                        char cabecera_h = "\20\20\20\20\20\20\20\20".charAt(2 * mov + 1);

                        g.clipRect(Math.max(x, comp2), y, cabecera_w, cabecera_h);
                        drawSpriteAt(g, 6, x, y - cabecera, 20);
                    }
                    break;

                    default:
                        break;
                }
            }
        }

        g.setClip(curr_clip_x, curr_clip_y, curr_clip_w, curr_clip_h);
    }

    private static void draw_logo(Graphics g, int x, int y, int variant, int dest_frame, int y_, boolean flag) {
        int curr_clip_x = g.getClipX();
        int curr_clip_y = g.getClipY();
        int curr_clip_w = g.getClipWidth();
        int curr_clip_h = g.getClipHeight();

        boolean flag2 = nextRandom(80) == 0;

        char source_border = "\114\115\116\117\120\121\123\124\125\126\114\115\116\117\120\121\123\124\125\126".charAt(variant);

        int xx = x - (getImageWidth(source_border) >> 1);
        int h_border = getImageHeight(source_border);
        int yy = y - (h_border >> 1);

        short source_NUBE = (short) ("\0\0\0\24\0\50".charAt(dest_frame * 2 + 1));
        short w_nube = (short) ("\30\24\30\24\30\24".charAt(dest_frame * 2 + 0));
        short h_nube = (short) ("\30\24\30\24\30\24".charAt(dest_frame * 2 + 1));

        int xxx = x - (getImageWidth(133) >> 1);
        int yyy = yy + h_border - h_nube - h_nube / 5;

        short source_rayo = (short) ("\0\0\0\4\0\10".charAt(y_ * 2 + 1));
        short w_rayo = (short) ("\4\4\4\4\4\4".charAt(y_ * 2 + 0));
        short h_rayo = (short) ("\4\4\4\4\4\4".charAt(y_ * 2 + 1));

        int pp = dest_frame * ("\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".length() / colCount) + y_ * 2;
        int xxxcr = xxx + ((short) (("\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(pp + 0))));
        int yyycr = yyy + ((short) (("\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10\6\7\5\7\7\7\6\6\6\10".charAt(pp + 1))));

        pp = dest_frame * ("\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".length() / colCount) + y_ * 2;
        int xxxcr2 = xxx + ((short) (("\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(pp + 0))));
        int yyycr2 = yyy + ((short) (("\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10\16\7\15\7\17\7\16\6\16\10".charAt(pp + 1))));

        g.setClip(xx, yy, getImageWidth(source_border), h_border);

        drawSpriteAt(g, (int) (source_border), xx, yy, 20);

        if (!flag2) {
            g.setClip(xxx, yyy, w_nube, h_nube);
            drawSpriteAt(g, flag ? 7 : 133, xxx, yyy - source_NUBE, 20);

            g.setClip(xxxcr, yyycr, w_rayo, h_rayo);
            drawSpriteAt(g, 18, xxxcr, yyycr - source_rayo, 20);

            g.setClip(xxxcr2, yyycr2, w_rayo, h_rayo);
            drawSpriteAt(g, 18, xxxcr2, yyycr2 - source_rayo, 20);
        } else {
            g.setClip(xxx, yyy, getImageWidth(82), getImageHeight(82));

            drawSpriteAt(g, 82, xxx, yyy, 20);
        }

        if (flag) {
            // four sparks of four ints each: x, y, lifetime, age (-1 when idle)
            for (int i = 0; i < 16; i += 4) {

                if (hiddenSlots[i + 3] < 0 && nextRandom(20) == 0) {
                    if (nextRandom(2) == 0) {
                        hiddenSlots[i + 0] = xxxcr;
                        hiddenSlots[i + 1] = yyycr + h_rayo;
                        hiddenSlots[i + 2] = 20 + nextRandom(20);
                        hiddenSlots[i + 3] = 0;
                    } else {
                        hiddenSlots[i + 0] = xxxcr2;
                        hiddenSlots[i + 1] = yyycr2 + h_rayo;
                        hiddenSlots[i + 2] = 20 + nextRandom(20);
                        hiddenSlots[i + 3] = 0;
                    }
                }


                if (hiddenSlots[i + 3] >= 0) {
                    hiddenSlots[i + 1]++;

                    hiddenSlots[i + 3]++;

                    if (hiddenSlots[i + 3] >= hiddenSlots[i + 2]) {
                        hiddenSlots[i + 3] = -1;
                        continue;
                    }

                    int index_w = hiddenSlots[i + 3] / (hiddenSlots[i + 2] / 3);

                    if (index_w > 2) {
                        index_w = 2;
                    }

                    char GUESSCR1 = "\4\0\4\4\4\10".charAt(index_w * 2 + 0);
                    char GUESSCR2 = "\4\0\4\4\4\10".charAt(index_w * 2 + 1);

                    g.setClip(hiddenSlots[i + 0], hiddenSlots[i + 1], getImageWidth(112), GUESSCR1);

                    drawSpriteAt(g, 112, hiddenSlots[i + 0], hiddenSlots[i + 1] - GUESSCR2, 20);

                    g.setClip(hiddenSlots[i + 0], hiddenSlots[i + 1], getImageWidth(112), GUESSCR1);

                    drawSpriteAt(g, 112, hiddenSlots[i + 0], hiddenSlots[i + 1] - GUESSCR2, 20);
                }
            }
        }

        g.setClip(curr_clip_x, curr_clip_y, curr_clip_w, curr_clip_h);
    }

    private static void loadSoundData() {

        try {
            DataInputStream is = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            int num_sounds = is.readUnsignedByte();
            int size = 0;
            size = is.readUnsignedShort(); // total size

            for (int i = 0; i < num_sounds; i++) {
                size = is.readInt();
                int translation = is.readUnsignedByte();

                int[] table = new int[translation];
                int region_size = is.readUnsignedByte();
                int type = is.readUnsignedByte();

                for (int j = 0; j < translation; j++) {
                    table[j] = is.readUnsignedByte();

                    if (region_size == 1 && type == 8) {
                        mediaStart[table[j]] = is.readInt();
                        mediaEnd[table[j]] = is.readInt();
                    } else {
                        is.skip(type);
                    }
                }
                int tamq = is.readUnsignedShort();
                byte[] final_sound = new byte[tamq];
                readFully(is, final_sound, 0, tamq);

                char cc = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(table[0]);

                switch (cc) {
                    case 0: {
                        player = Manager.createPlayer(new ByteArrayInputStream(final_sound), "audio/midi");
                        if (player != null) {
                            player.realize();
                            player.prefetch();

                            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                            if (vc != null) {
                                vc.setLevel(70);
                            }
                            player.setLoopCount(1);
                            player.start();
                            player.stop();
                        }
                    }
                    break;
                }
            }
            is.close();
        } catch (Exception e) {
        }
    }

    public static void setSoundOnOff(boolean value) {
        soundEnabled = value;
    }

    public static boolean isSoundPlaying() {
        return soundEnabled;
    }

    public static void dp() {
        sound(-1, 1);
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void tick_sound() {
        if (currentTrack == -1) {
            return;
        }

        char kind = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(currentTrack);

        long mediaTime = 0;

        switch (kind) {
            case 0: {
                if (player != null) {
                    mediaTime = player.getMediaTime();

                    if (mediaTime >= mediaEnd[currentTrack]) {
                        if (loopTrack) {
                            soundCommand(currentTrack, 0, 1);
                        } else {
                            sound(-1, 1);
                        }
                    }
                }
            }
            break;
        }
    }

    public static void sound(int fs, int snd_action) {
        soundCommand(fs, snd_action, 0);
    }

    public static void soundCommand(int fs, int snd_action, int startSound) {
        switch (snd_action) {
            case 0: {
                if (soundEnabled && fs >= 0 && fs < 22) {
                    try {
                        loopTrack = ((startSound & 1) != 0);

                        char cc = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(fs);

                        if (cc != -1) {
                            sound(-1, 1);

                            if (cc == 0 && player != null) {
                                player.setMediaTime(mediaStart[fs]);
                                player.start();
                            }

                            currentTrack = fs;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
            break;

            case 1: // SND_CMD_STOP
                pendingTrack = -1;
                // falls through
            case 2: {
                if (currentTrack != -1) {
                    try {
                        char tipo = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(currentTrack);

                        if (tipo == 0 && player != null) {
                            player.stop();
                        }

                        pendingTrack = currentTrack;
                        currentTrack = -1;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
            break;

            case 3: {
                if (soundEnabled == true) {
                    // re-initialise the player, then resume the saved track
                    try {
                        player.realize();
                        player.prefetch();

                        player.setLoopCount(1);
                        player.start();
                        player.stop();
                    } catch (Exception e) {
                    }

                    if (pendingTrack != -1) {
                        char cc = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(pendingTrack);

                        if (cc == 0 && player != null) {
                            try {
                                player.setMediaTime(mediaStart[pendingTrack]);
                                player.start();
                            } catch (Exception e) {
                            }
                        }

                        currentTrack = pendingTrack;
                        pendingTrack = -1;
                    }
                } else {
                    sound(-1, 1);
                }
            }
            break;

            default:
                break;
        }
    }

    private static void drawGradientBar(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, boolean isHorizontal) {
        int i = 0;

        int maxSteps = 0;

        if (isHorizontal) {
            maxSteps = h;
        } else {
            maxSteps = w;
        }

        int deltaR = ((r2 - r1) * 10000) / maxSteps;
        int deltaG = ((g2 - g1) * 10000) / maxSteps;
        int deltaB = ((b2 - b1) * 10000) / maxSteps;

        int r = 10000 * r1;
        int gr = 10000 * g1;
        int b = 10000 * b1;

        for (i = 0; i < maxSteps; i++) {
            int ri = r / 10000;
            int gi = gr / 10000;
            int bi = b / 10000;

            g.setColor(ri, gi, bi);

            if (isHorizontal) {
                g.drawLine(x, y + i, x + w, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h);
            }

            r += deltaR;
            gr += deltaG;
            b += deltaB;
        }
    }

    static void config(boolean flag_paused, int cursor_velocity, int letter_feint) {
        softKeysVisible = flag_paused;
        cursorStep = cursor_velocity;
        hintIndex = letter_feint;
        updateLayout();
    }

    private static void gameplay_key() {
        gameAction = fontHeight(0);
    }

    private static int getKeyMask(int keyCode) {

        int mask = 0;

        switch (keyCode) {
            case 35: // '#'
                mask = 2048;
                break;
            case 42: // '*'
                mask = 1024;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                mask = 1 << (keyCode - 48);
                break;
            default:
                break;
        }

        if (!digitKeysMapped || keyCode < 48 || keyCode > 57) {
            boolean mapped = false;

            for (int i = 0; i < "\ufffa\ufff9123456789".length(); i++) {
                if (keyCode == ((short) ("\ufffa\ufff9123456789".charAt(i)))) {
                    mask |= 1 << "\026\027\001\016\003\014\020\015\007\017\011".charAt(i);
                    mapped = true;
                }
            }

            int keyAction = 0;

            if (instance != null) {
                try {
                    keyAction = instance.getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                }
            }

            // game actions only count when no explicit key mapping matched
            if (!mapped) {
                switch (keyAction) {
                    case Canvas.UP:
                        mask |= 0x4000;
                        break;
                    case Canvas.LEFT:
                        mask |= 0x1000;
                        break;
                    case Canvas.RIGHT:
                        mask |= 0x2000;
                        break;
                    case Canvas.DOWN:
                        mask |= 0x8000;
                        break;
                    case Canvas.FIRE:
                        mask |= 0x10000;
                        break;
                    default:
                        break;
                }
            }
        }

        // soft keys without an assigned command are ignored
        if ((mask & 0x400000) != 0 && axisState[0] < 0) {
            mask &= ~0x400000;
        }

        if ((mask & 0x800000) != 0 && axisState[1] < 0) {
            mask &= ~0x800000;
        }

        return mask;
    }

    private static void kp(int keyCode) {
        int mask = getKeyMask(keyCode);

        menuY |= mask;
        heldKeys |= mask;
    }

    static int gpk() {
        int key = menuY;
        menuY = 0;
        return key;
    }

    static int gk() {
        return heldKeys;
    }

    private static void kr(int keyCode) {
        heldKeys &= ~getKeyMask(keyCode);
    }

    static void sls(int[] b, int[] b2) {
        if (labelTexts == null || labelTexts.length != b.length) {
            labelTexts = new String[b.length];
        }

        slotIndexMap = b2;

        for (int i = 0; i < b.length; i++) {
            labelTexts[i] = labels[b[i]];
        }

        System.arraycopy(b2, 0, slotIndexMap, 0, slotIndexMap.length);
    }

    static void ias() {
        for (int i = 0; i < 2; i++) {
            axisState[i] = -1;
        }
    }

    private static void cs_array() {
        for (int i = 0; i < 2; i++) {
            savedAxisState[i] = axisState[i];
        }
    }

    static void rs_array() {
        for (int i = 0; i < 2; i++) {
            axisState[i] = savedAxisState[i];
        }
    }

    static void set_array(int i) {
        axisState[slotIndexMap[i]] = i;
    }
}
