/*
 * Loads an Image from the stream ResourcePathProvider opens, falling back to Image.createImage
 * with the path when it returns null; an IOException is rethrown undeclared, so callers need no
 * throws clause.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
   public static Image loadImage(String path) {
      try {
         InputStream stream = ResourcePathProvider.openResource(path);
         if (stream == null) {
            return Image.createImage(path);
         } else {
            return Image.createImage(stream);
         }
      } catch (IOException e) {
         throw sneakyThrow(e);
      }
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
