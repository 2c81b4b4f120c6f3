/*
 * Checks that hiding the canvas, or the host pausing the MIDlet, puts the mission into state 7 and
 * that nothing moves while paused. It also checks that the pause panel's soft keys resume play or
 * return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 13: leaving the screen pauses the battle; the pause panel resumes or quits.
 */
public class PauseTest {

    @Test
    public void hidingPausesAndThePanelResumesOrQuits() {
        GameCanvas game = GameDriver.start();
        BattleScreen b = GameDriver.openMission(0);
        Unit lead = b.units[b.playerIndex];

        GameDriver.cursorTo(120, 168);
        GameDriver.press(GameDriver.KEY_SELECT);
        game.hideNotify();
        assertEquals("paused", 7, GameDriver.missionState());
        game.showNotify();
        int x = lead.posX;
        // Five painted frames give the loop time to move the lead if updates were still running.
        for (int frame = 0; frame < 5; frame++) {
            GameDriver.waitForPaint();
        }
        assertEquals("nothing moves while paused", x, lead.posX);

        GameDriver.softKey(9);
        assertEquals("resumed", 6, GameDriver.missionState());
        GameDriver.waitFor("the lead to walk on", () -> lead.posX != x);

        GameCanvas.midlet.pauseApp();
        assertEquals("paused by the host", 7, GameDriver.missionState());
        game.showNotify();
        GameDriver.softKey(2);
        GameDriver.waitFor("the main menu", () -> GameDriver.screenState() == 1);
        // Quitting must clear the battle's units array.
        assertFalse(b.units != null);
    }
}
