package app.game2;

import jukebox.Phone;
import org.junit.Test;

/** With no plays left of slot 1, playing it from the front end ends the application instead of starting a game. */
public class PaddleTrialTest {
    @Test
    public void playWithNoPlaysLeftEndsTheApplication() throws Exception {
        final Phone phone = Phone.start();
        phone.awaitInt(PaddleBallTest.GS, "screenState", 2, 20000);
        ((byte[]) phone.get(PaddleBallTest.GS, "recordData"))[1] = 0;
        PaddleBallTest.playSlot1(phone);
        phone.await("the application's end", 20000, phone::ended);
    }
}
