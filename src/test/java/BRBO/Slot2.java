package BRBO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jukebox.Phone;

/**
 * Test helper: the suite started in a Phone and handed over to slot 2 from the front end, as a user
 * does it, and the timed puzzle game's state read through the phone.
 */
final class Slot2 {
    static final String GV = "BRBO.GameView";
    final Phone phone;
    /** the scenes seen while waiting, each run of one scene once */
    final List<Integer> seen = new ArrayList<Integer>();

    private Slot2(Phone phone) {
        this.phone = phone;
    }

    /** Boots the suite and walks the front end: sound on, down to slot 2, its page, play. */
    static Slot2 handOver() throws Exception {
        Phone phone = Phone.start();
        phone.awaitInt("jukebox.GameSettings", "screenState", 2, 20000);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitInt("jukebox.GameSettings", "screenState", 4, 15000);
        for (int key : new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE}) {
            phone.press(key);
        }
        return new Slot2(phone);
    }

    /** handOver, then past the title and the first visit's greeting to the main menu's list. */
    static Slot2 toMainMenu() throws Exception {
        Slot2 game = handOver();
        game.awaitScene(4, 60000);
        game.phone.press(Phone.FIRE);
        game.awaitMenu();
        return game;
    }

    int scene() throws Exception {
        int[] queue = (int[]) phone.get(GV, "sceneQueue");
        return queue == null ? -1 : queue[phone.getInt(GV, "sceneHead")];
    }

    int getInt(String field) throws Exception {
        return phone.getInt(GV, field);
    }

    String string(int index) throws Exception {
        return ((String[]) phone.get(GV, "strings"))[index];
    }

    void awaitScene(final int id, long timeoutMillis) throws Exception {
        phone.await("scene " + id, timeoutMillis, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int now = scene();
                if (seen.isEmpty() || seen.get(seen.size() - 1) != now) {
                    seen.add(now);
                }
                return now == id;
            }
        });
    }

    void awaitInt(String field, int value, long timeoutMillis) throws Exception {
        phone.awaitInt(GV, field, value, timeoutMillis);
    }

    /** Waits for the main menu's list; a greeting shown on the first visit goes with a key. */
    void awaitMenu() throws Exception {
        awaitScene(5, 20000);
        phone.await("the main menu's list or greeting", 20000, () -> getInt("stage") == 1 || getInt("stage") == 8);
        if (getInt("stage") == 8) {
            phone.press(Phone.FIRE);
        }
        awaitInt("stage", 1, 10000);
    }

    /** Puts the cursor of the menu shown on an entry and selects it with fire. */
    void choose(int entry) throws Exception {
        Thread.sleep(300);
        phone.set(GV, "cursorPos", entry);
        phone.press(Phone.FIRE);
    }

    /** Presses a key that ends the application (its release finds no MIDlet any more) and waits for the end. */
    void pressToEnd(int key) throws Exception {
        try {
            phone.press(key);
        } catch (NullPointerException ended) {
            // the MIDlet ended while the key was down
        }
        phone.await("the end of the application", 10000, () -> phone.ended());
    }

    /** Moves the answer selection of the round to the option with right. */
    void select(int option) throws Exception {
        for (int i = 0; i < 6 && getInt("menuSelection") != option; i++) {
            phone.press(Phone.RIGHT);
        }
    }
}
