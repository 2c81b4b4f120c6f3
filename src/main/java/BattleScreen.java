import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The battle scene (scenes[1]) and the world every unit reads: the units, the map flags, the
 * camera, the alarm, the mission counters and the HUD. missionState runs 0 (nothing built yet),
 * 5 briefing, 6 playing, 7 paused, 8 failed, 9 complete and 10 the order menu.
 */
public final class BattleScreen extends GameHandler {

    // --- view ---
    /**
     * Height of the map view in px. The view starts 22 px down, under the HUD bar.
     */
    public static int viewHeight = 144;

    // --- mission state codes (5 and 8 are given by GameCanvas and Combatant) ---
    private static final int BRIEFING = 5, PLAYING = 6, PAUSED = 7, FAILED = 8, COMPLETE = 9, ORDERS = 10;

    // --- key mask of '*' ---
    private static final int KEY_CAPTURE = 0x800;

    /**
     * One row of 9 per mission: [0] grenades, [1] missionType, [2] objective kind (0 none, 1 every
     * enemy down or captured, 2 tasks done, 3 snipers down), [3] count that completes it, [4]
     * itemCount, [5] objective text id.
     */
    public int[] missionTable = {
        3, 0, 2, 1, 1, 76, 0, 0, 0,
        3, 0, 3, 1, 0, 77, 0, 0, 0,
        2, 2, 0, 0, 0, 78, 0, 0, 0,
        4, 0, 1, 4, 0, 79, 0, 0, 0,
        3, 3, 2, 1, 1, 80, 0, 0, 0,
        3, 0, 2, 2, 2, 81, 0, 0, 0
    };

    /**
     * Sequences started by spawnEntity for kinds whose class plays nothing at reset, as (kind,
     * sequence) pairs. Kinds from 128 up, but the rocket, are one-shot effects; the rest loop.
     */
    private static final int[] KIND_SEQUENCES = {
        13, 2000, 128, 2012, 131, 2024, 132, 2036, 133, 2048, 9, 2060, 15, 2072, 16, 2084,
        20, 2096, 26, 2108, 34, 2120, 40, 2132, 41, 2144, 42, 2156, 43, 2168, 44, 2180,
        45, 2192, 46, 2204, 47, 2216, 48, 2228, 129, 12
    };
    private static final int TRUCK_SEQUENCE = 2240, GATE_OPEN_SEQUENCE = 2252;

    /**
     * Every sequence the battle draws, as (first id, step, count), queued while a mission loads.
     */
    private static final int[] BATTLE_SEQUENCES = {
        15754, 0, 1, 17100, 18, 8, 17244, 70, 8, 17804, 130, 8, 16060, 130, 8,
        18844, 0, 1, 19918, 18, 8, 20062, 70, 8, 20622, 130, 8, 18878, 130, 8,
        14702, 18, 2, 14850, 0, 1, 15788, 136, 2, 21936, 18, 3, 22102, 0, 1, 21686, 18, 2,
        21674, 64, 2, 6474, 66, 8, 5770, 18, 8, 7002, 130, 8, 5914, 70, 8, 4730, 130, 8,
        678, 362, 2, 22264, 0, 1, 22514, 12, 3, 22550, 34, 3, 9082, 18, 8, 10186, 130, 8,
        9226, 120, 8, 8042, 130, 8, 12266, 18, 8, 13020, 130, 8, 12410, 74, 8, 11226, 130, 8,
        14060, 12, 3, 21662, 0, 1, 15122, 0, 1, 12, 34, 8, 15012, 0, 1, 15560, 0, 1,
        15698, 0, 1, 15224, 0, 1, 15376, 0, 1, 15200, 12, 2, 2000, 12, 22
    };

    /**
     * Tasks by object kind: (kind, subState, targetType).
     */
    private static final int[] TASKS = {
        16, 6, 110, 9, 6, 210, 45, 6, 130, 41, 6, 140, 26, 6, 160, 42, 6, 170, 43, 7, 160, 44, 8, 170
    };

    // --- units ---
    public Unit[] units;
    public int playerIndex = 0;
    public int secondUnit = 1;
    /**
     * Index of the kind-32 escort once it has joined the squad, -1 before and after.
     */
    public int joinedEscort = -1;
    public Random random = new Random();

    // --- level data, filled by GameCanvas.loadLevel ---
    public byte[] tileFlags;
    public int[][] routes;    // patrol routes
    public int[] spawns;      // 5 a row
    public int[] areas;       // 6 a row: 0 extraction, 1 end of the ride
    public int[] mapChanges;  // 8 a row

    // --- camera, 24.8 fixed point ---
    public int cameraX, cameraY;
    public int focusX, focusY;  // the last point given to setCamera

    // --- events the units raise ---
    public int squadChanges;
    public boolean leadHit;    // the lead was hit
    public boolean secondHit;  // the second soldier was hit
    public boolean needsRedraw;
    public boolean actionPending;

    // --- the alarm ---
    public boolean alarm;
    public int alarmTimer;
    public int alarmX, alarmY;

    // --- mission counters ---
    public int missionIndex;
    public int objectiveCount;
    public boolean objectiveDone;
    public int enemiesDown, captures, headShots;
    public int grenades;
    public int missionType;
    public int itemCount;

    private int missionState;
    private int briefingPage;
    private int[] rowUnit;      // event row -> unit index
    private int[] drawOrder = new int[0];
    private int escortIndex;
    private int flareIndex;
    private boolean squadHit;
    private boolean objectiveAnnounced;
    private int cameraGoalX, cameraGoalY;
    private int cursorX, cursorY;  // cursor in view px
    private int lastKeys, holdTime;
    private boolean aimSet;
    private int leadMode;  // the lead's mode in the last frame
    private int aimX, aimY;
    private int orderChoice;
    private int truckX, truckY;
    private char[] message;
    private int messageTimer;
    private int leadFlash, secondFlash;
    private int[] markers = new int[24];  // x, y, kind
    private int markerCount;
    private int[] shots = new int[20];    // x0, y0, x1, y1, time left
    private int score;

    public BattleScreen(GameCanvas game) {
        super(game);
    }

    /**
     * Called by switchScene: clears the last mission. Nothing is built, so update and paint
     * do nothing until setLevel.
     */
    public final synchronized void enter() {
        missionState = 0;
        joinedEscort = -1;
        escortIndex = -1;
        flareIndex = -1;
        squadChanges = 0;
        leadHit = false;
        secondHit = false;
        actionPending = false;
        alarm = false;
        alarmTimer = 0;
        objectiveCount = 0;
        objectiveDone = false;
        enemiesDown = 0;
        captures = 0;
        headShots = 0;
        squadHit = false;
        aimSet = false;
        leadMode = 0;
        message = null;
        messageTimer = 0;
        leadFlash = 0;
        secondFlash = 0;
        markerCount = 0;
        for (int i = 4; i < shots.length; i += 5) {
            shots[i] = 0;
        }
        lastKeys = 0;
        GameCanvas.keyState = 0;
    }

    /**
     * Builds mission index from its level file and missionTable row, then queues every sequence the
     * battle draws behind the loading bar.
     */
    public final synchronized void setLevel(int index, int unused) {
        missionIndex = index;
        grenades = missionTable[index * 9];
        missionType = missionTable[index * 9 + 1];
        itemCount = missionTable[index * 9 + 4];
        objectiveDone = missionTable[index * 9 + 2] == 0;
        objectiveAnnounced = objectiveDone;
        game.loadLevel(index);
        game.createBuffers();
        // The tile buffers still hold the last map, so every tile is drawn anew.
        game.lastTileX = -9999;
        units = new Unit[96];
        for (int i = 0; i < units.length; i++) {
            units[i] = new Unit(this);
        }
        rowUnit = new int[spawns.length / 5];
        for (int r = 0; r < rowUnit.length; r++) {
            int i = rowUnit[r] = spawnEntity(spawns[r * 5], spawns[r * 5 + 1], spawns[r * 5 + 2], 0);
            Unit unit = units[i];
            if (spawns[r * 5 + 3] > 0 && unit instanceof Enemy) {
                ((Enemy) unit).waypoints = routes[spawns[r * 5 + 3] - 1];
            }
            if (unit.state == 40) {
                unit.ammo = spawns[r * 5 + 4];
            } else if (spawns[r * 5 + 4] != 0) {
                unit.onStep(spawns[r * 5 + 4]);
            }
            if (unit.state == 32) {
                escortIndex = i;
                unit.setMode(0);
            } else if (unit.state == 20 || unit.state == 34) {
                unit.setMode(2);  // placed mines and barrels wait in their fuse cycle's mode 2
            }
        }
        Combatant lead = (Combatant) units[playerIndex];
        if (missionType == 2) {
            // the ride: the squad starts on the truck
            lead.garrisoned = true;
            ((Combatant) units[secondUnit]).garrisoned = true;
            truckX = lead.posX >> 8;
            truckY = lead.posY >> 8;
        }
        centerCamera();
        cursorX = (lead.posX >> 8) - (cameraX >> 8);
        cursorY = (lead.posY >> 8) - (cameraY >> 8) - 12;
        for (int k = 0; k < BATTLE_SEQUENCES.length; k += 3) {
            for (int n = 0; n < BATTLE_SEQUENCES[k + 2]; n++) {
                game.queueSequence(BATTLE_SEQUENCES[k] + n * BATTLE_SEQUENCES[k + 1]);
            }
        }
        game.startLoading();
    }

    /**
     * The mission state machine. A failed or complete mission stays so until the next setLevel.
     */
    public final synchronized void setPhase(int newPhase) {
        if (missionState == FAILED || missionState == COMPLETE) {
            return;
        }
        missionState = newPhase;
        if (newPhase == BRIEFING) {
            briefingPage = 0;
            // The loading queue restores both saved ids, so the menu's stale right id is dropped.
            GameCanvas.rightCommandId = -1;
            game.setSoftKeys(10, -1);
            playMusic(1);
        } else if (newPhase == PLAYING) {
            game.setSoftKeys(8, 7);
        } else if (newPhase == PAUSED) {
            game.setSoftKeys(9, 2);
        } else if (newPhase == ORDERS) {
            game.setSoftKeys(-1, 9);
        } else if (newPhase == FAILED) {
            game.setSoftKeys(11, -1);
            playMusic(3);
        } else if (newPhase == COMPLETE) {
            // 50, 10 more when no squad member was hit, 10 per capture and per head shot
            score = 50 + (squadHit ? 0 : 10) + 10 * captures + 10 * headShots;
            if (score > 100) {
                score = 100;
            }
            if (score > game.missionScores[missionIndex]) {
                game.missionScores[missionIndex] = (byte) score;
            }
            if (GameCanvas.progressLevel < missionIndex + 2) {
                GameCanvas.progressLevel = Math.min(missionIndex + 2, 6);
            }
            game.saveConfig();
            game.setSoftKeys(11, -1);
            playMusic(4);
        }
    }

    private void playMusic(int sound) {
        game.stopSound();
        game.playSound(sound);
    }

    /**
     * The pause hook: a mission being played goes to the paused phase.
     */
    public final synchronized void pause() {
        if (missionState == PLAYING || missionState == ORDERS) {
            setPhase(PAUSED);
        }
    }

    public final synchronized void dispose() {
        missionState = 0;
        units = null;
        tileFlags = null;
        routes = null;
        spawns = null;
        areas = null;
        mapChanges = null;
        game.clearQueue();
    }

    /**
     * One frame of play: units, the lead's shot, the alarm, the escort, the ride, the end check,
     * timers and camera.
     */
    public final synchronized void update(int elapsed) {
        if (missionState != PLAYING) {
            return;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].state != 0) {
                units[i].update(elapsed);
            }
        }
        Combatant lead = (Combatant) units[playerIndex];
        if (lead.mode == 11 && leadMode != 11 && lead.nearestIndex >= 0) {
            fireLeadShot(lead);
        }
        leadMode = lead.mode;
        squadChanges = 0;
        if (leadHit) {
            raiseAlarm(lead);
            leadFlash = 600;
            leadHit = false;
        }
        if (secondHit) {
            raiseAlarm(units[secondUnit]);
            secondFlash = 600;
            secondHit = false;
        }
        if (alarm) {
            alarmTimer -= elapsed;
            if (alarmTimer <= 0) {
                alarmTimer = 0;
                alarm = false;
            }
        }
        // The escort waits in mode 0 until the lead comes within 24 px, then joins and follows.
        if (escortIndex >= 0 && joinedEscort < 0 && units[escortIndex].mode == 0 && Unit.chebyshevDist(lead.posX, lead.posY, units[escortIndex].posX, units[escortIndex].posY) <= 24 << 8) {
            joinedEscort = escortIndex;
            units[escortIndex].setMode(2);
        }
        if (lead.garrisoned) {
            ride(elapsed);
        }
        if (objectiveDone && !objectiveAnnounced) {
            objectiveAnnounced = true;
            playMusic(2);
        }
        checkEnd(lead);
        if (missionState != PLAYING) {
            return;
        }
        messageTimer -= elapsed;
        leadFlash -= elapsed;
        secondFlash -= elapsed;
        for (int i = 4; i < shots.length; i += 5) {
            shots[i] -= elapsed;
        }
        // A held direction key repeats after 300 ms, one step each 40 ms.
        if ((lastKeys & (GameCanvas.KEY_UP | GameCanvas.KEY_DOWN | GameCanvas.KEY_LEFT | GameCanvas.KEY_RIGHT)) != 0) {
            holdTime += elapsed;
            if (holdTime > 300) {
                holdTime -= 40;
                moveCursor(lastKeys);
            }
        }
        // The view scrolls toward its goal at a quarter of a pixel per ms.
        cameraX = approach(cameraX, cameraGoalX, elapsed << 6);
        cameraY = approach(cameraY, cameraGoalY, elapsed << 6);
    }

    private static int approach(int value, int goal, int step) {
        if (value < goal) {
            return Math.min(value + step, goal);
        }
        return Math.max(value - step, goal);
    }

    /**
     * The lead's shot, each time he enters mode 11: the same miss roll as updateSupport, aimed at
     * the cursor point when the player fired, else at the target.
     */
    private void fireLeadShot(Combatant lead) {
        Unit target = units[lead.nearestIndex];
        int x = aimSet ? aimX : target.posX;
        int y = aimSet ? aimY : target.posY;
        aimSet = false;
        if (canSee(lead, target) && (Math.abs(random.nextInt()) % 100) > lead.missChance) {
            target.reactTo(x, y, lead.attackPower, 1);
        }
    }

    private void raiseAlarm(Unit unit) {
        alarm = true;
        alarmTimer = 10000;
        alarmX = unit.posX;
        alarmY = unit.posY;
        squadHit = true;
    }

    /**
     * Carries the garrisoned squad and the view along x until the lead reaches area 1.
     */
    private void ride(int elapsed) {
        int dx = 12 * elapsed;
        units[playerIndex].posX += dx;
        units[secondUnit].posX += dx;
        truckX = units[playerIndex].posX >> 8;
        cameraX += dx;
        cameraGoalX += dx;
        clampCamera();
        if (inArea(units[playerIndex], 1)) {
            ((Combatant) units[playerIndex]).garrisoned = false;
            ((Combatant) units[secondUnit]).garrisoned = false;
        }
    }

    /**
     * With the objective met and the lead in the extraction area a flare goes up; its end
     * completes the mission.
     */
    private void checkEnd(Combatant lead) {
        if (objectiveDone && flareIndex < 0 && lead.mode != 9 && lead.mode != 10 && inArea(lead, 0)) {
            flareIndex = spawnEntity(133, lead.posX >> 8, lead.posY >> 8, lead.posY >> 8);
        }
        if (actionPending) {
            actionPending = false;
            if (flareIndex >= 0 && units[flareIndex].state != 133) {
                setPhase(COMPLETE);
            }
        }
    }

    private boolean inArea(Unit unit, int area) {
        int x = unit.posX >> 8;
        int y = unit.posY >> 8;
        return area * 6 < areas.length && x >= areas[area * 6 + 1] && y >= areas[area * 6 + 2] && x <= areas[area * 6 + 3] && y <= areas[area * 6 + 4];
    }

    // ------------------------------------------------------------------ the world

    /**
     * Tile index of a pixel point, clamped into the map.
     */
    public final int tileAt(int px, int py) {
        int col = px / GameCanvas.tileInfo[1];
        int row = py / GameCanvas.tileInfo[2];
        col = Math.max(0, Math.min(col, GameCanvas.tileInfo[3] - 1));
        row = Math.max(0, Math.min(row, GameCanvas.tileInfo[4] - 1));
        return row * GameCanvas.tileInfo[3] + col;
    }

    /**
     * Samples the straight line between two pixel points every 4 px or less, both ends included;
     * false when a tile on it has a flag in mask.
     */
    public final boolean isLineClear(int x0, int y0, int x1, int y1, int mask) {
        int steps = (Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) >> 2) + 1;
        for (int i = 0; i <= steps; i++) {
            if ((tileFlags[tileAt(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps)] & mask) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Line of sight between the two units' positions: no tile on it blocks sight (0x08).
     */
    public final boolean canSee(Unit a, Unit b) {
        return isLineClear(a.posX >> 8, a.posY >> 8, b.posX >> 8, b.posY >> 8, 0x08);
    }

    /**
     * Puts a new unit of the class for kind in the first free slot (null, state 0 or no longer
     * active) and returns its index, or -1 when every slot is taken.
     */
    public final int spawnEntity(int kind, int x, int y, int z) {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null || units[i].state == 0 || !units[i].active) {
                Unit unit;
                if (kind == 1 || kind == 2 || kind == 32) {
                    unit = new Combatant(this);
                } else if (kind == 3 || kind == 4 || kind == 5 || kind == 6 || kind == 24 || kind == 25) {
                    unit = new Enemy(this);
                } else {
                    unit = new Unit(this);
                }
                // The slot is taken before reset, which may spawn again (kind 6).
                units[i] = unit;
                unit.reset(kind, x, y, z);
                for (int k = 0; k < KIND_SEQUENCES.length; k += 2) {
                    if (KIND_SEQUENCES[k] == kind) {
                        unit.sprite.play(KIND_SEQUENCES[k + 1], true, kind < 128 || kind == 129);
                    }
                }
                needsRedraw = true;
                return i;
            }
        }
        return -1;
    }

    /**
     * The view scrolls toward this point; it is kept in focusX and focusY.
     */
    public final void setCamera(int x, int y) {
        focusX = x;
        focusY = y;
        cameraGoalX = x - (GameCanvas.screenWidth << 7);
        cameraGoalY = y - (viewHeight << 7);
        clampCamera();
    }

    public final void centerCamera() {
        cameraGoalX = units[playerIndex].posX - (GameCanvas.screenWidth << 7);
        cameraGoalY = units[playerIndex].posY - (viewHeight << 7);
        clampCamera();
        cameraX = cameraGoalX;
        cameraY = cameraGoalY;
    }

    private void clampCamera() {
        int maxX = Math.max(0, GameCanvas.tileInfo[3] * GameCanvas.tileInfo[1] - GameCanvas.screenWidth) << 8;
        int maxY = Math.max(0, GameCanvas.tileInfo[4] * GameCanvas.tileInfo[2] - viewHeight) << 8;
        cameraGoalX = Math.max(0, Math.min(cameraGoalX, maxX));
        cameraGoalY = Math.max(0, Math.min(cameraGoalY, maxY));
        cameraX = Math.max(0, Math.min(cameraX, maxX));
        cameraY = Math.max(0, Math.min(cameraY, maxY));
    }

    public final void showMessage(char[] text, int seconds) {
        message = text;
        messageTimer = seconds * 1000;
    }

    /**
     * The effect of a finished task on object index; none when its task is already done.
     */
    public final void handleAction(int targetType, int index) {
        Unit target = units[index];
        if (target.mode == 10) {
            return;
        }
        if (targetType == 110 || targetType == 210) {
            int charge = spawnEntity(46, target.posX >> 8, target.posY >> 8, 0);
            units[charge].mode = 11;
            units[charge].timer = 3000;
        } else if (targetType == 130 || targetType == 140) {
            target.targetId = index;
            target.mode = 10;
            target.sprite.play(GATE_OPEN_SEQUENCE, true, true);
        } else {
            target.mode = 10;
            itemCount--;
            if (missionTable[missionIndex * 9 + 2] == 2) {
                objectiveCount++;
                if (objectiveCount >= missionTable[missionIndex * 9 + 3]) {
                    objectiveDone = true;
                }
            }
        }
        // the level's map changes linked to this object
        for (int r = 0; r < mapChanges.length; r += 8) {
            if (mapChanges[r] < rowUnit.length && rowUnit[mapChanges[r]] == index) {
                for (int row = mapChanges[r + 2]; row < mapChanges[r + 2] + mapChanges[r + 4]; row++) {
                    for (int col = mapChanges[r + 1]; col < mapChanges[r + 1] + mapChanges[r + 3]; col++) {
                        game.tileMap[row * GameCanvas.tileInfo[3] + col] = (byte) mapChanges[r + 5];
                        tileFlags[row * GameCanvas.tileInfo[3] + col] = (byte) mapChanges[r + 6];
                    }
                }
                game.lastTileX = -9999;
            }
        }
    }

    /**
     * A target marker at a fixed-point point, drawn this frame only.
     */
    public final void addMarker(int x, int y, int kind) {
        if (markerCount < markers.length / 3) {
            markers[markerCount * 3] = x;
            markers[markerCount * 3 + 1] = y;
            markers[markerCount * 3 + 2] = kind;
            markerCount++;
        }
    }

    /**
     * A shot line between two fixed-point points, drawn for 200 ms.
     */
    public final void addPoint(int x0, int y0, int x1, int y1) {
        for (int i = 0; i < shots.length; i += 5) {
            if (shots[i + 4] <= 0) {
                shots[i] = x0;
                shots[i + 1] = y0;
                shots[i + 2] = x1;
                shots[i + 3] = y1;
                shots[i + 4] = 200;
                return;
            }
        }
    }

    // ------------------------------------------------------------------ controls

    /**
     * Keys (action 0, keyState holds the whole mask) and soft keys (action is the command id).
     */
    public final void handleKeys(int keyState, int action) {
        // switchScene waits for a paint, and a paint waits for this scene's lock: leave unlocked.
        if (handleInput(keyState, action)) {
            game.switchScene(0);
        }
    }

    /**
     * Returns true when the player leaves for the menu.
     */
    private synchronized boolean handleInput(int keyState, int action) {
        int pressed = 0;
        if (action == 0) {
            pressed = keyState & ~lastKeys;
            lastKeys = keyState;
        }
        if (missionState == BRIEFING) {
            if (action == 10 || (pressed & GameCanvas.KEY_SELECT) != 0) {
                if (!GameCanvas.tutorialDone && briefingPage == 0) {
                    briefingPage = 1;
                } else {
                    setPhase(PLAYING);
                }
            }
        } else if (missionState == PLAYING) {
            if (action == 7) {
                setPhase(PAUSED);
            } else if (action == 8) {
                orderChoice = 0;
                setPhase(ORDERS);
            } else if ((pressed & GameCanvas.KEY_SELECT) != 0) {
                commandLead();
            } else if ((pressed & KEY_CAPTURE) != 0) {
                captureAtCursor();
            } else if (pressed != 0) {
                holdTime = 0;
                moveCursor(pressed);
            }
        } else if (missionState == ORDERS) {
            if (action == 9) {
                setPhase(PLAYING);
            } else if ((pressed & GameCanvas.KEY_UP) != 0) {
                orderChoice = (orderChoice + 6) % 7;
            } else if ((pressed & GameCanvas.KEY_DOWN) != 0) {
                orderChoice = (orderChoice + 1) % 7;
            } else if ((pressed & GameCanvas.KEY_SELECT) != 0) {
                orderSecond(orderChoice);
                setPhase(PLAYING);
            }
        } else if (missionState == PAUSED) {
            if (action == 9) {
                setPhase(PLAYING);
            } else if (action == 2) {
                return true;
            }
        } else if (missionState == FAILED || missionState == COMPLETE) {
            return action == 11;
        }
        return false;
    }

    /**
     * Moves the cursor's map point 4 px; within 16 px of an edge of the view the view scrolls
     * under the cursor instead.
     */
    private void moveCursor(int keys) {
        int dx = (keys & GameCanvas.KEY_LEFT) != 0 ? -4 : (keys & GameCanvas.KEY_RIGHT) != 0 ? 4 : 0;
        int dy = (keys & GameCanvas.KEY_UP) != 0 ? -4 : (keys & GameCanvas.KEY_DOWN) != 0 ? 4 : 0;
        int oldX = cameraX;
        int oldY = cameraY;
        cursorX += dx;
        cursorY += dy;
        if (cursorX < 16 || cursorX > GameCanvas.screenWidth - 16) {
            cameraX += dx << 8;
        }
        if (cursorY < 16 || cursorY > viewHeight - 16) {
            cameraY += dy << 8;
        }
        cameraGoalX = cameraX;
        cameraGoalY = cameraY;
        clampCamera();
        cursorX = Math.max(2, Math.min(cursorX - ((cameraX - oldX) >> 8), GameCanvas.screenWidth - 2));
        cursorY = Math.max(2, Math.min(cursorY - ((cameraY - oldY) >> 8), viewHeight - 2));
    }

    /**
     * Index of the first enemy (enemies true) or task object under the cursor, or -1.
     */
    private int unitAtCursor(boolean enemies) {
        for (int i = 2; i < units.length; i++) {
            Unit unit = units[i];
            int kind = unit.state;
            boolean match;
            if (enemies) {
                match = (kind == 3 || kind == 4 || kind == 5 || kind == 6 || kind == 24 || kind == 25) && unit.mode != 9 && unit.mode != 10;
            } else {
                match = taskOf(kind) >= 0 && unit.mode != 10;
            }
            if (match && unit.visible && cursorX >= unit.screenX && cursorX <= unit.screenX + unit.screenWidth && cursorY + 22 >= unit.screenY && cursorY + 22 <= unit.screenY + unit.screenHeight) {
                return i;
            }
        }
        return -1;
    }

    private static int taskOf(int kind) {
        for (int k = 0; k < TASKS.length; k += 3) {
            if (TASKS[k] == kind) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Sets a squad member to work on a task object; Combatant walks there and does the rest.
     */
    private void startTask(Combatant worker, int object) {
        int k = taskOf(units[object].state);
        worker.subState = TASKS[k + 1];
        worker.targetType = TASKS[k + 2];
        worker.attackIndex = object;
        worker.goalX = units[object].posX;
        worker.goalY = units[object].posY;
        worker.findPath(worker.goalX, worker.goalY);
    }

    /**
     * Select: fire at or chase the enemy under the cursor, do the task of the object under it, or
     * walk there.
     */
    private void commandLead() {
        Combatant lead = (Combatant) units[playerIndex];
        if (lead.mode == 9 || lead.mode == 10 || lead.mode == 13) {
            return;
        }
        int x = ((cameraX >> 8) + cursorX) << 8;
        int y = ((cameraY >> 8) + cursorY) << 8;
        int enemy = unitAtCursor(true);
        if (enemy >= 0) {
            Unit target = units[enemy];
            if (canSee(lead, target) && Unit.withinRadius(lead.posX, lead.posY, target.posX, target.posY, 166 << 8)) {
                if (lead.mode != 11 && lead.mode != 12) {
                    lead.followIndex = enemy;
                    lead.subState = 2;
                    aimX = x;
                    aimY = y;
                    aimSet = true;
                    lead.setMode(11);
                }
            } else if (!lead.garrisoned) {
                lead.chaseUnit(enemy);
            }
            return;
        }
        if (lead.garrisoned) {
            return;
        }
        int object = unitAtCursor(false);
        if (object >= 0) {
            startTask(lead, object);
            return;
        }
        lead.subState = 0;
        lead.findPath(x, y);
    }

    /**
     * The capture key: the lead goes for the enemy under the cursor, staying in the water.
     */
    private void captureAtCursor() {
        Combatant lead = (Combatant) units[playerIndex];
        int enemy = unitAtCursor(true);
        if (enemy >= 0 && !lead.garrisoned && lead.mode != 9 && lead.mode != 10) {
            lead.subState = 11;
            lead.followIndex = enemy;
            lead.findPath(units[enemy].posX, units[enemy].posY);
        }
    }

    /**
     * Orders for the second soldier, acting on the cursor: 0 follow, 1 hold here, 2 assault, 3
     * attack, 4 grenade, 5 task, 6 weapons free or hold.
     */
    private void orderSecond(int order) {
        Combatant second = (Combatant) units[secondUnit];
        if (second.mode == 9 || second.mode == 10) {
            return;
        }
        int x = ((cameraX >> 8) + cursorX) << 8;
        int y = ((cameraY >> 8) + cursorY) << 8;
        if (order == 0) {
            second.subState = 0;
            second.setMode(2);
        } else if (order == 1 || order == 2) {
            second.subState = order == 1 ? 1 : 3;
            second.findPath(x, y);
        } else if (order == 3) {
            int enemy = unitAtCursor(true);
            if (enemy < 0) {
                return;
            }
            // As with a grenade, a soldier holding a position goes back to it; otherwise
            // updateSupport keeps the chase only while the lead fires.
            second.pendingSubState = second.subState == 5 ? 5 : 0;
            second.chaseUnit(enemy);
        } else if (order == 4) {
            // The grenade starts at the thrower's pixel point, and launch divides by the distance.
            if (x == (second.posX >> 8) << 8 && y == (second.posY >> 8) << 8) {
                return;
            }
            second.moveTo(x, y);
        } else if (order == 5) {
            int object = unitAtCursor(false);
            if (object < 0) {
                return;
            }
            startTask(second, object);
        } else {
            second.aggressive = !second.aggressive;
        }
        game.playSound(15 + order % 4);
    }

    // ------------------------------------------------------------------ drawing

    public final synchronized void paint(GameCanvas canvas, boolean shown) {
        Graphics g = canvas.graphics;
        int width = GameCanvas.screenWidth;
        g.setClip(0, 0, width, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, width, GameCanvas.screenHeight);
        if (missionState == 0 || units == null) {
            return;
        }
        int camX = cameraX >> 8;
        int camY = cameraY >> 8;
        g.setClip(0, 22, width, viewHeight);
        canvas.drawTiles(0, -camX, 22 - camY);
        if (missionType == 2) {
            canvas.drawSequence(TRUCK_SEQUENCE, 0, truckX - camX, truckY + 22 - camY);
        }
        drawUnits(g, canvas);
        g.setColor(0xFF0000);
        for (int i = 0; i < markerCount; i++) {
            int mx = (markers[i * 3] >> 8) - camX;
            int my = (markers[i * 3 + 1] >> 8) + 22 - camY;
            g.drawArc(mx - 5, my - 5, 10, 10, 0, 360);
        }
        markerCount = 0;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < shots.length; i += 5) {
            if (shots[i + 4] > 0) {
                g.drawLine((shots[i] >> 8) - camX, (shots[i + 1] >> 8) + 22 - camY, (shots[i + 2] >> 8) - camX, (shots[i + 3] >> 8) + 22 - camY);
            }
        }
        drawCursor(g);
        g.setClip(0, 0, width, GameCanvas.screenHeight);
        drawHud(g, canvas);
        if (missionState == BRIEFING) {
            if (briefingPage == 0) {
                drawPanel(g, canvas, 51, game.getTextString(MenuScreen.missionTextIds[missionIndex]) + "||" + game.getTextString(52) + " " + game.getTextString(missionTable[missionIndex * 9 + 5]));
            } else {
                drawPanel(g, canvas, 70, null);
                g.setClip(14, 32, width - 28, GameCanvas.screenHeight - 40);
                canvas.drawSmallTextIndex(18, width - 30, width >> 1, 34, 17);
            }
        } else if (missionState == ORDERS) {
            drawPanel(g, canvas, 53, null);
            for (int i = 0; i < 7; i++) {
                int text = i == 6 && ((Combatant) units[secondUnit]).aggressive ? 61 : 54 + i;
                g.setColor(i == orderChoice ? 0x19819D : 0x00485B);
                g.fillRect(20, 34 + i * 14, width - 40, 12);
                canvas.drawTextAt(text, width >> 1, 37 + i * 14, 17);
            }
        } else if (missionState == PAUSED) {
            drawPanel(g, canvas, 62, null);
        } else if (missionState == FAILED || missionState == COMPLETE) {
            String body = game.getTextString(66) + ": " + enemiesDown + "|" + game.getTextString(67) + ": " + captures + "|" + game.getTextString(68) + ": " + headShots;
            if (missionState == COMPLETE) {
                body += "|" + game.getTextString(65) + ": " + score;
            }
            drawPanel(g, canvas, missionState == COMPLETE ? 63 : 64, body);
        }
    }

    /**
     * Units in order of posY + posZ, so the dead (large negative posZ) lie under the living.
     */
    private void drawUnits(Graphics g, GameCanvas canvas) {
        if (needsRedraw) {
            int count = 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i].state != 0) {
                    count++;
                }
            }
            drawOrder = new int[count];
            count = 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i].state != 0) {
                    drawOrder[count++] = i;
                }
            }
            needsRedraw = false;
        }
        for (int i = 1; i < drawOrder.length; i++) {
            int index = drawOrder[i];
            int key = units[index].posY + units[index].posZ;
            int j = i - 1;
            while (j >= 0 && units[drawOrder[j]].posY + units[drawOrder[j]].posZ > key) {
                drawOrder[j + 1] = drawOrder[j];
                j--;
            }
            drawOrder[j + 1] = index;
        }
        for (int i = 0; i < drawOrder.length; i++) {
            if (units[drawOrder[i]].state != 0) {
                units[drawOrder[i]].draw(g, canvas);
            }
        }
    }

    private void drawCursor(Graphics g) {
        int color = 0xFFFFFF;
        if (unitAtCursor(true) >= 0) {
            color = 0xFF3030;
        } else if (unitAtCursor(false) >= 0) {
            color = 0xFFFF00;
        }
        int x = cursorX;
        int y = cursorY + 22;
        g.setColor(color);
        g.drawLine(x - 6, y, x - 2, y);
        g.drawLine(x + 2, y, x + 6, y);
        g.drawLine(x, y - 6, x, y - 2);
        g.drawLine(x, y + 2, x, y + 6);
    }

    /**
     * Top bar: portraits with health (out of 120), grenades, objective progress and the alarm;
     * the message line under the view.
     */
    private void drawHud(Graphics g, GameCanvas canvas) {
        int width = GameCanvas.screenWidth;
        g.setColor(0x112203);
        g.fillRect(0, 0, width, 22);
        g.setColor(0x22660A);
        g.drawLine(0, 21, width, 21);
        for (int s = 0; s < 2; s++) {
            Unit member = units[s == 0 ? playerIndex : secondUnit];
            int x = 2 + s * 44;
            g.setColor((s == 0 ? leadFlash : secondFlash) > 0 ? 0xFF0000 : s == 0 ? 0x3050D0 : 0x30A0D0);
            g.fillRect(x, 3, 10, 15);
            g.setColor(0x404040);
            g.fillRect(x + 12, 8, 28, 5);
            g.setColor(0x00FF00);
            g.fillRect(x + 12, 8, Math.max(0, member.ammo) * 28 / 120, 5);
        }
        canvas.drawString("G" + grenades, 92, 8, 20);
        canvas.drawString(objectiveCount + "/" + missionTable[missionIndex * 9 + 3], 116, 8, 20);
        if (alarm && (alarmTimer / 250) % 2 == 0) {
            g.setColor(0xFF0000);
            g.fillRect(width - 32, 4, 30, 14);
            canvas.drawTextAt(69, width - 17, 8, 17);
        }
        if (messageTimer > 0 && message != null) {
            g.setColor(0);
            g.fillRect(0, 22 + viewHeight, width, GameCanvas.screenHeight - 22 - viewHeight);
            canvas.drawString(new String(message), 2, 24 + viewHeight, 20);
        }
    }

    /**
     * A panel in the menu's colours: title from the text table, body in the system font.
     */
    private void drawPanel(Graphics g, GameCanvas canvas, int title, String body) {
        int width = GameCanvas.screenWidth - 20;
        int height = GameCanvas.screenHeight - 30;
        g.setColor(0x2B4913);
        g.fillRect(10, 19, width, height);
        g.setColor(0x112203);
        g.fillRect(10, 10, width - 1, 9);
        g.setColor(0x22660A);
        g.drawRect(10, 10, width - 1, 9);
        g.drawRect(10, 19, width - 1, height - 1);
        canvas.drawTextAt(title, GameCanvas.screenWidth >> 1, 18, 0x21);
        if (body != null) {
            g.setColor(0xFFFFFF);
            canvas.drawWrappedString(body, width - 8, 14, 24, 20);
        }
    }
}
