import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 7: playing a mission: loading bar, briefing with the controls page, the view, moving
 * units, HUD and messages.
 */
public class PlayTest {

    @Test
    public void loadsBriefsAndPlaysMissionOne() {
        GameCanvas game = GameDriver.start();
        GameCanvas.tutorialDone = false;
        GameDriver.press(GameDriver.KEY_SELECT);
        GameDriver.waitFor("mission select", () -> GameDriver.screenState() == 8);
        GameDriver.press(GameDriver.KEY_SELECT);
        assertTrue("the loading bar", game.loading && game.queueSize > 100);
        GameDriver.waitFor("the briefing", () -> GameDriver.missionState() == 5 && !game.loading);
        BattleScreen b = GameDriver.battle();
        assertEquals(0, GameDriver.getInt(b, "briefingPage"));
        GameDriver.softKey(10);
        assertEquals("the controls page", 1, GameDriver.getInt(b, "briefingPage"));
        GameDriver.softKey(10);
        assertEquals("playing", 6, GameDriver.missionState());

        // A patrol walks and its sprite plays.
        Unit patrol = b.units[GameDriver.find(3)];
        int x = patrol.posX;
        GameDriver.waitFor("the patrol to walk", () -> patrol.posX != x && patrol.mode == 4);
        assertTrue(patrol.sprite.playing);

        // The cursor pushed against the right edge scrolls the view.
        int camera = b.cameraX;
        GameDriver.cursorTo(280, 168);
        assertTrue("the view scrolled", b.cameraX > camera);

        // An order brings a message; HUD and message line are drawn.
        GameDriver.order(1);
        GameDriver.waitFor("a message", () -> GameDriver.getInt(b, "messageTimer") > 0);
        Image frame = GameDriver.render(b);
        assertEquals("the lead's health bar", 0x00FF00, GameDriver.pixel(frame, 15, 9));
        assertEquals("the lead's portrait", 0x3050D0, GameDriver.pixel(frame, 4, 8));
        assertEquals("the message line", 0xFFFFFF, GameDriver.pixel(frame, 3, 24 + BattleScreen.viewHeight));
        game.showNotify();
        GameDriver.softKey(9);
    }
}
