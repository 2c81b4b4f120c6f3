/*
 * Drives the menu screens from the main menu with key presses and soft keys. It reads MenuScreen's
 * private `selectedOption`, `screenState`, `missionIndex` and `confirming` by reflection. Settings
 * and scores are checked twice: once in the static fields, then after `loadConfig` reads the
 * record store back. Before the reload the fields are set to other values, so only a stored value
 * can restore them. The mission-select test draws the menu into an image with the loop stopped,
 * then shows the canvas again before pressing on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 2 to 6: the menu front end, driven by keys and soft keys.
 */
public class MenuTest {

    private GameCanvas game;
    private MenuScreen menu;

    @Before
    public void mainMenu() {
        game = GameDriver.start();
        menu = GameDriver.menu();
    }

    private int option() {
        return GameDriver.getInt(menu, "selectedOption");
    }

    /**
     * Right until the option shows, then select.
     */
    private void open(int option) {
        // Presses right until the wanted option is selected, relying on the options wrapping
        // round.
        while (option() != option) {
            GameDriver.press(GameDriver.KEY_RIGHT);
        }
        GameDriver.press(GameDriver.KEY_SELECT);
    }

    @Test
    public void mainMenuCyclesItsOptionsOpensEachScreenAndAsksBeforeExit() {
        // Five right presses bring the option back to `start`, counting modulo 5. One left press
        // from there lands on `start` + 4.
        int start = option();
        for (int i = 1; i <= 5; i++) {
            GameDriver.press(GameDriver.KEY_RIGHT);
            assertEquals((start + i) % 5, option());
        }
        GameDriver.press(GameDriver.KEY_LEFT);
        assertEquals((start + 4) % 5, option());

        // Screen state opened by options 1 to 4; soft key 4 brings each back to the main menu,
        // state 1.
        int[] screens = {0, 8, 2, 3, 4};
        for (int option = 1; option <= 4; option++) {
            open(option);
            assertEquals(screens[option], GameDriver.screenState());
            GameDriver.softKey(4);
            assertEquals(1, GameDriver.screenState());
        }
        // Option 0 asks before exiting. Soft key 6 answers no, clears `confirming` and stays on
        // the main menu.
        open(0);
        assertTrue("exit asks first", (Boolean) GameDriver.get(menu, "confirming"));
        GameDriver.softKey(6);
        assertFalse((Boolean) GameDriver.get(menu, "confirming"));
        assertEquals("No stays", 1, GameDriver.screenState());
    }

    @Test
    public void settingsToggleAreSavedAndResetClearsTheScores() {
        boolean sound = GameCanvas.soundEnabled;
        boolean tutorial = GameCanvas.tutorialDone;
        // Vibrate starts true, so its toggle must give false.
        GameCanvas.vibrateEnabled = true;
        open(2);
        // Select toggles sound, then down and select toggles vibrate, then down and select toggles
        // the tutorial flag.
        GameDriver.press(GameDriver.KEY_SELECT);
        GameDriver.press(GameDriver.KEY_DOWN);
        GameDriver.press(GameDriver.KEY_SELECT);
        GameDriver.press(GameDriver.KEY_DOWN);
        GameDriver.press(GameDriver.KEY_SELECT);
        assertEquals(!sound, GameCanvas.soundEnabled);
        assertFalse(GameCanvas.vibrateEnabled);
        assertEquals(!tutorial, GameCanvas.tutorialDone);

        // What a new start reads back from the record store "config".
        GameCanvas.soundEnabled = sound;
        // The old values are put back so that `loadConfig` alone can bring back the toggled ones.
        GameCanvas.vibrateEnabled = true;
        GameCanvas.tutorialDone = tutorial;
        game.loadConfig();
        assertEquals(!sound, GameCanvas.soundEnabled);
        assertFalse(GameCanvas.vibrateEnabled);
        assertEquals(!tutorial, GameCanvas.tutorialDone);

        // Saves 80 for mission index 2. The reset row asks first and keeps 80 until soft key 5
        // confirms. Then the score is -1 in memory and in the store.
        game.missionScores[2] = 80;
        game.saveConfig();
        GameDriver.press(GameDriver.KEY_DOWN);
        GameDriver.press(GameDriver.KEY_SELECT);
        assertTrue("reset asks first", (Boolean) GameDriver.get(menu, "confirming"));
        assertEquals(80, game.missionScores[2]);
        GameDriver.softKey(5);
        assertEquals(-1, game.missionScores[2]);
        game.missionScores[2] = 80;
        game.loadConfig();
        assertEquals("the cleared scores are saved", -1, game.missionScores[2]);
        GameDriver.softKey(4);
    }

    @Test
    public void helpAndAboutScrollInStepsWithinTheirLimitsAndShowTheVersion() {
        open(3);
        // Help scrolls 8 px per step: up at 0 stays 0, three downs give 24, three more stop at the
        // limit 36, and one up gives 28.
        GameDriver.press(GameDriver.KEY_UP);
        assertEquals(0, menu.scrollOffset);
        GameDriver.press(GameDriver.KEY_DOWN, 3);
        assertEquals(24, menu.scrollOffset);
        GameDriver.press(GameDriver.KEY_DOWN, 3);
        assertEquals(36, menu.scrollOffset);
        GameDriver.press(GameDriver.KEY_UP);
        assertEquals(28, menu.scrollOffset);
        GameDriver.softKey(4);

        open(4);
        // Twenty steps would reach 160, but about stops at 120. The version is read from the
        // descriptor's properties.
        GameDriver.press(GameDriver.KEY_DOWN, 20);
        assertEquals(120, menu.scrollOffset);
        assertEquals("1.0.0", GameCanvas.midlet.getAppProperty("MIDlet-Version"));
        GameDriver.softKey(4);
    }

    @Test
    public void hiddenScreenOpensOnItsKeysAndCyclesItsRows() {
        // Key codes 49, 57, 55, 55 and 35 in this order open the hidden screen, state 0x40.
        GameDriver.press(49);
        GameDriver.press(57);
        GameDriver.press(55);
        GameDriver.press(55);
        GameDriver.press(35);
        assertEquals(0x40, GameDriver.screenState());
        boolean first = GameCanvas.firstLaunch;
        // Its rows in order toggle `firstLaunch` and toggle `invincible`. The third raises
        // `progressLevel`, where 6 wraps to 1, and the fourth raises `progress`, where a select at
        // 8 gives 0.
        GameDriver.press(GameDriver.KEY_SELECT);
        assertEquals(!first, GameCanvas.firstLaunch);
        GameDriver.press(GameDriver.KEY_DOWN);
        GameDriver.press(GameDriver.KEY_SELECT);
        assertTrue(GameCanvas.invincible);
        GameDriver.press(GameDriver.KEY_SELECT);
        assertFalse(GameCanvas.invincible);
        GameDriver.press(GameDriver.KEY_DOWN);
        GameCanvas.progressLevel = 5;
        GameDriver.press(GameDriver.KEY_SELECT);
        assertEquals(6, GameCanvas.progressLevel);
        GameDriver.press(GameDriver.KEY_SELECT);
        assertEquals("unlocked missions wrap to 1", 1, GameCanvas.progressLevel);
        GameDriver.press(GameDriver.KEY_DOWN);
        GameCanvas.progress = 8;
        GameDriver.press(GameDriver.KEY_SELECT);
        assertEquals("progress wraps to 0", 0, GameCanvas.progress);
        GameDriver.softKey(4);
    }

    @Test
    public void missionSelectKeepsToUnlockedMissionsShowsStarsAndStarts() {
        // Two missions are unlocked, so three downs stop at index 1.
        GameCanvas.progressLevel = 2;
        game.missionScores[0] = 72;
        open(1);
        assertEquals(0, GameDriver.getInt(menu, "missionIndex"));
        GameDriver.press(GameDriver.KEY_DOWN, 3);
        assertEquals("locked rows cannot be picked", 1, GameDriver.getInt(menu, "missionIndex"));
        GameDriver.press(GameDriver.KEY_UP);

        Image frame = GameDriver.render(menu);
        // Stars begin 8 px into a panel that starts 80 px left of centre, 18 px apart. Each is
        // sampled 4 px in on y 156: a score of 72 shows three gold stars and two grey.
        int starX = (GameCanvas.screenWidth >> 1) - 80 + 8;
        for (int i = 0; i < 5; i++) {
            assertEquals("star " + i + " for a score of 72", i < 3 ? 0xFFD700 : 0x404040, GameDriver.pixel(frame, starX + i * 18 + 4, 156));
        }
        // `render` stopped the run loop, so the canvas is shown again before the next key.
        game.showNotify();

        // Select on index 0 opens mission 1's briefing, `missionState` 5.
        GameDriver.press(GameDriver.KEY_SELECT);
        GameDriver.waitFor("mission 1", () -> GameDriver.missionState() == 5 && GameDriver.battle().missionIndex == 0);
    }
}
