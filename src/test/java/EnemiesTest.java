import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10: enemies act: a patrol walks, a rifleman who spots the lead fires, the hit raises the
 * alarm and the post sends reinforcements.
 */
public class EnemiesTest {

    @Test
    public void aSpottedLeadIsShotAndReinforcementsCome() {
        GameDriver.start();
        GameCanvas.invincible = true;  // hits still land, the lead survives them
        BattleScreen b = GameDriver.openMission(1);
        Unit lead = b.units[b.playerIndex];
        Unit patrol = b.units[GameDriver.find(3)];
        int patrolX = patrol.posX;
        assertEquals(1, countOf(b, 4));

        GameDriver.cursorTo(216, 136);
        GameDriver.press(GameDriver.KEY_SELECT);
        int[] raised = new int[3];  // alarmTimer, alarmX and the lead's x when it is first seen
        GameDriver.waitFor("the alarm", () -> {
            synchronized (b) {
                raised[0] = b.alarmTimer;
                raised[1] = b.alarmX;
                raised[2] = lead.posX;
                return b.alarm;
            }
        });
        assertTrue(raised[0] > 9000);
        assertEquals(raised[2] >> 8, raised[1] >> 8, 16);
        GameDriver.waitFor("the reinforcements", () -> countOf(b, 4) == 3 && GameDriver.find(40) < 0);
        assertTrue("the patrol has walked", patrol.posX != patrolX);
        GameCanvas.invincible = false;
    }

    private static int countOf(BattleScreen b, int kind) {
        int count = 0;
        for (int i = 0; i < b.units.length; i++) {
            if (b.units[i].state == kind) {
                count++;
            }
        }
        return count;
    }
}
