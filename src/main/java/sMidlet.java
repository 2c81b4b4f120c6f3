/*
 * Starts with the logo splash and moves to the game canvas once the splash reports SELECT_COMMAND.
 * The first startApp shows the splash and fetches the game from GameCanvas.getInstance; later
 * starts show the game again, and pauseApp forwards to its pause method.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class sMidlet extends MIDlet implements CommandListener {
    public GameCanvas game;
    public LogoSplashCanvas splash = null;

    public sMidlet() {

        splash = new LogoSplashCanvas();
        splash.setCommandListener(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        // Runs only on first start; any Error thrown by getInstance ends the MIDlet instead of
        // propagating.
        if (splash != null && game == null) {


            Display.getDisplay(this).setCurrent(splash);

            try {


                if (game == null) {
                    game = GameCanvas.getInstance(this);


                }
            } catch (Error erro) {
                notifyDestroyed();
                return;
            }
        } else if (game != null) {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {

    }

    public final void commandAction(Command cmd, Displayable disp) {

        // With the game already fetched the splash reference is dropped; otherwise the game is
        // fetched here before being shown.
        if (cmd == List.SELECT_COMMAND) {

            if (game != null) {

                splash = null;
                System.out.println("Examplesoft Logo Finished");

                Display.getDisplay(this).setCurrent(game);
            } else {
                game = GameCanvas.getInstance(this);
                Display.getDisplay(this).setCurrent(game);
            }

        }
    }

    public final void pauseApp() {

        if (game != null) {
            game.pause();
        }
    }
}
