/*
 * Runs the game on its own thread: start shows the menu scene and launches run, which first shows
 * three full-screen splash images for two seconds each, loads the current screen's assets, and
 * then loops through update, draw and sleep to a fixed frame time. Scene changes go through
 * loadLevel and showTitle, which unload the old screen before loading the new one. The loop stops
 * when stop clears running, and it idles while paused, which the canvas sets from its hide and
 * show events.
 */
import javax.microedition.lcdui.Image;

public final class GameThread extends GameBase implements Runnable {
    private PiranhaGame playScene;
    public MenuCanvas titleScene;
    private boolean running;
    /**
     * Volatile because setPaused is called from the UI thread while run reads it in its wait loop.
     */
    private volatile boolean paused;
    private int errorCount = 0;
    private int maxErrors = 0;
    public static int framesPerTick = 1;
    public static int frameDelayMs = 31;
    private boolean skipFrame;

    public GameThread() {
        // Registers this instance as GameBase.loop so that GameScreen can pass pause events to it.
        loop = this;
    }

    public final void start() throws Exception {
        titleScene = new MenuCanvas();
        setScreen( titleScene );
        running = true;

        Thread gameLoop = new Thread( this );
        gameLoop.start();
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        // Any exception during the splash images or asset loading is swallowed, and the frame loop
        // still starts.
        try {
            logoImage = Image.createImage( "/tt.png" );

            canvas.clipToScreen();
            canvas.graphics.setColor( 0xffffff );
            canvas.graphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            canvas.graphics.drawImage( logoImage, canvas.getWidth() / 2, canvas.getHeight() / 2, 3 );
            canvas.flushGraphics();
            System.gc();
            Thread.sleep( 2000L );
            logoImage = Image.createImage( "/splash.png" );

            canvas.clipToScreen();
            canvas.graphics.setColor( 0 );
            canvas.graphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
            canvas.graphics.drawImage( logoImage, canvas.getWidth() / 2, canvas.getHeight() / 2, 3 );
            canvas.flushGraphics();
            System.gc();
            Thread.sleep( 2000L );

            logoImage = Image.createImage( "/cs.png" );
            // The centred bounds of the third image are kept in barX, barY, barWidth and
            // barHeight.
            barX = canvas.getWidth() / 2 - logoImage.getWidth() / 2;
            barY = canvas.getHeight() / 2 - logoImage.getHeight() / 2;
            barWidth = logoImage.getWidth();
            barHeight = logoImage.getHeight();
            canvas.clipToScreen();
            canvas.graphics.setColor( 0 );
            canvas.graphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
            canvas.graphics.drawImage( logoImage, canvas.getWidth() / 2, canvas.getHeight() / 2, 3 );
            canvas.flushGraphics();
            System.gc();
            Thread.sleep( 2000L );

            screen.loadAssets();
            screen.startLevel();
        } catch ( Exception ex ) {
        }

        try {
            while ( running ) {
                // While paused, the thread only wakes every 300 ms; no updates or draws happen.
                while ( paused ) {
                    try {
                        Thread.sleep( 300L );
                    } catch ( InterruptedException ie ) {
                    }
                }

                ticks += framesPerTick;
                long frameStart;
                startTime = frameStart = System.currentTimeMillis();

                if ( screen != null ) {
                    // Each iteration runs framesPerTick logic updates before a single draw, and
                    // ticks grows by the same amount.
                    for ( int i = 0; i < framesPerTick && running; i++ ) {
                        updateKeys();
                        screen.updateGame();
                    }

                    if ( !running ) {
                        break;
                    }

                    // Set by loadLevel, so the frame after a scene change is updated but not
                    // drawn.
                    if ( skipFrame ) {
                        skipFrame = false;

                        continue;
                    }

                    screen.drawGame( canvas.graphics );
                    canvas.flushGraphics();
                }

                Thread.sleep( 1L );

                // The frame time includes the update, the draw and the 1 ms sleep; the rest of
                // frameDelayMs is then slept away. Example: a 20 ms frame sleeps 11 ms more with
                // the 31 ms delay.
                long diff = System.currentTimeMillis() - frameStart;

                try {
                    if ( diff < frameDelayMs ) {
                        Thread.sleep( frameDelayMs - diff );
                    }
                } catch ( InterruptedException ix ) {
                    System.out.println( "Sleep error." + ix );
                }

                Thread.yield();
            }
        } catch ( Exception ex ) {
            // Any exception ends the loop; with maxErrors 0 the first one makes errorCount 1,
            // which is not below 0, so midlet.shutdown is called.
            errorCount++;

            if ( errorCount < maxErrors ) {
                try {
                    Thread.sleep( 100L );
                } catch ( Exception ex2 ) {
                }
            } else {
                midlet.shutdown();
            }
        }
    }

    public final void setPaused( boolean isPaused ) {
        // The screen is told before the flag is set, and music is stopped only when pausing;
        // resuming leaves it as it is.
        if ( isPaused && screen != null ) {
            screen.pauseGame();
        }

        paused = isPaused;

        if ( paused ) {
            music.stopWhen( true );
        }
    }

    public final void loadLevel( int level ) {
        screen.unloadAssets();

        playScene = new PiranhaGame();
        setScreen( playScene );
        // difficulty is stored before the new screen's loadAssets and startLevel run.
        difficulty = ( byte ) level;
        screen.loadAssets();
        screen.startLevel();

        skipFrame = true;
    }

    public final void showTitle() {
        screen.unloadAssets();

        titleScene = new MenuCanvas();
        setScreen( titleScene );
        screen.loadAssets();
        screen.startLevel();
        System.gc();
        Thread.yield();
        System.gc();
    }
}
