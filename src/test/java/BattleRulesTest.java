/*
 * Checks the battle's rules on the live BattleScreen of a loaded mission. `open` starts the MIDlet
 * through GameDriver, opens a mission, stops the run loop and forces `missionState` to 6. After
 * that each test calls `update`, `spawnEntity`, `handleAction`, `setPhase` and similar methods
 * directly and reads fields back. Positions are map pixels shifted left by 8, and tiles are 16 px.
 * Kinds are found through `GameDriver.find`, which returns the first unit whose state equals the
 * kind. All tests share the JVM's one GameCanvas, so statics they set, such as `progressLevel`,
 * stay set for later tests unless changed again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The rules the battle rests on, on the real BattleScreen of a loaded mission, with the run loop
 * stopped so each frame is driven here.
 */
public class BattleRulesTest {

    /**
     * The canvas from `GameDriver.start`; tests read its `missionScores`, `tileMap` and sounds.
     */
    private GameCanvas game;
    private BattleScreen b;

    /**
     * Must run before any use of `b`. With the loop stopped nothing moves until a test calls
     * `update`. State 6 is also the state the flare test keeps stepping in until it turns to 9.
     */
    private void open(int mission) {
        game = GameDriver.start();
        b = GameDriver.openMission(mission);
        GameDriver.stopLoop();
        GameDriver.set(b, "missionState", 6);
    }

    /**
     * Row-major index into `tileFlags` and `tileMap`, with `tileInfo[3]` as the number of columns.
     * With 18 columns, `tile(3, 2)` is 2 * 18 + 3 = 39.
     */
    private static int tile(int col, int row) {
        return row * GameCanvas.tileInfo[3] + col;
    }

    @Test
    public void spawnEntityTakesTheFirstFreeSlotWithTheClassAndSequenceOfItsKind() {
        open(0);
        // `find(0)` is the first empty slot. Marking the next slot inactive checks that
        // `spawnEntity` reuses an inactive slot as well as an empty one.
        int free = GameDriver.find(0);
        b.units[free + 1].active = false;
        // A kind-13 spawn lands in the first free slot, and its sprite is set to reset and to
        // loop.
        int grenade = b.spawnEntity(13, 100, 100, 0);
        assertEquals(free, grenade);
        assertTrue(b.units[grenade].sprite.needsReset && b.units[grenade].sprite.looping);
        int puff = b.spawnEntity(132, 100, 100, 100);
        assertEquals("a unit that is no longer active frees its slot", free + 1, puff);
        assertFalse("effects play once", b.units[puff].sprite.looping);
        int rifleman = b.spawnEntity(3, 120, 120, 0);
        assertTrue(b.units[rifleman] instanceof Enemy);
        assertEquals(Combatant.class, b.units[b.playerIndex].getClass());

        // Kind 6 takes two slots: the gunner, and right after it a unit of state 3.
        int tower = b.spawnEntity(6, 150, 150, 0);
        assertEquals("the tower gunner's rifleman takes another slot", 3, b.units[tower + 1].state);
        // Fills every remaining slot with kind 128 until `spawnEntity` returns -1, so the next
        // spawn must fail too.
        while (b.spawnEntity(128, 10, 10, 10) >= 0) {
        }
        assertEquals("full", -1, b.spawnEntity(132, 10, 10, 10));
    }

    @Test
    public void tilesLinesAndSight() {
        open(0);
        // x = 53 and y = 47 fall in column 53 / 16 = 3 and row 47 / 16 = 2.
        assertEquals(tile(3, 2), b.tileAt(3 * 16 + 5, 2 * 16 + 15));
        // Negative coordinates clamp to the first tile. Coordinates past the map clamp to its last
        // column 17 and row 11.
        assertEquals("clamped", tile(0, 0), b.tileAt(-40, -3));
        assertEquals("clamped", tile(17, 11), b.tileAt(5000, 900));

        // Row 1 has a wall at column 10; row 3 has a cover tile in its gap.
        assertFalse(b.isLineClear(136, 24, 200, 24, 0x08));
        // Under mask 0x08 the row-3 line passes its cover tile, but under 0x20 the same line is
        // blocked.
        assertTrue(b.isLineClear(136, 56, 200, 56, 0x08));
        assertFalse(b.isLineClear(136, 56, 200, 56, 0x20));
        assertTrue("water does not block sight", b.isLineClear(40, 88, 120, 88, 0x08));

        Unit lead = b.units[b.playerIndex];
        Unit other = b.units[b.secondUnit];
        // The two units first stand on row 1, either side of the wall at column 10, so `canSee` is
        // false. On row 3 it is true, matching the `isLineClear` results above.
        lead.posX = 136 << 8;
        lead.posY = 24 << 8;
        other.posX = 200 << 8;
        other.posY = 24 << 8;
        assertFalse(b.canSee(lead, other));
        other.posY = 56 << 8;
        lead.posY = 56 << 8;
        assertTrue(b.canSee(lead, other));
    }

    @Test
    public void aHitRaisesTheAlarmForTenSeconds() {
        open(0);
        Unit lead = b.units[b.playerIndex];
        // One 10 ms update turns `leadHit` into the alarm: the flag is cleared, the timer starts
        // near 10000 ms and `alarmX` takes the lead's x.
        b.leadHit = true;
        b.update(10);
        assertTrue(b.alarm);
        assertFalse(b.leadHit);
        assertEquals(10000, b.alarmTimer, 20);
        assertEquals(lead.posX, b.alarmX);
        // After 5010 ms the timer is near 4990 and the alarm stays up. A further 5000 ms brings it
        // to zero or below, and the alarm clears.
        b.update(5000);
        assertTrue(b.alarm);
        b.update(5000);
        assertFalse("over after 10 s", b.alarm);
    }

    @Test
    public void theLevelFileGivesSpawnsRoutesAndPosts() {
        open(1);
        // Rebuilding the units from the level file with no frame run yet keeps every state and
        // facing exactly as loaded.
        b.setLevel(1, 0);  // built anew, before a frame can turn anyone
        Unit lead = b.units[b.playerIndex];
        assertEquals(1, lead.state);
        // Spawn tile column 2, row 12: the centres are 2 * 16 + 8 = 40 and 12 * 16 + 8 = 200 once
        // the 8 fraction bits are dropped.
        assertEquals(2 * 16 + 8, lead.posX >> 8);
        assertEquals(12 * 16 + 8, lead.posY >> 8);
        assertEquals(2, b.units[b.secondUnit].state);
        Enemy patrol = (Enemy) b.units[GameDriver.find(3)];
        // The patrol holds the `routes[0]` array itself. Its first entry is the centre x of column
        // 5, which is 88.
        assertEquals("the patrol's route", b.routes[0], patrol.waypoints);
        assertEquals(5 * 16 + 8, b.routes[0][0]);
        // The kind-40 post keeps its reinforcement count in `ammo`, 2 here.
        assertEquals("the post's reinforcements", 2, b.units[GameDriver.find(40)].ammo);
        assertEquals("the sniper faces its row's way", 4, b.units[GameDriver.find(5)].direction);
        // Tile (9, 6) starts with flags 0x08; the gate test turns it to 0x01.
        assertEquals(0x08, b.tileFlags[tile(9, 6)]);
    }

    @Test
    public void finishedTasksTakeEffect() {
        open(1);
        int gate = GameDriver.find(45);
        // Action 130 on the gate sets it targeting itself in mode 10. It also clears tiles (9, 6)
        // and (10, 6) to flags 0x01 and tile map value 0.
        b.handleAction(130, gate);
        assertEquals(gate, b.units[gate].targetId);
        assertEquals(10, b.units[gate].mode);
        assertEquals("the gate's tiles are walkable", 0x01, b.tileFlags[tile(9, 6)]);
        assertEquals(0x01, b.tileFlags[tile(10, 6)]);
        assertEquals(0, game.tileMap[tile(10, 6)]);

        int post = GameDriver.find(40);
        // Action 110 on the post puts a kind-46 charge at the post's x, in mode 11 with a 3000 ms
        // timer.
        b.handleAction(110, post);
        Unit charge = b.units[GameDriver.find(46)];
        assertEquals(11, charge.mode);
        assertEquals(3000, charge.timer);
        assertEquals(b.units[post].posX >> 8, charge.posX >> 8);

        // Reopening mission 0 leaves the mission-1 battle first, through `GameDriver.start`.
        open(0);
        int radio = GameDriver.find(26);
        // Action 160 on the radio ends it in mode 10 and takes `itemCount` to 0. It also raises
        // `objectiveCount` to 1, which is enough for `objectiveDone` in mission index 0.
        b.handleAction(160, radio);
        assertEquals(10, b.units[radio].mode);
        assertEquals(0, b.itemCount);
        assertEquals(1, b.objectiveCount);
        assertTrue("one task meets mission 1's objective", b.objectiveDone);
        // Repeating the action must neither count again nor drive `itemCount` below 0.
        b.handleAction(160, radio);
        assertEquals("a task already done counts once", 0, b.itemCount);
        assertEquals(1, b.objectiveCount);
    }

    @Test
    public void theFlareGoesUpOnlyWithTheObjectiveMetAndItsEndCompletes() {
        open(0);
        Unit lead = b.units[b.playerIndex];
        // Stands the lead on tile (14, 2), centre (232, 40). An update there spawns no kind-133
        // flare until `objectiveDone` is true.
        lead.posX = 14 * 16 + 8 << 8;
        lead.posY = 2 * 16 + 8 << 8;
        b.update(10);
        assertEquals("no flare before the objective", -1, GameDriver.find(133));
        b.objectiveDone = true;
        b.update(10);
        int flare = GameDriver.find(133);
        assertTrue(flare >= 0);
        // Runs up to 40 frames of 100 ms and stops once `missionState` leaves 6. By then the flare
        // has become another kind and the state is 9.
        for (int i = 0; i < 40 && GameDriver.missionState() == 6; i++) {
            b.update(100);
        }
        assertNotEquals(133, b.units[flare].state);
        assertEquals("complete", 9, GameDriver.missionState());
    }

    @Test
    public void theScoreCountsCapturesHeadShotsAndAnUnhurtSquadAndKeepsTheBest() {
        open(0);
        // A score of -1 means none is kept yet. `progressLevel` 4 checks that completing mission 0
        // does not lower the unlock level.
        game.missionScores[0] = -1;
        GameCanvas.progressLevel = 4;
        // One capture and two head shots on an unhurt squad give 90.
        b.captures = 1;
        b.headShots = 2;
        b.setPhase(9);
        assertEquals(90, game.missionScores[0]);
        assertEquals("no mission is locked again", 4, GameCanvas.progressLevel);

        open(0);
        // Nine head shots would pass 100, so the stored score stops at 100.
        b.headShots = 9;
        b.setPhase(9);
        assertEquals("at most 100", 100, game.missionScores[0]);

        open(0);
        // A hit on the lead, turned into the alarm by one update, scores 50. The stored 100 stays
        // because it is higher.
        b.leadHit = true;
        b.update(10);
        b.setPhase(9);
        assertEquals(50, GameDriver.getInt(b, "score"));
        assertEquals("the better score stays", 100, game.missionScores[0]);
    }

    @Test
    public void theEscortWaitsUntilTheLeadComesNear() {
        // The kind-32 escort of mission index 5 waits in mode 0, and an update with the lead far
        // off does not join it.
        open(5);
        int escort = GameDriver.find(32);
        Unit lead = b.units[b.playerIndex];
        assertEquals(0, b.units[escort].mode);
        b.update(10);
        assertEquals(-1, b.joinedEscort);
        // At 20 px to the escort's left on the same y, the next update sets `joinedEscort` and
        // puts the escort in mode 2.
        lead.posX = b.units[escort].posX - (20 << 8);
        lead.posY = b.units[escort].posY;
        b.update(10);
        assertEquals(escort, b.joinedEscort);
        assertEquals("it follows", 2, b.units[escort].mode);
    }

    @Test
    public void minesAndChargesGoOff() {
        open(0);
        Unit lead = b.units[b.playerIndex];
        Unit mine = b.units[GameDriver.find(20)];
        // At 24 px the lead arms the kind-20 mine (mode 12) without setting it off. Moving to 8 px
        // makes it go off.
        lead.posX = mine.posX - (24 << 8);
        lead.posY = mine.posY;
        b.update(10);
        assertEquals("armed by the squad near it", 12, mine.mode);
        lead.posX = mine.posX - (8 << 8);
        Unit second = b.units[b.secondUnit];
        // The second soldier stands 8 px on the other side and is set moving, so both are near at
        // the blast. The lead's `ammo`, read here as health, falls only once, to 40.
        second.posX = mine.posX + (8 << 8);
        second.posY = mine.posY;
        second.setMode(2);
        b.update(10);
        assertEquals("gone off", 9, mine.mode);
        assertEquals("the lead is hurt by one blast, with both soldiers near", 40, lead.ammo);
        b.update(10);
        assertTrue("and the alarm is up", b.alarm);

        // A charge at the radio is placed in mode 11 with a 3000 ms fuse. After 3100 ms it is in
        // mode 12, and within twenty 100 ms frames its slot is empty (state 0).
        b.handleAction(110, GameDriver.find(26));
        Unit charge = b.units[GameDriver.find(46)];
        b.update(3100);
        assertEquals("the fuse has burnt", 12, charge.mode);
        for (int i = 0; i < 20 && charge.state == 46; i++) {
            b.update(100);
        }
        assertEquals("the blast is over", 0, charge.state);

        open(3);
        int bridge = GameDriver.find(9);
        // Action 210 on the kind-9 bridge of mission index 3 lights a fuse. Tile (9, 8) stays 0x01
        // until the 3100 ms update, then turns to 0x04, and the bridge goes to mode 10.
        b.handleAction(210, bridge);
        assertEquals("the bridge stands while the fuse burns", 0x01, b.tileFlags[tile(9, 8)]);
        b.update(3100);
        assertEquals("the blast floods it", 0x04, b.tileFlags[tile(9, 8)]);
        assertEquals(10, b.units[bridge].mode);
    }

    @Test
    public void theLeadFiresOnceEachTimeHeEntersModeEleven() {
        open(0);
        Combatant lead = (Combatant) b.units[b.playerIndex];
        int guard = GameDriver.find(4);
        Unit enemy = b.units[guard];
        // Standing 40 px left of the guard on its row, with `subState` 2 and `followIndex` on the
        // guard, entering mode 11 fires one shot.
        lead.posX = enemy.posX - (40 << 8);
        lead.posY = enemy.posY;
        lead.missChance = -1;  // every roll hits
        lead.followIndex = guard;
        lead.subState = 2;
        lead.setMode(11);
        int health = enemy.ammo;
        b.update(10);
        assertTrue("the shot hits", enemy.ammo < health);
        health = enemy.ammo;
        // `reactTo` on the second soldier stands for a hit on the squad. The lead is still in mode
        // 11 and must not shoot again.
        b.units[b.secondUnit].reactTo(0, 0, 1, 3);
        b.update(10);
        assertEquals("a hit on the squad fires no second shot", health, enemy.ammo);
        // Only leaving mode 11 and entering it anew fires the next shot.
        lead.setMode(12);
        b.update(10);
        lead.setMode(11);
        b.update(10);
        assertTrue("the next order fires again", enemy.ammo < health);
    }

    @Test
    public void theViewFollowsSetCameraWithinTheMap() {
        open(0);
        // `setCamera` only sets the focus; the camera reaches it over forty 20 ms frames.
        b.setCamera(200 << 8, 100 << 8);
        assertEquals(200 << 8, b.focusX);
        assertEquals(100 << 8, b.focusY);
        for (int i = 0; i < 40; i++) {
            b.update(20);
        }
        // Centred means `cameraX` is 200 - 88 and `cameraY` is 100 - 72, half the view's width and
        // height back from the focus.
        assertEquals("centred on the point", 200 - 88, b.cameraX >> 8);
        assertEquals(100 - 72, b.cameraY >> 8);
        // A focus beyond the map clamps the camera to the map size minus the view: the map is 18 *
        // 16 = 288 px wide and 12 * 16 = 192 px high.
        b.setCamera(1000 << 8, 1000 << 8);
        for (int i = 0; i < 40; i++) {
            b.update(20);
        }
        assertEquals("no further than the map's edge", 18 * 16 - GameCanvas.screenWidth, b.cameraX >> 8);
        assertEquals(12 * 16 - BattleScreen.viewHeight, b.cameraY >> 8);
    }

    @Test
    public void theTowerGunnerAimsAtASquadMemberOnItsOwnRow() {
        open(0);
        // A kind-6 gunner at (40, 136), with the lead 30 px further along +x on the same y.
        Enemy gunner = (Enemy) b.units[b.spawnEntity(6, 40, 136, 0)];
        Unit lead = b.units[b.playerIndex];
        lead.posX = 70 << 8;
        lead.posY = gunner.posY;
        // Mode 11 picks lane 4. `rally` toward the lead then moves the gunner to mode 14 and keeps
        // lane 4.
        gunner.setMode(11);
        assertEquals("the lane furthest toward +x", 4, gunner.phase);
        gunner.rally(lead.posX, lead.posY, 1);
        assertEquals(14, gunner.mode);
        assertEquals(4, gunner.phase);
    }

    @Test
    public void aTakedownOfAnEnemyThatFellOnTheWayIsCalledOff() {
        open(0);
        Combatant lead = (Combatant) b.units[b.playerIndex];
        int guard = GameDriver.find(4);
        // The lead on tile (4, 5) heads 16 px right toward a guard 20 px right that is already in
        // mode 10. With `subState` 11 and `followIndex` on that guard, one update ends in
        // `subState` 0 and mode 2.
        lead.posX = 4 * 16 + 8 << 8;
        lead.posY = 5 * 16 + 8 << 8;
        b.units[guard].posX = lead.posX + (20 << 8);
        b.units[guard].posY = lead.posY;
        b.units[guard].mode = 10;
        lead.targetX = lead.destX = lead.posX + (16 << 8);
        lead.targetY = lead.destY = lead.posY;
        lead.setMode(4);
        lead.followIndex = guard;
        lead.subState = 11;
        b.update(10);
        assertEquals(0, lead.subState);
        assertEquals("no capture", 2, lead.mode);
    }

    @Test
    public void reverseAnimationsShowTheirFirstFrame() {
        // Animation needs the loaded sequences but no battle.
        GameDriver.start();  // the sequences are loaded; no mission is needed
        Animation star = new Animation();
        star.reverse = true;
        // Played in reverse and looping, the first frame shown is 1. Stepping back reaches 0, then
        // wraps to 1, the last frame.
        star.play(14600, true, true);
        assertEquals(1, star.frame);
        star.prevFrame();
        assertEquals(0, star.frame);
        star.prevFrame();
        assertEquals("a loop wraps to its last frame", 1, star.frame);
        Animation once = new Animation();
        once.reverse = true;
        // Played in reverse without looping, frame 0 still gets one step before `playing` turns
        // false, and the frame stays 0.
        once.play(21738, true, false);
        once.prevFrame();
        assertTrue("frame 0 plays for its time", once.playing);
        once.prevFrame();
        assertFalse(once.playing);
        assertEquals(0, once.frame);
    }

    @Test
    public void theStopOfAReplacedSoundLeavesTheNewOnePlaying() {
        open(0);
        Player[] sounds = (Player[]) GameDriver.get(game, "sounds");
        // `sounds[1]` is current. A stop event from the replaced `sounds[0]` must leave
        // `soundPlaying` set, while end of media from `sounds[1]` clears it.
        game.currentSound = sounds[1];
        game.soundPlaying = true;
        game.playerUpdate(sounds[0], "stopped", null);
        assertTrue(game.soundPlaying);
        game.playerUpdate(sounds[1], "endOfMedia", null);
        assertFalse(game.soundPlaying);
    }
}
