/*
 * Runs the program's MIDlet inside MicroEmulator's headless mode and drives it from tests. start
 * launches it once and caches the GameCanvasScreen it shows. press, hold and choose send key codes
 * into that cached canvas, and waitFor polls a condition while reporting any exception that ended
 * a program thread. field and setField reach private state by reflection, and pageMode, rowId and
 * the waits read that state. restart ends the MIDlet, resets the static fields of four program
 * classes from freshly loaded copies, starts a new MIDlet and replaces the cached canvas.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (once per test JVM) and presses its
 * keys with the emulator's key codes.
 */
public final class Emulator {

    /**
     * Navigation, select, soft and clear keys have negative codes, so they never clash with the
     * character codes, such as '0' or 'b', that the tests pass to press.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8;

    /** Exceptions that ended a thread of the program. */
    public static final Vector<Throwable> failures = new Vector<Throwable>();

    /**
     * Set by start and replaced by restart; press, hold, pageMode and rowId dereference it, so
     * start must run before any of them.
     */
    private static GameCanvasScreen canvas;

    private Emulator() {
    }

    /**
     * Synchronized, so that two callers cannot both see a null canvas and launch the emulator
     * twice; later calls just return the cached canvas.
     */
    public static synchronized GameCanvasScreen start() throws Exception {
        if (canvas == null) {
            // Every uncaught exception of any thread lands in failures, where waitFor finds it and
            // ends a wait early instead of running into the timeout.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
            // A 240 by 320 device, an in-memory record store, GameMIDlet loaded by the system
            // class loader (the same classes the tests cast to and read), and SmsStandIn
            // registered as an implementation.
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                    "--appclassloader", "system", "--impl", "SmsStandIn", "GameMIDlet"});
            // Start-up runs on the emulator's own threads, so the canvas appears later; up to 20 s
            // is allowed for it.
            waitFor("the canvas", 20000, () -> currentCanvas() != null);
            canvas = currentCanvas();
        }
        return canvas;
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Returns null while no MIDlet runs or while its display shows anything other than a
     * GameCanvasScreen.
     */
    private static GameCanvasScreen currentCanvas() {
        MIDlet midlet = midlet();
        if (midlet == null || !(Display.getDisplay(midlet).getCurrent() instanceof GameCanvasScreen)) {
            return null;
        }
        return (GameCanvasScreen) Display.getDisplay(midlet).getCurrent();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The condition is checked first, so a condition that holds returns even when failures is not
     * empty; otherwise a failure is tested before the deadline, every 20 ms.
     */
    public static void waitFor(String what, long timeoutMillis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            // failures is never cleared here, so an exception left over from an earlier test also
            // ends this wait, with the first one recorded as the cause.
            if (!failures.isEmpty()) {
                throw new AssertionError("the program failed while waiting for " + what, failures.get(0));
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key and waits for the tick that reads it, so presses never merge. */
    public static void press(int keyCode) throws Exception {
        // Press and release happen at once; the wait below counts on the canvas latching the press
        // until a tick has read it and keysLatched is back to 0.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // keysLatched is read while holding the canvas monitor, the same lock the tests take while
        // they change game state.
        waitFor("the key to be read", 5000, () -> {
            synchronized (canvas) {
                return (Integer) field(canvas, "keysLatched") == 0;
            }
        });
        // A further 100 ms passes after the tick that read the key, before the caller continues.
        Thread.sleep(100);
    }

    /**
     * Unlike press, the key stays down for the whole period, so each tick in it sees the key, and
     * nothing waits for it to be read.
     */
    public static void hold(int keyCode, long millis) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
    }

    /**
     * Ends the MIDlet as the device does and starts a new one in this JVM, as after a restart of
     * the phone: the record store stays, the static fields start again from their initial values.
     */
    public static GameCanvasScreen restart() throws Exception {
        // Kept so that the wait below can tell the new MIDlet from this one.
        MIDlet old = midlet();
        // destroyApp is called only while the cached canvas is still on the old MIDlet's display;
        // after Exit the MIDlet has already ended and is left alone.
        if (canvas != null && old != null && Display.getDisplay(old).getCurrent() == canvas) {
            MIDletBridge.getMIDletAccess(old).destroyApp(true);
        }
        Thread.sleep(200);
        // The directory or jar holding the compiled program, from which a second loader reads
        // fresh copies of its classes.
        URL classes = GameMIDlet.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {classes}, Emulator.class.getClassLoader()) {
            // Names with a package, such as the MIDP API, go to the parent, so the types stay
            // shared; names without one are defined here, so the program's classes come fresh and
            // run their own static initialisers.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.indexOf('.') != -1) {
                    return super.loadClass(name, resolve);
                }
                Class<?> type = findLoadedClass(name);
                return type != null ? type : findClass(name);
            }
        }) {
            // For each non-final static field of these four classes, the value the fresh class
            // holds after initialisation is copied into the running class; static fields that are
            // final keep their values.
            for (String name : new String[] {"GameBaseCanvas", "GameCanvasScreen", "GameScreen", "Menu"}) {
                Class<?> current = Class.forName(name);
                // Passing true initialises the class, running its static initialiser before the
                // values are read.
                Class<?> initial = Class.forName(name, true, fresh);
                for (Field field : current.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        Field initialField = initial.getDeclaredField(field.getName());
                        field.setAccessible(true);
                        initialField.setAccessible(true);
                        field.set(null, initialField.get(null));
                    }
                }
            }
        }
        // Cleared before the new start, so that a failed wait leaves no canvas of the ended MIDlet
        // cached.
        canvas = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Both must hold: a MIDlet object other than the old one, and its canvas on screen.
        waitFor("the new MIDlet", 20000, () -> midlet() != old && currentCanvas() != null);
        canvas = currentCanvas();
        return canvas;
    }

    /** Reads a private field of the program. */
    public static Object field(Object owner, String name) throws Exception {
        // A Class as owner means a static field, read with a null instance; any other owner means
        // an instance field.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // Climbs the superclasses, so fields declared in a superclass of the canvas are
                // found too; NoSuchFieldException escapes only once no class is left.
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Searches the owner's class and then each superclass in turn, and rethrows the exception from
     * the class that has no superclass.
     */
    public static void setField(Object owner, String name, Object value) throws Exception {
        Field field = null;
        for (Class<?> type = owner.getClass(); field == null; type = type.getSuperclass()) {
            try {
                field = type.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The mode of the menu page on screen, or -1 when no page is active. */
    public static int pageMode() throws Exception {
        // pageActive and page are read under one hold of the lock, so both come from the same
        // moment between ticks.
        synchronized (canvas) {
            if (!(Boolean) field(canvas, "pageActive")) {
                return -1;
            }
            return ((Menu) field(canvas, "page")).getMode();
        }
    }

    /** The item id of the menu row under the cursor. */
    public static int rowId() throws Exception {
        Menu page = (Menu) field(canvas, "page");
        // Each row takes four shorts, with the id at offset 1: the row at cursor 2 has its id at
        // items[9].
        return ((short[]) field(page, "items"))[(Integer) field(page, "cursorIndex") * 4 + 1];
    }

    /** Moves the cursor up to the row of the item id and selects it. */
    public static void choose(int id) throws Exception {
        // At most eight UP presses; if no row has the id, SELECT presses the row the cursor
        // reached.
        for (int i = 0; i < 8 && rowId() != id; i++) {
            press(UP);
        }
        press(SELECT);
    }

    public static void waitForPage(int mode) throws Exception {
        waitFor("page " + mode, 5000, () -> pageMode() == mode);
    }

    public static void waitForState(int state, long timeoutMillis) throws Exception {
        // A state counts as reached only once no menu page is active as well.
        waitFor("state " + state, timeoutMillis, () -> GameCanvasScreen.state == state && pageMode() == -1);
    }

    /** From start-up to the main menu, answering the first-run question with the given row. */
    public static GameCanvasScreen startToMainMenu(boolean music) throws Exception {
        start();
        // Page mode 6 is the first-run question, allowed up to 40 s; UP moves to the row that
        // OptionsTest shows turns the tone player on, and SELECT answers and leads to page 0.
        waitFor("the first-run question", 40000, () -> pageMode() == 6);
        if (music) {
            press(UP);
        }
        press(SELECT);
        waitForPage(0);
        return canvas;
    }
}
