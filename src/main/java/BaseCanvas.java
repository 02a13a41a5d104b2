/*
 * Abstract screen: subclasses supply lifecycle, update, input and paint hooks; GameBase.setScreen
 * installs one, and collectGarbage paints it.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends GameBase
{
   public boolean active = false;

   public abstract void onEnter();
   public abstract void update();
   public abstract void onExit();
   public abstract void handleInput();
   public void onHide() { }
   public abstract void paint( Graphics g );
}
