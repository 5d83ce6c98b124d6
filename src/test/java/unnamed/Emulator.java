package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet in MicroEmulator's headless device inside the test JVM, presses its keys as the
 * device does, and reads the game's static state through the MIDlet's own class loader.
 */
final class Emulator {
    /**
     * Key codes the device sends: negative codes for arrows, fire and soft keys; digits and STAR
     * as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = '*';

    private final Common common;
    private ClassLoader loader;

    private Emulator() throws Exception {
        // The anonymous EmulatorContext inside Headless has no public constructor, so reflection
        // builds it.
        Constructor<?> context = Class.forName("org.microemu.app.Headless$1").getDeclaredConstructor(Headless.class);
        context.setAccessible(true);
        common = new Common((EmulatorContext) context.newInstance(new Headless()));
        List<String> params = new ArrayList<String>();
        // Record stores stay in memory, so each Emulator starts with an empty save.
        params.add("--rms");
        params.add("memory");
        params.add("-cp");
        // Loads the game from target/classes, so the main classes must be built first.
        params.add("target/classes");
        params.add("fensaro.FamilyGuy");
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    static Emulator start() throws Exception {
        Emulator emulator = new Emulator();
        emulator.launch();
        return emulator;
    }

    /** Starts the MIDlet and waits for the main menu, skipping the splash pages with keys. */
    static Emulator toMenu() throws Exception {
        Emulator emulator = start();
        emulator.skipSplash();
        return emulator;
    }

    /** One key a page, each waiting for its page to leave, so no key reaches the menu. */
    void skipSplash() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Any state below 133 counts as a splash page.
        while (state() < 133) {
            int page = state();
            press(FIRE);
            // A page that does not leave within 15 s gets another FIRE. waitState then fails after
            // its own limit.
            while (state() == page && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
        waitState(133);
    }

    /** Starts the MIDlet (again) on this emulator's record stores, with fresh game classes. */
    void launch() {
        common.initMIDlet(true);
        // Game classes must come through this loader. The test's own copies would hold different
        // statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** The current MIDlet's display, null once the program has ended. */
    DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            display().keyPressed(keyCode);
            // The key is held for two frames so the game loop sees it. Release is skipped once the
            // program has ended.
            frames(2);
            if (display() != null) {
                display().keyReleased(keyCode);
            }
            frames(2);
        }
    }

    /** Waits for n frames of the game loop, or for the program to end. */
    void frames(int n) throws Exception {
        int target = (Integer) get("GameCanvas", "frameCount") + n;
        long end = System.currentTimeMillis() + 10000;
        // Returns early once gameCanvas is null, because frameCount then stops.
        while ((Integer) get("GameCanvas", "frameCount") < target && get("fensaro.FamilyGuy", "gameCanvas") != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop stopped");
            }
            Thread.sleep(2);
        }
    }

    int state() throws Exception {
        return (Integer) get("TextRenderer", "currentValue");
    }

    void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state);
            }
            Thread.sleep(5);
        }
        // Three more frames let the new state draw before the test reads it.
        frames(3);
    }

    Class<?> type(String name) throws Exception {
        // Names without a dot are taken from package unnamed.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
    }

    Object get(String className, String field) throws Exception {
        return get(type(className), null, field);
    }

    void set(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    static Object get(Object owner, String field) throws Exception {
        return get(owner.getClass(), owner, field);
    }

    static void set(Object owner, String field, Object value) throws Exception {
        field(owner.getClass(), field).set(owner, value);
    }

    private static Object get(Class<?> type, Object owner, String field) throws Exception {
        return field(type, field).get(owner);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Walks up superclasses so inherited fields, such as Sprite's depth and visible, resolve.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The battle screen once it has finished loading. */
    Object battle() throws Exception {
        waitState(22);
        long end = System.currentTimeMillis() + 15000;
        Object battle;
        // Loaded means the battle exists, loadProgress has reached 200 and screenState is 1.
        while ((battle = get("GameState", "battle")) == null || (Integer) get(battle, "loadProgress") < 200
                || (Byte) get(battle, "screenState") != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the battle did not load");
            }
            Thread.sleep(5);
        }
        frames(3);
        return battle;
    }

    /** Ends this MIDlet's game loop and waits until the MIDlet is destroyed. */
    void stop() throws Exception {
        Object canvas = get("fensaro.FamilyGuy", "gameCanvas");
        // Clearing running ends the loop. The wait then lasts up to 2 s for gameCanvas to clear,
        // plus 100 ms.
        if (canvas != null) {
            set(canvas, "running", false);
        }
        for (int k = 0; k < 200 && get("fensaro.FamilyGuy", "gameCanvas") != null; k++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }
}
