package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packed MIDlet suite in headless MicroEmulator, once per test JVM, and reaches the game
 * through the class loader MicroEmulator loaded it with.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35, ZERO = 48;

    static ClassLoader loader;
    static MIDlet midlet;
    static Object game;

    private Phone() {
    }

    /** Starts the MIDlet and waits until the loader has loaded every image and asks about sound. */
    static void start() throws Exception {
        final String[] args = {"--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", System.getProperty("game.jad"),
                "--appclasspath", System.getProperty("game.jar"), "Container.GameMIDlet"};
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet", new Callable<Boolean>() {
            public Boolean call() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && m.getClass().getName().equals("Container.GameMIDlet");
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        game = field(midlet, "game");
        waitFor("the loader's sound question", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return top() == 16 && ((Integer) get("GameScreen2", "selectedIndex")) > 1000;
            }
        });
    }

    /** Starts the MIDlet, answers yes to the sound question and waits for the main menu. */
    static void startToMenu() throws Exception {
        start();
        press(LEFT_SOFT);
        waitForTop(0);
    }

    static Class<?> type(String name) throws Exception {
        return loader.loadClass("unnamed." + name);
    }

    static Object get(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String type, String name, Object value) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object field(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int integer(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    static byte[] settings() throws Exception {
        return (byte[]) field(get("GameScreen2", "dataCache"), "settings");
    }

    static byte[][] board(String name) throws Exception {
        return (byte[][]) get("GameScreen", name);
    }

    /** The screen id of the window on top, or -1 when there is none. */
    static int top() throws Exception {
        Vector<?> windows = (Vector<?>) field(game, "windows");
        if (windows.isEmpty()) {
            return -1;
        }
        return ((Integer) field(windows.lastElement(), "screenId")).intValue();
    }

    static void waitForTop(final int screenId) throws Exception {
        waitFor("screen " + screenId + " on top", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return top() == screenId;
            }
        });
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Presses and releases a key between two frames, and waits until a frame has taken it.
     */
    static void press(int keyCode) throws Exception {
        final int before = integer("GameScreen2", "frameCount");
        // A frame clears the keys it has handled, so the key goes in well after one frame started.
        waitFor("a quiet moment between frames", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                long next = ((Long) get("GameScreen2", "nextFrameTime")).longValue();
                return integer("GameScreen2", "frameCount") != before && System.currentTimeMillis() < next - 25;
            }
        });
        final int pressed = integer("GameScreen2", "frameCount");
        call(game, "keyPressed", Integer.valueOf(keyCode));
        waitFor("a frame to take key " + keyCode, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return integer("GameScreen2", "frameCount") > pressed + 1;
            }
        });
        call(game, "keyReleased", Integer.valueOf(keyCode));
    }

    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }
}
