/*
 * Tests sending an SMS, first from the phone-number screen of the running MIDlet and then with
 * SmsConnector alone. The first test types digits through the canvas and checks the left soft
 * label, the send and the result by reading private fields, with SmsStandIn keeping the message it
 * was given. The second uses FakeConnection, whose send blocks until the test releases a latch, to
 * see the status that pollStatus reports while a send is under way, after it succeeds and after it
 * fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;

public class PhoneEntryTest {

    private static void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            Emulator.press(c);
        }
    }

    /**
     * Starts the emulator if needed and reads a private field of the canvas under its lock, so the
     * value is not taken mid-tick.
     */
    private static Object phone(String name) throws Exception {
        GameCanvasScreen canvas = Emulator.start();
        synchronized (canvas) {
            return Emulator.field(canvas, name);
        }
    }

    @Test
    public void nineDigitsAreSentWithLeftSoftAndTheResultShows() throws Exception {
        GameCanvasScreen canvas = Emulator.startToMainMenu(false);
        SmsStandIn standIn = (SmsStandIn) ImplFactory.getCGFImplementation("sms://");
        synchronized (canvas) {
            // as the hidden main-menu row 4 does: leave page mode, then state 12
            Field pageActive = GameCanvasScreen.class.getDeclaredField("pageActive");
            pageActive.setAccessible(true);
            pageActive.setBoolean(canvas, false);
            canvas.changeState(12);
        }
        type("12345678");
        Emulator.waitFor("8 digits", 2000, () -> phone("phoneDigits").toString().equals("12345678"));
        // With only eight digits the left soft key has no label (-1); pressing it sends nothing
        // and phoneState stays 0.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals((byte) -1, phone("leftLabelId"));
        assertEquals((byte) 0, phone("phoneState"));
        assertNull(standIn.lastSent);

        // The 0 goes in as the ninth digit and CLEAR removes it; then 9 fills the ninth place and
        // 7 would be the tenth.
        type("0");
        Emulator.press(Emulator.CLEAR);
        type("97"); // the 0 is gone, the 10th digit is refused
        Emulator.waitFor("9 digits", 2000, () -> phone("phoneDigits").toString().equals("123456789"));
        // Nine digits give the left soft key label 6, which sends.
        assertEquals((byte) 6, phone("leftLabelId"));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the result", 2000, () -> (Byte) phone("phoneState") == 3);

        // sent through the stand-in; pollStatus gave status 1, which selects text 106
        assertEquals("sms://123456789:16500", standIn.lastSent.getAddress());
        assertEquals(canvas.getText((short) 142), standIn.lastSent.getPayloadText());
        // After the result the send handle is back to 0 while smsStatus keeps the result.
        assertEquals(0, phone("smsSendHandle"));
        assertEquals(1, phone("smsStatus"));
        assertEquals("Message sent", canvas.getText((short) 106));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForPage(0);
        assertEquals(0, Emulator.failures.size());
    }

    static class Text implements TextMessage {
        String address, text;
        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return null; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }

    static class FakeConnection implements MessageConnection {
        /**
         * send waits on this latch, so the test can poll while a send is still under way and see
         * status 0.
         */
        final CountDownLatch release = new CountDownLatch(1);
        IOException failure;
        Text sent;
        public Message newMessage(String type) { return new Text(); }
        public Message newMessage(String type, String address) { return new Text(); }
        public int numberOfSegments(Message m) { return 1; }
        public Message receive() { return null; }
        public void setMessageListener(MessageListener l) { }
        public void close() { }
        public void send(Message m) throws IOException {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Once failure is set, the next released send throws it, and pollStatus reports 2.
            if (failure != null) {
                throw failure;
            }
            sent = (Text) m;
        }
    }

    @Test
    public void sendIsPolledUntilItSucceedsOrFails() throws Exception {
        FakeConnection fake = new FakeConnection();
        SmsConnector sms = new SmsConnector(fake, "sms://555123456:16500");
        assertEquals("555123456", sms.getDestination());

        TextMessage message = (TextMessage) sms.newMessage("text");
        message.setAddress("sms://555123456:16500");
        message.setPayloadText("Try this game");
        int handle = sms.send(message);
        assertEquals(0, sms.pollStatus(handle));
        // While the first send is blocked, a second one is refused with handle 0.
        assertEquals(0, sms.send(message)); // one message at a time
        fake.release.countDown();
        Emulator.waitFor("sent", 2000, () -> sms.pollStatus(handle) != 0);
        assertEquals(1, sms.pollStatus(handle));
        assertEquals("Try this game", fake.sent.getPayloadText());
        assertEquals("sms://555123456:16500", fake.sent.getAddress());

        fake.failure = new IOException("no network");
        int second = sms.send(message);
        Emulator.waitFor("failed", 2000, () -> sms.pollStatus(second) != 0);
        assertEquals(2, sms.pollStatus(second));
    }
}
