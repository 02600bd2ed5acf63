package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the SMS carrier: MicroEmulator's Connector opens "sms://..." through the class
 * org.microemu.cldc.sms.Connection (a ConnectionImplementation), which microemu-jsr-120's jar
 * holds only as an empty shell. Put before that jar on the class path. Each text message sent
 * goes out to the outbox file (system property "sms.outbox", default sms-outbox.txt in the working
 * directory) as one UTF-8 line: the address, a tab, the text (line breaks written as \n).
 * Nothing is ever received.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        if (!name.startsWith("sms://") || name.length() == 6)
            throw new IllegalArgumentException("sms: no address in " + name);
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address.startsWith("sms://:") ? null : address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type))
            throw new IllegalArgumentException("sms stand-in: only text messages, not " + type);
        Text m = new Text();
        m.setAddress(to);
        return m;
    }

    public void send(Message msg) throws IOException {
        if (address == null)
            throw new IOException("connection closed");
        String to = msg.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() == 6)
            throw new IllegalArgumentException("sms: bad address " + to);
        String text = String.valueOf(((TextMessage) msg).getPayloadText());
        String path = System.getProperty("sms.outbox", "sms-outbox.txt");
        synchronized (Connection.class) {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
                w.write(to + "\t" + text.replace("\n", "\\n") + "\n");
            }
        }
    }

    public Message receive() throws IOException {
        throw new IOException("sms stand-in: nothing is received");
    }

    public void setMessageListener(MessageListener l) {}

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public void close() {
        address = null;
    }

    static final class Text implements TextMessage {
        private String address, text;

        public String getAddress() { return address; }

        public void setAddress(String a) { address = a; }

        public Date getTimestamp() { return null; }

        public String getPayloadText() { return text; }

        public void setPayloadText(String t) { text = t; }
    }
}
