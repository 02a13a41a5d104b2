/*
 * Full-screen canvas whose Graphics the loop draws into; it keeps the two soft keys in flags,
 * hands other presses to GameCanvas, and turns hide and show events into loop pauses. initGraphics
 * must run before graphics or resetClip is used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas {
   public Graphics graphics;
   public boolean leftKeyDown;
   public boolean rightKeyDown;
   public int lastKey = 0;

   public GameCanvas2() {
      // Passing false keeps key events flowing to keyPressed and keyReleased.
      super(false);
      this.setFullScreenMode(true);
   }

   public final void initGraphics() {
      this.graphics = this.getGraphics();
      setKeyCodes();
   }

   public final void hideNotify() {
      // loop is null until the Clock constructor runs.
      if (GameMain.loop != null) {
         GameMain.loop.setPaused(true);
      }

   }

   public final void showNotify() {
      if (GameMain.loop != null) {
         GameMain.loop.setPaused(false);
      }

   }

   public final void keyPressed(int keyCode) {
      // Every press is recorded, soft keys included.
      this.lastKey = keyCode;
      if (keyCode == GameMain.softLeftKey) {
         this.leftKeyDown = true;
      } else if (keyCode == GameMain.softRightKey) {
         this.rightKeyDown = true;
      } else {
         // Soft-key presses are not passed on, but releases always are.
         super.keyPressed(keyCode);
      }
   }

   public final void keyReleased(int keyCode) {
      if (keyCode == GameMain.softLeftKey) {
         this.leftKeyDown = false;
      } else if (keyCode == GameMain.softRightKey) {
         this.rightKeyDown = false;
      }

      super.keyReleased(keyCode);
   }

   public final void resetClip() {
      this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   public final void keyRepeated(int keyCode) {
      super.keyRepeated(keyCode);
   }

   // soft key codes
   private static void setKeyCodes() {
      GameMain.softLeftKey = -6;
      GameMain.softRightKey = -7;
   }
}
