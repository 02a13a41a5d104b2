/*
 * Abstract screen: subclasses supply lifecycle, update, input and paint hooks; GameMain.setState
 * installs one, and the Clock loop and presentFrame paint it.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends GameMain
{
   public boolean active = false;

   public abstract void loadAssets();
   public abstract void startLevel();
   public abstract void updateGame();
   public abstract void unloadAssets();
   public abstract void pauseGame();
   public abstract void drawGame( Graphics g );
}
