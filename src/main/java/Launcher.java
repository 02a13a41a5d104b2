/*
 * Stores byte resources in record stores named remote_res plus their id, and lets a caller block
 * until a given id arrives. waitForResource shows a PromptCanvas and polls every two seconds. When
 * saveResource stores that id it sets loaded, and the waiter then restores the displayable that
 * was current before.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Launcher extends MIDlet {
   private static Launcher instance;
   private static Display display;
   private static Displayable previous;
   private static int resourceId;
   private static volatile boolean loaded;

   public Launcher() {
      instance = this;
   }

   public static void saveResource(byte[] bytes, int id) {
      // Record 1 holds the byte count as an int followed by the bytes; an IOException leaves
      // loaded false, so a waiter keeps waiting.
      RecordStorage storage = new RecordStorage();
      storage.setRecordStoreName(new StringBuffer("remote_res").append(id).toString());
      storage.setRecordIndex(1);
      DataOutputStream stream = storage.openOutputStream();

      try {
         stream.writeInt(bytes.length);
         stream.write(bytes);
         stream.close();
         if (resourceId == id) {
            loaded = true;
         }

      } catch (IOException e) {
      }
   }

   public static byte[] loadResource(int id) {
      RecordStorage storage = new RecordStorage();
      storage.setRecordStoreName(new StringBuffer("remote_res").append(id).toString());
      storage.setRecordIndex(1);
      DataInputStream stream = storage.openInputStream();

      try {
         // Returns null when the store yields no stream or reading fails.
         if (stream == null) {
            return null;
         } else {
            byte[] bytes = new byte[stream.readInt()];
            stream.readFully(bytes);
            return bytes;
         }
      } catch (IOException e) {
         return null;
      }
   }

   public static void waitForResource(int id) {
      // Blocks the calling thread, so saveResource must come from another thread; loaded is
      // volatile so that write is seen here. Needs the MIDlet constructed, since instance is used.
      resourceId = id;
      loaded = false;
      instance.showLoadingCanvas();

      while(true) {
         if (loaded) {
            if (display != null) {
               display.setCurrent(previous);
            } else {
               ((MIDlet)instance).notifyDestroyed();
            }
            break;
         }

         try {
            Thread.sleep(2000L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

   }

   private void showLoadingCanvas() {
      Canvas canvas = new PromptCanvas(this);
      display = Display.getDisplay(this);
      // Remembered so waitForResource can put it back.
      previous = display.getCurrent();
      canvas.setFullScreenMode(true);
      display.setCurrent(canvas);
      canvas.repaint();
   }

   protected void destroyApp(boolean unconditional) {
   }

   protected void pauseApp() {
   }

   protected void startApp() {
   }

   static int currentResourceId() {
      return resourceId;
   }
}
