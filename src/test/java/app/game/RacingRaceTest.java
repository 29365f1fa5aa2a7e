package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jukebox.Phone;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick race from the front end's slot 0: loading, countdown, then the race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacingRaceTest {
    static final String GS = "app.game.GameScreen";
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = RacingMenuTest.startRacing();
        RacingMenuTest.phone = phone;
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "currentState", 14, 5000);
        RacingMenuTest.select(1);
    }

    @Test
    public void a_loadingThenCountdownOverTheRoad() throws Exception {
        phone.awaitInt(GS, "currentState", 34, 10000);
        phone.awaitInt(GS, "currentState", 45, 20000);
        Thread.sleep(1000);
        assertTrue("road and verges drawn", Phone.colours(phone.screen(), 0, 200, 240, 80) > 2);
        assertTrue("HUD drawn", Phone.colours(phone.screen(), 0, 0, 240, 56) > 2);
        assertEquals("plays not used before the race runs", 5, ((byte[]) phone.get("jukebox.GameSettings", "recordData"))[0]);
        phone.awaitInt(GS, "currentState", 42, 20000);
        Thread.sleep(500);
        assertEquals("the session's first race tick used a play", 4, ((byte[]) phone.get("jukebox.GameSettings", "recordData"))[0]);
    }
}
