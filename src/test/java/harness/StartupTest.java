/*
 * Starts the emulated game once and checks its first screens by reading its fields through Emu
 * while pressing keys.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job: start-up shows the sound question; the right soft key answers "off" and the main menu opens. */
public class StartupTest {
    @BeforeClass
    public static void startGame() {
        Emu.start();
    }

    @Test
    public void soundQuestionThenMainMenuWithSoundOff() {
        // The fields read must belong to the MIDlet the emulator runs, loaded by a class loader
        // other than the test's.
        assertSame("the Game read is the running MIDlet", MIDletBridge.getCurrentMIDlet(), Emu.get("Game", "instance"));
        assertNotSame(StartupTest.class.getClassLoader(), Emu.loader());
        // layoutMode 5 is taken as the sound question, and bit 0 of activeMask as the main menu,
        // which must still be closed.
        assertTrue("sound question", Emu.waitUntil(() -> Emu.getInt("GameScreen", "layoutMode") == 5, 10000));
        assertEquals("no menu yet", 0, Emu.getInt("GameScreen", "activeMask") & 1);

        Emu.tap(Emu.SOFT_RIGHT);

        assertTrue("main menu open", Emu.waitUntil(() -> (Emu.getInt("GameScreen", "activeMask") & 1) != 0, 5000));
        assertEquals("main menu id", 0, Emu.getInt("GameScreen", "phase"));
        assertFalse("sound off", Emu.getBool("GameScreen", "soundEnabled"));
    }
}
