/*
 * Turns device key codes into bit flags and draws the two soft-key labels. pressKey and releaseKey
 * run each code through keyMask and update two masks. newKeys gathers presses until takeNewKeys
 * reads and clears it, while heldKeys keeps a bit until its key is released. For the soft keys,
 * setSoftLabels fills the label texts and their slot numbers, clearSlots empties both slots, and
 * assignSlot puts a label into its slot; these must run in that order before paintSoftKeys draws
 * the labels in the bottom corners.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class KeyState {
    
    /**************** Propriedades ****************/
    static   String labels[];
    /**
     * Slot number (0 left, 1 right) for each entry of labels, indexed like labels; assignSlot
     * reads it.
     */
    static   int labelSlots[];
    static   int softKeySlots[] = new int[2]; /* 0: drawn on the left, 1: drawn on the right */
    /**
     * Pixel height of font 5, the font used to draw the labels; stays 0 until updateFont runs.
     */
    static   int labelHeight;
    /**
     * heldKeys keeps a bit while its key is down; newKeys keeps every bit pressed since the last
     * takeNewKeys, even if the key was already released.
     */
    private static int                   heldKeys = 0, newKeys = 0;
    /**
     * When true, digit keys give only their digit bit and skip the extra-code and game-action
     * lookup.
     */
    private static   boolean                 useKeypadDigits = false;
    private static   int                    margin = 0;

    static {
        int[] softKeyCodes = {2, 4};
    }
    
    static void updateFont() {
        // Must run after the font data is initialised and before labels are painted or
        // getBarHeight is used.
        labelHeight = Font.getHeight(5);
    }
    
    /**
     * Get key mask.
     */
    private static int keyMask(int key) {
        // Bits 0-9 are digits, 10 star, 11 pound, 12-16 left, right, up, down and fire; a code
        // that matches nothing gives 0.
        int mask = 0;
        
        switch (key) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                // Digit codes are consecutive, so for example KEY_NUM3 minus KEY_NUM0 is 3, which
                // gives bit 3 (value 8).
                mask |= (1 << (key - Canvas.KEY_NUM0));
                break;
            case Canvas.KEY_STAR:
                mask |= 1024;
                break;
            case Canvas.KEY_POUND:
                mask |= 2048;
                break;
        }
        
        // By default a digit key also gets a game-action bit, so a key that the device maps to UP
        // sets both its digit bit and 0x4000.
        if (!KeyState.useKeypadDigits || (key < Canvas.KEY_NUM0) || (key > Canvas.KEY_NUM9)) {
            boolean mapped = false;
            final String EXTRA_KEY_CODES = "\ufffa\ufff9123456789";

            for (int i = 0; i < EXTRA_KEY_CODES.length(); i++)
            {
                // Casting the char to short makes characters above 0x7FFF compare equal to
                // negative key codes.
                if(key == (short) EXTRA_KEY_CODES.charAt(i))
                {
                    mask |= (1 << "".charAt(i));
                    mapped = true;
                }
            }
            int gameAction = 0;
            
            if (Display.canvas != null) {
                try {
                    // getGameAction throws IllegalArgumentException for a code the device doesn't
                    // know; the catch leaves gameAction at 0, so no direction bit is added.
                    gameAction = ((Canvas) Display.canvas).getGameAction(key);
                } catch (IllegalArgumentException e) {
                }
            }
            // A code that matched the extra table gets no game-action bit as well.
            if (!mapped) {
                switch (gameAction) {
                    case Canvas.LEFT: {
                        mask |= 0x1000;
                        break;
                    }
                    case Canvas.RIGHT: {
                        mask |= 0x2000;
                        break;
                    }
                    case Canvas.UP: {
                        mask |= 0x4000;
                        break;
                    }
                    case Canvas.DOWN: {
                        mask |= 0x8000;
                        break;
                    }
                    case Canvas.FIRE: {
                        mask |= 0x10000;
                        break;
                    }
                }
            }
        }
        // Soft key bits are dropped while their slot is empty
        if ((mask & 0x400000) != 0) {
            // Before the first clearSlots both slots hold 0, so these bits are kept; after
            // clearSlots, an unassigned slot holds -1.
            if (softKeySlots[0] < 0) {
                mask &= ~0x400000;
            }
        }
        
        if ((mask & 0x800000) != 0) {
            if (softKeySlots[1] < 0) {
                mask &= ~0x800000;
            }
        }
        
        return mask;
    }
    
    /**
     * Handle key pressed.
     */
    static void pressKey(int key) {
        int mask = KeyState.keyMask(key);
        // OR into both masks so the same press is seen as new once and as held until released.
        KeyState.newKeys |= mask;
        KeyState.heldKeys |= mask;
    }
    
    /**
     * Take new keys.  Reset newKeys to 0.
     */
    static int takeNewKeys() {
        // Read-and-clear, so each press is reported to only one caller.
        int keys = KeyState.newKeys;
        KeyState.newKeys = 0;
        return keys;
    }
    
    /**
     * Get held keys.
     */
    static int getHeldKeys() {
        return KeyState.heldKeys;
    }
    
    /**
     * Handle key release.
     */
    static void releaseKey(int key) {
        // Only the held bits are cleared; a press and release between two takeNewKeys calls still
        // shows up as new.
        KeyState.heldKeys &= ~KeyState.keyMask(key);
    }
    /**
     * Define soft key labels.
     */
    static void setSoftLabels(int textIds[], final int labelSlots[]) {
        // The label array is reused when the count is unchanged and reallocated otherwise.
        if ((KeyState.labels == null) || (KeyState.labels.length != textIds.length)) {
            KeyState.labels = new String[textIds.length];
        }
        KeyState.labelSlots = labelSlots;
        
        for (int i = 0; i < textIds.length; ++i) {
            // Labels are looked up in the shared string table, which must already be loaded.
            KeyState.labels[i] = TextLayout.strings[textIds[i]];
        }
        System.arraycopy(labelSlots,0,KeyState.labelSlots,0, KeyState.labelSlots.length);
    }
    
    /**
     * Clear soft key slots.
     */
    static void clearSlots() {
        for (int i = 0; i < KeyState.softKeySlots.length; ++i) {
            // -1 marks an empty slot; paintSoftKeys skips it and keyMask drops its soft-key bit.
            KeyState.softKeySlots[i] = -1;
        }
    }
    
    /**
     * Add key to slot.
     */
    static void assignSlot(int labelIndex) {
        // The label's slot number picks the slot, and the slot stores the label index; a second
        // label for the same slot replaces the first.
        KeyState.softKeySlots[KeyState.labelSlots[labelIndex]] = labelIndex;
    }
    
    /**
     * Draw soft key labels.
     */
    static void paintSoftKeys(Graphics g, int foreground, int barStyle, int background) {
        // Undo any translation and clip left by the caller so that the labels are drawn in screen
        // coordinates over the whole display.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        
        // Desenha a barra de soft-keys
        if ((background > -1) && (barStyle == 1)){
            // Style 1 fills a full-width strip at the bottom; a negative background skips the
            // fill.
            int barHeight = KeyState.getBarHeight();
            
            g.setColor(background);
            g.fillRect(0, Display.screenHeight - barHeight, Display.screenWidth, barHeight);
        }
        
        int labelIndex = -1;
        
        if ((labelIndex = KeyState.softKeySlots[0]) != -1) {
            String label = KeyState.labels[labelIndex];
            int x = KeyState.margin;
            int y = Display.screenHeight - KeyState.labelHeight - KeyState.margin;
            
            // Style 3 fills a box behind just the label, 2 px wider than the text.
            if ((barStyle == 3) && (background >= 0)) {
                int width = Font.stringWidth(label, 5);
                
                g.setColor(background);
                g.fillRect(x, y, width + 2, KeyState.labelHeight);
            }
            g.setColor(foreground);
            // Align 1 is neither centre nor right in drawAligned, so the label starts at x.
            TextLayout.drawAligned(g, label, 0, label.length(), x, y, 5, 1);
        }
        
        if ((labelIndex = KeyState.softKeySlots[1]) != -1) {
            String label = KeyState.labels[labelIndex];
            // The right label ends at x; with a 240 px screen, zero margin and a 30 px label, x is
            // 239 and the box covers 208 to 239.
            int x = Display.screenWidth - 1 - KeyState.margin;
            int y = Display.screenHeight - KeyState.labelHeight - KeyState.margin;
            
            if ((barStyle == 3) && (background >= 0)) {
                int width = Font.stringWidth(label, 5);
                
                g.setColor(background);
                g.fillRect(x - 1 - width, y, width + 2, KeyState.labelHeight);
            }
            g.setColor(foreground);
            TextLayout.drawAligned(g, label, 0, label.length(), x, y, 5, 3);
        }
    }
    
    /**
     * Get soft key bar height.
     */
    static int getBarHeight() {
        // For example, a 12 px label height and a 2 px margin give 16; it is 0 when soft keys are
        // hidden.
        return Display.showSoftKeys ? (KeyState.labelHeight + (KeyState.margin * 2)) : 0;
    }
    
    /**
     * Reset key states.
     */
    static void resetKeys() {
        KeyState.heldKeys = KeyState.newKeys = 0;
    }
    
    static boolean isSlot(int slotIndex, int labelIndex)
    {
        // Tells whether the given label currently occupies the slot.
        return (KeyState.softKeySlots[slotIndex] == labelIndex);
    }
}
