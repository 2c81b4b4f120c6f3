import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 2, the exit: "Yes" on the confirmation quits and saves the settings.
 */
public class ExitTest {

    @Test
    public void yesQuitsAndSavesTheSettings() {
        GameCanvas game = GameDriver.start();
        GameDriver.press(GameDriver.KEY_LEFT);
        while (GameDriver.getInt(GameDriver.menu(), "selectedOption") != 0) {
            GameDriver.press(GameDriver.KEY_LEFT);
        }
        GameDriver.press(GameDriver.KEY_SELECT);
        GameCanvas.tutorialDone = false;  // changed since the last save
        GameDriver.softKey(5);
        assertFalse("the game has stopped", game.running);

        GameCanvas.tutorialDone = true;
        game.loadConfig();
        assertEquals("saved on the way out", false, GameCanvas.tutorialDone);
    }
}
