package harness;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet Game in MicroEmulator's headless host, once per JVM, under the emulator's own
 * MIDlet class loader (so its resources load), with the in-memory record store. The program's
 * classes are reached only by name through that loader; the test code never names them.
 */
public final class Emu {
    /** Key codes sent to GameScreen.keyPressed/keyReleased. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
    /** Ceiling for start-up (loading bar, at least 5 s) and for restarts. */
    public static final long START_TIMEOUT_MS = 60000;

    private static Common common;
    private static ClassLoader loader;
    private static long startMillis;

    private Emu() {
    }

    /** Starts the emulator and the MIDlet on the first call; then waits until Game.ready. */
    public static synchronized void start() {
        if (common != null) {
            return;
        }
        try {
            // what org.microemu.app.Headless.main does, keeping the Common for restarts
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            common = (Common) f.get(new Headless());
            List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "Game", "--propertiesjad", "Game.jad"));
            common.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        launch();
    }

    /**
     * stop(), then starts Game again in a fresh MIDlet class loader (fresh statics) and waits for
     * Game.ready. The in-memory record store is kept, so what the game saved is there to load.
     */
    public static synchronized void restart() {
        stop();
        launch();
    }

    /** Ends the running MIDlet as the phone would (destroyApp(true)) and waits for its frame loop to stop. */
    static synchronized void stop() {
        try {
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        } catch (Throwable e) {
            e.printStackTrace(); // as the host does: it logs a failing destroyApp and goes on
        }
        waitUntil(() -> !gameThreadAlive(), START_TIMEOUT_MS);
    }

    /** Deletes every record store (takes effect for what the game opens next, e.g. after restart()). */
    public static void clearRecordStores() {
        common.getRecordStoreManager().deleteStores();
    }

    /** Names of the record stores that exist now. */
    public static String[] recordStores() {
        String[] names = common.getRecordStoreManager().listRecordStores();
        return names == null ? new String[0] : names;
    }

    /** Milliseconds from the last (re)start of the MIDlet until Game.ready. */
    public static long startMillis() {
        return startMillis;
    }

    static void launch() {
        long t0 = System.currentTimeMillis();
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("Game")) {
            throw new IllegalStateException("the emulator did not start Game: " + midlet);
        }
        loader = midlet.getClass().getClassLoader();
        if (!waitUntil(() -> getBool("Game", "ready"), START_TIMEOUT_MS)) {
            throw new IllegalStateException("Game.ready not set within " + START_TIMEOUT_MS + " ms");
        }
        startMillis = System.currentTimeMillis() - t0;
    }

    private static boolean gameThreadAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("Game") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The MIDlet class loader of the running Game. */
    public static ClassLoader loader() {
        return loader;
    }

    /** A program class, as the running MIDlet sees it. */
    public static Class<?> cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String cls, String name) {
        try {
            Field f = cls(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Value of a static field (boxed; arrays are the live arrays). */
    public static Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    public static long getLong(String cls, String name) {
        return ((Number) get(cls, name)).longValue();
    }

    public static boolean getBool(String cls, String name) {
        return (Boolean) get(cls, name);
    }

    /** Sets a static field (not final ones); the value is boxed, e.g. Integer for an int field. */
    public static void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method, any access, chosen by name and argument count; returns its result. */
    public static Object call(String cls, String name, Object... args) {
        for (Method m : cls(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalStateException("no method " + cls + "." + name + "/" + args.length);
    }

    private static void canvasKey(String method, int keyCode) {
        try {
            Object canvas = get("GameScreen", "instance");
            Method m = cls("GameScreen").getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            m.invoke(canvas, keyCode);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GameScreen.instance.keyPressed(keyCode), on the calling thread (as the host's event thread would). */
    public static void keyPressed(int keyCode) {
        canvasKey("keyPressed", keyCode);
    }

    public static void keyReleased(int keyCode) {
        canvasKey("keyReleased", keyCode);
    }

    /** Presses the key, holds it for 2 frames, releases it and waits 1 more frame. */
    public static void tap(int keyCode) {
        keyPressed(keyCode);
        waitFrames(2);
        keyReleased(keyCode);
        waitFrames(1);
    }

    /** Waits until Game.frame has advanced by n (n frames of about 50 ms). */
    public static void waitFrames(int n) {
        final int target = getInt("Game", "frame") + n;
        waitUntil(() -> getInt("Game", "frame") >= target, 1000L + n * 500L);
    }

    /** Polls the condition every 5 ms; true once it holds, false after timeoutMs. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
