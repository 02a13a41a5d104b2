/*
 * Loads a PNG resource into a byte array, remembers where its palette data starts and how many
 * three-byte entries it has, lets a caller overwrite those entries with RGB colours, and builds an
 * Image from the changed bytes. The constructor reads the resource twice, once to count its bytes
 * and once to copy them while walking the chunks. setPixels rewrites the palette chunk's CRC so
 * the edited data still decodes; call it before toImage.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngReader {
   private byte[] data;
   private int pos;
   private int dataStart;
   private int pixelCount;
   private static int[] crcTable;

   public PngReader(String path) {
      try {
         InputStream stream;
         if ((stream = this.getClass().getResourceAsStream(path)) == null) {
            throw new Exception("Could not load png file:" + path);
         }

         int length = 0;

         try {
            while(stream.read() >= 0) {
               ++length;
            }
         } catch (Exception e) {
         }

         stream.close();
         this.data = new byte[length];
         // The first pass consumed the stream, so it is reopened for the copy.
         stream = this.getClass().getResourceAsStream(path);
         int[] signature = new int[]{137, 80, 78, 71, 13, 10, 26, 10};

         for(int i = 0; i < signature.length; ++i) {
            if (this.readByte(stream) != signature[i]) {
               throw new Exception("Not a png file:" + path);
            }
         }

         int endReached = 0;

         // walk the chunks, keeping every byte, until IEND; remember where the PLTE data starts
         while(endReached == 0) {
            // Each chunk is length, type, data and CRC; every readInt and skip also copies the
            // bytes into data.
            int chunkLength = this.readInt(stream);
            switch(this.readInt(stream)) {
            case 1229278788:
               endReached = 1;
               this.skip(chunkLength, stream);
               this.readInt(stream);
               break;
            case 1229472850:
               this.skip(chunkLength, stream);
               this.readInt(stream);
               break;
            case 1347179589:
               this.pixelCount = chunkLength / 3;
               // After the type is read, pos is the first palette byte.
               this.dataStart = this.pos;
               this.skip(chunkLength, stream);
               this.readInt(stream);
               break;
            default:
               this.skip(chunkLength, stream);
               this.readInt(stream);
            }
         }

         stream.close();
         System.gc();
      } catch (Throwable t) {
         // Any failure, including the checks above, leaves the constructor as an undeclared throw.
         throw sneakyThrow(t);
      }

   }

   private static int crc32(byte[] bytes, int offset, int length) {
      int crc = -1;

      for(int i = offset; i < offset + length; ++i) {
         // The mask clears the bits that the signed shift copies in, giving an unsigned shift.
         crc = crcTable[(crc ^ bytes[i]) & 255] ^ crc >> 8 & 16777215;
      }

      return ~crc;
   }

   private void writeChunkCrc() {
      // The CRC spans the four type bytes before dataStart plus the entries; with 16 entries it
      // covers 52 bytes and is stored big-endian at dataStart + 48.
      int crc = crc32(this.data, this.dataStart - 4, this.pixelCount * 3 + 4);
      int crcPos = this.dataStart + this.pixelCount * 3;
      this.data[crcPos + 0] = (byte)(crc >> 24 & 255);
      this.data[crcPos + 1] = (byte)(crc >> 16 & 255);
      this.data[crcPos + 2] = (byte)(crc >> 8 & 255);
      this.data[crcPos + 3] = (byte)(crc >> 0 & 255);
   }

   public final void setPixels(int[] colors) {
      // Extra colours are ignored; missing ones leave the remaining entries unchanged.
      int count = Math.min(colors.length, this.pixelCount);

      for(int i = 0; i < count; ++i) {
         int offset = i * 3;
         // 0x123456 is written as the bytes 0x12, 0x34, 0x56.
         this.data[this.dataStart + offset + 0] = (byte)(colors[i] >> 16 & 255);
         this.data[this.dataStart + offset + 1] = (byte)(colors[i] >> 8 & 255);
         this.data[this.dataStart + offset + 2] = (byte)(colors[i] >> 0 & 255);
      }

      this.writeChunkCrc();
   }

   public final Image toImage() {
      return Image.createImage(this.data, 0, this.data.length);
   }

   private int readInt(InputStream stream) {
      return (((this.readByte(stream) << 24 & -16777216) | this.readByte(stream) << 16 & 16711680) | this.readByte(stream) << 8 & 0xff00) | this.readByte(stream);
   }

   private void skip(int count, InputStream stream) {
      for(int i = 0; i < count; ++i) {
         this.readByte(stream);
      }
   }

   private int readByte(InputStream stream) {
      try {
         int value = stream.read();
         // Storing every byte read at pos keeps data a copy of the stream and pos its offset.
         this.data[this.pos++] = (byte)value;
         return value;
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      crcTable = new int[256];

      for(int n = 0; n < 256; ++n) {
         int value = n;

         for(int bit = 0; bit < 8; ++bit) {
            if ((value & 1) != 0) {
               value = -306674912 ^ value >> 1 & 2147483647;
            } else {
               value = value >> 1 & 2147483647;
            }
         }

         crcTable[n] = value;
      }

   }
}
