import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A WMA message connection whose send runs in its own thread; the caller polls for the result
 * with the handle that send returns.
 */
public class SmsConnector implements Runnable {

    public static final int PENDING = 0;
    public static final int READY = 1;
    public static final int SENT = 1;
    public static final int FAILED = 2;

    private MessageConnection connection;
    private String address;
    private int status = READY;

    private Message outgoing;
    private int handle;
    private int result;

    SmsConnector(MessageConnection connection, String address) {
        this.connection = connection;
        this.address = address;
    }

    /**
     * Opens a client connection such as "sms://<number>:<port>". Returns null when the device
     * gives no message connection.
     */
    public static SmsConnector open(String address) {
        try {
            Connection connection = Connector.open(address);

            if (connection instanceof MessageConnection) {
                return new SmsConnector((MessageConnection) connection, address);
            }
        } catch (IOException e) {
        } catch (SecurityException e) {
        } catch (IllegalArgumentException e) {
        }

        return null;
    }

    /**
     * The number the connection sends to, or null when its address names none.
     */
    public String getDestination() {
        int start = address.indexOf("://");
        int end = address.indexOf(':', start + 3);

        if (start == -1 || start + 3 == address.length()) {
            return null;
        }

        return address.substring(start + 3, (end == -1) ? address.length() : end);
    }

    public Message newMessage(String type) {
        return connection.newMessage(type);
    }

    /**
     * READY while no message is being sent.
     */
    public synchronized int getStatus() {
        return status;
    }

    /**
     * Starts sending and returns the handle to poll, or 0 when a message is already on its way.
     */
    public synchronized int send(TextMessage message) {
        if (status != READY) {
            return 0;
        }

        status = PENDING;
        outgoing = message;
        result = PENDING;
        handle++;

        new Thread(this).start();

        return handle;
    }

    public void run() {
        int sendResult = SENT;

        try {
            connection.send(outgoing);
        } catch (IOException e) {
            sendResult = FAILED;
        } catch (RuntimeException e) {
            sendResult = FAILED;
        }

        synchronized (this) {
            result = sendResult;
            status = READY;
        }
    }

    /**
     * PENDING while the message of the handle is on its way, then SENT or FAILED.
     */
    public synchronized int pollStatus(int sendHandle) {
        if (sendHandle != handle) {
            return FAILED;
        }

        return result;
    }

    public void close() {
        try {
            connection.close();
        } catch (IOException e) {
        }
    }
}
