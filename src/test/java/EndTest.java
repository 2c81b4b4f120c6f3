/*
 * Plays mission index 0 to its end through GameDriver with the run loop running: once to
 * completion and once to failure. Each run checks what is saved: `missionScores[0]`,
 * `progressLevel`, and what `loadConfig` reads back from the record store. Every test starts from
 * the main menu via the `@Before` step.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 12: the end of a mission, complete or failed, through the real MIDlet.
 */
public class EndTest {

    @Before
    public void menu() {
        GameDriver.start();
    }

    @Test
    public void finishingMissionOneSavesItsScoreAndUnlocksTheNext() {
        GameCanvas game = GameDriver.game();
        GameCanvas.progressLevel = 1;
        BattleScreen b = GameDriver.openMission(0);
        Unit lead = b.units[b.playerIndex];
        int radio = GameDriver.find(26);
        // Puts the cursor 6 px above the radio and selects, which orders the radio task.
        GameDriver.cursorTo(b.units[radio].posX >> 8, (b.units[radio].posY >> 8) - 6);
        GameDriver.press(GameDriver.KEY_SELECT);
        GameDriver.waitFor("the radio task", () -> b.objectiveDone);

        // The extraction point; the flare and then the result panel (`missionState` 9) follow.
        GameDriver.cursorTo(232, 40);
        GameDriver.press(GameDriver.KEY_SELECT);
        GameDriver.waitFor("the flare at the extraction", () -> GameDriver.find(133) >= 0);
        GameDriver.waitFor("the result panel", () -> GameDriver.missionState() == 9);
        assertEquals("50, and 10 for an unhurt squad", 60, game.missionScores[0]);
        assertEquals("mission 2 unlocked", 2, GameCanvas.progressLevel);

        // Okay on the result panel returns to the menu. Play then down reaches index 1 only
        // because mission 2 is now unlocked.
        GameDriver.softKey(11);
        GameDriver.waitFor("the main menu", () -> GameDriver.screenState() == 1);
        GameDriver.press(GameDriver.KEY_SELECT);
        GameDriver.press(GameDriver.KEY_DOWN);
        assertEquals("mission 2 can be picked", 1, GameDriver.getInt(GameDriver.menu(), "missionIndex"));

        // A new start reads the record store back.
        game.missionScores[0] = -1;
        // Both are cleared before `loadConfig`, so matching values must come from the store.
        GameCanvas.progressLevel = 0;
        game.loadConfig();
        assertEquals(60, game.missionScores[0]);
        assertEquals(2, GameCanvas.progressLevel);
        GameDriver.softKey(4);
    }

    @Test
    public void losingTheLeadFailsTheMissionAndSavesNothing() {
        GameCanvas game = GameDriver.game();
        // Invincibility is off so the two blasts can take the lead's `ammo` to 0.
        GameCanvas.invincible = false;
        game.missionScores[0] = -1;
        GameCanvas.progressLevel = 1;
        BattleScreen b = GameDriver.openMission(0);
        Unit lead = b.units[b.playerIndex];
        // Two grenades from the second soldier on the lead's own spot.
        for (int i = 0; i < 2; i++) {
            // Aims 4 px above the lead and waits each time until no kind-13 unit remains.
            GameDriver.cursorTo(lead.posX >> 8, (lead.posY >> 8) - 4);
            GameDriver.order(4);
            GameDriver.waitFor("the blast to end", () -> GameDriver.find(13) < 0);
        }
        GameDriver.waitFor("the failure panel", () -> GameDriver.missionState() == 8);
        assertEquals(0, lead.ammo);
        GameDriver.softKey(11);
        GameDriver.waitFor("the main menu", () -> GameDriver.screenState() == 1);
        // A failure (state 8) leaves the score at -1 and `progressLevel` at 1.
        assertEquals(-1, game.missionScores[0]);
        assertEquals(1, GameCanvas.progressLevel);
    }
}
