import javax.microedition.lcdui.Image;

public final class GameThread extends GameBase implements Runnable {
    private PlayScene playScene;
    public MenuCanvas titleScene;
    private boolean running;
    private boolean paused;
    private int errorCount = 0;
    private int maxErrors = 0;
    public static int framesPerTick = 1;
    public static int frameDelayMs = 31;
    private boolean skipFrame;

    public GameThread() {
        gameThread = this;
    }

    public final void start2() throws Exception {
        titleScene = new MenuCanvas();
        setScene( titleScene );
        running = true;

        Thread gameLoop = new Thread( this );
        gameLoop.start();
    }

    public final void stop() {
        running = false;
    }

    /**
     * Three logos are each shown for two seconds, with a collection before each wait, and then the
     * current scene is loaded and started.
     */
    public final void run() {
        try {
            logo = Image.createImage( "/tt.png" );

            screen.clipToScreen();
            screen.graphics.setColor( 0xffffff );
            screen.graphics.fillRect( 0, 0, screen.getWidth(), screen.getHeight() );
            screen.graphics.drawImage( logo, screen.getWidth() / 2, screen.getHeight() / 2, 3 );
            screen.flushGraphics();
            System.gc();
            Thread.sleep( 2000L );
            logo = Image.createImage( "/splash.png" );

            screen.clipToScreen();
            screen.graphics.setColor( 0 );
            screen.graphics.fillRect( 0, 0, screen.getWidth(), screen.getHeight() );
            screen.graphics.drawImage( logo, screen.getWidth() / 2, screen.getHeight() / 2, 3 );
            screen.flushGraphics();
            System.gc();
            Thread.sleep( 2000L );

            logo = Image.createImage( "/cs.png" );
            // The third logo's bounds are saved so later code can draw it at the same centred
            // position.
            logoX = screenWidth / 2 - logo.getWidth() / 2;
            logoY = screenHeight / 2 - logo.getHeight() / 2;
            logoWidth = logo.getWidth();
            logoHeight = logo.getHeight();
            screen.clipToScreen();
            screen.graphics.setColor( 0 );
            screen.graphics.fillRect( 0, 0, screen.getWidth(), screen.getHeight() );
            screen.graphics.drawImage( logo, screen.getWidth() / 2, screen.getHeight() / 2, 3 );
            screen.flushGraphics();
            System.gc();
            Thread.sleep( 2000L );

            currentScene.loadResources();
            currentScene.start();
        } catch ( Exception ex ) {
        }

        try {
            while ( running ) {
                // While paused the loop only sleeps, so no update or paint happens.
                while ( paused ) {
                    try {
                        Thread.sleep( 300L );
                    } catch ( InterruptedException ie ) {
                    }
                }

                ticks += framesPerTick;
                long frameStart;
                lastFrameTime = frameStart = System.currentTimeMillis();

                if ( currentScene != null ) {
                    // Several updates can run per painted frame; stopping during them skips
                    // painting.
                    for ( int i = 0; i < framesPerTick && running; i++ ) {
                        tick();
                        currentScene.update();
                    }

                    if ( !running ) {
                        break;
                    }

                    // After a level load one frame is not painted, so the fresh scene is drawn
                    // only after it has updated.
                    if ( skipFrame ) {
                        skipFrame = false;

                        continue;
                    }

                    currentScene.paint( screen.graphics );
                    screen.flushGraphics();
                }

                Thread.sleep( 1L );

                long diff = System.currentTimeMillis() - frameStart;

                try {
                    // Sleeping for the rest of frameDelayMs caps the rate at about 32 frames a
                    // second with the default of 31 ms.
                    if ( diff < frameDelayMs ) {
                        Thread.sleep( frameDelayMs - diff );
                    }
                } catch ( InterruptedException ix ) {
                    System.out.println( new StringBuffer().append( "Sleep error." ).append( ix ).toString() );
                }

                Thread.yield();
            }
        } catch ( Exception ex ) {
            // Any exception ends the loop; with maxErrors 0 the handler always exits.
            errorCount++;

            if ( errorCount < maxErrors ) {
                try {
                    Thread.sleep( 100L );
                } catch ( Exception ex2 ) {
                }
            } else {
                errorHandler.exit();
            }
        }
    }

    public final void setPaused( boolean isPaused ) {
        // The scene is paused before the flag is set, and music stops whenever pausing.
        if ( isPaused && currentScene != null ) {
            currentScene.pause();
        }

        paused = isPaused;

        if ( paused ) {
            music.stopWhen( true );
        }
    }

    public final void loadLevel( int level ) {
        // The old scene frees its resources before the new scene loads its own.
        currentScene.releaseResources();

        playScene = new PlayScene();
        setScene( playScene );
        levelIndex = ( byte ) level;
        currentScene.loadResources();
        currentScene.start();

        skipFrame = true;
    }

    public final void showTitle() {
        currentScene.releaseResources();

        titleScene = new MenuCanvas();
        setScene( titleScene );
        currentScene.loadResources();
        currentScene.start();
        System.gc();
        Thread.yield();
        System.gc();
    }
}
