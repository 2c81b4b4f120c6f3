import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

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
     * The running game, past the logo and loading; the first call starts the MIDlet.
     */
    public static synchronized GameCanvas start() {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "sMidlet"});
            waitFor("the MIDlet to create its canvas", () -> GameCanvas.midlet != null && GameCanvas.midlet.game != null);
            game = GameCanvas.midlet.game;
            waitFor("the loading steps", () -> game.loadStep > 7 && !game.loading);
        }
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
        long end = System.currentTimeMillis() + 20000;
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
     * Presses the soft key now showing on the left (true) or the right.
     */
    public static void softKey(boolean left) {
        Command command = (Command) get(game, left ? "leftCommand" : "rightCommand");
        game.commandAction(command, game);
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
