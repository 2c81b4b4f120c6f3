/*
 * Boots the MIDlet and follows the start-up path. The logo animates with nothing loading, and
 * hiding then showing it ends its animation thread. A key press jumps to the wait screen, after
 * which eight loading steps run and the opening sequence and message screen lead to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the MIDlet starts, the logo animates until a key skips it, the loading steps run, then
 * the opening sequence, the message screen and the main menu.
 */
public class StartTest {

    @Test
    public void startsThroughLogoLoadingAndOpeningToTheMenu() {
        GameCanvas game = GameDriver.boot();
        LogoSplashCanvas splash = GameCanvas.midlet.splash;
        int first = GameDriver.getInt(splash, "frame");
        GameDriver.waitFor("the logo to animate", () -> GameDriver.getInt(splash, "frame") > first + 3);
        assertEquals("nothing loads under the logo", 0, game.loadStep);

        // The thread captured here must end after hideNotify, even though showNotify follows at
        // once.
        Thread shown = (Thread) GameDriver.get(splash, "animThread");
        splash.hideNotify();
        splash.showNotify();
        GameDriver.waitFor("the hidden logo's thread to end", () -> !shown.isAlive());
        assertTrue("before the logo is over", GameDriver.getInt(splash, "frame") < 100);

        splash.keyPressed(GameDriver.KEY_SELECT);
        // A frame of 100 or more marks the wait screen; before the key press the frame stayed
        // below 100.
        assertTrue("the wait screen", GameDriver.getInt(splash, "frame") >= 100);
        GameDriver.waitFor("the eight loading steps", () -> game.loadStep == 8);
        assertEquals("Play", game.getTextString(12));

        GameDriver.waitFor("the opening sequence", () -> GameDriver.screenState() == 7 && !game.loading);
        GameDriver.waitFor("the message screen", () -> GameDriver.screenState() == 9);
        GameDriver.press(GameDriver.KEY_SELECT);
        assertEquals("the main menu", 1, GameDriver.screenState());
    }
}
