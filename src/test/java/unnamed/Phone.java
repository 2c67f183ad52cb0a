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
    /**
     * Negative codes are the device's soft and arrow keys; the others are the characters '*', '#'
     * and '0'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35, ZERO = 48;

    /**
     * The game's classes come from this loader, so its static fields are those the running game
     * uses.
     */
    static ClassLoader loader;
    static MIDlet midlet;
    static Object game;

    private Phone() {
    }

    /**
     * Starts the MIDlet and waits until the loader has loaded every image and asks about sound. The
     * test classes go on the MIDlet's class path too, for the test resources.
     */
    static void start() throws Exception {
        final String[] args = {"--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", System.getProperty("game.jad"),
                "--appclasspath", System.getProperty("game.jar") + java.io.File.pathSeparator + System.getProperty("test.classes"), "Container.GameMIDlet"};
        // Headless.main runs on a daemon thread, so the test goes on and the JVM can exit while
        // the emulator still runs.
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        host.setDaemon(true);
        host.start();
        // Waits for the game's own MIDlet class, since the current MIDlet can be null or a
        // different one at first.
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
                Object[] images = (Object[]) get("GameScreen2", "images");
                // images stays null until the loader creates it, and a loadIndex past its length
                // means every image is in.
                return top() == 16 && images != null && integer("GameScreen", "loadIndex") > images.length;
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

    /**
     * Reads static fields only.
     */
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

    /**
     * getDeclaredField sees only one class, so the search climbs the superclasses and throws once
     * none is left.
     */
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

    /**
     * Matches by name and argument count only, among the class's own methods, and takes the first
     * match. Passing a Class calls a static method.
     */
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

    /** The selected item of one of GameScreen's menus, "mainMenu" or "modeMenu". */
    static int selected(String menu) throws Exception {
        return ((Integer) field(get("GameScreen", menu), "selected")).intValue();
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
        // Waits up to 20 s. The timeout message includes the top screen, frame, keys and pause
        // state.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " top=" + top() + " frame=" + get("GameScreen2", "frameCount") + " keys=" + field(game, "keyState") + " paused=" + field(game, "paused"));
            }
            Thread.sleep(5);
        }
    }

    /**
     * Presses and releases a key between two frames, and waits until a frame has taken it or the
     * game has stopped.
     */
    static void press(int keyCode) throws Exception {
        final int before = integer("GameScreen2", "frameCount");
        // A frame clears the keys after handling them, so the key goes in between two frames: at
        // least 25 ms after one started (62 ms before nextFrameTime) and 10 ms before the next.
        waitFor("a quiet moment between frames", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                long next = ((Long) get("GameScreen2", "nextFrameTime")).longValue();
                long now = System.currentTimeMillis();
                // Requiring a frame after this call means the window found belongs to a new frame.
                return integer("GameScreen2", "frameCount") != before && now >= next - 37 && now < next - 10;
            }
        });
        final int pressed = integer("GameScreen2", "frameCount");
        call(game, "keyPressed", Integer.valueOf(keyCode));
        waitFor("a frame to take key " + keyCode, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The frame already running when the key went in may have missed it, so the wait
                // is for the next one to finish. After the exit no frames come, so stopped ends
                // the wait.
                return integer("GameScreen2", "frameCount") > pressed + 1
                        || ((Boolean) field(game, "stopped")).booleanValue();
            }
        });
        // The key is released only after a frame has taken it, so no press is lost.
        call(game, "keyReleased", Integer.valueOf(keyCode));
    }

    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static void pressTimes(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Moves the board's cursor with the arrow keys. */
    static void moveCursorTo(int x, int y) throws Exception {
        // Moves by relative steps, x first and then y, with no wrapping.
        int dx = x - integer("GameScreen", "cursorX");
        int dy = y - integer("GameScreen", "cursorY");
        pressTimes(dx < 0 ? LEFT : RIGHT, Math.abs(dx));
        pressTimes(dy < 0 ? UP : DOWN, Math.abs(dy));
    }

    /**
     * Solves the level on the board with its last mark: a target cell of 1 can be the last one
     * placed, so the board is set to the target without it, its neighbours stepped back, and the
     * cursor goes there and places it.
     */
    static void solveWithLastMark() throws Exception {
        // The board is 7 by 7, indexed [x][y], and the target needs at least one cell of 1. The
        // last 1 in scan order is used.
        byte[][] target = board("puzzle");
        byte[][] before = new byte[7][7];
        int lastX = -1, lastY = -1;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                before[x][y] = target[x][y];
                if (target[x][y] == 1) {
                    lastX = x;
                    lastY = y;
                }
            }
        }
        before[lastX][lastY] = 0;
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : steps) {
            int x = lastX + d[0], y = lastY + d[1];
            // Empty neighbours are not stepped.
            if (x >= 0 && x < 7 && y >= 0 && y < 7 && before[x][y] != 0) {
                // Placing a mark steps each marked neighbour 1, 2, 3, 4 and back to 1, so this
                // steps it back. A target 2 is set to 1, and a target 1 is set to 4.
                before[x][y] = (byte) (before[x][y] == 1 ? 4 : before[x][y] - 1);
            }
        }
        set("GameScreen", "board", before);
        moveCursorTo(lastX, lastY);
        press(FIRE);
    }

    static int cells(byte[][] board) {
        int n = 0;
        for (byte[] column : board) {
            for (byte cell : column) {
                n += cell != 0 ? 1 : 0;
            }
        }
        return n;
    }

    /** Stores the highest level reached, as the game keeps it in settings[2]. */
    static void reachLevel(int level) throws Exception {
        // The save puts it in the record store, where the level select reads it.
        settings()[2] = (byte) level;
        call(get("GameScreen2", "dataCache"), "save");
    }

    /** From the main menu: Play, Levels, the level the select opens at, and past its splash. */
    static void playLevels() throws Exception {
        // Play and then the first mode, Levels.
        press(FIRE, FIRE);
        waitForTop(15);
        press(FIRE);
        waitForTop(9);
        press(FIRE);
        waitForTop(4);
    }

    /** From the main menu: Play, Time attack, and past the splash. */
    static void playTimeAttack() throws Exception {
        // Down selects the second mode, Time attack.
        press(FIRE, DOWN, FIRE);
        waitForTop(9);
        press(FIRE);
        waitForTop(4);
    }

    /** Shortens the clock of a timed level and waits until it has run out. */
    static void runOutOfTime() throws Exception {
        set("GameScreen", "seconds", Integer.valueOf(0));
        waitFor("the time to run out", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The game's next clock tick sees 0 seconds and sets gameState to 6.
                return integer("GameScreen", "gameState") == 6;
            }
        });
    }
}
