/*
 * Models one battle-map object that moves, animates and reacts to others, keeping positions in
 * fixed point with 8 fractional bits, so `>> 8` gives pixels. Each frame, update advances the
 * sprite, adds velocity times delta to the position and dispatches updateLogic on the numeric
 * state code; setMode and reactTo route the same way. Movement uses a greedy single-step chooser
 * (planPathTo, computePath, pickNearestNeighbor) or a windowed A* (findPath), which fills
 * pathTiles for nextPathStep to consume. Projectile states 129 and 13 are aimed by launch, flown
 * by updateMoving and burst in handleAttack, which notifies every unit in world.units.
 * GameCanvas.tileInfo supplies tile width [1], tile height [2], column count [3] and row count
 * [4]; the A* arrays are not created here and must be assigned before findPath runs.
 */
import javax.microedition.lcdui.Graphics;

public class Unit {
    // Direction masks in clockwise order, starting with up
    public static final int[] DIRECTIONS = {1, 3, 2, 6, 4, 12, 8, 9};
    public BattleScreen world;
    public Animation sprite;
    /**
     * Hit box relative to the pixel position: boundLeft and boundTop offset the box corner, and
     * boundRight and boundBottom are the allowed extent past that corner (see containsPoint).
     * reset sets all four to -1.
     */
    public int boundLeft, boundTop, boundRight, boundBottom;
    public int state, timer, cooldown;
    /**
     * Lob state: setArc fills the arc fields and arcHeight reads them. altitude is fixed point and
     * lifts the sprite in drawStatus without moving its ground position.
     */
    public int arcRadiusSq, arcScale, arcWidth, arcTick, altitude;
    public int posX, posY, posZ;
    public int velX, velY;
    public int screenX, screenY, screenWidth, screenHeight;
    /**
     * Current waypoint: a tile's top-left corner plus 2048, which is 8 pixels, in fixed point.
     */
    public int targetX, targetY;
    /**
     * Final destination in fixed point, snapped to a tile centre by planPathTo and findPath.
     */
    public int destX, destY;
    /**
     * Ring of the last 8 tiles the greedy stepper left, so it does not step straight back.
     */
    public int[] recentTiles;
    /**
     * passMask holds the tileFlags bits a tile must share to be walkable. reset clears it to 0,
     * which makes every passability test fail until a caller sets it.
     */
    public int recentIndex, pathCost, passMask;
    public int mode, direction, buildProgress, buildMax, targetId;
    /**
     * Tile coordinates for findPath. originX and originY give the top-left of its 15x15 search
     * window.
     */
    public int startTileX, startTileY, goalTileX, goalTileY;
    public int originX, originY;
    public int[] openList;
    public int openCount;
    public int[] closedList;
    public int closedCount;
    /**
     * 15x15 A* tables indexed [localX][localY] relative to origin. cameFrom holds a parent encoded
     * as localX + localY * columns, or -1 for none.
     */
    public int[][] cameFrom, gCost, fCost, heuristic;
    /**
     * Tiles from the last findPath, stored goal-side first, so popPathTile reads them from the
     * end.
     */
    public int[] pathTiles;
    public int pathSize;
    public int ammo;
    public int speed;
    /**
     * Also used as the projectile's speed per delta unit on its major axis in launch.
     */
    public int armorValue;
    public boolean active, visible, paused;
    public int targetIndex = -1;

    /**
     * recentTiles has length 8, matching the wrap point used in pickNearestNeighbor.
     */
    public Unit(BattleScreen world) {
        this.world = world;
        state = 0;
        sprite = new Animation();
        recentTiles = new int[8];
    }

    /**
     * The coordinates are stored shifted left by 8 into fixed point. x and y go to tileAt
     * unshifted, the same as the pixel position that pickNearestNeighbor passes.
     */
    public void reset(int state, int x, int y, int z) {
        this.state = state;
        timer = 0;
        boundLeft = -1;
        boundTop = -1;
        boundRight = -1;
        boundBottom = -1;
        buildProgress = -1;
        buildMax = -1;
        targetId = -1;
        posX = x << 8;
        posY = y << 8;
        posZ = z << 8;
        screenX = 0;
        screenY = 0;
        // Destination equal to the position means there is no pending move after a reset.
        destX = posX;
        destY = posY;
        direction = 1;
        mode = 0;
        velX = 0;
        velY = 0;
        active = true;
        paused = false;
        visible = true;
        recentIndex = 0;
        // Records the spawn tile as visited. tileAt takes pixel coordinates, so it gets the
        // unshifted x and y.
        recentTiles[recentIndex++] = world.tileAt(x, y);
        passMask = 0;
        sprite.data = GameCanvas.animSequences;
        if (state == 15) {
            mode = 2;
        }
        // Projectile states also get their speed, and for 13 a default arc, from configure.
        if (state == 129 || state == 13) {
            configure(state, x, y, z);
        }
    }

    public void draw(Graphics graphics, GameCanvas canvas) {
        // Projectiles draw through drawStatus so the sprite can be lifted by altitude.
        if (state == 129 || state == 13) {
            drawStatus(graphics, canvas);
            return;
        }
        if (visible && sprite.needsReset) {
            // Screen position is pixel position minus camera pixel position, with the sprite
            // anchored 22 pixels below posY. screenX/Y/Width/Height keep the painted extent for
            // later hit tests.
            sprite.paint((posX >> 8) - (world.cameraX >> 8), ((posY >> 8) + 22) - (world.cameraY >> 8), canvas);
            screenX = ((posX >> 8) - (world.cameraX >> 8)) + sprite.minX;
            screenY = (((posY >> 8) + 22) - (world.cameraY >> 8)) + sprite.minY;
            screenWidth = Math.abs(sprite.maxX - sprite.minX);
            screenHeight = Math.abs(sprite.maxY - sprite.minY);
            // While buildProgress counts down, a 28 by 6 bar is drawn 36 pixels above the anchor
            // and the hit box is stretched to 38 pixels tall. Fill width is buildProgress * 28 /
            // buildMax, so 50 of 100 fills 14 pixels.
            if (buildProgress > 0) {
                screenY = (((posY >> 8) + 22) - (world.cameraY >> 8)) - 38;
                screenHeight = 38;
                graphics.setColor(-10066330);
                graphics.fillRect(((posX >> 8) - (world.cameraX >> 8)) - 14, (((posY >> 8) + 22) - (world.cameraY >> 8)) - 36, 28, 6);
                graphics.setColor(-16711936);
                graphics.fillRect(((posX >> 8) - (world.cameraX >> 8)) - 14, (((posY >> 8) + 22) - (world.cameraY >> 8)) - 36, (buildProgress * 28) / buildMax, 6);
                graphics.setColor(-1);
                graphics.drawRect(((posX >> 8) - (world.cameraX >> 8)) - 14, (((posY >> 8) + 22) - (world.cameraY >> 8)) - 36, 28, 6);
            }
        }
        // A radius-32 ring marks the 32-pixel (8192) burst range used by updateLogic for state 46.
        if (state == 46 && mode == 12) {
            graphics.setColor(-1);
            graphics.drawArc(((posX >> 8) - (world.cameraX >> 8)) - 32, (((posY >> 8) + 22) - (world.cameraY >> 8)) - 32, 64, 64, 0, 360);
        }
        // Rings of radius 32 and 48 match the 8192 and 12288 trigger ranges in handleAction for
        // states 20 and 34.
        if ((state == 20 || state == 34) && visible && mode == 9) {
            graphics.setColor(-1);
            if (state == 20) {
                graphics.drawArc(((posX >> 8) - (world.cameraX >> 8)) - 32, (((posY >> 8) + 22) - (world.cameraY >> 8)) - 32, 64, 64, 0, 360);
            } else {
                graphics.drawArc(((posX >> 8) - (world.cameraX >> 8)) - 48, (((posY >> 8) + 22) - (world.cameraY >> 8)) - 48, 96, 96, 0, 360);
            }
        }
    }

    public final void update(int delta) {
        if (active) {
            if (sprite.needsReset) {
                sprite.advance(delta);
            }
            // Velocity is fixed point per delta unit, so the move scales with frame time. It is
            // applied before updateLogic, which updateMoving relies on when it steps back one
            // frame.
            posX += velX * delta;
            posY += velY * delta;
            // The bar disappears once this drops to 0 or below, because draw only shows it while
            // buildProgress > 0.
            if (buildProgress > 0) {
                buildProgress -= delta;
            }
            updateLogic(delta);
        }
    }

    public void setMode(int mode) {
        // Projectiles and the trap-like states 20/34 have their own mode handlers. Every other
        // state just stores the mode, plus the extras below for state 15.
        if (state == 129 || state == 13) {
            handleAttack(mode);
        } else if (state == 20 || state == 34) {
            handleAction(mode);
        } else {
            this.mode = mode;
            if (state == 15) {
                // Mode 9 for state 15 starts a 300-unit countdown that updateLogic uses to move it
                // to mode 10. It also writes flag 1 into its own tile, indexed row * columns +
                // column.
                if (mode == 9) {
                    timer = 300;
                    sprite.play(15122, true, false);
                    int tileX = (posX >> 8) / GameCanvas.tileInfo[1];
                    int tileY = (posY >> 8) / GameCanvas.tileInfo[2];
                    world.tileFlags[(tileY * GameCanvas.tileInfo[3]) + tileX] = 1;
                } else if (mode == 10) {
                    visible = false;
                    world.needsRedraw = true;
                }
            }
        }
    }

    public final void handleAction(int mode) {
        // Storing the mode first matters: both loop tests below skip units already in mode 9, so
        // the unit never triggers itself.
        this.mode = mode;
        if (mode == 9) {
            world.game.playSound(26);
            sprite.play(14084, true, false);
            // Range is Chebyshev in fixed point: 12288 is 48 pixels for state 34 and 8192 is 32
            // pixels otherwise.
            int range = state == 34 ? 12288 : 8192;
            for (int i = 0; i < world.units.length; i++) {
                Unit other = world.units[i];
                if (other.mode != 10 && other.mode != 9 && (other.state == 1 || other.state == 2 || other.state == 3 || other.state == 4 || other.state == 5 || other.state == 24 || other.state == 6 || other.state == 25 || other.state == 20) && chebyshevDist(posX, posY, other.posX, other.posY) < range) {
                    other.reactTo(other.posX, other.posY, 16, state);
                }
                // Other 15/34 units in range are switched to mode 9 too, so one trigger can set
                // off a chain across the map.
                if (other.mode != 10 && other.mode != 9 && (other.state == 15 || other.state == 34) && chebyshevDist(posX, posY, other.posX, other.posY) < range) {
                    other.setMode(9);
                }
            }
            if (state == 34) {
                int tileX = (posX >> 8) / GameCanvas.tileInfo[1];
                int tileY = (posY >> 8) / GameCanvas.tileInfo[2];
                world.tileFlags[(tileY * GameCanvas.tileInfo[3]) + tileX] = 1;
                return;
            }
            return;
        }
        if (mode == 12) {
            if (state == 20) {
                world.game.playSound(29);
                sprite.play(15012, true, true);
            } else {
                sprite.play(15560, true, true);
            }
            // Restarting the timer gives updateTimed a fresh 2000-unit window before it fires on
            // its own.
            timer = 0;
            return;
        }
        if (mode == 10) {
            visible = false;
            world.needsRedraw = true;
        }
    }

    /**
     * Converts fixed-point x and y to tile coordinates and tests them against an inclusive tile
     * rectangle. The swaps let callers pass the corners in either order.
     */
    public static final boolean inTileRect(int x, int y, int left, int top, int right, int bottom) {
        int tileX = (x >> 8) / GameCanvas.tileInfo[1];
        int tileY = (y >> 8) / GameCanvas.tileInfo[1];
        int temp;
        if (left > right) {
            temp = left;
            left = right;
            right = temp;
        }
        if (top > bottom) {
            temp = top;
            top = bottom;
            bottom = temp;
        }
        return tileX >= left && tileX <= right && tileY >= top && tileY <= bottom;
    }

    /**
     * States 20/34 and 129/13 have dedicated updaters. The remaining checks run in sequence, so a
     * state changed by one check can be seen by a later one in the same call.
     */
    public void updateLogic(int delta) {
        if (state == 20 || state == 34) {
            updateTimed(delta);
            return;
        }
        if (state == 129 || state == 13) {
            updateMoving(delta);
            return;
        }
        // State 133 lasts only while its animation plays, then the unit reverts to state 0 and
        // raises actionPending on the world.
        if (state == 133 && !sprite.playing) {
            state = 0;
            world.needsRedraw = true;
            targetId = -1;
            world.actionPending = true;
        }
        // Needs both player units more than 16 pixels away (4096 Chebyshev) and the target's ammo
        // below 2. Once that holds, it spends one of the target's ammo and drops back to mode 2.
        if (state == 41 && mode == 10 && chebyshevDist(posX, posY, world.units[world.playerIndex].posX, world.units[world.playerIndex].posY) > 4096 && chebyshevDist(posX, posY, world.units[world.secondUnit].posX, world.units[world.secondUnit].posY) > 4096 && world.units[targetId].ammo < 2) {
            world.units[targetId].ammo--;
            sprite.play(15698, true, true);
            mode = 2;
        }
        // Works on the two tiles above the target, at columns targetTileX-1 and targetTileX of row
        // targetTileY-1. It fires only when neither player unit is within 16 pixels or standing in
        // that row pair.
        if (state == 45 && mode == 10) {
            int targetTileX = (world.units[targetId].posX >> 8) / GameCanvas.tileInfo[1];
            int targetTileY = (world.units[targetId].posY >> 8) / GameCanvas.tileInfo[1];
            if (chebyshevDist(posX, posY, world.units[world.playerIndex].posX, world.units[world.playerIndex].posY) > 4096 && chebyshevDist(posX, posY, world.units[world.secondUnit].posX, world.units[world.secondUnit].posY) > 4096 && !inTileRect(world.units[world.playerIndex].posX, world.units[world.playerIndex].posY, targetTileX - 1, targetTileY - 1, targetTileX, targetTileY - 1) && !inTileRect(world.units[world.secondUnit].posX, world.units[world.secondUnit].posY, targetTileX - 1, targetTileY - 1, targetTileX, targetTileY - 1)) {
                sprite.play(15698, true, true);
                world.units[targetId].sprite.play(15224, true, true);
                world.units[targetId].mode = 2;
                mode = 2;
                // Flag 64 on those two tiles gets the 1000 penalty in computeHeuristic and blocks
                // diagonal cuts in isCornerBlocked.
                world.tileFlags[(targetTileY - 1) * GameCanvas.tileInfo[3] + targetTileX] = 64;
                world.tileFlags[((targetTileY - 1) * GameCanvas.tileInfo[3]) + targetTileX - 1] = 64;
            }
        }
        if (state == 40) {
            timer += delta;
            // Fires only once the timer has passed 500 since the last check, with the world on
            // alarm, nothing already spawned, ammo left, and the focus point within 128 pixels
            // (32768). Two entities are then spawned 8 pixels either side and 4 below, and each is
            // pathed to the player.
            if (world.alarm && targetId < 0 && timer > 500 && ammo > 0 && chebyshevDist(posX, posY, world.focusX, world.focusY) < 32768) {
                timer = 0;
                targetId = world.spawnEntity(4, (posX >> 8) - 8, (posY >> 8) + 4, (posY >> 8) + 4);
                if (targetId > -1) {
                    world.units[targetId].planPathTo(world.units[world.playerIndex].posX, world.units[world.playerIndex].posY);
                }
                targetId = world.spawnEntity(4, (posX >> 8) + 8, (posY >> 8) + 4, (posY >> 8) + 4);
                if (targetId > -1) {
                    world.units[targetId].planPathTo(world.units[world.playerIndex].posX, world.units[world.playerIndex].posY);
                }
                // Clearing ammo and state means this spawner fires a single time.
                ammo = 0;
                state = 0;
            }
        }
        // The timer is decremented inside the condition, so it only runs down while the unit is in
        // state 15 and mode 9. It moves to mode 10 about 300 delta units after setMode(9).
        if (state == 15 && mode == 9 && (timer = timer - delta) < 0) {
            setMode(10);
        }
        if ((state == 128 || state == 131 || state == 132) && !sprite.playing) {
            state = 0;
            world.needsRedraw = true;
        }
        if (state == 46) {
            // Timer expiry turns the unit into a burst: it moves up 24 pixels (6144), switches to
            // mode 12 and notifies every unit in world.units.
            if (mode == 11 || mode == 4) {
                timer -= delta;
                if (timer < 0) {
                    world.game.playSound(21);
                    sprite.play(14084, true, false);
                    posY -= 6144;
                    mode = 12;
                    for (int i = 0; i < world.units.length; i++) {
                        Unit other = world.units[i];
                        if ((other.state == 1 || other.state == 2) && withinRadius(posX, posY, other.posX, other.posY, 8192)) {
                            other.reactTo(posX, posY, 4, 13);
                        }
                        // Units of states 3, 4, 6 and 24 turn toward the burst. Those within 32
                        // pixels get power 15, within 48 get power 5 and a camera move, and within
                        // 96 only the camera moves.
                        if (other.mode != 10 && other.mode != 9 && (other.state == 3 || other.state == 4 || other.state == 6 || other.state == 24)) {
                            other.steerToward(posX, posY);
                            if (withinRadius(posX, posY, other.posX, other.posY, 8192)) {
                                other.reactTo(posX, posY, 15, state);
                            } else if (withinRadius(posX, posY, other.posX, other.posY, 12288)) {
                                other.reactTo(posX, posY, 5, state);
                                world.setCamera(posX, posY);
                            } else if (withinRadius(posX, posY, other.posX, other.posY, 24576)) {
                                world.setCamera(posX, posY);
                            }
                        }
                        // A state-9 unit within 32 pixels gets flag 4 written on the tile above it
                        // and is put in mode 10.
                        if (other.state == 9 && chebyshevDist(posX, posY, other.posX, other.posY) < 8192) {
                            int tileX = (other.posX >> 8) / GameCanvas.tileInfo[1];
                            int tileY = (other.posY >> 8) / GameCanvas.tileInfo[1];
                            world.tileFlags[((tileY - 1) * GameCanvas.tileInfo[3]) + tileX] = 4;
                            other.sprite.play(15376, true, true);
                            other.mode = 10;
                            other.state = 9;
                        }
                    }
                }
            }
            // Mode 12 holds until the burst animation ends, then the unit returns to state 0.
            if (mode == 12) {
                if (!sprite.playing) {
                    targetIndex = -1;
                    state = 0;
                    world.needsRedraw = true;
                    return;
                }
                return;
            }
            return;
        }
    }

    public final void updateTimed(int delta) {
        // Mode 2 is armed: a state 1 or 2 unit within 32 pixels Chebyshev starts the countdown.
        // The `state != 34` test means state 34 never arms itself this way; it arms only through
        // reactTo.
        if (mode == 2) {
            timer += delta;
            for (int i = 0; i < world.units.length; i++) {
                Unit other = world.units[i];
                if ((other.state == 1 || other.state == 2) && chebyshevDist(posX, posY, other.posX, other.posY) < 8192 && state != 34) {
                    setMode(12);
                    return;
                }
            }
            return;
        }
        // Mode 12 is the countdown: it fires at 16 pixels (4096) or after the timer passes 2000.
        if (mode == 12) {
            timer += delta;
            for (int i = 0; i < world.units.length; i++) {
                Unit other = world.units[i];
                if ((other.state == 1 || other.state == 2) && chebyshevDist(posX, posY, other.posX, other.posY) < 4096) {
                    setMode(9);
                    return;
                }
            }
            if (timer > 2000) {
                setMode(9);
                return;
            }
            return;
        }
        // After firing, the unit hides through mode 10 once its animation finishes.
        if (mode == 9 && !sprite.playing) {
            setMode(10);
        }
    }

    /**
     * The position and power are not read here. Only states 20, 34 and 15 respond, and the mode
     * 9/10 tests stop a unit that has already fired from firing again.
     */
    public void reactTo(int x, int y, int power, int sourceState) {
        if (state == 20 || state == 34) {
            // An armed state-34 unit goes to the countdown rather than firing at once.
            if (state == 34 && mode == 2) {
                setMode(12);
            } else if (mode != 9 && mode != 10) {
                setMode(9);
            }
        } else if (state == 15 && mode != 9 && mode != 10) {
            setMode(9);
        }
    }

    /**
     * Does nothing here. steerToward and pickNearestNeighbor pass it the chosen direction mask, so
     * an override is how a subtype reacts to a new heading.
     */
    public void onStep(int direction) {
    }

    public final void setTarget(int targetX, int targetY) {
        // Projectile states fly straight through launch. Every other state, other than 13, plans a
        // walk with planPathTo.
        if (state == 129 || state == 13) {
            launch(targetX, targetY);
        } else if (state == 13) {
            destX = targetX;
            destY = targetY;
            int dy = (destY - posY) >> 8;
            int dx = (destX - posX) >> 8;
            if (Math.abs(dy) > Math.abs(dx)) {
                velY = 5;
                if (dy < 0) {
                    velY = -velY;
                }
                velX = (velY * dx) / dy;
            } else {
                velX = 5;
                if (dx < 0) {
                    velX = -velX;
                }
                velY = (velX * dy) / dx;
            }
        } else {
            planPathTo(targetX, targetY);
        }
    }

    public final void setBounds(int left, int top, int right, int bottom) {
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;
    }

    /**
     * The point, relative to the box corner, must lie in [-paddingLeft, boundRight] horizontally
     * and [-paddingTop, boundBottom] vertically, so padding only widens the left and top sides.
     * With pixel x 100, boundLeft -10 and boundRight 20, x from 90 - paddingLeft to 110 is inside.
     */
    public final boolean containsPoint(int x, int y, int paddingLeft, int paddingTop) {
        if (x - ((posX >> 8) + boundLeft) < -paddingLeft) {
            return false;
        }
        if (x - ((posX >> 8) + boundLeft) > boundRight) {
            return false;
        }
        if (y - ((posY >> 8) + boundTop) < -paddingTop) {
            return false;
        }
        if (y - ((posY >> 8) + boundTop) > boundBottom) {
            return false;
        }
        return true;
    }

    public final boolean containsExpanded(int x, int y, int paddingLeft, int paddingTop) {
        // A negative paddingLeft is made positive and x is shifted left by it. The net effect is
        // that the box widens on the right instead: x is accepted from the corner up to corner +
        // boundRight + padding.
        if (paddingLeft < 0) {
            paddingLeft *= -1;
            x -= paddingLeft;
        }
        if (x - ((posX >> 8) + boundLeft) < -paddingLeft) {
            return false;
        }
        if (x - ((posX >> 8) + boundLeft) > boundRight) {
            return false;
        }
        if (y - ((posY >> 8) + boundTop) < -paddingTop) {
            return false;
        }
        if (y - ((posY >> 8) + boundTop) > boundBottom) {
            return false;
        }
        return true;
    }

    public final void steerToward(int targetX, int targetY) {
        int direction = directionTo(targetX, targetY);
        // directionTo returns -1 when there is no heading, and onStep is skipped then.
        if (direction > 0) {
            onStep(direction);
        }
    }

    public final int directionTo(int targetX, int targetY) {
        // Units in mode 10 report no heading, which steerToward treats as nothing to do.
        if (mode == 10) {
            return -1;
        }
        // In each quadrant, the move is straight along an axis when that axis delta is more than
        // twice the other, otherwise diagonal. For dx = -100, dy = -30, 2*dy = -60 > -100 gives
        // left (8); for dx = dy = -100 neither test passes and up-left (9) results.
        int dy = targetY - posY;
        int dx = targetX - posX;
        if (dx < 0 && dy < 0) {
            if (2 * dy > dx) {
                return 8;
            }
            if (2 * dx > dy) {
                return 1;
            }
            return 9;
        }
        if (dx > 0 && dy < 0) {
            if (-(2 * dy) < dx) {
                return 2;
            }
            if (2 * dx < -dy) {
                return 1;
            }
            return 3;
        }
        if (dx > 0 && dy > 0) {
            if (2 * dy < dx) {
                return 2;
            }
            if (2 * dx < dy) {
                return 4;
            }
            return 6;
        }
        if (dx < 0 && dy > 0) {
            if (2 * dy < -dx) {
                return 8;
            }
            if (-(2 * dx) < dy) {
                return 4;
            }
            return 12;
        }
        // A target exactly in line on either axis, with dx or dy zero, or on the unit itself
        // matches no quadrant and yields -1.
        return -1;
    }

    public final void planPathTo(int x, int y) {
        // Nothing is planned when the unit already sits exactly on the point.
        if (posX != x || posY != y) {
            // Snaps to the containing tile and adds 8 pixels. With 16-pixel tiles, pixel x 37
            // becomes 32 + 8 = 40.
            destX = ((((((x >> 8) / GameCanvas.tileInfo[1]) * GameCanvas.tileInfo[1]) + 8) << 8));
            destY = ((((((y >> 8) / GameCanvas.tileInfo[2]) * GameCanvas.tileInfo[2]) + 8) << 8));
            // A fresh plan forgets the visited ring and the accumulated cost, so earlier tiles
            // become eligible again.
            recentIndex = 0;
            pathCost = 0;
            for (int i = 0; i < recentTiles.length; i++) {
                recentTiles[i] = -1;
            }
            computePath();
        }
    }

    public final void computePath() {
        // Takes a single greedy step. The returned tile index becomes the next waypoint at its
        // corner plus 8 pixels.
        int tileTarget = pickNearestNeighbor(posX, posY, destX, destY);
        int[] coords = indexToCoords(tileTarget);
        targetX = (coords[0] << 8) + 2048;
        targetY = (coords[1] << 8) + 2048;
        // When the waypoint lands within 8 pixels of the destination, the waypoint becomes the
        // destination, so the unit settles on that tile centre.
        if (chebyshevDist(targetX >> 8, targetY >> 8, destX >> 8, destY >> 8) <= 8) {
            destX = targetX;
            destY = targetY;
        }
        // Modes 65 and 67 are re-entered so they survive the replan. Anything else switches to the
        // walking mode 4.
        if (mode == 65) {
            setMode(65);
            return;
        }
        if (mode == 67) {
            setMode(67);
        } else {
            setMode(4);
        }
    }

    public final void nextPathStep() {
        // popPathTile marks an exhausted list with x = -1. The unit then heads straight for
        // destX/destY, which is the goal tile centre.
        int[] coords = popPathTile();
        targetX = (coords[0] << 8) + 2048;
        targetY = (coords[1] << 8) + 2048;
        if (coords[0] == -1) {
            targetX = destX;
            targetY = destY;
        }
        int count = 0;
        setMode(4);
    }

    /**
     * Row-major index to the tile's top-left pixel. With 20 columns and 16-pixel tiles, index 45
     * is column 5, row 2, giving (80, 32).
     */
    public static final int[] indexToCoords(int index) {
        int tileW = GameCanvas.tileInfo[1];
        int tileH = GameCanvas.tileInfo[2];
        int columns = GameCanvas.tileInfo[3];
        int[] coords = new int[2];
        coords[0] = (index % columns) * tileW;
        coords[1] = (index / columns) * tileH;
        return coords;
    }

    // Greedy step: picks the passable, not recently visited neighbour tile closest to the target
    public final int pickNearestNeighbor(int fromX, int fromY, int toX, int toY) {
        // Each of the eight neighbours is checked in the order up-left, up, up-right, left, right,
        // down-left, down, down-right. A neighbour qualifies if it lies inside the flags array,
        // shares a bit with passMask and is not in the recent ring.
        int tile = world.tileAt(fromX >> 8, fromY >> 8);
        int count = 0;
        int columns = GameCanvas.tileInfo[3];
        int dirCost = 0;
        int bestTile = 0;
        // The starting cost is far above any real score, so the first qualifying neighbour always
        // wins the first comparison.
        int bestCost = 131072;
        int bestDir = 0;
        int upLeft = (tile - columns) - 1;
        if (upLeft >= 0 && upLeft < world.tileFlags.length && (world.tileFlags[upLeft] & passMask) != 0 && isUnvisited(upLeft)) {
            int[] coords = indexToCoords(upLeft);
            // Score is the running pathCost plus a step cost (11 for diagonal, 8 for straight,
            // roughly 8 times the square root of 2) plus the Chebyshev pixel distance from the
            // neighbour's centre to the target. The strict comparison keeps the earlier neighbour
            // on ties.
            int cost = pathCost + 11 + chebyshevDist(coords[0] + 8, coords[1] + 8, toX >> 8, toY >> 8);
            if (bestCost > cost) {
                bestTile = upLeft;
                bestCost = cost;
                bestDir = 9;
                dirCost = 11;
            }
        }
        int up = tile - columns;
        if (up >= 0 && up < world.tileFlags.length && (world.tileFlags[up] & passMask) != 0 && isUnvisited(up)) {
            int[] coords = indexToCoords(up);
            int cost = pathCost + 8 + chebyshevDist(coords[0] + 8, coords[1] + 8, toX >> 8, toY >> 8);
            if (bestCost > cost) {
                bestTile = up;
                bestCost = cost;
                bestDir = 1;
                dirCost = 8;
            }
        }
        int upRight = (tile - columns) + 1;
        if (upRight >= 0 && upRight < world.tileFlags.length && (world.tileFlags[upRight] & passMask) != 0 && isUnvisited(upRight)) {
            int[] coords = indexToCoords(upRight);
            int cost = pathCost + 11 + chebyshevDist(coords[0] + 8, coords[1] + 8, toX >> 8, toY >> 8);
            if (bestCost > cost) {
                bestTile = upRight;
                bestCost = cost;
                bestDir = 3;
                dirCost = 11;
            }
        }
        int left = tile - 1;
        if (left >= 0 && left < world.tileFlags.length && (world.tileFlags[left] & passMask) != 0 && isUnvisited(left)) {
            int[] coords = indexToCoords(left);
            int cost = pathCost + 8 + chebyshevDist(coords[0] + 8, coords[1] + 8, toX >> 8, toY >> 8);
            if (bestCost > cost) {
                bestTile = left;
                bestCost = cost;
                bestDir = 8;
                dirCost = 8;
            }
        }
        int right = tile + 1;
        if (right >= 0 && right < world.tileFlags.length && (world.tileFlags[right] & passMask) != 0 && isUnvisited(right)) {
            int[] coords = indexToCoords(right);
            int cost = pathCost + 8 + chebyshevDist(coords[0] + 8, coords[1] + 8, toX >> 8, toY >> 8);
            if (bestCost > cost) {
                bestTile = right;
                bestCost = cost;
                bestDir = 2;
                dirCost = 8;
            }
        }
        int downLeft = (tile + columns) - 1;
        if (downLeft >= 0 && downLeft < world.tileFlags.length && (world.tileFlags[downLeft] & passMask) != 0 && isUnvisited(downLeft)) {
            int[] coords = indexToCoords(downLeft);
            int cost = pathCost + 11 + chebyshevDist(coords[0] + 8, coords[1] + 8, toX >> 8, toY >> 8);
            if (bestCost > cost) {
                bestTile = downLeft;
                bestCost = cost;
                bestDir = 12;
                dirCost = 11;
            }
        }
        int down = tile + columns;
        if (down >= 0 && down < world.tileFlags.length && (world.tileFlags[down] & passMask) != 0 && isUnvisited(down)) {
            int[] coords = indexToCoords(down);
            int cost = pathCost + 8 + chebyshevDist(coords[0] + 8, coords[1] + 8, toX >> 8, toY >> 8);
            if (bestCost > cost) {
                bestTile = down;
                bestCost = cost;
                bestDir = 4;
                dirCost = 8;
            }
        }
        int downRight = (tile + columns) + 1;
        if (downRight >= 0 && downRight < world.tileFlags.length && (world.tileFlags[downRight] & passMask) != 0 && isUnvisited(downRight)) {
            int[] coords = indexToCoords(downRight);
            int cost = pathCost + 11 + chebyshevDist(coords[0] + 8, coords[1] + 8, toX >> 8, toY >> 8);
            if (bestCost > cost) {
                bestTile = downRight;
                bestDir = 6;
                dirCost = 11;
            }
        }
        // The tile being left, not the chosen one, enters the ring, which wraps after 8 entries.
        this.recentTiles[this.recentIndex++] = tile;
        if (this.recentIndex >= 8) {
            recentIndex = 0;
        }
        pathCost += dirCost;
        // If no neighbour qualified, bestDir stays 0, onStep is skipped, and bestTile 0 is
        // returned.
        if (bestDir > 0) {
            onStep(bestDir);
        }
        return bestTile;
    }

    public final boolean isUnvisited(int tile) {
        // The ring is cleared to -1 by planPathTo, which never equals a valid index.
        for (int i = 0; i < recentTiles.length; i++) {
            if (tile == recentTiles[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returned in the units of its inputs: both fixed-point and pixel coordinates are passed in
     * this code. (0,0) to (3,-5) gives 5.
     */
    public static final int chebyshevDist(int ax, int ay, int bx, int by) {
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        return dx > dy ? dx : dy;
    }

    public static final boolean withinRadius(int ax, int ay, int tx, int ty, int radiusFixed) {
        // Shifting by 9 works in 2-pixel steps and keeps the squares small enough for int. For
        // 8192 the radius is 16; a point 20 pixels across and 20 down gives 10*10 + 10*10 = 200 <=
        // 256, so it is inside.
        int radius = radiusFixed >> 9;
        int rSq = radius * radius;
        int dx = Math.abs(ax - tx) >> 9;
        int dy = Math.abs(ay - ty) >> 9;
        return (dx * dx) + (dy * dy) <= rSq;
    }

    /**
     * Returns true only for a tile that was not already open. findPath uses this to tell a new
     * neighbour from one it should reconsider.
     */
    public final boolean addOpen(int x, int y) {
        int index = x + (y * GameCanvas.tileInfo[3]);
        for (int i = 0; i < openCount; i++) {
            if (openList[i] == index) {
                return false;
            }
        }
        openList[openCount] = index;
        openCount++;
        return true;
    }

    public final void moveOpenToClosed(int index) {
        closedList[closedCount] = openList[index];
        closedCount++;
        // Shifting rather than swapping keeps the remaining open entries in insertion order, which
        // findLowestOpen's tie-breaking depends on.
        for (int i = index; i < openCount - 1; i++) {
            openList[i] = openList[i + 1];
        }
        openCount--;
    }

    public final void setParent(int x, int y, int parentX, int parentY) {
        int columns = GameCanvas.tileInfo[3];
        int localX = x - originX;
        int localY = y - originY;
        // Tiles outside the 15x15 window are silently ignored, here and in the other window
        // helpers.
        if (localX < 0 || localY < 0 || localX >= 15 || localY >= 15) {
            return;
        }
        // The parent is stored in window-local coordinates but uses the map's column count as
        // stride, and updateGCost and findPath decode it the same way.
        cameFrom[localX][localY] = (parentX - originX) + ((parentY - originY) * columns);
    }

    public final void updateGCost(int x, int y) {
        int columns = GameCanvas.tileInfo[3];
        int diagonal = 0;
        int localX = x - originX;
        int localY = y - originY;
        if (localX < 0 || localY < 0 || localX >= 15 || localY >= 15) {
            return;
        }
        // A parent of -1, as left by clearPathData, gives negative coordinates here and is
        // rejected below.
        int parentX = cameFrom[localX][localY] % columns;
        int parentY = cameFrom[localX][localY] / columns;
        if (parentX < 0 || parentY < 0 || parentX >= 15 || parentY >= 15) {
            return;
        }
        int parentCost = gCost[parentX][parentY];
        // A straight step costs 10 and a diagonal costs 14. The start tile keeps g = 0 from
        // clearPathData.
        if (parentX - localX != 0 && parentY - localY != 0) {
            diagonal = 4;
        }
        gCost[localX][localY] = parentCost + 10 + diagonal;
    }

    public final boolean isBetterPath(int x, int y, int neighborX, int neighborY) {
        int localX = x - originX;
        int localY = y - originY;
        int neighborLocalX = neighborX - originX;
        int neighborLocalY = neighborY - originY;
        if (localX < 0 || localY < 0 || localX >= 15 || localY >= 15 || neighborLocalX < 0 || neighborLocalY < 0 || neighborLocalX >= 15 || neighborLocalY >= 15) {
            return false;
        }
        int currentG = gCost[localX][localY];
        int neighborG = gCost[neighborLocalX][neighborLocalY];
        int cost = 0;
        // Checks whether reaching (x, y) through the neighbour, at its g plus 10 or 14, undercuts
        // the g already stored for (x, y).
        if (neighborLocalX - localX != 0 && neighborLocalY - localY != 0) {
            cost = 4;
        }
        return neighborG + 10 + cost < currentG;
    }

    public final void computeHeuristic(int x, int y) {
        int dx = goalTileX - x;
        int dy = goalTileY - y;
        int penalty = 0;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int localX = x - originX;
        int localY = y - originY;
        if (localX < 0 || localY < 0 || localX >= 15 || localY >= 15) {
            return;
        }
        // Tile coordinates are shifted left by 4 to pixels for tileAt, assuming 16-pixel tiles as
        // findPath does.
        byte flags = world.tileFlags[world.tileAt(x << 4, y << 4)];
        if ((flags & 64) != 0) {
            penalty = 1000;
        }
        if ((flags & 16) != 0) {
            penalty = 1000;
        }
        // Manhattan distance times 10, plus a flat 1000 when flag 16 or 64 is set. A tile 3
        // columns and 2 rows from the goal scores 50, or 1050 if flagged.
        heuristic[localX][localY] = (dx * 10) + (dy * 10) + penalty;
    }

    public final void updateFCost(int x, int y) {
        int localX = x - originX;
        int localY = y - originY;
        if (localX < 0 || localY < 0 || localX >= 15 || localY >= 15) {
            return;
        }
        fCost[localX][localY] = heuristic[localX][localY] + gCost[localX][localY];
    }

    public final int findLowestOpen() {
        int lowestIndex = -1;
        int columns = GameCanvas.tileInfo[3];
        int lowestF = 0;
        int minF = 100000;
        // Linear scan for the smallest f. Out-of-window entries are skipped, and ties keep the
        // earliest entry. Returns -1 when nothing usable remains, which ends findPath's search.
        for (int i = 0; i < openCount; i++) {
            int localX = (openList[i] % columns) - originX;
            int localY = (openList[i] / columns) - originY;
            if (localX < 0 || localY < 0 || localX >= 15 || localY >= 15) {
            } else if (minF > fCost[localX][localY]) {
                minF = fCost[localX][localY];
                lowestIndex = i;
            }
        }
        return lowestIndex;
    }

    public final boolean isBlocked(int x, int y) {
        int columns = GameCanvas.tileInfo[3];
        int rows = GameCanvas.tileInfo[4];
        int index = x + (y * columns);
        // Outside the map or the search window counts as blocked, as do impassable tiles and
        // closed tiles.
        if (x < 0 || y < 0 || x >= columns || y >= rows || x < originX || y < originY || x >= 15 + originX || y >= 15 + originY) {
            return true;
        }
        byte flags = world.tileFlags[world.tileAt(x << 4, y << 4)];
        if ((flags & passMask) == 0) {
            return true;
        }
        for (int i = 0; i < closedCount; i++) {
            if (index == closedList[i]) {
                return true;
            }
        }
        return false;
    }

    public final boolean isCornerBlocked(int x, int y, int sourceX, int sourceY) {
        int columns = GameCanvas.tileInfo[3];
        int rows = GameCanvas.tileInfo[4];
        // Off-map tiles return false here and are left for isBlocked to reject.
        if (x < 0 || y < 0 || x >= columns || y >= rows) {
            return false;
        }
        int diffX = x - sourceX;
        int diffY = y - sourceY;
        // Only diagonal moves can be cut off. This includes the centre tile itself, which findPath
        // also visits with both differences zero.
        if (diffX == 0 || diffY == 0) {
            return false;
        }
        // A diagonal is refused when either of the two orthogonal tiles it passes between is
        // impassable, or carries flag 16 or 64, so paths cannot slip past a blocked corner.
        if ((world.tileFlags[world.tileAt((sourceX + diffX) << 4, sourceY << 4)] & passMask) == 0 || (world.tileFlags[world.tileAt(sourceX << 4, (sourceY + diffY) << 4)] & passMask) == 0) {
            return true;
        }
        if ((world.tileFlags[world.tileAt((sourceX + diffX) << 4, sourceY << 4)] & 16) != 0 || (world.tileFlags[world.tileAt(sourceX << 4, (sourceY + diffY) << 4)] & 16) != 0) {
            return true;
        }
        return (world.tileFlags[world.tileAt((sourceX + diffX) << 4, sourceY << 4)] & 64) != 0 || (world.tileFlags[world.tileAt(sourceX << 4, (sourceY + diffY) << 4)] & 64) != 0;
    }

    public final void clearPathData() {
        for (int i = 0; i < closedCount; i++) {
            closedList[i] = 0;
        }
        closedCount = 0;
        for (int i = 0; i < openCount; i++) {
            openList[i] = 0;
        }
        openCount = 0;
        pathSize = 0;
        // Resets the fixed 15x15 window. -1 in cameFrom means no parent, which ends the backtrack
        // in findPath.
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 15; x++) {
                cameFrom[x][y] = -1;
                gCost[x][y] = 0;
                fCost[x][y] = 0;
                heuristic[x][y] = 0;
            }
        }
    }

    public final int[] popPathTile() {
        int tileW = GameCanvas.tileInfo[1];
        int tileH = GameCanvas.tileInfo[2];
        int columns = GameCanvas.tileInfo[3];
        int[] coords = new int[2];
        // pathSize is decremented before reading index pathSize - 1, so the last stored entry, the
        // start tile, is never returned. With [P1, P2, S] the pops yield P2, then P1, then x = -1.
        pathSize--;
        if (pathSize < 1) {
            coords[0] = -1;
            pathSize = 0;
        } else {
            coords[0] = (pathTiles[pathSize - 1] % columns) * tileW;
            coords[1] = (pathTiles[pathSize - 1] / columns) * tileH;
        }
        return coords;
    }

    public final void pushPathTile(int tileIndex) {
        // Appends at the end without growing the array.
        pathTiles[pathSize] = tileIndex;
        pathSize++;
    }

    // A* search inside a 15x15 tile window centred between start and goal
    public final void findPath(int x, int y) {
        boolean targetReached;
        // The search loop below runs until the goal tile is seen as a neighbour or findLowestOpen
        // finds nothing to expand.
        int columns = GameCanvas.tileInfo[3];
        targetReached = false;
        clearPathData();
        // Start and goal tiles use `>> 4`, i.e. 16-pixel tiles, while destX/destY are snapped with
        // tileInfo.
        startTileX = (posX >> 8) >> 4;
        startTileY = (posY >> 8) >> 4;
        destX = ((((((x >> 8) / GameCanvas.tileInfo[1]) * GameCanvas.tileInfo[1]) + 8) << 8));
        destY = ((((((y >> 8) / GameCanvas.tileInfo[2]) * GameCanvas.tileInfo[2]) + 8) << 8));
        goalTileX = (x >> 8) >> 4;
        goalTileY = (y >> 8) >> 4;
        // The window spans 7 tiles either side of the start-goal midpoint. If start and goal are
        // more than 14 tiles apart on an axis, the goal falls outside it, no path is stored and
        // the unit ends in mode 2.
        originX = ((startTileX + goalTileX) / 2) - 7;
        originY = ((startTileY + goalTileY) / 2) - 7;
        addOpen(startTileX, startTileY);
        while (!targetReached) {
            int openIndex = findLowestOpen();
            if (openIndex == -1) {
                break;
            }
            int cx = openList[openIndex] % columns;
            int cy = openList[openIndex] / columns;
            // Visits all nine cells around the current tile, including the tile itself, which
            // addOpen rejects as already open and isBetterPath cannot improve.
            for (int nx = cx - 1; nx <= cx + 1; nx++) {
                for (int ny = cy - 1; ny <= cy + 1; ny++) {
                    if (!isCornerBlocked(nx, ny, cx, cy)) {
                        if (!isBlocked(nx, ny)) {
                            if (addOpen(nx, ny)) {
                                setParent(nx, ny, cx, cy);
                                updateGCost(nx, ny);
                                computeHeuristic(nx, ny);
                                updateFCost(nx, ny);
                            } else if (isBetterPath(nx, ny, cx, cy)) {
                                setParent(nx, ny, cx, cy);
                                updateGCost(nx, ny);
                                updateFCost(nx, ny);
                            }
                        }
                        // The goal counts as reached once it shows up as a non-corner-cut
                        // neighbour, even if isBlocked rejected it.
                        if (nx == goalTileX && ny == goalTileY) {
                            targetReached = true;
                        }
                    }
                }
            }
            moveOpenToClosed(openIndex);
        }
        int prevX = -1;
        int prevY = -1;
        int px = goalTileX - originX;
        int py = goalTileY - originY;
        // Walks cameFrom back from the goal until the start, a missing parent or a cell that is
        // its own parent. Each parent is pushed as a full map index.
        while (px >= 0 && py >= 0 && px < 15 && py < 15 && (px != startTileX - originX || py != startTileY - originY) && (prevX != px || prevY != py)) {
            int parent = cameFrom[px][py];
            if (parent == -1) {
                break;
            }
            prevX = px;
            prevY = py;
            px = parent % columns;
            py = parent / columns;
            pushPathTile(px + originX + ((py + originY) * columns));
        }
        // With a path the unit moves to its first step. With none it drops to mode 2.
        if (pathSize > 0) {
            nextPathStep();
        } else {
            setMode(2);
        }
    }

    public final void configure(int type, int unused2, int unused3, int unused4) {
        // 15 becomes the projectile's speed in launch. The arc set for type 13 is replaced when
        // launch computes the real one.
        armorValue = 15;
        if (type == 13) {
            setArc(100, 1000);
        }
        if (type == 129) {
            armorValue = 15;
        }
    }

    public final void drawStatus(Graphics graphics, GameCanvas canvas) {
        if (visible) {
            // Same anchor as draw, with the sprite raised by altitude. The hit box height adds the
            // altitude so it reaches down to the ground point.
            sprite.paint((posX >> 8) - (world.cameraX >> 8), (((posY >> 8) + 22) - (world.cameraY >> 8)) - (altitude >> 8), canvas);
            screenX = ((posX >> 8) - (world.cameraX >> 8)) + sprite.minX;
            screenY = ((((posY >> 8) + 22) - (world.cameraY >> 8)) + sprite.minY) - (altitude >> 8);
            screenWidth = Math.abs(sprite.maxX - sprite.minX);
            screenHeight = Math.abs((sprite.maxY - sprite.minY) + (altitude >> 8));
            // During the burst, rings of radius 32 and 48 show the 8192 and 12288 ranges used by
            // handleAttack.
            if (mode == 11) {
                graphics.setColor(-1);
                graphics.drawArc(((posX >> 8) - (world.cameraX >> 8)) - 32, (((posY >> 8) + 22) - (world.cameraY >> 8)) - 32, 64, 64, 0, 360);
                graphics.drawArc(((posX >> 8) - (world.cameraX >> 8)) - 48, (((posY >> 8) + 22) - (world.cameraY >> 8)) - 48, 96, 96, 0, 360);
            }
        }
    }

    public final void setArc(int speed, int width) {
        arcTick = 0;
        // arcRadiusSq is half the width squared, and arcScale divides it so the peak rises `speed`
        // pixels above the base of 25.
        arcRadiusSq = (width >> 1) * (width >> 1);
        arcScale = arcRadiusSq / speed;
        arcWidth = width;
    }

    // Parabolic height of a lobbed projectile along its flight
    public final int arcHeight() {
        // The parabola is centred at half the width. With setArc(15, 200) the height is 25 at tick
        // 0 and 10000 / 666 + 25 = 40 pixels at tick 100, returned in fixed point. It falls to 0
        // only when the formula goes negative.
        int offset = arcTick - (arcWidth >> 1);
        int height = (arcRadiusSq - (offset * offset)) / arcScale + 25;
        if (height < 0) {
            return 0;
        }
        return height << 8;
    }

    public final void launch(int targetX, int targetY) {
        destX = targetX;
        destY = targetY;
        // For state 129, the launch heading picks a start altitude, a sideways offset and a
        // matching animation for each of the eight directions. A heading of -1 matches none and
        // leaves them unchanged.
        if (state == 129) {
            // The first trail spawn in updateMoving comes after 100 delta units.
            cooldown = 100;
            direction = directionTo(destX, destY);
            if (direction == 1) {
                altitude = 7680;
                posX += 768;
                sprite.play(46, true, true);
            } else if (direction == 2) {
                altitude = 4608;
                posX += 3840;
                sprite.play(12, true, true);
            } else if (direction == 4) {
                altitude = 4096;
                posX -= 768;
                sprite.play(148, true, true);
            } else if (direction == 8) {
                altitude = 5120;
                posX -= 3584;
                sprite.play(250, true, true);
            } else if (direction == 3) {
                altitude = 6656;
                posX += 3584;
                sprite.play(80, true, true);
            } else if (direction == 6) {
                altitude = 3840;
                posX += 1280;
                sprite.play(182, true, true);
            } else if (direction == 12) {
                altitude = 4608;
                posX -= 3328;
                sprite.play(216, true, true);
            } else if (direction == 9) {
                altitude = 7424;
                posX -= 1536;
                sprite.play(114, true, true);
            }
        }
        // Deltas are taken after the offset, so the flight aims from the adjusted start.
        int dy = destY - posY;
        int dx = destX - posX;
        // The major axis moves at armorValue and the minor axis in proportion, truncated. dx =
        // 10000, dy = -2500 at speed 15 gives velX 15 and velY 15 * -2500 / 10000 = -3.
        if (Math.abs(dy) > Math.abs(dx)) {
            velY = armorValue;
            if (dy < 0) {
                velY = -velY;
            }
            velX = (velY * dx) / dy;
        } else {
            velX = armorValue;
            if (dx < 0) {
                velX = -velX;
            }
            velY = (velX * dy) / dx;
        }
        // travel is the number of delta units to cover the distance. The lob is set to 75 percent
        // of that width with a 15-pixel peak.
        if (state == 13) {
            int travel;
            if (Math.abs(velX) > Math.abs(velY)) {
                travel = Math.abs(dx / velX);
            } else {
                travel = Math.abs(dy / velY);
            }
            setArc(15, (travel * 75) / 100);
        }
        // Mode 4 is the in-flight mode that updateMoving advances.
        mode = 4;
    }

    public final void handleAttack(int mode) {
        this.mode = mode;
        // Only mode 11, the impact, has effects. Other modes are just stored.
        if (mode == 11) {
            GameCanvas.vibrate();
            velX = 0;
            velY = 0;
            for (int i = 0; i < world.units.length; i++) {
                Unit other = world.units[i];
                if (state == 13 || state == 129) {
                    // Units of states 1, 2 and 32 within 32 pixels react with power 12. If the
                    // unit is gathering, it reacts only when world.isLineClear finds a clear line
                    // to the blast.
                    if ((other.state == 1 || other.state == 2 || other.state == 32) && withinRadius(posX, posY, other.posX, other.posY, 8192) && (!((Combatant) other).gathering || world.isLineClear(other.posX >> 8, other.posY >> 8, posX >> 8, posY >> 8, 88))) {
                        other.reactTo(posX, posY, 12, state);
                    }
                    // These states are pulled toward the blast and hit with power 12 within 32
                    // pixels, or with power 6 and a camera move within 48. Between 48 and 128
                    // pixels, only the camera moves.
                    if (other.mode != 10 && other.mode != 9 && (other.state == 3 || other.state == 4 || other.state == 6 || other.state == 24 || other.state == 25)) {
                        if (withinRadius(posX, posY, other.posX, other.posY, 8192)) {
                            other.steerToward(posX, posY);
                            other.reactTo(posX, posY, 12, state);
                        } else if (withinRadius(posX, posY, other.posX, other.posY, 12288)) {
                            other.reactTo(posX, posY, 6, state);
                            world.setCamera(posX, posY);
                        } else if (withinRadius(posX, posY, other.posX, other.posY, 32768)) {
                            world.setCamera(posX, posY);
                        }
                    }
                    // Units of states 15/34 within 48 pixels are set off, which can chain through
                    // handleAction.
                    if (other.mode != 10 && other.mode != 9 && (other.state == 15 || other.state == 34) && chebyshevDist(posX, posY, other.posX, other.posY) < 12288) {
                        other.setMode(9);
                    }
                    if ((other.state == 20 || other.state == 29 || other.state == 18) && withinRadius(posX, posY, other.posX, other.posY, 12288)) {
                        other.reactTo(posX, posY, 12, state);
                    }
                } else if (state == 21 && other.mode != 10 && other.mode != 9 && other.state == 3 && withinRadius(posX, posY, other.posX, other.posY, 12288)) {
                    other.planPathTo(posX, posY);
                }
            }
            if (state == 13 || state == 129) {
                world.game.playSound(26);
                sprite.play(14084, true, false);
            }
        }
    }

    public final void updateMoving(int delta) {
        // After impact the unit waits for the burst animation, then returns to state 0. Any mode
        // other than 4 or 11 leaves it idle.
        if (mode == 11) {
            if (!sprite.playing) {
                targetIndex = -1;
                state = 0;
                world.needsRedraw = true;
            }
        } else {
            if (mode != 4) {
                return;
            }
            if (state == 13) {
                // Only state 13 follows the lob. arcTick runs in the same delta units as the
                // travel estimate from launch.
                arcTick += delta;
                altitude = arcHeight();
            }
            // While the player unit is garrisoned, the position and destination shift together, so
            // the aim relative to the target is kept.
            if (((Combatant) world.units[world.playerIndex]).garrisoned) {
                posX += 12 * delta;
                destX += 12 * delta;
            }
            timer += delta;
            // State 129 drops a type-128 entity every 100 delta units at its visible, raised
            // point.
            if (state == 129) {
                cooldown -= delta;
                if (cooldown < 0) {
                    cooldown = 100;
                    world.spawnEntity(128, posX >> 8, (posY >> 8) - (altitude >> 8), posY >> 8);
                }
                // Arrival is within 8 pixels (2048), because integer steps rarely land exactly on
                // the destination.
                if (withinRadius(posX, posY, destX, destY, 2048)) {
                    velX = 0;
                    velY = 0;
                    setMode(11);
                    if (timer < 4500) {
                        timer = 4500;
                    }
                }
                // Hitting a live unit of state 47 or 48 undoes this frame's move from update, then
                // detonates, so the burst happens outside the obstacle.
                for (int i = 0; i < world.units.length; i++) {
                    if (world.units[i].containsExpanded(posX >> 8, posY >> 8, 2, 2) && world.units[i].mode != 10 && world.units[i].mode != 9 && (world.units[i].state == 47 || world.units[i].state == 48)) {
                        posX -= velX * delta;
                        posY -= velY * delta;
                        setMode(11);
                    }
                }
                return;
            }
            // Other projectiles detonate on arrival, and altitude is cleared so the burst draws at
            // ground level.
            if (withinRadius(posX, posY, destX, destY, 2048)) {
                velX = 0;
                velY = 0;
                altitude = 0;
                setMode(11);
            }
        }
    }
}
