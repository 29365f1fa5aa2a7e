package jukebox;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: boots MicroEmulator in this JVM without a window, loads the built suite (JAR + JAD,
 * system property suite.jad) through its MIDlet class loader as a phone would, sends key codes and
 * reads the suite's static fields and the screen. One Phone per JVM (the tests fork one per class).
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** URLs the suite asked the platform to open. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private MIDlet midlet;

    public static Phone start() throws Exception {
        final Phone phone = new Phone();
        final EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return phone.display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                phone.requests.add(url);
                return false;
            }
        };
        final Common emulator = new Common(context);
        final List<String> args = new ArrayList<String>();
        Collections.addAll(args, "--rms", "memory", "--resizableDevice", "240", "320", System.getProperty("suite.jad", "target/jukebox.jad"));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        if (!"jukebox.CMIDlet".equals(phone.midlet.getClass().getName())) {
            throw new IllegalStateException("suite did not start: " + phone.midlet);
        }
        return phone;
    }

    /** The suite's class of this name, as its MIDlet class loader loaded it. */
    public Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public Object get(String className, String field) throws Exception {
        final Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public int getInt(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    public void set(String className, String field, Object value) throws Exception {
        final Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of the suite. */
    public Object call(String className, String method) throws Exception {
        final Method m = type(className).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** Calls a method of the suite by name and argument count: static when target is a Class. */
    public static Object invoke(Object target, String method, Object... args) throws Exception {
        final Class<?> c = (target instanceof Class) ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke((target instanceof Class) ? null : target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A new object of a suite class, through its constructor that takes this many arguments. */
    public Object make(String className, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> k : type(className).getDeclaredConstructors()) {
            if (k.getParameterCount() == args.length) {
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    /** An instance field of a suite object. */
    public static Object field(Object target, String name) throws Exception {
        final Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        final Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The Displayable the suite shows now. */
    public Object current() {
        return access().getCurrent();
    }

    /** Shows another Displayable, as when the phone puts something in front of the suite. */
    public void show(Object displayable) {
        access().setCurrent((javax.microedition.lcdui.Displayable) displayable);
    }

    /** Holds the key for a few frames, then lets it go. */
    public void press(int keyCode) throws InterruptedException {
        hold(keyCode, 250);
    }

    /** Puts a finger on the key, or takes it off. */
    public void key(int keyCode, boolean down) {
        if (down) {
            access().keyPressed(keyCode);
        } else {
            access().keyReleased(keyCode);
        }
    }

    public void hold(int keyCode, long millis) throws InterruptedException {
        key(keyCode, true);
        Thread.sleep(millis);
        if (!ended()) {
            key(keyCode, false);
        }
        Thread.sleep(200);
    }

    /** Waits until the condition holds; fails after the timeout. */
    public void await(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the static int field has the value. */
    public void awaitInt(final String className, final String field, final int value, long timeoutMillis) throws Exception {
        await(className + "." + field + " == " + value, timeoutMillis, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt(className, field) == value;
            }
        });
    }

    /** True once the suite's MIDlet has ended (the emulator went back to its launcher). */
    public boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The platform pauses the MIDlet (pauseApp), as when the phone takes the screen away. */
    public void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /** The platform starts the MIDlet again (startApp). */
    public void startApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** Turns the device's display to the size given (width > height is landscape). */
    public void rotate(int width, int height) {
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        access().sizeChanged();
    }

    /** Ends the suite if it still runs, so the next test's suite has the machine to itself. */
    public void stop() throws Exception {
        if (!ended()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** A copy of what the display shows now. */
    public BufferedImage screen() {
        final BufferedImage shown = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
        final BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown, 0, 0, null);
        return copy;
    }

    /** Number of distinct colours in a region of the screen: more than one means something is drawn there. */
    public static int colours(BufferedImage image, int x, int y, int w, int h) {
        final java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                seen.add(image.getRGB(i, j));
            }
        }
        return seen.size();
    }
}
