package app.game;

import jukebox.Phone;
import org.junit.Test;

/** With no plays left, the trial ends the application instead of starting a race. */
public class RacingTrialTest {
    @Test
    public void quickRaceWithNoPlaysLeftEndsTheApplication() throws Exception {
        Phone phone = RacingMenuTest.startRacing();
        RacingMenuTest.phone = phone;
        phone.press(Phone.FIRE);
        phone.awaitInt(RacingMenuTest.GS, "currentState", 14, 5000);
        phone.set(RacingMenuTest.GS, "creditBalance", (byte) 0);
        RacingMenuTest.select(1);
        phone.await("application ended", 5000, phone::ended);
    }
}
