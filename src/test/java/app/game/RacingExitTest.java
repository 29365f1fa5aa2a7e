package app.game;

import static org.junit.Assert.assertEquals;

import jukebox.Phone;
import org.junit.Test;

/** The main menu's first row opens the full version's page and ends the application. */
public class RacingExitTest {
    @Test
    public void exitRowOpensTheFullVersionPage() throws Exception {
        Phone phone = RacingMenuTest.startRacing();
        RacingMenuTest.phone = phone;
        phone.press(Phone.FIRE);
        phone.awaitInt(RacingMenuTest.GS, "currentState", 14, 5000);
        RacingMenuTest.select(0);
        phone.await("application ended", 5000, phone::ended);
        assertEquals("http://localhost/buy/full", phone.requests.get(phone.requests.size() - 1));
    }
}
