import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final class SmsReceiver implements Runnable, MessageListener {
   private String url;
   private MessageConnection connection;
   private String errorName;
   private String received;

   public final String getMessage() {
      return this.received;
   }

   public final boolean open(int port) {
      this.url = new StringBuffer("sms://:").append(port).toString();

      try {
         this.connection = (MessageConnection)Connector.open(this.url);
         this.connection.setMessageListener(this);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final void notifyIncomingMessage(MessageConnection messageConnection) {
      // A null connection only records a notice; no receive runs.
      if (messageConnection == null) {
         this.received = "no connection.";
      } else {
         new Thread(this).start();
      }
   }

   public final void run() {
      Message message = null;

      // A failing receive stores the exception's class name as the message and returns without
      // dispatching.
      while(message == null) {
         try {
            message = this.connection.receive();
         } catch (Exception e) {
            this.errorName = e.getClass().getName();
            this.received = this.errorName;
            return;
         }
      }

      // binary payloads are read but neither kept nor handed to the session
      if (message instanceof BinaryMessage) {
         ((BinaryMessage)message).getPayloadData();
         return;
      } else {
         this.received = ((TextMessage)message).getPayloadText();
      }

      // Nothing is dispatched until SmsSubmitter.setSession has been called.
      if (SmsSubmitter.getSession() != null) {
         SmsSubmitter.getSession().dispatch(this);
      }

   }

   public final void close() {
      try {
         this.connection.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }
}
