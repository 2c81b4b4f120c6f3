/**
 * Abstract base holding one GameCanvas reference; subclasses implement entering, pausing,
 * disposal, painting, elapsed-time updates and key handling.
 */
abstract public class GameHandler {

    public GameCanvas game;

    public GameHandler( GameCanvas game )
    { this.game = game; }

    abstract public void enter();
    abstract public void pause();
    abstract public void dispose();

    abstract public void paint( GameCanvas game, boolean shown );

    abstract public void update( int elapsed );
    abstract public void handleKeys( int keyState, int action );
}
