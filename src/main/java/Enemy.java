/*
 * Drives the units that hunt the player, secondUnit and joinedEscort. Each kind, selected by state
 * (3 and 4, 24, 5, 6 and 25), has its own reset, per-tick update, mode-entry and drawing path.
 * Every tick updateLogic (or updateSeek for kind 25) counts down timers and looks for targets
 * through findTarget and canAttack. It then calls setMode (changeState for kind 25) to switch
 * mode; the entry code sets velocity, timers and spawned entities, and onStep starts the matching
 * animation. Hits arrive through reactTo, applyDamage and rally, which drain ammo (the hit-point
 * pool) and push the unit into hit, freeze or mode-9 states. All units share the world object:
 * units, playerIndex, secondUnit, alarm state, tileFlags and mission counters, with positions in
 * fixed point where 256 raw units make one pixel.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Behaviour depends on both state, the unit kind, and mode, and the same mode number means
 * different things per kind, so most branches below test both. ammo serves as hit points: reset
 * fills it from maxHealth, and reactTo or applyDamage drain it.
 */
public final class Enemy extends Unit {

    /**
     * Starting ammo and the divisor of the health bar in draw: 50 by default, 75 for kind 5 and 90
     * for kind 24. initBoard leaves it untouched for kind 25, whose bar in drawOverlay divides by
     * a fixed 80 instead.
     */
    public int maxHealth;
    /**
     * Set while world.alarm is on and the alarm point was near. It scales mode-4 walking speed by
     * 3/2, makes canAttack accept a visible target in any direction within sightRange, and makes
     * draw show a marker. Cleared when the alarm turns off, which also sends the unit home.
     */
    public boolean alerted;
    /**
     * Position saved when the alarm alerts the unit and used as the path goal once world.alarm
     * turns off; updateBasic's hit mode also overwrites it with the spot where the hit animation
     * ended.
     */
    public int homeX;
    public int homeY;
    /**
     * Detection distance in raw units: 64 px for kinds 3 and 4, 48 px for kind 6, 96 px for kind
     * 24. canAttack compares Chebyshev distance with it and halves it for the two neighbouring
     * directions; for kinds 5 and 6 it becomes the depth of a box below the unit.
     */
    public int sightRange;
    /**
     * Milliseconds left of the marker draw shows in mode 11; set to 1000 on each mode-11 entry and
     * counted down by the update methods of kinds 3, 4 and 24.
     */
    public int alertTimer;
    /**
     * Countdown between repeated effects: 400 ms between puffs in the hit and aiming branches, 100
     * ms between trace samples for kind 6.
     */
    public int attackTimer;
    /**
     * While positive it counts down and clears paused when it runs out; drawOverlay shows kind
     * 25's bar while it is positive. Kind 25 starts it at -1, so nothing fires before the first
     * hit.
     */
    public int statusTimer;
    /**
     * Index into world.units of the unit being aimed at, or -1. Several mode entries read
     * world.units with it, so it must hold a valid slot before setMode(11), setMode(12) or kind
     * 6's setMode(14) runs.
     */
    public int aimIndex;
    /**
     * Flat list of pixel triples; only the first two entries of each triple, x and y, are read,
     * and pathIndex walks the triples in a loop. An exception while reading sets the list to null.
     */
    public int[] waypoints;
    public int pathIndex;
    public int velocityX;
    /**
     * Kind 24: cooldown in ms after a charge starts, counted down each tick; while it is zero or
     * above, a found target makes the unit dodge instead of charging. Kind 6: count of extra rally
     * bursts, reset to 0 on each mode-14 entry, raised by rally and lowered when a burst ends.
     */
    public int chargeTimer;
    /**
     * Kind 25 only: the player or secondUnit slot being watched in updateSeek's idle mode, or -1.
     */
    public int targetSlot;
    /**
     * Kind 25 only: the unit hit when changeState enters mode 12 and marked by drawOverlay in
     * modes 11 and 12; changeState sets it to -1 on entering mode 2 or 9.
     */
    public int lockedSlot;
    /**
     * Raw-unit point the unit aims at. Kind 5 moves it toward its target every tick, kind 24
     * freezes it at the target's position when mode 11 starts, and rally stores the caller's point
     * here.
     */
    public int aimX;
    public int aimY;
    /**
     * Kind 6: origin of the current trace; samples are startX + timer * velocityX and startY +
     * timer * step, shifted down to pixels.
     */
    public int startX;
    public int startY;
    /**
     * Kind 5: number of aim windows used in the current attack, -1 after each mode-2 entry. Kind
     * 6: lane 0 to 4 of the sweep, from farthest left to farthest right.
     */
    public int phase;
    /**
     * Kind 6 sweep direction, +1 or -1; it turns back at lane 4, and stepping below lane 0 ends
     * the sweep.
     */
    public int phaseStep;
    /**
     * Kind 5: which side mode 2 turns to next, facing 6 when true and 12 when false; toggled at
     * each such turn.
     */
    public boolean flip;
    /**
     * Kind 6 downward rate of the trace; every branch that sets it uses 25.
     */
    public int step;
    /**
     * Milliseconds the health bar stays visible after a hit; reactTo sets it to 2000, updateLogic
     * counts it down and draw checks it.
     */
    public int hitFlashTimer;

    public Enemy(BattleScreen screen) {
        super(screen);
    }

    /**
     * Kind 25 is set up by initBoard instead. For other kinds the Unit reset runs first, then the
     * common defaults, then the per-kind overrides, and ammo is filled only after them so a
     * changed maxHealth takes effect.
     */
    public final void reset(int state, int x, int y, int z) {
        if (state == 25) {
            initBoard(state, x, y, z);
            return;
        }
        super.reset(state, x, y, z);
        this.chargeTimer = -1;
        this.maxHealth = 50;
        this.setBounds(-8, -28, 14, 28);
        this.speed = 5;
        this.pathIndex = 0;
        this.flip = true;
        if (this.state == 3 || this.state == 4) {
            this.sightRange = 16384;
        } else if (this.state == 5) {
            this.maxHealth = 75;
            this.setBounds(-9, -12, 18, 16);
            // Shifted by 9, not 8, so in pixels this is twice (viewHeight - 88): with a viewHeight
            // of 200 it is 224 px, and canAttack then tests a box 208 px deep starting 16 px below
            // the unit.
            this.sightRange = BattleScreen.viewHeight - 88 << 9;
        } else if (this.state == 6) {
            this.sightRange = 12288;
            this.phaseStep = 1;
        } else if (this.state == 24) {
            this.sightRange = 24576;
            this.maxHealth = 90;
        }
        this.ammo = this.maxHealth;
        this.aimIndex = -1;
        // Entering mode 2 runs its side effects now: kind 5 picks a facing, kind 6 calls
        // spawnEntity(3, ...) and points the new unit at the player, and a non-null waypoints list
        // moves pathIndex from 0 to 1.
        this.setMode(2);
        // onStep(4) runs after setMode's own onStep, so any facing that mode 2 chose is replaced
        // by facing 4 before the first tick.
        this.onStep(4);
        this.alerted = false;
        // passMask selects the tileFlags bits that count as walkable; updateLogic pushes a unit
        // back out of any tile whose flags share no bit with it, and the sidestep and dodge moves
        // test their candidate tiles with it.
        this.passMask = 37;
    }

    /**
     * Sets up kind 25, which walks by path search instead of waypoints: the open and closed lists
     * and the 15 by 15 grids are allocated fresh, and pathTiles has room for 56 entries. ammo
     * starts at 80, the fixed divisor drawOverlay uses for its bar.
     */
    public final void initBoard(int state, int x, int y, int z) {
        super.reset(state, x, y, z);
        this.onStep(4);
        this.setBounds(-9, -32, 18, 32);
        this.openList = new int[(15 * 15)];
        this.openCount = 0;
        this.closedList = new int[(15 * 15)];
        this.closedCount = 0;
        this.cameFrom = new int[15][15];
        this.gCost = new int[15][15];
        this.fCost = new int[15][15];
        this.heuristic = new int[15][15];
        this.pathTiles = new int[56];
        this.pathSize = 0;
        this.passMask = 37;
        // setMode routes to changeState for kind 25, which in mode 2 clears velocity and both
        // slots; the slots are set to -1 again just below.
        this.setMode(2);
        this.targetSlot = -1;
        this.lockedSlot = -1;
        this.statusTimer = -1;
        // Kind 25 moves at 14 per axis, against 5 for the other kinds.
        this.speed = 14;
        this.ammo = 80;
    }

    /**
     * Switches to a new mode and runs its entry work; kind 25 is handed to changeState. Once in
     * mode 9, which reactTo enters when ammo runs out, only mode 10 is accepted. The mode is
     * stored before the branches run, so nested setMode calls and onStep at the end see it.
     */
    public final void setMode(int mode) {
        if (this.state == 25) {
            changeState(mode);
            return;
        }
        if (this.mode == 9 && mode != 10) {
            return;
        }
        // An idle kind 6 in mode 2 cannot be moved to mode 9 or 10; together with reactTo ignoring
        // it in mode 2, it cannot reach mode 9 until something else changes its mode.
        if (this.state == 6 && this.mode == 2 && (mode == 9 || mode == 10)) {
            return;
        }
        this.mode = mode;
        // Kinds 3, 4 and 24 walk at full speed on both axes toward targetX and targetY, so
        // diagonal moves run at speed on each axis. Alerted units move 3/2 as fast: speed 5 gives
        // 7 per axis after integer division, and -5 gives -7.
        if (this.mode == 4 && (this.state == 3 || this.state == 4 || this.state == 24)) {
            if (this.posX < this.targetX) {
                this.velX = speed;
            } else {
                this.velX = -speed;
            }
            if (this.posY < this.targetY) {
                this.velY = speed;
            } else {
                this.velY = -speed;
            }
            if (alerted) {
                this.velY = this.velY * 3 / 2;
                this.velX = this.velX * 3 / 2;
            }
            this.timer = 1000;
        } else if (this.mode == 4) {
            // Other kinds entering mode 4 drift at velX 16 with no vertical motion; targetX is not
            // consulted.
            this.velY = 0;
            this.velX = 16;
        } else if (this.mode == 2) {
            // phase -1 marks a fresh idle period; kind 5's mode-11 entry picks a new aim point
            // only while phase is 0 or below.
            this.phase = -1;
            this.timer = 1000;
            // Kind 5 turns each time it enters mode 2: from 6 or 12 back to 4, otherwise to 6 or
            // 12 in turn. Starting at 4 with flip true, the sequence is 6, 4, 12, 4, 6.
            if (this.state == 5) {
                if (this.direction == 6 || this.direction == 12) {
                    this.direction = 4;
                } else if (this.flip) {
                    this.direction = 6;
                    this.flip = false;
                } else {
                    this.direction = 12;
                    this.flip = true;
                }
            } else if (this.state == 6) {
                // Kind 6 calls spawnEntity(3, ...) 24 px above itself on every mode-2 entry and
                // steers the new unit toward the player.
                int lit = world.spawnEntity(3, (this.posX >> 8), (this.posY >> 8) - 24, (this.posZ >> 8));
                world.units[lit].steerToward((world.units[world.playerIndex].posX), (world.units[world.playerIndex].posY));
            }
            this.velX = 0;
            this.velY = 0;
            // With a waypoint list the next triple becomes dest, scaled to raw units, and the wait
            // becomes 2500 ms. A list of 6 entries holds two points, so pathIndex goes 0, 1, 0. An
            // out-of-range read throws, and the catch sets waypoints to null so later entries skip
            // this block.
            if (this.waypoints != null) {
                try {
                    this.timer = 2500;
                    this.pathIndex++;
                    if (this.pathIndex >= this.waypoints.length / 3) {
                        this.pathIndex = 0;
                    }
                    this.destX = this.waypoints[this.pathIndex * 3] << 8;
                    this.destY = this.waypoints[this.pathIndex * 3 + 1] << 8;
                } catch (Exception ex) {
                    this.waypoints = null;
                }
            }
        } else if (this.mode == 6) {
            // Mode 6 follows a hit: face the unit at aimIndex if there is one, stop, and hold 2000
            // ms; the update methods leave it when the animation ends.
            if (this.aimIndex >= 0) {
                this.steerToward((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
            }
            this.velX = 0;
            this.velY = 0;
            this.timer = 2000;
        } else if (this.mode == 0) {
            this.velX = 0;
            this.velY = 0;
        } else if (this.mode == 9) {
            world.game.playSound(7);
            // Each death bumps enemiesDown. Kinds 3, 4 and 24 within 128 px (32768) that can see
            // this unit get a path here.
            this.velX = 0;
            this.velY = 0;
            this.timer = 0;
            world.enemiesDown++;
            // setCamera may run once per matching ally, each time with this unit's position.
            for (int i = 0; i < world.units.length; i++) {
                if (world.units[i] != null && world.units[i].mode != 10 && world.units[i].mode != 9 && (world.units[i].state == 3 || world.units[i].state == 4 || world.units[i].state == 24) && Unit.chebyshevDist(this.posX, this.posY, (world.units[i].posX), (world.units[i].posY)) < 32768 && world.canSee(this, world.units[i])) {
                    world.units[i].planPathTo(this.posX, this.posY);
                    world.setCamera(this.posX, this.posY);
                }
            }
        } else if (this.mode == 10) {
            // Kinds other than 6 are moved to posZ -25600, which is -100 in pixels.
            if (this.state != 6) {
                this.posZ = -25600;
            }
            // missionTable rows are 9 wide per missionIndex. Entry 2 picks which deaths count (3:
            // only kind 5; 1: all), and entry 3 is the count at which objectiveDone is set. The two
            // tests exclude each other, so a death counts once.
            if (world.missionTable[world.missionIndex * 9 + 2] == 3 && this.state == 5) {
                world.objectiveCount++;
                if (world.objectiveCount >= world.missionTable[world.missionIndex * 9 + 3]) {
                    world.objectiveDone = true;
                }
            }
            if (world.missionTable[world.missionIndex * 9 + 2] == 1) {
                world.objectiveCount++;
                if (world.objectiveCount >= world.missionTable[world.missionIndex * 9 + 3]) {
                    world.objectiveDone = true;
                }
            }
        } else if (this.mode == 100) {
            world.game.playSound(7);
            this.velX = 0;
            this.velY = 0;
            this.timer = 0;
            for (int i = 0; i < world.units.length; i++) {
                // The cast requires every unit of kind 3, 4, 24 or 6 to be a Enemy.
                if (world.units[i] != null && world.units[i].mode != 10 && world.units[i].mode != 9 && (world.units[i].state == 3 || world.units[i].state == 4 || world.units[i].state == 24 || world.units[i].state == 6) && ((Enemy) world.units[i]).canAttack(this)) {
                    world.setCamera(this.posX, this.posY);
                }
            }
            // Mode 100 ends as mode 9 without going through setMode(9). enemiesDown is not counted
            // and no allies are sent here; only the camera pans.
            this.mode = 9;
        } else if (this.mode == 11) {
            // Every kind but 6 turns to the target first, which needs aimIndex to be a valid slot.
            if (this.state != 6) {
                this.steerToward((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
            }
            if (this.state == 5) {
                // Kind 5 picks an aim point near the target only at the start of an attack.
                // nextInt() % 16 lies in -15..15, so the point is up to 15 px off in x and 7 px in
                // y, and it is never above the unit's own y. Re-entries with phase above 0 keep
                // the point updateMelee has been moving.
                if (this.phase <= 0) {
                    this.aimX = (world.units[this.aimIndex].posX) + (world.random.nextInt() % 16 << 8);
                    this.aimY = (world.units[this.aimIndex].posY) + (world.random.nextInt() % 8 << 8);
                    if (this.aimY < this.posY) {
                        this.aimY = this.posY;
                    }
                    this.phase = 0;
                }
                this.timer = 1000;
            } else if (this.state == 6) {
                // Kind 6 either traces toward a found target or, with none, sweeps the five fixed
                // lanes; the trace itself is sampled in updateArcher.
                this.aimIndex = this.findTarget();
                if (this.aimIndex >= 0) {
                    this.startX = this.posX;
                    this.startY = this.posY;
                    int dt = 25;
                    int deltaY = ((world.units[this.aimIndex].posY) - this.startY) >> 8;
                    int deltaX = ((world.units[this.aimIndex].posX) - this.startX) >> 8;
                    this.step = dt;
                    // Integer division, truncated toward zero. A target 40 px across and 100 px
                    // further in +y gives 25 * 40 / 100 = 10, which is phase 3. A target on the
                    // same row counts as 1 px further in +y.
                    this.velocityX = (dt * deltaX / (deltaY == 0 ? 1 : deltaY));
                    // The slope picks a lane: below -16 is lane 0, -16 to -6 lane 1, -5 to 5 lane
                    // 2, 6 to 16 lane 3, above 16 lane 4.
                    if (this.velocityX < -16) {
                        this.phase = 0;
                    } else if (this.velocityX < -5) {
                        this.phase = 1;
                    } else if (velocityX > 16) {
                        this.phase = 4;
                    } else if (this.velocityX > 5) {
                        this.phase = 3;
                    } else {
                        this.phase = 2;
                    }
                } else {
                    // With no target the lane moves one step and turns back at 4. With phaseStep 1
                    // and phase -1 after mode 2, successive entries visit 0, 1, 2, 3, 4, 3, 2, 1,
                    // 0; the next step below 0 resets to lane 0, phaseStep 1, and enters mode 12
                    // instead of tracing.
                    this.aimIndex = -1;
                    this.phase += this.phaseStep;
                    if (this.phase >= 4) {
                        this.phase = 4;
                        this.phaseStep = -1;
                    } else if (this.phase < 0) {
                        this.phase = 0;
                        this.phaseStep = 1;
                        this.setMode(12);
                        return;
                    }
                    this.step = 25;
                    // Each lane starts the trace 8 px above the unit and 0, 8 or 16 px to either
                    // side. velocityX is the sideways drift against step 25 downward, so lane 0
                    // drifts one unit left per unit down and lane 1 ten units per 25.
                    if (this.phase <= 0) {
                        this.startX = this.posX - 4096;
                        this.startY = this.posY - 2048;
                        this.velocityX = -25;
                    } else if (this.phase == 1) {
                        this.startX = this.posX - 2048;
                        this.startY = this.posY - 2048;
                        this.velocityX = -10;
                    } else if (this.phase == 2) {
                        this.startX = this.posX;
                        this.startY = this.posY - 2048;
                        this.velocityX = 0;
                    } else if (this.phase == 3) {
                        this.startX = this.posX + 2048;
                        this.startY = this.posY - 2048;
                        this.velocityX = 10;
                    } else if (this.phase >= 4) {
                        this.startX = this.posX + 4096;
                        this.startY = this.posY - 2048;
                        this.velocityX = 25;
                    }
                }
                // updateArcher counts timer up from 0, and the sample point moves out along the
                // line as it grows.
                this.timer = 0;
            } else if (this.state == 24) {
                // Kind 24 starts a 10000 ms cooldown, pauses for 1000 ms, winds up for 3000 ms,
                // and fixes aimX and aimY at the target's position now, so the launch in mode 110
                // goes where the target stood at this moment.
                this.chargeTimer = 10000;
                this.paused = true;
                this.statusTimer = 1000;
                this.timer = 3000;
                this.aimX = (world.units[this.aimIndex].posX);
                this.aimY = (world.units[this.aimIndex].posY);
            } else {
                // Kinds 3 and 4 pause 300 ms before mode 12, during which updateBasic spawns puffs
                // near the target.
                world.game.playSound(9);
                this.timer = 300;
                this.paused = true;
                this.statusTimer = 300;
            }
            this.alertTimer = 1000;
            this.velX = 0;
            this.velY = 0;
        } else if (this.mode == 12) {
            this.paused = false;
            // Kinds 3 and 4 also make the target's position their dest, so the later re-plan in
            // updateBasic's mode 12 heads there; kind 24 keeps its dest because it sets its own
            // below.
            if (this.state == 3 || this.state == 4 || this.state == 24) {
                this.steerToward((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
                if (this.state != 24) {
                    this.destX = (world.units[aimIndex].posX);
                    this.destY = (world.units[aimIndex].posY);
                }
            }
            // Kind 5 acts on the aim point: addPoint gets the line from the unit to it,
            // spawnEntity(128, ...) is placed there, and a 1500 ms wait follows before mode 2.
            if (this.state == 5) {
                world.game.playSound(10);
                world.addPoint(this.posX, this.posY, this.aimX, this.aimY);
                world.spawnEntity(128, this.aimX >> 8, this.aimY >> 8, this.aimY >> 8);
                this.timer = 1500;
            } else if (this.state == 6) {
                this.timer = 3000;
            } else if (this.state == 24) {
                // step sideways to the line towards the aim point
                int dx = this.aimX - this.posX;
                int dy;
                int sideY;
                int sideX;
                // The larger axis of the offset to the aim point gets a 48 px step (12288); the
                // other gets 48 * minor / major raw units, under 48 raw units and so less than one
                // pixel. With the aim mostly below, the step is 48 px sideways in x.
                if (Math.abs(dy = this.aimY - this.posY) > Math.abs(dx)) {
                    sideY = dx * 48 / dy;
                    sideX = 12288;
                } else {
                    sideX = dy * 48 / dx;
                    sideY = 12288;
                }
                // nextInt() % 2 is negative only for negative odd values, so the first side is
                // tried about one time in four; otherwise, or if that tile is not walkable, the
                // opposite side is tried. Moves use 4/3 of speed, 6 per axis for speed 5.
                if (world.random.nextInt() % 2 < 0 && (world.tileFlags[world.tileAt(this.posX - sideX >> 8, this.posY + sideY >> 8)] & this.passMask) != 0) {
                    this.targetX = this.posX - sideX;
                    this.targetY = this.posY + sideY;
                    this.destX = this.targetX;
                    this.destY = this.targetY;
                    if (this.posX < this.targetX) {
                        this.velX = this.speed * 4 / 3;
                    } else {
                        this.velX = -(this.speed * 4) / 3;
                    }
                    if (this.posY < this.targetY) {
                        this.velY = this.speed * 4 / 3;
                    } else {
                        this.velY = -(this.speed * 4) / 3;
                    }
                    this.steerToward(destX, destY);
                } else if ((world.tileFlags[world.tileAt(this.posX + sideX >> 8, this.posY - sideY >> 8)] & this.passMask) != 0) {
                    this.targetX = this.posX + sideX;
                    this.targetY = this.posY - sideY;
                    this.destX = this.targetX;
                    this.destY = this.targetY;
                    if (this.posX < this.targetX) {
                        this.velX = this.speed * 4 / 3;
                    } else {
                        this.velX = -(this.speed * 4) / 3;
                    }
                    if (this.posY < this.targetY) {
                        this.velY = this.speed * 4 / 3;
                    } else {
                        this.velY = -(this.speed * 4) / 3;
                    }
                    this.steerToward(destX, destY);
                } else {
                    // If neither side is walkable, the fallback swaps and halves the two
                    // components, moving 24 px along the other axis toward smaller coordinates; if
                    // that tile is not walkable either, the unit goes back to mode 2.
                    int shiftX = sideY >> 1;
                    int shiftY = sideX >> 1;
                    if ((world.tileFlags[world.tileAt(this.posX - shiftX >> 8, this.posY - shiftY >> 8)] & this.passMask) != 0) {
                        this.targetX = this.posX - shiftX;
                        this.targetY = this.posY - shiftY;
                        this.destX = this.targetX;
                        this.destY = this.targetY;
                        if (this.posX < this.targetX) {
                            this.velX = this.speed * 4 / 3;
                        } else {
                            this.velX = -(this.speed * 4) / 3;
                        }
                        if (this.posY < this.targetY) {
                            this.velY = this.speed * 4 / 3;
                        } else {
                            this.velY = -(this.speed * 4) / 3;
                        }
                        this.steerToward(this.destX, this.destY);
                    } else {
                        this.setMode(2);
                    }
                }
            } else {
                // Kinds 3 and 4 hit their target with amount 2 if canSee passes from the target to
                // this unit and, when the target is gathering, a line test with mask 88 between
                // them also passes; the cast needs the target to be a Combatant.
                Combatant other = (Combatant) world.units[aimIndex];
                if (world.canSee(other, this)) {
                    if (!other.gathering || world.isLineClear(other.posX >> 8, other.posY >> 8, this.posX >> 8, this.posY >> 8, 88)) {
                        other.reactTo(this.posX, this.posY, 2, this.state);
                    }
                }
                this.timer = 1500;
            }
        } else if (this.mode == 110) {
            // Calls spawnEntity(129, ...) at the unit and launches the result at aimX, aimY;
            // reactTo ignores sourceState 129 for kinds 6 and 24.
            int si = world.spawnEntity(129, this.posX >> 8, this.posY >> 8, this.posY >> 8);
            world.units[si].launch(this.aimX, this.aimY);
        } else if (this.mode == 67) {
            if (aimIndex >= 0) {
                // dodge sideways relative to the target
                int dx = (world.units[aimIndex].posX) - this.posX;
                int dy;
                int sideY;
                int sideX;
                // Dodges 16 px (4096) along the minor axis of the line to the target, with the
                // same one-in-four side choice as kind 24's sidestep; the third candidate swaps
                // the two components, moving 16 px toward smaller coordinates.
                if (Math.abs(dy = (world.units[aimIndex].posY) - this.posY) > Math.abs(dx)) {
                    sideY = dx * 16 / dy;
                    sideX = 4096;
                } else {
                    sideX = dy * 16 / dx;
                    sideY = 4096;
                }
                if (world.random.nextInt() % 2 < 0 && (world.tileFlags[world.tileAt(this.posX - sideX >> 8, this.posY + sideY >> 8)] & this.passMask) != 0) {
                    this.targetX = this.posX - sideX;
                    this.targetY = this.posY + sideY;
                    this.destX = this.targetX;
                    this.destY = this.targetY;
                    if (this.posX < this.targetX) {
                        this.velX = this.speed * 4 / 3;
                    } else {
                        this.velX = -(this.speed * 4) / 3;
                    }
                    if (this.posY < this.targetY) {
                        this.velY = this.speed * 4 / 3;
                    } else {
                        this.velY = -(this.speed * 4) / 3;
                    }
                    this.steerToward(this.destX, this.destY);
                } else if ((world.tileFlags[world.tileAt(this.posX + sideX >> 8, this.posY - sideY >> 8)] & this.passMask) != 0) {
                    this.targetX = this.posX + sideX;
                    this.targetY = this.posY - sideY;
                    this.destX = this.targetX;
                    this.destY = this.targetY;
                    if (this.posX < this.targetX) {
                        this.velX = this.speed * 4 / 3;
                    } else {
                        this.velX = -(this.speed * 4) / 3;
                    }
                    if (this.posY < this.targetY) {
                        this.velY = this.speed * 4 / 3;
                    } else {
                        this.velY = -(this.speed * 4) / 3;
                    }
                    this.steerToward(this.destX, this.destY);
                } else if ((world.tileFlags[world.tileAt(this.posX - sideY >> 8, this.posY - sideX >> 8)] & this.passMask) != 0) {
                    this.targetX = this.posX - sideY;
                    this.targetY = this.posY - sideX;
                    this.destX = this.targetX;
                    this.destY = this.targetY;
                    if (this.posX < this.targetX) {
                        this.velX = this.speed * 4 / 3;
                    } else {
                        this.velX = -(this.speed * 4) / 3;
                    }
                    if (this.posY < this.targetY) {
                        this.velY = this.speed * 4 / 3;
                    } else {
                        this.velY = -(this.speed * 4) / 3;
                    }
                    this.steerToward(this.destX, this.destY);
                } else {
                    this.setMode(2);
                }
                // steerToward toward the target runs last, after any fallback to mode 2 above.
                this.steerToward((world.units[aimIndex].posX), (world.units[aimIndex].posY));
            } else {
                this.setMode(2);
            }
        } else if (this.mode == 14) {
            // Kind 6 recomputes the trace slope toward aimIndex, which rally has just set from its
            // caller, and resets chargeTimer so each burst starts with no extra bursts queued; the
            // lane mapping matches mode 11's.
            if (this.state == 6) {
                this.startX = this.posX;
                this.startY = this.posY;
                int dt = 25;
                int deltaY = ((world.units[this.aimIndex].posY) - this.startY) >> 8;
                int deltaX = ((world.units[this.aimIndex].posX) - this.startX) >> 8;
                this.step = dt;
                this.velocityX = (dt * deltaX / (deltaY == 0 ? 1 : deltaY));
                if (this.velocityX < -16) {
                    this.phase = 0;
                } else if (this.velocityX < -5) {
                    this.phase = 1;
                } else if (this.velocityX > 16) {
                    this.phase = 4;
                } else if (this.velocityX > 5) {
                    this.phase = 3;
                } else {
                    this.phase = 2;
                }
                this.timer = 0;
                this.chargeTimer = 0;
            } else {
                this.velX = 0;
                this.velY = 0;
                this.steerToward(this.aimX, this.aimY);
                // Kind 5 hides and pauses; updateMelee restores both when the 5000 ms run out.
                if (this.state == 5) {
                    this.visible = false;
                    this.paused = true;
                } else {
                    // Kinds 3, 4 and 24 freeze every kind-3 or kind-4 unit within 32 px that this
                    // unit can see, turning it to the aim point. Their mode is written directly,
                    // so their own setMode entry work and animation change are skipped, and they
                    // wait 3000 ms.
                    for (int i = 0; i < world.units.length; i++) {
                        if (world.units[i] != null && world.units[i].mode != 10 && world.units[i].mode != 9 && (world.units[i].state == 3 || world.units[i].state == 4) && Unit.chebyshevDist(this.posX, this.posY, (world.units[i].posX), (world.units[i].posY)) < 8192 && world.canSee(this, world.units[i])) {
                            world.units[i].velX = 0;
                            world.units[i].velY = 0;
                            world.units[i].steerToward(this.aimX, this.aimY);
                            world.units[i].mode = 14;
                            world.units[i].timer = 3000;
                        }
                    }
                }
                this.timer = 5000;
            }
        }

        // Runs after every branch so the animation matches the new mode and facing; branches that
        // call setMode again have already run it once.
        this.onStep(this.direction);
    }

    /**
     * Mode switch for kind 25. Mode 10 is final and mode 9 accepts only 10. Modes 11 and 12 read
     * world.units[lockedSlot], so lockedSlot must hold a valid slot before either is entered.
     */
    public final void changeState(int mode) {
        if (this.mode == 9 && mode != 10) {
            return;
        }
        if (this.mode == 10) {
            return;
        }
        this.mode = mode;
        // Entering mode 2 or 9 stops the unit and sets both slots to -1, so updateSeek picks a
        // fresh target afterwards.
        if (this.mode == 2 || this.mode == 9) {
            this.velX = 0;
            this.velY = 0;
            this.targetSlot = -1;
            this.lockedSlot = -1;
        }
        if (this.mode == 11) {
            // A locked kind-34 unit gets 1500 ms in mode 11, any other unit 500 ms.
            if (world.units[lockedSlot].state == 34) {
                this.timer = 1500;
            } else {
                this.timer = 500;
            }
        }
        if (this.mode == 12) {
            // Entering mode 12 hits the locked unit with amount 3; a kind-34 unit is hit in any
            // case, others only when neither in water nor gathering, which needs them to be
            // Combatants.
            if (world.units[lockedSlot].state == 34) {
                (world.units[lockedSlot]).reactTo(this.posX, this.posY, 3, this.state);
            } else if (!((Combatant) world.units[lockedSlot]).inWater && !((Combatant) world.units[lockedSlot]).gathering) {
                (world.units[lockedSlot]).reactTo(this.posX, this.posY, 3, this.state);
            }
        }
        // Direction bits are ORed into the current facing without clearing it: 2 for +x, 8 for -x,
        // 4 for +y, 1 for -y. A facing of 2 with a move toward +y gives 6. Velocity on an axis is
        // 0 when the unit already sits on the target coordinate.
        if (mode == 4) {
            if (this.posX < this.targetX) {
                this.velX = this.speed;
                this.direction |= 2;
            } else if (this.posX > this.targetX) {
                this.velX = -this.speed;
                this.direction |= 8;
            } else {
                this.velX = 0;
            }
            if (this.posY < this.targetY) {
                this.velY = this.speed;
                this.direction |= 4;
            } else if (this.posY > this.targetY) {
                this.velY = -this.speed;
                this.direction |= 1;
            } else {
                this.velY = 0;
            }
        }
        // Mode 67 advances to the next waypoint the way setMode's mode 2 does, then runs findPath
        // toward it and turns that way; an out-of-range read sets waypoints to null.
        if (this.mode == 67) {
            if (this.waypoints != null) {
                try {
                    this.timer = 2500;
                    this.pathIndex++;
                    if (this.pathIndex >= this.waypoints.length / 3) {
                        this.pathIndex = 0;
                    }
                    this.destX = this.waypoints[this.pathIndex * 3] << 8;
                    this.destY = this.waypoints[this.pathIndex * 3 + 1] << 8;
                    this.findPath(this.destX, this.destY);
                    this.steerToward(this.destX, this.destY);
                } catch (Exception ex) {
                    this.waypoints = null;
                }
            }
        }
        if (this.mode == 6) {
            this.velY = 0;
            this.velX = 0;
        }
        // updateSeek counts this down and sets world.actionPending once it falls below zero.
        if (this.mode == 10) {
            this.timer = 3000;
        }
        this.onStep(this.direction);
    }

    /**
     * Per-tick update; every timer here is reduced by delta, and movement reversal uses velocity
     * times delta.
     */
    public final void updateLogic(int delta) {
        if (this.state == 25) {
            updateSeek(delta);
            return;
        }
        // When statusTimer runs out, paused is cleared so the unit resumes.
        if (this.statusTimer > 0) {
            this.statusTimer -= delta;
            if (this.statusTimer <= 0) {
                this.paused = false;
            }
        }
        if (this.hitFlashTimer > 0) {
            this.hitFlashTimer -= delta;
        }
        byte tile;
        // For every kind but 5, standing on a tile whose flags share no bit with passMask undoes
        // velX * delta and velY * delta, makes the current spot the goal and enters mode 2,
        // skipping the per-kind update this tick.
        if (this.state != 5 && ((tile = world.tileFlags[world.tileAt((this.posX >> 8), (this.posY >> 8))]) & this.passMask) == 0) {
            this.posX -= this.velX * delta;
            this.posY -= this.velY * delta;
            this.destX = this.posX;
            this.destY = this.posY;
            this.setMode(2);
            return;
        }

        if (this.state == 3 || this.state == 4) {
            this.updateBasic(delta);
        } else if (this.state == 24) {
            this.updateCharger(delta);
        } else if (this.state == 5) {
            this.updateMelee(delta);
        } else if (this.state == 6) {
            this.updateArcher(delta);
        }
        // Mode 9 moves to mode 10 once its animation has stopped; in mode 10 active follows
        // sprite.playing, so it turns false when that animation is done.
        if (this.mode == 9 && !this.sprite.playing) {
            this.setMode(10);
        }
        if (this.mode == 10) {
            this.active = this.sprite.playing;
        }

    }

    /**
     * Kinds 3 and 4. The alarm response runs first, then the mode blocks in order; a mode changed
     * by an earlier block is handled by any later block in the same tick, while blocks that return
     * end the tick.
     */
    public final void updateBasic(int delta) {
        if (this.alertTimer > 0) {
            this.alertTimer -= delta;
        }
        // Alert when world.alarm holds and its point is within 128 px with a clear line. Home
        // is stored so the unit walks back once the alarm clears.
        if (world.alarm && Unit.chebyshevDist(this.posX, this.posY, world.alarmX, world.alarmY) < 32768 && world.isLineClear(this.posX >> 8, this.posY >> 8, world.alarmX >> 8, world.alarmY >> 8, ~this.passMask) && !this.alerted) {
            this.alerted = true;
            this.alertTimer = 1000;
            this.homeX = this.posX;
            this.homeY = this.posY;
            planPathTo(world.alarmX, world.alarmY);
        }
        // When the alarm turns off the unit drops its alert and plans back to the position saved
        // when the alert was raised.
        if (!world.alarm && this.alerted) {
            this.alerted = false;
            planPathTo(this.homeX, this.homeY);
        }
        // Walking: a found target interrupts the path at once. Otherwise the unit is clamped onto
        // targetX and targetY once it has passed them, for example moving with velX -5 and already
        // at a smaller x than targetX.
        if (this.mode == 4) {
            if (findTarget() >= 0) {
                this.aimIndex = findTarget();
                this.setMode(11);
                world.setCamera((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
                return;
            }

            if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX) {
                this.velX = 0;
                this.posX = this.targetX;
            }
            if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY) {
                this.posY = this.targetY;
                this.velY = 0;
            }
            // An alerted unit within 48 px of the alarm point with no target stops and waits in
            // mode 2.
            if (this.alerted && Unit.chebyshevDist(this.posX, this.posY, world.alarmX, world.alarmY) < 12288 && findTarget() < 0) {
                this.aimIndex = this.findTarget();
                this.setMode(2);
            }
            // At the current path point the unit stops if it is also the final dest; otherwise
            // computePath picks the next point.
            if (this.posX == this.targetX && this.posY == this.targetY) {
                if (this.posX == this.destX && this.posY == this.destY) {
                    this.aimIndex = findTarget();
                    this.setMode(2);
                } else {
                    this.computePath();
                }
            }
        }
        // The dodge ends in mode 2 once its point is reached, clamped the same way.
        if (this.mode == 67) {
            if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX) {
                this.velX = 0;
                this.posX = this.targetX;
            }
            if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY) {
                this.posY = this.targetY;
                this.velY = 0;
            }
            if (this.posX == this.targetX && this.posY == this.targetY) {
                this.setMode(2);
            }
        }
        // Idle: a found target starts mode 11. Otherwise a known aimIndex keeps the unit turning
        // to and re-planning toward that unit each tick, and every 100 ms after the timer runs out
        // a non-alerted unit re-plans toward dest or, when already there, re-enters mode 2, which
        // loads the next waypoint.
        if (this.mode == 2) {
            this.timer -= delta;
            int found = this.findTarget();
            if (found >= 0) {
                this.aimIndex = found;
                this.setMode(11);
                world.setCamera((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
                return;
            }

            if (this.aimIndex >= 0) {
                this.steerToward((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
                this.planPathTo((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
            }
            if (this.timer < 0) {
                this.timer = 100;
                if (!this.alerted) {
                    if (this.posX == this.destX && this.posY == this.destY) {
                        this.setMode(2);
                    } else {
                        this.planPathTo(destX, destY);
                    }
                }
            }
        }
        int puffX;
        int puffY;
        if (this.mode == 11) {
            this.attackTimer -= delta;
            // While aiming, every 400 ms a puff appears up to 15 px from the target if canSee
            // passes from the target to this unit; when the 300 ms timer runs out the unit moves
            // to mode 12.
            if (this.attackTimer < 0 && world.canSee(world.units[this.aimIndex], this)) {
                this.attackTimer = 400;
                puffX = (world.units[this.aimIndex].posX >> 8) + world.random.nextInt() % 16;
                puffY = (world.units[this.aimIndex].posY >> 8) + world.random.nextInt() % 16;
                world.spawnEntity(132, puffX, puffY, puffY);
            }
            this.timer -= delta;
            if (this.timer < 0) {
                this.paused = false;
                this.setMode(12);
            }
        }
        // After mode 12's entry the unit keeps facing the target. When the 1500 ms wait ends it
        // dodges if a target is still found, otherwise it plans toward dest, which mode 12's entry
        // set to the target's position.
        if (this.mode == 12) {
            this.steerToward((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
            this.timer -= delta;
            if (this.timer < 0) {
                if (findTarget() >= 0) {
                    this.aimIndex = findTarget();
                    world.setCamera((world.units[aimIndex].posX), (world.units[aimIndex].posY));
                    this.setMode(67);
                } else {
                    this.planPathTo(this.destX, this.destY);
                }
            }
        }
        // Hit reaction: puffs every 400 ms until the animation stops. Then a unit with an aimIndex
        // pans the camera if kind 3, 4 or 24 units with a different targetIndex are within 32 px,
        // saves home and walks half way toward the target; one without becomes alerted and looks
        // for a target.
        if (this.mode == 6) {
            this.timer -= delta;
            this.attackTimer -= delta;
            if (this.attackTimer < 0) {
                this.attackTimer = 400;
                puffX = (this.posX >> 8) + world.random.nextInt() % 16;
                puffY = (this.posY >> 8) + world.random.nextInt() % 16;
                world.spawnEntity(132, puffX, puffY, puffY);
            }
            if (!this.sprite.playing) {
                this.paused = false;
                if (this.aimIndex >= 0) {
                    for (int i = 0; i < world.units.length; i++) {
                        if (world.units[i] != null && world.units[i].mode != 10 && world.units[i].mode != 9 && (world.units[i].state == 3 || world.units[i].state == 4 || world.units[i].state == 24) && world.units[i].targetIndex != this.targetIndex && (Unit.chebyshevDist(this.posX, this.posY, (world.units[i].posX), (world.units[i].posY)) < 8192)) {
                            world.setCamera(this.posX, this.posY);
                        }
                    }
                    // move half way towards the target
                    int dy = (world.units[aimIndex].posY) - this.posY;
                    int dx = (world.units[aimIndex].posX) - this.posX;
                    int stepY;
                    int stepX;
                    // Half the longer axis, with the shorter scaled to stay on the line: dx 40 px
                    // and dy 100 px give stepY 50 px and stepX 50 * 40 / 100 = 20 px. The product
                    // stepY * dx must stay below 2^31, which holds with both offsets under 256 px.
                    if (Math.abs(dy) > Math.abs(dx)) {
                        stepX = (stepY = dy >> 1) * dx / dy;
                    } else {
                        stepY = (stepX = dx >> 1) * dy / dx;
                    }
                    this.homeX = this.posX;
                    this.homeY = this.posY;
                    planPathTo(this.posX + stepX, this.posY + stepY);
                } else {
                    this.alerted = true;
                    this.aimIndex = findTarget();
                    if (this.aimIndex >= 0) {
                        world.setCamera((world.units[aimIndex].posX), (world.units[aimIndex].posY));
                        this.setMode(11);
                    } else {
                        this.setMode(2);
                    }
                }
            }
        }
        // Frozen after rally: each tick a found target with a clear mask-88 line to this unit is
        // hit with amount 2 and the unit dodges; otherwise it dodges when the wait runs out. rally
        // adds 1000 ms to the wait per call.
        if (this.mode == 14) {
            this.timer -= delta;
            this.aimIndex = this.findTarget();
            if (this.aimIndex >= 0) {
                Unit unit = world.units[this.aimIndex];
                if (world.isLineClear(unit.posX >> 8, unit.posY >> 8, this.posX >> 8, this.posY >> 8, 88)) {
                    unit.reactTo(this.posX, this.posY, 2, this.state);
                    setMode(67);
                    return;
                }
            }
            if (this.timer < 0) {
                setMode(67);
            }
        }
    }

    /**
     * Kind 24. Like updateBasic, but the alarm needs no clear line, and a found target leads to
     * mode 11 only while chargeTimer is below 0, otherwise to a dodge. A charge runs mode 11, then
     * 110 when the wind-up ends, then 12 after the launch animation, then 2 once the sidestep
     * point is reached.
     */
    public final void updateCharger(int delta) {
        if (this.chargeTimer >= 0) {
            this.chargeTimer -= delta;
        }
        if (this.alertTimer > 0) {
            this.alertTimer -= delta;
        }
        if (world.alarm && Unit.chebyshevDist(this.posX, this.posY, world.alarmX, world.alarmY) < 32768) {
            if (!this.alerted) {
                this.alerted = true;
                this.alertTimer = 1000;
                this.homeX = this.posX;
                this.homeY = this.posY;
                planPathTo(world.alarmX, world.alarmY);
            }
        }
        if (!world.alarm && this.alerted) {
            this.alerted = false;
            planPathTo(this.homeX, this.homeY);
        }
        if (this.mode == 4) {
            this.aimIndex = this.findTarget();
            if (this.aimIndex >= 0) {
                if (this.chargeTimer < 0) {
                    this.setMode(11);
                } else {
                    this.setMode(67);
                }
                world.setCamera((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
                return;
            }

            if (this.alerted && !world.alarm) {
                this.alerted = false;
                planPathTo(this.homeX, this.homeY);
            }
            if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX) {
                this.velX = 0;
                this.posX = this.targetX;
            }
            if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY) {
                this.posY = this.targetY;
                this.velY = 0;
            }
            if (this.posX == this.targetX && this.posY == this.targetY) {
                if (this.posX == this.destX && this.posY == this.destY) {
                    this.setMode(2);
                } else {
                    this.computePath();
                }
            }
        }
        if (this.mode == 67) {
            if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX) {
                this.velX = 0;
                this.posX = this.targetX;
            }
            if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY) {
                this.posY = this.targetY;
                this.velY = 0;
            }
            // Unlike kinds 3 and 4, reaching the dodge point leads straight to mode 11 without
            // checking chargeTimer.
            if (this.posX == this.targetX && this.posY == this.targetY) {
                this.setMode(11);
            }
        }
        if (this.mode == 2) {
            this.timer -= delta;
            this.aimIndex = this.findTarget();
            if (this.aimIndex >= 0) {
                if (this.chargeTimer < 0) {
                    this.setMode(11);
                } else {
                    this.setMode(67);
                }
                world.setCamera((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
                return;
            }

            // When the idle wait runs out, the unit re-enters mode 2 at dest or plans toward it,
            // checking again 100 ms later.
            if (this.timer < 0) {
                this.timer = 100;
                if (this.posX == this.destX && this.posY == this.destY) {
                    this.setMode(2);
                } else {
                    this.planPathTo(this.destX, this.destY);
                }
            }
        }
        if (this.mode == 11) {
            this.timer -= delta;
            if (this.timer < 0) {
                this.paused = false;
                this.setMode(110);
            }
        }
        // Mode 110 lasts as long as its animation, which onStep starts for this mode.
        if (this.mode == 110) {
            if (!this.sprite.playing) {
                this.setMode(12);
            }
        }
        if (this.mode == 12) {
            if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX) {
                this.velX = 0;
                this.posX = this.targetX;
            }
            if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY) {
                this.posY = this.targetY;
                this.velY = 0;
            }
            // On reaching the sidestep point the unit turns to the old aim point and pans the
            // camera to any found target before going idle.
            if (this.posX == this.targetX && this.posY == this.targetY) {
                this.steerToward(this.aimX, this.aimY);
                this.aimIndex = this.findTarget();
                if (this.aimIndex >= 0) {
                    world.setCamera((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
                }
                this.setMode(2);
            }
        }
        int puffX;
        int puffY;
        if (this.mode == 6) {
            this.timer -= delta;
            this.attackTimer -= delta;
            if (this.attackTimer < 0) {
                this.attackTimer = 400;
                puffX = (this.posX >> 8) + world.random.nextInt() % 16;
                puffY = (this.posY >> 8) + world.random.nextInt() % 16;
                world.spawnEntity(132, puffX, puffY, puffY);
            }
            // After the hit animation every kind 3, 4 or 24 within 128 px that this unit can see
            // is sent here. Then the unit charges if canAttack passes on the unit at aimIndex and
            // it is dry, whatever chargeTimer holds, or sidesteps otherwise.
            if (!this.sprite.playing) {
                for (int i = 0; i < world.units.length; i++) {
                    if (world.units[i] != null && world.units[i].mode != 10 && world.units[i].mode != 9 && (world.units[i].state == 3 || world.units[i].state == 4 || world.units[i].state == 24) && Unit.chebyshevDist(this.posX, this.posY, (world.units[i].posX), (world.units[i].posY)) < 32768) {
                        if (world.canSee(this, world.units[i])) {
                            world.units[i].planPathTo(this.posX, this.posY);
                            world.setCamera(this.posX, this.posY);
                        }
                    }
                }
                if (this.aimIndex >= 0) {
                    this.steerToward((world.units[this.aimIndex].posX), (world.units[this.aimIndex].posY));
                    if (this.canAttack(world.units[this.aimIndex]) && !((Combatant) world.units[this.aimIndex]).inWater) {
                        this.setMode(11);
                    } else {
                        this.setMode(12);
                    }
                } else {
                    this.setMode(2);
                }
            }
        }
    }

    /**
     * Kind 5: while idle it turns between facings, then steers an aim point toward the target and
     * acts when the point lies on it.
     */
    public final void updateMelee(int delta) {
        // Idle: each 1000 ms re-entering mode 2 turns the unit to its next facing; a target found
        // inside canAttack's box starts mode 11.
        if (this.mode == 2) {
            this.timer -= delta;
            this.aimIndex = this.findTarget();
            if (this.aimIndex >= 0) {
                this.setMode(11);
            }
            if (this.timer < 0) {
                this.setMode(2);
            }
        } else if (this.mode == 11) {
            Combatant combatant = (Combatant) world.units[this.aimIndex];
            // The aim point moves toward the target at 5 raw units per ms on each axis and stops
            // on it instead of overshooting; at delta 40 that is 200 units, under 1 px per tick.
            // If the point ends above the unit's own y, the attack drops to mode 2.
            if (combatant.posX > this.aimX) {
                this.aimX += 5 * delta;
                if (combatant.posX < this.aimX) {
                    this.aimX = combatant.posX;
                }
            }
            if (combatant.posX < this.aimX) {
                this.aimX -= 5 * delta;
                if (combatant.posX > this.aimX) {
                    this.aimX = combatant.posX;
                }
            }
            if (combatant.posY > this.aimY) {
                this.aimY += 5 * delta;
                if (combatant.posY < this.aimY) {
                    this.aimY = combatant.posY;
                }
                if (this.aimY < this.posY) {
                    this.setMode(2);
                }
            }
            if (combatant.posY < this.aimY) {
                this.aimY -= 5 * delta;
                if (combatant.posY > this.aimY) {
                    this.aimY = combatant.posY;
                }
                if (this.aimY < this.posY) {
                    this.setMode(2);
                }
            }
            this.timer -= delta;
            if (this.timer < 0) {
                // When a 1000 ms window ends, from the second window on, a target box containing
                // the aim point is hit with amount 7 and mode 12 follows. Otherwise the attack
                // goes on while the point is within 48 px (16 px if canAttack fails, the target is
                // wet or hidden), for at most 8 windows, phase 0 to 7, with hits possible in 7.
                if (this.phase > 0 && world.units[this.aimIndex].containsPoint(this.aimX >> 8, this.aimY >> 8, 1, 1)) {
                    world.units[this.aimIndex].reactTo(this.posX, this.posY, 7, this.state);
                    this.setMode(12);
                } else {
                    int range;
                    if (this.canAttack(combatant) && !combatant.inWater && combatant.visible) {
                        range = 12288;
                    } else {
                        range = 4096;
                    }
                    if (Unit.chebyshevDist(this.aimX, this.aimY, (combatant.posX), (combatant.posY)) < range) {
                        if (++this.phase < 8) {
                            this.setMode(11);
                            return;
                        } else {
                            this.setMode(12);
                        }
                    } else {
                        this.setMode(12);
                    }
                }
            }
        } else if (this.mode == 12) {
            // After acting, the 1500 ms wait leads back to idle.
            this.timer -= delta;
            if (this.timer < 0) {
                this.setMode(2);
            }
        } else if (this.mode == 6) {
            this.attackTimer -= delta;
            if (this.attackTimer < 0) {
                this.attackTimer = 400;
                int puffX;
                puffX = (this.posX >> 8) + world.random.nextInt() % 16;
                int puffY;
                puffY = (this.posY >> 8) + world.random.nextInt() % 16;
                world.spawnEntity(132, puffX, puffY, puffY);
            }
            this.timer -= delta;
            if (!this.sprite.playing) {
                this.setMode(2);
            }
        } else if (this.mode == 14) {
            // The 5000 ms hidden period from mode 14 ends by showing and unpausing the unit.
            this.timer -= delta;
            if (this.timer < 0) {
                this.visible = true;
                this.paused = false;
                this.setMode(2);
            }
        }
    }

    /**
     * Kind 6. Hits are found by sampling: every 100 ms a point on the line from startX, startY is
     * tested against the player, secondUnit and joinedEscort. In mode 2 this method does nothing,
     * so an idle kind 6 waits for rally or the tile check in updateLogic to change its mode.
     */
    public final void updateArcher(int delta) {
        if (this.mode == 2) {
            return;
        }
        // With no target held, a target less than 32 px below, or anywhere above, restarts the
        // trace toward it unless the mode is 14 or 12; setMode(11) stores the target in aimIndex.
        if (this.aimIndex < 0) {
            int nearest = this.findTarget();
            if (nearest >= 0 && world.units[nearest].posY - this.posY < 8192 && this.mode != 14 && this.mode != 12) {
                this.setMode(11);
            }
        }
        if (this.mode == 11) {
            this.attackTimer -= delta;
            if (this.attackTimer < 0 && this.timer > 200) {
                this.attackTimer = 100;
                // The sample moves with timer: with velocityX 10 and step 25, at 1000 ms it is
                // 10000 and 25000 raw units from the start, about 39 px across and 98 px down,
                // matching the 40 by 100 px target of the mode-11 example.
                int shotX = this.startX + this.timer * this.velocityX >> 8;
                int shotY = this.startY + this.timer * this.step >> 8;
                // A sample counts only if the line from the trace start is clear for mask ~(0x10 |
                // passMask) and the sample tile itself is walkable; otherwise nothing happens for
                // it.
                if (world.isLineClear(this.startX >> 8, this.startY >> 8, shotX, shotY, ~(0x10 | this.passMask)) && (world.tileFlags[world.tileAt(shotX, shotY)] & this.passMask) != 0) {
                    int slot = -1;
                    // The hit test uses a 4×4 box around the sample. The player wins over
                    // secondUnit, then joinedEscort, which only counts when its index is above 0.
                    if (world.units[world.playerIndex].containsPoint(shotX - 2, shotY - 2, 4, 4)) {
                        slot = world.playerIndex;
                    } else if (world.units[world.secondUnit].containsPoint(shotX - 2, shotY - 2, 4, 4)) {
                        slot = world.secondUnit;
                    } else if (world.joinedEscort > 0 && world.units[world.joinedEscort].containsPoint(shotX - 2, shotY - 2, 4, 4)) {
                        slot = world.joinedEscort;
                    }
                    // With no unit at the sample, spawnEntity(128, ...) is called twice, 3 px off
                    // each way, plus spawnEntity(132, ...) at the point; a gathering target that
                    // fails the mask-88 line test gets the same.
                    if (slot < 0) {
                        world.spawnEntity(128, shotX - 3, shotY - 3, shotY);
                        world.spawnEntity(128, shotX + 3, shotY + 3, shotY);
                        world.spawnEntity(132, shotX, shotY, shotY);
                    } else {
                        Combatant combatant = (Combatant) world.units[slot];
                        if (!combatant.gathering || world.isLineClear(combatant.posX >> 8, combatant.posY >> 8, this.posX >> 8, this.posY >> 8, 88)) {
                            combatant.reactTo(this.posX, this.posY, 5, this.state);
                            this.setMode(11);
                            // setMode(11) restarts the trace at timer 0. When it finds no target
                            // it moves phase on by phaseStep, and this subtraction takes that step
                            // back so the sweep stays in its lane.
                            this.phase -= this.phaseStep;
                        } else {
                            world.spawnEntity(128, shotX - 3, shotY - 3, shotY);
                            world.spawnEntity(128, shotX + 3, shotY + 3, shotY);
                            world.spawnEntity(132, shotX, shotY, shotY);
                        }
                    }
                }
            }
            // A trace lasts 1000 ms. Then the unit goes to mode 2 if the player or secondUnit is
            // above it within 96 px and dry; otherwise it starts another trace or sweep step.
            this.timer += delta;
            if (this.timer > 1000) {
                if (world.units[world.playerIndex].posY < this.posY && Unit.chebyshevDist(world.units[world.playerIndex].posX, world.units[world.playerIndex].posY, this.posX, this.posY) < 24576 && !((Combatant) world.units[world.playerIndex]).inWater) {
                    this.setMode(2);
                } else if (world.units[world.secondUnit].posY < this.posY && Unit.chebyshevDist(world.units[world.secondUnit].posX, world.units[world.secondUnit].posY, this.posX, this.posY) < 24576 && !((Combatant) world.units[world.secondUnit]).inWater) {
                    this.setMode(2);
                } else {
                    this.setMode(11);
                }
            }
        } else if (this.mode == 12) {
            // Mode 12, entered when a sweep ends, waits 3000 ms and starts a new one.
            this.timer -= delta;
            if (this.timer < 0) {
                this.setMode(11);
            }
        } else if (this.mode == 6) {
            this.attackTimer -= delta;
            if (this.attackTimer < 0) {
                this.attackTimer = 400;
                int puffX;
                puffX = (this.posX >> 8) + world.random.nextInt() % 16;
                int puffY;
                puffY = (this.posY >> 8) + world.random.nextInt() % 16;
                world.spawnEntity(132, puffX, puffY, puffY);
            }
            this.timer -= delta;
            if (!this.sprite.playing) {
                this.setMode(11);
            }
        } else if (this.mode == 14) {
            this.attackTimer -= delta;
            // Rally bursts sample only between 200 and 1000 ms, test the line from the unit's own
            // position, and skip the walkable-tile check on the sample.
            if (this.attackTimer < 0 && (this.timer > 200 && this.timer < 1000)) {
                this.attackTimer = 100;
                int shotX = this.startX + this.timer * this.velocityX >> 8;
                int shotY = this.startY + this.timer * this.step >> 8;
                if (world.isLineClear(this.posX >> 8, this.posY >> 8, shotX, shotY, ~(0x10 | this.passMask))) {
                    int slot = -1;
                    if (world.units[world.playerIndex].containsPoint(shotX - 2, shotY - 2, 4, 4)) {
                        slot = world.playerIndex;
                    } else if (world.units[world.secondUnit].containsPoint(shotX - 2, shotY - 2, 4, 4)) {
                        slot = world.secondUnit;
                    } else if (world.joinedEscort > 0 && world.units[world.joinedEscort].containsPoint(shotX - 2, shotY - 2, 4, 4)) {
                        slot = world.joinedEscort;
                    }
                    if (slot < 0) {
                        world.spawnEntity(128, shotX - 3, shotY - 3, shotY);
                        world.spawnEntity(128, shotX + 3, shotY + 3, shotY);
                        world.spawnEntity(132, shotX, shotY, shotY);
                    } else {
                        Combatant combatant = (Combatant) world.units[slot];
                        if (!combatant.gathering || world.isLineClear(combatant.posX >> 8, combatant.posY >> 8, this.posX >> 8, this.posY >> 8, 88)) {
                            combatant.reactTo(this.posX, this.posY, 5, this.state);
                            this.setMode(11);
                            this.phase -= this.phaseStep;
                        } else {
                            world.spawnEntity(128, shotX - 3, shotY - 3, shotY);
                            world.spawnEntity(128, shotX + 3, shotY + 3, shotY);
                            world.spawnEntity(132, shotX, shotY, shotY);
                        }
                    }
                }
            }
            this.timer += delta;
            if (this.timer > 1200) {
                // A burst ends at 1200 ms. chargeTimer was reset to 0 when it started, so with no
                // rally it drops to -1 and mode 12 follows; one or more rally calls during the
                // burst give exactly one more burst, since entering mode 14 resets the count to 0.
                if (--this.chargeTimer < 0) {
                    this.setMode(12);
                } else {
                    this.setMode(14);
                }
            }
        }
    }

    /**
     * Kind 25: watches for the player or secondUnit, locks a slot and enters mode 11; after that
     * changeState's timers and reactTo calls and the path steps of mode 4 drive it.
     */
    public final void updateSeek(int delta) {
        // statusTimer starts at -1, so this stays off until applyDamage sets it; when it drops
        // below zero paused clears and the next hit can land.
        if (this.statusTimer >= 0) {
            this.statusTimer -= delta;
            if (this.statusTimer < 0) {
                this.paused = false;
            }
        }
        if (this.mode == 2) {
            // With no slot, the player is preferred over secondUnit; a unit is chosen only if
            // canSee passes from it to this one and it is not in water.
            if (this.targetSlot < 0) {
                if (world.canSee(world.units[world.playerIndex], this) && !((Combatant) world.units[world.playerIndex]).inWater) {
                    this.targetSlot = world.playerIndex;
                } else if (world.canSee(world.units[world.secondUnit], this) && !((Combatant) world.units[world.secondUnit]).inWater) {
                    this.targetSlot = world.secondUnit;
                } else {
                    this.targetSlot = -1;
                }
            } else if (Unit.withinRadius(this.posX, this.posY, (world.units[this.targetSlot].posX), (world.units[this.targetSlot].posY), 81920)) {
                // Inside the 81920-unit radius the unit faces its slot. A dry slot that can see it
                // within 96 px is hit with amount 3 and locked; otherwise each kind-34 unit within
                // 64 px of the slot gets reactTo amount 1 and becomes lockedSlot, so with several
                // the last one scanned stays locked.
                Combatant target = (Combatant) world.units[this.targetSlot];
                this.steerToward(target.posX, target.posY);
                if (world.canSee(target, this) && !target.inWater && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < 24576) {
                    target.reactTo(this.posX, this.posY, 3, this.state);
                    this.lockedSlot = this.targetSlot;
                    this.setMode(11);
                } else {
                    for (int i = 0; i < world.units.length; i++) {
                        if (world.units[i] != null && world.units[i].mode != 10 && world.units[i].mode != 9 && world.units[i].state == 34) {
                            if (Unit.chebyshevDist(target.posX, target.posY, (world.units[i].posX), (world.units[i].posY)) < 16384) {
                                this.lockedSlot = i;
                                (world.units[i]).reactTo(this.posX, this.posY, 1, this.state);
                                this.setMode(11);
                            }
                        }
                    }
                }
            } else {
                // Out of range the slot is dropped and chosen again next tick.
                this.targetSlot = -1;
            }
            // Independently of the slot, a player or secondUnit straight along the facing within
            // 96 px is locked; when both qualify the secondUnit check runs last and wins.
            Unit lead = world.units[world.playerIndex];
            if (this.directionTo(lead.posX, lead.posY) == direction && Unit.chebyshevDist(this.posX, this.posY, lead.posX, lead.posY) < 24576) {
                this.lockedSlot = world.playerIndex;
                this.setMode(11);
            }
            Unit second = world.units[world.secondUnit];
            if (this.directionTo(second.posX, second.posY) == direction && Unit.chebyshevDist(this.posX, this.posY, second.posX, second.posY) < 24576) {
                this.lockedSlot = world.secondUnit;
                this.setMode(11);
            }
        } else if (this.mode == 11) {
            // Mode 11 returns to idle when changeState's 500 or 1500 ms run out, which also clears
            // both slots.
            this.timer -= delta;
            if (this.timer < 0) {
                this.setMode(2);
            }
        } else if (this.mode == 12) {
            if (!this.sprite.playing) {
                this.setMode(2);
            }
        } else if (this.mode == 6) {
            // After the hit animation the unit moves to mode 67, which in changeState advances to
            // the next waypoint and runs findPath toward it.
            if (!this.sprite.playing) {
                this.setMode(67);
            }
        } else if (this.mode == 4) {
            // Path walking: clamp onto the step target once passed, then at each reached point
            // either stop at dest or take nextPathStep.
            if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX) {
                this.velX = 0;
                this.posX = this.targetX;
            }
            if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY) {
                this.posY = this.targetY;
                this.velY = 0;
            }
            if (this.posX == this.targetX && this.posY == this.targetY) {
                if (this.posX == this.destX && this.posY == this.destY) {
                    this.setMode(2);
                } else {
                    this.nextPathStep();
                }
            }
        } else if (this.mode == 9) {
            this.velY = 0;
            this.velX = 0;
            if (!this.sprite.playing) {
                this.setMode(10);
            }
        } else if (this.mode == 10) {
            this.velY = 0;
            this.velX = 0;
            // Once mode 10's 3000 ms run out, world.actionPending is set on this and every later
            // tick.
            if ((this.timer -= delta) < 0) {
                world.actionPending = true;
            }
        }
    }

    /**
     * Drawing for kind 25: the base sprite, a 16 px circle and cross over lockedSlot in modes 11
     * and 12, and a 20 px bar while statusTimer is positive. Screen positions are world pixels
     * minus camera pixels; MIDP's setColor ignores the top byte, so 0xff there has no effect.
     */
    public final void drawOverlay(Graphics g, GameCanvas canvas) {
        if (this.visible) {
            super.draw(g, canvas);
            // lockedSlot is read without a check, so it must hold a valid slot in modes 11 and 12.
            if (this.mode == 11 || this.mode == 12) {
                g.setColor(0xffff0000);
                for (int i = 0; i < 1; i++) {
                    Unit unit;
                    unit = world.units[this.lockedSlot];
                    g.drawArc((unit.posX >> 8) - (world.cameraX >> 8) - 8, (unit.posY >> 8) - (world.cameraY >> 8) - 8, 16, 16, 0, 360);
                    g.fillRect((unit.posX >> 8) - (world.cameraX >> 8) - 8, (unit.posY >> 8) - (world.cameraY >> 8), 16, 1);
                    g.fillRect((unit.posX >> 8) - (world.cameraX >> 8), (unit.posY >> 8) - (world.cameraY >> 8) - 8, 1, 16);
                }
            }
            if (this.statusTimer > 0 && this.mode != 9 && this.mode != 10) {
                // The bar sits 16 px above the unit's position, and screenY is set to its top.
                this.screenHeight = 38;
                this.screenY = 22 + (this.posY >> 8) - (world.cameraY >> 8) - this.screenHeight;
                g.setColor(0xff666666);
                g.fillRect((this.posX >> 8) - (world.cameraX >> 8) - 10, 22 + (this.posY >> 8) - (world.cameraY >> 8) - 38, 20, 4);
                g.setColor(0xff00ff00);
                // Fill width is ammo * 20 / 80 against initBoard's 80: ammo 40 fills 10 px.
                g.fillRect((this.posX >> 8) - (world.cameraX >> 8) - 10, 22 + (this.posY >> 8) - (world.cameraY >> 8) - 38, this.ammo * 20 / 80, 4);
                g.setColor(0xffffffff);
                g.drawRect((this.posX >> 8) - (world.cameraX >> 8) - 10, 22 + (this.posY >> 8) - (world.cameraY >> 8) - 38, 20, 4);
            }
        }
    }

    /**
     * For kinds other than 25: base sprite plus one overhead sequence chosen by priority, a health
     * bar after hits, and aim markers for kinds 5 and 24 in mode 11. Nothing is drawn while
     * visible is false.
     */
    public final void draw(Graphics g, GameCanvas canvas) {
        if (this.state == 25) {
            drawOverlay(g, canvas);
            return;
        }
        if (this.visible) {
            super.draw(g, canvas);
            int frameIndex = -1;
            if (this.mode != 10 && this.mode != 9) {
                // Later checks override earlier ones: the alarm sequence while alarmTimer is above
                // 9000, then the alerted one, then the aiming one in mode 11 while alertTimer
                // lasts; a running hit bar cancels all of them.
                if (world.alarm && world.alarmTimer > 9000) {
                    frameIndex = 21662;
                }
                if (this.alerted) {
                    frameIndex = 14072;
                }
                if (this.mode == 11 && this.alertTimer > 0 && this.state != 6) {
                    frameIndex = 14060;
                }
                if (this.hitFlashTimer > 0) {
                    this.screenHeight = 38;
                    this.screenY = 22 + (this.posY >> 8) - (world.cameraY >> 8) - this.screenHeight;
                    g.setColor(0xff666666);
                    g.fillRect((this.posX >> 8) - (world.cameraX >> 8) - 7, 22 + (this.posY >> 8) - (world.cameraY >> 8) - 38, 14, 4);
                    g.setColor(0xff00ff00);
                    // Bar width is ammo * 14 / maxHealth: 25 of 50 gives 7 px.
                    g.fillRect((this.posX >> 8) - (world.cameraX >> 8) - 7, 22 + (this.posY >> 8) - (world.cameraY >> 8) - 38, this.ammo * 14 / this.maxHealth, 4);
                    g.setColor(0xffffffff);
                    g.drawRect((this.posX >> 8) - (world.cameraX >> 8) - 7, 22 + (this.posY >> 8) - (world.cameraY >> 8) - 38, 14, 4);
                    frameIndex = -1;
                }
                // addMarker is called on each frame drawn during mode 11, with the current aim
                // point.
                if (this.mode == 11 && this.state == 5) {
                    world.addMarker(this.aimX, this.aimY, this.state);
                }
                if (this.mode == 11 && this.state == 24) {
                    world.addMarker(this.aimX, this.aimY, this.state);
                }
            }
            // A drawn sequence sets screenHeight to 70 before the padding below, and screenY
            // follows it.
            if (frameIndex >= 0) {
                canvas.drawSequence(frameIndex, 0, (this.posX >> 8) - (world.cameraX >> 8), 22 + (this.posY >> 8) - (world.cameraY >> 8));
                this.screenHeight = 70;
                this.screenY = 22 + (this.posY >> 8) - (world.cameraY >> 8) - this.screenHeight;
            }
            // The screen box grows by 2 px on each side and 10 px in height after all of the
            // above, so 70 becomes 80.
            this.screenX -= 2;
            this.screenWidth += 4;
            this.screenHeight += 10;
        }
    }

    /**
     * Candidates in order are joinedEscort (only when its index is above 0 and its kind is 32),
     * the player, and secondUnit (only kind 2). Each needs a non-zero mode, visibility, dry ground
     * and canAttack. The nearest by Chebyshev distance wins, ties keep the earlier one, and -1
     * means none.
     */
    private int findTarget() {
        if (this.state == 25) {
            return -1;
        }
        int closest = -1;
        // The index test runs before the array read, so world.units is not read for a joinedEscort
        // of 0 or below.
        if (world.joinedEscort > 0 && world.units[world.joinedEscort].state == 32) {
            Combatant cand = (Combatant) world.units[world.joinedEscort];
            if (cand.mode != 0 && this.canAttack(cand) && !cand.inWater && cand.visible) {
                closest = world.joinedEscort;
            }
        }
        // The player has no kind check and is cast to Combatant as it stands; secondUnit must also
        // be kind 2.
        Combatant player = (Combatant) world.units[world.playerIndex];
        if (player.mode != 0 && this.canAttack(player) && !player.inWater && player.visible) {
            if (closest < 0) {
                closest = world.playerIndex;
            } else if (Unit.chebyshevDist(player.posX, player.posY, this.posX, this.posY) < Unit.chebyshevDist(world.units[closest].posX, world.units[closest].posY, this.posX, this.posY)) {
                closest = world.playerIndex;
            }
        }
        Combatant other = (Combatant) world.units[world.secondUnit];
        if (other.state == 2 && other.mode != 0 && this.canAttack(other) && !other.inWater && other.visible) {
            if (closest < 0) {
                closest = world.secondUnit;
            } else if (Unit.chebyshevDist(other.posX, other.posY, this.posX, this.posY) < Unit.chebyshevDist(world.units[closest].posX, world.units[closest].posY, this.posX, this.posY)) {
                closest = world.secondUnit;
            }
        }
        return closest;
    }

    /**
     * Decides whether this unit notices target. Kinds 5 and 6 test a box below the unit, an
     * alerted unit any visible target within sightRange, and other units a three-direction cone
     * around the facing plus a 24 px ring that needs no sight check.
     */
    private boolean canAttack(Unit target) {
        if (this.state == 25) {
            return false;
        }
        if (target == null) {
            return false;
        }
        int objSide = this.directionTo(target.posX, target.posY);
        if (this.state == 5) {
            // Kind 5's box is 64 px wide and starts 16 px below the unit: to the left when facing
            // 6, to the right when facing 12, centred otherwise. At x 100 px facing 6 it spans 36
            // to 100 px.
            if (this.direction == 6) {
                return target.containsPoint((this.posX >> 8) - 64, (this.posY >> 8) + 16, 64, (this.sightRange >> 8) - 16);
            }
            if (this.direction == 12) {
                return target.containsPoint(this.posX >> 8, (this.posY >> 8) + 16, 64, (this.sightRange >> 8) - 16);
            }
            return target.containsPoint((this.posX >> 8) - 32, (this.posY >> 8) + 16, 64, (this.sightRange >> 8) - 16);
        } else if (this.state == 6) {
            // Kind 6 uses a 96 px wide box from its own y downward, sightRange deep (48 px), and
            // also needs sight and a dry target, which the cast needs to be a Combatant.
            if (target.containsPoint((this.posX >> 8) - 48, this.posY >> 8, 96, this.sightRange >> 8) && world.canSee(this, target) && !((Combatant) target).inWater) {
                return true;
            }
        } else if (this.alerted) {
            if (world.canSee(this, target) && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < this.sightRange) {
                return true;
            }
        } else {
            // Within 24 px the target is noticed without a sight check.
            if (Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < 6144) {
                return true;
            }
            // the facing direction and its two neighbours form the field of view
            int index;
            // index is the facing's slot in DIRECTIONS; straight ahead counts out to sightRange
            // and the two neighbours to half of it, wrapping between slots 0 and 7. For kinds 3
            // and 4 that is 64 px ahead and 32 px to either side.
            index = 0;
            while (index < 8 && Unit.DIRECTIONS[index] != this.direction) {
                index++;
            }
            if (index == 0) {
                if (objSide == Unit.DIRECTIONS[0] && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < this.sightRange || objSide == Unit.DIRECTIONS[7] && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < (this.sightRange >> 1) || objSide == Unit.DIRECTIONS[1] && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < (this.sightRange >> 1)) {
                    if (world.canSee(this, target)) {
                        return true;
                    }
                }
            } else if (index == 7) {
                if (objSide == Unit.DIRECTIONS[index] && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < this.sightRange || objSide == Unit.DIRECTIONS[index - 1] && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < (this.sightRange >> 1) || objSide == Unit.DIRECTIONS[0] && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < (this.sightRange >> 1)) {
                    if (world.canSee(this, target)) {
                        return true;
                    }
                }
            } else if (objSide == Unit.DIRECTIONS[index] && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < this.sightRange || objSide == Unit.DIRECTIONS[index - 1] && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < (this.sightRange >> 1) || objSide == Unit.DIRECTIONS[index + 1] && Unit.chebyshevDist(this.posX, this.posY, target.posX, target.posY) < (this.sightRange >> 1)) {
                if (world.canSee(this, target)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes a hit from the point ex, ey with strength amount from a unit of kind sourceState. Kind
     * 25 uses applyDamage, kinds 6 and 24 drop some sources, kind 5 has its own damage rules, and
     * the rest test the hit position before damage.
     */
    public final void reactTo(int ex, int ey, int amount, int sourceState) {
        if (this.state == 25) {
            applyDamage(ex, ey, amount, sourceState);
            return;
        }
        if (this.state == 6) {
            if (this.mode == 2) {
                return;
            }
            // This kind ignores hits while idle in mode 2 and hits from a larger y, except from
            // kinds 13 and 34. Hits credited to kind 1 or 2 are dropped while that unit is at a
            // larger y.
            if (ey > this.posY && sourceState != 13 && sourceState != 34) {
                return;
            }
            if (sourceState == 1 && world.units[world.playerIndex].posY > this.posY) {
                return;
            }
            if (sourceState == 2 && world.units[world.secondUnit].posY > this.posY) {
                return;
            }
            if (sourceState == 129) {
                return;
            }
        }
        // Kind 24 ignores sourceState 129, the same number its mode 110 passes to spawnEntity.
        if (this.state == 24 && sourceState == 129) {
            return;
        }
        int xx;
        int yy;
        if (this.state == 5) {
            // Kind 5 goes straight to mode 9 on a negative amount or when nextInt() % 10 is 9,
            // which only positive values give, about one time in twenty.
            if (amount < 0 || world.random.nextInt() % 10 > 8) {
                this.ammo = -1;
                this.setMode(9);
                return;
            }

            this.hitFlashTimer = 2000;
            xx = (this.posX >> 8) + world.random.nextInt() % 16;
            yy = (this.posY >> 8) + world.random.nextInt() % 16;
            world.spawnEntity(132, xx, yy, yy);
            xx = (this.posX >> 8) + world.random.nextInt() % 16;
            yy = (this.posY >> 8) + world.random.nextInt() % 16;
            world.spawnEntity(132, xx, yy, yy);
            // Otherwise it loses twice the amount, 14 of 75 for amount 7, and reaching zero shows
            // text 195 and enters mode 9.
            this.ammo -= amount * 2;
            if (this.ammo <= 0) {
                world.showMessage(world.game.getTextChars(195), 4);
                this.setMode(9);
            }
            return;
        }
        this.hitFlashTimer = 2000;
        // A hit 18 to 30 px away vertically and within 4 px horizontally empties ammo, counts in
        // world.headShots and shows text 194. A hit in that vertical band but farther across deals
        // no damage; only hitFlashTimer is set.
        if (Math.abs(this.posY - ey) > 4608 && Math.abs(this.posY - ey) < 7680) {
            if (Math.abs(ex - this.posX) < 1024) {
                this.ammo = -1;
                world.headShots++;
                world.showMessage(world.game.getTextChars(194), 3);
                this.setMode(9);
                return;
            }
        } else {
            // Damage is 3 times the amount while walking or dodging and 10 times otherwise: amount
            // 5 removes 15 or 50, enough to empty the default 50 in one hit while not moving.
            if (this.mode == 4 || this.mode == 67) {
                this.ammo -= amount * 3;
            } else {
                this.ammo -= amount * 10;
            }
            if (this.ammo <= 0) {
                world.showMessage(world.game.getTextChars(195), 4);
                this.setMode(9);
                return;
            }

            // Hits from kind 1 or 2 point aimIndex at the player or secondUnit, which the hit mode
            // then walks toward.
            if (sourceState == 1) {
                this.aimIndex = world.playerIndex;
            } else if (sourceState == 2) {
                this.aimIndex = world.secondUnit;
            }
            // A unit already in mode 6 takes the damage without restarting the hit animation or
            // spawning puffs.
            if (this.mode != 6) {
                xx = (this.posX >> 8) + world.random.nextInt() % 16;
                yy = (this.posY >> 8) + world.random.nextInt() % 16;
                world.spawnEntity(132, xx, yy, yy);
                xx = (this.posX >> 8) + world.random.nextInt() % 16;
                yy = (this.posY >> 8) + world.random.nextInt() % 16;
                world.spawnEntity(132, xx, yy, yy);
                this.setMode(6);
            }
        }
    }

    /**
     * Kind 25's damage: paused blocks further hits until updateSeek counts statusTimer down from
     * 1000. Each hit costs 4 times the amount and only a negative result enters mode 9, so with
     * amount 5 four hits take 80 to 0 and the fifth does it.
     */
    public final void applyDamage(int lx, int ly, int amount, int sourceState) {
        if (this.paused) {
            return;
        }
        this.paused = true;
        this.statusTimer = 1000;
        this.ammo -= amount * 4;
        if (this.ammo < 0) {
            this.setMode(9);
            return;
        }
        if (sourceState == 1) {
            this.lockedSlot = world.playerIndex;
        } else if (sourceState == 2) {
            this.lockedSlot = world.secondUnit;
        }
        // Hits while walking or dodging keep the current mode; otherwise mode 6 starts.
        if (this.mode != 4 && this.mode != 67) {
            this.setMode(6);
        }
    }

    /**
     * Responds to the point x, y from a unit of kind sourceState. Kind 24 only turns toward it.
     * Other kinds store it as the aim point, aim at the player or secondUnit for sources 2 and 1,
     * and enter mode 14 unless already in it.
     */
    public final void rally(int x, int y, int sourceState) {
        if (this.state == 24) {
            this.steerToward(x, y);
            return;
        }
        this.aimY = y;
        this.aimX = x;
        if (sourceState == 2) {
            this.aimIndex = world.secondUnit;
        } else if (sourceState == 1) {
            this.aimIndex = world.playerIndex;
        }
        if (this.mode == 14) {
            // Repeated calls while in mode 14: kind 6 queues another burst; other kinds send
            // nearby kind-3 and kind-4 units dodging and wait 1000 ms longer.
            if (this.state == 6) {
                this.chargeTimer++;
            } else {
                for (int i = 0; i < world.units.length; i++) {
                    // Other kinds push the other units of kinds 3 and 4 within 32 px into a dodge
                    // and wait 1000 ms longer.
                    if (world.units[i] != null && world.units[i] != this && world.units[i].mode != 10 && world.units[i].mode != 9 && (world.units[i].state == 3 || world.units[i].state == 4) && Unit.chebyshevDist(this.posX, this.posY, (world.units[i].posX), (world.units[i].posY)) < 8192) {
                        world.units[i].setMode(67);
                    }
                }
                this.timer += 1000;
            }
        } else {
            // For kind 6 in mode 2 this is a way out of idle, since setMode's guard for that case
            // blocks only modes 9 and 10.
            this.setMode(14);
        }
    }

    // picks the animation frame offset for the current state, mode and facing
    public final void onStep(int direction) {
        // Stores the facing, picks the animation by kind, mode and direction, and starts it.
        // Directions use the bits from changeState: 1, 2, 4, 8 and the diagonals 3, 6, 12, 9. A
        // combination with no entry keeps the value sprite.index << 1.
        this.direction = direction;
        int anim = this.sprite.index << 1;
        // Kind 5 has entries for facings 6 and 12 and one shared entry for every other facing.
        if (this.state == 5) {
            if (this.mode == 12 || this.mode == 11) {
                if (direction == 6) {
                    anim = 22584;
                } else if (direction == 12) {
                    anim = 22618;
                } else {
                    anim = 22550;
                }
            } else if (this.mode == 2 || this.mode == 11) {
                if (direction == 6) {
                    anim = 22526;
                } else if (direction == 12) {
                    anim = 22538;
                } else {
                    anim = 22514;
                }
            } else if (this.mode == 9 || this.mode == 10) {
                anim = 22264;
            }
        } else if (this.state == 24 || this.state == 38) {
            // Kinds 24 and 38 share one table, and kind 24's mode 12 sidestep reuses its walking
            // sequences.
            if (this.mode == 2 || this.mode == 11) {
                if (direction == 1) {
                    anim = 9100;
                } else if (direction == 2) {
                    anim = 9082;
                } else if (direction == 4) {
                    anim = 9154;
                } else if (direction == 8) {
                    anim = 9208;
                } else if (direction == 3) {
                    anim = 9118;
                } else if (direction == 6) {
                    anim = 9172;
                } else if (direction == 12) {
                    anim = 9190;
                } else if (direction == 9) {
                    anim = 9136;
                }
            } else if (this.mode == 4 || this.mode == 67 || this.mode == 12 && this.state == 24) {
                if (direction == 1) {
                    anim = 10316;
                } else if (direction == 2) {
                    anim = 10186;
                } else if (direction == 4) {
                    anim = 10706;
                } else if (direction == 8) {
                    anim = 11096;
                } else if (direction == 3) {
                    anim = 10446;
                } else if (direction == 6) {
                    anim = 10836;
                } else if (direction == 12) {
                    anim = 10966;
                } else if (direction == 9) {
                    anim = 10576;
                }
            } else if (this.mode == 6) {
                if (direction == 1) {
                    anim = 8172;
                } else if (direction == 2) {
                    anim = 8042;
                } else if (direction == 4) {
                    anim = 8562;
                } else if (direction == 8) {
                    anim = 8952;
                } else if (direction == 3) {
                    anim = 8302;
                } else if (direction == 6) {
                    anim = 8692;
                } else if (direction == 12) {
                    anim = 8822;
                } else if (direction == 9) {
                    anim = 8432;
                }
            } else if (this.mode == 110 || this.state == 38 && this.mode == 11) {
                if (direction == 1) {
                    anim = 9346;
                } else if (direction == 2) {
                    anim = 9226;
                } else if (direction == 4) {
                    anim = 9706;
                } else if (direction == 8) {
                    anim = 10066;
                } else if (direction == 3) {
                    anim = 9466;
                } else if (direction == 6) {
                    anim = 9826;
                } else if (direction == 12) {
                    anim = 9946;
                } else if (direction == 9) {
                    anim = 9586;
                }
            } else if ((this.mode == 10 || this.mode == 9)) {
                // Mode 9 and 10 sequences split by facing: 1, 2, 3 and 6 use one value, every
                // other facing the other.
                if (direction != 1 && direction != 2 && direction != 3 && direction != 6) {
                    anim = 1040;
                } else {
                    anim = 678;
                }
            }
        } else if (this.state == 25) {
            if (this.mode == 2 || this.mode == 11) {
                if (direction == 1) {
                    anim = 12284;
                } else if (direction == 2) {
                    anim = 12266;
                } else if (direction == 4) {
                    anim = 12338;
                } else if (direction == 8) {
                    anim = 12392;
                } else if (direction == 3) {
                    anim = 12302;
                } else if (direction == 6) {
                    anim = 12356;
                } else if (direction == 12) {
                    anim = 12374;
                } else if (direction == 9) {
                    anim = 12320;
                }
            } else if (this.mode == 4 || this.mode == 67 || this.mode == 12 && this.state == 24) {
                if (direction == 1) {
                    anim = 13150;
                } else if (direction == 2) {
                    anim = 13020;
                } else if (direction == 4) {
                    anim = 13540;
                } else if (direction == 8) {
                    anim = 13930;
                } else if (direction == 3) {
                    anim = 13280;
                } else if (direction == 6) {
                    anim = 13670;
                } else if (direction == 12) {
                    anim = 13800;
                } else if (direction == 9) {
                    anim = 13410;
                }
            } else if (this.mode == 6) {
                if (direction == 1) {
                    anim = 11356;
                } else if (direction == 2) {
                    anim = 11226;
                } else if (direction == 4) {
                    anim = 11746;
                } else if (direction == 8) {
                    anim = 12136;
                } else if (direction == 3) {
                    anim = 11486;
                } else if (direction == 6) {
                    anim = 11876;
                } else if (direction == 12) {
                    anim = 12006;
                } else if (direction == 9) {
                    anim = 11616;
                }
            } else if (this.mode == 110 || this.state == 38 && this.mode == 11) {
                if (direction == 1) {
                    anim = 12484;
                } else if (direction == 2) {
                    anim = 12410;
                } else if (direction == 4) {
                    anim = 12706;
                } else if (direction == 8) {
                    anim = 12928;
                } else if (direction == 3) {
                    anim = 12558;
                } else if (direction == 6) {
                    anim = 12780;
                } else if (direction == 12) {
                    anim = 12854;
                } else if (direction == 9) {
                    anim = 12632;
                }
            } else if (this.mode == 10 || this.mode == 9) {
                if (direction != 1 && direction != 2 && direction != 3 && direction != 6) {
                    anim = 1040;
                } else {
                    anim = 678;
                }
            }
        } else if (this.mode == 2) {
            // Kinds 3, 4 and 6 fall through to these tables, keyed on mode and direction only.
            if (direction == 1) {
                anim = 6540;
            } else if (direction == 2) {
                anim = 6474;
            } else if (direction == 4) {
                anim = 6738;
            } else if (direction == 8) {
                anim = 6936;
            } else if (direction == 3) {
                anim = 6606;
            } else if (direction == 6) {
                anim = 6804;
            } else if (direction == 12) {
                anim = 6870;
            } else if (direction == 9) {
                anim = 6672;
            }
        } else if (this.mode == 12) {
            if (direction == 1) {
                anim = 5788;
            } else if (direction == 2) {
                anim = 5770;
            } else if (direction == 4) {
                anim = 5842;
            } else if (direction == 8) {
                anim = 5896;
            } else if (direction == 3) {
                anim = 5806;
            } else if (direction == 6) {
                anim = 5860;
            } else if (direction == 12) {
                anim = 5878;
            } else if (direction == 9) {
                anim = 5824;
            }
        } else if (this.mode == 4 || this.mode == 67) {
            if (direction == 1) {
                anim = 7132;
            } else if (direction == 2) {
                anim = 7002;
            } else if (direction == 4) {
                anim = 7522;
            } else if (direction == 8) {
                anim = 7912;
            } else if (direction == 3) {
                anim = 7262;
            } else if (direction == 6) {
                anim = 7652;
            } else if (direction == 12) {
                anim = 7782;
            } else if (direction == 9) {
                anim = 7392;
            }
        } else if (this.mode == 6) {
            if (direction == 1) {
                anim = 4860;
            } else if (direction == 2) {
                anim = 4730;
            } else if (direction == 4) {
                anim = 5250;
            } else if (direction == 8) {
                anim = 5640;
            } else if (direction == 3) {
                anim = 4990;
            } else if (direction == 6) {
                anim = 5380;
            } else if (direction == 12) {
                anim = 5510;
            } else if (direction == 9) {
                anim = 5120;
            }
        } else if (this.mode == 11 || this.mode == 14) {
            if (direction == 1) {
                anim = 5984;
            } else if (direction == 2) {
                anim = 5914;
            } else if (direction == 4) {
                anim = 6194;
            } else if (direction == 8) {
                anim = 6404;
            } else if (direction == 3) {
                anim = 6054;
            } else if (direction == 6) {
                anim = 6264;
            } else if (direction == 12) {
                anim = 6334;
            } else if (direction == 9) {
                anim = 6124;
            }
        } else if (this.mode == 10 || this.mode == 9) {
            if (direction != 1 && direction != 2 && direction != 3 && direction != 6) {
                anim = 1040;
            } else {
                anim = 678;
            }
        }
        // Mode 67 plays its sequence in reverse; in each table modes 4 and 67 share one sequence.
        this.sprite.reverse = this.mode == 67;
        // The update methods wait for sprite.playing to turn false in modes 6, 9 and 110, and
        // those three are started here with the third argument false.
        if (this.mode == 6) {
            this.sprite.play(anim, true, false);
        } else if (this.mode == 110) {
            this.sprite.play(anim, false, false);
        } else if (this.mode != 10 && this.mode != 9 && this.state != 5) {
            this.sprite.play(anim, false, true);
        } else {
            this.sprite.play(anim, false, false);
        }
    }
}
