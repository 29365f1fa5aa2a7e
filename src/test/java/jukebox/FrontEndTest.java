/*
 * Each test boots a fresh front end with Phone.start, drives it by key presses and follows
 * GameSettings.screenState through the states it passes, and stop ends the phone after every test.
 * toList gets past the start-up screens and answers the sound question (state 2) to reach the list
 * (4). toChoice opens a row's carousel page (5) and then its buy-or-play choice (10). Tests that
 * end the application check phone.requests for the URL opened, or that no URL was opened.
 */
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The front end's jobs, one test each, run on the built suite. */
public class FrontEndTest {
    static final String GS = "jukebox.GameSettings";
    /**
     * Each test sets this, directly or through toList, so that stop can end that test's phone.
     */
    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Starts the suite and answers the sound question with the given soft key. */
    Phone toList(int softKey) throws Exception {
        phone = Phone.start();
        phone.awaitInt(GS, "screenState", 2, 15000);
        // Soft left answers the sound question with sound on and soft right with it off, as
        // soundEnabled and the key clicks in later tests show.
        phone.press(softKey);
        phone.awaitInt(GS, "screenState", 4, 15000);
        return phone;
    }

    int state() throws Exception {
        return phone.getInt(GS, "screenState");
    }

    /** From the list: row's carousel page, then its buy/play choice. */
    void toChoice(int row) throws Exception {
        // Each DOWN moves one row from the top, and the page that opens must belong to that row,
        // seen as subState equal to row.
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 5, 5000);
        assertEquals(row, phone.getInt(GS, "subState"));
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 10, 5000);
    }

    @Test
    public void startShowsSplashIntroAndSoundQuestion() throws Exception {
        phone = Phone.start();
        // Right after start the state is -1; it must then reach 0 and then 2, each within 6 s.
        assertEquals(-1, state());
        phone.awaitInt(GS, "screenState", 0, 6000);
        phone.awaitInt(GS, "screenState", 2, 6000);
        Thread.sleep(300);
        assertTrue(Phone.colours(phone.screen(), 0, 0, 240, 320) > 2);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitInt(GS, "screenState", 4, 5000);
        assertFalse((Boolean) phone.get(GS, "soundEnabled"));
    }

    @Test
    public void loaderThenListScrollsWithMarquee() throws Exception {
        phone = Phone.start();
        phone.awaitInt(GS, "screenState", 2, 15000);
        phone.press(Phone.SOFT_LEFT);
        // After the answer, state 3 shows before the list.
        phone.awaitInt(GS, "screenState", 3, 2000);
        phone.awaitInt(GS, "screenState", 4, 5000);
        assertEquals(0, phone.getInt(GS, "scrollTop"));
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        // Row 5 lies below the first view, so the top moves to 1; a sixth DOWN leaves row 5
        // selected, which makes it the last row.
        assertEquals(5, phone.getInt(GS, "selectedIndex"));
        assertEquals(1, phone.getInt(GS, "scrollTop"));
        // The link row's label is wider than the label column, so it slides.
        final int[] marquee = (int[]) phone.get(GS, "animState");
        // A positive animState[1] goes with the label being too wide for its column, and
        // animState[0] growing shows it sliding.
        assertTrue(marquee[1] > 0);
        phone.await("marquee moves", 5000, () -> ((int[]) phone.get(GS, "animState"))[0] > 0);
        phone.press(Phone.DOWN);
        assertEquals(5, phone.getInt(GS, "selectedIndex"));
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.UP);
        }
        assertEquals(0, phone.getInt(GS, "scrollTop"));
    }

    @Test
    public void carouselPagesWrapWithFades() throws Exception {
        toList(Phone.SOFT_LEFT);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 5, 5000);
        final BufferedImage page0 = phone.screen();
        phone.hold(Phone.RIGHT, 100);
        phone.awaitInt(GS, "subState", 1, 3000);
        // Holding RIGHT moves to page 1 with fadeLevel at 255; LEFT returns to page 0, and LEFT
        // again wraps to page 5, whose screen must differ from page 0's.
        assertTrue(phone.getInt(GS, "fadeLevel") == 255);
        phone.press(Phone.LEFT);
        phone.awaitInt(GS, "subState", 0, 3000);
        phone.press(Phone.LEFT);
        phone.awaitInt(GS, "subState", 5, 3000);
        Thread.sleep(300);
        assertFalse(Arrays.equals(pixels(page0), pixels(phone.screen())));
    }

    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    public void buyOpensTheSlotsFullVersionPageAndEnds() throws Exception {
        toList(Phone.SOFT_LEFT);
        toChoice(1);
        // recordData[1] holds slot 1's plays left, 5, before the buy.
        assertEquals(5, ((byte[]) phone.get(GS, "recordData"))[1]);
        phone.press(Phone.FIRE);
        phone.await("end", 5000, () -> phone.ended());
        assertEquals(Arrays.asList("http://localhost/buy/1"), phone.requests);
    }

    @Test
    public void playHandsOverToTheGameWhichEndsTheApplication() throws Exception {
        toList(Phone.SOFT_LEFT);
        toChoice(4);
        // On the choice, DOWN then FIRE picks play; the states pass through 11 to 16, and the
        // running MIDlet becomes MMN.MmnModule without the application ending.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 11, 3000);
        phone.awaitInt(GS, "screenState", 16, 15000);
        assertEquals("MMN.MmnModule", phone.current().getClass().getName());
        assertFalse(phone.ended());
        assertEquals(4, phone.getInt(GS, "selectedSlot"));
        // The front end shows the plays left but never uses one itself.
        assertEquals(5, ((byte[]) phone.get(GS, "recordData"))[4]);
        // FIRE in the game that took over ends the application, and no URL is opened.
        phone.press(Phone.FIRE);
        phone.await("end", 5000, () -> phone.ended());
        assertTrue(phone.requests.isEmpty());
    }

    @Test
    public void lastPageOpensTheLinkAndEnds() throws Exception {
        toList(Phone.SOFT_RIGHT);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 5, 5000);
        // LEFT from page 0 wraps to page 5, where FIRE opens the more link.
        phone.press(Phone.LEFT);
        phone.awaitInt(GS, "subState", 5, 3000);
        phone.press(Phone.FIRE);
        phone.await("end", 5000, () -> phone.ended());
        assertEquals(Arrays.asList("http://localhost/more"), phone.requests);
    }

    @Test
    public void menusContinueHelpBackToListAndExit() throws Exception {
        toList(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_LEFT);
        // Soft left opens the menu (state 6), and FIRE on its first row continues back to the
        // list.
        phone.awaitInt(GS, "screenState", 6, 3000);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 4, 3000);
        // Help/about, left with the right soft key.
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 9, 3000);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitInt(GS, "screenState", 4, 3000);
        // From a game's page, the menu leads back to the list.
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 5, 3000);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitInt(GS, "screenState", 7, 3000);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 4, 3000);
        // Exit asks first: "no" goes back, "yes" ends.
        phone.press(Phone.SOFT_LEFT);
        // UP then FIRE reaches the exit question (13), where FIRE answers no and goes back to the
        // menu; the menu keeps its cursor on exit, so FIRE asks again, and UP then FIRE answers
        // yes.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 13, 3000);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 6, 3000);
        assertFalse(phone.ended());
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 13, 3000);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.await("end", 5000, () -> phone.ended());
        assertTrue(phone.requests.isEmpty());
    }

    @Test
    public void pauseAndContinueAndLandscapeNotice() throws Exception {
        toList(Phone.SOFT_RIGHT);
        // pauseApp shows the menu with paused set, startApp clears paused again, and FIRE then
        // continues to the list.
        phone.pauseApp();
        assertEquals(6, state());
        assertTrue((Boolean) phone.get(GS, "paused"));
        phone.startApp();
        phone.await("continue", 3000, () -> !(Boolean) phone.get(GS, "paused"));
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 4, 3000);
        // Turning the screen to 320x240 shows state 17, which ignores FIRE; turning it back gives
        // the menu (6).
        phone.rotate(320, 240);
        assertEquals(17, state());
        phone.press(Phone.FIRE);
        assertEquals(17, state());
        phone.rotate(240, 320);
        phone.awaitInt(GS, "screenState", 6, 3000);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 4, 3000);
    }

    @Test
    public void keysClickOnlyWithSoundOn() throws Exception {
        toList(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        // With sound off a key press leaves lastSoundTime at 0, and after a restart with sound on
        // the same press sets it above 0.
        assertEquals(0L, phone.get(GS, "lastSoundTime"));
        phone.stop();
        toList(Phone.SOFT_LEFT);
        phone.press(Phone.DOWN);
        assertTrue((Long) phone.get(GS, "lastSoundTime") > 0);
    }

    @Test
    public void startGameShowsThePurchaseScreenWithItsMenu() throws Exception {
        toList(Phone.SOFT_RIGHT);
        // Calling startGame from the list shows the purchase screen (12); soft right opens its
        // menu (13), FIRE goes back to 12, and FIRE there opens the buy URL ending in 0 and ends
        // the application.
        phone.call(GS, "startGame");
        phone.awaitInt(GS, "screenState", 12, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitInt(GS, "screenState", 13, 3000);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "screenState", 12, 3000);
        phone.press(Phone.FIRE);
        phone.await("end", 5000, () -> phone.ended());
        assertEquals(Arrays.asList("http://localhost/buy/0"), phone.requests);
    }
}
