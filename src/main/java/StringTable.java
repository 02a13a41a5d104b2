/**
 * Decodes a packed string at six bits per character: two characters of version, one of entry
 * count, then for each entry three characters of a number, five of a code and two of an offset.
 * init must run before the getters, which return the shared static arrays.
 */
final class StringTable {
   private static int version;
   private static String[] strings;
   private static int[] codes;
   private static int[] offsets;

   // one character holds six bits
   private static int decodeChar(char c) {
      // '0' to 'Z' give 0 to 42, and 'a' onward starts at 43.
      return c < 'a' ? c - 48 : c - 97 + 90 - 48 + 1;
   }

   public static void init(String encoded) {
      int pos = 0 + 1;
      version = decodeChar(encoded.charAt(0));
      version <<= 6;
      ++pos;
      version |= decodeChar(encoded.charAt(1));
      ++pos;
      strings = new String[decodeChar(encoded.charAt(2))];
      codes = new int[strings.length];
      offsets = new int[strings.length];

      for(int i = 0; i < strings.length; ++i) {
         int value;
         value = (value = decodeChar(encoded.charAt(pos++))) << 6 | decodeChar(encoded.charAt(pos++));
         value = (value <<= 6) | decodeChar(encoded.charAt(pos++));
         // 123456 becomes 123xxxxx456; the number splits into thousands and remainder.
         strings[i] = new StringBuffer(String.valueOf(pad(value / 1000, 3))).append("xxxxx").append(pad(value % 1000, 3)).toString();
         value = decodeChar(encoded.charAt(pos++));
         value = (value <<= 6) | decodeChar(encoded.charAt(pos++));
         value = (value <<= 6) | decodeChar(encoded.charAt(pos++));
         value = (value <<= 6) | decodeChar(encoded.charAt(pos++));
         value = (value <<= 6) | decodeChar(encoded.charAt(pos++));
         // Five characters hold 30 bits, so codes stay non-negative.
         codes[i] = value;
         value = decodeChar(encoded.charAt(pos++));
         value = (value <<= 6) | decodeChar(encoded.charAt(pos++));
         offsets[i] = value;
      }

   }

   private static String pad(int value, int width) {
      String text;
      // Pads to at least three digits, whatever width is passed.
      for(text = new StringBuffer(String.valueOf(value)).toString(); text.length() < 3; text = new StringBuffer("0").append(text).toString()) {
      }

      return text;
   }

   public static String[] getStrings() {
      return strings;
   }

   public static int[] getCodes() {
      return codes;
   }

   public static int getVersion() {
      return version;
   }

   public static int[] getOffsets() {
      return offsets;
   }
}
