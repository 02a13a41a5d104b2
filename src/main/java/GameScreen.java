/*
 * Full-screen GameCanvas that owns the drawing Graphics, keeps a held flag for each of the two
 * soft keys, and pauses or resumes the shared GameBase.loop when the canvas is hidden or shown.
 * initGraphics must run before clipToScreen, since it sets graphics and the soft-key codes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    public Graphics graphics;
    public boolean leftKeyDown;
    public boolean rightKeyDown;
    public int lastKey = 0;

    public GameScreen() {
        super( false );
        setFullScreenMode( true );
    }

    public final void initGraphics() {
        graphics = getGraphics();
        
        initKeyCodes();
    }

    public final void hideNotify() {
        if ( GameBase.loop != null ) {
            GameBase.loop.setPaused( true );
        }
    }

    public final void showNotify() {
        if ( GameBase.loop != null ) {
            GameBase.loop.setPaused( false );
        }
    }

    /**
     * Every press is stored in lastKey; soft-key presses set their flag and are not passed to
     * GameCanvas, while other keys are.
     */
    public final void keyPressed( int key ) {
        lastKey = key;

        if ( key == GameBase.softLeftKey ) {
            leftKeyDown = true;
        } else if ( key == GameBase.softRightKey ) {
            rightKeyDown = true;
        } else {
            super.keyPressed( key );
        }
    }

    /**
     * Releases of every key, soft keys included, still reach GameCanvas.
     */
    public final void keyReleased( int key ) {
        if ( key == GameBase.softLeftKey ) {
            leftKeyDown = false;
        } else if ( key == GameBase.softRightKey ) {
            rightKeyDown = false;
        }

        super.keyReleased( key );
    }

    public final void clipToScreen() {
        graphics.setClip( 0, 0, getWidth(), getHeight() );
    }
    
    public final void keyRepeated(int key) {
        super.keyRepeated(key);
    }

    private static void initKeyCodes() {
        GameBase.softLeftKey = -6;
        GameBase.softRightKey = -7;
    }
}
