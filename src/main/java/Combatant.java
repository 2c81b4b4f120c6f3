/*
 * Runs one squad unit on the battle map as a mode machine, where each mode number selects a
 * movement, timer and animation behaviour. reset allocates the path-search buffers and sets stats.
 * setMode enters a mode, sets its velocity, timer and world side effects, and may redirect to
 * another mode; onStep then picks the animation from state, mode, gathering and direction bits.
 * Each frame updateLogic checks the tile under the unit, handles water and gathering tiles, and
 * hands off by state to updateLand (state 1), updateSupport (state 2) or updateBasic (all others).
 * reactTo, chaseUnit and moveTo change the unit from outside, and findTarget picks the closest
 * qualifying visible unit.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions, targets and velocities are fixed point: posX >> 8 is the whole coordinate used both
 * for tileAt and for screen drawing. So a distance test against 24 << 8 (6144) means 24 whole
 * units, and state-specific logic reads the other units through world.units by index.
 */
public final class Combatant extends Unit
{
    public Combatant(BattleScreen screen)
    {
        super(screen);
    }
    
    /**
     * Re-initialises a unit for reuse: type becomes state, and the search buffers are allocated
     * anew on each call rather than cleared. Type 32 gets speed 8 and 60 ammo, and every other
     * type gets speed 9 and 120 ammo.
     */
    public void reset(int type, int x, int y, int z)
    {
        super.reset(type, x, y, z);
        
        this.state = type;
        
        // openList and closedList hold 225 entries, one per cell of the 15 by 15 cameFrom, gCost,
        // fCost and heuristic grids, so a search can list every cell of that grid once.
        this.openList = new int[225];
        this.openCount = 0;
        
        this.closedList = new int[225];
        this.closedCount = 0;
        
        this.cameFrom = new int[15][15];
        this.gCost = new int[15][15];
        this.fCost = new int[15][15];
        this.heuristic = new int[15][15];
        this.pathTiles = new int[56];
        this.pathSize = 0;
        // passMask 117 is 0x75, the bits 0x1, 0x4, 0x10, 0x20 and 0x40. Movement tests block a
        // tile whose flags have any bit outside this mask or the 0x10 or 0x40 bit, so only flags
        // built from 0x1, 0x4 and 0x20 pass. For example, water (4) and gathering tiles (32) pass,
        // while flags with 0x2 or 0x8 block.
        this.passMask = 117;
        this.setMode(2);
        this.setBounds(-6, -27, 12, 27);
        this.attackPower = 3;
        // waitTime becomes the mode 12 timer, the pause between the end of one mode 11 round and
        // the next decision.
        this.waitTime = 1000;
        // updateSupport lands a shot only when the absolute random value modulo 100 exceeds
        // missChance. With 5, results 0 to 5 miss and 6 to 99 hit, which is 94 chances in 100.
        this.missChance = 5;
        this.gathered = 0;
        // A value of -1 in attackIndex, goalX and goalY means no work target or goal.
        // setMode(110), onStep and reactTo test attackIndex against these values.
        this.attackIndex = -1;
        this.goalX = -1;
        this.goalY = -1;
        this.garrisoned = false;
        
        // draw scales the ammo bar of a type 32 unit against 60, the full amount set here, so the
        // bar starts full.
        if(type == 32)
        {
            this.speed = 8;
            this.ammo = 60;
        }
        else
        {
            this.speed = 9;
            this.ammo = 120;
        }
        
        this.subState = 0;
        this.pendingSubState = 0;
        this.nearestIndex = -1;
        this.followIndex = -1;
        
        //terrain type 4 is water
        this.inWater = world.tileFlags[world.tileAt(this.posX >> 8, this.posY >> 8)] == 4;
        
        // Starts with direction 4, the positive-Y bit, which onStep uses to pick the first
        // animation.
        this.onStep(4);
    }
    
    /**
     * Entering a mode runs in three steps. The guards decide whether the change is allowed. Then
     * the branch for the requested mode sets velocity, timers and world state, and it may redirect
     * by calling setMode again. Finally, onStep picks the animation and world.squadChanges is
     * flagged. A nested call does its own onStep and flagging before the outer call returns.
     */
    public void setMode(int mode)
    {
        // Re-entering mode 110 does nothing. Otherwise a second call would re-run its refusal
        // check, sound, message and buildProgress settings against the same target.
        if(this.mode == mode)
        {
            if(this.mode == 110)
            {
                return;
            }
        }
        
        // Once the unit is in mode 10, every later setMode call returns here and the mode stays as
        // it is; mode 9 only leads to 10.
        if((this.mode == 10) || ((this.mode == 9) && (mode != 10)))
        {
            return;
        }
        
        // Any accepted mode change makes the unit visible and unpaused. Mode 13 and subState 7
        // work in mode 110 then change these again.
        this.visible = true;
        this.paused = false;
        this.mode = mode;
        
        // A garrisoned unit can't start walking, because mode 4 is stored as 2. The branch chain
        // below tests the argument, not this.mode, so none of its branches runs for that call and
        // the velocity is left as it was.
        if(this.garrisoned)
        {
            if(this.mode == 4)
            {
                this.mode = 2;
            }
        }
        
        byte mapFlags;
        
        if((mode == 4) && (!this.garrisoned))
        {
            // Before walking, the tile at targetX/targetY is tested with the passMask rule. A
            // blocked target cancels the move: target and destination collapse onto the current
            // position and the unit rests in mode 2.
            mapFlags = world.tileFlags[world.tileAt(this.targetX >> 8, this.targetY >> 8)];
            
            if((mapFlags & (~passMask | 0x40 | 0x10)) != 0)
            {
                this.targetX = this.posX;
                this.targetY = this.posY;
                this.destX = this.posX;
                this.destY = this.posY;
                this.setMode(2);
                return;
            }
            
            this.gathering = false;
            this.direction = 0;
            
            // Velocity is set per axis toward the target at this unit's speed, and direction gets
            // one bit per moving axis: 2 for +X, 8 for -X, 4 for +Y and 1 for -Y. Moving to larger
            // X and smaller Y gives 2 | 1 = 3. An axis already aligned adds no bit and gets zero
            // velocity.
            if(this.posX < this.targetX)
            {
                this.velX = this.speed;
                this.direction = this.direction | 2;
            }
            else
            {
                if(this.posX > this.targetX)
                {
                    this.velX = -this.speed;
                    this.direction = this.direction | 8;
                }
                else
                {
                    this.velX = 0;
                }
            }
            
            if(this.posY < this.targetY)
            {
                this.velY = this.speed;
                this.direction = this.direction | 4;
            }
            else
            {
                if(this.posY > this.targetY)
                {
                    this.velY = -this.speed;
                    this.direction = this.direction | 1;
                }
                else
                {
                    this.velY = 0;
                }
            }
        }
        else if(mode == 9)
        {
            // Mode 9 drops the joined escort, centres the camera, plays sound and vibration, and
            // sets a 3000 timer. When that timer runs out, updateLogic calls world.setPhase(8).
            this.gathering = false;
            this.inWater = false;
            world.joinedEscort = -1;
            this.posZ = -100;
            
            world.centerCamera();
            world.game.playSound(8);
            world.needsRedraw = true;
            GameCanvas.vibrate();
            
            this.velX = 0;
            this.velY = 0;
            this.timer = 3000;
        }
        else if(mode == 6)
        {
            // Mode 6 sets world.leadHit for state 1 and world.secondHit for state 2.
            if(this.state == 1)
            {
                world.leadHit = true;
            }
            else if(this.state == 2)
            {
                world.secondHit = true;
            }
            
            // updateLand, updateSupport and updateBasic leave mode 6 when the hit animation stops
            // playing, not when this timer runs out. Each of them counts the timer down alongside
            // effectTimer.
            this.velX = 0;
            this.velY = 0;
            this.timer = 200;
        }
        else if(mode == 2)
        {
            // With subState 6, 7 or 8 the rest request becomes mode 110, which starts the work
            // against world.units[attackIndex].
            if((this.subState == 6) || (this.subState == 8) ||
                    (this.subState == 7))
            {
                this.setMode(110);
                return;
            }
            
            // subStates 1 and 3 end here: message 185 is shown and the unit switches to subState
            // 5.
            if((this.subState == 1) || (this.subState == 3))
            {
                world.showMessage(world.game.getTextChars(185), 2);
                this.subState = 5;
            }
            
            // On a gathering tile, timer 700 is the delay after which updateLand or updateSupport
            // switches the resting unit to mode 14.
            if(this.gathering)
            {
                this.timer = 700;
            }
            
            this.velX = 0;
            this.velY = 0;
        }
        else if(mode == 110)
        {
            // If the target already has buildProgress above 0, the work is refused with message
            // 216, the target is cleared and the unit rests. That setMode(2) sees subState 0, so
            // it doesn't redirect back to mode 110.
            if((this.attackIndex > 0) && 
                    (world.units[this.attackIndex].buildProgress > 0))
            {
                world.showMessage(world.game.getTextChars(216), 2);
                this.attackIndex = -1;
                this.subState = 0;
                this.setMode(2);
                return;
            }
            
            if((this.subState == 6) || (this.subState == 7))
            {
                // subStates 6 and 7 need the unit within 7680 (30 << 8) of goalX/goalY, as
                // measured by Unit.chebyshevDist. Farther away, the goal is cleared, message 201
                // is shown and subState becomes 5.
                if(Unit.chebyshevDist(this.posX, this.posY, 
                        this.goalX, this.goalY) <= 7680)
                {
                    if(this.subState == 6)
                    {
                        world.game.playSound(5);
                        // targetType picks the work amount, written to both buildProgress and
                        // buildMax: 110 or 210 get 1500, 130 gets 3000, 140 gets 800, 160 gets 500
                        // and 170 gets 4000. Types 130 and 140 are refused when the target's
                        // targetId is 0 or more. Any other targetType sets nothing here, though
                        // the sound still plays. The update methods finish the work once
                        // buildProgress is 0 or below.
                        if((this.targetType == 110) || 
                                (this.targetType == 210))
                        {
                            world.units[this.attackIndex].buildProgress = 1500;
                            world.units[this.attackIndex].buildMax = 1500;
                            
                            world.showMessage(world.game.getTextChars(192), 2);
                        }
                        else if(this.targetType == 130)
                        {
                            if(world.units[this.attackIndex].targetId >= 0)
                            {
                                this.subState = 0;
                                this.setMode(2);
                                return;
                            }
                            
                            world.units[this.attackIndex].buildProgress = 3000;
                            world.units[this.attackIndex].buildMax = 3000;
                            world.showMessage(world.game.getTextChars(196), 2);
                        }
                        else if(this.targetType == 140)
                        {
                            if(world.units[this.attackIndex].targetId >= 0)
                            {
                                this.subState = 0;
                                this.setMode(2);
                                return;
                            }
                            
                            world.units[this.attackIndex].buildProgress = 800;
                            world.units[this.attackIndex].buildMax = 800;
                            world.showMessage(world.game.getTextChars(197), 2);
                        }
                        else if(this.targetType == 160)
                        {
                            world.units[this.attackIndex].buildProgress = 500;
                            world.units[this.attackIndex].buildMax = 500;
                            world.showMessage(world.game.getTextChars(198), 2);
                        }
                        else if(this.targetType == 170)
                        {
                            world.units[this.attackIndex].buildProgress = 4000;
                            world.units[this.attackIndex].buildMax = 4000;
                            world.showMessage(world.game.getTextChars(199), 2);
                        }
                    }
                    else
                    {
                        // subState 7 always sets 1000, starts sequence 15212 on the target and
                        // hides this unit. updateLand and updateSupport show the unit again when
                        // buildProgress runs out.
                        world.units[this.attackIndex].buildProgress = 1000;
                        world.units[this.attackIndex].buildMax = 1000;
                        world.showMessage(world.game.getTextChars(200), 2);
                        
                        int sequenceId = 15212; //sequence animation index
                        
                        world.units[this.attackIndex].sprite.play(sequenceId, 
                                true, false);
                        this.visible = false;
                    }
                }
                else
                {
                    this.goalX = -1;
                    this.goalY = -1;
                    world.showMessage(world.game.getTextChars(201), 2);
                    this.subState = 5;
                }
            }
            
            // subState 8 allows a wider range, 8192 (32 << 8), and sets 4000 whichever missionType
            // is active.
            if(this.subState == 8)
            {
                if(Unit.chebyshevDist(this.posX, this.posY, 
                        this.goalX, this.goalY) <= 8192)
                {
                    world.game.playSound(5);
                    if(world.missionType == 2)
                    {
                        world.units[this.attackIndex].buildProgress = 4000;
                        world.units[this.attackIndex].buildMax = 4000;
                    }
                    else
                    {
                        world.units[this.attackIndex].buildProgress = 4000;
                        world.units[this.attackIndex].buildMax = 4000;
                    }
                    world.showMessage(world.game.getTextChars(193), 2);
                }
                else
                {
                    this.goalX = -1;
                    this.goalY = -1;
                    world.showMessage(world.game.getTextChars(201), 2);
                    this.subState = 5;
                }
            }
            
            if(this.gathering)
            {
                this.timer = 700;
            }
            
            this.velX = 0;
            this.velY = 0;
        }
        else if(mode == 11)
        {
            // Mode 11 stops the unit and sets timer 300, which the state's update method counts
            // down before entering mode 12. The target is chosen here and stored in nearestIndex;
            // updateSupport resolves the shot against it when the timer ends.
            this.inWater = false;
            this.gathering = false;
            
            this.velX = 0;
            this.velY = 0;
            this.timer = 300;
            
            if(this.subState == 2)
            {
                // In subState 2 the only allowed target is the follow unit. It must be visible per
                // world.canSee and within 166 << 8 (42496) by Unit.withinRadius, or the unit rests
                // instead.
                Unit followUnit = world.units[this.followIndex];
                
                if(!world.canSee(this, followUnit) || 
                        !Unit.withinRadius(this.posX, this.posY, 
                        followUnit.posX, followUnit.posY, 166 << 8))
                {
                    this.setMode(2);
                }
                else
                {
                    world.game.playSound(25);
                    this.nearestIndex = this.followIndex;
                    this.steerToward(followUnit.posX, followUnit.posY);
                }
            }
            else
            {
                // Outside subState 2, findTarget picks the closest qualifying unit. A result of -1
                // means none was found, and the unit rests.
                this.nearestIndex = this.findTarget();
                
                if(this.nearestIndex < 0)
                {
                    this.setMode(2);
                }
                else
                {
                    world.game.playSound(25);
                    Unit target = world.units[this.nearestIndex];
                    this.steerToward(target.posX, target.posY);
                }
            }
        }
        else if(mode == 12)
        {
            this.inWater = false;
            this.paused = false;
            // Mode 12 waits waitTime (1000 from reset) before the state's update method decides
            // what follows.
            this.timer = this.waitTime;
        }
        else if(mode == 13)
        {
            // Mode 13 sets paused, so reactTo ignores most hits during it, and plays sequence
            // 21738. onStep returns early for mode 13, so this sequence isn't replaced. Without a
            // follow unit, the unit rests instead.
            this.inWater = true;
            this.paused = true;
            
            this.velX = 0;
            this.velY = 0;
            
            if(this.followIndex < 0)
            {
                this.setMode(2);
            }
            else
            {
                int sequenceId = 21738; //sequence animation index
                
                super.sprite.play(sequenceId, true, false);
            }
        }
        else if(mode == 0)
        {
            // Mode 0 is handled in updateLogic before any state-specific update, which it never
            // reaches.
            this.velX = 0;
            this.velY = 0;
        }
        else if(mode == 14)
        {
            // The found unit is cast to Enemy, so the cast throws ClassCastException if it is
            // any other class.
            this.nearestIndex = this.findTarget();
            
            // A found unit is told to rally to this position with this unit's state, and timer 500
            // is the length of mode 14 before the update methods return the unit to rest.
            if(this.nearestIndex >= 0)
            {
                world.showMessage(world.game.getTextChars(202), 2);
                
                ((Enemy)world.units[this.nearestIndex]).rally(this.posX, this.posY, this.state);
                this.timer = 500;
                this.steerToward(world.units[this.nearestIndex].posX, 
                        world.units[this.nearestIndex].posY);
            }
            else
            {
                this.setMode(2);
            }
        }
        
        // onStep receives the direction set by the mode 4 branch, or the previous direction for
        // other modes, and selects the animation for the new mode.
        this.onStep(this.direction);
        
        // Each completed setMode call sets a world.squadChanges bit: 0x1 for state 1 and 0x2 for
        // all others. The early returns above skip this.
        if(this.state == 1)
        {
            world.squadChanges |= 0x1;
            return;
        }
        
        world.squadChanges |= 0x2;
    }
    
    /**
     * Runs once per frame with the elapsed time. Terrain checks come first because they can cancel
     * movement. Modes 0 and 9 are handled here and return; every other mode goes on to the
     * state-specific update.
     */
    public void updateLogic(int deltaTime)
    {
        byte mapFlags = 
                world.tileFlags[world.tileAt(this.posX >> 8, this.posY >> 8)];
        
        // Entering a blocked tile (the passMask rule from reset) backs the position off by
        // velocity times deltaTime, collapses target and destination onto it, rests the unit and
        // shows message 203.
        if((mapFlags & (~passMask | 0x40 | 0x10)) != 0)
        {
            this.posX -= (this.velX * deltaTime);
            this.posY -= (this.velY * deltaTime);
            
            this.targetX = this.posX;
            this.targetY = this.posY;
            this.destX = this.posX;
            this.destY = this.posY;
            
            this.setMode(2);
            world.showMessage(world.game.getTextChars(203), 2);
            return;
        }
        
        // subState 11 continues only while the tile has flag 0x4; the water value 4 passes this
        // test. Leaving such tiles backs off the same way, drops subState 11 and shows message
        // 204.
        if((this.subState == 11) && ((mapFlags & 0x4) == 0))
        {
            this.posX -= (this.velX * deltaTime);
            this.posY -= (this.velY * deltaTime);
            
            this.destX = this.posX;
            this.destY = this.posY;
            this.targetX = posX;
            this.targetY = posY;
            
            world.showMessage(world.game.getTextChars(204), 2);
            this.subState = 0;
            this.setMode(2);
            return;
        }
        
        if(((this.mode == 9) || (this.mode == 10)) && 
                (!this.garrisoned))
        {
            this.posZ = -100 << 8;
        }
        
        // Water is rechecked every frame. On a change, the animation is picked again and
        // world.squadChanges gets 0x10. Entry is not taken in modes 11 and 12.
        if((this.inWater) && ((world.tileFlags[world.tileAt(this.posX >> 8, 
                this.posY >> 8)]) != 4))
        {
            this.inWater = false;
            this.onStep(this.direction);
            world.squadChanges |= 0x10;
        }
        
        if(!this.inWater)
        {
            if((this.mode != 11) && (this.mode != 12))
            {
                if((world.tileFlags[world.tileAt(this.posX >> 8, 
                        this.posY >> 8)]) == 4)
                {
                    this.inWater = true;
                    this.onStep(this.direction);
                    world.squadChanges |= 0x10;
                }
            }
        }
        
        // Leaving a flag-32 tile ends gathering and clears subState. onStep then refreshes the
        // animation, because gathering changes the choices made for states 1 and 2.
        if(this.gathering)
        {
            if((world.tileFlags[world.tileAt(this.posX >> 8, 
                    this.posY >> 8)]) != 32)
            {
                this.gathering = false;
                this.subState = 0;
                this.onStep(this.direction);
            }
        }
        
        // Gathering starts only in mode 2 or 12 on a flag-32 tile. For units other than state 1 it
        // also needs subState 0, 1 or 5. A nonzero subState becomes 5, and subState 0 stays 0.
        if(!this.gathering)
        {
            if((this.mode == 2) || (this.mode == 12))
            {
                if((this.subState == 0) || (this.subState == 5) || 
                        (this.subState == 1) || (this.state == 1))
                {
                    if((world.tileFlags[world.tileAt(posX >> 8, 
                            posY >> 8)]) == 32)
                    {
                        if(this.subState != 0)
                        {
                            this.subState = 5;
                        }
                        
                        this.gathering = true;
                        this.onStep(this.direction);
                    }
                }
            }
        }
        
        if(this.mode == 0)
        {
            // Once an axis passes targetX or targetY in its direction of travel, it is snapped
            // onto it and that axis's direction bits are cleared (0xA for X, 0x5 for Y).
            if(((this.velX < 0) && (this.posX < this.targetX)) || 
                    ((this.velX > 0) && (this.posX > this.targetX)))
            {
                this.velX = 0;
                this.direction = this.direction & ~0xA;
                
                this.onStep(this.direction);
                this.posX = this.targetX;
            }
            
            if(((this.velY < 0) && (this.posY < this.targetY)) || 
                    ((this.velY > 0) && (this.posY > this.targetY)))
            {
                this.posY = this.targetY;
                this.direction = this.direction & ~0x5;
                
                this.onStep(this.direction);
                this.velY = 0;
            }
            
            return;
        }
        
        // Returning here keeps a unit in mode 9 out of the state-specific updates while its timer
        // runs.
        if(this.mode == 9)
        {
            this.timer -= deltaTime;
            if(this.timer <= 0)
            {
                this.setMode(10);
                world.setPhase(8);
            }
            return;
        }
        
        // Type 32 units have state 32, so they fall through to updateBasic.
        if(this.state == 1)
        {
            this.updateLand(deltaTime);
        }
        else if(this.state == 2)
        {
            this.updateSupport(deltaTime);
        }
        else
        {
            this.updateBasic(deltaTime);
        }
    }
    
    /**
     * Per-frame logic for the state 1 unit: walking in mode 4 with arrival checks per subState,
     * the work wait in mode 110, the gathering countdown, the timed modes 14, 11 and 12, the
     * capture in mode 13, and recovery after a hit in mode 6. Later blocks test this.mode again,
     * so a change made earlier in the same call can be acted on in the same frame.
     */
    public void updateLand(int deltaTime)
    {
        if(this.mode == 4)
        {
            // Once an axis passes the waypoint in its direction of travel, it is set onto the
            // waypoint and that velocity is zeroed, so the exact equality test further down can
            // succeed.
            if(((this.velX < 0) && (this.posX < this.targetX)) || 
                    ((this.velX > 0) && (this.posX > this.targetX)))
            {
                this.velX = 0;
                this.posX = this.targetX;
            }
            
            if(((this.velY < 0) && (this.posY < this.targetY)) || 
                    ((this.velY > 0) && (this.posY > this.targetY)))
            {
                this.posY = this.targetY;
                this.velY = 0;
            }
            
            // With world.itemCount above 0 and an active subState, the walk is abandoned with
            // message 205 when both the unit and its final destination are farther than 50 << 10
            // (51200, i.e. 200 whole units) from the goal.
            if((world.itemCount > 0) && (this.subState != 0) && 
                    (this.subState != 5) && 
                    (Unit.chebyshevDist(this.posX, this.posY,
                    (this.goalX), (this.goalY)) > (50 << 10)) &&
                    (Unit.chebyshevDist(this.destX, this.destY, 
                    this.goalX, this.goalY) > (50 << 10)))
            {
                world.showMessage(world.game.getTextChars(205), 2);
                this.setMode(2);
                return;
            }
            
            // subStates 6 and 8 start the work once within 2048 (8 << 8) of the goal, even before
            // the path ends. setMode(110) then applies its own 7680 or 8192 range check.
            if((this.subState == 6) && (Unit.chebyshevDist(this.posX, this.posY, 
                    this.goalX, this.goalY) <= 2048))
            {
                this.setMode(110);
                return;
            }
            
            if((this.subState == 8) && (Unit.chebyshevDist(this.posX, this.posY,
                    this.goalX, this.goalY) <= 2048))
            {
                this.setMode(110);
                return;
            }
            
            // For subState 2, the follow unit is dropped with message 186 when its slot is empty
            // or it is in mode 9 or 10. The findTarget test still runs afterwards, and mode 11
            // starts only when the closest qualifying unit is the follow unit itself.
            if(this.subState == 2)
            {
                if((world.units[this.followIndex] == null) || 
                        (world.units[this.followIndex].mode == 10) || 
                        (world.units[this.followIndex].mode == 9))
                {
                    this.subState = 0;
                    world.squadChanges = world.squadChanges | 0x2;
                    this.setMode(2);
                    world.showMessage(world.game.getTextChars(186), 4);
                }
                
                if(this.findTarget() == this.followIndex)
                {
                    this.setMode(11);
                }
            }
            
            // subState 11 closes in on the follow unit. Within 24 << 8 (6144) of it, subState is
            // cleared and the capture starts in mode 13.
            if(this.subState == 11)
            {
                if((world.units[this.followIndex] == null) || 
                        (world.units[this.followIndex].mode == 10) || 
                        (world.units[this.followIndex].mode == 9))
                {
                    this.subState = 0;
                    world.squadChanges = world.squadChanges | 0x2;
                    this.setMode(2);
                    world.showMessage(world.game.getTextChars(186), 4);
                }
                else if(Unit.withinRadius(this.posX, this.posY, 
                        world.units[this.followIndex].posX, 
                        world.units[this.followIndex].posY, 24 << 8))
                {
                    this.subState = 0;
                    this.setMode(13);
                }
            }
            
            // At the current waypoint, if it is also the final destination, subState 7 starts work
            // in mode 110 and any other subState rests. Otherwise nextPathStep continues along the
            // path.
            if((this.posX == this.targetX) && (this.posY == this.targetY))
            {
                if((this.posX == this.destX) && (this.posY == this.destY))
                {
                    if(this.subState == 7)
                    {
                        this.setMode(110);
                    }
                    else
                    {
                        this.setMode(2);
                    }
                }
                else
                {
                    this.nextPathStep();
                }
            }
        }
        
        // While in mode 110, buildProgress at 0 or below ends the work. Message 188 is shown, the
        // unit rests and is shown again (subState 7 hid it), and world.handleAction receives
        // targetType and attackIndex.
        if((this.mode == 110) && ((this.subState == 6) || 
                (this.subState == 8) || (this.subState == 7)))
        {
            if(this.attackIndex < 0)
            {
                this.subState = 0;
                this.setMode(2);
            }
            
            if(world.units[this.attackIndex].buildProgress <= 0)
            {
                world.showMessage(world.game.getTextChars(188), 2);
                this.subState = 0;
                this.setMode(2);
                this.visible = true;
                world.handleAction(this.targetType, this.attackIndex);
            }
        }
        
        // While resting, subState 11 repeats the capture checks. A gathering unit counts down the
        // 700 set by setMode(2) and then enters mode 14.
        if(this.mode == 2)
        {
            if(this.subState == 11)
            {
                if((world.units[this.followIndex] == null) || 
                        (world.units[this.followIndex].mode == 10) || 
                        (world.units[this.followIndex].mode == 9))
                {
                            this.subState = 0;
                            world.squadChanges = world.squadChanges | 0x2;
                            this.setMode(2);
                            world.showMessage(world.game.getTextChars(186), 4);
                }
                
                if(Unit.withinRadius(this.posX, this.posY, 
                        world.units[this.followIndex].posX, 
                        world.units[this.followIndex].posY, 24 << 8))
                {
                            this.subState = 0;
                            this.setMode(13);
                }
            }
            
            if(this.gathering)
            {
                this.timer -= deltaTime;
                if(this.timer < 0)
                {
                    this.setMode(14);
                }
            }
        }
        
        // Modes 14, 11 and 12 are timed. Mode 14 (500) returns to rest, 11 (300) moves to 12, and
        // 12 (waitTime) clears subState and rests. Unlike in updateSupport, no shot is rolled at
        // the end of mode 11 here.
        if(this.mode == 14)
        {
            this.timer -= deltaTime;
            
            if(this.timer < 0)
            {
                this.setMode(2);
            }
        }
        
        if(this.mode == 11)
        {
            this.timer -= deltaTime;
            
            if(this.timer < 0)
            {
                this.setMode(12);
            }
        }
        
        if(this.mode == 12)
        {
            this.timer -= deltaTime;
            
            if(this.timer < 0)
            {
                this.subState = 0;
                this.setMode(2);
            }
        }
        
        // Once the capture sequence passes its first frame, the follow unit's mode is set to 10
        // directly, bypassing its setMode; the unit is hidden and given sequence 21674. When this
        // unit's sequence stops, the follow unit is moved here, stopped and shown again, and the
        // capture is counted.
        if(this.mode == 13)
        {
            if(super.sprite.frame > 0)
            {
                Unit followUnit = world.units[this.followIndex];
                
                followUnit.mode = 10;
                followUnit.visible = false;
                
                int animIndex = 21674;
                
                followUnit.sprite.play(animIndex, true, false);
            }
            
            if(!super.sprite.playing)
            {
                world.units[this.followIndex].posX = this.posX;
                world.units[this.followIndex].posY = this.posY;
                world.units[this.followIndex].velX = 0;
                world.units[this.followIndex].velY = 0;
                world.units[this.followIndex].visible = true;
                
                // missionTable holds 9 entries per missionIndex. Entry 2 equal to 1 turns on
                // capture counting, and entry 3 is the objectiveCount at which objectiveDone is
                // set. For missionIndex 2, these are missionTable[20] and missionTable[21].
                if(world.missionTable[(world.missionIndex * 9) + 2] == 1)
                {
                    world.objectiveCount++;
                    if(world.objectiveCount >= world.missionTable[(world.missionIndex * 9) 
                            + 3])
                    {
                        world.objectiveDone = true;
                    }
                }
                
                // enemiesDown and captures grow on every finished capture, whether or not the
                // mission counts objectives.
                world.enemiesDown++;
                world.captures++;
                
                this.setMode(2);
            }
        }
        
        // Hit recovery. Each time effectTimer drops below 0 it is reset to 400 and entity 132 is
        // spawned near the unit; an int % 16 lies between -15 and 15, so each offset stays within
        // 15 whole units.
        if(this.mode == 6)
        {
            this.timer -= deltaTime;
            this.effectTimer -= deltaTime;
            
            if(this.effectTimer < 0)
            {
                this.effectTimer = 400;
                
		int randOffsetX = world.random.nextInt() % 16;
                int randOffsetY = world.random.nextInt() % 16;
                
                int ipositionX = (this.posX >> 8) + randOffsetX;
                int ipositionY = (this.posY >> 8) + randOffsetY;
                
                // spawnEntity takes whole coordinates, and Y is passed again as the fourth
                // argument, as at every spawn in this class.
                world.spawnEntity(132, ipositionX, ipositionY, ipositionY);
            }
            
            // When the hit animation stops, the unit rests if it stood at its destination.
            // Otherwise it re-enters mode 4, which recomputes velocity toward the current
            // waypoint.
            if(!super.sprite.playing)
            {
                this.paused = false;
                // With missionType 3, the unit rests after the hit animation once destX is
                // reached, whatever destY is.
                if((this.destX == this.posX) && ((this.destY == this.posY) || 
                        (world.missionType == 3)))
                {
                    this.setMode(2);
                    return;
                }
                
                this.setMode(4);
            }
        }
    }
    
    /**
     * Per-frame logic for the state 2 unit. It follows the player unit at world.playerIndex,
     * enters mode 11 against units found by findTarget and resolves each shot with a random roll,
     * and spawns entity 13 at queued points. It is recalled when it strays off screen, and the
     * player unit's mode decides whether it joins in.
     */
    public void updateSupport(int deltaTime)
    {
        // world.units[world.playerIndex] must be a Combatant, or this cast throws
        // ClassCastException.
        Combatant playerUnit = 
                (Combatant)world.units[world.playerIndex];
        
        // findTarget returns -1 or an index of 2 or more, so > 0 means a unit was found. Such a
        // unit is engaged at once in subState 3 or when aggressive, unless this unit is already in
        // mode 11 or 12.
        if((this.findTarget() > 0) && (this.mode != 11) && 
                ((this.subState == 3) || (this.aggressive)) && 
                (this.mode != 12))
        {
            this.setMode(11);
        }
        
        // When the player unit is in mode 6, or in mode 11 while this unit is aggressive or
        // world.alarm is set, support units resting in subState 0 or 5 also go to mode 11.
        if(((playerUnit.mode == 11) && ((this.aggressive) || (world.alarm))) 
                || (playerUnit.mode == 6))
        {
            if((this.mode != 11) && (this.mode != 12) && 
                    ((this.subState == 0) || (this.subState == 5)))
            {
                this.setMode(11);
            }
        }
        
        // While in subState 2 with pendingSubState 0, the chase is dropped and the unit rests as
        // soon as the player unit leaves mode 11.
        if((this.subState == 2) && (this.pendingSubState == 0) && 
                (playerUnit.mode != 11))
        {
            this.subState = this.pendingSubState;
            this.setMode(2);
        }
        
        if(this.mode == 4)
        {
            if(((this.velX < 0) && (this.posX < this.targetX)) || 
                    ((this.velX > 0) && (this.posX > this.targetX)))
            {
                this.velX = 0;
                this.posX = this.targetX;
            }
            
            if(((this.velY < 0) && (this.posY < this.targetY)) || 
                    ((this.velY > 0) && (this.posY > this.targetY)))
            {
                this.velY = 0;
                this.posY = this.targetY;
            }
            
            if((this.subState == 6) && (Unit.chebyshevDist(this.posX, this.posY,
                    this.goalX, this.goalY) <= 2048))
            {
                this.setMode(110);
                return;
            }
            
            if((this.subState == 8) && (Unit.chebyshevDist(this.posX, this.posY,
                    this.goalX, this.goalY) <= 2048))
            {
                this.setMode(110);
                return;
            }
            
            // When following the player, the walk ends within 24 << 8 (6144), and the resting
            // block below starts a new path only beyond 28 << 8 (7168). So a unit 26 whole units
            // from the player neither walks nor re-paths.
            if((this.subState == 0) && (Unit.chebyshevDist(
                    this.posX, this.posY, 
                    playerUnit.posX, playerUnit.posY) <= 24 << 8))
            {
                this.setMode(2);
            }
            
            // The follow unit is dropped when its slot is empty or it is down, as in updateLand.
            // Mode 11 starts when the follow unit is visible and within 166 << 8 (42496).
            if(this.subState == 2)
            {
                Unit followUnit = world.units[this.followIndex];
                
                if((followUnit == null) || (followUnit.mode == 10) 
                        || (followUnit.mode == 9))
                {
                    this.subState = this.pendingSubState;
                    world.squadChanges = world.squadChanges | 0x2;
                    this.setMode(2);
                    world.showMessage(world.game.getTextChars(186), 4);
                }
                
                if((world.canSee(this, followUnit)) && 
                        (Unit.withinRadius(this.posX, this.posY,
                        followUnit.posX, followUnit.posY, 166 << 8)))
                {
                    this.setMode(11);
                }
            }
            
            // On arrival for subState 4, within 96 << 8 (24576) of destX/destY, entity 13 is
            // spawned and aimed at the queuedX/queuedY stored by moveTo, or message 206 is shown
            // when the count has run out.
            if((this.subState == 4) && (Unit.withinRadius(this.posX, this.posY,
                    this.destX, this.destY, 96 << 8)))
            {
                // grenades is decremented after the comparison. With 1 left, an entity is spawned
                // and 0 remains. With 0 left, the test fails, grenades drops to -1, and it is set
                // back to 0 with message 206.
                if((world.grenades--) > 0)
                {
                    int entityIndex = world.spawnEntity(13,
                            this.posX >> 8,
                            this.posY >> 8,
                            this.posY >> 8);
                    world.units[entityIndex].setTarget(queuedX, queuedY);
                }
                else
                {
                    world.grenades = 0;
                    world.showMessage(world.game.getTextChars(206), 3);
                }
                
                // setMode(2) runs while subState is still 4, so its subState 1, 3 and 6 to 8
                // branches aren't taken. Only after it does the subState saved by moveTo come
                // back.
                world.squadChanges = world.squadChanges | 0x2;
                this.destX = this.posX;
                this.destY = this.posY;
                this.setMode(2);
                this.subState = this.pendingSubState;
                this.pendingSubState = 0;
            }
            
            // At the final destination, subStates 1 and 3 become 5 with message 185 before the
            // subState 7 test. At an earlier waypoint, the path continues.
            if((this.posX == this.targetX) && (this.posY == this.targetY))
            {
                if((this.posX == this.destX) && (this.posY == this.destY))
                {
                    if((this.subState == 1) || (this.subState == 3))
                    {
                        world.showMessage(world.game.getTextChars(185), 2);
                        this.subState = 5;
                    }
                    
                    if(this.subState == 7)
                    {
                        this.setMode(110);
                    }
                    else
                    {
                        this.setMode(2);
                    }
                }
                else
                {
                    this.nextPathStep();
                }
            }
        }
        
        // This is the same completion check as in updateLand: buildProgress at 0 or below ends the
        // work and hands targetType and attackIndex to world.handleAction.
        if((this.mode == 110) && ((this.subState == 6) || 
                (this.subState == 8) || (this.subState == 7)))
        {
            if(world.units[this.attackIndex].buildProgress <= 0)
            {
                world.showMessage(world.game.getTextChars(188), 2);
                this.subState = 0;
                this.setMode(2);
                this.visible = true;
                world.handleAction(this.targetType, this.attackIndex);
            }
        }
        
        if(this.mode == 2)
        {
            // While resting in subState 0, the unit re-paths to the player beyond 28 << 8 (7168).
            if((this.subState == 0) && (Unit.chebyshevDist(
                    this.posX, this.posY, 
                    playerUnit.posX, playerUnit.posY) > 28 << 8))
            {
                this.findPath(playerUnit.posX, playerUnit.posY);
            }
            
            // In subState 5, a unit farther than 192 << 8 (49152) from the player gives up with
            // message 188, returns to subState 0 and paths back.
            if((this.subState == 5) && (Unit.chebyshevDist(
                    this.posX, this.posY, 
                    playerUnit.posX, playerUnit.posY) > 192 << 8))
            {
                world.showMessage(world.game.getTextChars(188), 2);
                this.subState = 0;
                this.findPath(playerUnit.posX, playerUnit.posY);
            }
            
            // In subState 2 the unit re-paths to the follow unit on every resting frame until that
            // unit goes down. Then it shows message 186 and takes pendingSubState.
            if(this.subState == 2)
            {
                if((world.units[this.followIndex].mode != 10) &&
                        (world.units[this.followIndex].mode != 9))
                {
                    this.findPath(world.units[this.followIndex].posX, 
                                  world.units[this.followIndex].posY);
                }
                else
                {
                    world.showMessage(world.game.getTextChars(186), 3);
                    this.subState = this.pendingSubState;
                    world.squadChanges = world.squadChanges | 0x2;
                }
            }
            
            if(this.gathering)
            {
                this.timer -= deltaTime;
                if(this.timer < 0)
                {
                    this.setMode(14);
                }
            }
        }
        
        if(this.mode == 6)
        {
            this.timer -= deltaTime;
            this.effectTimer -= deltaTime;
            
            if(this.effectTimer < 0)
            {
                this.effectTimer = 400;
                
                int randOffsetX = world.random.nextInt() % 16;
                int randOffsetY = world.random.nextInt() % 16;
        
                int ipositionX = (this.posX >> 8) + randOffsetX;
                int ipositionY = (this.posY >> 8) + randOffsetY;
                
                world.spawnEntity(132, ipositionX, ipositionY, ipositionY);
            }
            
            // After a hit, away from the destination the walk resumes. At the destination,
            // subStates 0, 6, 7 and 8 rest. Any other subState switches to 5, clears
            // pendingSubState and answers in mode 11.
            if(!super.sprite.playing)
            {
                this.paused = false;
                if((this.destX == this.posX) && (this.destY == this.posY))
                {
                    if((this.subState == 6) || (this.subState == 8) || 
                            (this.subState == 7) || (this.subState == 0))
                    {
                        this.setMode(2);
                    }
                    else
                    {
                        this.subState = 5;
                        this.pendingSubState = 0;
                        this.setMode(11);
                    }
                }
                else
                {
                    this.setMode(4);
                }
            }
        }
        
        if(this.mode == 11)
        {
            // In mode 11, effect 132 spawns near the target every 400, but only if
            // world.canSee(target, this), the reverse argument order of the shot test below.
            this.effectTimer -= deltaTime;
            
            if((this.effectTimer < 0) && 
                    (world.canSee(world.units[this.nearestIndex], this)))
            {
                this.effectTimer = 400;
                
                int randOffsetX = world.random.nextInt() % 16;
                int randOffsetY = world.random.nextInt() % 16;
        
                int ipositionX = (world.units[this.nearestIndex].posX >> 8) + 
                        randOffsetX;
                int ipositionY = (world.units[this.nearestIndex].posY >> 8) + 
                        randOffsetY;
                
                world.spawnEntity(132, ipositionX, ipositionY, ipositionY);
            }
            
            // When timer 300 ends, the shot lands if this unit sees the target and the roll beats
            // missChance (94 of 100 results with 5). The target's reactTo receives the target's
            // own position, this unit's attackPower and this unit's state as sourceState.
            this.timer -= deltaTime;
            if(this.timer < 0)
            {
                this.paused = false;
                if((world.canSee(this, world.units[this.nearestIndex])) && 
                        ((Math.abs(world.random.nextInt()) % 100) > this.missChance))
                {
                    world.units[this.nearestIndex].reactTo(
                            world.units[this.nearestIndex].posX,
                            world.units[this.nearestIndex].posY, 
                            this.attackPower, this.state);
                }
                
                this.setMode(12);
            }
        }
        
        if(this.mode == 12)
        {
            // Mode 12 keeps the effect going near the target.
            this.effectTimer -= deltaTime;
            
            if((this.effectTimer < 0) && 
                    (world.canSee(world.units[this.nearestIndex], this)))
            {
		this.effectTimer = 400;
                
                int randOffsetX = world.random.nextInt() % 16;
                int randOffsetY = world.random.nextInt() % 16;
        
                int ipositionX = (world.units[this.nearestIndex].posX >> 8) + 
                        randOffsetX;
                int ipositionY = (world.units[this.nearestIndex].posY >> 8) + 
                        randOffsetY;
                
                world.spawnEntity(132, ipositionX, ipositionY, ipositionY);
            }
            
            this.timer -= deltaTime;
            if(this.timer < 0)
            {
                // When waitTime runs out, subStates 3 and 5 start mode 11 again if findTarget
                // finds a unit. Otherwise subState 3 resumes walking and 5 restores
                // pendingSubState and rests.
                if((this.subState == 3) || (this.subState == 5))
                {
                    if(this.findTarget() > 0)
                    {
                        this.setMode(11);
                    }
                    else
                    {
                        if(this.subState == 3)
                        {
                            this.setMode(4);
                        }
                        else
                        {
                            this.subState = this.pendingSubState;
                            this.setMode(2);
                        }
                    }
                }
                else if(this.subState == 2)
                {
                    // subState 2 enters mode 11 again only for a follow unit that exists, is not
                    // in mode 9 or 10, is visible, and is within 166 << 8. Otherwise the unit
                    // rests.
                    if((world.units[this.followIndex] != null) && 
                            (world.units[this.followIndex].mode != 10) && 
                            (world.units[this.followIndex].mode != 9) && 
                            (world.canSee(this, 
                            world.units[this.followIndex])) && 
                            (Unit.withinRadius(this.posX, this.posY,
                            world.units[this.followIndex].posX, 
                            world.units[this.followIndex].posY, 
                            166 << 8)))
                    {
                        this.setMode(11);
                    }
                    else
                    {
                        this.setMode(2);
                    }
                }
                else
                {
                    this.setMode(2);
                }
            }
        }
        
        // With missionType 2 on missionIndex 2, the on-screen checks below and the mode 14
        // countdown are skipped.
        if((world.missionType == 2) && (world.missionIndex == 2))
        {
            return;
        }
        
        // The screen test is in fixed point: the unit counts as on screen while relX lies in 0 to
        // screenWidth << 8 and relY in 0 to viewHeight << 8.
        int relX = this.posX - world.cameraX;
        int relY = this.posY - world.cameraY;
        
        if((relX > (GameCanvas.screenWidth << 8)) || (relX < 0) || 
                (relY > (BattleScreen.viewHeight << 8)) || (relY < 0))
        {
            // Off screen, units in subState 1, 3 or 5 are recalled to the player with message 188.
            // Units on any other nonzero subState keep going, but if they are more than the screen
            // size minus 16 from the player on either axis, the player unit is set to rest.
            // subState 0 triggers nothing.
            if((this.subState != 1) && (this.subState != 3) && 
                    (this.subState != 5))
            {
                if(this.subState != 0)
                {
                    int dx = this.posX - playerUnit.posX;
                    int dy = this.posY - playerUnit.posY;
                    
                    if((dx > ((GameCanvas.screenWidth - 16) << 8)) || 
                            (dx < -((GameCanvas.screenWidth - 16) << 8)) || 
                            (dy > ((BattleScreen.viewHeight - 16) << 8)) || 
                            (dy < -((BattleScreen.viewHeight - 16) << 8)))
                    {
                        playerUnit.setMode(2);
                    }
                }
            }
            else
            {
                world.showMessage(world.game.getTextChars(188), 2);
                this.subState = 0;
                this.findPath(playerUnit.posX, playerUnit.posY);
            }
        }
        
        // Mode 14 ends after its 500 timer and the unit rests.
        if(this.mode == 14)
        {
            this.timer -= deltaTime;
            
            if(this.timer < 0)
            {
                this.setMode(2);
            }
        }
    }
    
    /**
     * Per-frame logic for units whose state is neither 1 nor 2, including type 32: they only
     * follow the player unit and recover from hits. The walk ends within 16 << 8 (4096) of the
     * player, and a rest re-paths only beyond 24 << 8 (6144), leaving an 8-unit band where the
     * unit stays put.
     */
    public void updateBasic(int deltaTime)
    {
        Combatant playerUnit = (Combatant)world.units[world.playerIndex];
        
        if(this.mode == 4)
        {
            if(((this.velX < 0) && (this.posX < this.targetX)) || 
                    ((this.velX > 0) && (this.posX > this.targetX)))
            {
                this.velX = 0;
                this.posX = this.targetX;
            }
            
            if(((this.velY < 0) && (this.posY < this.targetY)) || 
                    ((this.velY > 0) && (this.posY > this.targetY)))
            {
                this.velY = 0;
                this.posY = this.targetY;
            }
            
            if((this.subState == 0) && (Unit.chebyshevDist(
                    this.posX, this.posY, 
                    playerUnit.posX, playerUnit.posY) <= 16 << 8))
            {
                this.setMode(2);
            }
            
            if((this.posX == this.targetX) && (this.posY == this.targetY))
            {
                if((this.posX == this.destX) && (this.posY == this.destY))
                {
                    this.setMode(2);
                }
                else
                {
                    this.nextPathStep();
                }
            }
        }
        
        if(this.mode == 2)
        {
            if(Unit.chebyshevDist(this.posX, this.posY, 
                    playerUnit.posX, playerUnit.posY) > (24 << 8))
            {
                this.findPath(playerUnit.posX, playerUnit.posY);
            }
        }
        
        // Hit recovery here always ends in rest once the animation stops, whatever the
        // destination.
        if(this.mode == 6)
        {
            this.timer -= deltaTime;
            this.effectTimer -= deltaTime;
            
            if(this.effectTimer < 0)
            {
		this.effectTimer = 400;
                
                int randOffsetX = world.random.nextInt() % 16;
                int randOffsetY = world.random.nextInt() % 16;
        
                int ipositionX = (this.posX >> 8) + randOffsetX;
                int ipositionY = (this.posY >> 8) + randOffsetY;
                
                world.spawnEntity(132, ipositionX, ipositionY, ipositionY);
            }
            
            if(!super.sprite.playing)
            {
                this.paused = false;
                this.setMode(2);
            }
        }
    }
    
    /**
     * Draws only while visible. After super.draw, screenX is moved 2 left and screenWidth and
     * screenHeight grow by 4 and 10. For a type 32 unit in mode 6, screenY and screenHeight are
     * set to cover the ammo bar.
     */
    public void draw(Graphics g, GameCanvas canvas)
    {
        if(this.visible)
        {
            super.draw(g, canvas);
            this.screenX -= 2;
            this.screenWidth += 4;
            this.screenHeight += 10;
            if((this.mode == 6) && (this.state == 32))
            {
		// 22 - 38 puts the bar top 16 whole units above posY on screen. The bar spans 7 to each
		// side of posX and is 14 wide and 4 tall.
		this.screenY = 22 + (this.posY >> 8) - (world.cameraY >> 8) - 38;
		this.screenHeight = 38;
                
		// The bar is drawn as a grey background (0xFF666666), then a green fill of width ammo * 14
		// / 60, then a white outline. With 60 ammo the fill covers all 14, 30 gives 7, and 4 gives
		// 0 by integer division.
		g.setColor(-10066330);
                
                g.fillRect(
                        (this.posX >> 8) - (world.cameraX >> 8) - 7,
                        22 + (this.posY >> 8) - (world.cameraY >> 8) - 38,
                        14, 4);
                
		g.setColor(65280);
                
                g.fillRect((this.posX >> 8) - 
                        (world.cameraX >> 8) - 7,
                        22 + (this.posY >> 8) - 
                        (world.cameraY >> 8) - 38,
                        (this.ammo * 14) / 60, 4);
                
		g.setColor(-1);
                
                g.drawRect((this.posX >> 8) - 
                        (world.cameraX >> 8) - 7,
                        22 + (this.posY >> 8) - 
                        (world.cameraY >> 8) - 38, 
                        14, 4);
            }
        }
    }
    
    /**
     * Starts a chase of world.units[index], which must hold a unit because its position is read
     * here. subState 2 and followIndex are set before findPath, so the update methods treat the
     * walk as a chase.
     */
    public void chaseUnit(int index)
    {
        this.subState = 2;
        this.followIndex = index;
        this.findPath(world.units[index].posX, world.units[index].posY);
    }
    
    /**
     * Sends the unit toward goalX/goalY in subState 4, to spawn entity 13 aimed there. A current
     * subState 5 is kept in pendingSubState so it comes back afterwards; any other subState
     * returns to 0.
     */
    public void moveTo(int goalX, int goalY)
    {
        if(this.subState == 5)
        {
            this.pendingSubState = 5;
        }
        else
        {
            this.pendingSubState = 0;
        }
        
        this.subState = 4;
        
        // A goal within 96 px is handled at once, the same way updateSupport handles arrival:
        // spawn entity 13 aimed at the goal if grenades allow, then rest. A farther goal is
        // walked to with subState 4 and kept in queuedX/queuedY.
        if(Unit.withinRadius(this.posX, this.posY, 
                goalX, goalY, 96 << 8))
        {
            if((world.grenades--) > 0)
            {
                int entityIndex = world.spawnEntity(13,
                        this.posX >> 8,
                        this.posY >> 8,
                        this.posY >> 8);
                world.units[entityIndex].setTarget(goalX, goalY);
            }
            else
            {
                world.grenades = 0;
                world.showMessage(world.game.getTextChars(206), 3);
            }
            
            world.squadChanges = world.squadChanges | 0x2;
            this.destX = this.posX;
            this.destY = this.posY;
            this.setMode(2);
            this.subState = this.pendingSubState;
            this.pendingSubState = 0;
            
            return;
        }
        
        // For a farther goal, findPath heads for the point itself, and queuedX/queuedY keep it as
        // the aim for the spawn updateSupport makes within 96 << 8 of the destination.
        this.findPath(goalX, goalY);
        this.queuedX = goalX;
        this.queuedY = goalY;
    }
    
    /**
     * Scans world.units from index 2, so slots 0 and 1 are never chosen. It returns the nearest
     * unit in state 3, 4, 24 or 25, or in state 6 outside mode 2, that is not in mode 9 or 10, is
     * visible per world.canSee, and lies within the distance limit below. It returns -1 when none
     * qualify, and on equal Unit.chebyshevDist the earlier index is kept.
     */
    private int findTarget()
    {
        int nearestEnemy = -1;
  
        for(int index = 2; index < world.units.length; ++index)
        {
            Unit candidate;
            candidate = world.units[index];
            
            if((candidate != null) && ((candidate.state == 3) || 
                    (candidate.state == 24) || (candidate.state == 4) || 
                    ((candidate.state == 6) && (candidate.mode != 2)) || 
                    (candidate.state == 25)) && (candidate.mode != 10) && 
                    (candidate.mode != 9))
            {
                if(world.canSee(this, candidate))
                {
                    // Operator precedence makes this 31744 > |dx| + |dy|, i.e. under 124 whole
                    // units. For example, dx 100 and dy 30 sum to 130 and are rejected, while dx
                    // 100 and dy 20 sum to 120 and pass.
                    if(31 << 10 > Math.abs(this.posX - candidate.posX) + 
                            Math.abs(this.posY - candidate.posY))
                    {
                        if(nearestEnemy == -1)
                        {
                            nearestEnemy = index;
                        }
                        else if(Unit.chebyshevDist(candidate.posX, candidate.posY,
                                this.posX, this.posY) < Unit.chebyshevDist(
                                world.units[nearestEnemy].posX, 
                                world.units[nearestEnemy].posY,
                                this.posX, this.posY))
                        {
                            nearestEnemy = index;
                        }
                    }
                }
            }
        }
        
        return nearestEnemy;
    }
    
    /**
     * Applies a hit. As updateSupport calls it, power receives the attacker's attackPower and
     * sourceState receives its state. Ammo drops by power * 2 while gathering and by power * 5
     * otherwise. With attackPower 3 and 120 ammo, that is 6 per hit (20 hits) on a gathering
     * tile against 15 per hit (8 hits) elsewhere.
     */
    public void reactTo(int x, int y, int power, int sourceState)
    {
        // Any hit cancels subStates 6, 7, 8 and 11, even when the hit is then ignored below.
        if((this.subState == 6) || (this.subState == 8) || 
                (this.subState == 7) || (this.subState == 11))
        {
            this.subState = 0;
        }
        
        // While paused, only hits whose sourceState is 20, 13, 34, 129 or 46 get through.
        if((this.paused) && (sourceState != 20) && (sourceState != 13) && 
                (sourceState != 34) && (sourceState != 129) && (sourceState != 46))
        {
            return;
        }
        
        if((this.mode == 9) || (this.mode == 10))
        {
            return;
        }
        
        // A hit during mode 13 releases the follow unit at this unit's position, visible and
        // stopped. It also counts in captures, just as a finished mode 13 does in updateLand.
        if(this.mode == 13)
        {
            world.units[this.followIndex].posX = this.posX;
            world.units[this.followIndex].posY = this.posY;
            world.units[this.followIndex].velX = 0;
            world.units[this.followIndex].velY = 0;
            world.units[this.followIndex].visible = true;
            
            world.captures++;
        }
        
        // Turns toward x, y and sets both squad bits, 0x1 and 0x2.
        this.steerToward(x, y);
        world.squadChanges = world.squadChanges | 0x3;
        
        // GameCanvas.invincible skips the ammo loss and the cancelling of work on attackIndex.
        // gathered tallies only the loss from sourceState 25 hits.
        if(!GameCanvas.invincible)
        {
            if(this.gathering)
            {
                this.ammo -= power << 1;
                if(sourceState == 25)
                {
                    this.gathered += power << 1;
                }
            }
            else
            {
                this.ammo -= power * 5;
                if(sourceState == 25)
                {
                    this.gathered += power * 5;
                }
            }
            
            // Cancelling work: a target in state 16, 26, 42, 43 or 44 that isn't in mode 10
            // replays sequence 15200. buildProgress and buildMax become -1, so setMode(110)'s
            // refusal for buildProgress above 0 no longer applies to that target.
            if(this.attackIndex >= 0)
            {
                if((world.units[this.attackIndex].mode != 10) && 
                        ((world.units[this.attackIndex].state == 16) || 
                        (world.units[this.attackIndex].state == 26) || 
                        (world.units[this.attackIndex].state == 42) || 
                        (world.units[this.attackIndex].state == 43) || 
                        (world.units[this.attackIndex].state == 44)))
                {
                    int id = 15200;
                    world.units[this.attackIndex].sprite.play(id, true, 
                            false);
                }
                
                world.units[this.attackIndex].buildProgress = -1;
                world.units[this.attackIndex].buildMax = -1;
                this.attackIndex = -1;
            }
        }
        
        // Running out sends the unit down in mode 9 and clamps ammo to 0. Otherwise the unit
        // enters hit recovery in mode 6, except for a type 32 unit in mode 100 or a unit in
        // subState 4, which keeps walking.
        if(this.ammo <= 0)
        {
            this.setMode(9);
            this.ammo = 0;
        }
        else if((this.state != 32) || (this.mode != 100))
        {
            if(this.subState != 4)
            {
                this.setMode(6);
            }
        }
        
        // The state 1 unit vibrates the device; others show message 189.
        if(this.state == 1)
        {
            GameCanvas.vibrate();
        }
        else
        {
            world.showMessage(world.game.getTextChars(189), 1);
        }
    }
    
    /**
     * Stores direction and picks a sequence index from state, mode, gathering and direction bits.
     * sprite.index << 1 is the fallback when no entry matches, for example with direction 0. Later
     * overrides win in this order: mode 9, water (except in mode 11), then mode 110 with work in
     * progress. Mode 10 returns before any choice, and mode 13 stores the direction without
     * playing.
     */
    public void onStep(int direction)
    {
        this.direction = direction;
        
        int animationId = super.sprite.index << 1;
        
        if(this.mode == 10)
        {
            return;
        }
        
        // Type 32 has only three choices: one for mode 2, and for other modes one for directions
        // 1, 2, 3 and 6 and one for the rest.
        if(this.state == 32)
        {
            if(this.mode == 2)
            {
                animationId = 14702; //sequence animation index
            }
            else
            {
                if((direction == 1) || (direction == 2) || 
                        (direction == 3) || (direction == 6))
                {
                    animationId = 14720; //sequence animation index
                }
                else
                {
                    animationId = 14850; //sequence animation index
                }
            }
        }
        else if(this.state == 1)
        {
            // The state 1 and 2 tables have one entry per direction among 1, 2, 4 and 8 and the
            // diagonals 3, 6, 12 and 9. While gathering, only modes 11 and 14 have entries, so a
            // gathering unit in mode 2 or 4 keeps the fallback.
            if(this.gathering)
            {
                if((this.mode == 11) || (this.mode == 14))
                {
                    if(direction == 1)
                    {
                        animationId = 17314; //sequence animation index
                    }
                    else if(direction == 2)
                    {
                        animationId = 17244; //sequence animation index
                    }
                    else if(direction == 4)
                    {
                        animationId = 17524; //sequence animation index
                    }
                    else if(direction == 8)
                    {
                        animationId = 17734; //sequence animation index
                    }
                    else if(direction == 3)
                    {
                        animationId = 17384; //sequence animation index
                    }
                    else if(direction == 6)
                    {
                        animationId = 17594; //sequence animation index
                    }
                    else if(direction == 12)
                    {
                        animationId = 17664; //sequence animation index
                    }
                    else if(direction == 9)
                    {
                        animationId = 17454; //sequence animation index
                    }
                }
            }
            else if(this.mode == 2)
            {
                if(direction == 1)
                {
                    animationId = 17118; //sequence animation index
                }
                else if(direction == 2)
                {
                    animationId = 17100; //sequence animation index
                }
                else if(direction == 4)
                {
                    animationId = 17172; //sequence animation index
                }
                else if(direction == 8)
                {
                    animationId = 17226; //sequence animation index
                }
                else if(direction == 3)
                {
                    animationId = 17136; //sequence animation index
                }
                else if(direction == 6)
                {
                    animationId = 17190; //sequence animation index
                }
                else if(direction == 12)
                {
                    animationId = 17208; //sequence animation index
                }
                else if(direction == 9)
                {
                    animationId = 17154; //sequence animation index
                }
            }
            else if(this.mode == 4)
            {
                if(direction == 1)
                {
                    animationId = 17934; //sequence animation index
                }
                else if(direction == 2)
                {
                    animationId = 17804; //sequence animation index
                }
                else if(direction == 4)
                {
                    animationId = 18324; //sequence animation index
                }
                else if(direction == 8)
                {
                    animationId = 18714; //sequence animation index
                }
                else if(direction == 3)
                {
                    animationId = 18064; //sequence animation index
                }
                else if(direction == 6)
                {
                    animationId = 18454; //sequence animation index
                }
                else if(direction == 12)
                {
                    animationId = 18584; //sequence animation index
                }
                else if(direction == 9)
                {
                    animationId = 18194; //sequence animation index
                }
            }
            else if(this.mode == 6)
            {
                if(direction == 1)
                {
                    animationId = 16190; //sequence animation index
                }
                else if(direction == 2)
                {
                    animationId = 16060; //sequence animation index
                }
                else if(direction == 4)
                {
                    animationId = 16580; //sequence animation index
                }
                else if(direction == 8)
                {
                    animationId = 16970; //sequence animation index
                }
                else if(direction == 3)
                {
                    animationId = 16320; //sequence animation index
                }
                else if(direction == 6)
                {
                    animationId = 16710; //sequence animation index
                }
                else if(direction == 12)
                {
                    animationId = 16840; //sequence animation index
                }
                else if(direction == 9)
                {
                    animationId = 16450; //sequence animation index
                }
            }
            else if(this.mode == 11)
            {
                        if(direction == 1)
                        {
                            animationId = 17314; //sequence animation index
                        }
                        else if(direction == 2)
                        {
                            animationId = 17244; //sequence animation index
                        }
                        else if(direction == 4)
                        {
                            animationId = 17524; //sequence animation index
                        }
                        else if(direction == 8)
                        {
                            animationId = 17734; //sequence animation index
                        }
                        else if(direction == 3)
                        {
                            animationId = 17384; //sequence animation index
                        }
                        else if(direction == 6)
                        {
                            animationId = 17594; //sequence animation index
                        }
                        else if(direction == 12)
                        {
                            animationId = 17664; //sequence animation index
                        }
                        else if(direction == 9)
                        {
                            animationId = 17454; //sequence animation index
                        }
            }
        }
        else if(this.state == 2)
        {
            // State 2 uses the same layout, but unlike state 1 it also has a mode 14 entry outside
            // gathering.
            if(this.gathering)
            {
                if((this.mode == 11) || (this.mode == 14))
                {
                    if(direction == 1)
                    {
                        animationId = 20132; //sequence animation index
                    }
                    else if(direction == 2)
                    {
                        animationId = 20062; //sequence animation index
                    }
                    else if(direction == 4)
                    {
                        animationId = 20342; //sequence animation index
                    }
                    else if(direction == 8)
                    {
                        animationId = 20552; //sequence animation index
                    }
                    else if(direction == 3)
                    {
                        animationId = 20202; //sequence animation index
                    }
                    else if(direction == 6)
                    {
                        animationId = 20412; //sequence animation index
                    }
                    else if(direction == 12)
                    {
                        animationId = 20482; //sequence animation index
                    }
                    else if(direction == 9)
                    {
                        animationId = 20272; //sequence animation index
                    }
                }
            }
            else if(this.mode == 2)
            {
                if(direction == 1)
                {
                    animationId = 19936; //sequence animation index
                }
                else if(direction == 2)
                {
                    animationId = 19918; //sequence animation index
                }
                else if(direction == 4)
                {
                    animationId = 19990; //sequence animation index
                }
                else if(direction == 8)
                {
                    animationId = 20044; //sequence animation index
                }
                else if(direction == 3)
                {
                    animationId = 19954; //sequence animation index
                }
                else if(direction == 6)
                {
                    animationId = 20008; //sequence animation index
                }
                else if(direction == 12)
                {
                    animationId = 20026; //sequence animation index
                }
                else if(direction == 9)
                {
                    animationId = 19972; //sequence animation index
                }
            }
            else if(this.mode == 4)
            {
                if(direction == 1)
                {
                    animationId = 20752; //sequence animation index
                }
                else if(direction == 2)
                {
                    animationId = 20622; //sequence animation index
                }
                else if(direction == 4)
                {
                    animationId = 21142; //sequence animation index
                }
                else if(direction == 8)
                {
                    animationId = 21532; //sequence animation index
                }
                else if(direction == 3)
                {
                    animationId = 20882; //sequence animation index
                }
                else if(direction == 6)
                {
                    animationId = 21272; //sequence animation index
                }
                else if(direction == 12)
                {
                    animationId = 21402; //sequence animation index
                }
                else if(direction == 9)
                {
                    animationId = 21012; //sequence animation index
                }
            }
            else if(this.mode == 6)
            {
                if(direction == 1)
                {
                    animationId = 19008; //sequence animation index
                }
                else if(direction == 2)
                {
                    animationId = 18878; //sequence animation index
                }
                else if(direction == 4)
                {
                    animationId = 19398; //sequence animation index
                }
                else if(direction == 8)
                {
                    animationId = 19788; //sequence animation index
                }
                else if(direction == 3)
                {
                    animationId = 19138; //sequence animation index
                }
                else if(direction == 6)
                {
                    animationId = 19528; //sequence animation index
                }
                else if(direction == 12)
                {
                    animationId = 19658; //sequence animation index
                }
                else if(direction == 9)
                {
                    animationId = 19268; //sequence animation index
                }
            }
            else if((this.mode == 11) || (this.mode == 14))
            {
                if(direction == 1)
                {
                    animationId = 20132; //sequence animation index
                }
                else if(direction == 2)
                {
                    animationId = 20062; //sequence animation index
                }
                else if(direction == 4)
                {
                    animationId = 20342; //sequence animation index
                }
                else if(direction == 8)
                {
                    animationId = 20552; //sequence animation index
                }
                else if(direction == 3)
                {
                    animationId = 20202; //sequence animation index
                }
                else if(direction == 6)
                {
                    animationId = 20412; //sequence animation index
                }
                else if(direction == 12)
                {
                    animationId = 20482; //sequence animation index
                }
                else if(direction == 9)
                {
                    animationId = 20272; //sequence animation index
                }
            }
        }
        
        // Going down overrides the tables. A garrisoned unit always gets 15788; others choose by
        // direction, as type 32 does.
        if(this.mode == 9)
        {
            if(this.garrisoned)
            {
                animationId = 15788; //sequence animation index
            }
            else
            {
                if((direction == 1) || (direction == 2) || 
                        (direction == 3) || (direction == 6))
                {
                    animationId = 15788; //sequence animation index
                }
                else
                {
                    animationId = 15924; //sequence animation index
                }
            }
        }
        
        // In water, modes 2 and 4 pick by direction (1, 2, 3 or 9 against the rest), and type 32
        // has its own pair: one for mode 4 and one for everything else.
        if((this.inWater) && (this.mode != 11))
        {
            if(this.mode == 4)
            {
                if((direction == 1) || (direction == 3) || 
                        (direction == 9) || (direction == 2))
                {
                    animationId = 21972; //sequence animation index
                }
                else
                {
                    animationId = 22102; //sequence animation index
                }
            }
            
            if(this.mode == 2)
            {
                if((direction == 1) || (direction == 3) || 
                        (direction == 9) || (direction == 2))
                {
                    animationId = 21936; //sequence animation index
                }
                else
                {
                    animationId = 21954; //sequence animation index
                }
            }
            
            if(this.state == 32)
            {
                if(this.mode == 4)
                {
                    animationId = 21704; //sequence animation index
                }
                else
                {
                    animationId = 21686; //sequence animation index
                }
            }
        }
        
        // Mode 110 with buildProgress still above 0 uses 15754 for state 1 and 18844 otherwise.
        if((this.attackIndex >= 0) && 
                (world.units[this.attackIndex].buildProgress > 0) && 
                (this.mode == 110))
        {
            if(this.state == 1)
            {
                animationId = 15754; //sequence animation index
            }
            else
            {
                animationId = 18844; //sequence animation index
            }
        }
        
        // The play flags differ by mode: modes 11 and the default pass false, true, mode 9 passes
        // false, false, and mode 6 passes true, false. Mode 13 skips playing so the sequence
        // started in setMode continues.
        if(this.mode == 11)
        {
            super.sprite.play(animationId, false, true);
            return;
        }
        
        if(this.mode == 9)
        {
            super.sprite.play(animationId, false, false);
            return;
        }
        
        if(this.mode == 6)
        {
            super.sprite.play(animationId, true, false);
            return;
        }
        
        if(this.mode == 13)
        {
            return;
        }
        
        super.sprite.play(animationId, false, true);
    }
    
    /**
     * Index into world.units of the unit worked on in mode 110, or -1 when none; reactTo cancels
     * it on a hit.
     */
    public int attackIndex;
    /**
     * Position tested against in subStates 6, 7 and 8 and in updateLand's item-count check; -1
     * once cleared.
     */
    public int goalX;
    public int goalY;
    /**
     * Running total of ammo lost to hits whose sourceState is 25; reset sets it to 0.
     */
    public int gathered;
    /**
     * Damage passed to the target's reactTo per landed shot; this class's reactTo multiplies its
     * power argument by 2 or 5.
     */
    public int attackPower;
    public int waitTime;
    public int missChance;
    /**
     * Chooses the buildProgress amount set in setMode(110) and is passed to world.handleAction
     * when the work ends.
     */
    public int targetType;
    public int subState;
    /**
     * subState to return to after the spawn of entity 13 or when a support unit gives up a chase;
     * moveTo sets it to 5 or 0.
     */
    public int pendingSubState;
    /**
     * Turns mode 4 requests into mode 2, fixes the mode 9 sequence to 15788, and stops updateLogic
     * from setting posZ in modes 9 and 10.
     */
    public boolean garrisoned;
    /**
     * Aim point stored by moveTo for a goal beyond 96 << 8; updateSupport aims entity 13 there on
     * arrival.
     */
    public int queuedX;
    public int queuedY;
    public boolean inWater;
    /**
     * True on flag-32 tiles. It lowers the ammo cost of a hit from power * 5 to power * 2 and
     * leads to mode 14 after 700 of rest.
     */
    public boolean gathering;
    /**
     * Lets a support unit enter mode 11 against any found unit, and join the player unit's mode 11
     * without world.alarm.
     */
    public boolean aggressive;
    /**
     * Counts down to the next spawn of effect entity 132 in modes 6, 11 and 12, restarting at 400
     * each time.
     */
    public int effectTimer;
    /**
     * Index of the unit targeted in modes 11 and 12 or told to rally in mode 14, or -1 when
     * findTarget found none.
     */
    public int nearestIndex;
    /**
     * Index of the unit chased in subState 2, approached in subState 11 and held during mode 13;
     * -1 when unset.
     */
    public int followIndex;
}
