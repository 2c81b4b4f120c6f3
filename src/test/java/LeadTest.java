/*
 * Commands the lead in mission indices 0 and 3 with the cursor, select and star keys, as a player
 * would. It checks walking, shooting, chasing and takedowns by reading unit fields and the
 * battle's message text. Each test starts from the main menu. `message` turns the battle's private
 * character array into a string, empty when there is none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 8: commanding the lead, through the real MIDlet.
 */
public class LeadTest {

    @Before
    public void menu() {
        GameDriver.start();
    }

    private static String message() {
        char[] text = (char[]) GameDriver.get(GameDriver.battle(), "message");
        return text == null ? "" : new String(text);
    }

    @Test
    public void walksAndDropsAnEnemyWithAHeadShot() {
        BattleScreen b = GameDriver.openMission(0);
        Unit lead = b.units[b.playerIndex];
        GameDriver.cursorTo(120, 168);
        GameDriver.press(GameDriver.KEY_SELECT);
        // Arrival means within 8 px of the point on both axes, with the lead back in mode 2.
        GameDriver.waitFor("the lead to walk there", () -> Math.abs((lead.posX >> 8) - 120) <= 8 && Math.abs((lead.posY >> 8) - 168) <= 8 && lead.mode == 2);

        int guard = GameDriver.find(4);
        Unit enemy = b.units[guard];
        // Takes up to six shots, each aimed 24 px above the guard's position, and stops once the
        // guard is in mode 9 or 10. The test expects exactly one head shot and text 194 shown.
        for (int shot = 0; shot < 6 && enemy.mode != 9 && enemy.mode != 10; shot++) {
            GameDriver.cursorTo(enemy.posX >> 8, (enemy.posY >> 8) - 24);
            GameDriver.press(GameDriver.KEY_SELECT);
            GameDriver.waitFor("the shot", () -> lead.mode != 11 && lead.mode != 12);
        }
        assertTrue("the enemy is down", enemy.mode == 9 || enemy.mode == 10);
        assertEquals("one head shot", 1, b.headShots);
        assertEquals(GameDriver.game().getTextString(194), message());
    }

    @Test
    public void chasesAnEnemyOutOfRangeAndFiresOnceInSight() {
        BattleScreen b = GameDriver.openMission(3);
        Combatant lead = (Combatant) b.units[b.playerIndex];
        int target = GameDriver.find(4);
        Unit enemy = b.units[target];
        GameDriver.cursorTo(enemy.posX >> 8, (enemy.posY >> 8) - 10);
        GameDriver.press(GameDriver.KEY_SELECT);
        // One press on an enemy out of range starts the chase (`subState` 2) at once. The shot
        // comes later, when mode 11 aims at that enemy.
        assertEquals("chasing", 2, lead.subState);
        assertEquals(target, lead.followIndex);
        GameDriver.waitFor("the lead to fire at it", () -> lead.mode == 11 && lead.nearestIndex == target);
    }

    @Test
    public void takesDownFromTheWaterAndRefusesOnLand() {
        BattleScreen b = GameDriver.openMission(3);
        Combatant lead = (Combatant) b.units[b.playerIndex];
        int sentry = -1;
        // Keeps the last unit from index 2 up whose state is 3 and whose y is 88.
        for (int i = 2; i < b.units.length; i++) {
            if (b.units[i].state == 3 && (b.units[i].posY >> 8) == 88) {
                sentry = i;
            }
        }
        Unit enemy = b.units[sentry];
        // On land the takedown is refused at the first step.
        GameDriver.cursorTo(enemy.posX >> 8, (enemy.posY >> 8) - 10);
        // Star on the sentry while on land shows text 204 and leaves `subState` at 0.
        GameDriver.press(GameDriver.KEY_STAR);
        GameDriver.waitFor("the refusal", () -> GameDriver.game().getTextString(204).equals(message()));
        assertEquals(0, lead.subState);

        // Walking to y 120 in the same column puts the lead in the water. From there the same star
        // order captures the sentry (mode 10), and the capture counts toward the objective.
        GameDriver.cursorTo(enemy.posX >> 8, 120);
        GameDriver.press(GameDriver.KEY_SELECT);
        GameDriver.waitFor("the lead in the water", () -> lead.inWater && lead.mode == 2);
        GameDriver.cursorTo(enemy.posX >> 8, (enemy.posY >> 8) - 10);
        GameDriver.press(GameDriver.KEY_STAR);
        GameDriver.waitFor("the takedown", () -> b.captures == 1);
        assertEquals(10, enemy.mode);
        assertEquals("a capture counts for the objective", 1, b.objectiveCount);
    }
}
