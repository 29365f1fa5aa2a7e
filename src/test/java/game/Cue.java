package game;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import jukebox.Phone;

/** Test helper: starts the cue-sports game from the front end's slot 3 and reads the engine. */
final class Cue {
    static final String GC = "game.GameCanvas2";
    static final String SM = "game.ScreenManager";
    static final String GS = "jukebox.GameSettings";

    /** Boots the suite, answers the sound question, plays slot 3's trial and waits for the game's main menu. */
    static Phone start() throws Exception {
        Phone phone = Phone.start();
        phone.awaitInt(GS, "screenState", 2, 15000);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitInt(GS, "screenState", 4, 15000);
        int[] keys = {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE};
        for (int key : keys) {
            phone.press(key);
            Thread.sleep(300);
        }
        awaitScene(phone, 89, 30000);
        phone.await("main menu", 5000, () -> phone.get(SM, "menuLabels") != null);
        return phone;
    }

    static Object engine(Phone phone) throws Exception {
        return phone.get("game.GameContext", "engine");
    }

    static int scene(Phone phone) throws Exception {
        Object engine = engine(phone);
        if (engine == null) {
            return -1;
        }
        return Array.getInt(Phone.field(engine, "sceneStack"), (Integer) Phone.field(engine, "stackDepth"));
    }

    /** Waits for the scene, then a moment more: the engine stacks a scene before its enter hook has run. */
    static void awaitScene(final Phone phone, final int scene, long millis) throws Exception {
        phone.await("scene " + scene, millis, () -> scene(phone) == scene);
        Thread.sleep(300);
    }

    /** Calls a method of a suite class (an engine method on the running engine) with the given arguments. */
    static Object call(Phone phone, String className, String name, Object... args) throws Exception {
        for (Method m : phone.type(className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : engine(phone), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Moves the main menu's carousel to the entry (0..11) and selects it. */
    static void choose(Phone phone, int entry) throws Exception {
        phone.await("main menu", 5000, () -> scene(phone) == 89 && phone.get(SM, "menuLabels") != null);
        Thread.sleep(200);
        for (int n = 0; n < 13 && phone.getInt(SM, "menuCursor") != entry; ++n) {
            phone.press(Phone.UP);
            phone.await("carousel", 5000, () -> phone.getInt(SM, "menuCursor") == phone.getInt(SM, "menuTarget"));
        }
        pressLast(phone, Phone.FIRE);
    }

    /** In the pause menu: moves down to the row and selects it. */
    static void pauseRow(Phone phone, int row) throws Exception {
        awaitScene(phone, 74, 2000);
        for (int n = 0; n < 6 && phone.getInt(GC, "cursorRow") != row; ++n) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** A key press that may end the application (its release then finds no MIDlet). */
    static void pressLast(Phone phone, int key) throws Exception {
        try {
            phone.press(key);
        } catch (NullPointerException ended) {
            if (!phone.ended()) {
                throw ended;
            }
        }
    }

    static String text(Phone phone, int id) throws Exception {
        return (String) call(phone, SM, "getText", id);
    }

    /** Plays from the menu into a new career in slot 1 and waits for the table with the player to shoot. */
    static void toTable(Phone phone) throws Exception {
        choose(phone, 1);
        awaitScene(phone, 26, 30000);
        phone.press(Phone.FIRE);
        awaitScene(phone, 63, 8000);
    }

    static Object ball(Phone phone, int kind) throws Exception {
        return ((Object[]) phone.get(GC, "bodies"))[kind];
    }

    /** Puts a ball at board pixel (x, y), at rest on the table. */
    static void place(Phone phone, int kind, int x, int y) throws Exception {
        Object ball = ball(phone, kind);
        Phone.setField(ball, "x", x << 14);
        Phone.setField(ball, "y", y << 14);
        Phone.setField(ball, "velX", 0);
        Phone.setField(ball, "velY", 0);
        Phone.setField(ball, "potted", false);
    }

    /** Every ball but the cue ball and the given ones to the bottom end of the table, out of the way. */
    static void clearTable(Phone phone, int... keep) throws Exception {
        int n = 0;
        for (int k = 1; k < 16; ++k) {
            boolean kept = false;
            for (int j : keep) {
                kept |= j == k;
            }
            if (!kept) {
                place(phone, k, 26 + n % 8 * 12, -226 + n / 8 * 10);
                ++n;
            }
        }
    }
}
