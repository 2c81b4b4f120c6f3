/*
 * Opens mission 1 before each test and gives the second soldier orders by placing the cursor and
 * calling GameDriver.order with a menu index. It then checks the soldier's subState, targets and
 * flags, the grenade count and the battle's message text. Wait helpers let the game loop run until
 * a condition holds, so each assertion sees the state after the order took effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 9: the order menu of the second soldier, through the real MIDlet in mission 1.
 */
public class OrdersTest {

    private BattleScreen b;
    private Combatant second;

    @Before
    public void openMission() {
        GameDriver.start();
        b = GameDriver.openMission(0);
        // The cast requires the second unit slot to hold a Combatant, since the tests read its
        // subState, mode, destination and aggressive flag directly.
        second = (Combatant) b.units[b.secondUnit];
    }

    private String message() {
        char[] text = (char[]) GameDriver.get(b, "message");
        // A null message becomes an empty string, so a comparison against expected text fails with
        // a readable value instead of a null.
        return text == null ? "" : new String(text);
    }

    @Test
    public void holdsAssaultsAndAttacksAtTheCursor() {
        GameDriver.cursorTo(120, 136);
        GameDriver.order(1);
        assertEquals("hold here", 1, second.subState);
        GameDriver.waitFor("the second soldier in position", () -> second.subState == 5 && second.mode == 2);
        assertEquals(GameDriver.game().getTextString(185), message());
        // Positions are stored shifted left by 8, so >> 8 gives the pixel: a posX of 30976 gives
        // 121, within the 8-pixel tolerance of 120.
        assertTrue(Math.abs((second.posX >> 8) - 120) <= 8 && Math.abs((second.posY >> 8) - 136) <= 8);

        // The attack comes before the assault, whose fire may drop the guard first.
        int guard = GameDriver.find(4);
        GameDriver.cursorTo(b.units[guard].posX >> 8, (b.units[guard].posY >> 8) - 10);
        GameDriver.order(3);
        assertEquals("attack", 2, second.subState);
        assertEquals(guard, second.followIndex);
        GameDriver.waitForPaint();
        GameDriver.waitForPaint();  // a whole frame has run since the order
        assertEquals("ordered from the held position, the attack lasts", 2, second.subState);

        GameDriver.order(0);
        assertEquals("follow", 0, second.subState);

        GameDriver.cursorTo(152, 168);
        GameDriver.order(2);
        assertEquals("assault", 3, second.subState);
        // toward the cursor's tile, firing on the way at what it sees
        assertEquals(152, second.destX >> 8);
        assertEquals(168, second.destY >> 8);
    }

    @Test
    public void throwsGrenadesUntilNoneAreLeft() {
        int grenades = b.grenades;
        for (int i = grenades; i > 0; i--) {
            GameDriver.cursorTo(100, 120);
            GameDriver.order(4);
            // Each throw must use up exactly one grenade, checked against the loop counter, which
            // runs from the starting count down to 1.
            assertEquals(i - 1, b.grenades);
            int thrown = GameDriver.find(13);
            assertTrue("a grenade flies", thrown >= 0);
            // Waiting until no unit of kind 13 remains keeps the next find from returning the
            // previous grenade.
            GameDriver.waitFor("the blast to end", () -> GameDriver.find(13) < 0);
        }
        // One more order at zero grenades must leave the count at zero and show text 206 instead.
        GameDriver.order(4);
        assertEquals(0, b.grenades);
        assertEquals(GameDriver.game().getTextString(206), message());
    }

    @Test
    public void doesATaskAndTogglesWeaponsFree() {
        int radio = GameDriver.find(26);
        GameDriver.cursorTo(b.units[radio].posX >> 8, (b.units[radio].posY >> 8) - 6);
        GameDriver.order(5);
        assertEquals(6, second.subState);
        assertEquals(160, second.targetType);
        GameDriver.waitFor("the task to be done", () -> b.units[radio].mode == 10);
        assertEquals(0, b.itemCount);
        assertTrue("the objective is met", b.objectiveDone);

        assertFalse(second.aggressive);
        GameDriver.order(6);
        assertTrue("weapons free", second.aggressive);
        GameDriver.order(6);
        assertFalse("weapons hold", second.aggressive);
    }
}
