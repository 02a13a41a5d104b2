import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts MID in MicroEmulator (240x320, headless) as its launcher does, presses keys through the
 * display and reads the game's state by reflection, since the game's classes live in the
 * emulator's MIDlet class loader.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** URLs the game handed to platformRequest; MicroEmulator only logs them. */
    public static final List<String> requests = new ArrayList<String>();

    static {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                String marker = "handle the following URL: ";
                String message = String.valueOf(event.getMessage());
                if (message.indexOf(marker) >= 0) {
                    synchronized (requests) {
                        requests.add(message.substring(message.indexOf(marker) + marker.length()).trim());
                    }
                }
            }
        });
    }

    /** Starts the game with the given JAD properties ("Name: value" lines) and a file RMS under home. */
    public static void start(File home, String... properties) throws Exception {
        System.setProperty("user.home", home.getAbsolutePath());
        File jad = new File(home, "game.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game, , MID\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n");
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file", "MID", "--propertiesjad", jad.getAbsolutePath()});
    }

    /** First run: English, sound off, then the main menu; returns the menu scene. */
    public static Object startAtMainMenu(File home, String... properties) throws Exception {
        return answerFirstRun(home, 0, SOFT_RIGHT, properties);
    }

    /** First run: French, sound off, then the main menu; returns the menu scene. */
    public static Object startInFrench(File home, String... properties) throws Exception {
        return answerFirstRun(home, 1, SOFT_RIGHT, properties);
    }

    /** First run: English, sound on, then the main menu with its music; returns the menu scene. */
    public static Object startWithMusic(File home) throws Exception {
        return answerFirstRun(home, 0, SOFT_LEFT);
    }

    private static Object answerFirstRun(File home, int language, int soundAnswer, String... properties) throws Exception {
        start(home, properties);
        waitForTitle();
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(soundAnswer);
        waitForMenuState(0);
        return scene();
    }

    /** From the main menu: level 7 is the play screen's second row, levels 2 to 6 the locked list. */
    public static Object startLevel(int level) throws Exception {
        press(FIRE);
        if (level == 7) {
            press(DOWN);
        } else {
            press(FIRE);
            for (int row = 2; row < level; row++) {
                press(DOWN);
            }
        }
        press(FIRE);
        waitUntil(20000, "level " + level, new Check() {
            public boolean ok() throws Exception {
                Object scene = scene();
                return scene.getClass().getName().equals("PiranhaGame") && ((Long) get("GameMain", "ticks")) > 0
                        && get(scene, "labels") != null && intOf(scene, "stateTimer") == 120;
            }
        });
        Thread.sleep(200);
        return scene();
    }

    /**
     * From the main menu into the level, past its intro and score page (level 7 has none) and its
     * start countdown; returns the running PiranhaGame.
     */
    public static Object playLevel(int level) throws Exception {
        final Object game = startLevel(level);
        if (intOf(game, "phase") != 0) {
            throw new AssertionError("the level opens on its intro");
        }
        press(FIRE);
        if (level != 7) {
            if (intOf(game, "phase") != 1) {
                throw new AssertionError("the score page follows the intro");
            }
            press(FIRE);
        }
        waitUntil(10000, "the countdown", new Check() {
            public boolean ok() throws Exception {
                return intOf(game, "subState") != -1;
            }
        });
        return game;
    }

    /** Waits until the level has ended on one of the result screens (difficulty 20 and up). */
    public static int waitForResult(long millis) throws Exception {
        waitUntil(millis, "the result screen", new Check() {
            public boolean ok() throws Exception {
                return intOf("GameMain", "difficulty") >= 20;
            }
        });
        return intOf("GameMain", "difficulty");
    }

    /**
     * Types each character as its own key press, and waits until the game has taken it: the
     * display has delivered the press (the display's queue reaches a marker put after it), a frame
     * has ended (the canvas clears lastKey) and the text input has changed. A press that the frame
     * read before it came, on a busy machine, is sent again.
     */
    public static void typeKeys(String text) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        final Object canvas = get("GameMain", "canvas");
        Object scene = scene();
        for (int i = 0; i < text.length(); i++) {
            final char key = text.charAt(i);
            String before = input(scene);
            long end = System.currentTimeMillis() + 5000;
            while (before.equals(input(scene))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the game to take " + key);
                }
                display.keyPressed(key);
                awaitDelivery(display);
                waitUntil(5000, "the game to take " + key, new Check() {
                    public boolean ok() throws Exception {
                        return intOf(canvas, "lastKey") != key;
                    }
                });
                display.keyReleased(key);
            }
            Thread.sleep(60);
        }
    }

    private static String input(Object scene) throws Exception {
        return intOf(scene, "cursorPos") + new String((byte[]) get(scene, "textBuffer"));
    }

    /** True once the MIDlet has ended and MicroEmulator shows its own launcher again. */
    public static boolean ended() {
        return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MID");
    }

    /** Waits until the first-run language screen or the main menu of the title is up. */
    public static void waitForTitle() throws Exception {
        waitUntil(30000, "the title menu", new Check() {
            public boolean ok() throws Exception {
                Object state = get("GameMain", "state");
                // the loop's clock runs only once the scene has loaded and started
                return state != null && state.getClass().getName().equals("MenuCanvas")
                        && ((Long) get("GameMain", "ticks")) > 0;
            }
        });
        Thread.sleep(300);
    }

    /**
     * Holds the key for a few frames, so the game's key polling sees it once. On a busy machine the
     * press and the release each last until the game loop has run two frames after the display
     * delivered them, or a second more where no frame runs (a paused or ended game).
     */
    public static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(120);
        awaitFrames(display);
        display.keyReleased(key);
        Thread.sleep(150);
        awaitFrames(display);
    }

    /** Waits until the display has handed on every key event put before this call. */
    private static void awaitDelivery(DisplayAccess display) throws Exception {
        final CountDownLatch delivered = new CountDownLatch(1);
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                delivered.countDown();
            }
        });
        delivered.await(5, TimeUnit.SECONDS);
    }

    private static void awaitFrames(DisplayAccess display) throws Exception {
        if (ended()) {
            return;
        }
        awaitDelivery(display);
        long end = System.currentTimeMillis() + 1000;
        long start = (Long) get("GameMain", "ticks");
        while ((Long) get("GameMain", "ticks") < start + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    public static void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(100);
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of the named class, or a field of the given object. */
    public static Object get(Object owner, String name) throws Exception {
        if (owner instanceof String) {
            return field(type((String) owner), name).get(null);
        }
        return field(owner.getClass(), name).get(owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        if (owner instanceof String) {
            field(type((String) owner), name).set(null, value);
        } else {
            field(owner.getClass(), name).set(owner, value);
        }
    }

    public static Object call(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
                    m.setAccessible(true);
                    return m.invoke(owner);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The running scene, MenuCanvas or PiranhaGame. */
    public static Object scene() throws Exception {
        return get("GameMain", "state");
    }

    public static int intOf(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    public static String text(Object owner, String name, int index) throws Exception {
        return ((StringBuffer[]) get(owner, name))[index].toString();
    }

    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /** Waits until a title menu other than the given scene has loaded and started. */
    public static void waitForNewTitle(final Object old) throws Exception {
        waitUntil(30000, "the title menu", new Check() {
            public boolean ok() throws Exception {
                Object scene = scene();
                // startLevel fills the option values first
                return scene != old && scene.getClass().getName().equals("MenuCanvas")
                        && ((Object[]) get(scene, "optionValues"))[0] != null;
            }
        });
        Thread.sleep(300);
    }

    /** Waits for the title menu (MenuCanvas) to reach the given state. */
    public static void waitForMenuState(final int state) throws Exception {
        waitUntil(60000, "menu state " + state, new Check() {
            public boolean ok() throws Exception {
                Object scene = scene();
                return scene.getClass().getName().equals("MenuCanvas") && intOf(scene, "state") == state;
            }
        });
    }

    /**
     * Waits until the int field holds the value and the loop has run a few frames on, since a key
     * that starts or stops music can hold the loop while the host opens or closes its player.
     */
    public static void waitForInt(final Object owner, final String name, final int value) throws Exception {
        final long clock = (Long) get("GameMain", "ticks");
        waitUntil(30000, name + " " + value, new Check() {
            public boolean ok() throws Exception {
                return intOf(owner, name) == value && (Long) get("GameMain", "ticks") > clock + 3;
            }
        });
    }

    /** Waits until the MIDlet has ended. */
    public static void waitForEnd() throws Exception {
        waitUntil(10000, "the exit", new Check() {
            public boolean ok() {
                return ended();
            }
        });
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitUntil(long millis, String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
