/**
 * Drives the game on its own thread: start installs a fresh menu state and spawns the thread,
 * whose run shows three splash images for two seconds each, loads and starts the current state,
 * then loops. Each loop pass waits while paused, runs tickStep key polls and updates, draws and
 * flushes, then sleeps out the rest of frameDelay milliseconds. startGame and restartTitle unload
 * the current state's assets before swapping states. The canvas's hide and show events drive
 * setPaused.
 */
public final class Clock extends GameMain implements Runnable {
   private PiranhaGame game;
   public MenuCanvas titleState;
   private boolean running;
   private volatile boolean paused;
   private int failCount = 0;
   private int maxFails = 0;
   public static int tickStep = 1;
   public static int frameDelay = 31;
   private boolean skipFrame;

   public Clock() {
      // Publishes this instance as loop so the canvas can forward hide and show events to
      // setPaused.
      loop = this;
   }

   public final void start() {
      titleState = new MenuCanvas();
      // The state must be set before the thread starts, since run loads and starts it.
      this.setState(titleState);
      this.running = true;
      new Thread(this).start();
   }

   public final void stop() {
      this.running = false;
   }

   public final void run() {
      try {
         titleImage = ResourceLoader.loadImage("/tt.png");
         canvas.resetClip();
         canvas.graphics.setColor(16777215);
         canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
         canvas.graphics.drawImage(titleImage, canvas.getWidth() / 2, canvas.getHeight() / 2, 3);
         canvas.flushGraphics();
         System.gc();
         Thread.sleep(2000L);
         titleImage = ResourceLoader.loadImage("/splash.png");
         canvas.resetClip();
         canvas.graphics.setColor(0);
         canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
         canvas.graphics.drawImage(titleImage, canvas.getWidth() / 2, canvas.getHeight() / 2, 3);
         canvas.flushGraphics();
         System.gc();
         Thread.sleep(2000L);
         titleImage = ResourceLoader.loadImage("/cs.png");
         marginX = canvas.getWidth() / 2 - titleImage.getWidth() / 2;
         marginY = canvas.getHeight() / 2 - titleImage.getHeight() / 2;
         screenWidth = titleImage.getWidth();
         screenHeight = titleImage.getHeight();
         canvas.resetClip();
         canvas.graphics.setColor(0);
         canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
         canvas.graphics.drawImage(titleImage, canvas.getWidth() / 2, canvas.getHeight() / 2, 3);
         canvas.flushGraphics();
         System.gc();
         Thread.sleep(2000L);
         // Any failure in the splash or loading steps is swallowed, so the loop below still
         // starts.
         state.loadAssets();
         state.startLevel();
      } catch (Exception e) {
      }

      try {
         while(this.running) {
            // Pause is polled every 300 ms, so resuming can lag by up to that long.
            while(this.paused) {
               try {
                  Thread.sleep(300L);
               } catch (InterruptedException e) {
               }
            }

            ticks += tickStep;
            long frameStart = System.currentTimeMillis();
            lastTime = frameStart;
            if (state != null) {
               // running is rechecked between updates so that stop takes effect mid-batch.
               for(int i = 0; i < tickStep && this.running; ++i) {
                  pollKeys();
                  state.updateGame();
               }

               if (!this.running) {
                  break;
               }

               // the first frame after a state switch is neither drawn nor throttled
               if (this.skipFrame) {
                  this.skipFrame = false;
                  continue;
               }

               state.drawGame(canvas.graphics);
               canvas.flushGraphics();
            }

            Thread.sleep(1L);
            // With frameDelay 31, a pass that took 20 ms sleeps 11 ms more; one that took over 31
            // ms sleeps no extra.
            long elapsed = System.currentTimeMillis() - frameStart;

            try {
               if (elapsed < frameDelay) {
                  Thread.sleep(frameDelay - elapsed);
               }
            } catch (InterruptedException e) {
               System.out.println("Sleep error." + e);
            }

            Thread.yield();
         }
      } catch (Exception e) {
         // Any exception ends the loop and run; with maxFails at zero, the first one reaches
         // midlet.shutdown.
         ++this.failCount;
         if (this.failCount < this.maxFails) {
            try {
               Thread.sleep(100L);
            } catch (Exception ignored) {
            }
         } else {
            midlet.shutdown();
         }
      }

   }

   public final void setPaused(boolean paused) {
      // Resuming only clears this flag; the music is stopped only when pausing.
      if (paused && state != null) {
         state.pauseGame();
      }

      this.paused = paused;
      if (this.paused) {
         music.stopWhen(true);
      }

   }

   public final void startGame(int level) {
      state.unloadAssets();
      this.game = new PiranhaGame();
      this.setState(this.game);
      // difficulty is set before loadAssets and startLevel run.
      difficulty = (byte)level;
      state.loadAssets();
      state.startLevel();
      // Skips drawing the first loop pass after the switch.
      this.skipFrame = true;
   }

   public final void restartTitle() {
      state.unloadAssets();
      this.titleState = new MenuCanvas();
      this.setState(this.titleState);
      state.loadAssets();
      state.startLevel();
      System.gc();
      Thread.yield();
      System.gc();
   }
}
