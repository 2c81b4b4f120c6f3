import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless host and drives it the way a
 * player does: key codes into GameCanvas.keyPressed/keyReleased and soft keys through
 * commandAction.
 */
public final class GameDriver {

    public static final int KEY_UP = 50, KEY_DOWN = 56, KEY_LEFT = 52, KEY_RIGHT = 54, KEY_SELECT = 53, KEY_STAR = 42;

    private static GameCanvas game;

    /**
     * Starts the MIDlet (once per JVM) and returns as soon as the splash and the canvas exist.
     */
    public static synchronized GameCanvas boot() {
        if (game == null) {
            String jad = new java.io.File("target/squad.jad").getAbsolutePath();  // the descriptor, for getAppProperty
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "sMidlet"});
            waitFor("the MIDlet to create its canvas", () -> GameCanvas.midlet != null && GameCanvas.midlet.game != null);
            game = GameCanvas.midlet.game;
        }
        return game;
    }

    /**
     * Boots, skips the logo with a key, waits out loading and the opening, and selects past the
     * message screen: the main menu is showing.
     */
    public static GameCanvas start() {
        boot();
        if (game.loadStep > 7 && battle().units != null) {
            leaveMission();
        }
        LogoSplashCanvas splash = GameCanvas.midlet.splash;
        if (splash != null) {
            waitFor("the logo", () -> getInt(splash, "frame") > 0);
            splash.keyPressed(KEY_SELECT);
        }
        waitFor("the loading steps", () -> game.loadStep > 7 && !game.loading);
        waitFor("the message screen", () -> screenState() == 9 || screenState() == 1);
        if (screenState() == 9) {
            press(KEY_SELECT);
        }
        waitFor("the main menu", () -> screenState() == 1);
        return game;
    }

    /**
     * Back to the main menu from a mission: through the pause panel, or Okay on a result panel.
     */
    public static void leaveMission() {
        // Hidden and shown again: the battle pauses, and the run loop runs even if a test stopped it.
        game.hideNotify();
        game.showNotify();
        waitFor("the mission to load", () -> !game.loading);
        while (missionState() == 5) {
            softKey(10);
            game.hideNotify();
            game.showNotify();
        }
        softKey(missionState() == 7 ? 2 : 11);
        waitFor("the main menu", () -> screenState() == 1 && battle().units == null);
    }

    public static int screenState() {
        return getInt(menu(), "screenState");
    }

    public static int missionState() {
        return getInt(battle(), "missionState");
    }

    /**
     * From the main menu: Play, down to the mission, select, wait for the loading bar, and leave
     * the briefing (both pages when the controls page shows).
     */
    public static BattleScreen openMission(int index) {
        if (GameCanvas.progressLevel <= index) {
            GameCanvas.progressLevel = index + 1;
        }
        press(KEY_SELECT);
        waitFor("mission select", () -> screenState() == 8);
        press(KEY_UP, 6);
        press(KEY_DOWN, index);
        press(KEY_SELECT);
        waitFor("the briefing", () -> battle().units != null && missionState() == 5 && !game.loading);
        while (missionState() == 5) {
            softKey(10);
        }
        return battle();
    }

    /**
     * Moves the cursor with the arrow keys until its map point is within 2 px of (x, y).
     */
    public static void cursorTo(int x, int y) {
        BattleScreen b = battle();
        for (int i = 0; i < 500; i++) {
            int cx = (b.cameraX >> 8) + getInt(b, "cursorX");
            int cy = (b.cameraY >> 8) + getInt(b, "cursorY");
            if (Math.abs(cx - x) <= 2 && Math.abs(cy - y) <= 2) {
                waitForPaint();  // the hit test uses the screen boxes of the last paint
                return;
            }
            press(cx < x - 2 ? KEY_RIGHT : cx > x + 2 ? KEY_LEFT : cy < y - 2 ? KEY_DOWN : KEY_UP);
        }
        throw new AssertionError("the cursor did not reach " + x + ", " + y);
    }

    /**
     * Soft key order: opens the order menu, steps down to the order and selects it.
     */
    public static void order(int choice) {
        softKey(8);
        press(KEY_DOWN, choice);
        press(KEY_SELECT);
    }

    /**
     * Draws the scene into an image, with the run loop stopped and the last repaint served, so no
     * paint shares the canvas's Graphics meanwhile. The caller shows the canvas again.
     */
    public static Image render(GameHandler scene) {
        stopLoop();
        game.serviceRepaints();
        Image frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        game.graphics = frame.getGraphics();
        scene.paint(game, false);
        return frame;
    }

    /**
     * Hides the canvas (hideNotify) and waits until the run loop has ended its last pass, so the
     * caller alone drives the scene.
     */
    public static void stopLoop() {
        Thread loop = (Thread) get(game, "thread");
        game.hideNotify();
        if (loop != null) {
            waitFor("the run loop to stop", () -> !loop.isAlive());
        }
    }

    /**
     * Waits until the battle has been painted at least once from now on.
     */
    public static void waitForPaint() {
        BattleScreen b = battle();
        b.needsRedraw = true;
        waitFor("a paint", () -> !b.needsRedraw);
        synchronized (b) {
            // the paint that cleared the flag has ended
        }
    }

    public static int pixel(Image frame, int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public static Unit unit(int index) {
        return battle().units[index];
    }

    /**
     * Index of the first unit of that kind, or -1.
     */
    public static int find(int kind) {
        Unit[] units = battle().units;
        for (int i = 0; i < units.length; i++) {
            if (units[i].state == kind) {
                return i;
            }
        }
        return -1;
    }

    public static GameCanvas game() {
        return game;
    }

    public static MenuScreen menu() {
        return (MenuScreen) game.scenes[0];
    }

    public static BattleScreen battle() {
        return (BattleScreen) game.scenes[1];
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) {
        waitFor(what, 20, condition);
    }

    public static void waitFor(String what, int seconds, Condition condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            pause(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses and releases one key.
     */
    public static void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /**
     * Waits until a soft key shown on the canvas carries command id (the loading queue restores
     * them only once it has ended), then presses it.
     */
    public static void softKey(int id) {
        Command[] key = new Command[1];
        waitFor("soft key " + id, () -> {
            key[0] = shown(GameCanvas.leftCommandId, "leftCommand", id);
            if (key[0] == null) {
                key[0] = shown(GameCanvas.rightCommandId, "rightCommand", id);
            }
            return key[0] != null;
        });
        game.commandAction(key[0], game);
    }

    private static Command shown(int commandId, String field, int id) throws Exception {
        Command command = (Command) get(game, field);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return commandId == id && ((Vector<?>) commands.invoke(game)).contains(command) ? command : null;
    }

    public static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object owner, String name) {
        return ((Integer) get(owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
