/*
 * A single Canvas that runs the game loop thread, loads assets step by step, passes key and
 * soft-key input to the current scene, and provides drawing, sound, vibration and saved-settings
 * helpers for the two scenes. showNotify starts a thread whose run loop first calls loadNext once
 * per pass until all eight load steps are done, then calls the current scene's update and repaints
 * each pass. Scenes can call startLoading and queue image or sequence requests; run then handles
 * one request per pass while paint draws a progress bar. The static tables animFrames,
 * animSequences, tileInfo, text and keyState are shared with the scenes, and sprite and text
 * drawing only work once load steps 1, 2, 4 and 6 have filled them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable for the loop thread, PlayerListener to learn when a sound stops, and
 * CommandListener to receive the two soft-key commands.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener, CommandListener {

    // --- screen ---
    public static int screenWidth, screenHeight;
    public static int centerX, centerY;
    /**
     * Kept for notifyDestroyed on shutdown and for getting the Display used by vibrate.
     */
    public static sMidlet midlet;
    /**
     * Created at load step 4; drawString, drawTextAt and the small wrapped-text helpers all draw
     * through it.
     */
    private BitmapFont font;
    /**
     * Replaced on every paint call, so the drawing helpers below use whatever Graphics the last
     * paint received.
     */
    public Graphics graphics;

    // --- singleton ---
    private static GameCanvas instance;

    // --- state ---
    private boolean loaded;       // loading finished?
    /**
     * While false, paint shows the wait screen or the loading bar instead of asking the scene to
     * draw.
     */
    public boolean running;       // scene drawing active?
    public boolean justShown;     // passed to the scene on the next paint, then cleared
    /**
     * The run loop keeps going only while this field refers to its own thread, so setting it to
     * null or to a new Thread ends the old loop after its current pass.
     */
    private Thread thread;
    /**
     * Index 0 is the menu and index 1 the battle scene; openMission and loadLevel cast entry 1 to
     * BattleScreen.
     */
    public GameHandler[] scenes;
    private int sceneIndex = 0;

    // --- soft key handling ---
    private Command leftCommand = new Command("", Command.SCREEN, 1);
    /**
     * Each soft key is rebuilt by setSoftKeys with a new label, so commandAction compares against
     * the current object in these fields.
     */
    private Command rightCommand = new Command("", Command.SCREEN, 2);
    /**
     * The id of the command on each soft key, handed to the scene's handleKeys when the key is
     * chosen; -1 means none has been assigned.
     */
    public static int leftCommandId = 0;
    public static int rightCommandId = 0;
    /**
     * Hold the soft-key ids that were hidden while a load queue runs; run restores them when the
     * queue is empty.
     */
    public static int savedLeftCommandId = leftCommandId;
    public static int savedRightCommandId = rightCommandId;

    // --- input ---
    public static int keyState = 0;  // one bit per key
    // keyState masks: each direction is its digit key or its arrow, select is 5 or fire.
    public static final int KEY_UP = 0x2004, KEY_DOWN = 0x4100, KEY_LEFT = 0x8010, KEY_RIGHT = 0x10040;
    /**
     * Each mask joins a digit bit with an arrow bit from keyPressed: KEY_UP 0x2004 is 8192 (UP)
     * plus 4 (key 2), KEY_DOWN is 16384 plus 256 (key 8), KEY_LEFT is 32768 plus 16 (key 4),
     * KEY_RIGHT is 65536 plus 64 (key 6), and KEY_SELECT is 4096 (FIRE) plus 32 (key 5).
     */
    public static final int KEY_SELECT = 0x1020;

    // --- loading queue ---
    private int[] queue = new int[1200];  // pairs of (value, type)
    /**
     * queueIndex is the next pair to process and queueSize the number of pairs queued; the
     * 1200-int array holds 600 pairs and queueAction drops anything past that.
     */
    public int queueIndex = 0;
    public int queueSize = 0;
    /**
     * When true, run processes one queue entry per pass instead of updating the scene, and paint
     * draws the progress bar.
     */
    public boolean loading = false;

    // --- text data ---
    public static char[] text;
    /**
     * Entry i is at positions 2i and 2i+1; getTextChars, getTextString and drawTextAt all read it
     * this way, so loadText must have run first.
     */
    private int[] textOffsets;   // pairs of (offset, length) into text

    // --- level data ---
    private static final String[] levelNames = {"mission01", "mission02", "mission03", "mission04", "mission05", "mission06"};

    // --- sound ---
    private Player[] sounds;
    /**
     * The player most recently started by playSound; playerUpdate compares against it to decide
     * whether soundPlaying should be cleared.
     */
    public Player currentSound;
    /**
     * Lower numbers win: playSound only replaces a playing sound when the playing one has a larger
     * priority value than the new one.
     */
    private int[] soundPriorities;
    public int currentSoundIndex = 0;
    /**
     * Set by playSound and cleared by stopSound, by a failed start, or when the current player
     * reports it has stopped or reached the end.
     */
    public boolean soundPlaying = false;

    // --- settings ---
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    public static boolean firstLaunch;
    /**
     * Both firstLaunch and invincible are reset by every getInstance call.
     */
    public static boolean invincible;
    public static boolean tutorialDone;
    public static int progress;
    public static int progressLevel;
    /**
     * Six bytes, one per entry in levelNames; -1 is the value written on first load and by
     * resetSave, and all six are stored in the saved record.
     */
    public byte[] missionScores;

    // --- image assets ---
    private String[] imageNames = {
        "cursors_blue", "effect", "bazookashell", "c4explosive",
        "cursors_red", "commandicons", "cursors_green", "legs_e",
        "torsoe1hit", "blood", "torsoe1crumple", "bloodpool",
        "legs_w", "torsoe1normal", "legs_n", "legs_s",
        "torsoe2hit", "torsoe2normal", "torsoe3normal", "smoke",
        "torsoe4normal", "explosions", "effect2", "font",
        "highlight", "highlight2", "hud_pieces", "hud_icons",
        "sniperview", "torso1normal", "landmine", "title",
        "objects", "doors", "grenade", "torso1hit",
        "torso1death", "torso2normal", "torso2hit", "silentkill",
        "shadowlegs_s", "shadowtorso", "shadowlegs_n", "smoketrail",
        "torsoe2death", "sonysplash", "truck"
    };

    // --- images ---
    public Image bufferA;
    public Image bufferB;
    /**
     * The 47 slots match the 47 names in imageNames, but a sheet goes into the first free slot, so
     * the slot a sheet lands in is recorded in imageSlots rather than fixed.
     */
    private Image[] images = new Image[47];
    /**
     * The tile sheet; drawTiles treats it as 8 tiles per row.
     */
    public Image tiles;

    // --- sprite data ---
    public static short[] animFrames;         // five values per frame: image, offset x, offset y, width, height
    /**
     * Sheet id n uses entries 4n to 4n+3; drawSprite skips any sheet whose failed flag is 1 and
     * otherwise draws images[slot].
     */
    private int[] imageSlots;                 // four values per image: id, slot, use count, failed flag

    // --- tile info --- [1] tile width, [2] tile height, [3] map columns, [4] map rows
    public static int[] tileInfo = {0, 16, 16, 0, 0};

    // --- level data ---
    public byte[] tileMap;
    /**
     * Layout as read by drawSequence and loadSequence: at the start offset is the frame count,
     * then each frame is one further value, a sprite count, and three values per sprite (frame
     * index into animFrames, x offset, y offset).
     */
    public static short[] animSequences;

    // --- init ---
    public int loadStep = 0;

    // --- tile scrolling ---
    public int lastTileX = -9999;
    /**
     * The starting value can never equal a real column or row start, so the first drawTiles call
     * redraws every tile.
     */
    public int lastTileY = -9999;
    /**
     * Chooses which of the two buffers the next redraw goes into; the other buffer still holds the
     * last composed tile image, which is copied across shifted.
     */
    public boolean bufferToggle = true;

    /**
     * Private so that the instance is made through getInstance; it fixes the screen size and
     * centre, installs the two blank soft keys and builds both scenes with the menu current.
     */
    private GameCanvas(sMidlet mid) {
        this.loaded = false;
        midlet = mid;
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // -1 marks both soft keys as unassigned; they are given labels later through setSoftKeys.
        leftCommandId = -1;
        rightCommandId = -1;

        setCommandListener(this);
        addCommand(this.leftCommand);
        addCommand(this.rightCommand);

        scenes = new GameHandler[2];
        this.scenes[0] = new MenuScreen(this);
        this.scenes[1] = new BattleScreen(this);
        this.sceneIndex = 0;
    }

    /**
     * firstLaunch and invincible are reset on every call, not only when the instance is created.
     */
    public static final synchronized GameCanvas getInstance(sMidlet mid) {
        // Later calls return the existing canvas and ignore the midlet argument.
        if (instance == null) {
            instance = new GameCanvas(mid);
        }
        firstLaunch = true;
        invincible = false;
        return instance;
    }

    /**
     * Called when the canvas leaves the screen; pausing stops the loop thread and tells the scene.
     */
    public final void hideNotify() {
        pause();
    }

    /**
     * The first show starts the loader thread; every later show restarts the game loop with
     * resume. justShown makes the scene's next paint receive true.
     */
    public final void showNotify() {
        justShown = true;
        if (loaded) {
            resume();
        } else {
            // Command labels come from text that is only read at load step 6, so loading begins
            // with both soft keys removed.
            setSoftKeys(-1, -1);
            startLoader();
        }
    }

    /**
     * running is cleared before the repaint so the wait screen is drawn, and clearing thread ends
     * the run loop after its current pass.
     */
    public final void pause() {
        running = false;
        repaint();
        scenes[sceneIndex].pause();
        thread = null;
    }

    /**
     * Starting a new thread also ends any older loop, since that loop sees thread no longer refers
     * to it.
     */
    public final void resume() {
        thread = new Thread(this);
        thread.start();
        running = true;
    }

    /**
     * With loaded still false and running false, the new loop calls loadNext on each pass while
     * paint shows the wait screen.
     */
    public final void startLoader() {
        running = false;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * One step runs per pass of the run loop, so the wait screen repaints between steps. Step 0
     * must precede step 7 because loadConfig writes into missionScores. The defaults set in step 4
     * are overwritten by step 7.
     */
    public final void loadNext() {
        // Every mission score starts at -1; loadConfig at step 7 copies the saved scores over
        // these.
        if (loadStep == 0) {
            missionScores = new byte[6];
            for (int i = 0; i < 6; ++i) {
                missionScores[i] = -1;
            }
        } else if (loadStep == 1) {
            // Must come before any loadImage, drawSprite or frame-size call, since all of them
            // index animFrames.
            loadAnimFrames();
        } else if (loadStep == 2) {
            loadAnimSequences();
        } else if (loadStep == 3) {
            // nothing to load at this step
        } else if (loadStep == 4) {
            font = BitmapFont.load("/font.png", 5, 6, 16, false);
            // 47 sheets times four values per sheet gives 188; each sheet starts with its own id,
            // slot 0, a use count of 0 and no failure.
            imageSlots = new int[188];
            for (int i = 0; i < 47; ++i) {
                imageSlots[i << 2] = i;
                imageSlots[(i << 2) + 1] = 0;
                imageSlots[(i << 2) + 2] = 0;
                imageSlots[(i << 2) + 3] = 0;
            }
            progressLevel = 0;
            progress = 0;
            soundEnabled = true;
            vibrateEnabled = true;
            tutorialDone = true;
        } else if (loadStep == 5) {
            loadSounds();
        } else if (loadStep == 6) {
            loadText("text.bin");
        } else if (loadStep == 7) {
            loadConfig();
        }

        // The step counter moves on even after step 7, and once it passes 7 the current scene is
        // entered and loaded is set, after which run updates the scene instead of calling
        // loadNext.
        loadStep++;
        if (loadStep > 7) {
            scenes[sceneIndex].enter();
            loaded = true;
        }
    }

    /**
     * Writes settings before destroying, so choices made in the session are kept; clearing thread
     * stops the loop after this pass.
     */
    public final void shutdown() {
        running = false;
        saveConfig();
        thread = null;
        scenes[sceneIndex].dispose();
        midlet.notifyDestroyed();
    }

    public final void saveConfig() {
        // Record layout, 10 bytes: [0] progressLevel, [1] sound, [2] vibrate, [3] tutorial, [4..9]
        // missionScores. progressLevel is stored as a byte, so values above 127 wrap.
        byte[] savedata = new byte[10];
        savedata[0] = (byte) progressLevel;
        savedata[1] = (byte) (soundEnabled ? 1 : 0);
        savedata[2] = (byte) (vibrateEnabled ? 1 : 0);
        savedata[3] = (byte) (tutorialDone ? 1 : 0);
        // missionScores must already exist, which load step 0 guarantees.
        System.arraycopy(missionScores, 0, savedata, 4, 6);
        try {
            // true creates the store if missing; the first record added to a new store gets id 1,
            // which is why later saves overwrite record 1.
            RecordStore rs = RecordStore.openRecordStore("config", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(savedata, 0, savedata.length);
            } else {
                rs.setRecord(1, savedata, 0, savedata.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Defaults are set first, so they remain whenever the stored record cannot be read.
     */
    public final void loadConfig() {
        soundEnabled = true;
        vibrateEnabled = true;
        tutorialDone = true;
        progressLevel = 1;
        for (int i = 0; i < 6; ++i) {
            missionScores[i] = -1;
        }
        byte[] buf = new byte[10];
        buf[0] = 1;
        try {
            // false makes a missing store throw RecordStoreNotFoundException, which is caught
            // below and answered by writing the defaults.
            RecordStore rs = RecordStore.openRecordStore("config", false);
            int bytesread = rs.getRecord(1, buf, 0);
            rs.closeRecordStore();
            // A record of any length other than 10 is treated like a missing store, so the
            // defaults are written over it.
            if (bytesread != 10) {
                throw new RecordStoreNotFoundException();
            }
            // Each flag is stored as 1 or 0, so a byte above 0 reads back as true.
            progressLevel = buf[0];
            soundEnabled = buf[1] > 0;
            vibrateEnabled = buf[2] > 0;
            tutorialDone = buf[3] > 0;
            System.arraycopy(buf, 4, missionScores, 0, 6);
        } catch (RecordStoreNotFoundException e) {
            saveConfig();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Walks the same frame layout as drawSequence and requests the sheet of every sprite in every
     * frame. After reading a frame's sprite count, each sprite step moves one to the frame index
     * and two more to the sprite's last value; pos += 2 then lands on the next frame's sprite
     * count.
     */
    public final void loadSequence(int index) {
        int pos = index >> 1;
        int frames = animSequences[pos];
        while (frames > 0) {
            --frames;
            pos += 2;
            for (int sprites = animSequences[pos]; sprites > 0; --sprites) {
                ++pos;
                loadImage(animSequences[pos]);
                pos += 2;
            }
        }
    }

    /**
     * index is a frame index, not a sheet id; the sheet comes from the frame's first value. If all
     * 47 slots hold images, the request is dropped without touching the use count.
     */
    public final void loadImage(int index) {
        int slot;
        if ((slot = findFreeImageSlot()) == -1) {
            return;
        }
        final short sheet = animFrames[index * 5];
        // The first request for a sheet loads its PNG into the free slot and sets the use count to
        // 1; later requests only raise the count. For sheet 3 the slot, count and flag sit at 13,
        // 14 and 15.
        if (imageSlots[(sheet << 2) + 2] == 0) {
            try {
                images[slot] = Image.createImage('/' + imageNames[sheet] + ".png");
                imageSlots[(sheet << 2) + 1] = slot;
                ++imageSlots[(sheet << 2) + 2];
                return;
            } catch (Exception e) {
                e.printStackTrace();
                // The failed flag makes drawSprite skip the sheet; the count stays 0, so a later
                // request tries loading it again.
                imageSlots[(sheet << 2) + 3] = 1;
                return;
            }
        }
        ++imageSlots[(sheet << 2) + 2];
    }

    /**
     * type 1 asks processQueue for loadImage and type 2 for loadSequence; pair n sits at 2n and
     * 2n+1.
     */
    public final void queueAction(int value, int type) {
        if (queueSize < queue.length >> 1) {
            queue[queueSize << 1] = value;
            queue[(queueSize << 1) + 1] = type;
            ++queueSize;
        }
    }

    /**
     * Called by run once the last entry is done; the next startLoading then fills the queue from
     * position 0.
     */
    public final void clearQueue() {
        loading = false;
        queueIndex = 0;
        queueSize = 0;
    }

    /**
     * running is cleared and the repaint serviced so the wait screen shows before the old scene is
     * disposed. Clearing keyState stops keys held in the old scene from reaching the new one, and
     * justShown is passed to the new scene's first paint.
     */
    public final void switchScene(int newScene) {
        running = false;
        repaint();
        serviceRepaints();
        keyState = 0;
        scenes[sceneIndex].dispose();
        System.gc();
        sceneIndex = newScene;
        setSoftKeys(-1, -1);
        scenes[sceneIndex].enter();
        justShown = true;
        running = true;
        repaint();
    }

    public final void openMission(int i) {
        // The scene is switched, and enter() run, before the level and phase are set.
        this.switchScene(1);
        ((BattleScreen) this.scenes[1]).setLevel(i, 0);
        ((BattleScreen) this.scenes[1]).setPhase(5);
    }

    /**
     * Both commands are always removed first; a side given -1 stays empty and its stored id keeps
     * its earlier value. The left key is added as OK with priority 2 and the right as CANCEL with
     * priority 1.
     */
    public final void setSoftKeys(int left, int right) {
        this.removeCommand(this.leftCommand);
        this.removeCommand(this.rightCommand);
        if (left != -1) {
            this.leftCommand = new Command(this.getCommandLabel(left), Command.OK, 2);
            this.addCommand(this.leftCommand);
            leftCommandId = left;
        }
        if (right != -1) {
            this.rightCommand = new Command(this.getCommandLabel(right), Command.CANCEL, 1);
            this.addCommand(this.rightCommand);
            rightCommandId = right;
        }
    }

    /**
     * Maps a command id to a label: ids 1 to 6 use text entries 0, 1, 3, 4, 5 and 6, id 7 uses
     * entry 2, ids 9 and 10 use entries 8 and 9, ids 8 and 11 have fixed English labels, and
     * anything else gets two spaces. For example, id 7 shows text entry 2.
     */
    public final String getCommandLabel(int id) {
        if (id == 1) {
            return new String(this.getTextChars(0));
        }
        if (id == 2) {
            return new String(this.getTextChars(1));
        }
        if (id == 3) {
            return new String(this.getTextChars(3));
        }
        if (id == 4) {
            return new String(this.getTextChars(4));
        }
        if (id == 5) {
            return new String(this.getTextChars(5));
        }
        if (id == 6) {
            return new String(this.getTextChars(6));
        }
        if (id == 7) {
            return new String(this.getTextChars(2));
        }
        if (id == 8) {
            return "Order";
        }
        if (id == 9) {
            return new String(this.getTextChars(8));
        }
        if (id == 10) {
            return new String(this.getTextChars(9));
        }
        if (id == 11) {
            return "Okay";
        }
        return "  ";
    }

    /**
     * A soft key reaches the scene as a keyState of 0 plus the command id, while real key presses
     * arrive with a command id of 0.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.leftCommand)) {
            this.scenes[this.sceneIndex].handleKeys(0, leftCommandId);
            return;
        }
        if (command.equals(this.rightCommand)) {
            this.scenes[this.sceneIndex].handleKeys(0, rightCommandId);
        }
    }

    /**
     * Three cases: while loading a queue it draws the progress bar, while not running it draws the
     * wait screen, and otherwise the scene paints itself.
     */
    public final void paint(final Graphics g) {
        this.graphics = g;
        if (!this.running || this.loading) {
            if (this.loading) {
                // setColor ignores the top byte, so 0xFF000000 is plain black.
                this.graphics.setColor(0xFF000000);
                this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.graphics.setColor(0x22660A);
                this.graphics.drawRect(15, GameCanvas.screenHeight - 20, GameCanvas.screenWidth - 30, 9);
                this.graphics.setColor(0x6BBF18);
                // The inner bar width is queueIndex times (screenWidth - 34) divided by queueSize;
                // on a 176-pixel screen with 30 of 60 entries done it is 30 * 142 / 60 = 71
                // pixels.
                this.graphics.fillRect(17, GameCanvas.screenHeight - 18, this.queueIndex * (GameCanvas.screenWidth - 34) / this.queueSize, 6);
                this.drawString("Loading... ", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            this.graphics.setColor(0xFF000000);
            this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.graphics.setColor(0xFFFFFFFF);
            this.graphics.drawString("Please Wait...", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        else {
            // justShown goes to the scene once and is then cleared, so only the first paint after
            // a show or scene switch sees true.
            this.scenes[this.sceneIndex].paint(this, this.justShown);
            if (this.justShown) {
                this.justShown = false;
            }
        }
    }

    /**
     * The loop ends once thread is replaced or cleared, so pause() and a later resume() never
     * leave two loops running. elapsed is the previous frame's duration in ms, including the 1 ms
     * sleep, capped at 100; it is 0 on the first pass.
     */
    public final void run() {
        int elapsed = 0;
        try {
            while (this.thread != null && this.thread == Thread.currentThread()) {
                final long frameStart = System.currentTimeMillis();
                // Queue loading takes priority over the scene update, and before loaded is set
                // each pass runs one loadNext step.
                if (this.loading) {
                    if (this.processQueue()) {
                        // More entries remain; if the scene has put soft keys back since
                        // startLoading, their ids are saved again and the keys hidden until the
                        // queue ends.
                        if (leftCommandId != -1 || rightCommandId != -1) {
                            savedLeftCommandId = leftCommandId;
                            savedRightCommandId = rightCommandId;
                            this.setSoftKeys(-1, -1);
                        }
                        this.repaint();
                        this.serviceRepaints();
                    }
                    else {
                        // The last entry was handled in this pass: soft keys come back, the queue
                        // is reset and the scene starts drawing again.
                        this.loading = false;
                        this.setSoftKeys(savedLeftCommandId, savedRightCommandId);
                        this.repaint();
                        this.serviceRepaints();
                        this.clearQueue();
                        this.running = true;
                    }
                }
                else if (this.loaded) {
                    this.scenes[this.sceneIndex].update(elapsed);
                    this.repaint();
                    this.serviceRepaints();
                }
                else {
                    this.loadNext();
                    this.repaint();
                    this.serviceRepaints();
                }
                // The 1 ms sleep lets other threads, such as the one delivering key events, run
                // between passes.
                Thread.sleep(1L);
                elapsed = (int) (System.currentTimeMillis() - frameStart);
                if (elapsed > 100) {
                    elapsed = 100;  // cap the frame time at 100 ms
                }
            }
        }
        catch (Exception ex) {
            // Any exception in the loop saves settings and ends the midlet through shutdown.
            ex.printStackTrace();
            shutdown();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Digit keys set bit 1 << n for key n, with key 0 on bit 1, # on 1024 and * on 2048; only
     * other keys are mapped through getGameAction, to FIRE 4096, UP 8192, DOWN 16384, LEFT 32768
     * and RIGHT 65536. So on a phone where 2 is also UP, pressing 2 sets only bit 4, which is why
     * the KEY_ masks include both bits.
     */
    public final void keyPressed(final int keyCode) {
        if (keyCode == KEY_NUM1) {
            GameCanvas.keyState |= 2;
        }
        else if (keyCode == KEY_NUM2) {
            GameCanvas.keyState |= 4;
        }
        else if (keyCode == KEY_NUM3) {
            GameCanvas.keyState |= 8;
        }
        else if (keyCode == KEY_NUM4) {
            GameCanvas.keyState |= 16;
        }
        else if (keyCode == KEY_NUM5) {
            GameCanvas.keyState |= 32;
        }
        else if (keyCode == KEY_NUM6) {
            GameCanvas.keyState |= 64;
        }
        else if (keyCode == KEY_NUM7) {
            GameCanvas.keyState |= 128;
        }
        else if (keyCode == KEY_NUM8) {
            GameCanvas.keyState |= 256;
        }
        else if (keyCode == KEY_NUM9) {
            GameCanvas.keyState |= 512;
        }
        else if (keyCode == KEY_NUM0) {
            GameCanvas.keyState |= 1;
        }
        else if (keyCode == KEY_POUND) {
            GameCanvas.keyState |= 1024;
        }
        else if (keyCode == KEY_STAR) {
            GameCanvas.keyState |= 2048;
        }
        else {
            try {
                // getGameAction throws for a key code it does not recognise; such keys are
                // ignored.
                final int gameAction = this.getGameAction(keyCode);
                if (gameAction == FIRE) {
                    GameCanvas.keyState |= 4096;
                }
                else if (gameAction == UP) {
                    GameCanvas.keyState |= 8192;
                }
                else if (gameAction == DOWN) {
                    GameCanvas.keyState |= 16384;
                }
                else if (gameAction == LEFT) {
                    GameCanvas.keyState |= 32768;
                }
                else if (gameAction == RIGHT) {
                    GameCanvas.keyState |= 65536;
                }
            }
            catch (Exception ex) {}
        }
        // The scene receives the whole key mask after every press, with 0 as the command id.
        this.scenes[this.sceneIndex].handleKeys(GameCanvas.keyState, 0);
    }

    /**
     * Clears the same bits that keyPressed sets, then hands the remaining mask to the scene, so a
     * scene sees each release as well as each press.
     */
    public final void keyReleased(final int keyCode) {
        if (keyCode == KEY_NUM1) {
            GameCanvas.keyState &= ~2;
        }
        else if (keyCode == KEY_NUM2) {
            GameCanvas.keyState &= ~4;
        }
        else if (keyCode == KEY_NUM3) {
            GameCanvas.keyState &= ~8;
        }
        else if (keyCode == KEY_NUM4) {
            GameCanvas.keyState &= ~16;
        }
        else if (keyCode == KEY_NUM5) {
            GameCanvas.keyState &= ~32;
        }
        else if (keyCode == KEY_NUM6) {
            GameCanvas.keyState &= ~64;
        }
        else if (keyCode == KEY_NUM7) {
            GameCanvas.keyState &= ~128;
        }
        else if (keyCode == KEY_NUM8) {
            GameCanvas.keyState &= ~256;
        }
        else if (keyCode == KEY_NUM9) {
            GameCanvas.keyState &= ~512;
        }
        else if (keyCode == KEY_NUM0) {
            GameCanvas.keyState &= ~1;
        }
        else if (keyCode == KEY_POUND) {
            GameCanvas.keyState &= ~1024;
        }
        else if (keyCode == KEY_STAR) {
            GameCanvas.keyState &= ~2048;
        }
        else {
            try {
                final int gameAction = this.getGameAction(keyCode);
                if (gameAction == FIRE) {
                    GameCanvas.keyState &= ~4096;
                }
                else if (gameAction == UP) {
                    GameCanvas.keyState &= ~8192;
                }
                else if (gameAction == DOWN) {
                    GameCanvas.keyState &= ~16384;
                }
                else if (gameAction == LEFT) {
                    GameCanvas.keyState &= ~32768;
                }
                else if (gameAction == RIGHT) {
                    GameCanvas.keyState &= ~65536;
                }
            }
            catch (Exception ex) {}
        }
        this.scenes[this.sceneIndex].handleKeys(GameCanvas.keyState, 0);
    }

    /**
     * Saves and hides the soft keys and sets loading, after which run takes one entry per pass
     * from the queue filled with queueAction or queueSequence, and restores the keys when done.
     */
    public final void startLoading() {
        this.loading = true;
        this.repaint();
        savedLeftCommandId = leftCommandId;
        savedRightCommandId = rightCommandId;
        this.setSoftKeys(-1, -1);
        System.gc();
    }

    /**
     * Handles the pair at queueIndex (other types are skipped but still counted) and reports
     * whether more remain; with three entries queued, the third call leaves queueIndex at 3 and
     * returns false.
     */
    public final boolean processQueue() {
        if (this.queue[(this.queueIndex << 1) + 1] == 1) {
            this.loadImage(this.queue[this.queueIndex << 1]);
        }
        else if (this.queue[(this.queueIndex << 1) + 1] == 2) {
            this.loadSequence(this.queue[this.queueIndex << 1]);
        }
        ++this.queueIndex;
        return this.queueIndex < this.queueSize;
    }

    /**
     * Returns the first empty slot of the 47, or -1 when every slot holds an image.
     */
    private int findFreeImageSlot() {
        for (int i = 0; i < this.images.length; ++i) {
            if (this.images[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public final void queueSequence(int index) {
        this.queueAction(index, 2);
    }

    public final void createBuffers() {
        try {
            // The addition happens before the shifts, so this is (width + 15) rounded down to 16,
            // plus 16: a 176-pixel screen gives 192, and a 128-pixel screen gives 144.
            int bufW = (GameCanvas.screenWidth + 15 >> 4 << 4) + 16;  // screen width rounded up to 16, plus one tile
            int bufH = BattleScreen.viewHeight + 16;  // buffer height
            if (this.tiles == null) {
                // Loaded only once and shared with loadLevel, which makes the same check.
                this.tiles = Image.createImage("/morocco.png");
            }
            if (this.bufferA == null) {
                this.bufferA = Image.createImage(bufW, bufH);
            }
            if (this.bufferB == null) {
                this.bufferB = Image.createImage(bufW, bufH);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Reads a level into tileMap and the battle scene's arrays. Multi-byte values are
     * little-endian 16-bit (low byte first), so bytes 0x40 0x00 give 64. Any exception is printed,
     * leaving whatever was read up to that point.
     */
    public final void loadLevel(int levelIndex) {
        try {
            if (this.tiles == null) {
                this.tiles = Image.createImage("/morocco.png");
            }
            BattleScreen battle = (BattleScreen) this.scenes[1];
            DataInputStream dataIn = new DataInputStream(this.getClass().getResourceAsStream('/' + GameCanvas.levelNames[levelIndex] + ".lvl"));
            int count;
            // Two header bytes are read and ignored and a third skipped, before the 16-bit column
            // and row counts.
            dataIn.readUnsignedByte();
            dataIn.readUnsignedByte();
            dataIn.skip(1L);
            GameCanvas.tileInfo[3] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
            GameCanvas.tileInfo[4] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
            // One byte per tile, rows stored one after another, so tile (col, row) is at row *
            // columns + col, which is how drawTiles indexes it.
            this.tileMap = new byte[GameCanvas.tileInfo[3] * GameCanvas.tileInfo[4]];
            for (int i = 0; i < this.tileMap.length; ++i) {
                this.tileMap[i] = (byte)dataIn.readUnsignedByte();
            }
            battle.tileFlags = new byte[GameCanvas.tileInfo[3] * GameCanvas.tileInfo[4]];
            for (int i = 0; i < this.tileMap.length; ++i) {
                battle.tileFlags[i] = (byte)dataIn.readUnsignedByte();
            }
            // A route is a byte entry count followed by three 16-bit values per entry; with a
            // route count of 0, battle.routes is left as it was.
            if ((count = dataIn.readUnsignedByte()) > 0) {
                battle.routes = new int[count][];
                for (int route = 0; route < count; ++route) {
                    final int entries = dataIn.readUnsignedByte();
                    battle.routes[route] = new int[entries * 3];
                    for (int i = 0; i < entries * 3; ++i) {
                        battle.routes[route][i] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
                    }
                }
            }
            count = dataIn.readUnsignedByte();
            // Each spawn takes seven bytes: a byte into slot 0, a byte into slot 3, 16-bit values
            // into slots 1 and 2, and a byte into slot 4.
            battle.spawns = new int[count * 5];
            for (int i = 0; i < count; ++i) {
                battle.spawns[i * 5 + 0] = dataIn.readUnsignedByte();
                battle.spawns[i * 5 + 3] = dataIn.readUnsignedByte();
                battle.spawns[i * 5 + 1] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
                battle.spawns[i * 5 + 2] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
                battle.spawns[i * 5 + 4] = dataIn.readUnsignedByte();
            }
            count = dataIn.readUnsignedByte();
            // Slot 0 gets the area's own index and slot 5 starts at 0; the four 16-bit values are
            // stored into slots 2, 1, 4 and 3 in that order.
            battle.areas = new int[count * 6];
            for (int i = 0; i < count; ++i) {
                battle.areas[i * 6 + 0] = i;
                battle.areas[i * 6 + 2] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
                battle.areas[i * 6 + 1] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
                battle.areas[i * 6 + 4] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
                battle.areas[i * 6 + 3] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
                battle.areas[i * 6 + 5] = 0;
            }
            count = dataIn.readUnsignedByte();
            battle.mapChanges = new int[count * 8];
            for (int i = 0; i < count; ++i) {
                // The high byte is cast to short, so these eight values are signed: bytes 0xF0
                // 0xFF give 240 + (-256) = -16, where the unsigned fields above would give 65520.
                battle.mapChanges[i * 8 + 1] = dataIn.readUnsignedByte() + (short)(dataIn.readUnsignedByte() << 8);
                battle.mapChanges[i * 8 + 0] = dataIn.readUnsignedByte() + (short)(dataIn.readUnsignedByte() << 8);
                battle.mapChanges[i * 8 + 3] = dataIn.readUnsignedByte() + (short)(dataIn.readUnsignedByte() << 8);
                battle.mapChanges[i * 8 + 2] = dataIn.readUnsignedByte() + (short)(dataIn.readUnsignedByte() << 8);
                battle.mapChanges[i * 8 + 4] = dataIn.readUnsignedByte() + (short)(dataIn.readUnsignedByte() << 8);
                battle.mapChanges[i * 8 + 5] = dataIn.readUnsignedByte() + (short)(dataIn.readUnsignedByte() << 8);
                battle.mapChanges[i * 8 + 6] = dataIn.readUnsignedByte() + (short)(dataIn.readUnsignedByte() << 8);
                battle.mapChanges[i * 8 + 7] = dataIn.readUnsignedByte() + (short)(dataIn.readUnsignedByte() << 8);
            }
            dataIn.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Layout: two ignored bytes, a 16-bit entry count, a 16-bit character count, an (offset,
     * length) pair of 16-bit values per entry, then the characters one byte each. '/' is a char,
     * so concatenation gives the leading slash.
     */
    public final void loadText(String filename) {
        int count = 0;
        int length = 0;
        byte[] dataBuf = null;
        DataInputStream dataIn = new DataInputStream(this.getClass().getResourceAsStream('/' + filename));
        try {
            dataIn.readUnsignedByte();
            dataIn.readUnsignedByte();
            count = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
            length = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
            textOffsets = new int[count * 2];
            for (int i = 0; i < textOffsets.length; i += 2) {
                textOffsets[i] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
                textOffsets[i + 1] = dataIn.readUnsignedByte() + (dataIn.readUnsignedByte() << 8);
            }
            dataBuf = new byte[length];
            text = new char[length];
            dataIn.readFully(dataBuf, 0, length);
            for (int i = 0; i < dataBuf.length; ++i) {
                // Each byte becomes a char through a signed conversion, so a byte of 0x80 or more
                // gives a char from 0xFF80 up.
                GameCanvas.text[i] = (char)dataBuf[i];
            }
            dataIn.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 3240 bytes become 1620 big-endian shorts, five per frame, so 324 frames; bytes 0x01 0x2C
     * give 300. The name has no leading slash and is resolved against the class's package, which
     * for this class is the root. If reading fails the unread bytes stay 0 and the table is still
     * built.
     */
    public final void loadAnimFrames() {
        DataInputStream dataIn = new DataInputStream(this.getClass().getResourceAsStream("animb.mks"));
        byte[] dataBuf = new byte[3240];
        try {
            dataIn.readFully(dataBuf);
            dataIn.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.animFrames = new short[1620];
        for (int i = 0; i < 1620; ++i) {
            GameCanvas.animFrames[i] = (short)((dataBuf[i << 1] & 0xFF) << 8 | (dataBuf[(i << 1) + 1] & 0xFF));
        }
    }

    /**
     * 22890 bytes become 11445 big-endian shorts, read the same way as the frame table.
     */
    public final void loadAnimSequences() {
        DataInputStream dataIn = new DataInputStream(this.getClass().getResourceAsStream("animb.mky"));
        byte[] dataBuf = new byte[22890];
        try {
            dataIn.readFully(dataBuf);
            dataIn.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.animSequences = new short[11445];
        for (int i = 0; i < 11445; ++i) {
            GameCanvas.animSequences[i] = (short)((dataBuf[i << 1] & 0xFF) << 8 | (dataBuf[(i << 1) + 1] & 0xFF));
        }
    }

    /**
     * Of the 30 slots, 0 to 4 hold MIDI tunes at priority 2, 15 to 18 share one AMR player at
     * priority 5, and 25 is AMR at priority 7; the rest stay null, which playSound ignores.
     * Because the groups have separate try blocks, a failure in one group leaves only that group's
     * later entries null.
     */
    public final void loadSounds() {
        this.sounds = new Player[30];
        this.soundPriorities = new int[30];
        try {
            this.sounds[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/titleintro.mid"), "audio/midi");
            this.soundPriorities[0] = 2;
            this.sounds[1] = Manager.createPlayer(this.getClass().getResourceAsStream("/missionintro.mid"), "audio/midi");
            this.soundPriorities[1] = 2;
            this.sounds[2] = Manager.createPlayer(this.getClass().getResourceAsStream("/objective.mid"), "audio/midi");
            this.soundPriorities[2] = 2;
            this.sounds[3] = Manager.createPlayer(this.getClass().getResourceAsStream("/missionfailed.mid"), "audio/midi");
            this.soundPriorities[3] = 2;
            this.sounds[4] = Manager.createPlayer(this.getClass().getResourceAsStream("/missioncompleted.mid"), "audio/midi");
            this.soundPriorities[4] = 2;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            this.sounds[15] = Manager.createPlayer(this.getClass().getResourceAsStream("/affirmative.amr"), "audio/amr");
            this.soundPriorities[15] = 5;
            this.sounds[16] = this.sounds[15];
            this.soundPriorities[16] = 5;
            this.sounds[17] = this.sounds[15];
            this.soundPriorities[17] = 5;
            this.sounds[18] = this.sounds[15];
            this.soundPriorities[18] = 5;
            this.sounds[25] = Manager.createPlayer(this.getClass().getResourceAsStream("/xm8burst.amr"), "audio/amr");
            this.soundPriorities[25] = 7;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws frame spriteIndex with its top-left at (destX, destY). The frame's rectangle is cut to
     * the current clip, the clip is narrowed to what is left, and the clip is restored afterwards.
     * A frame 16 by 24 at sheet position (32, 16), drawn at (10, 5) inside a full-screen clip,
     * sets the clip to (10, 5, 16, 24) and draws the sheet at (-22, -11).
     */
    public final void drawSprite(int spriteIndex, int destX, int destY) {
        int imageId = GameCanvas.animFrames[spriteIndex * 5];
        if (this.imageSlots[(imageId << 2) + 3] == 1) {
            return;
        }
        final Image img = this.images[this.imageSlots[(imageId << 2) + 1]];
        if (img == null) {
            return;
        }
        final int clipX = this.graphics.getClipX();
        final int clipY = this.graphics.getClipY();
        final int clipW = this.graphics.getClipWidth();
        final int clipH = this.graphics.getClipHeight();
        final int sx = destX;
        final int sy = destY;
        int sw = GameCanvas.animFrames[spriteIndex * 5 + 3];
        int sh = GameCanvas.animFrames[spriteIndex * 5 + 4];
        // Cutting the left or top edge moves the start and shrinks the size: a frame 16 wide drawn
        // at x = -4 with the clip starting at 0 becomes 12 wide at x = 0.
        if (sx < clipX) {
            sw -= clipX - sx;
            destX = clipX;
        }
        if (sy < clipY) {
            sh -= clipY - sy;
            destY = clipY;
        }
        if (sw + destX > clipW + clipX) {
            sw = clipW + clipX - destX;
        }
        if (sh + destY > clipH + clipY) {
            sh = clipH + clipY - destY;
        }
        if (sw <= 0 || sh <= 0) {
            return;
        }
        this.graphics.setClip(destX, destY, sw, sh);
        // The whole sheet is drawn so that the frame's region lands at the requested point, and the
        // clip set above hides the rest.
        this.graphics.drawImage(img, sx - GameCanvas.animFrames[spriteIndex * 5 + 1], sy - GameCanvas.animFrames[spriteIndex * 5 + 2], Graphics.TOP | Graphics.LEFT);
        this.graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns without drawing when frameNum is negative or not below the frame count. Each frame
     * record is its sprite count times 3 plus 2 values long, so skipping frame 0 with 2 sprites
     * moves pos on by 8; each sprite is then drawn at the given point plus its own offsets.
     */
    public final void drawSequence(int seqIndex, int frameNum, int destX, int destY) {
        if (frameNum >= GameCanvas.animSequences[seqIndex >> 1] || frameNum < 0) {
            return;
        }
        int pos = (seqIndex >> 1) + 1;
        int count = GameCanvas.animSequences[pos + 1];
        for (int i = 0; i < frameNum; ++i) {
            pos += GameCanvas.animSequences[pos + 1] * 3 + 2;
            count = GameCanvas.animSequences[pos + 1];
        }
        for (int i = 0; i < count; ++i) {
            this.drawSprite(GameCanvas.animSequences[pos + 2 + i * 3], destX + GameCanvas.animSequences[pos + 2 + i * 3 + 1], destY + GameCanvas.animSequences[pos + 2 + i * 3 + 2]);
        }
    }

    /**
     * Returns 0 for a negative frame index or one past the end of the table; getFrameHeight makes
     * the same check.
     */
    public final int getFrameWidth(int frameIndex) {
        int last = frameIndex * 5 + 4;
        if (last < 0 || last > GameCanvas.animFrames.length) {
            return 0;
        }
        return GameCanvas.animFrames[frameIndex * 5 + 3];
    }

    public final int getFrameHeight(int frameIndex) {
        int last = frameIndex * 5 + 4;
        if (last < 0 || last > GameCanvas.animFrames.length) {
            return 0;
        }
        return GameCanvas.animFrames[frameIndex * 5 + 4];
    }

    /**
     * Composes the visible tile map into one of two off-screen buffers and draws it. The camera
     * values are draw offsets, so a cameraX of -40 with 16-pixel tiles starts at column 2. The map
     * area sits 22 pixels below the top, which is why cameraY is reduced by 22 and the buffer is
     * drawn 22 pixels down. The first parameter is not read.
     */
    public final void drawTiles(int unused, int cameraX, int cameraY) {
        Image tileImg = this.tiles;
        int clipX = this.graphics.getClipX();
        int clipY = this.graphics.getClipY();
        int clipW = this.graphics.getClipWidth();
        int clipH = this.graphics.getClipHeight();
        int tileW = GameCanvas.tileInfo[1];  // tile width
        int tileH = GameCanvas.tileInfo[2];  // tile height
        int bufW = (GameCanvas.screenWidth + 15 >> 4 << 4) + tileW;
        int bufH = 144 + tileH;
        int scrollY = cameraY - 22;
        int colStart = -cameraX / tileW;  // first visible column
        // On a 176-pixel screen the buffer is 192 wide, so columns 2 to 14 are covered when
        // starting at column 2, then cut to the map width.
        int colEnd = bufW / tileW + colStart;  // last visible column
        if (colStart < 0) colStart = 0;
        if (colEnd > GameCanvas.tileInfo[3]) colEnd = GameCanvas.tileInfo[3];
        int rowStart = -scrollY / tileH;  // first visible row
        int rowEnd = bufH / tileH + rowStart;  // last visible row
        if (rowStart < 0) rowStart = 0;
        if (rowEnd > GameCanvas.tileInfo[4]) rowEnd = GameCanvas.tileInfo[4];
        if (this.bufferA == null) {
            this.bufferA = Image.createImage(bufW, bufH);
            this.bufferB = Image.createImage(bufW, bufH);
        }
        // Runs only when the starting tile changes. The previous buffer is copied into the other
        // one shifted by the tile difference, and only tiles outside the copied area are drawn.
        // Moving from column 2 to 3 gives colDiff -1: the old image lands 16 pixels left, and only
        // column 14 (at or past 12 - 1 + 3) is drawn fresh. On the first call the -9999 start
        // makes every tile fresh.
        if (this.lastTileX != colStart || this.lastTileY != rowStart) {
            // copy the previous buffer shifted, then draw only the newly exposed tiles
            Graphics g2;
            if (this.bufferToggle) {
                g2 = this.bufferA.getGraphics();
            } else {
                g2 = this.bufferB.getGraphics();
            }
            int colDiff = this.lastTileX - colStart;
            int rowDiff = this.lastTileY - rowStart;
            if (this.bufferToggle) {
                g2.drawImage(this.bufferB, colDiff * tileW, rowDiff * tileH, Graphics.TOP | Graphics.LEFT);
            } else {
                g2.drawImage(this.bufferA, colDiff * tileW, rowDiff * tileH, Graphics.TOP | Graphics.LEFT);
            }
            for (int col = colStart; col <= colEnd - 1; ++col) {
                for (int row = rowStart; row <= rowEnd - 1; ++row) {
                    if (col >= (bufW >> 4) + colDiff + colStart || row >= (bufH >> 4) + rowDiff + rowStart || col < colDiff + colStart || row < rowDiff + rowStart) {
                        int tileIdx = this.tileMap[row * GameCanvas.tileInfo[3] + col];
                        int dx = (col - colStart) * tileW;
                        int dy = (row - rowStart) * tileW;
                        g2.setClip(dx, dy, tileW, tileH);
                        // The sheet is 8 tiles wide, so tile 19 comes from column 3, row 2, which
                        // is pixel (48, 32), and the clip lets only that one tile through.
                        g2.drawImage(tileImg, dx - tileIdx % 8 * tileW, dy - tileIdx / 8 * tileH, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // After the flip, the buffer just drawn is the one chosen below; when nothing changed,
            // the toggle stays and the same buffer is shown again.
            this.bufferToggle = !this.bufferToggle;
        }
        // The pixel offset within one tile. For cameraX of 0 or less, Java's remainder keeps the
        // sign, so -40 gives -8; for a positive value the second formula gives a value in 1 to 16,
        // so 5 gives 5 and 16 gives 16.
        int bufOffX = cameraX % 16;
        int bufOffY = scrollY % 16;
        if (cameraX > 0) bufOffX = (cameraX % 16 - 16) % 16 + 16;
        if (scrollY > 0) bufOffY = (scrollY % 16 - 16) % 16 + 16;
        this.graphics.setClip(clipX, clipY, clipW, clipH);
        if (!this.bufferToggle) {
            this.graphics.drawImage(this.bufferA, bufOffX, bufOffY + 22, Graphics.TOP | Graphics.LEFT);
        } else {
            this.graphics.drawImage(this.bufferB, bufOffX, bufOffY + 22, Graphics.TOP | Graphics.LEFT);
        }
        // Remembered so the next call can tell whether the buffers need rebuilding.
        this.lastTileX = colStart;
        this.lastTileY = rowStart;
    }

    /**
     * Returns a fresh copy of text entry index, using its (offset, length) pair; entry 2 with pair
     * (40, 6) gives the six characters starting at 40.
     */
    public final char[] getTextChars(int index) {
        char[] result = new char[this.textOffsets[index * 2 + 1]];
        System.arraycopy(GameCanvas.text, this.textOffsets[index * 2 + 0], result, 0, result.length);
        return result;
    }

    /**
     * Same entry as getTextChars, but built straight into a String.
     */
    public final String getTextString(int index) {
        return new String(GameCanvas.text, this.textOffsets[index * 2 + 0], this.textOffsets[index * 2 + 1]);
    }

    /**
     * Draws the entry with the bitmap font and no wrapping.
     */
    public final void drawTextAt(int index, int destX, int destY, int anchor) {
        int textOffset = this.textOffsets[index * 2 + 0];
        int textLen = this.textOffsets[index * 2 + 1];
        this.font.drawChars(this.graphics, GameCanvas.text, textOffset, textLen, destX, destY, anchor);
    }

    public final void drawString(String str, int destX, int destY, int anchor) {
        this.font.drawString(this.graphics, str, destX, destY, anchor);
    }

    /**
     * Uses the Graphics object's own font for both line height and drawing, while the line breaks
     * come from wrapText's count of 6 pixels per character.
     */
    public final void drawWrappedString(String str, int maxWidth, int destX, int destY, int anchor) {
        int lineHeight = this.graphics.getFont().getHeight();
        final String[] wrapText = wrapText(str, maxWidth);
        for (int i = 0; i < wrapText.length; ++i) {
            this.graphics.drawString(wrapText[i], destX, destY + i * lineHeight, anchor);
        }
    }

    /**
     * Wraps and draws text entry index with the Graphics font.
     */
    public final void drawTextIndex(int index, int maxWidth, int destX, int destY, int anchor) {
        this.drawWrappedString(new String(this.getTextChars(index)), maxWidth, destX, destY, anchor);
    }

    /**
     * Same as drawWrappedString but drawn with the bitmap font at a fixed 8 pixels per line.
     */
    public final void drawSmallWrappedString(String str, int maxWidth, int destX, int destY, int anchor) {
        final String[] wrapText = wrapText(str, maxWidth);
        for (int i = 0; i < wrapText.length; ++i) {
            this.font.drawString(this.graphics, wrapText[i], destX, destY + i * 8, anchor);
        }
    }

    public final void drawSmallTextIndex(int index, int maxWidth, int destX, int destY, int anchor) {
        this.drawSmallWrappedString(new String(this.getTextChars(index)), maxWidth, destX, destY, anchor);
    }

    // splits text into lines at delimiter characters, counting 6 pixels per character; '|' forces a line break
    public static final String[] wrapText(final String str, final int maxWidth) {
        // The added space ensures the last word ends in a delimiter, so the loop can always finish
        // on a whole chunk.
        final String padded = str + ' ';
        final String[] lines = new String[200];
        int lineCount = 0;
        final String delimiters = "| ,.!?;:-";
        int i = 0;
        while (true) {
            String line = "";
            int lineWidth = 0;
            boolean found;
            do {
                found = false;
                // Delimiters are tried in list order, not by position, so the chunk runs to the
                // first occurrence of the earliest listed delimiter that still fits, delimiter
                // included. The fit test is strict: with maxWidth 60, a 9-character chunk (54)
                // fits and a 10-character one (60) does not.
                for (int j = 0; j < delimiters.length(); ++j) {
                    int end = padded.indexOf(delimiters.charAt(j), i);
                    if (end == -1) {
                        continue;
                    }
                    if (end < padded.length()) {
                        ++end;
                    }
                    int width = (end - i) * 6;
                    if (lineWidth + width >= maxWidth) {
                        continue;
                    }
                    line = line + padded.substring(i, end);
                    lineWidth += width;
                    found = true;
                    i = end;
                    break;
                }
                // Only when the line is still empty: the loop stops at the first length whose
                // width reaches maxWidth and steps back one, so maxWidth 60 cuts 9 characters.
                if (!found && lineWidth == 0 && i < padded.length() - 1) {
                    // no delimiter fits: cut the word at the line width
                    int end;
                    for (end = i + 1; (end - i) * 6 < maxWidth; ++end) {}
                    --end;
                    line = line + padded.substring(i, end);
                    i = end;
                }
            } while (found && i != padded.length() - 1 && !line.endsWith("|"));
            String trimmed = line.trim();
            // The '|' that forced the break is removed, and a line holding only '|' becomes an
            // empty line.
            if (trimmed.endsWith("|")) {
                if (trimmed.length() > 1) {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                } else {
                    trimmed = "";
                }
            }
            lines[lineCount++] = trimmed;
            // The text is used up once i reaches the padding space, and the collected lines are
            // copied into an exactly sized array; the working array holds up to 200 lines.
            if (i >= padded.length() - 1) {
                final String[] result = new String[lineCount];
                System.arraycopy(lines, 0, result, 0, lineCount);
                return result;
            }
        }
    }

    /**
     * soundPlaying is cleared even if stopping the player throws.
     */
    public final void stopSound() {
        System.out.println("stopCurrentSound");
        if (this.currentSound != null) {
            try {
                this.currentSound.stop();
            }
            catch (Exception ex) {}
        }
        this.soundPlaying = false;
    }

    /**
     * Ignored when the index is out of range, sound is off, or the same sound is still playing. A
     * new sound replaces the current one only if the current one's priority value is larger or
     * nothing is playing: a voice (5) playing when a tune (2) is asked for is stopped and
     * replaced, while a voice asked for during a tune leaves the tune as current and just calls
     * start on it again.
     */
    public final void playSound(final int index) {
        System.out.println("playSoundNow: " + index);
        if (index < 0 || index >= this.sounds.length || !GameCanvas.soundEnabled || (this.currentSoundIndex == index && this.soundPlaying)) {
            return;
        }
        try {
            if (this.sounds[index] != null) {
                if (this.soundPriorities[this.currentSoundIndex] > this.soundPriorities[index] || !this.soundPlaying) {
                    this.stopSound();
                    this.currentSoundIndex = index;
                }
                this.sounds[this.currentSoundIndex].prefetch();
                this.sounds[this.currentSoundIndex].start();
                this.soundPlaying = true;
                this.currentSound = this.sounds[this.currentSoundIndex];
                this.currentSound.addPlayerListener(this);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.soundPlaying = false;
        }
    }

    /**
     * Vibrates for 600 ms; if the call throws, vibration is switched off, and the next saveConfig
     * stores that.
     */
    public static final void vibrate() {
        if (GameCanvas.vibrateEnabled) {
            try {
                Display.getDisplay(GameCanvas.midlet).vibrate(600);
            }
            catch (Exception ex) {
                GameCanvas.vibrateEnabled = false;
            }
        }
    }

    /**
     * On STOPPED or END_OF_MEDIA the player is stopped and deallocated to free its resources;
     * playSound prefetches again before the next start.
     */
    public final void playerUpdate(final Player p, final String event, final Object data) {
        if (event.equals(STOPPED) || event.equals(END_OF_MEDIA)) {
            // The event may come from a player that a newer sound has already replaced.
            if (p == this.currentSound) {
                this.soundPlaying = false;
            }
            try {
                p.stop();
                p.deallocate();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Only the mission scores are reset; sound, vibrate, tutorial and progress are kept.
     */
    public final void resetSave() {
        // Only the scores are set back to -1, and saveConfig writes them straight away so the
        // reset survives a restart.
        for (int i = 0; i < 6; ++i) {
            this.missionScores[i] = -1;
        }
        this.saveConfig();
    }
}
