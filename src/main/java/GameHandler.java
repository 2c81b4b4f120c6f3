/**
 * This is the base for game states tied to a GameCanvas. Subclasses implement every hook.
 */
abstract public class GameHandler {

    public GameCanvas game;

    public GameHandler( GameCanvas game )
    { this.game = game; }

    abstract public void update();
    abstract public void draw();
    abstract public void dispose();

    abstract public void setActive( GameCanvas game, boolean active );

    abstract public void handleKey( int key );
    abstract public void handlePointer( int x, int y );
}
