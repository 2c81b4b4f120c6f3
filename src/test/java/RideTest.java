/*
 * Opens the mission at index 2 with the squad garrisoned on the truck. It checks that a move order
 * leaves the lead riding, that the view and both soldiers advance together, and that the lead
 * walks again after the ride.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 11: the ride mission: the squad rides the truck, then goes on foot.
 */
public class RideTest {

    @Test
    public void theSquadRidesToTheEndOfTheRoadThenWalks() {
        GameDriver.start();
        GameCanvas.invincible = true;  // the rockets cannot end the ride
        BattleScreen b = GameDriver.openMission(2);
        Combatant lead = (Combatant) b.units[b.playerIndex];
        Combatant second = (Combatant) b.units[b.secondUnit];
        assertTrue(lead.garrisoned && second.garrisoned);

        int x = lead.posX;
        int camera = b.cameraX;
        GameDriver.cursorTo((lead.posX >> 8) + 8, (lead.posY >> 8) + 40);
        GameDriver.press(GameDriver.KEY_SELECT);
        assertEquals("no walking off the truck", 2, lead.mode);
        // Positions carry an 8-bit fraction, so 40 << 8 is 40 pixels of travel.
        GameDriver.waitFor("the truck to move", () -> lead.posX > x + (40 << 8));
        assertTrue("the view rides along", b.cameraX > camera);
        synchronized (b) {  // both of one frame
            // The gap must be 16 pixels (4096) within a tolerance of 256, which is one pixel.
            assertEquals("the squad rides together", 16 << 8, second.posX - lead.posX, 256);
        }

        GameDriver.waitFor("the end of the ride", 60, () -> !lead.garrisoned);
        // 44 * 16 is 704 pixels, the point the lead must have reached.
        assertTrue(!second.garrisoned && (lead.posX >> 8) >= 44 * 16);
        GameDriver.cursorTo((lead.posX >> 8) + 24, (lead.posY >> 8) + 24);
        GameDriver.press(GameDriver.KEY_SELECT);
        GameDriver.waitFor("the lead on foot", () -> lead.mode == 4);
        GameCanvas.invincible = false;
    }
}
