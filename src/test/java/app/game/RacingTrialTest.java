package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jukebox.Phone;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial's session: a race driven well is won inside it; with no plays left there is no race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacingTrialTest {
    static final String GS = RacingMenuTest.GS;
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = RacingMenuTest.startRacing();
        RacingMenuTest.phone = phone;
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "currentState", 14, 5000);
    }

    /** Up held, steering back towards the middle of the road, clear of the traffic's lanes. */
    @Test
    public void a_aRaceDrivenWellIsWonWithTimeToSpare() throws Exception {
        RacingMenuTest.select(1);
        phone.awaitInt(GS, "currentState", 42, 40000);
        Object player = phone.get(GS, "playerCar");
        int held = Phone.UP;
        while (!phone.ended() && phone.getInt(GS, "currentState") != 35 && phone.getInt(GS, "currentState") != 39) {
            int lateral = ((Number) Phone.field(player, "lateral")).intValue();
            int key = lateral > 100 ? Phone.LEFT : lateral < -100 ? Phone.RIGHT : Phone.UP;
            if (key != held) {
                phone.key(held, false);
                held = key;
            }
            // Pressed again, as a player does once a crash has cleared the keys.
            phone.key(key, true);
            Thread.sleep(50);
        }
        phone.key(held, false);
        assertEquals("the goal reached", 35, phone.getInt(GS, "currentState"));
        assertTrue("a third of the session left", phone.getInt(GS, "remainingTime") > 30000);
        phone.awaitInt(GS, "currentState", 29, 20000);
    }

    @Test
    public void b_quickRaceWithNoPlaysLeftEndsTheApplication() throws Exception {
        while (phone.getInt(GS, "currentState") != 14) {
            phone.press(Phone.FIRE);
        }
        phone.set(GS, "creditBalance", (byte) 0);
        RacingMenuTest.select(1);
        phone.await("application ended", 5000, phone::ended);
    }
}
