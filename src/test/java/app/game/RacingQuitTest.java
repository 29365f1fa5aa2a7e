package app.game;

import jukebox.Phone;
import org.junit.Test;

/** Quitting from the race's pause menu asks first, then ends the application. */
public class RacingQuitTest {
    @Test
    public void quitFromThePauseMenuEndsTheApplication() throws Exception {
        Phone phone = RacingMenuTest.startRacing();
        RacingMenuTest.phone = phone;
        RacingRaceTest.phone = phone;
        phone.press(Phone.FIRE);
        phone.awaitInt(RacingMenuTest.GS, "currentState", 14, 5000);
        RacingRaceTest.pauseAndConfirm(7);
        phone.await("application ended", 10000, phone::ended);
    }
}
