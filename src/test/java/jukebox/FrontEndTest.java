package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrontEndTest {
    static final String GS = "jukebox.GameSettings";

    @Test
    public void startShowsSplashIntroThenSoundQuestion() throws Exception {
        Phone phone = Phone.start();
        phone.awaitInt(GS, "screenState", 2, 15000);
        javax.imageio.ImageIO.write(phone.screen(), "png", new java.io.File("target/title.png"));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitInt(GS, "screenState", 4, 15000);
        assertTrue((Boolean) phone.get(GS, "soundEnabled"));
        Thread.sleep(500);
        javax.imageio.ImageIO.write(phone.screen(), "png", new java.io.File("target/list.png"));
    }
}
