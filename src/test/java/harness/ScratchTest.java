package harness;

import static org.junit.Assert.*;
import org.junit.Test;

public class ScratchTest {
    @Test
    public void restartKeepsStore() throws Exception {
        Emu.start();
        System.out.println("SCRATCH startMillis " + Emu.startMillis());
        Object canvas = Emu.get("GameScreen", "instance");
        java.lang.reflect.Method ga = Emu.cls("javax.microedition.lcdui.Canvas").getMethod("getGameAction", int.class);
        for (int k = -8; k <= -1; k++) {
            try { System.out.println("SCRATCH gameAction(" + k + ") = " + ga.invoke(canvas, k)); } catch (Exception e) { System.out.println("SCRATCH " + k + " " + e.getCause()); }
        }
        for (int k = 48; k <= 57; k++) System.out.println("SCRATCH gameAction(" + k + ") = " + ga.invoke(canvas, k));
        ClassLoader l1 = Emu.loader();
        Object saved = Emu.call("GameScreen", "saveRecord", "zz", new byte[] {1, 2, 3}, 0, 3);
        System.out.println("SCRATCH saved " + saved + " stores " + java.util.Arrays.toString(Emu.recordStores()));
        Emu.set("Game", "level", 42);
        long t = System.currentTimeMillis();
        Emu.restart();
        System.out.println("SCRATCH restart ms " + (System.currentTimeMillis() - t) + " startMillis " + Emu.startMillis());
        assertNotSame(l1, Emu.loader());
        assertEquals(0, Emu.getInt("Game", "level"));
        byte[] back = (byte[]) Emu.call("GameScreen", "loadRecord", "zz");
        System.out.println("SCRATCH back " + java.util.Arrays.toString(back) + " layout " + Emu.getInt("GameScreen", "layoutMode"));
        int threads = 0;
        for (Thread th : Thread.getAllStackTraces().keySet()) System.out.println("SCRATCH thread " + th.getName() + " " + th.getClass().getName());
        Emu.tap(Emu.SOFT_LEFT);
        assertTrue(Emu.waitUntil(() -> (Emu.getInt("GameScreen", "activeMask") & 1) != 0, 5000));
        System.out.println("SCRATCH sound after left " + Emu.getBool("GameScreen", "soundEnabled"));
        Emu.clearRecordStores();
        System.out.println("SCRATCH stores after clear " + java.util.Arrays.toString(Emu.recordStores()));
        int f0 = Emu.getInt("Game", "frame"); long t0 = System.currentTimeMillis(); Emu.waitFrames(20);
        System.out.println("SCRATCH 20 frames ms " + (System.currentTimeMillis() - t0));
    }
}
