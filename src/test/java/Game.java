import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The tests' start-up: runs WDHMIDlet in MicroEmulator, in-process and headless, on the project's
 * 240x320 device with RMS in memory, and presses its keys as a player would. MicroEmulator's MIDlet
 * class loader loads the game (only it serves the game's resources), so the test reads the game's
 * fields by name.
 */
class Game {
    final MIDlet midlet;
    final Object canvas;

    private Game(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    private static Game current;

    /** Starts the MIDlet with a new record store in memory and waits until its canvas is current. */
    static Game start() {
        return start("memory");
    }

    /**
     * Starts the MIDlet on the record store kept in files (under the tests' user.home), so that a
     * second start finds what the first one saved.
     */
    static Game startOnSavedStore() {
        return start("file");
    }

    private static Game start(String rms) {
        if (current != null) {
            current.end();
        }
        Headless.main(new String[] {"--classpath", new File("device").toURI().toString(),
                "--device", "wdh/device.xml", "--rms", rms, "--logCallLocation", "false",
                "--appclasspath", System.getProperty("game.classes", "target/classes"), "WDHMIDlet"});
        for (int i = 0; i < 100; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("WDHMIDlet")) {
                Object canvas = Display.getDisplay(midlet).getCurrent();
                if (canvas != null) {
                    current = new Game(midlet, canvas);
                    return current;
                }
            }
            sleep(100);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts the game and answers the sound prompt, as a player does, up to the main menu. */
    static Game toMenu() {
        Game game = start();
        game.answerSoundPrompt();
        return game;
    }

    void answerSoundPrompt() {
        if (!await(100, () -> num("MainCanvas.gameState") == 2 && num("BattleScreen.currentMode") == 13)) {
            throw new AssertionError("no sound prompt");
        }
        frames(3);
        press("SOFT2");
        if (!await(50, () -> get("menu.challengeDialog") != null)) {
            throw new AssertionError("no main menu");
        }
        frames(3);
    }

    /** From the start-up demo to the menu carousel: "按0键继续", then 0 again. */
    void toMainMenu() {
        press("0");
        frames(2);
        press("0");
        if (!await(60, () -> num("menu.challengeDialog.phase") == 15
                && num("menu.challengeDialog.overState") >= 2)) {
            throw new AssertionError("main menu");
        }
    }

    /** Ends this game: its loop thread runs until the phone stops it, as the phone does here. */
    @SuppressWarnings("deprecation")
    void end() {
        ClassLoader loader = midlet.getClass().getClassLoader();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getClassLoader() == loader) {
                try {
                    t.stop();
                } catch (UnsupportedOperationException e) {
                    t.interrupt();
                }
            }
        }
    }

    /** Presses and releases a device button ("SOFT1", "SOFT2", "UP", "SELECT", "0".."9", ...). */
    void press(String button) {
        hold(button);
        release(button);
    }

    void hold(String button) {
        input().buttonPressed(button(button), '\0');
        frames(1);
    }

    void release(String button) {
        input().buttonReleased(button(button), '\0');
        frames(1);
    }

    /** Presses a sequence of buttons, a few frames apart. */
    void keys(String... buttons) {
        for (String b : buttons) {
            press(b);
            frames(2);
        }
    }

    /** Lets n frames of the game loop (about 100 ms each) go by. */
    void frames(int n) {
        sleep(100L * n);
    }

    /** Waits up to the given number of frames for a condition. */
    boolean await(int maxFrames, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            frames(1);
        }
        return condition.getAsBoolean();
    }

    /** Reads a field path from the canvas ("round.step", "stats"), or from a class ("MainCanvas.gameState"). */
    Object get(String path) {
        String[] parts = path.split("\\.");
        Object target = canvas;
        int i = 0;
        if (Character.isUpperCase(parts[0].charAt(0))) {
            target = type(parts[0]);
            i = 1;
        }
        for (; i < parts.length; i++) {
            target = read(target, parts[i]);
        }
        return target;
    }

    int num(String path) {
        return ((Number) get(path)).intValue();
    }

    /** Sets a field at the end of a path. */
    void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? canvas : get(path.substring(0, dot));
        Field f = field(owner, path.substring(dot + 1));
        try {
            f.set(owner instanceof Class ? null : owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method by name on the object at a path (or the canvas for ""). */
    Object call(String path, String name, Object... args) {
        Object target = path.isEmpty() ? canvas : get(path);
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** A class of the game, as its MIDlet class loader loaded it. */
    Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Object read(Object target, String name) {
        try {
            Field f = field(target, name);
            return f.get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String name) {
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton b = (J2SEButton) buttons.elementAt(i);
            if (b.getName().equals(name)) {
                return b;
            }
        }
        throw new AssertionError("no button " + name);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Deletes the record stores kept in files (MicroEmulator's config folder under the tests'
     * user.home, one folder per MIDlet suite), so that the next startOnSavedStore() begins on a new
     * store. Ends the running game first, so that it cannot write the store again.
     */
    static void clearSavedStore() {
        if (current != null) {
            current.end();
            current = null;
        }
        File[] suites = org.microemu.app.Config.getConfigPath().listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].getName().startsWith("suite-") ? suites[i].listFiles() : null;
            for (int j = 0; stores != null && j < stores.length; j++) {
                if (stores[j].getName().endsWith(".rs") && !stores[j].delete()) {
                    throw new AssertionError("cannot delete " + stores[j]);
                }
            }
        }
    }
}
