/**
 * Builds SMS text and sends it through SmsTask; setMessage resets the part count, each appendPart
 * adds a value as length-prefixed hex, and send puts a header in front when parts and a port
 * exist. open starts an SmsReceiver on the same port, so setPort comes first; the static session
 * is what the receiver dispatches to.
 */
final class SmsSubmitter {
   private SmsTask sms;
   private SmsReceiver receiver;
   private String phoneNumber;
   private int port;
   private String message;
   private int partCount;
   private static ServerSession session;

   public final void setPhoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
   }

   public final void setMessage(String message) {
      this.message = message;
      this.partCount = 0;
   }

   public final void setPort(int port) {
      this.port = port;
   }

   public final boolean send() {
      String text = this.message;
      // header: fixed prefix, length-prefixed port suffix and two-digit part count
      if (this.partCount > 0 && this.port > 0) {
         String count;
         // Five parts become 05.
         if ((count = new StringBuffer(String.valueOf(this.partCount)).toString()).length() < 2) {
            count = new StringBuffer("0").append(count).toString();
         }

         // The header goes in front of the text sent; message keeps the parts alone, so a second
         // send does not repeat it.
         text = new StringBuffer("6518").append(encodePart(new StringBuffer(String.valueOf(this.port % 1000)).toString())).append(count).append(this.message).toString();
      }

      if (this.sms == null) {
         this.sms = new SmsTask();
      }

      this.sms.setPhoneNumber(this.phoneNumber);
      this.sms.setMessage(text);
      // Without a number or text nothing is sent and false is returned; otherwise sendAndWait's
      // result is.
      if (this.phoneNumber != null && text != null) {
         return this.sms.sendAndWait();
      } else {
         return false;
      }
   }

   public final void open() {
      this.receiver = new SmsReceiver();
      if (!this.receiver.open(this.port)) {
         return;
      }
   }

   public final void close() {
      if (this.receiver != null) {
         this.receiver.close();
      }

   }

   public final void appendPart(int value) {
      // The value 255 becomes ff and is appended as 02ff.
      String hex = Integer.toHexString(value);
      String current = this.message;
      this.message = new StringBuffer(String.valueOf(current)).append(encodePart(hex)).toString();
      ++this.partCount;
   }

   // prefixes the text with its length as two hex digits
   private static String encodePart(String text) {
      String length;
      // Texts longer than 255 characters get more than two length digits.
      if ((length = Integer.toHexString(text.length())).length() < 2) {
         length = new StringBuffer("0").append(length).toString();
      }

      return new StringBuffer(String.valueOf(length)).append(text).toString();
   }

   public static void setSession(ServerSession serverSession) {
      session = serverSession;
   }

   public static ServerSession getSession() {
      return session;
   }
}
