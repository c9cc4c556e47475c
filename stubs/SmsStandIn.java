import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's SMS sending, which MicroEmulator lacks: loaded with the emulator's
 * "--impl SmsStandIn" option, it serves "sms://" addresses with a message connection that prints
 * each text message it is given on standard output instead of sending it. Nothing is received.
 */
public class SmsStandIn extends ConnectorAdapter implements ImplementationInitialization {

    /** The last message given to send, or null. */
    public TextMessage lastSent;

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new SmsConnection(name);
    }

    /**
     * A text message: its address and payload text.
     */
    static class Text implements TextMessage {

        private String address;
        private String payloadText;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payloadText;
        }

        public void setPayloadText(String payloadText) {
            this.payloadText = payloadText;
        }
    }

    /**
     * A client connection to one address.
     */
    class SmsConnection implements MessageConnection {

        private String address;

        SmsConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String messageAddress) {
            return new Text(messageAddress);
        }

        public void send(Message message) throws IOException {
            TextMessage text = (TextMessage) message;
            System.out.println("SMS to " + text.getAddress() + ": " + text.getPayloadText());
            lastSent = text;
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("the stand-in receives nothing");
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }
}
